/**
 * Runnable, queued on the event thread, that disposes the launcher's splash window.
 */
final class SplashCloser implements Runnable {
    @Override
    public final void run() {
    	System.out.println("Closing the splash screen.'");
    	RealTrafficLauncher.splash.dispose();
    }
 }

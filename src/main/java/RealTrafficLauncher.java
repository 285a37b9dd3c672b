/*
 * Fetches or refreshes a cached copy of RealTraffic.jar, then runs it in a child JVM while a
 * splash window shows status and progress. main creates the settings directory and checks two
 * marker files there: "debug" turns on file logging through log, and "beta" switches to the beta
 * jar and checksum. A missing jar is downloaded into a ".part" file that is moved into place only
 * after a full read. If a cached jar exists, the remote checksum from fetchText is compared with
 * computeMd5's local one, and the jar is downloaded again on a mismatch. The static verbose,
 * logPath and sleepMillis fields carry state between these steps, so logPath is set before
 * anything can call log.
 */
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class RealTrafficLauncher
{
	/**
	 * Title used for the error dialogs.
	 */
	private static String title = "RealTraffic Launcher";
	/**
	 * Set once in main before verbose can become true; log appends every message to this file.
	 */
	private static String logPath = "";
	/**
	 * True only when a "debug" file exists in the settings directory; it gates every log call.
	 */
	private static boolean verbose = false;
	/**
	 * Pause between launch progress steps; main lowers it to 1 when the checksums match, so the
	 * splash closes almost at once.
	 */
	private static int sleepMillis = 500;
	/**
	 * Created first in main and later disposed by SplashCloser.
	 */
	static SplashWindow splash;
	
	public static void main(String[] args
	)
	{
		System.out.println("Showing the splash screen.");
		// The window is shown before any file or network work, so status and progress from later
		// steps are visible.
		splash = new SplashWindow();
		
		String fileName = Instant.now().toString() + "_RealTrafficLauncher_debug.log";
		// Instant.toString gives ISO-8601 text containing colons, which Windows file names do not
		// allow, so they become underscores.
		fileName = fileName.replace(":", "_");
		logPath = getSettingsDir() + "/" + fileName;
		
		String dir = getSettingsDir();
		System.out.println(dir);
		File settingsDir = new File(getSettingsDir());
		if (!settingsDir.exists())
		{
			Boolean result = false;
			try
			{
				// mkdirs reports failure by returning false rather than throwing, so it is turned
				// into an IOException to share the dialog path below; main carries on either way.
				if (!settingsDir.mkdirs())
				{
					throw new IOException("The folder or one of its parents could not be made");
				}
				result = true;
			}
			catch (SecurityException | IOException e)
			{
				System.out.println(String.format("Failed to create settings directory: %s. Exception: %s", getSettingsDir(), e));
				JOptionPane.showMessageDialog(null, String.format("Unable to create settings directory %s. Exception: %s. You will not be able to save a license or settings!", getSettingsDir(), e), title, JOptionPane.ERROR_MESSAGE);
			}
			if (result)
			{
				System.out.println(String.format("Created settings directory: %s", getSettingsDir()));
			}
		}
		else
		{
			System.out.println(String.format("The settings directory exists: %s", getSettingsDir()));
		}
		SplashWindow.setStatus("Checking local version");

		String settingsPath = getSettingsDir();
		File debugFileInfo = new File(settingsPath + "/debug");
		File beta = new File(settingsPath + "/beta");
		// Only the presence of the marker file matters, not its content; the separator line marks
		// the start of a new run in the log.
		if (debugFileInfo.exists())
		{
			verbose = true;
			log("===================================================================================================");
		}
		if (verbose)
		{
			log("Settings path: " + settingsPath);
		}
		String localRealTrafficPath = String.format("%s/RealTraffic.jar", settingsPath);
		// The base address can be overridden with the downloads.url system property; the jar and
		// checksum file names are appended to it.
		String downloads = System.getProperty("downloads.url", "https://downloads.example");
		String url = downloads + "/RealTraffic.jar";
		String sumUrl = downloads + "/RTsum.txt";
		// The beta marker switches both the cached jar and the checksum file, so stable and beta
		// copies are cached side by side.
		if (beta.exists())
		{
			localRealTrafficPath = String.format("%s/RealTraffic-beta.jar", settingsPath);
			url = downloads + "/RealTraffic-beta.jar";
			sumUrl = downloads + "/RTsum-beta.txt";
		}
		Path path = Paths.get(localRealTrafficPath);
		File f = new File(localRealTrafficPath);
		// Downloads go to this sibling file and are moved over the jar only after a complete read,
		// so a failed transfer does not replace the cached jar.
		File part = new File(localRealTrafficPath + ".part");
		if (!f.exists())
		{
			SplashWindow.setStatus("Downloading into cache...");
			if (verbose) log("Downloading into cache...");
			try
			{
				URL website = new URL(url);
				URLConnection conn = website.openConnection();
				int lengthOfFile = conn.getContentLength();
				InputStream in = new BufferedInputStream(conn.getInputStream());
				OutputStream out = new FileOutputStream(part);
				int count;
				byte buffer[] = new byte[1024];
				int total = 0;
				int progress = 0;
				while ((count = in.read(buffer, 0, buffer.length)) != -1) {
				    total += count;
				    out.write(buffer, 0, count);
				    // Percent of the announced length, e.g. 512 of 2048 bytes gives (int)(0.25 *
				    // 100) = 25.
				    progress = (int)((double)total / (double)lengthOfFile * 100);
				    SplashWindow.setProgress(progress);
				    if (verbose) log(String.format("Downloaded %d of %d bytes (%d%%)", total, lengthOfFile, progress));
				}
				// A stream that ends short of the announced length counts as a failure, so the
				// move below is skipped and the cached jar is untouched.
				if (total < lengthOfFile)
				{
					throw new IOException(String.format("The download ended after %d of %d bytes", total, lengthOfFile));
				}
				in.close();
				out.close();
				Files.move(part.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (Exception exception)
			{
				if (verbose) log("Download error: " + exception.toString());
				SplashWindow.setStatus("Download error");
				System.out.println(String.format("Failed to download %s. Exception: %s", url, exception));
				JOptionPane.showMessageDialog(null, String.format("Unable to download %s. Exception: %s", url, exception), title, JOptionPane.ERROR_MESSAGE);
				// This branch runs only when no jar is cached, so there is nothing to launch and
				// the launcher exits with status 1.
				System.exit(1);
			}
		}
		else
		{
			// If computeMd5 throws, localMD5 stays empty while remoteMD5 is set, so the two differ
			// and the jar is fetched again. If the fetch fails, fetchText returns "{}", which
			// never equals a hex digest, also forcing a download.
			String remoteMD5 = "";
			String localMD5 = "";
			try
			{
				remoteMD5 = fetchText(sumUrl);
				localMD5 = computeMd5(localRealTrafficPath);
				if (verbose)
				{
					log("Remote MD5: " + remoteMD5);
					log("Local MD5: " + localMD5);
				}
			}
			catch (Exception exception)
			{
				if (verbose) log("MD5 sum error: " + exception.toString());
			}
			// The comparison is exact. computeMd5 yields lowercase hex, and fetchText joins lines
			// without separators, so a trailing newline in the sum file does not matter.
			if (!remoteMD5.equals(localMD5))
			{
				SplashWindow.setStatus("Update loading into cache...");
				if (verbose) log("Loading " + url + " into " + localRealTrafficPath);
				try
				{
					URL website = new URL(url);
					URLConnection conn = website.openConnection();
					int lengthOfFile = conn.getContentLength();
					InputStream in = new BufferedInputStream(conn.getInputStream());
					OutputStream out = new FileOutputStream(part);
					int count;
					byte buffer[] = new byte[1024];
					int total = 0;
					int progress = 0;
					while ((count = in.read(buffer, 0, buffer.length)) != -1) {
						total += count;
					    out.write(buffer, 0, count);
					    progress = (int)((double)total / (double)lengthOfFile * 100);
					    SplashWindow.setProgress(progress);
					    if (verbose) log(String.format("Downloaded %d of %d bytes (%d%%)", total, lengthOfFile, progress));
					}
					if (total < lengthOfFile)
					{
						throw new IOException(String.format("The download ended after %d of %d bytes", total, lengthOfFile));
					}
					in.close();
					out.close();
					Files.move(part.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
				}
				catch (Exception exception)
				{
					if (verbose) log("Download error: " + exception.toString());
					SplashWindow.setStatus("Download error");
				}
			}
			else
			{
				if (verbose) log("MD5 sums match");
				sleepMillis = 1;
			}
		}
		SplashWindow.setStatus("Launching RealTraffic...");
		if (verbose) log("Launching RealTraffic...");
		try
		{
			// The child runs on the same Java runtime that runs the launcher.
			String javaHome = System.getProperty("java.home");
			String cmd = javaHome + "/bin/java";
			String par1 = "-jar";
			String par2 = localRealTrafficPath;
			if (verbose)
			{
				log("cmd = " + cmd);
				log("par1 = " + par1);
				log("par2 = " + par2);
			}
			ProcessBuilder pb = new ProcessBuilder(cmd, par1, par2);
			// Merging stderr into stdout lets the single reader below drain all of the child's
			// output.
			pb.redirectErrorStream(true);
			int progress = 0;
			pb.directory(new File(javaHome));
			Process p = pb.start();
			// Progress runs 0, 10, …, 100, which is eleven steps: 11 × 500 ms = 5.5 s before the
			// splash closes, or about 11 ms when the sums matched.
			while (progress <= 100)
			{
				SplashWindow.setProgress(progress);
				progress += 10;
				try
				{
					Thread.sleep(sleepMillis); // 500 normally, 1 if MD5 sum matches
				}
				catch (Exception exception)
				{
					if (verbose) log("Launch error: " + exception.toString());
				}
			}
			// Disposal is queued on the Swing event thread rather than done here on the main
			// thread.
			EventQueue.invokeLater(new SplashCloser());
			if (verbose) log("Launch thread exiting");
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// This blocks, copying the child's output to this console until that output reaches
			// end of stream; only then does main reach System.exit(0).
			inputReader.lines().forEach(System.out::println);
		}
		catch (Exception exception)
		{
			if (verbose) log("Launch error: " + exception.toString());
			SplashWindow.setStatus("Launch error");
		}
		// Status 0 is also returned after a launch error.
		System.exit(0);
	}
	
	/**
	 * Windows is detected by "WIN" in the upper-cased os.name and uses the AppData environment
	 * variable; other systems use a hidden folder under Documents in the user's home. Parts are
	 * joined with "/", which Java file APIs also accept on Windows.
	 */
	private static String getSettingsDir()
	{
		String result;
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.contains("WIN"))
		{
			result = System.getenv("AppData") + "/ExampleVendor";
		}
		else
		{
			String userHome = System.getProperty("user.home");
			result = userHome + "/Documents/.ExampleVendor";
		}
		return result;
	}
	
	/**
	 * Reads the whole response as text, concatenating lines with no separator, with a 6 s connect
	 * timeout and a 5 s read timeout. On any failure it returns "{}" instead of throwing, so
	 * callers never see network errors.
	 */
	private static String fetchText(String address)
	{
		StringBuilder resp = new StringBuilder();
		try
		{
			URL url = new URL(address);
			URLConnection con = url.openConnection();
			con.setRequestProperty("User-Agent", "RTLauncher");
			con.setConnectTimeout(6000);
			con.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
			{
				resp.append(inputLine);
			}
			in.close();
			return resp.toString();
		}
		catch (Exception ex)
		{
			if (verbose) log(String.format(Locale.US, "Error in getHTTPText(url): %s", ex.getMessage()));
			return "{}";
		}
	}

	/**
	 * The loop body is empty because DigestInputStream updates the digest as bytes pass through
	 * the reads.
	 */
	private static String computeMd5(String path) throws IOException, NoSuchAlgorithmException {
	    byte[] buffer = new byte[8192];
	    MessageDigest digest = MessageDigest.getInstance("MD5");
	    DigestInputStream digestInputStream = new DigestInputStream(new FileInputStream(new File(path)), digest);
	    try{
	        while (digestInputStream.read(buffer) != -1) {}
	    }
	    finally{
	    	digestInputStream.close(); 
	    }
	    byte[] md5Bytes = digest.digest();

	    String returnVal = "";
	    for (int i=0; i < md5Bytes.length; i++) {
	        // Adding 0x100 forces three hex digits, so substring(1) keeps two digits including any
	        // leading zero: 0x0a gives "10a", then "0a". The result is 32 lowercase characters.
	        returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    
	    return returnVal;
	}
	
	/**
	 * Prefixes a timestamp, echoes the message to stdout, and appends it to logPath. The file is
	 * opened and closed for each message, so each line is flushed at once. Failures are printed,
	 * never thrown.
	 */
	private static void log(String msg)
	{
		try
		{
			msg = Instant.now().toString() + "> " + msg;
			System.out.println(msg);
			PrintStream out = new PrintStream(new FileOutputStream(logPath, true));
			out.print(msg + "\n");
			out.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}

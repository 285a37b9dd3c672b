/**
 * Stand-in for the launched application, which can't be had here: it says which jar it runs from, after writing
 * as many lines to its error stream as the environment variable STAND_IN_ERROR_LINES gives.
 */
public final class StandInApplication
{
	public static void main(String[] args) throws Exception
	{
		String errorLines = System.getenv("STAND_IN_ERROR_LINES");
		for (int i = 1; errorLines != null && i <= Integer.parseInt(errorLines); i++)
		{
			System.err.println("Stand-in application error line " + i);
		}
		System.out.println("Stand-in application running from " + StandInApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
	}
}

/** Stand-in for the launched application, which can't be had here: it only says which jar it runs from. */
public final class StandInApplication
{
	public static void main(String[] args) throws Exception
	{
		System.out.println("Stand-in application running from " + StandInApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
	}
}

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the launcher as a user does, against the download stand-in in stubs/. */
class LauncherTest
{
	static Process server;
	static String served;
	@TempDir
	Path home;

	@BeforeAll
	static void startServer() throws Exception
	{
		int port = freePort();
		server = new ProcessBuilder("bash", "stubs/serve.sh", "" + port).inheritIO().start();
		served = "http://127.0.0.1:" + port;
		for (int i = 0; i < 150; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(200);
			}
		}
		fail("The download stand-in did not start");
	}

	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}

	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static byte[] servedJar(String name) throws Exception
	{
		return Files.readAllBytes(Path.of("stubs/build", name));
	}

	Path settings()
	{
		return home.resolve("Documents/.ExampleVendor");
	}

	/** Runs the launcher with the home folder and download server given, and returns its output. */
	String launch(Path userHome, String url) throws Exception
	{
		File output = home.resolve("output.txt").toFile();
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + userHome, "-Ddownloads.url=" + url,
			"-cp", "target/classes", "RealTrafficLauncher").redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "The launcher did not exit");
		assertEquals(0, launcher.exitValue());
		return Files.readString(output.toPath());
	}

	String launch() throws Exception
	{
		return launch(home, served);
	}

	/** Puts a file into the settings folder, as a user or an earlier run would. */
	Path settingsFile(String name, byte[] bytes) throws Exception
	{
		Files.createDirectories(settings());
		return Files.write(settings().resolve(name), bytes);
	}

	Path cacheJar() throws Exception
	{
		return settingsFile("RealTraffic.jar", servedJar("RealTraffic.jar"));
	}

	String debugLog() throws Exception
	{
		try (var files = Files.list(settings()))
		{
			return Files.readString(files.filter(file -> file.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d_\\d\\d_\\d\\d(\\.\\d+)?Z_RealTrafficLauncher_debug\\.log"))
				.findFirst().orElseThrow());
		}
	}

	@Test
	void firstRunMakesTheSettingsFolderDownloadsAndStartsTheJar() throws Exception
	{
		String output = launch();
		Path jar = settings().resolve("RealTraffic.jar");
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));
		assertArrayEquals(new String[] { "RealTraffic.jar" }, settings().toFile().list());
		assertTrue(output.contains("Stand-in application running from " + jar), output);
	}

	@Test
	void laterRunStartsTheCachedJarAndUpdatesItWhenTheSumsDiffer() throws Exception
	{
		Path jar = cacheJar();
		FileTime old = FileTime.fromMillis(0);
		Files.setLastModifiedTime(jar, old);
		assertTrue(launch().contains("Stand-in application running from " + jar));
		assertEquals(old, Files.getLastModifiedTime(jar));

		Files.write(jar, new byte[] { 1 }, StandardOpenOption.APPEND);
		assertTrue(launch().contains("Stand-in application running from " + jar));
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));
	}

	@Test
	void betaFileCachesAndStartsTheBetaJar() throws Exception
	{
		settingsFile("beta", new byte[0]);
		String output = launch();
		Path jar = settings().resolve("RealTraffic-beta.jar");
		assertArrayEquals(servedJar("RealTraffic-beta.jar"), Files.readAllBytes(jar));
		assertFalse(Files.exists(settings().resolve("RealTraffic.jar")));
		assertTrue(output.contains("Stand-in application running from " + jar), output);
	}

	@Test
	void debugFileWritesATimestampedLogWithTheSumsAndTheCommand() throws Exception
	{
		settingsFile("debug", new byte[0]);
		Path jar = cacheJar();
		launch();
		String sum = Files.readString(Path.of("stubs/build/RTsum.txt")).trim();
		String log = debugLog();
		assertTrue(log.contains("Remote MD5: " + sum), log);
		assertTrue(log.contains("Local MD5: " + sum), log);
		assertTrue(log.contains("MD5 sums match"), log);
		assertTrue(log.contains("cmd = " + System.getProperty("java.home") + "/bin/java"), log);
		assertTrue(log.contains("par2 = " + jar), log);
	}

	@Test
	void unreachableServerStillStartsTheCachedJarOrExits() throws Exception
	{
		String nowhere = "http://127.0.0.1:" + freePort();
		settingsFile("debug", new byte[0]);
		Path jar = cacheJar();
		assertTrue(launch(home, nowhere).contains("Stand-in application running from " + jar));
		assertTrue(debugLog().contains("Download error"));
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));

		Path empty = home.resolve("empty");
		launch(empty, nowhere);
		assertArrayEquals(new String[0], empty.resolve("Documents/.ExampleVendor").toFile().list());
	}
}

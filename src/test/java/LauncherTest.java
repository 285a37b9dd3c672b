/*
 * Runs the launcher class from target/classes in a separate JVM, with its home folder and download
 * address set as system properties, and checks the files it leaves in the settings folder and the
 * output it prints. A server started once from stubs/serve.sh on a free port serves the jars in
 * stubs/build, while failingServer gives a second address whose downloads break off. Each test
 * prepares a fresh temporary home through settingsFile, then calls launch, which waits for a zero
 * exit, or launchUntilError, which polls the output for a message. start copies errorLines into
 * the child's environment, so a test must set it before launching.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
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
	/**
	 * Shared by all tests and destroyed once in stopServer.
	 */
	static Process server;
	static String served;
	@TempDir
	Path home;
	/**
	 * Passed to the launched program as STAND_IN_ERROR_LINES; 0 makes it print no error lines.
	 */
	int errorLines = 0;

	@BeforeAll
	static void startServer() throws Exception
	{
		// freePort closes its socket before returning, so the port is only likely to be free when
		// serve.sh binds it.
		int port = freePort();
		server = new ProcessBuilder("bash", "stubs/serve.sh", "" + port).inheritIO().start();
		served = "http://127.0.0.1:" + port;
		// Up to 150 tries 200 ms apart, about 30 seconds, returning at the first accepted
		// connection.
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

	/** Serves every request as a download that breaks off partway, as a failing network does, and returns its address. */
	static String failingServer() throws Exception
	{
		// Port 0 picks a free port; the socket is bound to loopback only.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() ->
		{
			while (true)
			{
				try (Socket client = server.accept())
				{
					// A single read takes in the request, up to 8192 bytes, without parsing it.
					client.getInputStream().read(new byte[8192]);
					// The header promises 100000 bytes but only 1024 follow before the socket
					// closes, so every download ends short.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
					client.getOutputStream().write(new byte[1024]);
				}
				catch (Exception e)
				{
					// Any exception ends the loop, after which no further request is answered.
					return;
				}
			}
		});
		// A daemon thread does not keep the test JVM running after the tests end.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	static byte[] servedJar(String name) throws Exception
	{
		return Files.readAllBytes(Path.of("stubs/build", name));
	}

	Path settings()
	{
		return home.resolve("Documents/.ExampleVendor");
	}

	/** Starts the launcher with the home folder and download server given; its output goes to output(). */
	Process start(Path userHome, String url) throws Exception
	{
		// Uses the same java binary as the tests; the error stream is merged and both go to
		// output.txt, which each start overwrites.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + userHome, "-Ddownloads.url=" + url,
			"-cp", "target/classes", "RealTrafficLauncher").redirectErrorStream(true).redirectOutput(home.resolve("output.txt").toFile());
		builder.environment().put("STAND_IN_ERROR_LINES", "" + errorLines);
		return builder.start();
	}

	String output() throws Exception
	{
		return Files.readString(home.resolve("output.txt"));
	}

	/** Runs the launcher to its end and returns its output. */
	String launch(Path userHome, String url) throws Exception
	{
		Process launcher = start(userHome, url);
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "The launcher did not exit");
		assertEquals(0, launcher.exitValue());
		return output();
	}

	/** Runs the launcher until it prints the error that it shows in a dialog, then closes it. */
	void launchUntilError(Path userHome, String url, String error) throws Exception
	{
		Process launcher = start(userHome, url);
		// Up to 300 polls 200 ms apart, about 60 seconds, stopping early if the launcher exits or
		// the text appears; the launcher stays open while its dialog shows, hence destroy.
		for (int i = 0; i < 300 && launcher.isAlive() && !output().contains(error); i++)
		{
			Thread.sleep(200);
		}
		launcher.destroy();
		assertTrue(output().contains(error), output());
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
			// Matches a UTC timestamp with underscores in place of colons and an optional
			// fraction; orElseThrow fails the test when no log exists.
			return Files.readString(files.filter(file -> file.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d_\\d\\d_\\d\\d(\\.\\d+)?Z_RealTrafficLauncher_debug\\.log"))
				.findFirst().orElseThrow());
		}
	}

	@Test
	void firstRunMakesTheSettingsFolderDownloadsAndStartsTheJar() throws Exception
	{
		// Asks for 5000 error lines and later checks that the last one reaches the output, so the
		// whole error stream must be passed through.
		errorLines = 5000;
		String output = launch();
		Path jar = settings().resolve("RealTraffic.jar");
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));
		// Without a debug file, the settings folder must hold only the jar.
		assertArrayEquals(new String[] { "RealTraffic.jar" }, settings().toFile().list());
		assertTrue(output.contains("Stand-in application running from " + jar), output);
		assertTrue(output.contains("Stand-in application error line 5000"));

		Path filed = Files.createDirectories(home.resolve("filed"));
		// A plain file named Documents blocks creating the settings folder under this second home.
		Files.write(filed.resolve("Documents"), new byte[0]);
		launchUntilError(filed, served, "Failed to create settings directory");
	}

	@Test
	void laterRunStartsTheCachedJarAndUpdatesItWhenTheSumsDiffer() throws Exception
	{
		Path jar = cacheJar();
		// An unchanged modification time of 0 after the run shows that matching sums leave the jar
		// unwritten.
		FileTime old = FileTime.fromMillis(0);
		Files.setLastModifiedTime(jar, old);
		assertTrue(launch().contains("Stand-in application running from " + jar));
		assertEquals(old, Files.getLastModifiedTime(jar));

		// One appended byte changes the local sum, so the launcher must download again and restore
		// the served bytes.
		Files.write(jar, new byte[] { 1 }, StandardOpenOption.APPEND);
		assertTrue(launch().contains("Stand-in application running from " + jar));
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));
	}

	@Test
	void betaFileCachesAndStartsTheBetaJar() throws Exception
	{
		// Only the file's presence matters; it is empty.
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
	void failedDownloadStartsTheCachedJarOrShowsTheError() throws Exception
	{
		String failing = failingServer();
		settingsFile("debug", new byte[0]);
		Path jar = cacheJar();
		// The download breaks off, yet the cached jar still starts and keeps its bytes.
		assertTrue(launch(home, failing).contains("Stand-in application running from " + jar));
		assertTrue(debugLog().contains("Download error"));
		assertArrayEquals(servedJar("RealTraffic.jar"), Files.readAllBytes(jar));

		// This home has no cached jar, so the launcher can only report the failure.
		Path empty = home.resolve("empty");
		launchUntilError(empty, failing, "Failed to download " + failing + "/RealTraffic.jar");
		// A broken download must leave no jar behind.
		assertFalse(Files.exists(empty.resolve("Documents/.ExampleVendor/RealTraffic.jar")));
	}
}

// Stand-in for the company's servers, which can't be had here: its FTP server (port 21) and its
// web service sInterfaceObject.asmx (port 88 at /Android/ and /wsAppServerTest/, port 80 for
// DummyAppAndroid's /wsAppServerTest/), both on 127.0.0.1, both working on one SQLite base built
// from stubs/server/schema.sql and data.sql. The app reaches them with -Dgazovik.host=127.0.0.1.
//
//   mvn -q test-compile exec:java -Dexec.mainClass=stubs.server.StandIns   (serves until killed)
//   StandIns.start(dir) / StandIns.stop()                                   (in-process, for tests)
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

public final class StandIns {
	public static final String HOST = "127.0.0.1";
	public static final int FTP_PORT = 21;
	public static final int SOAP_PORT = 88;
	public static final int WEB_PORT = 80;
	/** The version published in Update/GazovikAndroid.txt (the app's own is 2.101: no update). */
	public static final String PUBLISHED_VERSION = "2.101";

	private static File work;
	private static ServerBase base;
	private static FtpStandIn ftp;
	private static SoapStandIn soap;

	private StandIns() {
	}

	/**
	 * Builds the server's base and the files it hands out in dir (a work folder: server.db,
	 * balti-gaz.tmp, import.db, ftp/ as the FTP home) and starts both servers. A running pair is
	 * stopped first, so every start begins from the shipped data.
	 */
	public static synchronized void start(File dir) {
		stop();
		try {
			work = dir.getAbsoluteFile();
			Files.createDirectories(work.toPath());
			File home = new File(work, "ftp");
			deleteTree(home);
			File update = new File(home, "Update");
			Files.createDirectories(update.toPath());
			Files.createDirectories(new File(home, "Import").toPath());
			base = new ServerBase(new File(work, "server.db"), sqlDir());
			base.handOut(work, update);
			Files.write(new File(update, "GazovikAndroid.txt").toPath(),
					(PUBLISHED_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
			ftp = new FtpStandIn(base, home, work);
			ftp.start(HOST, FTP_PORT);
			soap = new SoapStandIn(base);
			soap.start(HOST, SOAP_PORT, WEB_PORT);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("The stand-ins did not start: " + e, e);
		}
	}

	/** Stops both servers and closes the base; the files stay in the work folder. */
	public static synchronized void stop() {
		try {
			if (soap != null)
				soap.stop();
		} finally {
			soap = null;
			try {
				if (ftp != null)
					ftp.stop();
			} finally {
				ftp = null;
				if (base != null)
					base.close();
				base = null;
			}
		}
	}

	/** The FTP home folder (Update/, Import/). */
	public static synchronized File ftpHome() {
		return new File(work, "ftp");
	}

	/** The copy of the base handed out as balti-gaz.tmp in Update/balti-gaz.zip. */
	public static synchronized File baseCopy() {
		return new File(work, "balti-gaz.tmp");
	}

	/** What RunQuery answers for this SQL, for a look at the server's data. */
	public static synchronized String runQuery(String sql) {
		if (base == null)
			throw new IllegalStateException("The stand-ins are not running");
		try {
			return base.runQuery(sql);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/standin");
		start(dir);
		Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stop, "stand-ins-stop"));
		System.out.println("Stand-ins for the company's servers, work folder " + work);
		System.out.println("  FTP  ftp://" + HOST + ":" + FTP_PORT + "/  users " + FtpStandIn.BASE_USER + " and u<IDWorkerAndroid> "
				+ base.operators() + ", home " + ftpHome());
		for (String path : SoapStandIn.PATHS)
			System.out.println("  SOAP http://" + HOST + ":" + SOAP_PORT + path);
		System.out.println("  SOAP http://" + HOST + ":" + WEB_PORT + SoapStandIn.PATHS[1] + " (DummyAppAndroid)");
		System.out.println("Serving until killed.");
		Thread.currentThread().join();
	}

	/** stubs/server (schema.sql, data.sql, export.sql): -Dgazovik.standin.sql, or found from the working folder up. */
	private static File sqlDir() {
		String given = System.getProperty("gazovik.standin.sql");
		if (given != null)
			return new File(given);
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File dir = new File(d, "stubs/server");
			if (new File(dir, "schema.sql").isFile())
				return dir;
		}
		throw new IllegalStateException("stubs/server/schema.sql not found from " + System.getProperty("user.dir"));
	}

	private static void deleteTree(File dir) throws IOException {
		if (!dir.exists())
			return;
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}
}

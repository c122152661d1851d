package oracle.wireless.me.core;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the library as a MIDlet would: a MicroEmulator whose record stores live in memory, and the
 * service server stand-in started as the README starts it.
 */
public final class Phone {

	private Phone() {
	}

	/** Installs the emulator once for the whole test JVM, before the library's first use. */
	public static synchronized void install() {
		if (MIDletBridge.getMicroEmulator() != null)
			return;
		final RecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return stores; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}

	/** Starts `java stubs/ServiceServer.java port [credentials]` and waits until its port answers. */
	public static Process startServer(int port, String credentials) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ServiceServer.java", Integer.toString(port));
		if (credentials != null)
			pb.command().add(credentials);
		pb.redirectErrorStream(true).redirectOutput(new File("target/service-server-" + port + ".log"));
		Process server = pb.start();
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (!server.isAlive())
				throw new IllegalStateException("the service server stand-in stopped: see its log");
			try (Socket probe = new Socket("localhost", port)) {
				return server;
			} catch (java.io.IOException notYet) {
				// not listening yet
			}
		}
		server.destroy();
		throw new IllegalStateException("the service server stand-in did not start");
	}

	public static Vector vector(Object... items) {
		Vector v = new Vector();
		for (Object item : items)
			v.addElement(item);
		return v;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

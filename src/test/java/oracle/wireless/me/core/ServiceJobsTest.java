/*
 * Runs the library end to end against the test server, which Phone.startServer launches on a free
 * port as a separate java process. One server serves the whole class and is destroyed after all
 * tests. The tests cover typed echo answers, faults, the response cache and its expiry, and queued
 * calls sent by a background monitor. They also cover cookie sessions, credentials checked by a
 * second server, and calls split into pieces, which the last test confirms by reading the server's
 * log file.
 */
package oracle.wireless.me.core;

import static oracle.wireless.me.core.Phone.vector;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the library, through its public calls, against the service server stand-in. */
public class ServiceJobsTest {

	/**
	 * The port is also part of the server's log file name, which longCallsGoWholeOrInPieces reads
	 * back.
	 */
	private static int port;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		Phone.install();
		port = Phone.freePort();
		server = Phone.startServer(port, null);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * All services point at the same server; the third argument gives each test its own name.
	 */
	private static Service service(String name) {
		return ServiceFactory.getInstance().createService("http://localhost:" + port + "/", "jobs", name);
	}

	/**
	 * The server's echo returns its first parameter exactly as it came, so the answer's type
	 * matches the value sent.
	 */
	private static Response echo(Service service, Object value) throws ServiceException {
		return service.createCall("echo", 0).invoke(vector(value), true);
	}

	@Test
	public void callsGiveTypedAnswers() throws Exception {
		Service service = service("typed");
		Date when = new Date(1797508800250L);
		Hashtable struct = new Hashtable();
		struct.put("numbers", vector(new Integer(1), new Integer(2)));

		// The ampersand and angle brackets must survive escaping on the way out and on the way
		// back.
		assertEquals("fish & <chips>", echo(service, "fish & <chips>").getString());
		assertEquals(42, echo(service, new Integer(42)).getInt());
		assertTrue(echo(service, Boolean.TRUE).getBoolean());
		assertEquals(when, echo(service, when).getDate());
		assertArrayEquals(new String[] {"a", "b"}, echo(service, vector("a", "b")).getStringArray());
		assertEquals(struct, echo(service, struct).getHashtable());
	}

	@Test
	public void faultsErrorStructsAndClosedPortsAreReported() throws Exception {
		// The server answers any operation other than echo and count with faultCode 1 and this
		// message.
		Response fault = service("errors").createCall("nosuch", 0).invoke(new Vector(), true);
		assertEquals(1, fault.getReturnCode());
		assertEquals("Unknown operation: nosuch", fault.getErrorMsg());

		// An ordinary answer that is a struct with these two keys is also read as an error, taking
		// its code and message from the struct.
		Hashtable error = new Hashtable();
		error.put("oracle.wireless.me.errorCode", new Integer(7));
		error.put("oracle.wireless.me.errorString", "out of stock");
		Response answer = echo(service("errors"), error);
		assertEquals(7, answer.getReturnCode());
		assertEquals("out of stock", answer.getErrorMsg());

		// freePort closes its socket before returning, so nothing listens on this port and the
		// call cannot connect.
		final Service closed = ServiceFactory.getInstance().createService("http://localhost:" + Phone.freePort() + "/", "x");
		assertEquals(ServiceException.CONNECTION_FAILED,
				assertThrows(ServiceException.class, () -> echo(closed, "x")).getErrorCode());
		// A StringBuffer is not an accepted parameter type.
		assertEquals(ServiceException.UNSUPPORTED_PARAM_TYPE,
				assertThrows(ServiceException.class, () -> echo(service("errors"), new StringBuffer())).getErrorCode());
	}

	@Test
	public void cachedAnswersServeUntilForcedOrDeleted() throws Exception {
		// The cache is cleared first so the first invoke reaches the server. Count values depend
		// on the session, so only differences are asserted.
		ServiceManager.getInstance().clearCache();
		Call count = service("cache").createCall("count", 5);
		int first = count.invoke(new Vector(), false).getInt();

		// false reuses the cached answer. true goes to the server, gets a count one higher, and
		// also replaces what getResponse reads.
		assertEquals(first, count.invoke(new Vector(), false).getInt());
		Response fresh = count.invoke(new Vector(), true);
		assertEquals(first + 1, fresh.getInt());
		assertEquals(first + 1, count.getResponse().getInt());

		// getKey gives the cache key of the answer. After the answer is deleted, the call has no
		// response left.
		assertEquals(1, ServiceManager.getInstance().deleteResponse(fresh.getKey()));
		assertNull(count.getResponse());
	}

	@Test
	public void expiredCachedAnswersAreFetchedAgainAndNeverExpiringOnesServe() throws Exception {
		ServiceManager manager = ServiceManager.getInstance();
		Call count = service("expiry").createCall("count", 5);
		count.setParameters(new Vector());
		// A cached answer of i4 -1, a value the server's count never gives, shows whether the
		// cache or the server answered.
		byte[] stale = "<17><2><3><4><5>-1</5></4></3></2></17>".getBytes();

		manager.cacheResponse(stale, manager.callKey(count), 1000L, false);
		// At timeout 1000L the entry is stale, so the new session's first count, 1, comes from the
		// server. Once the entry is recached with -1, which never expires, the -1 is served.
		assertEquals(1, count.invoke(new Vector(), false).getInt());
		manager.cacheResponse(stale, manager.callKey(count), -1L, false);
		assertEquals(-1, count.invoke(new Vector(), false).getInt());
	}

	@Test
	public void queuedCallsAreSentByTheMonitorAndCanBeCancelled() throws Exception {
		ServiceManager manager = ServiceManager.getInstance();
		// Clears anything left queued by earlier runs so the id lists below hold only this test's
		// calls.
		manager.cancelAllQueue();
		Call call = service("queue").createCall("echo", 0);
		call.setParameters(vector(vector("a", "b")));

		// getQueuedCalls(false) lists calls still waiting, and getQueuedCalls(true) lists those
		// already sent.
		int id = manager.queueCall(call);
		assertArrayEquals(new int[] {id}, manager.getQueuedCalls(false));
		assertEquals(call.getParameters(), manager.getQueuedCall(id).getParameters());
		// A call that always fails, the newest and so the first that the monitor reads, holds back
		// none of the others.
		Call unreachable = ServiceFactory.getInstance().createService("http://localhost:" + Phone.freePort() + "/", "x")
				.createCall("echo", 0);
		unreachable.setParameters(new Vector());
		int stuck = manager.queueCall(unreachable);

		// The test waits up to 25 seconds for the monitor to send at least one call. Then the
		// reachable call must be done with its answer on the Call, while the unreachable one stays
		// waiting.
		for (long end = System.currentTimeMillis() + 25000; manager.getQueuedCalls(true).length == 0
				&& System.currentTimeMillis() < end;)
			Thread.sleep(250);
		assertArrayEquals(new int[] {id}, manager.getQueuedCalls(true));
		assertArrayEquals(new int[] {stuck}, manager.getQueuedCalls(false));
		assertEquals(vector("a", "b"), call.getResponse().getVector());

		// Cancelling succeeds once, then answers false because the call is no longer queued.
		assertTrue(manager.cancelQueue(call));
		assertFalse(manager.cancelQueue(call));
		Call other = service("queue").createCall("count", 0);
		other.setParameters(new Vector());
		manager.queueCall(other);
		manager.cancelAllQueue();
		assertEquals(0, manager.getQueuedCalls(false).length + manager.getQueuedCalls(true).length);

		// A call with an empty operation name is refused when it is queued.
		final Call unnamed = service("queue").createCall("", 0);
		unnamed.setParameters(new Vector());
		assertEquals(ServiceException.INVALID_CALL,
				assertThrows(ServiceException.class, () -> manager.queueCall(unnamed)).getErrorCode());
	}

	@Test
	public void sessionsKeepCountUnlessTurnedOff() throws Exception {
		Call count = service("session").createCall("count", 0);
		// Both invokes share one session cookie, so the server's per-session count goes 1, then 2.
		assertEquals(1, count.invoke(new Vector(), true).getInt());
		assertEquals(2, count.invoke(new Vector(), true).getInt());

		Service off = service("session");
		// With sessions off, the server keeps no session and counts every call as 1.
		off.setProperty(Service.SESSION_MAINTAIN, Boolean.FALSE);
		Call alone = off.createCall("count", 0);
		assertEquals(1, alone.invoke(new Vector(), true).getInt());
		assertEquals(1, alone.invoke(new Vector(), true).getInt());
	}

	@Test
	public void credentialsAreCheckedByTheServer() throws Exception {
		int guardedPort = Phone.freePort();
		// The second server requires credentials. A wrong password gets HTTP 401, which the client
		// reports as CONNECTION_FAILED.
		Process guarded = Phone.startServer(guardedPort, "user:secret");
		try {
			String url = "http://localhost:" + guardedPort + "/";
			Service right = ServiceFactory.getInstance().createService(url, "jobs", "login");
			right.setProperty(Service.USERNAME, "user");
			right.setProperty(Service.PASSWORD, "secret");
			assertEquals("in", echo(right, "in").getString());

			final Service wrong = ServiceFactory.getInstance().createService(url, "jobs", "login");
			wrong.setProperty(Service.USERNAME, "user");
			wrong.setProperty(Service.PASSWORD, "guess");
			assertEquals(ServiceException.CONNECTION_FAILED,
					assertThrows(ServiceException.class, () -> echo(wrong, "in")).getErrorCode());
		} finally {
			// The extra server process is destroyed even when an assertion fails.
			guarded.destroy();
		}
	}

	@Test
	public void longCallsGoWholeOrInPieces() throws Exception {
		// The text reaches 2000 characters, five times the 400 limit set below.
		StringBuffer text = new StringBuffer();
		while (text.length() < 2000)
			text.append("0123456789");
		// Both values of MULTIPLE_HTTP must return the same long text.
		for (boolean multipleHttp : new boolean[] {true, false}) {
			Service service = service("sizes");
			service.setProperty(Service.MAX_REQUEST_SIZE, new Integer(400));
			service.setProperty(Service.MULTIPLE_HTTP, Boolean.valueOf(multipleHttp));
			assertEquals(text.toString(), echo(service, text.toString()).getString());
		}
		// The server logs "piece n of" for each request piece and "answer piece n" for each answer
		// piece, so both lines prove a split of at least two.
		String log = new String(Files.readAllBytes(Paths.get("target/service-server-" + port + ".log")));
		assertTrue(log.contains("piece 2 of ") && log.contains("answer piece 2 "));
	}
}

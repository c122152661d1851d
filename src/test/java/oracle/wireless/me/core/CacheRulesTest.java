/*
 * Works on ServiceManager's response cache and CacheManager's record store directly, with no
 * server. Answers are stored as numbered-tag bytes under an int key, together with a timeout and a
 * queue-owned flag, and are then read back, expired, deleted or cleared. Phone.install puts the
 * record stores in memory once per JVM. Because the ServiceManager instance and its stores are
 * shared, each test starts by clearing the cache.
 */
package oracle.wireless.me.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The response cache of ServiceManager and the error codes of CacheManager, over the record store. */
public class CacheRulesTest {

	private ServiceManager manager;

	@BeforeClass
	public static void installPhone() {
		Phone.install();
	}

	@Before
	public void emptyCache() throws Exception {
		manager = ServiceManager.getInstance();
		manager.clearCache();
	}

	/**
	 * Builds the bytes of a methodResponse holding one string, in the numbered tags of
	 * XmlCompressor's table (17 methodResponse, 2 params, 3 param, 4 value, 8 string). This is the
	 * form that cacheResponse stores.
	 */
	private static byte[] answer(String text) {
		return ("<17><2><3><4><8>" + text + "</8></4></3></2></17>").getBytes();
	}

	/**
	 * With a null call the lookup goes by key alone. Null comes back when nothing is cached under
	 * the key.
	 */
	private String cached(int key) throws Exception {
		Response response = manager.getCachedResponse(key, null);
		return response == null ? null : response.getString();
	}

	@Test
	public void cachedAnswerIsParsedBackAndRecachingUpdatesTheOneRecord() throws Exception {
		Call call = ServiceFactory.getInstance().createService("http://localhost/", "cache").createCall("op", 5);
		call.setParameters(new Vector());
		int key = manager.callKey(call);

		// Caching again under the same key replaces the answer instead of adding a record, as the
		// count of one REC_REP record below shows.
		manager.cacheResponse(answer("first"), key, manager.makeTimeout(5), false);
		assertEquals("first", manager.getCachedResponse(key, call).getString());
		manager.cacheResponse(answer("second"), key, manager.makeTimeout(5), false);

		assertEquals("second", manager.getCachedResponse(key, call).getString());
		assertEquals(1, CacheManager.getInstance().getServiceRecordIds(CacheManager.REC_REP).length);

		CacheServiceRecord record = CacheManager.getInstance().getServiceByKey(CacheManager.REC_REP, key);
		// update rewrites the type, key, timeout, bytes and queue flag of the record in place. The
		// record is then deleted by id because it is no longer of the REC_REP type that the other
		// checks count.
		record.update(CacheManager.REC_DQ_SRV, key + 1, -1L, answer("third"), true);
		assertEquals(CacheManager.REC_DQ_SRV + " " + (key + 1) + " -1 true",
				record.getTypeCode() + " " + record.getKey() + " " + record.getTimeout() + " " + record.isQueueOwned());
		CacheManager.getInstance().deleteService(record.getRecordId());
	}

	@Test
	public void clearExpiredCacheKeepsNeverExpiringAndQueueOwnedEntries() throws Exception {
		// The test expects 1000L to count as already past while makeTimeout(5) does not. A timeout
		// of -1 never expires, and the queue-owned flag keeps entry 3 even with the same past
		// timeout as entry 1.
		manager.cacheResponse(answer("expired"), 1, 1000L, false);
		manager.cacheResponse(answer("forever"), 2, -1L, false);
		manager.cacheResponse(answer("queued"), 3, 1000L, true);
		manager.cacheResponse(answer("fresh"), 4, manager.makeTimeout(5), false);

		manager.clearExpiredCache();

		assertNull(cached(1));
		assertEquals("forever", cached(2));
		assertEquals("queued", cached(3));
		assertEquals("fresh", cached(4));
	}

	@Test
	public void deleteResponseAnswersOneThenZeroAndClearCacheEmptiesIt() throws Exception {
		manager.cacheResponse(answer("a"), 1, -1L, false);
		manager.cacheResponse(answer("b"), 2, -1L, false);

		// deleteResponse answers the number of records removed: 1 while key 1 is cached, then 0
		// once it is gone, leaving key 2 untouched.
		assertEquals(1, manager.deleteResponse(1));
		assertEquals(0, manager.deleteResponse(1));
		assertNotNull(cached(2));

		manager.clearCache();
		assertEquals(0, CacheManager.getInstance().getServiceRecordIds(CacheManager.REC_REP).length);
	}

	@Test
	public void cacheManagerReportsItsErrorCodes() throws Exception {
		final CacheManager cache = CacheManager.getInstance();
		// The second record keeps the store non-empty, so the lookups below miss only the deleted
		// id and key.
		final int id = cache.addServiceRecord(answer("x"), CacheManager.REC_REP, 7, -1L, false).getRecordId();
		cache.addServiceRecord(answer("y"), CacheManager.REC_REP, 8, -1L, false);
		cache.deleteService(id);

		// Type 3 is not a record type, the id was deleted above, and key 7 belonged to that
		// deleted record.
		assertEquals(ServiceException.UNKNOWN_RECORD_TYPE,
				assertThrows(ServiceException.class, () -> cache.getServiceRecordIds(3)).getErrorCode());
		assertEquals(ServiceException.INVALID_RECORD_ID,
				assertThrows(ServiceException.class, () -> cache.deleteService(id)).getErrorCode());
		assertEquals(ServiceException.INVALID_KEY,
				assertThrows(ServiceException.class, () -> cache.deleteServiceByKey(CacheManager.REC_REP, 7)).getErrorCode());
	}
}

package oracle.wireless.me.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//This class can NOT be externalized to outside world. 
//It can only be initialized internally within WM package.

final class CacheManager {

	/**
	 * Guards creation and re-initialisation of the singleton in getInstance, apart from the
	 * instance's own monitor used by init and close.
	 */
	private static final Object cacheManagerLock = new Object();
	
	//service status:   enqueue_requested or dequeue_requested,   replied
	//we shouldn't need the 'deleted' state, since when we get the flag (ack response)
	// that the service was deleted we have no more need for the service.

	static final int REC_EQ_SRV = 0; //'equeue_requested'
	/**
	 * These codes are stored as the first int of every record, and CacheStoreFilter compares
	 * against that int.
	 */
	static final int REC_DQ_SRV = 1; //'dequeue_requested'
	static final int REC_REP = 2; //'replied'
	
	
	// maintain one persistent record store only
	static final String REC_STORE = "ORA_CACHE_STORE";
	
	

	/**
	 * Can be non-null while closed; getInstance then re-runs init on this same object instead of
	 * replacing it.
	 */
	private static CacheManager instance = null;
	

	
	/**
	 * Set back to false by close(), which is how getInstance knows it must reopen the store.
	 */
	private boolean initialized = false;
	
	//shared by all the Recordenumeration used in this manager
	private RecordStore cacheStore = null;
	
	
	
	/**
	 * 
	 * 
	 * This class can NOT be externalized to outside world. 
	 * It can only be initialized internally within WM package.
	 * Only one CacheManger object is active at anytime.( Singleton )
	 * We can not use the traditional 'new CacheManager()'
	 * to create a new instance. We must use the
	 * static method {@link #getInstance()}  to instantiate it.
	 * 
	 * 
	 * 
	 */
	private CacheManager() throws ServiceException{
	
		init();
		
	}
	
	/**
	 * Runs from the constructor and again from getInstance after close().
	 */
	private synchronized void init() throws ServiceException {
		//recordStore
		openRecStore();
		
		//finally
		initialized = true;
	}
	
	private synchronized void openRecStore() throws ServiceException {
		
		// Repeated calls keep the existing handle instead of opening a second one.
		if (cacheStore == null)
			try {
				// The create flag is true, so the first use on a device creates the store.
				cacheStore =  RecordStore.openRecordStore(REC_STORE, true);
			} catch (Exception e1) {
				// Every open failure is reported as CACHE_FAILURE, with the original message kept
				// in the text.
				throw new ServiceException("Can not open record store:" + e1.getMessage(), ServiceException.CACHE_FAILURE);
			}
		
	}
	
	private synchronized void closeRecStore() throws ServiceException {
		try {
			if (cacheStore != null) { 
			cacheStore.closeRecordStore(); 
			// Nulling the handle lets getCacheStore reopen it lazily later.
			cacheStore = null;
			}
			
		} catch (Exception e) {
			throw new ServiceException("Can not close record store:" + e.getMessage(),
					ServiceException.CACHE_FAILURE);
		}
		
	}
	
	//this shouldn't be called except from serviceManager.
	//calling this while requests or replies still use
	//this instance of the cache manager may cause bugs.
	synchronized void close() throws ServiceException {
		
		// The store is closed before the flag is cleared; if closing throws, the flag stays true.
		closeRecStore();
		initialized = false;
		
	}
	
	
	/**
	 * Get a list of service record numbers
	 * 
	 * 
	 * Services could be a 'request_sent' ( equque request sent 
	 * to the server, but server has not replied from enqueue) 
	 * or 'dequeue_requested'  ( dequeue request sent
	 * to the server, but server has not replied del the servide
	 * It could be 'replied' ( either an enqueue retruned a failure
	 * or the dequeue returned a successful response ).
	 * 
	 * For the api consumer, should filter 
	 * on the 'status' he would like to work with.
	 * 
	 * For service record that are in the 
	 * 'failure' state ( server return a xml-rpc fault )
	 * they should be deleted 
	 * as soon as possible
	 * all the retry will return a failure from the server
	 * we need should not retry a call for which the arguments are 
	 * verified to be wrong.
	 * 
	 * note if it is a an error that is probably temporary 
	 * like the other side is not answering.
	 * the caches service is in the 'failure' state also
	 * we should delete it after proper retries.
	 * 
	 * 
	 * 
	 * @return the ids of the records of the given status, never null
	 */
	int[] getServiceRecordIds(int status) throws ServiceException {
		
			// Only the three record codes are accepted; any other status fails before the store is
			// touched.
			if (!(status == REC_EQ_SRV ||
				  status == REC_DQ_SRV ||
				  status == REC_REP))
				throw new ServiceException("Unknown service record type:" + status, ServiceException.UNKNOWN_RECORD_TYPE);
			
			
			int ids[] = null;
			
			try {
		
				int nbRec = getCacheStore().getNumRecords();
				
				
				// An empty store skips the enumeration, and the method returns an empty array.
				if (nbRec > 0) {
					RecordEnumeration re = getCacheStore().enumerateRecords(new CacheStoreFilter(status), null, false);
					
					// The enumeration is built with this filter, so the array is sized to the
					// matching records only.
					ids = new int[re.numRecords()];
					int i = 0;
					
					while (re.hasNextElement()) {				
						ids[i++] = re.nextRecordId();
						
					}
					re.destroy();
				}
			
				// Never null; callers get a zero-length array when nothing matches.
				return (ids == null ? new int[0] : ids);
				
			} catch (Exception e) {
				throw new ServiceException("Fail to get service record:" + e.getMessage(), ServiceException.CACHE_FAILURE);
			}
		
		
			
	}
	
	
	/**
	 * Get a specific service using its record id.
	 * 
	 * @param recordId
	 * @return the cached service record
	 */
	CacheServiceRecord getServiceById(int recordId) throws ServiceException{
		
		
			DataInputStream dis = null;
			
			try{
				
				byte[] sByte = getCacheStore().getRecord(recordId);
				
				dis = new DataInputStream(new ByteArrayInputStream(sByte));
				
				// Record layout: int status, int key, long timeout, boolean queueOwn, int length,
				// then the payload. The header is 4+4+8+1+4 = 21 bytes. It must match
				// addServiceRecord, CacheServiceRecord.update and CacheStoreFilter.
				int status = dis.readInt();
				int key = dis.readInt();
				long timeout = dis.readLong();
				boolean queueOwn = dis.readBoolean();
				int sLen = dis.readInt();
				byte[] service = new byte[sLen];
				// A zero length yields an empty array, never null.
				if (sLen > 0)
					dis.readFully(service);
			
				dis.close();
			
			
					return new CacheServiceRecord(recordId, status, this, service, key, timeout, queueOwn);
		
			} catch (Exception e) {
				throw new ServiceException("Fail to get service by Id:" + e.getMessage(), 
						ServiceException.CACHE_FAILURE);
			} finally {
				try {
					if (dis != null ) dis.close();
				} catch (Exception xe) {
			}
		}
		
		
	}	
	
	/**
	 * Should be used to get the only ( if there is
	 * one ) servide ( delete or 'ack' ) with a specific key. 
	 * 
	 * 
	 * @param type
	 * @param refKey
	 * @return the matching record, or null if there is none
	 * @throws ServiceException
	 */
	CacheServiceRecord getServiceByKey(int type, int refKey) throws ServiceException {
		
	
			try{
	
				int id = -1;
				CacheServiceRecord csr = null;
				
				int nbId = getCacheStore().getNumRecords();
				
				
				
				
				if (nbId > 0) {				
					RecordEnumeration re = getCacheStore().enumerateRecords(new CacheStoreFilter(type, refKey), null, false);
					
					// Only the first match is used; any further records with the same type and key
					// are ignored.
					if (re.hasNextElement()) {
						id = re.nextRecordId();
						csr  = getServiceById(id);
					}
					re.destroy();
					
					
				}
				
				return csr;
			} catch (Exception e) {
				throw new ServiceException("Fail to get service record:" + e.getMessage(), 
						ServiceException.CACHE_FAILURE);
			}
	
	}
	
	/**
	 * Add new Request into persistent storage
	 *
	 */
	CacheServiceRecord addServiceRecord(byte[] payload, int type, int refKey, long timeout, boolean queueOwn) throws ServiceException {
		
			// The same type check as getServiceRecordIds, so no record is written with an unknown
			// code.
			if (!(type == REC_EQ_SRV ||
				  type == REC_DQ_SRV ||
				  type == REC_REP))
				throw new ServiceException("Unknown service record type:" + type, ServiceException.UNKNOWN_RECORD_TYPE);
			
			ByteArrayOutputStream baos = null;
			DataOutputStream dos  = null;
			
			try{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
	
			 	
			 	// Written in the layout getServiceById reads back. For example, a 10-byte payload
			 	// makes a 31-byte record.
			 	dos.writeInt(type);
			 	dos.writeInt(refKey);
			 	dos.writeLong(timeout);
			 	dos.writeBoolean(queueOwn);
			 	
			 	// A null payload throws here, and that is reported as CACHE_FAILURE.
			 	dos.writeInt(payload.length);
				if (payload.length > 0 )
					dos.write(payload);
				dos.flush();
				
			
				byte[] serv = baos.toByteArray();
					
				// The id returned by the store becomes the record number used for later update and
				// delete.
				int recordId = getCacheStore().addRecord(serv, 0, serv.length);
		
				CacheServiceRecord csr = new CacheServiceRecord(recordId, type, this, payload, refKey, timeout, queueOwn);
		
				dos.close();
				baos.close();
		
				return csr;
				
			} catch (Exception e) {
				throw new ServiceException("Failed to add service record: " + e.getMessage(),
						ServiceException.CACHE_FAILURE);
			} finally {
			
					try {
					if (dos != null) dos.close();
				}  catch (Exception ignored) {
			}
			
					try {
						if (baos != null) baos.close();
					}  catch(Exception ignored) {
				}
								
			}
			
	

		
		
	}
	
	
	/**
	 * Delete a service record
	 * 
	 * @param recNumber
	 */
	void deleteService(int recNumber)  throws ServiceException {
		
	
			try{
		
				// A missing id gets its own code, INVALID_RECORD_ID, separate from general store
				// failures.
				getCacheStore().deleteRecord(recNumber);
			
			} catch (InvalidRecordIDException ie) {
				throw new ServiceException("Cannot find this service record: " + ie.getMessage(),
						ServiceException.INVALID_RECORD_ID);
			
			} catch (Exception e) {
				throw new ServiceException("Failed to delete service record: " + e.getMessage(),
						ServiceException.CACHE_FAILURE);
			}
		
		
	}
	

	
	void deleteServiceByKey(int type, int refKey) throws ServiceException{
		 		
			try {
			
			int nbId = getCacheStore().getNumRecords();
			
			// On an empty store the method returns without error; only a non-empty store with no
			// match throws INVALID_KEY.
			if (nbId > 0) {				
				RecordEnumeration re = getCacheStore().enumerateRecords(new CacheStoreFilter(type, refKey), null, false);
				
				if (re.hasNextElement()) {
					int id = re.nextRecordId();
					re.destroy();
					deleteService(id);
				}
				else {
					re.destroy();
					throw new ServiceException("Record not found", 
							ServiceException.INVALID_KEY);
				}
				
			
			}
			
			
			} catch (ServiceException se) {
				// Rethrown as is, so INVALID_KEY and INVALID_RECORD_ID are not rewrapped as
				// CACHE_FAILURE.
				throw se;
			} catch (Exception e) {
				throw new ServiceException("Failed to delete service record:" + e.getMessage(),
						ServiceException.CACHE_FAILURE);
			}
			
		
	}
	
	
	
	/**
	 * Return the persistent storage
	 * 
	 * might open it if it is closed.
	 * 
	 * @return the cache record store
	 */
	protected  RecordStore getCacheStore() throws ServiceException {
	
		// Reopens the store after close(), so records stay readable through an existing instance.
		if (cacheStore == null)
			openRecStore();
			
		return cacheStore;
		
		
	}
	

	/**
	 * Retieve the current instance of this class.
	 * this's the only way to get access to this object.
	 * 
	 * 
	 * @return the singleton instance
	 */
	static CacheManager getInstance() throws ServiceException {
		
		//need to be thread safe because several threads can
		//access the singleton class at the same time, even
		//during the initialization.
		if (instance == null || instance.initialized == false) {
			synchronized(cacheManagerLock) { 
				// Both checks are repeated under the lock, because another thread may have created
				// or reopened the instance meanwhile.
				if (instance == null)
					instance  = new CacheManager();
				if (instance.initialized == false)
					instance.init();
			}
		}
			
		
		return instance;
		
	}
	
	
}

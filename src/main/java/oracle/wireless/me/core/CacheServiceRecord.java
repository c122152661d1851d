package oracle.wireless.me.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 
 * Holds a Service and its caracteristics. Will maintain a reference to this 
 * service in the persistent storage
 * 
 *
 */
										   
final class CacheServiceRecord {

	/**
	 * -1 only as the field default; the constructor always sets the real id.
	 */
	private int recordNum = -1;

	private byte[] payload = null;
	private int typeCode = CacheManager.REC_EQ_SRV;
	private int key = 0;
	private long timeout = 0;
	private boolean queueOwn = false;	
	
	private CacheManager cm = null;


	
	/**
	 * No public constructor
	 *
	 */
	protected CacheServiceRecord(int num, int typeCode, 
			CacheManager cm, byte[] service, int key, long timeout, boolean queueOwn) {
	
		recordNum = num;
		this.typeCode = typeCode;
		this.cm = cm;
		payload = service;
		this.key = key;
		this.timeout = timeout;
		this.queueOwn = queueOwn;
		
	}



	int getRecordId() {
		return recordNum;
	}
  		
	int getTypeCode() {
		return typeCode;
	}
	

	int getKey() {
		return key;
	}
	
	long getTimeout() {
		return timeout;
	}
	
	boolean isQueueOwned() {
		return queueOwn;
	}
	


	/**
	 * Returns the array held by this object, the same one passed in or last given to update.
	 */
	byte[] getData() throws ServiceException {
		
		//payload is set when the CacheServiceRecord is 
		//initialized, so we return what we have
		//and save a roundtrip to rms.
		
			return payload;
		
	}
	
	
	
	/**
	 * Rewrites the whole record in place under the same id, using the layout CacheManager reads.
	 */
	void update(int newType, int newRefKey, long newTimeout, byte[] newPayLoad, boolean newQueueOwn) 
																			throws ServiceException{

	
	
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try{
				
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				
				
				dos.writeInt(newType);
				dos.writeInt(newRefKey);
				dos.writeLong(newTimeout);
				dos.writeBoolean(newQueueOwn);
				
				// A null payload throws here, and that is reported as CACHE_FAILURE.
				dos.writeInt(newPayLoad.length);
				if (newPayLoad.length > 0)
					dos.write(newPayLoad);
				dos.flush();
				
				byte[] serv = baos.toByteArray();
			
				cm.getCacheStore().setRecord(recordNum, serv, 0, serv.length);
			
				// Replaced only after setRecord succeeds, so a failed write leaves this object's
				// fields as they were.
				payload = newPayLoad;
				typeCode = newType;
				key = newRefKey;
				timeout = newTimeout;
				queueOwn = newQueueOwn;
				
				dos.close();
				baos.close();
				
			
			} catch (Exception e) {
							
					throw new ServiceException("Fail to update service:" + e.getMessage(),
										ServiceException.CACHE_FAILURE);
			} finally {		
				
				try {
					if (dos!=null) dos.close();
				}  catch (Exception ignored) {
			}				
				try {
					if (baos != null) baos.close();
				}  catch(Exception ignored) {	}				
			}
	
		
		
	}

	
	

}

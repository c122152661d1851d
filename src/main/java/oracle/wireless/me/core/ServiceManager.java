/*
 * ServiceManager keeps one shared instance that stores calls in a record cache under three
 * statuses: waiting (REC_EQ_SRV), invoked (REC_DQ_SRV) and cached responses (REC_REP). queueCall
 * turns a call into bytes with callToBytes and stores it under a content key from callKey. A
 * background thread running run wakes every 15 seconds, rebuilds up to three waiting calls with
 * bytesToCall, invokes them and moves each answered record to the invoked status. Responses are
 * stored with cacheResponse, read back with getCachedResponse and pruned by clearExpiredCache.
 * close stops that loop and drops the cache manager, and the next getInstance initializes the
 * instance again.
 */
package oracle.wireless.me.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import oracle.wireless.me.core.impl.ResponseImpl;

/**
 * The ServiceManager class manages background calls and cached responses.
 * It is a Singleton.
 *
 * <xmp>
 * ServiceManager manager = ServiceManager.getInstance();
 * </xmp>
 *
 *
 */
public final class ServiceManager
  implements java.lang.Runnable
{

  /**
   * A lock
   */
  private static final Object serviceManagerLock = new Object();

  /**
   * This is for singleton use
   */
  private static ServiceManager instance;

  /**
   *  Boolean indicating if the Service Manager is already created  and its not
   *  closed. If it is false, then the connections need to be re-established.
   */
  private boolean initialized = false;

  /**
   * Marker written in place of a null or blank username or password and turned back into null on
   * read, so a real value equal to it also reads back as null.
   */
  private static final String nullString = "__null__";

  /**
   * To talk to request manager such as RMS
   */
  private CacheManager reqMgr;

  /**
   * Thread running run, started by init when waiting records already exist and by queueCall, and
   * replaced whenever it is no longer alive.
   */
  private Thread connStsMonitor = null;

  /**
   * Volatile so that the monitor thread sees close clear it without taking a lock.
   */
  private volatile boolean runSignal = true;


  /**
   * Constructs and re-establishes the connections to the RMS.
   *
   * @return a ServiceManager instance
   */
  public static ServiceManager getInstance()
      throws ServiceException
    {
      // The first check is made without the lock and skips locking once the instance exists and is
      // initialized.
      if((instance == null) || (!instance.initialized))
      {
        synchronized(serviceManagerLock)
        {
          if(instance == null)
          {
            try
            {
              instance = new ServiceManager();
            }
            catch(ServiceException e)
            {
              // Resetting to null lets a later call try the construction again instead of
              // returning a half-built instance.
              instance = null;
              throw e;
            }
          }
          // A closed instance is reopened here rather than replaced. A fresh instance is already
          // initialized by its constructor, so init is not run twice.
          if (!instance.initialized)
          {
            instance.init();
          }
        }
      }
      return instance;
    }

  /** Creates a new instance of ServiceManager and initializes the
	* connection to RMS.
	*/
	private ServiceManager() throws ServiceException
	{
		init();
	}

	/**
	* creates the reqMgr and sets the initialized state.
	*/
	private synchronized void init() throws ServiceException
	{
      // The monitor starts here only when waiting records are already stored, for example ones
      // left from an earlier session.
      int[] recordIds = getReqMgr().getServiceRecordIds(CacheManager.REC_EQ_SRV);
      if (recordIds != null &&  recordIds.length >  0)
      {
      	synchronized(this)
        {
      		if (connStsMonitor ==  null || !connStsMonitor.isAlive()){
      			connStsMonitor = new Thread(this);
      			connStsMonitor.start();
      		}
        }
      }
      // Set again so that, after close, the reopened manager's monitor loop keeps running.
      runSignal  = true;
		initialized = true;
	}

  public int[] getQueuedCalls(boolean runningCalls) throws ServiceException
	{
    // true returns the invoked record ids and false returns the waiting ones.
    return  getReqMgr().getServiceRecordIds( runningCalls ? CacheManager.REC_DQ_SRV :
                                         CacheManager.REC_EQ_SRV );
	}

  public Call getQueuedCall(int recordId) throws ServiceException
  {
    Call call = null;
    // Returns null when no record has this id or its data is empty.
    CacheServiceRecord csr = getReqMgr().getServiceById(recordId);
    if(csr != null)
    {
      byte[] bArray = csr.getData();
      if(bArray != null && bArray.length > 0)
      {
        try
        {
          call = bytesToCall(bArray);
        }
        catch(Exception e) {
          // Any failure while rebuilding, including parameter parsing, is reported as
          // CACHE_IO_ERROR.
          throw new ServiceException(e.getMessage(),
              ServiceException.CACHE_IO_ERROR);
        }
      }
    }
    return call;
  }

  ResponseImpl getCachedResponse(int key, Call call) throws Exception
  {
    ResponseImpl ri = null;
    CacheServiceRecord csr = getReqMgr().getServiceByKey(
            CacheManager.REC_REP, key);
    if(csr != null)
    {
      byte[] bArray = csr.getData();
      if(bArray != null && bArray.length > 0)
      {
        // The record's timeout and queue-owned flag are passed on to the response.
        ri = new ResponseImpl(call, new XmlRpcClient().parseResponse(bArray), csr.getTimeout(),
            csr.isQueueOwned());
      }
      else
      {
        // A missing record gives null, but a record with no data is an error.
        throw new ServiceException("Cached response has no data.",
            ServiceException.RESPONSE_EMPTY);
      }
    }

    return ri;
  }
  /**
   * Fields are read in exactly the order callToBytes writes them: URL, cookie, namespace, service
   * name, method, session flag, username, password, max request, minsLive, parameter XML. Changing
   * one side without the other breaks stored calls.
   */
  private Call bytesToCall(byte[] bArray)
      throws ServiceException
  {
    DataInputStream dis = null;
    try
    {
      dis  = new DataInputStream(new ByteArrayInputStream(bArray));
      String url  = dis.readUTF();
      String cookie = dis.readUTF();
      // Reverses the empty-cookie marker that callToBytes writes.
      if(cookie != null && cookie.equals("__empty_cookie__")) {
        cookie = null;
      }
      String namespace = dis.readUTF();
      String serviceName = dis.readUTF();
      Service service = ServiceFactory.getInstance().createService(url, namespace, serviceName);
      service.setURL(url);
      service.setCookie(cookie);
      String methodName = dis.readUTF();
      service.setSessionOn(dis.readBoolean());
      String username = dis.readUTF();
      username = ((username.equals(nullString)) ? null : username);
      service.setUsername(username);
      String password = dis.readUTF();
      password = ((password.equals(nullString)) ? null : password);
      service.setPassword(password);
      service.setMaxRequest(dis.readInt());
      int minsLive = dis.readInt();
      Call call = service.createCall(methodName, minsLive);
      String sParams = dis.readUTF();
      Vector vParams = XmlRpcParser.parseParamsXml(sParams);
      call.setParameters(vParams);
      return call;
    }
    catch (IOException ioe)
    {
      throw new ServiceException(ioe.getMessage(),
                ServiceException.CACHE_IO_ERROR);
    }
  }

	public int queueCall(Call call) throws ServiceException
	{
		// The key comes from the call's content, so queueing the same call while it is still
		// waiting returns the existing record id.
		int key = callKey(call);
		int stat = CacheManager.REC_EQ_SRV;
        CacheServiceRecord csr = getReqMgr().getServiceByKey(stat, key);
        if(csr == null)
        {
          // A call that was already invoked is removed and queued again as a new waiting record.
          stat = CacheManager.REC_DQ_SRV;
          csr = getReqMgr().getServiceByKey(stat, key);
          if(csr != null) {
            getReqMgr().deleteService(csr.getRecordId());
          }
          csr = getReqMgr().addServiceRecord(
                 callToBytes(call), CacheManager.REC_EQ_SRV, key, 0, false);
        }
        // The check and start happen under the instance lock that init also holds, so concurrent
        // callers see each other's thread.
        synchronized(this)
        {
        	if (connStsMonitor ==  null || !connStsMonitor.isAlive()){
        		connStsMonitor = new Thread(this);
        		connStsMonitor.start();
        	}
        }
        return csr.getRecordId();
	}

	/**
	 * Method to create timeout long value in milliseconds
	 * @param minsLive
	 * @return the timeout in milliseconds, or minsLive itself if it is below 1
	 */
	long makeTimeout( int minsLive )
	{
	   final long MILLIS_PER_MINUTE = 60 *   1000;
	   // Values below 1 come back unchanged. For example, 5 gives the current time plus 300000 ms,
	   // while -1 stays -1, which clearExpiredCache never treats as expired.
	   if ( minsLive   < 1 )
	   {
		   return minsLive ;
	   }
	   return  new Date().getTime() + (minsLive  * MILLIS_PER_MINUTE);
	}
  public int callKey(Call call) throws ServiceException
	{
		try
        {
            StringBuffer key = new StringBuffer();
            Service service = call.getService();
            key.append(service.getNamespace());
            key.append(service.getServiceName());
            key.append(call.getOperationName());
            key.append(XmlRpcWriter.getParamsXml(call.getParameters()));
            // The hash of namespace, service name, operation name and parameter XML joined with no
            // separator becomes the key.
            return key.toString().hashCode();
        }
        catch (IOException e)
        {
            // A parameter that the XML writer cannot encode surfaces as UNSUPPORTED_PARAM_TYPE.
            throw new ServiceException("Unsupported data type.", ServiceException.UNSUPPORTED_PARAM_TYPE);
        }

	}

	void cacheResponse(byte[] response, int key, long timeout, boolean queueOwned) throws ServiceException
	{
		CacheServiceRecord csr = getReqMgr().getServiceByKey(
        		CacheManager.REC_REP, key);
         // An existing response with the same key is overwritten, so each key keeps one response
         // record.
         if(csr != null) {
           csr.update(CacheManager.REC_REP, key, timeout, response, queueOwned);
         }
         else {
           getReqMgr().addServiceRecord(response, CacheManager.REC_REP, key, timeout, queueOwned);
         }
	}

	public boolean cancelQueue(Call call) throws ServiceException
	{
	  int key = callKey(call);
    try
    {
        // Throws INVALID_KEY when the call is neither waiting nor invoked, and the catch below
        // turns that into false.
        int status = getInvokeStatus(key);
        getReqMgr().deleteServiceByKey(status, key);
        return true;
    }
    catch(ServiceException e)
    {
        // INVALID_KEY means the key is neither waiting nor invoked.
        if(e.getErrorCode() == ServiceException.INVALID_KEY)
            return false;
        else
            throw e;
    }
  }

  public void cancelAllQueue() throws ServiceException
  {
    deleteRecs(getQueuedCalls(false));
    deleteRecs(getQueuedCalls(true));
  }
  private void deleteRecs(int[] recs) throws ServiceException
  {
    // recs must not be null.
    for(int i = 0; i < recs.length; i++) {
        try {
            getReqMgr().deleteService(recs[i]);
        }
        catch(ServiceException e) {
            // INVALID_RECORD_ID is tolerated so the remaining ids are still deleted.
            if(e.getErrorCode() != ServiceException.INVALID_RECORD_ID)
                throw e;
        }
    }
  }

  byte[] callToBytes(Call call) throws ServiceException
  {
    ByteArrayOutputStream bos = null;
    DataOutputStream dos = null;
    try
    {
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      Service service = call.getService();
      dos.writeUTF(service.getURL());
      String cookie = service.getCookie();
      // A null or blank cookie is stored as a marker, and bytesToCall turns it back into null.
      if(cookie == null || cookie.trim().length() <= 0) {
        cookie = "__empty_cookie__";
      }
      dos.writeUTF(cookie);
      dos.writeUTF(service.getNamespace());
      dos.writeUTF(service.getServiceName());
      String val = call.getOperationName();
      // The method name is required, and the call is rejected if it is missing.
      if(val == null || val.trim().length() == 0) {
        throw new ServiceException("Method name is null or empty.", ServiceException.INVALID_CALL);
      }
      dos.writeUTF(val);
      dos.writeBoolean(service.getSessionOn());
      val  = service.getUsername();
      if(val == null || val.trim().length() <= 0) {
        val = nullString;
      }
      dos.writeUTF(val);
      val  = service.getPassword();
      if(val == null || val.trim().length() <= 0) {
        val = nullString;
      }
      dos.writeUTF(val);
      dos.writeInt(service.getMaxRequest());
      dos.writeInt(call.getMinsLive());
      // writeUTF fails with an IOException if the encoded text is over 65535 bytes. That failure
      // is reported as CACHE_IO_ERROR.
      dos.writeUTF(XmlRpcWriter.getParamsXml(call.getParameters()));
      // The bytes are taken before closing; closing a ByteArrayOutputStream does not discard its
      // contents.
      byte[] bArray = bos.toByteArray();
      dos.close();
      dos = null;
      bos.close();
      bos = null;
      return bArray;
    }
    catch (IOException ioe)
    {
      throw new ServiceException(ioe.getMessage(),
                ServiceException.CACHE_IO_ERROR);
    }
  }

  public void clearCache() throws ServiceException
  {
    int[] recs = getReqMgr().getServiceRecordIds(CacheManager.REC_REP);
    deleteRecs(recs);
  }

  public int deleteResponse(int key)
  {
    try
    {
        getReqMgr().deleteServiceByKey(CacheManager.REC_REP, key);
        // Returns 1 on success and 0 on any exception, such as no response stored for the key.
        return 1;
    }
    catch(java.lang.Exception e) {
        return 0;
    }

  }

	public synchronized void close() throws ServiceException
	{
		// The monitor is not interrupted, so it stops only after its current sleep ends.
		runSignal  = false;
		if (reqMgr != null)
		{
			reqMgr.close();
			// Cleared so that getReqMgr asks CacheManager.getInstance again on next use.
			reqMgr  = null;
		}
		initialized = false;
	}

	private CacheManager getReqMgr() throws ServiceException
	{
		// Fetched lazily on first use; this method takes no lock itself.
		if (reqMgr == null)
		{
			reqMgr = CacheManager.getInstance();
		}
		return reqMgr;
	}

	int getInvokeStatus(int key) throws ServiceException
	{
	    CacheServiceRecord csr = getReqMgr().getServiceByKey(
	            CacheManager.REC_EQ_SRV, key);
	    // Waiting is checked before invoked, so a key present in both reports as waiting.
	    if(csr != null)
	        return CacheManager.REC_EQ_SRV;
	    else {
	        csr = getReqMgr().getServiceByKey(
	                CacheManager.REC_DQ_SRV, key);
	        if(csr != null)
	            return CacheManager.REC_DQ_SRV;
	        else
	            throw new ServiceException("Invalid record key",
	                    ServiceException.INVALID_KEY);
	    }
	}

	public void clearExpiredCache() throws ServiceException
	{
    int[] recs = getReqMgr().getServiceRecordIds(CacheManager.REC_REP);
    CacheServiceRecord csr;
    /**
     * check whether timeout has passed out.
     * if yes, just delete this csr, otherwise, do
     * nothing.
     */
    long date_ts = new Date().getTime();
    long timeout_ts;

    for(int i = 0; i < recs.length; i++)
    {
    	csr = getReqMgr().getServiceById(recs[i]);
    	timeout_ts = csr.getTimeout();
    	// A timeout of 0 counts as expired because it is below the current time, and a negative
    	// timeout never expires. Queue-owned responses are kept even after expiry.
    	if (timeout_ts < date_ts && timeout_ts >= 0)
    	{
    		if (!csr.isQueueOwned()){
    			getReqMgr().deleteService(recs[i]);
    		}
    	}
    }
	}

	public void run() {
		while ( runSignal )
		{
			try{
				// The loop wakes every 15 seconds. An interrupt only cuts the sleep short; the
				// loop ends only when close clears runSignal.
				Thread.sleep(15 *   1000);
			}
			catch(InterruptedException e){

			}
			if ( runSignal ){
				try{
					int[] queuedRecordIds = getReqMgr().getServiceRecordIds(CacheManager.REC_EQ_SRV);

					int idsLen  = queuedRecordIds.length;
					// Each cycle sends at most the first three waiting calls, in the order the
					// cache returns their ids.
					if (idsLen  > 3)
					{
						idsLen  = 3;
					}
					for (int i  = 0; i < idsLen; i++ )
					{
						// A call that fails stays at status 0 for the next cycle, and the others
						// in this cycle are still sent.
						try{
							Call qcall  = getQueuedCall(queuedRecordIds[i]);
					        Object responseObj = qcall.invoke(qcall.getParameters(), true,  true);
							// Only a non-null result moves the record to invoked; a null result
							// leaves it waiting for the next cycle.
							if ( responseObj != null)
			        		{
								CacheServiceRecord csr = getReqMgr().getServiceById(queuedRecordIds[i]);
								// The record keeps its key, its timeout becomes 0, and its data is
								// rewritten from the rebuilt call.
								csr.update(CacheManager.REC_DQ_SRV, csr.getKey(), 0, callToBytes(qcall), false);
			        		}
						}
						catch(Exception e){

						}
					}

				}
				catch(Exception e ){

				}
			}
		}

	}
}

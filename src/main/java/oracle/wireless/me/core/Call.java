package oracle.wireless.me.core;

import java.util.Date;
import java.util.Vector;

import oracle.wireless.me.core.impl.ResponseImpl;

/**
 * Represents a service together with an operation, it knows how to 
 * execute itself and produce the output for the method. It can return a Response
 * which might have already been filled by earlier calls.
 *
 */
public class Call {

	//The Service this Call uses to be executed
	private Service service;

	//The Name of the Method this service represents
	private String methodName;

	//The parameters that are going to be passed in the
	//invoke` request.
	private Vector parameters;
	
	//the queue time out in minutes the user wants to associate
	//with this Call.	
	private int minsLive = 0;

	
	
	/**
	 * Can only be constructed by the ServiceFactory so that we verify always
	 * that a Call always has a valid Service attached to it
	 * @param operationName
	 * @param service
	 */
	Call( String operationName, Service service , int minsLive) {
		// Package-private, so Calls come from Service.createCall.
		this.methodName = operationName;
		this.service = service;
		this.minsLive = minsLive;
			
	}
	
	public Service getService() {
		return service;
	}
	
	public String getOperationName() {
		return methodName;
	}
	
	/**
	 * Get the Parameters of the call.
	 * @return the same vector that was set with the parameters.
	 */
	public Vector getParameters() {
		return parameters;
	}
	
	/**
	 * Add the parameters in a vector for the call
	 * @param parameterList a Vector object containing the parameter arguments
	 * 					for this call, or null.
	 */
	public void setParameters(Vector parameterList) {
		
		parameters = parameterList;
	}
	
	
	/**
	 * The public form never marks the response as queue-owned.
	 */
	public Response invoke( Vector parameters, boolean toCache) throws ServiceException {
		
		return invoke(parameters, toCache, false);
	}
	
	
	/**
	 * Construct a request for this call using the parameters passed 
	 * in the parameter list, send the request to the server 
	 * start a communication session. Build a response
	 * associted with this Call in its parameter and return it.
	 * 
	 * @param parameters
	 * @return the response of the call

	 */
	Response invoke( Vector parameters, boolean toCache, boolean queueOwn) throws ServiceException {
	

		// Stored before the key is computed, since callKey receives this Call.
		this.parameters = parameters;

				
		ServiceManager sm = ServiceManager.getInstance();
		
		//computes the hash code 
		int hash = sm.callKey(this);
		
	
		//if the user doesn't want to force the execution of the service
		if (toCache == false) {
			
	
				try {					

					ResponseImpl respImpl = sm.getCachedResponse(hash, this);
							
						if (respImpl != null) {
						
							//the timeout for this cache entry
							
							long exp = respImpl.getExpires();

							//check the timeout. if it did not expire or the time out is negative 
							//(never timeout) 
							if ( exp >= new Date().getTime() || exp < 0) {
								// A negative expiry means the entry never expires; otherwise it is
								// compared with the current time in milliseconds.
								return respImpl;
							}
						
							//not valid anymore, we wipe it
							if (! respImpl.isQueueOwned()) {
								// Queue-owned entries are kept even after they expire.
								sm.deleteResponse(hash);
							}
							
						}
						
						
			} catch (Exception e) {
				// a cache failure doesn't abort the call,
				// we go on and execute it
			}
				
		}

		// Reached when caching is bypassed, nothing is cached, the entry expired, or the lookup
		// failed.
		try {
							
			// get the XmlRpcParser that knows how to break apart the XML payload
			XmlRpcParser parser = new XmlRpcClient().executeRequest(service.getNamespace()+ "." + 
						  service.getServiceName() + "." + methodName, parameters, service);
			
			Object ans = parser.parseResponse();
			
			//the timeout of the response
		    long timeout = sm.makeTimeout(minsLive);
		    
			 //let's build the response by passing this call to the rsp's constructor
			ResponseImpl ri = new ResponseImpl(this, ans, timeout, queueOwn);
			
			//decide whether the response goes into the cache
			if (
					//if it was to cache the succesfully get response
				( (queueOwn == true || minsLive != 0) &&
				 	(ri.getObject() != null && ri.getReturnCode() == 0))

				 ||
				(queueOwn == true && ri.getReturnCode() != 0)
										
			  ) {
				
				try {
					//to the cache table. 
					
					sm.cacheResponse(parser.getCompPayload().getBytes(), hash, timeout, queueOwn);			
						
				} catch (Exception ex) {
					// a failure to cache doesn't fail the call
				}
						
			}
					  
			  return ri;
			  		  		  
		 } catch (ServiceException f) {			 
			 // Rethrown unchanged to keep its error code; other exceptions become UNKNOWN_CODE.
			 throw f;
			  
		 } catch (Exception e) {							
			  throw new ServiceException(e.getMessage());
		 }
		  
	}
		
				
	/**
	 * To get the response related to the call if it exists 
	 * in the cache.
	 * @return the cached response, or null
	 * 				

	 */
	
	
	public Response getResponse()  {
		
		// No expiry check is made here, so an expired entry still in the cache is returned.
		try {
			ServiceManager sm = ServiceManager.getInstance();
			
			int callKey = sm.callKey(this);
			
			return sm.getCachedResponse(callKey, this);
			
		} catch (Exception e) {
			//we return null rather than throwing the serviceexception
			
			return null;
		}
		 
		
		
	}





	
	/**
	 * Passed to makeTimeout to set the expiry of a new response.
	 */
	int getMinsLive() {
		
		return minsLive;
		
	}
	
	void setMinsLive(int minsLive) {
		this.minsLive = minsLive;
	}


}

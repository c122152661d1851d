package oracle.wireless.me.core;

/**
 * 
 * The factory class to create service.
 * 
 * This class is implemented as singleton, hence we don't get a 
 * public constructor and the static method getInstance() must be called.
 *
 */
public final class ServiceFactory {
	
	private static ServiceFactory instance = null;
	private static final Object sfLock = new Object();
	
	public static ServiceFactory getInstance() {
		// The second check inside the lock stops two threads from both constructing.
		if(instance == null) {
			synchronized(sfLock) {
				if(instance == null) {
					instance = new ServiceFactory();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * private constructor to singleton
	 *
	 */
	private ServiceFactory() {
		//clear any expired cache services - if a problem is encountered, 
		//throw away the exception but don't go ahead and 
		//shut down the service - we can deal with it later				
		
		try {
			// The first factory creation purges expired cache entries.
			ServiceManager sm = ServiceManager.getInstance();
			// Failures are swallowed so the factory is still created even if the cache cannot be
			// opened.
			sm.clearExpiredCache();
		} catch (Exception e ) {

		}
	}
	

	/** 
	 * To create a service using a default namespace.
	 * 
	 * @param url the url where the target server is located.
	 * @param serviceName the service name.
	 * @return the created <code>Service</code> object.
	 */
	public Service createService(String url, String serviceName) {
			
		// Uses DEFAULT_NAMESPACE; no check is made on either argument.
		return (new Service (url, serviceName));	
	}

	/**
	 * To create a service using an specific namespace.
	 * @param url the url where the target server is located.
	 * @param namespace the service's namespace.
	 * @param serviceName the service name.
	 * @return the created <code>Service</code> object.
	 */
	public Service createService(String url, String namespace, String serviceName) {
			
		return (new Service (url, namespace, serviceName));	
	}	
}

package oracle.wireless.me.core;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * A <code>Service</code> is accessible using as <em>Service</em> URL i.e. 
 * <code>http://services.example/services</code> and can be resolved into an 
 * HttpConnection representation. We also assume that the <code>Service<code>
 * is developed as a 'web service'  that can receive requests formatted as special XML data 
 * that will be executed on the server and send  a 
 * specilized response inside a normal HTTP response.
 * <br>
 * This is the basis for the communication with the server. 
 * 
 */
public class Service {
	
	   /**
	    * property for maintaining the session
	    *
	    **/
	
	   public static final String SESSION_MAINTAIN = "SESSION_MAINTAIN";
	   
	   /**
	    * property for authentication
	    * 
	    **/
	   
	   public static final String USERNAME = "USERNAME";
	   
	   /**
	    * Property names compared with equals in setProperty and getProperty.
	    */
	   public static final String PASSWORD = "PASSWORD";
	   
	    /**
	     * property that can restrict the maximum size of a request message which can be sent at once
	     * 
	     * @see ServiceFactory#createService
	     */
	   public static final String MAX_REQUEST_SIZE = "MAX_REQUEST_SIZE";
		
	    /**
	     * If a <code>Service</code> object can establish mutiple HTTP connections or not.
	     * Multiple HTTP connections may be used if the user tries to run two operations
	     * concurrently or if the request message size mandates it.
	     * 
	     * @see ServiceFactory#createService
	     */
	   public static final String MULTIPLE_HTTP = "MULTIPLE_HTTP";

 	   /**
 	    * 
	    * String that describes the default namespace. It is not supported on web server
	    *
	    */
	   public static final String DEFAULT_NAMESPACE = "DEFAULT";
	  
	    /* Whether the server is maintaining session or not
	     */
	    private boolean sessionOn;
	   
	    /**
	     * the username
	     */
	    private String username;
	    
	    /**
	     * the password
	     */
	    private String password;

	    /**
	     * Limit on the length of a request message which can be sent in a single connection.
	     */
	    private int maxRequest;
	    
	    /**
	     * Whether you can establish multiple HTTP connections
	     */
	    private boolean multHttp;
	    
	    //namespace of the service - single field
	    private String namespace;
	    
	    //the name of the service.
	    private String serviceName;
	    /**
	     * Used to receive cookies from the server
	     */
	    private static final String SET_COOKIE = "set-cookie";
	    
	    /**
	     * Used to send cookies back to the server
	     */
	    private static final String COOKIE = "cookie";
	    
	    /**
	     * Indicates that the client may continue with its request
	     */
	    private static final int HTTP_CONTINUE = 100;

	    //the server URL of the service.
	    private String url = null;
	    
	    //the creating service factory
	    private ServiceFactory serviceFactory = null;
	    
	    //maintain any cookies provided by the server for session management
	    private String cookie = null;	 
	    
	    //whether this service enables session on the server side or not
	    private boolean sessionEnabled = true;
	    
		
		/**
		 * Constructs a service object with the specified URL and service name.
		 * By default its namespace is set to DEFAULT_NAMESPACE.
		 * 
		 * @param url the server URL.
		 * @param serviceName the service name.
		 */
		Service (String url, String serviceName)  {
			
			// Fills in DEFAULT_NAMESPACE, which becomes the first part of the method name Call
			// sends.
			this(url, Service.DEFAULT_NAMESPACE, serviceName);			

		}
		
		
		/**
		 * Constructs a service object with the specified URL, namespace and
		 * service name.
		 * 
		 * @param url the server URL.
		 * @param namespace the namespace where the service is located.
		 * @param serviceName the service name.
		 */
		Service (String url, String namespace, String serviceName) {
			
			this.url = url;
			this.namespace = namespace;
			
			this.serviceName = serviceName;
						
			//default value. To make it configurable
			//by the user should use the setProperty().
			sessionOn = true;
			
		}	
		

		/** 
		 * Returns this service name.
		 * 
		 * @return this service name.
		 */
		public String getServiceName() {
			return serviceName;
		}
		
		/**
		 * Returns the namespace where this service is located.
		 * 
		 * @return this service namespace.
		 */
		public String getNamespace() {
			return namespace;
		}
		
		
		/**
		 * Construct an <code>Call</code> object which
		 * represents an <code>operation</code> that can be 
		 * executed on this service.
		 * 
		 * The notion of operation does not have anything in 
		 * common with SOAP Operation which are structured
		 * in request-response and other combination.
		 * 
		 * An operation is a remote method that 
		 * you can call from an HTTP Connection
		 * ( one request - one response ).
		 * 
		 * @param operation Name.
		 * @param the amount of time in minutes to wait for complete  
		 * 	the request if it gets queued. Paramters: 0 - USER_WAITS
		 * @return the created <code>Call</code> object.
		 */
		public Call createCall(String operation, int minsLive) {
			
			// With minsLive 0, a response is cached only when the call is queue-owned.
			return (new Call(operation, this, minsLive));
			
		}	
	
	/**
	* Set this service's properties. 
	*
	* PROPERTIES:
	* <UL>
	* <LI> "SESSION_MAINTAIN" - ( boolean ) Whether or not to use 
	* <code>Session tracking</code> through 'cookies'.
	* <LI> "USERNAME" - ( String ) login name used for the authentication
	* <LI> "PASSWORD" - ( String ) password used for the authentication
	* <LI> "MAX_REQUEST_SIZE" - ( int ) the maximum size for a request message
	* <LI> "MULTIPLE_HTTP" - ( boolean ) whether mulitple http connections are allowed or not
	* </UL>
	* </P>
	*
	* @param property the name of property.
	* @param value the value of property.
	*/     
	public void setProperty(String property, Object value) {
			
		// Unknown names are ignored. A value of the wrong type throws ClassCastException, and a
		// null Boolean or Integer throws NullPointerException.
		if ( property.equals(SESSION_MAINTAIN) )
			sessionOn = ((Boolean)value).booleanValue();
		else if ( property.equals(USERNAME) )
			username = (String)value;
		else if ( property.equals(PASSWORD) )
			password = (String)value;
		else if ( property.equals(MAX_REQUEST_SIZE) )
			maxRequest = ((Integer)value).intValue();
		else if ( property.equals(MULTIPLE_HTTP) )
			multHttp = ((Boolean)value).booleanValue();
			
	}
	
	/**
	 * Get this service's properties.
	 * 
	 * @see #setProperty
	 * @param property the name of property.
	 * @return the value of property.
	 */
	public Object getProperty(String property) {
			
		// Unknown names return null, as do unset USERNAME and PASSWORD.
		if(property.equals(SESSION_MAINTAIN))
			return new Boolean(sessionOn);
		else if(property.equals(USERNAME))
			return username;
		else if(property.equals(PASSWORD))
			return password;
		else if(property.equals(MAX_REQUEST_SIZE))
			return new Integer(maxRequest);
		else if(property.equals(MULTIPLE_HTTP))
			return new Boolean(multHttp);
			
			
		// MAX_REQUEST_SIZE reads 0 and the flags read false until set.
		return null;
	}
		
		String getURL() {
			return url;
		}
	
		void setURL(String url) {
			this.url = url;
		}
		
		
		
		//Only be used in an internal packet
		String getCookie() {
			return cookie;
		}
		
		void setCookie(String cookie){
			this.cookie = cookie;
		}

		/**
		* add back the cookie
		*/
		boolean addCookie(HttpConnection conn) throws IOException {
			
			if ( cookie != null ) {
				// Sends back only the value kept by getCookie; the return value tells whether the
				// header was added.
				conn.setRequestProperty(COOKIE, cookie);
				return true; 
			}
					
			
			return false;
		}
		
		//keep the cookie sent by the server, without its attributes
		void getCookie(HttpConnection conn) throws IOException {
			
			String servCookie = conn.getHeaderField(SET_COOKIE);
			
			// A response without Set-Cookie leaves the previous cookie in place.
			if ( servCookie != null ) {
				// Keeps only the part before the first ';'. For example, "id=42; Path=/" becomes
				// "id=42".
				int end = servCookie.indexOf( ";");
				cookie = end < 0 ? servCookie : servCookie.substring( 0, end );
			}

		}
		
		
		/**
		 * Throws an IOException unless the server answered
		 * with OK or CONTINUE.
		 * 
		 * @param conn
		 * @throws IOException
		 */
		void checkResponseCode(HttpConnection conn) throws IOException {
			// Both 200 and 100 pass. For example, a 404 throws an IOException whose message starts
			// "404; ".
			int httpResponse = conn.getResponseCode();
			
			//any other response code is error
			if ( ( httpResponse != HttpConnection.HTTP_OK ) 
					&& ( httpResponse != HTTP_CONTINUE ) )
				throw new IOException( httpResponse+"; "+conn.getResponseMessage() );
			

		}
		
		
		void getCookie(XmlRpcClient client) throws IOException {
			
			// Same extraction as the HttpConnection form, read through the client.
			String servCookie = client.getHeaderField(SET_COOKIE);
			
			if ( servCookie != null ) {
				int end = servCookie.indexOf( ";");
				cookie = end < 0 ? servCookie : servCookie.substring( 0, end );
			}

		}
		
		
		boolean getSessionOn() {
			return sessionOn;
		}
		
		
		String getUsername() {
			return username;
		}
		
		String getPassword() {
			return password;
		}
		
		
		int getMaxRequest() {
			return maxRequest;
		}

		boolean getMultipleHttp() {
			return multHttp;
		}

	    void setSessionOn(boolean sessionOn) {
		this.sessionOn = sessionOn;
	    }
	    
	    void setUsername(String username) {
		this.username = username;
	    }
	    
	    void setPassword(String password) {
		this.password = password;
	    }

	    void setMaxRequest(int maxRequest) {
			this.maxRequest = maxRequest;
		}
	    
	    void setMultipleHttp(boolean multHttp) {
			this.multHttp = multHttp;
		}
	    
}

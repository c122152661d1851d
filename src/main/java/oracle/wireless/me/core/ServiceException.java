package oracle.wireless.me.core;

/**
 * This a service exception that can occur anywhere in the code, this class is used
 * instead of defining a new exception for each packages or classes.
 * In the JavaDoc you'll find the possible reasons for Exception thrown and where we might get it.
 */
public class ServiceException extends Exception {

	/**
	 * All codes are negative and distinct, so callers can switch on getErrorCode.
	 */
	public static final int UNKNOWN_CODE = -1; //Error other than one enum here
	public static final int CONNECTION_FAILED = -2; //IOException in Connection.open()/.close(), includes server-related errors
	public static final int INVALID_CALL = -3; //Illegal arguments in call parameters
	public static final int UNKNOWN_RECORD_TYPE= -4; //Non-existing type of cached service 
	/**
	 * CacheManager reports every RecordStore failure with this code.
	 */
	public static final int CACHE_FAILURE = -5; //RecordStore problems
	public static final int RESPONSE_EMPTY= -6; //Non-existing service response 
	public static final int CACHE_IO_ERROR= -7; //DataInput/DataOutput problems
	public static final int UNSUPPORTED_PARAM_TYPE= -8; //Type of call's parameter unsupported by XML-RPC 1.0
	public static final int INVALID_RECORD_ID = -9; //Incorrect record id used in cache manipulations	
	public static final int WRONG_RESPONSE_TYPE = -10; //Response type class is not equal to expected one
	/**
	 * Thrown by CacheManager.deleteServiceByKey when a non-empty store holds no matching record.
	 */
	public static final int INVALID_KEY = -11; //For calls rvalued from rms, its callkey is not found.
	public static final int INVALID_ACK = -12; //Invalid ack received for queued call
	public static final int INVALID_PACKET = -13; //Invalid http message structure or CRC32 is not verified
	public static final int REMOTE_ERROR = -14; //For non-'Ok' non-'queued' remote replies
	
	/** Code assigned to this exception object */
	private int errorCode = UNKNOWN_CODE;
	
	/**
	 * Default constructor, it creates an unknown exception
	 *
	 */
	public ServiceException() { errorCode = UNKNOWN_CODE; }
	
	/**
	 * Construct a ServiceException with a message, the value of code
	 * will be UNKNOWN_CODE 
	 * @param msg
	 */
	public ServiceException(String msg) {
		// Call uses this form for wrapped non-service exceptions, so they carry UNKNOWN_CODE.
		super(msg);
		errorCode = UNKNOWN_CODE;
	}
	
	/**
	 * Construct the exception with a reason message and an error code
	 * that can be caught programmatically. 
	 * 
	 * 
	 * @param msg the message that describe this exception
	 * @param code the code associated with this exception
	 */
	public ServiceException(String msg, int code) {
		 // Keeps the given code as is; no check is made that it is one of the constants above.
		 super(msg);
		 errorCode = code;
	}
	
	/**
	 * Return the associated error code, cf. the c
	 * all that throw this method for further information about
	 * the error code itself
	 * @return the error code
	 */
	public int getErrorCode() { return errorCode; }
}

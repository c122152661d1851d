package oracle.wireless.me.core;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * This holds an update of the result of a Call applied with certain 
 * parameters. 
 * 
 * <br><em>no set methods</em></br>
 * 
 *
 */


public interface Response {
	
	
	/**
	 * The Call that created this Response
	 */ 
	public Call getCall();
	
	/**
	 * Call treats 0 as success when deciding what to cache.
	 */
	public int getReturnCode();
	
	public String getErrorMsg() ;
	
	/**
	 * May be null; Call does not cache a successful response with a null object.
	 */
	public Object getObject();
	
	public String getString() throws ServiceException;
	
	public int getInt() throws ServiceException;
	
	public Integer getInteger() throws ServiceException;
	
	public boolean getBoolean() throws ServiceException;
	
	public Boolean getBooleanObj() throws ServiceException;
	
	public Date getDate() throws ServiceException;
	
	public Vector getVector() throws ServiceException;
	
	public Hashtable getHashtable() throws ServiceException;
	
	public String[] getStringArray() throws ServiceException;
	
	public int[] getIntArray() throws ServiceException;
	
	public Integer[] getIntegerArray() throws ServiceException;
	
	public boolean[] getBooleanArray() throws ServiceException;
	
	public Boolean[] getBooleanObjArray() throws ServiceException;
	
	public Date[] getDateArray() throws ServiceException;
	
	/**
	 * Declared to throw ServiceException, unlike the plain accessors above.
	 */
	public int getKey() throws ServiceException;
	
	/**
	 * return the response as a byte array. can be used
	 * by lower framework to build java object that support
	 * serialization. 
	 */
	public byte[] getByteArray() throws ServiceException;
	
	/**
	 * Declared without a checked exception.
	 */
	public Enumeration getEnumeration();
			

}

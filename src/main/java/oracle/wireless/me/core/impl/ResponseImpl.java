package oracle.wireless.me.core.impl;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.wireless.me.core.Call;
import oracle.wireless.me.core.Response;
import oracle.wireless.me.core.ServiceException;
import oracle.wireless.me.core.ServiceManager;
import oracle.wireless.me.core.XmlRpcException;

/**
 * Represents the response from invoking a call protocol.
 */
public final class ResponseImpl implements Response
{
    ////////////////////////////////////////////////////////////////////////////
    /////// INSTANCE
    ////////////////////////////////////////////////////////////////////////////

    /**
     * an object because it may be any protocol-appropriate response
     */
    private Object rawXmlRpcObj;
    
    private Call call;
    
    private long expires;
    
    private boolean queueOwned;

    ////////////////////////////////////////////////////////////////////////////
    /////// CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////

    public ResponseImpl(Call newCall, Object newObj, long newExpires, boolean newQueueOwned)
    {
        call = newCall;
        
        expires = newExpires;
        queueOwned = newQueueOwned;
        
        // The markers "__null__" and "__void__" are stored as null, so every getter treats them
        // exactly like a null response. Any other string, including an empty one, is kept as is.
        if (newObj == null)
        {
            rawXmlRpcObj = null;
        }
        else if ( newObj instanceof String )
        {
            if (((String)newObj).equals("__null__"))
                rawXmlRpcObj = null;    
            else if (((String)newObj).equals("__void__"))
                rawXmlRpcObj = null;
            else
                rawXmlRpcObj = newObj;
        }
        else
        {
            rawXmlRpcObj = newObj;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    /////// METHODS
    ////////////////////////////////////////////////////////////////////////////

    public Call getCall()
    {
        return call;
    }

    /**
     * Get the servers response code.
     */
    public int getReturnCode()
    {
        // Errors are looked up in an XmlRpcException first, then in a struct carrying the error
        // keys. Anything else, including null, gives code 0.
        if (rawXmlRpcObj instanceof XmlRpcException)
        {
            int error = ((XmlRpcException)rawXmlRpcObj).getErrorCode();
            // Non-error responses return 0, so an exception reporting 0 is turned into -1 to keep
            // it from reading as success.
            if (error == 0)
                return -1;
            else
                return error;
        }
        else if (rawXmlRpcObj instanceof Hashtable)
        {
            Hashtable table = (Hashtable)rawXmlRpcObj;
            // A struct response signals an error only through this key, and its value is read as
            // an Integer.
            if (table.containsKey("oracle.wireless.me.errorCode"))
                return ((Integer)table.get("oracle.wireless.me.errorCode")).intValue();
            else
                return 0;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Get the servers error message, if any.
     */
    public String getErrorMsg()
    {
        // This follows getReturnCode: the message comes from the exception or from the struct's
        // error string key, and is null otherwise.
        if (rawXmlRpcObj instanceof XmlRpcException)
        {
            return ((XmlRpcException)rawXmlRpcObj).getMessage();
        }
        else if (rawXmlRpcObj instanceof Hashtable)
        {
            Hashtable table = (Hashtable)rawXmlRpcObj;
            if (table.containsKey("oracle.wireless.me.errorString"))
                return (String)table.get("oracle.wireless.me.errorString");
            else
                return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the object returned by the server.
     */
    public Object getObject()
    {
        return rawXmlRpcObj;
    }

    /**
     * Get the string returned by the server.
     */
    public String getString() throws ServiceException
    {
        // Casting null succeeds, so a null, "__null__" or "__void__" response returns null here
        // instead of throwing. Only a value of another type reaches the catch.
        try
        {
            return (String)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a String.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the int returned by the server.
     */
    public int getInt() throws ServiceException
    {
        // A null response has no int: it is reported like a value of another type.
        Integer value = getInteger();
        if (value == null)
            throw new ServiceException("Response is not an Integer.", ServiceException.WRONG_RESPONSE_TYPE);
        return value.intValue();
    }

    /**
     * Get the Integer returned by the server.
     */
    public Integer getInteger() throws ServiceException
    {
        try
        {
            return (Integer)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not an Integer.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the boolean returned by the server.
     */
    public boolean getBoolean() throws ServiceException
    {
        Boolean value = getBooleanObj();
        if (value == null)
            throw new ServiceException("Response is not a Boolean.", ServiceException.WRONG_RESPONSE_TYPE);
        return value.booleanValue();
    }

    /**
     * Get the Boolean returned by the server.
     */
    public Boolean getBooleanObj() throws ServiceException
    {
        try
        {
            return (Boolean)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Boolean.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the Date returned by the server.
     */
    public Date getDate() throws ServiceException
    {
        try
        {
            return (Date)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Date.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the string array returned by the server.
     */
    public String[] getStringArray() throws ServiceException
    {
        // A null response makes vec.size() throw, so unlike getString and the object getters, the
        // array getters report a null response as a ServiceException with WRONG_RESPONSE_TYPE.
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            String[] strArray = new String[vec.size()];
            // copyInto throws if any element is not a String, and the catch reports that as the
            // same WRONG_RESPONSE_TYPE failure.
            vec.copyInto(strArray);
            return strArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a String array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the int array returned by the server.
     */
    public int[] getIntArray() throws ServiceException
    {
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            int[] intArray = new int[vec.size()];
            // Each element is unboxed on its own, so a null or non-Integer element fails here and
            // is reported as WRONG_RESPONSE_TYPE.
            for (int index = 0; index < intArray.length; ++index)
                intArray[index] = ((Integer)vec.elementAt(index)).intValue();
            return intArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not an Integer array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the Integer array returned by the server.
     */
    public Integer[] getIntegerArray() throws ServiceException
    {
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            Integer[] intArray = new Integer[vec.size()];
            vec.copyInto(intArray);
            return intArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not an Integer array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the boolean array returned by the server.
     */
    public boolean[] getBooleanArray() throws ServiceException
    {
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            boolean[] boolArray = new boolean[vec.size()];
            // A null or non-Boolean element fails the cast or unboxing and is reported as
            // WRONG_RESPONSE_TYPE.
            for (int index = 0; index < boolArray.length; ++index)
                boolArray[index] = ((Boolean)vec.elementAt(index)).booleanValue();
            return boolArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Boolean array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the Boolean array returned by the server.
     */
    public Boolean[] getBooleanObjArray() throws ServiceException
    {
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            Boolean[] boolArray = new Boolean[vec.size()];
            vec.copyInto(boolArray);
            return boolArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Boolean array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the Date array returned by the server.
     */
    public Date[] getDateArray() throws ServiceException
    {
        try
        {
            Vector vec = (Vector)rawXmlRpcObj;
            Date[] dateArray = new Date[vec.size()];
            vec.copyInto(dateArray);
            return dateArray;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Date array.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Byte arrays are not supported; always returns null.
     */
    public byte[] getByteArray() throws ServiceException
    {
        return null;
    }

    /**
     * Get the Vector returned by the server.
     */
    public Vector getVector() throws ServiceException
    {
        try
        {
            // This returns the Vector held by this response rather than a copy, so changes made by
            // the caller show up in later array getters.
            return (Vector)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Vector.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Get the Hashtable returned by the server.
     */
    public Hashtable getHashtable() throws ServiceException
    {
        try
        {
            // This returns the held Hashtable itself, so changes made by the caller also change
            // what getReturnCode and getErrorMsg report.
            return (Hashtable)rawXmlRpcObj;
        }
        catch (Exception e)
        {
            throw new ServiceException("Response is not a Hashtable.", ServiceException.WRONG_RESPONSE_TYPE);
        }
    }

    /**
     * Enumerations are not supported; always returns null.
     */
    public Enumeration getEnumeration()
    {
        return null ;
    }
    
    public long getExpires()
    {
        return expires;
    }
    
    public boolean isQueueOwned()
    {
        return queueOwned;
    }
    
    public int getKey() throws ServiceException
    {
        // The key is computed from the call by the ServiceManager singleton on each request and is
        // not stored here.
        return ServiceManager.getInstance().callKey(call);
    }
}

/*
 * Exception carrying an integer error code alongside its message.
 */
package oracle.wireless.me.core;

public final class XmlRpcException extends Exception
{
	final int code;

	XmlRpcException(int code, String s)
	{
		super(s);
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}
}

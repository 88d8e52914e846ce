/*
 * Wraps another exception as its cause, so its message is the cause's toString.
 */
package milator.storage;

public class MilaTorException extends Exception
{
	public MilaTorException(Exception cause)
	{
		super(cause);
	}
}

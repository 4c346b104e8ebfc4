/*
 * ApiException subtype passing its non-empty message to the superclass.
 */
package errors;

public class StatusException extends ApiException
{
	public StatusException(String message)
	{
		super(message);
	}
}

/*
 * An ApiException subtype that only passes its non-empty message up.
 */
package errors;

public class CancelledApiException extends ApiException
{
	public CancelledApiException(String message)
	{
		super(message);
	}
}

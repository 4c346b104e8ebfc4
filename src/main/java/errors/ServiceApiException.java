/*
 * An ApiException subtype that only forwards its non-empty message.
 */
package errors;

public class ServiceApiException extends ApiException
{
	public ServiceApiException(String message)
	{
		super(message);
	}
}

package errors;

public class ApiException extends Exception
{
	@Deprecated
	protected ApiException()
	{
	}

	/**
	 * @param message A message describing the error; must not be empty.
	 */
	public ApiException(String message)
	{
		// The message goes through checkNotEmpty before reaching Exception. The protected
		// constructor bypasses this check.
		super(com.google.android.gms.common.internal.Preconditions.checkNotEmpty(message, "Detail message must not be empty"));
	}
}

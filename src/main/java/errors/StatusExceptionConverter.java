package errors;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.StatusExceptionMapper;

public class StatusExceptionConverter implements StatusExceptionMapper
{
	@Override
	public Exception getException(Status status)
	{
		// Status code 8 yields a plain ApiException. Every other code yields StatusException.
		if(status.getStatusCode() == 8)
		{
			return new ApiException(status.getStatusMessage());
		}
		return new StatusException(status.getStatusMessage());
	}
}

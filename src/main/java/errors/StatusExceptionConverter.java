package errors;

import com.google.android.gms.common.api.Status;

import mappers.StatusConverter;

public class StatusExceptionConverter implements StatusConverter
{
	@Override
	public Exception convert(Status status)
	{
		// Status code 8 yields a plain ApiException. Every other code yields StatusException.
		if(status.getStatusCode() == 8)
		{
			return new ApiException(status.getStatusMessage());
		}
		return new StatusException(status.getStatusMessage());
	}
}

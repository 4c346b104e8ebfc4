package errors;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.StatusExceptionMapper;

public class StatusExceptionConverter implements StatusExceptionMapper
{
	@Override
	public Exception getException(Status status)
	{
		// INTERNAL_ERROR (8) yields a plain ApiException. Every other code yields StatusException. A
		// status without a message is described by its code, as the exceptions need a message.
		String message = android.text.TextUtils.isEmpty(status.getStatusMessage()) ? "Status code " + status.getStatusCode() : status.getStatusMessage();
		if(status.getStatusCode() == CommonStatusCodes.INTERNAL_ERROR)
		{
			return new ApiException(message);
		}
		return new StatusException(message);
	}
}

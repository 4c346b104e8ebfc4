/*
 * The constructor ignores its argument and cannot throw, even for null.
 */
package responses;

/**
 * The reply of an EncodedUrlRequest. Its body is not read.
 */
public class EncodedUrlResponse extends Response
{
	public EncodedUrlResponse(String body)
	{
	}
}

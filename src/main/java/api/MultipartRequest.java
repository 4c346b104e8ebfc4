/*
 * Builds a multipart/form-data body by hand for Volley. Every text parameter and every file part
 * becomes a section opened by this instance's boundary, and a final delimiter closes the body.
 * Subclasses supply the parts by overriding getParams and getByteData. The raw NetworkResponse
 * goes to the listener unparsed, with cache headers taken from the response.
 */
package api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data POST: the text parts come from getParams() and the file parts from
 * getByteData(). The whole response is delivered, so the listener sees the status code.
 */
public class MultipartRequest extends Request<NetworkResponse>
{
	/**
	 * The same value is used in the content type and in every delimiter, so the two must come from
	 * this one field.
	 */
	private final String boundary = "worldphone-" + System.currentTimeMillis();

	private final Response.Listener<NetworkResponse> listener;

	public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener)
	{
		super(method, url, errorListener);
		this.listener = listener;
	}

	/**
	 * The file parts, by form field name. None unless a subclass gives them.
	 */
	protected Map<String, DataPart> getByteData()
	{
		return null;
	}

	@Override
	public String getBodyContentType()
	{
		return "multipart/form-data;boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		try
		{
			// Volley's default getParams returns null, which leaves only the file parts.
			Map<String, String> params = getParams();
			if (params != null)
			{
				for (Map.Entry<String, String> param : params.entrySet())
				{
					// Each text part is a delimiter, a disposition line, a blank line, and the
					// value followed by CRLF; for example, name "a" and value "b" give --boundary,
					// then Content-Disposition: form-data; name="a", an empty line, and b.
					write(body, "--" + boundary + "\r\n");
					write(body, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
					write(body, param.getValue() + "\r\n");
				}
			}

			Map<String, DataPart> data = getByteData();
			if (data != null)
			{
				for (Map.Entry<String, DataPart> part : data.entrySet())
				{
					write(body, "--" + boundary + "\r\n");
					write(body, "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + part.getValue().fileName + "\"\r\n");
					write(body, "Content-Type: " + part.getValue().mimeType + "\r\n\r\n");
					// The raw bytes go in as they are; the CRLF after them ends the part before
					// the next delimiter.
					body.write(part.getValue().content);
					write(body, "\r\n");
				}
			}

			// The closing delimiter ends in two dashes and is written even when there are no
			// parts.
			write(body, "--" + boundary + "--\r\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return body.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException
	{
		// Headers and text values are encoded as UTF-8.
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response)
	{
		// The response passes through unchanged, so the listener reads statusCode and data itself.
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response)
	{
		listener.onResponse(response);
	}

	/**
	 * One file part: its file name, bytes and content type.
	 */
	public static class DataPart
	{
		private final String fileName;
		private final byte[] content;
		private final String mimeType;

		public DataPart(String fileName, byte[] content, String mimeType)
		{
			this.fileName = fileName;
			this.content = content;
			this.mimeType = mimeType;
		}
	}
}

/*
 * Uploads a greeting audio file from a local path as a multipart POST to the active account's
 * greeting endpoint. The file is read only when the request asks for its byte data, and it is sent
 * under the part name greeting. The callback gets Success only for HTTP 200 and Fail for any other
 * reply or error, always with a null response.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGreeting extends BaseRequest
{
	private String url =  WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/greeting.json";

	private String filePath = "";

	public UploadGreeting(String file)
	{
		filePath = file;
	}

	public UploadGreeting(String file, final Callback callback)
	{
		this(file);

		upload(callback);
	}

	private static void handleUploadResponse(Callback callback, NetworkResponse response)
	{
		// The match is exact, so a 201 or 204 reply is reported as Fail.
		callback.onResult(response.statusCode == 200 ? Status.Success : Status.Fail, null);
	}

	private static void handleUploadError(Callback callback, VolleyError error)
	{
		// Timeouts and lost connections land in empty branches and end in Fail like any other
		// error.
		if (error.networkResponse == null)
		{
			if(error.getClass().equals(TimeoutError.class))
			{
			}
			else if(error.getClass().equals(NoConnectionError.class))
			{
			}
  		}
		else
		{
			String json = null;

			NetworkResponse response = error.networkResponse;

			json = new String(response.data);

			// The error body is parsed, but its values are not used
			try
			{
				// A body that is not JSON, or that lacks status or message, throws JSONException.
				// The exception is printed and Fail is still sent.
				JSONObject obj = new JSONObject(json);

				String status = obj.getString("status");
				String message = obj.getString("message");

				int statusCode = response.statusCode;

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		callback.onResult(Status.Fail, null);

		error.printStackTrace();
	}

	protected void upload(final Callback callback)
	{
		MultipartRequest request = new MultipartRequest(Request.Method.POST, url,
				new Response.Listener<NetworkResponse>()
				{
					@Override
					public void onResponse(NetworkResponse response)
					{
						handleUploadResponse(callback, response);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						handleUploadError(callback, error);
					}
				})
		{
			@Override
			protected Map<String, DataPart> getByteData()
			{
				Map<String, DataPart> params = new HashMap<String, DataPart>();
				try
				{
					// The whole file is read into memory at send time, so it must still exist when
					// Volley builds the body.
					byte[] fileData = java.nio.file.Files.readAllBytes(new File(filePath).toPath());

					// The filename and content type are fixed, whatever the source file's format.
					params.put("greeting", new DataPart("greeting.wav", fileData, "Audio/Wav"));

				}
				catch (IOException e)
				{
					// After a read error the map comes back empty, so the upload carries no
					// greeting part.
					e.printStackTrace();
				}
				return params;
			}

			@Override
			public Map<String, String> getHeaders()
			{
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return UploadGreeting.this.getHeaders();
			}

			@Override
			protected Map<String, String> getParams()
			{
				return UploadGreeting.this.getParams();
			}
		};

		send(request);
	}
}

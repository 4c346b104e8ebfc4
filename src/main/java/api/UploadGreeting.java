package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import j4.f_2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import l1.k_2;
import l1.l_2;
import l1.t_2;
import l1.u_2;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGreeting extends BaseRequest
{
	/**
	 * The base URL is read from the account that is active at construction time. Switching
	 * accounts later does not change it.
	 */
	private String url =  WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/greeting.json";

	private String filePath = "";

	public UploadGreeting(String file)
	{
		filePath = file;
	}

	/**
	 * Builds the request and starts the upload straight away.
	 */
	public UploadGreeting(String file, final Callback2 callback)
	{
		this(file);

		upload(callback);
	}

	private static void handleUploadResponse(Callback2 callback, k_2 response)
	{
		// Only status 200 counts as Success. The response passed on is always null.
		callback.onResult(response.a == 200 ? Status2.Success : Status2.Fail, null);
	}

	private static void handleUploadError(Callback2 callback, u_2 error)
	{
		// Whatever the error holds, the callback ends up with Fail.
		if (error.k == null)
		{
			if(error.getClass().equals(t_2.class))
			{
			}
			else if(error.getClass().equals(l_2.class))
			{
			}
  		}
		else
		{
			String json = null;

			k_2 response = error.k;

			json = new String(response.b);

			// The error body is parsed, but its values are not used
			try
			{
				JSONObject obj = new JSONObject(json);

				String x = obj.getString("status");
				String y = obj.getString("message");

				int z = response.a;

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// The callback runs before the stack trace is printed.
		callback.onResult(Status2.Fail, null);

		error.printStackTrace();
	}

	protected void upload(final Callback2 callback)
	{
		MultipartRequest request = new MultipartRequest(1, url,
				new l1.p_2.b_2<k_2>()
				{
					@Override
					public void b(k_2 response)
					{
						handleUploadResponse(callback, response);
					}
				},
				new l1.p_2.a_2()
				{
					@Override
					public void a(u_2 error)
					{
						handleUploadError(callback, error);
					}
				})
		{
			@Override
			protected Map<String, DataPart> getByteData()
			{
				// If reading the file fails, this map comes back empty and the request is sent
				// without the greeting part.
				Map<String, DataPart> params = new HashMap<String, DataPart>();
				try
				{
					byte[] fileData = f_2.b(new File(filePath));

					params.put("greeting", new DataPart("greeting.wav", fileData, "Audio/Wav"));

				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return params;
			}

			@Override
			public Map<String, String> n()
			{
				// put replaces earlier values, so repeated calls do not pile up headers. The token
				// is read at send time.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return getHeaders();
			}

			@Override
			protected Map<String, String> p()
			{
				return getParams();
			}
		};

		send(request);
	}
}

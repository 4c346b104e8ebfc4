package api;

import android.util.Base64;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import l1.u_2;

import m1.n_2;

import responses.EncodedUrlResponse;

public class EncodedUrlRequest extends BaseRequest
{
	private String url = "";

	public EncodedUrlRequest(String encodedUrl)
	{
		// Malformed Base64 makes Base64.decode throw IllegalArgumentException out of this
		// constructor. The bytes are decoded with the platform default charset.
		url = new String(Base64.decode(encodedUrl.getBytes(), Base64.DEFAULT));
	}

	public EncodedUrlRequest(String encodedUrl, final Callback2 callback)
	{
		this(encodedUrl);

		fetch(callback);
	}

	private static boolean sameOrigin(String target, String base)
	{
		try
		{
			URI t = new URI(target);
			URI b = new URI(base);

			return t.getScheme() != null && t.getHost() != null
					&& t.getScheme().equalsIgnoreCase(b.getScheme())
					&& t.getHost().equalsIgnoreCase(b.getHost())
					&& t.getPort() == b.getPort();
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	protected void fetch(final Callback2 callback)
	{
		l1.n_2 request = new n_2(1, url,
				new l1.p_2.b_2<String>()
				{
					@Override
					public void b(String response)
					{
						try
						{
							callback.onResult(Status2.Success, new EncodedUrlResponse(response));
						}
						catch (Exception e)
						{
							callback.onResult(Status2.Fail, null);
						}
					}
				},
				new l1.p_2.a_2()
				{
					@Override
					public void a(u_2 error)
					{
						callback.onResult(Status2.Fail, null);
					}
				})
		{
			@Override
			public Map<String, String> n()
			{
				Map<String, String> headers = new HashMap<>();
				// Credentials are attached only when the decoded URL shares the active account's
				// origin. Otherwise no headers at all are sent.
				if (sameOrigin(url, WorldPhone.getInstance().getActiveAccount().getBaseUrl()))
				{
					headers.put("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
					headers.put("x-new-api-key", Consts.getApiKeyId());
				}

				return headers;
			}
		};

		send(request);
	}
}

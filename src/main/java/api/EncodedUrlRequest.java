/*
 * Posts to a URL that arrives Base64-encoded and parses the reply into an EncodedUrlResponse.
 * Account credentials are attached only when the decoded URL has the same origin as the active
 * account's base URL, and otherwise the request carries no headers from this class. Parse failures
 * and network errors both give Fail.
 */
package api;

import android.util.Base64;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.EncodedUrlResponse;

public class EncodedUrlRequest extends BaseRequest
{
	private String url = "";

	public EncodedUrlRequest(String encodedUrl)
	{
		// Decodes with the platform default charset, and the result is the exact URL fetch posts
		// to.
		url = new String(Base64.decode(encodedUrl.getBytes(), Base64.DEFAULT));
	}

	public EncodedUrlRequest(String encodedUrl, final Callback callback)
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

			// Scheme and host are compared ignoring case, and ports exactly. getPort is -1 when no
			// port is written, so a URL without a port and the same URL naming port 443 count as
			// different origins.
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

	protected void fetch(final Callback callback)
	{
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						try
						{
							callback.onResult(Status.Success, new EncodedUrlResponse(response));
						}
						catch (Exception e)
						{
							callback.onResult(Status.Fail, null);
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						callback.onResult(Status.Fail, null);
					}
				})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// This builds a fresh map instead of using the shared one, so no Accept header and
				// no earlier entries are sent.
				Map<String, String> headers = new HashMap<>();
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

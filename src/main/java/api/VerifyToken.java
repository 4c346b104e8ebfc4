/*
 * Verifies a sign-up token with a GET to the verify_token endpoint, carrying the token and
 * notification token in the query string. It authorises with the header from getImsiTokenHeader
 * rather than the usual token. A delivered reply logs an analytics event and is parsed into a
 * VerifyTokenResponse. An HTTP 401 maps to Unauthorised, and anything else to Fail.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.VerifyTokenResponse;

public class VerifyToken extends BaseRequest
{
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/verify_token.xml";

	/**
	 * Both values are sent in the query string built by verify, and again through getParams().
	 */
	public VerifyToken(String token, String notificationToken)
	{
		addParam("token", token);
		addParam("notification_token", notificationToken);
	}

	public VerifyToken(String token, String notificationToken, final Callback callback)
	{
		this(token, notificationToken);

		verify(callback);
	}

	private static void handleVerified(Callback callback, String result)
	{
		// Logged for every delivered reply before parsing, so it fires even when parsing then
		// fails.
		WorldPhone.getInstance().logAnalyticsEvent("", "Sign Up", "verification_complete", 0d);

		try
		{
			callback.onResult(Status.Success, new VerifyTokenResponse(result));
		}
		catch (Exception e)
		{
			callback.onResult(Status.Fail, null);
		}
	}

	private static void handleVerifyError(Callback callback, VolleyError error)
	{
		boolean unauthorised = true;

		unauthorised &= error != null;
		// For example, a 401 gives Unauthorised, while a 403 or a timeout with no response gives
		// Fail.
		unauthorised &= error.networkResponse != null && error.networkResponse.statusCode == 401;

		callback.onResult(unauthorised ? Status.Unauthorised : Status.Fail, null);
	}

	protected void verify(final Callback callback)
	{
		// The query is built once, here. With token a and notification token b, the URL gains
		// token=a, notification_token=b and app_name=worldphone, in whatever order the HashMap
		// yields, with ? before the first pair and & before the rest.
		StringRequest request = new StringRequest(Request.Method.GET, url + buildQueryString(),
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						handleVerified(callback, response);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						handleVerifyError(callback, error);
					}
				})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getImsiTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return VerifyToken.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return VerifyToken.this.getParams();
			}
		};

		send(request);
	}
}

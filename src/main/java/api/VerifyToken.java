package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import l1.u_2;

import m1.n_2;

import responses.VerifyTokenResponse;

public class VerifyToken extends BaseRequest
{
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/verify_token.xml";

	/**
	 * Both values are sent in the query string built by verify, and again through p().
	 */
	public VerifyToken(String token, String notificationToken)
	{
		addParam("token", token);
		addParam("notification_token", notificationToken);
	}

	public VerifyToken(String token, String notificationToken, final Callback2 callback)
	{
		this(token, notificationToken);

		verify(callback);
	}

	private static void handleVerified(Callback2 callback, String result)
	{
		// The event is logged before parsing, so it is recorded even when the result ends as Fail.
		WorldPhone.getInstance().logAnalyticsEvent("", "Sign Up", "verification_complete", 0d);

		try
		{
			callback.onResult(Status2.Success, new VerifyTokenResponse(result));
		}
		catch (Exception e)
		{
			callback.onResult(Status2.Fail, null);
		}
	}

	private static void handleVerifyError(Callback2 callback, u_2 error)
	{
		boolean unauthorised = true;

		unauthorised &= error != null;
		// Unauthorised only when the error carries a response with status 401. Anything else gives
		// Fail.
		unauthorised &= error.k != null && error.k.a == 401;

		callback.onResult(unauthorised ? Status2.Unauthorised : Status2.Fail, null);
	}

	protected void verify(final Callback2 callback)
	{
		// The query string is built once, here, from the parameters present at this point.
		l1.n_2 request = new n_2(0, url + buildQueryString(),
				new l1.p_2.b_2<String>()
				{
					@Override
					public void b(String response)
					{
						handleVerified(callback, response);
					}
				},
				new l1.p_2.a_2()
				{
					@Override
					public void a(u_2 error)
					{
						handleVerifyError(callback, error);
					}
				})
		{
			@Override
			public Map<String, String> n()
			{
				// Authorizes with getImsiTokenHeader, not with the account token header used by
				// the other requests.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getImsiTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return getHeaders();
			}

			@Override
			public Map<String, String> p()
			{
				return getParams();
			}
		};

		send(request);
	}
}

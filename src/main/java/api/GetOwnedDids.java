/*
 * Fetches the numbers owned by a given account, choosing the endpoint path and HTTP method from
 * the account type, and hands the callback an OwnedDidsResponse. Both the base URL and the token
 * come from the SipAccount passed in, not from the active account.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.account.SipAccount;

import responses.OwnedDidsResponse;

public class GetOwnedDids extends BaseRequest
{
	private String url = "";

	private String personalPath = "/api/devices/get_owned_dids";
	private String v2Path = "/api/v2/devices/get_owned_dids";

	private SipAccount account = null;

	public GetOwnedDids(SipAccount account)
	{
		this.account = account;
		// Personal accounts use the non-v2 path, and any other type uses the v2 path.
		url = account.getBaseUrl() + (account.getAccountType() == Consts.AccountType.Personal ? personalPath : v2Path);

		addParam("currency", WorldPhone.getInstance().getCountryCurrency());
		addParam("provider", "all");
	}

	public GetOwnedDids(SipAccount account, final Callback callback)
	{
		this(account);

		fetch(callback);
	}

	private static void handleOwnedDids(Callback callback, String contents)
	{
		try
		{
			callback.onResult(Status.Success, new OwnedDidsResponse(contents));
		}
		catch (Exception e)
		{
			callback.onResult(Status.Fail, null);
		}
	}

	private static void handleOwnedDidsError(Callback callback, VolleyError error)
	{
		// Only the status code is printed, and the callback still gets Fail with no detail.
		if (error.networkResponse != null) {
			System.out.println(error.networkResponse.statusCode);
		}

		callback.onResult(Status.Fail, null);
	}

	protected void fetch(final Callback callback)
	{
		// Personal accounts POST and other types GET. This check must stay in step with the one
		// that picked the URL.
		StringRequest request = new StringRequest(account.getAccountType() == Consts.AccountType.Personal ? Request.Method.POST : Request.Method.GET, url,
				v -> handleOwnedDids(callback, v),
				e -> handleOwnedDidsError(callback, e))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				addHeader("Authorization", account.getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return GetOwnedDids.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return GetOwnedDids.this.getParams();
			}
		};

		send(request);
	}
}

/*
 * Posts an area code, an ISO code, the app's country currency and provider "all" to the get_dids
 * endpoint, then hands the callback a DidsResponse. Parse failures and network failures both give
 * Fail with a null response.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.DidsResponse;

public class GetDids extends BaseRequest
{
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/get_dids.xml";

	public GetDids(String areaCode, String isoCode)
	{
		addParam("area_code", areaCode);
		// The currency comes from the app's current setting at construction, not from the caller.
		addParam("currency", WorldPhone.getInstance().getCountryCurrency());
		addParam("iso_code", isoCode);
		addParam("provider", "all");
	}

	public GetDids(String areaCode, String isoCode, final Callback callback)
	{
		this(areaCode, isoCode);

		fetchDids(callback);
	}

	private static void handleDids(Callback callback, String contents)
	{
		try
		{
			// Any exception here falls into the Fail path, including one thrown by the callback
			// itself, which is then called a second time.
			callback.onResult(Status.Success, new DidsResponse(contents));
		}
		catch (Exception e)
		{
			callback.onResult(Status.Fail, null);
		}
	}

	private static void handleDidsError(Callback callback, VolleyError error)
	{
		callback.onResult(Status.Fail, null);
	}

	protected void fetchDids(final Callback callback)
	{
		StringRequest request = new StringRequest(Request.Method.POST, url,
				v -> handleDids(callback, v),
				e -> handleDidsError(callback, e))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// Read when Volley asks for headers, so a token that changed after construction is
				// still picked up.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return GetDids.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return GetDids.this.getParams();
			}
		};

		send(request);
	}
}

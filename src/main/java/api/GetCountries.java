/*
 * Fetches the country list for all providers from the get_countries endpoint by POST and hands the
 * callback a CountriesResponse. A parse failure and a network error both give Fail, so the
 * callback cannot tell them apart.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.CountriesResponse;

public class GetCountries extends BaseRequest
{
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/get_countries.xml";

	public GetCountries()
	{
		// Only provider is set here, and getParams adds app_name, so two fields are posted.
		addParam("provider", "all");
	}

	public GetCountries(final Callback callback)
	{
		this();

		fetchCountries(callback);
	}

	private static void handleCountries(Callback callback, String contents)
	{
		try
		{
			callback.onResult(Status.Success, new CountriesResponse(contents));
		}
		catch (Exception e)
		{
			callback.onResult(Status.Fail, null);
		}
	}

	private static void handleCountriesError(Callback callback, VolleyError error)
	{
		callback.onResult(Status.Fail, null);
	}

	protected void fetchCountries(final Callback callback)
	{
		StringRequest request = new StringRequest(Request.Method.POST, url,
				v -> handleCountries(callback, v),
				e -> handleCountriesError(callback, e))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// Authorization and the API key go into the shared header map on every call,
				// before Accept is added.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return GetCountries.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return GetCountries.this.getParams();
			}
		};

		send(request);
	}
}

/*
 * Posts an ISO country code to the get_areas endpoint, asking for all providers, and wraps the
 * reply in an AreasResponse built with the same code. A reply that fails to parse gives NoData,
 * and any network error gives Fail.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.AreasResponse;

public class GetAreas extends BaseRequest
{
	/**
	 * Fixed from the account that is active at construction.
	 */
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/get_areas.xml";

	private String isoCode = "";

	public GetAreas(String isoCode)
	{
		addParam("provider", "all");
		addParam("iso_code", isoCode);

		// Kept so the response parser receives the same code that was requested.
		this.isoCode = isoCode;
	}

	public GetAreas(String isoCode, final Callback callback)
	{
		this(isoCode);

		fetchAreas(callback);
	}

	private void handleAreas(Callback callback, String contents)
	{
		try
		{
			callback.onResult(Status.Success, new AreasResponse(contents, isoCode));
		}
		catch (Exception e)
		{
			callback.onResult(Status.NoData, null);
		}
	}

	private static void handleAreasError(Callback callback, VolleyError error)
	{
		callback.onResult(Status.Fail, null);
	}

	protected void fetchAreas(final Callback callback)
	{
		StringRequest request = new StringRequest(Request.Method.POST, url,
				v -> handleAreas(callback, v),
				e -> handleAreasError(callback, e))
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// Values are read when Volley builds the request, and BaseRequest.getHeaders then
				// adds Accept.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return GetAreas.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return GetAreas.this.getParams();
			}
		};

		send(request);
	}
}

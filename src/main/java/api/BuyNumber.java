/*
 * Posts a number purchase to the buy_number endpoint with provider, number and currency
 * parameters. A reply that parses gives Success with a BuyNumberResponse, and one that does not
 * parse gives NoData. Errors map to a status from the HTTP code. The three-argument constructor
 * only fills parameters, while the callback constructor also sends at once.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import responses.BuyNumberResponse;

public class BuyNumber extends BaseRequest
{
	/**
	 * The base URL comes from whichever account is active when the object is built, not when the
	 * request is sent.
	 */
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/buy_number";

	public BuyNumber(String number, String currencyIdentifier, String provider)
	{
		// A null provider is still sent, as an empty value, instead of leaving the key out.
		if (provider == null)
			provider = "";

		addParam("provider", provider);
		addParam("number", number);
		addParam("currency", currencyIdentifier);
	}

	public BuyNumber(String number, String currencyIdentifier, String provider, final Callback callback)
	{
		this(number, currencyIdentifier, provider);

		buy(callback);
	}

	private static void handleBuyResponse(Callback callback, String result)
	{
		try
		{
			callback.onResult(Status.Success, new BuyNumberResponse(result));
		}
		catch (Exception e)
		{
			callback.onResult(Status.NoData, null);
		}
	}

	private static void handleBuyError(Callback callback, VolleyError error)
	{
		Status status = Status.Fail;

		// Both 400 and 402 map to InsufficientCredit, while a 500 or a timeout with no response
		// gives Fail.
		if (error.networkResponse != null && ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 402)))
		{
			status = Status.InsufficientCredit;
		}

		callback.onResult(status, null);
	}

	protected void buy(final Callback callback)
	{
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						handleBuyResponse(callback, response);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						handleBuyError(callback, error);
					}
				})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// The token and key are read each time Volley asks for headers, then BaseRequest
				// adds Accept.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
				addHeader("x-new-api-key", Consts.getApiKeyId());
				return BuyNumber.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams()
			{
				return BuyNumber.this.getParams();
			}
		};

		send(request);
	}
}

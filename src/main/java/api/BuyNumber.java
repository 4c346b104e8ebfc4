package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import l1.u_2;

import m1.n_2;

import responses.BuyNumberResponse;

public class BuyNumber extends BaseRequest
{
	private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/devices/buy_number";

	public BuyNumber(String number, String currencyIdentifier, String provider)
	{
		// A null provider is sent as an empty value.
		if (provider == null)
			provider = "";

		addParam("provider", provider);
		addParam("number", number);
		addParam("currency", currencyIdentifier);
	}

	public BuyNumber(String number, String currencyIdentifier, String provider, final Callback2 callback)
	{
		this(number, currencyIdentifier, provider);

		buy(callback);
	}

	private static void handleBuyResponse(Callback2 callback, String result)
	{
		try
		{
			// A body that BuyNumberResponse cannot be built from is reported as NoData.
			callback.onResult(Status2.Success, new BuyNumberResponse(result));
		}
		catch (Exception e)
		{
			callback.onResult(Status2.NoData, null);
		}
	}

	private static void handleBuyError(Callback2 callback, u_2 error)
	{
		Status2 status = Status2.Fail;

		// Both 400 and 402 map to InsufficientCredit. Other codes, or no response at all, give
		// Fail.
		if (error.k != null && ((error.k.a == 400) || (error.k.a == 402)))
		{
			status = Status2.InsufficientCredit;
		}

		callback.onResult(status, null);
	}

	protected void buy(final Callback2 callback)
	{
		l1.n_2 request = new n_2(1, url,
				new l1.p_2.b_2<String>()
				{
					@Override
					public void b(String response)
					{
						handleBuyResponse(callback, response);
					}
				},
				new l1.p_2.a_2()
				{
					@Override
					public void a(u_2 error)
					{
						handleBuyError(callback, error);
					}
				})
		{
			@Override
			public Map<String, String> n()
			{
				// Headers go into this request's shared map and are taken from the active account
				// at send time.
				addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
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

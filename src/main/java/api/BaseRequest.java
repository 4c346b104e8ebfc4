/*
 * Collects form parameters and headers for a Volley request in two lazily created maps, and queues
 * each request on the app-wide queue with one retry policy. Subclasses build a request whose
 * getHeaders and getParams call back into these methods, so values are added to the shared maps
 * when Volley asks for them. Outcomes reach the caller through Callback as one Status plus an
 * optional Response.
 */
package api;

import com.talradex.WorldPhone;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import responses.Response;

public abstract class BaseRequest
{
	public enum Status
	{
		Success,
		Fail,
		Unauthorised,
		InsufficientCredit,
		NoData
	}

	public interface Callback
	{
		public void onResult(Status status, Response response);
	}

	private Map<String, String> params;
	private Map<String, String> headers;

	public void addHeader(String key, String value)
	{
		if (headers == null)
			headers = new HashMap<>();

		headers.put(key,  value);
	}

	protected void send(Request request)
	{
        // 30 s timeout, one retry, backoff multiplier 1
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0F));

        WorldPhone.getInstance().getRequestQueue().add(request);
	}

	public void addParam(String key, String value)
	{
		if (params == null)
			params = new HashMap<>();

		params.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		// Accept is written when it is absent or already equal to the diagnostics MIME type, so an
		// Accept already set to another value is kept.
		if (headers == null || !headers.containsKey("Accept") || headers.get("Accept").equals(WorldPhone.getInstance().getDiagnostics().getApiMimeType()))
			addHeader("Accept", WorldPhone.getInstance().getDiagnostics().getApiMimeType());

		return headers;
	}


	public Map<String, String> getParams() {

		// Every parameter map therefore holds app_name by the time it is returned.
		if(params==null || !params.containsKey("app_name"))
		{
			addParam("app_name","worldphone");
		}


		return params;
	}

	public String buildQueryString()
	{
		Map<String, String> queryParams = getParams();

		String query = "";

		// Because app_name is always present, a size of one means the caller added nothing and the
		// query string stays empty.
		if (queryParams == null || getParams().size() <= 1)
			return query;

		for (Map.Entry<String, String> e : getParams().entrySet())
		{
			if (query.isEmpty())
				query = "?" + e.getKey() + "=" + e.getValue();
			else
				query += "&" + e.getKey() + "=" + e.getValue();
		}

		return query;
	}
}

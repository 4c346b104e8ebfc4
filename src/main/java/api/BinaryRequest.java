/*
 * Volley request that hands the raw response body to a single listener as a byte array, with
 * caching turned off. It also keeps the response headers in a public field so they can be read
 * after the request completes.
 */
package api;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class BinaryRequest extends Request<byte[]> {

    public Map<String, String> responseHeaders ;

    private final Response.Listener<byte[]> listener;

    private Map<String, String> params;

    public BinaryRequest(int method,
                         String url,
                         Response.Listener<byte[]> listener,
                         Response.ErrorListener errorListener,
                         HashMap<String, String> params) {
        super(method, url, errorListener);
        // Each download goes to the network instead of being answered from Volley's cache.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;

    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Volley parses before it delivers, so these headers are already set when the listener
        // receives the bytes.
        responseHeaders = response.headers;
        return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    // The map given to the constructor is sent as the request parameters
    @Override
    protected Map<String, String> getParams()  {
        return params;
    }

}

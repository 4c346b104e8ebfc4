package api;

import java.util.HashMap;
import java.util.Map;

import l1.k_2;
import l1.n_2;

public class BinaryRequest extends n_2<byte[]> {

    /**
     * Stays null until a response has been parsed.
     */
    public Map<String, String> responseHeaders ;

    private final l1.p_2.b_2<byte[]> listener;

    private Map<String, String> headers;

    public BinaryRequest(int method,
                         String url,
                         l1.p_2.b_2<byte[]> listener,
                         l1.p_2.a_2 errorListener,
                         HashMap<String, String> headers) {
        super(method, url, errorListener);
        N(false);
        this.listener = listener;
        this.headers = headers;

    }

    @Override
    protected l1.p_2<byte[]> G(k_2 response) {
        // The response headers are saved for callers before the body is delivered.
        responseHeaders = response.c;
        return l1.p_2.c(response.b,
                m1.g_2.e(response));
    }

    @Override
    protected void f(byte[] response) {
        // Passes the raw body bytes on unchanged.
        listener.b(response);
    }

    // The map given to the constructor is sent as the request parameters
    @Override
    protected Map<String, String> p()  {
        return headers;
    }

}

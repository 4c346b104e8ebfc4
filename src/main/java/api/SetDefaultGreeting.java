/*
 * Sends a GET to the setdefaultgreeting endpoint and reports Success or Fail, ignoring the
 * response body. The callback constructor first switches the app to the Personal account and
 * rebuilds the URL from it, so both the URL and the token used by the request belong to that
 * account.
 */
package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class SetDefaultGreeting extends BaseRequest {
    /**
     * Evaluated before any constructor body runs, against whichever account is active at that
     * moment.
     */
    private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/setdefaultgreeting.json";

    public SetDefaultGreeting() {

    }

    public SetDefaultGreeting(final Callback callback){
        this();
        // This must come before the URL is rebuilt, because the field initializer already ran
        // against the previously active account.
        WorldPhone.getInstance().applyAccountSwitch(Consts.AccountType.Personal,true);
        url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/setdefaultgreeting.json";


        setDefault(callback);
    }

    private static void handleSetDefaultSuccess(Callback callback, String result)
    {
        try
        {
            // If the callback throws here, it is called again with Fail.
            callback.onResult(Status.Success, null);
        }
        catch (Exception e)
        {
            callback.onResult(Status.Fail, null);
        }

    }

    private static void handleSetDefaultError(Callback callback, VolleyError error)
    {

        callback.onResult(Status.Fail, null);

    }

    protected void setDefault(final Callback callback)
    {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                v -> handleSetDefaultSuccess(callback,v),
                e -> handleSetDefaultError(callback,e))
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Read at send time, so after the switch above this is the Personal account's
                // token.
                addHeader("Authorization", WorldPhone.getInstance().getActiveAccount().getTokenHeader());
                addHeader("x-new-api-key", Consts.getApiKeyId());
                return SetDefaultGreeting.this.getHeaders();
            }

            @Override
            public Map<String, String> getParams()
            {
                return SetDefaultGreeting.this.getParams();
            }
        };

        send(request);
    }
}

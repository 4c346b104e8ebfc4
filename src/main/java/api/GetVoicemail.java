/*
 * Fetches voicemail JSON for a given account with a GET, using that account's base URL and token,
 * and hands the callback a VoicemailResponse. Parse failures and network errors both give Fail.
 */
package api;

import com.talradex.helpers.Consts;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.account.SipAccount;

import responses.VoicemailResponse;

public class GetVoicemail extends BaseRequest {

    /**
     * Holds only the path until the constructor prefixes the account's base URL.
     */
    private String url="/api/voicemail.json";
    private SipAccount account = null;


    public GetVoicemail(SipAccount _account){
        account = _account;
        url=account.getBaseUrl()+url;

    }
    public GetVoicemail(SipAccount _account,Callback callback) {
        this(_account);

        fetch(callback);


    }

    private static void handleVoicemail(Callback callback, String contents)
    {
        // With a null callback, a successful reply is dropped.
        if (callback != null) {

                try {
                    callback.onResult(Status.Success, new VoicemailResponse(contents));
                }catch (Exception e){
                    callback.onResult(Status.Fail, null);
                }

        }
    }

    private static void handleVoicemailError(Callback callback, VolleyError error)
    {
        callback.onResult(Status.Fail, null);
    }

    protected void fetch(final Callback callback)
    {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                v -> handleVoicemail(callback, v),
                e -> handleVoicemailError(callback, e)) {
            @Override
            public Map<String, String> getHeaders()
            {
                // The token comes from the account passed in, not from the active account.
                addHeader("Authorization", account.getTokenHeader());
                addHeader("x-new-api-key", Consts.getApiKeyId());

                return GetVoicemail.this.getHeaders();
            }

            @Override
            public Map<String, String> getParams()
            {

                // The constructor adds nothing, so this map holds only app_name.
                return GetVoicemail.this.getParams();
            }
        };


        send(request);
    }

}

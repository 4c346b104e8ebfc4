package api;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Map;

import l1.u_2;

import m1.n_2;

public class SetDefaultGreeting extends BaseRequest {
    private String url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/setdefaultgreeting.json";

    public SetDefaultGreeting() {

    }

    /**
     * Switches the active account to Personal before anything else, so the URL and token below
     * belong to that account.
     */
    public SetDefaultGreeting(final Callback2 callback){
        this();
        WorldPhone.getInstance().applyAccountSwitch(Consts.AccountType.Personal,true);
        // Must be rebuilt after the switch, because the field initializer already ran against the
        // previously active account.
        url = WorldPhone.getInstance().getActiveAccount().getBaseUrl() + "/api/voicemail/setdefaultgreeting.json";


        setDefault(callback);
    }

    private static void handleSetDefaultSuccess(Callback2 callback, String result)
    {
        try
        {
            // The result body is not read. Success always comes with a null response.
            callback.onResult(Status2.Success, null);
        }
        catch (Exception e)
        {
            callback.onResult(Status2.Fail, null);
        }

    }

    private static void handleSetDefaultError(Callback2 callback, u_2 error)
    {

        callback.onResult(Status2.Fail, null);

    }

    protected void setDefault(final Callback2 callback)
    {
        l1.n_2 request = new n_2(0, url,
                v -> handleSetDefaultSuccess(callback,v),
                e -> handleSetDefaultError(callback,e))
        {
            @Override
            public Map<String, String> n()
            {
                // Read at send time, so it reflects the account switch made in the constructor.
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

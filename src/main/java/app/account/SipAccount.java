/*
 * Holds one SIP account's settings, either Personal or Business, keeping each value in a field and
 * persisting it through the application's SecurePreferences. Both constructors fix the account
 * type and then call loadPreferences, which fills the fields from type-specific keys: Personal
 * mostly uses string-resource keys, and Business uses short literal keys. Each setter trims its
 * value, stores it in the field and writes it under the current type's key, so the field and the
 * stored preference stay in step. Getters combine these fields with the diagnostics environment to
 * choose the SIP server, port and REST base URL, and getProxyConfig and getAuthInfo build Linphone
 * objects from them, caching those until clearCachedConfig. The inner AccountPrefs keeps extra
 * per-type values under keys prefixed with the account type name.
 */
package app.account;

import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.talradex.WorldPhone;
import com.talradex.client.NorwoodClient;
import com.talradex.helpers.Consts;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

import exceptions.UnknownAccountTypeException;

import hashing.DigestHelper;

import java.nio.charset.Charset;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Instances are mutable and cache Linphone objects. After changing server, user or password
 * settings, call clearCachedConfig so the next getProxyConfig or getAuthInfo rebuilds them from
 * the new values.
 */
public class SipAccount {

    /**
     * Set by the "id|Type" constructor or by setAccountId; if it is still empty, loadPreferences
     * reads it from the "<Type>aid" key.
     */
    private String accountId = "";
    /**
     * Built lazily by getAuthInfo from the digest user and password, and set back to null by
     * setCallingId and clearCachedConfig.
     */
    private LinphoneAuthInfo authInfo = null;
    /**
     * Built lazily by getProxyConfig. Only clearCachedConfig resets it, so later changes to
     * username, domain or server are not seen until then.
     */
    private LinphoneProxyConfig proxyConfig = null;
    private String legacyNumber = "";
    /**
     * Created on the first getClient call that finds a non-empty base URL, and kept afterwards.
     */
    private NorwoodClient client = null;

    // Defaults
    private CustomerType customerType = CustomerType.TalraDex;
    private String stunServer = "";
    private String stunServerOverride = "";
    private String proxyHost = "";
    private String sipPort = "";
    private String domain = "";
    private String digestUser = "";

    /**
     * Paired with digestUser for SIP authentication in getAuthInfo, and checked by
     * isFullyConfigured.
     */
    private String password = "";

    // Server credentials
    private String username = "";
    private String token = "";
    private String imsi = "";
    private String vlr = "";
    private String vlrLocation = "";
    private String hlr = "";
    private String hlrLocation = "";
    private String serverIp = "";

    String installId = "";
    private String tenantId = "";
    private String proxyAddress = "";
    private boolean useProxy = false;
    private String proxyPort = "";
    private String callingId = "";
    /**
     * Defaults to true when nothing is stored; reset sets it back to true.
     */
    private boolean firstLaunch = true;
    /**
     * Created lazily by getPrefs, so each SipAccount has at most one AccountPrefs.
     */
    private AccountPrefs prefs = null;
    /**
     * Chooses the preference key set for every load and save. It has no setter, so it stays fixed
     * after construction.
     */
    private Consts.AccountType accountType;



    /**
     * accountId is still empty here, so loadPreferences reads the id from the "<Type>aid" key.
     */
    public SipAccount(Consts.AccountType accountType) {
        this.accountType = accountType;
        loadPreferences();
    }

    /**
     * Expects "id|Type", e.g. "42|Business" gives accountId "42" and type Business. A string
     * without "|" throws UnknownAccountTypeException, and a type name that is not an AccountType
     * constant makes valueOf throw IllegalArgumentException.
     */
    public SipAccount(String accountId) throws UnknownAccountTypeException {
        if(accountId.contains("|")) {
            String[] splits = accountId.split("\\|");
            this.accountType = Consts.AccountType.valueOf(splits[1]);
            // Set before loadPreferences so the stored "<Type>aid" value does not replace it.
            this.accountId =splits[0];
            loadPreferences();
        }
        else {
            throw new UnknownAccountTypeException(String.format("Account Type: %s, is unknown", accountId));
        }
    }

    /**
     * Reads every field for the current type: Personal keys mostly come from string resources, and
     * Business keys are literal "b1…" strings. Most missing string values become null rather than
     * empty, which is why the getters check for both.
     */
    private void loadPreferences() {
        if (accountId.isEmpty()) {
            accountId = WorldPhone.getInstance().getPreferences().getString2(accountType.name() + "aid", "");
        }
        // Only Personal and Business have cases; for any other type the fields keep their
        // defaults.
        switch (accountType) {
            case Personal:
                imsi = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_imsi_key, null);
                token = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_tmsi_key, null);
                vlr = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_vlr_key, null);
                hlr = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_hlr_key, null);
                hlrLocation = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_hlr_location_key, null);
                vlrLocation = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_vlr_location_key, null);
                username = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_username_key, null);
                digestUser = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_digestuser_key, null);
                password = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_passwd_key, null);
                domain = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_domain_key, null);
                sipPort = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_sip_port_key, null);
                // Even for Personal, the proxy port, proxy address and proxy flag use literal
                // keys, and setProxyPort, setProxyAddress and setUseProxy write those same keys.
                proxyPort = WorldPhone.getInstance().getPreferences().getString2("wp_sip_pr_sp", null);
                proxyHost = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_proxy_key, null);
                // Going through setStunServer also writes the trimmed value back to the same
                // preference.
                setStunServer(
                        WorldPhone.getInstance()
                                .getPreferences()
                                .getStringForResource(R.string.pref_stun_server_key, ""));
                proxyAddress = WorldPhone.getInstance().getPreferences().getString2("wp_sip_pr_s", null);
                useProxy = WorldPhone.getInstance()
                        .getPreferences()
                        .getBoolean2("wp_sip_pr_us", false);
                callingId = WorldPhone.getInstance()
                        .getPreferences()
                        .getStringForResource(R.string.pref_calling_id, "");
                firstLaunch = WorldPhone.getInstance().getPreferences()
                                .getBoolean2("wp_is_fi_l", true);

                // Only Personal loads the customer type; Business keeps the default. The "custy"
                // key is shared, not per type, and a stored name that is not a constant makes
                // valueOf throw IllegalArgumentException.
                customerType = CustomerType.valueOf(WorldPhone.getInstance()
                                .getPreferences()
                                .getString2("custy", CustomerType.TalraDex.name()));
                break;
            case Business:
                // With no Business IMSI stored, the Personal IMSI key is used, so both types can
                // end up with the same IMSI.
                imsi = WorldPhone.getInstance().getPreferences().getString2("b1i", null);
                if (imsi == null) {
                    imsi = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_imsi_key, null);
                }
                token = WorldPhone.getInstance().getPreferences().getString2("b1t", null);
                vlr = WorldPhone.getInstance().getPreferences().getString2("b1v", null);
                hlr = WorldPhone.getInstance().getPreferences().getString2("b1h", null);
                serverIp = WorldPhone.getInstance().getPreferences().getString2("b1a", null);
                username = WorldPhone.getInstance().getPreferences().getString2("b1u", null);

                digestUser = WorldPhone.getInstance().getPreferences().getString2("b1du", null);
                // With no stored digest user, the SIP username is used for authentication, e.g.
                // username "100" and no "b1du" value give digestUser "100".
                if( digestUser == null || digestUser.isEmpty() )
                    digestUser = username;

                password = WorldPhone.getInstance().getPreferences().getString2("b1p", null);
                domain = WorldPhone.getInstance().getPreferences().getString2("b1dk", null);
                sipPort = WorldPhone.getInstance().getPreferences().getString2("b1s", null);
                proxyHost = WorldPhone.getInstance().getPreferences().getString2("b1sp", null);

                proxyAddress = WorldPhone.getInstance().getPreferences().getString2("b1sps", null);
                proxyPort = WorldPhone.getInstance().getPreferences().getString2("b1spsp", null);
                useProxy = WorldPhone.getInstance().getPreferences().getBoolean2("b1spus", false);

                // As in the Personal branch, setStunServer rewrites the loaded value to the
                // preference.
                setStunServer(WorldPhone.getInstance().getPreferences().getString2("b1st", ""));

                // Install id and tenant id are loaded only for Business; Personal leaves them
                // empty.
                installId = WorldPhone.getInstance().getPreferences().getString2("b1in", null);
                tenantId = WorldPhone.getInstance().getPreferences().getString2("b1tid", null);
                callingId = WorldPhone.getInstance().getPreferences().getString2("b1cid", "");
                firstLaunch = WorldPhone.getInstance().getPreferences().getBoolean2("b1ifl", true);
                break;
        }
    }


    /**
     * In the Live environment, or for any Business account, returns the stored proxy port when the
     * proxy is enabled and a port is stored, and otherwise the stored SIP port. Other environments
     * return a fixed port string chosen only by isProxyEnabled.
     */
    public String getServerPort() {
        if(WorldPhone.getInstance().getDiagnostics().getSipEnvironment().equals(Consts.ProjectCodename.Live) || getAccountType().equals(Consts.AccountType.Business) ) {
            if (isProxyEnabled() && proxyPort != null && !proxyPort.isEmpty()) { //If using SIP Proxy
                return getProxyPort();
            }
            else
                return getSipPort();
        }
        else if (isProxyEnabled())
            return "55062";
        else
            return "55060";
    }



    /**
     * Adds or removes the port as asked: proxyAddress "px" with proxyPort "5070" and true gives
     * "px:5070"; "px:5070" with false gives "px"; "px:5070" with true is returned as is. A null
     * address gives "".
     */
    public String getProxyAddress(boolean includePort) {
        String result = "";
        if(proxyAddress != null) {
            if (includePort && !proxyAddress.contains(":")) {
                result =  proxyAddress + ":" + getProxyPort();
            }
            else if (!includePort && proxyAddress.contains(":")) {
                result = proxyAddress.substring(0, proxyAddress.indexOf(":"));
            }
            else
                result = proxyAddress;
        }


        return result;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    /**
     * In the Live environment, or for a Business account, uses the proxy address and otherwise the
     * proxy host, with includePort handled by getProxyAddress or getProxyHost. Other environments
     * return a fixed host whose port is chosen by isProxyEnabled.
     */
    public String getSipServer(boolean includePort) {
        if(WorldPhone.getInstance().getDiagnostics().getSipEnvironment().equals(Consts.ProjectCodename.Live) || getAccountType().equals(Consts.AccountType.Business) ) {
            // Address and port must both be non-empty; an address with no port falls back to the
            // proxy host.
            if (isProxyEnabled() && (proxyAddress != null && !proxyAddress.isEmpty()) &&
                    (proxyPort != null && !proxyPort.isEmpty()) ) { //If using SIP Proxy
                return getProxyAddress(includePort);
            }
            else
                return getProxyHost(includePort);
        }
        switch (WorldPhone.getInstance().getDiagnostics().getSipEnvironment()) {
            case MichealAngelo:
                if (isProxyEnabled())
                    return "gamma.voip.example:55062";
                else
                    return "gamma.voip.example:55060";

            case Leonardo:
                if (isProxyEnabled())
                    return "beta.voip.example:55062";
                else
                    return "beta.voip.example:55060";

            case Beatles:
                if (isProxyEnabled())
                    return "alpha.voip.example:55062";
                else
                    return "alpha.voip.example:55060";

            case Live:
            // Any other environment gets an empty string, which getProxyConfig replaces with the
            // domain and getServerPort.
            default:
                return "";
        }
    }

    /**
     * When VoIP is disabled in diagnostics, that overrides the stored flag, and getServerPort and
     * getSipServer then ignore the proxy settings.
     */
    public Boolean isProxyEnabled() {
        if (!WorldPhone.getInstance().getDiagnostics().isVoipEnabled()) {
            return false;
        }

        return useProxy;
    }

    /**
     * forceDefault returns stunServerOverride only when the override is non-empty; otherwise the
     * loaded or set stunServer is returned.
     */
    public String getStunServer(boolean forceDefault) {
        if(forceDefault && !stunServerOverride.isEmpty())
            return stunServerOverride;

        return stunServer;
    }

    public String getToken() {
        return token;
    }

    /**
     * Builds the header value from the token, e.g. token "abc" gives "Token token=abc".
     */
    public String getTokenHeader(){
        return "Token token=" + getToken();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Fallback chain: the field, then the Personal VLR resource key, then the Business "b1v" key.
     * For Business, a non-empty "b1v" always wins, e.g. field "v1" with stored "v2" returns "v2".
     * For Personal, "b1v" is used only when both earlier sources are empty. The result is kept in
     * the field but not persisted.
     */
    public String getVlr() {

        //Just in case it got cleared
        if (vlr == null || vlr.isEmpty()) {
            vlr = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_vlr_key, null);
        }
        String vlrLocal = WorldPhone.getInstance().getPreferences().getString2("b1v", null);


        //If VLR is empty, or a business VLR is stored for a business account, use the business VLR
        if((vlr == null || vlr.isEmpty()) ||
           (accountType == Consts.AccountType.Business && (vlrLocal != null && !vlrLocal.isEmpty())))
            vlr = vlrLocal;

        return vlr;
    }

    /**
     * Business relies on the persisted "b1cnf" flag, which setConfigured writes and reset clears.
     * Personal counts as configured once the in-memory HLR is non-empty.
     */
    public boolean isConfigured() {
        switch (accountType) {
            case Business:
                return  WorldPhone
                        .getInstance()
                        .getPreferences()
                        .getBoolean2("b1cnf", false);

            case Personal:
                return (hlr != null && !hlr.isEmpty());
            default:
                return false;
        }
    }

    /**
     * Business returns the same flag that isConfigured read. Personal also needs a non-empty
     * digest user and password, e.g. an HLR but no password gives false.
     */
    public boolean isFullyConfigured() {
        boolean result = isConfigured();

        if(result) {
            switch (accountType) {
                case Business:
                    return WorldPhone
                            .getInstance()
                            .getPreferences()
                            .getBoolean2("b1cnf", false);

                case Personal:
                    result = (getDigestUser() != null &&
                            !getDigestUser().isEmpty() &&
                            getPassword() != null &&
                            !getPassword().isEmpty());
                    break;
            }
        }

        return result;
    }

    /**
     * Clears server and SIP settings through the setters, so each empty value is also persisted
     * under the current type's keys. Calling id, tenant id, locations and the cached Linphone
     * objects are not touched here; use clearCachedConfig for the latter.
     */
    public void reset() {
        setImsi("");
        setToken("");
        setVlr("");
        setHlr("");
        setServerIp("");
        setUsername("");
        setDigestUser("");
        setPassword("");
        setDomain("");
        setSipPort("");
        setProxyHost("");
        setProxyAddress("");
        setProxyPort("");
        setStunServer("");
        setInstallId("");
        setFirstLaunch(true);
        // setCustomerType writes the shared "custy" key, so a reset of either account type changes
        // what Personal loads next.
        setCustomerType(CustomerType.TalraDex);

        // Business also drops its configured flag, so isConfigured returns false until
        // setConfigured runs again.
        if (accountType.equals(Consts.AccountType.Business)) {
            WorldPhone
                    .getInstance()
                    .getPreferences()
                    .putBoolean("b1cnf", false, SecurePreferences.CommitMode.Apply);
        }
    }

    /**
     * Business ignores auto mode; any other type persists it under the single "wpam" key that
     * isAutoMode reads.
     */
    public void setAutoMode(boolean autoMode) {
        switch (accountType) {
            case Business:
                break;

            default:
                WorldPhone.getInstance().getPreferences().putBoolean("wpam", autoMode, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    /**
     * getDisplayName shows the trimmed id in place of the username when the id is non-empty.
     */
    public void setCallingId(String callingId) {
        this.callingId = callingId.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_calling_id, this.callingId, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1cid", this.callingId, SecurePreferences.CommitMode.Apply);
                break;
        }

        authInfo = null; //Force regeneration of auth info on next call to getAuthInfo
    }

    /**
     * Only Business has a stored flag; Personal configuration is derived from the HLR in
     * isConfigured.
     */
    public void setConfigured() {
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putBoolean("b1cnf", true, SecurePreferences.CommitMode.Apply);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the other setters, the key does not depend on the account type.
     */
    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
        WorldPhone.getInstance().getPreferences().putString2("custy",
                this.customerType.name(), SecurePreferences.CommitMode.Apply);
    }

    /**
     * This does not clear a cached LinphoneAuthInfo, which keeps the old digest user until
     * clearCachedConfig or setCallingId.
     */
    public void setDigestUser(String digestUser) {
        this.digestUser = digestUser.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_digestuser_key, this.digestUser, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1du", this.digestUser, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    /**
     * getProxyConfig uses the domain in the SIP identity, and also in the registrar address when
     * no server is chosen.
     */
    public void setDomain(String domain) {
        this.domain = domain.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_domain_key, this.domain, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1dk", this.domain, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    public void setHlr(String hlr) {
        this.hlr = hlr.trim();
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1h", this.hlr, SecurePreferences.CommitMode.Apply);
                break;
            case Personal:
                // It is important to remember that personal uses the resource to get preference key
                //The above is the preference key....not the short name
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_hlr_key, this.hlr, SecurePreferences.CommitMode.Apply);
                break;
        }

}

    public void setHlrLocation(String hlrLocation) {
        this.hlrLocation = hlrLocation.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_hlr_location_key, this.hlrLocation, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1hl", this.hlrLocation, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * getImsi treats an empty value as missing, so setting "" leads to a device-derived IMSI on
     * the next read.
     */
    public void setImsi(String imsi) {
        this.imsi = imsi.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_imsi_key, this.imsi, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1i", this.imsi, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * Only Business persists the install id; for Personal the value lives only in the field.
     */
    public void setInstallId(String installId) {
        this.installId = installId.trim();
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1in", this.installId, SecurePreferences.CommitMode.Apply);
                break;

                default:
                    break;
        }

    }

    /**
     * Persisted per type; loadPreferences reads it back into firstLaunch.
     */
    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putBoolean("wp_is_fi_l", firstLaunch, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putBoolean("b1ifl", firstLaunch, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    /**
     * Drops both cached Linphone objects so the next getProxyConfig and getAuthInfo rebuild them
     * from the current settings.
     */
    public void clearCachedConfig() {
        proxyConfig = null;
        authInfo = null;
    }

    /**
     * As with setDigestUser, a cached auth info stays in place until clearCachedConfig runs.
     */
    public void setPassword(String password) {
        this.password = password.trim();

        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_passwd_key, this.password, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1p", this.password, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * Shows a long toast with the current SIP server, token, username and server IP. getServerIp
     * may fill in its default while this text is built.
     */
    public void showSettings() {
        Toast.makeText(
                WorldPhone.getInstance(),
                "Settings:"
                        + "\n SIP Server: "
                        + getSipServer(true)
                        + "\n TMSI: "
                        + getToken()
                        + "\n User Name: "
                        + getUsername()
                        + "\n Server IP: "
                        + getServerIp(),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Personal keeps the server IP only in the field, and getServerIp ignores it in the test and
     * staging environments.
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp.trim();
        switch (accountType) {
            case Personal:
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1a", this.serverIp, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    //Generate a quasi IMSI based on the android id
    public void loadImsiFromPhone() {
        String deviceId = WorldPhone.getInstance().getAndroidId();
        DigestHelper.Digest digester = DigestHelper.hasher();


        // Hash the id for getting the same length regardless of the device
        deviceId = digester.hashString(deviceId, Charset.defaultCharset());

        // Cropping only latest 15 characters, because IMSI has this length

        imsi = deviceId.substring(deviceId.length() - 15);
        // Persists the derived IMSI under the current type's key, so later getImsi calls and
        // loadPreferences reuse it instead of hashing again.
        setImsi(imsi);
    }


    /**
     * setProxyHost also calls this when the host carries a port.
     */
    public void setSipPort(String sipPort) {
        this.sipPort = sipPort.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_sip_port_key, this.sipPort, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1s", this.sipPort, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * Creates the AccountPrefs on first use. Its threshold is read once, in its constructor.
     */
    public AccountPrefs getPrefs() {

        if(prefs == null)
            prefs = new AccountPrefs();

        return prefs;
    }

    /**
     * A host of the form "h:5070" also sets the SIP port to "5070" through setSipPort, and the
     * host is then persisted with the port still attached.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost.trim();

        if(proxyHost.contains(":"))
        {
            setSipPort(proxyHost.substring(proxyHost.indexOf(":")+1));
        }

        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_proxy_key, this.proxyHost, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1sp", this.proxyHost, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    public Consts.AccountType getAccountType() {
        return accountType;
    }

    /**
     * For Personal this uses a literal key, the same one loadPreferences reads.
     */
    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress.trim();
        switch (accountType) {
            case Personal:
                WorldPhone.getInstance().getPreferences()
                        .putString2("wp_sip_pr_s",
                                   this.proxyAddress, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1sps", this.proxyAddress, SecurePreferences.CommitMode.Apply);
                break;

        }

    }

    /**
     * Business is never in auto mode; other types read the shared "wpam" flag.
     */
    public boolean isAutoMode() {
        switch (accountType) {
            case Business:
                return false;

            default:
                return WorldPhone.getInstance().getPreferences().getBoolean2("wpam", false);
        }
    }

    /**
     * getServerPort and getSipServer read this only while isProxyEnabled is true.
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("wp_sip_pr_sp", this.proxyPort, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1spsp", this.proxyPort, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * Personal picks a fixed URL per diagnostics environment and falls back to Consts.apiBaseUrl.
     * Business builds an HTTPS URL from getServerIp, which falls back to Consts.primaryServer when
     * no server IP is stored. getClient needs this to be non-empty.
     */
    public String getBaseUrl() {
        switch (accountType) {
            case Personal:
                switch (WorldPhone.getInstance().getDiagnostics().getEnvironment()) {
                    case Test:
                        return "http://qa.service.example";
                    case Staging:
                        return "https://preprod.service.example";
                    default:
                        return Consts.apiBaseUrl;
                }
            case Business:
                return "https://" + getServerIp();

            default:
                return "";
        }
    }
    /**
     * Takes effect only while VoIP is enabled in diagnostics; see isProxyEnabled.
     */
    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
        switch (accountType) {
            case Personal:
                WorldPhone.getInstance().getPreferences().putBoolean("wp_sip_pr_us",
                                                this.useProxy, SecurePreferences.CommitMode.Apply);

                break;
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putBoolean("b1spus", this.useProxy, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    /**
     * The digest user is passed as both the user name and the user id, and the last two arguments
     * are null. The object is cached, so a change to the digest user or password needs
     * clearCachedConfig first.
     */
    public LinphoneAuthInfo getAuthInfo() {
        if (authInfo == null) {

            authInfo =
                    LinphoneCoreFactory.instance()
                            .createAuthInfo(getDigestUser(), getDigestUser(), getPassword(), null, null);
        }

        return authInfo;
    }


    public void setStunServer(String stunServer) {
        this.stunServer = stunServer.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_stun_server_key, this.stunServer, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1st", this.stunServer, SecurePreferences.CommitMode.Apply);
                break;

        }
    }

    /**
     * Auto mode hides the caller as "Anonymous". Otherwise a non-empty calling id wins over the
     * username, e.g. calling id "" with username "100" gives "100".
     */
    public String getDisplayName() {
        String displayName;

        if (isAutoMode()) {
            displayName = "Anonymous";
        } else {
            if (callingId.isEmpty()) {
                displayName = getUsername();
            } else {
                displayName = callingId;
            }
        }

        return displayName;
    }


    /**
     * getTokenHeader and showSettings read this through getToken.
     */
    public void setToken(String token) {
        this.token = token.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_tmsi_key, this.token, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1t", this.token, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    public CustomerType getCustomerType() {
        return customerType;
    }


    /**
     * Only Business persists the tenant id; Personal keeps it only in memory.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId.trim();
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1tid", this.tenantId, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * getProxyConfig uses the username in the SIP identity and in the app-id contact parameter.
     * For Business it also becomes the digest user when none is stored.
     */
    public void setUsername(String username) {
        this.username = username.trim();
        switch (accountType) {
            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_username_key, this.username, SecurePreferences.CommitMode.Apply);
                break;

            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1u", this.username, SecurePreferences.CommitMode.Apply);
                break;
        }

    }

    /**
     * getVlr may still replace this value with the Business "b1v" entry on read.
     */
    public void setVlr(String vlr) {
        this.vlr = vlr.trim();
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1v", this.vlr, SecurePreferences.CommitMode.Apply);
                break;

            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_vlr_key, this.vlr, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    public void setVlrLocation(String vlrLocation) {
        this.vlrLocation = vlrLocation.trim();
        switch (accountType) {
            case Business:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putString2("b1vl", this.vlrLocation, SecurePreferences.CommitMode.Apply);
                break;

            case Personal:
                WorldPhone
                        .getInstance()
                        .getPreferences()
                        .putStringForResource(
                                R.string.pref_vlr_location_key, this.vlrLocation, SecurePreferences.CommitMode.Apply);
                break;
        }
    }

    public String getDigestUser() {
        return digestUser;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Kept per account type under "<Type>aid", like the AccountPrefs values.
     */
    public void setAccountId(String accountId) {
        // The key prefix is the enum name, e.g. Business writes "Businessaid".
        this.accountId = accountId.trim();
        WorldPhone.getInstance().getPreferences().putString2(accountType.name() + "aid", this.accountId, SecurePreferences.CommitMode.Apply);
    }

    /**
     * Stored by name under "custy", so renaming a constant makes valueOf in loadPreferences fail
     * for values saved under the old name.
     */
    public enum CustomerType {
        TalraDex,
        RAC,
        Visa
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Same fallback chain as getVlr, using the HLR keys. Business prefers a non-empty "b1h", e.g.
     * field "h1" with stored "h2" returns "h2"; Personal uses "b1h" only when the field and the
     * resource key are both empty. Filling the field here also affects isConfigured for Personal.
     */
    public String getHlr() {
        if (hlr == null || hlr.isEmpty()) {
            hlr = WorldPhone.getInstance().getPreferences().getStringForResource(R.string.pref_hlr_key, null);
        }
        String hlrLocal = WorldPhone.getInstance().getPreferences().getString2("b1h", null);


        //If HLR is empty, or a business HLR is stored for a business account, use the business HLR
        if((hlr == null || hlr.isEmpty()) ||
                (accountType == Consts.AccountType.Business && (hlrLocal != null && !hlrLocal.isEmpty()))) {
            hlr = hlrLocal;
        }

        return hlr;
    }

    /**
     * Uses getHlr, so the header follows its fallback chain.
     */
    public String getHlrTokenHeader(){
        return "Token token=" + getHlr();
    }

    /**
     * A null or empty IMSI is derived from the Android id and persisted before it is returned.
     */
    public String getImsi() {

        if (imsi == null || imsi.isEmpty()) {
            loadImsiFromPhone();
        }

        return imsi;
    }

    /**
     * May trigger that derivation and its preference write.
     */
    public String getImsiTokenHeader(){
        return "Token token=" + getImsi();
    }

    public String getInstallId() {
        return installId;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }


    /**
     * Creates the client once, and only when getBaseUrl is non-empty; otherwise this returns null,
     * so callers must check.
     */
    public NorwoodClient getClient() {
        if(client == null && getBaseUrl() != null && !getBaseUrl().isEmpty()) {
            client = new NorwoodClient(this);
        }
        return client;
    }


    public String getPassword() {
        return password;
    }

    /**
     * Built once and cached. The identity is "sip:<username>@<domain>", e.g. username "100" and
     * domain "dom" give "sip:100@dom". The address comes from getSipServer(true) and serves as
     * both the proxy and the route.
     */
    public LinphoneProxyConfig getProxyConfig() throws LinphoneCoreException {
        if (proxyConfig == null) {
            String identity = "sip:" + getUsername() + "@" + getDomain();
            String addr = getSipServer(true);


            // When getSipServer is empty, the domain and server port form the address, e.g. domain
            // "dom" and port "5060" give "sip:dom:5060".
            if(addr == null || addr.length() == 0) {
                addr = "sip:" + getDomain() + ":" + getServerPort();
            }
            // Stored and fixed hosts carry no scheme, so "host:5060" becomes "sip:host:5060".
            if(!addr.startsWith("sip:")) {
                addr = "sip:" + addr;
            }

            // The final true argument enables registration for this proxy config.
            proxyConfig = LinphoneCoreFactory.instance().createProxyConfig(identity, addr, null, true);

            proxyConfig.setIdentity(identity);
            // The contact parameters carry the username as app-id plus push parameters with the
            // GCM token, giving "app-id=100;pn-type=google;pn-tok=<token>".
            String contactUriParams = "app-id=" + getUsername();
            contactUriParams = contactUriParams + ";pn-type=google;pn-tok=" + WorldPhone.getInstance().getGcmToken();
            proxyConfig.setContactUriParameters(contactUriParams);
            proxyConfig.setRoute(addr);

            // Register for a day when notifications are enabled, otherwise re-register more often
            if(NotificationManagerCompat.from(WorldPhone.getInstance()).areNotificationsEnabled()) {
                proxyConfig.setExpires(86400);
            }
            else {
                proxyConfig.setExpires(600); //Set it to ten minutes
            }
        }
        return proxyConfig;
    }

    /**
     * A fixed host name, the same for every account type and environment.
     */
    public String getDefaultHost(){
        return "main.service.example";
    }

    /**
     * For Personal, the test and staging environments return fixed hosts and ignore the stored IP;
     * otherwise an empty stored IP is replaced by Consts.primaryServer. Business always uses the
     * stored IP or that same default. The default is cached in the field but not persisted.
     */
    public String getServerIp() {
        if(getAccountType().equals(Consts.AccountType.Personal)) {
            switch (WorldPhone.getInstance().getDiagnostics().getEnvironment()) {
                case Test:
                    return "qa.service.example";
                case Staging:
                    return "preprod.service.example";
                default:
                    if (serverIp == null || serverIp.isEmpty()) {
                        serverIp = Consts.primaryServer;
                    }
                    return serverIp;
            }
        }
        if (serverIp == null || serverIp.isEmpty()) {
            serverIp = Consts.primaryServer;
        }
        return serverIp;
    }

    public String getSipPort() {
        return sipPort;
    }

    /**
     * Mirrors getProxyAddress but appends the SIP port: proxyHost "h" with sipPort "5060" gives
     * "h:5060" when includePort is true, and "h:5060" with false gives "h". A null host gives "".
     */
    public String getProxyHost(boolean includePort) {

        String result;
        if(proxyHost != null) {
            if (includePort) {
                if (!proxyHost.contains(":")) {
                    result =  proxyHost + ":" + getSipPort();
                } else
                    result = proxyHost;
            }
            else if (proxyHost.contains(":")) {
                result = proxyHost.substring(0, proxyHost.indexOf(":"));
            }
            else
                result = proxyHost;
        } else
            result = "";

        return result;
    }

    /**
     * Non-static inner class. Each key is prefixed with the owning account's type name, e.g.
     * "Personalltmc" for the threshold, so Personal and Business values never collide.
     */
    public class AccountPrefs {
        /**
         * Cached from preferences at construction and updated by setThreshold; it is 0 when
         * nothing is stored.
         */
        private float threshold = 0.0f;

        public AccountPrefs() {
            // Calls getAccountType on the enclosing SipAccount, so the key depends on which
            // account created this object.
            threshold = WorldPhone.getInstance().getPreferences().getFloat2(getAccountType().name() + "ltmc", 0.0f);
        }

        public float getThreshold() {
            return threshold;
        }

        /**
         * Unlike the cached threshold, headset mapping and world credit are read from preferences
         * on every call.
         */
        public boolean isHeadsetMapped() {
            return WorldPhone.getInstance().getPreferences().getBoolean2(getAccountType().name() + "hmap", false);
        }

        public void setHeadsetMapped(boolean headsetMapped) {
            WorldPhone.getInstance().getPreferences().putBoolean(getAccountType().name() + "hmap", headsetMapped, SecurePreferences.CommitMode.Apply);
        }

        /**
         * Updates the cached value first, then persists it in apply mode.
         */
        public void setThreshold(float threshold) {
            this.threshold = threshold;

            WorldPhone.getInstance().getPreferences().putFloat(getAccountType().name() + "ltmc", this.threshold, SecurePreferences.CommitMode.Apply);
        }

        public float getWorldCredit() {
            return WorldPhone.getInstance().getPreferences().getFloat2(getAccountType().name() + "wcr", 0.0f);
        }

        public void setWorldCredit(float worldCredit) {
            WorldPhone.getInstance().getPreferences().putFloat(getAccountType().name() + "wcr", worldCredit, SecurePreferences.CommitMode.Apply);
        }
    }

}

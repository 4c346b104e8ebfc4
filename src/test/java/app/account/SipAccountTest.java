/*
 * Checks SipAccount's stored settings: values set on one instance are read back by a new one of
 * the same account type, the IMSI is made once and shared, and the LinphoneProxyConfig depends on
 * whether the proxy is in use. Every instance reads the same store, which setUp ties to a fixed
 * device id, so one test's writes are seen by the next instance.
 */
package app.account;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import org.junit.Before;
import org.junit.Test;
import org.linphone.core.LinphoneProxyConfig;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One SIP account's settings: kept per account type, trimmed, and read back by a new instance. */
@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {
    @Before
    public void setUp() {
        // A device has an id; the stored settings are encrypted with it.
        Settings.Secure.putString(WorldPhone.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @Test
    public void businessSettingsPersistAndGiveItsServer() {
        SipAccount business = new SipAccount(Consts.AccountType.Business);
        // Spaces around the server address and username are trimmed when stored, as the assertions
        // on the reloaded instance show.
        business.setServerIp(" 127.0.0.1:8443 ");
        business.setUsername(" alice ");
        business.setProxyHost("sip.example.net:5070");
        business.setConfigured();

        // A new instance reads only what was saved, which proves the setters persist their values.
        SipAccount reloaded = new SipAccount(Consts.AccountType.Business);
        assertEquals("alice", reloaded.getUsername());
        // With no digest user set, it reads back the username.
        assertEquals("alice", reloaded.getDigestUser());
        // The SIP port is the part after the colon in the proxy host, e.g. "5070" from
        // "sip.example.net:5070".
        assertEquals("5070", reloaded.getSipPort());
        assertEquals("sip.example.net:5070", reloaded.getSipServer(true));
        assertEquals("https://127.0.0.1:8443", reloaded.getBaseUrl());
        assertTrue(reloaded.isConfigured());
        // Settings are kept per type, so Personal does not see Business's server and keeps
        // Consts.apiBaseUrl.
        assertEquals(Consts.apiBaseUrl, new SipAccount(Consts.AccountType.Personal).getBaseUrl());

        // reset clears the stored configured flag, so a fresh Business instance reads as not
        // configured.
        reloaded.reset();
        assertFalse(new SipAccount(Consts.AccountType.Business).isConfigured());
    }

    @Test
    public void imsiIsMadeOnceFromTheDeviceAndKept() {
        String imsi = new SipAccount(Consts.AccountType.Personal).getImsi();
        // The IMSI is 15 characters long and stays the same across instances and account types, as
        // the Business token header below shows.
        assertEquals(15, imsi.length());
        assertEquals(imsi, new SipAccount(Consts.AccountType.Personal).getImsi());
        assertEquals("Token token=" + imsi, new SipAccount(Consts.AccountType.Business).getImsiTokenHeader());
    }

    @Test
    public void proxyConfigRegistersThroughTheProxyOnlyWhenItIsOn() throws Exception {
        // A push token is set so that the contact parameters carry the Google push fields checked
        // below.
        WorldPhone.getInstance().setGcmToken("push-token-1");
        SipAccount business = new SipAccount(Consts.AccountType.Business);
        business.setUsername("alice");
        business.setDomain("voip.example.net");
        business.setProxyHost("sip.example.net:5070");
        business.setProxyAddress("proxy.example.net");
        business.setProxyPort("5080");
        // With the proxy on, both proxy and route use the proxy address and port instead of the
        // proxy host.
        business.setUseProxy(true);

        LinphoneProxyConfig config = business.getProxyConfig();
        assertEquals("sip:alice@voip.example.net", config.getIdentity());
        assertEquals("sip:proxy.example.net:5080", config.getProxy());
        assertEquals("sip:proxy.example.net:5080", config.getRoute());
        assertTrue(config.getContactUriParameters().contains(";pn-type=google;pn-tok="));
        assertTrue(config.getContactUriParameters().startsWith("app-id=alice;")); // its own user, not the active account's

        business.setUseProxy(false);
        // The cached config is cleared before it is read again, so that the changed proxy flag is
        // taken into account.
        business.clearCachedConfig();
        // With the proxy off, the proxy falls back to the proxy host "sip.example.net:5070".
        assertEquals("sip:sip.example.net:5070", business.getProxyConfig().getProxy());
    }
}

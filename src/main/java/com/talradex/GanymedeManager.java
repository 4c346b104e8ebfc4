/*
 * A process-wide singleton whose network work all runs on one background thread, so sign-ins, log
 * posts and rate downloads never overlap and each sees the previous one's writes. connectToServer
 * is the blocking core: it posts sign_in, copies the answer's elements onto the SipAccount, then
 * registers through LinphoneManager; connectAndReconfigure wraps it for callers. Every request
 * goes through newClient, which adds the XML content type, the API key and the account's
 * Authorization header. The rate download rewrites the cr table inside one transaction, so a
 * failure part-way leaves the old rates.
 */
package com.talradex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talradex.helpers.Consts;
import com.talradex.net.RestClient;
import com.talradex.services.LinphoneService;

import org.solovyev.android.checkout.Purchase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import app.account.SipAccount;
import app.telephony.Did;
import http.RequestMethod;
import logging.Logger;

/**
 * Talks the Ganymede device protocol with the backend: signs an account in and configures it
 * from the server's answer (SIP user, digest credentials, domain, port, proxy, STUN, VLR/HLR),
 * then has LinphoneManager register it. Also sends remote log lines, downloads the calling rates
 * and holds the shared phone-number formatter.
 *
 * Sign-in: POST {baseUrl}/api/devices/sign_in.xml with the account's token header; the answer is
 * &lt;account&gt; with the child elements read in applyConfiguration.
 * Logging: POST {baseUrl}/api/devices/log_message.xml with &lt;log&gt;&lt;level/&gt;&lt;message/&gt;&lt;/log&gt;.
 * Rates: GET {baseUrl}/api/devices/calling_rates.xml, &lt;rates&gt;&lt;rate&gt;&lt;name/&gt;&lt;np/&gt;&lt;pr/&gt;&lt;/rate&gt;...
 */
public class GanymedeManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static GanymedeManager instance;

    public final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Built on first request for the country code at that time and then reused; a later country
     * change doesn't rebuild it.
     */
    private AsYouTypeFormatter asYouTypeFormatter;
    /**
     * Set only after a complete download; read and written only on the worker thread.
     */
    private boolean ratesDownloaded = false;
    // Sign-ins, log lines and downloads run one after another, off the main thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static synchronized GanymedeManager getInstance() {
        if (instance == null) {
            instance = new GanymedeManager();
        }
        return instance;
    }

    /**
     * One formatter shared by the dialer views, for the app's country; callers clear it before
     * typing a new number.
     */
    public synchronized AsYouTypeFormatter getAsYouTypeFormatter() {
        if (asYouTypeFormatter == null) {
            asYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(WorldPhone.getInstance().getCountryCode());
        }
        return asYouTypeFormatter;
    }

    /**
     * A Business account is registered on its company's own server rather than through the
     * app's sign-up, so locally typed numbers are turned into full international numbers.
     */
    public boolean isExternalRegistration() {
        return WorldPhone.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Business;
    }

    /**
     * Blocking: signs the account in, stores the SIP configuration the server answers and starts
     * its registration. Throws when the server can't be reached or refuses the account.
     */
    public void connectToServer(SipAccount account) throws Exception {
        // SigninFinished is traced only when both the request and the parsing succeed; an
        // exception skips it and register().
        WorldPhone.getInstance().getDiagnostics().traceStep(Consts.SigninEvent.SigninTriggered);
        RestClient client = newClient(account, "/api/devices/sign_in.xml?app_name=worldphone");
        client.Execute(RequestMethod.POST);
        // Any status other than 200 ends the sign-in with an IOException before the account is
        // touched, so the stored configuration stays as it was.
        if (client.getResponseCode() != 200) {
            throw new IOException("sign_in answered " + client.getResponseCode());
        }
        applyConfiguration(account, client.getResponse());
        WorldPhone.getInstance().getDiagnostics().traceStep(Consts.SigninEvent.SigninFinished);
        // Runs on the caller's thread; connectToServer itself never switches threads.
        register();
    }

    public void connectAndReconfigure(boolean reconfigure) {
        connectAndReconfigure(reconfigure, null);
    }

    /**
     * Signs the active account in again when asked to, or when it is not fully configured yet;
     * otherwise only re-registers it. onConnected runs on the main thread after a sign-in that
     * succeeded.
     */
    public void connectAndReconfigure(final boolean reconfigure, final Runnable onConnected) {
        worker.execute(() -> {
            try {
                SipAccount account = WorldPhone.getInstance().getActiveAccount();
                // reconfigure forces a fresh sign-in. Without it, an account that lacks
                // configuration still signs in, and a configured one only re-registers, with no
                // network call.
                if (reconfigure || !account.isFullyConfigured()) {
                    connectToServer(account);
                } else {
                    register();
                }
                // Posted after either branch returns normally, so a plain re-register also
                // triggers it; any exception skips it.
                if (onConnected != null) {
                    new Handler(Looper.getMainLooper()).post(onConnected);
                }
            } catch (Exception e) {
                // Failures are only logged: the caller gets no signal, and onConnected doesn't
                // run.
                Logger.error(e, "Ganymede", "connect failed");
            }
        });
    }

    public void logMsg(String msg, String level) {
        logMsg(msg, level, false);
    }

    /**
     * Sends one log line for the active account; with includeDevice the device model and Android
     * version are appended. Failures are only logged locally.
     */
    public void logMsg(String msg, String level, boolean includeDevice) {
        // Built on the calling thread. With includeDevice, msg "x" becomes "x (device:
        // <manufacturer> <model>, Android <release>)".
        final String message = includeDevice
                ? String.format("%s (device: %s %s, Android %s)", msg, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)
                : msg;
        // The active account is captured now, so a line queued before an account switch is still
        // sent with the old account's base URL and token.
        final SipAccount account = WorldPhone.getInstance().getActiveAccount();
        worker.execute(() -> {
            try {
                RestClient client = newClient(account, "/api/devices/log_message.xml?app_name=worldphone");
                // escape calls replace on its argument, so a null level throws
                // NullPointerException inside the task, where it is only logged.
                client.SetBody("<log><level>" + escape(level) + "</level><message>" + escape(message) + "</message></log>");
                client.Execute(RequestMethod.POST);
                if (client.getResponseCode() != 200) {
                    Logger.log("log_message answered " + client.getResponseCode());
                }
            } catch (Exception e) {
                Logger.error(e, "Ganymede", "log_message failed");
            }
        });
    }

    public void logUlimateExpiry(long ultimateRenewalTime, int extraMinutes) {
        // %tFT%<tT formats ultimateRenewalTime twice from one argument: the ISO date, a literal T,
        // then HH:mm:ss in the default time zone.
        logMsg(String.format("UltimatePlanExpired. Renewal: %tFT%<tT, Extra minutes: %d", ultimateRenewalTime, extraMinutes), Consts.ToastType.info.name());
    }

    public void logSubscriptionInitiation(Purchase purchase) {
        // The three purchase logs differ only in their label, and all go out at info level.
        logMsg(String.format("SubscriptionInitiation. Token: %s, Sku: %s, Order: %s", purchase.token, purchase.sku, purchase.orderId), Consts.ToastType.info.name());
    }

    public void logSubscriptionRenewal(Purchase purchase) {
        logMsg(String.format("SubscriptionRenewal. Token: %s, Sku: %s, Order: %s", purchase.token, purchase.sku, purchase.orderId), Consts.ToastType.info.name());
    }

    public void logTalkTime(Purchase purchase) {
        logMsg(String.format("TalkTime. Token: %s, Sku: %s, Order: %s", purchase.token, purchase.sku, purchase.orderId), Consts.ToastType.info.name());
    }

    public void logDIDPurchase(Did did) {
        // Both the analytics event and the remote log line are sent; only the log goes through the
        // worker.
        WorldPhone.getInstance().logAnalyticsEvent(did.number, "Phone Numbers", "did_purchase", did.cost);
        logMsg(String.format("DIDPurchase. Number: %s, Country: %s, Cost: %s", did.number, did.isoCode, did.cost), Consts.ToastType.info.name());
    }

    /**
     * Replaces the rows of the calling-rates table (cr: name, np, pr) with the server's list.
     * Without force, only the first call of the process downloads.
     */
    public void downloadCallingRates(final boolean force) {
        worker.execute(() -> {
            // Checked inside the task, so queued requests run in order: once one succeeds, a later
            // unforced one returns at once.
            if (ratesDownloaded && !force) {
                return;
            }
            try {
                RestClient client = newClient(WorldPhone.getInstance().getActiveAccount(), "/api/devices/calling_rates.xml?app_name=worldphone");
                client.Execute(RequestMethod.GET);
                if (client.getResponseCode() != 200) {
                    Logger.log("calling_rates answered " + client.getResponseCode());
                    return;
                }
                // Parsing happens before the database is opened, so an unreadable answer leaves
                // the cr table untouched.
                NodeList rates = parse(client.getResponse()).getElementsByTagName("rate");
                // getRatesDatabase() copies the asset on first use but opens it read-only: write through a second handle.
                WorldPhone.getInstance().getAccountModel().getRatesDatabase();
                // This handle is opened and closed for this download only, separate from the one
                // getRatesDatabase returns.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(WorldPhone.getInstance().getAccountModel().getDatabasePath(true), null, SQLiteDatabase.OPEN_READWRITE);
                db.beginTransaction();
                try {
                    // The delete and the inserts share one transaction. An exception skips
                    // setTransactionSuccessful, and endTransaction then rolls back, keeping the
                    // old rates.
                    db.delete("cr", null, null);
                    for (int i = 0; i < rates.getLength(); i++) {
                        Element rate = (Element) rates.item(i);
                        ContentValues values = new ContentValues();
                        values.put("name", text(rate, "name"));
                        // text returns "" for a missing tag, and Long.parseLong("") throws
                        // NumberFormatException, so one rate without np aborts the whole download;
                        // pr behaves the same way with parseFloat.
                        values.put("np", Long.parseLong(text(rate, "np")));
                        values.put("pr", Float.parseFloat(text(rate, "pr")));
                        db.insert("cr", null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
                // Reached only when the transaction committed. A failed run leaves the flag false,
                // so the next successful registration tries again.
                ratesDownloaded = true;
            } catch (Exception e) {
                Logger.error(e, "Ganymede", "calling_rates failed");
            }
        });
    }

    private RestClient newClient(SipAccount account, String path) {
        RestClient client = new RestClient(account.getBaseUrl(), path);
        // Content-Type is sent on every request, including GETs without a body.
        client.AddHeader("Content-Type", "application/xml");
        client.AddHeader("Accept", WorldPhone.getInstance().getDiagnostics().getApiMimeType());
        client.AddHeader("x-new-api-key", Consts.getApiKey());
        // getTokenHeader supplies the whole Authorization value.
        client.AddHeader("Authorization", account.getTokenHeader());
        return client;
    }

    private void applyConfiguration(SipAccount account, String response) throws Exception {
        Element root = parse(response);
        NodeList children = root.getChildNodes();
        // Only direct children of the root are read. Text and comment nodes between them are
        // skipped, and unknown element names are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Trimmed, so whitespace around a value in the XML is dropped before it reaches the
            // account.
            String value = node.getTextContent().trim();
            switch (node.getNodeName()) {
                case "username": account.setUsername(value); break;
                case "digest-user": account.setDigestUser(value); break;
                case "password": account.setPassword(value); break;
                case "domain": account.setDomain(value); break;
                case "sip-port": account.setSipPort(value); break;
                case "proxy": account.setProxyHost(value); break;
                case "stun-server": account.setStunServer(value); break;
                case "vlr": account.setVlr(value); break;
                case "hlr": account.setHlr(value); break;
                case "calling-id": account.setCallingId(value); break;
                default: break;
            }
        }
        // Marked configured with whatever elements arrived; fields without an element in the
        // answer are not written by the loop.
        account.setConfigured();
        account.clearCachedConfig();
    }

    /**
     * A running LinphoneManager reloads the accounts and registers; otherwise the service is
     * started, and it registers when its manager comes up.
     */
    private void register() throws LinphoneManager.LinphoneConfigException {
        // initFromConf throws LinphoneConfigException when the account still isn't configured, and
        // that propagates to connectToServer's caller.
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().initFromConf();
        } else if (!LinphoneService.isReady()) {
            // Starts the service only when no manager exists and the service isn't ready; if the
            // service is ready without a manager, nothing is done here.
            WorldPhone.getInstance().startService(new Intent(Intent.ACTION_MAIN).setClass(WorldPhone.getInstance(), LinphoneService.class));
        }
    }

    private static Element parse(String xml) throws Exception {
        // Returns the root element; malformed XML throws, which every caller catches and logs.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        // Takes the first element with the tag at any depth below parent, or "" when there is
        // none.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static String escape(String value) {
        // & is replaced first so the ampersands of the other entities aren't escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

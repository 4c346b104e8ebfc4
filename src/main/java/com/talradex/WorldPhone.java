/*
 * Application object for a SIP calling app, holding app-wide state and services. onCreate sets the
 * static instance and builds the credit, number, billing and audio services, and helpers such as
 * preferences, settings, session store, request queue and cipher are created on first use. The
 * active SIP account is chosen by the "activeAccountType" preference and switched on a background
 * thread. Push messages are routed to voicemail fetches, number-list edits, test-call setup or a
 * server refresh, and any other message is saved and shown as a notification. silenceRinger and
 * restoreRinger change the ringer around a repeating ringtone, and DiagnosticTracer keeps debug,
 * environment and API-version settings plus sign-in timings.
 */
package com.talradex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talradex.activities.LinphoneActivity;
import com.talradex.client.NorwoodClient;
import com.talradex.helpers.AesCipher;
import com.talradex.helpers.Consts;
import com.talradex.helpers.MessageDao;
import com.talradex.helpers.SettingsStore;
import com.talradex.helpers.SecurePreferences;
import com.talradex.helpers.VoicemailManager;
import com.talradex.helpers.StatusManager;
import com.talradex.model.APIModels;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import app.account.BillingManager;
import app.account.SessionStore;
import app.account.SipAccount;
import app.numbers.NumberManager;
import app.voicemail.LogEntry;
import app.voicemail.MessageRecord;
import app.voicemail.PhoneTest;
import api.BaseRequest;
import api.GetVoicemail;
import responses.Response;
import androidx.multidex.MultiDex;
import location.LocationTracker;
import crash.CrashReporter;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Sku;

/**
 * onCreate stores this object in instance, so static getInstance callers reach it once the
 * platform has created the application.
 */
public class WorldPhone extends Application {
    /**
     * Read and changed only by DiagnosticTracer's platform field, through getOsTypeName and
     * toggleOsType.
     */
    enum OsType {Android, Crapple};

    /**
     * Assigned in onCreate. If it is still null, getInstance constructs a plain object with new
     * instead.
     */
    private static WorldPhone instance = null;
    public com.talradex.model.CreditManager getAccountModel() {
        return accountModel;
    }

    /**
     * Shared by every caller and built on the first successful getCryptoHelper call.
     */
    private static com.talradex.helpers.AesCipher cryptoHelper;
    private Inventory.Request inventoryRequest;
    /**
     * Created on first getDiagnostics call, then reused for the life of the process.
     */
    private DiagnosticTracer diagnostics = null;
    public   StatusManager getStatusManager() {
        return statusManager;
    }

    StatusManager statusManager;
    public LinphoneProxyConfig getProxyConfig(SipAccount account) throws LinphoneCoreException {
        return  account.getProxyConfig();
    }

    Map<Consts.AccountType, LinphoneProxyConfig> proxyConfigs = new HashMap<>();

    public LinphoneAuthInfo getAuthInfo(SipAccount account) {
        return account.getAuthInfo();
    }

    Map<Consts.AccountType, LinphoneAuthInfo> authInfos = new HashMap<>();

    private NumberManager numberManager;
    private com.talradex.model.CreditManager accountModel;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    private BillingManager productCatalog;
    private SecurePreferences preferences;
    private RequestQueue requestQueue = null;
    private static SettingsStore settingsStore;


    public Checkout getCheckout() {
        return checkout;
    }

    public Billing getBilling() {
        return billing;
    }

    public Inventory.Request getInventoryRequest() {
        return inventoryRequest;
    }

    public NumberManager getNumberManager() {
        return numberManager;
    }

    /**
     * Built on first use and returned on every later call. Nearly every preference key read or
     * written in this class goes through this one object.
     */
    public SecurePreferences getPreferences() {
        if (preferences == null) {
            preferences = new SecurePreferences();
        }
        return preferences;
    }


    private Billing billing;
    private Checkout checkout;
    /**
     * Changed only through setRegistering and read by isRegistering.
     */
    boolean inRegistration = false;
    /**
     * Holds the player from the latest startRingtone run. Each run releases the previous player
     * before creating a new one, so at most one is kept here.
     */
    MediaPlayer ringPlayer = null;
    /**
     * While true, startRingtone's runnable posts itself again. restoreRinger sets it to false,
     * which ends the loop after the run already queued.
     */
    boolean ringing = true;
    private AudioManager audioManager;
    /**
     * Both stay -1 until silenceRinger saves the user's ringer mode and ring volume. restoreRinger
     * writes them back.
     */
    private int previousRingerMode = -1;
    private int previousVolume = -1;

    /**
     * Keeps silenceRinger and restoreRinger paired: each one acts only when this flag is in the
     * state the other leaves behind.
     */
    private boolean silenced = false;
    /**
     * Unknown marks the value as open. setCreditStatus stores a status only while it is Unknown,
     * and resetCallState reopens it.
     */
    Consts.CreditStatus creditStatus = Consts.CreditStatus.Unknown;
    private boolean showNumber = true;
    /**
     * Cache for isFirstCall. Once false, the preference is not read again.
     */
    boolean firstCall = true;
    private  Consts.RegistrationState registrationState = Consts.RegistrationState.Unknown;

    public String getLastAccountId() {
        return lastAccountId;
    }

    public void setLastAccountId(String lastAccountId) {
        this.lastAccountId = lastAccountId;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }



    public Calendar getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Calendar lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    private String lastAccountId = "";
    private String lastLogin = "";

    private Calendar lastSyncTime = null;
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Keyed by a caller-chosen string. HashMap.put means adding a second callback under the same
     * key replaces the first. loadPurchases calls onReady on every entry.
     */
    private Map<String, Callback> callbacks = new HashMap<>();

    private String pendingTarget = "";

    private PackageInfo packageInfo = null;

    /**
     * Written by checkNetworkCountry, getErrorDialog and isLocalCountry. It is exposed only as
     * part of isLocalCountry's result.
     */
    private boolean inLocalRegion = false;
    public SessionStore getSessionStore() {
        if (sessionStore == null) {
            sessionStore = new SessionStore();
        }

        return sessionStore;
    }


    private SessionStore sessionStore;

    /**
     * Returns an empty map when the package lookup fails. versionCode is stored as text, so 42
     * becomes "42".
     */
    public Map<String, String> getPackageVersionInfo() {
        Map<String,String> versionInfo = new HashMap<>();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null) {
                versionInfo.put("versionName",info.versionName);
                versionInfo.put("versionCode", info.versionCode+"");

            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionInfo;
    }

    /**
     * Last geocoding result, kept between calls. isLocationInCountryList returns it unchanged
     * within two hours of the last successful location read.
     */
    private boolean inCountryList= false;

    private Calendar lastLocationTime = null;

    /**
     * Static and filled on first use from the instance returned by getInstance. Later calls return
     * the same AlarmManager.
     */
    public static AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getInstance().getSystemService(ALARM_SERVICE);
        }
        return alarmManager;
    }

    public SettingsStore getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = new SettingsStore(this);
        }

        return settingsStore;
    }
    /**
     * If the AesCipher constructor throws, the stack trace is printed and null is returned. The
     * field stays null, so the next call tries again.
     */
    public static AesCipher getCryptoHelper() {
        try {
            if (cryptoHelper == null) {
                cryptoHelper = new AesCipher();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return cryptoHelper;
    }


    static AlarmManager alarmManager;
    private String countryCode;
    /**
     * Lollipop and newer draw small notification icons as monochrome silhouettes, so those
     * versions get wp_active_icon and older ones get the launcher mipmap.
     */
    public static int getNotificationIcon() {
        boolean whiteIcon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.wp_active_icon : R.mipmap.ic_launcher;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * Posts a no-op to the activity's UI thread. A RuntimeException, such as a
     * NullPointerException when no LinphoneActivity exists, is swallowed so this can be called
     * from any state.
     */
    public void refreshUi() {
        try {
            LinphoneActivity.getInstance().runOnUiThread(  WorldPhone::noop );
        } catch (RuntimeException e) {
        }
    }

    private static void noop() {

    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    private boolean ready = false;

    public SipAccount getActiveAccount() {
        // Enum valueOf throws IllegalArgumentException if the stored name matches no AccountType
        // constant. When nothing is stored, the default is Personal.
        Consts.AccountType type = Consts.AccountType.valueOf(getPreferences().getString2("activeAccountType", Consts.AccountType.Personal.name()));
        // The cached account is returned only when its type matches the stored active type.
        // Otherwise a new SipAccount is built on every call and is not cached here; getAccounts
        // does the caching.
        if (activeAccount != null && activeAccount.getAccountType().equals(type)) {
            return activeAccount;
        }
        return new SipAccount(type);
    }

    boolean inBackground = false;
    SipAccount activeAccount = null;
    /**
     * Geocodes the last known location at most once every two hours. For example, after a read at
     * 10:00, calls at 11:30 return the cached flag and a call at 12:05 looks the location up
     * again. Any exception returns the previous flag.
     */
    private boolean isLocationInCountryList() {
        try {
            Calendar twoHoursAgo = Calendar.getInstance();
            twoHoursAgo.add(Calendar.HOUR, -2);
            if (lastLocationTime == null || lastLocationTime.before(twoHoursAgo)) {
                LocationTracker locationTracker = LinphoneManager.getInstance().getLocationManager();
                if (locationTracker != null) {
                    android.location.Location location = locationTracker.getLastLocation();

                    if (location != null) {
                        double latitude = location.getLatitude(); // Here we have the latitude
                        double longitude = location.getLongitude(); // Here we have the longitude
                        // The timestamp is set before geocoding. A geocoder failure therefore
                        // still postpones the next attempt by two hours.
                        lastLocationTime = Calendar.getInstance();
                        android.location.Geocoder geocoder = new android.location.Geocoder(this, Locale.getDefault());

                        List<android.location.Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        // With no address returned, inCountryList keeps its earlier value.
                        if (addresses.size() > 0) {
                            android.location.Address address = addresses.get(0);
                            inCountryList = Consts.countryCodes.contains(address.getCountryCode());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return inCountryList;
    }

    /**
     * Passed as the follow-up action to connectAndReconfigure after an account switch. It reloads
     * numbers, the product list and purchases for the new account.
     */
    private void refreshAccountSession() {
        getNumberManager().refresh(null);
        getProductCatalog().loadProducts();
        getAccountModel().fetchPurchases(true);
    }
    /**
     * Runs on the thread started by applyAccountSwitch. The order of the first three steps
     * matters: the current credit is saved into the outgoing account, then the type preference is
     * changed, then the credit of the incoming account is loaded. Changing that order would copy
     * credit into the wrong account.
     */
    private void reconfigureAccount(Consts.AccountType type, Consts.AccountType previousAccountType) {
        try {
            // The preference has not changed yet, so getActiveAccount still returns the outgoing
            // account here.
            getInstance().getActiveAccount().getPrefs().setWorldCredit(WorldPhone.getInstance().getAccountModel().getWorldCredit());
            getPreferences().putString2("activeAccountType", type.name(), SecurePreferences.CommitMode.Apply);
            // Once the preference names the new type, getActiveAccount resolves to the incoming
            // account, whose saved credit becomes the model's current credit.
            getInstance().getAccountModel().setWorldCredit(getInstance().getActiveAccount().getPrefs().getWorldCredit());
            try {
                // Resets the status display to no registration. Exceptions are swallowed, so a
                // missing activity or fragment does not stop the switch.
                LinphoneActivity.getInstance().getStatusFragment().onRegistrationChanged(LinphoneCore.RegistrationState.RegistrationNone);
            } catch (Exception e) {
            }
            try {
                // Only Business and Personal log an analytics event. Any other AccountType skips
                // logging and still reconnects.
                switch (type) {
                    case Business:
                        logAnalyticsEvent("", "Select Account", "acc_switch_business", 0);
                        break;
                    case Personal:
                        logAnalyticsEvent("", "Select Account", "acc_switch_personal", 0);
                        break;
                }
                // If this or the UI refresh throws, the catch below writes the previous type back
                // to the preference.
                GanymedeManager.getInstance().connectAndReconfigure(true, this::refreshAccountSession);
                WorldPhone.getInstance().refreshUi();
            } catch (Exception e) {
                //roll back
                getPreferences().putString2("activeAccountType", previousAccountType.name(), SecurePreferences.CommitMode.Apply);
            }

        } finally {
            // Runs whether or not the switch succeeded, so the UI reflects whichever account type
            // is stored in the end.
            refreshUi();
        }
    }

    /**
     * Called from the default uncaught-exception handler installed in onCreate. It prints the
     * stack trace and sends a broadcast restricted to the package set below. setAction replaces
     * the action given to the Intent constructor, so the broadcast carries
     * "WPServiceKillerRestart".
     */
    private void onUncaughtException(final Thread thread, final Throwable e) {
        String logMessage = "Uncaught Exception";
        System.out.println(logMessage);
        e.printStackTrace();
        Intent intent = new Intent("linphone_kill_service_request");
        intent.setPackage("org.linphone.core");
        intent.setAction("WPServiceKillerRestart");
        sendBroadcast(intent);
    }

    /**
     * Callback for each account's GetVoicemail request. It shows a notification only when
     * VoicemailManager reports unnotified voicemails. Notification id 1 means repeated calls
     * replace one notification instead of stacking, and it is kept apart from id 0 used by
     * handlePushMessage.
     */
    private void showVoicemailNotification(String incomingMessage, BaseRequest.Status responseStatus, Response response) {
        VoicemailManager vm = new VoicemailManager();




        if (vm.countUnnotified() > 0 ) {
            String vmSummary = vm.getUnnotifiedSummary();
            Intent launchIntent = new Intent(this, LinphoneActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                     0,
                    launchIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            // Android matches PendingIntents by request code and Intent. A distinct code keeps
            // this "showVoicemails" action separate from the content intent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            int index = 14;
            Intent intent = new Intent(this, LinphoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("showVoicemails", true);
            PendingIntent pending = PendingIntent.getActivity(this, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(WorldPhone.getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(incomingMessage)
                    .setContentText(vmSummary)
                    .addAction(getNotificationIcon(), getString(R.string.message_voicemails_action_name), pending)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(vmSummary)))
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(this, com.mikepenz.materialize.R.color.primary))
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
        }
    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * Reopens credit status so the next setCreditStatus call is stored.
     */
    public void resetCallState() {
        creditStatus = Consts.CreditStatus.Unknown;
    }

    public Consts.CreditStatus getCreditStatus() {
        return creditStatus;
    }

    // Only the first status after a reset is kept.
    public void setCreditStatus(Consts.CreditStatus status) {
        // Passing Unknown leaves the field open, so a later non-Unknown status can still be
        // stored.
        if (creditStatus.equals(Consts.CreditStatus.Unknown)) {
            creditStatus = status;
        }
    }

    public String getEmailAddress() {
        return getPreferences().getString2(getString(R.string.pref_email_address), null);
    }

    /**
     * Sets retryDelay back to zero, so the next incrementRetryDelay returns 2000. It also writes
     * false to three dialing flags.
     */
    public void resetDialingPreferences() {
        retryDelay = 0;
        getPreferences().putBoolean("cbtt", false, SecurePreferences.CommitMode.Apply);
        getPreferences().putBoolean("crertt", false, SecurePreferences.CommitMode.Apply);
        getPreferences().putBoolean("cortogtt", false, SecurePreferences.CommitMode.Apply);
    }

    /**
     * Returns "" when notifications are disabled or isLocalCountry is true. Otherwise it returns
     * the stored decrypted token, which can be null.
     */
    public String getGcmToken() {
        String result = "";
        boolean enabled = NotificationManagerCompat.from(WorldPhone.getInstance()).areNotificationsEnabled();
        if (enabled && !isLocalCountry()) {
            result = WorldPhone.getInstance().getPreferences().getDecryptedString("gcm_token", null, true);
            // A null token, one of 255 or more characters, or one ending in "==" causes a new
            // token request. That request completes asynchronously and stores its result through
            // setGcmToken, so this call still returns the old value.
            if (result == null ||  result.length() >= 255 || result.endsWith("==")) {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        setGcmToken(s);
                    }
                } );
                try {
                    // Reports the rejected token with account identifiers. Failures in the report
                    // are swallowed, so they never affect the returned value.
                    GanymedeManager.getInstance().logMsg(String.format("Invalid GCM, for TMSI: %s, IMSI: %s, Mobile Number: %s",getActiveAccount().getToken(), getActiveAccount().getImsi(), getActiveAccount().getDigestUser()), Consts.ToastType.info.name(), true);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Acts only after silenceRinger has run. Both flags are cleared before the audio calls, so a
     * failed restore is not retried by a second call.
     */
    public void restoreRinger() {
        if (silenced) {
            ringing = false;
            silenced = false;
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                // Normal mode is entered before the ring stream is adjusted. The saved mode is
                // applied only at the end.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                // On API 23 and newer, the saved ring volume is written back. Older versions
                // unmute the stream instead, matching the branch in silenceRinger.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, previousVolume, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                }

                // Last, so the mode the user had (vibrate or silent, too) is what stays.
                audioManager.setRingerMode(previousRingerMode);
            } catch (Exception e) {

            }
        }
    }

    /**
     * While the cached flag is true, each call rereads "isfc", defaulting to true. After
     * disableFirstCall, or once the preference reads false, the result stays false without reading
     * storage again.
     */
    public boolean isFirstCall() {
        if (firstCall){
            firstCall = getPreferences().getBoolean2("isfc", true);
        }
        return firstCall;
    }

    /**
     * Returns only configured accounts, keyed by type. As a side effect, the account whose type
     * matches the stored active type is cached in activeAccount, even if it is not configured.
     * Later getActiveAccount calls then return that same object.
     */
    public Map<Consts.AccountType, SipAccount> getAccounts() {
        Map<Consts.AccountType, SipAccount> accounts = new HashMap<>();
        for (Consts.AccountType type : Consts.AccountType.values()) {
            // The cached active object is reused for its type, so state held by it survives
            // repeated calls. Other types get a fresh SipAccount each time.
            SipAccount account = activeAccount != null && activeAccount.getAccountType().equals(type) ? activeAccount : new SipAccount(type);

            if (account.getAccountType().equals(Consts.AccountType.valueOf(getPreferences().getString2("activeAccountType", Consts.AccountType.Personal.name())))) {
                activeAccount = account;
            }
            if (account.isConfigured()) {
                accounts.put(type, account);
            }
        }

        return accounts;
    }

    /**
     * An inner class, so its preference calls reach the enclosing application's store. The API
     * version, Opus, test mode, debug flag, environment and tracking expiry are kept in
     * preferences. The secure mode, forced-Stripe flag, platform, SIP codename, test call and
     * timing stamps are held only in memory and start from their defaults in each process.
     */
    public class DiagnosticTracer {
        OsType platform = OsType.Android;
        boolean secureMode = true;
        boolean forceStripe = false;
        PhoneTest testCall = null;
        Consts.ServerEnvironment environment = Consts.ServerEnvironment.Live;
        Consts.ProjectCodename sipEnvironment = Consts.ProjectCodename.Live;
        private boolean debugEnabled = false;
        /**
         * -1 means the version has not been loaded yet. getApiMimeType fills it from "papiv" on
         * its first call.
         */
        private int apiVersion = -1;

        public Consts.ProjectCodename getSipEnvironment() {
            return sipEnvironment;
        }

        public void setApiVersion(int version) {
            apiVersion = version;
            getPreferences().putInt("papiv", apiVersion, SecurePreferences.CommitMode.Apply);
        }


        /**
         * Loads the version lazily, defaulting to 3 when "papiv" is absent. With no override, the
         * result is "application/voice-continuity.ganymede.v3"; after setApiVersion(4) it ends in
         * "v4".
         */
        public String getApiMimeType() {
            String result = "";
            if (apiVersion == -1) {
                apiVersion = getPreferences().getInt2("papiv", 3);
            }

            result = String.format("application/voice-continuity.ganymede.v%s", apiVersion);

            return  result;
        }


        public void setSipEnvironment(Consts.ProjectCodename sipEnvironment) {
            this.sipEnvironment = sipEnvironment;
        }

        public boolean isOpusEnabled() {
            return getPreferences().getBoolean2("uopcod", true);
        }

        public void setOpusEnabled(boolean opusEnabled) {
            getPreferences().putBoolean("uopcod", opusEnabled, SecurePreferences.CommitMode.Apply);
        }

        public boolean isTestModeEnabled() {
            return getPreferences().getBoolean2("tstm", false);
        }

        public void setTestModeEnabled(boolean testModeEnabled) {
            getPreferences().putBoolean("tstm", testModeEnabled, SecurePreferences.CommitMode.Apply);
        }

        /**
         * Puts the server environment, SIP codename and API version back to their defaults.
         */
        public void clearOverrides() {
            // Writes Live to the "env" preference. The in-memory environment field is not changed.
            setEnvironment(Consts.ServerEnvironment.Live);
            setSipEnvironment(Consts.ProjectCodename.Live);
            getPreferences().remove2("papiv");
            // Resetting to -1 after removing "papiv" makes the next getApiMimeType reload the
            // version, which then falls back to 3.
            apiVersion = -1;
        }

        /**
         * Every setter writes its preference at once, so nothing is left to write here.
         */
        public void save() {
        }

        /**
         * VoIP is on unless pref "voipen" holds false.
         */
        public boolean isVoipEnabled() {
            return getPreferences().getBoolean2("voipen", true);
        }

        /**
         * Debug mode always counts as tracking. Otherwise "tde" holds an expiry time, and tracking
         * is active while that time is in the future. An empty value, or one that fails to parse,
         * leaves it false.
         */
        public boolean isTrackingActive() {
            boolean trackingActive = isDebugEnabled();
            if (!trackingActive) {
                String trackStartTime = getPreferences().getString2("tde", "");
                if (!trackStartTime.isEmpty()) {
                    // This must stay the same pattern that setTrackingExpiry writes with. If the
                    // two differ, parsing fails and tracking reads as inactive.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm");

                    try {
                        Date expiryTime=sdf.parse(trackStartTime);
                        if (expiryTime.after(Calendar.getInstance().getTime())) {
                            trackingActive = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }

            return trackingActive;
        }

        /**
         * With debug mode on, isTrackingActive is true, so toggling clears "tde". Tracking still
         * reports active because of debug mode.
         */
        public void toggleTracking(){
            setTrackingExpiry(!isTrackingActive());
        }


        /**
         * Enabling stores now plus 12 hours, for example 09:00 becomes an expiry at 21:00.
         * Disabling stores "", which isTrackingActive treats as no expiry.
         */
        public void setTrackingExpiry(boolean enableTracking) {
            if (!enableTracking) {
                getPreferences().putString2("tde", "", SecurePreferences.CommitMode.Apply);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, 12);
                getPreferences().putString2("tde", sdf.format(cal.getTime()), SecurePreferences.CommitMode.Apply);
            }
        }

        /**
         * In-memory timestamps filled by traceStep only in debug mode. They are never cleared, so
         * each logTimings call uses the latest stamp of each kind.
         */
        private Date pushReceivedTime = null;
        private Date signinTriggeredTime = null;
        private Date signinFinishedTime = null;
        private Date callReceivedTime = null;
        private Date pushProcessedTime = null;

        /**
         * Shows two long toasts, the current overrides first and then the Opus flag and API
         * version. The "Log Message Enabled" line is true when either debug mode or timed tracking
         * is on.
         */
        public void showDebugInfo() {
            Toast.makeText(
                    WorldPhone.getInstance(),
                    "Use Secure: "+secureMode+"\n "
                            + "Environment in Use: "+environment.name()+"\n "
                            + "Debug Mode: "+debugEnabled+"\n "
                            + "Sip Environment: "+sipEnvironment.name()+"\n "
                            + "Force Stripe: "+forceStripe+"\n "
                            + "OS Type: "+platform.name()+"\n "
                            + "Log Message Enabled: " +(isDebugEnabled() ? isDebugEnabled() : isTrackingActive())

                    ,Toast.LENGTH_LONG).show();

            Toast.makeText(
                    WorldPhone.getInstance(),
                      "Opus: "+isOpusEnabled()+"\n "
                                       + "Api Version: "+apiVersion

                    ,Toast.LENGTH_LONG).show();

        }

        /**
         * Stamps the given sign-in stage only when debug mode is on. SigninFinished and
         * CallRecieved also call logTimings, which prints only once both of those stamps exist.
         */
        public void traceStep(Consts.SigninEvent signinStep) {
            if (isDebugEnabled()) {
                log("Trace Step: " + signinStep.name());


                switch (signinStep) {
                    case PushReceived: {
                        pushReceivedTime = Calendar.getInstance().getTime();
                        break;
                    }

                    case SigninTriggered: {
                        signinTriggeredTime = Calendar.getInstance().getTime();
                        break;
                    }
                    case SigninFinished: {
                        signinFinishedTime = Calendar.getInstance().getTime();
                        logTimings();
                        break;
                    }
                    case PushProcessed: {
                        pushProcessedTime = Calendar.getInstance().getTime();
                        break;
                    }
                    case CallRecieved: {
                        callReceivedTime = Calendar.getInstance().getTime();
                        logTimings();
                        break;
                    }
                }

            }
        }

        /**
         * Prints a timing line once both a finished sign-in and a received call are stamped. The
         * push-to-call duration is in whole seconds because of integer division, so 4500 ms gives
         * 4. It is -1 when no push was stamped.
         */
        private void logTimings() {
            if (callReceivedTime != null && signinFinishedTime != null) {
                long pushOverhead = -1;


                if (this.pushReceivedTime != null) {
                    pushOverhead = (callReceivedTime.getTime() - pushReceivedTime.getTime()) / 1000;
                }

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyy hh:mm:ss");
                String logEntry = "Push Received: " + (pushReceivedTime == null ? "" : formatter.format(pushReceivedTime)) +
                        ", Push Processed: " + (pushProcessedTime == null ? "" : formatter.format(pushProcessedTime)) +
                        ", Signin Triggered: " + formatter.format(signinTriggeredTime) +
                        ", Signin Finished: " + formatter.format(signinFinishedTime) +
                        ", Call Received: " + formatter.format(callReceivedTime) +
                        ", Duration: " + pushOverhead;
                log(logEntry);
            }
        }

        public void clearTestCall() {
            this.testCall = null;
        }

        public void setForceStripe(boolean forceStripe) {
            this.forceStripe = forceStripe;
        }

        /**
         * Any message type other than "B-PARTY-TEST" produces an A-party test. The number comes
         * from the push header.
         */
        public void setTestCall(String messageType, String number) {
            Consts.TestLeg callType = Consts.TestLeg.APartyTest;

            if (messageType.equals("B-PARTY-TEST")) {
                callType = Consts.TestLeg.BPartyTest;
            }

            testCall = new PhoneTest(callType, number);
        }

        public boolean isSecureMode() {
            return secureMode;
        }

        /**
         * Returns "android" unless platform holds the other OsType value, which maps to the second
         * literal.
         */
        public String getOsTypeName() {
            String result = "android";
            switch (platform) {
                case Crapple:
                    result = "iphone";
                    break;
            }
            return result;
        }

        /**
         * Flips platform between the two OsType values. The change is kept only in memory.
         */
        public void toggleOsType() {
            switch (platform) {
                case Crapple:
                    platform = OsType.Android;
                    break;
                case Android:
                    platform = OsType.Crapple;
                    break;
            }
        }

        public PhoneTest getTestCall() {
            return testCall;
        }

        public void setSecureMode(boolean secureMode) {
            this.secureMode = secureMode;
        }

        /**
         * Writes both the field and "prdbgm". isDebugEnabled rereads the preference on every call
         * and overwrites the field.
         */
        public void setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            getPreferences().putBoolean("prdbgm", debugEnabled, SecurePreferences.CommitMode.Apply);
        }

        public boolean hasTestCall() {
            boolean result = false;

            if (testCall != null) {
                result = true;
            }
            return result;
        }

        /**
         * Changes only the "env" preference, which getEnvironment reads. The environment field
         * shown by showDebugInfo is left as it was.
         */
        public void setEnvironment(Consts.ServerEnvironment environment) {
            WorldPhone.this.getPreferences().putString2("env", environment.name(), SecurePreferences.CommitMode.Apply);
        }

        public Consts.ServerEnvironment getEnvironment() {
            // Defaults to Live when unset. valueOf throws IllegalArgumentException if the stored
            // name is not a ServerEnvironment constant.
            return Consts.ServerEnvironment.valueOf(getPreferences().getString2("env", Consts.ServerEnvironment.Live.name()));
        }

        /**
         * Rereads "prdbgm", defaulting to false, on each call. If reading throws, the last value
         * held in the field is returned.
         */
        public boolean isDebugEnabled() {
            boolean result = false;
            try {
                this.debugEnabled = getPreferences() != null && getPreferences().getBoolean2("prdbgm", false);
            } catch (Exception e) {

            }

            result = this.debugEnabled ? this.debugEnabled : result;
            return result;
        }

        public boolean isForceStripe() {
            return forceStripe;
        }

        /**
         * Prints only in debug mode, and null or empty messages are dropped.
         */
        public void log(String message) {
            if (isDebugEnabled() && message != null && !message.isEmpty()) {
                System.out.println(message);
            }
        }

        /**
         * Logs the message, then prints the stack trace only in debug mode and only for a non-null
         * exception.
         */
        public void logError(String message, Exception e) {
            log(message);
            if (isDebugEnabled()) {
                if(e!=null) e.printStackTrace();
            }
        }


    }

    public DiagnosticTracer getDiagnostics() {
        if (diagnostics == null) {
            diagnostics = new DiagnosticTracer();
        }
        return diagnostics;
    }

    public void setPendingTarget(String pendingTarget) {
        this.pendingTarget = pendingTarget;
    }

    /**
     * Read once and cached. Without a stored value it falls back to "AU", and later preference
     * writes are not seen until the process restarts.
     */
    public String getCountryCode() {
        if (countryCode == null) {
            countryCode = getPreferences().getString2(getResources().getString(R.string.pref_country_code_key), null);
            if (countryCode == null) {
                countryCode = "AU";
            }
        }

        return countryCode;
    }

    public String getLandingUrl() {
        return getPreferences().getString2("landingUrl",null);
    }

    /**
     * Same path as handlePushMessage, but without the action that turns off marketing messages.
     */
    public void showNotification(String incomingMessage, String header) {
        handlePushMessage(incomingMessage, header, false);
    }
    /**
     * Dispatches on the exact message text in a fixed order. Voicemail, number, test and refresh
     * commands are handled and show no general notification. The header check for "SERVERREFRESH"
     * applies only when the text matched none of the commands before it, and any other message is
     * saved and shown.
     */
    public void handlePushMessage(final String incomingMessage, String header, boolean allowTurnOffMarketing) {
        boolean doNotify = true;
        if (incomingMessage.equals("New Voicemail")) {
            // One GetVoicemail request per configured account. Each callback may post or replace
            // notification id 1.
            for (Map.Entry<Consts.AccountType, SipAccount> entry: WorldPhone.getInstance().getAccounts().entrySet()) {
                new GetVoicemail(entry.getValue(), (status, response) -> showVoicemailNotification(incomingMessage, status, response));
            }
            doNotify = false;
        } else if (incomingMessage.equals("ADD-DID")) {
            // Appends the header to a "|"-separated list. Empty plus "b" gives "b", "a" plus "b"
            // gives "a|b", and "a|" plus "b" also gives "a|b". Duplicates are kept.
            String currentTokens = getPreferences().getString2("crn_dds", "");
            if (currentTokens.isEmpty()) {
                currentTokens = header;
            } else {
                if (!currentTokens.endsWith("|")) {
                    currentTokens=currentTokens+"|";
                }
                currentTokens=currentTokens+header;
            }
            getPreferences().putString2("crn_dds", currentTokens, SecurePreferences.CommitMode.Apply);
            getNumberManager().refresh(null);
            doNotify = false;
        } else if (incomingMessage.equals("CLEAR-DID")) {
            getPreferences().putString2("crn_dds", "", SecurePreferences.CommitMode.Apply);
            getNumberManager().refresh(null);
            doNotify = false;
        } else if (incomingMessage.equals("A-PARTY-TEST") || incomingMessage.equals("B-PARTY-TEST")) {
            // The header is used as the test number. Tracking is then enabled for 12 hours so the
            // test run is logged.
            getDiagnostics().setTestCall(incomingMessage, header);
            getDiagnostics().setTrackingExpiry(true);
            doNotify= false;
        } else if (header.contains("SERVERREFRESH")) {
            getInstance().getDiagnostics().traceStep(Consts.SigninEvent.PushProcessed);
            // If the service is not up, starting it is the only action. If it is up, the
            // connection is reconfigured and the incoming-call screen is shown, and a missing
            // activity is ignored.
            if (!LinphoneService.isReady()) {

                startService(new Intent().setAction(android.content.Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            } else {
                GanymedeManager.getInstance().connectAndReconfigure(true);
                try {
                    LinphoneActivity.getInstance().showIncomingCall();
                } catch (Exception e) {
                }
            }
            doNotify = false;

        } else {
            // Only messages that match none of the branches above are stored, and only they reach
            // the notification below.
            MessageRecord recentMsg = new MessageRecord(incomingMessage, header);
            recentMsg.save();
        }

        if (doNotify) {

            Intent launchIntent = new Intent(this, LinphoneActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                     0,
                    launchIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Codes 12 and 13 keep the "showMessages" and "disableMarketingSpam" PendingIntents
            // apart from each other and from the content intent with code 0.
            int index = 12;
            Intent intent = new Intent(this, LinphoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("showMessages", true);
            PendingIntent pending = PendingIntent.getActivity(this, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            int allowDisableAction = 13;
            Intent disableMarketingIntent = new Intent(this, LinphoneActivity.class);
            disableMarketingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            disableMarketingIntent.putExtra("disableMarketingSpam", true);
            PendingIntent disableMarketingPending = PendingIntent.getActivity(this, allowDisableAction, disableMarketingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(WorldPhone.getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(incomingMessage)
                    .setContentText(header)
                    .addAction(getNotificationIcon(), getString(R.string.message_notification_action_name), pending)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(header)))
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(this, com.mikepenz.materialize.R.color.primary))
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);
            // The opt-out action is added only when the caller allows it. showNotification never
            // does.
            if (allowTurnOffMarketing) {
                builder.addAction(getNotificationIcon(), getString(R.string.message_notification_action_disable_spam), disableMarketingPending);
            }

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
        }
    }

    /**
     * Returns the instance stored by onCreate. Before that, it creates and keeps a plain instance
     * built with new.
     */
    public static WorldPhone getInstance() {
        if (instance == null ) {
            instance = new WorldPhone();
        }
        return instance;
    }
    private int retryDelay = 0;

    /**
     * Grows by 2000 on every call with no upper limit: 2000, then 4000, then 6000. Only
     * resetDialingPreferences sets it back to zero.
     */
    public int incrementRetryDelay() {
        retryDelay += 2000;
        return retryDelay;
    }

    public void addCallback(String key, Callback callback) {
        callbacks.put(key, callback);
    }

    /**
     * Created on first use and reused afterwards.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        return requestQueue;
    }

    /**
     * Switches only when the type differs from the current one. Use applyAccountSwitch with force
     * to reconfigure the same type.
     */
    public synchronized  void switchAccount(Consts.AccountType type) {

        applyAccountSwitch(type, false);
    }
    /**
     * The reconfiguration runs on a new thread, so the caller does not wait for the reconnect.
     * Handler() binds to the calling thread's Looper, so the caller must have one, such as the
     * main thread. The account icon update is posted after 300 ms even when no switch happens.
     */
    public synchronized void applyAccountSwitch(Consts.AccountType type, boolean force) {
        Consts.AccountType previousAccountType = getActiveAccount().getAccountType();
        if (previousAccountType != type || force) {
            new Thread(() -> reconfigureAccount(type, previousAccountType)).start();
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinphoneActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        LinphoneActivity.getInstance().updateAccountIcon();
                    }
                });
            }
        }, 300);

    }

    /**
     * Called from onCreate. Until it runs, getAccountModel, getNumberManager and getProductCatalog
     * return null, and isRingerSilent has no AudioManager.
     */
    public void initServices() {
        this.accountModel = new com.talradex.model.CreditManager(this, getPreferences());
        this.numberManager = new NumberManager(this);

        this.productCatalog = new BillingManager();
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return "YOUR_PLAY_LICENSE_PUBLIC_KEY";
            }
        });
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);



    }

    /**
     * Drops cached configuration for every configured account except the active one. The active
     * account's configuration is left as it is.
     */
    public void unregisterInactiveAccounts() {
        for (Map.Entry<Consts.AccountType, SipAccount> entry : WorldPhone.getInstance().getAccounts().entrySet()) {
            if (entry.getValue().isConfigured() && !entry.getValue().getAccountType().equals(getInstance().getActiveAccount().getAccountType())) {
                entry.getValue().clearCachedConfig();
            }
        }
    }

    public  void setRegistering(boolean value) {
        inRegistration = value;
    }

    public MessageDao createMessageDao() {
        return new MessageDao();
    }

    /**
     * Needs initServices to have built billing and the product catalog. It builds a new inventory
     * request, collects each distinct SKU, starts Checkout, passes both to the catalog and then
     * notifies every registered callback.
     */
    public void loadPurchases() {
        this.inventoryRequest = Inventory.Request.create();
        this.inventoryRequest.loadAllPurchases();
        List<String> skuList = new ArrayList<String>();

        // Products with no Android id are skipped, and repeated ids are added once. For example,
        // products A, A and none, plus rent SKUs B and A, give the list [A, B].
        for (APIModels.Product product : WorldPhone.getInstance().getProductCatalog().products) {
            if (product.androidId != null && !skuList.contains(product.androidId)) {
                skuList.add(product.androidId);
            }
        }

        for (String groupId : WorldPhone.getInstance().getProductCatalog().getRentNumberSkus()) {
            if (!skuList.contains(groupId)) {
                skuList.add(groupId);
            }
        }

        // With an empty list, no SKU details are requested, though purchases are still loaded.
        if (skuList.size() > 0) {
            this.inventoryRequest.loadSkus(ProductTypes.IN_APP, skuList);
        }

        this.checkout = Checkout.forApplication(billing);
        this.checkout.start();
        WorldPhone.getInstance().getProductCatalog().start(checkout, this.inventoryRequest);
        for (Callback item : callbacks.values()) {
            item.onReady();
        }
    }

    /**
     * Returns null for SERVICE_MISSING, for SERVICE_INVALID and for errors the user cannot
     * resolve. When a dialog is built, it also sets inLocalRegion to false and uses request code
     * 1.
     */
    public Dialog getErrorDialog(Activity activity, int status) {
        Dialog errorDialog = null;
        if (status != ConnectionResult.SERVICE_MISSING && status != ConnectionResult.SERVICE_INVALID) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            if (googleAPI.isUserResolvableError(status)) {
                inLocalRegion = false;
                errorDialog = googleAPI.getErrorDialog(activity, status, 1);

            }
        }
        return errorDialog;
    }


    /**
     * Writes false to both the preference and the cache, so isFirstCall stays false from now on.
     */
    public void disableFirstCall() {
        getPreferences().putBoolean("isfc", false, SecurePreferences.CommitMode.Apply);
        firstCall  = false;
    }

    public void setPassword(String password) {
        getPreferences().putString2(getString(R.string.pref_passwd_key), password, SecurePreferences.CommitMode.Apply);
    }

    public String getPassword() {
        return getPreferences().getString2(getString(R.string.pref_passwd_key), null);
    }

    public void setEmailAddress(String email) {
        getPreferences().putString2(getString(R.string.pref_email_address), email, SecurePreferences.CommitMode.Apply);
    }

    /**
     * Defaults to 1 when no rate is stored.
     */
    public float getConversionRate() {
        return getPreferences().getFloat2(getString(R.string.pref_conversion_rate), 1);
    }

    /**
     * Updates the catalog's subscription state before reading it, so the result reflects the
     * latest state the catalog holds.
     */
    public boolean isCatalogLoaded() {
        getProductCatalog().updateSubscriptionState();
        return getProductCatalog().isUltimateActive();
    }

    /**
     * Returns the hash code of the first signing signature as decimal text. Returns "" when the
     * package lookup fails or there are no signatures.
     */
    public String getSignatureHash() {
        String result = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    this.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (android.content.pm.Signature signature : info.signatures) {
                result = ""+getPackageManager().getPackageInfo(
                        this.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures[0].hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }


    public BillingManager getProductCatalog() {
        return productCatalog;
    }

    public Consts.RegistrationState getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(Consts.RegistrationState registrationState) {
        this.registrationState = registrationState;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
        getPreferences().putBoolean("shspno", showNumber, SecurePreferences.CommitMode.Apply);
    }

    public String getPendingTarget() {
        if (pendingTarget == null) {
            pendingTarget = "";
        }
        return pendingTarget;
    }

    /**
     * Returns "USD" whenever isLocalCountry is true. Otherwise the currency is taken from the
     * first three digits of the account's number after "+" is removed: "+673…" gives "673", which
     * gives "BND", and anything else gives "". A value stored under "stc" then replaces that
     * result.
     */
    public String getCountryCurrency() {
        String result = "";
        String mobileNumber = getActiveAccount().getDigestUser();
        if (isLocalCountry()) {
            return "USD";
        } else if (mobileNumber != null && !mobileNumber.isEmpty()) {
            mobileNumber = mobileNumber.replace("+", "");
            // Math.min keeps substring in range for short numbers. "+67" becomes "67", which
            // matches no case and leaves "".
            mobileNumber = mobileNumber.substring(0, Math.min(3, mobileNumber.length()));
            switch (mobileNumber) {
                case "673":
                    result = "BND";
                    break;
            }
        }
        return WorldPhone.getInstance().getPreferences().getString2("stc", result);

    }

    public boolean isRegistering() {
        return inRegistration;
    }

    public int getDefaultVersion() {
        return 0;
    }

    /**
     * Plays the incoming tone once, two seconds after the call, then every two seconds while
     * ringing is true. After restoreRinger clears ringing, the run already queued plays once more
     * and then stops reposting.
     */
    public void startRingtone() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ringPlayer != null )
                        ringPlayer.release();
                    // Any exception while creating or starting the player is printed. The loop
                    // still continues on the next line.
                    ringPlayer = MediaPlayer.create(WorldPhone.getInstance(), R.raw.incoming_gsm);
                    ringPlayer.setLooping(false);
                    ringPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ringing) {
                    handler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

    public boolean isPushEnabled() {
        return false;
    }

    public boolean isVoicemailDataGuard() {
        return getPreferences().getBoolean2("vmdg", true);
    }

    public void setVoicemailDataGuard(boolean enableDataGuard) {
        getPreferences().putBoolean("vmdg", enableDataGuard, SecurePreferences.CommitMode.Apply);
    }

    /**
     * Queries Play Services twice. It sets inLocalRegion to true when the status is not SUCCESS,
     * and returns true only when the status is SUCCESS.
     */
    public boolean checkNetworkCountry() {
        inLocalRegion =  getPlayServicesStatus()!= ConnectionResult.SUCCESS;
        return getPlayServicesStatus()==ConnectionResult.SUCCESS;
    }



    public int getPlayServicesStatus() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    }

    /**
     * With Play Services available, a network country in Consts.countryCodes gives true; any other
     * country falls back to the two-hour location check. Without Play Services, the result is
     * true. An exception keeps whatever checkNetworkCountry last set.
     */
    public boolean isLocalCountry() {

        try {
            if (checkNetworkCountry()) {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (!Consts.countryCodes.contains(tm.getNetworkCountryIso().toUpperCase())) {
                    inLocalRegion = isLocationInCountryList();
                } else {
                    inLocalRegion = true;
                }
            } else {
                //google play is absent or has changed.

                inLocalRegion =true;
            }
        } catch (Exception e) {
        }
        // A forced Stripe flag makes the result true whatever the region checks found.
        return getDiagnostics().isForceStripe() ? getDiagnostics().isForceStripe() : inLocalRegion;
    }

    /**
     * Sends nothing in debug mode. Any exception, including one from analytics, is swallowed so
     * purchase handling goes on.
     */
    public void logPurchase(APIModels.Product product) {
        try {
            if (!WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", product.androidId);
                bundle.putString("item_name", product.name);
                bundle.putDouble("price", product.credit);

                analytics.logEvent(
                        "ecommerce_purchase",
                        bundle);
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * itemId is not added to the bundle. price is added only when credit is below zero, so the 0
     * passed by logEvent adds none. The Firebase event name is the action string.
     */
    public void logAnalyticsEvent(String itemId, String category, String action, double credit) {
        boolean isDebugEnabled = WorldPhone.getInstance().getDiagnostics().isDebugEnabled();
        try {
            if (!WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                Bundle bundle = new Bundle();

                bundle.putString("category", category);

                bundle.putString("action", action);
                if (credit < 0) {
                    bundle.putDouble("price", credit);
                }

                analytics.logEvent(action, bundle);

            }
        } catch (Exception e) {

        }
    }

    /**
     * Checkout gives prices in micro-units. Dividing by 1,000,000 turns 990000 into 0.99 in the
     * listed currency.
     */
    public void logSkuPurchase(Sku sku) {
        try {
            if (!WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "WP - Android");
                bundle.putString("currency", sku.detailedPrice.currency);
                bundle.putDouble("price", sku.detailedPrice.amount/1000000f);
                analytics.logEvent(
                        "ecommerce_purchase",
                        bundle);
            }
        } catch (Exception e) {

        }
    }

    public void logEvent(String action) {
        WorldPhone.getInstance().logAnalyticsEvent("", "", action, 0f );
    }

    /**
     * Null or empty codes are ignored and leave the earlier value. getCountryCurrency returns this
     * stored value in place of its own result.
     */
    public void storeCountryCode(String iso) {
        if (iso != null && !iso.isEmpty()) {
            WorldPhone.getInstance().getPreferences().putString2("stc", iso, SecurePreferences.CommitMode.Apply);
        }
    }

    /**
     * From Android N onward, the first entry of the locale list is used, and older versions use
     * the single locale field. The country can be "" when the locale has none.
     */
    public String getLocaleCountry() {
       String result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                 getResources().getConfiguration().getLocales().get(0) :
                      getResources().getConfiguration().locale)
                 .getCountry();
       return result;
    }

    /**
     * Vibrate mode also counts as silent here, because only normal mode returns false.
     */
    public boolean isRingerSilent() {
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Goes through getActiveAccount, so the client belongs to whichever SipAccount that call
     * returns.
     */
    public NorwoodClient getNorwoodClient() {
        return getInstance().getActiveAccount().getClient();
    }

    public LogEntry getActiveCall() {
        return activeCall;
    }

    /**
     * Stores the call, then refreshes the login message when an activity exists. Any exception
     * from the UI is swallowed.
     */
    public void setActiveCall(LogEntry activeCall) {
        this.activeCall = activeCall;
        try {
            if (LinphoneActivity.getInstance() != null) {
                LinphoneActivity.getInstance().refreshLoginMessageOnUi();
            }
        } catch (Exception e) {

        }
    }

    LogEntry activeCall = null;

    /**
     * Stored encrypted under the key that getGcmToken decrypts with the same flag.
     */
    public void setGcmToken(String token) {
        WorldPhone.getInstance().getPreferences().putStringEncrypted("gcm_token", token, SecurePreferences.CommitMode.Apply, true);
    }

    /**
     * Starts the app's own ringtone loop, then saves the current ringer mode and ring volume for
     * restoreRinger. Only a phone in normal mode has its ring stream lowered and is switched to
     * silent. In vibrate or silent mode nothing changes except the saved values.
     */
    public void silenceRinger() {
        if (!silenced) {
            ringing = true;
            silenced = true;
            startRingtone();
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                previousRingerMode = audioManager.getRingerMode();
                previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, -100, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                    }
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * MultiDex.install must run after super.attachBaseContext and before onCreate, so classes in
     * secondary dex files can load on older Android versions.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Initialises Firebase, publishes the instance, builds the services, logs app-open outside
     * debug mode, loads the caller-ID setting, may ask for battery-optimisation exemption and
     * installs the crash handlers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Set before the getInstance() calls that follow. If it were set later, getInstance would
        // build a separate object without these services.
        instance = this;
        initServices();
            if (!WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                // analytics is assigned only here, and only when debug mode is off at startup.
                analytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();

                analytics.logEvent(
                        FirebaseAnalytics.Event.APP_OPEN ,
                        bundle);
            }



        statusManager = new StatusManager();

        // Read back from the key that setShowNumber writes, defaulting to true.
        showNumber = getPreferences().getBoolean2("shspno", true);
        try {
            // On API 23 and newer, when notifications are disabled and the app is not exempt from
            // battery optimisation, the system exemption screen is opened. FLAG_ACTIVITY_NEW_TASK
            // is needed to start an activity from an Application context. Failures are logged
            // through diagnostics.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        String packageName = this.getPackageName();
                        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    this.startActivity(intent);
                }



            }
        } catch (Exception e) {
            getInstance().getDiagnostics().logError(e.getMessage(), e);
        }

        boolean developerMode = getDiagnostics().isDebugEnabled();
        // In debug mode the platform's default crash handling stays in place. Otherwise this
        // handler runs first and then forwards to it, which ends the process.
        if (!developerMode) {
            // Captured before replacement so the new handler can forward to it.
            final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                onUncaughtException(thread, e);
                if (platformHandler != null) platformHandler.uncaughtException(thread, e);
            });
        }
        // The crash reporter is registered on Lollipop and newer whether or not debug mode is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CrashReporter reporter = new CrashReporter();
            reporter.register(this);
        }
    }

    /**
     * Notified by loadPurchases once Checkout has started. Callbacks are not removed after being
     * called, so each later loadPurchases notifies them again.
     */
    public interface Callback {
        void onReady();
    }
}

/*
 * Tracks plan minutes, bonus minutes, extra minutes and a money balance, and turns them into
 * status text, text colors and a top-up or dial dialog. Minute values live in SecurePreferences
 * with int copies in fields: the constructor migrates older float entries before reading them, and
 * fetchPurchases later overwrites them from the server through setMinutes, setBonusMinutes and
 * setWorldCredit. levelFor grades the current amounts into a CreditLevel, which picks both the
 * status string and the color in updateCreditView. A bundled calling_rates.db asset is copied into
 * the app's databases folder on first use and searched by longest number prefix to price a call.
 */
package com.talradex.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.TintContextWrapper;
import androidx.core.content.ContextCompat;

import com.talradex.LinphoneManager;
import com.talradex.Tariff;
import com.talradex.WorldPhone;
import com.talradex.activities.AccountActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.client.NorwoodClient;
import com.talradex.helpers.Consts;
import com.talradex.helpers.MapSerializer;
import com.talradex.helpers.SecurePreferences;
import com.talradex.helpers.ShareHelper;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class CreditManager {

    /**
     * Grades returned by levelFor; UNLIMITED needs isUltimate() to be true, which the shown
     * isUltimate does not return.
     */
    private enum CreditLevel {
        VERY_LOW,
        LOW,
        SOME,
        UNLIMITED
    }

    /**
     * Persistent home of every credit value, share timestamp and renewal time; the int fields
     * below are in-memory copies written alongside it by saveMinutes.
     */
    private SecurePreferences prefs;
    /**
     * Legacy keys hold float values and are read only by migrateLegacyCredit, which deletes them
     * afterwards.
     */
    private static final String LEGACY_CREDIT_KEY = "wallpaper_idx1";
    private static final String LEGACY_BONUS_CREDIT_KEY = "wallpaper_idx2";
    /**
     * The v2 keys hold ints, each being the value passed to saveMinutes times 60, rounded.
     */
    private static final String CREDIT_KEY = "wallpaper_idx1_v2";
    private static final String BONUS_CREDIT_KEY = "wallpaper_idx2_v2";
    private static final String EXTRA_MINUTES_KEY = "wallpaper_idx3_v2";
    private static final String ULTIMATE_LAST_UPDATE = "ultimate_update_time";
    // Average Gregorian month (30.436875 days) in milliseconds.
    private static final long MONTH_MILLIS = 2629746000L;
    /**
     * Same units as CREDIT_KEY, so setMinutes(2.5f) leaves 150 here.
     */
    private int minutes;
    private int bonusMinutes;
    /**
     * Stored and exposed separately; getTotalMinutes does not include it.
     */
    private int extraMinutes;
    private File tokenFile;
    /**
     * Purchase tokens keyed by order string; replaced in the constructor by whatever MapSerializer
     * reads from tokenFile.
     */
    private Map<String, TokenEntry> tokens;
    public final int maxMinutes = 1500;

    /**
     * Guards replacing the token map and rewriting tokenFile, so two writers do not interleave
     * file writes.
     */
    private final Object lock = new Object();

    // Keep internal credit/bonus state in integer minutes. UI/API callers can still
    // exchange floats (for example minutes + seconds/60) while persistence stays static.

    public static class TokenEntry implements Serializable {
        /**
         * Written to tokenFile with the rest of the map by MapSerializer; amount holds the
         * duration given to storeToken, widened to double.
         */
        double amount;
        String key;

        public TokenEntry(double amount, String key) {
            this.amount = amount;
            this.key = key;
        }
    }

    /**
     * Migration must run before the three getInt2 reads, otherwise migrated values written to the
     * v2 keys would not be picked up and the fields would start at 0.
     */
    public CreditManager(Context c, SecurePreferences prefs) {
        this.prefs = prefs;
        tokens = new HashMap<String, TokenEntry>();
        migrateLegacyCredit();
        minutes = this.prefs.getInt2(CREDIT_KEY, 0);
        bonusMinutes = this.prefs.getInt2(BONUS_CREDIT_KEY, 0);
        extraMinutes = this.prefs.getInt2(EXTRA_MINUTES_KEY, 0);
        // getDir creates the private directory if needed, so the token file path is always inside
        // the app's own storage.
        File dir = c.getDir("data", Context.MODE_PRIVATE);
        tokenFile = new File(dir, "wallpaper-tokens");
        synchronized (lock) {
            Map<String, TokenEntry> toks = MapSerializer.readMap(tokenFile);
            // A null result from readMap falls back to an empty map so later get and put calls
            // never meet null.
            if (toks == null) {
                toks = new HashMap<String, TokenEntry>();
            }
            tokens = toks;
        }

    }

    /**
     * Lazily copies the bundled asset and opens it; if copying throws, ratesDb stays null and the
     * next call tries the copy again.
     */
    public SQLiteDatabase getRatesDatabase() {
        if (ratesDb == null) {
            try {
                copyRatesDatabase();
                openRates();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ratesDb;
    }

    /**
     * With an ultimate-only catalog only the ultimate flag counts; otherwise any positive total of
     * plan plus bonus minutes does, while world credit is ignored.
     */
    public boolean hasPlanCredit() {
        if (WorldPhone.getInstance().getProductCatalog().isUltimateOnly()) {
            return isUltimate();
        }

        return getTotalMinutes() > 0;
    }

    public boolean hasAnyCredit() {
        if (WorldPhone.getInstance().getProductCatalog().isUltimateOnly()) {
            return isUltimate();
        }

        // Unlike hasPlanCredit, a positive money balance alone is enough here.
        return getTotalMinutes() > 0 || worldCredit > 0;
    }

    public boolean isCreditReady() {
        // synced starts as true, so before any fetch this depends on hasPlanCredit alone.
        return synced && hasPlanCredit();
    }

    @SuppressLint("StringFormatInvalid")
    public String getStatusText() {
        int minutes = getTotalMinutes();
        int hours = minutes / 60;

        // Business accounts always get the fixed business text, whatever the balances.
        if(WorldPhone.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Business) {
            return WorldPhone.getInstance().getString(R.string.business_credit_active);

        }
        
        // Minute wording is used only when synced and plan credit exist; otherwise the money
        // balance is shown, which may be an empty string.
        return isCreditReady() ? formatMinutesStatus() : formatWorldCreditStatus();
    }

    @SuppressLint("StringFormatInvalid")
    public String formatMinutesStatus() {
        int minutes = getTotalMinutes();
        int hours = minutes / 60;
        // Splits the stored total into hours and remainder: a total of 150 gives hours 2 and mins
        // 30.
        int mins = minutes - hours * 60;
        if (isCreditReady()) {
            // VERY_LOW passes the raw total to its format string, the other levels pass hours and
            // remaining minutes.
            switch (levelFor(minutes)) {
                case UNLIMITED:
                    return WorldPhone.getInstance().getString(R.string.status_ultimate_plan);
                case VERY_LOW:
                    return String.format(WorldPhone.getInstance().getString(R.string.status_very_low_credit), minutes);
                case LOW:
                    return String.format(WorldPhone.getInstance().getString(R.string.status_low_credit), hours, mins);
                default:
                    return String.format(WorldPhone.getInstance().getString(R.string.status_credits_remaining), hours, mins);
            }
        }
        return "";
    }

    @SuppressLint("StringFormatInvalid")
    public String formatMinutesRemaining() {
        int minutes = getTotalMinutes();
        int hours = minutes / 60;
        int mins = minutes - hours * 60;
        // Gated on hasPlanCredit, not isCreditReady, so it ignores the synced flag.
        if (hasPlanCredit()) {

            // LOW and the default case share one format string; only VERY_LOW uses the
            // single-number string.
            switch (levelFor(minutes)) {

                case UNLIMITED:
                    return WorldPhone.getInstance().getString(R.string.status_ultimate_plan);
                case VERY_LOW:
                    return String.format(WorldPhone.getInstance().getString(R.string.world_minutes_seconds_string), minutes);
                case LOW:
                    return String.format(WorldPhone.getInstance().getString(R.string.world_minutes_string), hours, mins);
                default:
                    return String.format(WorldPhone.getInstance().getString(R.string.world_minutes_string), hours, mins);
            }
        }
        return "";
    }

    @SuppressLint("StringFormatInvalid")
    public String formatWorldCredit() {
        int minutes = getTotalMinutes();
        int hours = minutes / 60;

        String fundsAvailable="0";

        // With no currency code configured the method returns an empty string instead of the
        // initial "0".
        if (!WorldPhone.getInstance().getCountryCurrency().isEmpty()) {

            // Currency.getInstance throws IllegalArgumentException for an unknown code, and unlike
            // formatWorldCreditStatus this method does not catch it.
            Currency currency = Currency.getInstance(WorldPhone.getInstance().getCountryCurrency());
            NumberFormat format = NumberFormat.getCurrencyInstance();
            //Setting the max fraction digits = to the number of digits after the decimal sign.
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            format.setCurrency(currency);

            // The truncated balance is passed as the minutes argument, so for small balances only
            // the worldCredit checks inside levelFor decide: 2.5 gives SOME, 1.8 gives VERY_LOW.
            switch (levelFor((int) worldCredit)) {
                case VERY_LOW:
                    fundsAvailable = format.format(worldCredit);
                    return String.format(WorldPhone.getInstance().getString(R.string.world_credit_string), fundsAvailable);
                case LOW:
                    fundsAvailable = format.format(worldCredit);
                    return String.format(WorldPhone.getInstance().getString(R.string.world_credit_string), fundsAvailable);
                case SOME:
                    fundsAvailable = format.format(worldCredit);
                    return String.format(WorldPhone.getInstance().getString(R.string.world_credit_string), fundsAvailable);
                case UNLIMITED:
                    return WorldPhone.getInstance().getString(R.string.status_ultimate_plan);
            }
        }
        return "";
    }

    @SuppressLint("StringFormatInvalid")
    public String formatWorldCreditStatus() {
        int minutes = getTotalMinutes();
        int hours = minutes / 60;

        String fundsAvailable = "";

        // Any failure, such as a bad currency code, falls through to the empty-string return.
        try {
            if (!WorldPhone.getInstance().getCountryCurrency().isEmpty()) {

                Currency currency = Currency.getInstance(WorldPhone.getInstance().getCountryCurrency());
                NumberFormat format = NumberFormat.getCurrencyInstance();
                //Setting the max fraction digits = to the number of digits after the decimal sign.
                format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
                format.setCurrency(currency);

                switch (levelFor((int) worldCredit)) {
                    case VERY_LOW:
                        fundsAvailable = format.format(worldCredit);
                        return String.format(WorldPhone.getInstance().getString(R.string.status_very_low_world_credit), fundsAvailable);
                    case LOW:
                        fundsAvailable = format.format(worldCredit);
                        return String.format(WorldPhone.getInstance().getString(R.string.status_low_world_credit), fundsAvailable);
                    case SOME:
                        fundsAvailable = format.format(worldCredit);
                        return String.format(WorldPhone.getInstance().getString(R.string.status_world_credits_remaining), fundsAvailable);
                    case UNLIMITED:
                        return WorldPhone.getInstance().getString(R.string.status_ultimate_plan);
                }
            }
        }
        catch(Exception e) {

        }

        return "";
    }

    /**
     * The minutes argument and the worldCredit field are both consulted, so the money balance can
     * lift or drop a minute-based grade.
     */
    private CreditLevel levelFor(int minutes) {

        boolean unlimited = WorldPhone.getInstance().isCatalogLoaded() && isUltimate();

        if (unlimited) {
            return CreditLevel.UNLIMITED;
        }
        // Example: minutes 90 with worldCredit 1.5 is not SOME (90 is at most 120, 1.5 at most 2),
        // and LOW is also ruled out because worldCredit exceeds 1, so the result is VERY_LOW.
        if (minutes > 120 || worldCredit > 2) {

            return CreditLevel.SOME;
        }
        else if (minutes > 60 && !(worldCredit > 1)) {
            return CreditLevel.LOW;
        }
        else {
            return CreditLevel.VERY_LOW;
        }
    }

    /**
     * Positive-button handler: opens AccountActivity, then closes the dialog.
     */
    private static void openAccountPage(Context ctx, DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(ctx, AccountActivity.class);
        ctx.startActivity(intent);
        dialogInterface.dismiss();
    }

    /**
     * Neutral-button handler: builds a tel: URI from the normalized number and opens the dialer
     * without placing the call.
     */
    private void dialNumber(String number, Context ctx, DialogInterface dialogInterface, int i) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        String str = "tel:" + WorldPhone.getInstance().getStatusManager().normalizeNumber(number);

        callIntent.setData(Uri.parse(str));
        // When this app is the preferred dialer, a plain ACTION_DIAL would resolve straight back
        // to it, so a chooser lets the user pick another dialer.
        if (isDialerDefault()) {
            ctx.startActivity(Intent.createChooser(callIntent, ctx.getString(R.string.place_call_chooser)));
        } else {
            ctx.startActivity(callIntent);
        }
        dialogInterface.dismiss();
    }

    public boolean isUltimate() {

        return false;

    }

    /**
     * Returns true when any preferred activity registered for the built filter belongs to this
     * app's package.
     */
    public boolean isDialerDefault()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.ACTION_DIAL);

        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        final String myPackageName = WorldPhone.getInstance().getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        final PackageManager packageManager = WorldPhone.getInstance().getPackageManager();
        // A null package name asks for preferred activities of every package; matches are written
        // into the activities list.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName()))
            {
                return true;
            }

        }

        return false;
    }

    public boolean canShareAgain(ShareHelper.ShareNetwork network) {
        // With no stored timestamp the value is 0, so a network never shared on always passes.
        long lastShare = prefs.getLong2(shareKey(network), 0L);
        // At least 90 days (in seconds) since the last share on this network.
        return System.currentTimeMillis() / 1000L - lastShare > 7776000L;
    }

    public void showCreditAlert(Context ctx)
    {
        showCreditAlertDialog(ctx, "");
    }
    /**
     * Builds a cancelable credit alert whose buttons depend on account type and on whether a
     * number is being dialed.
     */
    public void showCreditAlertDialog(final Context ctx, final String outgoingNumber) {

        SpannableString title=  new SpannableString(ctx.getString(R.string.credit_alert_title));
        // The span forces black text over the whole title; the message gets the same treatment
        // below.
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString message = new SpannableString(ctx.getString(R.string.credit_alert_msg));
        message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .create();

        // Only personal accounts get the top-up button.
        if(WorldPhone.getInstance().getActiveAccount().getAccountType().equals(Consts.AccountType.Personal))
        {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    ctx.getString(R.string.credit_alert_top_up), (dialogInterface, i) -> openAccountPage(ctx, dialogInterface, i));
        }

        // A null or empty number leaves the dialog without a dial button.
        if (outgoingNumber != null && !outgoingNumber.isEmpty()) {

            //Label the dial button with the network operator's name when available
            String preferredDialer = ctx.getString(R.string.button_dialer);

            try {
                TelephonyManager telephonyManager = (TelephonyManager) LinphoneManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null && !telephonyManager.getNetworkOperatorName().isEmpty()) {
                    // Spaces become line separators, so a two-word operator name is shown on two
                    // lines of the button; any failure keeps the default label.
                    preferredDialer = telephonyManager.getNetworkOperatorName().replace(" ", System.getProperty("line.separator"));
                }
            } catch (Exception e) {
                //swallow any exception
            }

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, preferredDialer, (dialogInterface, i) -> dialNumber(outgoingNumber, ctx, dialogInterface, i));
        }


        alertDialog.show();
    }


    /**
     * Rounds the float times 60 to an int, persists it and returns it so the caller's field
     * matches storage: 2.5 gives 150, 0.01 gives 1.
     */
    private int saveMinutes(String key, float value) {
        int minutes = Math.round(value * 60f);
        prefs.putInt(key, minutes, SecurePreferences.CommitMode.Apply);
        return minutes;
    }

    /**
     * Networks other than Twitter and Facebook share one key, so they share one 90-day window.
     */
    private String shareKey(ShareHelper.ShareNetwork network) {
        switch (network) {
            case TWITTER:
                return "twlshare";
            case FACEBOOK:
                return "fblshare";
            default:
                return "lilshare";
        }
    }

    private void migrateLegacyCredit() {
        // -1 marks a missing legacy entry; real values are never negative, so both being negative
        // means there is nothing to migrate.
        double legacyMinutes = prefs.getFloat2(LEGACY_CREDIT_KEY, -1);
        double legacyBonusMinutes = prefs.getFloat2(LEGACY_BONUS_CREDIT_KEY, -1);

        if (legacyMinutes < 0 && legacyBonusMinutes < 0) {
            return;
        }

        WorldPhone.getInstance().getDiagnostics().log("CreditUpgradePerforming float -> int credit conversion.");
        WorldPhone.getInstance().getDiagnostics().log("CreditUpgradeExisting float credit: " + legacyMinutes);
        WorldPhone.getInstance().getDiagnostics().log("CreditUpgradeExisting float bonus: " + legacyBonusMinutes);


        // Legacy floats are scaled by 60 and truncated, and negatives become 0: 12.5 gives 750,
        // and a missing entry (-1) gives 0.
        int migratedMinutes = (int) Math.max(legacyMinutes * 60d, 0d);
        int migratedBonusMinutes = (int) Math.max(legacyBonusMinutes * 60d, 0d);

        WorldPhone.getInstance().getDiagnostics().log("CreditUpgradeConverted int credit: " + migratedMinutes);
        WorldPhone.getInstance().getDiagnostics().log("CreditUpgradeConverted int bonus: " + migratedBonusMinutes);


        // Legacy keys are removed before the new ones are written, so a later construction returns
        // early instead of converting again.
        prefs.removeNow(LEGACY_CREDIT_KEY);
        prefs.removeNow(LEGACY_BONUS_CREDIT_KEY);
        prefs.putInt(CREDIT_KEY, migratedMinutes, SecurePreferences.CommitMode.None);
        prefs.putInt(BONUS_CREDIT_KEY, migratedBonusMinutes, SecurePreferences.CommitMode.Apply);
    }

    public void setMinutes(float value) {
        minutes = saveMinutes(CREDIT_KEY, value);
    }

    public void setExtraMinutes(float value) {
        extraMinutes = saveMinutes(EXTRA_MINUTES_KEY, value);
    }

    public void setBonusMinutes(float value) {
        bonusMinutes = saveMinutes(BONUS_CREDIT_KEY, value);
    }

    public void setUltimateUpdateTime(long value) {
        prefs.putLong(ULTIMATE_LAST_UPDATE, value, SecurePreferences.CommitMode.Apply);
    }

    /**
     * Stores the time one average month before the given renewal, so getUltimateRenewalTime gives
     * back the same value; these two methods and setUltimateUpdateTime all share
     * ULTIMATE_LAST_UPDATE.
     */
    public void setUltimateRenewalTime(long value) {
        prefs.putLong(ULTIMATE_LAST_UPDATE, value - MONTH_MILLIS, SecurePreferences.CommitMode.Apply);
    }

    public void setWorldCredit(float worldCredit)
    {
        // Kept in memory for levelFor and also copied to the active account's preferences.
        this.worldCredit = worldCredit;
        WorldPhone.getInstance().getActiveAccount().getPrefs().setWorldCredit(this.worldCredit);
    }

    /**
     * Plan plus bonus only; extraMinutes is left out of every level and status check.
     */
    public int getTotalMinutes() {
       return minutes + bonusMinutes;
    }

    public long getUltimateRenewalTime() {
        // Update time plus one average month; with no stored time this is MONTH_MILLIS after the
        // epoch.
        return prefs.getLong2(ULTIMATE_LAST_UPDATE, 0) + MONTH_MILLIS;
    }
    public int getMinutes() {
        return minutes;
    }
    public int getExtraMinutes() {
        return extraMinutes;
    }
    public int getBonusMinutes() {
        return bonusMinutes;
    }

    public long getUltimateUpdateTime() {
        return prefs.getLong2(ULTIMATE_LAST_UPDATE, 0);
    }
    public float getWorldCredit()
    {
        return this.worldCredit;
    }
    /**
     * Scales the duration by 60 before delegating; bonusForSeconds then returns the stored bonus.
     */
    public int bonusForDuration(int duration) {
        return bonusForSeconds(60 * duration);
    }

    public int bonusForSeconds(int duration) {
        // The stored bonus is returned regardless of the duration.
        final int bonusSeconds = bonusMinutes;
        return bonusSeconds;
    }

    public void refresh() {
        fetchPurchases(false);
    }

    /**
     * Pulls purchases from the server and overwrites the cached credit; shareUpdate bypasses the
     * ten-second throttle.
     */
    public void fetchPurchases(boolean shareUpdate) {

        Calendar nowMinusTen = Calendar.getInstance();
        nowMinusTen.add(Calendar.SECOND, -10);

        // Example: with a fetch at 12:00:00, a call at 12:00:05 computes 11:59:55, lastFetch is
        // not before it, so the call returns early.
        if (lastFetch != null && !lastFetch.before(nowMinusTen) && !shareUpdate) {
            // fetching too frequently
            return;
        }

        // Stamped before the request, so a failing request still blocks retries for ten seconds.
        lastFetch = Calendar.getInstance();

        WorldPhone.getInstance().getNorwoodClient().fetchPurchasedProducts(new NorwoodClient.ResultCallback<APIModels.GetPurchasedProductsResponse>() {
            @Override
            public void onSuccess(APIModels.GetPurchasedProductsResponse response) {

                // Server minutes go through saveMinutes like any caller value, and bonus is reset
                // because the server total replaces it.
                setMinutes(response.credit.minutes);
                setBonusMinutes(0);
                setWorldCredit(response.credit.worldCredit);

                if (WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                    WorldPhone.getInstance().getDiagnostics().log("GANYMEDE SUCCESS " + response.credit.worldCredit);
                    WorldPhone.getInstance().getDiagnostics().log("GANYMEDE SUCCESS " + response.products.size());
                }

                // Only a successful fetch sets synced; the UI refresh below runs after the values
                // are stored so it reads the new credit.
                synced = true;
                try {
                    // The activity may be gone or the service not running; the RuntimeException is
                    // ignored so storing credit is not undone.
                    if (LinphoneActivity.getInstance() != null) {

                        LinphoneActivity.getInstance().updateRegistrationUi(LinphoneService.getInstance()
                                .getRegistrationState());
                    }
                }catch(RuntimeException e) {
                    // LinphoneActivity not available or no longer running.
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (t != null) {
                    if (WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                        Log.e("GANYMEDE ERROR", "getPurchase products error:" + t.getStackTrace().toString());
                        Log.e("GANYMEDE ERROR2","" + t);
                    }
                    t.printStackTrace();
                }
                // Cached credit is zeroed only when the credit status is LowCredit. Any other
                // failure keeps the last known values.
                if (WorldPhone.getInstance().getCreditStatus() == Consts.CreditStatus.LowCredit) {

                    setMinutes(0);
                    setBonusMinutes(0);
                    setWorldCredit(0);

                }
                try {
                    if (LinphoneActivity.getInstance() != null) {

                        LinphoneActivity.getInstance().updateRegistrationUi(LinphoneService.getInstance().getRegistrationState());
                    }
                }catch(Exception e) {

                }
            }

        });

    }

    /**
     * An order already present is ignored, so a repeated order does not add a second entry or
     * rewrite the file.
     */
    public void storeToken(int duration, String order) {
        TokenEntry e = tokens.get(order);
        if (e == null) {
            synchronized (lock) {
                e = new TokenEntry(1.0f * duration, order);
                tokens.put(order, e);
                // The whole map is rewritten on each new token, inside the lock so the file
                // matches the map.
                MapSerializer.writeMap(tokens, tokenFile);
                bonusForDuration(duration);
            }
        }
    }

    /**
     * Null until openRates succeeds; getRatesDatabase uses null to decide whether to copy and open
     * again.
     */
    SQLiteDatabase ratesDb = null;

    /**
     * Opens the copied file read-only; any exception is swallowed and reported only as a false
     * return.
     */
    public synchronized boolean openRates() {

        try {
            ratesDb = SQLiteDatabase.openDatabase(getDatabasePath(true), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception q) {

        }

        if (ratesDb == null)
            return false;
        else
            return true;
    }

    /**
     * Replaces the last path segment of the files directory with databases: a files dir of
     * /a/b/files gives /a/b/databases/calling_rates.db, or /a/b/databases/ without the file name.
     */
    public String getDatabasePath(boolean withExtra) {

        String path = WorldPhone.getInstance().getFilesDir().getPath();
        if (withExtra) {
            path = path.substring(0, path.lastIndexOf("/")) + "/databases/"
                    + "calling_rates.db";
        } else {

            path = path.substring(0, path.lastIndexOf("/")) + "/databases/";

        }

        return path;

    }

    /**
     * Returns the tariff of the longest leading digit run found in table cr, or null when none
     * matches or the database cannot be opened.
     */
    public synchronized Tariff lookupTariff(String number) {
        String normalized = WorldPhone.getInstance().getStatusManager().normalizeNumber(number);
        // Plus signs and spaces are stripped so prefixes are plain digits: "+44 20" becomes
        // "4420".
        String digits = new String(normalized).replace("+", "").replace(" ", "");
        Tariff tariff = null;
        Cursor cursor = null;
        try {
            int length = digits.length();
            cursor = null;
            // Try the longest matching prefix first.
            for (; length > 0; length--) {
                // Example: "4420" is tried as 4420, 442, 44, then 4, stopping at the first row
                // found.
                String prefix = digits.substring(0, length).replace("-", "").replace(" ", "");
                // Only numeric prefixes reach the query, because the prefix is concatenated
                // straight into the SQL text.
                if (NumberUtils.isNumber(prefix) && getRatesDatabase() != null) {
                    // The cursor from the previous, unmatched prefix is closed before it is
                    // replaced.
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = getRatesDatabase().rawQuery("select * from cr where np = " + prefix, null);
                    if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                        // Returning from inside try still runs the finally block, so the matching
                        // cursor is closed too.
                        return new Tariff(cursor.getString(cursor.getColumnIndex("name")),
                                "" + cursor.getInt(cursor.getColumnIndex("np")),
                                cursor.getFloat(cursor.getColumnIndex("pr")));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tariff;
    }

    /**
     * Overwrites any existing copy at the target path with the bundled asset.
     */
    private void copyRatesDatabase() throws IOException {

        //Open your local db as the input stream
        InputStream myInput = WorldPhone.getInstance().getAssets().open("calling_rates.db");

        // Path of the destination db
        String outFileName = getDatabasePath(true);
        // The databases directory may not exist yet; without it the output stream cannot be
        // created.
        new File(outFileName).getParentFile().mkdirs();

        //Open the destination db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports no more data.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Starts true, so isCreditReady does not wait for the first fetch.
     */
    boolean synced = true;
    String statusText = "";
    /**
     * Money balance read by levelFor and the format methods; set only through setWorldCredit.
     */
    private float worldCredit = 0;
    /**
     * Time of the last fetch attempt, used by fetchPurchases to skip calls within ten seconds.
     */
    Calendar lastFetch = null;

    /**
     * A null view is ignored; the context must resolve to an Activity or the cast throws
     * ClassCastException.
     */
    public void refreshView(final TextView txt) {
        if (txt != null) {
            Context ctx = txt.getContext();
            final Activity activity;
            // AppCompat views can carry a TintContextWrapper, whose base context is the Activity.
            if (ctx instanceof TintContextWrapper) {
                activity = (Activity) ((TintContextWrapper) ctx).getBaseContext();
            } else {
                activity = (Activity) ctx;
            }
            // The update is posted to the UI thread because the view must only be touched there.
            activity.runOnUiThread(() -> updateCreditView(txt, activity));
        }
    }

    private void updateCreditView(final TextView txt, Activity activity) {
        txt.setText(getStatusText());

        int color = 0;
        // Only personal accounts are colored by level; every other account type gets the unlimited
        // color.
        if (WorldPhone.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Personal) {
            switch (levelFor(getTotalMinutes())) {
                case VERY_LOW:
                    color = ContextCompat.getColor(activity, R.color.credit_very_low);
                    break;
                case LOW:
                    color = ContextCompat.getColor(activity, R.color.credit_low);
                    break;
                case SOME:
                    color = ContextCompat.getColor(activity,R.color.credit_some);
                    break;
                case UNLIMITED:
                    color = ContextCompat.getColor(activity, R.color.credit_unlimited);
                    break;
            }
        }
        else {
            color = ContextCompat.getColor(activity, R.color.credit_unlimited);
        }
        txt.setTextColor(color);
    }
}

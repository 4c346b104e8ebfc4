/*
 * Wraps the app's default SharedPreferences so that every value is stored as a string, encrypted
 * per key by ValueCrypto. Typed put methods convert the value to text and encrypt it; typed
 * getters decrypt and parse it, falling back to the caller's default. Writes go through one cached
 * editor, whose changes are stored once a Commit or Apply mode reaches commitEdits. Construction
 * runs verifyChecksum, which may re-encrypt all stored values. If the checksum cannot be
 * decrypted, it wipes them and restarts the app instead, and the busy flag makes readers wait
 * while this runs.
 */
package com.talradex.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.activities.LinphoneLauncherActivity;
import com.talradex.worldphone.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

public class SecurePreferences {

    /**
     * Set while verifyChecksum runs; the getters poll it through waitWhileBusy before reading.
     */
    private boolean busy = false;
    /**
     * Allows exactly one garbage-collect-and-retry of verifyChecksum after an OutOfMemoryError.
     */
    boolean gcRetried = false;

    public SecurePreferences() {
        // The check and re-encryption run before the instance can be used. Constructing one may
        // therefore wipe preferences and end the process.
        verifyChecksum();
    }

    /**
     * All put methods share this editor, so several writes with CommitMode.None pile up until a
     * later Commit or Apply. It is cleared after each commit, so the next write starts a new
     * editor.
     */
    private SharedPreferences.Editor cachedEditor = null;
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WorldPhone.getInstance());
    private Resources resources = WorldPhone.getInstance().getResources();

    /**
     * None leaves the write pending in the cached editor. Commit and Apply both end in a
     * synchronous commit inside commitEdits.
     */
    public enum CommitMode {
        None, Commit, Apply
    }

    private SharedPreferences.Editor getEditor() {

        if (cachedEditor == null) {
            cachedEditor = getPrefs().edit();
        }
        return cachedEditor;
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(WorldPhone.getInstance());
        }
        return prefs;
    }

    /**
     * Writes the XML defaults (readAgain true), then rewrites every stored entry as an encrypted
     * string. Values are converted by string concatenation, so the number 5 becomes "5" and a null
     * becomes "null". An entry whose encryption throws is printed and skipped.
     */
    private synchronized void encryptAllPrefs() {
        try {
            PreferenceManager.setDefaultValues(WorldPhone.getInstance(), R.xml.preferences, true);
        } catch (Exception e) {

        }

        SharedPreferences.Editor editor = getPrefs().edit();

        for (final Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            try {

                editor.putString(entry.getKey(), ValueCrypto.encryptValue(entry.getKey(), entry.getValue() + ""));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (editor != null) {
            editor.commit();
        }

        // Entries of the "sign_up" file are encrypted and written into the default preferences
        // through the same editor, keeping their keys.
        for (final Map.Entry<String, ?> entry : WorldPhone.getInstance().getSharedPreferences("sign_up", 0).getAll().entrySet()) {
            try {

                editor.putString(entry.getKey(), ValueCrypto.encryptValue(entry.getKey(), entry.getValue() + ""));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (editor != null) {
            editor.commit();
        }

    }

    private synchronized void commitEdits(CommitMode mode) {
        switch (mode) {
            case Commit:
            case Apply:
                // Apply is handled like Commit, so writes made through this path block until they
                // are stored.
                getEditor().commit();
                cachedEditor = null;
                break;
            default:
                break;
        }
    }

    /**
     * Decrypts the stored license checksum. If decryption hands back the stored text unchanged,
     * all preferences are re-encrypted. busy stays true for the whole run.
     */
    private void verifyChecksum() {
        busy = true;
        if (useEncryption()) {
            final String incheck = getPrefs().getString(resources.getString(R.string.pref_license_checksum_key), "");
            try {
                final String outcheck = ValueCrypto.decryptValue(resources.getString(R.string.pref_license_checksum_key), incheck);
                if (outcheck.equals(incheck)) {
                    encryptAllPrefs();
                }
            } catch (OutOfMemoryError omne) {
                // The recursive retry runs only once, because gcRetried is set before it. A second
                // OutOfMemoryError shows a toast and finishes the LinphoneActivity instance if one
                // exists.
                if (!gcRetried) {
                    System.gc();
                    gcRetried = true;
                    verifyChecksum();
                } else {
                    Toast.makeText(WorldPhone.getInstance(), getResourceString(R.string.insufficient_memory), Toast.LENGTH_LONG).show();
                    try {
                        if (LinphoneActivity.getInstance() != null) {
                            LinphoneActivity.getInstance().finish();
                        }
                    } catch (RuntimeException re) {

                    }
                }
            } catch (Exception e) {
                // Stored preferences are unreadable: wipe them and restart the app
                    WorldPhone.getInstance().getDiagnostics().log("Error decrypting preference.");
                    // Cleared synchronously before encryptAllPrefs, so only the XML defaults are
                    // re-encrypted afterwards.
                    getPrefs().edit().clear().commit();
                    encryptAllPrefs();

                Context mContext = WorldPhone.getInstance();

                    Intent mStartActivity = new Intent(mContext, LinphoneLauncherActivity.class);

                int mPendingIntentId = 123456;

                // FLAG_CANCEL_CURRENT discards any earlier pending intent with the same id, so
                // only this restart request remains.
                PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager mgr = (AlarmManager) WorldPhone.getInstance().getSystemService(Context.ALARM_SERVICE);

                    // The alarm fires 100 ms later to launch LinphoneLauncherActivity after
                    // System.exit has ended this process.
                    mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, mPendingIntent);

                    System.exit(0);
            }
        } else {
            encryptAllPrefs();
        }
        busy = false;
    }

    /**
     * Polls every 200 ms on the calling thread. An interrupt is printed and the loop keeps
     * waiting.
     */
    private void waitWhileBusy() {
        while (busy) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void remove2(String key) {
        // Removes through a new editor with asynchronous apply, bypassing the cached editor and
        // any writes pending in it.
        prefs.edit().remove(key).apply();
    }

    /**
     * Reads the decrypted string and parses it. Missing or empty text gives defVal, and unparsable
     * text such as "1,5" is caught and also gives defVal.
     */
    public float getFloat2(String key, float defVal) {
        if (busy) {
            waitWhileBusy();
        }

        try {
            String myfloat = getString2(key, "");
            if (myfloat == null) {
                return defVal;
            }
            if (myfloat.isEmpty()) {
                return defVal;
            }
            float fval = defVal;
            try {
                fval = Float.parseFloat(myfloat);
            } catch (Exception e) {

            }
            return fval;
        } catch (ClassCastException ce) {
            // value was stored with its native type instead of as a string
            if (!useEncryption()) {
                float f = getPrefs().getFloat(key, defVal);
                putFloat(key, defVal, CommitMode.Apply);
                return f;
            } else {
                return defVal;
            }
        }
    }

    /**
     * Boolean.parseBoolean never throws. "TRUE" gives true, but any other non-empty text, even
     * "yes", gives false rather than defVal.
     */
    public boolean getBoolean2(String key, boolean defVal) {
        if (busy) {
            waitWhileBusy();
        }


        try {
            String myBool = getString2(key, "");
            if (myBool == null) {
                return defVal;
            }
            if (myBool.isEmpty()) {
                return defVal;
            }
            boolean bval = defVal;
            try {
                bval = Boolean.parseBoolean(myBool);
            } catch (Exception e) {

            }
            return bval;
        } catch (ClassCastException ce) {
            // useEncryption returns true, so a value stored as a native boolean yields defVal
            // here.
            if (!useEncryption()) {
                boolean bval = getPrefs().getBoolean(key, defVal);
                putBoolean(key, defVal, CommitMode.Apply);
                return bval;
            } else {
                return defVal;
            }
        }

    }


    /**
     * Same flow as getFloat2: a stored "42" gives 42, while "4.2" fails parseInt and gives defVal.
     */
    public int getInt2(String key, int defVal) {
        if (busy) {
            waitWhileBusy();
        }

        try {
            String myInt = getString2(key, "");
            if (myInt == null) {
                return defVal;
            }
            if (myInt.isEmpty()) {
                return defVal;
            }
            int ival = defVal;
            try {
                ival = Integer.parseInt(myInt);
            } catch (Exception e) {

            }
            return ival;
        } catch (ClassCastException ce) {
            if (!useEncryption()) {
                int i = getPrefs().getInt(key, defVal);
                putInt(key, defVal, CommitMode.Apply);
                return i;
            } else {
                return defVal;
            }
        }

    }

    /**
     * Same flow with Long.parseLong; a number beyond the long range fails to parse and gives
     * defVal.
     */
    public long getLong2(String key, long defVal) {
        if (busy) {
            waitWhileBusy();
        }
        try {
            String myLong = getString2(key, "");
            if (myLong == null) {
                return defVal;
            }
            if (myLong.isEmpty()) {
                return defVal;
            }
            long lval = defVal;
            try {
                lval = Long.parseLong(myLong);
            } catch (Exception e) {
            }
            return lval;
        } catch (ClassCastException ce) {
            if (!useEncryption()) {
                long l = getPrefs().getLong(key, defVal);
                putLong(key, defVal, CommitMode.Apply);
                return l;
            } else {
               return defVal;
            }
        }

    }

    /**
     * The preference key is the text of the given string resource.
     */
    public String getStringForResource(int id, String defVal) {
        return getString2(resources.getString(id), defVal);
    }

    public String getString2(String key, String defVal) {
        return getDecryptedString(key, defVal, true);
    }

    /**
     * Synchronized on this instance, like putStringEncrypted and commitEdits. With decrypt set to
     * false, the raw stored text is returned.
     */
    public synchronized String getDecryptedString(String key, String defVal, boolean decrypt) {
        if (busy) {
            waitWhileBusy();
        }
        String val = getPrefs().getString(key.trim(), defVal);
        if (val != null && decrypt) {
            // A value equal to defVal is returned as it is, so a missing key yields the caller's
            // default without decryption. The typed getters pass "" and then see an empty string.
            if (!val.equals(defVal)) {
                try {
                    val = ValueCrypto.decryptValue(key, val);
                } catch (Exception e) {

                    // A value that fails to decrypt is logged and returned as an empty string,
                    // which the typed getters turn into their default.
                    WorldPhone.getInstance().getDiagnostics().log(String.format("Error decrypting preference. Key %s, Val %s", key, defVal));
                    val = "";
                }
            }
        }
        return val;
    }

    public String getResourceString(int id) {
        return resources.getString(id);
    }

    public Resources getResources2() {
        return resources;
    }

    /**
     * Each typed put stores the value's string form, for example 1.5f as "1.5", encrypted through
     * putString2.
     */
    public void putBoolean(String key, boolean value, SecurePreferences.CommitMode mode) {
        putString2(key, value + "", mode);
        commitEdits(mode);
    }

    public void putFloat(String key, float value, SecurePreferences.CommitMode mode) {
        putString2(key, value + "", mode);
        commitEdits(mode);
    }

    public void putInt(String key, int value, SecurePreferences.CommitMode mode) {
        putString2(key, value + "", mode);
        commitEdits(mode);
    }

    public void putLong(String key, long value, SecurePreferences.CommitMode mode) {
        putString2(key, value + "", mode);
        commitEdits(mode);
    }

    public void putStringForResource(int id, String value, SecurePreferences.CommitMode mode) {
        putStringEncrypted(resources.getString(id), value, mode, true);
    }

    public void putString2(String key, String value, SecurePreferences.CommitMode mode) {
        putStringEncrypted(key, value, mode, true);
    }

    /**
     * With doencrypt set to false, the value is stored as given. If encryption throws a
     * RuntimeException, the unencrypted value is stored instead.
     */
    public synchronized void putStringEncrypted(String key, String value, SecurePreferences.CommitMode mode, boolean doencrypt) {
        String val = value;
        if (doencrypt) {
            try {
                val = ValueCrypto.encryptValue(key, value);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        getEditor().putString(key, val);
        commitEdits(mode);

    }

    /**
     * Uses the cached editor and commits at once, so any writes still pending from CommitMode.None
     * are stored along with the removal.
     */
    public void removeNow(String s) {

        getEditor().remove(s).commit();

    }

    /**
     * Indicates if we have encryption configured
     *
     * @return boolean - whether encryption is supported
     */
    public boolean useEncryption() {
        // Returns true unconditionally. verifyChecksum therefore always takes the decryption path,
        // and the typed getters' ClassCastException handlers return defVal.
        return true;
    }
}

/*
 * Typed getters and setters for a handful of app settings kept in the SecurePreferences held by
 * WorldPhone. Each stored key is the text of a string resource, resolved through the application
 * context, and each getter supplies its own default when the key is missing. getInstance keeps one
 * shared object, though the public constructor can still build others.
 */
package com.talradex.helpers;

import android.content.Context;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

public class AppPreferences {
    private Context context;
    private SecurePreferences prefs;

    private static AppPreferences instance;

    /**
     * Synchronized so two first calls cannot both create an instance; once one exists, the context
     * passed to later calls is ignored.
     */
    public static final synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }

        return instance;
    }

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext();
        // Captured once here; getLandingUrl instead fetches the preferences from WorldPhone on
        // every call.
        this.prefs = WorldPhone.getInstance().getPreferences();
    }

    private String getString(int resourceId) {
        return context.getString(resourceId);
    }

    public String getLandingUrl() {
        return WorldPhone.getInstance().getPreferences().getString2("landingUrl", null);
    }

    public String getRingtone() {
        // The default is the full resource name of R.raw.r1 in package:type/entry form, so a
        // stored ringtone is a resource name string, which is also the form setRingtone stores.
        return prefs.getString2(getString(R.string.pref_audio_ringtone), context.getResources().getResourceName(R.raw.r1));
    }

    public boolean isRateCalls() {
        return prefs.getBoolean2(getString(R.string.pref_rate_calls), true);
    }

    public void setRateCalls(boolean rateCalls) {
        prefs.putBoolean(getString(R.string.pref_rate_calls), rateCalls, SecurePreferences.CommitMode.Apply);
    }

    public void setRingtone(String ringtoneName) {
        prefs.putString2(getString(R.string.pref_audio_ringtone), ringtoneName, SecurePreferences.CommitMode.Apply);
    }

    public void setVibration(boolean vibration) {
        prefs.putBoolean(getString(R.string.pref_vibration), vibration, SecurePreferences.CommitMode.Apply);
    }

    public boolean isSoftVolume() {
        return prefs.getBoolean2(getString(R.string.pref_audio_soft_volume_key), false);
    }

    public boolean isVibration() {
        return prefs.getBoolean2(getString(R.string.pref_vibration), true);
    }
}

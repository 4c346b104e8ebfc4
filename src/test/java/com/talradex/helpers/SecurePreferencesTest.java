package com.talradex.helpers;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
    @Before
    public void setDeviceId() {
        // A device's ANDROID_ID is 16 hex digits; it ends every preference's cipher IV.
        Settings.Secure.putString(WorldPhone.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBackAfterRestart() {
        WorldPhone app = WorldPhone.getInstance();
        SecurePreferences prefs = app.getPreferences();
        prefs.putString2(app.getString(R.string.pref_license_checksum_key), "accepted", SecurePreferences.CommitMode.Commit);
        prefs.putString2("pref_username", "+61412345678", SecurePreferences.CommitMode.Commit);
        prefs.putInt("papiv", 4, SecurePreferences.CommitMode.None);
        prefs.putBoolean("uopcod", false, SecurePreferences.CommitMode.Apply);

        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_username", null);
        assertNotNull(stored);
        assertFalse(stored.contains("61412345678"));

        SecurePreferences restarted = new SecurePreferences();
        assertEquals("+61412345678", restarted.getString2("pref_username", null));
        assertEquals(4, restarted.getInt2("papiv", 3));
        assertFalse(restarted.getBoolean2("uopcod", true));
        assertEquals("fallback", restarted.getString2("missing", "fallback"));
    }
}

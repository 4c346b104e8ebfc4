/*
 * Checks two kinds of storage on the WorldPhone singleton. SecurePreferences must write values to
 * the default shared preferences in encrypted form, and a second instance must read them back.
 * SettingsStore's wp.db must give its default language when newly made, and must keep a stored
 * setting when it opens a file of version 8. The @Before method fixes ANDROID_ID, so the values
 * written and read in each test use the same IV.
 */
package com.talradex.helpers;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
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
        // The three commit modes are each used once, and the restarted instance must still see the
        // int written with None.
        prefs.putInt("papiv", 4, SecurePreferences.CommitMode.None);
        prefs.putBoolean("uopcod", false, SecurePreferences.CommitMode.Apply);

        // Reads the raw string under the unchanged key "pref_username": it must exist but not
        // contain the digits, so the key is stored plainly and the value is not.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_username", null);
        assertNotNull(stored);
        assertFalse(stored.contains("61412345678"));

        // A second instance plays the part of an app restart: these reads must decrypt what the
        // first instance wrote.
        SecurePreferences restarted = new SecurePreferences();
        assertEquals("+61412345678", restarted.getString2("pref_username", null));
        assertEquals(4, restarted.getInt2("papiv", 3));
        assertFalse(restarted.getBoolean2("uopcod", true));
        // A key that was never written yields the given default.
        assertEquals("fallback", restarted.getString2("missing", "fallback"));
    }

    @Test
    public void theSettingsDatabaseGivesItsDefaultAndKeepsSavedSettingsThroughAnUpgrade() {
        WorldPhone app = WorldPhone.getInstance();
        SettingsStore store = app.getSettingsStore();
        // Closing first lets the file be deleted, so the next getSetting works on a freshly made
        // database whose default language is "en".
        store.getDatabase().close();
        app.deleteDatabase("wp.db");
        assertEquals("en", store.getSetting("app_language"));

        // A database of the version before, with the four tables and a language the user chose.
        store.getDatabase().close();
        // Closed and deleted again, so the hand-built file below replaces it completely.
        app.deleteDatabase("wp.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wp.db"), null);
        old.execSQL("CREATE TABLE st_acc(_id integer primary key autoincrement, tkn text not null, exp text not null, ident text not null, typ text not null)");
        old.execSQL("create table settings (_id integer primary key autoincrement, sys_key string not null, sys_val string not null)");
        old.execSQL("CREATE TABLE msg(_id integer primary key autoincrement, ttl text not null, msg text not null, rd int not null, noti int not null, rcdt int not null)");
        old.execSQL("CREATE TABLE vm(_id integer primary key autoincrement, frm text not null, rcdt int not null, rd int not null, noti int not null, pth text not null, rpth text not null, vmid text not null, dur int not null, del int not null)");
        // The value goes in through ValueCrypto.encryptValue keyed by the setting name, so the
        // store must decrypt it after opening the old file.
        old.execSQL("insert into settings (sys_key, sys_val) values(?, ?)", new Object[]{"app_language", ValueCrypto.encryptValue("app_language", "de")});
        // Marked as version 8; store.open() must then bring the file up to date without losing the
        // row, giving "de" and not the default "en".
        old.setVersion(8);
        old.close();
        assertEquals("de", store.open().getSetting("app_language"));
    }
}

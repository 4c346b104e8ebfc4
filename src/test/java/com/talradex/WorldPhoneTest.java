/*
 * Checks two application-wide behaviours through the WorldPhone singleton under Robolectric. One
 * is how a device without Play services is classed and which push token it reports; the other is
 * that silencing and then restoring the ringer gives back the mode set beforehand.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldPhoneTest {
    @Test
    public void withoutPlayServicesTheDeviceCountsAsLocalAndSendsNoPushToken() {
        WorldPhone app = WorldPhone.getInstance();
        // FirebaseApp is up from application start (the push service and token refresh need it).
        assertNotNull(FirebaseMessaging.getInstance());
        // Under Robolectric no Play services are present, so the device is expected to count as
        // local.
        assertTrue(app.isLocalCountry());
        // No token is stored, so the getter is expected to give back an empty string rather than
        // null.
        assertEquals("", app.getGcmToken());
    }

    @Test
    public void theRingerComesBackInTheModeTheUserHad() {
        AudioManager audio = (AudioManager) WorldPhone.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // A mode other than normal is set first, so the check proves the earlier mode was
        // remembered and not just reset to a default.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        WorldPhone.getInstance().silenceRinger();
        // restoreRinger must follow silenceRinger, because only that order gives restoreRinger a
        // saved mode to put back.
        WorldPhone.getInstance().restoreRinger();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}

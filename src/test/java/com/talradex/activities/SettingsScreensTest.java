/*
 * Exercises four settings-area behaviours under Robolectric: choosing a ringtone, opening each
 * legal page, applying a provisioning link, and pulling a code out of an incoming SMS. Each test
 * builds its own screen or broadcast and idles the main looper so the posted work finishes before
 * the checks.
 */
package com.talradex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.talradex.WorldPhone;
import com.talradex.helpers.AppPreferences;
import com.talradex.helpers.SecurePreferences;
import com.talradex.legal.LegalActivity;
import com.talradex.worldphone.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 11: ringtone choice, legal pages, the provisioning deep link and SMS code capture. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void choosingARingtoneStoresIt() {
        // Every media source reports a 500 ms duration with no preparation delay, so a preview can
        // play to its end under the test clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> previews = new ArrayList<>();
        // Each MediaPlayer created from here on is recorded, so the test can inspect the preview
        // that clicking the ringtone creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(shadow));
        ActivityController<SoundsActivity> controller = Robolectric.buildActivity(SoundsActivity.class).setup();
        controller.get().findViewById(R.id.r3).performClick();
        // One second is longer than the 500 ms duration, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the preview has played to its end
        controller.pause();
        // After pause the first preview player is in END, the state a released player reaches.
        assertEquals(ShadowMediaPlayer.State.END, previews.get(0).getState());

        // The choice is stored as the resource name of the raw file, not its numeric ID.
        assertEquals(controller.get().getResources().getResourceName(R.raw.r3), AppPreferences.getInstance(controller.get()).getRingtone());
    }

    @Test
    public void eachLegalPageOpens() {
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class).setup().get();
        // The rows and firstLines arrays are matched by index. Adding a page means adding to both.
        int[] rows = {R.id.copyright_notice, R.id.terms_and_software_license, R.id.privacy_policy, R.id.fair_play_policy};
        String[] firstLines = {"WorldPhone", "WorldPhone - Terms of Use and Software Licence", "WorldPhone Privacy Policy", "WorldPhone Fair Play Policy"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = activity.findViewById(R.id.document_text);
            // Matching the first line together with its newline makes the whole first line match
            // exactly, not just a prefix of it.
            assertTrue(text.getText().toString().startsWith(firstLines[i] + "\n"));
            // Going back to the list lets the next row be clicked on the list screen rather than
            // the page just opened.
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void aDeepLinkSetsTheSettings() {
        Uri link = Uri.parse("worldphone://provision?extension=2001&gan_ip=10.1.2.3&hlr=hlr9&mobile=61400000001&user_id=u77&invite_uid=inv5&remoteSignInEnabled=false");
        StartFromUriActivity activity = Robolectric.buildActivity(StartFromUriActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();

        SecurePreferences prefs = WorldPhone.getInstance().getPreferences();
        // The link alone saves nothing: the settings are written only after the dialog is
        // confirmed.
        assertNull(prefs.getString2(activity.getString(R.string.pref_server_ip_key), null)); // nothing until the user confirms
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The write and the finish happen in work posted from the button, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The extension parameter becomes the username setting.
        assertEquals("2001", prefs.getString2(activity.getString(R.string.pref_username_key), null));
        assertEquals("10.1.2.3", prefs.getString2(activity.getString(R.string.pref_server_ip_key), null));
        assertEquals("hlr9", prefs.getString2(activity.getString(R.string.pref_hlr_key), null));
        // The user_id parameter becomes the digest user setting.
        assertEquals("u77", prefs.getString2(activity.getString(R.string.pref_digestuser_key), null));
        // This flag is set to "true" as well, although the link carries no parameter for it.
        assertEquals("true", prefs.getString2(activity.getString(R.string.pref_cookies_found), null));
        // The default passed here is true, so reading false proves the value was stored from
        // remoteSignInEnabled=false.
        assertFalse(prefs.getBoolean2(activity.getString(R.string.pref_rsi_enabled_key), true));
        assertEquals(LinphoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A GSM SMS-DELIVER PDU from +15550001110 (international number, 7-bit text). */
    private static byte[] smsFrom15550001110(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header bytes for the sender and message fields are written first.
        pdu.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x00, 0x10, 0x11, (byte) 0xF0, 0x00, 0x00,
                0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        // The packed 7-bit text follows and forms the PDU's user data.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    @Test
    public void anSmsCodeIsCaptured() throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // SMS_RECEIVED carries its messages as an array of raw PDUs under the "pdus" extra.
        sms.putExtra("pdus", new Object[]{smsFrom15550001110("Your WorldPhone code is 482913. Welcome!")});
        WorldPhone.getInstance().sendBroadcast(sms);
        // The broadcast is delivered on the main looper, so the receiver runs only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the six-digit code is kept from the message text, not the surrounding words.
        assertEquals("482913", WorldPhone.getInstance().getPendingTarget());
    }
}

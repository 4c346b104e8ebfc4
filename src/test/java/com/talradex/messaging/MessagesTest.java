/*
 * Drives the app's messaging paths from end to end under Robolectric against the Backend test
 * server. signIn runs before each test: it signs in, then empties the message and voicemail
 * stores, so that list sizes and unread counts start from zero. Pushes are built by push() and
 * handed to WorldPhoneFirebaseMessagingService. Screens are worked through the helpers press,
 * longPress and row, which run the main looper or lay a list out so that its rows exist. Work that
 * finishes later is waited for with Backend.await rather than assumed done.
 */
package com.talradex.messaging;

import account.VoiceMailFragment;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.voicemail.MessageRecord;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.google.firebase.messaging.RemoteMessage;
import com.talradex.WorldPhone;
import com.talradex.activities.MessageListActivity;
import com.talradex.activities.VoiceMailActivity;
import com.talradex.activities.VoiceMailSettingsActivity;
import com.talradex.helpers.MessageDao;
import com.talradex.helpers.VoicemailManager;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.worldphone.R;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 9: pushes, the message inbox, voicemail and the voicemail greeting. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private WorldPhoneServer server;
    private WorldPhone app;
    /**
     * The server-side record of the signed-in account. Tests deliver voicemail to it and read its
     * greeting from it.
     */
    private WorldPhoneServer.Account account;

    @Before
    public void signIn() throws Exception {
        server = Backend.server();
        app = WorldPhone.getInstance();
        account = Backend.signIn("61400000001", 0f);
        app.getActiveAccount().setHlr("hlr1");
        // Both stores are emptied, so countUnread and the adapter counts in each test include only
        // the rows that test adds.
        new MessageDao().clearMessages();
        new VoicemailManager().deleteAll();
        // VoicemailManager makes its folder once per process; each test here has its own files folder.
        new File(app.getExternalFilesDir(null), "Voicemails").mkdirs();
    }

    /** A notification push as FCM hands it to the messaging service. */
    public static RemoteMessage push(String title, String body) {
        Bundle bundle = new Bundle();
        // The gcm.n. keys are how RemoteMessage carries a notification's title and body, and
        // gcm.n.e set to "1" marks the bundle as a notification.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    private Notification notification(int id) {
        // Reads a posted notification by id from Robolectric's shadow NotificationManager, and
        // gives null when nothing was posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void pushIsStoredAndNotified() {
        // setupService creates the service, and the push is passed straight to onMessageReceived,
        // as FCM would call it.
        Robolectric.setupService(WorldPhoneFirebaseMessagingService.class).onMessageReceived(push("Weekend offer", "UK calls at half price"));

        assertEquals("UK calls at half price", new MessageDao().getMessages().get(0).getMessage());
        // Plain message pushes are notified under id 0, while voicemail pushes use id 1 (see
        // below).
        assertEquals("Weekend offer", notification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPushDeliveredByPlayServicesReachesTheMessagingService() throws Exception {
        // A high-priority push: Play services flags it foreground, and the receiver starts the messaging service.
        Intent delivered = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("google.message_id", "m1").putExtra("from", "1234567890")
                .putExtra("title", "Weekend offer").putExtra("message", "UK calls at half price"); // a data message
        app.sendBroadcast(delivered);
        // An array is used because the lambda can only capture effectively final locals. The loop
        // drains started services until it finds the MESSAGING_EVENT start, skipping any others.
        Intent[] started = new Intent[1]; // the receiver hands the push on in a MESSAGING_EVENT start, among other starts
        Backend.await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && "com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) started[0] = next;
            return started[0] != null;
        });
        // Android resolves the service from the intent's action and package, as it does from the manifest.
        assertEquals(WorldPhoneFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(started[0], 0).serviceInfo.name);
        // Start id 1 delivers the resolved intent to a newly created service, as Android would
        // after the broadcast.
        Robolectric.buildService(WorldPhoneFirebaseMessagingService.class, started[0]).create().startCommand(0, 1);

        // Waits until the row appears, rather than assuming it is stored by the time startCommand
        // returns.
        Backend.await(() -> !new MessageDao().getMessages().isEmpty());
        assertEquals("UK calls at half price", new MessageDao().getMessages().get(0).getMessage());
    }

    @Test
    public void controlPushesActWithoutNotification() throws Exception {
        WorldPhoneFirebaseMessagingService service = Robolectric.setupService(WorldPhoneFirebaseMessagingService.class);
        // The ADD-DID body is stored unchanged under crn_dds.
        service.onMessageReceived(push("ADD-DID", "61280000002:Office"));
        assertEquals("61280000002:Office", app.getPreferences().getString2("crn_dds", ""));
        service.onMessageReceived(push("CLEAR-DID", ""));
        // The default "x" is not returned, so CLEAR-DID leaves crn_dds holding an empty string
        // rather than removing the key.
        assertEquals("", app.getPreferences().getString2("crn_dds", "x"));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Wi-Fi is turned on just above to match the request's networkType of Wifi. The JSON names
        // the number to call, the test id t42, a duration of 1 and the server URL to report to.
        service.onMessageReceived(push("B-PARTY-TEST", "{\"phoneNumber\":\"+61400000999\",\"testId\":\"t42\",\"duration\":1,"
                + "\"networkType\":\"Wifi\",\"accountType\":\"Personal\",\"callBackUrl\":\"" + server.testCallbackUrl("t42") + "\"}"));
        assertNotNull(app.getDiagnostics().getTestCall());
        // The test call is created at once, and the server receiving t42 at its callback shows
        // that the call ran through to its report.
        Backend.await(() -> server.testCallbacks().contains("t42"));

        // None of the three control pushes leaves a message row or a notification.
        assertTrue(new MessageDao().getMessages().isEmpty());
        assertNull(notification(0));
    }

    @Test
    public void newVoicemailPushFetchesAndNotifies() throws Exception {
        // The voicemail is put on the server before the push, so the fetch that the push starts
        // finds it.
        server.deliverVoicemail(account, "+61400000222", 7, new byte[]{1, 2, 3});
        Robolectric.setupService(WorldPhoneFirebaseMessagingService.class).onMessageReceived(push("New Voicemail", ""));

        Backend.await(() -> notification(1) != null);
        assertEquals("New Voicemail", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, new VoicemailManager().countUnread());
        // The audio file's existence is waited for separately from the unread count.
        Backend.await(() -> new File(new VoicemailManager().getVoicemails().get(0).getFilePath()).exists());
    }

    private static void press(int button) {
        // Clicks a button of the most recently shown dialog, then runs the main looper so that the
        // button's work is done before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Waiting one second passes Android's long-press timeout, so the long-press callback fires
        // before the ACTION_UP, whose event time of 1000 matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // A ListView creates row views only once it is measured and laid out. 480 by 2000 px is
        // tall enough for every row in these tests, so getChildAt(position) is the row at that
        // adapter position while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    @Test
    public void inboxOpensLinksMarksReadAndDeletes() {
        new MessageRecord("Offer", "Read <a href=\"http://example.com/deal\">this</a>").save();
        new MessageRecord("Hello", "Welcome aboard").save();
        MessageRecord tip = new MessageRecord("Tip", "Calls to WorldPhone users are free");
        tip.save();
        tip.setTitle("Tip of the week");
        // The second save must update the row, so three rows exist and not four.
        tip.save(); // updates its row
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class).setup();
        controller.recreate(); // as on rotation: the list fragment is kept, not added again
        MessageListActivity activity = controller.get();
        // A single fragment after recreate shows that the list fragment was not added a second
        // time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        View link = null;
        // Row order is not assumed, so the Offer row is found by its title.
        for (int i = 0; i < 3; i++) {
            if (((TextView) row(list, i).findViewById(R.id.tv_title)).getText().toString().equals("Offer")) link = row(list, i);
        }
        // Clicking a row whose text holds a link opens the link: the next started activity carries
        // the href as its data.
        link.performClick();
        assertEquals(Uri.parse("http://example.com/deal"), shadowOf(activity).getNextStartedActivity().getData());
        longPress(link); // offers the row's actions, and opens no link
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(list, 1).performLongClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        // Three messages were saved, and two are still unread after the Offer link was opened. The
        // negative button leaves that count unchanged.
        assertEquals(2, new MessageDao().countUnread());
        row(list, 1).performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button deletes row 1, leaving 2 rows in the adapter.
        assertEquals(2, list.getAdapter().getCount());

        // Each bulk button asks first, and only the positive button of its dialog marks all
        // messages read or clears them.
        activity.findViewById(R.id.btn_mark_all_read).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new MessageDao().countUnread());
        activity.findViewById(R.id.btn_clear_all_messages).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void voicemailListsFetchedCallsPlaysAndDeletes() throws Exception {
        // Registers ContactsProviderStandIn under the contacts authority with Bob Stone's number
        // written with spaces. The voicemail caller is +61400000222, so the name can only be found
        // by matching digits.
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        contacts.addPhone(contacts.addContact("Bob Stone", false, 0, 0), "+61 400 000 222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        ActivityController<VoiceMailActivity> before = Robolectric.buildActivity(VoiceMailActivity.class).setup();
        // A screen opened before any voicemail exists hides clear-all. The screen is kept so that
        // a later refresh can be checked.
        assertEquals(View.INVISIBLE, before.get().findViewById(R.id.btn_clear_all_messages).getVisibility());
        synchronized (server) { // the server answers once this screen is left
            Robolectric.buildActivity(VoiceMailActivity.class).setup().pause().stop().destroy();
        }
        server.deliverVoicemail(account, "+61400000222", 7, new byte[]{1, 2, 3});
        server.deliverVoicemail(account, "+61400000333", 4, new byte[]{4, 5, 6});
        // Every media source reports a duration of 7000 ms and no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));

        ActivityController<VoiceMailActivity> controller = Robolectric.buildActivity(VoiceMailActivity.class).setup();
        controller.recreate();
        VoiceMailActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills once the fetch ends, and both audio files must also be downloaded before
        // one of them is played.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && new File(new VoicemailManager().getVoicemails().get(0).getFilePath()).exists()
                && new File(new VoicemailManager().getVoicemails().get(1).getFilePath()).exists());
        // Bob's row is found by name. The other row shows the raw +61400000333, because no contact
        // matches that number.
        int bob = ((TextView) row(list, 0).findViewById(R.id.tv_from)).getText().toString().equals("Bob Stone") ? 0 : 1;
        assertEquals("+61400000333", ((TextView) row(list, 1 - bob).findViewById(R.id.tv_from)).getText().toString());
        ((VoiceMailFragment) before.get().getSupportFragmentManager().getFragments().get(0)).onRefresh(); // swiped down
        // Refreshing the first screen finds the voicemails now held, so both bulk buttons become
        // visible.
        assertEquals(View.VISIBLE, before.get().findViewById(R.id.btn_clear_all_messages).getVisibility());
        assertEquals(View.VISIBLE, before.get().findViewById(R.id.btn_mark_all_read).getVisibility());

        row(list, bob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click on a row opens the detail dialog tagged contactDetailDialog, which names the
        // caller by contact name.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("contactDetailDialog");
        assertEquals("Bob Stone", ((TextView) dialog.getView().findViewById(R.id.tv_voicemail_from)).getText().toString());
        dialog.getView().findViewById(R.id.btn_voicemail_play).performClick();
        assertEquals(activity.getString(R.string.voice_mail_stop), ((TextView) dialog.getView().findViewById(R.id.btn_voicemail_play)).getText().toString());
        // Two voicemails were unread, and opening Bob's leaves one.
        assertEquals(1, new VoicemailManager().countUnread());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        longPress(row(list, 1 - bob)); // offers delete, and opens no voicemail
        // The long press did not open the other voicemail, so it stays unread and the count stays
        // at 1.
        assertEquals(1, new VoicemailManager().countUnread());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button deletes that voicemail, and clear-all's dialog then empties the
        // list.
        assertEquals(1, list.getAdapter().getCount());
        activity.findViewById(R.id.btn_clear_all_messages).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void greetingIsPickedUploadedAndReset() throws Exception {
        File wav = File.createTempFile("greeting", ".wav");
        Files.write(wav.toPath(), new byte[]{'R', 'I', 'F', 'F', 9, 9});
        ActivityController<VoiceMailSettingsActivity> controller = Robolectric.buildActivity(VoiceMailSettingsActivity.class).setup();
        controller.recreate();
        FragmentActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        activity.findViewById(R.id.btn_greeting_pick).performClick();
        // The pick button starts an ACTION_GET_CONTENT request for a result. The file URI is
        // returned as if the user had chosen the temporary WAV.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        activity.findViewById(R.id.btn_greeting_upload).performClick();
        Backend.await(() -> account.greeting != null);

        activity.findViewById(R.id.btn_greeting_default).performClick();
        TextView status = activity.findViewById(R.id.tv_greeting_status);
        Backend.await(() -> status.getText().toString().equals(activity.getString(R.string.greeting_default_set)));
        // Resetting to the default clears the greeting held on the server account.
        assertNull(account.greeting);
        // Setting the default also switches to Personal, which signs in again and reloads the catalogue: let that land here.
        Backend.await(() -> WorldPhone.getInstance().getProductCatalog().products != null && !WorldPhone.getInstance().getProductCatalog().products.isEmpty());
    }
}

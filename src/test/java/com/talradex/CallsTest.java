/*
 * Drives the whole app through call scenarios under Robolectric. Before each test, startApp stores
 * a signed-in account with the license checksum, flags and permissions, then opens the launcher,
 * creates by hand the LinphoneService it starts and builds the main LinphoneActivity it then
 * opens. Tests press views, deliver incoming calls to the SIP core and advance the main looper
 * with run, which is also what makes the core iterate; open builds whichever activity the app
 * started last. After each test, threads still loading presence are joined and the main activity
 * and service are destroyed, so the next test starts fresh.
 */
package com.talradex;

import static com.talradex.messaging.MessagesTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.SipAccount;

import com.talradex.activities.InCallActivity;
import com.talradex.activities.IncomingCallActivity;
import com.talradex.activities.IncomingCallDialogActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.activities.LinphoneLauncherActivity;
import com.talradex.activities.SoundsActivity;
import com.talradex.activities.StartFromUriActivity;
import com.talradex.helpers.AppPreferences;
import com.talradex.helpers.SecurePreferences;
import com.talradex.messaging.WorldPhoneFirebaseMessagingService;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.services.LinphoneService;
import com.talradex.ui.AddressText;
import com.talradex.ui.CallButton;
import com.talradex.ui.Digit;
import com.talradex.worldphone.R;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Placing, receiving and ending calls, from the app's own start through the SIP engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The main screen of the current launch; launch replaces it, and closeApp tears it down
     * through mainController.
     */
    private LinphoneActivity main;
    private ActivityController<LinphoneActivity> mainController;
    /**
     * Kept so that closeApp, or a test that relaunches the app, can destroy the service it
     * created.
     */
    private ServiceController<LinphoneService> serviceController;

    /** A signed-in user (SIP settings stored), terms accepted and tutorial seen, opens the app from the launcher. */
    @Before
    public void startApp() throws Exception {
        Application app = WorldPhone.getInstance();
        if (LinphoneService.isReady()) LinphoneService.getInstance().onDestroy(); // left running by an earlier test class
        Backend.server();
        SipAccount sip = WorldPhone.getInstance().getActiveAccount();
        // This token is also what the *1492#4 code copies to the clipboard in
        // theDialersOwnCodesDoWhatTheCallButtonSays.
        sip.setToken("tmsi-207");
        sip.setHlr("127.0.0.1");
        sip.setUsername("61400000207");
        sip.setDigestUser("61400000207");
        sip.setPassword("sip-secret");
        sip.setDomain("127.0.0.1");
        sip.setConfigured();
        WorldPhone.getInstance().setGcmToken("fcm-token-207");
        SecurePreferences prefs = WorldPhone.getInstance().getPreferences();
        try (InputStream license = app.getResources().openRawResource(R.raw.license)) {
            // The checksum is the MD5 of the raw license resource as 32 lowercase hex digits;
            // %032x keeps leading zeros that BigInteger would drop. It is stored under the app's
            // checksum key, so the stored value matches the license in the resources.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(license.readAllBytes())));
            prefs.putString2(app.getString(R.string.pref_license_checksum_key), md5, SecurePreferences.CommitMode.Commit);
        }
        prefs.putBoolean("signUpCompleted", true, SecurePreferences.CommitMode.Commit);
        prefs.putBoolean("tutorialCompleted", true, SecurePreferences.CommitMode.Commit);
        // Granting these up front lets the app's permission checks pass without any prompt during
        // launch or calls.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);

        launch(null);
    }

    /** The launcher, opened with the given intent, starts the service and then the main screen. */
    private void launch(Intent intent) throws InterruptedException {
        Application app = WorldPhone.getInstance();
        Activity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class, intent).setup().get();
        Intent service;
        // Other services may be started first; they are drained from the queue until
        // LinphoneService's start intent comes up.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LinphoneService.class.getName()));
        // Robolectric does not run started services itself, so the service is created and given
        // onStartCommand with start id 1 here.
        serviceController = Robolectric.buildService(LinphoneService.class, service).create().startCommand(0, 1);
        // The launcher opens the main screen only after the service is up, which happens on
        // another thread, so Backend.await polls until an activity has been started.
        Backend.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        mainController = Robolectric.buildActivity(LinphoneActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        main = mainController.get();
        // 200 ms of looper time is about ten core iterations at 20 ms, enough for registration and
        // the first screen's work to settle.
        run(200);
    }

    @After
    public void closeApp() throws InterruptedException {
        // The incoming-call dialog looks up the caller's presence on a thread of its own; its answer is let in first.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A thread is recognised by a loadPresenceStatus frame anywhere in its stack. Joining
            // it makes its result post to the main looper before run(0) drains it and the screens
            // are destroyed.
            if (Arrays.toString(thread.getValue()).contains("loadPresenceStatus")) thread.getKey().join();
        }
        run(0);
        // The null checks cover a setUp that failed before launch assigned the controllers.
        if (mainController != null) mainController.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void dialledNumberIsCalledAndHangingUpLeavesALogEntryToRedial() {
        WorldPhone.getInstance().getAccountModel().setWorldCredit(5f);
        // The eleven keys end with an extra 9 that Erase removes, leaving 2079460000. The field
        // may hold formatting, so non-digits are stripped before comparing.
        for (String key : new String[] {"2", "0", "7", "9", "4", "6", "0", "0", "0", "0", "9"}) digit(main, key).performClick();
        main.findViewById(R.id.Erase).performClick();
        AddressText field = main.findViewById(R.id.Adress);
        assertEquals("2079460000", field.getText().toString().replaceAll("\\D", ""));

        main.findViewById(R.id.Call).performClick();
        InCallActivity inCall = open(main, InCallActivity.class);
        // 100 ms of looper time lets the core take the outgoing call through to StreamsRunning.
        run(100);
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertEquals("2079460000", call.getRemoteAddress().getUserName());
        // Leaving for the history tab and coming back must land on the dialer page, index 3.
        main.findViewById(R.id.tab_history).performClick();
        main.findViewById(R.id.tab_dialer).performClick();
        assertEquals(3, main.getSelectedPage());

        inCall.findViewById(R.id.incall_hang_up).performClick();
        // Hanging up finishes the call screen and logs the call as a successful outgoing one, at
        // index 0 of getCallLogs.
        assertTrue(inCall.isFinishing());
        LinphoneCallLog log = LinphoneManager.getLc().getCallLogs()[0];
        assertEquals(CallDirection.Outgoing, log.getDirection());
        assertEquals("2079460000", log.getTo().getUserName());
        assertEquals(LinphoneCallLog.CallStatus.Success, log.getStatus());

        // With the field empty, the call button brings back the last number called.
        main.findViewById(R.id.Call).performClick();
        assertEquals("2079460000", ((AddressText) main.findViewById(R.id.Adress)).getText().toString());

        // Held for voice input, then tapped: the tap still calls.
        View callButton = main.findViewById(R.id.Call);
        touch(callButton, MotionEvent.ACTION_DOWN);
        run(600);
        touch(callButton, MotionEvent.ACTION_UP);
        // After the 600 ms hold the release places no call, so the count is 0; the quick press
        // that follows places exactly one.
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        touch(callButton, MotionEvent.ACTION_DOWN);
        touch(callButton, MotionEvent.ACTION_UP);
        assertEquals(1, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void theServerChargesAnEndedCallAndTheBalanceShowsIt() throws Exception {
        // signIn gives the server-side account 5 credit and returns the object the server updates
        // when it charges a call.
        WorldPhoneServer.Account account = Backend.signIn("+61400000207", 5f);
        account.minutes = 0; // so that the call is paid from World Credit
        WorldPhone.getInstance().getAccountModel().setWorldCredit(5f);
        ((AddressText) main.findViewById(R.id.Adress)).setText("+442079460000");
        main.findViewById(R.id.Call).performClick();
        InCallActivity inCall = open(main, InCallActivity.class);
        // 90000 ms of looper time keeps the call up long enough to be billed for more than one
        // minute.
        run(90_000);
        inCall.findViewById(R.id.incall_hang_up).performClick();
        // The charge arrives asynchronously, so the await waits until the server has recorded the
        // call and the app's balance equals the server's.
        Backend.await(() -> !account.calls.isEmpty() && WorldPhone.getInstance().getAccountModel().getWorldCredit() == account.worldCredit);
        // 89 s is billed as 2 started minutes, and 2 × 0.03 = 0.06, leaving 4.94 of the 5.
        assertEquals(5f - 2 * 0.03f, account.worldCredit, 0.0001f); // 89 s to +44 at 0.03 a minute
    }

    /** The main screen a dial link opens through StartFromUriActivity, as Android delivers the link. */
    private static Intent followLink(Uri link) {
        // StartFromUriActivity only forwards the link; the intent it starts is returned unbuilt,
        // so each caller decides how to open it.
        return shadowOf(Robolectric.buildActivity(StartFromUriActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get()).getNextStartedActivity();
    }

    /** CALL in the dial link's dialog places the call to the link's number; hanging up ends it. */
    private static void callFromTheLinksDialog() {
        // The link's number is shown in a confirmation dialog, and its positive button places the
        // call.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+4915123400055", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals("+4915123400055", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
        // Ending the call and running 100 ms leaves no call behind, so the second half of the test
        // can place one again.
        LinphoneManager.getLc().terminateAllCalls();
        run(100);
    }

    @Test
    public void aDialLinksNumberIsCalledWithTheAppOpenAndClosed() throws InterruptedException {
        WorldPhone.getInstance().getAccountModel().setWorldCredit(5f);
        // Only the part before the # reaches the dialog and the call.
        Uri link = Uri.parse("worldphone:+4915123400055#ci11");
        ActivityController<LinphoneActivity> linked = Robolectric.buildActivity(LinphoneActivity.class, followLink(link)).setup();
        run(100);
        callFromTheLinksDialog();
        linked.pause().stop().destroy();

        // Destroying the main screen and the service closes the app. The intent that a
        // LinphoneActivity started from the link then starts on create is handed to launch, which
        // opens the launcher with it, and the link's dialog appears again after the restart.
        mainController.pause().stop().destroy();
        serviceController.destroy();
        Intent toLauncher = shadowOf(Robolectric.buildActivity(LinphoneActivity.class, followLink(link)).create().get()).getNextStartedActivity();
        launch(toLauncher);
        callFromTheLinksDialog();
    }

    @Test
    public void withoutCreditTheCallButtonShowsTheCreditAlertInsteadOfCalling() {
        WorldPhone.getInstance().getAccountModel().setWorldCredit(0f);
        ((AddressText) main.findViewById(R.id.Adress)).setText("+442079460000");
        // With zero World Credit the call button shows an alert dialog, and the core keeps zero
        // calls.
        main.findViewById(R.id.Call).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void aCallRingsWithTheChosenToneAndAnsweringAcceptsWithTheDialogsParamsAndOpensTheCallScreen() {
        // Every media source reports a 1000 ms length and no preparation delay, so ringtone
        // players can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SoundsActivity> sounds = Robolectric.buildActivity(SoundsActivity.class).setup();
        // Choosing r3 on the sounds screen makes it the tone the next incoming call plays.
        sounds.get().findViewById(R.id.r3).performClick();
        sounds.pause().stop().destroy();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Only players created from here on are collected, so the ringtone is the single entry
        // checked below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // This id is what answering sends in the CORONA-trunk-id header, checked after the answer.
        WorldPhone.getInstance().setLastAccountId("trunk-7");
        LinphoneCall call = LinphoneManager.getLc().deliverIncomingCall("sip:+442079460001@127.0.0.1", true);
        run(50);
        IncomingCallDialogActivity dialog = open(main, IncomingCallDialogActivity.class);
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(1, players.size());
        assertEquals(R.raw.r3, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        dialog.findViewById(R.id.btn_answer).performClick();
        // Answering stops the vibration, releases the ringtone player (state END), accepts without
        // video and hands over to InCallActivity.
        assertFalse(vibrator.isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertEquals("trunk-7", call.getCurrentParamsCopy().getCustomHeader("CORONA-trunk-id"));
        assertFalse(call.getCurrentParamsCopy().getVideoEnabled());
        assertTrue(dialog.isFinishing());
        assertEquals(InCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterACallAnsweredOnTheDetailsScreenTheNextOneRingsAndTheCallButtonAnswersIt() {
        LinphoneCall first = LinphoneManager.getLc().deliverIncomingCall("sip:+442079460004@127.0.0.1", false);
        run(50);
        ActivityController<IncomingCallDialogActivity> dialog = Robolectric.buildActivity(IncomingCallDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        dialog.get().findViewById(R.id.lay_call_details).performClick();
        dialog.pause().stop().destroy(); // the dialog closes as the details open
        // The details screen was started by the dialog, so open looks for it from the dialog,
        // falling back to the application, rather than from main.
        open(dialog.get(), IncomingCallActivity.class).findViewById(R.id.incoming_answer).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, first.getState());
        open(main, InCallActivity.class).findViewById(R.id.incall_hang_up).performClick();
        run(50);

        LinphoneCall second = LinphoneManager.getLc().deliverIncomingCall("sip:+442079460005@127.0.0.1", false);
        run(50);
        open(main, IncomingCallDialogActivity.class);
        // With the second call ringing, the main screen's call button answers it instead of
        // dialling.
        main.findViewById(R.id.Call).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, second.getState());
        assertEquals(InCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushedCallTestAnswersTheTestersCallSendsItsDtmfAndEndsItAtItsDuration() throws Exception {
        ((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Robolectric.setupService(WorldPhoneFirebaseMessagingService.class).onMessageReceived(push("B-PARTY-TEST",
                "{\"phoneNumber\":\"61400000005\",\"duration\":3000,\"networkType\":\"Wifi\",\"accountType\":\"Personal\"}"));
        // The caller's number equals the push's phoneNumber, so the test answers this call by
        // itself.
        LinphoneCall call = LinphoneManager.getLc().deliverIncomingCall("sip:61400000005@127.0.0.1", false);
        run(50);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // DTMF goes out asynchronously, so the await polls until the sent digits start with 33.
        Backend.await(() -> call.getDtmfSent().startsWith("33"));
        // With the push's 3000 ms duration, 50 + 2500 = 2550 ms keeps the call up. The further 600
        // ms reaches 3150 ms, past the duration, so the call has ended.
        run(2500);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        run(600);
        assertFalse(LinphoneManager.getLc().isIncall());
        // The diagnostics drop the finished test call asynchronously, so this is awaited too.
        Backend.await(() -> !WorldPhone.getInstance().getDiagnostics().hasTestCall());
    }

    @Test
    public void aCallTestsWrongDestinationIsToldOnTheMainThread() throws Exception {
        ((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        WorldPhoneFirebaseMessagingService service = Robolectric.setupService(WorldPhoneFirebaseMessagingService.class);
        Thread worker = new Thread(() -> service.onMessageReceived( // pushes arrive on a worker thread
                push("A-PARTY-TEST", "{\"phoneNumber\":\"\",\"networkType\":\"Wifi\",\"accountType\":\"Personal\"}")));
        worker.start();
        worker.join();
        // run(0) drains what the worker posted to the main looper, where the toast is shown; the
        // warning is formatted with the empty number.
        run(0);
        assertEquals(String.format(main.getString(R.string.warning_wrong_destination_address), ""), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectingEndsTheCallAndACallerHangingUpClosesTheDialog() {
        LinphoneCall rejected = LinphoneManager.getLc().deliverIncomingCall("sip:+442079460002@127.0.0.1", false);
        run(50);
        open(main, IncomingCallDialogActivity.class).findViewById(R.id.btn_reject).performClick();
        assertEquals(LinphoneCall.State.CallEnd, rejected.getState());
        // Rejecting logs the call as Declined. In the second half, the caller hanging up before an
        // answer logs Missed and finishes the dialog.
        assertEquals(LinphoneCallLog.CallStatus.Declined, rejected.getCallLog().getStatus());

        LinphoneCall missed = LinphoneManager.getLc().deliverIncomingCall("sip:+442079460003@127.0.0.1", false);
        run(50);
        IncomingCallDialogActivity dialog = open(main, IncomingCallDialogActivity.class);
        LinphoneManager.getLc().deliverRemoteHangUp(missed);
        run(50);
        assertTrue(dialog.isFinishing());
        assertEquals(LinphoneCallLog.CallStatus.Missed, missed.getCallLog().getStatus());
    }

    @Test
    public void keysOfTheCallScreenSendDtmf() {
        WorldPhone.getInstance().getAccountModel().setWorldCredit(5f);
        ((AddressText) main.findViewById(R.id.Adress)).setText("+442079460000");
        main.findViewById(R.id.Call).performClick();
        InCallActivity inCall = open(main, InCallActivity.class);
        run(100);
        // The keypad must be opened first, because findDigit matches only keys that are shown.
        inCall.findViewById(R.id.incall_keypad).performClick();
        digit(inCall, "5").performClick();
        digit(inCall, "#").performClick();
        assertEquals("5#", LinphoneManager.getLc().getCurrentCall().getDtmfSent());
        // A Digit built from an empty attribute set has no label and gets no click listener.
        assertFalse(new Digit(inCall, Robolectric.buildAttributeSet().build()).hasOnClickListeners()); // a key with no text is inert
    }

    @Test
    public void registrationStateReachesTheStatusBarAndTheCallButton() {
        // The registration that setUp's 200 ms run completed is reported by the service, shown as
        // online in the status bar and used to tint the call button with the registered colour.
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, LinphoneService.getInstance().getRegistrationState());
        assertEquals(main.getString(R.string.status_online), ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        CallButton callButton = main.findViewById(R.id.Call);
        assertEquals(ContextCompat.getColor(main, R.color.call_registered), callButton.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void theDialersOwnCodesDoWhatTheCallButtonSays() {
        AddressText field = main.findViewById(R.id.Adress);
        CallButton callButton = main.findViewById(R.id.Call);

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // type presses each character's Digit on the current LinphoneActivity.
        type("*2001#");
        assertEquals("*2001#", field.getText().toString());
        // *2001# sets the e2001 preference and makes the int2001 sound the ringtone.
        callButton.performClick();
        assertTrue(WorldPhone.getInstance().getPreferences().getBoolean2("e2001", false));
        assertEquals(main.getResources().getResourceName(R.raw.int2001), AppPreferences.getInstance(main).getRingtone());

        // A long press on Erase empties the field.
        main.findViewById(R.id.Erase).performLongClick();
        // *1304# followed by 0 turns Opus off in the diagnostics and disables the opus payload at
        // 48000 Hz in the core.
        type("*1304#0");
        callButton.performClick();
        assertFalse(WorldPhone.getInstance().getDiagnostics().isOpusEnabled());
        LinphoneCore core = LinphoneManager.getLc();
        assertFalse(core.isPayloadTypeEnabled(core.findPayloadType("opus", 48000)));
        field.setText("*1304#"); // no number: the setting stays and the config is reloaded
        callButton.performClick();
        assertEquals("Opus enabled: false", ShadowToast.getTextOfLatestToast());

        // *1492#3# is refused with the INVALID Override toast.
        field.setText("*1492#3#");
        callButton.performClick();
        assertEquals("INVALID Override", ShadowToast.getTextOfLatestToast());
        field.setText("*1492#13"); // its DTMF tune takes 14.6 s, not on the screen's thread
        long start = System.nanoTime();
        // The tune plays off the main thread, so the click returns within 5 s of nanoTime even
        // though the tune lasts 14.6 s.
        callButton.performClick();
        assertTrue(System.nanoTime() - start < 5_000_000_000L);

        field.setText("*1492#4");
        callButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // *1492#4 copies the account token set in startApp.
        assertEquals("tmsi-207", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://contacts/1"))); // a clip with no text is refused
        // A long press on the field offers to paste. Confirming it with a clip that has no text
        // leaves the field as it was.
        field.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("*1492#4", field.getText().toString());

        // 12*3 is neither a number to dial nor one of the codes above, so no call is placed.
        field.setText("12*3");
        callButton.performClick();
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void type(String keys) {
        // Keys are looked up on LinphoneActivity.getInstance() rather than on a given activity.
        for (char key : keys.toCharArray()) digit(LinphoneActivity.getInstance(), String.valueOf(key)).performClick();
    }

    /** Runs the main looper for that many milliseconds of the app's clock (the SIP core runs every 20 ms). */
    private static void run(long millis) {
        // idleFor advances the looper's clock and runs everything due up to then, including the
        // core's periodic iterations; run(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Activities started from outside an activity are recorded on the application, so that is
        // checked when the given activity started none. The assertion fails if a different screen
        // was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf((Application) WorldPhone.getInstance()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Digit digit(Activity activity, String key) {
        Digit digit = findDigit(activity.getWindow().getDecorView(), key);
        assertNotNull("key " + key, digit);
        return digit;
    }

    private static Digit findDigit(View view, String key) {
        // A match is a shown Digit whose content description starts with the key. A missing
        // description becomes the string "null" through String.valueOf, so it can match only the
        // key n.
        if (view instanceof Digit && view.isShown() && key.equals(String.valueOf(view.getContentDescription()).substring(0, 1))) return (Digit) view;
        if (view instanceof ViewGroup) {
            // The search is depth-first, so the first matching key in view order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Digit found = findDigit(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives the app's launch screens one by one under Robolectric, against the real WorldPhone
 * application and the replacement server reached through Backend. Robolectric records started
 * activities but does not run them, so each test reads the intent an activity started and builds
 * the next screen from it with startFor. Where a result is expected, the test feeds that result
 * back by hand. waitFor and settle move the main looper along while background work posts back to
 * it. openMainScreen is the path shared with ServerRatesTest: it passes the gates, signs in,
 * starts LinphoneService from the launcher's intent and opens LinphoneActivity. closeApp tears
 * down whatever that path created.
 */
package com.talradex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talradex.GanymedeManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launch jobs, each from the launcher or the screen it opens, with the real WorldPhone application and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * A well-formed international mobile number, used both for sign-up through the screens and for
     * Backend.signIn.
     */
    private static final String MOBILE = "+447911123456";
    /**
     * The full set the launcher checks. Granting all of it lets the launcher go straight on, and a
     * test denies one entry to reach the explanation screen.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    private static SecurePreferences prefs() {
        return WorldPhone.getInstance().getPreferences();
    }

    @Before
    public void setUp() throws Exception {
        // Called only for its effect before anything else runs. The returned server is not kept;
        // each later use calls Backend.server() again.
        Backend.server();
        // A device has an ANDROID_ID; the app's stored values are encrypted with it.
        Settings.Secure.putString(WorldPhone.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Stored before any screen is built, so sign-up and sign-in requests have a token to send.
        WorldPhone.getInstance().setGcmToken("push-token-of-this-device"); // as the messaging service stores it
    }

    /** Marks the terms, sign-up and tutorial as done, as after a finished first launch. */
    private static void passGates() throws Exception {
        // The stored checksum is the MD5 of the raw license as 32 lowercase hex digits, so it only
        // matches while the bundled license text stays the same.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream license = WorldPhone.getInstance().getResources().openRawResource(R.raw.license)) {
            md5.update(license.readAllBytes());
        }
        // BigInteger(1, ...) reads the digest as a positive number so no minus sign appears, and
        // %032x pads it back to 32 digits. For example, a digest starting with byte 0x0f would
        // otherwise lose its leading 0 and come out 31 digits long.
        prefs().putString2(WorldPhone.getInstance().getString(R.string.pref_license_checksum_key), String.format("%032x", new BigInteger(1, md5.digest())), SecurePreferences.CommitMode.Apply);
        prefs().putBoolean("signUpCompleted", true, SecurePreferences.CommitMode.Apply);
        prefs().putBoolean("tutorialCompleted", true, SecurePreferences.CommitMode.Apply);
    }


    /** Runs the main looper, its clock too (the SIP core iterates on it), until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 50 ms of real time and advances the looper clock by 50 ms. Two hundred
        // passes give background threads and timed main-thread work up to about 10 seconds each.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a condition that never came true fails the test
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Activity> T startFor(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent that was started, so any extras the caller put
        // in reach it. setup() takes it through create, start and resume.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void firstLaunchShowsTermsAcceptLeadsOnDeclineCloses() {
        // With no preferences stored, the launcher's first step is the terms screen, started for a
        // result.
        LinphoneLauncherActivity declined = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        Intent terms = shadowOf(declined).getNextStartedActivityForResult().intent;
        TandCActivity tandC = Robolectric.buildActivity(TandCActivity.class, terms).setup().get();
        assertTrue(((TextView) tandC.findViewById(R.id.licenseText)).getText().toString().startsWith("WorldPhone - Terms"));
        tandC.findViewById(R.id.decline).performClick();
        // The launcher only learns TandCActivity's answer through this call, with the result code
        // TandCActivity set and no data.
        shadowOf(declined).receiveResult(terms, shadowOf(tandC).getResultCode(), null);
        // Declining writes nothing, so the second launcher below is shown the terms again.
        assertTrue(declined.isFinishing());

        LinphoneLauncherActivity accepted = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        terms = shadowOf(accepted).getNextStartedActivityForResult().intent;
        assertEquals(TandCActivity.class.getName(), terms.getComponent().getClassName());
        tandC = Robolectric.buildActivity(TandCActivity.class, terms).setup().get();
        tandC.findViewById(R.id.accept).performClick();
        shadowOf(accepted).receiveResult(terms, shadowOf(tandC).getResultCode(), null);
        // Accepting moves the launcher on to sign-up, which is also started for a result.
        assertEquals(SignUpActivity.class.getName(), shadowOf(accepted).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Enters the number on the sign-up screen and submits it. */
    private static SignUpActivity signUp(String mobile) {
        // The screen is built fresh on each call. The valid and malformed cases in one test
        // therefore share no typed text or error state.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.mobile_number)).setText(mobile);
        signUp.findViewById(R.id.submit).performClick();
        return signUp;
    }

    @Test
    public void signUpWithValidNumberReachesVerificationMalformedShowsError() throws Exception {
        ActivityController<SignUpActivity> left = Robolectric.buildActivity(SignUpActivity.class).setup();
        InputMethodManager keyboard = (InputMethodManager) left.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The screen opens with the keyboard already up for typing the number.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        left.pause(); // leaving the screen hides the keyboard
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // A number this short must be rejected on the screen itself, with the invalid-number
        // message shown.
        SignUpActivity signUp = signUp("+44 12");
        TextView error = signUp.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(signUp.getString(R.string.sign_up_error_invalid_number), error.getText().toString());

        SignUpActivity valid = signUp(MOBILE);
        // The verify_token fragment appears only after the server has answered the sign-up, so
        // this waits on the looper instead of asserting at once.
        waitFor(() -> valid.getSupportFragmentManager().findFragmentByTag("verify_token") != null);
        // The flag is stored at the same point, so a relaunch can tell that a code is pending.
        assertTrue(prefs().getBoolean2("verifyToken", false));
    }

    @Test
    public void smsCodeFromServerVerifiesAndAccountIsStored() throws Exception {
        SignUpActivity signUp = signUp(MOBILE);
        waitFor(() -> signUp.getSupportFragmentManager().findFragmentByTag("verify_token") != null);
        // The code is read from the server's record of the SMS it would have sent to this number.
        String code = Backend.server().lastSmsCode(MOBILE);
        WorldPhone.getInstance().setPendingTarget(code); // what SmsListener does with the SMS
        // Gives the screen a second of looper time to pick up the pending target and copy it into
        // the code field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(code, ((EditText) signUp.findViewById(R.id.token)).getText().toString());
        signUp.findViewById(R.id.verify).performClick();
        // Verification goes to the server and back, so the screen finishes some time after the
        // click.
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The account is looked up on the server by the token the app stored. Matching IDs show
        // that the app kept the account the server issued for that token.
        WorldPhoneServer.Account account = Backend.server().account(WorldPhone.getInstance().getActiveAccount().getToken());
        assertEquals(account.id, WorldPhone.getInstance().getActiveAccount().getAccountId());
    }

    @Test
    public void theCodeScreenSendsTheCodeAgainOrCallsWithIt() throws Exception {
        SignUpActivity signUp = signUp(MOBILE);
        waitFor(() -> signUp.getSupportFragmentManager().findFragmentByTag("verify_token") != null);
        String first = Backend.server().lastSmsCode(MOBILE);
        signUp.findViewById(R.id.resend_code).performClick();
        // The resend is confirmed only by a toast, so the test waits for that toast text.
        waitFor(() -> signUp.getString(R.string.verify_code_resent).equals(ShadowToast.getTextOfLatestToast()));
        signUp.findViewById(R.id.voice_code).performClick();
        waitFor(() -> signUp.getString(R.string.verify_code_calling).equals(ShadowToast.getTextOfLatestToast()));
        // Each request must have left an SMS code recorded for the number.
        assertTrue(first != null && Backend.server().lastSmsCode(MOBILE) != null);

        // Changing the IMSI after sign-up makes the next resend come from a device the server
        // rejects.
        WorldPhone.getInstance().getActiveAccount().setImsi("505000000000000"); // a device the server never saw sign up
        signUp.findViewById(R.id.resend_code).performClick();
        TextView error = signUp.findViewById(R.id.error_message);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // A refused resend shows the code-not-sent message on the screen rather than a toast.
        assertEquals(signUp.getString(R.string.verify_error_code_not_sent), error.getText().toString());
    }

    @Test
    public void tutorialPagesThroughToGetStarted() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        View getStarted = tutorial.findViewById(R.id.get_started);
        // Starts at page 1 and checks the button before each move. With four pages, say, it checks
        // pages 0, 1 and 2, moves to 3, and only that last page may show the button. This needs at
        // least one page.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            assertEquals(View.INVISIBLE, getStarted.getVisibility());
            pager.setCurrentItem(page);
        }
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        getStarted.performClick();
        // Get started ends the tutorial with RESULT_OK, which its caller expects when the tutorial
        // is finished.
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(tutorial.isFinishing());
    }

    /** Lets the launcher's permission thread hand proceed to the main looper, a few times over. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep followed by idling the looper let a post from the launcher's
        // thread land, even when it arrives after the first idle.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The one explanation screen the activity started, with nothing started or requested after it. */
    private static PermissionsExplanationActivity explanationOnce(Activity from) throws InterruptedException {
        // Settling before reading the intent lets the screen be started at all. Settling after it
        // lets any further start or request appear, so it can be caught.
        settle();
        PermissionsExplanationActivity explanation = startFor(from, PermissionsExplanationActivity.class);
        settle();
        // Nothing else may have been started after the explanation. Otherwise the screen would be
        // shown twice.
        assertNull(shadowOf(from).getNextStartedActivity());
        return explanation;
    }

    @Test
    public void missingPermissionShowsItsExplanationOnceUntilRetry() throws Exception {
        passGates();
        shadowOf(WorldPhone.getInstance()).grantPermissions(PERMISSIONS);
        shadowOf(WorldPhone.getInstance()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With a rationale to show, the launcher must explain the permission instead of asking for
        // it.
        shadowOf(WorldPhone.getInstance().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        PermissionsExplanationActivity explanation = explanationOnce(launcher);
        // No permission request was made, as expected when a rationale is due.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        LinearLayout rows = explanation.findViewById(R.id.lay_rationale_list);
        assertEquals(1, rows.getChildCount());
        // One row per missing permission, and only RECORD_AUDIO is missing here.
        assertEquals("Microphone", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_name)).getText().toString());

        // Refused for good: no rationale, so Retry's launcher asks; the refusal it gets back is explained, and not asked again.
        shadowOf(WorldPhone.getInstance().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // Retry starts a fresh launcher rather than asking from the explanation screen.
        explanation.findViewById(R.id.btn_retry).performClick();
        LinphoneLauncherActivity asking = startFor(explanation, LinphoneLauncherActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Only the missing permission is asked for, not the whole set.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(asking).clearNextStartedActivities(); // the request's own screen
        // Called by hand with a refusal, because Robolectric does not answer the request on its
        // own.
        asking.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        explanation = explanationOnce(asking);
        // The same request object means the refusal did not lead to a second request.
        assertSame(request, shadowOf(asking).getLastRequestedPermission());
        // The launcher that asked finishes, leaving the explanation screen in charge.
        assertTrue(asking.isFinishing());

        // Retry after granting in Settings opens the main screen.
        explanation.findViewById(R.id.btn_retry).performClick();
        // Retry again relaunches the launcher. openMainScreen then grants everything and follows
        // that launcher through to the main screen.
        assertEquals(LinphoneLauncherActivity.class.getName(), shadowOf(explanation).getNextStartedActivity().getComponent().getClassName());
        openMainScreen();
    }

    /**
     * Set by openMainScreen so closeApp can destroy them. They stay null in tests that never reach
     * the main screen.
     */
    private ServiceController<LinphoneService> service;
    private ActivityController<LinphoneActivity> main;

    /** Passes the gates as a signed-up user, lets the service come up and opens the main screen as the launcher does. */
    LinphoneActivity openMainScreen() throws Exception {
        passGates();
        // Signs the number in on the server. The float argument is passed through as given.
        Backend.signIn(MOBILE, 5f);
        GanymedeManager.getInstance().connectToServer(WorldPhone.getInstance().getActiveAccount()); // as sign-up ends
        shadowOf(WorldPhone.getInstance()).grantPermissions(PERMISSIONS);
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        // The service is built from the intent the launcher started, then created and given one
        // start command with flags 0 and start ID 1.
        service = Robolectric.buildService(LinphoneService.class, shadowOf(launcher).getNextStartedService()).create().startCommand(0, 1);
        // Peeking leaves the intent in place, so the line that follows can still check its class
        // and consume it.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(LinphoneActivity.class.getName(), shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName());
        // Kept in the field so closeApp can take the activity down later.
        main = Robolectric.buildActivity(LinphoneActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        return main.get();
    }

    /** The service and the main screen are singletons that outlive a test. */
    @After
    public void closeApp() {
        // Goes back through the lifecycle in the reverse order of setup, from pause to stop to
        // destroy, before the service is destroyed.
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void mainScreenShowsRegistrationStateAndCredit() throws Exception {
        LinphoneActivity main = openMainScreen();
        // Registration finishes in the background, so the test waits until the status text shows
        // the online state.
        waitFor(() -> main.getString(R.string.status_online).contentEquals(((TextView) main.findViewById(R.id.statusText)).getText()));
        TextView credit = main.findViewById(R.id.creditRemaining);
        assertEquals(View.VISIBLE, credit.getVisibility());
        // The credit line must show exactly the account model's status text, not a value formatted
        // separately.
        assertEquals(WorldPhone.getInstance().getAccountModel().getStatusText(), credit.getText().toString());
    }

    @Test
    public void switchingAccountUpdatesTheIcon() throws Exception {
        LinphoneActivity main = openMainScreen();
        TextView accountIcon = main.findViewById(R.id.account_icon);
        assertEquals(main.getString(R.string.account_personal), accountIcon.getText().toString());
        // One click toggles the account from personal to business. The icon text changes once the
        // switch has been applied.
        accountIcon.performClick();
        waitFor(() -> main.getString(R.string.account_business).contentEquals(accountIcon.getText()));
        // The switch signs the account in again on a thread of its own and then refreshes the session: let that end within this test.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

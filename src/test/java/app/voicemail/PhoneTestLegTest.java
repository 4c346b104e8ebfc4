/*
 * Checks that a B-party call test built from a push's JSON accepts only an incoming call whose
 * caller number matches its phoneNumber, whatever the display name, and counts as finished once
 * the elapsed milliseconds reach its duration.
 */
package app.voicemail;

import static org.junit.Assert.*;

import com.talradex.helpers.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;

/** The B party of a pushed call test: its settings come from the push's JSON. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTestLegTest {
    @Test
    public void bPartyMatchesTheTestersCallAndEndsAtItsDuration() {
        PhoneTest leg = new PhoneTest(Consts.TestLeg.BPartyTest,
                "{\n\t\"phoneNumber\": \"61400000005\",\n\t\"duration\": 60000,\n\t\"networkType\": \"Wifi\",\n\t\"accountType\": \"Personal\"\n}");
        LinphoneCore core = LinphoneCoreFactory.instance().createLinphoneCore(null, null);

        assertTrue(leg.matchesCall(core.deliverIncomingCall("\"Tester\" <sip:61400000005@127.0.0.1>", false)));
        assertFalse(leg.matchesCall(core.deliverIncomingCall("sip:61400000006@127.0.0.1", false)));
        // The bound is inclusive: 59999 is one short of the 60000 duration, so only 60000 reaches
        // it.
        assertFalse(leg.isDurationReached(59999));
        assertTrue(leg.isDurationReached(60000));
    }
}

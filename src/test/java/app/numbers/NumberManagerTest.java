/*
 * Checks NumberManager's list of the user's own numbers. It is rebuilt from the stored username
 * and the "crn_dds" business-line string, merged with owned DIDs from the server, and saved, so a
 * new NumberManager on the same app reads the same list. setUp fixes the device id the stored
 * preferences are encrypted with and sets the username that becomes the primary number.
 */
package app.numbers;

import static org.junit.Assert.*;

import android.provider.Settings;

import app.account.SipAccount;
import app.telephony.Identity;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's own numbers: business lines and the primary number, then the DIDs the server reports. */
@RunWith(RobolectricTestRunner.class)
public class NumberManagerTest {
    private WorldPhone app;

    @Before
    public void setUp() {
        app = WorldPhone.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The username serves as the primary, Personal number in the rebuilt list.
        app.getPreferences().putStringForResource(R.string.pref_username_key, "61400000001", SecurePreferences.CommitMode.Commit);
    }

    private static Identity identity(String xml) throws Exception {
        return new Identity(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    @Test
    public void refreshRebuildsBusinessLinesAndPrimaryNumberOnFile() {
        // Business lines are separated by '|', and each may carry a label after ':', e.g.
        // "111:Office" is number 111 labelled Office.
        app.getPreferences().putString2("crn_dds", "111:Office|222", SecurePreferences.CommitMode.Commit);
        NumberManager manager = new NumberManager(app);
        boolean[] completed = {false};
        // refresh returns true and has already run its callback and finished by the time it
        // returns, as the next two assertions show.
        assertTrue(manager.refresh(() -> completed[0] = true));
        assertTrue(completed[0]);
        assertFalse(manager.isRefreshing());

        // The list read by a new instance is 3 long: the primary number first, then the two
        // business lines.
        List<NumberManager.NumberEntry> numbers = new NumberManager(app).getNumbers();
        assertEquals(3, numbers.size());
        assertEquals("61400000001", numbers.get(0).number);
        assertEquals(Consts.AccountType.Personal, numbers.get(0).type);
        NumberManager.NumberEntry office = new NumberManager(app).getNumber("111");
        assertEquals("Office", office.label);
        assertEquals(Consts.AccountType.Business, office.type);
        // Saving writes the business lines back with a trailing '|' after the last entry.
        assertEquals("111:Office|222|", app.getPreferences().getString2("crn_dds", ""));
        assertTrue(new NumberManager(app).hasBusinessNumbers());
    }

    @Test
    public void ownedDidsMergeIntoTheStoredNumbers() throws Exception {
        NumberManager manager = new NumberManager(app);
        manager.setMobileNumber("61400000001");
        // The primary identity matching the mobile number is kept under the key "mobile_number",
        // not under its own number. The virtual one keeps its number, its renewal cost, its voice
        // flag as active and its expiry date.
        manager.applyOwnedDids(new SipAccount(Consts.AccountType.Personal), Arrays.asList(
                identity("<identity><id>61400000001</id><id-type>primary</id-type><voice>true</voice></identity>"),
                identity("<identity><id>61280000002</id><id-type>virtual_id</id-type><expiry>2027-03-01T10:00:00Z</expiry>"
                        + "<voice>false</voice><cost><renewal>4.5</renewal></cost></identity>")));

        assertEquals(2, manager.getNumbers().size());
        assertNull(manager.getNumber("61400000001"));
        assertTrue(manager.getNumber("mobile_number").active);
        NumberManager.NumberEntry virtual = new NumberManager(app).getNumber("61280000002");
        // The renewal cost 4.5 becomes the entry's cost, and voice=false leaves it inactive.
        assertEquals(4.5, virtual.cost, 1e-6);
        assertFalse(virtual.active);
        // The expiry "2027-03-01T10:00:00Z" is read as a calendar in March 2027.
        assertEquals(2027, virtual.expiryDate.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, virtual.expiryDate.get(Calendar.MONTH));
    }
}

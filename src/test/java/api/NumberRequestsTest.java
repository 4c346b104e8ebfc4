/*
 * Runs the number-leasing requests in order against the test backend: list countries, areas and
 * numbers, try a purchase without and then with enough credit, then read the owned numbers. Each
 * request's callback appends a status and response pair to results, and expect waits for the
 * oldest pair, checks its status and hands back the response. A second test swaps in a token the
 * server never issued and expects every request to fail.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talradex.WorldPhone;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.telephony.Did;
import app.telephony.Identity;
import responses.AreasResponse;
import responses.CountriesResponse;
import responses.DidsResponse;
import responses.OwnedDidsResponse;
import responses.Response;

/** The leasing requests (countries, areas, numbers, buy, owned numbers) against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class NumberRequestsTest {
    /**
     * Pairs of {status, response} in arrival order, so each expect call takes the oldest one.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final BaseRequest.Callback callback = (status, response) -> results.add(new Object[]{status, response});
    private WorldPhoneServer server;
    private WorldPhoneServer.Account account;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // A starting credit of 5 is too little for the first number, so the first purchase below
        // is refused.
        account = Backend.signIn("+61400000101", 5f);
    }

    /**
     * Blocks until a callback has fired, then removes the oldest result so later calls do not see
     * it again.
     */
    private Response expect(BaseRequest.Status status) throws InterruptedException {
        Backend.await(() -> !results.isEmpty());
        Object[] result = results.remove(0);
        assertEquals(status, result[0]);
        return (Response) result[1];
    }

    @Test
    public void leasingANumberNeedsCreditAndMovesItToTheOwnedNumbers() throws Exception {
        new GetCountries(callback);
        assertTrue(((CountriesResponse) expect(BaseRequest.Status.Success)).getItems().stream().anyMatch(c -> "AU".equals(c.isoCode)));
        new GetAreas("AU", callback);
        // The test backend offers exactly three areas for AU.
        assertEquals(3, ((AreasResponse) expect(BaseRequest.Status.Success)).getItems().size());
        new GetDids("612", "AU", callback);
        Did did = ((DidsResponse) expect(BaseRequest.Status.Success)).getItems().get(0);

        // At 5 credit the purchase is refused as InsufficientCredit and the number stays without
        // an owner.
        new BuyNumber(did.number, "USD", did.provider, callback);
        expect(BaseRequest.Status.InsufficientCredit);
        assertNull(server.ownerOf(did.number));

        // Raises the credit directly on the server's account record, with no request, before
        // buying again.
        account.worldCredit = 20f;
        new BuyNumber(did.number, "USD", did.provider, callback);
        expect(BaseRequest.Status.Success);
        assertEquals(account.id, server.ownerOf(did.number));
        // The charge is the number's cost, e.g. a cost of 4.5 leaves 15.5, and the 0.001 tolerance
        // absorbs float rounding.
        assertEquals(20f - did.cost, account.worldCredit, 0.001);

        new GetOwnedDids(WorldPhone.getInstance().getActiveAccount(), callback);
        List<Identity> owned = ((OwnedDidsResponse) expect(BaseRequest.Status.Success)).getDids();
        // The bought number now comes back as a virtual_id identity and no longer appears among
        // the numbers offered for 612.
        assertTrue(owned.stream().anyMatch(i -> did.number.equals(i.id) && i.idType == Identity.IdType.virtual_id));
        new GetDids("612", "AU", callback);
        assertTrue(((DidsResponse) expect(BaseRequest.Status.Success)).getItems().stream().noneMatch(d -> did.number.equals(d.number)));
    }

    @Test
    public void aTokenTheServerDidNotIssueFails() throws Exception {
        // Replaces the signed-in token with one the server never issued, so each of the three
        // requests below must fail.
        WorldPhone.getInstance().getActiveAccount().setToken("not-issued");
        new GetCountries(callback);
        expect(BaseRequest.Status.Fail);
        new GetOwnedDids(WorldPhone.getInstance().getActiveAccount(), callback);
        expect(BaseRequest.Status.Fail);
        new BuyNumber("61291230002", "USD", "", callback);
        expect(BaseRequest.Status.Fail);
    }
}

/*
 * Checks that EncodedUrlRequest reports Success when the encoded callback URL reaches a known
 * server callback and Fail when it names an unknown path. Each request's status lands in results
 * through its callback, Backend.await polls until one is there, and removing it leaves the list
 * empty so the next wait reads only the next request's status.
 */
package api;

import static org.junit.Assert.assertEquals;

import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** A test call's callback URL arrives Base64-encoded and is posted back to the server. */
@RunWith(RobolectricTestRunner.class)
public class EncodedUrlRequestTest {
    private final List<BaseRequest.Status> results = new ArrayList<>();

    @Test
    public void theDecodedCallbackUrlIsPostedAndAMissingOneFails() throws Exception {
        WorldPhoneServer server = Backend.server();
        Backend.signIn("+61400000108", 0f);
        // The server records the call under the id "test-7" it was given, which is checked below.
        new EncodedUrlRequest(server.testCallbackUrl("test-7"), (status, response) -> results.add(status));
        Backend.await(() -> !results.isEmpty());
        assertEquals(BaseRequest.Status.Success, results.remove(0));
        assertEquals("test-7", server.testCallbacks().get(0));

        // Encodes the base URL plus a path the server has no callback for as UTF-8 bytes, so the
        // request runs the same way as before and only the target is wrong.
        String missing = Base64.getEncoder().encodeToString((server.getBaseUrl() + "/api/devices/no_such_callback").getBytes("UTF-8"));
        new EncodedUrlRequest(missing, (status, response) -> results.add(status));
        Backend.await(() -> !results.isEmpty());
        assertEquals(BaseRequest.Status.Fail, results.remove(0));
    }
}

package api;

import static org.junit.Assert.assertEquals;

import com.talradex.helpers.Consts;
import com.talradex.server.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * VerifyToken's error path without any answer (no connection): the callback still hears Fail.
 * A right and a wrong code against the replacement server are in client.SignUpRequestsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyTokenRequestTest {
    private final List<BaseRequest.Status2> results = new ArrayList<>();

    @After
    public void pointBackAtTheServer() throws Exception {
        Backend.server();
    }

    @Test
    public void anUnreachableServerReachesTheCallbackAsFail() throws Exception {
        Backend.server();
        try (ServerSocket closed = new ServerSocket(0)) {
            Consts.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        new VerifyToken("123456", "push-token", (status, response) -> results.add(status));
        Backend.await(() -> !results.isEmpty());
        assertEquals(BaseRequest.Status2.Fail, results.get(0));
    }
}

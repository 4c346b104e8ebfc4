/*
 * Covers the sign-up requests against the replacement server: sending a code, re-sending it to a
 * changed number, and verifying it to get an account. It also covers their failures, from bad
 * input up to a server that cannot be reached. Codes are read from the server's SMS record.
 * VerifyToken is created directly, and its callback feeds the shared results queue.
 */
package com.talradex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.model.APIModels;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import api.BaseRequest;
import api.VerifyToken;
import auth.AccountResult;
import responses.VerifyTokenResponse;

/**
 * Sign-up: sign_up.xml sends a code, modify_mobile_number.xml re-sends it, verify_token.xml checks it and issues the account;
 * their error paths, down to no connection at all.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpRequestsTest extends ClientResults {
    private WorldPhoneServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // Sign-up and number changes are tied to this IMSI. The second test changes it to get an
        // unknown device.
        WorldPhone.getInstance().getActiveAccount().setImsi("505019990001");
    }

    @Test
    public void theSmsCodeVerifiesAndIssuesTheAccount() throws Exception {
        NorwoodClient client = WorldPhone.getInstance().getNorwoodClient();
        client.signUp("505019990001", "+61400000103", "1.0", "mac", "gcm", resultCallback());
        // A successful sign-up reports an incentive of 10.
        assertEquals(10, ((APIModels.SignupResponse) next()).signupIncentive);
        String firstCode = server.lastSmsCode("+61400000103");
        assertNotNull(firstCode);

        // The change is made from the number that signed up. Afterwards the code is recorded under
        // the new number.
        client.changeMobileNumber("+61400000103", "+61400000104", "1.0", simpleCallback);
        assertEquals("success", next());
        String code = server.lastSmsCode("+61400000104");
        assertNotNull(code);

        // Picks a code that cannot equal the real one: if the real code is 000000 it uses 111111,
        // and otherwise 000000.
        new VerifyToken(code.equals("000000") ? "111111" : "000000", "gcm", (status, response) -> results.add(status));
        assertEquals(BaseRequest.Status.Unauthorised, next());
        new VerifyToken(code, "gcm", (status, response) -> results.add(response));
        // The right code gives a response that carries the issued account.
        AccountResult account = ((VerifyTokenResponse) next()).getAccountResult();
        // The account must belong to the changed number, not the one first signed up.
        assertEquals("+61400000104", server.account(account.getAuthToken()).mobile);
        assertEquals(server.account(account.getAuthToken()).id, account.getAccountId());
    }

    @Test
    public void incompleteOrUnknownSignUpsFail() throws Exception {
        NorwoodClient client = WorldPhone.getInstance().getNorwoodClient();
        // An empty mobile number is refused.
        client.signUp("505019990001", "", "1.0", "mac", "gcm", resultCallback());
        assertEquals("failure", next());
        WorldPhone.getInstance().getActiveAccount().setImsi("505019990009");
        client.changeMobileNumber("+61400000103", "+61400000105", "1.0", simpleCallback);
        assertEquals("failure", next());
        new VerifyToken("123456", "gcm", (status, response) -> results.add(status));
        // Only the status is checked to be something other than Success, since which failure
        // status comes back is not fixed here.
        assertNotEquals(BaseRequest.Status.Success, next());
    }

    @Test
    public void anUnreachableServerReachesVerifyTokensCallbackAsFail() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The base URL is a static field, so every request made after this goes to that port.
            Consts.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        new VerifyToken("123456", "gcm", (status, response) -> results.add(status));
        // The refused connection must still reach the callback, with status Fail.
        assertEquals(BaseRequest.Status.Fail, next());
    }
}

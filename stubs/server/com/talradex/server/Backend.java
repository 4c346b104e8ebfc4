// Stand-in helper: starts the replacement backend for Robolectric tests and points the app at it.
package com.talradex.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import app.account.SipAccount;

public class Backend {
    private static WorldPhoneServer server;

    /** One server per test class loader; each call points Consts (apiBaseUrl, primaryServer) at it. */
    public static synchronized WorldPhoneServer server() throws Exception {
        if (server == null) {
            server = WorldPhoneServer.start();
            System.setProperty(Consts.SERVER_PROPERTY, server.getBaseUrl());
        }
        Consts.apiBaseUrl = server.getBaseUrl();
        Consts.primaryServer = server.getBaseUrl().replaceFirst("^http://", "");
        return server;
    }

    /** Makes a server account and stores its IMSI, token and number in the app's active account. */
    public static WorldPhoneServer.Account signIn(String mobile, float worldCredit) throws Exception {
        WorldPhoneServer.Account account = server().createAccount("5050" + mobile.replaceAll("\\D", ""), mobile, worldCredit);
        SipAccount active = WorldPhone.getInstance().getActiveAccount();
        active.setImsi(account.imsi);
        active.setToken(account.authToken);
        active.setAccountId(account.id);
        return account;
    }

    /**
     * Runs the main looper (Volley and Retrofit deliver there) until done, for at most 15 s of real
     * time (Instant reads the wall clock; System.currentTimeMillis is Robolectric's paused clock).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = Instant.now().toEpochMilli() + 15000;
        while (!done.getAsBoolean()) {
            if (Instant.now().toEpochMilli() > end) throw new AssertionError("no answer from the app within 15 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

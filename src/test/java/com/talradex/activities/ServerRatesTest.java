/*
 * Opens the main screen through LaunchFlowTest's helpers. It then checks that the dialer shows the
 * rate the server sent rather than the bundled one. A LaunchFlowTest is made by hand here, so its
 * setUp and closeApp are called explicitly.
 */
package com.talradex.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.talradex.WorldPhone;
import com.talradex.server.Backend;
import com.talradex.ui.AddressText;
import com.talradex.worldphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rates download once per process, so this launch has a test JVM (class) of its own. */
@RunWith(RobolectricTestRunner.class)
public class ServerRatesTest {
    @Test
    public void onceConnectedTheDialerShowsTheServersRate() throws Exception {
        // JUnit runs @Before and @After only for this class's own instance. The borrowed instance
        // needs them called directly.
        LaunchFlowTest launch = new LaunchFlowTest();
        launch.setUp();
        try {
            LinphoneActivity main = launch.openMainScreen();
            // The rates arrive in the background once the account is registered.
            Backend.await(() -> "0.12/min".equals(WorldPhone.getInstance().getAccountModel().lookupTariff("+61412345678").getCostText()));
            ((AddressText) main.findViewById(R.id.Adress)).setText("+61 412 345 678"); // 0.15/min in the bundled rates
            // The destination line joins the name, the matched prefix in brackets and the cost,
            // and here the cost is the server's.
            assertEquals("Australia Mobile (+614) 0.12/min", ((TextView) main.findViewById(R.id.call_destination)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so the service and main screen are still
            // destroyed.
            launch.closeApp();
        }
    }
}

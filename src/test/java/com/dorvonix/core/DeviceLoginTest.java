package com.dorvonix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvonix.DeviceStandIn;
import com.dorvonix.network.HTTPProtocolManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Discovery and login against the device stand-in of stubs/device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

    @After
    public void restoreInterface() {
        // Puts back xled0 after the first test changed it, and stops the discovery that
        // discoverLogin started.
        System.setProperty("xled.interface", "xled0");
        WorkflowManager.getInstance().stop();
    }

    @Test
    public void discoveryKeepsRetryingUntilTheDeviceAnswers() throws Exception {
        final CountDownLatch found = new CountDownLatch(1);
        final AtomicReference<String> host = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        // No interface has this name, so NetworkUtils.getBroadcastAddress returns null and
        // discovery cannot reach the device.
        System.setProperty("xled.interface", "no-device");
        WorkflowManager.getInstance().discoverLogin(RuntimeEnvironment.getApplication(), new WorkflowManager.DiscoverLoginResponse() {
            @Override public void onSuccess(String hostAddress, String accessToken, String deviceId) {
                host.set(hostAddress);
                found.countDown();
            }

            @Override public void onError(Exception e) {
                error.set(e);
            }

            @Override public void onNeedUpdateFirmware(String hostAddress, String actualVersion, String newVersion, int productVersion, String productCode) {
            }
        }, true);
        // No device within 2.5 seconds, and onError is never called either (checked last), so a
        // missing broadcast address leads to retries, not an error.
        assertFalse(found.await(2500, TimeUnit.MILLISECONDS));
        System.setProperty("xled.interface", "xled0");
        // A later attempt must read the restored property and find the device within 10 seconds.
        assertTrue(found.await(10, TimeUnit.SECONDS));
        assertEquals("10.77.0.2", host.get());
        assertNull(error.get());
    }

    @Test
    public void loginWithAWrongChallengeResponseIsRefusedAndNoTokenUsed() throws Exception {
        int start = DeviceStandIn.mark();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        // Another MAC than the device's gives another expected challenge-response.
        HTTPProtocolManager.getInstance().loginVerify("http://10.77.0.2", "11:22:33:44:55:66", new HTTPProtocolManager.LoginVerifyResponse() {
            @Override public void onSuccess(String authToken, String bssid) {
                result.set("token " + authToken);
                done.countDown();
            }

            @Override public void onError(Exception e) {
                result.set(e.getMessage());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The refusal comes back as the error message genuine_error instead of a token.
        assertEquals("genuine_error", result.get());
        String log = DeviceStandIn.logSince(start);
        assertTrue(log.contains("HTTP POST login"));
        // The login POST is made but the verify POST never is, so a refused challenge gets no
        // token.
        assertFalse(log.contains("HTTP POST verify"));
    }
}

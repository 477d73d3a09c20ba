/*
 * Drives HTTPProtocolManager and WorkflowManager against DeviceStandIn and checks both the
 * reported outcome and the requests DeviceStandIn logged. Each test logs in first and keeps the
 * host, base URL, token and MAC it got back. It then takes a log mark so that logSince returns
 * only lines from that test. Outcome collects a callback's result, and await returns it as "ok" or
 * "error: ..." text.
 */
package com.dorvonix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.DeviceStandIn;
import com.dorvonix.DeviceStandIn.Outcome;
import com.dorvonix.core.WorkflowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device set-up and settings calls against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    private String host;
    private String url;
    private String token;
    private String mac;
    private int mark;

    @Before
    public void logIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The login answers host, access token and MAC, in that order.
        String[] device = DeviceStandIn.login(context);
        host = device[0];
        url = "http://" + host;
        token = device[1];
        mac = device[2];
        // The mark is taken after login, so this login is not in the logs the tests read.
        mark = DeviceStandIn.mark();
    }

    @After
    public void stopDiscovery() {
        // Stops the shared WorkflowManager so work it started does not run on into the next test.
        WorkflowManager.getInstance().stop();
    }

    @Test
    public void homeWifiReachesTheDeviceWithTheEncryptedPassword() throws Exception {
        JSONObject packet = PacketHelper.createPacketConfigure("HomeNet", "s3cret pass", mac);
        // The plain password must not appear in the packet. The log then shows the device read it
        // back, so it travels encrypted and is turned back into text on the device side.
        assertTrue(!packet.toString().contains("s3cret"));
        Outcome outcome = new Outcome();
        HTTPProtocolManager.getInstance().networkStatus(url, token, packet, outcome);
        assertEquals("ok", outcome.await());
        assertTrue(DeviceStandIn.logSince(mark).contains("joins HomeNet with password s3cret pass"));
    }

    @Test
    public void settingsCallsReachTheDevice() throws Exception {
        Outcome name = new Outcome();
        HTTPProtocolManager.getInstance().deviceName(url, token, "Porch", name);
        assertEquals("ok", name.await());

        Outcome scan = new Outcome();
        HTTPProtocolManager.getInstance().networkScan(url, token, scan);
        assertEquals("ok", scan.await());
        final AtomicReference<JSONObject> results = new AtomicReference<>();
        final CountDownLatch resultsDone = new CountDownLatch(1);
        // Results come by callback, and the latch lets the test wait up to 15 s. onError also
        // counts down, so a failure ends the wait at once; results is then null and the next check
        // fails.
        HTTPProtocolManager.getInstance().networkScanResults(url, token, new HTTPProtocolManager.NetworkScanResultsResponse() {
            @Override public void onSuccess(JSONObject response) {
                results.set(response);
                resultsDone.countDown();
            }

            @Override public void onError(Exception e) {
                resultsDone.countDown();
            }
        });
        assertTrue(resultsDone.await(15, TimeUnit.SECONDS));
        assertTrue(results.get().has("networks"));

        Outcome config = new Outcome();
        // Describes one string of 100 LEDs starting at LED 0.
        JSONObject strings = new JSONObject().put("strings", new JSONArray().put(new JSONObject().put("first_led_id", 0).put("length", 100)));
        HTTPProtocolManager.getInstance().ledConfig(url, token, strings, config);
        assertEquals("ok", config.await());

        Outcome driver = new Outcome();
        // WorkflowManager takes the bare host and builds the URL itself, whereas
        // HTTPProtocolManager takes the full URL.
        WorkflowManager.getInstance().ledDriverParams(host, token, 3, driver);
        assertEquals("ok", driver.await());

        Outcome demo = new Outcome();
        WorkflowManager.getInstance().ledModeDemo(host, token, demo);
        assertEquals("ok", demo.await());
        Outcome effect = new Outcome();
        // Sends effect 2 with null as the fourth argument; the log shows only mode and effect_id
        // in the body.
        WorkflowManager.getInstance().ledModeEffect(host, token, 2, null, effect);
        assertEquals("ok", effect.await());

        String log = DeviceStandIn.logSince(mark);
        assertTrue(log.contains("HTTP POST device_name {\"name\":\"Porch\"}"));
        assertTrue(log.contains("HTTP POST led/driver_params {\"timing_adjust\":3}"));
        assertTrue(log.contains("HTTP POST led/mode {\"mode\":\"demo\"}"));
        assertTrue(log.contains("HTTP POST led/mode {\"mode\":\"effect\",\"effect_id\":2}"));
    }

    @Test
    public void anotherCodeIsAnErrorAndA401LogsInAgain() throws Exception {
        Outcome update = new Outcome();
        JSONObject wrong = new JSONObject().put("checksum", new JSONObject().put("stage0_sha1sum", "00").put("stage1_sha1sum", "00"));
        HTTPProtocolManager.getInstance().fwUpdate(url, token, wrong, update);
        // The device rejects these checksums, and its reply carries a non-success code, which the
        // manager reports as "error: code error".
        assertEquals("error: code error", update.await());

        Outcome logout = new Outcome();
        // Logging out invalidates the token, so the next call made with it is refused.
        HTTPProtocolManager.getInstance().logout(url, token, logout);
        assertEquals("ok", logout.await());

        final AtomicReference<String> newToken = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // This call uses the logged-out token. DeviceStandIn answers 401, the manager logs in
        // again, and onSuccess receives the new token.
        HTTPProtocolManager.getInstance().ledMode(url, token, new JSONObject().put("mode", "rt"), new HTTPProtocolManager.GenericAuthResponse() {
            @Override public void onSuccess(String accessToken) {
                newToken.set(accessToken);
                done.countDown();
            }

            @Override public void onError(Exception e) {
                done.countDown();
            }
        });
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertTrue(newToken.get() != null && !newToken.get().equals(token));
        String log = DeviceStandIn.logSince(mark);
        assertTrue(log.contains("-> 401"));
        // One login since the mark splits the log into 2 parts, so exactly one new login happened
        // after the 401.
        assertEquals(2, log.split("HTTP POST login").length);
    }
}

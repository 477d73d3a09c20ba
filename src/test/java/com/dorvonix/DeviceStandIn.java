package com.dorvonix;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.core.WorkflowManager;
import com.dorvonix.network.HTTPProtocolManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device stand-in of stubs/device as tests see it: its log, and a device found and logged in
 * to through the app's own discovery.
 */
public class DeviceStandIn {

    public static final String LOG = System.getProperty("xled.log", "/tmp/xled-device.log");

    /** Where the log ends now. */
    public static int mark() throws Exception {
        return Files.readAllLines(Paths.get(LOG), StandardCharsets.UTF_8).size();
    }

    /** The log since the mark. */
    public static String logSince(int mark) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(LOG), StandardCharsets.UTF_8);
        return String.join("\n", lines.subList(Math.min(mark, lines.size()), lines.size()));
    }

    /** Host, token and MAC of the device, found and logged in to by discoverLogin. */
    public static String[] login(Context context) throws Exception {
        final String[] found = new String[3];
        final CountDownLatch done = new CountDownLatch(1);
        WorkflowManager.getInstance().discoverLogin(context, new WorkflowManager.DiscoverLoginResponse() {
            @Override public void onSuccess(String hostAddress, String accessToken, String deviceId) {
                found[0] = hostAddress;
                found[1] = accessToken;
                found[2] = deviceId;
                done.countDown();
            }

            @Override public void onError(Exception e) {
            }

            @Override public void onNeedUpdateFirmware(String hostAddress, String actualVersion, String newVersion, int productVersion, String productCode) {
            }
        }, true);
        assertTrue("no device found", done.await(15, TimeUnit.SECONDS));
        return found;
    }

    /** The outcome of one device call: "ok", or the error's message. */
    public static class Outcome implements WorkflowManager.GenericResponse, HTTPProtocolManager.GenericResponse {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile String result;

        @Override public void onSuccess() {
            result = "ok";
            done.countDown();
        }

        @Override public void onError(Exception e) {
            result = "error: " + e.getMessage();
            done.countDown();
        }

        public String await() throws Exception {
            assertTrue("no answer", done.await(15, TimeUnit.SECONDS));
            return result;
        }
    }
}

/*
 * Exercises device groups in two ways. First, a nested group and a group list are saved and
 * reloaded through DeviceManager with their LED counts, along with the host list. Second, a UDP
 * render in join mode splits one frame across group members, sending only members that have a
 * token. The second test logs in through DeviceStandIn and reads the device's log for the frame it
 * received.
 */
package com.dorvonix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.DeviceStandIn;
import com.dorvonix.core.render.UdpStripeRender;
import com.dorvonix.model.DorvonixDevice;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupTest {

    @After
    public void stopDiscovery() {
        // Login starts discovery on the WorkflowManager singleton, so it is stopped here to leave
        // the next test a stopped manager.
        WorkflowManager.getInstance().stop();
    }

    private static DorvonixDevice device(String host, int leds) throws Exception {
        DorvonixDevice device = new DorvonixDevice();
        device.setHostAddress(host);
        // A plain device's LED count comes from the gestalt's number_of_led, which getNumberOfLed
        // reads back below.
        device.setGestalt(new JSONObject().put("number_of_led", leds));
        return device;
    }

    @Test
    public void groupsSurviveSaveAndLoadWithNestedMembers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DorvonixDevice group = new DorvonixDevice();
        group.setGroup(true);
        group.setGroupName("Garden");
        // The group's count is set directly as 150, equal here to its members' 100 plus 50.
        group.setGroupNumberOfLed(150);
        DorvonixDevice inner = new DorvonixDevice();
        inner.setGroup(true);
        inner.getGroupDevices().add(device("10.0.0.3", 50));
        group.getGroupDevices().add(device("10.0.0.2", 100));
        group.getGroupDevices().add(inner);

        DeviceManager.getInstance().setDorvonixDevice(context, group);
        // The selected device and the group list are stored separately, and each is reloaded and
        // checked below.
        DeviceManager.getInstance().setDorvonixDevicesGroup(context, Arrays.asList(group, device("10.0.0.4", 250)));

        DorvonixDevice loaded = DeviceManager.getInstance().getDorvonixDevice(context);
        assertTrue(loaded.isGroup());
        assertEquals("Garden", loaded.getGroupName());
        assertEquals(150, loaded.getNumberOfLed());
        // The reloaded group must keep the id of the one saved.
        assertEquals(group.getGroupId(), loaded.getGroupId());
        // Index 1 is the nested group; its only member must keep its host and LED count through
        // two levels of nesting.
        assertEquals("10.0.0.3", loaded.getGroupDevices().get(1).getGroupDevices().get(0).getHostAddress());
        assertEquals(50, loaded.getGroupDevices().get(1).getGroupDevices().get(0).getNumberOfLed());
        List<DorvonixDevice> list = DeviceManager.getInstance().getDorvonixDevicesGroup(context);
        assertEquals(2, list.size());
        assertEquals(250, list.get(1).getNumberOfLed());

        DeviceManager.getInstance().setHosts(context, "10.0.0.2;10.0.0.3");
        assertArrayEquals(new String[]{"10.0.0.2", "10.0.0.3"}, DeviceManager.getInstance().getHostsAddressList(context));
        // An empty host string must give an empty array, not an array holding one empty address.
        DeviceManager.getInstance().setHosts(context, "");
        assertEquals(0, DeviceManager.getInstance().getHostsAddressList(context).length);
    }

    @Test
    public void joinModeSendsEachMemberWithATokenItsShare() throws Exception {
        String[] found = DeviceStandIn.login(RuntimeEnvironment.getApplication());
        int mark = DeviceStandIn.mark();
        UdpStripeRender render = new UdpStripeRender(found[0], found[1]);
        render.setJoin(true);
        HashMap<String, String> tokens = new HashMap<>();
        tokens.put(found[0], found[1]);
        render.setMapHostAuth(tokens);
        // The member without a token is skipped, and the stand-in gets the LEDs that follow.
        render.setGroupDevices(Arrays.asList(device("10.77.0.9", 50), device(found[0], 100)));

        // The first 100 LEDs get 0x102030 plus their index and the last 50 red. The log must begin
        // at #102030, the colour of LED 0, so the skipped member takes no share and the device
        // receives LEDs 0 to 99.
        Led[] leds = new Led[150];
        for (int i = 0; i < leds.length; i++) {
            leds[i] = new Led();
            leds[i].setColor(i < 100 ? 0x102030 + i : 0xFF0000);
        }
        Stripe stripe = new Stripe();
        stripe.setLeds(leds);
        render.render(stripe);

        // The UDP frame arrives asynchronously, so the log is polled for up to about 5 seconds
        // before its content is checked.
        for (int i = 0; i < 500 && !DeviceStandIn.logSince(mark).contains("UDP frame"); i++) {
            Thread.sleep(10);
        }
        assertTrue(DeviceStandIn.logSince(mark).contains("leds=100 #102030 #102031 #102032 #102033 #102034"));
    }
}

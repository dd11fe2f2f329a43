/*
 * Starts the app's activity in the test host and checks that its plug-ins answer. Device must
 * report the platform "Android", and GCMPlugin's network check must answer OK with "true" or
 * "false". An unknown service must answer CLASS_NOT_FOUND_EXCEPTION.
 */
package com.brisaria.BauliMT.app;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(TestHost.Runner.class)
public class AppStartTest {
    private ActivityController<ApplicateProject> controller;

    @After
    public void tearDown() {
        // The activity is stopped after each test, so the next test starts fresh.
        TestHost.stop(controller);
    }

    @Test
    public void startedActivityAnswersThePluginsOfConfigXml() throws Exception {
        controller = TestHost.start();
        JSONObject device = new JSONObject(TestHost.call(controller.get(), "Device", "getDeviceInfo", "[]").message());
        assertEquals("Android", device.getString("platform"));
        // await waits for the plug-in's answer, which may arrive after the call returns.
        PluginResult network = TestHost.call(controller.get(), "GCMPlugin", "checkNetworkStatus", "[]").await();
        assertEquals(PluginResult.Status.OK.ordinal(), network.getStatus());
        assertTrue(network.getStrMessage().matches("true|false"));
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(),
                TestHost.call(controller.get(), "Unknown", "x", "[]").await().getStatus());
    }
}

/*
 * Start-up smoke test: launches MainActivity and checks that the bridge, its WebView and the
 * TapTapLogin plugin exist. It then makes one real round trip with getDiagnosticInfo, which needs
 * no initialize call, and checks the package name it reports.
 */
package com.solnevan.mygamecollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity brings up Capacitor's Bridge with the TapTapLogin plugin. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsBridgeWithPluginThatAnswers() throws Exception {
        MainActivity activity = CapacitorCalls.launch();

        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("TapTapLogin"));
        JSONObject answer = CapacitorCalls.call(activity, "getDiagnosticInfo");
        assertTrue(answer.getBoolean("success"));
        assertEquals("com.solnevan.mygamecollection", answer.getJSONObject("data").getString("packageName"));
    }
}

/*
 * Test helper that starts MainActivity under Robolectric and drives its Capacitor bridge as the
 * web page would. launch() registers a WebView package with the shadow before building the
 * activity. call() posts a JSON message to the androidBridge JavaScript interface and waits for
 * the plugin thread and then the main looper to run out. It then parses the reply from the last
 * script evaluated in the WebView. Callback ids come from one static counter, so every call in the
 * JVM gets a new id, and the id check catches a reply that belongs to an earlier call.
 */
package com.solnevan.mygamecollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches MainActivity and sends plugin calls the way Capacitor's JS does. */
final class CapacitorCalls {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Shared by all tests in the JVM and never reset: the first call sends "1", the next "2", and
     * so on.
     */
    private static int nextCallbackId;

    private CapacitorCalls() {}

    /** A device always has a WebView package; Robolectric is given one before the start. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one call with no options to the androidBridge interface and waits for its fromNative answer. */
    static JSONObject call(MainActivity activity, String method) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        MessageHandler handler = (MessageHandler) shadow.getJavascriptInterface("androidBridge");
        String callbackId = String.valueOf(++nextCallbackId);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TapTapLogin\","
                + "\"methodName\":\"" + method + "\",\"options\":{}}");
        // The plugin thread runs the call; once it has run out, its reply and all the method posted
        // after it wait on the main looper.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue("no answer to " + method, script != null && script.startsWith(FROM_NATIVE));
        // Drops the prefix and the final character, the closing parenthesis, which leaves the JSON
        // argument; a script of the form fromNative({...}) yields {...}.
        JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        assertEquals("answer to " + method, callbackId, answer.getString("callbackId"));
        return answer;
    }
}

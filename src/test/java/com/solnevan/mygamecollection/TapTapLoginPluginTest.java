/*
 * Exercises each TapTapLogin plugin method end to end through the bridge, against the SDK stubs.
 * Every test starts from a new activity with the stub's signed-in account cleared, and afterwards
 * clears the system property that steers the stub's login result, so no state carries over between
 * tests. data() and errorMessage() wrap CapacitorCalls.call and first assert success or failure.
 * Without initialize, login, getCurrentAccount and logout are refused with the consent message;
 * exitApp and getDiagnosticInfo work without it.
 */
package com.solnevan.mygamecollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.taptap.sdk.kit.internal.TapSDKHost;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Each plugin job, sent through Capacitor's androidBridge as the web app sends it. */
@RunWith(RobolectricTestRunner.class)
public class TapTapLoginPluginTest {
    private static final String CONSENT_MESSAGE = "尚未获得隐私政策同意，TapTap 功能不可用";

    private MainActivity activity;

    @Before
    public void launch() {
        // The stub's account is static and outlives the activity, so it is cleared before each
        // launch; otherwise a login in one test would show up in the next test's
        // getCurrentAccount.
        TapTapLogin.logout();
        activity = CapacitorCalls.launch();
    }

    @After
    public void clearLoginResult() {
        // Removing the property puts the stub back to its default of signing in at once.
        System.clearProperty("taptap.login.result");
    }

    private JSONObject data(String method) throws Exception {
        JSONObject answer = CapacitorCalls.call(activity, method);
        // The assertion message is the whole answer, so a rejected call shows its error in the
        // test report.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private String errorMessage(String method) throws Exception {
        JSONObject answer = CapacitorCalls.call(activity, method);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void initializeResolvesAndRepeatIsHarmless() throws Exception {
        assertTrue(data("initialize").getBoolean("initialized"));
        assertTrue(data("initialize").getBoolean("initialized"));
    }

    @Test
    public void callsBeforeConsentAreRejected() throws Exception {
        assertEquals(CONSENT_MESSAGE, errorMessage("login"));
        assertEquals(CONSENT_MESSAGE, errorMessage("getCurrentAccount"));
        assertEquals(CONSENT_MESSAGE, errorMessage("logout"));
    }

    @Test
    public void loginResolvesAccountWithAccessToken() throws Exception {
        data("initialize");
        JSONObject result = data("login");

        assertTrue(result.getBoolean("loggedIn"));
        JSONObject account = result.getJSONObject("account");
        assertFalse(account.getString("openId").isEmpty());
        assertFalse(account.getString("unionId").isEmpty());
        assertFalse(account.getString("name").isEmpty());
        // The stub signs in with a null avatar and a null email; the plugin leaves those keys out
        // rather than writing JSON null.
        assertFalse(account.has("avatar"));
        assertFalse(account.has("email"));
        JSONObject token = account.getJSONObject("accessToken");
        assertFalse(token.getString("kid").isEmpty());
        assertEquals("mac", token.getString("tokenType"));
        assertFalse(token.getString("macKey").isEmpty());
        assertEquals("hmac-sha-1", token.getString("macAlgorithm"));
        // The stub keeps the requested scopes as a set, and the plugin sends the set's string
        // form, so a single public_profile scope arrives as "[public_profile]".
        assertEquals("[public_profile]", token.getString("scopes"));
    }

    @Test
    public void loginCancelledOrFailedRejects() throws Exception {
        data("initialize");
        // The stub reads the property on every login, so changing it between calls switches the
        // outcome without a relaunch.
        System.setProperty("taptap.login.result", "cancel");
        // onCancel carries no message, so the cancel text comes from the plugin; the fail text is
        // the stub's exception message passed through unchanged.
        assertEquals("TapTap login cancelled", errorMessage("login"));
        System.setProperty("taptap.login.result", "fail");
        assertEquals("TapTap sign-in failed", errorMessage("login"));
    }

    @Test
    public void getCurrentAccountGivesSignedInAccount() throws Exception {
        data("initialize");
        JSONObject before = data("getCurrentAccount");
        assertFalse(before.getBoolean("loggedIn"));
        // When nobody is signed in, the plugin still sends an account object, but with no keys.
        assertEquals(0, before.getJSONObject("account").length());

        String openId = data("login").getJSONObject("account").getString("openId");
        JSONObject after = data("getCurrentAccount");
        assertTrue(after.getBoolean("loggedIn"));
        assertEquals(openId, after.getJSONObject("account").getString("openId"));
    }

    @Test
    public void logoutForgetsAccount() throws Exception {
        data("initialize");
        data("login");
        assertFalse(data("logout").getBoolean("loggedIn"));
        JSONObject current = data("getCurrentAccount");
        assertFalse(current.getBoolean("loggedIn"));
        assertEquals(0, current.getJSONObject("account").length());
    }

    @Test
    public void exitAppResolvesThenFinishes() throws Exception {
        assertTrue(data("exitApp").getBoolean("exiting"));
        // The finish comes after the answer on the main looper, so the looper is run once more
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void diagnosticInfoHashesFirstSigningCertificate() throws Exception {
        JSONObject unsigned = data("getDiagnosticInfo");
        // With no signatures on the package, each digest is an empty string rather than an error.
        assertEquals("", unsigned.getString("signatureMd5"));
        assertEquals("", unsigned.getString("signatureSha1"));
        assertEquals("", unsigned.getString("signatureSha256"));

        byte[] certificate = {0x30, (byte) 0x82, 0x01, 0x0a, (byte) 0xff, 0x10};
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        // Two signatures are set, but the expected values hash only the first, so the second,
        // one-byte certificate must have no effect.
        info.signatures = new Signature[]{new Signature(certificate), new Signature(new byte[]{1})};
        JSONObject signed = data("getDiagnosticInfo");
        assertEquals("com.solnevan.mygamecollection", signed.getString("packageName"));
        assertEquals(hex("MD5", certificate), signed.getString("signatureMd5"));
        assertEquals(hex("SHA-1", certificate), signed.getString("signatureSha1"));
        assertEquals(hex("SHA-256", certificate), signed.getString("signatureSha256"));
    }

    @Test
    public void apiHostAfterInitializeIsCn() throws Exception {
        data("initialize");
        assertEquals("tapsdk.tapapis.cn", TapSDKHost.INSTANCE.getApiHost());
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
        // Signum 1 makes BigInteger read the digest as unsigned. The width of two digits per byte
        // keeps leading zeros, so a 16-byte MD5 always gives 32 uppercase hex digits.
        return String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
    }
}

/*
 * Exposes TapTap login to the Capacitor web layer and keeps the SDK dormant until JS calls
 * initialize. initialize runs initializeSdk once and sets the shared initialized flag. login,
 * getCurrentAccount and logout check that flag through ensureInitialized and reject when it is
 * false. Account data is turned into a JSObject by accountToJson, which reads profile fields by
 * reflection. exitApp and getDiagnosticInfo work without initialization.
 */
package com.solnevan.mygamecollection;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@CapacitorPlugin(name = "TapTapLogin")
public class TapTapLoginPlugin extends Plugin {
    private static final String TAG = "TapTapLogin";

    /**
     * Written only inside synchronized initializeSdk but read without the lock by initialize and
     * ensureInitialized; volatile makes that write visible to them. Nothing resets it, so logout
     * leaves the SDK initialized.
     */
    private volatile boolean initialized = false;

    @Override
    public void load() {
        // TapTap SDK must NOT initialize until user consents to the privacy policy.
        // Initialization is deferred to the first initialize() call from JS.
        Log.d(TAG, "plugin loaded; TapTap SDK 初始化已延后至用户同意隐私政策后");
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // JS calls this only AFTER the user agrees to the privacy policy.
        initializeSdk();
        JSObject result = new JSObject();
        result.put("initialized", initialized);
        call.resolve(result);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (!ensureInitialized(call)) {
            return;
        }
        // Only public_profile is requested; each callback path settles the call once, resolving on
        // success and rejecting on cancel or failure.
        String[] scopes = new String[]{"public_profile"};
        TapTapLogin.loginWithScopes(getActivity(), scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                JSObject response = new JSObject();
                // A null account still resolves, with loggedIn false and an empty account object.
                response.put("loggedIn", account != null);
                response.put("account", accountToJson(account));
                call.resolve(response);
            }

            @Override
            public void onCancel() {
                call.reject("TapTap login cancelled");
            }

            @Override
            public void onFail(TapTapException exception) {
                String message = exception != null ? exception.getMessage() : "TapTap login failed";
                Log.e(TAG, message, exception);
                call.reject(message);
            }
        });
    }

    @PluginMethod
    public void getCurrentAccount(PluginCall call) {
        if (!ensureInitialized(call)) {
            return;
        }
        // Reads the session the SDK already holds without showing any UI; with no signed-in user
        // the response is loggedIn false and account {}.
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        JSObject response = new JSObject();
        response.put("loggedIn", account != null);
        response.put("account", accountToJson(account));
        call.resolve(response);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        if (!ensureInitialized(call)) {
            return;
        }
        TapTapLogin.logout();
        JSObject response = new JSObject();
        response.put("loggedIn", false);
        call.resolve(response);
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        JSObject response = new JSObject();
        response.put("exiting", true);
        // Resolving first sends the answer before finish() is queued on the UI thread; with a null
        // activity nothing is finished but the call is still resolved.
        call.resolve(response);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    @PluginMethod
    public void getDiagnosticInfo(PluginCall call) {
        JSObject response = new JSObject();
        response.put("packageName", getContext().getPackageName());
        // Empty strings go in first so the three digest keys exist even with no signatures or a
        // failed lookup.
        response.put("signatureMd5", "");
        response.put("signatureSha1", "");
        response.put("signatureSha256", "");
        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signer's certificate is hashed; through bytesToHex MD5 gives 32
                // hex characters, SHA-1 40 and SHA-256 64.
                byte[] sig = signatures[0].toByteArray();
                response.put("signatureMd5", bytesToHex(digest("MD5", sig)));
                response.put("signatureSha1", bytesToHex(digest("SHA-1", sig)));
                response.put("signatureSha256", bytesToHex(digest("SHA-256", sig)));
            }
        } catch (Exception error) {
            Log.e(TAG, "Failed to get signature", error);
            // Any failure, including NoSuchAlgorithmException from digest, adds an error key but
            // the call still resolves with the fields already set.
            response.put("error", error.getMessage());
        }
        call.resolve(response);
    }

    private JSObject accountToJson(TapTapAccount account) {
        JSObject json = new JSObject();
        if (account == null) {
            return json;
        }
        // Each field goes through putReflected, so a getter that is missing, throws or returns
        // null drops only its own key.
        putReflected(json, account, "openId", "getOpenId");
        putReflected(json, account, "unionId", "getUnionId");
        putReflected(json, account, "name", "getName");
        putReflected(json, account, "avatar", "getAvatar");
        putReflected(json, account, "email", "getEmail");
        AccessToken accessToken = account.getAccessToken();
        if (accessToken != null) {
            JSObject tokenJson = new JSObject();
            tokenJson.put("kid", accessToken.getKid());
            tokenJson.put("tokenType", accessToken.getTokenType());
            tokenJson.put("macKey", accessToken.getMacKey());
            tokenJson.put("macAlgorithm", accessToken.getMacAlgorithm());
            // Scopes are flattened to their toString form, or an empty string when the token has
            // none.
            tokenJson.put("scopes", accessToken.getScopes() != null ? accessToken.getScopes().toString() : "");
            json.put("accessToken", tokenJson);
        }
        return json;
    }

    private void putReflected(JSObject target, Object source, String key, String methodName) {
        try {
            // getMethod finds public no-argument getters, inherited ones included; for example a
            // getName returning null adds no name key, while any non-null value is stored via
            // String.valueOf.
            Object value = source.getClass().getMethod(methodName).invoke(source);
            if (value != null) {
                target.put(key, String.valueOf(value));
            }
        } catch (Exception ignored) {
            // Getters that are missing or fail are skipped.
        }
    }

    private byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            // %02X pads each byte to two upper-case hex digits and prints negatives unsigned, so
            // bytes {0x0A, -1} become 0AFF.
            builder.append(String.format("%02X", item));
        }
        return builder.toString();
    }

    /** Guards TapTap APIs until the user consented to the privacy policy. */
    private boolean ensureInitialized(PluginCall call) {
        if (initialized) {
            return true;
        }
        // The log records which plugin method was refused before consent; the rejection message
        // goes back to JS.
        Log.w(TAG, "在用户同意隐私政策前调用了 TapTap 功能，已拒绝：" + call.getMethodName());
        call.reject("尚未获得隐私政策同意，TapTap 功能不可用");
        return false;
    }

    /** Initializes TapTap SDK with BuildConfig's client credentials. No-op if already initialized. */
    private synchronized void initializeSdk() {
        // Checked under the method's lock, so concurrent initialize calls run TapTapSdk.init once.
        if (initialized) {
            return;
        }
        TapTapSdkOptions options = new TapTapSdkOptions(
                BuildConfig.TAPTAP_CLIENT_ID,
                BuildConfig.TAPTAP_CLIENT_TOKEN,
                0);
        TapTapSdk.init(getContext(), options);
        // Set only after init returns, so an exception from init leaves the flag false and a later
        // initialize call tries again.
        initialized = true;
        Log.d(TAG, "TapTap SDK initialized (after user consent)");
    }
}

/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * A plain sign-in service: no network, no UI. It signs a local player in at once. The system
 * property taptap.login.result set to "cancel" or "fail" answers with onCancel or onFail instead.
 */
public final class TapTapLogin {
    private static volatile TapTapAccount currentAccount;

    private TapTapLogin() {}

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        String result = System.getProperty("taptap.login.result", "");
        if (result.equals("cancel")) {
            callback.onCancel();
            return;
        }
        if (result.equals("fail")) {
            callback.onFail(new TapTapException("TapTap sign-in failed"));
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), "mac", UUID.randomUUID().toString(),
                "hmac-sha-1", new LinkedHashSet<>(Arrays.asList(scopes)));
        TapTapAccount account = new TapTapAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                "Local Player", null, null, token);
        currentAccount = account;
        callback.onSuccess(account);
    }

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void logout() {
        currentAccount = null;
    }
}

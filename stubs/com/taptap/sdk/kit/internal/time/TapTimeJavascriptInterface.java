/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.kit.internal.time;

import android.webkit.JavascriptInterface;

public class TapTimeJavascriptInterface {
    @JavascriptInterface
    public long now() {
        return TapTime.getCurrentTimeInMillis();
    }
}

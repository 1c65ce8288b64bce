/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.kit.internal.time;

public final class TapTime {
    private TapTime() {}

    /** The SDK's time: here the device clock. */
    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}

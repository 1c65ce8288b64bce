/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    private final String clientId;
    private final String clientToken;
    private final int regionType;

    public TapTapSdkOptions(String clientId, String clientToken, int regionType) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.regionType = regionType;
    }

    public int getRegionType() {
        return regionType;
    }
}

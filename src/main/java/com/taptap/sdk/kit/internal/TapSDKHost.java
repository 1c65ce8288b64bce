/*
 * Chooses the SDK API host from TapTapKit's state: isRND picks the xdrnd or tapapis domain, and a
 * GLOBAL region picks .com, any other region .cn.
 */
package com.taptap.sdk.kit.internal;

import com.taptap.sdk.initializer.api.model.RegionType;

public final class TapSDKHost {
    public static final TapSDKHost INSTANCE = new TapSDKHost();

    private TapSDKHost() {}

    public final String getApiHost() {
        TapTapKit kit = TapTapKit.INSTANCE;
        return kit.isRND() ? (kit.getRegionType$tap_common_release() == RegionType.GLOBAL ? "tapsdk.api.xdrnd.com" : "tapsdk.api.xdrnd.cn") : (kit.getRegionType$tap_common_release() == RegionType.GLOBAL ? "tapsdk.tapapis.com" : "tapsdk.tapapis.cn");
    }
}

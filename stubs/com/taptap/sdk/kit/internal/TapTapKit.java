/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.kit.internal;

import com.taptap.sdk.initializer.api.model.RegionType;

public final class TapTapKit {
    public static final TapTapKit INSTANCE = new TapTapKit();

    private volatile RegionType regionType = RegionType.CN;

    private TapTapKit() {}

    public boolean isRND() {
        return false;
    }

    public RegionType getRegionType$tap_common_release() {
        return regionType;
    }

    public void setRegionType(RegionType regionType) {
        this.regionType = regionType;
    }
}

/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.kit.internal.TapTapKit;

public final class TapTapSdk {
    private TapTapSdk() {}

    /** Sets the SDK's region: 1 is GLOBAL, any other value CN. */
    public static void init(Context context, TapTapSdkOptions sdkOptions) {
        TapTapKit.INSTANCE.setRegionType(sdkOptions.getRegionType() == 1 ? RegionType.GLOBAL : RegionType.CN);
    }
}

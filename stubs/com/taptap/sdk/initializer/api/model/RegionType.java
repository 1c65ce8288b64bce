/* Stand-in for the TapTap SDK, which no registry serves here: only the members this app calls. */
package com.taptap.sdk.initializer.api.model;

public enum RegionType {
    CN,
    GLOBAL
}

// Stand-in for the maker's SDK reference kinds used by ReferenceMap.
package com.herocraft.sdk.android;

public enum ReferenceType {
    STRONG,
    SOFT
}

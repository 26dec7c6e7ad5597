/*
 * Rebuilds PCConfiguration instances from a Parcel through its Parcel constructor and allocates
 * arrays for them, so a configuration saved in a Bundle can be restored.
 */
package com.evsavio.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for PCConfiguration; the untyped methods delegate to the typed
 * ones.
 */
class ConfigurationCreator implements Parcelable.Creator {
    ConfigurationCreator() {
    }

    public PCConfiguration[] newConfigurationArray(int size) {
        return new PCConfiguration[size];
    }

    public PCConfiguration createConfiguration(Parcel in) {
        return new PCConfiguration(in);
    }

    /**
     * A PCConfiguration array is returned as Object[] through array covariance.
     */
    public Object[] newArray(int size) {
        return newConfigurationArray(size);
    }

    public Object createFromParcel(Parcel in) {
        return createConfiguration(in);
    }
}

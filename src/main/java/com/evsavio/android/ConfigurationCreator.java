package com.evsavio.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for PCSingleton$Configuration; the untyped methods delegate to the typed
 * ones.
 */
class ConfigurationCreator implements Parcelable.Creator {
    ConfigurationCreator() {
    }

    public PCSingleton$Configuration[] newConfigurationArray(int size) {
        return new PCSingleton$Configuration[size];
    }

    public PCSingleton$Configuration createConfiguration(Parcel in) {
        return new PCSingleton$Configuration(in);
    }

    public Object[] newArray(int size) {
        return newConfigurationArray(size);
    }

    public Object createFromParcel(Parcel in) {
        return createConfiguration(in);
    }
}

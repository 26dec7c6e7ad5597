package com.evsavio.android;

import android.os.Bundle;

class BundleConfigurationProvider implements ConfigurationProvider {
    private final Bundle state;

    BundleConfigurationProvider(Bundle state) {
        if (state == null) {
            throw new NullPointerException("state cannot be null");
        }
        this.state = state;
    }

    public PCSingleton$Configuration create() {
        // The class loader must be set before unparceling, or the Bundle cannot find
        // PCSingleton$Configuration.
        this.state.setClassLoader(PCSingleton$Configuration.class.getClassLoader());
        // Returns null if the Bundle has no config entry.
        return (PCSingleton$Configuration) this.state.getParcelable("config");
    }
}

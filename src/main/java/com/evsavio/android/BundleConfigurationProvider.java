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

    public PCConfiguration create() {
        // The class loader must be set before unparceling, or the Bundle cannot find
        // PCConfiguration.
        this.state.setClassLoader(PCConfiguration.class.getClassLoader());
        // Returns null if the Bundle has no config entry.
        return (PCConfiguration) this.state.getParcelable("config");
    }
}

/*
 * Holds configuration values in one map keyed by name. The map is filled from manifest entries and
 * overrides, extended by putValue, and written to or read from a Parcel as a whole.
 */
package com.evsavio.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A set of named values: each manifest entry takes its override property, converted to the
 * entry's type, or else its default. Subclasses add derived values with putValue and supply
 * the Parcelable CREATOR.
 */
public class Configuration implements Parcelable {

    private final Map<String, Object> values = new HashMap<String, Object>();

    protected Configuration(final Parcel parcel) {
        // The class loader is needed so readMap can rebuild the stored values.
        parcel.readMap(values, Configuration.class.getClassLoader());
    }

    protected Configuration(final Set<ManifestEntry<?>> manifestEntries, final Properties overrides) {
        for(final ManifestEntry<?> entry : manifestEntries) {
            final String override = overrides == null ? null : overrides.getProperty(entry.name);
            // Overrides are trimmed before parsing, so "debug= true " still gives true. A
            // malformed Integer or Long override throws NumberFormatException from this
            // constructor.
            values.put(entry.name, override == null ? entry.defaultValue : entry.parse(override.trim()));
        }
    }

    public void putValue(final String key, final Object value) {
        values.put(key, value);
    }

    public String getString(final String key) {
        final Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(final String key) {
        final Object value = values.get(key);
        // A missing key gives getString null, and parseBoolean(null) is false. Non-Boolean values
        // such as a String "true" are parsed from their text.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getString(key));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeMap(values);
    }

    /**
     * A named value of a given type with its default (which may be null).
     */
    public static class ManifestEntry<T> {

        final String name;
        final Class<T> type;
        final T defaultValue;

        public ManifestEntry(final String name, final Class<T> type, final T defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        Object parse(final String value) {
            // Boolean.valueOf gives true only for "true" in any letter case. Types other than the
            // three checked here keep the raw string.
            if(type == Boolean.class) return Boolean.valueOf(value);
            if(type == Integer.class) return Integer.valueOf(value);
            if(type == Long.class) return Long.valueOf(value);
            return value;
        }
    }
}

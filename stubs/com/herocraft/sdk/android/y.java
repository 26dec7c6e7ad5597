// Stand-in for the maker's SDK application properties: read from the asset app.properties the app ships
// (a system property "app.KEY" given to the JVM, e.g. by the runner, takes the place of KEY's value).
package com.herocraft.sdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class y {
    private static final String FILE = "app.properties";

    private y() {
    }

    /** the property's value, null when it is not set */
    public static String a(String key) {
        String given = System.getProperty("app." + key);
        if (given != null) {
            return given;
        }
        Properties properties = new Properties();
        try {
            InputStream in = AppCtrl.context.getAssets().open(FILE);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return properties.getProperty(key);
    }
}

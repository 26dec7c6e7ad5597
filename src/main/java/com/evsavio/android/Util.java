/*
 * Groups static helpers: building and parsing URL queries and fragments, finding the calling
 * Activity on the stack, screen density and size, system property lookup, loading a properties
 * file from a raw resource, and SHA-1 hex digests. The methods share no state. parseUrl builds on
 * decodeUrl, and sha1 builds on toHex.
 */
package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Properties;

import org.apache.http.NameValuePair;

public class Util {
public static URI appendQuery(URI uri, String query) {
    if (uri == null) {
        throw new NullPointerException("uri cannot be null");
    } else if (query != null) {
        StringBuilder newQuery = new StringBuilder();
        String scheme = uri.getScheme();
        if (scheme != null) {
            newQuery.append(scheme);
            newQuery.append(':');
        }
        String ssp = uri.getRawSchemeSpecificPart();
        if (ssp == null) {
            newQuery.append('?');
        } else {
            newQuery.append(ssp);
            int queryBegin = ssp.indexOf('?');
            if (queryBegin == -1) {
                newQuery.append('?');
            } else if (query.length() > 0 && queryBegin != ssp.length() - 1) {
                newQuery.append('&');
            }
        }
        newQuery.append(query);
        String fragment = uri.getRawFragment();
        if (fragment != null) {
            newQuery.append('#');
            newQuery.append(fragment);
        }
        return URI.create(newQuery.toString());
    } else {
        throw new NullPointerException("query cannot be null");
    }
}

/**
 * Joins pairs as name=value separated by '&', URL-encoding both in UTF-8 when flagEncode is true.
 * An empty collection returns null, not an empty string.
 */
public static String buildQuery(Collection<? extends NameValuePair> params, boolean flagEncode) {
    if (params == null) {
        throw new NullPointerException("params cannot be null");
    }
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    try {
        for (NameValuePair nvp : params) {
            if (first) {
                first = false;
            } else {
                sb.append('&');
            }
            String name = nvp.getName();
            String value = nvp.getValue();
            String encName = name;
            if (flagEncode) {
                encName = URLEncoder.encode(name, "UTF-8");
            }
            sb.append(encName);
            sb.append('=');
            sb.append(flagEncode ? URLEncoder.encode(value, "UTF-8") : value);
        }
        if (first) {
            return null;
        }
        return sb.toString();
    } catch (UnsupportedEncodingException uee) {
        throw new RuntimeException(uee);
    }
}

/**
 * Splits on '&' and then on '=', URL-decoding the name and value. A pair without '=' gets an empty
 * value, text after a second '=' is dropped, and a later duplicate name overwrites an earlier one.
 * Null input gives an empty Bundle.
 */
public static Bundle decodeUrl(String s) {
    Bundle params = new Bundle();
    if (s != null) {
        for (String pair : s.split("&")) {
            String[] param = pair.split("=");
            params.putString(URLDecoder.decode(param[0]), param.length > 1 ? URLDecoder.decode(param[1]) : "");
        }
    }
    return params;
}

/**
 * Keys follow the Bundle's keySet order, and each value is read with getString.
 */
public static String encodeUrl(Bundle bundle) {
    if (bundle == null) {
        return "";
    }
    String out = "";
    boolean first = true;
    for (String key : bundle.keySet()) {
        if (first) {
            first = false;
        } else {
            out = out + "&";
        }
        out = out + URLEncoder.encode(key) + "=" + URLEncoder.encode(bundle.getString(key));
    }
    return out;
}

public static String getCallingActivityClassName() {
    return getCallingActivityClassName(Thread.currentThread().getStackTrace());
}

/**
 * Returns the first frame, from the top of the stack, whose class is an Activity subclass, or null
 * if there is none. A frame class that Class.forName cannot load becomes a RuntimeException.
 */
public static String getCallingActivityClassName(StackTraceElement[] stackTrace) {
    try {
        for (StackTraceElement stackTraceElement : stackTrace) {
            String className = stackTraceElement.getClassName();
            if (Activity.class.isAssignableFrom(Class.forName(className))) {
                return className;
            }
        }
        return null;
    } catch (ClassNotFoundException cnfe) {
        throw new RuntimeException(cnfe);
    }
}

public static int getPixelsFromDPI(int dip, View v) {
    // Adding 0.5 before the int cast rounds positive values to the nearest whole pixel. For
    // example, 3 dip at density 1.5 gives 4.5 + 0.5 = 5.
    return (int) ((dip * v.getResources().getDisplayMetrics().density) + 0.5f);
}

public static int getScreenSize(Context context) {
    // Masks screenLayout down to its size bits, which are the values screenSizeToString maps to
    // names.
    return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
}

/**
 * Checks Java system properties first, then calls android.os.SystemProperties.get by reflection.
 * Any failure in that call returns null.
 */
public static String getSystemProperty(String prop) {
    String result = System.getProperty(prop);
    if (result != null) {
        return result;
    }
    try {
        Class spClass = Class.forName("android.os.SystemProperties");
        return (String) spClass.getMethod("get", String.class).invoke(spClass, prop);
    } catch (Throwable th) {
        return result;
    }
}

public static Properties loadPropertiesFromResource(Resources resources, String appPackageName, String propertiesResourceName) throws IOException {
    // A resource id of 0 means the package has no raw resource with that name, which ends in
    // FileNotFoundException.
    int resId = resources.getIdentifier(propertiesResourceName, "raw", appPackageName);
    if (resId != 0) {
        InputStream inputStream = resources.openRawResource(resId);
        Properties resultProperties = new Properties();
        try {
            resultProperties.load(inputStream);
        } finally {
            inputStream.close();
        }
        return resultProperties;
    }
    throw new FileNotFoundException("Resource [" + propertiesResourceName + "] in package [" + appPackageName + "] does not exist");
}

public static Bundle parseUrl(String url) {
    try {
        URI uri = new URI(url);
        Bundle params = decodeUrl(uri.getRawQuery());
        // putAll runs after the query is decoded, so a fragment parameter replaces a query
        // parameter with the same name.
        params.putAll(decodeUrl(uri.getRawFragment()));
        return params;
    } catch (URISyntaxException e) {
        return new Bundle();
    }
}

public static String screenSizeToString(int screenSize) {
    switch (screenSize) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return "small";
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return "medium";
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return "large";
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return "xlarge";
        default:
            return "unknown";
    }
}

public static String sha1(String s) {
    if (s != null) {
        try {
            // Hashes the UTF-8 bytes and returns 40 lowercase hex characters. A missing algorithm
            // or encoding gives null, while null input throws.
            return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e2) {
            return null;
        }
    } else {
        throw new NullPointerException("Input string cannot be null");
    }
}

public static String toHex(byte[] data) {
    if (data != null) {
        int dataLength = data.length;
        if (dataLength == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataLength; i++) {
            // OR-ing in 256 forces a three-digit hex string whose first digit is then dropped,
            // which keeps any leading zero. For example, byte 0x0A gives 266, then "10a", then
            // "0a", and byte -1 masks to 255, giving "1ff" and then "ff".
            sb.append(Integer.toHexString(256 | (data[i] & 255)).substring(1));
        }
        return sb.toString();
    }
    throw new NullPointerException("Input data cannot be null");
}
}

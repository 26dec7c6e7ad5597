/*
 * Reads whole input streams into strings.
 */
package com.evsavio.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8; the caller closes it.
     */
    public static String inputStreamToString(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // Decoding happens once at the end, so a multibyte character split across two reads stays
        // intact.
        return out.toString("UTF-8");
    }
}

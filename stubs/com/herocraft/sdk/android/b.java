// Stand-in for the maker's SDK record store: named records kept as files in the app's private files.
package com.herocraft.sdk.android;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class b {
    private b() {
    }

    static File file(String name) {
        File dir = new File(AppCtrl.context.getFilesDir(), "records");
        dir.mkdirs();
        return new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8));
    }

    /** Opens a record for reading; FileNotFoundException when there is none. */
    public static dt a(String name) throws IOException {
        File file = file(name);
        if (!file.isFile()) {
            throw new FileNotFoundException(name);
        }
        return new dt(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    }

    /** Writes or replaces a record. */
    public static void a(String name, byte[] data) throws IOException {
        File file = file(name);
        File temp = new File(file.getPath() + ".new");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace record " + name);
        }
    }

    /** Closes a record quietly; null is allowed. */
    public static void a(dt in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}

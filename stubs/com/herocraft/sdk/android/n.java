// Stand-in for the maker's SDK record writer: a DataOutputStream for one stored record.
package com.herocraft.sdk.android;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class n extends DataOutputStream {
    public n(OutputStream out) {
        super(out);
    }

    /** writeUTF of a string that may be null */
    public void a(String s) throws IOException {
        writeBoolean(s != null);
        if (s != null) {
            writeUTF(s);
        }
    }
}

// Stand-in for the maker's SDK record reader: a DataInputStream over one stored record.
package com.herocraft.sdk.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class dt extends DataInputStream {
    public dt(InputStream in) {
        super(in);
    }

    /** readUTF of a string that may be null, as n.a(String) writes it */
    public String d() throws IOException {
        return readBoolean() ? readUTF() : null;
    }
}

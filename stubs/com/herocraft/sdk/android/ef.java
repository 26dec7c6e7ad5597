// Stand-in for the maker's SDK persisted store base: loads and saves its subclass in the record store (one record per player profile) and takes billing callbacks.
package com.herocraft.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class ef {
    /** version written before the stored fields and handed back to a(dt,int) */
    private static final int VERSION = 1;

    /** the store loaded last: news messages go to it */
    private static ef current;

    /** The current profile's record, so that each player profile has its own store. */
    private static String recordName() {
        int profile = fr.a();
        return profile < 0 ? "store" : "store" + profile;
    }

    /** Loads the store when a record exists, then always calls o(). */
    public void e() {
        dt in = null;
        try {
            in = b.a(recordName());
            a(in, in.readInt());
        } catch (FileNotFoundException none) {
            // nothing saved yet
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            b.a(in);
        }
        current = this;
        o();
    }

    /** Saves the store; false when the record could not be written. */
    public boolean g() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        n out = new n(bytes);
        try {
            out.writeInt(VERSION);
            a(out);
            out.flush();
            b.a(recordName(), bytes.toByteArray());
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Feature flag: the SDK's shop is offered (the stand-in has its billing). */
    public static boolean u() {
        return true;
    }

    /** Hands a news message given to the stand-in (its text, and a link or null) to the loaded store. */
    public static void a(String text, String link) {
        if (current != null) {
            current.a(text, "news", null, text, link);
        }
    }

    /** Feature flag check: the stand-in sets no flags. */
    public static boolean a(long flag) {
        return false;
    }

    /** load */
    protected abstract void a(dt in, int version) throws IOException;

    /** save */
    protected abstract void a(n out) throws IOException;

    /** after creation or load */
    protected abstract void o();

    /** takes over an older store */
    protected abstract void a(ef old);

    /** may the product be bought */
    protected abstract boolean c(int product);

    /** purchase state of a product changed */
    protected abstract void c(int product, int source, int state);

    /** a message from the server */
    protected abstract void a(String message, String type, String displayMessage, String shortcutName, String shortcutType);

    /** licence check result */
    protected abstract void d(int requestId, int checkState, int licenseState);
}

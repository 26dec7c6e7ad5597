// Stand-in for the maker's SDK persisted store base: loads and saves its subclass in the record store (one record per player profile),
// and its billing: a purchase request is answered unpaid unless a test's own call reported that product paid.
package com.herocraft.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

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

    /** billing answers (purchase state passed to c(product, state, 0)) */
    public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

    /** products a test reported paid; each report answers one request */
    private static final HashSet<Integer> paid = new HashSet<Integer>();

    /**
     * A purchase request: false when the product may not be bought (c(product)). Otherwise the billing
     * answers through c(product, state, 0) before this returns: PURCHASED only when a test reported the
     * product paid, else CANCELED (unpaid). Returns whether it was paid.
     */
    public boolean b(int product) {
        if (!c(product)) {
            return false;
        }
        boolean purchased;
        synchronized (paid) {
            purchased = paid.remove(product);
        }
        c(product, purchased ? PURCHASED : CANCELED, 0);
        return purchased;
    }

    /** For tests only: the next purchase request of the product is answered paid. */
    public static void reportPaid(int product) {
        synchronized (paid) {
            paid.add(product);
        }
    }

    /** For tests only: the billing reports the product refunded. */
    public void reportRefund(int product) {
        c(product, REFUNDED, 0);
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

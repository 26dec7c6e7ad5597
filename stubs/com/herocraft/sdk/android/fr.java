// Stand-in for the maker's SDK player profiles: named profiles and the current one, kept in the record store.
package com.herocraft.sdk.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class fr {
    private static final String RECORD = "profiles";

    private static Context loadedFor;
    private static final ArrayList<String> names = new ArrayList<String>();
    private static int current = -1;

    private fr() {
    }

    // read once per host Activity
    private static void load() {
        if (loadedFor == AppCtrl.context) {
            return;
        }
        loadedFor = AppCtrl.context;
        names.clear();
        current = -1;
        dt in = null;
        try {
            in = b.a(RECORD);
            current = in.readInt();
            for (int count = in.readInt(); count > 0; count--) {
                names.add(in.readUTF());
            }
        } catch (FileNotFoundException none) {
            // no profile yet
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            b.a(in);
        }
    }

    private static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        n out = new n(bytes);
        try {
            out.writeInt(current);
            out.writeInt(names.size());
            for (String name : names) {
                out.writeUTF(name);
            }
            out.flush();
            b.a(RECORD, bytes.toByteArray());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** names of all profiles */
    public static synchronized String[] d() {
        load();
        return names.toArray(new String[0]);
    }

    /** index of the current profile, -1 when there is none */
    public static synchronized int a() {
        load();
        return current;
    }

    /** Switches to the profile of that name, creating it when there is none. */
    public static synchronized void c(String name) {
        load();
        int index = names.indexOf(name);
        if (index < 0) {
            names.add(name);
            index = names.size() - 1;
        }
        current = index;
        save();
    }

    /** Renames the current profile (creates it when there is none). */
    public static synchronized void a(String name) {
        load();
        if (current < 0) {
            c(name);
            return;
        }
        names.set(current, name);
        save();
    }
}

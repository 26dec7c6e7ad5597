/*
 * Gives callers one place to reach the writable database, running their statement blocks one at a
 * time.
 */
package com.evsavio.android.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Runs blocks of statements against the helper's writable database, one block at a time.
 */
public class SQLiteConnectionHelper {

    private final SQLiteOpenHelper openHelper;

    public SQLiteConnectionHelper(final SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * Synchronized on this helper, so blocks passed to the same instance never overlap. The
     * block's return value is passed straight back.
     */
    public synchronized <T> T execute(final StatementBlock<T> block) {
        return block.withDatabase(openHelper.getWritableDatabase());
    }

    public static interface StatementBlock<T> {
        public T withDatabase(SQLiteDatabase db);
    }
}

// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid.util;

import com.activeandroid.Cache;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /** Runs one statement with its values bound to the ? placeholders. */
    public static void execSql(String sql, Object[] bindArgs) {
        Cache.openDatabase().execSQL(sql, bindArgs);
    }
}

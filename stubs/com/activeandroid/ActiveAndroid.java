// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the database, creates a table for each model, and runs transactions on it. */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static synchronized void initialize(final Configuration configuration) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(),
                null, configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            db.execSQL(Cache.createTableSql(type));
        }
        Cache.setDatabase(db);
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}

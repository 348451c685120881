// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The open database, and each model's table and columns as its annotations give them. */
public final class Cache {
    private static SQLiteDatabase sDatabase;

    private Cache() {
    }

    static void setDatabase(SQLiteDatabase database) {
        sDatabase = database;
    }

    public static SQLiteDatabase openDatabase() {
        return sDatabase;
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The annotated fields of the class and its superclasses. */
    public static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumns(type)) {
            Class<?> t = field.getType();
            // Only int and long become INTEGER and everything else TEXT, whereas ActiveAndroid
            // stores booleans as INTEGER and floats and doubles as REAL.
            boolean integer = t == int.class || t == long.class || t == Integer.class || t == Long.class;
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(integer ? " INTEGER" : " TEXT");
        }
        return sql.append(")").toString();
    }
}

// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** SELECT of whole rows of one model's table; values go in as ? parameters. */
public final class Select {
    private Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<>();

    /**
     * The columns are ignored. This stub always selects every column, unlike ActiveAndroid, which
     * selects only the ones given.
     */
    public Select(String... columns) {
    }

    public Select from(Class<? extends Model> type) {
        mType = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? "" : " AND ").append('(').append(clause).append(')');
        for (Object arg : args) {
            mArguments.add(String.valueOf(arg));
        }
        return this;
    }

    public Select and(String clause, Object... args) {
        return where(clause, args);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) query("");
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> models = query(" LIMIT 1");
        return models.isEmpty() ? null : (T) models.get(0);
    }

    private List<? extends Model> query(String limit) {
        String sql = "SELECT * FROM " + Cache.getTableName(mType) + (mWhere.length() == 0 ? "" : " WHERE " + mWhere) + limit;
        List<Model> models = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, mArguments.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Model model = mType.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }
}

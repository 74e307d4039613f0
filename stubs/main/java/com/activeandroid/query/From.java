// Stand-in for ActiveAndroid's From: collects a WHERE clause with bind args and an ORDER BY, then
// runs the select or delete through Model's SQLite helpers. SQL fragments are passed through as-is.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final List<String> mArgs = new ArrayList<String>();
    private String mWhere;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        for (Object arg : args) {
            mArgs.add(arg.toString());
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        String[] args = mArgs.toArray(new String[mArgs.size()]);
        if (mDelete) {
            Model.delete(mType, mWhere, args);
            return null;
        }
        return Model.query(mType, mWhere, args, mOrderBy, null);
    }

    /**
     * This ignores mDelete and always runs a select. In ActiveAndroid, executeSingle on a Delete
     * runs the delete and returns null.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = Model.query(mType, mWhere, mArgs.toArray(new String[mArgs.size()]), mOrderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}

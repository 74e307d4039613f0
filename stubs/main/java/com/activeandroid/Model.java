// Stand-in for ActiveAndroid's Model: a small ORM over android.database.sqlite. Columns are the
// @Column fields of the class hierarchy; every table has "Id INTEGER PRIMARY KEY AUTOINCREMENT" and
// is created on first use. Dates are stored as epoch milliseconds, booleans as 0/1. As in
// ActiveAndroid, a row is one object: a query hands back (and reloads) the instance already known.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Model {
    private static final Object LOCK = new Object();
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();
    private static final Map<String, Model> sEntities = new HashMap<String, Model>();
    private static SQLiteDatabase sDatabase;

    private Long mId;

    public Model() {
    }

    public Long getId() {
        return mId;
    }

    /**
     * Returns nothing in this stub. ActiveAndroid's save() returns the row id.
     */
    public void save() {
        synchronized (LOCK) {
            ContentValues values = new ContentValues();
            try {
                for (Field f : columns(getClass())) {
                    put(values, f.getAnnotation(Column.class).name(), f.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            SQLiteDatabase db = table(getClass());
            if (mId == null) {
                mId = db.insertOrThrow(tableName(getClass()), null, values);
                sEntities.put(getClass().getName() + mId, this);
            } else {
                db.update(tableName(getClass()), values, "Id = ?", new String[]{mId.toString()});
            }
        }
    }

    /** Called by com.activeandroid.app.Application when it opens the database. */
    public static void setDatabase(SQLiteDatabase db) {
        synchronized (LOCK) {
            if (sDatabase != null && sDatabase.isOpen()) {
                sDatabase.close();
            }
            sDatabase = db;
            sCreated.clear();
            sEntities.clear();
        }
    }

    /** Used by com.activeandroid.query.From. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String where, String[] args,
                                                  String orderBy, String limit) {
        synchronized (LOCK) {
            List<T> rows = new ArrayList<T>();
            List<Field> fields = columns(type);
            Cursor c = table(type).query(tableName(type), null, where, args, null, null, orderBy, limit);
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex("Id"));
                    Model row = sEntities.get(type.getName() + id);
                    if (row == null) {
                        row = type.getConstructor().newInstance();
                        row.mId = id;
                        sEntities.put(type.getName() + id, row);
                    }
                    for (Field f : fields) {
                        int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
                        if (!c.isNull(i)) {
                            f.set(row, read(c, i, f.getType()));
                        }
                    }
                    rows.add((T) row);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            } finally {
                c.close();
            }
            return rows;
        }
    }

    /** Used by com.activeandroid.query.From. */
    public static void delete(Class<? extends Model> type, String where, String[] args) {
        synchronized (LOCK) {
            table(type).delete(tableName(type), where, args);
        }
    }

    private static SQLiteDatabase table(Class<?> type) {
        // Tables are made here the first time a class is used. ActiveAndroid creates all model
        // tables when it creates the database.
        if (!sCreated.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Class<?> t = f.getType();
                sql.append(", ").append(f.getAnnotation(Column.class).name()).append(t == String.class ? " TEXT"
                        : t == byte[].class ? " BLOB"
                        : t == Float.class || t == float.class || t == Double.class || t == double.class ? " REAL"
                        : " INTEGER");
            }
            sDatabase.execSQL(sql.append(")").toString());
            sCreated.add(type);
        }
        return sDatabase;
    }

    private static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> k = type; k != Model.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static void put(ContentValues values, String column, Object v) {
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof String) {
            values.put(column, (String) v);
        } else if (v instanceof byte[]) {
            values.put(column, (byte[]) v);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(column, ((Number) v).doubleValue());
        } else if (v instanceof Date) {
            values.put(column, ((Date) v).getTime());
        } else if (v instanceof Boolean) {
            values.put(column, (Boolean) v ? 1L : 0L);
        } else {
            values.put(column, ((Number) v).longValue());
        }
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) {
            return c.getString(i);
        } else if (t == byte[].class) {
            return c.getBlob(i);
        } else if (t == Date.class) {
            return new Date(c.getLong(i));
        } else if (t == Boolean.class || t == boolean.class) {
            return c.getLong(i) != 0;
        } else if (t == Integer.class || t == int.class) {
            return c.getInt(i);
        } else if (t == Long.class || t == long.class) {
            return c.getLong(i);
        } else if (t == Float.class || t == float.class) {
            return c.getFloat(i);
        }
        return c.getDouble(i);
    }
}

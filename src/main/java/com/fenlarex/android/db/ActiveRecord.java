package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stores the public @DbColumn fields (Integer, String, Long, Boolean) of a subclass in a table
 * named after the lower-case class name, with an "_id" INTEGER PRIMARY KEY AUTOINCREMENT column.
 */
public class ActiveRecord {
    private static String tableName(Class<?> recordClass) {
        return recordClass.getSimpleName().toLowerCase(Locale.US);
    }

    public String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName(getClass()) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(getClass())) {
            sql.append(", ").append(field.getName());
            sql.append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        return sql.append(")").toString();
    }

    /**
     * Subclasses migrate their own table here; the base table needs no migration.
     */
    public void onUpgrade(SQLiteDatabase db, int iPreviousVersion, int iNewVersion) {
    }

    /**
     * Inserts the record as a new row.
     */
    public void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(name, ((Boolean) value) ? 1 : 0);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        AndroidPaperApplication.getDBHelperInstance().getWritableDatabase().insertOrThrow(tableName(getClass()), null, values);
    }

    /**
     * Every record of the class's table, in the given SQL order (null for none).
     */
    public static <T extends ActiveRecord> List<T> findAll(Class<T> recordClass, String orderBy) {
        List<T> records = new ArrayList<T>();
        List<Field> fields = columns(recordClass);
        SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(tableName(recordClass), null, null, null, null, null, orderBy);
            while (cursor.moveToNext()) {
                T record = recordClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == Integer.class) {
                        field.set(record, cursor.getInt(index));
                    } else if (type == Long.class) {
                        field.set(record, cursor.getLong(index));
                    } else if (type == Boolean.class) {
                        field.set(record, cursor.getInt(index) != 0);
                    } else {
                        field.set(record, cursor.getString(index));
                    }
                }
                records.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    private static List<Field> columns(Class<?> recordClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : recordClass.getFields()) {
            if (field.isAnnotationPresent(DbColumn.class)) {
                fields.add(field);
            }
        }
        return fields;
    }
}

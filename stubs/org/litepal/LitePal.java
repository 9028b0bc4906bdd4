/*
 * Stand-in for the LitePal ORM: a small working one over Android's SQLite.
 * A table per model class, its columns from the class's fields; values always go in as parameters.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LitePal {

    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        // Fixed name; real LitePal reads it from assets/litepal.xml.
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
    }

    /** conditions[0] is the where clause, the rest are its parameters. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return getDatabase(modelClass).delete(tableName(modelClass), where, args);
    }

    /** The database, with the model class's table created where missing. */
    public static SQLiteDatabase getDatabase(Class<?> modelClass) {
        // Tables are made per call, not from litepal.xml's mapping list.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            Class<?> type = field.getType();
            String column = type == int.class || type == long.class || type == boolean.class ? "INTEGER"
                    : type == float.class || type == double.class ? "REAL" : "TEXT";
            sql.append(", ").append(field.getName()).append(' ').append(column);
        }
        database.execSQL(sql.append(')').toString());
        return database;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}

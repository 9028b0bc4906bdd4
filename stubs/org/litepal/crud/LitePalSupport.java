/*
 * Stand-in for LitePal's model base class: save() inserts the object's fields as one row.
 */
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        // The new row id is not stored on the object, so calling save() again inserts another row,
        // where LitePal updates the saved row.
        return LitePal.getDatabase(getClass()).insert(LitePal.tableName(getClass()), null, values) != -1;
    }
}

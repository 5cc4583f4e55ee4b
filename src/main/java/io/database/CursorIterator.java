/*
 * Walks a database cursor one row at a time and turns each row into an instance of the model class
 * through DatabaseHelper.fromCursor. Because iterator returns the object itself, it can be used
 * directly in a for-each loop. Closing releases the cursor and ignores any error.
 */
package io.database;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Iterator;

public class CursorIterator<T> implements Closeable, Iterable<T>, Iterator<T> {
    DatabaseHelper helper;
    Class<T> modelClass;
    Cursor cursor;

    public CursorIterator(DatabaseHelper helper, Cursor cursor, Class<T> modelClass) {
        this.helper = helper;
        this.cursor = cursor;
        this.modelClass = modelClass;
    }


    @Override
    public void close() {
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    /**
     * True while another row follows the current position. A fresh cursor sits at -1, so with 3
     * rows the positions 0, 1 and 2 are read. A null or closed cursor yields nothing.
     */
    @Override
    public boolean hasNext() {
        return cursor != null && !cursor.isClosed() && (cursor.getPosition() + 1 < cursor.getCount());
    }

    /**
     * The cursor position is never reset, so a second loop over the same object yields nothing.
     */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public T next() {
        cursor.moveToNext();
        return helper.fromCursor(cursor, modelClass);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot delete from a Soong CursorObjectIterator");
    }
}

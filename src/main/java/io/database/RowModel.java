/*
 * Base model holding the row _id, where -1 means not yet stored. Bulk insert and upsert fill in
 * the real id.
 */
package io.database;

import android.provider.BaseColumns;

public class RowModel implements BaseColumns {
    public long _id = -1;
}

/*
 * Builds one query against a registered model class's table and runs it. It collects a
 * parenthesised where clause, its bind arguments, and optional group, having, order and limit
 * strings. Results come back as a raw Cursor, a CursorIterator that maps rows to model objects, a
 * List, or a row count. The builder is mutable and is meant to be chained, with where, whereAnd
 * and whereOr appending to the same clause.
 */
package io.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryBuilder {

    public DatabaseHelper helper;
    public Class modelClass;

    public QueryBuilder(DatabaseHelper helper, Class modelClass) {
        this.helper = helper;
        this.modelClass = modelClass;
    }


    /*
    Build the where clause
    * */
    private StringBuilder selection = new StringBuilder();
    private ArrayList<String> selectionArgs = new ArrayList<>();

    /**
     * Appends the clause in parentheses and adds its args in order. An empty clause adds nothing,
     * but an empty clause with args throws. Calling where twice in a row joins the two parts with
     * no operator between them, so use whereAnd or whereOr after the first part.
     */
    public QueryBuilder where(String whereClause, String... selectionArgs) {
        if (TextUtils.isEmpty(whereClause)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments=");
            }
        } else {
            selection.append("(").append(whereClause).append(")");
            if (selectionArgs != null) {
                Collections.addAll(this.selectionArgs, selectionArgs);
            }
        }
        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    /**
     * For example, where("a = ?", "1").whereAnd("b > ?", "2") gives "(a = ?) AND (b > ?)" with the
     * args ["1", "2"]. No operator is added before the first part.
     */
    public QueryBuilder whereAnd(String whereClause, String... selectionArgs) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        return where(whereClause, selectionArgs);
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public QueryBuilder whereOr(String whereClause, String... selectionArgs) {
        if (selection.length() > 0) {
            selection.append(" OR ");
        }
        return where(whereClause, selectionArgs);
    }

    /**
     * Passed unchanged to the query, and a null value leaves that part out. limit is text, for
     * example "10".
     */
    public String groupBy;
    public String having;
    public String orderBy;
    public String limit;


    /**
     * The caller owns the iterator and should close it to release the cursor.
     */
    public CursorIterator cursorIterator() {
        return new CursorIterator(helper, queryCursor(), modelClass);
    }

    /**
     * Reads every row into memory and then closes the cursor.
     */
    public <T> List<T> toList() {
        List<T> result = new ArrayList<T>();
        CursorIterator<T> iterator = cursorIterator();
        for (T t : iterator) {
            result.add(t);
        }

        try {
            iterator.close();
        } catch (Exception e) {
            // Don't care
        }
        return result;
    }

    // build our final cursor
    public Cursor queryCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] colums = new String[]{};
        try {
            colums = helper.columns(modelClass).toArray(new String[]{});
        } catch (Exception e) {
        }
        // Uses the table registered for modelClass. An empty selection adds no WHERE clause.
        Cursor cursor = db.query(DatabaseHelper.TABLE_MAP.get(modelClass), colums,
                getSelection(),
                getSelectionArgs(), groupBy, having, orderBy, limit);
        return cursor;
    }

    /**
     * Uses the same where clause and args, but ignores groupBy, having, orderBy and limit.
     */
    public long count() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), DatabaseHelper.TABLE_MAP.get(modelClass),
                getSelection(),
                getSelectionArgs());
    }

}

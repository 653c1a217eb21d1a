/*
 * Wraps SQLiteDatabase query, update and delete so a provider can add clauses step by step, then
 * run them on one table or join. The selection and its arguments build up across where calls and
 * are never cleared, so one builder serves one operation. Projection mapping applies to query
 * only.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects a table (or join clause) and selection clauses, then runs a query, update or delete with
 * them. Clauses are joined with AND and their arguments kept in order.
 */
class SelectionBuilder {
    private String mTable = null;
    private final Map<String, String> mProjectionMap = new HashMap<>();
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Qualifies a projected column with a table, so a column name shared by joined tables (such
     * as _id) is not ambiguous. A later call for the same column replaces the earlier one.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // Example: mapToTable("_id", "t") makes a projected "_id" read "t._id AS _id".
        mProjectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    /**
     * An empty clause adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        // Example: where("a=?", "1") then where("b=?", "2") give "(a=?) AND (b=?)" with arguments
        // ["1", "2"]; the parentheses keep an OR inside one clause from mixing with the AND.
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        // Arguments are appended in call order, which must match the order of the ? marks across
        // all clauses.
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * The caller's projection array is copied before mapped columns are rewritten.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        if (columns != null) {
            columns = columns.clone();
            // Columns without a mapping pass through unchanged.
            for (int i = 0; i < columns.length; i++) {
                String mapped = mProjectionMap.get(columns[i]);
                if (mapped != null) {
                    columns[i] = mapped;
                }
            }
        }
        // No GROUP BY or HAVING is ever applied.
        return db.query(distinct, mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}

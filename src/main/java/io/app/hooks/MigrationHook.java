/*
 * Runs every hook in a shared static list, in insertion order, for a given database, table and
 * class.
 */
package io.app.hooks;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

abstract public class MigrationHook {

	abstract void handle (SQLiteDatabase db, Class klass, String table) throws IllegalAccessException;

	static final List<MigrationHook> listeners = new ArrayList<MigrationHook>();

	public static void dispatch (SQLiteDatabase db, String table, Class klass) {

		for (MigrationHook listener : listeners) {
			// An IllegalAccessException from one hook is discarded, so the hooks after it still
			// run.
			try {
				listener.handle(db, klass, table);
			} catch (IllegalAccessException e) { }
		}

	}

}

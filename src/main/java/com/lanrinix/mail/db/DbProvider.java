/*
 * Contract for an object that opens, closes and hands out a SQLiteDatabase.
 */
package com.lanrinix.mail.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbProvider {

	void close();

	void open();

	SQLiteDatabase getDb();

}

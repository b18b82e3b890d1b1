/*
 * Base that holds the DbProvider and hands out its database; getDb asks the provider on every call
 * instead of keeping a connection.
 */
package com.lanrinix.mail.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.lanrinix.mail.db.DbProvider;

public class AbstractMailClientDao {

    private final DbProvider dbProvider;

    public AbstractMailClientDao(DbProvider dbProvider) {
        this.dbProvider = dbProvider;
    }

    public SQLiteDatabase getDb() {
        return dbProvider.getDb();
    }
}

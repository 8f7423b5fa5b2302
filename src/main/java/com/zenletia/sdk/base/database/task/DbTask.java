/*
 * One unit of database work, run by PayDbModule's Executor with the database it opens or is given.
 */
package com.zenletia.sdk.base.database.task;

import android.database.sqlite.SQLiteDatabase;

public interface DbTask<T> {
	T execute(SQLiteDatabase database);
}

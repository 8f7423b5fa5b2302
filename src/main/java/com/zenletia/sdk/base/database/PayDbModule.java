/*
 * Base for a module that owns one SQLite database. ModuleRegistry.register opens it through an
 * SQLiteOpenHelper that forwards onCreate and onUpgrade to overridable methods. The inner Executor
 * runs DbTask work on the calling thread against that helper. Subclasses create tables in onCreate
 * and migrate in onUpgrade. helper is null until open, so the Executor can't be used before then.
 */
package com.zenletia.sdk.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.sdk.base.database.task.DbTask;

/**
 * A module with a database of its own, opened by ModuleRegistry.register.
 */
public class PayDbModule {
	public final String name;
	public final int version;
	public SQLiteOpenHelper helper;
	public final Executor executor = new Executor();

	public PayDbModule(String name, int version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * Opens the database, so onCreate or onUpgrade has run when this returns.
	 */
	public void open(Context context) {
		// The anonymous helper forwards to this module's methods, so subclass overrides run when
		// the database file is missing or older than version.
		helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				PayDbModule.this.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int from, int to) {
				PayDbModule.this.onUpgrade(db, from, to);
			}
		};
		helper.getWritableDatabase();
	}

	public void onCreate(SQLiteDatabase db) {
	}

	public void onUpgrade(SQLiteDatabase db, int from, int to) {
	}

	public Executor getExecutor() {
		return executor;
	}

	/**
	 * Runs tasks synchronously on the caller's thread; writes run in a transaction.
	 */
	public class Executor {
		public void run(DbTask<?> task) {
			// Always goes through callWrite, so every task passed here runs in a transaction.
			callWrite(task);
		}

		/**
		 * Uses the db the caller supplies, such as the one onUpgrade receives, and adds no
		 * transaction of its own.
		 */
		public <T> T runOn(SQLiteDatabase db, DbTask<T> task) {
			return task.execute(db);
		}

		public <T> T callRead(DbTask<T> task) {
			return task.execute(helper.getReadableDatabase());
		}

		public <T> T callWrite(DbTask<T> task) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				// If execute throws, setTransactionSuccessful is skipped, endTransaction rolls the
				// writes back, and the exception propagates.
				T result = task.execute(db);
				db.setTransactionSuccessful();
				return result;
			} finally {
				db.endTransaction();
			}
		}
	}
}

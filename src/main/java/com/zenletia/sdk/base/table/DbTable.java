/*
 * Reflective mapper between a row class and one SQLite table. The constructor builds a template
 * object whose instance fields each hold a distinct marker, so callers name columns by reading
 * template's fields, e.g. new Object[]{t.template.payState, 2}. column turns a marker back into
 * its Field. query, queryIds and queryColumns go through select, and update and deleteIn go
 * through where. Rows travel through toValues and put on the way in, and through read and set on
 * the way out.
 */
package com.zenletia.sdk.base.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table per class: a column per public field, id the primary key. Keys and values come in
 * pairs in Object[]s; a key is a field of template, which holds a distinct marker value per field.
 * A value that is an Object[] means IN, a null value IS NULL. All values go in as SQL parameters.
 */
public class DbTable<T> {
	public final Class<T> type;
	public final String table;
	public final T template;
	public final List<Field> fields = new ArrayList<>();
	/**
	 * Marker to Field. Long and int markers are boxed and matched by value; String markers match
	 * any string with equal text.
	 */
	public final Map<Object, Field> columns = new HashMap<>();
	/**
	 * Null when type has no field named id; updateById and queryIds then throw
	 * IllegalArgumentException from column.
	 */
	public Object idKey;

	public DbTable(Class<T> type, String table) {
		this.type = type;
		// A null name uses the class's simple name, e.g. PayOrder.
		this.table = table == null ? type.getSimpleName() : table;
		// Needs a public no-argument constructor, as does every row that query builds.
		this.template = newRow();
		// getFields returns public fields, inherited ones included, in an order the JVM chooses;
		// fields, markers and columns follow that order.
		for (Field f : type.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			int i = fields.size();
			// Markers sit at the bottom of their type's range. The field at index 3 gets
			// Long.MIN_VALUE + 3 if long, or Integer.MIN_VALUE + 3 if int. Any other field gets
			// the text \0 followed by its name.
			Object marker = f.getType() == long.class ? Long.MIN_VALUE + i
					: f.getType() == int.class ? Integer.MIN_VALUE + i : new String("\0" + f.getName());
			set(template, f, marker);
			fields.add(f);
			columns.put(marker, f);
			// idKey is the marker updateById and queryIds pass to column.
			if (f.getName().equals("id")) idKey = marker;
		}
	}

	public void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists, a repeat call leaves an existing table alone instead of failing.
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(ifNotExists ? "IF NOT EXISTS " : "")
				.append(table).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			// Builds e.g. id INTEGER PRIMARY KEY, pid TEXT, pidType INTEGER, following the order
			// of fields.
			sql.append(i > 0 ? ", " : "").append(f.getName()).append(' ').append(sqlType(f))
					.append(f.getName().equals("id") ? " PRIMARY KEY" : "");
		}
		db.execSQL(sql.append(')').toString());
	}

	/**
	 * Inserts every column but id and returns the new id.
	 */
	public long insert(SQLiteDatabase db, T row) {
		ContentValues values = toValues(row);
		// Without id, SQLite picks the new row id. insertOrThrow throws on a constraint failure
		// instead of returning -1.
		values.remove("id");
		return db.insertOrThrow(table, null, values);
	}

	public void save(SQLiteDatabase db, T row, boolean replace) {
		// Keeps id, so with replace a row with the same id is overwritten. Otherwise the
		// conflicting row stays as it is and nothing is written.
		db.insertWithOnConflict(table, null, toValues(row),
				replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
	}

	public int update(SQLiteDatabase db, Object[] pairs, Object[] where) {
		ContentValues values = new ContentValues();
		// pairs alternate marker and new value, e.g. {template.payState, 2}; an odd length throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			put(values, column(pairs[i]).getName(), pairs[i + 1]);
		}
		List<String> args = new ArrayList<>();
		// Returns the number of rows changed; a null or empty where updates every row.
		return db.update(table, values, where(where, args), args.toArray(new String[0]));
	}

	public int updateById(SQLiteDatabase db, long id, Object[] pairs) {
		// updateById(db, 7, pairs) matches id = ? with the argument "7".
		return update(db, pairs, new Object[]{idKey, id});
	}

	/**
	 * Adds the column and gives every existing row the default value.
	 */
	public void addColumn(SQLiteDatabase db, Object key, Object defaultValue) {
		Field f = column(key);
		// The column comes from a field the class already has and is typed as createTable would
		// type it.
		db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f));
		// ADD COLUMN gives existing rows NULL, so this statement sets every row, older or newer,
		// to the default.
		db.execSQL("UPDATE " + table + " SET " + f.getName() + " = ?", new Object[]{defaultValue});
	}

	/**
	 * A limit of -1 means no limit to SQLite. Rows come back ordered by id.
	 */
	public List<T> query(SQLiteDatabase db, int limit, int offset, Object[] where) {
		List<T> rows = new ArrayList<>();
		Cursor c = select(db, "*", where, limit, offset);
		try {
			while (c.moveToNext()) {
				T row = newRow();
				for (Field f : fields) {
					// A field with no matching column, or a NULL value, keeps newRow's default,
					// e.g. 0 for an int.
					int index = c.getColumnIndex(f.getName());
					if (index >= 0 && !c.isNull(index)) set(row, f, read(c, index, f));
				}
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	public long[] queryIds(SQLiteDatabase db, Object[] where) {
		// The cast holds because read returns Long for a long field, so type's id must be a long.
		List<Object[]> rows = queryColumns(db, new Object[]{idKey}, where);
		long[] ids = new long[rows.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (Long) rows.get(i)[0];
		}
		return ids;
	}

	/**
	 * Each row as the values of the given columns, a long column as Long.
	 */
	public List<Object[]> queryColumns(SQLiteDatabase db, Object[] keys, Object[] where) {
		// selected keeps each key's Field in SELECT-list order, so row[i] is read from cursor
		// index i.
		Field[] selected = new Field[keys.length];
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			selected[i] = column(keys[i]);
			names.append(i > 0 ? ", " : "").append(selected[i].getName());
		}
		List<Object[]> rows = new ArrayList<>();
		// Limit -1 with offset 0 returns every matching row.
		Cursor c = select(db, names.toString(), where, -1, 0);
		try {
			while (c.moveToNext()) {
				Object[] row = new Object[keys.length];
				for (int i = 0; i < keys.length; i++) {
					row[i] = c.isNull(i) ? null : read(c, i, selected[i]);
				}
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	public int deleteIn(SQLiteDatabase db, Object key, long[] ids) {
		// Boxing each id lets where treat the array as an IN list: ids {3, 5} give key IN (?, ?)
		// with args "3", "5".
		Object[] values = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = ids[i];
		}
		List<String> args = new ArrayList<>();
		// Returns the number of rows deleted.
		return db.delete(table, where(new Object[]{key, values}, args), args.toArray(new String[0]));
	}

	private Cursor select(SQLiteDatabase db, String columns, Object[] where, int limit, int offset) {
		List<String> args = new ArrayList<>();
		String condition = where(where, args);
		// ORDER BY id is fixed, so the table needs an id column. limit and offset are bound as the
		// last two args, after the where values.
		String sql = "SELECT " + columns + " FROM " + table + (condition == null ? "" : " WHERE " + condition)
				+ " ORDER BY id LIMIT ? OFFSET ?";
		args.add(String.valueOf(limit));
		args.add(String.valueOf(offset));
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	/**
	 * Builds the condition of the pairs and adds their values to args; null for no condition.
	 */
	private String where(Object[] where, List<String> args) {
		if (where == null || where.length == 0) return null;
		StringBuilder sql = new StringBuilder();
		// Pairs are joined with AND in order: {k1, null, k2, 5} gives name1 IS NULL AND name2 = ?
		// with args "5".
		for (int i = 0; i < where.length; i += 2) {
			String name = column(where[i]).getName();
			Object value = where[i + 1];
			sql.append(i > 0 ? " AND " : "");
			if (value == null) {
				sql.append(name).append(" IS NULL");
			} else if (value instanceof Object[]) {
				sql.append(name).append(" IN (");
				Object[] values = (Object[]) value;
				for (int j = 0; j < values.length; j++) {
					sql.append(j > 0 ? ", ?" : "?");
					// Values are bound as text. A column with INTEGER affinity converts "5" back
					// to a number when comparing, so matches on int and long columns still work.
					args.add(String.valueOf(values[j]));
				}
				sql.append(')');
			} else {
				sql.append(name).append(" = ?");
				args.add(String.valueOf(value));
			}
		}
		return sql.toString();
	}

	private Field column(Object key) {
		Field f = columns.get(key);
		// Any object that isn't one of template's markers, such as a plain literal, fails here
		// before any SQL is built.
		if (f == null) throw new IllegalArgumentException("Not a column key of " + table + ": " + key);
		return f;
	}

	private static String sqlType(Field f) {
		// Every field that isn't long or int is stored as TEXT.
		return f.getType() == long.class || f.getType() == int.class ? "INTEGER" : "TEXT";
	}

	private static Object read(Cursor c, int index, Field f) {
		// Boxes to Long or Integer to match the field's type; anything else is read as a string.
		return f.getType() == long.class ? (Object) c.getLong(index)
				: f.getType() == int.class ? (Object) c.getInt(index) : c.getString(index);
	}

	private ContentValues toValues(T row) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields) {
				// f.get boxes primitives, so put sees Long and Integer values.
				put(values, f.getName(), f.get(row));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static void put(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else if (value instanceof Integer) {
			values.put(name, (Integer) value);
		} else {
			// Any other non-null value is stored as its String.valueOf text.
			values.put(name, String.valueOf(value));
		}
	}

	private T newRow() {
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object row, Field f, Object value) {
		try {
			// Field.set throws IllegalArgumentException if the value's type doesn't fit the field.
			f.set(row, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Maps entity objects to SQLite rows by reflection. A save runs getTable, which looks in
 * sqlite_master and makes the table when it is missing; then getColumns and putValue build the
 * ContentValues, and the row is updated by id or inserted. A read runs query, which orders and
 * limits a cursor, and read rebuilds each row through the entity's no-argument constructor.
 * mTables caches the names known to exist, so sqlite_master is asked once per class;
 * saveOrUpdateAll clears it when a transaction rolls back.
 */
package com.belbetra.db.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belbetra.db.sqlite.Selector;
import com.belbetra.log.CldLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small ORM over android.database.sqlite. Each entity class has a table named by its simple
 * name, made on first save, with one column per non-static, non-transient field of a plain type
 * (numbers, booleans, String). The field id (int or long) is the key: 0 means "not stored yet",
 * and insert assigns it. A table not made yet reads as empty.
 */
public class DbUtils {

	/**
	 * Called from create with the open database before the new version is written, so tables can
	 * be changed while the old version is still stored.
	 */
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final String ID = "id";

	private final SQLiteDatabase mDatabase;
	/**
	 * Simple names of entity classes whose table is known to exist. Entries are only added, except
	 * when a failed transaction clears the whole set.
	 */
	private final Set<String> mTables = new HashSet<String>();
	private boolean mDebug = false;
	private boolean mAllowTransaction = false;

	private DbUtils(Context ctx, String dbName) {
		// The database file is made when missing, and is private to the app.
		mDatabase = ctx.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	public static DbUtils create(Context ctx, String dbName) {
		return new DbUtils(ctx, dbName);
	}

	/**
	 * The listener is called when an existing database holds another version than dbVersion.
	 */
	public static DbUtils create(Context ctx, String dbName, int dbVersion, DbUpgradeListener listener) {
		DbUtils db = new DbUtils(ctx, dbName);
		// A newly made file reports version 0, so the listener runs only for a database that
		// already had another version. A lower dbVersion also calls it, since only inequality is
		// checked; for example, stored 3 and asked 2 gives onUpgrade(db, 3, 2).
		int oldVersion = db.mDatabase.getVersion();
		if (oldVersion != dbVersion) {
			if (0 != oldVersion && null != listener) {
				listener.onUpgrade(db, oldVersion, dbVersion);
			}
			db.mDatabase.setVersion(dbVersion);
		}
		return db;
	}

	/**
	 * Logs each statement through CldLog.
	 */
	public void configDebug(boolean debug) {
		mDebug = debug;
	}

	/**
	 * Saves a list in one transaction.
	 */
	public void configAllowTransaction(boolean allowTransaction) {
		mAllowTransaction = allowTransaction;
	}

	/**
	 * Updates the row with the entity's id when it exists, otherwise inserts it.
	 */
	public void saveOrUpdate(Object entity) throws DbException {
		try {
			Class<?> type = entity.getClass();
			String table = getTable(type, true);
			Field id = getId(type);
			ContentValues values = new ContentValues();
			for (Field f : getColumns(type)) {
				if (!ID.equals(f.getName())) {
					// Names are double-quoted, so a field named like an SQL keyword still works.
					// The id is left out, so an update never changes the key and an insert lets
					// SQLite choose it.
					putValue(values, "\"" + f.getName() + "\"", f.get(entity));
				}
			}
			// getId only returns an int or long field, so the Number cast covers both.
			long idValue = ((Number) id.get(entity)).longValue();
			if (0 != idValue) {
				debug("UPDATE " + table + " SET " + values + " WHERE id=" + idValue);
				// update returns the number of rows changed. 0 means no row has this id, for
				// example after a delete, and control falls through to an insert.
				if (mDatabase.update(table, values, "id=?", new String[] { String.valueOf(idValue) }) > 0) {
					return;
				}
				// Keeps the entity's own id, so an entity with id 7 and no row is inserted as row
				// 7 rather than under a new number.
				values.put(ID, idValue);
			}
			debug("INSERT INTO " + table + " " + values);
			// Because id is INTEGER PRIMARY KEY, the returned row id is the stored id, so writing
			// it back keeps the entity and its row matched. A conflict or other failure throws and
			// is wrapped as a DbException.
			long rowId = mDatabase.insertOrThrow(table, null, values);
			if (int.class == id.getType()) {
				// Narrowed for an int id; a row id above Integer.MAX_VALUE would wrap.
				id.setInt(entity, (int) rowId);
			} else {
				id.setLong(entity, rowId);
			}
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		// Without a transaction each save commits on its own, so a failure partway through leaves
		// the earlier entities saved.
		if (!mAllowTransaction) {
			for (Object entity : entities) {
				saveOrUpdate(entity);
			}
			return;
		}
		mDatabase.beginTransaction();
		try {
			for (Object entity : entities) {
				saveOrUpdate(entity);
			}
			// Reached only when every entity saved. endTransaction in finally then commits;
			// otherwise it rolls back every save in the list.
			mDatabase.setTransactionSuccessful();
		} catch (DbException e) {
			// The rollback drops the tables made in it, so they are looked up again.
			mTables.clear();
			throw e;
		} finally {
			mDatabase.endTransaction();
		}
	}

	public void delete(Object entity) throws DbException {
		try {
			// create is false, so deleting an entity whose class was never saved does nothing
			// rather than making a table.
			String table = getTable(entity.getClass(), false);
			if (null != table) {
				Object idValue = getId(entity.getClass()).get(entity);
				debug("DELETE FROM " + table + " WHERE id=" + idValue);
				// SQLite applies the id column's integer affinity to the bound text, so "7"
				// matches row 7.
				mDatabase.delete(table, "id=?", new String[] { String.valueOf(idValue) });
			}
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			String table = getTable(entityType, false);
			if (null != table) {
				debug("DELETE FROM " + table);
				mDatabase.delete(table, null, null);
			}
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(Selector.from(entityType), null);
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, null);
	}

	/**
	 * @return the first row in the selector's order, null when there is none
	 */
	public <T> T findFirst(Selector selector) throws DbException {
		// Limit "1" has SQLite return at most one row, so only the first in the selector's order
		// is read.
		List<T> list = query(selector, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		// The cast is unchecked. If T differs from the selector's class, the error appears only
		// where the caller uses an element.
		Class<T> type = (Class<T>) selector.getEntityType();
		List<T> result = new ArrayList<T>();
		try {
			String table = getTable(type, false);
			// A table not yet made reads as an empty list rather than an error, and a read never
			// creates it.
			if (null == table) {
				return result;
			}
			String orderBy = null;
			String column = selector.getOrderColumn();
			if (null != column) {
				// A column name can't be a parameter, so only the entity's own columns are taken.
				if (!hasColumn(type, column)) {
					throw new DbException("no column " + column + " in " + table);
				}
				// For example, orderBy("time", true) gives "\"time\" DESC", and orderBy("time",
				// false) gives just the quoted name.
				orderBy = "\"" + column + "\"" + (selector.isDesc() ? " DESC" : "");
			}
			debug("SELECT * FROM " + table + (null == orderBy ? "" : " ORDER BY " + orderBy)
					+ (null == limit ? "" : " LIMIT " + limit));
			// null columns selects all of them, and read finds each field's column by name through
			// getColumnIndex.
			Cursor c = mDatabase.query(table, null, null, null, null, null, orderBy, limit);
			try {
				while (c.moveToNext()) {
					result.add(read(c, type));
				}
			} finally {
				// Closed even when read throws partway through the rows.
				c.close();
			}
			return result;
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * @return the quoted table name, or null when it doesn't exist and create is false
	 */
	private String getTable(Class<?> type, boolean create) throws DbException {
		// Tables are keyed by simple name alone, so two classes with the same simple name in
		// different packages share one table.
		String name = type.getSimpleName();
		String table = "\"" + name + "\"";
		if (!mTables.contains(name)) {
			// sqlite_master lists tables by their unquoted name, so the bare simple name is
			// matched here.
			Cursor c = mDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { name });
			boolean exists = c.moveToFirst();
			c.close();
			if (!exists) {
				if (!create) {
					return null;
				}
				// Called only for its exception: a class without an int or long id fails before
				// any table is made.
				getId(type);
				// For example, class Poi { long id; String name; double lat; } gives CREATE TABLE
				// "Poi" ("id" INTEGER PRIMARY KEY, "name" TEXT, "lat" REAL). A field added to the
				// class after its table exists gets no column, so saving then fails and reading
				// leaves that field at its default.
				StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (\"id\" INTEGER PRIMARY KEY");
				for (Field f : getColumns(type)) {
					if (!ID.equals(f.getName())) {
						sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
					}
				}
				sql.append(")");
				debug(sql.toString());
				mDatabase.execSQL(sql.toString());
			}
			// Recorded both when the table was found and when it was just made.
			mTables.add(name);
		}
		return table;
	}

	private void debug(String sql) {
		if (mDebug) {
			CldLog.d("DbUtils", sql);
		}
	}

	private static List<Field> getColumns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		// Walks up the superclasses, so inherited fields become columns too, stopping before
		// Object.
		for (Class<?> c = type; null != c && Object.class != c; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Fields of any type that sqlType doesn't map, such as dates, lists or other
				// objects, are skipped without error.
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && null != sqlType(f.getType())) {
					// Lets private fields be read and written through reflection.
					f.setAccessible(true);
					columns.add(f);
				}
			}
		}
		return columns;
	}

	/**
	 * Matches the Java field name exactly, case included, so ordering by a name that isn't a
	 * stored field fails before any SQL is built.
	 */
	private static boolean hasColumn(Class<?> type, String column) {
		for (Field f : getColumns(type)) {
			if (f.getName().equals(column)) {
				return true;
			}
		}
		return false;
	}

	private static Field getId(Class<?> type) throws DbException {
		for (Field f : getColumns(type)) {
			// Only the primitives qualify, not Integer or Long, so the id is never null and 0 can
			// stand for "not stored yet".
			if (ID.equals(f.getName()) && (int.class == f.getType() || long.class == f.getType())) {
				return f;
			}
		}
		throw new DbException("no int or long id in " + type.getName());
	}

	private static String sqlType(Class<?> t) {
		// Booleans map to INTEGER: putValue stores 1 or 0, and read turns any nonzero value into
		// true.
		if (String.class == t) {
			return "TEXT";
		}
		if (float.class == t || Float.class == t || double.class == t || Double.class == t) {
			return "REAL";
		}
		if (int.class == t || Integer.class == t || long.class == t || Long.class == t
				|| short.class == t || Short.class == t || byte.class == t || Byte.class == t
				|| boolean.class == t || Boolean.class == t) {
			return "INTEGER";
		}
		return null;
	}

	private static void putValue(ContentValues values, String name, Object value) {
		if (null == value) {
			values.putNull(name);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else if (value instanceof Boolean) {
			values.put(name, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Float || value instanceof Double) {
			values.put(name, ((Number) value).doubleValue());
		} else {
			// Integer, Long, Short and Byte all widen to long, matching their INTEGER column.
			values.put(name, ((Number) value).longValue());
		}
	}

	private static <T> T read(Cursor c, Class<T> type) throws Exception {
		// Each entity needs a no-argument constructor, which may be private.
		Constructor<T> ctor = type.getDeclaredConstructor();
		ctor.setAccessible(true);
		T entity = ctor.newInstance();
		for (Field f : getColumns(type)) {
			int idx = c.getColumnIndex(f.getName());
			// A missing column or an SQL NULL leaves the field as the constructor set it, so a
			// null is never written into a primitive field.
			if (idx < 0 || c.isNull(idx)) {
				continue;
			}
			Class<?> t = f.getType();
			Object value;
			if (String.class == t) {
				value = c.getString(idx);
			} else if (boolean.class == t || Boolean.class == t) {
				value = (0 != c.getLong(idx));
			} else if (float.class == t || Float.class == t) {
				value = c.getFloat(idx);
			} else if (double.class == t || Double.class == t) {
				value = c.getDouble(idx);
			} else if (long.class == t || Long.class == t) {
				value = c.getLong(idx);
			} else if (short.class == t || Short.class == t) {
				value = c.getShort(idx);
			} else if (byte.class == t || Byte.class == t) {
				// Read as int, then narrowed to the low eight bits.
				value = (byte) c.getInt(idx);
			} else {
				// The remaining mapped types are int and Integer.
				value = c.getInt(idx);
			}
			f.set(entity, value);
		}
		return entity;
	}
}

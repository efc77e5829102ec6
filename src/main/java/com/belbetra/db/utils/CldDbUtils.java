/*
 * Wraps one shared DbUtils database and exposes static save, delete and query calls on it. The
 * database file name is the MD5 digest of the package name plus ".db". create or getDbInstance
 * must run first, because the other methods use the static handle directly. Every database error
 * is printed and swallowed, so callers see only a null result or no effect.
 */
package com.belbetra.db.utils;

import com.belbetra.base.CldBase;
import com.belbetra.db.sqlite.Selector;
import com.belbetra.log.CldLog;
import com.belbetra.utils.CldAlg;
import com.belbetra.utils.CldPackage;

import java.util.List;

public class CldDbUtils {
	private static DbUtils mDb = null;
    
    public static void create(int dbVersion) {
        create(dbVersion, null);
    }

    public static void save(Object obj) {
       try {
		mDb.saveOrUpdate(obj);
	} catch (DbException e) {
		e.printStackTrace();
	}
    }
    
    public static void saveAll(List<?> objs) {
        try {
     	mDb.saveOrUpdateAll(objs);
        } catch (DbException e) {
     	e.printStackTrace();
        }
     }
    
	public static void delete(Object obj) {
        try {
     	mDb.delete(obj);
        } catch (DbException e) {
     	e.printStackTrace();
        }
	}
	
	public static void deleteAll(Class<?> objType) {
        try {
     	mDb.deleteAll(objType);
        } catch (DbException e) {
     	e.printStackTrace();
        }
	}
	
	/**
	 * Returns null, not an empty list, when the query throws.
	 */
	public static <T> List<T> getAll(Class<T> objType) {
		List<T> list = null; 
        try {
        	 list = mDb.findAll(objType);
        } catch (DbException e) {
        	e.printStackTrace();
        }
        return list;
	}
	
	public static <T> List<T> getAll(Class<T> objType,String columnName,boolean desc) {
		List<T> list = null; 
        try {
        	list = mDb.findAll(Selector.from(objType).orderBy(columnName,desc));
        } catch (DbException e) {
        	e.printStackTrace();
        }
        return list;
	}
	
	/**
	 * Takes the first row of the requested ordering, so desc true yields the row with the largest
	 * columnName value. Returns null when the table is empty or the query fails.
	 */
	public static <T> T getFirst(Class<T> objType,String columnName,boolean desc) {
		T first = null; 
        try {
        	first = mDb.findFirst(Selector.from(objType).orderBy(columnName,desc));
        } catch (DbException e) {
        	e.printStackTrace();
        }
        return first;
	}

    /**
     * Opens the versioned database, enables debug output when the app log is on, and allows
     * transactions. dbUpgradeListener is always null here because the public create(int) overload
     * is the only caller.
     */
    private static void create(int dbVersion, DbUtils.DbUpgradeListener dbUpgradeListener) {
        String dbName = CldAlg.getDigest(CldPackage.getPackageName().getBytes(), "MD5", false);
        dbName = dbName + ".db";
        mDb = DbUtils.create(CldBase.getAppContext(), dbName, dbVersion , dbUpgradeListener);
        mDb.configDebug(CldLog.isLogOpen());
        mDb.configAllowTransaction(true);
    }
    
    /**
     * If create was never called, lazily opens the same file without a version number;
     * synchronized so concurrent first calls do not race on the null check.
     */
    public static synchronized DbUtils getDbInstance() {
    	if(null == mDb) {
            String dbName = CldAlg.getDigest(CldPackage.getPackageName().getBytes(), "MD5", false);
            dbName = dbName + ".db";
            mDb = DbUtils.create(CldBase.getAppContext(), dbName);
            mDb.configDebug(CldLog.isLogOpen());
            mDb.configAllowTransaction(true);
        }
    	return mDb;
    }
}

/*
 * Holds an entity class and an optional order column for DbUtils queries. orderBy returns the same
 * object so calls chain, and a later call replaces the earlier column.
 */
package com.belbetra.db.sqlite;

/**
 * A query over one entity's table, optionally ordered by a column.
 */
public class Selector {
	private final Class<?> mEntityType;
	/**
	 * null means no ORDER BY is added.
	 */
	private String mOrderColumn = null;
	private boolean mDesc = false;

	private Selector(Class<?> entityType) {
		mEntityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector orderBy(String columnName, boolean desc) {
		mOrderColumn = columnName;
		mDesc = desc;
		return this;
	}

	public Class<?> getEntityType() {
		return mEntityType;
	}

	public String getOrderColumn() {
		return mOrderColumn;
	}

	public boolean isDesc() {
		return mDesc;
	}
}

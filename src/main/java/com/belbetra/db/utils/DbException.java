/*
 * Wraps any failure of a DbUtils operation, either with a message or around the exception that
 * caused it.
 */
package com.belbetra.db.utils;

/**
 * Any failure of a DbUtils operation.
 */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}

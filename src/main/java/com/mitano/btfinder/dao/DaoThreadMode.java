/*
 * Enum of four thread-mode constants with no fields or behaviour of its own.
 */
package com.mitano.btfinder.dao;

public enum DaoThreadMode {
	
	PostThread,

	MainThread,

	BackgroundThread,

	Async;
}

/*
 * Integer codes 1 to 7 for DAO operations: insert, delete, update and select, then the batch forms
 * of insert, delete and update.
 */
package com.mitano.btfinder.dao;

public interface  DaoOperation {
	int INSERT = 1;
	int DELETE = INSERT + 1;
	int UPDATE = DELETE + 1;
	int SELECT = UPDATE + 1;
	int INSERT_BATCH = SELECT + 1;
	int DELETE_BATCH = INSERT_BATCH + 1;
	int UPDATE_BATCH = DELETE_BATCH + 1;
}

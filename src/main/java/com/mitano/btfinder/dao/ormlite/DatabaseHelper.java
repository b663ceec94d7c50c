/*
 * Opens the app's one SQLite database through ORMLite and creates the device and user-account
 * tables when the database file is first made. getHelper hands out a single shared instance, so
 * every OrmLiteDao works on the same connection source. onUpgrade is empty, so raising
 * DATABASE_VERSION leaves existing tables as they are.
 */
package com.mitano.btfinder.dao.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.mitano.btfinder.dao.account.UserAccount;
import com.mitano.btfinder.dao.ble.Device;

import java.sql.SQLException;

/**
 * 数据库帮助类, 创建设备表和用户表
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "btfinder.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getHelper(Context context) {
		if (instance == null) {
			// Using the application context keeps the long-lived singleton from holding on to
			// whichever activity called first.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Device.class);
			TableUtils.createTable(connectionSource, UserAccount.class);
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so a failed table creation stops the database
			// from opening with an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}

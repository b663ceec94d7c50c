/*
 * Wraps an ORMLite Dao with Integer keys for one entity class and turns every SQLException into a
 * logged false or null result. The constructor takes the Dao from the shared DatabaseHelper, and
 * each method builds its statement on that Dao. Values always go in through SelectArg, so they are
 * sent as bound arguments. Column names that callers pass must be the database column names, which
 * for Device are the field names.
 */
package com.mitano.btfinder.dao.ormlite;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.mitano.btfinder.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 通用数据操作类, 出错时返回 false / null
 */
public class OrmLiteDao<T> {

	private static final String TAG = "OrmLiteDao";

	private final Class<T> clazz;

	private Dao<T, Integer> dao;

	public OrmLiteDao(Context context, Class<T> clazz) {
		this.clazz = clazz;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(clazz);
		} catch (SQLException e) {
			LogUtil.e(TAG, "getDao " + e);
		}
	}

	public boolean insert(T t) {
		try {
			// create returns the number of rows inserted, so true means a row was written, and
			// ORMLite writes the generated id back into t.
			return dao.create(t) > 0;
		} catch (SQLException e) {
			LogUtil.e(TAG, "insert " + e);
			return false;
		}
	}

	/**
	 * 按 id 更新
	 */
	public boolean update(T t) {
		try {
			// Matches on the id field, so an object that was never inserted (id 0) updates nothing
			// and returns false.
			return dao.update(t) > 0;
		} catch (SQLException e) {
			LogUtil.e(TAG, "update " + e);
			return false;
		}
	}

	public boolean deleteByColumnName(String columnName, Object value) {
		try {
			DeleteBuilder<T, Integer> builder = dao.deleteBuilder();
			builder.where().eq(columnName, new SelectArg(value));
			// True only when at least one row matched. A value that matches nothing returns false
			// even though no error occurred.
			return builder.delete() > 0;
		} catch (SQLException e) {
			LogUtil.e(TAG, "deleteByColumnName " + e);
			return false;
		}
	}

	public T queryForFirst(String columnName, Object value) {
		try {
			// Returns null both when no row matches and on error, so callers cannot tell the two
			// apart.
			return dao.queryBuilder().where().eq(columnName, new SelectArg(value)).queryForFirst();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForFirst " + e);
			return null;
		}
	}

	/**
	 * 把 t 的各列 (id 除外) 写入 columnName 等于 value 的记录
	 */
	public boolean updateBy(T t, String columnName, Object value) {
		try {
			UpdateBuilder<T, Integer> builder = dao.updateBuilder();
			// Copies t's current value of every mapped column except the id into the SET part. For
			// example, updateBy(device, "address", a) rewrites all other columns of the rows whose
			// address is a, including columns t never set, which receive t's default values. The
			// cast relies on the Dao from getDao being a BaseDaoImpl.
			for (FieldType fieldType : ((BaseDaoImpl<T, Integer>) dao).getTableInfo().getFieldTypes()) {
				if (!fieldType.isId() && !fieldType.isGeneratedId()) {
					builder.updateColumnValue(fieldType.getColumnName(), new SelectArg(fieldType.extractJavaFieldValue(t)));
				}
			}
			builder.where().eq(columnName, new SelectArg(value));
			return builder.update() > 0;
		} catch (SQLException e) {
			LogUtil.e(TAG, "updateBy " + e);
			return false;
		}
	}

	public List<T> queryForAll() {
		try {
			return dao.queryForAll();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForAll " + e);
			return null;
		}
	}

	public boolean clearTableData() {
		try {
			// Deletes every row but keeps the table. The class is passed because TableUtils works
			// from the table configuration of the class.
			TableUtils.clearTable(dao.getConnectionSource(), clazz);
			return true;
		} catch (SQLException e) {
			LogUtil.e(TAG, "clearTableData " + e);
			return false;
		}
	}
}

package com.mitano.btfinder.dao.account;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户表 (UserAccountDao)
 */
@DatabaseTable(tableName = "user_account")
public class UserAccount {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String userName;
}

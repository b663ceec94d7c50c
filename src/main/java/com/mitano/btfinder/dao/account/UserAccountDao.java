/*
 * Binds the generic OrmLiteDao base to UserAccount; create passes the record straight to the base
 * insert and returns its boolean result.
 */
package com.mitano.btfinder.dao.account;

import android.content.Context;

import com.mitano.btfinder.dao.ormlite.OrmLiteDao;

public class UserAccountDao extends OrmLiteDao<UserAccount>{

	public UserAccountDao(Context c) {
		super(c, UserAccount.class);
	}

	public boolean create(UserAccount u){
		return super.insert(u);
	}
	
}

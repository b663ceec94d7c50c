/*
 * OrmLite entity mapped to the table named wifi; it declares no fields.
 */
package com.mitano.btfinder.dao.wifi;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="wifi")
public class Wifi {

}

/*
 * Stores and looks up Device rows through the generic OrmLiteDao base, with each method forwarding
 * to a single base call. Lookups, deletes and updates pick the row by the column name "deviceID"
 * or "address", so these strings must match the Device table's column names. The update methods
 * take the key value from the passed Device itself, so the stored row with that ID or address is
 * the one overwritten.
 */
package com.mitano.btfinder.dao.ble;

import android.content.Context;

import com.mitano.btfinder.dao.ormlite.OrmLiteDao;

import java.util.List;

/**
 * @see  数据操作类
 */
public class DeviceDao extends OrmLiteDao<Device>{
	
	public DeviceDao(Context c) {
		super(c, Device.class);
	}
	
	public boolean create(Device device){
		return super.insert(device);
	}

	public boolean deleteByDeviceId(int deviceID) {
		return super.deleteByColumnName("deviceID", deviceID);
	}
	
	public boolean deleteByAddress(String address){
		return super.deleteByColumnName("address", address);
	}
	
	public Device queryByDeviceId(int deviceID) {
		return super.queryForFirst("deviceID", deviceID);
	}
	
	public Device queryByAddress(String address) {
		return super.queryForFirst("address", address);
	}
	public boolean updateByDeviceId(Device device) {
		return super.updateBy(device, "deviceID", device.getDeviceID());
	}
	public boolean updateByAddress(Device device) {
		return super.updateBy(device, "address", device.getAddress());
	}

	public List<Device> queryAllDevice(){
		return super.queryForAll();
	}
	public boolean cleatTableData(){
		return super.clearTableData();
	}
	
}

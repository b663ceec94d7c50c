/*
 * An ORMLite-mapped row for one saved tag. Each annotated field becomes a column of the "device"
 * table that DatabaseHelper creates, and OrmLiteDao reads and writes instances of it by class. The
 * database fills the id when the row is inserted, so a new Device has id 0 until it is stored, and
 * updating by id only reaches rows that were stored.
 */
package com.mitano.btfinder.dao.ble;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 设备表, 列名即字段名 (DeviceDao 按 "deviceID" / "address" 查询)
 */
@DatabaseTable(tableName = "device")
public class Device {

	/**
	 * Set by the database on insert. OrmLiteDao.update matches rows by this value, and
	 * OrmLiteDao.updateBy leaves it out.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int type;

	@DatabaseField
	private int deviceID;

	@DatabaseField
	private String deviceName;

	/**
	 * The column is named "address", the name that column-based lookups and deletes in OrmLiteDao
	 * must pass.
	 */
	@DatabaseField
	private String address;

	/**
	 * Doubles default to 0.0, so a row that never received a location reads as 0,0 rather than as
	 * absent.
	 */
	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	// 1 已绑定
	@DatabaseField
	private int bind;

	@DatabaseField
	private int status;

	@DatabaseField
	private long disconnectTime;

	// Base64 图片 (BitmapUtils)
	@DatabaseField
	private String devIco;

	@DatabaseField
	private String lostPhone;

	@DatabaseField
	private String lostAddress;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getBind() {
		return bind;
	}

	public void setBind(int bind) {
		this.bind = bind;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDisconnectTime() {
		return disconnectTime;
	}

	public void setDisconnectTime(long disconnectTime) {
		this.disconnectTime = disconnectTime;
	}

	public String getDevIco() {
		return devIco;
	}

	public void setDevIco(String devIco) {
		this.devIco = devIco;
	}

	public String getLostPhone() {
		return lostPhone;
	}

	public void setLostPhone(String lostPhone) {
		this.lostPhone = lostPhone;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}
}

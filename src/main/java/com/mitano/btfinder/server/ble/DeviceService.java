/*
 * Contract for Bluetooth device records, looked up, updated and deleted either by numeric device
 * id or by address string. Boolean results report success of each operation. The createOrUpdate
 * pair picks insert or update per record, and clearTableData empties the whole store.
 */
package com.mitano.btfinder.server.ble;

import com.mitano.btfinder.dao.ble.Device;

import java.util.List;

public interface DeviceService {

	/**
	 * 通过id删除设备
	 *
	 * @param id
	 * @return
	 */
	boolean removeByDeviceId(int id);

	/**
	 * 通过address删除设备
	 *
	 * @param address
	 * @return
	 */
	boolean removeByAddress(String address);

	/**
	 * 通过id查找设备
	 *
	 * @param id
	 * @return
	 */
	Device getByDeviceId(int id);

	/**
	 * 通过address查找设备
	 *
	 * @param address
	 * @return
	 */
	Device getByAddress(String address);

	/**
	 * 查找所有的设备
	 *
	 * @return
	 */
	List<Device> getAllDevices();

	/**
	 * 通过id进行更新相关设备
	 *
	 * @param device
	 * @return
	 */
	boolean updateByDeviceId(Device device);

	/**
	 * 通过address进行更新相关设备
	 *
	 * @param device
	 * @return
	 */
	boolean updateByAddress(Device device);

	/**
	 * 创建一个设备,当有值的时候就update操作,否则就是create操作
	 *
	 * @param device
	 * @return
	 */
	boolean createOrUpdate(Device device);

	/**
	 * 创建一个设备
	 *
	 * @param device
	 * @return
	 */
	boolean create(Device device);

	/**
	 * 更新一个设备
	 *
	 * @param device
	 * @return
	 */
	boolean update(Device device);


	// 设备数据的保存
	boolean createOrUpdate(List<Device> devices);

	/**
	 * Wipes every stored device in one call rather than per id or address.
	 */
	boolean clearTableData();

}

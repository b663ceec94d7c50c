/*
 * Carries out the device contract by passing each call straight to one DeviceDao built from the
 * given Context. The only added logic is in createOrUpdate, which looks a record up by address to
 * choose insert or update, and its list form, which applies that to every element. getInstance
 * hands out one shared service, so the Context of the first caller is the one the DAO keeps.
 */
package com.mitano.btfinder.server.ble.impl;

import android.content.Context;

import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.dao.ble.DeviceDao;
import com.mitano.btfinder.server.ble.DeviceService;

import java.util.List;

public class DeviceImpl implements DeviceService {

	/**
	 * Single DAO that every method delegates to; created once in the constructor.
	 */
	private DeviceDao deviceDao;

	public DeviceImpl(Context context) {
		this.deviceDao = new DeviceDao(context);
	}

	@Override
	public boolean removeByDeviceId(int id) {
		return deviceDao.deleteByDeviceId(id);
	}

	@Override
	public boolean removeByAddress(String address) {
		return deviceDao.deleteByAddress(address);
	}

	@Override
	public Device getByDeviceId(int id) {
		return deviceDao.queryByDeviceId(id);
	}

	@Override
	public Device getByAddress(String address) {
		return deviceDao.queryByAddress(address);
	}

	@Override
	public List<Device> getAllDevices() {
		return deviceDao.queryForAll();
	}

	@Override
	public boolean updateByDeviceId(Device device) {
		return deviceDao.updateByDeviceId(device);
	}

	@Override
	public boolean updateByAddress(Device device) {
		return deviceDao.updateByAddress(device);
	}

	@Override
	public boolean create(Device device) {
		return deviceDao.insert(device);
	}

	@Override
	public boolean update(Device device) {
		return deviceDao.update(device);
	}

	@Override
	public boolean createOrUpdate(Device device) {
		// The decision hangs on address alone, so a device with a new address is inserted even if
		// its id already exists.
		Device oldDevice = deviceDao.queryByAddress(device.getAddress());
		if (oldDevice == null) {
			return create(device);
		} else {
			return update(device);
		}
	}

	@Override
	public boolean createOrUpdate(List<Device> devices) {
		boolean ok = true;
		for (Device device : devices) {
			// createOrUpdate runs before the && so a failure never skips the remaining devices;
			// e.g. results true, false, true give false overall with all three attempted.
			ok = createOrUpdate(device) && ok;
		}
		return ok;
	}

	private static DeviceService deviceService;

	/**
	 * Double-checked lazy creation under the class lock; later calls ignore their context
	 * argument.
	 */
	public static DeviceService getInstance(Context context) {
		if (deviceService == null) {
			synchronized (DeviceImpl.class) {
				if (deviceService == null) {
					deviceService = new DeviceImpl(context);
				}
			}
		}
		return deviceService;
	}

	@Override
	public boolean clearTableData() {
		return deviceDao.clearTableData();
	}

}

package com.dalsatro.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a driver of this package can drive.
 */
public class UsbSerialProber {
	private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

	public static UsbSerialProber getDefaultProber() {
		return DEFAULT_PROBER;
	}

	/**
	 * Returns a driver for each attached device that it can drive, in device list order.
	 */
	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (CdcAcmSerialDriver.canDrive(device)) {
				drivers.add(new CdcAcmSerialDriver(device));
			}
		}
		return drivers;
	}
}

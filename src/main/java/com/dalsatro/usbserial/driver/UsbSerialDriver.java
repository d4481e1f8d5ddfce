package com.dalsatro.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Interface for a single USB serial device.
 *
 */
public interface UsbSerialDriver {
	/**
	 * Returns the USB device.
	 * 
	 * @return the device
	 */
    UsbDevice getDevice();
	/**
	 * Returns the ports of this device.
	 * 
	 * @return the ports
	 */
    List<UsbSerialPort> getPorts();
}

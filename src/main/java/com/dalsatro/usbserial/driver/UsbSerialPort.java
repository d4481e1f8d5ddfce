package com.dalsatro.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Interface for a single serial port of a USB serial device.
 */
public interface UsbSerialPort {
	/** 8 data bits. */
	int DATABITS_8 = 8;
	/** 1 stop bit. */
	int STOPBITS_1 = 1;
	/** No parity. */
	int PARITY_NONE = 0;

	/**
	 * Opens the port over a connection to its device.
	 */
	void open(UsbDeviceConnection connection) throws IOException;

	/**
	 * Sets the serial line: baud rate, data bits, stop bits and parity.
	 */
	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/**
	 * Reads into dest; returns the number of bytes read, 0 when nothing came within the timeout.
	 */
	int read(byte[] dest, int timeoutMillis) throws IOException;

	/**
	 * Writes all of src; returns the number of bytes written.
	 */
	int write(byte[] src, int timeoutMillis) throws IOException;

	/**
	 * Releases what open took.
	 */
	void close() throws IOException;
}

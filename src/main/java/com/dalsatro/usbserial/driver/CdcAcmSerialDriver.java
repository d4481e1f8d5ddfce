/*
 * Drives a USB device of the CDC-ACM class as a serial port; each driver wraps one device and
 * offers exactly one port. canDrive only checks that some interface is of the CDC data class, so
 * open can still fail. open scans every interface once: it keeps the last communication-class
 * interface as the target of SET_LINE_CODING, takes the first bulk IN and the first bulk OUT
 * endpoint, and claims each interface that supplied one. setParameters, read, write and close all
 * require a successful open first, and close releases the claims so that open can run again.
 */
package com.dalsatro.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Driver for the standard USB CDC-ACM serial class: data goes over the bulk IN and OUT endpoints
 * of the data interface, the line settings go with the class request SET_LINE_CODING.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
	/**
	 * Class request with the interface as recipient and the direction bit clear: 0x20 | 0x01 =
	 * 0x21, host to device.
	 */
	private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // host to interface
	private static final int SET_LINE_CODING = 0x20;
	private static final int CONTROL_TIMEOUT_MS = 5000;

	private final UsbDevice mDevice;
	private final List<UsbSerialPort> mPorts;

	public CdcAcmSerialDriver(UsbDevice device) {
		mDevice = device;
		// The list is immutable and fixed at construction, so the port object, with its open
		// state, lives as long as this driver.
		mPorts = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort());
	}

	/**
	 * A device can be driven when one of its interfaces is of the CDC data class.
	 */
	public static boolean canDrive(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
				return true;
			}
		}
		return false;
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return mPorts;
	}

	class CdcAcmSerialPort implements UsbSerialPort {
		private UsbDeviceConnection mConnection;
		private final List<UsbInterface> mClaimed = new ArrayList<UsbInterface>();
		/**
		 * Interface number sent as wIndex of SET_LINE_CODING; it stays 0 when no
		 * communication-class interface exists.
		 */
		private int mControlIndex;
		private UsbEndpoint mReadEndpoint;
		private UsbEndpoint mWriteEndpoint;

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			// A second open without close throws before any field is touched, so the open port
			// keeps its endpoints.
			if (mConnection != null) {
				throw new IOException("Already open");
			}
			// Cleared so that the values left by an earlier failed open cannot count as found.
			mReadEndpoint = null;
			mWriteEndpoint = null;
			mControlIndex = 0;
			for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
				UsbInterface intf = mDevice.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
					// With several communication interfaces, the last one in device order wins.
					mControlIndex = intf.getId();
				}
				boolean holdsBulk = false;
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint ep = intf.getEndpoint(e);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					// Only the first IN and the first OUT are kept. An interface whose bulk
					// endpoints were all taken earlier, or that has none (a control interface with
					// only an interrupt endpoint), is not claimed.
					if (ep.getDirection() == UsbConstants.USB_DIR_IN && mReadEndpoint == null) {
						mReadEndpoint = ep;
						holdsBulk = true;
					} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && mWriteEndpoint == null) {
						mWriteEndpoint = ep;
						holdsBulk = true;
					}
				}
				if (holdsBulk) {
					// Passing true lets Android detach a kernel driver bound to the interface.
					if (!connection.claimInterface(intf, true)) {
						// Undoes the claims made so far, so a failed open leaves nothing claimed
						// and mConnection still null.
						releaseClaimed(connection);
						throw new IOException("Could not claim interface " + intf.getId());
					}
					mClaimed.add(intf);
				}
			}
			if (mReadEndpoint == null || mWriteEndpoint == null) {
				releaseClaimed(connection);
				throw new IOException("No bulk IN and OUT endpoints");
			}
			// Set last, so checkOpened only passes after every claim and endpoint succeeded.
			mConnection = connection;
		}

		@Override
		public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
			checkOpened();
			byte charFormat;
			// CDC bCharFormat: 0 means one stop bit and 2 means two; 1.5 stop bits (1) is refused.
			switch (stopBits) {
				case 1: charFormat = 0; break;
				case 2: charFormat = 2; break;
				default: throw new IOException("Unsupported stop bits: " + stopBits);
			}
			// Seven-byte CDC line coding; the rate is little-endian, so 9600 = 0x2580 gives 0x80,
			// 0x25, 0x00, 0x00. Parity and data bits go through unchanged, so parity must use the
			// CDC codes (0 means none).
			byte[] lineCoding = {
					(byte) (baudRate & 0xff),
					(byte) ((baudRate >> 8) & 0xff),
					(byte) ((baudRate >> 16) & 0xff),
					(byte) ((baudRate >> 24) & 0xff),
					charFormat,
					(byte) parity,
					(byte) dataBits
			};
			int len = mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlIndex,
					lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
			// A negative count means the transfer failed or timed out.
			if (len < 0) {
				throw new IOException("SET_LINE_CODING failed");
			}
		}

		@Override
		public int read(byte[] dest, int timeoutMillis) throws IOException {
			checkOpened();
			int len = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
			// A timed-out transfer gives -1: nothing was read.
			return Math.max(len, 0);
		}

		@Override
		public int write(byte[] src, int timeoutMillis) throws IOException {
			checkOpened();
			int offset = 0;
			while (offset < src.length) {
				// Each pass sends the rest from offset. Every pass gets the full timeout, so a
				// slow device can take longer than timeoutMillis in total.
				int len = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeoutMillis);
				// Zero or a failure stops the loop. Bytes already sent stay sent, and the message
				// reports how many.
				if (len <= 0) {
					throw new IOException("Wrote " + offset + " of " + src.length + " bytes");
				}
				offset += len;
			}
			return offset;
		}

		@Override
		public void close() throws IOException {
			// Closing a port that is not open throws.
			checkOpened();
			releaseClaimed(mConnection);
			mConnection = null;
		}

		/**
		 * Empties the list, so the next open starts with no claims.
		 */
		private void releaseClaimed(UsbDeviceConnection connection) {
			for (UsbInterface intf : mClaimed) {
				connection.releaseInterface(intf);
			}
			mClaimed.clear();
		}

		private void checkOpened() throws IOException {
			if (mConnection == null) {
				throw new IOException("Port not open");
			}
		}
	}
}

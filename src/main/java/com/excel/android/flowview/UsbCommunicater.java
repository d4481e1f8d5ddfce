/*
 * Provides a serial transport over USB. It opens the first port of the first USB serial driver
 * found, configures it, notifies listeners on mMainHandler, then starts listening. Commands are
 * queued as MSG_WRITE messages on mTransportHandler and written by sendString; receiveString polls
 * the port into mReadBuffer. connect opens the device and calls open; disconnect later closes the
 * port, releases interface 0, closes the device connection and posts onDisconnected. mIsPortOpened
 * and mConnection hold the isOpened and isConnected state between these steps.
 */
package com.excel.android.flowview;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dalsatro.usbserial.driver.UsbSerialDriver;
import com.dalsatro.usbserial.driver.UsbSerialPort;
import com.dalsatro.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class UsbCommunicater extends AbstractCommunicater {
	private final static String TAG = "FlowView";
	/**
	 * Charset used to encode outgoing commands.
	 */
	private final static Charset CHAR_SET = Charset.forName("UTF-8");
	private final static int SEND_START_COMMAND_DELAY = 100;

	private final static int WRITE_TIMEOUT_MS = 3000;
	/**
	 * Kept short, so receiveString returns null when nothing arrives within 50 ms.
	 */
	private final static int READ_TIMEOUT_MS = 50;
	private final static int MAX_LOG_LENGTH = 5000;

	/**
	 * True only after both open and setParameters succeed; cleared at the start of open and in
	 * closePort.
	 */
	private boolean mIsPortOpened;
	private UsbSerialDriver mDriver;
	private UsbSerialPort mPort;
	private UsbDeviceConnection mConnection;

	public UsbCommunicater() {
		super();
		setName("UsbCommunicater");
		mIsPortOpened = false;

	}

	@Override
	public boolean isOpened() {
		return mIsPortOpened;
	}

	@Override
	public boolean isConnected() {
		// Reports the device connection, which can exist while the port is still closed.
		return mConnection == null ? false : true;
	}

	@Override
	public void sendStartFlowCommand() {
		// Each command is queued on mTransportHandler as MSG_WRITE carrying its text. The second
		// character follows 100 ms after the first.
		mTransportHandler.sendMessage(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, "R"));
		// Delayed by SEND_START_COMMAND_DELAY, so "j" is queued to follow "R" by 100 ms.
		mTransportHandler.sendMessageDelayed(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, "j"), SEND_START_COMMAND_DELAY);
		
	}

	@Override
	public void sendStartOcclusionCommand() {
		// Same two-step pattern as the flow start: "z" now, "n" 100 ms later.
		mTransportHandler
				.sendMessage(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, "z"));
		mTransportHandler
				.sendMessageDelayed(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, "n"), SEND_START_COMMAND_DELAY);
	}

	@Override
	public void sendStopCommand() {
		mTransportHandler.sendMessage(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, "q"));
	}

	/**
	 * USBデバイスへの接続処理を行う。
	 * 
	 * @param Context
	 *            context
	 * @param SerialPortParams 
	 *            params
	 * @throws UsbCommunicaterException
	 */
	public boolean connect(Context context, SerialPortParams params)
			throws UsbCommunicaterException {
		// Find available usb desvices.
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Only the first driver in the returned list is used.
		List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
		if (drivers.isEmpty()) {
			throw new UsbCommunicaterException(
					UsbCommunicaterException.ERROR_NO_AVAILABLE_DRIVER,
					"There is no avaiable driver.");
		}

		// Open a connection to the first available driver.
		mDriver = drivers.get(0);
		// openDevice returns null when the device can't be opened, and that surfaces here as
		// ERROR_CANT_CONNECT.
		mConnection = manager.openDevice(mDriver.getDevice());
		if (mConnection == null) {
			throw new UsbCommunicaterException(
					UsbCommunicaterException.ERROR_CANT_CONNECT,
					"Could not connect to :" + mDriver.getDevice().toString()
							+ " You probably need to call UsbManager.requestPermission()");
		}
		// Returns true on success; failures in open arrive as exceptions.
		return open(params);
	}

	/**
	 * USBシリアル通信用のポートを開く。
	 *
	 * @param SerialPortParams 
	 *            params
	 * @throws UsbCommunicaterException
	 */
	private boolean open(SerialPortParams params) throws UsbCommunicaterException {
		// Cleared first so a failed open leaves isOpened false.
		mIsPortOpened = false;
		if (mConnection == null || mDriver == null) {
			return false;
		}

		List<UsbSerialPort> ports = mDriver.getPorts();
		if (ports.size() == 0) {
			throw new UsbCommunicaterException(
					UsbCommunicaterException.ERROR_DRIVER,
					"There is no port on this driver:" + mDriver.toString());
		}

		// Only the first port of the driver is used.
		mPort = ports.get(0);
		try {
			mPort.open(mConnection);
			// Takes the values from params exactly as given.
			mPort.setParameters(params.baudRate, params.dataBits, params.stopBits, params.parity);
			mIsPortOpened = true; 
			synchronized (mListeners) {
				for (final CommunicaterListener item : mListeners) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							item.onConnected(UsbCommunicater.this);
						}
					});
				}
			}
			// Called after mIsPortOpened is set, so receiveString's check already passes once
			// listening begins.
			listening();
			return true;
		} catch (IOException e) {
			// An IOException from open or setParameters surfaces as ERROR_CANT_OPEN, after the
			// port and the device connection are released.
			disconnect();
			throw new UsbCommunicaterException(
					UsbCommunicaterException.ERROR_CANT_OPEN,
					"Could not open port.");
		}
	}

	@Override
	public void disconnect() {
		// Closing the port first clears mIsPortOpened, so receiveString stops reading before the
		// connection goes away.
		closePort();
		if (mConnection != null) {
			if (mDriver != null && mDriver.getDevice() != null) {
				mConnection.releaseInterface(mDriver.getDevice().getInterface(
						0));
			}
			mConnection.close();
		}
		// Posted on every call, including after a failed open, so listeners can get onDisconnected
		// without a prior onConnected.
		synchronized (mListeners) {
			for (final CommunicaterListener item : mListeners) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						item.onDisconnected();
					}
				});
			}
		}
		mConnection = null;
		mDriver = null;
	}

	/**
	 * ポートを閉じる
	 */
	private void closePort() {
		mIsPortOpened = false;
		if (mPort == null) {
			return;
		}
		try {
			mPort.close();
		} catch (IOException e) {
			DLog.e(TAG, "Failed to close port", e);
			e.printStackTrace();
		}
	}

	@Override
	protected void sendString(String message) {
		if (mPort == null) {
			return;
		}
		
		// Each single-letter command encodes to one byte.
		byte[] byteArray = message.getBytes(CHAR_SET);
		try {
			// Waits up to 3,000 ms; an IOException is logged and dropped, so the queued write
			// returns normally.
			mPort.write(byteArray, WRITE_TIMEOUT_MS);
		} catch (IOException e) {
			DLog.e(TAG, "Failed to write port", e);
			e.printStackTrace();
		} catch (NullPointerException npe) {
		}
	}

	@Override
	protected String receiveString() {
		String receiveMessage = null;
		if (mPort != null && mIsPortOpened) {
			try {
				// Waits at most READ_TIMEOUT_MS; zero bytes or any caught exception leaves the
				// result null.
				int len = mPort.read(mReadBuffer, READ_TIMEOUT_MS);
				if (len > 0) {
					// Copies only the bytes just read from the reused buffer, so stale bytes from
					// earlier reads are left out.
					byte[] rcv = Arrays.copyOfRange(mReadBuffer, 0, len);
					// Both branches decode as UTF-8; the KITKAT check only chooses between the
					// StandardCharsets constant and the charset name.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						receiveMessage = new String(rcv, StandardCharsets.UTF_8);
					} else {
						receiveMessage = new String(rcv, "UTF-8");
					}
				}
			} catch (IOException e) {
			} catch (NullPointerException npe) {
			}
		}
		return receiveMessage;
	}

	/**
	 * Defaults are 57600 baud, 8 data bits, 1 stop bit and no parity; the fields are public and
	 * can be changed before connect.
	 */
	public static class SerialPortParams {
		public int baudRate;
		public int dataBits;
		public int stopBits;
		public int parity;

		public SerialPortParams() {
			baudRate = 57600;
			dataBits = UsbSerialPort.DATABITS_8;
			stopBits = UsbSerialPort.STOPBITS_1;
			parity = UsbSerialPort.PARITY_NONE;
		}
		
		@Override
		public String toString() {
			return new StringBuilder().append("SerialPortParams")
					.append(" baudRate:").append(baudRate)
					.append(" dataBits:").append(dataBits)
					.append(" stopBits:").append(stopBits)
					.append(" parity:").append(parity)
					.toString();
		}
	}

	/**
	 * Codes thrown by this class: 2 when no driver is found, 3 when openDevice fails, 4 when
	 * opening or configuring the port fails, and 5 when the driver has no port.
	 */
	public static class UsbCommunicaterException extends CommunicaterException {
		public static final int ERROR_NO_DEVICE = 1;
		public static final int ERROR_NO_AVAILABLE_DRIVER = 2;
		public static final int ERROR_CANT_CONNECT = 3;
		public static final int ERROR_CANT_OPEN = 4;
		public static final int ERROR_DRIVER = 5;

		public UsbCommunicaterException(int errno, String message) {
			super(errno, message);
		}

	}

}

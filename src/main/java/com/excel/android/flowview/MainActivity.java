/*
 * Hosts the app's tab bar and the services its fragments call through their activity. onCreate
 * reads the XML preference file once, builds four tabs, and adds Evaluation only when the file
 * holds "YES". The same XmlPreference object feeds the serial settings for a USB connect and is
 * written back on every pause. A Bluetooth enable request keeps its callback until the result
 * arrives. Measurement start and stop toggle keep-screen-on. When the activity is really
 * finishing, it drops the Bluetooth link and the app's data.
 */
package com.excel.android.flowview;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

/**
 * Hosts the tabs (Control, Chart, Files, Setting and, when the preference file says so,
 * Evaluation) and the services the fragments ask of their activity.
 */
public class MainActivity extends FragmentActivity implements FlowViewApp.MeasureStateListener {
	private static final String TAG = "FlowView";

	/**
	 * One-shot listener that runs only after the user agrees to turn Bluetooth on.
	 */
	public interface BluetoothPowerOnCallback {
		void onTurnOnBluetooth();
	}

	private XmlPreference mPreference;
	private FragmentTabHost mTabHost;
	private BluetoothPowerOnCallback mBluetoothPowerOnCallback;

	/**
	 * Registered in a field initializer, because registration must happen before the activity is
	 * started.
	 */
	private final ActivityResultLauncher<Intent> mBluetoothEnableLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					(ActivityResult result) -> {
						// Only an OK result runs the callback. The callback is cleared in every
						// case, so a later result cannot fire a stale request.
						if (Activity.RESULT_OK == result.getResultCode() && mBluetoothPowerOnCallback != null) {
							mBluetoothPowerOnCallback.onTurnOnBluetooth();
						}
						mBluetoothPowerOnCallback = null;
					});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments register for USB in onViewCreated and unregister in onDestroyView, so a
		// tab switch must destroy the old tab's view first, as the old state manager does.
		FragmentManager.enableNewStateManager(false);
		super.onCreate(savedInstanceState);
		FlowViewApp app = FlowViewApp.getInstance();
		app.setIsJapanese("ja".equals(Locale.getDefault().getLanguage()));

		mPreference = new XmlPreference(app);
		// A missing or malformed file is only logged; startup goes on with whatever the parser
		// kept.
		try {
			mPreference.parse(app.PREF_FILE_PATH);
		} catch (IOException | XmlPullParserException e) {
			DLog.e(TAG, "Failed to parse preference file.", e);
		}

		setContentView(R.layout.activity_main);
		mTabHost = findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab(ControlFragment.TAB_NAME, R.string.tab_control, ControlFragment.class);
		addTab(ChartFragment.TAB_NAME, R.string.tab_chart, ChartFragment.class);
		addTab(FilesFragment.TAB_NAME, R.string.tab_files, FilesFragment.class);
		addTab(SettingFragment.TAB_NAME, R.string.tab_setting, SettingFragment.class);
		// Exact, case-sensitive match; a missing key hides the tab.
		if ("YES".equals(mPreference.getValue(FlowViewApp.XML_KEY_SHOW_EVALUATION))) {
			addTab(EvaluationFragment.TAB_NAME, R.string.tab_evaluation, EvaluationFragment.class);
		}
	}

	private void addTab(String tag, int labelId, Class<?> fragmentClass) {
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(labelId)), fragmentClass, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// SettingFragment edits the lists in place and leaves saving to its host.
		getPreference().savePreference();
		FlowViewApp.getInstance().saveCurrentSetting();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy for a configuration change such as rotation is not finishing, so the link and
		// the data survive it.
		if (isFinishing()) {
			FlowViewApp app = FlowViewApp.getInstance();
			app.disconnectBluetooth();
			app.clearDatas();
		}
	}

	public XmlPreference getPreference() {
		return mPreference;
	}

	public void changeTab(String tag) {
		mTabHost.setCurrentTabByTag(tag);
	}

	public void toggleConnectState(UsbCommunicater comm) {
		if (comm == null) {
			return;
		}
		// The same button both connects and disconnects, depending on the current state.
		if (comm.isOpened()) {
			comm.disconnect();
			return;
		}
		// Each field keeps its default from SerialPortParams when the preference has no such key.
		UsbCommunicater.SerialPortParams params = new UsbCommunicater.SerialPortParams();
		params.baudRate = getIntPreference(FlowViewApp.XML_KEY_BAUDRATE, params.baudRate);
		params.dataBits = getIntPreference(FlowViewApp.XML_KEY_DATA_BIT_NO, params.dataBits);
		params.parity = getIntPreference(FlowViewApp.XML_KEY_PARITY, params.parity);
		params.stopBits = getIntPreference(FlowViewApp.XML_KEY_STOP_BIT_NO, params.stopBits);
		DLog.d(TAG, "connect " + params);
		try {
			comm.connect(this, params);
		} catch (UsbCommunicater.UsbCommunicaterException e) {
			showMessageDialog(e.getErrCode(), getString(R.string.error_usb_connect, e.getErrCode()));
		}
	}

	private int getIntPreference(String key, int defaultValue) {
		String value = getPreference().getValue(key);
		if (value == null) {
			return defaultValue;
		}
		// Surrounding spaces are ignored. A value that is not an integer throws
		// NumberFormatException out of toggleConnectState.
		return Integer.parseInt(value.trim());
	}

	public void turnOnBluetoothPower(BluetoothPowerOnCallback cb) {
		// A new request replaces any callback still pending.
		mBluetoothPowerOnCallback = cb;
		mBluetoothEnableLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	/**
	 * Makes this device discoverable, so that a client can find the listening server.
	 */
	public void startSppListening() {
		// Fire and forget: the user's answer to the discoverable request is not awaited.
		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
	}

	public void showMessageDialog(int id, String message) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, null)
				.show();
	}

	@Override
	public void onMeasureStart() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onMeasureStop() {
		// Clearing the cached list makes the Files tab reload and pick up the CSV just written.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The Files tab reloads an empty list, so the new CSV shows there.
		FlowViewApp.getFileDataList().clear();
	}
}

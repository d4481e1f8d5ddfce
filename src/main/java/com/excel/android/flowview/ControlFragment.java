/*
 * Builds the control tab that connects to the flow device over USB or Bluetooth, starts and stops
 * measurements and shows live readings on a graph. The fragment reads its shared state (the
 * measured FlowData, the record timer, the USB and Bluetooth communicaters) from the FlowViewApp
 * singleton in onCreateView, then registers itself as a listener on each. Each user action or
 * callback (connect, disconnect, timer tick, spinner choice, broadcast) changes that state and
 * then calls updateViewState, which sets every widget's enabled state and text from the current
 * connection, measuring and timer state. Three nested dialog fragments edit the device number, the
 * timer length and the auto-stop volume limit; the last two write their results back by finding
 * this fragment by its tag.
 */
package com.excel.android.flowview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ControlFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, RecordTimer.OnRecordTimerListener, FlowViewApp.GetUsbCommunicaterCallback, AbstractCommunicater.CommunicaterListener, BluetoothDeviceDialog.OnSelectBluetoothDeviceListener, MainActivity.BluetoothPowerOnCallback{
	private static final String TAG = "FlowView";
	public static final String TAB_NAME = "ControlFragment";
	/**
	 * Spinner positions map to these entries by index, so the order must match the entries in the
	 * commTypeSpinner layout.
	 */
	private static final String[] COMM_TYPE_LIST = {FlowData.COMM_TYPE_USB, FlowData.COMM_TYPE_BT_SERVER, FlowData.COMM_TYPE_BT_CLIENT};
	/**
	 * Index 1 is occlusion mode; startATOCMeasure selects that position directly, so the order
	 * here must stay flow, occlusion.
	 */
	private static final String[] MODE_LIST = {FlowData.MODE_FLOW, FlowData.MODE_OCCLUSION};
	/**
	 * Bounds used by checkInputValue; any nonzero limit outside 0.1 to 1000 is rejected, while 0
	 * means no limit.
	 */
	private static final float FLOW_AUTO_STOP_VOLUME_MIN = 0.1f;
	private static final float FLOW_AUTO_STOP_VOLUME_MAX = 1000f;
	/**
	 * When false, occlusion mode shows no last value at all in updateLastValue.
	 */
	public static final boolean IS_SHOW_OCCLU_VALUE = false;

	private Spinner mCommTypeSpinner;
	private TextView mOnOffText;
	private Button mConnectButton;
	private TextView mLastValue1;
	private TextView mLastValue2;
	private EditText mStartEdit;
	private EditText mEndEdit;
	private ToggleButton mTimerToggleButton;
	private Button mTimerSetButton;
	private Spinner mFlowOccluSpinner;
	private ToggleButton mAutoToggleButton;
	private Button mStartButton;
	private Button mLimitSetButton;
	private Spinner mInspectorSpinner;
	private Spinner mVersionSpinner;
	private Spinner mLocationSpinner;
	private Spinner mSerialNumberSpinner;
	private Spinner mVendorSpinner;
	private Spinner mDeviceNameSpinner;
	private Spinner mDeviceNoSpinner;
	private Button mDeviceNoButton;

	private GraphView mGraphView;

	private FlowData mFlowData;
	private UsbCommunicater mComm;
	private BluetoothCommunicater mBtComm;
	private RecordTimer mTimer;
	private XmlPreference mPrefs;
	/**
	 * Every spinner filled by setAdapterToSpinner plus the device number button; updateViewState
	 * enables or disables them together so the record details cannot change during a measurement.
	 */
	private ArrayList<View> mSettingViewList;
	private SimpleDateFormat mDateFormat;
	private String mLastVolumeFormat;
	private String mLastFlowFormat;
	private String mLastPressureFormat;
	/**
	 * Volume at which a flow measurement stops; 0 or less means no limit, and it is kept in step
	 * with FlowViewApp by setAutoStopVolume.
	 */
	private float mFlowAutoStopVolume;
	/**
	 * Set from the comm type on each connect click and read by startConnectSpp, which may run
	 * later from the Bluetooth power-on callback.
	 */
	private boolean mIsBtServer;
	private AlertDialog mBtConnectProgressDialog;

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it only reacts while the
	 * view exists.
	 */
	private final MyBroadcastReceiver mMeasureStateReceiver = new MyBroadcastReceiver();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		DLog.d(TAG, "ControlFragment onCreateView");		

		View rootView = inflater.inflate(R.layout.fragment_control, container,false);

		mCommTypeSpinner = rootView.findViewById(R.id.commTypeSpinner);
		mOnOffText = rootView.findViewById(R.id.onoffText);
		mConnectButton = rootView.findViewById(R.id.onoffButton);
		mConnectButton.setOnClickListener(this);
		mLastValue1 = rootView.findViewById(R.id.lastValueText1);
		mLastValue2 = rootView.findViewById(R.id.lastValueText2);
		mStartEdit = rootView.findViewById(R.id.start_time_edit);
		mEndEdit = rootView.findViewById(R.id.end_time_edit);
		mTimerToggleButton = rootView.findViewById(R.id.timerButton);
		mTimerSetButton = rootView.findViewById(R.id.timeSetButton);
		mTimerSetButton.setOnClickListener(this);

		mFlowOccluSpinner = rootView.findViewById(R.id.flowOccluSpinner);
		mAutoToggleButton = rootView.findViewById(R.id.autoToggleButton);
		mStartButton = rootView.findViewById(R.id.startButton);
		mStartButton.setOnClickListener(this);

		mLimitSetButton = rootView.findViewById(R.id.limitSetButton);
		mLimitSetButton.setOnClickListener(this);

		mInspectorSpinner = rootView.findViewById(R.id.inspectorSpinner);
		mVersionSpinner = rootView.findViewById(R.id.versionSpinner);
		mLocationSpinner = rootView.findViewById(R.id.locationSpinner);
		mSerialNumberSpinner = rootView.findViewById(R.id.serialNumberSpinner);
		mVendorSpinner = rootView.findViewById(R.id.venderSpinner);
		mDeviceNameSpinner = rootView.findViewById(R.id.deviceNameSpinner);
		mDeviceNoSpinner = rootView.findViewById(R.id.deviceNoSpinner);
		mDeviceNoButton = rootView.findViewById(R.id.deviceNoButton);

		mCommTypeSpinner.setOnItemSelectedListener(this);
		mFlowOccluSpinner.setOnItemSelectedListener(this);
		mInspectorSpinner.setOnItemSelectedListener(this);
		mVersionSpinner.setOnItemSelectedListener(this);
		mLocationSpinner.setOnItemSelectedListener(this);
		mSerialNumberSpinner.setOnItemSelectedListener(this);
		mVendorSpinner.setOnItemSelectedListener(this);
		mDeviceNameSpinner.setOnItemSelectedListener(this);
		mDeviceNoSpinner.setOnItemSelectedListener(this);
		mDeviceNoButton.setOnClickListener(this);
		
		mGraphView = rootView.findViewById(R.id.graphView);

		// Widgets are bound first because initView and updateViewState below touch them; the USB
		// communicater arrives asynchronously through onGetUsbCommunicater, which is why mComm can
		// still be null during the first updateViewState call.
		mDateFormat = new SimpleDateFormat(getString(R.string.filelist_date_format));
		mLastVolumeFormat = getString(R.string.lastvalue_volume_format);
		mLastFlowFormat = getString(R.string.lastvalue_flow_format);
		mLastPressureFormat = getString(R.string.lastvalue_occlu_format);

		FlowViewApp app = FlowViewApp.getInstance();
		mTimer = app.getRecordTimer();
		mFlowData = app.getMeasureFlowData();
		mFlowAutoStopVolume = app.getFlowAutoStopVolume();
		initView();
		mTimer.putListener(this);
		app.getUsbCommunicater(this);

		updateViewState();


		// Check listeners are attached only after initView and updateViewState, so the initial
		// setChecked calls there do not reach onCheckedChanged and change timer or limit state.
		mTimerToggleButton.setOnCheckedChangeListener(this);
		mAutoToggleButton.setOnCheckedChangeListener(this);

		mBtComm = FlowViewApp.getInstance().getBluetoothCommunicater();
		mBtComm.putListener(this);

		initMeasureStateReceiver();

		return rootView;	
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DLog.d(TAG, "ControlFragment onDestroyView");
		if(mTimer != null)
			mTimer.removeListener(this);
		if(mComm != null)
			mComm.removeListener(this);
		if(mBtComm != null)
			mBtComm.removeListener(this);
		// Pairs with initMeasureStateReceiver in onCreateView; the activity must still be attached
		// here for the unregister call.
		getActivity().unregisterReceiver(mMeasureStateReceiver);
		FlowViewApp.getInstance().removeUsbCallback();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mComm != null)
			mComm.removeListener(this);
		if(mBtComm != null)
			mBtComm.removeListener(this);

	}

	/**
	 * Auto mode is allowed only when the preference value is exactly YES; a missing or other value
	 * disables it.
	 */
	public boolean isAutoDisabled(){
		return !"YES".equals(mPrefs.getValue(FlowViewApp.XML_KEY_ENABLE_AUTO));
	}

	private void initView(){

		// If the stored mode or comm type matches no list entry, the spinner keeps its default
		// position 0.
		String mode = mFlowData.getMode();
		int index = 0;
		for(String s : MODE_LIST){
			if(mode.equals(s)){
				this.mFlowOccluSpinner.setSelection(index);
				break;
			}
			++index;
		}
		String commType = mFlowData.getCommType();
		index = 0;
		for(String s : COMM_TYPE_LIST){
			if(commType.equals(s)){
				this.mCommTypeSpinner.setSelection(index);
				break;
			}
			++index;
		}

		// mPrefs must be set before the setAdapterToSpinner calls below, which read their item
		// lists from it.
		mPrefs = ((MainActivity)getActivity()).getPreference();

		mSettingViewList = new ArrayList<View>();
		setAdapterToSpinner(mInspectorSpinner,    FlowViewApp.XML_KEY_INSPECTORS,     mFlowData.getInspector());
		setAdapterToSpinner(mLocationSpinner,     FlowViewApp.XML_KEY_LOCATIONS,      mFlowData.getLocation());
		setAdapterToSpinner(mVendorSpinner,       FlowViewApp.XML_KEY_VENDORS,        mFlowData.getVendor());
		setAdapterToSpinner(mVersionSpinner,      FlowViewApp.XML_KEY_VERSIONS,       mFlowData.getVersion());
		setAdapterToSpinner(mSerialNumberSpinner, FlowViewApp.XML_KEY_SERIAL_NUMBERS, mFlowData.getSn());
		setAdapterToSpinner(mDeviceNameSpinner,   FlowViewApp.XML_KEY_DEVICE_NAMES,   mFlowData.getDeviceName());
		setAdapterToSpinner(mDeviceNoSpinner,     FlowViewApp.XML_KEY_DEVICE_NOS,     mFlowData.getDeviceNo());
		// The button shows the current device number; it is added to the setting list so it gets
		// disabled with the spinners.
		mDeviceNoButton.setText(mFlowData.getDeviceNo());
		mSettingViewList.add(mDeviceNoButton);

		mGraphView.setTouchable(false);
		// Same FlowData instance as mFlowData, both taken from FlowViewApp.
		FlowData data = FlowViewApp.getInstance().getMeasureFlowData();
		mGraphView.initGraph(data);
	}

	/**
	 * Fills a spinner from the string array stored under the preference key and selects the entry
	 * equal to val. If val is not in the list, position 0 is selected, and onItemSelected then
	 * writes that first item into FlowData, replacing the stored value. An empty list leaves the
	 * spinner without a selection.
	 */
	private void setAdapterToSpinner(Spinner spinner, String name, String val){

		ArrayList<String> listItems=mPrefs.getStringArray(name);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
				R.layout.spinner_item_control, listItems);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);

		if(adapter.getCount() > 0){
			int pos = 0;
			for(int i = 0; i < adapter.getCount(); ++i){
				String item = adapter.getItem(i);
				if(item.equals(val)){
					pos = i;
					break;
				}
			}
			spinner.setSelection(pos);
		}

		mSettingViewList.add(spinner);
	}

	/**
	 * Shows the latest reading only when its mode matches the current mode, so a flow sample is
	 * not shown after switching to occlusion. In flow mode the first text gets the flow value and
	 * the second the volume, each put into its format string; otherwise both texts are cleared.
	 */
	private void updateLastValue(){
		FlowData.LineData data = mFlowData.getLastData();
		String val1 = "";
		String val2 = "";
		if(data != null && (mFlowData.isFlowMode() == data.isFlowMode())){

			if(mFlowData.isFlowMode()){
				val1 = FlowData.LineData.getFlowString(data);
				val2 = FlowData.LineData.getVolumeString(data);
				val1 = String.format(mLastFlowFormat, val1);
				val2 = String.format(mLastVolumeFormat, val2);
			}
			else{
				//ここで圧力を表示..ok
				if(IS_SHOW_OCCLU_VALUE){
					val2 = FlowData.LineData.getFlowString(data);
					val2 = String.format(mLastPressureFormat, val2);
				}
			}
		}
		mLastValue1.setText(val1);
		mLastValue2.setText(val2);

	}

	/**
	 * Recomputes all widget states from three inputs: whether the link for the selected comm type
	 * is open, whether a measurement is running, and the flow or occlusion mode. For example,
	 * connected and idle in flow mode with the timer unchecked and limit 0 disables and unchecks
	 * the auto toggle, because auto stop then has no condition. When disconnected, only the comm
	 * type spinner, the connect button and the record settings stay usable.
	 */
	private void updateViewState(){

		// Callbacks from the timer and communicaters can arrive after the fragment leaves its
		// activity; the getActivity call below needs it attached.
		if(isDetached()) return;

		boolean isOn;
		if(mFlowData.getCommType().equals(FlowData.COMM_TYPE_USB)){
			isOn = (mComm != null && mComm.isOpened());
		}
		else{
			isOn = (mBtComm != null && mBtComm.isOpened());
		}
		boolean canChangeSetting;
		Resources res = getActivity().getResources();
		if(isOn){
			mOnOffText.setText(R.string.label_on);
			mOnOffText.setBackgroundColor(res.getColor(R.color.label_on_bk));
			mStartButton.setEnabled(true);
			mConnectButton.setText(R.string.disconnect_button);
			mCommTypeSpinner.setEnabled(false);
			
			boolean isMeasuring = FlowViewApp.getMeasure().isMeasuring();
			if(isMeasuring){
				mTimerToggleButton.setEnabled(false);
				mTimerSetButton.setEnabled(true);	
				mFlowOccluSpinner.setEnabled(false);
				mAutoToggleButton.setEnabled(false);	
				mLimitSetButton.setEnabled(false);
				mStartButton.setText(R.string.stop_button);
				canChangeSetting = false;
			}
			else{
				mFlowOccluSpinner.setEnabled(true);
				if(mFlowData.isFlowMode()){
					mTimerToggleButton.setEnabled(true);
					// Auto needs either the timer or a positive volume limit to stop on; without
					// either, or when auto is disabled by preference, it is forced off.
					if(isAutoDisabled() || (!mTimerToggleButton.isChecked() && mFlowAutoStopVolume <= 0f)){
						mAutoToggleButton.setChecked(false);
						mAutoToggleButton.setEnabled(false);	
					}
					else{
						mAutoToggleButton.setEnabled(true);	
					}
					mLastValue2.setVisibility(View.VISIBLE);
					mLimitSetButton.setEnabled(true);
				}
				else{
					mTimerToggleButton.setEnabled(false);
					mAutoToggleButton.setEnabled(true);	
					mTimerToggleButton.setChecked(false);
					mLimitSetButton.setEnabled(false);
					mLastValue2.setVisibility(View.GONE);
					mLimitSetButton.setEnabled(false);
				}
				mStartButton.setText(R.string.start_button);
				// The timer length can be edited only while the timer toggle is on.
				mTimerSetButton.setEnabled(mTimerToggleButton.isChecked());
				canChangeSetting = true;
			}

		}
		else{
			mCommTypeSpinner.setEnabled(true);
			mConnectButton.setText(R.string.connect_button);
			mOnOffText.setText(R.string.label_off);
			mOnOffText.setBackgroundColor(res.getColor(R.color.label_off_bk));
			mTimerToggleButton.setEnabled(false);
			mTimerSetButton.setEnabled(false);

			mFlowOccluSpinner.setEnabled(false);
			mAutoToggleButton.setEnabled(false);
			mStartButton.setEnabled(false);
			mLimitSetButton.setEnabled(false);
			canChangeSetting = true;
		}

		if(mTimer != null){
			// Start time shows once the timer has started and stays after it ends; end time shows
			// only after it ends.
			if(mTimer.isStarted() || mTimer.isEnded()){
				mStartEdit.setText(mDateFormat.format(new Date(mTimer.getStartTimeMs())));
			}
			else{
				mStartEdit.setText("");
			}
			if(mTimer.isEnded())
				mEndEdit.setText(mDateFormat.format(new Date(mTimer.getEndTimeMs())));
			else
				mEndEdit.setText("");
			mTimerSetButton.setText(mTimer.getTimerTimeString());
		}

		for(View view : mSettingViewList){
			view.setEnabled(canChangeSetting);
		}

		String limit = "-";
		// A limit of 0 or below is shown as a dash on the button.
		if(mFlowAutoStopVolume > 0){
			limit = String.valueOf(mFlowAutoStopVolume);
		}
		mLimitSetButton.setText(String.format(getString(R.string.limit_button_format), limit));

		updateLastValue();
	}

	/**
	 * Called by FlowViewApp once the USB communicater exists; the listener is attached here
	 * because mComm is not known in onCreateView.
	 */
	@Override
	public void onGetUsbCommunicater(UsbCommunicater comm){
		mComm = comm;
		if(!isDetached()){
			mComm.putListener(this);
			updateViewState();
		}
	}

	@Override
	public void onDisconnectUsbDevice(){
		mComm = null;
		if(!isDetached()){
			updateViewState();
		}
	}


	@Override
	public void onClick(View v){
		if(v == mTimerSetButton){
			if(!mTimer.isStarted()){
				showTimePickerDialog();
			}
		}
		else if(v == mConnectButton){
			// USB needs the communicater handed over by FlowViewApp; Bluetooth picks server or
			// client role from the selected comm type before toggling.
			if(mFlowData.getCommType().equals(FlowData.COMM_TYPE_USB)){
				if(mComm != null){
					toggleUsbConnectState();
				}
				else{
					Toast.makeText(getActivity().getApplicationContext(), R.string.msg_usb_does_not_exist, Toast.LENGTH_SHORT).show();
				}
			}
			else{
				if(mFlowData.getCommType().equals(FlowData.COMM_TYPE_BT_SERVER)){
					mIsBtServer = true;
				}
				else{
					mIsBtServer = false;
				}
				if(mBtComm != null){
					toggleBtState();
				}
			}
		}
		else if(v == mStartButton){
			toggleMeasureState();
		}
		else if(v == mDeviceNoButton){
			showInputDeviceNoDialog();
		}
		else if(v == mLimitSetButton){
			showInputLimitValueDialog();
		}
	}

	private void initMeasureStateReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(FlowViewApp.Measure.ACTION_ATOC_FINMEASURE);
		getActivity().registerReceiver(mMeasureStateReceiver, filter);		
	}

	/**
	 * Receives the finish broadcast registered in initMeasureStateReceiver and switches straight
	 * into an occlusion measurement.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			startATOCMeasure();
		}
	}

	/**
	 * Forces occlusion mode, both in FlowData and in the spinner at index 1, then presses Start.
	 * Since Start toggles, a measurement that is still running at this point would be stopped
	 * instead of started.
	 */
	private void startATOCMeasure(){

		if(!mFlowData.isFlowMode()){
			mFlowOccluSpinner.setSelection(1);
		}
		else{
			mFlowData.setMode(FlowData.MODE_OCCLUSION);
			mFlowOccluSpinner.setSelection(1);
		}

		updateViewState();
		mStartButton.performClick();

	}

	/**
	 * Bluetooth off asks the activity to power it on, which later calls onTurnOnBluetooth; when
	 * on, the button disconnects an existing link or starts a new one.
	 */
	private void toggleBtState(){
		if(mBtComm.isBluetoothOn()){
			if(mBtComm.isConnected()){
				mBtComm.disconnect();
				Toast.makeText(getActivity().getApplicationContext(), R.string.msg_disconnect_bluetooth, Toast.LENGTH_LONG).show();
				updateViewState();
			}
			else{
				startConnectSpp();
			}
		}
		else{
			turnOnBluetooth();
		}
	}

	private void turnOnBluetooth(){
		MainActivity a = (MainActivity)getActivity();
		a.turnOnBluetoothPower(this);
	}

	@Override
	public void onTurnOnBluetooth(){
		startConnectSpp();
	}

	/**
	 * Checks power again because it can be reached from the power-on callback; the server role
	 * waits for an incoming link, while the client role first asks the user to pick a device.
	 */
	private void startConnectSpp(){
		if(mBtComm.isBluetoothOn()){
			if(mIsBtServer){
				startSppServer();
			}
			else{
				startSppClient();
			}
		}
		updateViewState();
	}

	private void startSppClient(){
		showBluetoothDeviceDialog(this);
	}

	private void startSppServer(){
		if(mBtComm != null){
			MainActivity a = (MainActivity)getActivity();
			// The role must be set before connect; the listening progress dialog is shown only
			// when connect reports success, and onConnected or onDisconnected hides it.
			mBtComm.startAsServer();
			if(mBtComm.connect(a.getApplicationContext())){
				a.startSppListening();
				showProgressDialog(true);
			}
		}
	}

	private void toggleUsbConnectState(){
		MainActivity a = (MainActivity)getActivity();
		a.toggleConnectState(mComm);
		updateViewState();
	}

	/**
	 * Stops a running measurement, or starts one after checks. In flow mode with the timer on, a
	 * timer length of 0 shows a toast and starts nothing. Otherwise the graph is cleared and
	 * prepareMeasure sets up the output; on failure an error dialog is shown instead of starting.
	 * The measurement then reads from the communicater for the selected comm type.
	 */
	private void toggleMeasureState(){

		FlowViewApp.Measure measure = FlowViewApp.getMeasure();
		if(measure.isMeasuring()){
			measure.stopMeasure();
		}
		else{
			if(mFlowData.isFlowMode() && mTimer.isTimerOn()){
				if(mTimer.getTimerTimeMs() <= 0){
					Toast.makeText(getActivity().getApplicationContext(), R.string.msg_timer_time_is_zero, Toast.LENGTH_LONG).show();
					updateViewState();
					mGraphView.invalidate();
					return;
				}
			}
			mGraphView.clearRows();
			MainActivity a = (MainActivity)getActivity();
			boolean ok = measure.prepareMeasure(a);
			if(ok){
				if(mFlowData.getCommType().equals(FlowData.COMM_TYPE_USB)){
					measure.startMeasure(mComm);
				}
				else{
					measure.startMeasure(mBtComm);
				}
			}
			else{//error!
				a.showMessageDialog(2, getString(R.string.error_fail_out_file));
			}
		}
		updateViewState();
		mGraphView.invalidate();
	}

	/**
	 * Called by TimerPickDialogFragment; only the button text is refreshed, not the whole view.
	 */
	public void setTimerValue(int hour, int min, int sec){
		mTimer.setTimerTime(hour, min, sec);
		mTimerSetButton.setText(mTimer.getTimerTimeString());
	}

	/**
	 * Stores the limit in FlowViewApp and here, and tells the timer whether a limit applies. A
	 * positive volume unchecks the timer toggle, because the timer and the volume limit are used
	 * one at a time; that setChecked fires onCheckedChanged, which then finds the new volume
	 * already stored.
	 */
	public void setAutoStopVolume(float volume){
		FlowViewApp.getInstance().setFlowAutoStopVolume(volume);
		mFlowAutoStopVolume = volume;
		boolean isLimit = false;
		if(volume > 0){
			isLimit = true;
			mTimerToggleButton.setChecked(false);
		}
		mTimer.setIsLimit(isLimit);
		updateViewState();
	}

	private void showTimePickerDialog(){
		TimerPickDialogFragment dialog = new TimerPickDialogFragment();
		dialog.show(getFragmentManager(), null);
	}

	private void showInputLimitValueDialog(){

		LimitVolumeSetDialogFragment dialog = LimitVolumeSetDialogFragment.getInstance(mFlowAutoStopVolume);
		dialog.show(getFragmentManager(), null);
	}

	private void showInputDeviceNoDialog(){

		InputDeviceNoDialogFragment dialog = new InputDeviceNoDialogFragment();
		dialog.setTargetButton(mDeviceNoButton);
		// The target button lets the dialog update the label directly when OK is pressed.
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Edits the device number either by typing or by picking from the stored list; picking copies
	 * the item into the text field, and OK saves the text.
	 */
	public static class InputDeviceNoDialogFragment extends DialogFragment{

		Button targetButton;

		public InputDeviceNoDialogFragment(){
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){

			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.input_deviceno_dialog);

			MainActivity a = (MainActivity)getActivity();
			final FlowData data = FlowViewApp.getInstance().getMeasureFlowData();

			//setDeviceNo..
			final String currentDeviceNo = data.getDeviceNo();
			final EditText edit = dialog.findViewById(R.id.editText);
			edit.setTextColor(Color.BLACK);
			edit.setText(currentDeviceNo);

			final Spinner spinner = dialog.findViewById(R.id.spinner);
			ArrayList<String> listItems = a.getPreference().getStringArray(FlowViewApp.XML_KEY_DEVICE_NOS);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
					R.layout.spinner_item_control, listItems);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					String selectedNo = (String)parent.getSelectedItem();
					edit.setText(selectedNo);

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			for(int i = 0; i < listItems.size(); ++i){
				if(listItems.get(i).equals(currentDeviceNo)){
					spinner.setSelection(i);
					break;
				}		
			}

			Button okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String str = edit.getText().toString();
					// Commas are removed before the value is stored in FlowData and shown on the
					// button.
					str = str.replaceAll(",", "");
					if(targetButton != null)
						targetButton.setText(str);
					data.setDeviceNo(str);
					dialog.dismiss();
				}
			});
			return dialog;
		}

		public void setTargetButton(Button button){
			targetButton = button;
		}

	}


	/**
	 * Picks the timer length as hours, minutes and seconds and passes it to the fragment tagged
	 * TAB_NAME, which must exist with that tag when Set is pressed.
	 */
	public static class TimerPickDialogFragment extends DialogFragment{

		NumberPicker hourPicker;
		NumberPicker minutePicker;
		NumberPicker secondPicker;
		Button setButton;

		public TimerPickDialogFragment(){
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.timer_picker_dialog);
			hourPicker = dialog.findViewById(R.id.hourPicker);
			minutePicker = dialog.findViewById(R.id.minutePicker);
			secondPicker = dialog.findViewById(R.id.secondPicker);

			// Hours range 0 to 1 and minutes and seconds 0 to 59; the minimum stays at the
			// NumberPicker default.
			hourPicker.setMaxValue(1);
			minutePicker.setMaxValue(59);
			secondPicker.setMaxValue(59);

			setButton = dialog.findViewById(R.id.setButton);

			setButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int hour = hourPicker.getValue();
					int min = minutePicker.getValue();
					int sec = secondPicker.getValue();

					if(!checkTimerValue(hour, min, sec)){
						Toast.makeText(getActivity().getApplicationContext(), 
								R.string.msg_timer_time_is_long, Toast.LENGTH_SHORT).show();
						return;
					}

					FragmentManager fManager = getFragmentManager();
					ControlFragment fragment = (ControlFragment)fManager.findFragmentByTag(ControlFragment.TAB_NAME);
					fragment.setTimerValue(hour, min, sec);
					dismiss();
				}
			});
			return dialog;
		}

		/**
		 * Pickers are filled here, after onCreateDialog has bound them, from the timer's current
		 * hour, minute and second in that order.
		 */
		@Override
		public void onStart(){
			super.onStart();
			int[] time = FlowViewApp.getInstance().getRecordTimer().getTimerTime();
			hourPicker.setValue(time[0]);
			minutePicker.setValue(time[1]);
			secondPicker.setValue(time[2]);
		}

		public boolean checkTimerValue(int hour, int min, int sec){
			if(hour < 1 || min != 59 || sec <= 0){
				return true;
			}
			return false;
		}
	}

	/**
	 * Edits the volume at which a flow measurement stops automatically; the current limit travels
	 * in the arguments under the key volume.
	 */
	public static class LimitVolumeSetDialogFragment extends DialogFragment implements View.OnClickListener{

		EditText editText;

		public static LimitVolumeSetDialogFragment getInstance(float volume){
			Bundle args = new Bundle();
			args.putFloat("volume", volume);
			LimitVolumeSetDialogFragment fragment = new LimitVolumeSetDialogFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			float limitVolume = getArguments().getFloat("volume", 0);
			Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.limit_volume_dialog);
			editText = dialog.findViewById(R.id.limitEditText);
			editText.setText(String.valueOf(limitVolume));
			editText.setSelectAllOnFocus(true);
			Button setButton = dialog.findViewById(R.id.setButton);
			Button clearButton = dialog.findViewById(R.id.clearButton);

			setButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			return dialog;
		}

		/**
		 * Returns the accepted limit, 0 for empty text, or -1 for invalid input. For example 500
		 * gives 500, 0 gives 0, 0.05 and 2000 give -1 as out of range, and abc gives -1 from the
		 * parse failure.
		 */
		public float checkInputValue(String str){
			float ret = -1;
			if(TextUtils.isEmpty(str)){
				return 0;
			}
			try{
				float val = Float.valueOf(str);
				if(val == 0 || (val >= FLOW_AUTO_STOP_VOLUME_MIN && val <= FLOW_AUTO_STOP_VOLUME_MAX)){
					ret = val;
				}
			}
			catch(NumberFormatException ex){
			}
			return ret;
		}

		@Override
		public void onClick(View v){
			// The clear button skips parsing, so volume stays 0 and the limit is removed; a
			// negative result keeps the dialog open with a toast.
			float volume = 0;
			if(v.getId() == R.id.setButton){
				String text = editText.getText().toString();
				volume = checkInputValue(text);
			}
			if(volume >= 0){
				ControlFragment fragment = (ControlFragment)getFragmentManager().findFragmentByTag(ControlFragment.TAB_NAME);
				fragment.setAutoStopVolume(volume);
				dismiss();
			}
			else{
				Toast.makeText(getActivity(), R.string.msg_voluem_not_valid, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Turning the timer on passes 0 to clear the volume limit; turning it off passes the
		// current limit again, which may already be 0.
		if(buttonView == mTimerToggleButton){
			mTimer.setTimerIsOn(mTimerToggleButton.isChecked());
			setAutoStopVolume(mTimerToggleButton.isChecked() ? 0 : mFlowAutoStopVolume);
		}
		else if(buttonView == mAutoToggleButton){
			mFlowData.setAuto(mAutoToggleButton.isChecked());
		}
		updateViewState();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Mode and comm type change what the widgets allow, so only those two refresh the view;
		// the other spinners only copy their item into FlowData.
		if(parent == mFlowOccluSpinner){
			String selectMode = MODE_LIST[position];
			mFlowData.setMode(selectMode);
			updateViewState();
		}
		else if(parent == mInspectorSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setInspector(selected);
		}
		else if(parent == mVersionSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setVersion(selected);
		}
		else if(parent == mLocationSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setLocation(selected);
		}
		else if(parent == mSerialNumberSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setSn(selected);
		}
		else if(parent == mVendorSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setVendor(selected);
		}
		else if(parent == mDeviceNameSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setDeviceName(selected);
		}
		else if(parent == mDeviceNoSpinner){
			String selected = (String)(parent.getSelectedItem());
			mFlowData.setDeviceNo(selected);
		}
		else if(parent == mCommTypeSpinner){
			String selected = COMM_TYPE_LIST[position];
			mFlowData.setCommType(selected);
			updateViewState();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onConnected(AbstractCommunicater communicater) {
		hideProgressDialog();
		updateViewState();

	}

	@Override
	public void onDisconnected() {
		hideProgressDialog();
		updateViewState();
	}

	@Override
	public void onReceive(String string) {
	}

	@Override
	public void onTimerStart() {
	}

	/**
	 * Each tick refreshes the remaining time, the last value text and the graph, without
	 * recomputing the full view state.
	 */
	@Override
	public void onTimerTick() {
		if(isDetached()) return;
		if(mTimerSetButton != null){
			mTimerSetButton.setText(mTimer.getTimerTimeString());
		}
		updateLastValue();
		mGraphView.updateGraph();
		mGraphView.invalidate();
	}

	/**
	 * On finish the full view state is refreshed, since measuring has ended and the controls must
	 * be re-enabled.
	 */
	@Override
	public void onTimerFinish() {
		if(isDetached()) return;
		if(mTimerSetButton != null){
			mTimerSetButton.setText(mTimer.getTimerTimeString());
		}
		updateViewState();
		mGraphView.invalidate();
	}

	@Override
	public void onTimerDrop() {
		if(isDetached()) return;
		updateViewState();
		mGraphView.invalidate();
	}

	/**
	 * Called by BluetoothDeviceDialog with the chosen device; the connecting dialog is shown only
	 * when connect reports success.
	 */
	@Override
	public void onSelectBluetoothDevice(BluetoothDevice device) {
		mBtComm.startAsClient(device);
		if(mBtComm.connect(getActivity().getApplicationContext())){
			showProgressDialog(false);
		}
	}

	/**
	 * Any earlier progress dialog is dismissed first so only one is open. The dialog is not
	 * cancelable, so only its cancel button closes it, and that also disconnects the Bluetooth
	 * link.
	 */
	private void showProgressDialog(boolean isListening){
		if(mBtConnectProgressDialog != null){
			try{
				mBtConnectProgressDialog.dismiss();
			}
			catch(Exception ex){}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(isListening ? R.string.progress_listening_device : R.string.progress_connecting_device);
		builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(mBtComm != null)
					mBtComm.disconnect();
			}
		});
		builder.setCancelable(false);
		mBtConnectProgressDialog = builder.show();
	}

	private void hideProgressDialog(){
		if(mBtConnectProgressDialog != null){
			try{
				mBtConnectProgressDialog.dismiss();
			}
			catch(Exception ex){}
		}
		// Cleared after dismissing so a later hide or show does not touch the old dialog again.
		mBtConnectProgressDialog = null;
	}

	public void showBluetoothDeviceDialog(
			BluetoothDeviceDialog.OnSelectBluetoothDeviceListener listener) {
		BluetoothDeviceDialog dialog = new BluetoothDeviceDialog();
		dialog.setOnSelectBluetoothDeviceListener(listener);
		dialog.show(getFragmentManager(), "BluetoothDeviceDialog");

	}


}

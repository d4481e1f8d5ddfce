/*
 * Dialog fragment that lists the bonded Bluetooth devices and reports the one the user taps.
 * onCreateDialog builds the views and an empty list; onResume and the reload button refill it from
 * the adapter, and DeviceListAdapter shows each entry's cached name. Tapping a row dismisses the
 * dialog and then hands the device to the listener; the settings button opens the system Bluetooth
 * settings screen instead.
 */
package com.excel.android.flowview;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothDeviceDialog extends DialogFragment implements OnClickListener, OnItemClickListener{
	public static final String TAG_NAME = "BluetoothDeviceDialog";
	private static class BluetoothDeviceData{
		private String name;
		private BluetoothDevice device;
		/**
		 * The name is looked up once here, so a rename after loading shows only after a reload.
		 */
		BluetoothDeviceData(BluetoothDevice device) {
			this.device = device;
			this.name = loadDeviceName();
		}

		public String getName() {
			return name;
		}

		// Prefers the device alias when the hidden method is available
		private String loadDeviceName() {
			try {
				// getDeclaredMethod searches only the device object's own class; any reflection
				// failure or a non-String result falls back to getName().
				Method method = device.getClass().getDeclaredMethod("getAliasName", new Class[0]);

				Object value = method.invoke(device);
				if (value != null && value instanceof String) {
					return (String) value;
				}
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (IllegalArgumentException ignored) {
			} catch (InvocationTargetException ignored) {
			}
			return device.getName();
		}
	}
	public interface OnSelectBluetoothDeviceListener{
		void onSelectBluetoothDevice(BluetoothDevice device);
	}
	private static final String TAG = "FlowView";
	
	private ListView mDeviceListView;
	private ArrayList<BluetoothDeviceData> mDeviceList;
    private BluetoothAdapter mBluetoothAdapter;
    
    private Button mSettingButton;
    private Button mReloadButton;
	private DeviceListAdapter mListAdapter;

	/**
	 * Optional; when unset, a tap still dismisses the dialog but nothing is reported.
	 */
	private OnSelectBluetoothDeviceListener mListener;
	
	public void setOnSelectBluetoothDeviceListener(OnSelectBluetoothDeviceListener l){
		mListener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState){
        Dialog dlg = new Dialog(getActivity());
		
        dlg.setTitle(R.string.bt_dialog_title);
        dlg.setContentView(R.layout.bluetooth_device_dialog);

        mSettingButton = dlg.findViewById(R.id.btSettingButton);
        mReloadButton = dlg.findViewById(R.id.btReloadButton);
        mDeviceListView = dlg.findViewById(R.id.deviceListView);
        mDeviceListView.setOnItemClickListener(this);

        mSettingButton.setOnClickListener(this);
        mReloadButton.setOnClickListener(this);

        // Created here, before onResume first calls reloadListView, which needs both the list and
        // the adapter.
        mDeviceList = new ArrayList<BluetoothDeviceDialog.BluetoothDeviceData>();
        mListAdapter = new DeviceListAdapter();
        mDeviceListView.setAdapter(mListAdapter);
        
        // Null on hardware without Bluetooth; loadDeviceList then leaves the list empty.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadListView();
	}

	private void reloadListView() {
		// The list is cleared and refilled between the two notifications, and the view redraws
		// from the new contents.
		mListAdapter.notifyDataSetInvalidated();
		loadDeviceList();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View button) {
		if (button==mReloadButton){
			reloadListView();
		} else if (button==mSettingButton){
			Intent i = new Intent(Intent.ACTION_MAIN);
			// Names the settings activity class explicitly; FLAG_ACTIVITY_NEW_TASK starts it as a
			// separate task.
			i.setClassName("com.android.settings", "com.android.settings.Settings$BluetoothSettingsActivity");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	private void loadDeviceList() {
		// Left empty when there is no adapter or Bluetooth is off; only bonded devices are listed
		// and no scan is made.
		mDeviceList.clear();
        if (mBluetoothAdapter!=null){
        	if (mBluetoothAdapter.isEnabled()){
        		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); 
        		for (BluetoothDevice d : pairedDevices) {
        			mDeviceList.add(new BluetoothDeviceData(d));
        		}
        	}
        }
	}

	private class DeviceListAdapter extends BaseAdapter implements ListAdapter {
		/**
		 * Created with the adapter, so getActivity() must already be attached; construction in
		 * onCreateDialog meets that.
		 */
		LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
		class ViewHolder {
	        TextView deviceName;
	    }
		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null, and getView then leaves the row's text unchanged.
			if (position<mDeviceList.size()){
				return mDeviceList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick uses the position instead.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = null;
	        ViewHolder viewHolder;
			// Rows are recycled: a new view stores its TextView in a ViewHolder tag, and a reused
			// one reads it back.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				v = inflater.inflate(R.layout.bluetooth_device_item, parent, false);
				viewHolder.deviceName = v.findViewById(R.id.nameText);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			
			Object item = getItem(pos);
			if (item!=null){
				BluetoothDeviceData itm = (BluetoothDeviceData) item;
				viewHolder.deviceName.setText(itm.getName());
			}

			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// The bounds check ignores a position beyond the current list.
		if (pos<mDeviceList.size()){
			BluetoothDeviceData device = mDeviceList.get(pos);
			// Dismissed before the callback, so the listener runs with the dialog already closing.
			this.dismiss();
			if (mListener!=null){
		    	mListener.onSelectBluetoothDevice(device.device);
			}
		}
	}
}

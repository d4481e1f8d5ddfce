/*
 * Builds a settings screen of seven list editors. Each one pairs a label, a spinner and add and
 * delete buttons with one string list taken from the XmlPreference of the hosting MainActivity.
 * Each SettingLayout binds its row's views in its constructor and handles its own clicks,
 * confirming adds and deletes through AlertDialogs. Edits change the list returned by
 * getStringArray in place and rebuild the spinner adapter; this fragment writes nothing back to
 * the preferences itself.
 */
package com.excel.android.flowview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SettingFragment extends Fragment {
	XmlPreference mPrefs;

	public static final String TAB_NAME = "SettingFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getResources();
		View fragmentView = inflater
				.inflate(R.layout.fragment_setting, container, false);
		
		// The cast requires the fragment to be hosted by MainActivity; any other host throws
		// ClassCastException.
		mPrefs = ((MainActivity) getActivity()).getPreference();
		
		// With no preferences, the rows keep their layout defaults and their buttons get no
		// listeners.
		if (mPrefs != null) {
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.inspector),
					getString(R.string.inspector),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_INSPECTORS));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.version),
					getString(R.string.version),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_VERSIONS));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.serialNumber),
					getString(R.string.serial_number),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_SERIAL_NUMBERS));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.location),
					getString(R.string.location),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_LOCATIONS));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.vendor),
					getString(R.string.vendor),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_VENDORS));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.deviceName),
					getString(R.string.device_name),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_DEVICE_NAMES));
			new SettingLayout(getActivity(),
					fragmentView.findViewById(R.id.deviceNo),
					getString(R.string.device_no),
					mPrefs.getStringArray(FlowViewApp.XML_KEY_DEVICE_NOS));
		}

		return fragmentView;
	}

	/**
	 * Instances are not stored; they stay reachable through the click listeners set on their
	 * buttons.
	 */
	private static class SettingLayout implements View.OnClickListener {

		Activity activity;
		Button addButton;
		Button deleteButton;
		TextView textView;
		Spinner spinner;
		/**
		 * The same list object backs the adapter, so add and delete change it directly; it may be
		 * null, and then no adapter is set.
		 */
		ArrayList<String> itemList;

		SettingLayout(Activity activity, View itemView, String labelText,
				ArrayList<String> arrayList) {
			this.activity = activity;
			this.itemList = arrayList;
			textView = itemView.findViewById(R.id.titleLabel);
			spinner = itemView.findViewById(R.id.spinner);
			addButton = itemView.findViewById(R.id.addButton);
			deleteButton = itemView.findViewById(R.id.deleteButton);
			addButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			textView.setText(labelText);

			if (arrayList != null) {
				spinner.setAdapter(new ArrayAdapter<String>(activity.getApplicationContext(),
						R.layout.spinner_item, arrayList));
			}
		}

		@Override
		public void onClick(View v) {
			if (v == addButton) {
				final EditText editView = new EditText(activity);
				editView.setMaxLines(1);
				editView.setSingleLine(true);
				new AlertDialog.Builder(activity).setMessage(textView.getText())
						.setView(editView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String inputText = editView.getText().toString();
								// Empty input closes the dialog without changing the list.
								if (!TextUtils.isEmpty(inputText)) {
									addValueToList(inputText);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			} else if (v == deleteButton) {
				// The index is captured before the dialog opens and is used unchanged when OK is
				// pressed.
				final int targetIndex = spinner.getSelectedItemPosition();
				// With no selection the position is negative, so no deletion is offered.
				if (targetIndex < 0 || targetIndex >= itemList.size()){
					return;
				}
				String targetItem = itemList.get(targetIndex);
				String message = String.format(activity.getString(R.string.delete_item_message_format), targetItem);
				new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteValueFromList(targetIndex);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
				
			}

		}
		
		private void addValueToList(String inputText) {
			int currentPosition = spinner.getSelectedItemPosition();
			// Comma-separated input adds several entries and skips empty pieces: "a,,b" adds "a"
			// and "b". Duplicates are not checked.
			for (String item : inputText.split(",")) {
				if (item.length() > 0) itemList.add(item);
			}
			// A fresh adapter is built over the same list so the spinner shows the added entries.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getApplicationContext(),
					R.layout.spinner_item, itemList);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Keeps the previous selection, or picks the first item when nothing was selected.
			if (currentPosition < 0)
				currentPosition = 0;
			spinner.setSelection(currentPosition);
		}
		
		private void deleteValueFromList(int targetIndex) {
			if (targetIndex < itemList.size()) {
				itemList.remove(targetIndex);
			}
			// Selects the entry before the deleted one: removing index 2 selects 1, while removing
			// index 0 gives -1 and setSelection is skipped.
			int position = targetIndex -1;
			spinner.setAdapter(new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.spinner_item, itemList));
			if (position >= 0) {
				spinner.setSelection(position);
			}
		}
	}
}

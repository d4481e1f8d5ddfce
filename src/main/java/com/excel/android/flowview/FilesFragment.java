/*
 * Lists the flow data files found under the app's data folder and lets the user pick, sort,
 * delete, export or edit them. A background task walks the folder and builds FlowData objects.
 * Back on the UI thread, it sorts them by start time and restores the selection FlowViewApp last
 * held, falling back to the last row. The selection lives in mSelectedData; after each change it
 * is copied to FlowViewApp with setFileFlowData and the adapter is told to redraw. Export goes
 * through the system document picker, and editing a flow-mode item's note rewrites its file header
 * through a backup copy.
 */
package com.excel.android.flowview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAB_NAME = "FilesFragment";

	private static final String TAG = "FlowView";

	/**
	 * Set in onCreateView; the result callback and the loader both read it, so they run only after
	 * the view exists.
	 */
	FlowViewApp flowViewApp;

	private Button mSaveCopyButton;
	private Button mDeleteButton;
	private Button mReloadButton;
    private Button mStartHeaderButton;

    private ListView mListView;
    private BaseAdapter mListAdapter;
	/**
	 * Rows the adapter shows; from onViewCreated on it is the list FlowViewApp returns, and each
	 * load clears and refills that same object.
	 */
	private ArrayList<FlowData> mFileDataList;

	/**
	 * Highlighted row, compared by identity in getView; null when the list is empty.
	 */
	private FlowData mSelectedData;

	/**
	 * True puts the latest start time first; the header button flips it.
	 */
	private boolean mSortDesc;

	/**
	 * Registered as a field initializer because activity-result launchers must be registered
	 * before the fragment is created. The selection's raw data is read when the result arrives,
	 * encoded with the platform default charset. A write error is printed and shown in a toast.
	 */
	private ActivityResultLauncher<Intent> mResultLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					(ActivityResult result) -> {
						// A cancelled picker returns another code, so nothing is written.
						if (Activity.RESULT_OK == result.getResultCode()) {
							Intent resultData = result.getData();
							if (null != resultData) {
								Uri selectedFile = resultData.getData();
								String rawData = mSelectedData.loadRawData();
								// try-with-resources closes the stream even when the write throws.
								try (OutputStream out = flowViewApp.getContentResolver().openOutputStream(selectedFile)) {
									if (null != out) {
										out.write(rawData.getBytes());
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(flowViewApp, R.string.error_fail_out_file, Toast.LENGTH_LONG).show();
								}
							}
						}
					});

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_files, container, false);

		flowViewApp = (FlowViewApp)getActivity().getApplication();

		mFileDataList = new ArrayList<FlowData>();
		// Descending by default, so selectData's fallback to the last row picks the earliest start
		// time.
		mSortDesc = true;

		mStartHeaderButton = view.findViewById(R.id.startHeaderButton);
		mDeleteButton = view.findViewById(R.id.deleteButton);
		mReloadButton = view.findViewById(R.id.reloadButton);
		mSaveCopyButton = view.findViewById(R.id.saveCopyButton);

		mStartHeaderButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mReloadButton.setOnClickListener(this);
		mSaveCopyButton.setOnClickListener(this);

		mListView = view.findViewById(R.id.fileListView);
		mListView.setOnItemClickListener(this);

		mListAdapter = new FilesListAdapter();
		mListView.setAdapter(mListAdapter);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replaces the empty list made in onCreateView; a list that already has rows is shown as
		// is, and only an empty one starts a scan.
		mFileDataList = FlowViewApp.getFileDataList();
		if (mFileDataList.size() == 0) {
			loadDataWithTask();
		}
	}

	private void selectData() {
		FlowData lastViewData = FlowViewApp.getFileFlowData();
		mSelectedData = null;
		if (lastViewData != null) {
			for (FlowData data : mFileDataList) {
				// Matches by file path, so the earlier choice is found even when the row is a
				// different FlowData object for the same file.
				if (data.getFilePath().equals(lastViewData.getFilePath())) {
					mSelectedData = data;
					break;
				}
			}
		}
		// Nothing matched, or nothing was selected before: take the last row in the current sort
		// order.
		if (mSelectedData == null && mFileDataList.size() > 0) {
			mSelectedData = mFileDataList.get(mFileDataList.size()-1);
		}
		// Stores null too when the list is empty, so FlowViewApp never keeps a row that is gone.
		FlowViewApp.setFileFlowData(mSelectedData);
	}

	private void loadDataWithTask() {
		FileLoadTask task = new FileLoadTask();
		task.execute(0);
	}

	@Override
	public void onClick(View view) {
		if (view == mStartHeaderButton) {
			// Re-sorts in place; the selection survives because it is held by reference, not by
			// position.
			mSortDesc = !mSortDesc;
			mListAdapter.notifyDataSetInvalidated();
			sortList();
			mListAdapter.notifyDataSetChanged();
		} else if (view == mDeleteButton) {
			if (mSelectedData != null) {
				showConfirmDeleteDialog();
			}
		} else if (view == mReloadButton) {
			loadDataWithTask();
		} else if (view == mSaveCopyButton) {
			saveCopySelectedFile();
		}
	}

	private void sortList() {
		Collections.sort(mFileDataList, new FileListComparator(mSortDesc));
	}

	private void saveCopySelectedFile() {
		if (mSelectedData != null) {
			// The picker proposes the file's own name; the write happens in mResultLauncher's
			// callback once the user picks a target.
			final String outFileNameDefault = new File(mSelectedData.getFilePath()).getName();

			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, outFileNameDefault);
			mResultLauncher.launch(intent);
		}
	}

	private void deleteSelectedFile() {
		if (mSelectedData != null) {
			// Position is taken before removal so the next row can take over the selection.
			// Example: three rows, index 2 deleted, size becomes 2, position drops to 1. If the
			// delete fails, the list is unchanged and the same row stays selected.
			int position = mFileDataList.indexOf(mSelectedData);
			File file = new File(mSelectedData.getFilePath());
			if (Utils.deleteFile(file, false)) {
				mFileDataList.remove(mSelectedData);
			}
			if (position >= mFileDataList.size()) {
				--position;
			}
			if (0 <= position && position < mFileDataList.size()) {
				mSelectedData = mFileDataList.get(position);
			} else {
				mSelectedData = null;
			}
			FlowViewApp.setFileFlowData(mSelectedData);
			mListAdapter.notifyDataSetChanged();
		}
	}

	private void showConfirmDeleteDialog() {
		new android.app.AlertDialog.Builder(getActivity())
				.setMessage(R.string.delete_dialog_message)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSelectedFile();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}


	/**
	 * The list is cleared on the UI thread; doInBackground reads the files into a list of its own,
	 * which onPostExecute or onCancelled moves into the shown list before telling the adapter.
	 */
	private class FileLoadTask extends AsyncTask<Integer, Integer, Integer> implements DialogInterface.OnCancelListener {
		ProgressDialog progress;
		/**
		 * Filled only on the worker thread and handed to mFileDataList on the UI thread.
		 */
		private final ArrayList<FlowData> loadedList = new ArrayList<FlowData>();

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getString(R.string.msg_loading_files));
			progress.setOnCancelListener(this);

			// Invalidated before clearing so the list view stops asking for rows that are about to
			// vanish.
			mListAdapter.notifyDataSetInvalidated();
			mFileDataList.clear();
			// Any failure to show the dialog is swallowed, so the load still runs.
			try {
				progress.show();
			} catch (Exception e) {}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The result is unused; rows travel through loadedList instead.
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				progress.dismiss();
			} catch (Exception e) {}
			showLoadedData();
		}

		@Override
		protected void onCancelled() {
			try {
				progress.dismiss();
			} catch (Exception e) {}
			showLoadedData();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) makes isCancelled true, which readCsvFile checks at each file.
			// AsyncTask then calls onCancelled instead of onPostExecute, so the files read so far
			// are still shown.
			cancel(true);
			Toast.makeText(getActivity().getApplicationContext(), R.string.msg_cancel_task, Toast.LENGTH_SHORT).show();
			mListAdapter.notifyDataSetChanged();
		}

		private void loadData() {
			// The selection is cleared here and chosen again by selectData after loading.
			mSelectedData = null;
			File rootFolder = new File(flowViewApp.DATA_FOLDER_PATH);
			if (rootFolder.exists()) {
				readCsvFile(rootFolder);
			}
		}

		// On the UI thread, so the ListView never reads the list while it changes.
		private void showLoadedData() {
			mFileDataList.addAll(loadedList);
			sortList();
			selectData();
			mListAdapter.notifyDataSetChanged();
		}

		/**
		 * Depth-first walk of the folder tree; files for which createFlowData returns null are
		 * skipped.
		 */
		private void readCsvFile(File file) {
			if (isCancelled()) return;

			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File aFile : files) {
					readCsvFile(aFile);
				}
			} else {
				FlowData data = FlowData.createFlowData(file);
				if (data != null) {
					loadedList.add(data);
				}
			}
		}

	}

	private class FilesListAdapter extends BaseAdapter implements View.OnClickListener {

		private long lastClickTime;
		private View lastClickView;
		/**
		 * Milliseconds between two taps on the same cell that count as a double tap.
		 */
		private long DOUBLE_TAP_THRESHOLD = 300;

		LayoutInflater inflater;

		FilesListAdapter() {
			inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}

		@Override
		public int getCount() {
			return mFileDataList.size();
		}

		@Override
		public Object getItem(int index) {
			if (index < mFileDataList.size()) {
				return mFileDataList.get(index);
			}
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row reuses the holder stored in its tag, so findViewById runs once per
			// row view.
			if (view == null) {
				view = inflater.inflate(R.layout.filelist_item, parent, false);

				holder = new ViewHolder();
				holder.modeView = view.findViewById(R.id.mode);
				holder.startView = view.findViewById(R.id.start);
				holder.endView = view.findViewById(R.id.end);
				holder.inspectorView = view.findViewById(R.id.inspector);
				holder.devNameView = view.findViewById(R.id.deviceName);
				holder.devNoView = view.findViewById(R.id.deviceNo);
				holder.flowView = view.findViewById(R.id.flow);
				holder.volumeView = view.findViewById(R.id.volume);
				holder.pressureView = view.findViewById(R.id.maxPressure);

				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			holder.index = index;

			FlowData item = (FlowData)getItem(index);
			if (item != null) {
				holder.modeView.setText(item.getMode());
				holder.startView.setText(item.getStartTimeString());
				holder.endView.setText(item.getEndTimeString());
				holder.inspectorView.setText(item.getInspector());
				holder.devNameView.setText(item.getDeviceName());
				holder.devNoView.setText(item.getDeviceNo());
				// In flow mode the pressure column shows the editable note; otherwise flow and
				// volume show "0" and pressure comes from the data.
				if (item.isFlowMode()) {
					holder.pressureView.setText(item.getNote());
					holder.flowView.setText(item.getFlowString());
					holder.volumeView.setText(item.getVolumeString());
				} else {
					holder.flowView.setText("0");
					holder.volumeView.setText("0");
					holder.pressureView.setText(item.getPressureString());
				}
			}

			// An item that is null (index past the end) matches only a null selection.
			if (mSelectedData == item) {
				view.setBackgroundColor(getResources().getColor(R.color.filelist_item_bk_selected));
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.filelist_item_bk));
			}

			// Each cell carries its row index so the shared click handler knows which row was
			// tapped.
			holder.modeView.setTag(index);
			holder.startView.setTag(index);
			holder.endView.setTag(index);
			holder.inspectorView.setTag(index);
			holder.devNameView.setTag(index);
			holder.devNoView.setTag(index);
			holder.flowView.setTag(index);
			holder.volumeView.setTag(index);
			holder.pressureView.setTag(index);

			// Cells take clicks themselves, so the adapter handles taps on them instead of the
			// list view's item click.
			holder.modeView.setOnClickListener(this);
			holder.startView.setOnClickListener(this);
			holder.endView.setOnClickListener(this);
			holder.inspectorView.setOnClickListener(this);
			holder.devNameView.setOnClickListener(this);
			holder.devNoView.setOnClickListener(this);
			holder.flowView.setOnClickListener(this);
			holder.volumeView.setOnClickListener(this);
			holder.pressureView.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View view) {
			DLog.d(TAG, "onListTextClick :" + view.toString());
			long clickTime = System.currentTimeMillis();
			// Example: a tap on one cell at 1000 ms and again at 1200 ms gives 200 < 300, so the
			// chart tab opens; a tap on a different cell, or one 300 ms later, just selects.
			if (lastClickView == view && clickTime - lastClickTime < DOUBLE_TAP_THRESHOLD) {
				((MainActivity)getActivity()).changeTab(ChartFragment.TAB_NAME);
			} else {
				Integer index = (Integer)view.getTag();
				onItemSelect(index);
				// A tap on the pressure cell of a flow-mode row opens the note editor and is not
				// recorded, so it never starts a double tap.
				if (view.getId() == R.id.maxPressure && mSelectedData.isFlowMode()) {
					showEditPressureDialog(mSelectedData);
				} else {
					lastClickTime = clickTime;
					lastClickView = view;
				}
			}
		}

		private class ViewHolder {
			TextView modeView;
			TextView startView;
			TextView endView;
			TextView inspectorView;
			TextView devNameView;
			TextView devNoView;
			TextView flowView;
			TextView volumeView;
			TextView pressureView;
			int index;
		}
	}

	/**
	 * Orders by start time only; equal start times compare as 0, so their order comes from the
	 * stable list sort.
	 */
	private static class FileListComparator implements Comparator<FlowData> {
		boolean isDesc;
		FileListComparator(boolean isDesc) {
			this.isDesc = isDesc;
		}
		@Override
		public int compare(FlowData a, FlowData b) {
			int comp = 0;
			if (a.getStartTime() < b.getStartTime()) {
				comp = -1;
			} else if (a.getStartTime() > b.getStartTime()) {
				comp = 1;
			}
			// Example: start times 100 and 200 give -1 ascending; descending flips it to 1, so 200
			// sorts first.
			return isDesc? comp*-1 : comp;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemSelect(position);
	}

	private void onItemSelect(int position) {
		// Ignores an index past the end, as can happen with a stale cell tag.
		if (position < mFileDataList.size()) {
			mSelectedData = mFileDataList.get(position);
			FlowViewApp.setFileFlowData(mSelectedData);
			mListAdapter.notifyDataSetChanged();
		}
	}

	private void showEditPressureDialog(final FlowData data) {
		final Context context = getActivity().getApplicationContext();

		final EditText edit = new EditText(context);
		// Number keyboard with a decimal point; the text is stored as the note without parsing.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit.setTextColor(Color.BLACK);
		edit.setText(data.getNote());

		new android.app.AlertDialog.Builder(getActivity())
				.setMessage(R.string.input_pressure_dialog_message)
				.setView(edit)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String input = edit.getText().toString();
						// The note changes in memory before the file is written, and saveFlowData
						// takes the header from it.
						data.setNote(input);
						if (saveFlowData(data)) {
							mListAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(context, R.string.error_fail_out_file, Toast.LENGTH_LONG).show();
						}
						dialog.dismiss();
					}
				}).show();
	}

	private boolean saveFlowData(FlowData flowData) {
		boolean success = false;

		String srcPath = flowData.getFilePath();
		// The backup sits next to the source, so renameTo stays in one folder; if the rename
		// fails, nothing is written and false is returned.
		String bkPath = srcPath + ".backup";

		File srcDataFile = new File(srcPath);
		File bkDataFile = new File(bkPath);
		if (srcDataFile.renameTo(bkDataFile)) {
			srcDataFile = new File(srcPath);
			bkDataFile = new File(bkPath);

			BufferedWriter writer = null;
			BufferedReader reader = null;
			try {
				// Writes to a fresh file at the original path with the charset from Utils, while
				// the old content is read from the backup.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(srcDataFile), Utils.getCharset()));
				writer.write(flowData.makeHeaderString() + "\r\n");
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(bkDataFile), Utils.getCharset()));
				// The first line is the old header, replaced by makeHeaderString's output above.
				reader.readLine(); // skip first line
				while (true) {
					String line = reader.readLine();
					// Copying stops at the first empty line or at end of file (readLine returns
					// null), and every line is written with CRLF.
					if (TextUtils.isEmpty(line)) {
						break;
					} else {
						writer.write(line + "\r\n");
					}
				}
				writer.flush();
				writer.close();
				// The backup is removed only after the new file has been closed without error.
				bkDataFile.delete();
				success = true;
			} catch (IOException e) {
				DLog.e(TAG, "Failed to saveFlowData", e);
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {}
				}
			}

			// restore the original file from the backup on failure
			if (!success) {
				// The partial file is removed first so the backup can be renamed back to the
				// original path.
				srcDataFile.delete();
				bkDataFile.renameTo(new File(srcPath));
			}
		}
		return success;
	}
}

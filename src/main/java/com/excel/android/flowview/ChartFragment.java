/*
 * Shows a chart of the flow data loaded through FlowViewApp, with a block of test parameters above
 * it and three edit fields that set the graph's x span, y span and set flow rate. onCreateView
 * reads the current FlowData and the saved settings from FlowViewApp, hands them to GraphView and
 * fills the labels. Edits are applied when a field loses focus or its Done action fires, and are
 * written back to FlowViewApp as well as to the graph. The buttons print a scaled bitmap of the
 * chart layout through PrintActivity, share the data file by mail, or reread the file from disk.
 */
package com.excel.android.flowview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.excel.android.flowview.FlowData.LineData;

import java.io.File;
import java.util.ArrayList;

public class ChartFragment extends Fragment implements OnClickListener, OnFocusChangeListener, OnEditorActionListener {

	public static final String TAB_NAME = "ChartFragment";
	private static final String TAG = "FlowView";

	private GraphView mGraphView;
	private TextView mParamsText1;
	private Button mPrintButton;
	private Button mMailButton;
	private Button mReloadButton;
	private EditText mXspanEdit;
	private EditText mYspanEdit;
	private EditText mSettingRateEdit;

	/**
	 * Shared with FlowViewApp's file data; null when no file is selected, in which case the labels
	 * stay empty and every button only shows a toast.
	 */
	private FlowData mFlowData;

	/**
	 * The chart layout that makePrintImage renders into a bitmap and that a reload invalidates.
	 */
	private View mPrintTargetView;

	/**
	 * Its width decides where updateLabels wraps the parameter text.
	 */
	private View mLabelsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		DLog.d(TAG, "ChartFragment onCreateView");

		mFlowData = FlowViewApp.getFileFlowData();

		View view = inflater.inflate(R.layout.fragment_chart, container, false);


		mPrintButton  = view.findViewById(R.id.printButton);
		mMailButton   = view.findViewById(R.id.mailButton);
		mReloadButton = view.findViewById(R.id.reloadButton);

		mPrintButton.setOnClickListener(this);
		mMailButton.setOnClickListener(this);
		mReloadButton.setOnClickListener(this);

		mGraphView  = view.findViewById(R.id.graphView);
		mLabelsLayout = view.findViewById(R.id.labelsLayout);
		mParamsText1 = view.findViewById(R.id.paramsText1);

		TextView label2 = view.findViewById(R.id.label_line2);
		TextView label3 = view.findViewById(R.id.label_line3);

		mXspanEdit = view.findViewById(R.id.xSpanEdit);
		mYspanEdit = view.findViewById(R.id.ySpanEdit);
		mSettingRateEdit = view.findViewById(R.id.settingRateEdit);

		mPrintTargetView = view.findViewById(R.id.chartLayout);

		FlowViewApp app = FlowViewApp.getInstance();

		// Saved values of zero or below are skipped so GraphView keeps its own defaults; failed
		// edits store 0, which lands here as unset.
		int xspan = app.getXspan();
		if( xspan > 0 ){
			mGraphView.setXspan(xspan);
		}
		float yspan = app.getYspan();
		if( yspan > 0 ){
			mGraphView.setYspan(yspan);
		}
		float setRate = app.getSetFlowRate();
		if( setRate > 0 ){
			mGraphView.setFlowRate(setRate);
		}

		mXspanEdit.setOnFocusChangeListener(this);
		mYspanEdit.setOnFocusChangeListener(this);
		mSettingRateEdit.setOnFocusChangeListener(this);

		mXspanEdit.setOnEditorActionListener(this);
		mYspanEdit.setOnEditorActionListener(this);
		mSettingRateEdit.setOnEditorActionListener(this);


		// Without data the graph is not initialised and the second and third legend labels keep
		// their layout text.
		if( mFlowData != null ){
			mGraphView.setIsDrawFlowRate(true);

			mGraphView.initGraph(mFlowData);

			// Flow mode names the extra lines volume and VT; the other mode names them pressure
			// and max.
			if( mFlowData.isFlowMode() ){
				label2.setText(getString(R.string.graph_line_volume));
				label3.setText(getString(R.string.graph_line_vt));
			}else{
				label2.setText(getString(R.string.graph_line_p));
				label3.setText(getString(R.string.graph_line_max));
			}

			updateLabels();
		}

		return view;
	}


	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		DLog.d(TAG, "ChartFragment onInflate");

		// On a fresh instance mFlowData is still null here because onCreateView has not run, so
		// updateLabels returns at its null check.
		updateLabels();

	}


	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding here lets the wrapping use the measured layout width when it is available
		// rather than the display-based estimate.
		updateLabels();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		DLog.d(TAG, "ChartFragment onDestroyView");
	}


	@Override
	public void onDetach() {
		super.onDetach();

		DLog.d(TAG, "ChartFragment onDetach");
	}


	@Override
	public void onClick(View v) {

		// The guard covers all three buttons.
		if( mFlowData == null ){
			Toast.makeText(getActivity().getApplicationContext(), R.string.msg_plz_select_file, Toast.LENGTH_LONG).show();
			return;
		}

		if( v == mPrintButton ){
			doPrint();
		} else if( v == mMailButton ){
			launchMailApp();
		} else if( v == mReloadButton ){
			// Reload rereads the same path and replaces the shared FlowData too; if createFlowData
			// returns null, mFlowData becomes null and later clicks only show the select-file
			// toast.
			String filename = mFlowData.getFilePath();
			mFlowData = FlowData.createFlowData( new File(filename));
			FlowViewApp.setFileFlowData(mFlowData);
			updateLabels();
			if( mFlowData != null ){
				mGraphView.initGraph(mFlowData);
				Toast.makeText(getActivity().getApplicationContext(), R.string.msg_graph_reloaded, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.error_fail_read_file, Toast.LENGTH_LONG).show();
			}
			mPrintTargetView.invalidate();
		}

	}

	/**
	 * Builds a list of parameter labels from mFlowData and joins them into one string, breaking
	 * the line before a label whose width would make the running total reach 90% of the usable
	 * width. Flow mode appends the latest flow and volume and uses the note as max pressure; the
	 * other mode appends only the pressure string.
	 */
	private void updateLabels() {
		if(mFlowData==null){
			return;
		}
		ArrayList<String> labels = new ArrayList<>();
		labels.add( String.format(getString(R.string.graph_params_date_format),  mFlowData.getStartTimeString()));
		labels.add( String.format(getString(R.string.graph_params_inspector_format),  mFlowData.getInspector()));
		labels.add( String.format(getString(R.string.graph_params_location_format),  mFlowData.getLocation()));
		labels.add( String.format(getString(R.string.graph_params_sn_format),  mFlowData.getSn()));
		labels.add( String.format(getString(R.string.graph_params_vendor_format),  mFlowData.getVendor()));
		labels.add( String.format(getString(R.string.graph_params_devicename_format),  mFlowData.getDeviceName()));
		labels.add( String.format(getString(R.string.graph_params_devicenumber_format),  mFlowData.getDeviceNo()));

		if( mFlowData.isFlowMode()){
			LineData lastLine = mFlowData.getLastData();
			String flow = LineData.getFlowString(lastLine);
			String volume = LineData.getVolumeString(lastLine);
			String maxPressure = mFlowData.getNote();

			labels.add( String.format(getString(R.string.graph_params_flow_format),  flow));
			labels.add( String.format(getString(R.string.graph_params_volume_format),  volume));
			labels.add( String.format(getString(R.string.graph_params_maxpressure_format),  maxPressure));
		}else{
			String maxPressure = mFlowData.getPressureString();
			labels.add( String.format(getString(R.string.graph_params_maxpressure_format),  maxPressure));
		}

		Paint paint = mParamsText1.getPaint();
		Resources res = getActivity().getResources();
		int layoutWidth = mLabelsLayout.getWidth();
		int paddingWidth = res.getDimensionPixelSize(R.dimen.frame_margin)*2;

		DLog.d( TAG, "layoutWidth :" + layoutWidth);

		// Width is 0 before layout, so it is estimated from the display width minus the frame and
		// chart margins on both sides.
		if( layoutWidth == 0 ){
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);

			layoutWidth = point.x
						- paddingWidth
						- res.getDimensionPixelSize(R.dimen.chart_margin)*2;

		}
		// Example: layoutWidth 1000 and frame_margin 10 px give (1000 - 20) * 0.9 = 882 px.
		int availableWidth =(int) ((layoutWidth-paddingWidth)*0.9f);
		DLog.d( TAG, "modified layoutWidth :" + availableWidth);

		StringBuilder sb = new StringBuilder();
		int lineWidth = 0;
		for( String label : labels ){
			Rect bounds=new Rect();
			paint.getTextBounds( label,0, label.length(), bounds);
			lineWidth += bounds.width();

			// Example: with 882 px available, labels of 400, 400 and 300 px reach 1100 at the
			// third, so it starts a new line and the count restarts at 300. Labels on one line are
			// appended directly, so any spacing must come from the format strings.
			if( lineWidth >= availableWidth ){
				sb.append("\n");
				lineWidth = bounds.width();
			}

			sb.append( label );

		}

		mParamsText1.setText(sb.toString());

	}




	/**
	 * Shares the current file as an email-type send through the FileProvider authority built from
	 * the package name. If the file lies outside the provider's configured paths, getUriForFile
	 * throws IllegalArgumentException and the intent goes out with a null stream extra.
	 */
	private void launchMailApp() {
		FlowData flowData = FlowViewApp.getFileFlowData();
		if( flowData != null ){
			Uri attach = null;
			try {
				attach = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(flowData.getFilePath()));
			}catch (IllegalArgumentException ignored ){
			}
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_STREAM, attach);
			startActivity(intent);
		}
	}


	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		// Losing focus commits the field, so leaving it without pressing Done still updates the
		// graph.
		if( ! hasFocus ){
			onEditTextChange((TextView)v);
		}
	}
	

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Returns true for every action id, so actions other than Done are consumed too.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onEditTextChange(v);

			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);			

		}
		return true;
	}

	/**
	 * Renders the chart layout to a bitmap, stores it on FlowViewApp for PrintActivity to pick up,
	 * then starts that activity.
	 */
	private void doPrint() {
		DLog.d( TAG, "ChartFragment doPrint");

		String filePath = FlowViewApp.getFileFlowData().getFilePath();
		String name = filePath.substring(filePath.lastIndexOf("/")+1,filePath.length()-1);
		int dotIndex = name.lastIndexOf(".");
		if( dotIndex > 1 ){
			name.substring(0 , dotIndex );
		}

		Bitmap bmp = makePrintImage();
		FlowViewApp.getInstance().setChartImage(bmp);

		Intent intent = new Intent(getActivity(), PrintActivity.class);
		startActivity(intent);


	}

	private Bitmap makePrintImage(){
		// 印刷対象Viewのサイズから、最大サイズが3000に収まるように縮小率を計算する
		final int MAX_PRINT_WIDTH = 3000;
		final int MAX_PRINT_HEIGHT = 3000;

		// Example: a 1200x800 view gives min(2.5, 3.75) = 2.5, so the bitmap is 3000x2000; smaller
		// views are scaled up and larger ones down.
		float scaleRate = Math.min( MAX_PRINT_WIDTH / (float)mPrintTargetView.getWidth(),  MAX_PRINT_HEIGHT / (float)mPrintTargetView.getHeight());

		// RGB_565 stores no alpha and uses half the memory of ARGB_8888.
		Bitmap bmp = Bitmap.createBitmap(
				(int)Math.floor(mPrintTargetView.getWidth()*scaleRate)
				, (int)Math.floor(mPrintTargetView.getHeight()*scaleRate)
				, Bitmap.Config.RGB_565);

		Canvas cv = new Canvas(bmp);

		// 背景色を白にする
		cv.drawColor(Color.WHITE);


		// The scale matrix lets the view draw at its own layout size while filling the larger
		// bitmap.
		Matrix m = new Matrix();
		m.setScale(scaleRate, scaleRate);


		cv.setMatrix(m);
		mPrintTargetView.draw(cv);

		return bmp;

	}

	/**
	 * Parses the edited field, stores the value in FlowViewApp and GraphView, and redraws.
	 * Unparseable input clears the field and stores 0.
	 */
	private void onEditTextChange(TextView v){
		if( v == mXspanEdit ){
			String xspanStr = mXspanEdit.getText().toString();
			int xspan = 0;
			try{
				xspan = Integer.valueOf(xspanStr);

			}catch(Exception e){
				mXspanEdit.setText("");
			}
			FlowViewApp.getInstance().setXspan(xspan);
			mGraphView.setXspan(xspan);
			mGraphView.invalidate();
		} else if( v == mYspanEdit ){
			String yspanStr = mYspanEdit.getText().toString();
			float yspan = 0;
			try{
				yspan = Float.valueOf(yspanStr);
				// Rejects a y span so small that the graph's max value would need more than 500
				// divisions; e.g. max 1000 with span 1.5 gives 667, so 0 is stored and a toast
				// shown while the field keeps the typed text.
				if(mGraphView.getMaxValue()/ yspan > 500 ){
					yspan = 0;
					Toast.makeText(getActivity().getApplicationContext(), R.string.msg_value_is_too_small, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				mYspanEdit.setText("");
			}
			FlowViewApp.getInstance().setYspan(yspan);
			mGraphView.setYspan(yspan);
			mGraphView.invalidate();
		} else if( v == mSettingRateEdit ){
			String rateStr = mSettingRateEdit.getText().toString();
			float rate = 0;
			try{
				rate = Float.valueOf(rateStr);
			}catch(Exception e){
				mSettingRateEdit.setText("");
			}
			FlowViewApp.getInstance().setSetFlowRate(rate);
			mGraphView.setFlowRate(rate);
			mGraphView.invalidate();
		}
	}
}

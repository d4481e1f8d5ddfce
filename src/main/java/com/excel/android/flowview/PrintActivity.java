package com.excel.android.flowview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.print.PrintHelper;

/**
 * Shows the chart picture that ChartFragment stored with FlowViewApp.setChartImage and hands it
 * to Android printing.
 */
public class PrintActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap image = FlowViewApp.getInstance().getChartImage();
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(image);
		setContentView(imageView);

		// Printed once: a recreated activity (after rotation) only shows the picture again.
		if (image != null && savedInstanceState == null) {
			PrintHelper printHelper = new PrintHelper(this);
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			printHelper.printBitmap(getString(R.string.app_name), image);
		}
	}
}

package com.excel.android.flowview;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's built-in ShadowAbsSpinner calls the OnItemSelectedListener inside setSelection;
 * on a device the listener runs after the next layout. This empty shadow lets the real AbsSpinner
 * code run, so selections reach the app as they do on a device.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {}

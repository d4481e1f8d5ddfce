/*
 * Plots two value series from a FlowData source as line paths on a grid, with pinch zoom,
 * one-finger panning and tap-to-pick value labels. initGraph stores the data and resets zoom.
 * updateGraph rebuilds the Row list using one of two conversions, chosen by isFlowMode, and
 * records the largest value and the last time seen. onDraw sizes the plot rectangle inside the
 * label margins, gives the pan limits to the nested MatrixController, then draws the frame, the Y
 * grid, an optional set-rate line and the series with their time labels. Touch events feed a
 * ScaleGestureDetector and a GestureDetector, whose callbacks change the controller's zoom and
 * offsets that every draw reads.
 */
package com.excel.android.flowview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

public class GraphView extends View implements
GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback {
	private static final String TAG = "FlowView";

	/**
	 * Pixel gap between the axis lines and their text labels, used by both the Y labels and the
	 * time labels.
	 */
	private static final int GRID_LABEL_MARGIN = 12;
	/**
	 * The Y range is mMaxValue times this factor, so at zoom 1 with no pan the highest value sits
	 * at 80% of the plot height: mMaxValue 80 gives a 100-unit range.
	 */
	private static final float Y_VALUE_MARGIN_PAR = 1.25f;
	/**
	 * Divides the visible row count in drawLines to thin the point markers; 3000 rows at zoom 1
	 * give an interval of 3000 / 500 - 1 = 5.
	 */
	private static final int MAX_POINT_COUNT = 500;
	private static final int MAX_X_GRID_LINE_COUNT = 10;
	/**
	 * Marker radius in pixels; a picked value is drawn at twice this radius.
	 */
	private static final int POINT_RADIUS = 3;

	/**
	 * Holds zoom factors, kept within 1 to 100, and pan offsets in pixels, which calcPositionY,
	 * drawGridY and drawLines read on every draw. A pinch changes only one axis, chosen at
	 * beginScale by the wider finger span. offsetX stays between maxOffsetX * scaleX and 0, and
	 * offsetY stays between 0 and maxOffsetY * scaleY.
	 */
	private static class MatrixController {
		private static final float MAX_ZOOM = 100F;
		private static final float MIN_ZOOM = 1F;
		private static final int VECTOR_X = 1;
		private static final int VECTOR_Y = 2;
		private static final String TAG = "FlowView";

		private PointF scaleCenterPoint = new PointF();
		/**
		 * Holds VECTOR_X or VECTOR_Y from the last beginScale; until the first pinch it is zero,
		 * and scale then changes neither factor.
		 */
		private int scalingVector;
		private float scaleY = 1.0f;
		private float scaleX = 1.0f;
		private float offsetX = 0.0f;
		private float offsetY = 0.0f;
		private boolean isScaling;
		private boolean isMoving;
		/**
		 * The pan limits stay at Integer.MAX_VALUE until onDraw calls setMaxOffset, and reset puts
		 * them back to that value.
		 */
		private float maxOffsetX = Integer.MAX_VALUE;
		private float maxOffsetY = Integer.MAX_VALUE;

		/**
		 * The X limit is negated because dragging content left makes offsetX negative: a 600 px
		 * plot gives -600, so at scaleX 2 the content can shift up to 1200 px left.
		 */
		public void setMaxOffset(final float offsetX, final float offsetY) {
			this.maxOffsetX = -offsetX;
			this.maxOffsetY = offsetY;
		}

		/**
		 * Spans of 300 across and 120 down pick the X axis, and only that axis is zoomed for the
		 * rest of the gesture. Setting isScaling also makes scroll ignore moves until
		 * endTranslate.
		 */
		public void beginScale(final float x, final float y, final float spanX,
		                final float spanY) {
			this.scalingVector = (spanX > spanY) ? VECTOR_X : VECTOR_Y;
			this.isScaling = true;

			this.scaleCenterPoint.x = x;
			this.scaleCenterPoint.y = y;
		}

		/**
		 * The factors are ratios from onScale, so they compound: scaleX 2 times 1.5 gives 3.
		 * Offsets are not adjusted here; the focus point is only recorded.
		 */
		public void scale(final float scaleXf, final float scaleYf, final float x,
		           final float y) {

			if ((this.scalingVector & VECTOR_X) != 0) {

				this.scaleX = this.scaleX * scaleXf;

			} else if ((this.scalingVector & VECTOR_Y) != 0) {

				this.scaleY = this.scaleY * scaleYf;
			}

			// Both factors are clamped on every call: scaleX 80 times 1.5 would be 120 and becomes
			// 100, and anything below 1 becomes 1.
			if (this.scaleX > MAX_ZOOM) {
				this.scaleX = MAX_ZOOM;
			} else if (this.scaleX < MIN_ZOOM) {
				this.scaleX = MIN_ZOOM;
			}

			if (this.scaleY > MAX_ZOOM) {
				this.scaleY = MAX_ZOOM;
			} else if (this.scaleY < MIN_ZOOM) {
				this.scaleY = MIN_ZOOM;
			}

			this.scaleCenterPoint.x = x;
			this.scaleCenterPoint.y = y;
		}

		/**
		 * Takes the pointer's absolute position and works out the movement itself from the
		 * previous call, which is kept in scaleCenterPoint.
		 */
		public void scroll(final float x, final float y) {
			// Panning is ignored during a pinch until endTranslate runs on up or cancel.
			if (this.isScaling) {
				return;
			}

			// The first call of a drag only records the anchor, so the offset does not jump by the
			// distance from an older point.
			if (!this.isMoving) {
				this.scaleCenterPoint.x = x;
				this.scaleCenterPoint.y = y;
				this.isMoving = true;
			}

			// Example: an anchor at x 200 followed by x 150 adds -50 to offsetX.
			this.offsetX += x - this.scaleCenterPoint.x;
			this.offsetY += y - this.scaleCenterPoint.y;

			this.scaleCenterPoint.x = x;
			this.scaleCenterPoint.y = y;

			// The limits are multiplied by the zoom, so a zoomed-in plot can be panned further.
			if (this.offsetX > 0) {
				this.offsetX = 0;
			} else if (this.offsetX < this.maxOffsetX * this.scaleX) {
				this.offsetX = this.maxOffsetX * this.scaleX;
			}

			if (this.offsetY < 0) {
				this.offsetY = 0;
			} else if (this.offsetY > this.maxOffsetY * this.scaleY) {
				this.offsetY = this.maxOffsetY * this.scaleY;
			}

		}

		/**
		 * Called by onTouchEvent on up or cancel; clearing isMoving makes the next drag set a new
		 * anchor.
		 */
		public void endTranslate() {
			this.isMoving = false;
			this.isScaling = false;
		}

		/**
		 * isMoving and isScaling are left as they are; onTouchEvent clears them at the end of each
		 * gesture.
		 */
		public void reset() {
			this.scaleCenterPoint = new PointF();
			this.scaleY = 1.0f;
			this.scaleX = 1.0f;
			this.offsetX = 0.0f;
			this.offsetY = 0.0f;

			this.maxOffsetX = Integer.MAX_VALUE;
			this.maxOffsetY = Integer.MAX_VALUE;
		}

	}



	/**
	 * One plotted column: time in milliseconds, as xValueToTime reads it, the two series values,
	 * and selection flags that pickNearestRowData sets and each ACTION_DOWN clears.
	 */
	public static class Row {
		int time;
		float label1;
		float label2;
		boolean isSelectLabel1;
		boolean isSelectLabel2;
	}

	/**
	 * Screen position and values of a column queued by drawLines, so the value tags are drawn
	 * after both lines and sit on top of them.
	 */
	private static class RowLabel {
		float posX, posY1, posY2;
		float label1,label2;
		RowLabel(float x, float y1, float y2,float l1,float l2) {
			posX = x;
			posY1 = y1;
			posY2 = y2;
			label1 = l1;
			label2 = l2;
		}
	}

	/**
	 * Rebuilt on each onDraw that has data; until then it is null, which the calc methods check
	 * before mapping.
	 */
	private Rect mGraphRect;
	private int mYLabelWidth, mXLabelHeight;
	private Paint mGridTextPaintY;
	private Paint mGridTextPaintX;
	private Paint mGridLinePaintY;
	private Paint mGridLinePaintX;
	private Paint mBaseLinePaint;
	private Paint mSetFlowRatePaint;
	private Paint mRedLinePaint;
	private Paint mRedPointPaint;
	private Paint mBlueLinePaint;
	private Paint mBluePointPaint;
	private Paint mPickedLabelPaint;
	private Paint mPickedLabelBkPaint;
	private Paint mRealtimeLabelPaint;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Latest event given to onTouchEvent; the gesture callbacks read its pointer count to tell a
	 * one-finger drag from a pinch.
	 */
	private MotionEvent mLastEvent;

	private MatrixController mMatrixController;

	/**
	 * Both builders append from mRowList.size(), and updateGraph empties the list first.
	 */
	private ArrayList<Row> mRowList;
	private FlowData mFlowData;
	/**
	 * First row index drawn by the last drawLines; calcValueX reuses it to map a tap back to a
	 * row.
	 */
	private int mStartIndex;
	/**
	 * Pixel distance between adjacent rows in the last drawLines, capped at half the plot width.
	 */
	private float mXStepWidth;
	private boolean mIsTouchable;
	private float mFlowRate;
	private boolean mIsDrawFlowRate;
	/**
	 * Previous accepted raw value, used by the spike filter and, in flow mode, by the filler rows
	 * across gaps.
	 */
	private float mLastValue;
	/**
	 * Time of the last appended row; while it is 0, drawGraph draws nothing.
	 */
	private int mMaxTime;
	/**
	 * Largest label1 or label2 of any row, taken before rounding.
	 */
	private float mMaxValue;
	/**
	 * Stride in rows between time labels in drawLines, and grid step in milliseconds in drawGridX;
	 * 0 or less lets the code pick one from the zoom.
	 */
	private int mXspan;
	private float mYspan;
	/**
	 * Each format gets two arguments: the hh:mm:ss time and the value as text.
	 */
	private String mVtLabelFormat;
	private String mVolumeLabelFormat;
	private String mPressureLabelFormat;
	private String mMaxLabelFormat;
	private String mLastMode;

	/**
	 * Reads the text size, label margins and format strings from resources and builds every paint
	 * once, so onDraw reuses them on each frame.
	 */
	public GraphView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final Resources res = context.getResources();

		int textSize = res.getDimensionPixelSize(R.dimen.graph_text_size);
		mYLabelWidth = res.getDimensionPixelSize(R.dimen.graph_y_label_width);
		mXLabelHeight = res.getDimensionPixelSize(R.dimen.graph_x_label_height);

		mGridTextPaintY = new Paint();
		mGridTextPaintY.setTextSize(textSize);
		// Right alignment makes each Y label end at the x given to drawText, just left of the
		// axis.
		mGridTextPaintY.setTextAlign(Align.RIGHT);

		mGridTextPaintX = new Paint();
		mGridTextPaintX.setTextSize(textSize);
		mGridTextPaintX.setTextAlign(Align.CENTER);

		mGridLinePaintY = new Paint();
		mGridLinePaintY.setColor(Color.BLACK);
		mGridLinePaintY.setStyle(Style.STROKE);
		mGridLinePaintY.setStrokeWidth(1);
		// Horizontal grid lines are dashed, 2 px on and 2 px off; vertical grid lines use the
		// solid paint below.
		mGridLinePaintY.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));

		mGridLinePaintX = new Paint();
		mGridLinePaintX.setColor(Color.BLACK);
		mGridLinePaintX.setStyle(Style.STROKE);
		mGridLinePaintX.setStrokeWidth(1);

		mBaseLinePaint = new Paint();
		mBaseLinePaint.setColor(Color.BLACK);
		mBaseLinePaint.setStyle(Style.STROKE);
		mBaseLinePaint.setStrokeWidth(1);

		mSetFlowRatePaint = new Paint();
		mSetFlowRatePaint.setColor(res.getColor(R.color.line1));
		mSetFlowRatePaint.setStyle(Style.STROKE);
		mSetFlowRatePaint.setStrokeWidth(2);

		mRedLinePaint = new Paint();
		mRedLinePaint.setColor(res.getColor(R.color.line2));
		mRedLinePaint.setStyle(Style.STROKE);
		mRedLinePaint.setStrokeWidth(2);
		mRedPointPaint = new Paint();
		mRedPointPaint.setColor(res.getColor(R.color.line2));
		mRedPointPaint.setStyle(Style.FILL);

		mBlueLinePaint = new Paint();
		mBlueLinePaint.setColor(res.getColor(R.color.line3));
		mBlueLinePaint.setStyle(Style.STROKE);
		mBlueLinePaint.setStrokeWidth(2);
		mBluePointPaint = new Paint();
		mBluePointPaint.setColor(res.getColor(R.color.line3));
		mBluePointPaint.setStyle(Style.FILL);

		mPickedLabelPaint = new Paint();
		mPickedLabelPaint.setColor(Color.BLACK);
		mPickedLabelPaint.setTextSize(textSize);
		mPickedLabelBkPaint = new Paint();
		mPickedLabelBkPaint.setColor(Color.BLACK);
		mPickedLabelBkPaint.setStrokeWidth(1);

		mRealtimeLabelPaint = new Paint();
		mRealtimeLabelPaint.setStrokeWidth(1);

		this.mGestureDetector = new GestureDetector(context, this);

		this.mScaleDetector = new ScaleGestureDetector(context, this);

		this.mMatrixController = new MatrixController();

		// When false, onTouchEvent ignores input, and drawLines drops markers and picks and
		// instead shows value tags at labelled columns in flow mode.
		mIsTouchable = true;

		mRowList = new ArrayList<Row>();

		mVtLabelFormat = res.getString(R.string.graph_vt_label_format);
		mVolumeLabelFormat = res.getString(R.string.graph_volume_label_format);
		mPressureLabelFormat = res.getString(R.string.graph_pressure_label_format);
		mMaxLabelFormat = res.getString(R.string.graph_max_label_format);
	}

	public void setTouchable(final boolean isTouchable) {
		mIsTouchable = isTouchable;
	}

	/**
	 * Must run before updateGraph or onDraw can use data, since updateGraph calls mFlowData
	 * without a null check. It also resets zoom and pan.
	 */
	public void initGraph(final FlowData f) {
		mFlowData = f;

		mRowList.clear();

		mLastValue = 0;
		mMaxTime = 0;

		mMatrixController.reset();

		updateGraph();
	}

	/**
	 * Always starts from an empty list, so both builders begin at index 0 here; it does not call
	 * invalidate.
	 */
	public void updateGraph() {

		clearRows();

		if (mFlowData.isFlowMode()) {
			createFlowRowList();

		} else {
			createOcclusionRowList();
		}

	}

	public void setXspan(final int xspan) {

		if (mXspan != xspan) {
			mXspan = xspan;
		}
	}

	public void setYspan(final float yspan) {

		if (mYspan != yspan) {
			mYspan = yspan;
		}
	}

	public void setFlowRate(final float flowRate) {
		mFlowRate = flowRate;
	}

	public void setIsDrawFlowRate(final boolean flag) {
		mIsDrawFlowRate = flag;
	}


	public float getMaxValue(){
		return mMaxValue;
	}

	/**
	 * Per raw point: truncate the time to 10 ms (12345.6 gives 12340), replace a sudden drop with
	 * the last value, skip values below 1 or times below 1 ms, fill long gaps, then append a row
	 * with the time floored to whole seconds, label1 = value / 1000 and label2 = value / time *
	 * 3600.
	 */
	private void createFlowRowList() {
		final ArrayList<FlowData.LineData> list = mFlowData.getDataList();

		final int size = list.size();

		for (int i = mRowList.size(); i < size; i++) {
			final FlowData.LineData line = list.get(i);
			Row row = new Row();
			row.time = (int) (line.time / 10f) * 10;
			row.label1 = line.value;


			// If the previous value is at least five times this one, the previous value is used:
			// last 1000 and new 150 give 666%, so 1000 is kept. On the first point mLastValue is 0
			// and nothing is replaced.
			if (((mLastValue / row.label1) * 100F) >= 500F) {
				row.label1 = mLastValue;
			}


			// Skipped points leave mLastValue and mMaxTime unchanged.
			if (row.label1 < 1f || row.time < 1) {
				continue;
			}

			if (i != 0) {
				int moreSecIndex = 0;
				// Adds up to three filler rows, 1001 ms apart, that repeat the last values: a last
				// time of 5000 and a new time of 9000 give rows at 6000, 7000 and 8000, then the
				// loop stops.
				while ((row.time - (mMaxTime + moreSecIndex)) > 1900
				       && moreSecIndex < 1001 * 3) {
					moreSecIndex += 1001;
					Row tempRow = new Row();
					tempRow.time = (mMaxTime + moreSecIndex) / 1000 * 1000;
					tempRow.label1 = mLastValue / 1000;
					tempRow.label2 = (mLastValue / mMaxTime) * 3600;
					mRowList.add(tempRow);
				}
			}

			int time = row.time / 1000 * 1000;
			Row row1 = new Row();
			row1.time = time;
			row1.label1 = row.label1 / 1000;
			// Example: value 2500 at 60000 ms gives label1 2.5 and label2 2500 / 60000 * 3600 =
			// 150.
			row1.label2 = (row.label1 / row.time) * 3600;


			//Y の最大値を取得
			float maxTemp = Math.max(row1.label1,row1.label2);
			if(mMaxValue<=maxTemp){
				mMaxValue = maxTemp;
			}


			// ml/min の値を四捨五入する（10.1以上は小数点第1位、未満は第2位まで）
			if (row1.label2 >= 10.1) {
				// Example: 150.04 becomes 150.0, while below the threshold 7.456 becomes 7.46.
				row1.label2 = Math.round((row1.label2) * 10f) / 10f;

			} else {
				row1.label2 = Math.round((row1.label2) * 100f) / 100f;
			}

			mRowList.add(row1);

			mLastValue = row.label1;
			// mMaxTime keeps the 10 ms time rather than the whole-second time stored in the row,
			// so the next gap check uses the finer value.
			mMaxTime = row.time;

		}
	}

	/**
	 * No points are skipped and no gaps are filled; the spike filter acts on the max value only.
	 * The Japanese setting rescales both values, then the time is floored to 100 ms and the values
	 * are divided by 100. A single staging Row is reused because only row1 is added to the list.
	 */
	private void createOcclusionRowList() {
		final ArrayList<FlowData.LineData> list = mFlowData.getDataList();

		int size = list.size();

		int startIndex = mRowList.size();

		boolean isJapanese = FlowViewApp.isJapanese();

		Row row = new Row();

		for (int i = startIndex; i < size; i++) {
			FlowData.LineData line = list.get(i);
			row.time = (int) (line.time / 10f) * 10;
			row.label1 = line.value;
			row.label2 = line.max;


			if (((mLastValue / row.label2) * 100F) >= 500F) {
				row.label2 = mLastValue;
			}

			mLastValue = row.label2;

			if (isJapanese) {
				// Example: 300 times 0.69 is 207, which times 10 gives 2070 and becomes 20.7
				// below; without this step 300 becomes 3.0.
				row.label1 = Math.round(row.label1 * 0.69f) * 10;
				row.label2 = Math.round(row.label2 * 0.69f) * 10;
			}


			int time = row.time / 100 * 100;

			Row row1 = new Row();
			row1.time = time;
			row1.label1 = row.label1 / 100;
			row1.label2 = row.label2 / 100;

			float maxTemp = Math.max(row1.label1,row1.label2);
			if(mMaxValue<=maxTemp){
				mMaxValue = maxTemp;
			}

			mRowList.add(row1);

			// Unlike flow mode, mMaxTime here is the floored 100 ms time.
			mMaxTime = row1.time;
		}
	}

	/**
	 * After this, drawGraph shows nothing until new rows give a positive maximum and time.
	 */
	public void clearRows() {
		mRowList.clear();
		mLastValue = 0;
		mMaxTime = 0;
		mMaxValue = 0f;
	}

	/**
	 * Both detectors see each event before the action check. A tap's onSingleTapUp on UP sets a
	 * pick, the invalidate below draws it, and it lasts until the next DOWN clears it. Returning
	 * true keeps the rest of the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		if (!mIsTouchable) {
			return false;
		}

		mLastEvent = event;

		this.mScaleDetector.onTouchEvent(event);
		this.mGestureDetector.onTouchEvent(event);

		int actionMask = event.getActionMasked();
		if (actionMask == MotionEvent.ACTION_DOWN) {
			clearPickState();
		} else if (actionMask == MotionEvent.ACTION_UP || actionMask == MotionEvent.ACTION_CANCEL) {
			this.mMatrixController.endTranslate();
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mFlowData == null || mFlowData.getDataList().size() <= 0) {

			DLog.d(TAG,
			       "drawGraph mFlowData is "
			       + (mFlowData == null ? "null" : "empty"));
			return;
		}
		Rect bounds = new Rect();
		getDrawingRect(bounds);

		// Recomputed every frame from the drawing rectangle, leaving mYLabelWidth on the left for
		// Y labels and mXLabelHeight below for time labels.
		mGraphRect = new Rect(bounds.left + mYLabelWidth, bounds.top,bounds.right,bounds.bottom - mXLabelHeight);

		// The pan range is one plot width across and 80% of the height down, each multiplied by
		// the zoom inside scroll.
		mMatrixController.setMaxOffset(mGraphRect.width() * 1f,mGraphRect.height() * 0.8f);

		drawGraph(canvas);

	}


	private void drawGraph(final Canvas canvas) {

		// 流量値がある場合のみ
		if (!((mMaxValue <= 0f) || mMaxTime <= 0)) {

			// The frame, Y grid and set-rate line come first, so the series paths drawn last lie
			// over them.
			drawFrame(canvas);
			drawGridY(canvas);

			if (mIsDrawFlowRate) {
				drawSetFlowRateLine(canvas);
			}
			drawLines(canvas);
		}
	}


	private void drawFrame(final Canvas canvas) {
		canvas.drawLine(mGraphRect.left, mGraphRect.top,
		                mGraphRect.left, mGraphRect.bottom, mBaseLinePaint);
		canvas.drawLine(mGraphRect.left, mGraphRect.bottom,
		                mGraphRect.right, mGraphRect.bottom, mBaseLinePaint);
	}

	/**
	 * Walks up from the plot bottom one step at a time, starting at offsetY converted to value
	 * units and divided by scaleY, until it passes the top of the visible range.
	 */
	private void drawGridY(final Canvas canvas) {

		float beforeY = mGraphRect.bottom;
		//y軸の目盛りの最大値
		float valueMax = mMaxValue * Y_VALUE_MARGIN_PAR;
		float scaleY = this.mMatrixController.scaleY;
		float valueOffsetY = (this.mMatrixController.offsetY / (mGraphRect.height() / valueMax)) ;
		float valueSpan = (valueMax / scaleY);
		if (valueSpan == 0) {
			return;
		}

		float valueMin = valueOffsetY ;
		float valueY = valueMin / scaleY;
		float visibleMax = valueMin + valueSpan;
		// Example: mMaxValue 160 gives valueMax 200; at zoom 1 a valueSpan of 200 is not above
		// 200, so the step is 20. Above 1000 the step is a multiple of 100: 2600 gives 520 / 100 =
		// 5.2, rounded to 5, so 500.
		float step = this.mYspan;

		if (!(step > 0)) {
			if (valueSpan > 1000) {
				step = Math.round((valueSpan / 5) / 100) * 100;
			} else if (valueSpan > 400) {
				step = 100;
			} else if (valueSpan > 200) {
				step = 50;
			} else if (valueSpan > 100) {
				step = 20;
			} else if (valueSpan > 50) {
				step = 10;
			} else if (valueSpan > 15) {
				step = 5;
			} else if (valueSpan > 8) {
				step = 2;
			} else if (valueSpan > 5) {
				step = 1;
			} else if (valueSpan > 4) {
				step = 0.5f;
			} else if (valueSpan > 1.5) {
				step = 0.2f;
			} else if (valueSpan > 0.5) {
				step = 0.1f;
			} else {
				step = 0.05f;
			}
		}

		float y = mGraphRect.bottom;
		// With a 400 px plot, valueMax 200 and step 20, this is 40 px per line. A zero valueMax
		// makes it infinite and nothing is drawn.
		float posStep = (mGraphRect.height() / valueMax) * step * scaleY;
		if (Float.isInfinite(posStep)) {
			return;
		}
		// Caps the loop at 200 lines, however small the step.
		int safe = 200;

		while (valueY <= visibleMax && safe-- > 0) {

			String label = String.format("%.02f", valueY);

			Rect bounds = new Rect();
			mGridTextPaintY.getTextBounds(label, 0, label.length(), bounds);
			float x = mGraphRect.left;

			// A label is drawn only if it sits more than one text height above the last drawn
			// label; otherwise only its grid line is drawn.
			if (beforeY > y + (bounds.height() / 2) + bounds.height()) {

				if (y - (bounds.height() / 2) > mGraphRect.top) {
					canvas.drawText(label, mGraphRect.left - GRID_LABEL_MARGIN, y + (bounds.height() / 2),
					                mGridTextPaintY);
				}

				beforeY = y + (bounds.height() / 2);
				// Labelled lines start 8 px left of the axis, as a tick.
				x -= 8;
			}

			// No grid line is drawn on the bottom edge, where drawFrame already draws the axis.
			if (y < mGraphRect.bottom) {
				canvas.drawLine(x, y, mGraphRect.right, y,
				                mGridLinePaintY);
			}

			y -= posStep;
			valueY += step;
		}

	}

	/**
	 * Centres a time label at x and returns the right edge of the last label that claimed space. A
	 * label claims space only if its left edge is more than 8 px past beforeX, and it is drawn
	 * only if it also ends inside the plot. Example: beforeX 100 and a 40 px label at x 150 give
	 * x0 130, so it is drawn and 170 is returned; a next label at x 170 gives x0 150, which is
	 * under 178, so 170 comes back unchanged.
	 */
	private float drawGridXLabel(final Canvas canvas, final float value, final float x,
	                             final float beforeX) {
		String label = xValueToTime(value);

		Rect bounds = new Rect();
		mGridTextPaintX.getTextBounds(label, 0, label.length(), bounds);
		float x0 = x - (bounds.width() / 2);
		float x1 = x + (bounds.width() / 2);

		float retX = beforeX;
		if (beforeX + 8 < x0) {

			if (x1 < mGraphRect.right) {

				canvas.drawText(label, x, mGraphRect.bottom + bounds.height()
				                + GRID_LABEL_MARGIN, mGridTextPaintX);
			}
			retX = x1;
		}
		return retX;
	}

	/**
	 * Places the time of the left edge at -offsetX times milliseconds per pixel; the step is
	 * mXspan milliseconds, or a fifth of the visible time span when mXspan is unset.
	 */
	private void drawGridX(final Canvas canvas) {
		float offsetX = this.mMatrixController.offsetX;
		float valueWidth = mMaxTime;
		float scaleX = this.mMatrixController.scaleX;
		float valPerPx = valueWidth / mGraphRect.width();
		float valLeft = -(offsetX * valPerPx);
		float valScaleWidth = valueWidth / scaleX;
		if (valScaleWidth <= 0) {
			return;
		}

		float valueMin = valLeft ;
		float valueX = valueMin / scaleX;
		float valueMax = valueMin + valScaleWidth;

		float step = this.mXspan;

		if (!(step > 0)) {

			step = (valueWidth / scaleX) / 5;
		}

		String label;
		float x = mGraphRect.left;

		float beforeX = 0;


		float posStep = (mGraphRect.width() / valueWidth) * step * scaleX;
		if (Float.isInfinite(posStep)) {
			return;
		}
		int safe = 200;
		while (valueX <= valueMax && safe-- > 0) {

			label = xValueToTime(valueX);

			Rect bounds = new Rect();
			mGridTextPaintX.getTextBounds(label, 0, label.length(), bounds);
			float y = mGraphRect.bottom;
			float x0 = x - (bounds.width() / 2);
			float x1 = x + (bounds.width() / 2);

			if (beforeX < x0) {

				if (x1 < mGraphRect.right) {

					canvas.drawText(label, x, mGraphRect.bottom
					                + bounds.height() + GRID_LABEL_MARGIN,
					                mGridTextPaintX);
					y += 8;
				}
				beforeX = x1;

			}

			if (x > mGraphRect.left) {
				canvas.drawLine(x, mGraphRect.top, x, y, mGridLinePaintX);
			}

			x += posStep;
			valueX += step;
		}
	}

	/**
	 * Clipping hides the line when the set rate lies outside the panned or zoomed plot.
	 */
	private void drawSetFlowRateLine(final Canvas canvas) {
		canvas.save();
		canvas.clipRect(mGraphRect);
		canvas.drawLine(mGraphRect.left, calcPositionY(mFlowRate),
		                mGraphRect.right, calcPositionY(mFlowRate),
		                mSetFlowRatePaint);
		canvas.restore();
	}

	private void drawLines(final Canvas canvas) {

		int size = mRowList.size();
		if (size < 1) {
			return;
		}

		// 操作可能時のみ値表示を行う
		boolean isTouchable = mIsTouchable;

		// 点を描画する間引き間隔
		int index = Math.round(size / this.mMatrixController.scaleX) / MAX_POINT_COUNT - 1;
		//0でないとNG
		if (index < 1) {
			index = 1;
		}

		Path redLinePath = new Path();
		Path blueLinePath = new Path();

		mStartIndex = 0;
		// rate is the number of rows that fit across the plot at the current zoom: 1200 rows at
		// scaleX 2 give 600, so a 600 px plot gets 1 px per row. With fewer rows than scaleX, rate
		// is 0 and the width is infinite, which the cap reduces to half the plot.
		int rate = (int) Math.floor(mRowList.size() / this.mMatrixController.scaleX);
		float width = mGraphRect.width();
		mXStepWidth = width / rate;
		if (mXStepWidth >= mGraphRect.width() / 2) {
			mXStepWidth = mGraphRect.width() / 2;
		}

		// X軸に描画する個数を算出
		int count = mXspan > 0 ? mXspan : (int) Math.ceil(rate / 10f);

		// count is a modulo divisor below, so it is kept at least 1; when unset, ceil(rate / 10)
		// gives about ten labels, so a rate of 600 labels every 60th row.
		if (count == 0) {
			count = 1;
		}
		int labelCount = 0;
		float o = -this.mMatrixController.offsetX;
		float startX;
		float preX = 0;
		float y0 = 0, y1 = 0;
		// Unpanned, meaning under half a step of offset: the paths start at value 0 on the axis,
		// the first row sits one step to the right, and the 00:00:00 label at the axis uses up the
		// first labelCount.
		if (o < mXStepWidth / 2) {
			mStartIndex = 0;
			startX = mGraphRect.left + mXStepWidth;
			y0 = y1 = calcPositionY(0);
			preX = drawGridXLabel(canvas, 0, mGraphRect.left, -1000);
			labelCount++;
		} else {
			// Panned: finds the first i where (i + 1) * mXStepWidth + offsetX reaches
			// mGraphRect.left and starts from row i - 1, placed on the left edge.
			for (int i = 1; i < size; i++) {
				mStartIndex = i - 1;

				if ((i + 1) * mXStepWidth + this.mMatrixController.offsetX >= mGraphRect.left) {
					break;
				}
			}

			Row row = mRowList.get(mStartIndex);

			startX = mGraphRect.left;
			y0 = calcPositionY(row.label1);
			y1 = calcPositionY(row.label2);
		}

		redLinePath.moveTo(mGraphRect.left, y0);

		blueLinePath.moveTo(mGraphRect.left, y1);
		float minPrintLabelSpan = 10;
		float beforeLabelX = 0;

		Row row;
		// Only rate + 1 rows from the start are drawn, since later rows would fall past the right
		// edge.
		int endIndex = mStartIndex + rate + 1;
		if (endIndex < size) {
			size = endIndex;
		}

		String valueString = null;
		float valueX = 0;
		float valueY = 0;
		if (mStartIndex < 0) {
			mStartIndex = 0;
		}
		ArrayList<RowLabel> rowLabelList = new ArrayList<RowLabel>();
		boolean isPick1;
		boolean isPick2;

		for (int i = mStartIndex; i < size; i++) {
			row = mRowList.get(i);
			y0 = calcPositionY(row.label1);
			y1 = calcPositionY(row.label2);

			redLinePath.lineTo(startX, y0);
			blueLinePath.lineTo(startX, y1);

			if (isTouchable) {
				isPick1 = false;
				isPick2 = false;
				Row pickRow = null;
				if (row.isSelectLabel1) {
					pickRow = row;
					isPick1 = true;
				}

				if (row.isSelectLabel2) {
					pickRow = row;
					isPick2 = true;
				}

				// Markers appear on every index-th row and always on a picked row, where they are
				// drawn at double size.
				if (i % index == 0 || pickRow != null) {
					canvas.save();
					canvas.clipRect(mGraphRect);
					canvas.drawCircle(startX, y0, isPick1 ? POINT_RADIUS * 2 : POINT_RADIUS, mRedPointPaint);
					canvas.drawCircle(startX, y1, isPick2 ? POINT_RADIUS * 2 : POINT_RADIUS, mBluePointPaint);
					canvas.restore();
				}

				// 選択されている場合は値を表示する
				if (pickRow != null) {
					String format;
					Object value;
					if (pickRow.isSelectLabel1) {
						valueY = calcPositionY(pickRow.label1);
						if (mFlowData.isFlowMode()) {
							format = mVolumeLabelFormat;
						} else {
							format = mPressureLabelFormat;
						}
						value = pickRow.label1;
					} else {
						valueY = calcPositionY(pickRow.label2);
						if (mFlowData.isFlowMode()) {
							format = mVtLabelFormat;
						} else {
							format = mMaxLabelFormat;
						}
						value = pickRow.label2;
					}

					valueString = String.format(format, xValueToTime(pickRow.time), String.valueOf(value));
					// Only the last picked row in view keeps its text, which is drawn after the
					// loop so it sits above the lines.
					valueX = startX;
				}
			}

			// Unpanned with count 60, the origin label used labelCount 0, so row 59 is the first
			// row labelled.
			if (labelCount++ % count == 0) {

				float y = mGraphRect.bottom;

				// Columns closer than 10 px to the last labelled one get neither a label nor a
				// grid line.
				if (startX < beforeLabelX + minPrintLabelSpan)
				{

				} else {

					float x = drawGridXLabel(canvas, row.time, startX, preX);
					// A changed return value means the label claimed space, so its grid line runs
					// 8 px below the axis as a tick.
					if (x != preX) {
						y += 8;
					}
					canvas.drawLine(startX, mGraphRect.top, startX, y, mGridLinePaintX);
					beforeLabelX = startX;

					preX = x;

					// 操作ロック時のみラベル値を表示する
					if (!isTouchable) {
						if (mFlowData.isFlowMode()) {
							rowLabelList.add(new RowLabel(startX, y0, y1, row.label1, row.label2));
						}
					}

				}
			}

			startX += mXStepWidth;

		}

		// Clipping keeps path segments outside the plot, such as rows panned past the left edge,
		// out of the label margins.
		canvas.save();
		canvas.clipRect(mGraphRect);

		canvas.drawPath(redLinePath, mRedLinePaint);
		canvas.drawPath(blueLinePath, mBlueLinePaint);
		canvas.restore();

		if (valueString != null) {
			// 選択されている値をグラフ上に表示する
			drawPickedRowValue(canvas, valueString, valueX, valueY);
		}

		// The second series' tag is drawn first, so the first series' tag lies on top where they
		// overlap.
		for (RowLabel rowLabel : rowLabelList) {
			drawValueY(canvas, rowLabel.posX, rowLabel.posY2, rowLabel.label2, Color.BLUE);
			drawValueY(canvas, rowLabel.posX, rowLabel.posY1, rowLabel.label1, Color.RED);
		}
	}

	/**
	 * Puts the box 12 px from the point on the side away from half of mGraphRect.right and half of
	 * mGraphRect.bottom, then fills it in translucent white with 4 px padding, outlines it in
	 * black and draws the text.
	 */
	private void drawPickedRowValue(final Canvas canvas, final String valuesView, final float x, final float y) {
		float valueViewX, valueViewY;

		// drawValueY leaves its colour on the shared paint: the picked value is drawn in black.
		mPickedLabelPaint.setColor(Color.BLACK);
		Rect bounds = new Rect();
		mPickedLabelPaint.getTextBounds(valuesView, 0, valuesView.length(), bounds);

		if (x >= mGraphRect.right / 2) {
			// グラフ右側
			valueViewX = x - (bounds.width() + 12);
		} else {
			valueViewX = x + 12;
		}

		if (y <= mGraphRect.bottom / 2) {
			// グラフ上側
			valueViewY = y + bounds.height() + 12;
		} else {
			valueViewY = y - 12;
		}

		RectF bk = new RectF(bounds.left + valueViewX - 4, bounds.top
		                     + valueViewY - 4, bounds.right + valueViewX + 4, bounds.bottom + valueViewY + 4);

		mPickedLabelBkPaint.setStyle(Style.FILL);
		mPickedLabelBkPaint.setColor(Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
		canvas.drawRect(bk, mPickedLabelBkPaint);

		mPickedLabelBkPaint.setStyle(Style.STROKE);
		mPickedLabelBkPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
		canvas.drawRect(bk, mPickedLabelBkPaint);

		canvas.drawText(valuesView, valueViewX, valueViewY, mPickedLabelPaint);
	}

	// 値ラベルをグラフ上に表示する
	private void drawValueY(final Canvas canvas, final float x, final float y, final float value, final int color) {

		// Centres the text over the point with its baseline 10 px above it, in the same padded box
		// as drawPickedRowValue; the colour set on mPickedLabelPaint stays after return.
		String valuesView = String.valueOf(value);

		mPickedLabelPaint.setColor(color);

		Rect bounds = new Rect();
		mPickedLabelPaint.getTextBounds(valuesView, 0, valuesView.length(), bounds);

		float valueViewX = x - (bounds.width() / 2);
		float valueViewY = y - 10;

		RectF bk = new RectF(bounds.left + valueViewX - 4, bounds.top + valueViewY - 4, bounds.right + valueViewX + 4, bounds.bottom + valueViewY + 4);

		mPickedLabelBkPaint.setStyle(Style.FILL);
		mPickedLabelBkPaint.setColor(Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
		canvas.drawRect(bk, mPickedLabelBkPaint);

		mPickedLabelBkPaint.setStyle(Style.STROKE);
		mPickedLabelBkPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
		canvas.drawRect(bk, mPickedLabelBkPaint);

		canvas.drawText(valuesView, valueViewX, valueViewY, mPickedLabelPaint);
	}

	/**
	 * Reverses the row placement of drawLines: the pixels right of the axis are divided by
	 * mXStepWidth, rounded and added to the start row. Unpanned, one is subtracted because row 0
	 * sits one step right of the axis: a step of 10 and a tap 47 px in give round(4.7) = 5, so row
	 * 4, drawn at 50 px.
	 */
	private int calcValueX(final float x) {
		int index = 0;
		if (mGraphRect != null) {

			float localX = (x - mGraphRect.left);

			int startIndex = mStartIndex;
			float o = -this.mMatrixController.offsetX;
			if (o < mXStepWidth / 2) {
				startIndex = mStartIndex - 1;
			}

			index = startIndex + Math.round(localX / mXStepWidth);
			if (index < 0) {
				index = 0;
			} else if (index >= mRowList.size()) {
				index = mRowList.size() - 1;
			}
		}

		return index;
	}

	/**
	 * Reverses calcPositionY and returns a value, not a pixel: valueMax 100 on a 400 px plot is 4
	 * px per unit, so at zoom 1 with no pan a tap 200 px above the bottom gives 50.
	 */
	private float calcValueY(final float y) {
		float valueY = 0;
		if (mGraphRect != null) {
			float scaleY = this.mMatrixController.scaleY;
			float offsetY = this.mMatrixController.offsetY;
			float valueMax = mMaxValue * Y_VALUE_MARGIN_PAR;
			float posY = mGraphRect.bottom;
			float posStep = mGraphRect.height() / valueMax;
			valueY = ((posY - y + offsetY) / posStep) / scaleY;
		}
		return valueY;
	}

	/**
	 * Returns the bottom minus value times pixels per unit times scaleY, plus offsetY, so a
	 * positive pan moves the lines down; value 50 on the plot above gives bottom - 200.
	 */
	private float calcPositionY(final float value) {
		float y = 0;
		if (mGraphRect != null) {
			float scaleY = this.mMatrixController.scaleY;
			float offsetY = this.mMatrixController.offsetY;
			float valueMax = mMaxValue * Y_VALUE_MARGIN_PAR;
			float posY = mGraphRect.bottom;
			float posStep = mGraphRect.height() / valueMax;
			y = posY - (value * posStep * scaleY) + offsetY;
		}
		return y;
	}

	/**
	 * Converts milliseconds to hh:mm:ss by truncating: 3723500 is 3723.5 s, which gives 01:02:03.
	 * Hours do not wrap at 24.
	 */
	private String xValueToTime(final float value) {
		float s = value / 1000;

		int hour = (int) Math.floor(s / 3600f);
		int min = (int) (Math.floor((s % 3600f) / 60f));
		int sec = (int) (Math.floor(s % 60f));
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	private void clearPickState() {
		for (final Row row : mRowList) {
			row.isSelectLabel1 = false;
			row.isSelectLabel2 = false;
		}
	}

	/**
	 * y is a value from calcValueY, so the series whose value is nearer gets flagged, and a tie
	 * goes to the first: values 2.0 and 150 with a tap at 140 flag the second.
	 */
	private void pickNearestRowData(final int index, final float y) {
		if (index < mRowList.size()) {
			Row row = mRowList.get(index);
			float diff1 = (row.label1 - y);
			float diff2 = (row.label2 - y);
			if (Math.abs(diff1) > Math.abs(diff2)) {
				row.isSelectLabel2 = true;
			} else {
				row.isSelectLabel1 = true;
			}
		}
	}

	@Override
	public boolean onDown(final MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(final MotionEvent event) {

	}

	@Override
	public void onShowPress(final MotionEvent event) {

	}

	/**
	 * The redraw comes from the invalidate that onTouchEvent issues on ACTION_UP after the
	 * detector returns.
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		int index = calcValueX(x);
		float value = calcValueY(y);

		pickNearestRowData(index, value);

		return true;
	}

	@Override
	public boolean onScroll(final MotionEvent event, final MotionEvent event2, final float distanceX, final float distanceY) {

		// Only a one-finger drag pans; scroll gets the current position and works out the movement
		// itself.
		if (mLastEvent.getPointerCount() == 1) {
			this.mMatrixController.scroll(event2.getX(), event2.getY());
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		if (mLastEvent.getPointerCount() >= 2) {
			float x = detector.getFocusX();
			float y = detector.getFocusY();

			// Ratio of the current to the previous span on each axis: spanX going from 200 to 220
			// gives 1.1; only the axis chosen at beginScale uses its ratio.
			final float scaleXf = detector.getCurrentSpanX() / detector.getPreviousSpanX();
			final float scaleYf = detector.getCurrentSpanY() / detector.getPreviousSpanY();
			this.mMatrixController.scale(scaleXf, scaleYf, x, y);
		}

		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {

		// Only a gesture with two or more pointers chooses a zoom axis and blocks panning;
		// returning true lets the detector keep calling onScale.
		if (mLastEvent.getPointerCount() >= 2) {
			this.mMatrixController.beginScale(detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpanX(), detector.getCurrentSpanY());
		}

		return true;
	}

	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
	                           final int height) {

	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {

	}

}

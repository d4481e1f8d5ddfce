/*
 * Robolectric tests of the Chart tab over a CSV from the data folder. The file must first be
 * loaded and selected on the Files tab before the chart shows it. Tests check the header text, the
 * span and rate inputs, reload, mailing through a FileProvider URI, and printing through
 * PrintActivity and RecordingPrintManager. They also check that each button asks for a file when
 * none is selected. Touch tests send synthetic MotionEvents to GraphView and read its private row
 * list and matrix fields to see the effect of a tap, a drag and a pinch.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Chart tab and graph touch. */
public class ChartJobTest extends AppTestBase {

    /**
     * Header line, then four data rows; the Files load is awaited until the list holds this one
     * file.
     */
    private View showChartOfAFlowFile() {
        csv("flowview20261201_100000.csv",
                "Flow,2026/12/01 10:00:00,2026/12/01 10:10:00,Ann,1.0,SN1,Lab,Acme,Pump,7,,",
                "1000,100", "2000,200", "3000,300", "36000,1000");
        start();
        ListView files = showTab(FilesFragment.TAB_NAME).getView().findViewById(R.id.fileListView);
        waitFor("loaded and selected", () -> files.getCount() == 1);
        return showTab(ChartFragment.TAB_NAME).getView();
    }

    /**
     * Setting the text alone changes nothing; IME_ACTION_DONE makes the fragment take the value.
     */
    private static void enter(View chart, int id, String value) {
        EditText edit = chart.findViewById(id);
        edit.setText(value);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void chartShowsTheFileSetsSpansReloadsMailsAndPrints() throws Exception {
        View chart = showChartOfAFlowFile();
        // each item keeps its two trailing spaces, so the items stay apart where no line break falls
        assertEquals("Date: 2026/12/01 10:00:00  Inspector: Ann  Location: Lab  S/N: SN1  Vendor: Acme  "
                + "Device: Pump  Device No: 7  Flow: 100.0 mL/h  Volume: 1.000 mL  Max pressure:   ",
                text(chart, R.id.paramsText1).replace("\n", ""));
        assertEquals("Flow rate", text(chart, R.id.label_line3));

        enter(chart, R.id.xSpanEdit, "5");
        assertEquals(5, app().getXspan());
        enter(chart, R.id.settingRateEdit, "100");
        assertEquals(100f, app().getSetFlowRate(), 0f);
        // 0.1 is refused with a toast, and yspan is 0 afterward.
        enter(chart, R.id.ySpanEdit, "0.1");
        assertEquals(app().getString(R.string.msg_value_is_too_small), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, app().getYspan(), 0f);

        click(chart, R.id.reloadButton);
        assertEquals(app().getString(R.string.msg_graph_reloaded), ShadowToast.getTextOfLatestToast());

        click(chart, R.id.mailButton);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is the file served by the app's FileProvider under the data path, not a
        // file URI.
        assertEquals("content://com.excel.android.flowview.fileprovider/data/flowview20261201_100000.csv",
                attachment.toString());
        // Reading it back shows that the provider really serves the CSV's content.
        try (InputStream in = app().getContentResolver().openInputStream(attachment)) {
            assertTrue(new String(in.readAllBytes(), Utils.getCharset()).startsWith("Flow,2026/12/01"));
        }

        click(chart, R.id.printButton);
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        // Robolectric only records started intents, so the print activity is built here from the
        // recorded intent.
        Robolectric.buildActivity(PrintActivity.class, print).setup();
        // Exactly one print job shows that PrintActivity printed once.
        assertEquals(1, RecordingPrintManager.jobNames.size());
    }

    @Test
    public void everyButtonAsksForAFileWhenNoneIsSelected() {
        start();
        View chart = showTab(ChartFragment.TAB_NAME).getView();
        for (int id : new int[] {R.id.printButton, R.id.mailButton, R.id.reloadButton}) {
            // Reset before each click, so that each assertion sees the toast from that click.
            ShadowToast.reset();
            click(chart, id);
            assertEquals(app().getString(R.string.msg_plz_select_file), ShadowToast.getTextOfLatestToast());
        }
        // None of the three buttons started an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * xy holds one x, y pair per pointer; pointer ids run 0, 1 and so on, in pair order.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void tapPicksTheNearestPointDragPansAndPinchZooms() {
        View chart = showChartOfAFlowFile();
        GraphView graph = chart.findViewById(R.id.graphView);
        // Drawn once off screen before any touch, so that the graph has its drawn rows and matrix.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        List<?> rows = (List<?>) field(graph, "mRowList");
        Object controller = field(graph, "mMatrixController");

        // the last row, at the right edge: flow rate 100 (the axis goes to 360 * 1.25), volume 1.0
        float right = graph.getWidth() - 1;
        // Plot height is the view height minus a 32-pixel bottom strip, and 100 is scaled against
        // 450; with a height of 500: 468 - 468 * 100 / 450 = 364.
        float y = graph.getHeight() - 32 - (graph.getHeight() - 32) * 100 / 450f;
        touch(graph, MotionEvent.ACTION_DOWN, right, y);
        touch(graph, MotionEvent.ACTION_UP, right, y);
        GraphView.Row last = (GraphView.Row) rows.get(rows.size() - 1);
        assertTrue(last.isSelectLabel2);

        // A one-finger drag from x 300 to 200 moves the view left, so offsetX turns negative.
        touch(graph, MotionEvent.ACTION_DOWN, 300, 100);
        touch(graph, MotionEvent.ACTION_MOVE, 250, 100);
        touch(graph, MotionEvent.ACTION_MOVE, 200, 100);
        touch(graph, MotionEvent.ACTION_UP, 200, 100);
        assertTrue((float) field(controller, "offsetX") < 0);

        touch(graph, MotionEvent.ACTION_DOWN, 150, 100);
        // Pointer index 1 is packed into the action: ACTION_POINTER_DOWN | 1 << 8 = 0x105.
        touch(graph, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 250, 100);
        // The two fingers spread from 100 pixels apart to 200 and then 300, which zooms in on x.
        touch(graph, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        touch(graph, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
        assertTrue((float) field(controller, "scaleX") > 1);
    }
}

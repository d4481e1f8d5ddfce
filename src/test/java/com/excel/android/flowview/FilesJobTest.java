/*
 * Exercises the Files tab on saved CSV files: listing, sorting, selection, the chart, deletion,
 * reload, save-copy and editing a header note. showFiles writes three CSVs and starts the app. It
 * keeps the two valid files and the ListView in fields for the checks that follow. cell populates
 * the list's rows so a row's child views can be read or clicked.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Files tab. */
public class FilesJobTest extends AppTestBase {
    /**
     * Kept by showFiles so a test can check paths, existence and contents after the UI has acted
     * on them.
     */
    private File flow;
    private File occlusion;
    private ListView list;

    /**
     * Writes a flow file, an occlusion file and one unreadable file, starts the app, and waits
     * until the list holds the two readable ones.
     */
    private View showFiles() {
        flow = csv("flowview20261201_100000.csv",
                "Flow,2026/12/01 10:00:00,2026/12/01 10:10:00,Ann,1.0,SN1,Lab,Acme,Pump,7,,", "1000,100", "36000,1000");
        occlusion = csv("flowview20261202_100000.csv",
                "Occlusion,2026/12/02 10:00:00,2026/12/02 10:05:00,Bob,1.0,SN1,Lab,Acme,Pump,8,,", "100,2500,3000");
        // a row that is no number: that file is left out, the others are listed
        csv("flowview20261203_100000.csv",
                "Flow,2026/12/03 10:00:00,2026/12/03 10:10:00,Ann,1.0,SN1,Lab,Acme,Pump,9,,", "1000,1O0");
        start();
        View files = showTab(FilesFragment.TAB_NAME).getView();
        list = files.findViewById(R.id.fileListView);
        waitFor("loaded", () -> list.getCount() == 2);
        return files;
    }

    /**
     * Items are only laid out as child views after populateItems, so it runs before every lookup.
     * The row index then matches the adapter position.
     */
    private View cell(int row, int id) {
        shadowOf(list).populateItems();
        return list.getChildAt(row).findViewById(id);
    }

    private String cellText(int row, int id) {
        return ((TextView) cell(row, id)).getText().toString();
    }

    @Test
    public void listSortsSelectsOpensTheChartAndDeletes() {
        View files = showFiles();
        // newest first
        assertEquals("Occlusion", cellText(0, R.id.mode));
        assertEquals("Bob", cellText(0, R.id.inspector));
        // The highest pressure 2500 shows as 25.00. An occlusion file shows "0" in the flow
        // column.
        assertEquals("25.00", cellText(0, R.id.maxPressure));
        assertEquals("0", cellText(0, R.id.flow));
        assertEquals("2026/12/01 10:00:00", cellText(1, R.id.start));
        // 1000 in 36000 ms is 1 mL in 36 s, shown as a flow of 100.0 and a volume of 1.000.
        assertEquals("100.0", cellText(1, R.id.flow));
        assertEquals("1.000", cellText(1, R.id.volume));
        // Pressing the start-time header turns the order to oldest first, so the flow file moves
        // to row 0.
        click(files, R.id.startHeaderButton);
        assertEquals("Flow", cellText(0, R.id.mode));

        // With oldest first, row 1 is the occlusion file. The first tap selects it as the file
        // data.
        cell(1, R.id.inspector).performClick();
        idle();
        assertEquals(occlusion.getPath(), FlowViewApp.getFileFlowData().getFilePath());
        // A second tap on the selected row opens the Chart tab.
        cell(1, R.id.inspector).performClick();
        idle();
        assertEquals(ChartFragment.TAB_NAME,
                activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getTag());

        files = showTab(FilesFragment.TAB_NAME).getView();
        list = files.findViewById(R.id.fileListView);
        // Delete removes the selected occlusion file after OK, and the selection moves to the
        // remaining flow file.
        click(files, R.id.deleteButton);
        ok();
        assertFalse(occlusion.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(flow.getPath(), FlowViewApp.getFileFlowData().getFilePath());
        // while a reload runs, the list the ListView shows changes only with a notification
        files.findViewById(R.id.reloadButton).performClick();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        waitFor("reloaded", () -> list.getCount() == 1);
    }

    @Test
    public void saveCopyWritesTheFileWhereThePickerSays() throws Exception {
        View files = showFiles();
        cell(1, R.id.mode).performClick();
        click(files, R.id.saveCopyButton);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals(flow.getName(), pick.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(app().getCacheDir(), "copy.csv");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        idle();
        assertEquals("Flow,2026/12/01 10:00:00,2026/12/01 10:10:00,Ann,1.0,SN1,Lab,Acme,Pump,7,,\n1000,100\n36000,1000\n",
                new String(Files.readAllBytes(copy.toPath()), Utils.getCharset()));
    }

    @Test
    public void tappingTheFlowPressureEditsTheNoteInTheFileHeader() throws Exception {
        showFiles();
        cell(1, R.id.maxPressure).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("12.5");
        ok();
        assertEquals("12.5", cellText(1, R.id.maxPressure));
        List<String> lines = Files.readAllLines(flow.toPath(), Utils.getCharset());
        // The note goes into the field after the device number, just before the trailing comma.
        assertTrue(lines.get(0), lines.get(0).endsWith(",Pump,7,12.5,"));
        assertEquals(3, lines.size());
        assertFalse(new File(flow.getPath() + ".backup").exists());
        assertSame(FlowViewApp.getFileFlowData(), FlowViewApp.getFileDataList().get(1));
    }
}

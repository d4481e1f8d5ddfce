/*
 * Checks the Setting tab's lists and that the Control tab offers them after a restart. add opens a
 * list's add dialog, types the input and presses OK. items turns a spinner's adapter entries into
 * one string for a single comparison.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lists on the Setting tab. */
public class SettingJobTest extends AppTestBase {

    /**
     * Adds to the list of one Setting row through the latest alert dialog.
     */
    private void add(View row, String input) {
        click(row, R.id.addButton);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(input);
        ok();
    }

    private static String items(Spinner spinner) {
        String[] items = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) spinner.getAdapter().getItem(i);
        }
        return Arrays.toString(items);
    }

    @Test
    public void listsAddDeleteAndAreWhatControlOffersAfterRestart() {
        start();
        View setting = showTab(SettingFragment.TAB_NAME).getView();
        View inspectors = setting.findViewById(R.id.inspector);
        // Input split at commas adds each part, skipping the empty one between them. An empty
        // input adds nothing.
        add(inspectors, "Ann,,Bob");
        add(inspectors, "");
        Spinner spinner = inspectors.findViewById(R.id.spinner);
        assertEquals("[Inspector 1, Ann, Bob]", items(spinner));

        // Deleting the selected first entry after OK leaves [Ann, Bob].
        spinner.setSelection(0);
        idle();
        click(inspectors, R.id.deleteButton);
        ok();
        assertEquals("[Ann, Bob]", items(spinner));
        add(setting.findViewById(R.id.deviceNo), "9");

        // After a restart, Control's inspector spinner and the device-number dialog hold the lists
        // as edited.
        restart();
        View control = controlView();
        assertEquals("[Ann, Bob]", items(control.findViewById(R.id.inspectorSpinner)));
        click(control, R.id.deviceNoButton);
        Dialog deviceNo = dialogOf(ControlFragment.InputDeviceNoDialogFragment.class);
        assertEquals("[1, 9]", items(deviceNo.findViewById(R.id.spinner)));
    }
}

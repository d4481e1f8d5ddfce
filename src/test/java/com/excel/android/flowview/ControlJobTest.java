/*
 * Drives the Control tab through its dialogs and a fed USB stream to check the timer, the volume
 * limit, auto mode and the identification fields. setTimer and setLimit open the picker or limit
 * dialog and press Set, so a refused value leaves that dialog open for the test to correct. Each
 * run starts after the Start button's "Rj" reaches the device. It finishes when the timer, the
 * limit or a mode switch ends it, seen as a trailing "q" in what was sent.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Timer and volume limit, auto mode and identification. */
public class ControlJobTest extends AppTestBase {
    /**
     * Sets the timer through its picker dialog. The dialog is not dismissed by this helper, so
     * when the time is refused it stays open and can be fetched again with dialogOf.
     */
    private void setTimer(View control, int h, int m, int s) {
        click(control, R.id.timeSetButton);
        Dialog dialog = dialogOf(ControlFragment.TimerPickDialogFragment.class);
        ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(h);
        ((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(m);
        ((NumberPicker) dialog.findViewById(R.id.secondPicker)).setValue(s);
        click(dialog, R.id.setButton);
    }

    /**
     * Types a volume into the limit dialog and presses Set. An empty string clears the limit
     * rather than being refused.
     */
    private void setLimit(View control, String volume) {
        click(control, R.id.limitSetButton);
        Dialog dialog = dialogOf(ControlFragment.LimitVolumeSetDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.limitEditText)).setText(volume);
        click(dialog, R.id.setButton);
    }

    /**
     * With no time set the start is refused with a toast. A time of 1:59:30 is refused as too
     * long. One second is accepted and ends the run after one line.
     */
    @Test
    public void timerRefusesZeroAndTooLongTimesAndFinishesTheRun() {
        View control = connectUsb();
        click(control, R.id.timerButton);
        click(control, R.id.startButton);
        assertEquals(app().getString(R.string.msg_timer_time_is_zero), ShadowToast.getTextOfLatestToast());
        assertFalse(measuring());

        // 1 h 59 min 30 s is refused, so the same picker dialog is still open just below.
        setTimer(control, 1, 59, 30);
        assertEquals(app().getString(R.string.msg_timer_time_is_long), ShadowToast.getTextOfLatestToast());
        Dialog dialog = dialogOf(ControlFragment.TimerPickDialogFragment.class);
        ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.secondPicker)).setValue(1);
        click(dialog, R.id.setButton);
        assertEquals("00:00:01", text(control, R.id.timeSetButton));

        click(control, R.id.startButton);
        // The run has begun once the device has been sent "Rj". Only then is a data line fed, so
        // it belongs to this run.
        waitFor("Rj sent", () -> sent().equals("Rj"));
        feed("D,100,V,10");
        waitFor("finished at the timer", () -> !measuring());
        // Ending the run sends "q" after the earlier "Rj".
        waitFor("q sent", () -> sent().equals("Rjq"));
    }

    /**
     * 0.05 mL is refused. 0.2 mL is set, and a flow run stops at the line whose volume reaches it.
     */
    @Test
    public void limitTakesOnlyValidVolumesAndStopsTheFlowRun() {
        View control = connectUsb();
        setLimit(control, "0.05");
        assertEquals(app().getString(R.string.msg_voluem_not_valid), ShadowToast.getTextOfLatestToast());
        Dialog dialog = dialogOf(ControlFragment.LimitVolumeSetDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.limitEditText)).setText("0.2");
        click(dialog, R.id.setButton);
        assertEquals("Limit 0.2 mL", text(control, R.id.limitSetButton));

        click(control, R.id.startButton);
        waitFor("Rj sent", () -> sent().equals("Rj"));
        // V is in thousandths of a mL (V,1000 shows as 1.000 mL in RulesTest), so 100 is 0.1 mL,
        // under the 0.2 mL limit, and the run goes on.
        feed("D,1000,V,100");
        waitFor("data", () -> app().getMeasureFlowData().getDataList().size() == 1);
        assertTrue(measuring());
        // 200 is 0.2 mL, equal to the limit, so this line stops the run.
        feed("D,2000,V,200");
        waitFor("stopped at the limit", () -> !measuring());
        waitFor("q sent", () -> sent().equals("Rjq"));

        // Clearing the field removes the limit, and the button shows "-" for the volume.
        setLimit(control, "");
        assertEquals("Limit - mL", text(control, R.id.limitSetButton));
    }

    @Test
    public void autoModeStartsTheOcclusionRunAfterTheFlowRunReachesItsLimit() {
        View control = connectUsb();
        setLimit(control, "0.2");
        // The auto toggle makes the end of the flow run start an occlusion run instead of leaving
        // the device idle.
        click(control, R.id.autoToggleButton);
        click(control, R.id.startButton);
        waitFor("Rj sent", () -> sent().equals("Rj"));
        // the line after the one that reaches the limit comes in the same read
        feed("D,1000,V,100", "D,2000,V,200", "D,3000,V,300");
        // "q" ends the flow run at the limit, then "O", "z" and "n" start the occlusion run. The
        // third flow line is not sent on as data.
        waitFor("O then z n sent", () -> sent().equals("RjqOzn"));
        assertTrue(measuring());
        // A P line is occlusion data: time 100, pressure 300, max 300.
        feed("D,100,P,300,x,300");
        waitFor("occlusion data", () -> app().getMeasureFlowData().getDataList().size() == 1);
        assertTrue(measuring());
        // Occlusion data sends nothing more.
        assertEquals("RjqOzn", sent());
        assertEquals("Occlusion", app().getMeasureFlowData().getMode());
        // Position 1 of the flow/occlusion spinner is occlusion, as RulesTest also selects it.
        assertEquals(1, ((Spinner) control.findViewById(R.id.flowOccluSpinner)).getSelectedItemPosition());
    }

    @Test
    public void identificationGoesIntoTheHeaderAndStaysAfterATabSwitchAndRestart() throws Exception {
        // A second version "2.0" is saved into the preference file before the app starts, so the
        // version spinner offers it at position 1.
        XmlPreference pref = preferenceFile();
        pref.getStringArray(FlowViewApp.XML_KEY_VERSIONS).add("2.0");
        pref.savePreference();
        start();
        View control = controlView();
        ((Spinner) control.findViewById(R.id.versionSpinner)).setSelection(1);
        idle();

        // the button shows the number the header gets, from the start
        assertEquals(app().getMeasureFlowData().getDeviceNo(), text(control, R.id.deviceNoButton));
        // The device number typed as "12,34" is kept as "1234", without the comma. The header then
        // carries inspector, version, serial, location, vendor, pump and that number.
        click(control, R.id.deviceNoButton);
        Dialog dialog = dialogOf(ControlFragment.InputDeviceNoDialogFragment.class);
        ((EditText) dialog.findViewById(R.id.editText)).setText("12,34");
        click(dialog, R.id.okButton);
        String header = ",Inspector 1,2.0,SN0001,Location 1,Vendor 1,Pump 1,1234,,";
        assertEquals("1234", text(control, R.id.deviceNoButton));
        assertTrue(app().getMeasureFlowData().makeHeaderString().endsWith(header));

        // Leaving the tab and coming back rebuilds the Control view. The number must come back
        // from the app, not from the old view.
        showTab(FilesFragment.TAB_NAME);
        assertEquals("1234", text(showTab(ControlFragment.TAB_NAME).getView(), R.id.deviceNoButton));
        assertTrue(app().getMeasureFlowData().makeHeaderString().endsWith(header));

        // After a restart the chosen version and device number still show and still reach the
        // header.
        restart();
        control = controlView();
        assertEquals("2.0", ((Spinner) control.findViewById(R.id.versionSpinner)).getSelectedItem());
        assertEquals("1234", text(control, R.id.deviceNoButton));
        assertTrue(app().getMeasureFlowData().makeHeaderString().endsWith(header));
    }
}

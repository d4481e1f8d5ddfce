/*
 * Drives the app under Robolectric through its USB serial path: a test meter is plugged in and
 * granted, a tab connects, and each test checks the bytes sent to the meter, the views, toasts,
 * dialogs and the CSV left in the data folder. Readings are pushed in as text lines with feed, and
 * the commands the app wrote come back as one joined string from sent, so command order is checked
 * by comparing that string. Reading runs in the background, so tests wait with waitFor until a
 * condition holds before asserting.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The USB link, flow measurement, occlusion measurement and USB detach. */
public class UsbJobTest extends AppTestBase {

    @Test
    public void usbConnectSendsThePreferenceLineCodingAndDisconnects() {
        // The device is plugged in before start so the app sees it at launch, and the grant toast
        // is checked before any connect.
        UsbDevice device = plugInUsb();
        start();
        grantUsb(device);
        assertEquals(app().getString(R.string.msg_connect_device), ShadowToast.getTextOfLatestToast());

        View control = connectOnControl();
        // SET_LINE_CODING to the control interface: 57600 baud, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new int[] {0x21, 0x20, 0, 0}, meter().lastControl);
        // Line-coding bytes are little-endian: 0x00, 0xE1, 0x00, 0x00 is 0x0000E100 = 57600 baud,
        // then stop-bit code 0, parity 0 and 8 data bits.
        assertArrayEquals(new byte[] {0, (byte) 0xE1, 0, 0, 0, 0, 8}, meter().lastControlData);
        assertEquals(FlowViewApp.USB_STATE_OPENED, app().getUsbState());

        // A second press of the same button disconnects, so both labels return to their idle
        // texts.
        click(control, R.id.onoffButton);
        assertEquals("OFF", text(control, R.id.onoffText));
        assertEquals(app().getString(R.string.connect_button), text(control, R.id.onoffButton));
    }

    @Test
    public void connectWithoutDeviceOrWithoutSerialInterfaceIsRefused() {
        start();
        View control = controlView();
        // With nothing plugged in, pressing connect only shows a toast; the dialog case comes
        // later.
        click(control, R.id.onoffButton);
        assertEquals(app().getString(R.string.msg_usb_does_not_exist), ShadowToast.getTextOfLatestToast());

        // a device with no CDC data interface: no driver, so the connect fails with a dialog
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        // With no endpoints and interface class 3, the device offers nothing serial to open.
        hid.setEndpoints(new android.hardware.usb.UsbEndpoint[0]);
        UsbDevice keyboard = usbDevice("/dev/bus/usb/001/009", hid);
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(keyboard, true);
        grantUsb(keyboard);
        click(control, R.id.onoffButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The expected text is built from the same string resource with argument 2, so the whole
        // message is compared.
        assertEquals(app().getString(R.string.error_usb_connect, 2), shadowOf(dialog).getMessage().toString());
        assertEquals("OFF", text(control, R.id.onoffText));
    }

    @Test
    public void flowRunSendsRjThenQAndSavesTheCsv() throws Exception {
        View control = connectUsb();
        click(control, R.id.startButton);
        assertTrue(measuring());
        // The readings are fed only after Rj is seen, so no data arrives before the command.
        waitFor("Rj sent", () -> sent().equals("Rj"));
        // Each line is time in ms, a tag and a value; 250 shows as 0.250 mL, so the value is read
        // as thousandths of a mL.
        feed("D,1000,V,100", "D,2000,V,250");
        waitFor("last volume", () -> text(control, R.id.lastValueText2).equals("0.250 mL"));
        assertEquals("0.250", app().getMeasureFlowData().getVolumeString());
        assertEquals("450.0 mL/h", text(control, R.id.lastValueText1));
        // the live graph: 0.25 mL at 2 s is 450 mL/h
        assertEquals(450f, ((GraphView) control.findViewById(R.id.graphView)).getMaxValue(), 0.01f);

        click(control, R.id.startButton);
        assertFalse(measuring());
        // Stopping sends q, so the full log must read Rj then q with nothing between.
        waitFor("q sent", () -> sent().endsWith("q"));
        assertEquals("Rjq", sent());

        File[] csv = new File(app().DATA_FOLDER_PATH).listFiles();
        // Exactly one file shows the stop saved the run once.
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath(), Charset.defaultCharset());
        // The header holds the mode, a timestamp and the settings from the test setup, with empty
        // trailing fields kept as commas.
        assertTrue(lines.get(0), lines.get(0).matches("Flow,\\d{4}/.+,.+,Inspector 1,1.0,SN0001,Location 1,Vendor 1,Pump 1,,,"));
        // Data rows keep the raw fed numbers, not the scaled mL values.
        assertEquals("1000,100", lines.get(1));
        assertEquals("2000,250", lines.get(2));
    }

    @Test
    public void occlusionRunSendsZnStopsItselfAfter120UnderPressureSamplesInAutoAndSendsQoOnce() throws Exception {
        View control = connectUsb();
        ((android.widget.Spinner) control.findViewById(R.id.flowOccluSpinner)).setSelection(1);
        idle();
        assertEquals("Occlusion", app().getMeasureFlowData().getMode());
        click(control, R.id.autoToggleButton);
        assertTrue(app().getMeasureFlowData().isAuto());
        click(control, R.id.startButton);
        waitFor("zn sent", () -> sent().equals("zn"));

        String[] lines = new String[120];
        // 119 readings at 270 count as under pressure; the 120th is 280, so the run must still be
        // going once all 120 are read.
        for (int i = 0; i < 119; i++) {
            lines[i] = "D," + (i + 1) * 100 + ",P,270,x,300";
        }
        lines[119] = "D,12000,P,280,x,300"; // not under pressure: the count starts again
        feed(lines);
        waitFor("all read", () -> app().getMeasureFlowData().getDataList().size() == 120);
        assertTrue(measuring());
        // 125 low samples in one read: the run stops at the 120th and the rest of the read is dropped
        lines = new String[125];
        for (int i = 0; i < 125; i++) {
            lines[i] = "D," + (12100 + i * 100) + ",P,270,x,300";
        }
        feed(lines);
        waitFor("stopped by itself", () -> !measuring());
        // Waiting for four characters and then comparing the whole string shows q and o each went
        // out once, after zn.
        waitFor("q o sent", () -> sent().length() == 4);
        assertEquals("znqo", sent());
        // 120 rows from the first read plus 120 kept from the second gives 240; the 5 extra
        // samples are not stored.
        assertEquals(240, app().getMeasureFlowData().getDataList().size());
        File[] csv = new File(app().DATA_FOLDER_PATH).listFiles();
        List<String> saved = Files.readAllLines(csv[0].toPath(), Charset.defaultCharset());
        assertTrue(saved.get(0).startsWith("Occlusion,"));
        // Occlusion rows keep the time, the P value and the last field.
        assertEquals("100,270,300", saved.get(1));
    }

    @Test
    public void detachDuringARunStopsItClosesTheLinkAndShowsOff() throws Exception {
        View control = connectUsb();
        // The one plugged device is taken from the manager so the detach broadcast names that same
        // device.
        UsbDevice device = (UsbDevice) ((UsbManager) app().getSystemService(Context.USB_SERVICE))
                .getDeviceList().values().iterator().next();
        click(control, R.id.startButton);
        feed("D,1000,V,100");
        waitFor("data", () -> app().getMeasureFlowData().getDataList().size() == 1);

        detach(device);
        assertFalse(measuring());
        assertEquals(app().getString(R.string.msg_disconnect_device), ShadowToast.getTextOfLatestToast());
        assertEquals(FlowViewApp.USB_STATE_NONE, app().getUsbState());
        assertEquals("OFF", text(control, R.id.onoffText));
        // The run's data is still saved on detach, as exactly one CSV file.
        assertEquals(1, new File(app().DATA_FOLDER_PATH).listFiles().length);
    }

    /**
     * Sends the system detach broadcast for the given device, then calls idle so its effects are
     * in place before the caller asserts.
     */
    private void detach(UsbDevice device) {
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        app().sendBroadcast(detached);
        idle();
    }

    @Test
    public void aGrantOrADetachAfterASwitchBetweenControlAndEvaluationReachesTheShownTab() {
        start();
        UsbDevice device = plugInUsb();
        // Control -> Evaluation: Evaluation asks for permission
        View eval = showTab(EvaluationFragment.TAB_NAME).getView();
        // The grant arrives while Evaluation is shown, so its status, not Control's, moves to
        // disconnected and its connect button turns on.
        grantUsb(device);
        assertEquals(status(R.string.usb_status_disconnected), text(eval, R.id.statusText));
        assertTrue(eval.findViewById(R.id.connectButton).isEnabled());
        detach(device);
        assertEquals(status(R.string.usb_status_no_usb), text(eval, R.id.statusText));
        assertFalse(eval.findViewById(R.id.connectButton).isEnabled());

        // Evaluation -> Control: Control asks for permission
        showTab(ControlFragment.TAB_NAME);
        // After switching back, the device is granted again so Control can connect; the detach
        // then returns Control to OFF.
        grantUsb(device);
        View control = connectOnControl();
        detach(device);
        assertEquals("OFF", text(control, R.id.onoffText));
    }
}

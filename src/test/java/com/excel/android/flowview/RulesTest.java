/*
 * Checks the rules the UI tests rely on at their lowest level. These are device-line parsing, flow
 * and volume strings, CSV read-back, preference saving, timer splitting, graph rows, the occlusion
 * sample limit and the CDC ACM port's refusals. Most build the object directly. The occlusion test
 * drives a USB run, and the port test opens a plugged-in device.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Spinner;

import com.dalsatro.usbserial.driver.CdcAcmSerialDriver;
import com.dalsatro.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void deviceLinesParseAsFlowOrOcclusionAndShortOrBadOnesAreDropped() {
        FlowData.LineData v = FlowData.LineData.createLineData("D,1500,V,250");
        assertEquals(FlowData.MODE_FLOW, v.mode);
        assertEquals(1500, v.time);
        assertEquals(250, v.value);
        FlowData.LineData p = FlowData.LineData.createLineData("D,100,P,270,x,300");
        assertEquals(FlowData.MODE_OCCLUSION, p.mode);
        assertEquals(270, p.value);
        assertEquals(300, p.max);
        // An empty max field still parses, with max 0.
        assertEquals(0, FlowData.LineData.createLineData("D,100,P,270,x,").max);
        for (String bad : new String[] {"", "D,100,V", "D,100,P,270", "D,abc,V,1", "D,100,v,1",
                "D,100,P,270,x,max", "D,100,Q,1"}) {
            assertNull(bad, FlowData.LineData.createLineData(bad));
        }
    }

    @Test
    public void flowAndVolumeStringsRoundAtTenPointOne() {
        // 1 mL in 36 s gives a flow of 100.0 with one decimal. 0.05 mL in 36 s gives 5.00 with two
        // decimals.
        FlowData.LineData fast = FlowData.LineData.createLineData("D,36000,V,1000");
        assertEquals("100.0", FlowData.LineData.getFlowString(fast));
        assertEquals("1.000", FlowData.LineData.getVolumeString(fast));
        assertEquals("5.00", FlowData.LineData.getFlowString(FlowData.LineData.createLineData("D,36000,V,50")));
        // Zero volume and a null line both show "-".
        assertEquals("-", FlowData.LineData.getFlowString(FlowData.LineData.createLineData("D,36000,V,0")));
        assertEquals("-", FlowData.LineData.getFlowString(null));
    }

    @Test
    public void savedCsvReadsBackAndABadHeaderIsRejected() {
        String header = "Flow,2026/12/01 10:00:00,2026/12/01 10:10:00,Ann,1.0,SN1,Lab,Acme,Pump,7,note,";
        FlowData flow = FlowData.createFlowData(csv("f.csv", header, "1000,100", "36000,1000"));
        assertTrue(flow.isFlowMode());
        // The header line is written back exactly as read, note field included.
        assertEquals(header, flow.makeHeaderString());
        assertEquals(2, flow.getDataList().size());
        assertEquals("100.0", flow.getFlowString());
        assertEquals("1.000", flow.getVolumeString());

        // A lower-case mode word and dates with dashes are also read.
        FlowData occlusion = FlowData.createFlowData(csv("o.csv",
                "occlusion,2026-12-02 10:00:00,2026-12-02 10:05:00,Bob,1.0,SN1,Lab,Acme,Pump,8,,", "100,2500,3000", "200,1800,3000"));
        assertFalse(occlusion.isFlowMode());
        // The pressure string comes from the larger pressure, 2500, shown as 25.00. The end time
        // lies 5 min after the start, as in the header.
        assertEquals("25.00", occlusion.getPressureString());
        assertEquals(occlusion.getStartTime() + 5 * 60 * 1000, occlusion.getEndTime());

        // An unknown mode word or a header with too few fields makes the file unreadable.
        assertNull(FlowData.createFlowData(csv("b.csv", "Pressure,2026/12/01 10:00:00,,,,,,,,,,", "1,2")));
        assertNull(FlowData.createFlowData(csv("s.csv", "Flow,2026/12/01 10:00:00", "1,2")));
    }

    @Test
    public void preferenceSavesAndReadsBackAndKeepsTheOldFileWhenSavingFails() throws Exception {
        XmlPreference pref = preferenceFile();
        assertEquals("57600", pref.getValue(FlowViewApp.XML_KEY_BAUDRATE));
        assertEquals(Arrays.asList("Inspector 1"), pref.getStringArray(FlowViewApp.XML_KEY_INSPECTORS));
        pref.getStringArray(FlowViewApp.XML_KEY_INSPECTORS).add("A<&>'\"B");
        pref.setValue(FlowViewApp.XML_KEY_PARITY, "2");
        assertTrue(pref.savePreference());

        XmlPreference again = preferenceFile();
        assertEquals(Arrays.asList("Inspector 1", "A<&>'\"B"), again.getStringArray(FlowViewApp.XML_KEY_INSPECTORS));
        assertEquals("2", again.getValue(FlowViewApp.XML_KEY_PARITY));
        // The device-number list read back is still the default ["1"].
        assertEquals(Arrays.asList("1"), again.getStringArray(FlowViewApp.XML_KEY_DEVICE_NOS));

        File file = new File(app().PREF_FILE_PATH);
        byte[] saved = Files.readAllBytes(file.toPath());
        // A null entry makes the next save fail.
        again.getStringArray(FlowViewApp.XML_KEY_VENDORS).add(null);
        assertFalse(again.savePreference());
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
        assertFalse(new File(app().PREF_BACKUP_FILE_PATH).exists());
    }

    @Test
    public void timerTimeSplitsIntoHoursMinutesSeconds() {
        RecordTimer timer = new RecordTimer();
        timer.setTimerTime(1, 30, 5);
        assertArrayEquals(new int[] {1, 30, 5}, timer.getTimerTime());
        // 1 h 30 min 5 s is 3600000 + 1800000 + 5000 = 5405000 ms.
        assertEquals(5405000, timer.getTimerTimeMs());
        timer.setTimerIsOn(true);
        assertEquals("01:30:05", timer.getTimerTimeString());
        // With the timer off, the string is all zeros while the stored time is kept.
        timer.setTimerIsOn(false);
        assertEquals("00:00:00", timer.getTimerTimeString());
    }

    @Test
    public void flowGraphRowsFilterSpikesAndFillGaps() {
        FlowData data = FlowData.createFlowData();
        data.setMode(FlowData.MODE_FLOW);
        for (String line : new String[] {"D,1000,V,1000", "D,2000,V,150", "D,6000,V,3000"}) {
            data.addData(FlowData.LineData.createLineData(line));
        }
        GraphView graph = new GraphView(app(), null);
        graph.initGraph(data);
        List<?> rows = (List<?>) field(graph, "mRowList");
        int[] times = new int[rows.size()];
        float[] volumes = new float[rows.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = ((GraphView.Row) rows.get(i)).time;
            volumes[i] = ((GraphView.Row) rows.get(i)).label1;
        }
        // 150 after 1000 is a spike and keeps 1.0 mL; 2 s to 6 s is filled at 3, 4 and 5 s
        assertArrayEquals(new int[] {1000, 2000, 3000, 4000, 5000, 6000}, times);
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 3}, volumes, 0f);
        assertEquals(3600f, graph.getMaxValue(), 0f);
    }

    @Test
    public void manualOcclusionRunStopsAfter4320UnderPressureSamples() {
        View control = connectUsb();
        ((Spinner) control.findViewById(R.id.flowOccluSpinner)).setSelection(1);
        idle();
        click(control, R.id.startButton);
        String[] lines = new String[4319];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "D," + (i + 1) * 100 + ",P,270,x,300";
        }
        feed(lines);
        waitFor("all read", () -> app().getMeasureFlowData().getDataList().size() == 4319);
        assertTrue(measuring());
        feed("D,432000,P,270,x,300");
        waitFor("stopped by itself", () -> !measuring());
    }

    @Test
    public void cdcAcmPortRefusesWhatItCannotDoAndReadsNothingOnTimeout() throws Exception {
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        UsbDevice device = plugInUsb();
        UsbDeviceConnection connection = manager.openDevice(device);
        UsbSerialPort port = new CdcAcmSerialDriver(device).getPorts().get(0);
        assertThrows(IOException.class, () -> port.read(new byte[8], 10));
        port.open(connection);
        assertThrows(IOException.class, () -> port.setParameters(9600, 8, 5, 0));
        assertEquals(0, port.read(new byte[8], 10));
        port.close();

        // A device with only a CDC data interface holding a single bulk IN endpoint cannot be
        // opened as a port.
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbDevice inOnly = usbDevice("/dev/bus/usb/001/003", data);
        assertThrows(IOException.class, () -> new CdcAcmSerialDriver(inOnly).getPorts().get(0).open(connection));
    }
}

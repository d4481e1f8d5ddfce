/*
 * Checks the Evaluation tab's console during a USB run started from Control. Typed text and the
 * pause button's label are sent to the device, and the raw and masked logs fill from the fed
 * lines. Clear empties both logs and the port's raw log, and the connect button closes the port.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** The Evaluation console over USB. */
public class EvaluationJobTest extends AppTestBase {

    @Test
    public void consoleSendsShowsTheLogsAndFollowsTheUsbState() {
        View control = connectUsb();
        click(control, R.id.startButton);
        waitFor("Rj sent", () -> sent().equals("Rj"));
        View eval = showTab(EvaluationFragment.TAB_NAME).getView();
        // The console shows the port state the Control tab opened.
        assertEquals(status(R.string.usb_status_opened), text(eval, R.id.statusText));

        // Pressing Send with an empty field sends nothing, so only "abc" follows "Rj".
        click(eval, R.id.sendButton);
        ((EditText) eval.findViewById(R.id.sendEdit)).setText("abc");
        click(eval, R.id.sendButton);
        // The pause button shows "g". Pressing it sends that letter and the label turns to "G".
        // Pressing again sends "G", giving "RjabcgG" in all.
        assertEquals("g", text(eval, R.id.pauseButton));
        click(eval, R.id.pauseButton);
        assertEquals("G", text(eval, R.id.pauseButton));
        click(eval, R.id.pauseButton);
        waitFor("abc g G sent", () -> sent().equals("RjabcgG"));

        feed("D,1000,V,100");
        // The raw log keeps the line as it came, with its CR LF ending.
        waitFor("raw log", () -> text(eval, R.id.rawText).equals("D,1000,V,100\r\n"));
        // the masked log is written by the measurement, which may hear the line after the console
        feed("D,2000,V,200");
        // The masked log keeps only the time and value of each line, here "1000,100".
        waitFor("masked log", () -> text(eval, R.id.maskedText).startsWith("1000,100\r\n"));

        // Clear asks for confirmation first. After OK, the port's own raw log is also emptied, not
        // only the two text views.
        click(eval, R.id.clearButton);
        ok();
        assertEquals("", text(eval, R.id.rawText));
        assertEquals("", text(eval, R.id.maskedText));
        assertEquals("", usbComm().getRawLogText());

        // On an open port the connect button disconnects, and its label returns to the connect
        // text.
        click(eval, R.id.connectButton);
        assertEquals(status(R.string.usb_status_disconnected), text(eval, R.id.statusText));
        assertEquals(app().getString(R.string.connect_button), text(eval, R.id.connectButton));
    }
}

/*
 * Robolectric tests of the Bluetooth link: client mode picks a bonded device, server mode listens
 * for a remote, a switched-off adapter is turned on, and the Evaluation tab has a server button.
 * Two shadows replace the adapter and the device. Static flags make enable() or socket creation
 * fail, and the tests raise those flags between user taps. Because the flags are static, they are
 * shared across tests: noServerSocket and noSocket are cleared after each test, and off is
 * restored in a finally block. Spinner position 1 leads to the server flow and position 2 to the
 * client flow.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth link on Control and Evaluation. */
@Config(shadows = {BluetoothJobTest.OffBluetoothAdapter.class, BluetoothJobTest.NoSocketDevice.class})
public class BluetoothJobTest extends AppTestBase {

    /**
     * Bluetooth switched off: enable() is refused until the user turns it on. With noServerSocket
     * no server socket can be opened.
     */
    @Implements(BluetoothAdapter.class)
    public static class OffBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Static because Robolectric creates its own shadow instances; tests flip these flags
         * directly.
         */
        static boolean off;
        static boolean noServerSocket;

        @Implementation
        @Override
        protected boolean enable() {
            // With off set, enable fails, so the app has to ask the user to turn Bluetooth on.
            return !off && super.enable();
        }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            if (noServerSocket) {
                throw new IOException("no server socket");
            }
            return super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /** With noSocket no client socket can be made for the peer. */
    @Implements(BluetoothDevice.class)
    public static class NoSocketDevice extends ShadowBluetoothDevice {
        static boolean noSocket;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (noSocket) {
                throw new IOException("no socket");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    // Resets the socket flags even when a test fails midway; off is handled by its own finally
    // block.
    @After
    public void socketsCanBeMadeAgain() {
        OffBluetoothAdapter.noServerSocket = false;
        NoSocketDevice.noSocket = false;
    }

    private BluetoothDevice peer() {
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Meter");
        // The bonded set is what the device dialog lists, so this peer becomes its first row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(peer));
        return peer;
    }

    private View controlWithCommType(int position) {
        start();
        View control = controlView();
        ((Spinner) control.findViewById(R.id.commTypeSpinner)).setSelection(position);
        idle();
        return control;
    }

    private static String onOff(View control) {
        return ((TextView) control.findViewById(R.id.onoffText)).getText().toString();
    }

    private void pickFirstBondedDevice() {
        ListView list = dialogOf(BluetoothDeviceDialog.class).findViewById(R.id.deviceListView);
        // Makes the ListView build its rows, so that getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        assertEquals("Meter", ((TextView) list.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
    }

    @Test
    public void clientPicksABondedDeviceAndConnects() {
        peer();
        View control = controlWithCommType(2);
        // no socket can be made: the connect fails and says so
        NoSocketDevice.noSocket = true;
        click(control, R.id.onoffButton);
        pickFirstBondedDevice();
        String failed = app().getString(R.string.msg_fail_connect_bluetooth);
        // The failure arrives asynchronously, so time is advanced until the toast appears.
        waitFor("failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OFF", onOff(control));
        NoSocketDevice.noSocket = false;

        click(control, R.id.onoffButton);
        pickFirstBondedDevice();
        waitFor("ON", () -> "ON".equals(onOff(control)));
        // The latest dialog is the connecting progress dialog, and it is already dismissed once
        // the link is up.
        assertEquals(app().getString(R.string.progress_connecting_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A third tap on the same button disconnects at once.
        click(control, R.id.onoffButton);
        assertEquals("OFF", onOff(control));
    }

    private BluetoothServerSocket listening() {
        // Reaches the server socket through the listening thread's private fields; the thread must
        // already have opened it.
        return (BluetoothServerSocket) field(field(app().getBluetoothCommunicater(), "mAcceptThread"), "serverSocket");
    }

    @Test
    public void serverListensCancelStopsItAndARemoteConnects() throws Exception {
        View control = controlWithCommType(1);
        // no server socket yet: the listening thread retries until Cancel
        OffBluetoothAdapter.noServerSocket = true;
        click(control, R.id.onoffButton);
        // Server mode first asks Android to make the device discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.progress_listening_device), shadowOf(progress).getMessage().toString());
        // Captured before Cancel, because Cancel sets the field to null.
        Thread listen = (Thread) field(app().getBluetoothCommunicater(), "mAcceptThread");
        // Cancel is the positive button of the listening progress dialog.
        ok();
        assertNull(field(app().getBluetoothCommunicater(), "mAcceptThread"));
        // Sockets work again, so a retry after Cancel would succeed; the join below checks that
        // none happens.
        OffBluetoothAdapter.noServerSocket = false;
        listen.join(2000);
        assertFalse("listening after Cancel", listen.isAlive());

        click(control, R.id.onoffButton);
        // A remote peer connects to the shadow server socket, which completes the accept.
        shadowOf(listening()).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        waitFor("ON", () -> "ON".equals(onOff(control)));
    }

    @Test
    public void bluetoothOffIsTurnedOnThenTheClientGoesOn() {
        peer();
        View control = controlWithCommType(2);
        // off holds only for this tap; finally restores it even if the click throws.
        OffBluetoothAdapter.off = true;
        try {
            click(control, R.id.onoffButton);
        } finally {
            OffBluetoothAdapter.off = false;
        }
        // The app asks Android to enable Bluetooth for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The user's OK runs the stored callback, which goes on to the device dialog.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        pickFirstBondedDevice();
        waitFor("ON", () -> "ON".equals(onOff(control)));
    }

    @Test
    public void evaluationServerButtonListensAndShowsTheLink() {
        start();
        View eval = showTab(EvaluationFragment.TAB_NAME).getView();
        click(eval, R.id.btServerButton);
        shadowOf(listening()).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        TextView status = eval.findViewById(R.id.statusText);
        // The status line wraps the connected text in the usb_status format.
        String connected = app().getString(R.string.usb_status, app().getString(R.string.bt_status_connected));
        waitFor("connected", () -> connected.contentEquals(status.getText()));
    }
}

package com.excel.android.flowview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android does (the manifest's FlowViewApp, then MainActivity) and plays the
 * user and the flow meter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
        RealAbsSpinner.class, FakeUsbDeviceConnection.class, RecordingPrintManager.class})
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected FlowViewApp app() {
        return (FlowViewApp) RuntimeEnvironment.getApplication();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Finishes the activity and starts a new one, as a user leaving and coming back does. */
    protected MainActivity restart() {
        controller.pause().stop();
        activity.finish();
        controller.destroy();
        return start();
    }

    /**
     * Runs AsyncTasks (FilesFragment's FileLoadTask) in place, so a test sees each step of a load
     * in a fixed order.
     */
    @Before
    public void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeLinks() {
        if (measuring()) {
            FlowViewApp.getMeasure().stopMeasure();
        }
        UsbCommunicater usb = usbComm();
        if (usb != null && usb.isOpened()) {
            usb.disconnect();
        }
        app().disconnectBluetooth();
    }

    /** A CSV as the app saves it, in DATA_FOLDER_PATH. */
    protected File csv(String name, String... lines) {
        File dir = new File(app().DATA_FOLDER_PATH);
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(Utils.getCharset()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (the main looper's clock too) until cond holds (at most 5 s). */
    protected static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(what, cond.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T showTab(String tag) {
        activity.changeTab(tag);
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog of the shown DialogFragment of this class. */
    protected Dialog dialogOf(Class<? extends DialogFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The Evaluation tab's status line for this USB state. */
    protected String status(int state) {
        return app().getString(R.string.usb_status, app().getString(state));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** OK on the latest AlertDialog. */
    protected static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected View click(Dialog dialog, int id) {
        return click(dialog.getWindow().getDecorView(), id);
    }

    protected View click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
        idle();
        return v;
    }

    // ---- USB: the flow meter as a CDC-ACM device ----

    protected static UsbDevice cdcAcmDevice() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return usbDevice("/dev/bus/usb/001/002", control, data);
    }

    protected static UsbDevice usbDevice(String name, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "meter",
                "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    /** Plugs in the meter before the app asks for it; the user allows access. */
    protected UsbDevice plugInUsb() {
        UsbDevice device = cdcAcmDevice();
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The user's "allow" on the permission request FlowViewApp.getConnectedUsbDevice made. */
    protected void grantUsb(UsbDevice device) {
        Intent grant = new Intent("com.excel.android.flowview.USB_PERMISSION");
        grant.putExtra(UsbManager.EXTRA_DEVICE, device);
        grant.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        app().sendBroadcast(grant);
        idle();
    }

    protected UsbCommunicater usbComm() {
        return (UsbCommunicater) field(app(), "mUsbComm");
    }

    /** The open USB connection's shadow, through which the test plays the meter. */
    protected FakeUsbDeviceConnection meter() {
        return Shadow.extract(field(usbComm(), "mConnection"));
    }

    /** A private field of the app's own objects, read as the running app holds it. */
    protected static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Plugs in the meter, starts the app, allows access and connects on the Control tab. */
    protected View connectUsb() {
        UsbDevice device = plugInUsb();
        start();
        grantUsb(device);
        return connectOnControl();
    }

    protected View controlView() {
        return activity.getSupportFragmentManager().findFragmentByTag(ControlFragment.TAB_NAME).getView();
    }

    /** The preference file as the app reads it. */
    protected XmlPreference preferenceFile() {
        XmlPreference pref = new XmlPreference(app());
        try {
            pref.parse(app().PREF_FILE_PATH);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return pref;
    }

    /** Connect on the Control tab, until it shows ON. */
    protected View connectOnControl() {
        View control = controlView();
        click(control, R.id.onoffButton);
        TextView onOff = control.findViewById(R.id.onoffText);
        waitFor("ON", () -> "ON".contentEquals(onOff.getText()));
        return control;
    }

    /** The meter sends these lines. */
    protected void feed(String... lines) {
        meter().toApp((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    protected boolean measuring() {
        return FlowViewApp.getMeasure().isMeasuring();
    }

    private final StringBuilder sent = new StringBuilder();

    /** Everything the app has written to the meter so far. */
    protected String sent() {
        try {
            InputStream in = meter().getOutgoingDataStream();
            while (in.available() > 0) {
                sent.append((char) in.read());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }
}

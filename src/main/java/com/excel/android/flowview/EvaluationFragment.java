/*
 * Hosts the evaluation tab, which drives a USB or Bluetooth serial link from the UI: it shows
 * connection state, sends "g"/"G" or typed text, and shows the raw and masked receive logs. USB
 * arrives asynchronously through FlowViewApp's callback, while the Bluetooth communicater is
 * fetched directly from the app; both report back through the shared CommunicaterListener methods,
 * which refresh the buttons and the log views. Bluetooth connects by a chain of steps: power on
 * through MainActivity, then either listen as server or choose a device as client, with a blocking
 * progress dialog until onConnected or onDisconnected arrives.
 */
package com.excel.android.flowview;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class EvaluationFragment extends Fragment implements FlowViewApp.GetUsbCommunicaterCallback,
        View.OnClickListener, RecordTimer.OnRecordTimerListener, MainActivity.BluetoothPowerOnCallback, BluetoothDeviceDialog.OnSelectBluetoothDeviceListener, AbstractCommunicater.CommunicaterListener {
    private static final String TAG = "FlowView";

    public static final String TAB_NAME = "EvaluationFragment";

    private Button mSendButton;
    private Button mConnectButton;
    private Button mPauseButton;
    private Button mClearButton;
    private Button mBtServerButton;
    private Button mBtClientButton;
    private Button mSaveLogButton;
    private EditText mEditText;
    private TextView mRawText;
    private TextView mMaskText;
    private TextView mStateText;

    private RecordTimer mTimer;
    private UsbCommunicater mComm;
    private BluetoothCommunicater mBtComm;

    /**
     * True before "g" has been sent and after "G"; starts true in onCreateView, so the first
     * pause-button press sends "g".
     */
    private boolean mIsPause;
    /**
     * Holds at most one progress dialog; showProgressDialog dismisses any earlier one before
     * replacing it, and hideProgressDialog clears it.
     */
    private AlertDialog mBtConnectProgressDialog;
    /**
     * Chosen by the button pressed, and read later by startConnectSpp, which may run only after
     * the asynchronous power-on callback.
     */
    private boolean mIsBtServer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_evalution, container, false);
        mSendButton = v.findViewById(R.id.sendButton);
        mConnectButton = v.findViewById(R.id.connectButton);
        mPauseButton = v.findViewById(R.id.pauseButton);
        mClearButton = v.findViewById(R.id.clearButton);
        mEditText = v.findViewById(R.id.sendEdit);
        mRawText = v.findViewById(R.id.rawText);
        mMaskText = v.findViewById(R.id.maskedText);
        mStateText = v.findViewById(R.id.statusText);
        mSaveLogButton = v.findViewById(R.id.saveAdbLogButton);

        mBtServerButton = v.findViewById(R.id.btServerButton);
        mBtClientButton = v.findViewById(R.id.btClientButton);

        mRawText.setMovementMethod(new ScrollingMovementMethod());
        mMaskText.setMovementMethod(new ScrollingMovementMethod());

        mSendButton.setOnClickListener(this);
        mConnectButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mClearButton.setOnClickListener(this);
        mSaveLogButton.setOnClickListener(this);

        mBtServerButton.setOnClickListener(this);
        mBtClientButton.setOnClickListener(this);

        // Bluetooth listener registration happens here, but it is removed only in onDetach, unlike
        // the USB and timer listeners, which go in onDestroyView.
        mIsPause = true;
        mBtComm = FlowViewApp.getInstance().getBluetoothCommunicater();
        mBtComm.putListener(this);

        // The save-log button, whose confirmation dialog ends the app, is hidden from the user.
        mSaveLogButton.setVisibility(View.GONE);
        updateViewState();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FlowViewApp app = FlowViewApp.getInstance();
        // Result comes back through onGetUsbCommunicater; the callback is released in
        // onDestroyView with removeUsbCallback.
        app.getUsbCommunicater(this);

        mTimer = app.getRecordTimer();
        mTimer.putListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DLog.d(TAG, "EvaluationFragment onDestroyView");
        if (mComm != null) {
            mComm.removeListener(this);
        }

        if (mTimer != null) {
            mTimer.removeListener(this);
        }

        FlowViewApp.getInstance().removeUsbCallback();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mComm != null) {
            mComm.removeListener(this);
        }

        if (mBtComm != null) {
            mBtComm.removeListener(this);
        }
    }

    /**
     * Derives every button's enabled state and label from the link state, with a connected
     * Bluetooth link taking priority over any USB state. Example: USB_STATE_OPENED gives the
     * opened status text, connect enabled labelled disconnect, pause and send enabled, and both
     * Bluetooth buttons disabled, because they are always the inverse of the connect button.
     */
    private void updateViewState() {
        FlowViewApp app = FlowViewApp.getInstance();
        int stringResId = R.string.usb_status_no_usb;
        boolean connectButtonEnable = false;
        boolean pauseButtonEnable = false;
        int connectButtonResId = R.string.connect_button;

        // With Bluetooth connected, connect stays disabled, which leaves the Bluetooth buttons
        // enabled so one of them can be pressed to disconnect through toggleBtState.
        if (mBtComm != null && mBtComm.isConnected()) {
            stringResId = R.string.bt_status_connected;
            connectButtonEnable = false;
            pauseButtonEnable = true;
            connectButtonResId = R.string.disconnect_button;
        } else {
            int status = app.getUsbState();
            DLog.d(TAG, "updateViewState usbState:" + status);
            switch (status) {
                case FlowViewApp.USB_STATE_INVALID:
                    stringResId = R.string.usb_status_invalid_device;
                    connectButtonEnable = false;
                    pauseButtonEnable = false;
                    break;
                case FlowViewApp.USB_STATE_DISCONNECTED:
                    stringResId = R.string.usb_status_disconnected;
                    connectButtonEnable = true;
                    pauseButtonEnable = false;
                    break;
                case FlowViewApp.USB_STATE_CONNECTED:
                    stringResId = R.string.usb_status_connected;
                    connectButtonEnable = true;
                    pauseButtonEnable = true;
                    break;
                case FlowViewApp.USB_STATE_OPENED:
                    stringResId = R.string.usb_status_opened;
                    connectButtonEnable = true;
                    pauseButtonEnable = true;
                    break;
                default:
            }
            // Connected and opened show "disconnect". With no device the defaults stay: no-USB
            // text and both buttons disabled.
            connectButtonResId = (status != FlowViewApp.USB_STATE_INVALID && status != FlowViewApp.USB_STATE_NONE
                    && status != FlowViewApp.USB_STATE_DISCONNECTED) ?
                    R.string.disconnect_button : R.string.connect_button;

        }

        int pauseButtonResId = mIsPause ? R.string.pause_g_button : R.string.start_G_button;
        if (mIsPause) {
            mPauseButton.setText(pauseButtonResId);
        } else {
            mPauseButton.setText(pauseButtonResId);
        }

        // The same usb_status template frames the Bluetooth status too.
        mStateText.setText(String.format(getString(R.string.usb_status), getString(stringResId)));

        // Connect button
        mConnectButton.setEnabled(connectButtonEnable);
        mConnectButton.setText(connectButtonResId);

        mBtServerButton.setEnabled(!connectButtonEnable);
        mBtClientButton.setEnabled(!connectButtonEnable);

        // Pause button
        mPauseButton.setEnabled(pauseButtonEnable);
        // g and send button
        mSendButton.setEnabled(pauseButtonEnable);
    }

    @Override
    public void onGetUsbCommunicater(UsbCommunicater comm) {
        if (isDetached()) {
            return;
        }

        mComm = comm;
        comm.putListener(this);
        updateViewState();
        updateLog();
    }

    @Override
    public void onDisconnectUsbDevice() {
        // Cleared before the detach check so that a later click never sends through a released USB
        // link.
        mComm = null;
        if (isDetached()) {
            return;
        }

        hideProgressDialog();
        updateViewState();
    }

    @Override
    public void onClick(View view) {
        if (view == mConnectButton) {
            // connect button
            ((MainActivity) getActivity()).toggleConnectState(mComm);
            updateViewState();
        } else if (view == mPauseButton) {
            String cmd;
            // pause/start G button
            if (mIsPause) {
                cmd = "g";
            } else {
                cmd = "G";
            }
            // send cmd
            if (mBtComm != null && mBtComm.isOpened()) {
                mBtComm.requestSendString(cmd);
            }
            if (mComm != null && mComm.isOpened()) {
                mComm.requestSendString(cmd);
            }

            // Flipped even when no link is opened and nothing was sent.
            mIsPause = !mIsPause;
            updateViewState();
        } else if (view == mSendButton) {
            // send button
            String cmd = mEditText.getText().toString();
            // send cmd
            if (!TextUtils.isEmpty(cmd)) {
                if (mBtComm != null && mBtComm.isOpened()) {
                    mBtComm.requestSendString(cmd);
                }
                if (mComm != null && mComm.isOpened()) {
                    mComm.requestSendString(cmd);
                }
            }
        } else if (view == mClearButton) {
            // clear button
            showConfirmClearDialog();
        } else if (view == mSaveLogButton) {
            // create crash
            showConfirmCrashDialog();
        } else if (view == mBtServerButton) {
            mIsBtServer = true;
            toggleBtState();
        } else if (view == mBtClientButton) {
            mIsBtServer = false;
            toggleBtState();
        }
    }

    // === Bluetooth ===
    private void toggleBtState() {
        if (mBtComm.isBluetoothOn()) {
            // If bluetooth was opened
            if (mBtComm.isConnected()) {
                // If bluetooth was connected
                mBtComm.disconnect();
                Toast.makeText(getActivity().getApplicationContext(), R.string.msg_disconnect_bluetooth,
                        Toast.LENGTH_LONG).show();
                updateViewState();
            } else {
                // Try to start connect SPP
                startConnectSpp();
            }
        } else {
            // Try to turn on bluetooth power.
            turnOnBluetooth();
        }
    }

    private void turnOnBluetooth() {
        ((MainActivity) getActivity()).turnOnBluetoothPower(this);
    }

    private void startSppClient() {
        // The chosen device comes back through onSelectBluetoothDevice.
        showBluetoothDeviceDialog(this);
    }

    public void showBluetoothDeviceDialog(BluetoothDeviceDialog.OnSelectBluetoothDeviceListener l) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        BluetoothDeviceDialog newFragment = new BluetoothDeviceDialog();
        newFragment.setOnSelectBluetoothDeviceListener(l);
        newFragment.show(getFragmentManager(), "BluetoothDeviceDialog");
    }

    /**
     * Server role must be set before connect; only when connect returns true does the activity
     * start listening and the listening dialog appear, which onConnected or onDisconnected later
     * hides.
     */
    private void startSppServer() {
        if (mBtComm != null) {
            Context context = getActivity();
            MainActivity mainActivity = (MainActivity) context;
            mBtComm.startAsServer();
            if (mBtComm.connect(context.getApplicationContext())) {
                mainActivity.startSppListening();
                showProgressDialog(true);
            }
        }
    }

    /**
     * Clears the stored logs as well as the views, so a later updateLog does not bring the old
     * text back.
     */
    private void clearText() {
        if (mComm != null) {
            mComm.clearLog();
        }

        if (mBtComm != null) {
            mBtComm.clearLog();
        }

        mRawText.setText("");
        mMaskText.setText("");
        scrollTextViewToBottom(mRawText);
        scrollTextViewToBottom(mMaskText);
    }

    private void showConfirmClearDialog() {
        // confirm clear log dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.msg_comfirm_clear_text))
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        clearText();
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Asks for confirmation before the positive button ends the app with an exception, after
     * logging that the user requested it.
     */
    private void showConfirmCrashDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.msg_comfirm_class_app))
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        DLog.d(TAG, "App will crash by user to output adb log.");
                        String str = null;
                        str.length();
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    @Override
    public void onReceive(String data) {
        if (isDetached()) {
            return;
        }
        updateLog();
    }

    @Override
    public void onConnected(AbstractCommunicater comm) {
        if (isDetached()) {
            return;
        }
        hideProgressDialog();
        updateViewState();
    }

    @Override
    public void onDisconnected() {
        if (isDetached()) {
            return;
        }
        hideProgressDialog();
        updateViewState();
    }

    /**
     * USB is preferred: Bluetooth logs appear only when the USB link is absent or not opened.
     */
    private void updateLog() {
        if (mComm != null && mComm.isOpened()) {
            mRawText.setText(mComm.getRawLogText());
            mMaskText.setText(mComm.getMaskedLogText());
            scrollTextViewToBottom(mRawText);
            scrollTextViewToBottom(mMaskText);
        } else if (mBtComm != null && mBtComm.isOpened()) {
            mRawText.setText(mBtComm.getRawLogText());
            mMaskText.setText(mBtComm.getMaskedLogText());
            scrollTextViewToBottom(mRawText);
            scrollTextViewToBottom(mMaskText);
        }
    }

    /**
     * Offset is the bottom of the last line minus the view height. Example: 600 px of text in a
     * 400 px view scrolls to 200; text shorter than the view gives a negative offset and no
     * scroll. getLayout() is null before layout, and the catch then leaves the view as it is.
     */
    private void scrollTextViewToBottom(TextView textView) {
        try {
            int offset = textView.getLayout().getLineTop(textView.getLineCount()) - textView.getHeight();

            if (offset > 0) {
                textView.scrollTo(0, offset);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTimerStart() {
    }

    @Override
    public void onTimerTick() {

    }

    @Override
    public void onTimerDrop() {
    }

    @Override
    public void onTimerFinish() {
        if (isDetached()) {
            return;
        }
        if (mComm != null) {
            mRawText.setText(mComm.getRawLogText());
            mMaskText.setText(mComm.getMaskedLogText());
        }
    }

    private void startConnectSpp() {
        // Rechecked because this is also reached through the power-on callback.
        if (mBtComm.isBluetoothOn()) {
            if (mIsBtServer) {
                startSppServer();
            } else {
                startSppClient();
            }
        }
        // Runs whether or not a connection attempt started, so the buttons reflect the state after
        // the attempt.
        updateViewState();
    }

    @Override
    public void onTurnOnBluetooth() {
        startConnectSpp();

    }

    @Override
    public void onSelectBluetoothDevice(BluetoothDevice device) {
        // Client role and target device are set before connect; the connecting dialog is shown
        // only if connect returns true.
        mBtComm.startAsClient(device);
        if (mBtComm.connect(getActivity().getApplicationContext())) {
            showProgressDialog(false);
        }
    }

    private void showProgressDialog(boolean isListeningDevice) {
        if (mBtConnectProgressDialog != null) {
            try {
                mBtConnectProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                isListeningDevice ? R.string.progress_listening_device : R.string.progress_connecting_device);
        builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (mBtComm != null) {
                    mBtComm.disconnect();
                }
            }
        });
        // Not cancelable, so back or outside taps cannot close it; only its Cancel button can, and
        // that disconnects Bluetooth.
        builder.setCancelable(false);
        mBtConnectProgressDialog = builder.show();
    }

    private void hideProgressDialog() {
        if (mBtConnectProgressDialog != null) {
            try {
                mBtConnectProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // Reset even when dismiss threw, so the next showProgressDialog starts fresh.
        mBtConnectProgressDialog = null;
    }
}

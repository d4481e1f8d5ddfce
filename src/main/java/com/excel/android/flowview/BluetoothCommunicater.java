/*
 * Bluetooth RFCOMM link to a remote device, acting either as client or as server. startAsClient or
 * startAsServer first tears down any link and picks the mode. connect() then starts a
 * ConnectThread or an AcceptThread, and whichever gets a socket calls onConnected. onConnected
 * opens the streams, posts onConnected to listeners and a toast, and starts the inherited read
 * loop. A failed read calls onConnectionLost and a failed connect calls onConnectionFailed; both
 * run disconnect(), which cancels the threads, closes streams and socket and stops the loop, then
 * post onDisconnected. Writes happen directly on the calling thread, and starting or cancelling
 * the two threads locks the object itself.
 */
package com.excel.android.flowview;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothCommunicater extends AbstractCommunicater {

    private static final String TAG = "BluetoothCommunicater";

    // Name for the SDP record when creating server socket
    private static final String SERVER_NAME = "FlowViewSerialComm";

    // UUID of the RFCOMM service
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Encoding for both directions; each received chunk is decoded on its own.
     */
    private static final String CHAR_SET ="UTF-8";
    
    private Context mContext;

    private BluetoothAdapter mBtAdapter;

    private BluetoothDevice mDevice;

    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private BluetoothSocket mSocket;
    
    /**
     * Chosen by startAsClient or startAsServer and read by connect() to decide which thread to
     * start.
     */
    private boolean mIsServer;

    private ConnectThread mConnectThread;
    private AcceptThread mAcceptThread;
    
    /**
     * Read by AcceptThread's loop, which ends once it is STATE_CONNECTED; disconnect() does not
     * reset it, but connect() sets it again before a thread starts.
     */
    private int mBtServerState;
    
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    public BluetoothCommunicater(Context context){
    	super();
    	mContext = context;
    	mBtServerState = STATE_NONE;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Ends any current link before storing the device; connect() must be called afterwards to
     * actually connect.
     */
    public void startAsClient(BluetoothDevice device){
    	disconnect();
    	mDevice = device;
    	mIsServer = false;
    }
    
    /**
     * Same teardown as startAsClient; with no device set, connect() will listen for an incoming
     * link instead.
     */
    public void startAsServer(){
    	disconnect();
    	mDevice = null;
    	mIsServer = true;
    }

    /**
     * Does more than check: it calls enable() on the adapter and returns that result, or false
     * when there is no Bluetooth adapter.
     */
    public boolean isBluetoothOn(){
        if (mBtAdapter!=null){
            return mBtAdapter.enable();
        }
        return false;
    }

    @Override
    public boolean isConnected(){
        return (mSocket!=null && mSocket.isConnected());    
    }

    @Override
    public boolean isOpened(){
        // Open and connected are the same here, so the read loop in listening() continues only
        // while the socket reports connected.
        return isConnected();    
    }

	@Override
	public void sendStartFlowCommand() {
		// Sent as two separate writes, in this order.
		sendString("R");
		sendString("j");
	}

	@Override
	public void sendStartOcclusionCommand() {
		// Also two writes, in this order.
		sendString("z");
		sendString("n");
	}

	@Override
	public void sendStopCommand() {
		sendString("q");
	}

    /**
     * Returns false only in client mode with no device; otherwise true, even when a live thread
     * means nothing new is started. Whether the link succeeds is reported to listeners later, not
     * by this result.
     */
    public boolean connect(Context context){
    	if (mIsServer){
    		synchronized (BluetoothCommunicater.this) {
    			// A thread still alive is kept, so repeated calls do not start a second listener.
    			if (mAcceptThread==null || !mAcceptThread.isAlive()){
	    			// Start the thread to listen on a BluetoothServerSocket
		            mAcceptThread = new AcceptThread();
		            // Set before start(), since the accept loop checks the state from its first
		            // pass.
		            mBtServerState = STATE_LISTEN;
		            mAcceptThread.start();
    			}
            }
    	} else {
    		if (mDevice==null){
    			return false;
    		}
    		synchronized (BluetoothCommunicater.this) {
    			if (mConnectThread==null || !mConnectThread.isAlive()){
                    mConnectThread = new ConnectThread(mDevice);
                    // The client path records STATE_LISTEN too; ConnectThread does not read the
                    // state.
                    mBtServerState = STATE_LISTEN;
                    mConnectThread.start();
    			}
            }
    	}

        return true;
    }
    
    /**
     * Called by startAsClient, startAsServer and both failure paths; threads are cancelled under
     * the object lock, then streams and socket are closed outside it.
     */
    @Override
    public void disconnect(){
    	synchronized (BluetoothCommunicater.this) {
	        if (mConnectThread != null) {
	        	mConnectThread.cancel();
	        	mConnectThread = null;
	        }

	        if (mAcceptThread != null) {
	        	mAcceptThread.cancel();
	        	mAcceptThread = null;
	        }
        }
    	
    	// Close errors are logged and the field is cleared anyway, so a later sendString or
    	// receiveString sees no stream.
    	if (mOutputStream!=null){
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        if (mInputStream!=null){
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
        if (mSocket!=null){
            // Closed also when the link has already dropped, so the RFCOMM channel is released.
            try {
                mSocket.close();
            } catch (IOException e) {
            }
            mSocket = null;
        }
        // Drops a queued read so the loop in listening() does not run again after the link is
        // gone.
        mTransportHandler.removeMessages(TransportHandler.MSG_READ);
    }
    @Override
    public void requestSendString(String data) {
        // Writes at once on the caller's thread instead of queuing on the transport handler as the
        // base class does.
        sendString(data);
    }

    @Override
    protected void sendString(String data) {
        // Read once: a lost connection may null the field on the transport thread meanwhile.
        OutputStream outputStream = mOutputStream;
        if (outputStream == null){
            return;
        }
        byte[] bytes = null;
        try {
            bytes = data.getBytes(Charset.forName(CHAR_SET));

            outputStream.write(bytes);
            outputStream.flush();
            DLog.d(TAG, "send :"+data);
        } catch (IOException e) {
            // Write errors are only logged; the link is not marked lost here, which happens on a
            // failed read.
            DLog.e(TAG, "Exception during write", e);
        }
    }

    @Override
    protected String receiveString() {
        // With no stream this returns null at once, and listening() then reschedules based only on
        // isOpened().
        if (mInputStream==null){
            return null;
        }
        String data = null;
        int len = 0;
    	try {
            // Blocks the transport thread until bytes arrive; one read returns at most 1024 bytes,
            // or -1 at end of stream, which yields null.
            len = mInputStream.read(mReadBuffer);
            DLog.d(TAG, "BT mInputStream.read len:"+len);
            if (len > 0) {
                // Example: a read of 5 bytes copies buffer[0..4] and decodes just those, ignoring
                // stale bytes left from earlier reads.
                byte[] strBytes = Arrays.copyOf(mReadBuffer, len);
                data = new String(strBytes,CHAR_SET);
            }
    	} catch (IOException e) {
    		DLog.e(TAG, "disconnected", e);
    		// Runs disconnect() on this thread, so isOpened() turns false and listening() does not
    		// queue another read.
    		onConnectionLost();
    	}
        return data;
    }

    /**
     * Called from the accept or connect thread. If stream creation fails, the connection has
     * failed: listeners are told so instead of being told they are connected.
     */
    private void onConnected(BluetoothSocket socket, BluetoothDevice bluetoothDevice){
        DLog.d(TAG, "onConnected");

        mSocket = socket;
        mDevice = bluetoothDevice;

        try {
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            DLog.e(TAG, "temp sockets not created", e);
            if (mInputStream!=null){
                try {
                    mInputStream.close();
                } catch (IOException e1) {
                }
            }
            mInputStream = null;
            mOutputStream = null;
            onConnectionFailed();
            return;
        }
        // Listeners are told only after both streams exist; each callback is posted to the main
        // handler.
        synchronized (mListeners) {
            for (final CommunicaterListener item:mListeners) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        item.onConnected(BluetoothCommunicater.this);
                    }
                });
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.msg_connected_bluetooth, Toast.LENGTH_SHORT).show();
            }
        });

        // Starts the read loop on the transport thread; removing first avoids a duplicate queued
        // read.
        mTransportHandler.removeMessages(TransportHandler.MSG_READ);
        mTransportHandler.sendEmptyMessage(TransportHandler.MSG_READ);
    }
    /**
     * Used when a read fails on an open link; differs from onConnectionFailed only in the toast
     * text.
     */
    private void onConnectionLost(){
        disconnect();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.msg_disconnect_bluetooth, Toast.LENGTH_LONG).show();
            }
        });
        synchronized (mListeners) {
            for (final CommunicaterListener item:mListeners) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        item.onDisconnected();
                    }
                });
            }
        }
    }
    /**
     * Used when the socket, the connect step or the streams fail; listeners get onDisconnected, as
     * for a lost link.
     */
    private void onConnectionFailed(){
        disconnect();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.msg_fail_connect_bluetooth, Toast.LENGTH_LONG).show();
            }
        });
        synchronized (mListeners) {
            for (final CommunicaterListener item:mListeners) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        item.onDisconnected();
                    }
                });
            }
        }
    }
    /**
     * If the server socket could not be created, the loop retries every 500 ms. The loop ends once
     * the state is connected, once cancel() has been called, or when accept() throws, which happens
     * after cancel() closes the server socket.
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private volatile BluetoothServerSocket serverSocket;
        /**
         * Volatile because cancel() runs on another thread while run() checks it each pass.
         */
        private volatile boolean isCanceled;

        /**
         * Opens the server socket right away; on failure it stays null and run() retries.
         */
        public AcceptThread() {
            // Create a new listening server socket
            try {
                serverSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(SERVER_NAME, MY_UUID);
            } catch (IOException e) {
            	DLog.e(TAG, "listenUsingRfcommWithServiceRecord() failed", e);
            }
        }

        public void run() {
        	DLog.d(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            BluetoothSocket socket = null;

            // Listen to the server socket if we're not connected and not cancelled
            while (mBtServerState != STATE_CONNECTED && !isCanceled) {
            	if (serverSocket==null){
           			try {
     	        		// Waits 500 ms between attempts so a failing adapter is not retried in a
     	        		// tight loop.
     	        		Thread.sleep(500);
     	        	} catch (InterruptedException e) {
     	        	}
           			try {
                         serverSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(SERVER_NAME, MY_UUID);
                     } catch (IOException e) {
                    	 DLog.e(TAG, "listenUsingRfcommWithServiceRecord() failed", e);
                     }
           			continue;
            	}
                try {
                    // Blocks until a client connects or the server socket is closed; closing makes
                    // accept() throw and the loop break.
                    socket = serverSocket.accept();
                    DLog.d(TAG, "accept() done");
                } catch (IOException e) {
                    DLog.e(TAG, "accept() failed", e);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // Holds the same lock as connect() and disconnect() while deciding what to do
                    // with the new socket.
                    synchronized (BluetoothCommunicater.this) {
                        switch (mBtServerState) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            // Situation normal. Start receiving on the socket.
                            onConnected(socket, socket.getRemoteDevice());
                            // Setting STATE_CONNECTED ends the while loop after this pass, so only
                            // one client is accepted.
                            mBtServerState = STATE_CONNECTED;
                            break;
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            // Either not ready or already connected. Terminate new socket.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                DLog.e(TAG, "Could not close unwanted socket", e);
                            }
                            break;
                        }
                    }
                }
            }
            // A server socket that a retry opened after cancel() is closed here.
            if (isCanceled) {
                cancel();
            }
            DLog.d(TAG, "END mAcceptThread");
        }

        public void cancel() {
        	DLog.d(TAG, "cancel " + this);
            isCanceled = true;
            try {
            	if (serverSocket!=null){
            		serverSocket.close();
            	}
            } catch (IOException e) {
            	DLog.e(TAG, "close() of server failed", e);
            }
        }
    }


    private class ConnectThread extends Thread {
        /**
         * Final and created in the constructor, so cancel() can close it from another thread while
         * connect() blocks.
         */
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            setName("BT ConnectThread");
            BluetoothSocket tmp = null;

            // 指定のUUIDで接続先デバイスとの通信を行うソケットを取得する
            try {
                // Built from the mDevice field; connect() passes that same device, so the
                // parameter matches it.
                tmp = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
            	DLog.e(TAG, "createRfcommSocketToServiceRecord failed", e);
            }
            socket = tmp;
        }

        public void run() {
        	DLog.d(TAG, "BEGIN mConnectThread");

            // 接続前にデバイス検索をキャンセル
            mBtAdapter.cancelDiscovery();

            // Without a socket (creating it failed) the connection has failed.
            if (socket == null) {
                onConnectionFailed();
                return;
            }

            // ソケット接続する
            try {
            	// Blocks until connected or failed; cancel() closing the socket makes it throw.
            	socket.connect();
            } catch (IOException e) {
                // onConnectionFailed runs disconnect(), which through mConnectThread.cancel()
                // already closes this socket; the close below repeats that.
                onConnectionFailed();
                // socket を閉じる
                try {
                    socket.close();
                } catch (IOException e2) {
                	DLog.e(TAG, "unable to close() socket during connection failure", e2);
                }
                return;
            }

            // 接続後の通信を開始する
            onConnected(socket, mDevice);
            synchronized (BluetoothCommunicater.this) {
                // Cleared under the lock so disconnect() no longer cancels this finished thread;
                // the socket is closed through mSocket instead.
                mConnectThread = null;
            }
        }

        /**
         * Closing the socket interrupts a blocked connect() in run().
         */
        public void cancel() {
            try {
            	if (socket != null) {
            		socket.close();
            	}
            } catch (IOException e) {
            	DLog.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

}

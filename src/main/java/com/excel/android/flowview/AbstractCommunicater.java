/*
 * Base for a device link that runs its own looper thread: the constructor starts it, and run()
 * creates the TransportHandler that serializes reads and writes there. Subclasses supply
 * sendString and receiveString. listening() calls receiveString, logs the text and splits it at
 * the last newline. It posts the complete part to each listener through mMainHandler, then queues
 * another read while isOpened() holds. Writes from requestSendString go through the same handler,
 * one message at a time.
 */
package com.excel.android.flowview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;

public abstract class AbstractCommunicater extends Thread{
    public static class CommunicaterException extends Throwable{
        public static final int ERROR_NO_DEVICE = 1;
        private int errCode;
        public CommunicaterException(int code, String msg){
            errCode = code;
        }
        public int getErrCode(){
            return errCode;
        }
    }

    private static final String TAG="FlowView";
    private static final int MAX_LOG_LENGTH = 5000;
    /**
     * Partial line carried over to the next read; it is used only in listening() on the transport
     * thread.
     */
    private String mRestString="";

    protected byte[] mReadBuffer = new byte[1024];

    public interface CommunicaterListener{
        void onConnected(AbstractCommunicater c);
        void onReceive(String line);
        void onDisconnected();
    }
    /**
     * A set, so a listener added twice is kept once; adds, removes and deliveries all lock the
     * set.
     */
    protected HashSet<CommunicaterListener> mListeners=new HashSet<>();
    protected TransportHandler mTransportHandler;
    /**
     * Made in the field initializer, so it posts to the looper of the thread that constructs the
     * object.
     */
    protected Handler mMainHandler = new Handler();
    protected StringBuffer mRawDataLog = new StringBuffer();
    protected StringBuffer mMaskedDataLog = new StringBuffer();

    public AbstractCommunicater(){
        super();
        // The thread starts before any subclass constructor body runs; mTransportHandler stays
        // null until run() builds it.
        start();
    }
    public void putListener(CommunicaterListener listener){
        synchronized (mListeners){
            mListeners.add(listener);
        }
    }
    public void removeListener(CommunicaterListener listener){
        synchronized (mListeners){
            mListeners.remove(listener);
        }
    }

    public abstract void sendStartFlowCommand();
    public abstract void sendStartOcclusionCommand();
    public abstract void sendStopCommand();

    public abstract boolean isConnected();
    public abstract boolean isOpened();
    public abstract void disconnect();
    protected abstract void sendString(String data);
    protected abstract String receiveString();

    @Override
    public void run () {
        Looper.prepare();
        mTransportHandler = new TransportHandler();
        Looper.loop();
    }

    public void requestSendString(String data){
        // Data sent before run() has built the handler is dropped, not queued.
        if (mTransportHandler!=null) {
            mTransportHandler.sendMessage(mTransportHandler.obtainMessage(TransportHandler.MSG_WRITE, data));
        }
    }

    protected class TransportHandler extends Handler {
        protected static final int MSG_READ = 1;
        protected static final int MSG_WRITE = 2;
        protected static final int MSG_STOP = 3;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_READ: {
                    listening();
                    break;
                }
                case MSG_WRITE: {
                    String data = (String)msg.obj;
                    sendString(data);
                    break;
                }
                // Clears queued reads and writes; a read already in progress keeps running.
                case MSG_STOP: {
                    // Stop
                    removeMessages(MSG_READ);
                    removeMessages(MSG_WRITE);
                    break;
                }
                default:
                    break;
        	}
        }
    };
    
    protected void listening(){
        String data = receiveString();
        if (data!=null){
            mRawDataLog.append(data);
            // Clearing empties both logs, including the chunk just appended.
            if (mRawDataLog.length() > MAX_LOG_LENGTH){
                clearLog();
            }
            // Everything up to the last newline goes to listeners as one string, and the tail after
            // it is kept. Example: rest "" plus "a\nb\nc" delivers "a\nb" and keeps "c".
            String str = mRestString+data;

            int lastIndex = str.lastIndexOf("\n");
            if (lastIndex>=0){
                final String lineStrings = str.substring(0,lastIndex);
                mRestString = str.substring(lastIndex + 1);
                synchronized (mListeners) {
                    for (final CommunicaterListener item:mListeners){
                        // One post per listener, so onReceive runs on the mMainHandler thread, not
                        // on this one.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                item.onReceive(lineStrings);
                            }
                        });
                    }
                }
            }else{
                mRestString = str;
            }
        }

        // Removing before sending keeps reads from piling up; the loop ends once isOpened() is
        // false, such as after disconnect().
        mTransportHandler.removeMessages(TransportHandler.MSG_READ);
        if (isOpened()) {
            mTransportHandler.sendEmptyMessage(TransportHandler.MSG_READ);
        }
    }

    public void putMaskedDataLog(String data){
        mMaskedDataLog.append(data);
    }
    public String getRawLogText(){
        return mRawDataLog.toString();
    }

    public String getMaskedLogText(){
        return mMaskedDataLog.toString();
    }

    public void clearLog(){
        mRawDataLog.setLength(0);
        mMaskedDataLog.setLength(0);
    }
}

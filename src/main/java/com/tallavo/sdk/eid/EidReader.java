/*
 * Keeps one reader per process, whose main-looper Handler is handed to the card-reading SDK. The
 * Handler turns READ_START, READ_SUCCESS and READ_FAILED messages into calls on whichever listener
 * is set when each message is handled. Messages with another what, or arriving while no listener
 * is set, are dropped. volatile makes a listener set on another thread visible to the main thread.
 */
package com.tallavo.sdk.eid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eidlink.idocr.sdk.EidLinkSE;

/**
 * Receives the card-reading SDK's reports and hands them to the current listener on the main thread.
 */
public class EidReader {
    private static EidReader instance;
    private Context context;
    private volatile EidListener listener;

    // works before init(): the card-reading SDK is given it first
    private final Handler nfcReader = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Reading the field once means a setListener(null) from another thread, between the
            // check and the call, cannot cause a NullPointerException.
            EidListener l = listener;
            if (l == null) {
                return;
            }
            switch (msg.what) {
                case EidLinkSE.READ_START:
                    l.onReadBegin();
                    break;
                case EidLinkSE.READ_SUCCESS:
                    l.onReadSuccess((String) msg.obj);
                    break;
                case EidLinkSE.READ_FAILED:
                    l.onReadFailed(msg.arg1);
                    break;
            }
        }
    };

    private EidReader() {}

    /**
     * synchronized so that first calls from two threads cannot create two instances.
     */
    public static synchronized EidReader getInstance() {
        if (instance == null) {
            instance = new EidReader();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Handler getNfcReader() {
        return nfcReader;
    }

    public EidListener getListener() {
        return listener;
    }

    public void setListener(EidListener listener) {
        this.listener = listener;
    }

    public interface EidListener {
        void onReadBegin();

        void onReadFailed(int errorCode);

        void onReadSuccess(String reqID);
    }
}

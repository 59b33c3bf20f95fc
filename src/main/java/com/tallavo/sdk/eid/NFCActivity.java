/*
 * Base activity that ties NFC reader mode to the activity lifecycle and passes EidReader read
 * events to three abstract callbacks. The listener is registered in onCreate and again in
 * onResume, because a read through EIDHelper replaces it and then clears it. EIDHelper.init must
 * run first, since onResume and onPause use its EidLinkSE instance.
 */
package com.tallavo.sdk.eid;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

public abstract class NFCActivity extends Activity {
    private NfcAdapter nfcAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNfc();
        EidReader.getInstance().setListener(mOnEIDEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener only while it is still this activity's own, so a listener set by
        // anything else stays.
        if (EidReader.getInstance().getListener() == mOnEIDEventListener) {
            EidReader.getInstance().setListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EidReader.getInstance().setListener(mOnEIDEventListener);

        // A missing adapter or disabled NFC is reported through onReadCardFail; reader mode is
        // enabled only when NFC is on, and exceptions are printed and swallowed.
        try {
            CryptoUtil.log("nfcAdapter onResume");
            if (nfcAdapter != null) {
                if (!nfcAdapter.isEnabled()) {
                    onReadCardFail("Please enable NFC in the system settings");
                }else{
                    EIDHelper.getInstance().getEidInstance().enableReaderMode(nfcAdapter,this);
                }
            }else {
                onReadCardFail("The device does not support NFC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disabled only when an adapter exists, the same condition under which onResume could have
        // enabled it.
        if (nfcAdapter != null) {
            CryptoUtil.log("nfcAdapter onPause");
            EIDHelper.getInstance().getEidInstance().disableReaderMode();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            return;
        }
    }

    private void initNfc() {
        CryptoUtil.log("initNfc");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }


    private final EidReader.EidListener mOnEIDEventListener = new EidReader.EidListener() {
        @Override
        public void onReadBegin() {
            onReadCardStart();
        }

        @Override
        public void onReadFailed(int errorCode) {
            onReadCardFail("error num " + errorCode);
        }

        @Override
        public void onReadSuccess(String reqID) {
            onReadCardSuccess(reqID);
        }
    };



    protected abstract void onReadCardStart();

    protected abstract void onReadCardFail(String msg);

    /**
     *
     * @param reqID request id to pass to EIDHelper#queryIDCardInfoByReqID
     */
    protected abstract void onReadCardSuccess(String reqID);
}

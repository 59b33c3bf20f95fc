/*
 * Shows each of NFCActivity's read callbacks as one line of text. On success the reqID is queried
 * on a new thread, because the query makes an HTTP request, which Android refuses on the main
 * thread. The name or the exception's message then goes back through runOnUiThread. EIDHelper is
 * set up before super.onCreate so it is ready when NFCActivity.onCreate runs.
 */
package com.tallavo.sdk.eid.example;

import android.os.Bundle;
import android.widget.TextView;

import com.tallavo.sdk.eid.EIDHelper;
import com.tallavo.sdk.eid.IDCardInfo;
import com.tallavo.sdk.eid.NFCActivity;

/** An app's Activity that reads ID cards with the phone's own NFC and shows the holder's name. */
public class ExampleActivity extends NFCActivity {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EIDHelper.getInstance().init(getApplicationContext());
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        show("Hold an ID card to the phone");
    }

    public String shown() {
        return text.getText().toString();
    }

    private void show(String msg) {
        text.setText(msg);
        System.out.println("ExampleActivity shows: " + msg);
    }

    @Override
    protected void onReadCardStart() {
        show("Reading the card...");
    }

    @Override
    protected void onReadCardFail(String msg) {
        show("Read failed: " + msg);
    }

    @Override
    protected void onReadCardSuccess(final String reqID) {
        show("Card read, asking the ID service...");
        new Thread(() -> {
            String result;
            try {
                IDCardInfo info = EIDHelper.getInstance().queryIDCardInfoByReqID(reqID, "<API_USER_ID>", "<API_SECRET_KEY>");
                result = "Name: " + info.name;
            } catch (Exception e) {
                result = "Query failed: " + e.getMessage();
            }
            // result is assigned in both try and catch, so it isn't effectively final, and the
            // lambda needs this copy.
            final String shown = result;
            runOnUiThread(() -> show(shown));
        }).start();
    }
}

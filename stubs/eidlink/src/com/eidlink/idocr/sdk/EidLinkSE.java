/*
 * Stand-in for the card-reading SDK (com.eidlink.idocr.sdk), which is served by no registry.
 * It reads the card with its own simple APDU exchange: SELECT of the application "EIDCARD", then
 * READ BINARY of one file that starts with its length (2 bytes, big-endian). It posts what the
 * card holds to the card-reading service and reports the reqID that the service answers.
 */
package com.eidlink.idocr.sdk;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class EidLinkSE {
    public static final int READ_START = 1;
    public static final int READ_SUCCESS = 2;
    public static final int READ_FAILED = 3;

    /** failure codes besides the card's own status words */
    public static final int CARD_NO_ANSWER = -1;
    public static final int SERVICE_REFUSED = -2;

    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, 'E', 'I', 'D', 'C', 'A', 'R', 'D'};
    private static final int CHUNK = 0xE0;

    private final Handler reader;
    private final String serviceUrl;
    private NfcAdapter adapter;
    private Activity activity;

    EidLinkSE(Handler reader, String serviceUrl) {
        this.reader = reader;
        this.serviceUrl = serviceUrl;
    }

    private interface Card {
        byte[] transceive(byte[] cmd) throws IOException;
    }

    private static class CardException extends Exception {
        final int code;

        CardException(int code) {
            this.code = code;
        }
    }

    /** Reads the card on a worker thread through callback.transceiveTypeB. */
    public void ReadCard(int type, final EidLinkReadCardCallBack callback) {
        new Thread(() -> read(callback::transceiveTypeB), "eid-read").start();
    }

    /** Turns reader mode on: a type B tag is read through IsoDep. */
    public void enableReaderMode(NfcAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
        adapter.enableReaderMode(activity, this::onTag,
                NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    public void disableReaderMode() {
        if (adapter != null) {
            adapter.disableReaderMode(activity);
            adapter = null;
            activity = null;
        }
    }

    private void onTag(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return;
        }
        try {
            isoDep.connect();
            read(isoDep::transceive);
        } catch (IOException e) {
            reader.obtainMessage(READ_FAILED, CARD_NO_ANSWER, 0).sendToTarget();
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void read(Card card) {
        reader.obtainMessage(READ_START).sendToTarget();
        try {
            byte[] data = readFile(card);
            String reqID = post(data);
            reader.obtainMessage(READ_SUCCESS, reqID).sendToTarget();
        } catch (CardException e) {
            reader.obtainMessage(READ_FAILED, e.code, 0).sendToTarget();
        }
    }

    private static byte[] readFile(Card card) throws CardException {
        command(card, SELECT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = -1;
        while (total < 0 || out.size() < total) {
            int offset = out.size();
            byte[] chunk = command(card, new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) CHUNK});
            if (chunk.length == 0) {
                throw new CardException(CARD_NO_ANSWER);
            }
            out.write(chunk, 0, chunk.length);
            if (total < 0 && out.size() >= 2) {
                byte[] head = out.toByteArray();
                total = 2 + ((head[0] & 0xff) << 8 | (head[1] & 0xff));
            }
        }
        byte[] file = out.toByteArray();
        byte[] data = new byte[file.length - 2];
        System.arraycopy(file, 2, data, 0, data.length);
        return data;
    }

    /** Sends one APDU; gives the answer's data when the card answers 90 00. */
    private static byte[] command(Card card, byte[] apdu) throws CardException {
        byte[] rsp;
        try {
            rsp = card.transceive(apdu);
        } catch (IOException e) {
            throw new CardException(CARD_NO_ANSWER);
        }
        if (rsp == null || rsp.length < 2) {
            throw new CardException(CARD_NO_ANSWER);
        }
        int sw = (rsp[rsp.length - 2] & 0xff) << 8 | (rsp[rsp.length - 1] & 0xff);
        if (sw != 0x9000) {
            throw new CardException(sw);
        }
        byte[] data = new byte[rsp.length - 2];
        System.arraycopy(rsp, 0, data, 0, data.length);
        return data;
    }

    /** Posts the card's data to the card-reading service; its answer is the reqID. */
    private String post(byte[] data) throws CardException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serviceUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CardException(SERVICE_REFUSED);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            throw new CardException(SERVICE_REFUSED);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

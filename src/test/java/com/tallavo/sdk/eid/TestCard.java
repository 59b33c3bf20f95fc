/*
 * Builds the card's one file as a 2-byte big-endian length followed by a JSON record with a
 * 1024-byte hex photo, then answers APDUs by their INS byte. A4 compares the data after the 5-byte
 * header with the AID. B0 returns up to Le bytes from the P1-P2 offset, followed by 90 00. Any
 * other INS gets 6D 00.
 */
package com.tallavo.sdk.eid;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An ID card for the tests: answers SELECT "EIDCARD" and READ BINARY of its one file. */
public class TestCard implements EIDHelper.OnExchangeTypeBListener {
    private static final byte[] AID = "EIDCARD".getBytes(StandardCharsets.US_ASCII);
    private final byte[] file;
    /** answered to SELECT instead of 90 00, when not 0 */
    public int selectStatus;
    /** commands answered before the card goes silent (null), when not negative */
    public int answersLeft = -1;

    public TestCard(String name, String idnum) {
        StringBuilder photo = new StringBuilder();
        for (int i = 0; i < 1024; i++) {
            photo.append(String.format("%02x", i & 0xff));
        }
        byte[] json = ("{\"idType\":\"ID\",\"name\":\"" + name + "\",\"sex\":\"F\",\"idnum\":\"" + idnum
                + "\",\"image\":\"" + photo + "\"}").getBytes(StandardCharsets.UTF_8);
        file = new byte[json.length + 2];
        // For example, a 2200-byte record gives the header 08 98.
        file[0] = (byte) (json.length >> 8);
        file[1] = (byte) json.length;
        System.arraycopy(json, 0, file, 2, json.length);
    }

    @Override
    public byte[] onGetTypeBAPDU(byte[] cmd) {
        // The default -1 only grows more negative, so it never reaches 0 and the card never goes
        // silent.
        if (answersLeft == 0) {
            return null;
        }
        answersLeft--;
        if (cmd[1] == (byte) 0xA4) {
            boolean ours = Arrays.equals(Arrays.copyOfRange(cmd, 5, cmd.length), AID);
            return sw(selectStatus != 0 ? selectStatus : ours ? 0x9000 : 0x6A82);
        }
        if (cmd[1] == (byte) 0xB0) {
            int offset = (cmd[2] & 0xff) << 8 | (cmd[3] & 0xff);
            if (offset >= file.length) {
                return sw(0x6B00);
            }
            // An Le of 0 returns no data here, and the last chunk is cut off at the end of the
            // file.
            byte[] data = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (cmd[4] & 0xff)));
            byte[] rsp = Arrays.copyOf(data, data.length + 2);
            rsp[data.length] = (byte) 0x90;
            return rsp;
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}

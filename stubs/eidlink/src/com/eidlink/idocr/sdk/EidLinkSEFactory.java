/*
 * Stand-in for the card-reading SDK's factory (com.eidlink.idocr.sdk), which is served by no
 * registry. Only the member the SDK calls.
 */
package com.eidlink.idocr.sdk;

import android.content.Context;
import android.os.Handler;

public class EidLinkSEFactory {
    /**
     * @param reader receives READ_START, READ_SUCCESS (obj: reqID) and READ_FAILED (arg1: code)
     * @param host   host of the card-reading service
     * @param port   its port
     */
    public static EidLinkSE getEidLinkSEForNfc(Handler reader, Context context, String cid, String host, int port, int type) {
        return new EidLinkSE(reader, "http://" + host + ":" + port + "/card");
    }
}

/*
 * Stand-in for the card-reading SDK's callback (com.eidlink.idocr.sdk), which is served by no
 * registry: the app passes APDUs to the card through it.
 */
package com.eidlink.idocr.sdk;

public interface EidLinkReadCardCallBack {
    byte[] transceiveTypeB(byte[] cmd);

    byte[] transceiveTypeA(byte[] cmd);
}

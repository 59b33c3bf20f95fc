/*
 * Keeps a device certificate from the backend and a session key the backend has accepted, each
 * stored as an encrypted file in the app's private files directory. authorize requests a
 * certificate, registers a fresh session key signed with the certificate's private key, then
 * writes the cert file and the key file. loadAuthCert reads both back, checks the certificate's
 * RSA signature, parses it again and renews the key once it is a day old. init must get a Context
 * first, because every file path is built from context.getFilesDir().
 */
package com.tallavo.sdk.eid;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

public class AuthManager {
    private static AuthManager instance;
    private Context context;
    private CertData certData;
    private String sessionKey;
    private final int version = 1;

    /**
     * Only input to getCipherKey, so changing it makes cert and key files written earlier
     * undecryptable, and loadAuthCert then returns false.
     */
    private final String seed = "<KEY_SEED>";
    private final String certFileName = "tallavo_cert";
    private final String keyFileName = "tallavo_key";

    private AuthManager() {}

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }


    /**
     * Returns true only when the cert file decrypts, has both fields and passes verifySignature,
     * and the key file holds a session key. The stored userId field holds doAuthorize's random
     * string, which parseCert needs as the key to decrypt the private key block. True is returned
     * even if the stale-key refresh fails.
     */
    public boolean loadAuthCert(String devId) {
        CertStore.CertRecord certRecord = loadCertFile();
        if (certRecord == null) {
            return false;
        }

        if (certRecord.certData == null || certRecord.userId == null) {
            return false;
        }

        byte[] certData = Base64.decode(certRecord.certData, Base64.DEFAULT);
        if (!verifySignature(certData)) {
            return false;
        }
        this.certData = parseCert(certRecord.userId, certData);

        CertStore.KeyRecord keyRecord = loadKeyFile();
        if (keyRecord == null || keyRecord.sessionKey == null) {
            return false;
        }
        sessionKey = keyRecord.sessionKey;
        refreshKeyIfStale(keyRecord, this.certData);
        return true;
    }

    /**
     * Renews once the key is at least 86,400,000 ms old; a key saved 25 hours ago has aged
     * 90,000,000 ms and is exchanged again. Only a successful exchange rewrites the key file with
     * a new timestamp, so a failed attempt is retried on the next load.
     */
    private void refreshKeyIfStale(CertStore.KeyRecord keyRecord, CertData certData) {
        long timeout = TimeUnit.DAYS.toMillis(1);
        long aged = System.currentTimeMillis() - keyRecord.timestamp;
        if (aged >= timeout) {
            String k = exchangeKey(certData);
            if (k != null) {
                sessionKey = k;
                saveKeyFile(sessionKey);
            }
        }
    }

    /**
     * The first 454 bytes hold the identity fields and public key, in the layout parseCert reads,
     * and are the signed content. The last 256 bytes are checked as a SHA256withRSA signature with
     * the embedded key. Input of 256 bytes or fewer is rejected, and any exception gives false.
     */
    private boolean verifySignature(byte[] certData) {
        if (certData.length <= 256) {
            return false;
        }

        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi2WVrcOMRCSoSiM5wDPtdk4SvzvQLwT+lQKztEQYNHB/kaNLFwCfHaqui3kA67DtqU5DzIGvwrPON6/QmNA/+8abXh1ahKAtqCf13qRbsQPlktpA+YOzYKqwt3G7D/rKuHZNM4ZxCoedCHzyIneAMtAsM14j66PsFxw1Vl31NLvV1FKxuN+M4CCbKRFu/hnsax4/WqNAquRyd2oGavPJ50v5G2WDTzbQ+KU5chIenoZNDfO6+m5x79WBcV/nPN2a6YgUy5JCUrNdC6lkx9D5rem11yYiXxqme48YxyRyyqaDR5fk9MQU1rnr7mJpPnkVfHI2E49avhjImD8ELGD3FwIDAQAB";
        RSAPublicKey key = CryptoUtil.parsePublicKey(Base64.decode(publicKey, Base64.DEFAULT));

        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(certData, 0, 454);
            return signature.verify(certData, certData.length - 256, 256);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int authorize(String userId, String devId, String verifyCode) {
        return doAuthorize(userId, devId, verifyCode);
    }

    /**
     * The request is encrypted with the embedded key, then the certificate is fetched and parsed
     * and a session key is exchanged, and only then is anything saved. The cert file is written
     * before the key file, so a failed key write leaves the new cert file beside the old key file.
     */
    private int doAuthorize(String userId, String devId, String verifyCode) {
        String pub = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi2WVrcOMRCSoSiM5wDPtdk4SvzvQLwT+lQKztEQYNHB/kaNLFwCfHaqui3kA67DtqU5DzIGvwrPON6/QmNA/+8abXh1ahKAtqCf13qRbsQPlktpA+YOzYKqwt3G7D/rKuHZNM4ZxCoedCHzyIneAMtAsM14j66PsFxw1Vl31NLvV1FKxuN+M4CCbKRFu/hnsax4/WqNAquRyd2oGavPJ50v5G2WDTzbQ+KU5chIenoZNDfO6+m5x79WBcV/nPN2a6YgUy5JCUrNdC6lkx9D5rem11yYiXxqme48YxyRyyqaDR5fk9MQU1rnr7mJpPnkVfHI2E49avhjImD8ELGD3FwIDAQAB";
        RSAPublicKey pubKey = CryptoUtil.parsePublicKey(Base64.decode(pub, Base64.DEFAULT));
        if (pubKey == null) {
            return CertStore.AuthResult.KEY_MISSING;
        }

        // Sent inside the encrypted request and then used by parseCert to decrypt the private key
        // block, so it is also kept in the cert file.
        String certRandom = CryptoUtil.randomString(24);

        String certData = requestCert(userId, devId, verifyCode, pubKey, certRandom);
        if (certData == null) {
            return CertStore.AuthResult.REQUEST_FAILED;
        }

        CertData cert = parseCert(certRandom, Base64.decode(certData, Base64.DEFAULT));
        sessionKey = exchangeKey(cert);
        if (sessionKey == null) {
            return CertStore.AuthResult.KEY_MISSING;
        }
        if (!saveCertFile(certRandom, certData)) {
            return CertStore.AuthResult.VERIFY_FAILED;
        }
        if (!saveKeyFile(sessionKey)) {
            return CertStore.AuthResult.VERIFY_FAILED;
        }
        return CertStore.AuthResult.SUCCESS;
    }

    /**
     * Fixed layout: bytes 0–31 user id, 32–159 device id (both trimmed), 160–453 the 294-byte
     * public key, then a little-endian length at 454–455, followed by that many bytes of encrypted
     * private key from offset 456. For example, 0x10 at 454 and 0x02 at 455 give 0x0210 = 528
     * bytes, read from offsets 456–983.
     */
    private CertData parseCert(String certRandom, byte[] certData) {
        CertData cd = new CertData();

        byte[] buf = certData;
        cd.userId = new String(buf, 0, 32).trim();
        cd.devId = new String(buf, 32, 128).trim();
        cd.certKeyData = new byte[294];
        System.arraycopy(buf, 160, cd.certKeyData, 0, 294);

        int len = (buf[455] & 0xff) << 8 | (buf[454] & 0xff);
        byte[] clen = new byte[len];
        System.arraycopy(buf, 456, clen, 0, clen.length);

        cd.sessionKeyData = CryptoUtil.decrypt(certRandom.getBytes(), clen);
        return cd;
    }


    /**
     * Returns the certificate as the response's base64 data string, or null if encryption, the
     * post or parsing fails or the status is not "0". The device id, verify code and random string
     * travel only inside the RSA-encrypted JSON, while the user id is sent in clear.
     */
    private String requestCert(String userId, String devId, String verifyCode, RSAPublicKey pubKey, String certRandom) {
        Gson gson = new Gson();
        Http.CertReq req = new Http.CertReq();
        Http.CertEncryptData certEncryptData = new Http.CertEncryptData();
        certEncryptData.devinfo = devId;
        certEncryptData.email = "";
        certEncryptData.openId = "";
        certEncryptData.verifyCode = verifyCode;
        certEncryptData.certRandom = certRandom;
        byte[] enData = CryptoUtil.rsaEncrypt(pubKey, gson.toJson(certEncryptData).getBytes());
        if (enData == null) {
            return null;
        }
        req.encryption = Base64.encodeToString(enData, Base64.DEFAULT);
        req.rootCertID = "00000001";
        req.userID = userId;

        String response = Http.httpPost(Http.CERT_REQUEST, gson.toJson(req).getBytes());
        if (response == null) {
            return null;
        }

        Http.BaseRsp rsp = gson.fromJson(response, Http.BaseRsp.class);
        if (rsp == null) {
            return null;
        }
        if (!rsp.status.equals("0")) {
            return null;
        }
        return rsp.data;
    }



    /**
     * Proposes a new 24-character key. The key followed by the user id is RSA-encrypted with the
     * certificate's public key, and that ciphertext is signed with the certificate's private key.
     * The key is returned only if the server answers status "0"; otherwise the result is null.
     */
    private String exchangeKey(CertData certData) {
        Gson gson = new Gson();
        Http.CommExchangeReq req = new Http.CommExchangeReq();
        String k = CryptoUtil.randomString(24);
        String keyPlain = k + certData.userId;
        byte[] keyEn = CryptoUtil.rsaEncrypt(CryptoUtil.parsePublicKey(certData.certKeyData), keyPlain.getBytes());
        byte[] sign = CryptoUtil.rsaSign(CryptoUtil.parsePrivateKey(certData.sessionKeyData), keyEn);

        req.keydata = Base64.encodeToString(keyEn, Base64.DEFAULT);
        req.sign = Base64.encodeToString(sign, Base64.DEFAULT);
        req.userID = certData.userId;

        try {
            String response = Http.httpPost(Http.COMM_KEY_EXCH, gson.toJson(req).getBytes());
            if (response == null) {
                return null;
            }
            Http.BaseRsp rsp = new Gson().fromJson(response, Http.BaseRsp.class);
            if (rsp == null) {
                return null;
            }
            if (rsp.status.equals("0")) {
                return k;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private boolean saveCertFile(String certRandom, String certData) {
        CertStore.CertRecord record = new CertStore.CertRecord();
        // Holds the random string, not a user id, because loadAuthCert passes this field to
        // parseCert as its decryption key.
        record.userId = certRandom;
        record.certData = certData;

        byte[] plain = record.toBytes();
        byte[] enc = CryptoUtil.encrypt(getCipherKey().getBytes(), plain);
        File certFile = new File(context.getFilesDir(), certFileName);
        if (!CryptoUtil.writeFile(certFile, enc)) {
            return false;
        }
        return true;
    }

    private boolean saveKeyFile(String k) {
        CertStore.KeyRecord record = new CertStore.KeyRecord();
        record.sessionKey = k;
        record.timestamp = System.currentTimeMillis();

        byte[] plain = record.toBytes();
        byte[] enc = CryptoUtil.encrypt(getCipherKey().getBytes(), plain);
        File keyFile = new File(context.getFilesDir(), keyFileName);
        if (!CryptoUtil.writeFile(keyFile, enc)) {
            return false;
        }
        return true;
    }

    private CertStore.CertRecord loadCertFile() {
        File certFile = new File(context.getFilesDir(), certFileName);
        byte[] certData = CryptoUtil.readFile(certFile);
        if (certData == null) {
            return null;
        }
        certData = CryptoUtil.decrypt(getCipherKey().getBytes(), certData);
        if (certData == null) {
            return null;
        }
        return CertStore.CertRecord.fromBytes(certData);
    }

    private CertStore.KeyRecord loadKeyFile() {
        File keyFile = new File(context.getFilesDir(), keyFileName);
        byte[] keyData = CryptoUtil.readFile(keyFile);
        if (keyData == null) {
            return null;
        }
        keyData = CryptoUtil.decrypt(getCipherKey().getBytes(), keyData);
        if (keyData == null) {
            return null;
        }
        return CertStore.KeyRecord.fromBytes(keyData);
    }

    /**
     * The first 24 characters of the digest of seed, so every save and load here shares one key.
     */
    private String getCipherKey() {
        return CryptoUtil.digest(seed.getBytes()).substring(0,24);
    }


    private class CertData {
        public String userId;
        public String devId;
        public byte[] certKeyData;
        public byte[] sessionKeyData;
    }
}

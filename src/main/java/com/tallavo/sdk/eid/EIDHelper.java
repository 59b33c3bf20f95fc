/*
 * Reads an identity card over NFC through the EidLink library and returns the details fetched from
 * the backend as an IDCardInfo. init prepares the photo decoder files, the NFC library and the
 * device id once. loadAuthCert and devAuthorization set the flag that readIDCardInfoByExternNFC
 * checks. A read installs a temporary EidReader listener, starts the card exchange and waits on a
 * semaphore for a request id or an error code. It then queries the backend with that id and
 * decodes the returned photo. init and the read both synchronize on the shared instance, so a
 * second read waits for the first.
 */
package com.tallavo.sdk.eid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.eidlink.idocr.sdk.EidLinkReadCardCallBack;
import com.eidlink.idocr.sdk.EidLinkSE;
import com.eidlink.idocr.sdk.EidLinkSEFactory;
import com.google.gson.Gson;
import com.renrazo.android.IDCReader.IDCReaderSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class EIDHelper {
    private static EIDHelper mInstance;
    private Context mContext;
    private boolean mIsInit;
    private final String mcid = "<EIDLINK_CID>";//分配的CID
    private final String host = "idocrap.eidlink.com";
    private final int port = 9989;
    private EidLinkSE mEid;
    /**
     * Directory where the decoder files are copied and where decodePic reads the decoded photo
     * zp.bmp.
     */
    private final String imgDecodeCertPath = "/sdcard/eidlinkTT";

    /**
     * Starts true, so reads are allowed until loadAuthCert reports failure; only loadAuthCert can
     * make it false.
     */
    private boolean isAuth = true;
    private DeviceInfo mDevInfo = new DeviceInfo();
    private String mDevID;

    private EIDHelper() {
    }

    public static synchronized EIDHelper getInstance() {
        if (mInstance == null) {
            mInstance = new EIDHelper();
        }
        return mInstance;
    }

    /**
     * Runs once; later calls return at once, even with another Context. The decoder files must
     * exist before IDCReaderSDK.init uses that directory, and the device id is read only after
     * mDevInfo.init.
     */
    public void init(final Context context) {
        synchronized (this) {
            if (mIsInit) {
                return;
            }
            this.mContext = context;
            writeImgDecoderCer();
            IDCReaderSDK.init(imgDecodeCertPath); //初始化二代证图片解密模块
            initEid();
            mDevInfo.init(mContext);
            EidReader.getInstance().init(mContext);
            AuthManager.getInstance().init(mContext);
            mDevID = mDevInfo.getDeviceId();
            mIsInit = true;
        }

    }

    public boolean loadAuthCert() {
        isAuth = AuthManager.getInstance().loadAuthCert(mDevID);
        return isAuth;
    }

    /**
     * Any nonzero code from AuthManager.authorize is thrown with that code in the message; on
     * success reads are allowed again.
     */
    public void devAuthorization(String userID, String verifyCode) throws EIDException {
        int result = AuthManager.getInstance().authorize(userID, mDevID, verifyCode);
        if (result != 0){
            throw new EIDException("Authorization failed " + result);
        }
        isAuth = true;
    }

    public EidLinkSE getEidInstance(){
        return mEid;
    }

    private void writeImgDecoderCer() {
        File wltlibDirFile = new File(imgDecodeCertPath);
        if (!wltlibDirFile.exists()) {
            wltlibDirFile.mkdir();
        }
        writeRawFileToExtern(mContext, imgDecodeCertPath + "/base.dat", "base.dat");
        writeRawFileToExtern(mContext, imgDecodeCertPath + "/license.lic", "license.lic");
    }

    /**
     * Copies only when the target is absent, so an existing file is never refreshed; copy errors
     * are printed and init carries on.
     */
    private void writeRawFileToExtern(Context c, String saveToPath, String filename) {
        File saveToFile = new File(saveToPath);
        if (!saveToFile.exists()) {
            try {
                InputStream ins = c.getClass().getResourceAsStream("/res/raw/" + filename);//直接得到InputStream
                FileOutputStream fos = new FileOutputStream(saveToPath);
                byte[] buffer = new byte[1024];
                int byteCount=0;
                while((byteCount=ins.read(buffer))>0){//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.close();
                ins.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initEid() {
        try {
            //mcid 分配的组织id  host为服务地址  port 服务端口  type 授权类型
            mEid = EidLinkSEFactory.getEidLinkSEForNfc(EidReader.getInstance().getNfcReader(), mContext, mcid, host, port, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks for up to 60 seconds. Throws if the device is not authorized, on interrupt or
     * timeout, on a nonzero read error, or when the backend query fails.
     */
    public IDCardInfo readIDCardInfoByExternNFC(final OnExchangeTypeBListener exchangeTypeB) throws EIDException {
        synchronized (this) {
            if (!isAuth) {
                throw new EIDException("Device is not Authorization");
            }
            final ExSemaphore semaphore = new ExSemaphore(0);
            // Replaces any listener already set, such as an NFCActivity's, which is only restored
            // on that activity's next onResume.
            EidReader.getInstance().setListener(new EidReader.EidListener() {
                @Override
                public void onReadBegin() {
                    CryptoUtil.log("read card start");
                }

                @Override
                public void onReadFailed(int errorCode) {
                    CryptoUtil.log("read card failed");
                    semaphore.release(errorCode, null);
                }

                @Override
                public void onReadSuccess(String reqID) {
                    CryptoUtil.log("read card success: " + reqID);
                    semaphore.release(0, reqID);
                }
            });


            // Type B APDUs go through the caller's listener; Type A exchanges get an empty reply.
            mEid.ReadCard(1, new EidLinkReadCardCallBack() {
                @Override
                public byte[] transceiveTypeB(byte[] bytes) {
                    return exchangeTypeB.onGetTypeBAPDU(bytes);
                }

                @Override
                public byte[] transceiveTypeA(byte[] bytes) {
                    return new byte[0];
                }
            });

            boolean result = false;
            try {
                // Either callback releases the single permit, so false means neither came within
                // 60 seconds.
                result = semaphore.tryAcquire(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new EIDException("sys error", e);
            }

            // Cleared before the result checks, so the listener never outlives this read, even
            // when an exception follows.
            EidReader.getInstance().setListener(null);

            if (!result) {
                throw new EIDException("Read card by nfc failed, cause by timeout");
            }
            if (semaphore.getStatus() != 0) {
                throw new EIDException("Read card by nfc failed, cause by " + semaphore.getStatus());
            }

            IDCardInfo idCardInfo = queryIDCardInfoByReqID(semaphore.getReqID(), "<API_USER_ID>", "<API_SECRET_KEY>");
            if (idCardInfo == null) {
                throw new EIDException("get id card info from server failed");
            }
            return idCardInfo;
        }
    }

    /**
     * Carries the outcome with the permit. status and reqID are written before release(), and a
     * release happens-before a successful acquire, so the waiting thread sees both values.
     */
    private class ExSemaphore extends Semaphore {
        int status;
        String reqID;

        public ExSemaphore(int permits) {
            super(permits);
        }

        public int getStatus() {
            return status;
        }

        public String getReqID() {
            return reqID;
        }

        public void release(int status, String reqID) {
            this.status = status;
            this.reqID = reqID;
            release();
        }
    }

    /**
     * The verifyCode bytes are the symmetric key both for encrypting the request and for
     * decrypting the response data. Failures raise EIDException: network error, status other than
     * "0", undecryptable data, missing id number or an undecodable photo. Every Throwable is
     * rethrown through sneakyThrow, so these checked exceptions escape without a throws clause.
     */
    public IDCardInfo queryIDCardInfoByReqID(String reqID, String userID, String verifyCode) {
        try {
            Gson gson = new Gson();

            Http.IdCardInfoReq idCardInfoReq = new Http.IdCardInfoReq();
            Http.BaseReq baseReq = new Http.BaseReq();

            byte[] key = verifyCode.getBytes();

            idCardInfoReq.reqId = reqID;
            baseReq.userID = userID;
            baseReq.encryption = Base64.encodeToString(CryptoUtil.encrypt(key, gson.toJson(idCardInfoReq).getBytes()), Base64.DEFAULT);
            CryptoUtil.log("reqID " + reqID);
            String response = Http.httpPost(Http.ID_INFO_GET, gson.toJson(baseReq).getBytes());
            if (response == null) {
                CryptoUtil.log("httpPost failed");
                throw new EIDException("http post failed, please check network");
            }

            Http.BaseRsp baseRsp = gson.fromJson(response, Http.BaseRsp.class);
            if (baseRsp == null) {
                CryptoUtil.log("fromJson BaseRsp failed");
                throw new EIDException("response data invalid");
            }

            if (!baseRsp.status.equals("0")) {
                CryptoUtil.log("resp status not 0");
                throw new EIDException("request failed, error code " + baseRsp.status);
            }

            byte[] idCardData = CryptoUtil.decrypt(key, Base64.decode(baseRsp.data, Base64.DEFAULT));
            if (idCardData == null) {
                CryptoUtil.log("tdes decode failed");
                throw new EIDException("ID card info data invalid");
            }


            Http.OriginalIDCardInfo origin = gson.fromJson(new String(idCardData), Http.OriginalIDCardInfo.class);
            if (origin.idnum == null) {
                CryptoUtil.log("id num is null");
                throw new EIDException("ID card info data invalid, id num is empty");
            }

            // A null image means wltGetBMP did not return 1 or zp.bmp could not be read.
            IDCardInfo converted = idCardInfoConvert(origin);
            if (converted.image == null) {
                CryptoUtil.log("image decode failed");
                throw new EIDException("ID card info data invalid, image decode failed");
            }

            return converted;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private IDCardInfo idCardInfoConvert(Http.OriginalIDCardInfo origin) {
        IDCardInfo idCardInfo = new IDCardInfo();
        idCardInfo.idType = origin.idType;
        idCardInfo.classify = origin.classify;
        idCardInfo.name = origin.name;
        idCardInfo.sex = origin.sex;
        idCardInfo.nation = origin.nation;
        idCardInfo.birthDate = origin.birthDate;
        idCardInfo.address = origin.address;
        idCardInfo.idnum = origin.idnum;
        idCardInfo.signingOrganization = origin.signingOrganization;
        idCardInfo.beginTime = origin.beginTime;
        idCardInfo.endTime = origin.endTime;
        // hex-encoded WLT photo data to bitmap
        idCardInfo.image = decodePic(origin.image);

        return idCardInfo;
    }

    /**
     * Turns the hex text into bytes for IDCReaderSDK.wltGetBMP along with a fixed 12-byte flag
     * block. A return of 1 counts as success, and the bitmap is then loaded from zp.bmp; any other
     * result gives null.
     */
    public Bitmap decodePic(String wlt) {
        boolean ret;
        byte[] wbFlag = {0x05, 0x00, 0x01, 0x00, 0x5b, 0x03, 0x33, 0x01, 0x5a, (byte) 0xb3, 0x1e, 0x00};
        ret = (IDCReaderSDK.wltGetBMP(hexStringToByteArray(wlt), wbFlag) == 1);
        Bitmap bitmap = null;
        if (ret) {
            bitmap = BitmapFactory.decodeFile(imgDecodeCertPath + "/zp.bmp");
        }
        return bitmap;
    }

    /**
     * Pairs characters into bytes, high digit first: "1A2b" gives {0x1A, 0x2B}. An odd-length
     * string throws at its last unpaired character.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The byte array returned is passed to the EidLink library as the card's response.
     */
    public interface OnExchangeTypeBListener {
        /**
         * Called when an APDU has to be exchanged with the card over Type B.
         *
         * @param cmdData cmd data
         * @return resp data
         */
        byte[] onGetTypeBAPDU(byte[] cmdData);
    }
}

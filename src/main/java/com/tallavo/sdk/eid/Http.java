/*
 * Holds the JSON request and response shapes for the ID service backend, its endpoint URLs and a
 * blocking POST helper. Callers fill a request object, serialize it with Gson and pass the bytes
 * to httpPost with one of the endpoint constants. They then parse the text it returns into
 * BaseRsp, treating status "0" as success and data as the payload.
 */
package com.tallavo.sdk.eid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
    public static class PhotoCheckReq {
        public String name;
        public String idnum;
        public String image;
    }
    public static class IdCardInfoReq {
        public String reqId;
    }
    public static class PhotoCompareReq {
        public String image1;
        public String image2;
    }
    public static class CertEncryptData {
        public String devinfo;
        public String verifyCode;
        public String openId;
        public String email;
        public String certRandom;
    }
    public static class CommExchangeReq {
        public String keydata;
        public String userID;
        public String sign;
    }
    public static class CertReq {
        public String rootCertID;
        public String userID;
        public String encryption;
    }
    public static class BaseReq {
        public String userID;
        public String encryption;
    }
    public static class BaseRsp {
        public String status;
        public String message;
        public String data;
    }

    //后台地址
    public static final String BASE_URL = "https://api.idservice.example";
    /**
     * Each endpoint below is this prefix plus an action name, so changing BASE_URL moves all of
     * them.
     */
    public static final String BASE_APP = BASE_URL + "/service/api/IDinfo/";

    //查询地址
    public static final String TALLAVO_MORE_CHECK = BASE_APP + "moreCheck";
    public static final String TALLAVO_PHOTO_CHECK = BASE_APP + "portraitMatch";
    public static final String BAD_MESSAGE_CHECK = BASE_APP + "badInfoQuery";   //不良信息查询
    public static final String OCR_SIMPLE_CHECK = BASE_APP + "ocrSimple";       //简单OCR查询
    public static final String OCR_MORE_CHECK = BASE_APP + "ocrMultiple";
    public static final String FACECOMP_CHECK = BASE_APP + "photoCompare";      //照片对比查询

    public static final String ID_INFO_GET = BASE_APP + "idInfoGet";            //ID认证信息获取
    public static final String CERT_REQUEST = BASE_APP + "certRequest";         //证书申请
    public static final String COMM_KEY_EXCH = BASE_APP + "commKeyExch";        //通信密钥交换
    public static final String VERIFY_CODE_GET = BASE_APP + "verifyCodeGet";    //验证码获取

    /**
     * Sends paramJson as the body and returns the response text only for HTTP 200; any other
     * status or any exception gives null. It allows 10 seconds to connect and 30 seconds per read,
     * and the finally block always disconnects.
     */
    public static String httpPost(String httpPath,byte[] paramJson) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(httpPath);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);

            // 设置可以使用输出流
            conn.setDoOutput(true);
            // 设置可以使用输入流
            conn.setDoInput(true);

            OutputStream os = conn.getOutputStream();
            os.write(paramJson);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder strBuilder = new StringBuilder();
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines are trimmed and joined without separators, so line breaks in the
                    // response are lost.
                    strBuilder.append(line.trim());
                }
                os.close();
                br.close();
                return strBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Shape of the decrypted ID data; image carries the photo as a hex string, which
     * EIDHelper.decodePic converts.
     */
    public class OriginalIDCardInfo {
        public String idType;
        public String classify;
        public String name;
        public String sex;
        public String nation;
        public String birthDate;
        public String address;
        public String idnum;
        public String signingOrganization;
        public String beginTime;
        public String endTime;
        public String image;
    }
}

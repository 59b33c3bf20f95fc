/*
 * Holds the records the SDK keeps for device authorization and the codes an authorization ends
 * with. A record becomes UTF-8 JSON through one Gson instance that both record types share, and
 * parse turns the bytes back into a record. Bytes that are not JSON of the record's shape give
 * null instead of an exception.
 */
package com.tallavo.sdk.eid;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class CertStore {
    private static final Gson gson = new Gson();

    public static class AuthResult {
        public static final int SUCCESS = 0;
        public static final int KEY_MISSING = 1;
        public static final int REQUEST_FAILED = 2;
        public static final int VERIFY_FAILED = 3;
    }

    public static class CertRecord {
        public String userId;
        public String certData;

        public byte[] toBytes() {
            return gson.toJson(this).getBytes(StandardCharsets.UTF_8);
        }

        public static CertRecord fromBytes(byte[] bytes) {
            return parse(bytes, CertRecord.class);
        }
    }

    public static class KeyRecord {
        public String sessionKey;
        public long timestamp;

        public byte[] toBytes() {
            return gson.toJson(this).getBytes(StandardCharsets.UTF_8);
        }

        public static KeyRecord fromBytes(byte[] bytes) {
            return parse(bytes, KeyRecord.class);
        }
    }

    /**
     * Gson reports malformed input with unchecked exceptions, so catching RuntimeException turns
     * every parse failure into a null result.
     */
    private static <T> T parse(byte[] bytes, Class<T> type) {
        try {
            return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

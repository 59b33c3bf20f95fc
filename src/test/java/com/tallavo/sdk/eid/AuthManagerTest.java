/*
 * Checks that authorize puts the user's verify code into what it RSA-encrypts for the cert
 * request, running against the loopback IdService. instrumentedPackages makes Robolectric
 * instrument CryptoUtil, which a shadow of its static rsaEncrypt needs.
 */
package com.tallavo.sdk.eid;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.tallavo.sdk.eid.stubs.IdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.interfaces.RSAPublicKey;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthManagerTest.SeenRsa.class, instrumentedPackages = "com.tallavo.sdk.eid.CryptoUtil")
public class AuthManagerTest {
    /** Keeps what the cert request encrypts: the stand-in has no private key to read it. */
    @Implements(CryptoUtil.class)
    public static class SeenRsa {
        /**
         * Static because the shadowed method is static; it keeps only the last call's data.
         */
        static byte[] plain;

        @Implementation
        public static byte[] rsaEncrypt(RSAPublicKey key, byte[] data) {
            plain = data;
            // 256 bytes is the length of a cipher text under a 2048-bit RSA key.
            return new byte[256];
        }
    }

    @Test
    public void certRequestCarriesTheUsersVerifyCode() throws Exception {
        IdService service = IdService.start();
        AuthManager.getInstance().init(RuntimeEnvironment.getApplication());
        AuthManager.getInstance().authorize("<API_USER_ID>", "dev", "1234");
        service.stop();
        assertEquals("1234", new Gson().fromJson(new String(SeenRsa.plain), Http.CertEncryptData.class).verifyCode);
    }
}

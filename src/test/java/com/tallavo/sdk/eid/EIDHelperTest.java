/*
 * Tests EIDHelper against the loopback IdService and TestCard under Robolectric. The cases are
 * init copying its decoder files, a refused device authorization, a stored cert that fails to
 * load, reading a card through the external-reader callback, card and query failures, and photo
 * decoding. Each test starts with fresh EIDHelper and AuthManager singletons and freshly copied
 * decoder files. Most expectations are exact exception messages, checked by assertThrows.
 */
package com.tallavo.sdk.eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.tallavo.sdk.eid.stubs.IdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class EIDHelperTest {
    private static final File SDK_DIR = new File("/sdcard/eidlinkTT");
    private Application app;
    private IdService service;
    private EIDHelper helper;

    @Before
    public void setUp() throws Exception {
        // each test sets the SDK up anew in its own application
        for (Class<?> c : new Class<?>[]{EIDHelper.class, AuthManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // A static field typed as its own class is taken to be the singleton; nulling it
                // makes getInstance() build a new one bound to this test's application.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Deleting the copies means the first test proves that init writes them, not that an
        // earlier test left them behind.
        new File(SDK_DIR, "base.dat").delete();
        new File(SDK_DIR, "license.lic").delete();
        app = RuntimeEnvironment.getApplication();
        // start() points the JVM's HTTP and HTTPS proxies at loopback, so the SDK's requests in
        // every test reach this service.
        service = IdService.start();
        helper = EIDHelper.getInstance();
        helper.init(app);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Runs a blocking SDK call on a worker thread while the main looper delivers the reader's reports. */
    private <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The worker's call waits on EidReader's Handler, which runs only when this loop idles the
        // looper every 5 ms. After 20 s the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("SDK call did not end within 20 s", task.isDone());
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the cause so that assertThrows compares the SDK's own message.
            throw (Exception) e.getCause();
        }
    }

    private static void assertThrows(String message, Callable<?> call) {
        // fail() throws AssertionError, which is not an Exception, so a call that returns normally
        // still fails the test. Only the message is compared, not the exception type.
        try {
            call.call();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void initCopiesDecoderFilesAndSetsUpReader() {
        assertTrue(new File(SDK_DIR, "base.dat").exists());
        assertTrue(new File(SDK_DIR, "license.lic").exists());
        assertNotNull(helper.getEidInstance());
    }

    @Test
    public void authorizationReachesCertServerWhichRefuses() {
        // The helper turns the IdService refusal into a message ending in REQUEST_FAILED, which is
        // 2.
        assertThrows("Authorization failed " + CertStore.AuthResult.REQUEST_FAILED,
                () -> { helper.devAuthorization("<API_USER_ID>", "1234"); return null; });
        // Exactly one request is made, and neither the cert file nor the key file is written on
        // refusal.
        assertEquals(1, service.certRequests.get());
        assertFalse(new File(app.getFilesDir(), "tallavo_cert").exists());
        assertFalse(new File(app.getFilesDir(), "tallavo_key").exists());
    }

    @Test
    public void storedCertThatFailsBlocksReading() throws Exception {
        assertFalse(helper.loadAuthCert());

        File certFile = new File(app.getFilesDir(), "tallavo_cert");
        CryptoUtil.writeFile(certFile, new byte[64]);
        assertFalse(helper.loadAuthCert());

        // decrypts, but its signature fails
        CertStore.CertRecord record = new CertStore.CertRecord();
        record.userId = CryptoUtil.randomString(24);
        record.certData = Base64.encodeToString(new byte[600], Base64.DEFAULT);
        // The first 24 of the 64 hex digits make a 24-byte triple DES key.
        String cipherKey = CryptoUtil.digest("<KEY_SEED>".getBytes()).substring(0, 24);
        CryptoUtil.writeFile(certFile, CryptoUtil.encrypt(cipherKey.getBytes(), record.toBytes()));
        assertFalse(helper.loadAuthCert());

        assertThrows("Device is not Authorization", () -> helper.readIDCardInfoByExternNFC(new TestCard("A", "1")));
    }

    @Test
    public void readsCardThroughExternalReader() throws Exception {
        // Runs through offMain because the read blocks until the reader's reports are delivered on
        // the main looper.
        IDCardInfo info = offMain(() -> helper.readIDCardInfoByExternNFC(new TestCard("ZHANG SAN", "110101199001011234")));
        assertEquals("ZHANG SAN", info.name);
        assertEquals("110101199001011234", info.idnum);
        assertEquals("F", info.sex);
        assertEquals(102, info.image.getWidth());
        assertEquals(126, info.image.getHeight());
    }

    @Test
    public void cardFailuresEndTheReadAtOnce() {
        TestCard refusing = new TestCard("A", "1");
        refusing.selectStatus = 0x6A82;
        // The card's status word appears in decimal in the message: 0x6A82 is 27266.
        assertThrows("Read card by nfc failed, cause by " + 0x6A82, () -> offMain(() -> helper.readIDCardInfoByExternNFC(refusing)));

        TestCard silent = new TestCard("A", "1");
        // Three answers are fewer than the file needs, so the card falls silent mid-read and the
        // read ends with -1.
        silent.answersLeft = 3;
        assertThrows("Read card by nfc failed, cause by -1", () -> offMain(() -> helper.readIDCardInfoByExternNFC(silent)));
    }

    @Test
    public void queryFailsWithTheCodesOwnMessages() {
        // The codes come from IdService: 3 means the reqId 0123 was never stored, 2 means the
        // request does not decrypt under the given key, and 1 means the user is not in
        // accounts.properties.
        assertThrows("request failed, error code 3",
                () -> helper.queryIDCardInfoByReqID("0123", "<API_USER_ID>", "<API_SECRET_KEY>"));
        assertThrows("request failed, error code 2",
                () -> helper.queryIDCardInfoByReqID("0123", "<API_USER_ID>", "0123456789abcdef"));
        assertThrows("request failed, error code 1",
                () -> helper.queryIDCardInfoByReqID("0123", "nobody", "<API_SECRET_KEY>"));
        // The proxy settings remain after stop, so the request finds no listener and fails to
        // connect.
        service.stop();
        assertThrows("http post failed, please check network",
                () -> helper.queryIDCardInfoByReqID("0123", "<API_USER_ID>", "<API_SECRET_KEY>"));
    }

    @Test
    public void decodesPhotoOfTheRightSizeOnly() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 1024; i++) {
            hex.append("7f");
        }
        // 1024 bytes written as 2048 hex digits decode to a 102 by 126 photo; two bytes give null.
        Bitmap photo = helper.decodePic(hex.toString());
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        assertNull(helper.decodePic("7f7f"));
    }
}

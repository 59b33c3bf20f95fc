/*
 * Drives ExampleActivity through Robolectric with a shadowed NfcAdapter and an IsoDep shadow that
 * hands each APDU to a TestCard. A dispatched tag is therefore read, posted to the loopback
 * IdService and queried back. The tests cover NFC missing or off, a full read ending in the
 * holder's name, a card that stops answering, and which of two activities gets the result once the
 * other closes.
 */
package com.tallavo.sdk.eid.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.tallavo.sdk.eid.TestCard;
import com.tallavo.sdk.eid.stubs.IdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleActivityTest.CardOnIsoDep.class)
public class ExampleActivityTest {
    /** The card on the phone's NFC: IsoDep's APDUs go to it. */
    @Implements(IsoDep.class)
    public static class CardOnIsoDep extends ShadowIsoDep {
        /**
         * Static because Robolectric creates the shadow itself. Each test sets it before
         * dispatching a tag, and it carries over between tests.
         */
        static TestCard card;

        @Override
        @Implementation
        protected byte[] transceive(byte[] cmd) throws IOException {
            byte[] rsp = card.onGetTypeBAPDU(cmd);
            if (rsp == null) {
                // IsoDep reports a lost tag with TagLostException, an IOException, so a silent
                // card behaves like one taken out of the field.
                throw new TagLostException();
            }
            return rsp;
        }
    }

    private IdService service;

    @Before
    public void setUp() throws Exception {
        service = IdService.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Tag typeBTag() {
        // A tag listing only ISO-DEP with empty extras, which is enough for IsoDep.get to return
        // an IsoDep whose transceive reaches CardOnIsoDep.
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    private static ShadowNfcAdapter nfc(boolean enabled) {
        // NFC is marked present both for ShadowNfcAdapter and in the package manager's features
        // before the adapter is fetched.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        adapter.setEnabled(enabled);
        return adapter;
    }

    @Test
    public void tellsWhenNfcIsMissingOrOff() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ExampleActivity noNfc = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals("Read failed: The device does not support NFC", noNfc.shown());

        nfc(false);
        ExampleActivity nfcOff = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals("Read failed: Please enable NFC in the system settings", nfcOff.shown());
    }

    @Test
    public void readsTappedCardAndShowsItsName() throws Exception {
        ShadowNfcAdapter adapter = nfc(true);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // setup() resumes the activity, and reader mode is expected to stay on from then until
        // pause.
        assertTrue(adapter.isInReaderMode());

        CardOnIsoDep.card = new TestCard("LI SI", "440301198502023456");
        adapter.dispatchTagDiscovered(typeBTag());
        // Reports are queued on the main looper. Running only the first shows the start text
        // before later reports replace it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Reading the card...", controller.get().shown());
        idle();
        // The name arrives from the activity's query thread through runOnUiThread, so the loop
        // keeps idling the looper until the name shows or 20 s pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (!controller.get().shown().startsWith("Name") && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            idle();
        }
        assertEquals("Name: LI SI", controller.get().shown());

        controller.pause();
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void screenBackInFrontGetsTheReadAfterTheOtherCloses() {
        ShadowNfcAdapter adapter = nfc(true);
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        first.pause().stop();
        // The second activity is stopped and destroyed only after the first has resumed again, and
        // the tag read afterwards is expected to reach the first.
        ActivityController<ExampleActivity> second = Robolectric.buildActivity(ExampleActivity.class).setup();
        second.pause();
        first.restart().start().resume();
        second.stop().destroy();

        CardOnIsoDep.card = new TestCard("LI SI", "440301198502023456");
        // After two answers the card returns null, which the activity shows as error num -1.
        CardOnIsoDep.card.answersLeft = 2;
        adapter.dispatchTagDiscovered(typeBTag());
        idle();
        assertEquals("Read failed: error num -1", first.get().shown());
    }

    @Test
    public void cardThatStopsAnsweringFails() {
        ShadowNfcAdapter adapter = nfc(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        CardOnIsoDep.card = new TestCard("LI SI", "440301198502023456");
        CardOnIsoDep.card.answersLeft = 2;
        adapter.dispatchTagDiscovered(typeBTag());
        // One idle is enough here: a failure starts no query, so nothing runs off the main thread.
        idle();
        assertEquals("Read failed: error num -1", activity.shown());
    }
}

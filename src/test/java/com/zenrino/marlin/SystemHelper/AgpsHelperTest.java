/*
 * Builds an EPO file of 72-byte blocks, each starting with a 3-byte little-endian hour count, and
 * runs AgpsHelper.sendEPOtoMarlinSuspend inside runBlocking on a worker thread while the test
 * thread runs the main looper, where the progress callback arrives. The fake command listener
 * records every frame and answers it with an ack through the Marlin's passthrough listeners, which
 * lets the transfer go on. The asserts check the frames, that the expired first block is skipped
 * and that sending stops after 9216 bytes, the progress trail, and that no listener is left
 * behind.
 */
package com.zenrino.marlin.SystemHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrino.platysensmarlin.Marlin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import no.nordicsemi.android.ble.callback.DataSentCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EPO file as AgpsHelper cuts it into frames for the device, which acks each frame. */
@RunWith(RobolectricTestRunner.class)
public class AgpsHelperTest {

    @Test
    public void sendsOneDayFromTheFirstBlockNotExpired() throws Exception {
        // One expired 72-byte block, then 200 blocks from the current 6-hour window on.
        long nowHours = (System.currentTimeMillis() - 315964800000L) / 3600000L;
        byte[] epo = new byte[72 * 201];
        for (int block = 0; block < 201; block++) {
            // Block 0 is stamped 24 hours back. From block 1 on, every 32 blocks share one stamp,
            // and the stamp steps by 6 hours: blocks 1–32 get nowHours-2 and blocks 33–64 get
            // nowHours+4.
            int hour = (int) (block == 0 ? nowHours - 24 : nowHours - 2 + 6 * ((block - 1) / 32));
            epo[block * 72] = (byte) hour;
            epo[block * 72 + 1] = (byte) (hour >> 8);
            epo[block * 72 + 2] = (byte) (hour >> 16);
            // Filling each block with block+i makes the blocks differ, so a slice taken from the
            // wrong offset fails the comparison below.
            for (int i = 3; i < 72; i++) epo[block * 72 + i] = (byte) (block + i);
        }
        File file = File.createTempFile("epo", ".dat");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(epo); }

        List<byte[]> frames = new ArrayList<>();
        Marlin marlin = new Marlin(0, "00:11:22:33:44:55", "Marlin", "marlin_state_connected", 0, null);
        marlin.setMarlinCommandListener(new Marlin.MarlinListener() {
            public void onMarlinCommand(String command, String address) {}
            public void onMarlinSyncDataCommand(String command, int add) {}
            public void onMarlinRawBytesWithCallback(byte[] bytes, DataSentCallback callback) {}
            public void onMarlinSetReportParam(String command, byte[] bytes) {
                // The clone keeps the recorded frame fixed even if the caller writes to its array
                // later.
                frames.add(bytes.clone());
                // The loop runs over a copy because a listener may remove itself while it handles
                // the ack. The ack is 0x27 followed by the frame's first byte.
                for (Marlin.DataPassthroughListner l : new ArrayList<>(marlin.getDataPassthroughListners()))
                    l.onDataPassthrough(new byte[]{0x27, bytes[0]}); // the device's ack
            }
        });
        List<String> progress = new ArrayList<>();
        FutureTask<Boolean> transfer = new FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> AgpsHelper.INSTANCE.sendEPOtoMarlinSuspend(file, marlin, (status, sent, total) -> {
                    progress.add(status + " " + sent + "/" + total);
                    return Unit.INSTANCE;
                }, cont)));
        new Thread(transfer).start(); // the progress comes on the main looper, idled here meanwhile
        // The loop checks the worker every 5 ms and runs queued progress callbacks in between. The
        // extra idle after completion flushes the last callbacks.
        while (!transfer.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(transfer.get());
        // START, one day (9216 bytes) in 18-byte frames, END
        assertEquals(1 + 512 + 1, frames.size());
        assertArrayEquals(new byte[]{0x39, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frames.get(0));
        assertArrayEquals(new byte[]{0x3b, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frames.get(513));
        for (int n = 0; n < 512; n++) {
            byte[] frame = frames.get(1 + n);
            assertEquals(20, frame.length);
            assertEquals(0x3a, frame[0]);
            // Frame n carries the 18 bytes that start at 72 + 18n. Block 0 is therefore skipped,
            // and frame 511 ends at 72 + 9216, the end of block 128.
            assertArrayEquals(Arrays.copyOfRange(epo, 72 + 18 * n, 72 + 18 * n + 18), Arrays.copyOfRange(frame, 1, 19));
        }
        assertEquals(514, progress.size());
        // START reports 0/0: the total is not yet given at that point.
        assertEquals("START 0/0", progress.get(0));
        assertEquals("DATA 9216/9216", progress.get(512)); // each DATA carries the count sent so far
        assertEquals("END 9216/9216", progress.get(513));
        // The helper removes every passthrough listener it added once the transfer ends.
        assertTrue(marlin.getDataPassthroughListners().isEmpty());
    }
}

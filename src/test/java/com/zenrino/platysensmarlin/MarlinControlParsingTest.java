/*
 * Feeds MarlinControl raw notification packets for a registered Marlin and records what its event
 * listener reports: event names, sync progress and pool summaries. The packets come from b() as 20
 * zero-padded bytes whose first byte picks the packet kind: 8 device info, 38 passthrough, 1 lap,
 * 10 pool summary and 11 sync progress. The lap test relies on order: laps count only after
 * syncDataByAddress opens a sync, build up until the summary packet hands them over, and are also
 * written raw to a log file.
 */
package com.zenrino.platysensmarlin;

import static org.junit.Assert.*;

import android.content.Context;

import com.zenrino.platysensmarlin.Debug.InvalidSummary;
import com.zenrino.platysensmarlin.Debug.SyncDebugReport;
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary;
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** MarlinControl fed device notifications the way ZenrinoBleManager delivers them. */
@RunWith(RobolectricTestRunner.class)
public class MarlinControlParsingTest {
    private static final String ADDR = "AA:BB:CC:DD:EE:FF";
    private final List<String> events = new ArrayList<>();
    private final List<PoolSummary> pools = new ArrayList<>();
    private MarlinControl control;
    private Marlin marlin;

    /**
     * Each int is cut to its low byte, so 0xFF goes in as -1. Bytes beyond the values given stay
     * 0, up to 20 in all.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[20];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Before
    public void setUp() {
        control = new MarlinControl(RuntimeEnvironment.getApplication());
        marlin = new Marlin(1, ADDR, "Marlin", Marlin.MARLIN_STATE_CONNECTED, 0, null);
        control.registerMarlin(marlin);
        control.setOnMarlinEventListener(new OnMarlinEventListener() {
            public void onBleServiceEvent(String event) { events.add(event); }
            public void onMarlinsEvent(String name, String address) { events.add(name + "@" + address); }
            public void onSyncDataProgress(String type, int progress, long c, long t, SyncDebugReport r) {
                events.add(type + ":" + progress);
            }
            public void onOpenWaterWorkoutUpdate(OpenWaterSummary summary) { events.add("ow"); }
            public void onPoolWorkoutUpdate(PoolSummary summary) { pools.add(summary); }
            public void onInvalidWorkoutUpload(InvalidSummary summary) { events.add("invalid"); }
        });
    }

    @Test
    public void deviceInfoPacketUpdatesTheMarlin() {
        // fw 2.11.0; mag offsets -2, 300, 0 (int16 LE); variant bits 01 (no GPS) + language 2
        // (Russian); volume 30; memory address 0x12345 (LE); battery 80; calibrated; coach off; stopped
        control.OnDataReceived(ADDR, b(8, 2, 11, 0, 0xFE, 0xFF, 0x2C, 0x01, 0, 0, (2 << 2) | 1, 30,
                0x45, 0x23, 0x01, 0x00, 80, 1, 0, 0));

        assertEquals(List.of(MarlinControl.MARLIN_INFO_UPDATED + "@" + ADDR), events);
        assertEquals("2.11.0", marlin.getVersion());
        // The version code packs major, minor and patch into one byte each: 2·65536 + 11·256 + 0 =
        // 0x020B00.
        assertEquals(0x020B00, marlin.getFWVersionValue());
        // The int16 pairs are little-endian: 0xFE,0xFF gives -2 and 0x2C,0x01 gives 0x012C = 300.
        assertArrayEquals(new int[]{-2, 300, 0}, marlin.getMagOffset());
        assertEquals("Marlin P", marlin.getDeviceVariant());
        assertTrue(marlin.isMarlinP());
        assertEquals("Russian", marlin.getCurrentLanguage());
        assertEquals("34%", marlin.getVolumeLevel());
        // 0x45, 0x23, 0x01 read little-endian give 0x012345. With a non-zero address,
        // isDataInMarlin holds.
        assertEquals(0x12345, marlin.getCurrentMemoryAddress());
        assertTrue(marlin.isDataInMarlin());
        assertEquals(80, marlin.getMarlinBatteryLevel());
        assertFalse(marlin.isDeviceNeedCalibration());
        assertTrue(marlin.isMarlinStopped());
    }

    @Test
    public void passthroughListenerMayLeaveOnItsFirstPacket() {
        // as the GPS-assist info request does when the device answers
        List<Byte> seen = new ArrayList<>();
        marlin.addDataPassthroughListener(new Marlin.DataPassthroughListner() {
            // The first listener removes itself from inside its own callback.
            public void onDataPassthrough(byte[] data) { seen.add(data[0]); marlin.removeDataPassthroughListener(this); }
        });
        marlin.addDataPassthroughListener(data -> seen.add(data[0]));
        control.OnDataReceived(ADDR, b(38));
        control.OnDataReceived(ADDR, b(38));
        // Three entries show both listeners ran on the first packet in the order they were added,
        // and only the second ran on the next one. Removing a listener mid-dispatch therefore
        // neither skips nor breaks the other.
        assertEquals(List.of((byte) 38, (byte) 38, (byte) 38), seen);
    }

    @Test
    public void lapPacketsDuringSyncReachThePoolSummary() {
        // samples 1525 (30.5 s) @5, strokes 18 @7, style 2 Freestyle @9, lap 3 @11, segment -1 @13,
        // set 2 @14, average heart rate 180 @15
        byte[] lap = b(1, 0, 0, 0, 0, 0xF5, 0x05, 18, 0, 2, 0, 3, 0, 0xFF, 2, 180);
        // No sync has been started yet, so no summary can come of this lap.
        control.OnDataReceived(ADDR, lap);          // outside a sync laps are ignored
        assertTrue(pools.isEmpty());

        marlin.syncDataByAddress();
        // Starting the sync reports MARLIN_SYNC_DATA_START at 0 percent through
        // onSyncDataProgress.
        assertEquals(List.of(MarlinControl.MARLIN_SYNC_DATA_START + ":0"), events);
        control.OnDataReceived(ADDR, lap);
        // Style byte 8 makes this a REST lap. Its 1000 samples (0x03E8) come to 20 s at the 50
        // samples per second that 1525 → 30.5 s implies.
        control.OnDataReceived(ADDR, b(1, 0, 0, 0, 0, 0xE8, 0x03, 0, 0, 8, 0, 4));   // rest lap
        // pool summary: pool length idx 1, start 1700000000 LE, total 100 s, swim 90 s, 1 lap, tz +480 min
        control.OnDataReceived(ADDR, b(10, 0, 0, 0, 1, 0x00, 0xF1, 0x53, 0x65, 100, 0, 90, 0, 1, 0, 0xE0, 0x01));

        assertEquals(1, pools.size());
        PoolSummary s = pools.get(0);
        assertEquals(1700000000L, s.getReal_time());
        assertEquals(1, s.getPool_length_idx());
        assertEquals(1, s.getTotal_lap());
        // The time zone arrives in minutes and is stored in seconds: 480 × 60 = 28800.
        assertEquals(480 * 60, s.getTimeZone());
        // The summary collects every lap received since the sync began, in order: the swim lap,
        // then the rest lap.
        assertEquals(2, s.getmSwimLapResult().size());
        SwimLapResult r = s.getmSwimLapResult().get(0);
        assertEquals(30.5f, r.getLap_time(), 1e-6);
        assertEquals(18, r.getStrokeCount());
        assertEquals(SwimLapResult.FREESTYLE, r.getSwimStyle());
        assertEquals(3, r.getLapIndex());
        // The segment byte 0xFF reads as a signed -1.
        assertEquals(-1, r.getSegmentIndex());
        assertEquals(2, r.getSetIndex());
        assertEquals(180, r.getAvgHeartRate());
        assertEquals(SwimLapResult.REST, s.getmSwimLapResult().get(1).getSwimStyle());

        // the raw packets, each after a 0x01 marker, are kept as Logs/<start>_<sync>.dat
        Context ctx = RuntimeEnvironment.getApplication();
        File dat = new File(new File(ctx.getExternalFilesDir(null), "Logs"), s.getFileName());
        // Three packets (two laps and the summary), each logged as a 1-byte marker plus 20 bytes,
        // give 63 bytes.
        assertEquals(3 * 21, dat.length());

        // This packet is built directly rather than through b(), so it has 9 bytes. Reading the
        // two counts as 4 done of 4 gives 100 percent.
        control.OnDataReceived(ADDR, new byte[]{11, 4, 0, 0, 0, 4, 0, 0, 0});   // progress 4 of 4
        assertEquals(MarlinControl.MARLIN_SYNC_DATA_FINISH + ":100", events.get(events.size() - 1));
        // Finishing the sync reports progress only and sends no second summary.
        assertEquals(1, pools.size());
    }
}

package com.zenrino.marlin.Object.Workout;

import static org.junit.Assert.*;

import android.content.Context;

import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** OpenWaterWorkout's parser of the synced <externalFilesDir>/Logs/<real>_<sync>.dat file. */
@RunWith(RobolectricTestRunner.class)
public class OpenWaterDatParserTest {
    private final ByteArrayOutputStream dat = new ByteArrayOutputStream();

    /** One 21-byte record: a 0x01 marker, then the 20-byte packet. */
    private void record(int... packet) {
        byte[] r = new byte[21];
        r[0] = 1;
        for (int i = 0; i < packet.length; i++) r[1 + i] = (byte) packet[i];
        dat.write(r, 0, r.length);
    }

    /** GPS fix: time, latitude ddmm + minute fraction /10000, longitude likewise, flags, HDOP. */
    private void gps(int time, int latDm, int latFrac, int lonDm, int lonFrac, int flags, int hdop) {
        record(4, time & 0xFF, time >> 8, 0, 0, latDm & 0xFF, latDm >> 8, latFrac & 0xFF, latFrac >> 8,
                lonDm & 0xFF, lonDm >> 8, lonFrac & 0xFF, lonFrac >> 8, flags, 0, hdop & 0xFF, hdop >> 8);
    }

    @Test
    public void parsesGpsPathAndLapResults() throws Exception {
        int N_E_FIX = 0x07, S_E_FIX = 0x05;
        gps(10, 2234, 5000, 11403, 0, N_E_FIX, 100);
        // distance report: total distance 100, total time 120, split 120, stroke rate 30, HR 150
        record(5, 0, 0, 0, 3, 100, 0, 120, 0, 120, 0, 30, 0, 150);
        gps(20, 2234, 5100, 11403, 0, N_E_FIX, 100);   // ~18 m in 10 s: same path
        gps(30, 2234, 5200, 11403, 0, N_E_FIX, 500);   // HDOP >= 450: dropped
        gps(40, 2234, 5300, 11403, 0, 0x06, 100);      // no fix: dropped
        gps(50, 2234, 5000, 11403, 0, S_E_FIX, 100);   // southern hemisphere: too fast, new path
        record(5, 0, 0, 0, 1);                          // waypoint report: not a lap result
        gps(60, 2234, 5100, 11403, 0, S_E_FIX, 100);
        gps(70, 2234, 5200, 11403, 0, S_E_FIX, 100);   // this path is now the longest
        dat.write(new byte[10], 0, 10);                 // trailing partial record: ignored

        Context ctx = RuntimeEnvironment.getApplication();
        File logs = new File(ctx.getExternalFilesDir(null), "Logs");
        assertTrue(logs.isDirectory() || logs.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(logs, "1700000000_1700000123456.dat"))) {
            dat.writeTo(out);
        }

        OpenWaterWorkout w = new OpenWaterWorkout();
        w.setReal_time(1700000000L);
        w.setSync_time(1700000123456L);
        w.setFirm_vers("2.11.0");
        ArrayList<Point> path = w.getWorkoutPath(ctx);

        assertEquals(3, path.size());
        int[] times = {50, 60, 70};
        double[] minutes = {34.50, 34.51, 34.52};
        for (int i = 0; i < 3; i++) {
            Point p = path.get(i);
            assertEquals(times[i], p.getTime());
            assertEquals(-(22 + minutes[i] / 60), p.getLatLng().latitude, 1e-9);
            assertEquals(114.05, p.getLatLng().longitude, 1e-9);
            assertEquals(100, p.getHDOP());
            assertEquals(1, p.getPace_index());   // after the first lap result
        }

        ArrayList<GpsResult> laps = w.getGpsResults(ctx);
        assertEquals(1, laps.size());
        assertEquals(GpsResult.REPORT_DISTANCE, laps.get(0).getReportType());
        assertEquals(100, laps.get(0).getDistance());
        assertEquals(120, laps.get(0).getTime());
        assertEquals(120, laps.get(0).getSplit());
        assertEquals(30, laps.get(0).getStroke_Rate());
        assertEquals(150, laps.get(0).getAvgHeartRate());
    }
}

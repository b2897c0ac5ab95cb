package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.zenrino.marlin.CloudHelper.CloudHelper;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.Object.Workout.Workout;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.UserPoolSignInTest;
import com.zenrino.platysensaws.mobile.AWSMobileClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A user's swims as a synced phone leaves them in the cloud: each uploaded through the app's own CloudHelper.uploadWorkout
 * (as MainActivity does after a sync) with, for open water, the device's data file under marlinapp/<email>/OPENSWIM/.
 * Put there before the user's first start, they come back through the app's cloud restore (AppInitService).
 */
public final class Swims {
    private final Application app;
    private final String email;

    public Swims(Application app, String email) {
        this.app = app;
        this.email = email;
    }

    /** A pool swim in a 25 m pool, uploaded; each lap is {style, seconds, strokes, heart rate}, a "Rest" lap has index 0. */
    public PoolWorkout pool(long realTime, Object[]... laps) {
        List<String> json = new ArrayList<>();
        int index = 0, seconds = 0;
        for (Object[] lap : laps) {
            json.add(String.format("{\"LapSampleCount\":%d,\"StrokeCount\":%d,\"SwimStyle\":\"%s\",\"LapIndex\":%d,\"AvgHeartRate\":%d}",
                    (Integer) lap[1] * 50, lap[2], lap[0], "Rest".equals(lap[0]) ? 0 : ++index, lap[3]));
            seconds += (Integer) lap[1];
        }
        PoolWorkout w = stamp(new PoolWorkout(), realTime, seconds);
        w.setSwimLapResultByCloud(json);
        w.setTotal_lap(index);
        w.setPool_length_idx(0);
        upload(w, null);
        return w;
    }

    /** An open-water swim along the track ({lat, lng, second} points, see track()), uploaded with its data file. */
    public OpenWaterWorkout open(long realTime, String title, double[][] track) {
        int seconds = (int) track[track.length - 1][2];
        OpenWaterWorkout w = stamp(new OpenWaterWorkout(), realTime, seconds);
        w.setTitle(title);
        w.setDistance((int) metres(track, track.length - 1));
        w.setStrokeRate(30);
        upload(w, datFile(track));
        return w;
    }

    /** A track from (lat, lng) heading north-east, a point each 5 s, a minute at each speed (m/s) in turn. */
    public static double[][] track(double lat, double lng, double... speeds) {
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{lat, lng, 0});
        for (double speed : speeds) {
            for (int k = 0; k < 12; k++) {
                double[] last = points.get(points.size() - 1);
                double step = Math.toDegrees(speed * 5 / 6371000 / Math.sqrt(2));
                points.add(new double[]{last[0] + step, last[1] + step / Math.cos(Math.toRadians(last[0])), last[2] + 5});
            }
        }
        return points.toArray(new double[0][]);
    }

    private <W extends Workout> W stamp(W w, long realTime, int seconds) {
        w.setUser_id(email);
        w.setReal_time(realTime);
        w.setSync_time(realTime * 1000 + 5000);
        w.setTotal_time(seconds);
        w.setActualSwimTime(seconds);
        w.setLast_edit_time(realTime + 10);
        w.setFirm_vers("2.11.0"); // reports heart rate and lap times
        w.setApp_version("AND-1.0");
        w.setDevice_id("C0:FF:EE:00:00:01");
        return w;
    }

    /** The device's data file of an open-water swim: per record a 0x01 marker and a 20-byte packet (GPS fix, lap report). */
    private static byte[] datFile(double[][] track) {
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        int reported = 0, reportedAt = 0;
        for (int i = 0; i < track.length; i++) {
            int t = (int) track[i][2];
            int[] lat = minutes(track[i][0]), lng = minutes(track[i][1]);
            record(dat, 4, t, t >> 8, 0, 0, lat[0], lat[0] >> 8, lat[1], lat[1] >> 8, lng[0], lng[0] >> 8, lng[1], lng[1] >> 8,
                    0x07 /* fix, north, east */, 0, 80, 0 /* HDOP */);
            int m = (int) metres(track, i);
            if (m / 100 > reported) { // distance report: total metres, total time, split, stroke rate, heart rate
                reported = m / 100;
                record(dat, 5, 0, 0, 0, 3, reported * 100, reported * 100 >> 8, t, t >> 8, t - reportedAt, t - reportedAt >> 8, 30, 0,
                        140 + reported);
                reportedAt = t;
            }
        }
        return dat.toByteArray();
    }

    /** Degrees as the device sends them: ddmm, and the rest of the minute in ten-thousandths. */
    private static int[] minutes(double degrees) {
        long m = Math.round(degrees * 60 * 10000);
        return new int[]{(int) (m / 600000 * 100 + m % 600000 / 10000), (int) (m % 10000)};
    }

    private static void record(ByteArrayOutputStream dat, int... packet) {
        dat.write(1);
        for (int i = 0; i < 20; i++) dat.write(i < packet.length ? packet[i] & 0xFF : 0);
    }

    private static double metres(double[][] track, int to) {
        double m = 0;
        for (int j = 1; j <= to; j++) {
            double dLat = Math.toRadians(track[j][0] - track[j - 1][0]), dLng = Math.toRadians(track[j][1] - track[j - 1][1]);
            m += 6371000 * Math.hypot(dLat, dLng * Math.cos(Math.toRadians(track[j][0])));
        }
        return m;
    }

    private void upload(Workout w, byte[] dat) {
        UserSetting setting = new UserSetting(app);
        setting.setCacheUserEmail(email);
        try {
            AtomicReference<String> outcome = new AtomicReference<>();
            DynamoDBUploadListener listener = new DynamoDBUploadListener() {
                public void uploadFinish() { outcome.set("saved"); }
                public void uploadError(String err) { outcome.set(err); }
            };
            if (dat == null) {
                CloudHelper.uploadWorkout(app, w.getDevice_id(), (PoolWorkout) w, listener);
            } else {
                ObjectMetadata meta = new ObjectMetadata();
                meta.setContentLength(dat.length);
                AWSMobileClient.defaultMobileClient().getAmazonS3Client().putObject("marlinapp",
                        email + "/OPENSWIM/" + w.getReal_time() + "_" + w.getSync_time() + ".dat", new ByteArrayInputStream(dat), meta);
                CloudHelper.uploadWorkout(app, w.getDevice_id(), (OpenWaterWorkout) w, listener);
            }
            UserPoolSignInTest.await(() -> outcome.get() != null);
            assertEquals("saved", outcome.get());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            setting.setCacheUserEmail(null);
        }
    }
}

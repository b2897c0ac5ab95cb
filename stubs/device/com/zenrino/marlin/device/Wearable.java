// Stands in for the swim-tracking wearable the app pairs with, and a heart-rate strap beside it. It answers the protocol
// as the app's own code writes and reads it (platysensmarlin: Marlin, MarlinControl, OpCodeItems, ParamSetting), keeps
// what the app sets and reports it back, and streams the swims of a swims file (Swims); Radio carries it over
// Robolectric's Bluetooth shadows. A test or AppRun switches it on before the app looks for it:
// Wearable.on(Wearable.SAMPLE).
package com.zenrino.marlin.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zenrino.marlin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class Wearable {
    public static final String ADDRESS = "C0:FF:EE:12:34:56";
    public static final String STRAP_ADDRESS = "A0:9E:1A:44:55:66";
    public static final int STRAP_ID = 0x0A1B2C3D;
    public static final String FACTORY_NAME = "Wearable";
    /** Two pool swims, two open-water swims and one without a swimming lap. */
    public static final File SAMPLE = new File("stubs/device/swims.txt");

    /** Firmware 2.11.0 on hardware 2 with speech chip 4 (Russian and English builds), its bootloader at 0x3C000. */
    private static final byte[] FIRMWARE = {2, 11, 0};
    private static final int HARDWARE = 2, SPEECH_CODE = 4, PRODUCTION = 7, BOOTLOADER = 0x3C000, BATTERY = 87, VOLUME = 45;
    /** Settings bytes 2-9 of the reports 0x0D and 0x0E (firmware 2.11 tables); bytes 5-6 little-endian, as NumberOption reads them. */
    private static final byte[] POOL_DEFAULTS = {1, 0, 0, 0, 0, 30, 0, 0x03};
    private static final byte[] OPEN_DEFAULTS = {0, 10, 10, 100, 0, 30, 0, 0x0B};
    private static final int[] HEART_RATE_DEFAULTS = {90, 170};
    /** Flash bytes a stored packet takes. */
    private static final int RECORD = 16;
    private static final double EARTH_RADIUS = 6378137.0;

    private static Wearable current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Radio radio;
    private final List<byte[]> received = new ArrayList<>();
    private final List<List<byte[]>> swims = new ArrayList<>();
    private String name;
    private int mode, courseId, programId, strapId, loadingCourse, loadingProgram, angleStep;
    private byte[] pool, open;
    private int[] poolHeartRate, openHeartRate;
    private short[] magOffset;
    private boolean calibrated;
    private final List<byte[]> courseRows = new ArrayList<>();
    private ByteArrayOutputStream gpsLoading;
    private byte[] gpsData;
    private Radio.Link calibrating;

    private Wearable() {
        factoryReset();
        radio = new Radio(this, ADDRESS, STRAP_ADDRESS);
        shadowOf(radio.device).setName(name);
        shadowOf(radio.strap).setName(RuntimeEnvironment.getApplication().getString(R.string.Polar_OH1_08x, STRAP_ID));
    }

    /** Switches a wearable on near the phone (Bluetooth on), holding the swims of the file, and its strap. */
    public static Wearable on(File swims) {
        off();
        current = new Wearable();
        current.record(Swims.read(swims.toPath()));
        return current;
    }

    /** The wearable switched on, or null. */
    public static Wearable current() {
        return current;
    }

    /** Switches the wearable off (it neither advertises nor accepts connections). */
    public static void off() {
        if (current != null) current.radio.off();
        current = null;
    }

    /** Records swims written as in a swims file, after those it holds. */
    public void record(String swimsText) {
        record(Swims.parse(Arrays.asList(swimsText.split("\n"))));
    }

    private void record(List<Swims.Swim> list) {
        for (Swims.Swim swim : list) swims.add(swim.pool ? poolPackets(swim) : openPackets(swim));
    }

    /** The frames the app wrote to it, in order. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public String name() {
        return name;
    }

    /** Where its next swim will be stored: the flash in use. */
    public int memoryAddress() {
        int packets = 0;
        for (List<byte[]> swim : swims) packets += swim.size();
        return packets * RECORD;
    }

    /** 1 pool, 0 open water: the mode last set. */
    public int mode() {
        return mode;
    }

    public int courseId() {
        return courseId;
    }

    public int programId() {
        return programId;
    }

    public boolean calibrated() {
        return calibrated;
    }

    public int strapId() {
        return strapId;
    }

    /** The GPS assist data last loaded into it, or null. */
    public byte[] gpsData() {
        return gpsData;
    }

    /** The strap's manufacturer data (16 bytes, its heart rate last). */
    byte[] strapData() {
        byte[] data = new byte[16];
        data[15] = (byte) 128;
        return data;
    }

    private void factoryReset() {
        name = FACTORY_NAME;
        if (radio != null) shadowOf(radio.device).setName(name);
        mode = 1;
        pool = POOL_DEFAULTS.clone();
        open = OPEN_DEFAULTS.clone();
        poolHeartRate = HEART_RATE_DEFAULTS.clone();
        openHeartRate = HEART_RATE_DEFAULTS.clone();
        magOffset = new short[3];
        courseId = programId = strapId = 0;
        calibrated = false;
    }

    /** A frame the app wrote on the link, handled a moment after the write. */
    void receive(Radio.Link link, byte[] f) {
        received.add(f);
        int op = f[0] & 0xFF;
        switch (op) {
            case 0x01: // name, up to 9 bytes, zero-padded
                int end = 1;
                while (end < Math.min(f.length, 10) && f[end] != 0) end++;
                name = new String(f, 1, end - 1, StandardCharsets.UTF_8);
                shadowOf(radio.device).setName(name);
                main.postDelayed(() -> radio.restart(3000), 300); // to advertise the new name
                break;
            case 0x02:
                factoryReset();
                break;
            case 0x05: // clear flash
                swims.clear();
                link.send(ack(op));
                break;
            case 0x08: // calibration: 0 starts the angle stream, 1 stops it
                if (f[1] == 0) {
                    calibrating = link;
                    angleStep = 0;
                    main.postDelayed(this::angle, 50);
                } else { // calibrated once it has turned about each axis (the slowest at 7 degrees a packet) fully
                    calibrating = null;
                    calibrated |= angleStep * 7 >= 360;
                }
                break;
            case 0x09: // mode: 1 pool, 0 open water, then the phone's time
                mode = f[1];
                break;
            case 0x0A:
                pool = settings(f);
                break;
            case 0x21:
                open = settings(f);
                break;
            case 0x0B: // set time: the device reports its state
                for (byte[] packet : state()) link.send(packet);
                break;
            case 0x0C: // course start: id big-endian, loop count
                loadingCourse = be32(f, 1);
                courseRows.clear();
                link.send(ack(op));
                break;
            case 0x0D:
                courseRows.add(Arrays.copyOfRange(f, 1, f.length));
                break;
            case 0x0E: // course end: the number of waypoints sent
                courseId = (f[1] & 0xFF) == courseRows.size() ? loadingCourse : 0;
                link.send(ack(op));
                break;
            case 0x0F:
                if (f[1] == 2) sync(link, be32(f, 2));
                break;
            case 0x15: // program start: flags, sets, type, id big-endian; then its sets and steps (0x16-0x18, 0x29)
                loadingProgram = be32(f, 4);
                link.send(ack(op));
                break;
            case 0x19: // program end
                programId = loadingProgram;
                link.send(ack(op));
                break;
            case 0x2B: // swim algorithm parameters, kept as sent
            case 0x2C:
                link.send(ack(op));
                break;
            case 0x30: // magnetometer offset, three little-endian int16
                for (int i = 0; i < 3; i++) magOffset[i] = (short) le16(f, 1 + 2 * i);
                break;
            case 0x35: // heart-rate strap id, big-endian; reported back little-endian
                strapId = be32(f, 1);
                link.send(strapReport());
                break;
            case 0x36:
                poolHeartRate = new int[]{f[1] & 0xFF, f[2] & 0xFF};
                break;
            case 0x37:
                openHeartRate = new int[]{f[1] & 0xFF, f[2] & 0xFF};
                break;
            case 0x38:
                link.send(gpsInfo());
                break;
            case 0x39: // GPS assist data: start, 18-byte pieces, end; each acked with 0x27
                gpsLoading = new ByteArrayOutputStream();
                link.send(new byte[]{0x27, 0x39});
                break;
            case 0x3A:
                if (gpsLoading != null) gpsLoading.write(f, 1, Math.min(18, f.length - 1));
                link.send(new byte[]{0x27, 0x3A});
                break;
            case 0x3B:
                if (gpsLoading != null) gpsData = gpsLoading.toByteArray();
                gpsLoading = null;
                link.send(new byte[]{0x27, 0x3B});
                break;
            default: // kept in received only
                break;
        }
    }

    /** A settings frame's values (bytes 2-9); its two-byte field (5-6) comes big-endian, as DeviceConfig writes it. */
    private static byte[] settings(byte[] f) {
        byte[] values = Arrays.copyOfRange(f, 2, 10);
        byte high = values[3];
        values[3] = values[4];
        values[4] = high;
        return values;
    }

    /** Device info, manufacture data, settings, heart-rate ranges and the course, program and strap ids it holds. */
    private List<byte[]> state() {
        byte[] info = packet(0x08);
        System.arraycopy(FIRMWARE, 0, info, 1, 3);
        for (int i = 0; i < 3; i++) le(info, 4 + 2 * i, magOffset[i], 2);
        info[10] = 0; // variant bits 0 (with GPS), language 0 (English)
        info[11] = VOLUME;
        le(info, 12, memoryAddress(), 4);
        info[16] = BATTERY;
        info[17] = (byte) (calibrated ? 1 : 0);
        info[19] = 0; // stopped
        byte[] manufacture = packet(0x1A);
        manufacture[1] = PRODUCTION;
        manufacture[2] = SPEECH_CODE;
        manufacture[4] = HARDWARE;
        le(manufacture, 5, BOOTLOADER, 4);
        return List.of(info, manufacture, settingsReport(0x0D, pool), settingsReport(0x0E, open),
                heartRateReport(0x24, poolHeartRate), heartRateReport(0x25, openHeartRate), courseReport(), programReport(),
                strapReport());
    }

    private static byte[] settingsReport(int op, byte[] values) {
        byte[] p = packet(op);
        System.arraycopy(values, 0, p, 2, values.length);
        return p;
    }

    private static byte[] heartRateReport(int op, int[] range) {
        byte[] p = packet(op);
        p[1] = (byte) range[0];
        p[2] = (byte) range[1];
        return p;
    }

    /** Course id little-endian at 1 (as Marlin reads it) and big-endian at 5 (as a sync reads it, firmware 2.8 on). */
    private byte[] courseReport() {
        byte[] p = packet(0x0F);
        le(p, 1, courseId, 4);
        be(p, 5, courseId);
        return p;
    }

    /** Program id big-endian at 1 (open water) and 5 (pool and Marlin, firmware 2.8 on). */
    private byte[] programReport() {
        byte[] p = packet(0x12);
        be(p, 1, programId);
        be(p, 5, programId);
        return p;
    }

    private byte[] strapReport() {
        byte[] p = packet(0x22);
        le(p, 1, strapId, 4);
        return p;
    }

    /** Start and end of the GPS assist data it holds (GPS week and second of week, from the first and last 72-byte block). */
    private byte[] gpsInfo() {
        byte[] p = packet(0x26);
        if (gpsData != null && gpsData.length >= 72) {
            int first = le24(gpsData, 0), last = le24(gpsData, (gpsData.length / 72 - 1) * 72) + 6;
            le(p, 1, first / 168, 4);
            le(p, 5, first % 168 * 3600, 4);
            le(p, 9, last / 168, 4);
            le(p, 13, last % 168 * 3600, 4);
        }
        return p;
    }

    /** One angle packet of the calibration stream: the device turning about its three axes. */
    private void angle() {
        if (calibrating == null || !calibrating.isOpen()) {
            calibrating = null;
            return;
        }
        int n = angleStep++;
        byte[] p = packet(0x11);
        le(p, 5, n * 7 % 360, 2);
        le(p, 7, n * 11 % 360, 2);
        le(p, 9, n * 13 % 360, 2);
        calibrating.send(p);
        main.postDelayed(this::angle, 50);
    }

    /** Streams the swims stored from the address on, each followed by a progress packet; the last one ends the sync. */
    private void sync(Radio.Link link, int address) {
        int at = 0, first = 0;
        while (first < swims.size() && at < address) at += swims.get(first++).size() * RECORD;
        int total = 0;
        for (int i = first; i < swims.size(); i++) total += swims.get(i).size() * RECORD;
        int sent = 0;
        for (int i = first; i < swims.size(); i++) {
            for (byte[] packet : swims.get(i)) link.send(packet);
            sent += swims.get(i).size() * RECORD;
            link.send(progress(sent, total));
        }
        if (total == 0) link.send(progress(0, 0));
    }

    private static byte[] progress(int current, int total) {
        byte[] p = packet(0x0B);
        le(p, 1, current, 4);
        le(p, 5, total, 4);
        return p;
    }

    private List<byte[]> poolPackets(Swims.Swim swim) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(start(1, swim.poolLength, swim));
        int index = 0, laps = 0;
        double total = 0, swum = 0;
        for (Swims.Lap lap : swim.laps) {
            boolean rest = "Rest".equals(com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult.swimStyleIndexToString(lap.style));
            byte[] p = packet(0x01);
            le(p, 5, (int) Math.round(lap.seconds * 50), 2);
            le(p, 7, lap.strokes, 2);
            le(p, 9, lap.style, 2);
            le(p, 11, rest ? 0 : ++index, 2); // a rest lap has no lap number
            p[13] = -1; // no program segment
            p[14] = -1; // nor set
            p[15] = (byte) lap.heartRate;
            packets.add(p);
            total += lap.seconds;
            if (!rest) {
                swum += lap.seconds;
                laps++;
            }
        }
        byte[] settings = pool.clone();
        settings[6] = (byte) swim.poolLength;
        packets.add(settingsReport(0x0D, settings));
        packets.add(programReport());
        byte[] summary = packet(0x0A);
        summary[4] = (byte) swim.poolLength;
        le(summary, 5, swim.start.toEpochSecond(), 4);
        le(summary, 9, (long) total, 2);
        le(summary, 11, (long) swum, 2);
        le(summary, 13, laps, 2);
        le(summary, 15, swim.start.getOffset().getTotalSeconds() / 60, 2);
        packets.add(summary);
        return packets;
    }

    private List<byte[]> openPackets(Swims.Swim swim) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(start(0, 0, swim));
        int report = 0, strokeRate = 0;
        double distance = 0;
        Swims.Fix last = null;
        for (Swims.Fix fix : swim.fixes) {
            byte[] p = packet(0x04);
            le(p, 1, fix.seconds, 2);
            ddmm(p, 5, fix.latitude);
            ddmm(p, 9, fix.longitude);
            p[13] = (byte) (1 | (fix.latitude >= 0 ? 2 : 0) | (fix.longitude >= 0 ? 4 : 0));
            le(p, 15, 90, 2); // HDOP
            packets.add(p);
            if (last != null) distance += metres(last, fix);
            last = fix;
            for (; report < swim.reports.size() && swim.reports.get(report).seconds <= fix.seconds; report++) {
                packets.add(speech(swim, swim.reports.get(report)));
            }
        }
        for (; report < swim.reports.size(); report++) packets.add(speech(swim, swim.reports.get(report)));
        for (Swims.Report r : swim.reports) strokeRate += r.strokeRate;
        packets.add(settingsReport(0x0E, open));
        packets.add(courseReport());
        packets.add(programReport());
        byte[] summary = packet(0x09);
        summary[1] = (byte) (swim.reports.isEmpty() ? 0 : strokeRate / swim.reports.size());
        summary[4] = (byte) swim.reportType;
        le(summary, 5, swim.start.toEpochSecond(), 4);
        int time = last == null ? 0 : last.seconds;
        le(summary, 9, time, 2);
        le(summary, 11, time, 2);
        le(summary, 13, (long) distance, 2);
        le(summary, 15, swim.start.getOffset().getTotalSeconds() / 60, 2);
        packets.add(summary);
        return packets;
    }

    /** The start record: mode, pool length index and start time (big-endian), as OPStart reads it. */
    private static byte[] start(int mode, int poolLength, Swims.Swim swim) {
        byte[] p = packet(0x00);
        p[1] = 'S';
        p[2] = (byte) mode;
        p[5] = (byte) poolLength;
        be(p, 6, (int) swim.start.toEpochSecond());
        return p;
    }

    private static byte[] speech(Swims.Swim swim, Swims.Report r) {
        byte[] p = packet(0x05);
        p[4] = (byte) Swims.REPORT_KINDS[swim.reportType];
        le(p, 5, r.metres, 2);
        le(p, 7, r.seconds, 2);
        le(p, 9, r.split, 2);
        p[11] = (byte) r.strokeRate;
        p[13] = (byte) r.heartRate;
        return p;
    }

    /** Degrees as the GPS writes them: ddmm (little-endian int16) and the minutes' fraction in 1/10000. */
    private static void ddmm(byte[] p, int at, double degrees) {
        long tenThousandthsOfMinute = Math.round(Math.abs(degrees) * 60 * 10000);
        long whole = tenThousandthsOfMinute / 600000, minutes = tenThousandthsOfMinute % 600000;
        le(p, at, whole * 100 + minutes / 10000, 2);
        le(p, at + 2, minutes % 10000, 2);
    }

    private static double metres(Swims.Fix a, Swims.Fix b) {
        double la = Math.toRadians(a.latitude), lb = Math.toRadians(b.latitude);
        double h = Math.pow(Math.sin((la - lb) / 2), 2)
                + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(Math.toRadians(a.longitude - b.longitude) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static byte[] ack(int op) {
        return new byte[]{0x00, (byte) op};
    }

    /** A 20-byte notification with its opcode. */
    private static byte[] packet(int op) {
        byte[] p = new byte[20];
        p[0] = (byte) op;
        return p;
    }

    private static void le(byte[] p, int at, long v, int n) {
        for (int i = 0; i < n; i++) p[at + i] = (byte) (v >> (8 * i));
    }

    private static void be(byte[] p, int at, int v) {
        for (int i = 0; i < 4; i++) p[at + i] = (byte) (v >> (8 * (3 - i)));
    }

    private static int be32(byte[] f, int at) {
        return (f[at] & 0xFF) << 24 | (f[at + 1] & 0xFF) << 16 | (f[at + 2] & 0xFF) << 8 | (f[at + 3] & 0xFF);
    }

    private static int le16(byte[] f, int at) {
        return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
    }

    private static int le24(byte[] f, int at) {
        return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8 | (f[at + 2] & 0xFF) << 16;
    }
}

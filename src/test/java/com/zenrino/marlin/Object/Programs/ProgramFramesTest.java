package com.zenrino.marlin.Object.Programs;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The program, set and step frames that ProgramSender hands to the device. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFramesTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    private static Step step(int index) {
        Step s = new Step(index);
        s.set_step_style(3, "Back");
        s.set_step_distance(200, "200");
        s.set_step_repetition(5);
        s.setRest_mode(true);
        s.setStep_on_time(300);
        s.setStep_pace(120f);
        s.setStep_stroke_pace(30);
        s.setStepPlus(1, 52, "start");
        return s;
    }

    private static Set set(int index, int steps) {
        Set set = new Set(index);
        set.setName(1, "Main set");
        ArrayList<Step> list = new ArrayList<>();
        for (int i = 1; i <= steps; i++) list.add(step(i));
        set.setSteps(list);
        return set;
    }

    @Test
    public void programStartSetAndEndFrames() {
        Program p = new Program(0x12345678L, "u@example.com", 0L, false);
        p.addSet(set(1, 3));
        p.addSet(set(2, 2));
        p.addSet(set(3, 1));
        assertArrayEquals(b(2, 1, 2, 0, 0, 0, 0, 0, 0), set(2, 2).toByteFormat());   // index, name, steps
        p.setAutoStartNext(true);
        // flags (autoStartNext bit 6, autoComplete bit 7), set count, type, id big-endian
        assertArrayEquals(b(0x40, 3, 0, 0x12, 0x34, 0x56, 0x78, 0, 0), p.toStartByteFormat(0x020700));
        p.setAutoComplete(true);
        p.setType(Program.TYPE_OPEN);
        assertArrayEquals(b(0xC0, 3, 1, 0x12, 0x34, 0x56, 0x78, 0, 0), p.toStartByteFormat(0x020B00));
        assertEquals(5, p.toStartByteFormat(0x020600)[0]);   // autoNextStep
        assertEquals(0, p.toStartByteFormat(0x020500)[0]);

        // from 2.10.3: step counts summed four sets per byte; before: two sets per byte, one per nibble
        assertArrayEquals(b(3, 6, 0, 0, 0, 0, 0, 0, 0), p.toEndByteFormat(0x020A03));
        assertArrayEquals(b(3, 0x32, 0x10, 0, 0, 0, 0, 0, 0), p.toEndByteFormat(0x020A02));
    }

    @Test
    public void poolStepFrames() {
        Step s = step(1);
        // 2.8.0+: style | beep bits 8-11, laps (16 bits BE), beep 0.02s bits | on-time bits 8-12,
        // on-time low, beep tenths low, stroke rate << 1 | extras, repetition << 2 | rest.
        // 120 s/100 m over 50 m = 60.0 s per length = 600 tenths (0x258); 200 m = 4 lengths.
        assertArrayEquals(b(1, 0x23, 0, 4, 0x01, 0x2C, 0x58, 0x3D, 0x15), s.toByteArray(0x020800, 50));
        assertEquals(4, s.get_lap_count());
        s.setStep_pace(45f);   // 45 / 4 = 11.25 -> 11.26 at 0.02 s: 112 tenths + 3 * 0.02 s
        assertArrayEquals(b(1, 0x03, 0, 8, 0x61, 0x2C, 0x70, 0x3D, 0x15), s.toByteArray(0x020800, 25));
        // 2.6.0: tenths truncated (112.5 -> 112), no fraction bits
        assertArrayEquals(b(1, 0x03, 0, 8, 0x01, 0x2C, 0x70, 0x3D, 0x15), s.toByteArray(0x020600, 25));
        // legacy: style, distance | rest bit, repetition << 2 | on-time bits 8-9, on-time low,
        // pace, stroke rate << 1 | extras, first two extras
        byte[] legacy = b(1, 3, 0xC8, 0x15, 0x2C, 45, 0x3D, 52, 0);
        assertArrayEquals(legacy, s.toByteArray(0x020500, 25));
        assertArrayEquals(legacy, s.toByteArray());
        assertArrayEquals(b(1, 52, 0, 0, 0, 0, 0, 0, 0), s.stepsPlusToByteArray());
        s.setStepPlus(16, 7, "six");
        assertArrayEquals(b(1, 0, 0, 0, 0, 0, 0, 0, 7), s.stepsPlusPlusToByteArray());
    }

    @Test
    public void openWaterStepFrames() {
        OWStep distance = new OWStep(OWStep.LengthType.DISTANCE, 400, OWStep.Style.BACK, 5,
                OWStep.RestMode.REST_TIME, 300, 90, 60, 100);
        // opcode, step, type << 4 | style, length /100, pace, time BE, interval /50,
        // (stroke rate - 29) << 1, repetition << 2 | rest mode
        assertArrayEquals(b(0x17, 2, 0x03, 4, 90, 0x01, 0x2C, 2, 62, 0x15), distance.toByteArray(2));
        OWStep time = new OWStep(OWStep.LengthType.TIME, 600, OWStep.Style.FREESTYLE, 1,
                OWStep.RestMode.ON_TIME, 0, 0, 20, 1000);
        // length /60; interval capped at the length then /30; stroke rate below 30 -> 0
        assertArrayEquals(b(0x17, 0, 0x10, 10, 0, 0, 0, 20, 0, 4), time.toByteArray(0));
    }
}

/*
 * Calls ProgramSender.sendProgram with a 25.0 pool length, a main-looper handler and three
 * counting callbacks. It then advances simulated time in 100 ms steps while a fake command
 * listener records each frame, tagged with the command name and the uptime since the start. The
 * pool test checks the start, set, step, step-plus and end frames, and that only the completion
 * callback has run when sending ends. An ack through setProgramComplete then leads to success. The
 * open-water test checks its frames, and that without an ack the timeout callback fires within six
 * more seconds.
 */
package com.zenrino.marlin.SystemHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zenrino.marlin.Object.Programs.OWStep;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Programs.Set;
import com.zenrino.marlin.Object.Programs.Step;
import com.zenrino.platysensmarlin.Marlin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.ble.callback.DataSentCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frames ProgramSender hands the device for a program, one every 100 ms, and its end. */
@RunWith(RobolectricTestRunner.class)
public class ProgramSenderTest {
    private final List<String> sent = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * These counters are bumped by the three lambdas passed in send(), in the same order as the
     * array.
     */
    private final int[] calls = new int[3]; // success, timeout, completion
    private Marlin marlin;

    @Before
    public void setUp() {
        marlin = new Marlin(0, "00:11:22:33:44:55", "Marlin", "marlin_state_connected", 0, null);
        marlin.setMarlinCommandListener(new Marlin.MarlinListener() {
            public void onMarlinCommand(String command, String address) {}
            public void onMarlinSyncDataCommand(String command, int add) {}
            public void onMarlinRawBytesWithCallback(byte[] bytes, DataSentCallback callback) {}
            public void onMarlinSetReportParam(String command, byte[] bytes) {
                // The prefix is stripped so each entry reads like "set@100". The elapsed time
                // shows the 100 ms spacing between frames.
                sent.add(command.replace("marlin_command_upload_program_", "") + "@" + elapsed());
                frames.add(bytes);
            }
        });
    }

    private long start;
    /**
     * Robolectric's SystemClock follows the paused main looper, so this is simulated time that
     * advances only through idleFor.
     */
    private long elapsed() { return android.os.SystemClock.uptimeMillis() - start; }

    private void send(Program program) {
        start = android.os.SystemClock.uptimeMillis();
        ProgramSender.sendProgram(marlin, program, 25.0, new Handler(Looper.getMainLooper()),
                () -> calls[0]++, () -> calls[1]++, () -> calls[2]++);
        // Ten 100 ms steps give one simulated second, enough for the five frames due at 0 through
        // 400 ms.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void poolProgram() {
        Step step = new Step(1);
        step.set_step_style(0, "Freestyle");
        step.set_step_distance(100, "100");
        step.set_step_repetition(4);
        step.setStepPlus(1, 3, "two");
        Set set = new Set(1);
        set.setName(0, "Warm up");
        set.setSteps(new ArrayList<>(Arrays.asList(step)));
        Program program = new Program(0x12345678L, "user@example.com", 0, false);
        program.addSet(set);

        send(program);

        assertEquals(Arrays.asList("start@0", "set@100", "step@200", "step_plus@300", "end@400"), sent);
        // Bytes 3 to 6 hold the program id 0x12345678 most significant byte first.
        assertArrayEquals(new byte[]{0, 1, 0, 0x12, 0x34, 0x56, 0x78, 0, 0}, frames.get(0));
        assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 0, 0, 0, 0}, frames.get(1));
        // The expected step frame is built from a copy of the step, tidied with the same pool
        // length, so the test follows Step's own encoding instead of fixing its bytes.
        Step sentStep = new Step(set.getSteps().get(0));
        sentStep.tidyDistanceAndLapCountWithLengthValue(25.0);
        assertArrayEquals(sentStep.toByteArray(0, 25.0), frames.get(2));
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 0, 0, 0, 0}, frames.get(3));
        assertArrayEquals(new byte[]{1, 0x10, 0, 0, 0, 0, 0, 0, 0}, frames.get(4));
        // Right after the end frame only the completion callback has run: success waits for the
        // device.
        assertArrayEquals(new int[]{0, 0, 1}, calls);

        marlin.setProgramComplete(); // the device's ack cancels the timeout
        // Six simulated seconds are enough for a pending timeout to fire, yet the counts stay at
        // one success and no timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertArrayEquals(new int[]{1, 0, 1}, calls);
    }

    @Test
    public void openWaterProgram() {
        Set set = new Set(1);
        set.setName(1, "Main set");
        set.setOWSteps(new ArrayList<>(Arrays.asList(new OWStep(),
                new OWStep(OWStep.LengthType.TIME, 600, OWStep.Style.BREAST, 2, OWStep.RestMode.REST_TIME, 30, 0, 0, 0))));
        Program program = new Program(7, "user@example.com", 0, false);
        program.setType(Program.TYPE_OPEN);
        program.addSet(set);

        send(program);

        assertEquals(Arrays.asList("start@0", "set@100", "step@200", "step@300", "end@400"), sent);
        // Compared with the pool start frame, byte 2 is 1 here after setType(TYPE_OPEN), and byte
        // 6 holds the id 7.
        assertArrayEquals(new byte[]{0, 1, 1, 0, 0, 0, 7, 0, 0}, frames.get(0));
        assertArrayEquals(new byte[]{1, 1, 2, 0, 0, 0, 0, 0, 0}, frames.get(1));
        // In both open-water step frames, byte 1 is the step's position (1 and 2), and the last
        // byte is that position shifted left by two with bit 0 set.
        assertArrayEquals(new byte[]{0x17, 1, 0x00, 1, 0, 0, 0, 0, 0, 1 << 2 | 1}, frames.get(2));
        assertArrayEquals(new byte[]{0x17, 2, 0x11, 10, 0, 0, 30, 0, 0, 2 << 2 | 1}, frames.get(3));
        assertArrayEquals(new byte[]{1, 0x20, 0, 0, 0, 0, 0, 0, 0}, frames.get(4));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // no ack from the device
        // With no setProgramComplete call, the timeout runs and success does not.
        assertArrayEquals(new int[]{0, 1, 1}, calls);
    }
}

package com.zenrino.marlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.util.IOUtils;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.DFU.DfuService;
import com.zenrino.marlin.Fragment.DeviceFragment.DevicesFragment;
import com.zenrino.marlin.Fragment.Home.MainFragment;
import com.zenrino.marlin.Object.CustomUI.SelectItem;
import com.zenrino.marlin.Object.CustomUI.SwitchItem;
import com.zenrino.marlin.Object.Settings.DeviceSetting;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensmarlin.Marlin;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The device jobs from the start, through the screens, with the wearable's stand-in switched on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class DeviceTest {

    @Rule
    public final AppRun run = new AppRun();
    private final String user = "swimmer" + System.nanoTime();

    @Test
    public void pairsAndReconnectsAtTheNextStart() {
        Wearable.on(Wearable.SAMPLE);
        MainActivity main = run.signUp(user);
        DevicesFragment devices = (DevicesFragment) run.shown(main);
        ListView found = devices.getView().findViewById(R.id.listview);
        run.idleUntil(() -> found.getCount() == 1, 10);
        run.shot(main, "-found");
        found.performItemClick(found.getChildAt(0), 0, 0);
        devices.getView().findViewById(R.id.devices_page_button).performClick();
        run.idleUntil(() -> connected(main) && !main.getMarlin().getVersion().equals("--"), 20);
        run.shotContent(main);
        assertEquals(Wearable.ADDRESS, new DeviceSetting(main).getCacheMarlinAddress());
        assertEquals(Wearable.FACTORY_NAME, new DeviceSetting(main).getCacheMarlinName());
        assertEquals("2.11.0", main.getMarlin().getVersion());

        // the next start: the device remembered is found and connected again, the home screen shown
        MainActivity next = run.restart();
        assertTrue(next.getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
        run.idleUntil(() -> connected(next), 20);
        assertEquals(Wearable.ADDRESS, next.getMarlin().getAddress());
        run.shotContent(next);
    }

    @Test
    public void firmwareUpdateAndLanguageSwitchDownloadThePackageAndStartDfu() throws Exception {
        run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        DevicesFragment devices = (DevicesFragment) run.open(main, R.id.devices);
        row(devices, R.string.info_firmware_version);
        run.awaitDialog(main.getString(R.string.new_firmware, "2.11.5"));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        dfuStarted("02_11_05_HW2_V04_E.zip");
        // what DfuService meets here: the DFU library looks the package's files up by their path under the working
        // directory (on a phone "/"), finds none under the JVM's, and reports a file error, which the app shows
        run.awaitDialog("DFU FILE ERROR");
        run.clickDialog(DialogInterface.BUTTON_NEUTRAL);

        row(devices, R.string.info_device_language);
        run.choose("русский"); // Russian, the other language of the device's speech chip
        run.awaitDialog(main.getString(R.string.switch_lang_ready_message, "русский"));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        dfuStarted("02_11_00_HW2_V04.zip");
    }

    @Test
    public void deviceScreenShowsTheReportsAndWorksItsActions() {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        DevicesFragment devices = (DevicesFragment) run.open(main, R.id.devices);
        assertEquals("2.11.0", item(devices, R.string.info_firmware_version).getSubItem());
        assertEquals("87%", item(devices, R.string.info_battery).getSubItem());
        assertEquals("64%", item(devices, R.string.info_volume).getSubItem());
        assertEquals(main.getString(R.string.info_sub_pls_cal), item(devices, R.string.info_sensor_calibration).getSubItem());
        assertEquals("English", item(devices, R.string.info_device_language).getSubItem());

        // pull-to-refresh sends the time again, and the device reports its state
        int frames = device.received().size();
        pull(devices.getView().findViewById(R.id.swipe_info));
        run.idleFor(Duration.ofSeconds(2));
        assertTrue(device.received().stream().skip(frames).anyMatch(f -> f[0] == 0x0B));

        // rename: an empty name is refused, a new one reaches the device and is remembered
        row(devices, R.string.info_device_name);
        Dialog naming = run.dialog();
        ((EditText) naming.findViewById(R.id.edit_text)).setText("");
        naming.findViewById(R.id.button1).performClick();
        run.awaitDialog(main.getString(R.string.Name_must_not_be_empty));
        run.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) naming.findViewById(R.id.edit_text)).setText("Lane 4");
        naming.findViewById(R.id.button1).performClick();
        Marlin renamed = main.getMarlin();
        run.idleUntil(() -> main.getMarlin() != renamed && connected(main), 20); // paired again, by the name advertised
        assertEquals("Lane 4", device.name());
        assertEquals("Lane 4", main.getMarlin().getName());
        assertEquals("Lane 4", new DeviceSetting(main).getCacheMarlinName());

        row(devices, R.string.info_factory_reset);
        run.awaitDialog(main.getString(R.string.want_reset));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        run.idleUntil(() -> Wearable.FACTORY_NAME.equals(device.name()), 10);

        // clear flash: the device empties its memory, the app connects again and finds nothing to sync
        assertTrue(device.memoryAddress() > 0);
        String synced = String.valueOf(device.memoryAddress()); // as after a sync of all it holds
        new DeviceSetting(main).setCacheMarlinSyncAddress(synced);
        row(devices, R.string.info_device_storage);
        run.choose(main.getString(R.string.clear_flash));
        run.awaitDialog(main.getString(R.string.want_clear_flash));
        run.clickDialog(DialogInterface.BUTTON_NEGATIVE); // No keeps the sync position
        assertEquals(synced, new DeviceSetting(main).getCacheMarlinSyncAddress());
        row(devices, R.string.info_device_storage);
        run.choose(main.getString(R.string.clear_flash));
        run.awaitDialog(main.getString(R.string.want_clear_flash));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Marlin cleared = main.getMarlin();
        run.awaitDialog(main.getString(R.string.clear_flash_done));
        run.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        run.idleUntil(() -> main.getMarlin() != cleared && connected(main), 30); // disconnected and paired again
        assertEquals(0, main.getMarlin().getCurrentMemoryAddress());
        assertEquals(0, device.memoryAddress());
        assertEquals("0", new DeviceSetting(main).getCacheMarlinSyncAddress());

        // remove device: forgotten, back to the search
        devices = (DevicesFragment) run.open(main, R.id.devices);
        devices.getView().findViewById(R.id.devices_page_button).performClick();
        run.step();
        assertEquals(null, new DeviceSetting(main).getCacheMarlinAddress());
        assertEquals(null, main.getMarlin());
        assertEquals(View.VISIBLE, devices.getView().findViewById(R.id.devices_searching_list).getVisibility());
        run.shotContent(main);
    }

    /**
     * A pull on the swipe-refresh layout: what the layout calls once the user's pull has ended (the spinner's
     * animation that ends in the call does not run under Robolectric).
     */
    private static void pull(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static DevicesFragment.NewsItem item(DevicesFragment devices, int title) {
        ListView rows = devices.getView().findViewById(R.id.custom_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            DevicesFragment.NewsItem item = (DevicesFragment.NewsItem) rows.getAdapter().getItem(i);
            if (item.getMainItem().equals(devices.getString(title))) return item;
        }
        throw new AssertionError("no row " + devices.getString(title));
    }

    @Test
    public void calibrationRunsToItsEnd() {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        DevicesFragment devices = (DevicesFragment) run.open(main, R.id.devices);
        row(devices, R.string.info_sensor_calibration);
        run.awaitDialog(main.getString(R.string.want_cal));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        View calibration = run.shotContent(main).getView();
        Button button = calibration.findViewById(R.id.cal_op_bn);
        run.idleUntil(() -> button.getText().toString().equals(main.getString(R.string.OK)), 60);
        run.shotContent(main);
        assertEquals(main.getString(R.string.cal_complete), ((TextView) calibration.findViewById(R.id.cal_header)).getText().toString());
        assertEquals("100%", ((TextView) calibration.findViewById(R.id.cal_z_percentage)).getText().toString());
        assertTrue(device.calibrated());

        button.performClick();
        pull(devices.getView().findViewById(R.id.swipe_info)); // the device reports itself calibrated
        run.idleUntil(() -> item(devices, R.string.info_sensor_calibration).getSubItem().equals(main.getString(R.string.info_sub_calibrated)), 10);
    }

    @Test
    public void heartRateStrapIsPairedToTheDevice() {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        row((DevicesFragment) run.open(main, R.id.devices), R.string.info_polar_device);
        View strap = run.shotContent(main).getView();
        RecyclerView found = strap.findViewById(R.id.oh1_recycler_view);
        run.idleUntil(() -> found.getChildCount() == 1, 10);
        run.shotContent(main);
        found.getChildAt(0).performClick();
        strap.findViewById(R.id.btn_pair).performClick();
        run.idleUntil(() -> strap.findViewById(R.id.layout_paired).getVisibility() == View.VISIBLE, 10);
        assertEquals(Wearable.STRAP_ID, device.strapId());
        assertEquals(String.format("%08X", Wearable.STRAP_ID), ((TextView) strap.findViewById(R.id.oh1_name)).getText().toString());
        TextView heartRate = strap.findViewById(R.id.heart_rate);
        run.idleUntil(() -> heartRate.getText().toString().equals(main.getString(R.string.d_BPM, 128)), 10);
        run.shotContent(main);
    }

    /** With the EPO check on (the setting's default), the home screen finds the device's GPS data old and sends new. */
    @Test
    public void gpsAssistDataGoesFromHomeThroughTheWorkerToTheDevice() throws Exception {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        assertTrue(new UserSetting(main).isCheckEPO());
        run.open(main, R.id.start_swim);
        run.awaitDialog(main.getString(R.string.confirm_update_gps));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Marlin before = main.getMarlin();
        run.idleUntil(() -> device.gpsData() != null && main.getMarlin() != before && connected(main), 120);
        run.shotContent(main);

        // the first day of the EPO file from the current 6-hour window on, as AgpsWorker sent it
        byte[] epo = Files.readAllBytes(new FileHelper(main).epoFile().toPath());
        int first = 0;
        long gpsEpoch = 315964800000L;
        while ((le24(epo, first) + 6) * 3600000L + gpsEpoch < System.currentTimeMillis()) first += 72;
        assertArrayEquals(Arrays.copyOfRange(epo, first, first + 9216), device.gpsData());

        // connected again, the home screen asks the device once more and finds its data up to date
        run.idleUntil(() -> device.received().stream().filter(f -> f[0] == 0x38).count() == 2, 20);
        run.idleFor(Duration.ofSeconds(5));
        assertNotEquals(main.getString(R.string.confirm_update_gps), AppRun.dialogMessage());
    }

    private static int le24(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16;
    }

    @Test
    public void modeSetupSendsPoolAndOpenWaterOptionsToTheDevice() {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        run.startSwim(main);
        run.shown(main).getView().findViewById(R.id.later_button).performClick(); // the swims stay on the device
        View home = run.shown(main).getView();

        // pool: a feedback switch and the pool length, the heart-rate zone and the lap pace, then SET
        home.findViewById(R.id.pool_button).performClick();
        View pool = run.shotContent(main).getView();
        pool.findViewById(R.id.button_feedback).performClick();
        View feedback = run.shotContent(main).getView();
        toggle(labelled(feedback, SwitchItem.class, "Total Swim Time"));
        labelled(feedback, SelectItem.class, "Set pool length").findViewById(R.id.select_plus_button).performClick();
        main.onBackPressed();
        pool.findViewById(R.id.button_tempo).performClick();
        View target = run.shotContent(main).getView();
        target.findViewById(R.id.heart_rate_switch).performClick(); // off, then on: the whole range
        target.findViewById(R.id.heart_rate_switch).performClick();
        target.findViewById(R.id.lap_pace_switch).performClick();
        main.onBackPressed();
        int sent = device.received().size();
        pool.findViewById(R.id.set_button).performClick();
        run.idleFor(Duration.ofSeconds(3));
        List<byte[]> frames = device.received().subList(sent, device.received().size());
        byte[] settings = frame(frames, 0x0A);
        assertEquals(1, settings[8]); // 50 m
        assertEquals(0x03 ^ 0x02, settings[9]); // Total Swim Time (bit 1) switched off
        assertEquals(18, ((settings[5] & 0xFF) << 8 | (settings[6] & 0xFF)) / 100); // lap pace 185.0 s in tenths
        assertArrayEquals(new byte[]{0x36, 31, (byte) 219}, Arrays.copyOf(frame(frames, 0x36), 3));
        assertEquals(1, frame(frames, 0x09)[1]);
        frame(frames, 0x0B);
        assertEquals(1, main.getMarlin().getPoolLenIndex()); // as the device reports its settings back
        main.onBackPressed();

        // open water: a feedback switch, the stroke rate and the heart-rate zone, then SET
        home.findViewById(R.id.open_water_button).performClick();
        View open = run.shotContent(main).getView();
        open.findViewById(R.id.button_feedback_ow).performClick();
        toggle(labelled(run.shotContent(main).getView(), SwitchItem.class, "Report Stroke Rate"));
        main.onBackPressed();
        open.findViewById(R.id.button_tempo_ow).performClick();
        target = run.shotContent(main).getView();
        target.findViewById(R.id.spm_switch).performClick();
        target.findViewById(R.id.heart_rate_switch).performClick();
        target.findViewById(R.id.heart_rate_switch).performClick();
        main.onBackPressed();
        sent = device.received().size();
        open.findViewById(R.id.set_button_ow).performClick();
        run.idleFor(Duration.ofSeconds(3));
        frames = device.received().subList(sent, device.received().size());
        settings = frame(frames, 0x21);
        assertEquals(0x0B | 0x20, settings[9]); // Report Stroke Rate (bit 5) switched on
        assertEquals(0, settings[7]); // stroke rate target off
        assertArrayEquals(new byte[]{0x37, 31, (byte) 219}, Arrays.copyOf(frame(frames, 0x37), 3));
        assertEquals(0, frame(frames, 0x09)[1]);
        frame(frames, 0x0B);
    }

    private static byte[] frame(List<byte[]> frames, int op) {
        return frames.stream().filter(f -> f[0] == (byte) op).findFirst().orElseThrow(() -> new AssertionError("no frame " + op));
    }

    /** The option row of the type whose label is the option's name as the app shows it. */
    private static <T extends View> T labelled(View root, Class<T> type, String option) {
        String label = SystemHelper.getStringByName(root.getContext(), option);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (type.isInstance(p)) return type.cast(p);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + label);
    }

    /** Switches the option as a user's tap does (SwitchItem reports pressed switches only). */
    private static void toggle(SwitchItem item) {
        item.getSwitch_bn().setPressed(true);
        item.getSwitch_bn().performClick();
    }

    /** Waits for DfuService to be started with the device's address and the firmware package downloaded from S3. */
    private void dfuStarted(String zip) throws Exception {
        int before = run.startedServices.size();
        run.idleUntil(() -> run.startedServices.stream().skip(before)
                .anyMatch(i -> i.getComponent().getClassName().equals(DfuService.class.getName())), 30);
        Intent dfu = run.startedServices.stream().skip(before)
                .filter(i -> i.getComponent().getClassName().equals(DfuService.class.getName())).findFirst().get();
        assertEquals(Wearable.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        byte[] served = IOUtils.toByteArray(AWSMobileClient.defaultMobileClient().getAmazonS3Client()
                .getObject("marlinfirmware", "general/" + zip).getObjectContent());
        assertArrayEquals(served, Files.readAllBytes(Paths.get(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
    }

    /** Clicks the row of the device's info list with the title. */
    private static void row(DevicesFragment devices, int title) {
        ListView rows = devices.getView().findViewById(R.id.custom_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == item(devices, title)) rows.performItemClick(null, i, i);
        }
    }

    private static boolean connected(MainActivity main) {
        return main.getMarlin() != null && Marlin.MARLIN_STATE_CONNECTED.equals(main.getMarlin().getState());
    }
}

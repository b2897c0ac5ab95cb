package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.DeviceFragment.DevicesFragment;
import com.zenrino.marlin.Fragment.Home.MainFragment;
import com.zenrino.marlin.Object.Settings.DeviceSetting;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensmarlin.Marlin;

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
        main.finish();
        run.step();
        run.current = run.build(run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()));
        MainActivity next = run.follow(MainActivity.class);
        assertTrue(next.getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
        run.idleUntil(() -> connected(next), 20);
        assertEquals(Wearable.ADDRESS, next.getMarlin().getAddress());
        run.shotContent(next);
    }

    private static boolean connected(MainActivity main) {
        return main.getMarlin() != null && Marlin.MARLIN_STATE_CONNECTED.equals(main.getMarlin().getState());
    }
}

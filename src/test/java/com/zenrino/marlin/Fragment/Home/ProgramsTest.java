/*
 * Tests the training-program screens against the cloud program table. Rows are saved through
 * DynamoDBMapper under the test's email, the user signs up, and ProgramTabFragment's pool and
 * open-water ProgramsFragment lists are read back through their row labels. Editor saves are
 * confirmed by awaitRow, which polls the table for a row with the expected name, and then by
 * parsing that row's Prog JSON. Other tests pair the AppRun Wearable and send a program to it, or
 * queue programs on the relay so that the next start pulls them. The screen helpers names and tap
 * call run.shown first, so the current fragment is laid out before its children are read.
 */
package com.zenrino.marlin.Fragment.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.AppRun;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.Fragment.Home.PLMode.ProgramsFragment;
import com.zenrino.marlin.Object.Programs.OWStep;
import com.zenrino.marlin.Object.Programs.Set;
import com.zenrino.marlin.Object.Programs.Step;
import com.zenrino.marlin.R;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Training programs: the list from the cloud in the pool and open-water tabs, the program editor, the TrainingPeaks pull. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ProgramsTest {

    /**
     * A new AppRun per test method supplies sign-up, navigation, shots, context menus and idle
     * waits.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * The program table's hash key is this email (see rows), so each test reads only the rows it
     * wrote itself.
     */
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";

    @Test
    public void cloudProgramsFillBothTabsAndOneIsDeleted() {
        // LastEditTime is 1765000000 + id, so 103 is the newest, then 102, then 101. The pool tab
        // lists Easy 400 (103) above Sprint ladder (101), and Lake loop (type 1) goes to the
        // open-water tab.
        mapper().save(program(101, "Sprint ladder", 0, poolSet()));
        mapper().save(program(102, "Lake loop", 1, openSet()));
        mapper().save(program(103, "Easy 400", 0, poolSet()));
        MainActivity main = run.signUp(user);
        ProgramTabFragment tabs = (ProgramTabFragment) run.open(main, R.id.programs);
        ListView pool = list(tabs.getPoolFrag());
        assertEquals(List.of("Easy 400", "Sprint ladder"), names(pool)); // the newest edit first

        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // shotContent lays out the newly selected open-water tab before its rows are counted.
        run.shotContent(main);
        assertEquals(List.of("Lake loop"), names(list(tabs.getOpenFrag())));

        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Laying out the pool tab again gives the context menu attached rows to act on.
        run.shown(main);
        // Row 0 is Easy 400, id 103; it leaves the list at once, while the cloud delete is awaited
        // separately.
        run.contextMenu(pool, 0, "Delete");
        assertEquals(List.of("Sprint ladder"), names(pool));
        run.idleUntil(() -> mapper().load(MarlinProgramTable.class, email, 103) == null, 20);
        // Only rows 101 and 102 remain under this email.
        assertEquals(2, rows().size());
    }

    @Test
    public void poolProgramIsCreatedThenEdited() throws Exception {
        MainActivity main = run.signUp(user);
        ProgramTabFragment tabs = (ProgramTabFragment) run.open(main, R.id.programs);
        // The add button opens the program editor as the new content.
        tabs.getPoolFrag().getView().findViewById(R.id.btn_add_program).performClick();
        View editor = run.shotContent(main).getView();
        // With an empty name, the save shows the error on the TextInputLayout and leaves the
        // editor open.
        editor.findViewById(R.id.new_program_save_button).performClick(); // no name yet
        assertEquals(main.getString(R.string.message_program_name_cannot_be_empty),
                ((TextInputLayout) editor.findViewById(R.id.input_program_name_layout)).getError().toString());
        ((EditText) editor.findViewById(R.id.input_program_name)).setText("Threshold 10x100");

        // Two steps are added, and the second step's rest-mode toggle is set to its second button.
        addSet(main, editor, 2, "-rest-time"); // the second step on rest time
        editor.findViewById(R.id.new_program_save_button).performClick();

        MarlinProgramTable saved = awaitRow("Threshold 10x100");
        assertEquals(0, saved.getType());
        // Prog holds one JSON string per set; the first set's Steps array should have the two
        // steps just added.
        JSONArray steps = new JSONObject(saved.getProg().get(0)).getJSONArray("Steps");
        assertEquals(2, steps.length());
        assertEquals("1", steps.getJSONObject(1).getString("Step_Mode")); // rest time
        assertEquals(List.of("Threshold 10x100"), names(list(tabs.getPoolFrag())));

        // LastEditTime has a one-second resolution, so without this wait the strict greater-than
        // check below could fail.
        sleepToTheNextSecond(); // edit times are in seconds
        run.contextMenu(list(tabs.getPoolFrag()), 0, "Edit");
        editor = run.shotContent(main).getView();
        assertEquals(main.getString(R.string.Edit_Training_Program), ((TextView) editor.findViewById(R.id.edit_program_title)).getText());
        ((EditText) editor.findViewById(R.id.input_program_name)).setText("Threshold 12x100");
        editor.findViewById(R.id.new_program_save_button).performClick();
        MarlinProgramTable edited = awaitRow("Threshold 12x100");
        // The same ProgID, together with a single row, shows the edit overwrote the row instead of
        // adding a new one.
        assertEquals(saved.getProgID(), edited.getProgID());
        assertTrue(edited.getLastEditTime() > saved.getLastEditTime());
        assertEquals(1, rows().size());
    }

    @Test
    public void openWaterProgramIsCreated() throws Exception {
        MainActivity main = run.signUp(user);
        ProgramTabFragment tabs = (ProgramTabFragment) run.open(main, R.id.programs);
        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lays out the open-water tab so its add button belongs to an attached view.
        run.shown(main);
        tabs.getOpenFrag().getView().findViewById(R.id.btn_add_program).performClick();
        View editor = run.shotContent(main).getView();
        ((EditText) editor.findViewById(R.id.input_program_name_ow)).setText("Buoy to buoy");
        // The single step has its length-by toggle set to its second button, which should read
        // back as TIME.
        addSet(main, editor, 1, "-by-time"); // its step's length by time
        editor.findViewById(R.id.new_program_save_button).performClick();

        MarlinProgramTable saved = awaitRow("Buoy to buoy");
        assertEquals(1, saved.getType());
        // Each entry of Steps is itself a JSON string, so it is read with getString and parsed
        // again before OWStep.fromJSON reads it.
        JSONObject firstStep = new JSONObject(new JSONObject(saved.getProg().get(0)).getJSONArray("Steps").getString(0));
        assertEquals(OWStep.LengthType.TIME, OWStep.Companion.fromJSON(firstStep.toString()).getLengthType());
        // The save returns to the list, which must be laid out before its rows are read.
        run.shown(main);
        assertEquals(List.of("Buoy to buoy"), names(list(tabs.getOpenFrag())));
    }

    /** A pool program sent from the pool setup's list, the user going back at once: it still reaches the device, and says so. */
    @Test
    public void programSentThenBackReachesTheDevice() {
        MarlinProgramTable sent = program(101, "Sprint ladder", 0, poolSet());
        // Three sets make the transfer several frames long, so it is still running when the screen
        // goes.
        sent.setProg(List.of(poolSet(), poolSet(), poolSet())); // its last frame goes out after the screen has gone
        mapper().save(sent);
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        // Pairing and starting a swim lead to the pool setup screen, from which the program list
        // is reached.
        run.pair(main);
        run.startSwim(main);
        // Every DeviceConnectDialogFragment that appears is answered with Later until some other
        // fragment is shown.
        while (run.shotContent(main) instanceof DeviceConnectDialogFragment) { // the new program and the swims: later
            run.shown(main).getView().findViewById(R.id.later_button).performClick();
        }
        run.shown(main).getView().findViewById(R.id.pool_button).performClick();
        run.shown(main).getView().findViewById(R.id.button_training).performClick();
        ProgramTabFragment tabs = (ProgramTabFragment) run.shotContent(main);
        ListView pool = list(tabs.getPoolFrag());
        assertEquals(List.of("Sprint ladder"), names(pool));
        // Selecting the row marks the program to send with the button below.
        pool.performItemClick(pool.getChildAt(0), 0, 0);
        tabs.getPoolFrag().getView().findViewById(R.id.program_fragment_button).performClick();
        // Pressed back before any frame goes out; the three-second idle leaves time for every
        // frame, 100 ms apart, to reach the device.
        main.onBackPressed(); // before its sets and steps go out, 100 ms apart
        run.idleFor(Duration.ofSeconds(3));
        // The device reports program 101, and the success toast shows that the send still reported
        // back after the screen was gone.
        assertEquals(101, device.programId());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.message_set_program_success)));
    }

    /** Linked to TrainingPeaks with program sync on: the programs queued there arrive in the list at the next start. */
    @Test
    public void trainingPeaksProgramsArriveInTheList() throws Exception {
        // Sign-up comes first so the user's row exists when the link is stored on it.
        run.signUp(user);
        // The user links TrainingPeaks with program sync in the browser; the relay keeps the link on the user's row.
        AppRun.http("http://127.0.0.1:4571/trainingpeaks/auth?state=" + email + "+sync_programs", null);
        JSONObject queued = new JSONObject().put("email", email).put("programs", new JSONArray()
                .put(new JSONObject().put("ProgID", 7001).put("ProgName", "TP threshold").put("Type", 0)
                        .put("LastEditTime", 1765000000).put("Prog", new JSONArray().put(poolSet()))));
        // The relay holds program 7001 for this email, and the table lacks it, so its later
        // arrival can only come from the pull.
        AppRun.relay("/__tpprograms", queued.toString());
        assertNull(mapper().load(MarlinProgramTable.class, email, 7001));

        // The restart runs the start-up pull; the list is polled with a limit of 30.
        MainActivity main = run.restart();
        ProgramTabFragment tabs = (ProgramTabFragment) run.open(main, R.id.programs);
        run.idleUntil(() -> names(list(tabs.getPoolFrag())).contains("TP threshold"), 30);
        run.shotContent(main);
        // The pulled program is also written to the cloud table under the user's email.
        assertEquals("TP threshold", mapper().load(MarlinProgramTable.class, email, 7001).getProgName());
    }

    // ---- the screens

    private static ListView list(ProgramsFragment page) {
        // Returns the page's ListView without laying anything out; callers go through names, which
        // lays out first.
        return page.getView().findViewById(R.id.program_list);
    }

    /**
     * Counts only the rows currently attached as children of the list, after laying out the
     * current activity.
     */
    private List<String> names(ListView list) {
        run.shown((MainActivity) run.current);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.program_list_name)).getText().toString());
        }
        return names;
    }

    /**
     * Adds a set (the first name of the dropdown but one) of the given number of steps, sets the last step's first
     * toggles (rest mode for pool, length by for open water) to their second button, and saves the step and the set.
     */
    private void addSet(MainActivity main, View editor, int steps, String shot) {
        // Opens the set editor, picks dropdown entry 1, then adds the steps. With steps = 2 it
        // taps row 1 to open that step's editor, checks toggle_btn_1, and saves the step and then
        // the set. The last shotContent lands back on the program editor.
        editor.findViewById(R.id.btn_add_set).performClick();
        View set = run.shotContent(main).getView();
        pickSetName(set, 1);
        for (int i = 0; i < steps; i++) set.findViewById(R.id.btn_add_step).performClick();
        tap(set, steps - 1);
        View step = run.shotContent(main).getView();
        toggles(step).check(R.id.toggle_btn_1);
        run.shot(main, shot);
        step.findViewById(R.id.btn_save).performClick();
        run.shotContent(main).getView().findViewById(R.id.btn_save).performClick();
        run.shotContent(main);
    }

    /** Picks a set name from the dropdown (its row tap reaches the field's item listener). */
    private static void pickSetName(View set, int index) {
        AutoCompleteTextView name = set.findViewById(R.id.set_name);
        name.showDropDown();
        // The listener is called directly with null parent and view, passing the index as both
        // position and id.
        name.getOnItemClickListener().onItemClick(null, null, index, index);
    }

    /** Taps a row of the screen's RecyclerView. */
    private void tap(View screen, int row) {
        // run.shown lays the screen out so the RecyclerView has its rows as children before one is
        // clicked.
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        run.shown((MainActivity) run.current);
        rows.getChildAt(row).performClick();
    }

    /** The toggle group that shows on the step editor (rest mode, or length by). */
    private static MaterialButtonToggleGroup toggles(View step) {
        // Only one row's toggle group is visible in the step editor; the first visible one is
        // returned, and none visible fails the test.
        RecyclerView rows = step.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            MaterialButtonToggleGroup group = rows.getChildAt(i).findViewById(R.id.toggle_btn_group);
            if (group.getVisibility() == View.VISIBLE) return group;
        }
        throw new AssertionError("no toggles shown");
    }

    private static void sleepToTheNextSecond() {
        try {
            // 1100 ms crosses at least one whole-second boundary, so second-resolution edit times
            // differ.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the cloud

    private static DynamoDBMapper mapper() {
        return AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
    }

    /**
     * Builds a one-set program row for this email; LastEditTime is 1765000000 + id, so a larger id
     * sorts as a newer edit.
     */
    private MarlinProgramTable program(long id, String name, int type, String set) {
        MarlinProgramTable row = new MarlinProgramTable();
        row.setUserID(email);
        row.setProgID(id);
        row.setProgName(name);
        row.setType(type);
        row.setLastEditTime(1765000000L + id);
        row.setProg(List.of(set));
        return row;
    }

    /**
     * One freestyle step of 100 with 4 repetitions, inside a set named "Main set" at name index 1,
     * serialised as the set JSON Prog stores.
     */
    private static String poolSet() {
        Step step = new Step(1);
        step.set_step_style(0, "Freestyle");
        step.set_step_distance(100, "100");
        step.set_step_repetition(4);
        Set set = new Set(1);
        set.setName(1, "Main set");
        set.setSteps(new ArrayList<>(List.of(step)));
        return set.getSetJSON();
    }

    /**
     * One open-water step of 400 by distance with 60 of rest time, inside a set named "Warm up" at
     * name index 0.
     */
    private static String openSet() {
        Set set = new Set(1);
        set.setName(0, "Warm up");
        set.setOWSteps(new ArrayList<>(List.of(new OWStep(OWStep.LengthType.DISTANCE, 400, OWStep.Style.FREESTYLE, 1,
                OWStep.RestMode.REST_TIME, 60, 0, 0, 100))));
        return set.getSetJSON();
    }

    /**
     * Queries every program row under the email hash key; copying into an ArrayList reads all
     * pages of the mapper's lazy result, so size counts them all.
     */
    private List<MarlinProgramTable> rows() {
        MarlinProgramTable key = new MarlinProgramTable();
        key.setUserID(email);
        return new ArrayList<>(mapper().query(MarlinProgramTable.class, new DynamoDBQueryExpression<MarlinProgramTable>().withHashKeyValues(key)));
    }

    /**
     * The one-element array lets the lambda hand back the row it found; if several rows carry the
     * name, the last one in query order wins.
     */
    private MarlinProgramTable awaitRow(String name) {
        MarlinProgramTable[] found = new MarlinProgramTable[1];
        run.idleUntil(() -> {
            for (MarlinProgramTable row : rows()) if (name.equals(row.getProgName())) found[0] = row;
            return found[0] != null;
        }, 20);
        return found[0];
    }
}

package com.zenrino.marlin;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.ParentalConsentActivity;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.MySetting.ConnectFragment;
import com.zenrino.marlin.Fragment.MySetting.EndomondoAuthFragment;
import com.zenrino.marlin.Object.CustomUI.MultipleSwitchesItem;
import com.zenrino.marlin.Object.CustomUI.SwitchItem;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.SwimClub.SupportedSwimClub;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCoachTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings hub's screens worked as a user does, against the stand-ins: the personal profile and its age gate, the app
 * settings, connected services, swim clubs, and the about pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsTest {

    @Rule
    public final AppRun run = new AppRun();
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";

    private static DynamoDBMapper mapper() {
        return AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
    }

    /** Opens the settings hub, then its row (0 account, 1 personal, 2 app, 3 connected services, 4 swim clubs). */
    private Fragment openHubRow(MainActivity main, int row) {
        ViewGroup rows = run.open(main, R.id.my_setting).getView().findViewById(R.id.options);
        rows.getChildAt(2 * row).performClick(); // rows and separator lines alternate
        return run.shotContent(main);
    }

    /** Picks an entry of the list dialog on top and confirms it. */
    private void pick(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(index);
        run.clickDialog(BUTTON_POSITIVE);
    }

    /** Birth year, weight and gender saved to the user's row; a birth year under 16 in the EU signs out for a parent's consent. */
    @Test
    public void personalProfileSavedAndTheAgeGate() {
        MainActivity main = run.signUp(user);
        View page = openHubRow(main, 1).getView();
        ListView profile = page.findViewById(R.id.profile_list);
        int child = Calendar.getInstance().get(Calendar.YEAR) - 10;
        int[] values = {1980, 72, 1, child}; // year of birth, weight, gender (1: F), then a child's year of birth
        for (int i = 0; i < values.length; i++) {
            shadowOf(profile).performItemClick(i % 3);
            Dialog edit = ShadowDialog.getLatestDialog();
            ((NumberPicker) edit.findViewById(R.id.numberPicker1)).setValue(values[i]);
            edit.findViewById(R.id.button1).performClick();
            run.idleUntil(() -> page.findViewById(R.id.profile_progress).getVisibility() == View.GONE, 30);
            if (i == 2) {
                MarlinUserTable row = mapper().load(MarlinUserTable.class, email);
                assertEquals("1980", row.getUserDOB());
                assertEquals(72, row.getUserWeight());
                assertEquals("F", row.getUserGender());
                run.shot(main, "-saved");
            }
        }
        assertEquals(main.getString(R.string.ask_eu), AppRun.dialogMessage());
        run.clickDialog(BUTTON_POSITIVE); // in the EU
        ParentalConsentActivity consent = run.forResult(main, ParentalConsentActivity.class);
        consent.findViewById(R.id.btnAgree).performClick(); // "got it"
        run.returnResult(main, consent);
        run.follow(SignInActivity.class);
        run.idleUntil(() -> Boolean.FALSE.equals(mapper().load(MarlinUserTable.class, email).getGDPRValid()), 30);
        assertEquals(String.valueOf(child), mapper().load(MarlinUserTable.class, email).getUserDOB());
    }

    /** A weight saved as the user leaves the screen still reaches the row and the app; a save without the user's row says it failed. */
    @Test
    public void personalProfileLeftMidSaveOrWithoutItsRow() {
        MainActivity main = run.signUp(user);
        ListView profile = openHubRow(main, 1).getView().findViewById(R.id.profile_list);
        shadowOf(profile).performItemClick(1); // weight
        Dialog edit = ShadowDialog.getLatestDialog();
        ((NumberPicker) edit.findViewById(R.id.numberPicker1)).setValue(81);
        Runnable release = run.holdTasks(); // the save is held back
        try {
            edit.findViewById(R.id.button1).performClick();
            main.onBackPressed(); // the user leaves before it is done
        } finally {
            release.run();
        }
        run.idleUntil(() -> "81".equals(new UserSetting(main).getCacheUserWeight()), 30);
        assertEquals(81, mapper().load(MarlinUserTable.class, email).getUserWeight());

        mapper().delete(mapper().load(MarlinUserTable.class, email));
        profile = openHubRow(main, 1).getView().findViewById(R.id.profile_list);
        shadowOf(profile).performItemClick(2); // gender
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        run.awaitDialog("Failed to updated your profiles");
        run.shot(main, "-failed");
    }

    /** Each app option is changed and kept when the screen opens again; the bar-chart option shows on the home screen. */
    @Test
    public void appSettingsKeptAndTheBarChartOnHome() {
        MainActivity main = run.signUp(user);
        ViewGroup options = openHubRow(main, 2).getView().findViewById(R.id.options);
        String[] changed = new String[options.getChildCount() / 2];
        for (int i = 0; i < changed.length; i++) {
            TextView value = options.getChildAt(2 * i).findViewById(R.id.subItem);
            String before = value.getText().toString();
            options.getChildAt(2 * i).performClick();
            pick(1); // No, or "always" for the route publishing
            changed[i] = value.getText().toString();
            assertNotEquals(before, changed[i]);
        }
        main.onBackPressed();
        options = openHubRow(main, 2).getView().findViewById(R.id.options);
        for (int i = 0; i < changed.length; i++) {
            assertEquals(changed[i], ((TextView) options.getChildAt(2 * i).findViewById(R.id.subItem)).getText().toString());
        }
        main.onBackPressed();
        View home = run.open(main, R.id.start_swim).getView();
        assertEquals(View.GONE, home.findViewById(R.id.trendViewFrame).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.totalDistanceView).getVisibility());
    }

    /** The user guide, support and privacy pages load their addresses, Japan's own where the phone is set to Japan. */
    @Test
    public void aboutPagesLoadTheirAddresses() {
        MainActivity main = run.signUp(user);
        int[] buttons = {R.id.user_guide_bn, R.id.support_bn, R.id.privacy_bn};
        String[][] pages = {{"http://guide.example/user-guide", "https://helpdesk.example/helpdesk", "https://helpdesk.example/privacy"},
                {"http://guide.example/user-guide-jp", "https://www.support-jp.example/support/", "https://www.support-jp.example/privacy/"}};
        Locale locale = Locale.getDefault();
        try {
            for (String[] addresses : pages) {
                for (int i = 0; i < buttons.length; i++) {
                    run.open(main, R.id.about_platysnes).getView().findViewById(buttons[i]).performClick();
                    WebView page = run.shotContent(main).getView().findViewById(R.id.webview);
                    assertEquals(addresses[i], shadowOf(page).getLastLoadedUrl());
                }
                Locale.setDefault(Locale.JAPAN);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The first text field in the view's tree. */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = field(((ViewGroup) view).getChildAt(i));
            if (field != null) return field;
        }
        return null;
    }

    /** Types the text into the prompt on top and confirms it. */
    private void prompt(String text) {
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        run.clickDialog(BUTTON_POSITIVE);
    }

    /** A club added with a wrong then the right coach ID (the coach gets the student), refused twice, then edited. */
    @Test
    public void swimClubsAddedOnceThenEdited() {
        String coachEmail = "coach" + System.nanoTime() + "@example.com";
        MarlinUserTable coachRow = new MarlinUserTable();
        coachRow.setUserID(coachEmail);
        mapper().save(coachRow);
        MarlinCoachTable coach = new MarlinCoachTable(); // the shared table: removed at the end
        coach.setSwimClubID(SupportedSwimClub.testclub.getId());
        coach.setCoachID("C" + System.nanoTime());
        coach.setCoachUserID(coachEmail);
        coach.setCoachName("Coach " + user);
        mapper().save(coach);
        try {
            MainActivity main = run.signUp(user);
            ListView clubs = openHubRow(main, 4).getView().findViewById(R.id.swimClubList);
            for (int attempt = 0; attempt < 2; attempt++) {
                shadowOf(main).clickMenuItem(R.id.action_add);
                View page = run.shotContent(main).getView();
                ListView form = page.findViewById(R.id.infoList);
                shadowOf(form).performItemClick(0);
                pick(SupportedSwimClub.list.indexOf(SupportedSwimClub.testclub));
                for (int field = 1; field <= 2; field++) {
                    shadowOf(form).performItemClick(field);
                    prompt("value " + field);
                }
                for (String coachId : attempt == 0 ? new String[] {"nobody", coach.getCoachID()} : new String[] {coach.getCoachID()}) {
                    shadowOf(form).performItemClick(3);
                    prompt(coachId);
                    if (coachId.equals("nobody")) run.answerDialog(main, R.string.coach_not_exist);
                }
                run.idleUntil(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE, 30);
                shadowOf(main).clickMenuItem(R.id.action_save);
                if (attempt == 1) {
                    run.answerDialog(main, R.string.message_cannot_register_swim_club_twice);
                    main.onBackPressed();
                }
                run.idleUntil(() -> clubs.getAdapter().getCount() == 1 && clubs.isShown(), 30);
            }
            run.idleUntil(() -> {
                Map<String, Set<String>> students = mapper().load(MarlinUserTable.class, coachEmail).getStudentList();
                return students != null && students.get(coach.getSwimClubID()).contains(email);
            }, 30);

            run.shotContent(main);
            clubs.getChildAt(0).performLongClick(); // the row's menu: Edit
            shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            ListView form = run.shotContent(main).getView().findViewById(R.id.infoList);
            shadowOf(form).performItemClick(1);
            prompt("edited");
            shadowOf(main).clickMenuItem(R.id.action_save);
            run.idleUntil(() -> clubs.isShown() && mapper().load(MarlinUserTable.class, email).getSwimClubs().get(0).contains("edited"), 30);
            run.shotContent(main);
        } finally {
            mapper().delete(coach);
        }
    }

    /** Switches a service row's toggle as a finger does. */
    private static void flip(SwitchItem row) {
        row.getSwitch_bn().setPressed(true);
        row.getSwitch_bn().performClick();
        row.getSwitch_bn().setPressed(false);
    }

    /** Each service is linked (its web page, or its login) and unlinked from its row; Swim Smooth links from its button. */
    @Test
    public void connectedServicesLinkAndUnlink() throws Exception {
        for (String platform : new String[] {"garmin", "swimdotcom"}) {
            AccountTest.relay("__accounts", new JSONObject().put("platform", platform).put("username", user).put("password", AppRun.PASSWORD));
        }
        MainActivity main = run.signUp(user);
        View page = openHubRow(main, 3).getView();
        ViewGroup services = page.findViewById(R.id.connect_option);
        for (int i = 1; i < services.getChildCount(); i += 2) { // rows and separator lines alternate
            View row = services.getChildAt(i);
            SwitchItem toggle = row instanceof MultipleSwitchesItem ? ((MultipleSwitchesItem) row).getSwitch(0) : (SwitchItem) row;
            flip(toggle);
            run.idleFor(Duration.ofSeconds(1));
            View auth = run.shotContent(main).getView();
            toggle.setChecked(false); // shown again only by the screen's check of the link once back
            WebView web = auth.findViewById(R.id.webview);
            if (web != null) { // the browser's part: the platform's page links the account
                assertTrue(AppRun.http(shadowOf(web).getLastLoadedUrl(), null).contains("is now linked"));
                main.onBackPressed();
            } else {
                boolean swimdotcom = auth.findViewById(R.id.swimdotcom_username) != null;
                ((TextView) auth.findViewById(swimdotcom ? R.id.swimdotcom_username : R.id.garmin_username)).setText(user);
                ((TextView) auth.findViewById(swimdotcom ? R.id.swimdotcom_password : R.id.garmin_password)).setText(AppRun.PASSWORD);
                auth.findViewById(swimdotcom ? R.id.submit_swimdotcom_button : R.id.submit_garmin_button).performClick();
                if (!swimdotcom) run.answerDialog(main, R.string.garmin_auth_done_msg);
            }
            run.idleUntil(toggle::isChecked, 30);
            run.shot(main, "-linked");
            flip(toggle);
            run.clickDialog(BUTTON_POSITIVE); // disconnect: Yes
            run.idleUntil(() -> !toggle.isChecked(), 30);
            if (AppRun.dialogMessage() != null) run.clickDialog(BUTTON_POSITIVE);
        }

        TextView swimSmooth = page.findViewById(R.id.app_status).findViewById(R.id.platform_item_status);
        assertEquals(main.getString(R.string.platform_not_connected), swimSmooth.getText().toString());
        page.findViewById(R.id.app_status).findViewById(R.id.platform_item_bn).performClick();
        WebView guru = run.shotContent(main).getView().findViewById(R.id.webview);
        String link = shadowOf(guru).getLastLoadedUrl();
        assertTrue(AppRun.http(link, null).contains("<form"));
        assertTrue(AppRun.http(link, "email=" + URLEncoder.encode(email, "UTF-8")).contains("is now linked"));
        main.onBackPressed();
        run.idleUntil(() -> swimSmooth.getText().toString().equals(main.getString(R.string.platform_connected)), 30);
        run.shotContent(main);
    }

    /** Left while its request is on its way, an unlink's screen is gone when the reply comes: the reply still shows the result. */
    @Test
    public void unlinkLeftBeforeItsReply() {
        MainActivity main = run.signUp(user);
        ViewGroup services = openHubRow(main, 3).getView().findViewById(R.id.connect_option);
        SwitchItem endomondo = (SwitchItem) services.getChildAt(5); // rows and separator lines alternate: the third row
        flip(endomondo);
        run.idleFor(Duration.ofSeconds(1));
        WebView web = run.shotContent(main).getView().findViewById(R.id.webview);
        endomondo.setChecked(false); // shown again only by the screen's check of the link once back
        assertTrue(AppRun.http(shadowOf(web).getLastLoadedUrl(), null).contains("is now linked"));
        main.onBackPressed();
        run.idleUntil(endomondo::isChecked, 30);
        flip(endomondo);
        Runnable release = run.holdTasks(); // the unlink's request is held back
        try {
            run.clickDialog(BUTTON_POSITIVE); // disconnect: Yes
            assertTrue(run.shown(main) instanceof EndomondoAuthFragment); // the screen that sends the request
            main.onBackPressed(); // the user leaves it before the reply
            assertTrue(run.shown(main) instanceof ConnectFragment); // a second later it has slid out
        } finally {
            release.run(); // the request goes out
        }
        run.awaitDialog(main.getString(R.string.success_deauth_from_s, main.getString(R.string.endomondo)));
        run.shot(main, "-dialog");
        assertNull(mapper().load(MarlinUserTable.class, email).getEndomondoToken());
        assertTrue(run.shown(main) instanceof ConnectFragment); // the reply leaves the screen the user is on
    }
}

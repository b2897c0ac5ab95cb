/*
 * Shows a settings screen of linked external accounts and keeps its switches in step with the
 * tokens stored on the server. initialPLatformActions builds one descriptor per service, and
 * onCreateView indexes them by name, inflates a row for each and seeds their enable flags from
 * local settings. Flipping a switch pushes an auth or deauth fragment onto the back stack.
 * Whenever the back stack count becomes 1, the listener runs an online check and starts
 * TokenCheckerBlock on a worker thread. That block reloads the user row from DynamoDB, resets the
 * flags and cached tokens, downloads a certificate file, then refreshes the switches on the UI
 * thread. onAttach must run first because it sets the context, activity and FragmentManager that
 * everything else uses.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Activity.LoginActivity;
import com.zenrino.marlin.Object.CustomUI.MultipleSwitchesItem;
import com.zenrino.marlin.Object.CustomUI.OnClickItemListener;
import com.zenrino.marlin.Object.CustomUI.OnSwitchItemChangeListener;
import com.zenrino.marlin.Object.CustomUI.PlatformItem;
import com.zenrino.marlin.Object.CustomUI.SeparatorLine;
import com.zenrino.marlin.Object.CustomUI.SwitchItem;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ConnectFragment extends Fragment {

    private static final String TAG = "ConnectFragment";

    /**
     * These names are both row titles and keys in the two maps. Every get() on a map below assumes
     * the key was registered in initialPLatformActions; an unregistered key returns null.
     */
    private final String SWIMSMOOTH = "Swim Smooth Guru";
    private final String STRAVA = "Strava";
    private final String ENDOMONDO = "Endomondo";
    private final String SWIMDOTCOM = "swim.com";
    private final String SPORTTRACKS = "Sporttracks";
    private final String TRAININGPEAKS = "Training Peaks";
    private final String TWOPEAK = "2PEAK";
    private final String GARMINCONNECT = "Garmin Connect";

    /**
     * Keys inside the TRAININGPEAKS token JSON. They must match the literals read back with
     * optBoolean in TokenCheckerBlock.
     */
    private final String SYNC_WORKOUTS = "sync_workouts";
    private final String SYNC_PROGRAMS = "sync_programs";

    /**
     * Captured in onAttach so the same manager that received the back-stack listener is the one it
     * is removed from in onDestroyView.
     */
    private FragmentManager fm;
    private Context mContext;
    private Activity mActivity;
    private ProgressBar progressBar;
    /**
     * Created in onCreateView. TokenCheckerBlock and UpdateTPTokenTask read it, so they only work
     * after the view has been created.
     */
    private UserSetting mUserSetting;
    /**
     * Kept so onDestroyView can remove exactly this instance. Each onCreateView registers a new
     * one.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * The lists keep display order. The maps are filled from them by name in onCreateView for
     * direct lookup.
     */
    private ArrayList<AppPlatform> app_platform = new ArrayList<>();
    private HashMap<String, AppPlatform> app_platform_map = new HashMap<>();

    private ArrayList<ConnectPlatform> connect_platform = new ArrayList<>();
    private HashMap<String, ConnectPlatform> connect_platform_map = new HashMap<>();

    /**
     * Started on a plain Thread by the back-stack listener, so it must not touch views directly.
     * All UI work is posted through runOnUiThread at the end.
     */
    private Runnable TokenCheckerBlock = new Runnable() {
        public void run() {

            DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            Log.d(TAG, "Load User table...");
            MarlinUserTable marlinUserTable = null;
            // Load the MarlinUserTable item by the user's email.
            try {
                // The email is used as the item key. On an exception marlinUserTable stays null,
                // the flag refresh is skipped, but the certificate download below still runs.
                marlinUserTable = dynamoDBMapper.load(MarlinUserTable.class, mUserSetting.getCacheUserEmail());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            Log.d(TAG, "Load User table...done ");

            // Null when the load failed or no row exists for this email. The current flags and
            // cached tokens are then left as they are.
            if (marlinUserTable != null) {
                String swim_smooth_token = marlinUserTable.getSwimSmoothToken();
                String strava_token = marlinUserTable.getStravaToken();
                String training_peaks_token = marlinUserTable.getTrainingPeaksToken();
                String endomondo_token = marlinUserTable.getEndomondoToken();
                String swimdotcom_creds = marlinUserTable.getSwimdotcomCreds();
                String sporttack_token = marlinUserTable.getSportTracksToken();
                String twoPeak_Creds = marlinUserTable.getTwoPeakToken();
                // Item is found.
                Log.d(TAG, "User user settings ");
                // A service counts as linked exactly when its stored token is non-null. No other
                // check is made on the token contents.
                app_platform_map.get(SWIMSMOOTH).enable = swim_smooth_token != null;
                connect_platform_map.get(TRAININGPEAKS).enable = training_peaks_token != null;
                connect_platform_map.get(STRAVA).enable = strava_token != null;
                connect_platform_map.get(ENDOMONDO).enable = endomondo_token != null;
                connect_platform_map.get(SWIMDOTCOM).enable = swimdotcom_creds != null;
                connect_platform_map.get(SPORTTRACKS).enable = sporttack_token != null;
                connect_platform_map.get(TWOPEAK).enable = twoPeak_Creds != null;
                // The GARMINCONNECT state comes from the locally cached username and password, not
                // from the server row, so it only changes here if the local cache changed.
                connect_platform_map.get(GARMINCONNECT).enable = mUserSetting.getCacheGarminUsername() != null && mUserSetting.getCacheGarminPassword() != null;

                // Cache every token locally, nulls included, so an unlinked service also clears
                // its cached value.
                mUserSetting.setCacheUserSwimSmooth(swim_smooth_token);
                mUserSetting.setCacheUserStrava(strava_token);
                mUserSetting.setCacheUserTrainingPeaks(training_peaks_token);
                mUserSetting.setCacheUserEndomondo(endomondo_token);
                mUserSetting.setCacheUserSwimdotcom(swimdotcom_creds);
                mUserSetting.setCacheUserSporttracks(sporttack_token);
                mUserSetting.setCacheUserTwoPeak(twoPeak_Creds);

                // Training Peaks
                try {
                    // The TRAININGPEAKS token is a JSON object that carries the two sync options.
                    // optBoolean gives false for an absent key. A null or non-JSON token throws,
                    // and the catch leaves the cached sync flags as they were.
                    JSONObject jsonObject = new JSONObject(marlinUserTable.getTrainingPeaksToken());
                    mUserSetting.setCacheUserTrainingPeaksSyncWorkouts(jsonObject.optBoolean("sync_workouts",false));
                    mUserSetting.setCacheUserTrainingPeaksSyncProgrmas(jsonObject.optBoolean("sync_programs", false));
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }

            // Fetches the file named by the cert_location string resource and stores it privately
            // as cert.crt.
            HttpURLConnection conn = null;
            FileOutputStream outputStream = null;
            try {
                // getResources runs on this worker thread and needs the fragment to still be
                // attached.
                conn = (HttpURLConnection) (new URL(getResources().getString(R.string.cert_location)).openConnection());
                InputStream is = null;
                try {
                    conn.connect();

                    // Any status other than 200 becomes an IOException. The catch at the next
                    // level logs it before anything is written.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        String code = String.valueOf(conn.getResponseCode());
                        String msg = conn.getResponseMessage();
                        throw new IOException("Certificate download failed: " + code + " " + msg);
                    }
                    is = conn.getInputStream();

                    byte[] buffer = null;
                    try {
                        // MODE_PRIVATE replaces any existing cert.crt. Bytes are copied in
                        // 4096-byte chunks until read returns -1.
                        outputStream = mContext.openFileOutput("cert.crt", Context.MODE_PRIVATE);
                        buffer = new byte[4096];
                        int length;
                        while ((length = is.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, length);
                        }

                    } catch (Exception e) {
                        throw e;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // Deletes only if the output file was opened, so a partially written file is
                    // removed. A failure before that point (connect or bad status) leaves any
                    // earlier cert.crt in place.
                    if (outputStream != null)
                        mContext.deleteFile("cert.crt");
                } finally {
                    // Both streams are closed whether the copy worked or not. Close errors are
                    // ignored.
                    try {
                        if (outputStream != null)
                            outputStream.close();
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                // The connection is released even when the download failed.
                if (conn != null)

                    conn.disconnect();
            }

            // View updates must happen on the UI thread. The switches take the refreshed flags and
            // the spinner hides once the server check is done.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Update switch ");
                    updateSwitch();
                    showProgressbar(false);
                }
            });
        }
    };

    ArrayList<SwitchItem> items = new ArrayList<>();
    ArrayList<PlatformItem> app_items = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must exist before the seeding below and before any switch listener writes sync flags.
        mUserSetting = new UserSetting(getContext());

        // Descriptors must be built before the maps and views below are filled from them.
        initialPLatformActions();
        View rootView = inflater.inflate(R.layout.fragment_connect2, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.p_bar);
        // Index by name. A duplicate name would overwrite the earlier entry in the map but still
        // appear twice in the list.
        for (AppPlatform app : app_platform)
            app_platform_map.put(app.name, app);
        for (ConnectPlatform conn : connect_platform)
            connect_platform_map.put(conn.name, conn);

        LinearLayout app_status = (LinearLayout) rootView.findViewById(R.id.app_status);
        LinearLayout connection_option = (LinearLayout) rootView.findViewById(R.id.connect_option);

        app_status.addView(new SeparatorLine(getContext()));
        // A separator goes before the first row and after every row, so n rows give n + 1
        // separators.
        for (int i = 0; i < app_platform.size(); ++i) {
            // The TRAININGPEAKS entry already has a multi-switch view from initialPLatformActions,
            // so only entries without a view get the default row built here.
            if (app_platform.get(i).view == null) {
                app_platform.get(i).initView();
            }
            app_status.addView(app_platform.get(i).view);
            app_status.addView(new SeparatorLine(getContext()));
        }
        connection_option.addView(new SeparatorLine(getContext()));
        for (int i = 0; i < connect_platform.size(); ++i) {
            if (connect_platform.get(i).view == null) {
                connect_platform.get(i).initView();
            }
            connection_option.addView(connect_platform.get(i).view);
            connection_option.addView(new SeparatorLine(getContext()));
        }

        // initialize from local settings
        app_platform_map.get(SWIMSMOOTH).enable = mUserSetting.getAccountSwimSmooth() != null;
        // Seed from the locally stored accounts so the switches show the last known state right
        // away. TokenCheckerBlock later replaces these flags with the server values.
        connect_platform_map.get(TRAININGPEAKS).enable = mUserSetting.getAccountTrainingPeaks() != null;
        connect_platform_map.get(STRAVA).enable = mUserSetting.getAccountStrava() != null;
        connect_platform_map.get(ENDOMONDO).enable = mUserSetting.getAccountEndomondo() != null;
        connect_platform_map.get(SWIMDOTCOM).enable = mUserSetting.getAccountSwimdotcom() != null;
        connect_platform_map.get(SPORTTRACKS).enable = mUserSetting.getAccountSporttracks() != null;
        connect_platform_map.get(TWOPEAK).enable = mUserSetting.getAccountTwoPeak() != null;
        connect_platform_map.get(GARMINCONNECT).enable = mUserSetting.getCacheGarminUsername() != null && mUserSetting.getCacheGarminPassword() != null;
        // reflect the local state on the switches
        updateSwitch();

        // The host activity must implement DrawerLocker or this cast throws. The drawer stays
        // disabled while this screen is shown.
        DrawerLocker locker = (DrawerLocker) mActivity;
        locker.setDrawerEnabled(false);

        // Fires on every back-stack change but acts only when the count is exactly 1. For example,
        // when an auth page pushed by auth() (count 2) is popped back to 1, the link state is
        // rechecked after the user returns.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();
                    if (backStackEntryCount == 1) {
                        // The callback tints and shows the spinner, then starts the server check
                        // on a new thread. TokenCheckerBlock hides the spinner again when it
                        // finishes.
                        SystemHelper.doOnlineAuthTask(mActivity, mContext, new DoOnlineAuthTaskHandler() {
                            @Override
                            public void doWithOnlineAuth() {
                                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBar), PorterDuff.Mode.MULTIPLY);
                                showProgressbar(true);
                                new Thread(TokenCheckerBlock).start();
                            }

                            @Override
                            public void onProgressUpdate(boolean show) {
                            }
                        }, true);
                        // Connect switches are enabled only while online and dimmed to half alpha
                        // when offline. The SWIMSMOOTH app row is not affected.
                        boolean isOnine = SystemHelper.isOnline(getContext());
                        for (ConnectPlatform platform : connect_platform) {
                            if (platform.view_class.equals(SwitchItem.class)) {
                                ((SwitchItem) platform.view).getSwitch_bn().setEnabled(isOnine);
                                ((SwitchItem) platform.view).getSwitch_bn().setAlpha(isOnine?1.0f:0.5f);
                            } else if (platform.view_class.equals(MultipleSwitchesItem.class)) {
                                ArrayList<SwitchItem> items = ((MultipleSwitchesItem) platform.view).getSwitchItems();
                                for (SwitchItem item : items) {
                                    item.getSwitch_bn().setEnabled(isOnine);
                                    item.getSwitch_bn().setAlpha(isOnine?1.0f:0.5f);
                                }
                            }
                        }
                    }

                    Log.e(TAG, "back stack entry count=" + backStackEntryCount);
                }
            }
        };
        // Added to the manager captured in onAttach. It is removed again in onDestroyView.
        fm.addOnBackStackChangedListener(backStackListener);

        Log.e(TAG, "back stack entry count=" + getFragmentManager().getBackStackEntryCount());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the listener from acting on this destroyed view's progress bar and
        // rows, and stops listeners piling up when the view is recreated.
        super.onDestroyView();
        if (backStackListener != null) {
            fm.removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
    }

    /**
     * Copies model state into the views and must run on the UI thread. It dispatches on the exact
     * view class recorded by initView.
     */
    private void updateSwitch() {
        for (int i = 0; i < app_platform.size(); ++i) {
            if (app_platform.get(i).view_class.equals(PlatformItem.class))
                ((PlatformItem) app_platform.get(i).view).setChecked(app_platform.get(i).enable);
        }
        for (int i = 0; i < connect_platform.size(); ++i) {
            if (connect_platform.get(i).view_class.equals(SwitchItem.class))
                ((SwitchItem) connect_platform.get(i).view).setChecked(connect_platform.get(i).enable);
            else if (connect_platform.get(i).view_class.equals(MultipleSwitchesItem.class)) {
                ConnectPlatform platform = connect_platform.get(i);
                MultipleSwitchesItem item = (MultipleSwitchesItem) platform.view;

                // For the multi-switch row, the two switches reflect the cached sync options
                // rather than the enable flag. Index 0 is workouts and index 1 is programs, in the
                // order they were added.
                if (platform.name.equals("Training Peaks")) {
                    // Gated on the locally stored account. Without one, both options show off
                    // whatever the cached sync flags say.
                    if (mUserSetting.getAccountTrainingPeaks() != null) {
                        item.getSwitch(0).setChecked(mUserSetting.getCacheUserTrainingPeaksSyncWorkouts());
                        item.getSwitch(1).setChecked(mUserSetting.getCacheUserTrainingPeaksSyncPrograms());
                    } else{
                        item.getSwitch(0).setChecked(false);
                        item.getSwitch(1).setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * GONE also removes the spinner's layout space, unlike INVISIBLE.
     */
    public void showProgressbar(boolean show) {

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The order of the adds here is the order rows appear on screen. Every auth (true) and deauth
     * (false) fragment is created up front, and each is reused on later taps.
     */
    private void initialPLatformActions() {
        app_platform.add(new AppPlatform(SWIMSMOOTH,
                getString(R.string.guru_explanation),
                false,
                getString(R.string.swimsmooth_link),
                R.drawable.swimsmooth_small,
                new SwimSmoothLinkFragment()));
        final ConnectPlatform tp = new ConnectPlatform(TRAININGPEAKS,
                false,
                R.drawable.connect_logo_trainingpeaks,
                TrainingPeaksAuthFragment.newInstance(true),
                TrainingPeaksAuthFragment.newInstance(false));
        // A combined row for TRAININGPEAKS whose two sync switches stand in for a single on/off
        // switch.
        MultipleSwitchesItem tpitem = new MultipleSwitchesItem(getContext(),
                R.drawable.connect_logo_trainingpeaks,
                false);
        // Turning on while unlinked records which option started the flow and opens the auth page.
        // While linked, it only writes the option into the server token JSON. The local flag is
        // set true in both cases, before any auth completes.
        tpitem.addSwitch("Synchronize Workouts", new OnSwitchItemChangeListener() {
            @Override
            public void onSwitchItemChange(int sp, boolean isChecked) {
                if (isChecked) {
                    if (!tp.enable) {
                        ((TrainingPeaksAuthFragment) tp.auth_fragment).setFirstChoice(SYNC_WORKOUTS);
                        tp.auth();
                    } else {
                        new UpdateTPTokenTask(ConnectFragment.this).execute(SYNC_WORKOUTS, true);
                    }

                    mUserSetting.setCacheUserTrainingPeaksSyncWorkouts(true);

                } else {
                    // When the row as a whole reports unchecked, the user is asked to disconnect
                    // and switch 0 is turned back on. Otherwise only sync_workouts is written
                    // false to the server.
                    MultipleSwitchesItem item = (MultipleSwitchesItem) tp.view;
                    if (!item.isChecked()) {
                        tp.deauth();
                        item.getSwitch(0).setChecked(true);
                    } else {
                        new UpdateTPTokenTask(ConnectFragment.this).execute(SYNC_WORKOUTS, false);
                    }

                    // The local workouts flag is cleared on every uncheck, including the path that
                    // only opens the disconnect dialog.
                    mUserSetting.setCacheUserTrainingPeaksSyncWorkouts(false);
                }
            }
        });
        // Same flow as the workouts switch, but for sync_programs and switch index 1.
        tpitem.addSwitch("Sychronize Training Programs", new OnSwitchItemChangeListener() {
            @Override
            public void onSwitchItemChange(int sp, boolean isChecked) {
                if (isChecked) {
                    if (!tp.enable) {
                        ((TrainingPeaksAuthFragment) tp.auth_fragment).setFirstChoice(SYNC_PROGRAMS);
                        tp.auth();
                    } else {
                        new UpdateTPTokenTask(ConnectFragment.this).execute(SYNC_PROGRAMS, true);
                    }

                    mUserSetting.setCacheUserTrainingPeaksSyncProgrmas(true);

                } else {
                    MultipleSwitchesItem item = (MultipleSwitchesItem) tp.view;

                    if (!item.isChecked()) {
                        tp.deauth();
                        item.getSwitch(1).setChecked(true);
                    } else {
                        new UpdateTPTokenTask(ConnectFragment.this).execute(SYNC_PROGRAMS, false);
                    }
                    // The local programs flag is cleared on every uncheck, mirroring the workouts
                    // switch.
                    mUserSetting.setCacheUserTrainingPeaksSyncProgrmas(false);
                }
            }
        });
        // Giving the descriptor its view here makes onCreateView skip the default initView() for
        // this entry.
        tp.initView(tpitem);
        connect_platform.add(tp);

        // The remaining services get the default single SwitchItem in onCreateView.
        connect_platform.add(new ConnectPlatform(STRAVA,
                false,
                R.drawable.connect_logo_strava,
                StravaAuthFragment.newInstance(true),
                StravaAuthFragment.newInstance(false)));

        connect_platform.add(new ConnectPlatform(ENDOMONDO,
                false,
                R.drawable.connect_logo_endomondo,
                EndomondoAuthFragment.newInstance(true),
                EndomondoAuthFragment.newInstance(false)));
        connect_platform.add(new ConnectPlatform(SWIMDOTCOM,
                false,
                R.drawable.connect_logo_swimdotcom,
                SwimdotcomAuthFragment.newInstance(true),
                SwimdotcomAuthFragment.newInstance(false)));
        connect_platform.add(new ConnectPlatform(SPORTTRACKS,
                false,
                R.drawable.connect_logo_sporttracks,
                SporttracksAuthFragment.newInstance(true),
                SporttracksAuthFragment.newInstance(false)));
        // The generic web auth page takes the service name to know which service it handles.
        connect_platform.add(new ConnectPlatform(TWOPEAK,
                false,
                R.drawable.connect_logo_2peak,
                GenericWebAuthFragment.newInstance(TWOPEAK, true),
                GenericWebAuthFragment.newInstance(TWOPEAK, false)));
        connect_platform.add(new ConnectPlatform(GARMINCONNECT,
                false,
                R.drawable.connect_logo_gramin,
                GarminAuthFragment.newInstance(true),
                GarminAuthFragment.newInstance(false)));
    }

    /**
     * Runs before onCreateView, so the context, activity and manager are set before the view code
     * and listeners use them. The context must be an Activity or the cast throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = (Activity) context;
        fm = getFragmentManager();
    }

    /**
     * Describes one linkable service: its name, whether it is currently treated as linked, its
     * connect and disconnect pages, and the row view that shows it.
     */
    private class ConnectPlatform {
        private String name;
        private boolean enable;
        private int drawable;
        private Fragment auth_fragment;
        private Fragment deauth_fragment;

        /**
         * Compared with equals rather than instanceof, so a view whose class is a subclass matches
         * neither branch in updateSwitch or the listener.
         */
        private Class view_class;
        private View view;

        /**
         * enable is a Boolean that is unboxed into the primitive field, so passing null would
         * throw.
         */
        private ConnectPlatform(String name,
                                Boolean enable,
                                int drawable,
                                Fragment auth_fragment,
                                Fragment deauth_fragment) {
            this.name = name;
            this.enable = enable;
            this.drawable = drawable;
            this.auth_fragment = auth_fragment;
            this.deauth_fragment = deauth_fragment;
            this.view = null;
            this.view_class = null;
        }

        /**
         * Asks for confirmation first. Only Yes pushes the disconnect page, and No just closes the
         * dialog. The switch state is not changed here.
         */
        private void deauth() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(
                    getString(R.string.disconnect_sport_s, name));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent loginActivityIntent = new Intent(getContext(), LoginActivity.class);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(
                                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
                            ).add(R.id.content_frame, deauth_fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            // Runs the commit at once, so the back-stack count changes and the
                            // listener fires before the dialog closes.
                            getFragmentManager().executePendingTransactions();
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(
                    getString(R.string.No),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();


        }

        /**
         * Pushes the connect page over content_frame with slide animations and a back-stack entry,
         * so popping it returns here and triggers the recheck.
         */
        private void auth() {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
            ).add(R.id.content_frame, auth_fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            // new Handler() binds to the calling thread's looper, so this must be called from the
            // UI thread, as the switch listeners are. The pending commit is forced to run after
            // 500 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().executePendingTransactions();
                }
            }, 500);

        }

        private void initView(View view) {
            view_class = view.getClass();
            this.view = view;
        }

        /**
         * Builds the default row. If the device is offline at creation time the switch starts
         * disabled.
         */
        private void initView() {
            this.view_class = SwitchItem.class;
            view = new SwitchItem(getContext(), name, drawable, 0, false);

            if(!SystemHelper.isOnline(mContext)){
                ((SwitchItem)view).setEnable(false);
            }

            ((SwitchItem) view).setOnCheckedChangeListener(new OnSwitchItemChangeListener() {
                @Override
                public void onSwitchItemChange(int sp, boolean isChecked) {

                    // Online is checked again on every flip. Offline, only a dialog is shown and
                    // the switch keeps its new position.
                    if(SystemHelper.isOnline(mContext)) {
                        if (isChecked) {
                            auth();
                        } else {
                            // The switch is set back to on until the disconnect page completes.
                            // The later server recheck then gives the real state.
                            deauth();
                            ((SwitchItem) view).setChecked(true);
                        }
                    }
                    else{
                        AppDialog.CreateDialogBox(getResources().getString(R.string.message_not_connect_to_internet), getContext());
                    }
                }
            });
        }
    }

    /**
     * An informational row for the companion app. Tapping it opens a link page and never starts
     * auth.
     */
    private class AppPlatform {
        private String name;
        private String explain;
        private Boolean enable;
        private String url;
        private Integer image_drawable;
        private Fragment url_fragment;

        private Class view_class;
        private View view;

        private AppPlatform(String name, String explain, Boolean enable, String url, Integer image_drawable, Fragment url_fragment) {
            this.name = name;
            this.explain = explain;
            this.enable = enable;
            this.url = url;
            this.image_drawable = image_drawable;
            this.url_fragment = url_fragment;
            this.view = null;
            this.view_class = null;
        }

        /**
         * Every tap pushes the same url_fragment with a back-stack entry, whatever accessory_id is
         * reported.
         */
        private void initView() {
            view = new PlatformItem(getContext(), name, explain, image_drawable, enable, url);
            this.view_class = PlatformItem.class;
            ((PlatformItem) view).setOnClickListener(new OnClickItemListener() {
                @Override
                public void onClick(int accessory_id) {
                    getFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
                    ).add(R.id.content_frame, url_fragment).addToBackStack(null).commit();
                }
            });
        }

        private void initView(View view) {
            this.view = view;
            view_class = view.getClass();
        }
    }

    /**
     * Writes one TRAININGPEAKS sync option into the server token JSON off the UI thread. The
     * params are a String key (sync_workouts or sync_programs) followed by a Boolean value.
     */
    private static class UpdateTPTokenTask extends AsyncTask<Object, Void, Void> {
        ConnectFragment self;


        public UpdateTPTokenTask(ConnectFragment self){
            this.self = self;
        }

        @Override
        protected Void doInBackground(Object... params) {
            String curr_choice = (String) params[0];
            // Unboxes the second parameter. A non-Boolean or null argument throws here.
            boolean curr_choice_enable = (Boolean) params[1];
            DynamoDBMapper dynamoDBMapper;
            MarlinUserTable marlinUserTable;
            try {
                dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                // If the client or the load throws, the task logs and stops without writing
                // anything.
                marlinUserTable = dynamoDBMapper.load(MarlinUserTable.class, self.mUserSetting.getCacheUserEmail());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return null;
            }

            // Nothing is written unless the row exists and already has a token, so this task never
            // creates a link for an unlinked account.
            if(marlinUserTable != null && marlinUserTable.getTrainingPeaksToken()!=null){
                try{
                    JSONObject jsonObject = new JSONObject(marlinUserTable.getTrainingPeaksToken());
                    // put replaces only this key and keeps any other fields. For example,
                    // {"sync_workouts":true} with (sync_programs, false) becomes
                    // {"sync_workouts":true,"sync_programs":false}.
                    jsonObject.put(curr_choice, curr_choice_enable);
                    marlinUserTable.setTrainingPeaksToken(jsonObject.toString());
                    // Saves the whole item back under the same email key.
                    dynamoDBMapper.save(marlinUserTable);
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }

            return null;
        }

        /**
         * Nothing happens on completion, so the switches are not refreshed from the saved value.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }
}

/*
 * Shows the swim-mode setup screen for one Marlin device, inflating either the pool layout or the
 * open-water layout according to the mode flag passed to newInstance. Each tile button pushes a
 * child screen over this one with add() and addToBackStack(), so this fragment stays underneath
 * and a back-stack listener restores the action-bar title when it is on top again. The set button
 * sends mode and report commands to the device, then on timers requests real-time data and sends
 * the saved swim-algorithm and magnetometer settings. In pool mode the device answers through
 * onSetCurrentProgram, which looks up the device's current program and resends it while a progress
 * bar locks the buttons.
 */
package com.zenrino.marlin.Fragment.Home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.Fragment.Home.OWMode.CoursesFragment;
import com.zenrino.marlin.Fragment.Home.PLMode.ProgramsFragment;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.ProgramSender;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

/**
 * Registered as the Marlin current-program listener only by the pool set button, through
 * setRealTime(this); the open-water path calls setRealTime() with no listener.
 */
public class ModeSetupFragment extends Fragment implements Marlin.SetCurrentProgramListener{
    private static final String ARG_MARLIN = "arg_marlin";
    private static final String ARG_MODE = "arg_mode";
    private static final String TAG = "ModeSetupFragment";

    /**
     * Taken from MainActivity in pool mode only, so it stays null in open-water mode and
     * onSetCurrentProgram then just hides the progress bar.
     */
    private ProgramController mProgramController = null;


    private Marlin mMarlin;
    private AppCompatActivity mActivity;
    private FragmentManager fm;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Defaults to true, so a fragment created without arguments shows the pool layout.
     */
    private Boolean is_pool = true;
    private RelativeLayout btn_ffb;
    private RelativeLayout btn_navi;
    private RelativeLayout btn_tempo;
    private RelativeLayout btn_training;
    private Button btn_set;
    private View rootView;
    /**
     * Must be set through setCallerFragment before onCreateView runs, or the check that skips the
     * program update sees null.
     */
    private Fragment callerFragment = null;
    /**
     * Created with the fragment and used for the delayed settings send and as the handler passed
     * to ProgramSender.
     */
    private Handler mHandler = new Handler(); // MSG handler;

    /**
     * Both values travel in the arguments Bundle, so they are restored in onCreate when the system
     * recreates the fragment.
     */
    public static ModeSetupFragment newInstance(Marlin marlin, Boolean is_pool) {
        ModeSetupFragment fragment = new ModeSetupFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MARLIN, marlin);
        args.putBoolean(ARG_MODE, is_pool);

        fragment.setArguments(args);
        return fragment;
    }

    public ModeSetupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMarlin = getArguments().getParcelable(ARG_MARLIN);
            is_pool = getArguments().getBoolean(ARG_MODE);
        }
    }

    /**
     * Sets the title on every resume; the back-stack listener covers the case where a child screen
     * is popped without this fragment being resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().setTitle(is_pool ? R.string.title_pool : R.string.title_open_water);    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (is_pool) {
            // Each branch assigns btn_set, btn_training, btn_ffb and btn_tempo, which showProgress
            // later enables and disables, so both layouts must supply all four views.
            rootView = inflater.inflate(R.layout.fragment_pool_mode, container, false);

            // AUDIO FEEDBACK
            btn_ffb = (RelativeLayout) rootView.findViewById(R.id.button_feedback);
            btn_ffb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tile uses the same pattern: add the child over content_frame with
                    // slide animations and put it on the back stack, so Back pops it and shows
                    // this screen again.
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, AudioFeedbackFragment.newInstanceForPool(mMarlin));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Runs the commit at once instead of waiting for the next main-loop pass, so
                    // the child is attached before the click handler returns.
                    fm.executePendingTransactions();
                }
            });
            // TARGET
            btn_tempo = (RelativeLayout) rootView.findViewById(R.id.button_tempo);
            btn_tempo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, TargetPerformanceFragment.newInstance(true));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }
            });
            //PROGRAMS
            btn_training = (RelativeLayout) rootView.findViewById(R.id.button_training);
            btn_training.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, ProgramTabFragment.newInstance(Program.TYPE_POOL));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }
            });

            // POOL MODE SET
            btn_set = (Button) rootView.findViewById(R.id.set_button);
            btn_set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null device makes the set button do nothing.
                    if (mMarlin != null) {
                        // Without a pool-mode config from the device, only the mode command is
                        // sent, with no report parameters, real-time request or swim settings.
                        if (mMarlin.getDevicePoolModeConfig() != null) {
                            mMarlin.setPoolReportParam();
                            mMarlin.setPoolReportParam2();
                            // Report parameters are sent before the mode switch, and both go out
                            // at once, before either timer fires.
                            mMarlin.setPoolMode();

                            // In pool mode the settings send fires at 800 ms and the real-time
                            // request at 1600 ms, so the device already holds the swim settings
                            // when it answers through onSetCurrentProgram.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMarlin.setRealTime(ModeSetupFragment.this);
                                }
                            }, 1600);

                            // Reads the saved user settings when the timer fires, not when the
                            // button is pressed, so a change made in between is the one sent.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run(){
                                    UserSetting us = new UserSetting(mActivity);
                                    mMarlin.sendSwimAlgoWithRetransmission(us.getSwimAlgoParam());
                                    mMarlin.setMagOffset(us.getMagOffset());
                                }
                            }, 800);
                        } else {
                            mMarlin.setPoolMode();
                        }
                    }
                }
            });

            // Switches to the other product picture when the device reports itself as the P
            // variant.
            if (mMarlin.isMarlinP()) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.marlin_img);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.marlin_p_product));
            }

            // The cast needs this fragment to be hosted by MainActivity.
            mProgramController = ((MainActivity) getActivity()).getProgramController();

            // Request program update whenever coming to ModeSetupFragment,
            // unless opened from DeviceConnectDialogFragment.
            if (!(callerFragment instanceof DeviceConnectDialogFragment)) {
                mProgramController.requestProgramUpdate();
            }

        } else {
            // The open-water layout uses its own view ids with an _ow suffix for the same four
            // controls, plus a navigation tile.
            rootView = inflater.inflate(R.layout.fragment_open_water_mode, container, false);

            // BOTTOM BUTTON
            // NAVIGATION
            btn_navi = (RelativeLayout) rootView.findViewById(R.id.button_navigation);
            btn_navi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, CoursesFragment.newInstance(mMarlin));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }
            });
            //AUDIO FEEDBACK
            btn_ffb = (RelativeLayout) rootView.findViewById(R.id.button_feedback_ow);
            btn_ffb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, AudioFeedbackFragment.newInstanceForOpen(mMarlin));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }
            });
            // TARGET
            btn_tempo = (RelativeLayout) rootView.findViewById(R.id.button_tempo_ow);
            btn_tempo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, TargetPerformanceFragment.newInstance(false));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }
            });
            // PROGRAMS
            btn_training = (RelativeLayout) rootView.findViewById(R.id.button_training_ow);
            // Same transaction as the lambda-free handlers above, opening the program tabs
            // filtered to open-water programs.
            btn_training.setOnClickListener((v) -> {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, ProgramTabFragment.newInstance(Program.TYPE_OPEN));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                fm.executePendingTransactions();
            });

            // OPEN WATER MODE SET
            btn_set = (Button) rootView.findViewById(R.id.set_button_ow);
            btn_set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMarlin != null) {
                        if (mMarlin.getDevicePoolModeConfig() != null) {
                            // The open-water report parameters replace the pool ones, sent in the
                            // same order: report parameters first, then the mode.
                            mMarlin.setOpenReportParam();
                            mMarlin.setOpenReportParam2();
                            mMarlin.setOpenWaterMode();

                            // The open-water order is the reverse of pool mode: real-time request
                            // at 800 ms, then swim settings and magnetometer offset at 1600 ms,
                            // and no program listener is given.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMarlin.setRealTime();
                                }
                            }, 800);

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run(){
                                    UserSetting us = new UserSetting(mActivity);
                                    mMarlin.sendSwimAlgoWithRetransmission(us.getSwimAlgoParam());
                                    mMarlin.setMagOffset(us.getMagOffset());
                                }
                            }, 1600);

                        } else {
                            mMarlin.setOpenWaterMode();
                        }
                    }
                }
            });

        }

        // BATTERY LEVEL
        ImageView battery_level_image = (ImageView) rootView.findViewById(R.id.battery_level_image);
        TextView battery_level_message = (TextView) rootView.findViewById(R.id.battery_level_message);
        TextView battery_level_num = (TextView) rootView.findViewById(R.id.battery_level);
        // Read once when the view is built, so the shown level does not refresh while this screen
        // stays open.
        int battery_level = mMarlin.getMarlinBatteryLevel();

        battery_level_num.setText(String.valueOf(battery_level) + "%");
        // Five bands split the level, each band picking an image and a message. For example, 10
        // gives the empty image with a red low message, 30 the quarter image still red and low,
        // and 40 the half image with a black normal message.
        if (battery_level <= 12) {
            battery_level_image.setImageDrawable(getResources().getDrawable(R.drawable.battery_level_0));
            battery_level_message.setText(getResources().getString(R.string.battery_level_low));
            battery_level_message.setTextColor(getResources().getColor(R.color.textRed));

        } else if (battery_level <= 37) {
            battery_level_image.setImageDrawable(getResources().getDrawable(R.drawable.battery_level_25));
            battery_level_message.setText(getResources().getString(R.string.battery_level_low));
            battery_level_message.setTextColor(getResources().getColor(R.color.textRed));
        } else if (battery_level <= 62) {
            battery_level_image.setImageDrawable(getResources().getDrawable(R.drawable.battery_level_50));
            battery_level_message.setText(getResources().getString(R.string.battery_level_normal));
            battery_level_message.setTextColor(getResources().getColor(R.color.textBlack));
        } else if (battery_level <= 87) {
            battery_level_image.setImageDrawable(getResources().getDrawable(R.drawable.battery_level_75));
            battery_level_message.setText(getResources().getString(R.string.battery_level_normal));
            battery_level_message.setTextColor(getResources().getColor(R.color.textBlack));
        } else {
            battery_level_image.setImageDrawable(getResources().getDrawable(R.drawable.battery_level_100));
            battery_level_message.setText(getResources().getString(R.string.battery_level_normal));
            battery_level_message.setTextColor(getResources().getColor(R.color.textBlack));
        }


        // For drawer
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);


        // Restore the title to Pool or Open Water when this fragment is back on top of the back stack.
        // The listener is removed in onDestroyView.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only the topmost entry is checked, and the title is restored only when that
                // entry was added under a name equal to TAG; entries added with a null name, like
                // the children opened here, are skipped.
                if (fm.getBackStackEntryCount() > 0) {
                    if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() != null &&
                            fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(TAG)) {
                        mActivity.getSupportActionBar().setTitle(is_pool ? R.string.title_pool : R.string.title_open_water);
                    }
                }
            }
        };
        fm.addOnBackStackChangedListener(backStackListener);

        return rootView;
    }

    /**
     * Removing the listener here stops it from outliving this view and touching the action bar
     * after the fragment is gone from the screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fm.removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Called by Marlin once the device reports its current program after the pool real-time
     * request; it may arrive off the UI thread, which is why the UI changes below go through
     * runOnUiThread.
     */
    @Override
    public void onSetCurrentProgram() {

        if (callerFragment instanceof DeviceConnectDialogFragment) {
            // Pass the pool length index stored in the marlin to the dialog fragment.
            ((DeviceConnectDialogFragment)callerFragment).setPoolLengthText(mMarlin.getPoolLenIndex());
        } else {

            Log.d("onSetCurrentProgram", String.valueOf(mMarlin.getCurrentProgramID()));

            // Program ID 0 or below is treated as no program on the device, and the progress bar
            // is simply hidden.
            if (mProgramController != null &&
                    mProgramController.getProgramList() != null &&
                    mMarlin.getCurrentProgramID() > 0) {

                // For finding the correct program from list.
                boolean isMarlinCurrentProgramFound = false;
                // The first program in the controller's list whose id matches the device's current
                // ID is sent, then the loop stops.
                for (Program p : mProgramController.getProgramList()) {
                    if (p.getId() == mMarlin.getCurrentProgramID()) {

                        isMarlinCurrentProgramFound = true;
                        // Converts the pool length index held by the controller into a length
                        // value with the ProgramsFragment helper before sending.
                        double CorrectPoolLength = ProgramsFragment.poolLength_Idx2Val_regardlessUnit(mProgramController.getMarlinPoolLengthIdx());

                        // Locks the buttons while sending; the third callback, given to
                        // ProgramSender after the success and failure callbacks, unlocks them.
                        showProgress(true);
                        ProgramSender.sendProgram(mMarlin, p, CorrectPoolLength, mHandler,
                                () -> {
                                    alertUser(mActivity.getString(R.string.message_set_program_success));
                                },
                                () -> {
                                    SystemHelper.alert(mActivity,
                                            mActivity.getString(R.string.Error),
                                            mActivity.getString(R.string.program_not_sent),
                                            mActivity.getString(R.string.OK));
                                },
                                () -> {
                                    showProgress(false);
                                });
                        // Leaving the loop after the first match keeps a duplicate id from sending
                        // the program twice.
                        break;

                    }
                }

                // No matching program means nothing was sent, so no callback will hide the
                // progress bar and it is hidden here.
                if (!isMarlinCurrentProgramFound) {
                    showProgress(false);
                }


            } else {
                showProgress(false);
            }
        }
    }

    /**
     * Turns a pool length option index into metres, reading the option list from the firmware
     * config's pool length setting.
     */
    private double poolLength_Idx2Val_meter(int poolLength_idx) {

        firmwareConfig fc = new firmwareConfig(0x20B00, "pl_mode");
        String[] program_pool_length_options = fc.getIdOptions("Set pool length");

        double pool_length_value = 25;
        String unit = "meter";
        // An index outside the option list keeps the default of 25 metres.
        if (poolLength_idx >= 0 && poolLength_idx < program_pool_length_options.length) {
            String[] result = program_pool_length_options[poolLength_idx]
                    .split("\\s+");
            // Each option is taken as a number and a unit separated by whitespace, with the number
            // in the first field and the unit in the second.
            pool_length_value = Double.parseDouble(result[0]);
            unit = result[1];
        }


        // Yards are converted with 0.9144 metres each, so an option reading 50 yard gives 45.72.
        if (unit.equals("yard")) {
            pool_length_value *= 0.9144;
        }

        return pool_length_value;
    }

    /**
     * Does nothing once the fragment is detached; otherwise the toast is posted to the UI thread,
     * so any thread may call it.
     */
    protected void alertUser(final String message) {

        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The same four buttons are locked or unlocked in both layouts; the navigation tile in
     * open-water mode is left as is.
     */
    public void showProgress(final Boolean bool){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up on each call, so both layouts must contain a view with this id.
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.program_set_progress_bar);
                if (bool) {
                            progressBar.setVisibility(View.VISIBLE);
                            btn_set.setEnabled(false);
                            btn_training.setEnabled(false);
                            btn_ffb.setEnabled(false);
                            btn_tempo.setEnabled(false);
                } else {
                            progressBar.setVisibility(View.GONE);
                            btn_set.setEnabled(true);
                            btn_training.setEnabled(true);
                            btn_ffb.setEnabled(true);
                            btn_tempo.setEnabled(true);
                }
            }
        });
    }


    /**
     * Sets the activity and fragment manager used by the click handlers, onResume and the
     * back-stack listener, all of which run after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (AppCompatActivity) context;
        fm = getFragmentManager();
    }

    /**
     * Lets a caller such as the device connect dialog mark itself, which skips the program update
     * and sends the pool length to that dialog instead.
     */
    public void setCallerFragment(Fragment callerFragment) {
        this.callerFragment = callerFragment;
    }
}

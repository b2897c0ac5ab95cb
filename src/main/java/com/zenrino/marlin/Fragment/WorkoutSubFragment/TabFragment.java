/*
 * Shows one recorded swim, pool or open water, as a three-page tabbed pager (summary, laps, chart)
 * with sharing, export and lap editing in the options menu. Factories put only the mode string in
 * the arguments and hand the workout object straight to a field; onCreateView builds the matching
 * adapter, whose getItem stores each page in a field for the menu handlers and callbacks. In pool
 * mode, edited laps return through updateLaps, which updates sibling pages, the local database and
 * the cloud table. onAttach must run first, since adapters, exports and showProgress use the
 * cached activity.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.GPXGenerator;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.MapPathCreator;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManagerKt;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TabFragment extends Fragment implements OnSubFragmentListener {
    private static final String TAG = "TabFragment";
    private static final String POOL = "pool";
    private static final String OPEN = "open";
    /**
     * Either POOL or OPEN, read from the arguments in onCreate; every later branch compares
     * against these two strings, so a fragment built without a factory has a null mode and fails
     * at the first equals call.
     */
    private String mode;
    /**
     * Set directly by the pool factories rather than through the Bundle, so it holds only while
     * this instance lives; updateLaps and onSubFragment replace it with the edited workout.
     */
    private PoolWorkout poolWorkout;
    private OpenWaterWorkout openWaterWorkout;
    /**
     * Only the three-argument pool factory sets this; updateLaps uses it to push edited laps back
     * to the history list and skips it when null.
     */
    private WorkoutHistoryFragment workoutHistoryFragment;

    private TextView workout_date;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    private LinearLayout lapEditBar;
    /**
     * Cached in onAttach and used by both adapters, the exporters, publish and showProgress, all
     * of which assume attachment has already happened.
     */
    private Activity activity;

    private PoolPagerAdapter mPoolPagerAdapter;
    /**
     * These page fields are filled lazily by PoolPagerAdapter.getItem, so they stay null until the
     * pager creates each page; every use elsewhere checks for null first.
     */
    private PoolChartFragment mPoolChartFragment = null;
    private PoolLapsFragment mPoolLapsFragment = null;
    private Button btnMerge, btnSplit;
    private PoolSummaryFragment mPoolSummaryFragment = null;

    private OpenPagerAdapter mOpenPagerAdapter;
    private MapPathCreator mapPathCreator;
    private OpenLapsFragment mOpenLapsFragment;
    private OpenChartFragment mOpenChartFragment;
    /**
     * Typed as the interface because the open summary page can be either OpenSummaryFragment or
     * OpenSummaryFragment_cn, chosen by a user setting in OpenPagerAdapter.
     */
    private IOpenSummaryFragment mOpenSummaryFragment = null;

    /**
     * Menu items are looked up in onCreateOptionsMenu and stay null until then; showLapEditBar and
     * the pool page listener dereference them, so they rely on the menu being built before those
     * run.
     */
    private MenuItem btnEditLap;
    private MenuItem btnTick;
    private MenuItem btnCross;
    private MenuItem btnShare;
    private TabLayout tabBar;
    private FragmentManager mFragmentManager;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /**
     * Lets anonymous listeners and the static PublishAsCourseTask refer to this fragment without
     * qualifying the outer class.
     */
    private TabFragment self = this;

    private static final String ARG_MODE = "mode";
    private static final String ARG_OPEN_WORKOUT = "open_workout";
    private static final String ARG_POOL_WORKOUT = "pool_workout";

    static String Tag = "TabFragment";


    public TabFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TabFragment.
     */
    public static TabFragment newInstance(WorkoutHistoryFragment workoutHistoryFragment, PoolWorkout param) {
        // Same as the single-argument pool factory, but also keeps the history list so updateLaps
        // can report edited laps back to it.
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();

        args.putString(ARG_MODE, POOL);
        fragment.poolWorkout = param;
        fragment.setArguments(args);
        fragment.workoutHistoryFragment = workoutHistoryFragment;
        return fragment;
    }

    public static TabFragment newInstance(PoolWorkout param) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, POOL);
        fragment.poolWorkout = param;
        fragment.setArguments(args);
        return fragment;
    }

    public static TabFragment newInstance(OpenWaterWorkout param) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, OPEN);
        fragment.openWaterWorkout = param;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Without arguments mode stays null; onCreateOptionsMenu and onCreateView both depend on
        // it.
        if (getArguments() != null) {
            this.mode = getArguments().getString(ARG_MODE);
            if (mode.equals(POOL)) {
                ;
            } else if (mode.equals(OPEN)) {
                ;
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        // Clears items added by the host so only this fragment's menu for the current mode is
        // shown.
        menu.clear();

        if (mode.equals(POOL)) {
            inflator.inflate(R.menu.main, menu);

            btnEditLap = menu.findItem(R.id.action_editLap);
            btnTick = menu.findItem(R.id.action_tick);
            btnCross = menu.findItem(R.id.action_cross);
            btnShare = menu.findItem(R.id.action_share);

            // The menu can be built before onCreateView has set up the pager; in that case the
            // initial visibility is left to the page listener. Otherwise the lap-edit item is
            // shown only while the laps page (index 1) is current and edit mode starts off.
            if (mViewPager != null) {
                showLapEditBar(false);
                btnEditLap.setVisible(mViewPager.getCurrentItem() == 1);
                btnShare.setVisible(true);
                btnTick.setVisible(false);
                btnCross.setVisible(false);
            }

        } else if (mode.equals(OPEN)) {
            // Open-water mode only looks up the share item; the lap-edit items stay null because
            // the open pager has no lap editing.
            inflator.inflate(R.menu.ow_main, menu);

            btnShare = menu.findItem(R.id.action_share);
        }
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab, container, false);

        workout_date = (TextView) view.findViewById(R.id.workout_data_and_time);
        mViewPager = (ViewPager) view.findViewById(R.id.container);
        mProgressBar = view.findViewById(R.id.mmyactivity_pb);
        lapEditBar = (LinearLayout) view.findViewById(R.id.lap_edit_bar);
        tabBar = view.findViewById(R.id.tabs);
        btnMerge = view.findViewById(R.id.btnMerge);
        btnSplit = view.findViewById(R.id.btnSplit);
        // Normally false on first creation, since getItem has not run yet; when the view is
        // recreated while the laps page already exists, this rewires the merge and split buttons
        // to it. getItem does the same wiring when it builds the page later.
        if (mPoolLapsFragment != null) {
            btnMerge.setOnClickListener(mPoolLapsFragment.btnMergeOnClickListener);
            btnSplit.setOnClickListener(mPoolLapsFragment.btnSplitOnClickListener);
        }

        mFragmentManager = getChildFragmentManager();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, h:mm a");
        Date date;

        if (mode.equals(POOL)) {
            // Workout times are stored in seconds and Date wants milliseconds, so 1,000 seconds
            // becomes 1,000,000 ms.
            date = new Date(poolWorkout.getReal_time() * 1000);

            mPoolPagerAdapter = new PoolPagerAdapter(mFragmentManager, poolWorkout);
            mViewPager.setAdapter(mPoolPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Any page change resets the menu to its non-editing state, with the lap-edit
                    // item only on the laps page.
                    showLapEditBar(false);
                    btnEditLap.setVisible(position == 1);
                    btnShare.setVisible(true);
                    btnTick.setVisible(false);
                    btnCross.setVisible(false);

                    // Leaving the laps page while editing runs the cross action, discarding the
                    // unsaved edits so edit mode never survives off that page.
                    if (position != 1) {
                        if (mPoolLapsFragment != null && mPoolLapsFragment.isEditLaps()) {
                            mPoolLapsFragment.btnCrossOnClick();
                            mPoolLapsFragment.setEditLaps(false);
                        }
                    }

                    //First look at the PoolChartFragment
                    if (position == 2) {
                        // The chart builds its UI only the first time its tab is opened; clearing
                        // firstLook before setupUI makes later visits skip the setup.
                        if (mPoolChartFragment!=null && mPoolChartFragment.firstLook) {
                            mPoolChartFragment.firstLook = false;
                            mPoolChartFragment.setupUI();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } else {
            date = new Date(openWaterWorkout.getReal_time() * 1000);

            mOpenPagerAdapter = new OpenPagerAdapter(mFragmentManager, openWaterWorkout);
            mViewPager.setAdapter(mOpenPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    //First look at the OpenChartFragment
                    if (position ==2) {
                        // Same deferred chart setup as the pool listener: the first visit to tab 2
                        // runs setupUI once.
                        if (mOpenChartFragment!=null && mOpenChartFragment.firstLook) {
                            mOpenChartFragment.firstLook = false;
                            mOpenChartFragment.setupUI();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }

        // The header date is formatted with the device locale (medium date, short time), not with
        // a fixed pattern.
        String date_str = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
        workout_date.setText(date_str);

        // Tabs are created from the adapter's three pages and given icons by index, which assumes
        // getCount stays 3 in both adapters.
        tabBar.setupWithViewPager(mViewPager);
        if (mode.equals(POOL)) {
            tabBar.getTabAt(0).setIcon(R.drawable.pool_summary_icon);
            tabBar.getTabAt(1).setIcon(R.drawable.pool_laps_icon);
            tabBar.getTabAt(2).setIcon(R.drawable.pool_chart_icon);
        } else {
            tabBar.getTabAt(0).setIcon(R.drawable.open_summary_icon);
            tabBar.getTabAt(1).setIcon(R.drawable.open_laps_icon);
            tabBar.getTabAt(2).setIcon(R.drawable.open_chart_icon);

            // The open summary pages are given this creator from getItem, which runs when the
            // pager lays out its pages after this view is returned.
            mapPathCreator = new MapPathCreator();
        }

        // Lock the menu drawer
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        // Registered on the parent fragment manager; whenever its back stack drops to exactly one
        // entry, the drawer is locked again, keeping it disabled while this screen is on top. It
        // is removed in onDestroyView.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    if (fm.getBackStackEntryCount() == 1) {
                        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
                    }
                }

            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        // With three pages and a limit of 3, every page stays instantiated while swiping, so the
        // page fields filled in getItem keep pointing at live fragments.
        mViewPager.setOffscreenPageLimit(3);
        return view;
    }

    public class PoolPagerAdapter extends FragmentPagerAdapter {
        /**
         * Replaced through setPoolWorkout or a direct assignment in updateLaps, so pages built
         * later by getItem see the latest edited workout.
         */
        private PoolWorkout poolWorkout;

        public PoolPagerAdapter(FragmentManager fragmentManager, PoolWorkout poolWorkout) {
            super(fragmentManager);

            this.poolWorkout = poolWorkout;
        }

        public void setPoolWorkout(PoolWorkout poolWorkout) {
            this.poolWorkout = poolWorkout;
        }

        @Override
        public Fragment getItem(int position) {

            // Each branch saves the new page in the outer fragment's field before returning it;
            // the menu, page listener and updateLaps reach the pages only through those fields.
            if (position == 0) {
                mPoolSummaryFragment = PoolSummaryFragment.newInstance(poolWorkout);
                // Registers this fragment as the listener so summary changes arrive in
                // onSubFragment(PoolWorkout).
                mPoolSummaryFragment.setOnSubFragmentListener(self);

                return mPoolSummaryFragment;
            } else if (position == 1) {
                mPoolLapsFragment = PoolLapsFragment.newInstance(TabFragment.this, poolWorkout.getPool_length_idx(),
                                                                 poolWorkout.getSwimLapResults(),
                                                                 poolWorkout.isFromCoach());
                // The buttons may not exist yet when the pager first builds this page, so the
                // merge and split handlers are wired here only if they do, and in onCreateView
                // otherwise.
                if (btnMerge != null)
                    btnMerge.setOnClickListener(mPoolLapsFragment.btnMergeOnClickListener);
                if (btnSplit != null)
                    btnSplit.setOnClickListener(mPoolLapsFragment.btnSplitOnClickListener);
                return mPoolLapsFragment;
            } else {
                // The second flag is true only when the unit string is exactly "yard". The target
                // stroke rate is passed as 0 whenever the workout has a program with a positive
                // id, and as the workout's own target otherwise.
                mPoolChartFragment = PoolChartFragment.newInstance(poolWorkout.getPoolLengthValue(),
                                                                   poolWorkout.getPoolLengthUnit().equals("yard"),
                                                                   poolWorkout.getSwimLapResults(),
                                                                   poolWorkout.isFromCoach(),
                        poolWorkout.getProgram()!=null && poolWorkout.getProgram().getId()>0 ? 0: poolWorkout.getTargetStrokeRate());
                return mPoolChartFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null titles leave the tab bar showing only the icons set in onCreateView.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {

            // Returning POSITION_NONE tells the pager to treat every existing page as changed
            // whenever notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }

    public class OpenPagerAdapter extends FragmentPagerAdapter {
        private OpenWaterWorkout openWaterWorkout;

        public OpenPagerAdapter(FragmentManager fragmentManager, OpenWaterWorkout openWaterWorkout) {
            super(fragmentManager);
            this.openWaterWorkout = openWaterWorkout;
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                // The user setting isUseAutoNaviMap picks the _cn summary variant; otherwise the
                // regular summary is used. Both receive the shared MapPathCreator.
                if (new UserSetting(activity).isUseAutoNaviMap()) {
                    OpenSummaryFragment_cn openSummaryFragment_cn = OpenSummaryFragment_cn.newInstance(openWaterWorkout, mapPathCreator);
                    mOpenSummaryFragment = openSummaryFragment_cn;
                    return openSummaryFragment_cn;
                }
                OpenSummaryFragment openSummaryFragment = OpenSummaryFragment.newInstance(openWaterWorkout, mapPathCreator);
                mOpenSummaryFragment = openSummaryFragment;
                return openSummaryFragment;
            } else if (position == 1) {
                // getWorkoutPath is called first and its result dropped; the laps page is then
                // built from the GPS report read from the same workout.
                openWaterWorkout.getWorkoutPath(activity);
                mOpenLapsFragment = OpenLapsFragment.newInstance(openWaterWorkout.getReportGpsResult(activity));

                return mOpenLapsFragment;
            } else {
                mOpenChartFragment = OpenChartFragment.newInstance(openWaterWorkout);

                return mOpenChartFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the parent fragment manager and throws if this fragment is detached at the time an
        // item is chosen.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        switch (item.getItemId()) {

            case R.id.action_editLap:
                if (mPoolLapsFragment != null) {
                    mPoolLapsFragment.setEditLaps(true);
                    // Edit mode is turned on in the laps page first, then the bar is shown
                    // according to the page's own flag, so the UI follows what the page accepted.
                    showLapEditBar(mPoolLapsFragment.isEditLaps());
                }
                break;
            case R.id.action_tick:
                if (mPoolLapsFragment != null) {
                    // The tick action applies the laps page's edits and the cross action discards
                    // them; both then leave edit mode and restore the normal menu.
                    mPoolLapsFragment.btnTickOnClick();
                    mPoolLapsFragment.setEditLaps(false);
                    showLapEditBar(mPoolLapsFragment.isEditLaps());
                }
                break;
            case R.id.action_cross:
                if (mPoolLapsFragment != null) {
                    mPoolLapsFragment.btnCrossOnClick();
                    mPoolLapsFragment.setEditLaps(false);
                    showLapEditBar(mPoolLapsFragment.isEditLaps());
                }
                break;
            case R.id.action_share:
                Context c = getContext();
                if (c != null) {
                    if (mode.equals(POOL)) {

                        new AlertDialog.Builder(c)
                                .setTitle(R.string.Share)
                                .setItems(R.array.share_pl, (di, i) -> {
                                    switch (i) {
                                        case 0: { // share to sport platform
                                            shareToSportPlatform();
                                            break;
                                        }
                                        case 1: { // share to social media

                                            // When the summary page has not been built yet, a new
                                            // instance is created just to produce the summary
                                            // image.
                                            if (mPoolSummaryFragment == null) {
                                                mPoolSummaryFragment = PoolSummaryFragment.newInstance(poolWorkout);
                                            }

                                            mPoolSummaryFragment.shareSummaryImageToIntent();
                                            break;
                                        }
                                        case 2:
                                            exportCSV(poolWorkout);
                                            break;
                                        default:
                                            break;
                                    }
                                }).create().show();
                    } else {

                        new AlertDialog.Builder(c)
                                .setTitle(R.string.Share)
                                .setItems(R.array.share_ow, (di, i) -> {
                                    switch (i) {
                                        case 0: { // publish
                                            publish();
                                            break;
                                        }

                                        case 1: { // share to sport platform
                                            shareToSportPlatform();
                                            break;
                                        }
                                        case 2: { // share to social media
                                            if (mOpenSummaryFragment == null) {
                                                mOpenSummaryFragment = OpenSummaryFragment.newInstance(openWaterWorkout, mapPathCreator);
                                            }

                                            // Only the regular summary can share an image; when
                                            // the _cn variant is in use this choice does nothing.
                                            if (mOpenSummaryFragment instanceof OpenSummaryFragment) {
                                                ((OpenSummaryFragment) mOpenSummaryFragment).shareSummaryImageToIntent();
                                            }
                                            break;
                                        }

                                        case 3: { // share gpx
                                            if (mOpenSummaryFragment == null) {
                                                mOpenSummaryFragment = OpenSummaryFragment.newInstance(openWaterWorkout, mapPathCreator);
                                            }

                                            // GPX export is tied to the same type check, so with
                                            // the _cn summary in use no GPX file is written or
                                            // shared.
                                            if (mOpenSummaryFragment instanceof OpenSummaryFragment) {
                                                exportGPX();
                                            }
                                            break;
                                        }

                                        case 4: {
                                            exportCSV(openWaterWorkout);
                                            break;
                                        }
                                        default:
                                            break;

                                    }
                                }).create().show();
                    }
                }
                break;
        }

        // Each handled item still falls through to the superclass, which returns its default
        // result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the open-water track to a GPX file named from the workout's real and sync times,
     * turns it into a content URI through the app's FileProvider authority, and sends it with a
     * send chooser.
     */
    public void exportGPX() {
        GPXGenerator generator = new GPXGenerator();

        Date date = new Date(openWaterWorkout.getReal_time() * 1000);
        // The subject carries the start time in year_month_day_hourminute form; the pattern uses
        // the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmm");
        String date_str = simpleDateFormat.format(date);

        File gpx_file = new FileHelper(activity).gpxFile(openWaterWorkout.getReal_time(), openWaterWorkout.getSync_time(), true);
        generator.saveToFile(openWaterWorkout, gpx_file, activity);

        Uri file_uri = FileProvider.getUriForFile(
                activity,
                "com.zenrino.marlin.provider",
                gpx_file);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/gpx+xml");
        i.putExtra(Intent.EXTRA_SUBJECT, "Marlin open water workout " + date_str + " GPX file");
        i.putExtra(Intent.EXTRA_TEXT, GPXGenerator.body);
        i.putExtra(Intent.EXTRA_STREAM, file_uri);

        startActivity(Intent.createChooser(i, getResources().getStringArray(R.array.share_ow)[3]));
    }

    /**
     * Writes one CSV row per open-water split and then shares the file. Each lap row is read as
     * [distance, time in seconds, heart rate].
     */
    private void exportCSV(OpenWaterWorkout workout) {
        try {

            int[][] laps = workout.getLapArray(activity);

            File csvFile = new FileHelper(activity).csvFile(true, workout.getReal_time());

            CsvWriter csvWriter = new CsvWriter();
            csvWriter.setLineDelimiter(System.lineSeparator().toCharArray());

            try (CsvAppender csvAppender = csvWriter.append(new FileWriter(csvFile))) {

                // Heart rate is included only for firmware whose version code is at least the code
                // for 2.11.0; both the header and every row switch on this flag, so they always
                // have the same column count.
                boolean withHR = FirmwareVersionManagerKt.firmwareVersionCode(workout.getFirmVersion()) >= FirmwareVersionManagerKt.firmwareVersionCode(2,11, 0);

                if (withHR) {
                    csvAppender.appendLine(getString(R.string.Split),
                            getString(R.string.distance) + "(" + getString(R.string._meter_abb_) + ")",
                            getString(R.string.Time) + "(" + getString(R.string.sec) + ")",
                            getString(R.string.Heart_Rate_bpm));
                } else {
                    csvAppender.appendLine(getString(R.string.Split),
                            getString(R.string.distance) + "(" + getString(R.string._meter_abb_) + ")",
                            getString(R.string.Time) + "(" + getString(R.string.sec) + ")");
                }

                // Splits are numbered from 1. For example, laps {{50, 62, 0}, {50, 60, 141}} with
                // heart rate give rows "1,50,62," and "2,50,60,141": a heart rate of 0 or less is
                // written as an empty cell.
                for (int j = 0; j < laps.length; j++) {
                    if (withHR) {
                        csvAppender.appendLine(String.valueOf(j + 1),
                                String.valueOf(laps[j][0]), // distance
                                String.valueOf(laps[j][1]), // time (sec)
                                laps[j][2] > 0 ? String.valueOf(laps[j][2]) : ""); // HR
                    } else {
                        csvAppender.appendLine(String.valueOf(j + 1),
                                String.valueOf(laps[j][0]), // distance
                                String.valueOf(laps[j][1]) // time (sec)
                        );
                    }
                }

            } catch (Exception err) {
                Log.e(TAG, err.toString());
            }

            // The parcel here only measures the size of the file URI for a debug log; it plays no
            // part in the share.
            Parcel parcel = Parcel.obtain();
            Uri.fromFile(csvFile).writeToParcel(parcel, 0 /* not using PARCELABLE_WRITE_RETURN_VALUE */);
            int size = parcel.dataSize();
            Log.d(TAG, "parcel size = " + size);

            Uri file_uri = FileProvider.getUriForFile(
                    activity,
                    "com.zenrino.marlin.provider",
                    csvFile);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/csv");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.open_export_mail_subject,
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                            .format(new Date(workout.getReal_time() * 1000))));
            // The body text formats the workout distance and the swim time from
            // getActualSwimTimeWithFallback into the localized template.
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.open_export_mail_body,
                    workout.getDistance(), SystemHelper.long_time_str(workout.getActualSwimTimeWithFallback())));
            i.putExtra(Intent.EXTRA_STREAM, file_uri);

            startActivity(Intent.createChooser(i, getResources().getStringArray(R.array.share_ow)[4]));

        } catch (Exception err) {
            throw err;
        }
    }

    /**
     * Writes one CSV row per counted pool lap, folding rest periods between laps into a single
     * Rest row, then shares the file. A write failure is logged and the method returns without
     * sharing.
     */
    private void exportCSV(PoolWorkout workout) {
        try {
            File csvFile = new FileHelper(activity).csvFile(false, workout.getReal_time());

            CsvWriter swCsvWriter = new CsvWriter();
            swCsvWriter.setLineDelimiter(System.lineSeparator().toCharArray());

            try (CsvAppender csvAppender = swCsvWriter.append(new FileWriter(csvFile))) {

                boolean withHR = FirmwareVersionManagerKt.firmwareVersionCode(workout.getFirmVersion()) >= FirmwareVersionManagerKt.firmwareVersionCode(2,11, 0);

                if (withHR) {
                    csvAppender.appendLine(getString(R.string.poolLapResult),
                            getString(R.string.swimming_style),
                            getString(R.string.Time) + "(" + getString(R.string.sec) + ")",
                            getString(R.string.Stroke),
                            getString(R.string.Heart_Rate_bpm));
                } else {
                    csvAppender.appendLine(getString(R.string.poolLapResult),
                            getString(R.string.swimming_style),
                            getString(R.string.Time) + "(" + getString(R.string.sec) + ")",
                            getString(R.string.Stroke));
                }

                // Laps with an index of 0 or less are rests. Their times add up until the next
                // counted lap, which is preceded by one Rest row. For example, lap 1 (40s), two
                // rests (15s, 10s), then lap 2 give rows for lap 1, "Rest 25.0" and lap 2.
                float resting_time = 0;

                for (SwimLapResult lap : workout.getSwimLapResults()) {
                    if (lap.getLapIndex() <= 0) {
                        resting_time += lap.getLap_time();
                        continue;
                    }

                    if (resting_time > 0) {
                        csvAppender.appendLine("", getString(R.string.Rest), String.valueOf(resting_time), "");
                        resting_time = 0;
                    }

                    String index = String.valueOf(lap.getLapIndex());
                    String strok_cnt = String.valueOf(lap.getStrokeCount());
                    String time = String.valueOf(lap.getLap_time());
                    String style_iden = lap.getSwimStyle();
                    // Maps the stored English style name to the localized style list, assuming
                    // entries 0 to 3 are freestyle, breaststroke, butterfly and backstroke; any
                    // unrecognized name is shown as entry 0.
                    String[] option = getResources().getStringArray(R.array.step_option_style);
                    String style_str = "";
                    switch (style_iden) {
                        case "Freestyle": {
                            style_str = option[0];
                            break;
                        }
                        case "Breaststroke": {
                            style_str = option[1];
                            break;
                        }
                        case "Butterfly": {
                            style_str = option[2];
                            break;
                        }
                        case "Backstroke": {
                            style_str = option[3];
                            break;
                        }
                        case "Rest": {
                            style_str = getString(R.string.Rest);
                            break;
                        }
                        default: {
                            style_str = option[0];
                            break;
                        }
                    }

                    if (withHR) {
                        String heartRate = "";
                        // A heart rate of 0 or less leaves the cell empty, so laps without a
                        // reading do not show a zero.
                        if (lap.getAvgHeartRate() > 0) {
                            heartRate = String.valueOf(lap.getAvgHeartRate());
                        }

                        csvAppender.appendLine(index, style_str, time, strok_cnt, heartRate);
                    } else {
                        csvAppender.appendLine(index, style_str, time, strok_cnt);
                    }
                }

            } catch (Exception err) {
                Log.e(TAG, err.toString());
                return;
            }

            Uri file_uri = FileProvider.getUriForFile(
                    activity,
                    "com.zenrino.marlin.provider",
                    csvFile);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/csv");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pool_export_mail_subject,
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                            .format(new Date(workout.getReal_time() * 1000))));
            // The body uses the total counted laps and the actual swim time, formatted by
            // SystemHelper.long_time_str.
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.pool_export_mail_body,
                    workout.getTotal_lap(), SystemHelper.long_time_str(workout.getActualSwimTime())));
            i.putExtra(Intent.EXTRA_STREAM, file_uri);

            startActivity(Intent.createChooser(i, getResources().getStringArray(R.array.share_pl)[2]));
        } catch (Exception err) {
            throw err;
        }

    }

    /**
     * Runs the sport-platform share list only after SystemHelper's online auth step succeeds, and
     * only while attached to an activity.
     */
    private void shareToSportPlatform() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                @Override
                public void onProgressUpdate(boolean inProgress) {

                }

                @Override
                public void doWithOnlineAuth() {

                    // If the workout content frame already shows a share screen, nothing new is
                    // opened, which stops repeated taps from stacking share dialogs.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.workout_content_frame);
                    if (fragment instanceof WorkoutShareFragment || fragment instanceof WorkoutShareListDialogFragment) return;

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The dialog gets whichever workout matches the mode, so the share list always
                    // sees the workout this screen displays.
                    if (mode.equals(POOL)) {
                        WorkoutShareListDialogFragment workoutShareListDialogFragment =
                                WorkoutShareListDialogFragment.Companion.newInstance(poolWorkout);
                        workoutShareListDialogFragment.show(fragmentTransaction, WorkoutShareListDialogFragment.class.getSimpleName());
                    } else if (mode.equals(OPEN)) {
                        WorkoutShareListDialogFragment workoutShareListDialogFragment =
                                WorkoutShareListDialogFragment.Companion.newInstance(openWaterWorkout);
                        workoutShareListDialogFragment.show(fragmentTransaction, WorkoutShareListDialogFragment.class.getSimpleName());
                    }
                }
            }, true);
        }
    }


    /**
     * After online auth, converts the open-water workout into a course, geocodes its first
     * waypoint for a country code and place name, asks the user for a route name, then uploads the
     * course in PublishAsCourseTask.
     */
    private void publish() {
        SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
            @Override
            public void onProgressUpdate(boolean inProgress) {

            }

            @Override
            public void doWithOnlineAuth() {

                final OpenWaterWorkout w = openWaterWorkout;

                // publish
                Course c = WorkoutHistoryFragment.openWaterWorkout2Course(activity, w);

                // A course with no waypoints cannot be published, because the geocoding and the
                // upload both read the first waypoint.
                if (c != null && c.getNum_of_points() > 0) {
                    if (SystemHelper.isOnline(activity)) {
                        // get Country ID
                        Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
                        LatLng position = c.getmWaypoints().get(0);

                        List<Address> addresses = null;
                        Address address = null;

                        try {
                            // Only the closest single match is requested; a lookup failure is
                            // logged and leaves the address null, so publishing goes ahead with
                            // the defaults below.
                            addresses = gcd.getFromLocation(position.latitude, position.longitude, 1);
                            if (addresses.size() > 0) {
                                address = addresses.get(0);
                            }
                        } catch (Exception err) {
                            String message = err.toString();
                            Log.e("gcd", message);
                        }

                        String area_name = null;
                        // "--" is the country code stored when no address is found; the area name
                        // stays null then.
                        String country_code = "--";

                        if (address != null) {
                            area_name = address.getAddressLine(0);
                            country_code = address.getCountryCode();
                        }

                        // pls input course name
                        String countryCodeCopy = country_code;
                        String swim_title = w.getTitle();
                        // An existing workout title is kept; otherwise, when a place name is
                        // known, the suggested name is the localized "swim near" text for that
                        // area.
                        if (swim_title == null && area_name != null) {
                            swim_title = getString(R.string.swim_near, area_name);
                        }

                        SystemHelper.prompt(getContext(), getString(R.string.pls_name_route),
                                null,
                                getString(R.string.OK),
                                getString(R.string.Cancel),
                                1,
                                swim_title,
                                data -> {
                                    c.setCourse_name(data);

                                    // The task receives, in order, the course, the user id, the
                                    // start time in seconds as a string and the country code;
                                    // doInBackground casts them in that order.
                                    new PublishAsCourseTask(self).execute(c, w.getUser_id(), String.valueOf(w.getReal_time()), countryCodeCopy);
                                });
                    } else {
                        ViewHelper.showDialog(getActivity(), getString(R.string.Unable_to_publish), getString(R.string.Please_connect_to_the_Internet));
                    }
                } else {
                    ViewHelper.showDialog(getActivity(), getString(R.string.Fail_to_share), getString(R.string.Not_enough_waypoints));
                }

            }
        }, true);
    }

    @Override
    public void onSubFragment(PoolWorkout poolWorkout) {
        this.poolWorkout = poolWorkout;
        // Called when the summary page changes the workout, such as its pool length. The new
        // workout goes to the adapter for pages built later, and the laps and chart pages already
        // built are updated in place.
        mPoolPagerAdapter.setPoolWorkout(poolWorkout);
        if (mPoolLapsFragment!=null) {
            mPoolLapsFragment.updatePoolLengthIdx(poolWorkout.getPool_length_idx());
        }
        if (mPoolChartFragment!=null) {
            // The chart's pool length is cast to int, so a value such as 33.3 is passed as 33.
            mPoolChartFragment.updatePoolLength((int)poolWorkout.getPoolLengthValue(),poolWorkout.getPoolLengthUnit().equals("yard"));
        }
    }

    @Override
    public void onSubFragment(OpenWaterWorkout openWaterWorkout) {

    }

    /**
     * Posts the change to the UI thread, so callers on any thread can use it; it needs the
     * activity cached in onAttach.
     */
    public void showProgress(final Boolean enable) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Static so the task holds no hidden reference to the outer fragment; it keeps one explicitly
     * in self and checks isAdded before showing its result.
     */
    private static class PublishAsCourseTask extends AsyncTask<Object, Void, Boolean> {
        private TabFragment self;
        /**
         * Holds the exception message from a failed upload so onPostExecute can show it as the
         * failure text.
         */
        private String error;

        public PublishAsCourseTask(TabFragment self) {
            super();
            error = null;
            this.self = self;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Object... objs) {
            // Arguments arrive untyped and are cast by position; publish passes them as course,
            // user id, swim id and country code.
            Course c = (Course) objs[0];
            String user_id = (String) objs[1];
            String swim_id = (String) objs[2];
            String country_id = (String) objs[3];

            LatLng waypoint = c.getmWaypoints().get(0);

            try {
                MarlinShareCourseTable db = new MarlinShareCourseTable();
                db.setCountry(country_id);

                // course ID
                String id = user_id + "_swim_" + swim_id;
                db.setShareCourseID(id);

                db.setStartLat(waypoint.latitude);
                db.setStartLng(waypoint.longitude);

                // Each waypoint is stored as a map with keys "Lat" and "Lng", in route order.
                List<Map<String, Double>> way_points = new ArrayList<>();
                for (LatLng p : c.getmWaypoints()) {
                    Map<String, Double> point = new HashMap<>();

                    point.put("Lat", p.latitude);
                    point.put("Lng", p.longitude);

                    way_points.add(point);
                }

                db.setWaypoints(way_points);
                db.setDistance(c.getDistance());

                // The title is set only when a name exists; the prompt callback normally supplies
                // one.
                if (c.getCourse_name() != null) {
                    db.setTitle(c.getCourse_name());
                }

                AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(db);

            } catch (Exception err) {
                error = err.getMessage();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            self.showProgress(false);
            // The progress bar is hidden first, then the result dialog is skipped if the fragment
            // has left its activity while the upload ran.
            if (!self.isAdded()) {
                return;
            }
            ViewHelper.showDialog(self.activity, self.getString(result ? R.string.Publish_Success : R.string.Publish_Fail),
                    result ? self.getString(R.string.Other_users_can_now_discover_your_course) : error);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onDestroyView() {
        FragmentManager fm = getFragmentManager();
        // Removes the back-stack listener added in onCreateView so it stops re-locking the drawer
        // after this view is gone.
        if (fm != null && backStackChangedListener != null) {
            fm.removeOnBackStackChangedListener(backStackChangedListener);
        }
        backStackChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context is an Activity; the cast fails for any other context.
        this.activity = (Activity) context;
    }

    /**
     * Switches between edit mode (edit bar, tick and cross shown) and normal mode (tab bar, edit
     * and share shown). It uses the menu items, so it must not run before onCreateOptionsMenu.
     */
    private void showLapEditBar(boolean show) {
        lapEditBar.setVisibility(show ? View.VISIBLE : View.GONE);
        tabBar.setVisibility(show ? View.GONE : View.VISIBLE);
        btnEditLap.setVisible(!show);
        btnShare.setVisible(!show);
        btnTick.setVisible(show);
        btnCross.setVisible(show);
    }

    /**
     * Applies an edited lap list to the workout, recounts laps, stamps the edit time, pushes the
     * workout to the other pages and the history list, saves it locally, then updates the cloud
     * record on a background thread.
     */
    public void updateLaps(final ArrayList<SwimLapResult> swimLapResults) {
        poolWorkout.setSwimLapResults(swimLapResults);

        int total_laps = 0;
        // Only laps with a positive index count; rests are skipped, so lap indexes 1, 0, 2 and 3
        // give a total of 3.
        for (SwimLapResult laps : swimLapResults) {
            if (laps.getLapIndex() > 0)
                total_laps ++;
        }

        poolWorkout.setTotal_lap(total_laps);

        long lastEditTimeInMilli = System.currentTimeMillis();
        // The edit time is stored in whole seconds: 1,500,999 ms becomes 1,500.
        poolWorkout.setLast_edit_time((long)(lastEditTimeInMilli/1000));

        // Keeps the adapter's copy current so pages it builds later use the edited laps.
        mPoolPagerAdapter.poolWorkout = poolWorkout;

        if (mPoolSummaryFragment != null)
            mPoolSummaryFragment.updatePoolWorkout(poolWorkout);

        if (mPoolChartFragment != null)
            mPoolChartFragment.updateSwimLapResults(swimLapResults);

        if (workoutHistoryFragment != null)
            workoutHistoryFragment.updatePoolWorkout(poolWorkout);

        // save the edited laps to local database
        WorkoutDatabaseHelper workoutDatabaseHelper = new WorkoutDatabaseHelper(activity);
        workoutDatabaseHelper.insertPoolWorkout(poolWorkout);

        //sync to cloud
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // load the same item
                UserSetting userSetting = new UserSetting(activity);

                // The cloud record is found by the cached user email plus the workout start time
                // in seconds; only those key fields are set before the load.
                MarlinPoolSwimTable pool_swim = new MarlinPoolSwimTable();
                pool_swim.setUserID(userSetting.getCacheUserEmail());
                pool_swim.setSwimTime(String.valueOf(poolWorkout.getReal_time()));

                try {
                    // Connect to db
                    AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
                    DynamoDBMapper dynamoDBMapper = awsMobileClient.getDynamoDBMapper();

                    MarlinPoolSwimTable retrieved_event = dynamoDBMapper.load(pool_swim);

                    // Only an existing cloud record is updated; when none is found, nothing is
                    // saved to the cloud.
                    if (retrieved_event != null) {
                        retrieved_event.setLap(poolWorkout.getTotal_lap());
                        retrieved_event.setLastEditTime(poolWorkout.getLast_edit_time());
                        retrieved_event.setLapData(poolWorkout.getJsonLapInCloudFormat());
                        dynamoDBMapper.save(retrieved_event);

                        Log.d(TAG, "edited laps saved to cloud");
                    }
                } catch (Exception err) {
                    Log.e(TAG, err.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

}

/*
 * Lets the user upload one pool or open-water workout to external platforms by tapping a row of
 * image buttons. A newInstance call stores the mode string and the workout in the arguments.
 * onCreate reads back the workout that matches the mode, and onAttach saves the context and
 * fragment manager that later steps use. onCreateView builds one ConnectPlatform for each platform
 * whose account or cached login is present in UserSetting, and turns each into a button. A tap
 * swaps the buttons for the progress bar and starts an upload; the shared listener then swaps them
 * back and pops this fragment from the back stack.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.ExtSportsApp.EndomondoUploader;
import com.zenrino.marlin.ExtSportsApp.GenericExtSportsAppUploader;
import com.zenrino.marlin.ExtSportsApp.IExtSportsAppUploader;
import com.zenrino.marlin.ExtSportsApp.SporttracksUploader;
import com.zenrino.marlin.ExtSportsApp.StravaUploader;
import com.zenrino.marlin.ExtSportsApp.SwimdotcomUploader;
import com.zenrino.marlin.ExtSportsApp.TrainingPeaksUploader;
import com.zenrino.marlin.ExtSportsApp.UploaderListener;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkoutShareFragment extends Fragment {
    // Names of the external platforms to upload to
    protected static final String STRAVA = "Strava";
    protected static final String TRAININGPEAKS = "Training Peaks";
    protected static final String ENDOMONDO = "Endomondo";
    protected static final String TWOPEAK = "2PEAK";
    protected static final String SWIMDOTCOM = "swim.com";
    protected static final String SPORTTRACKS = "Sporttracks";
    protected static final String GARMINCONNECT = "Garmin Connect";

    /**
     * Mode values: onCreate, the pool-only platform filter and every click handler compare mode
     * against these to pick the pool or open-water workout.
     */
    protected static final String POOL = "pool";
    protected static final String OPEN = "open";

    /**
     * Set in onAttach and used as the Context for UserSetting, icons, buttons, uploads and
     * dialogs; it is also cast to DrawerLocker, so the host must implement that interface.
     */
    private Context mContext;
    private UserSetting mUserSetting;
    // local workout variable
    private PoolWorkout poolWorkout;
    private OpenWaterWorkout openWaterWorkout;

    private StravaUploader stravaUpload;
    private TrainingPeaksUploader TrainingPeaksUpload;
    private EndomondoUploader EndomondoUpload;
    private SwimdotcomUploader SwimdotcomUpload;
    private SporttracksUploader SporttracksUpload;

    /**
     * Shared by every ConnectPlatform built without its own uploader and by the cached-login click
     * handler; it reports to the same listener as the specific uploaders.
     */
    private GenericExtSportsAppUploader mGenericExtSportsAppUploader;

    private LinearLayout connect_platform_list;
    /**
     * Captured in onAttach; every close path (upload completion, background tap, dialog OK) pops
     * the back stack through it.
     */
    private FragmentManager fm;

    // The progressbar shows when uploading to each platform
    private ProgressBar progressBar;

    // the mode used in the configuration
    private String mode;
    /**
     * Argument keys; onCreate reads back only the workout key that matches the mode.
     */
    private static final String ARG_MODE = "mode";  // parameter for mode
    private static final String ARG_POOL_WORKOUT = "pool_workout";
    private static final String ARG_OPEN_WORKOUT = "open_workout";

    public WorkoutShareFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the mode and the pool workout as fragment arguments; onCreate reads this workout only
     * when param equals POOL, so any other param leaves both workout fields null.
     */
    public static WorkoutShareFragment newInstance(String param, PoolWorkout p_workout) {
        WorkoutShareFragment fragment = new WorkoutShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, param);
        args.putParcelable(ARG_POOL_WORKOUT,p_workout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Open-water counterpart; the workout is read back only when param equals OPEN.
     */
    public static WorkoutShareFragment newInstance(String param, OpenWaterWorkout ow_workout) {
        WorkoutShareFragment fragment = new WorkoutShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, param);
        args.putParcelable(ARG_OPEN_WORKOUT,ow_workout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mode stays null, and with an unknown mode string neither workout field
        // is set.
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_MODE);
            if(mode != null){
                if(mode.equals(POOL)){
                    poolWorkout = getArguments().getParcelable(ARG_POOL_WORKOUT);
                }
                else if(mode.equals(OPEN)){
                    openWaterWorkout = getArguments().getParcelable(ARG_OPEN_WORKOUT);
                }
            }

        }
        // Needed so that onCreateOptionsMenu is called, which empties the menu while this fragment
        // is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workour_share, container, false);

        Bundle bundle = getArguments();
        // get platform viewlist
        connect_platform_list = (LinearLayout)view.findViewById(R.id.platform_list);
        progressBar = (ProgressBar)view.findViewById(R.id.p_bar);

        // Built here because it needs mContext, which onAttach has already set by the time the
        // view is created.
        mUserSetting = new UserSetting(mContext);



        // Every uploader shares this listener. On completion it shows the button row again and
        // closes this fragment, unless the user has already closed it or the app is in the
        // background.
        UploaderListener uploaderListener = new UploaderListener() {
            @Override
            public void uploaderComplete() {
                // update share fragment progress bar display
                showProgressbar(false);
                // Popping is skipped once the state is saved, because popBackStackImmediate throws
                // an IllegalStateException at that point.
                if (getFragmentManager() != null && !fm.isStateSaved())
                    fm.popBackStackImmediate();
            }
        };
        mGenericExtSportsAppUploader = new GenericExtSportsAppUploader(uploaderListener);

        // Fill with items and onClickListener
        final ArrayList<ConnectPlatform> PlatformList = new ArrayList<ConnectPlatform>();
        // Each platform is added only when its account getter returns non-null, and the list order
        // is the left-to-right button order; for example, with two accounts set, two buttons
        // appear, each using the default click handler from ConnectPlatform.
        if(mUserSetting.getAccountStrava() != null) PlatformList.add(new ConnectPlatform(STRAVA, ContextCompat.getDrawable(mContext, R.drawable.strava_small),new StravaUploader(uploaderListener), null));
        if(mUserSetting.getAccountTrainingPeaks() != null) PlatformList.add(new ConnectPlatform(TRAININGPEAKS, ContextCompat.getDrawable(mContext, R.drawable.tp_small),new TrainingPeaksUploader(uploaderListener), null));
        if(mUserSetting.getAccountEndomondo() != null) PlatformList.add(new ConnectPlatform(ENDOMONDO, ContextCompat.getDrawable(mContext, R.drawable.endomondo_small),new EndomondoUploader(uploaderListener), null));
        // This platform is offered only in POOL mode, so open-water workouts never list it.
        if(mode.equals(POOL) && mUserSetting.getAccountSwimdotcom() != null) PlatformList.add(new ConnectPlatform(SWIMDOTCOM, ContextCompat.getDrawable(mContext, R.drawable.swimdotcom_small),new SwimdotcomUploader(uploaderListener),null));
        if(mUserSetting.getAccountSporttracks() != null) PlatformList.add(new ConnectPlatform(SPORTTRACKS, ContextCompat.getDrawable(mContext, R.drawable.sporttracks_small),new SporttracksUploader(uploaderListener), null));
        // No uploader is given here, so ConnectPlatform substitutes an adapter that sends the
        // workout through the generic uploader under the TWOPEAK name.
        if(mUserSetting.getAccountTwoPeak() != null) PlatformList.add(new ConnectPlatform(TWOPEAK, ContextCompat.getDrawable(mContext, R.drawable.twopeak_small), null, null));


        // Both cached credentials must be non-null; this entry supplies its own click handler, so
        // the tap goes straight to the generic uploader and not to the adapter that
        // ConnectPlatform creates for the null uploader.
        if(mUserSetting.getCacheGarminUsername() != null && mUserSetting.getCacheGarminPassword() != null){
            PlatformList.add( new ConnectPlatform(GARMINCONNECT, ContextCompat.getDrawable(mContext, R.drawable.share_app_icon_garmin),
                    null,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressbar(true);

                    // The credentials are turned into one parameter string by
                    // SystemHelper.map2PostDataString, and that string is passed as the extra
                    // argument of the generic upload call.
                    Map<String, String> garminParams = new HashMap<>();
                    garminParams.put("username", mUserSetting.getCacheGarminUsername());
                    garminParams.put("password", mUserSetting.getCacheGarminPassword());
                    String postParamsString = SystemHelper.map2PostDataString(garminParams);
                    if (mode.equals(POOL)) {
                        mGenericExtSportsAppUploader.uploadPoolWorkout(mContext, GARMINCONNECT, poolWorkout, true, postParamsString);
                    } else if (mode.equals(OPEN)) {
                        mGenericExtSportsAppUploader.uploadOWWorkout(mContext, GARMINCONNECT, openWaterWorkout, true, postParamsString);
                    }


                }
            })
            );
        }

        for(ConnectPlatform item : PlatformList){

            ImageButton imgBtn = new ImageButton (mContext);
            // Width 0 with weight 1 splits the row evenly; with four platforms, each button takes
            // a quarter of the row's width and its full height.
            LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
            btnParam.weight = 1;
            imgBtn.setLayoutParams(btnParam);

            // CENTER_INSIDE keeps the icon unstretched, and the transparent background below
            // leaves only the icon visible.
            imgBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgBtn.setImageDrawable(item.icon);

            imgBtn.setBackgroundColor(Color.TRANSPARENT);

            // The listener was fixed when the ConnectPlatform was built: either the default upload
            // handler or the cached-login handler.
            imgBtn.setOnClickListener(item.onClickListener);

            connect_platform_list.addView(imgBtn);
        }

        // if there's only 1 item, make sure it is visible
        if (connect_platform_list.getChildCount() == 1){
            View onlySelection = connect_platform_list.getChildAt(0);
            onlySelection.setVisibility(View.VISIBLE);
        }



        // Taps on the root view outside the buttons close the fragment without uploading anything.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fm.popBackStackImmediate();
            }
        });

        ((DrawerLocker)mContext).setDrawerEnabled(false);

        return view;
    }

    /**
     * Passing true hides the button row and shows the spinner before an upload, so another
     * platform cannot be tapped meanwhile; passing false restores the row and is done by the
     * shared upload listener.
     */
    public void showProgressbar(boolean value ){
        if(value) {
            connect_platform_list.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else{
            progressBar.setVisibility(View.GONE);
            connect_platform_list.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super removes every item already in the menu, so the menu stays empty
        // while this fragment is shown.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Captured once here; later pops use this manager instead of asking for it again.
        fm = getFragmentManager();

    }

    /**
     * Shows a message dialog, using the Material alert theme from API 21 up; pressing OK also
     * closes this fragment.
     */
    public void showMessage(String title, String mess) {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(mContext);
        } else {
            dialog = new AlertDialog.Builder(mContext,
                    android.R.style.Theme_Material_Dialog_Alert);
        }
        dialog.setTitle(title)
                .setMessage(mess)
                .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dia, int id) {
                        fm.popBackStackImmediate();
                    }
                }).show();
    }

    /**
     * An inner, non-static class, so its default handlers read the fragment's mode, workouts,
     * context and generic uploader at tap time, not at build time.
     */
    public class ConnectPlatform {
        public Drawable getIcon() {
            return icon;
        }

        public String getServiceProvider() {
            return serviceProvider;
        }

        public IExtSportsAppUploader getUploader() {
            return uploader;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        private Drawable icon;
        private String serviceProvider;
        private IExtSportsAppUploader uploader;
        private View.OnClickListener onClickListener;

        /**
         * A null uploader is replaced by an adapter that forwards to the generic uploader under
         * serviceProvider's name, and a null listener is replaced by the default tap handler.
         */
        public ConnectPlatform(String serviceProvider, Drawable icon, IExtSportsAppUploader mUploader, View.OnClickListener mOnClickListener) {
            this.serviceProvider = serviceProvider;
            this.icon = icon;
            if (mUploader == null)
                this.uploader = new IExtSportsAppUploader() {

                    @Override
                    public void uploadPoolWorkout(final Context context, final PoolWorkout workout, boolean showOkDialog) {
                        mGenericExtSportsAppUploader.uploadPoolWorkout(context, serviceProvider, workout ,true);
                    }

                    @Override
                    public void uploadOWWorkout(final Context context, OpenWaterWorkout workout, boolean showOKDialog) {
                        mGenericExtSportsAppUploader.uploadOWWorkout(context, serviceProvider, workout ,true);
                    }
                };
            else
                this.uploader = mUploader;

            if (mOnClickListener == null) {
                this.onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner stays up until an uploader calls the shared listener's
                        // uploaderComplete.
                        showProgressbar(true);

                        // Branches on mode at tap time; the workout used is the one onCreate read
                        // for that mode.
                        if (mode.equals(POOL)){
                            uploader.uploadPoolWorkout(mContext, poolWorkout, true);

                        } else if (mode.equals(OPEN)){
                            uploader.uploadOWWorkout(mContext, openWaterWorkout, true);
                        }
                    }
                };
            } else
                this.onClickListener = mOnClickListener;
        }
    }



}

/*
 * Shows either the pool or the open-water list of training programs in a ListView and lets the
 * user pick one and send it to a connected Marlin device, or clear what the device holds. The list
 * always comes from the shared ProgramController, which the fragment registers with as a
 * ProgramsUpdateListener. The controller calls back through onProgramsChange or
 * onProgramUpdateError, and those callbacks redraw the rows and hide the spinner. The index in
 * selected_position is kept in step with the controller's selected program by id. Row long-press
 * menus are tagged with a group id per mode so that a pool fragment and an open fragment hosted
 * together each handle only their own items.
 */
package com.zenrino.marlin.Fragment.Home.PLMode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.Controller.ProgramsUpdateListener;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.Fragment.Home.ProgramTabFragment;
import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.LocalDatabaseHelper.ProgramDatabaseHelper;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.ProgramSender;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.util.ArrayList;

public class ProgramsFragment extends Fragment implements ProgramsUpdateListener {
    /**
     * Not used anywhere in this class.
     */
    public static final int id = 12;
    private static final String ARG_MARLIN = "arg_marlin";
    private static final String ARG_CONTROLLER = "arg_controller";
    private static final String ARG_PROG_TYPE = "arg_prog_type";
    private static final String TAG = "ProgramFragment";
    /**
     * The two mode fragments can be alive at once. Context-menu items are dispatched to every
     * fragment until one returns true, so each mode tags its items with its own group id and
     * ignores the others.
     */
    private static final int POOL_FRAG_GROUP_ID = UniqueFragmentGroupID.ProgramsFragmentPool.ordinal();
    private static final int OPEN_FRAG_GROUP_ID = UniqueFragmentGroupID.ProgramsFragmentOpen.ordinal();
    private static final int MENU_OPTION_1 = 0;
    private static final int MENU_OPTION_2 = 1;
    private OnFragmentInteractionListener mListener;
    private ListView mListView;
    private LayoutInflater mInflater;
    private ProgramListAdapter mProgramListAdapter;
    private ProgramController mProgramController;
    private Marlin mMarlin;
    private ProgramDatabaseHelper pd_help;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button bn;
    private View view;
    /**
     * Row index of the selected program in getProgramList(), or -1 when none is selected. It is
     * only a view-side mirror; the selection itself lives in the controller.
     */
    private int selected_position = -1;
    private TextView no_programs_message = null;
    private AppCompatActivity mActivity;
    /**
     * Defaults to pool when the fragment has no arguments or no ARG_PROG_TYPE entry.
     */
    int programType = Program.TYPE_POOL;

    public ProgramsFragment() {

    }

    /**
     * The type goes into the arguments bundle rather than a field so that it is restored when the
     * system recreates the fragment.
     */
    public static ProgramsFragment newInstance(int progType) {
        ProgramsFragment fragment = new ProgramsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROG_TYPE, progType);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isOW() {
        return programType == Program.TYPE_OPEN;
    }

    /**
     * Reads the controller's list again on each call, so every caller, the adapter included, sees
     * the current contents rather than a snapshot.
     */
    private ArrayList<Program> getProgramList() {
        return isOW() ? mProgramController.getOpenPrograms(): mProgramController.getPoolPrograms();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run by this point, so mActivity is set before showProgress can be
        // reached from the auth callbacks.
        super.onCreate(savedInstanceState);
        Log.e(TAG, "ProgramFragment onCreate");

        if (getArguments() != null) {
            programType = getArguments().getInt(ARG_PROG_TYPE, Program.TYPE_POOL);
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mProgramController = mainActivity.getProgramController();
            mMarlin = mainActivity.getMarlin();
        }
        // Without a controller, no adapter is made and no listener is registered, so later calls
        // that use mProgramController or mProgramListAdapter depend on this branch having run.
        if(mProgramController != null){

            mProgramListAdapter = new ProgramListAdapter();
            // Paired with removeProgramsUpdateListener in onDestroy; without that removal the
            // controller would keep calling into a destroyed fragment.
            mProgramController.addProgramsUpdateListener(this);
            // The program fetch only starts once the online auth task calls doWithOnlineAuth. Its
            // progress updates drive this fragment's spinner.
            SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                @Override
                public void doWithOnlineAuth() {
                    doOnlineStuff();
                }

                @Override
                public void onProgressUpdate(boolean show) {
                    showProgress(show);
                }

            }, true);
        }
        else{
            Log.e(TAG, "mProgramController is null");
        }

    }


    private boolean shouldBtnEnable() {
        // The send button is enabled only while the device reports "marlin_state_connected". It is
        // also disabled when the device variant is "Marlin P" and this is the open-water list,
        // even if the device is connected.
        return mMarlin != null && mMarlin.getState().equals("marlin_state_connected") && !(mMarlin.getDeviceVariant().equals("Marlin P") && isOW());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_program_list, container, false);
        Log.e(TAG, "ProgramFragment onCreateView");
        mInflater = inflater;
        Button addBtn = (Button) view.findViewById(R.id.btn_add_program);
        no_programs_message = (TextView) view.findViewById(R.id.no_program_message);
        mListView = (ListView) view.findViewById(R.id.program_list);
        bn = (Button) view.findViewById(R.id.program_fragment_button);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row again deselects it, and the button becomes a clear
                // action. Tapping any other row selects it, and the button becomes a set action.
                // For example, with row 2 selected, tapping 2 gives -1, and tapping 4 gives 4.
                if (selected_position == position) {
                    selected_position = -1;
                    mProgramController.removeSelectProgram();
                    bn.setText(getString(R.string.CLEAR_PROGRAM));
                } else {
                    Program tempProgram = getProgramList().get(position);
                    Log.d(TAG, "selectedProgram "+ tempProgram +" "+ tempProgram.getId()+" "+tempProgram.getLastEditTime());
                    selected_position = position;
                    mProgramController.setSelectProgram(tempProgram);
                    bn.setText(getString(R.string.SET_PROGRAM));
                }

                // Redraws the rows so that getView moves the selected icon to the new
                // selected_position.
                mProgramListAdapter.notifyDataSetChanged();
            }

        });

        // Both buttons get the same colour per mode: the open-water tint for the open list and the
        // pool tint otherwise. The second line only writes the condition the other way round.
        ViewCompat.setBackgroundTintList(addBtn, ContextCompat.getColorStateList(mActivity, isOW() ? R.color.open_mode_button : R.color.pool_mode_button));
        ViewCompat.setBackgroundTintList(bn, ContextCompat.getColorStateList(mActivity, !isOW() ? R.color.pool_mode_button : R.color.open_mode_button));

        // Adding a program also waits for online auth and then hands off to the parent
        // ProgramTabFragment with no existing program and this fragment's type.
        addBtn.setOnClickListener(v -> SystemHelper.doOnlineAuthTask(mActivity, mActivity, new DoOnlineAuthTaskHandler() {

            @Override
            public void doWithOnlineAuth() {
                ProgramTabFragment parentFragment = (ProgramTabFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.addProgram(null, programType);
                }
            }

            @Override
            public void onProgressUpdate(boolean show) {

            }

        }, true));

        bn.setEnabled(shouldBtnEnable());

        bn.setOnClickListener(v -> {
            final Handler hd = new Handler();
            // The selection counts as sendable only if the selected program is in this mode's list
            // and has a nonzero id. Otherwise the tap clears the program on the device.
            int res_index = getProgramList().lastIndexOf(mProgramController.getSelectProgram());

            if(!(res_index >= 0 && mProgramController.getSelectProgram().getId() != 0)){
                showProgress(true);
                // The same nine-byte array is passed to both uploadProgramStart and
                // uploadProgramEnd; only its first two bytes are written here.
                byte[] target = new byte[9];
                target[0] = 0;
                target[1] = 0;
                mMarlin.uploadProgramStart(target);
                // The end call is posted 800 ms after the start call. The spinner is hidden right
                // after the end call is issued, while its completion callback shows the removal
                // toast.
                hd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMarlin.uploadProgramEnd(target, ()->{
                            alertUser(mActivity.getString(R.string.message_remove_program));

                        });
                        showProgress(false);
                    }
                }, 800);

            }
            else {//set Program
                Program temp_pragram = mProgramController.getSelectProgram();
                // An open-water program is refused with an alert when the device's firmware value
                // is below 133888. The return comes before showProgress(true), so the spinner is
                // never left showing.
                if(temp_pragram.getType() == Program.TYPE_OPEN &&
                        mMarlin.getFWVersionValue() < 133888) {
                    //notify user firmware not support this program !
                    SystemHelper.alert(mActivity,
                                       getString(R.string.warning),
                                       getString(R.string.fw_not_support),
                                       getString(R.string.OK));
                    return;
                }

                // Turns the controller's pool-length index into a number in whatever unit the
                // option names, with no conversion to metres. An index out of range gives 25.
                double pl = poolLength_Idx2Val_regardlessUnit(mProgramController.getMarlinPoolLengthIdx());
                showProgress(true);
                Log.d(TAG, "send selectedProgram "+ temp_pragram +" " + temp_pragram.getId() + " " + temp_pragram.getLastEditTime());
                // The last three callbacks are the success toast, the failure alert and the final
                // step that hides the spinner.
                ProgramSender.sendProgram(mMarlin, temp_pragram, pl, hd, ()->{
                    alertUser(mActivity.getString(R.string.message_set_program_success));
                },
                () -> SystemHelper.alert(mActivity, mActivity.getString(R.string.Error), mActivity.getString(R.string.program_not_sent), mActivity.getString(R.string.OK)),
                        ()-> showProgress(false));
            }



        });



        mListView.setAdapter(mProgramListAdapter);

        getFragmentManager();


        // If a download started before this view existed, the spinner is shown now.
        // onProgramsChange or onProgramUpdateError hides it when the controller reports back.
        if(mProgramController.isDownloading()){
            showProgress(true);
        }
        return view;
    }

    /**
     * Shows the spinner and asks the controller for programs. When the user setting holds a
     * TrainingPeaks account and program sync is on, it also pulls those programs and asks for a
     * second update once the pull ends, so the merged list arrives through onProgramsChange.
     */
    private void doOnlineStuff() {
        showProgress(true);
        UserSetting mUserSetting = new UserSetting(getContext());
        mProgramController.requestProgramUpdate();

        if (mUserSetting.getAccountTrainingPeaks() != null) {
            if (mUserSetting.getCacheUserTrainingPeaksSyncPrograms()) {
                mProgramController.pullTrainingPeaksProgram(() -> {
                    Log.d(TAG, "pull programs end");
                    mProgramController.requestProgramUpdate();
                });
            }
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept for UI-thread posting, colours, resources and the action bar in the
        // methods below.
        this.mActivity = (AppCompatActivity) context;
        Log.e(TAG, "ProgramFragment onAttach");
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mProgramController != null){
            // Stops the controller's program service and unregisters from it, undoing the
            // registration made in onCreate.
            mProgramController.programsServiceStop();
            mProgramController.removeProgramsUpdateListener(this);
        }
    }


    @Override
    public void onProgramsChange(ArrayList<Program> list) {
        long new_LatestProgramID = 0;
        for (Program program : list) {
            if (program.getLastEditTime() > new_LatestProgramID) {
                new_LatestProgramID = program.getLastEditTime();
            }
        }
        UserSetting mUserSetting = new UserSetting(getContext());
        mUserSetting.setLatesetProgramID(String.valueOf(new_LatestProgramID));
        refreshProgramsListUI();
        showProgress(false);
    }

    @Override
    public void onProgramUpdateError(String errMsg) {
        // Only the exact message "No program" reveals the empty-list text. Every error hides the
        // spinner.
        if(errMsg.equals("No program")){
            no_programs_message.setVisibility(View.VISIBLE);
        }
        showProgress(false);
    }

    private int getUniqueFragmentGroupID() {
        return isOW() ? OPEN_FRAG_GROUP_ID : POOL_FRAG_GROUP_ID;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(getUniqueFragmentGroupID(), MENU_OPTION_1, 0, R.string.src1);
        menu.add(getUniqueFragmentGroupID(), MENU_OPTION_2, 0, R.string.src2);
        Log.d(TAG, " isOW = " + isOW());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.d(TAG, "isOW = " + isOW());

        // Returning false for another group's items lets the fragment for the other mode handle
        // them.
        if (item.getGroupId() == getUniqueFragmentGroupID()) {
            switch (item.getItemId()) {
                case MENU_OPTION_1: {
                    // deleting the selected program also clears the selection
                    if (selected_position == info.position) {
                        selected_position = -1;
                        mProgramController.removeSelectProgram();
                    }
                    // The program is looked up by the long-pressed row position before deletion.
                    // The selection was cleared just above if it pointed at that row.
                    mProgramController.deleteProgramFromList(getProgramList().get(info.position));
                    refreshProgramsListUI();
                    break;
                }
                case MENU_OPTION_2: {
                    ProgramTabFragment parentFragment = (ProgramTabFragment) getParentFragment();
                    if(parentFragment != null) {
                        parentFragment.editProgram(getProgramList().get(info.position));
                    }
                    break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "ProgramFragment onStart");
    }

    public void registerContextMenu() {
        // Called from onResume and undone in onPause, so only the visible fragment answers
        // long-presses.
        registerForContextMenu(mListView);
    }

    public void unregisterContextMenu() {
        unregisterForContextMenu(mListView);
        mListView.setLongClickable(false);
    }
    /**
     * Rebuilds the empty-state text, the selection index and the button label from the
     * controller's current list. It does nothing while a download is running, because
     * onProgramsChange will call it again afterward.
     */
    public void refreshProgramsListUI(){
        if(mProgramController.isDownloading()){
            return;
        }
        if (getProgramList().size() != 0) {
            no_programs_message.setVisibility(View.GONE);
            Log.d("Program list",String.valueOf(getProgramList().size()));
            // A selected program with id 0 counts as no selection, so it is cleared on the
            // controller and the button shows the clear label.
            if(mProgramController.getSelectProgram().getId()==0) {
                selected_position=-1;
                mProgramController.removeSelectProgram();
                bn.setText(getString(R.string.CLEAR_PROGRAM));
            }
            else{
                // Finds the selected program by id, not by object identity, so a reloaded list
                // still matches. For example, with ids [5, 9, 12] and selected id 9, the loop
                // stops at i = 1; with selected id 7 it ends at i = 3, which equals the size.
                int i=0;
                while(i < getProgramList().size()){
                    if(getProgramList().get(i).getId()==mProgramController.getSelectProgram().getId()){
                        break;
                    }
                    i++;
                }
                if(i<getProgramList().size()) {
                    selected_position = i;
                    // Re-points the controller's selection at the instance in the current list,
                    // which has the same id.
                    mProgramController.setSelectProgram(getProgramList().get(selected_position));
                    bn.setText(getString(R.string.SET_PROGRAM));
                }
                else {
                    // The selected id is not in this mode's list. The row highlight is dropped,
                    // but the controller's selection is left as it is.
                    selected_position = -1;
                    bn.setText(getString(R.string.CLEAR_PROGRAM));
                }
            }

            // The empty branch below detaches the adapter, so it is attached again once programs
            // appear.
            if(mListView.getAdapter() == null){
                mListView.setAdapter(mProgramListAdapter);
            }
            mProgramListAdapter.notifyDataSetChanged();

        } else {
            no_programs_message.setVisibility(View.VISIBLE);
            // Detaching the adapter clears any rows still drawn from an earlier list.
            mListView.setAdapter(null);
        }

    }


    /**
     * Posts to the UI thread because the controller and sender callbacks may arrive on other
     * threads. It returns quietly when the view or its progress bar is missing.
     */
    public void showProgress(final Boolean b){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(view == null){
                    return;
                }

                ProgressBar p = (ProgressBar)view.findViewById(R.id.program_set_progress_bar);
                if(p == null){
                    return;
                }

                // The spinner drawable follows the mode: orange for open water and cyan for pool.
                p.setIndeterminateDrawable(mActivity.getResources().getDrawable(isOW() ? R.drawable.progress_orange : R.drawable.progress_cyan));
                Button b_p = (Button)view.findViewById(R.id.program_fragment_button);
                if( b ){
                    p.setVisibility(View.VISIBLE);
                    // While busy, both the list and the send button are disabled so that no new
                    // selection or send can start. When the work ends, the button state is
                    // recomputed from the device state instead of being forced on.
                    mListView.setEnabled(false);
                    b_p.setEnabled(false);
                }
                else{
                    p.setVisibility(View.GONE);
                    mListView.setEnabled(true);
                    b_p.setEnabled(shouldBtnEnable());
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar()
                .setTitle(R.string.title_training_program);
        refreshProgramsListUI();
        Log.d(TAG, "onResume");
        this.registerContextMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterContextMenu();
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView mName;
        TextView mSet;
        ImageView mSelectedIcon;
    }

    /**
     * Serves rows straight from getProgramList() on every call, so notifyDataSetChanged is enough
     * to show the controller's latest list.
     */
    private class ProgramListAdapter extends BaseAdapter {

        public ProgramListAdapter() {
        }

        public Program getRecord(int position) {
            return getProgramList().get(position);
        }


        public void clear() {
            // Calls clear on the list that getProgramList returns, which is the controller's list
            // for this mode.
            getProgramList().clear();
        }

        @Override
        public int getCount() {
            return getProgramList().size();
        }

        @Override
        public Object getItem(int i) {
            return getProgramList().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id, so ids are not stable across list changes.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.program_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.mName = (TextView) view.findViewById(R.id.program_list_name);
                viewHolder.mSet = (TextView) view.findViewById(R.id.program_set_num);
                viewHolder.mSelectedIcon = (ImageView) view.findViewById(R.id.program_selected_icon);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Program program = getProgramList().get(position);
            viewHolder.mName.setText(program.getName());
            viewHolder.mName.setTextColor(ContextCompat.getColor(mActivity, program.getType() == Program.TYPE_OPEN ? R.color.open_water :R.color.pool));

            // Picks the singular suffix for exactly one set and the plural suffix otherwise,
            // including zero. For example, 1 gives "1" plus the set string, and 3 gives "3" plus
            // the sets string.
            if (program.getNum_of_set() == 1) {
                viewHolder.mSet.setText(program.getNum_of_set() + getResources().getString(R.string.pool_mode_frag_set));
            } else {
                viewHolder.mSet.setText(program.getNum_of_set() + getResources().getString(R.string.pool_mode_frag_sets));
            }

            // The selected icon follows selected_position rather than the controller, so rows
            // redraw correctly only after selected_position has been updated.
            if (position == selected_position) {
                viewHolder.mSelectedIcon.setImageResource(R.drawable.courses_icon_selected);
            } else {
                viewHolder.mSelectedIcon.setImageResource(R.drawable.courses_icon_not_selected);
            }

            return view;
        }
    }



    protected void alertUser(final String s) {
        mActivity.runOnUiThread(() -> {
            Toast.makeText(mActivity, s, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Looks up the pool-length option at idx from the "Set pool length" entry of a firmwareConfig
     * built with 133888 and "pl_mode". It returns the option's first whitespace-separated token as
     * a number, with no unit conversion. An index below 0 or at or past the option count returns
     * 25.
     */
    public static double poolLength_Idx2Val_regardlessUnit(int idx){
        int marlin_portal_version = 133888;
        firmwareConfig firmwareConfig = new firmwareConfig(marlin_portal_version,"pl_mode");
        String poolName = "Set pool length";

        String[] PoolLength = firmwareConfig.getIdOptions(poolName);
        double pl = 25;
        if(idx < 0 || idx >= PoolLength.length){

        }
        else{
            String [] sp = PoolLength[idx].split("\\s+");
            pl = Double.parseDouble(sp[0]);
            String unit = sp[1]; //units
        }
        return pl;
    }
    /**
     * Works like the method above but converts to metres. The second token of the option is the
     * unit, and "yard" values are multiplied by 0.9144. For example, an option "25 yard" gives
     * 22.86, while an index out of range keeps 25 with unit "m" and returns 25.
     */
    public static double poolLength_Idx2Val_meter(int idx) {
        int marlin_portal_version = 133888;
        firmwareConfig firmwareConfig = new firmwareConfig(marlin_portal_version,"pl_mode");
        String poolName = "Set pool length";

        String[] PoolLength = firmwareConfig.getIdOptions(poolName);
        double pl = 25;
        String unit = "m";
        if(idx < 0 || idx >= PoolLength.length){

        }
        else{
            String [] sp = PoolLength[idx].split("\\s+");
            pl = Double.parseDouble(sp[0]);
            unit = sp[1]; //units
        }

        if(unit.equals("yard")){
            pl = pl*0.9144;
        }
        return pl;

    }
}

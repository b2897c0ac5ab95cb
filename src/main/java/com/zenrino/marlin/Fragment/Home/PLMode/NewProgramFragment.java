/*
 * Builds the page for creating or editing a training program, working on the edit program held by
 * the shared ProgramController. Adding or editing a set pushes an open-water or pool set editor
 * onto the back stack, chosen by the program's type. A back-stack listener then refreshes the set
 * list and the name field when the back stack changes. Save stamps times in epoch seconds and
 * calls saveNewProgram or saveEditProgram. Cancel asks for confirmation when any_changing is set.
 * A context menu on the set list deletes or edits a set, and setsListRefresh rebuilds the list
 * from the program's set JSON strings.
 */
package com.zenrino.marlin.Fragment.Home.PLMode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.OWMode.OWNewSetFragment;
import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Programs.Set;
import com.zenrino.marlin.R;

import java.util.ArrayList;

/*
 * Represent a program creation page
 * */

public class NewProgramFragment extends Fragment {
    private static final String ARG_PROGRAM = "arg_program";
    public static final int id = 13;
    /**
     * Group id taken from the enum's ordinal; onContextItemSelected acts only on items in this
     * group and passes everything else to the superclass.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.NewProgramFragment.ordinal();
    /**
     * MENU_OPTION_1 is the delete action and MENU_OPTION_2 the edit action in
     * onContextItemSelected, shown with titles src1 and src2.
     */
    private static final int MENU_OPTION_1 = 0x00;     // 0 because we want our ids to start from zero;
    private static final int MENU_OPTION_2 = 0x01;
    private static String TAG = "NewProgramFragment";
    private View view;
    private ProgramController mProgramController;
    private LayoutInflater mLayoutInflater = null;
    private EditText program_name_input;
    private ToggleButton switch_auto_complete;
    private ToggleButton switch_auto_start_next;
    /**
     * Set to true when a set is added or opened for editing, or on cancel when the name field
     * differs from the stored name; this class only ever sets it to true. While true, cancel shows
     * a confirmation dialog instead of leaving at once.
     */
    private boolean any_changing = false;
    /**
     * Holds the one back-stack listener this fragment registered through getListener, so it can be
     * replaced or removed in onDetach.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener = null;

    /**
     * The argument bundle stays empty; the program being built or edited comes from the
     * ProgramController, not from arguments.
     */
    public static NewProgramFragment newInstance(){
        NewProgramFragment fragment = new NewProgramFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Open-water mode holds when the program type equals Program.TYPE_OPEN; it picks button and
     * text colours, page titles and which set editor is opened.
     */
    private boolean isOW(){
        return (mProgramController.getEditProgram().getType() == Program.TYPE_OPEN)? true:false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is set only when the host is a MainActivity; onCreateView and every
        // handler dereference it.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (null != mainActivity) {
            mProgramController = mainActivity.getProgramController();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        view = inflater.inflate(R.layout.fragment_set_list,container,false);
        mLayoutInflater = inflater;
        LinearLayout auto_switches = (LinearLayout) view.findViewById(R.id.auto_switches);

        //Show auto start switches only when the firmware version is new enough
        if (((MainActivity)getActivity()).getFirmwareVersion() >= 132864){
            // Even while hidden, the switches are set from the program by setsListRefresh and read
            // back on save, so their stored values carry through unchanged.
            auto_switches.setVisibility(View.VISIBLE);
        }

        switch_auto_complete = (ToggleButton)view.findViewById(R.id.switch_auto_complete);
        switch_auto_start_next = (ToggleButton)view.findViewById(R.id.switch_auto_start_next);

        Button new_set = (Button)view.findViewById(R.id.btn_add_set);
        program_name_input = (EditText)view.findViewById(R.id.new_program_name);
        Button save = (Button)view.findViewById(R.id.new_program_save_button);
        Button cancel = (Button)view.findViewById(R.id.new_program_cancel_button);
        if (context != null) {
            // The add and save buttons take the open-water or pool tint; cancel is always grey.
            ViewCompat.setBackgroundTintList(new_set, ContextCompat.getColorStateList(context, (isOW()?(R.color.open_mode_button):(R.color.pool_mode_button))));
            ViewCompat.setBackgroundTintList(save, ContextCompat.getColorStateList(context, (isOW()?(R.color.open_mode_button):(R.color.pool_mode_button))));
            ViewCompat.setBackgroundTintList(cancel, ContextCompat.getColorStateList(context, (R.color.grey_button)));
        }
        new_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment_child;
                // At most 20 sets: with 20 or more the toast is shown and no set or editor is
                // created.
                if(mProgramController.getEditProgram().getNum_of_set() < 20) {
                    any_changing = true;
                    // The controller creates the new set before the editor is pushed; the editor
                    // gets only an empty string argument.
                    mProgramController.createNewSet();
                    fragment_child = (isOW()? OWNewSetFragment.newInstance("") : PLNewSetFragment.newInstance(""));
                    FragmentManager fragmentManager = getFragmentManager();
                    if(fragmentManager != null) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(
                                        R.anim.enter_from_right, R.anim.exit_to_left,   // When this fragmnet is first created.
                                        R.anim.enter_from_left, R.anim.exit_to_right)  // When this fragment is come back/return
                                .add(R.id.content_frame, fragment_child)
                                .addToBackStack(null)
                                .commit();
                        // Running the transaction at once means the push's own back-stack change
                        // is already over before the listener is added. The listener therefore
                        // fires only on later changes, such as the editor being popped.
                        fragmentManager.executePendingTransactions();
                        // getListener first removes any earlier listener, so pressing add many
                        // times leaves one listener, not one per press.
                        fragmentManager.addOnBackStackChangedListener(getListener());
                    }
                } else {
                    alertUser(getString(R.string.max_set_warning));
                }

            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = program_name_input.getText().toString();
                // Saving needs at least one set and then a non-empty name; otherwise a toast or an
                // error on the name field is shown and nothing is stored.
                if(mProgramController.getEditProgram().getNum_of_set() != 0) {
                    if (!TextUtils.isEmpty(name)) {
                        mProgramController.getEditProgram().setName(name);
                        // save new program
                        if (mProgramController.getEditProgram().getId() == -1) {
                            long time = System.currentTimeMillis() / 1000;
                            mProgramController.getEditProgram().setId(time);
                            mProgramController.getEditProgram().setLastEditTime(time);
                            mProgramController.getEditProgram().setAutoComplete(switch_auto_complete.isChecked());
                            mProgramController.getEditProgram().setAutoStartNext(switch_auto_start_next.isChecked());
                            mProgramController.saveNewProgram();

                        } else {
                            //save edit program
                            long time = System.currentTimeMillis() / 1000;
                            // An existing program keeps its id and only gets a new edit time and
                            // switch values.
                            mProgramController.getEditProgram().setLastEditTime(time);
                            mProgramController.getEditProgram().setAutoComplete(switch_auto_complete.isChecked());
                            mProgramController.getEditProgram().setAutoStartNext(switch_auto_start_next.isChecked());
                            mProgramController.saveEditProgram();
                        }
                        // After either save path the page leaves by popping the back stack.
                        getFragmentManager().popBackStackImmediate();
                    } else {
                        program_name_input.setError(getResources().getString(R.string.message_program_name_cannot_be_empty));
                    }
                }else{
                    alertUser(getString(R.string.no_set_warning));
                }
            }
        });

        // The name field is filled only when the program already has a non-empty name.
        if(mProgramController.getEditProgram().getName() != null && !TextUtils.isEmpty(mProgramController.getEditProgram().getName())){
            program_name_input.setText(mProgramController.getEditProgram().getName());
        }

        TextView title = (TextView)view.findViewById(R.id.edit_program_title);
        if(mProgramController.getEditProgram().getId() != -1)
        {
            title.setText(getString((isOW()? R.string.Edit_Open_Water_Training_Program : R.string.Edit_Training_Program)));
        }
        else
        {
            title.setText(getString((isOW()? R.string.New_Open_Water_Training_Program : R.string.New_Training_Program)));
            // The name field is disabled for a program with id -1. editUiEnable changes it only
            // when the id is not -1, so it stays disabled on this page.
            program_name_input.setEnabled(false);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = program_name_input.getText().toString();
                // A name field that differs from the stored name counts as a change.
                // That includes a stored name of null.
                if (!name.equals(mProgramController.getEditProgram().getName())){
                    any_changing = true;
                }
                // Yes pops this page and closes the dialog; No only closes the dialog and stays.
                if(any_changing) {
                    // AlertDialog, asking the user
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.no_save_warning));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getFragmentManager().popBackStackImmediate();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.No),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }else {
                    getFragmentManager().popBackStackImmediate();
                }

            }
        });
        // Needs the switches and inflated view found above, since it sets the switch states and
        // looks up the set list in view.
        setsListRefresh();
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "NewProgramFragment onStart");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        FragmentManager manager = getFragmentManager();
        // Removing the listener stops back-stack changes from calling setsListRefresh on a
        // detached fragment.
        if (mBackStackListener != null && manager != null) {
            manager.removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onDetach();
    }

    /**
     * Shows a long toast; used for the set limit, a missing set and deleting the last set.
     */
    protected void alertUser(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items for the long-press menu on set_list, which setsListRefresh registers for context
        // menus.
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_1, 0x00, R.string.src1);
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_2, 0x00, R.string.src2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the info on which item was selected
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID){
        switch(item.getItemId()) {
            case MENU_OPTION_1:
                Log.e(TAG, "NewProgramFragment delete set");
                // Deleting keeps at least one set: with one set left, the toast is shown instead.
                // The position is checked against the set count before removeSet, and the list is
                // rebuilt afterwards.
                int size = mProgramController.getEditProgram().getSets().size();
                if(size > 1) {
                    if (info.position >= 0 && info.position < mProgramController.getEditProgram().getSets().size()) {
                        mProgramController.getEditProgram().removeSet(info.position);
                        setsListRefresh();
                    }
                }else{
                    alertUser(getString(R.string.program_empty_warning));
                }
                return true;
            case MENU_OPTION_2:
                Log.e(TAG, "NewProgramFragment edit set");
                // Editing marks the program changed, selects the set in the controller by row
                // position, and pushes the matching editor the same way the add button does.
                any_changing = true;
                mProgramController.setEditSet(info.position);
                Log.d("Edit set", mProgramController.getEditSet().getSetJSON());
                Fragment fragment = (isOW()? OWNewSetFragment.newInstance("") : PLNewSetFragment.newInstance(""));
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(
                        R.anim.enter_from_right, R.anim.exit_to_left,   // When this fragmnet is first created.
                        R.anim.enter_from_left, R.anim.exit_to_right)  // When this fragment is come back/return
                        .add(R.id.content_frame, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                getFragmentManager().executePendingTransactions();
                getFragmentManager().addOnBackStackChangedListener(getListener());
                // The name field is disabled while the set editor is open; the back-stack listener
                // enables it again through editUiEnable(true).
                editUiEnable(false);
                return true;
        } }
        return super.onContextItemSelected(item);
    }

    /**
     * Syncs both switches from the program, then rebuilds the list adapter from the program's set
     * JSON strings. With no sets, the switches still update but the list keeps whatever adapter it
     * had.
     */
    public void setsListRefresh(){
        switch_auto_complete.setChecked(mProgramController.getEditProgram().isAutoComplete());
        switch_auto_start_next.setChecked(mProgramController.getEditProgram().isAutoStartNext());

        if (mProgramController.getEditProgram().getSets().size()>0) {
            ArrayList<Set> records = new ArrayList<>();
            Log.e(TAG, "mProgramController.getEditProgram().getSets() size "+String.valueOf(mProgramController.getEditProgram().getSets().size()));
            int offset = 0;
            for (String setJSON : mProgramController.getEditProgram().getSets()) {
                Log.e(TAG, setJSON);
                Set set = new Set(setJSON);
                // If a set index is below 1, offset becomes the shift that brings that index to 1.
                // When several sets are below 1, the last one in iteration order decides. For
                // example, indices 0, 1, 2 give offset 1 and become 1, 2, 3.
                if (set.getSetIndex() < 1){
                    offset = 1 - set.getSetIndex();
                }
                records.add(set);

            }
            if (offset != 0){
                for (Set set: records) {
                    // The shift changes only the Set objects built for display; the program's JSON
                    // strings are left as they were.
                    set.setSetIndex(set.getSetIndex() + offset);
                }
            }
            ListView set_list = (ListView)view.findViewById(R.id.set_list);
            set_list.setAdapter(new SetListAdapter(records, mLayoutInflater));
            // Registering on every refresh keeps the long-press menu tied to the list shown.
            registerForContextMenu(set_list);
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Enables or disables the name field only for programs that already have an id; for id -1 the
     * field is left alone.
     */
    private void editUiEnable(boolean editable){
        if (mProgramController.getEditProgram().getId() != -1){
            program_name_input.setEnabled(editable);
        }
    }

    private FragmentManager.OnBackStackChangedListener getListener()
    {
        // Any earlier listener is removed before the new one is made, so this fragment has at most
        // one registered through this path.
        FragmentManager owner = getFragmentManager();
        if (mBackStackListener != null && owner != null)
        {
            owner.removeOnBackStackChangedListener(mBackStackListener);
        }
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                FragmentManager manager = getFragmentManager();

                if (manager != null)
                {
                    int backStackEntryCount = manager.getBackStackEntryCount();
                    Log.e(TAG, "backStackEntryCount = " + String.valueOf(backStackEntryCount));
                    // The list and name field are refreshed only while the fragment's user-visible
                    // hint is true.
                    if (getUserVisibleHint()){
                        setsListRefresh();
                        editUiEnable(true);
                    }

                }
            }
        };
        mBackStackListener = result;
        return result;
    }

    /**
     * Adapter over the Set objects built by setsListRefresh; each row shows a set's name and its
     * step count.
     */
    private class SetListAdapter extends BaseAdapter {
        private ArrayList<Set> results;
        private LayoutInflater mInflator;

        public SetListAdapter(ArrayList<Set> results, LayoutInflater mLayoutInflater) {
            this.results = results;
            this.mInflator = mLayoutInflater;
        }

        public Set getRecord(int position){
            return results.get(position);
        }

        /**
         * Empties the same list object passed to the constructor, since the adapter keeps that
         * reference.
         */
        public void clear(){
            results.clear();
        }


        @Override
        public int getCount() {
            return this.results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, matching the position the context menu uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                // A row is inflated only when no recycled view is given; recycled rows reuse the
                // ViewHolder stored in their tag.
                convertView = mInflator.inflate(R.layout.set_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mSetName = (TextView) convertView.findViewById(R.id.set_list_name);
                viewHolder.mNumOfStep = (TextView) convertView.findViewById(R.id.set_list_num_of_step);
                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            Set set = results.get(position);
            Context context = getContext();
            if (context != null) {
                viewHolder.mSetName.setTextColor(ContextCompat.getColor(context,(isOW()? R.color.open_water : R.color.pool)));
            }
            // The set's name index is used as a position in the set_name string array, so it must
            // fall within that array.
            viewHolder.mSetName.setText(getResources().getStringArray(R.array.set_name)[set.getNameIndex()]);
            // The plural form and the number shown both come from the set's step count.
            viewHolder.mNumOfStep.setText(getResources().getQuantityString(R.plurals.number_of_steps, set.getSteps().size(), set.getSteps().size()));
            return convertView;
        }

        /**
         * Caches the two row text views, so rows that are reused skip findViewById.
         */
        private class ViewHolder{
            TextView mSetName;
            TextView mNumOfStep;
        }
    }
}

/*
 * Lets the user pick a supported swim club, fill in that club's info fields and look up a coach
 * ID, then saves the result as a SwimClub entry in the shared SwimClubHelper.mySwimClubList and in
 * the cloud. The list adapter draws one row for the club, one row per info field and a final coach
 * row. The click listener opens pickers or prompts that write into selectedSwimClub, info and
 * selectedCoach, then refreshes the adapter. FindCoachTask loads the coach off the main thread.
 * The save menu item validates the form and changes the shared list, then SaveWithCoachTask
 * gathers the coach and its supervisors and calls saveToCloudSync, removing a newly added entry if
 * the save fails. Passing an edit index selects edit mode, and onCreateView then preloads the form
 * from the stored entry.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.SwimClubInfoField;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.SwimClub.Coach;
import com.zenrino.marlin.Object.SwimClub.SupportedSwimClub;
import com.zenrino.marlin.Object.SwimClub.SwimClub;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCoachTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SwimClubAddFragment extends Fragment{
    private static final String ARG_EDIT_INDEX = "arg_edit_index";

    /**
     * Row positions map to form parts: 0 is the club picker, 1..n are info fields (field index
     * position - 1), and n + 1 is the coach row. With 3 fields, position 4 is the coach row. When
     * no club is selected the adapter shows only row 0, so the later branches can dereference
     * selectedSwimClub.
     */
    AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0){
                // Display names are built in the same order as SupportedSwimClub.list, so the
                // index the picker returns maps straight back to a list element.
                ArrayListEX<String> swimClubNames = SupportedSwimClub.list.map(new ArrayListEX.MapPredicate<SupportedSwimClub, String>() {
                    @Override
                    public String transform(SupportedSwimClub element) {
                        return element.getDisplayName();
                    }
                });
                SystemHelper.picker(activity, getString(R.string.select_swim_club),
                        getString(R.string.OK), getString(R.string.Cancel),
                        swimClubNames.toArray(new String[swimClubNames.size()]),
                        SupportedSwimClub.list.indexOf(selectedSwimClub), new SystemHelper.PickerHandler() {
                    @Override
                    public void selected(int swimClubIndex) {
                        // Picking a different club clears the coach and the entered info, because
                        // the coach lookup is scoped to the club ID and the field identifiers
                        // belong to the old club. Re-picking the same club object keeps both.
                        if (SupportedSwimClub.list.get(swimClubIndex) != selectedSwimClub) {
                            selectedCoach = null;
                            info = new HashMap<>();
                        }
                        selectedSwimClub = SupportedSwimClub.list.get(swimClubIndex);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
            else if(position == selectedSwimClub.getInfoFields().size() + 1) {
                // The entered ID is passed to FindCoachTask, which looks it up under the currently
                // selected club's ID.
                SystemHelper.prompt(activity, getString(R.string.coach_id), getString(R.string.message_coach_id),
                        getString(R.string.OK), getString(R.string.Cancel), InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, new SystemHelper.PromptHandler() {
                    @Override
                    public void response(String coachID) {
                        if (selectedSwimClub == null) {
                            SystemHelper.alert(activity, "Warning", "Please select swim club", "Dimiss");
                        }
                        new FindCoachTask(SwimClubAddFragment.this).execute(coachID);
                    }
                });
            }else {
                // Subtract one because row 0 is the club picker.
                final SwimClubInfoField field = selectedSwimClub.getInfoFields().get(position - 1);
                SystemHelper.prompt(activity, field.getLabel(), field.getMessage(), getString(R.string.OK), getString(R.string.Cancel), field.getInputType(), new SystemHelper.PromptHandler() {
                    @Override
                    public void response(String input) {
                        // Values are keyed by field identifier; save validation and getView read
                        // them back by the same key.
                        info.put(field.getIdentifier(), input);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Set by newInstance directly on the instance; only the edit index travels through the
     * arguments Bundle.
     */
    private SwimClubSettingFragment.UpdateCallback updateCallback;
    private FragmentManager fm;
    private Activity activity;
    private View rootView;
    private ListView listView;
    private SwimClubInfoFormListAdapter listAdapter;
    /**
     * Null until a club is picked; getCount and the click listener branch on it.
     */
    private SupportedSwimClub selectedSwimClub;
    /**
     * Set only by a successful FindCoachTask or by the edit-mode preload; cleared when the club
     * changes.
     */
    private Coach selectedCoach;
    /**
     * Position of the edited entry in SwimClubHelper.mySwimClubList; null means add mode.
     */
    private Integer editIndex;
    private MenuItem btnSave;
    /**
     * Map from info field identifier to entered text. It is replaced, not cleared, on a club
     * change; in edit mode it holds the map returned by the stored entry's getInfo().
     */
    private Map<String, String> info = new HashMap<>();

    private boolean isEditMode(){ return editIndex != null;}

    public static SwimClubAddFragment newInstance(SwimClubSettingFragment.UpdateCallback callback){
        SwimClubAddFragment addFragment = new SwimClubAddFragment();
        Bundle args = new Bundle();
        addFragment.updateCallback = callback;
        addFragment.setArguments(args);
        return  addFragment;
    }

    public static SwimClubAddFragment newInstance(SwimClubSettingFragment.UpdateCallback callback, int mySwimClubIndex){
        SwimClubAddFragment addFragment = new SwimClubAddFragment();
        Bundle args = new Bundle();
        addFragment.updateCallback = callback;
        args.putInt(ARG_EDIT_INDEX, mySwimClubIndex);
        addFragment.setArguments(args);
        return  addFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is present only when the two-argument newInstance was used.
        if (getArguments() != null && getArguments().containsKey(ARG_EDIT_INDEX)) {
            editIndex = getArguments().getInt(ARG_EDIT_INDEX);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu items already in the menu so that only the save action appears. btnSave
        // is item 0 of that menu, and showProgress toggles it.
        menu.clear();
        inflater.inflate(R.menu.save, menu);
        btnSave = menu.getItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Validation requires a club and a coach, then a non-null value for every field of the
        // club. An empty string passes, because only null is checked.
        if (item.getItemId() == R.id.action_save) {
            if (selectedSwimClub == null || selectedCoach == null){
                SystemHelper.alert(activity, getString(R.string.warning), getString(R.string.message_all_info_required), getString(R.string.OK));
                return super.onOptionsItemSelected(item);
            }
            for (SwimClubInfoField field:selectedSwimClub.getInfoFields()) {
                if (info.get(field.getIdentifier()) == null){
                    SystemHelper.alert(activity, getString(R.string.warning), getString(R.string.message_all_info_required), getString(R.string.OK));
                    return super.onOptionsItemSelected(item);
                }
            }
            // The role is always student; the coach is stored by coach ID.
            final SwimClub swimClub = new SwimClub(selectedSwimClub.getId(),
                    SwimClub.Role.student.stringValue(), selectedCoach.getCoachID(), info);
            // Looks for an entry with the same club ID; indexWhere yields null when none matches.
            Integer index = SwimClubHelper.mySwimClubList.indexWhere(new ArrayListEX.WherePredicate<SwimClub>() {
                @Override
                public boolean match(SwimClub element) {
                    return element.getId().equals(swimClub.getId());
                }
            });
            // The shared list is changed before the async save so that saveToCloudSync serializes
            // the new state. Edit mode replaces the entry whose club ID matches, not the entry at
            // editIndex. Add mode refuses a second entry for the same club.
            if (isEditMode()){
                if (index != null){
                    SwimClubHelper.mySwimClubList.set(index, swimClub);
                    new SaveWithCoachTask(this).execute(selectedCoach);
                }else{
                    SystemHelper.alert(activity, getString(R.string.Error),
                            getString(R.string.editing_swim_club_not_found), getString(R.string.OK),
                             new SystemHelper.CompleteHandler() {
                                 @Override
                                 public void completed() {
                                     // The entry being edited no longer exists, so the screen
                                     // returns to the previous fragment once the alert is
                                     // dismissed.
                                     fm.popBackStackImmediate();
                                 }
                             });
                }
            }else{
                if (index != null){
                    SystemHelper.alert(activity, getString(R.string.swim_club_already_registered),
                            getString(R.string.message_cannot_register_swim_club_twice), getString(R.string.OK));
                }else{
                    SwimClubHelper.mySwimClubList.add(swimClub);
                    new SaveWithCoachTask(this).execute(selectedCoach);
                }
            }
        }

        // Returns the superclass result even when the save action was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_swim_club_add, container, false);
        listView = (ListView) rootView.findViewById(R.id.infoList);
        listAdapter = new SwimClubInfoFormListAdapter(inflater);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listItemOnClick);

        ((DrawerLocker) activity).setDrawerEnabled(false);

        // Edit mode preloads club, coach and info from the stored entry. If that entry's club ID
        // is not in SupportedSwimClub.list, the form stays empty.
        if (editIndex != null){
            final SwimClub swimClub = SwimClubHelper.mySwimClubList.get(editIndex);
            Integer swimClubIndex = SupportedSwimClub.list.indexWhere(new ArrayListEX.WherePredicate<SupportedSwimClub>() {
                @Override
                public boolean match(SupportedSwimClub element) {
                    return element.getId().equals(swimClub.getId());
                }
            });
            if (swimClubIndex != null){
                selectedSwimClub = SupportedSwimClub.list.get(swimClubIndex);
                selectedCoach = swimClub.getCoach();
                info = swimClub.getInfo();
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, and onCreateView also casts it to DrawerLocker. fm is
        // later used by both the error alert and the save task to pop back.
        activity = (Activity)context;
        fm = getFragmentManager();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Collects the given coach and, recursively, all of its supervisors without duplicates
    private ArrayListEX<Coach> getCoachListSync(final Coach rootCoach){
        // Starts with the root coach, so the root is always first in the result.
        final ArrayListEX<Coach> coachList = new ArrayListEX<>();
        final ArrayListEX<Coach> supervisorCoaches = new ArrayListEX<>();
        coachList.add(rootCoach);
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // Each supervisor is loaded under the root's club ID; IDs with no row, or rows that
        // initFromDDB turns into null, are skipped.
        for ( String supervisorCoachID: rootCoach.getSupervisorID()) {
            MarlinCoachTable table = new MarlinCoachTable();
            table.setSwimClubID(rootCoach.getSwimClubID());
            table.setCoachID(supervisorCoachID);
            MarlinCoachTable loadedTable = mapper.load(table);
            if (loadedTable != null){
                Coach supervisorCoach = Coach.initFromDDB(loadedTable);
                if (supervisorCoach != null){
                    supervisorCoaches.add(supervisorCoach);
                }
            }
        }
        // Recurses into each supervisor and keeps only coaches whose coach ID is not yet in
        // coachList. Example: if A has supervisors B and C, and both report to D, the result is A,
        // B, D from B's branch, then only C from C's branch. Performs blocking DynamoDB loads, so
        // it is called from doInBackground.
        for (final Coach coach:supervisorCoaches) {
            coachList.addAll(getCoachListSync(coach).filter(new ArrayListEX.WherePredicate<Coach>() {
                @Override
                public boolean match(final Coach coachToAdd) {
                    return coachList.indexWhere(new ArrayListEX.WherePredicate<Coach>() {
                        @Override
                        public boolean match(Coach element) {
                            return element.getCoachID().equals(coachToAdd.getCoachID());
                        }
                    }) == null;
                }
            }));
        }
        return coachList;
    }

    /**
     * Locks the form while a task runs. btnSave must already exist, so the options menu has to be
     * created before any task starts.
     */
    private void showProgress(boolean isShowing){
        rootView.findViewById(R.id.progressBar).setVisibility(isShowing ? View.VISIBLE : View.GONE);
        listView.setEnabled(!isShowing);
        btnSave.setEnabled(!isShowing);
    }

    private class SwimClubInfoFormListAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public SwimClubInfoFormListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }
        @Override
        public int getCount() {
            // One row before a club is chosen; otherwise fields + 2 (the club row plus the coach
            // row). For example, 3 fields give 5 rows.
            return selectedSwimClub == null? 1: selectedSwimClub.getInfoFields().size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are used; the click listener and getView work from the position
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.swim_club_list_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.btnMore = (ImageView) convertView.findViewById(R.id.btnMore);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled views keep their old state, so the color and the hidden button are reset on
            // every bind.
            holder.title.setTextColor(getResources().getColor(R.color.textBlack));
            holder.btnMore.setVisibility(View.GONE);

            if (position == 0){
                holder.title.setText(getString(R.string.swimming_club));
                holder.subtitle.setText(selectedSwimClub == null? getString(R.string.please_select): selectedSwimClub.getDisplayName());
            }else if(position == getCount() -1){

                holder.title.setText(R.string.coach_id);
                if (selectedCoach != null) {
                    holder.subtitle.setText(String.format("%s - %s", selectedCoach.getCoachID(), selectedCoach.getCoachName()));
                }else{
                    holder.subtitle.setText(R.string.please_enter);
                }
            }else {
                // Looks up a string resource named "swimClubInfo " plus the identifier. When the
                // returned text equals that lookup name, the field's own label is used instead.
                String infoFieldTitle = SystemHelper.getStringByName(activity, "swimClubInfo " + selectedSwimClub.getInfoFields().get(position - 1).getIdentifier());
                infoFieldTitle = !infoFieldTitle.equals("swimClubInfo " + selectedSwimClub.getInfoFields().get(position - 1).getIdentifier())? infoFieldTitle: selectedSwimClub.getInfoFields().get(position - 1).getLabel();
                holder.title.setText(infoFieldTitle);

                String infoFieldValue = info.get(selectedSwimClub.getInfoFields().get(position - 1).getIdentifier());
                if (infoFieldValue != null){
                    holder.subtitle.setText(infoFieldValue);
                }else{
                    holder.subtitle.setText(R.string.please_enter);
                }
            }

            return convertView;
        }

        private class ViewHolder{
            TextView title;
            TextView subtitle;
            ImageView btnMore;
        }
    }

    /**
     * A static nested class that holds an explicit fragment reference. Results are mapped to three
     * codes that onPostExecute turns into UI updates.
     */
    private static class FindCoachTask extends AsyncTask<String, Void, Integer> {

        private final int OK = 0;
        private final int COACH_NOT_FOUND = 1;
        private final int LOOKUP_FAILED = 2;
        Coach selectedCoach;

        SwimClubAddFragment self;

        public FindCoachTask(SwimClubAddFragment self){
            this.self = self;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                MarlinCoachTable table = new MarlinCoachTable();
                // Reads the selected club from the fragment on the background thread.
                table.setSwimClubID(self.selectedSwimClub.getId());
                table.setCoachID(params[0]);
                MarlinCoachTable loadedTable = mapper.load(table);
                if (loadedTable != null){
                    selectedCoach = Coach.initFromDDB(loadedTable);
                }else {
                    return COACH_NOT_FOUND;
                }
            } catch (Exception e) {
                // Any exception during the lookup becomes LOOKUP_FAILED, which shows an error
                // alert with no message.
                return LOOKUP_FAILED;
            }

            return OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            self.showProgress(false);

            switch (result){
                case OK:
                    // The found coach is copied to the fragment only on the main thread and only
                    // for OK.
                    self.selectedCoach = selectedCoach;
                    self.listAdapter.notifyDataSetChanged();
                    break;

                case COACH_NOT_FOUND:
                    SystemHelper.alert(self.activity, self.getString(R.string.Error),
                            self.getString(R.string.coach_not_exist), self.getString(R.string.OK));
                    break;

                case LOOKUP_FAILED:
                    SystemHelper.alert(self.activity, self.getString(R.string.Error),
                            null, self.getString(R.string.OK));
                    break;

            }
        }
    }

    /**
     * Builds the coach hierarchy and writes the user's club list and coach map to the cloud. On
     * failure it removes a newly added entry from the shared list.
     */
    private static class SaveWithCoachTask extends AsyncTask<Coach, Void, Boolean>{

        SwimClubAddFragment self;

        public SaveWithCoachTask(SwimClubAddFragment self){
            this.self = self;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Coach... rootCoach) {
            Coach coach = rootCoach[0];
            ArrayListEX<Coach> coachList;
            try {
                coachList = self.getCoachListSync(coach);
            } catch (Exception e) {
                return false;
            }
            Map<String, ArrayList<String>> updateCoachListMap = new HashMap<>();
            // The map has a single key, the coach's club ID, mapped to the coach user IDs (not
            // coach IDs) of the root and all its supervisors.
            updateCoachListMap.put(coach.getSwimClubID(), new ArrayList<>(coachList.map(new ArrayListEX.MapPredicate<Coach, String>() {
                @Override
                public String transform(Coach element) {
                    return element.getCoachUserID();
                }
            })));
            return SwimClubHelper.saveToCloudSync(new UserSetting(self.activity).getCacheUserEmail(),
                    updateCoachListMap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            self.showProgress(false);
            if (result){
                // On success the owner refreshes through the callback, then this fragment is
                // popped.
                self.updateCallback.update();
                self.fm.popBackStackImmediate();
            }else{
                // In add mode, onOptionsItemSelected already appended the entry, so it is removed
                // by club ID before the alert. In edit mode the replaced entry is left as it is.
                if (!self.isEditMode()){
                    final Object addedID = self.selectedSwimClub.getId();
                    Integer index = SwimClubHelper.mySwimClubList.indexWhere(new ArrayListEX.WherePredicate<SwimClub>() {
                        @Override
                        public boolean match(SwimClub element) {
                            return element.getId().equals(addedID);
                        }
                    });
                    if (index != null){
                        SwimClubHelper.mySwimClubList.remove((int) index);
                    }
                }
                SystemHelper.alert(self.activity, self.getString(R.string.save_fail), null, self.getString(R.string.OK));
            }
        }
    }
}

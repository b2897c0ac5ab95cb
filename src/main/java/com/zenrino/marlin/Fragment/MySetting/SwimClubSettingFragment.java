/*
 * Shows the signed-in user's swim club memberships in a list and lets them add, edit or delete
 * entries. The list data lives in the shared static SwimClubHelper.mySwimClubList. The adapter
 * reads that list directly, and LoadSwimClubTask replaces it after loading the user's DynamoDB
 * record and each club's coach record. Adding and editing open SwimClubAddFragment over the
 * content frame with a callback that reloads the list. Deleting removes the row locally, then
 * writes the change through SwimClubHelper.saveToCloudSync and reloads. While either task runs,
 * showProgress disables the list and the add menu item.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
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
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.SwimClub.Coach;
import com.zenrino.marlin.Object.SwimClub.SupportedSwimClub;
import com.zenrino.marlin.Object.SwimClub.SwimClub;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCoachTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwimClubSettingFragment extends Fragment {
    /**
     * Item IDs for the row context menu; they are only meaningful together with this fragment's
     * group ID, which is set in onCreateContextMenu.
     */
    private final int MENU_ITEM_ID_EDIT = 0;
    private final int MENU_ITEM_ID_DELETE = 1;
    private Activity activity;
    private View rootView;
    private FragmentManager fm;
    private ListView listView;
    private SwimClubListAdapter listAdapter;
    /**
     * Kept so showProgress can enable or disable the add action; it stays null until
     * onCreateOptionsMenu runs, which is why showProgress checks it.
     */
    private MenuItem btnAdd;
    /**
     * Cached user email, set in onCreateView; both background tasks use it as the key of the
     * user's record, so it must be set before either task runs.
     */
    private String userID;

    public SwimClubSettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SwimClubSettingFragment.
     */
    public static SwimClubSettingFragment newInstance() {
        SwimClubSettingFragment fragment = new SwimClubSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);  // Handle the option menu here
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an Activity that also implements DrawerLocker, since onCreateView casts
        // it to that type.
        activity = (Activity) context;
        fm = getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_swim_club_setting, container, false);

        listView = (ListView) rootView.findViewById(R.id.swimClubList);
        listAdapter = new SwimClubListAdapter(inflater);

        UserSetting userSetting = new UserSetting(activity);
        userID = userSetting.getCacheUserEmail();

        listView.setAdapter(listAdapter);
        // Registers the list so that long presses, and the per-row more button, open the
        // Edit/Delete menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // The first load waits until online authentication succeeds; the progress callback is left
        // empty because LoadSwimClubTask shows its own progress.
        SystemHelper.doOnlineAuthTask(activity, activity, new DoOnlineAuthTaskHandler() {
            @Override
            public void doWithOnlineAuth() {
                new LoadSwimClubTask(SwimClubSettingFragment.this).execute();
            }

            @Override
            public void onProgressUpdate(boolean inProgress) {

            }
        }, true);

        ((DrawerLocker) activity).setDrawerEnabled(false);

        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The group is this fragment's ordinal in UniqueFragmentGroupID, and the order values 0
        // and 1 place Edit above Delete.
        menu.add(UniqueFragmentGroupID.SwimClubSettingFragment.ordinal(), MENU_ITEM_ID_EDIT, 0, getString(R.string.Edit));
        menu.add(UniqueFragmentGroupID.SwimClubSettingFragment.ordinal(), MENU_ITEM_ID_DELETE, 1, getString(R.string.Delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position indexes SwimClubHelper.mySwimClubList directly, because each adapter row
        // maps one-to-one onto that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // Skips the action if the list has shrunk since the menu opened, for example after a
        // reload, so get(position) cannot go out of range.
        if (position < SwimClubHelper.mySwimClubList.size()) {
            switch (item.getItemId()) {
                case MENU_ITEM_ID_EDIT:

                    FragmentTransaction ft = fm.beginTransaction();
                    // Passes the row position together with a callback that reruns
                    // LoadSwimClubTask, so the list is refreshed from the server afterwards.
                    SwimClubAddFragment dialog = SwimClubAddFragment.newInstance(new UpdateCallback() {
                        @Override
                        public void update() {
                            new LoadSwimClubTask(SwimClubSettingFragment.this).execute();
                        }
                    }, position);
                    // Uses add rather than replace, so this fragment stays underneath; the back
                    // stack entry lets Back pop the form with the reverse animations.
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, dialog);
                    ft.addToBackStack("SwimClubAddFragment");
                    ft.commit();
                    // Runs the committed transaction immediately instead of waiting for the next
                    // main-loop pass.
                    fm.executePendingTransactions();

                    break;
                case MENU_ITEM_ID_DELETE:
                    // The club ID is read before the removal on the next line; swapping the two
                    // lines would delete the neighbouring club.
                    new DeleteSwimClubTask(this).execute(SwimClubHelper.mySwimClubList.get(position).getId());

                    // The row disappears at once. If the save succeeds, the task reloads the list;
                    // if it fails, the task only shows an alert, so the row stays missing until
                    // the next load.
                    SwimClubHelper.mySwimClubList.remove(position);     // update the local cached list
                    listAdapter.notifyDataSetChanged();
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items contributed by the activity or other fragments, so only the inflated add
        // action is shown.
        menu.clear();
        inflater.inflate(R.menu.add, menu);
        // Assumes the add action is the first item in R.menu.add.
        btnAdd = menu.getItem(0);
        // If a load is already running when the menu is created, the button starts disabled,
        // matching the state showProgress would have set.
        btnAdd.setEnabled(rootView.findViewById(R.id.progressbar_container).getVisibility() != View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_add) {
            // Adding also requires online authentication first. The new club goes at the end of
            // the list, and the callback reloads the list afterwards.
            SystemHelper.doOnlineAuthTask(activity, activity, new DoOnlineAuthTaskHandler() {
                @Override
                public void doWithOnlineAuth() {
                    // add new swim club item at the end of list
                    FragmentTransaction ft = fm.beginTransaction();
                    SwimClubAddFragment dialog = SwimClubAddFragment.newInstance(new UpdateCallback() {
                        @Override
                        public void update() {
                            new LoadSwimClubTask(SwimClubSettingFragment.this).execute();
                        }
                    });
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, dialog);
                    ft.addToBackStack("SwimClubAddFragment");
                    ft.commit();
                    fm.executePendingTransactions();
                }

                @Override
                public void onProgressUpdate(boolean inProgress) {

                }
            }, true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the loading overlay and disables list and add-button input while it is visible; both
     * tasks call it with true in onPreExecute and with false when they finish.
     */
    private void showProgress(boolean isShow) {
        rootView.findViewById(R.id.progressbar_container).setVisibility(isShow ? View.VISIBLE : View.GONE);
        listView.setEnabled(!isShow);

        if (btnAdd != null)
            btnAdd.setEnabled(!isShow);
    }

    private class SwimClubListAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public SwimClubListAdapter(LayoutInflater i) {
            inflater = i;
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            // The shared list is null until the first successful load; reporting 0 rows then keeps
            // the ListView empty.
            return SwimClubHelper.mySwimClubList == null ? 0 : SwimClubHelper.mySwimClubList.size();
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param i Position of the item whose data we want within the adapter's
         *          data set.
         * @return The data at the specified position.
         */
        @Override
        public SwimClub getItem(int i) {
            return SwimClubHelper.mySwimClubList == null ? null : SwimClubHelper.mySwimClubList.get(i);
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param i The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int i) {
            // The row ID is just the position, so context-menu IDs follow list order rather than
            // club identity.
            return i;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
         * layout file.
         *
         * @param i         The position of the item within the adapter's data set of the item whose view
         *                  we want.
         * @param view        The old view to reuse, if possible. Note: You should check that this view
         *                  is non-null and of an appropriate type before using. If it is not possible to convert
         *                  this view to display the correct data, this method can create a new view.
         * @param viewGroup The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // View-holder pattern: child views are looked up once when a row is inflated and then
            // reused through the view tag on recycled rows.
            if (view == null) {
                // new view need to create
                view = inflater.inflate(R.layout.swim_club_list_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
                holder.btnMore = (ImageView) view.findViewById(R.id.btnMore);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SwimClub myClubInfo = getItem(i);
            // Finds the supported-club entry whose ID matches this membership; when there is no
            // match, the title falls back to the raw club ID.
            SupportedSwimClub item = SupportedSwimClub.list.itemWhere(new ArrayListEX.WherePredicate<SupportedSwimClub>() {
                @Override
                public boolean match(SupportedSwimClub element) {
                    return element.getId().equals(myClubInfo.getId());
                }
            });

            if (item != null)
                holder.title.setText(item.getDisplayName());
            else
                holder.title.setText(myClubInfo.getId());   // fallback to show club id

            // Fills in the coach code and name, substituting the coach_name_unknown string when
            // the coach record has no name.
            holder.subtitle.setText(getString(R.string.immediate_coach_s_s, myClubInfo.getCoachCode(),
                    myClubInfo.getCoach().getCoachName() == null ? getString(R.string.coach_name_unknown) : myClubInfo.getCoach().getCoachName()));
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API 24 and above, the menu is anchored at the button's coordinates; older
                    // versions only have the no-argument form. In both cases the request bubbles
                    // up to the registered ListView, which supplies the row's
                    // AdapterContextMenuInfo.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        v.showContextMenu(v.getX(), v.getY());
                    } else {
                        v.showContextMenu();
                    }
                }
            });
            return view;
        }

        private class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView btnMore;
        }
    }

    /**
     * Passed to SwimClubAddFragment; every caller in this file implements it by starting a fresh
     * LoadSwimClubTask.
     */
    interface UpdateCallback {
        void update();
    }

    /**
     * A static nested class that holds the fragment explicitly, reading its userID, listAdapter
     * and activity and calling showProgress on it.
     */
    private static class LoadSwimClubTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = LoadSwimClubTask.class.getSimpleName();
        /**
         * Result codes returned by doInBackground and dispatched in onPostExecute.
         */
        private final int OK = 0, USER_NOT_FOUND = 1, LOAD_FAIL = 2;
        SwimClubSettingFragment fragment;
        /**
         * Clubs are collected here on the background thread and published to the shared list only
         * in onPostExecute, so the adapter never reads a half-built list.
         */
        ArrayListEX<SwimClub> tempSwimClubs = new ArrayListEX<SwimClub>();

        private LoadSwimClubTask(SwimClubSettingFragment f) {
            fragment = f;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fragment.showProgress(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient()
                    .getDynamoDBMapper();

            MarlinUserTable queryUser = new MarlinUserTable();
            queryUser.setUserID(fragment.userID);
            // Loads the user's record by its userID key; a null result leads to USER_NOT_FOUND.
            MarlinUserTable responseUser = mapper.load(queryUser);

            if(responseUser != null){

                // get swim club list
                List<String> swimClubList = responseUser.getSwimClubs();
                // A user with no stored clubs returns OK with an empty temporary list, which then
                // replaces the cached list and clears the screen.
                if(swimClubList == null)
                    return OK;

                Log.d(TAG, swimClubList.toString());

                for(String item : swimClubList) {
                    // Each stored entry is a JSON string; entries that fail to parse are logged
                    // and skipped.
                    SwimClub swimClub = SwimClub.initFromJSONString(item);
                    if(swimClub != null) {
                        MarlinCoachTable queryCoach = new MarlinCoachTable();
                        queryCoach.setSwimClubID(swimClub.getId());
                        // The coach record is keyed by the club ID together with the membership's
                        // coach code.
                        queryCoach.setCoachID(swimClub.getCoachCode());

                        MarlinCoachTable responseCoach = mapper.load(queryCoach);
                        if(responseCoach != null) {
                            Coach coach = Coach.initFromDDB(responseCoach);

                            if(coach != null) {
                                swimClub.setCoach(coach);
                            }
                            else {
                                Log.e(TAG, "Coach.initFromDDB fail");
                            }

                            // A club is listed only when its coach record exists, even if
                            // converting that record to a Coach failed.
                            tempSwimClubs.add(swimClub);
                        }
                        else {
                            Log.e(TAG, "Mapper load MarlinCoachTable fail");
                        }
                    }
                    else {
                        Log.e(TAG, "SwimClub.initFromJSONString fail");
                    }
                }

                return OK;

            }
            else{
                return USER_NOT_FOUND;
            }
            } catch (Exception e) {
                Log.e(TAG, "Load swim club list fail", e);
                return LOAD_FAIL;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            fragment.showProgress(false);
            switch (result){
                case OK:
                    // Swaps in the new list reference, then tells the adapter to redraw from it.
                    SwimClubHelper.mySwimClubList = tempSwimClubs;
                    fragment.listAdapter.notifyDataSetChanged();
                    break;
                case LOAD_FAIL:
                    SystemHelper.alert(fragment.activity, fragment.getString(R.string.Error), null,
                            fragment.getString(R.string.OK));
                    break;
                case USER_NOT_FOUND:
                    SystemHelper.alert(fragment.activity, fragment.getString(R.string.Error), fragment.getString(R.string.user_not_found),
                            fragment.getString(R.string.OK));
                    break;
            }
        }
    }

    /**
     * Writes a single club removal to the cloud, then reloads the list on success so the screen
     * matches the server.
     */
    private static class DeleteSwimClubTask extends AsyncTask<String, Void, Boolean> {
        SwimClubSettingFragment fragment;

        public DeleteSwimClubTask(SwimClubSettingFragment f) {
            fragment = f;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fragment.showProgress(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final String swimClubId = params[0];

            // Builds a map holding only the removed club's ID with a null value, and passes it
            // with the user ID to SwimClubHelper.saveToCloudSync.
            Map<String, ArrayList<String>> swimClubs = new HashMap<String, ArrayList<String>>();
            swimClubs.put(swimClubId, null);

            return SwimClubHelper.saveToCloudSync(fragment.userID, swimClubs);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success the progress overlay is left on; the reload's onPreExecute shows it again
            // and its onPostExecute hides it.
            if (result)
                new LoadSwimClubTask(fragment).execute();
            else {
                SystemHelper.alert(fragment.activity, fragment.getString(R.string.save_fail), null, fragment.getString(R.string.OK));
                fragment.showProgress(false);
            }
        }
    }
}

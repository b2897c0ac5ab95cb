/*
 * Shows the cached user account as a one-row list and opens the password change screen when that
 * row is tapped while online. refreshUI reads the account through UserSetting and builds a single
 * PersonalProfileItem. It puts the account name in the label, the email in the value, and "--" for
 * either one when it is null. It then sets a fresh ProfileListAdapter and the click handler on the
 * list. A tap checks isOnline first: offline it shows a toast, and online it adds
 * PasswordChangeFragment over content_frame on the back stack. dialogBox shows a message that only
 * its OK button can close, and it tracks that dialog in alertDialog.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.Object.PersonalProfileItem;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;

import java.util.ArrayList;

public class AccountSettingsFragment extends Fragment {

    public static final int id = 16;

    // list for user account profile
    private ListView userProfileList;

    // Alert dialog shown by dialogBox
    private AlertDialog alertDialog;
    private ProgressBar progressBar;
    /**
     * Kept from onCreateView so refreshUI can pass it to the adapter, so refreshUI must not run
     * before onCreateView has stored it.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_settings, container, false);
        //set local references
        this.inflater = inflater;
        // Both views are looked up before refreshUI runs, because refreshUI sets the adapter and
        // listener on userProfileList.
        userProfileList = (ListView) v.findViewById(R.id.profile_list);
        progressBar = (ProgressBar) v.findViewById(R.id.profile_progress);
        //refresh the list view
        refreshUI();

        //Lock Drawer
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        return v;
    }

    /**
     * Refresh UI , show user information
     */
    public void refreshUI() {
        // Only one row is ever built, so position 0 in both the adapter and the click handler
        // always refers to this account row.
        ArrayList<PersonalProfileItem> list = new ArrayList<>();
        PersonalProfileItem item = new PersonalProfileItem();

        //Get User Name
        UserSetting userSetting = new UserSetting(getContext());
        Account ac = userSetting.getCacheUserAccount();
        // Each account field that is null in the cache is shown as "--" instead, so the row never
        // has an empty label or value.
        if (ac.getAccountName() != null) item.setProfile_label(ac.getAccountName());
        else item.setProfile_label("--");
        if (ac.getAccountEmail() != null) item.setProfile_val(ac.getAccountEmail());
        else item.setProfile_val("--");
        list.add(item);

        // Every call creates a new adapter over a new list and replaces the previous adapter and
        // listener, so calling refreshUI again simply redraws from the cache.
        ProfileListAdapter adpt = new ProfileListAdapter(list, inflater);
        userProfileList.setAdapter(adpt);
        userProfileList.setOnItemClickListener(profile_select);
    }

    /**
     * Handles taps on the profile list; the network check comes before any position check.
     */
    private AdapterView.OnItemClickListener profile_select = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // When offline, a tap at any position only shows the not-connected toast and nothing
            // is pushed.
            if (isOnline()) {
                // Since the list has exactly one row, every online tap reaches this branch.
                if (pos == 0) {
                    Log.d("Mysetting", "edit user name and password");

                    // Both factory arguments are passed as empty strings.
                    PasswordChangeFragment fragment =
                            PasswordChangeFragment.newInstance("", "");

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The first pair animates the push of the new screen and the second pair
                    // animates popping it off with Back.
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, fragment);
                    // With a back stack entry, Back removes the password screen instead of leaving
                    // this screen.
                    ft.addToBackStack(null);
                    ft.commit();
                    // Runs the committed transaction at once, so the new fragment is attached
                    // before the click handler returns.
                    getFragmentManager().executePendingTransactions();
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.message_not_connect_to_internet), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * true makes the bar VISIBLE and false makes it GONE, so it takes no layout space while
     * hidden.
     */
    private void showProgressBar(boolean isDataStreamingOn) {
        if(isDataStreamingOn){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Check device network service
     * @return  true for connect and false for disconnect
     **/
    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no active network, and the null check
        // below covers that case.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online here, so a tap can go ahead
        // before the connection is complete.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    //========================================== Dialog Builder ==========================================
    public void dialogBox(String message) {
        final String mess = message;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess);
        // OK dismisses the dialog and clears the field. If dialogBox is called again before that,
        // the field points to the newer dialog.
        builder.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(alertDialog != null){
                    alertDialog.dismiss();
                    alertDialog = null;

                }
            }
        });

        alertDialog = builder.create();
        // Back and taps outside cannot close the dialog, so the neutral OK button is the only way
        // to dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    //=========================================== Private class ===========================================
    private class ProfileListAdapter extends BaseAdapter{

        /**
         * Stores the caller's list reference itself, so clear() empties the same list that
         * refreshUI built.
         */
        private ArrayList<PersonalProfileItem> profiles;
        private LayoutInflater mInflator;

        public ProfileListAdapter(ArrayList<PersonalProfileItem> profileList, LayoutInflater inflater){
            super();
            profiles = profileList;
            mInflator = inflater;
        }

        public PersonalProfileItem getRecord(int position) {
            return profiles.get(position);
        }

        public void clear() {
            profiles.clear();
        }


        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Position 0 uses the profile_main_item layout with its name and email views, and
            // later positions use personal_profile_item. Both paths bind the item's label and
            // value the same way.
            if(position == 0){
                // General ListView optimization code.
                if (convertView == null) {
                    // A new row is inflated only when no recycled view is given. Its ViewHolder is
                    // stored as the tag, so later reuse skips findViewById.
                    convertView = mInflator.inflate(R.layout.profile_main_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.mProfileLabel = (TextView) convertView.findViewById(R.id.userProfile_name);
                    viewHolder.mProfileValue = (TextView) convertView.findViewById(R.id.userProfile_email);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                PersonalProfileItem item = profiles.get(position);
                viewHolder.mProfileLabel.setText(item.getProfile_label());
                viewHolder.mProfileValue.setText(item.getProfile_val());
            }else {
                // General ListView optimization code.
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.personal_profile_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.mProfileLabel = (TextView) convertView.findViewById(R.id.profile_label);
                    viewHolder.mProfileValue = (TextView) convertView.findViewById(R.id.profile_value);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                PersonalProfileItem item = profiles.get(position);
                viewHolder.mProfileLabel.setText(item.getProfile_label());
                viewHolder.mProfileValue.setText(item.getProfile_val());
            }
            return convertView;
        }

        /**
         * Caches the two text views of a row. It is stored in the row's tag and read back when the
         * row is recycled.
         */
        private class ViewHolder {
            TextView mProfileLabel;
            TextView mProfileValue;
        }
    }
}

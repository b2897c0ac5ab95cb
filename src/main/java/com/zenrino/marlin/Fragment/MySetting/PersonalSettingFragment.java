/*
 * Shows the signed-in user's year of birth, weight and gender as a three-row list and lets the
 * user edit each one in a number-picker dialog. A row tap goes through profile_select, which needs
 * a network connection. Each confirmed value goes to an AsyncTask that loads the user's DynamoDB
 * row by the cached email, saves the new value, reloads the row and compares. Only a matching
 * reload writes the value to the local UserSetting cache and rebuilds the list through refreshUI;
 * any other outcome shows a blocking message dialog. Picking a birth year later than the current
 * year minus 16 also asks about parental consent, and accepting leads through the consent screen
 * to a full sign-out and back to the splash screen.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.signin.userpools.ParentalConsentActivity;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Activity.SplashActivity;
import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.Object.PersonalProfileItem;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWSConfiguration;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds the list, its adapter, the progress bar and the message dialog. The three background tasks
 * reach back into it to hide the progress bar, update the cache and redraw the list.
 */
public class PersonalSettingFragment extends Fragment {
    /**
     * Request code for the consent screen, which onActivityResult matches to run the sign-out
     * path.
     */
    private static final int GDPR_NOTICE_REQ_CODE = 0;
    /**
     * Host activity captured in onAttach. The tasks and dialogs use it as their context, including
     * when their results arrive after the view is gone.
     */
    private Activity activity;
    /**
     * The same list object is handed to ProfileListAdapter, so refreshUI edits it in place and
     * then only has to notify the adapter.
     */
    private ArrayList<PersonalProfileItem> profiles;
    private ListView userProfileList;
    ProfileListAdapter profileListAdapter;
    private LayoutInflater inflater;
    /**
     * Created in onCreate. The consent threads read the cached email from it, and onActivityResult
     * logs out through it.
     */
    private UserSetting mUserSetting;
    private ProgressBar progressBar;
    /**
     * Holds the dialog built by dialogBox so that its OK button can dismiss it and clear the
     * field.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before onCreateView, so the field exists by the time any row can be tapped.
        mUserSetting = new UserSetting(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter starts on an empty list that refreshUI fills from the cache before the click
        // listener is set. The host activity must implement DrawerLocker, since it is cast to that
        // to disable its drawer while this screen is shown.
        View v =  inflater.inflate(R.layout.fragment_my_settings, container, false);
        this.inflater = inflater;
        userProfileList = v.findViewById(R.id.profile_list);
        progressBar = v.findViewById(R.id.profile_progress);
        profiles = new ArrayList<PersonalProfileItem>();
        profileListAdapter = new ProfileListAdapter(profiles, inflater);
        userProfileList.setAdapter(profileListAdapter);
        refreshUI();
        userProfileList.setOnItemClickListener(profile_select);
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the fragment is attached to an Activity; any other Context would fail this cast.
        activity = (Activity)context;
    }

    /**
     * Positions follow the order in which refreshUI adds rows: 0 is birth year, 1 is weight and 2
     * is gender. Any other position does nothing. When offline, no dialog opens and only a toast
     * appears.
     */
    AdapterView.OnItemClickListener profile_select = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if(isOnline()) {
                switch (position) {
                    case 0:
                        Log.d("Mysetting", "edit user birth year.");
                        final Dialog d_edit_birth = new Dialog(getContext());
                        d_edit_birth.setContentView(R.layout.dialog_edit_birth);
                        Button b1 = (Button) d_edit_birth.findViewById(R.id.button1);
                        Button b2 = (Button) d_edit_birth.findViewById(R.id.button2);
                        final NumberPicker np1 = (NumberPicker) d_edit_birth.findViewById(R.id.numberPicker1);
                        // Years run from 1920 up to the current year, and with wrapping off the
                        // wheel stops at both ends instead of cycling.
                        np1.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
                        np1.setMinValue(1920);
                        // Starts on the cached birth year, read through a fresh UserSetting.
                        np1.setValue(new UserSetting(getContext()).getUserYOBInt());
                        np1.setWrapSelectorWheel(false);

                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String out = String.valueOf(np1.getValue());
                                Log.e("MySetting", "edit birth : " + out);

                                // GDPR CHECK
                                if(np1.getValue() > Calendar.getInstance().get(Calendar.YEAR) - 16) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.parent_consent_agreement_title)
                                            .setMessage(R.string.ask_eu)
                                            .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Marks the remote row GDPR-valid on a plain thread
                                                    // with no UI callback. A failed load or save,
                                                    // including a missing row, is only printed, and the
                                                    // user stays signed in.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                                                                MarlinUserTable mtable = new MarlinUserTable();
                                                                mtable.setUserID(mUserSetting.getCacheUserEmail());
                                                                MarlinUserTable mRes = dynamoDBMapper.load(mtable);
                                                                mRes.setGDPRValid(true);
                                                                dynamoDBMapper.save(mRes);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            })
                                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // The flag is cleared on a background thread, and
                                                    // the sign-out follows the save there. The consent
                                                    // screen starts right away.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                                                                MarlinUserTable mtable = new MarlinUserTable();
                                                                mtable.setUserID(mUserSetting.getCacheUserEmail());
                                                                MarlinUserTable mRes = dynamoDBMapper.load(mtable);
                                                                mRes.setGDPRValid(false);
                                                                dynamoDBMapper.save(mRes);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Sits after the try/catch, so the sign-out happens
                                                            // even when the load or save failed.
                                                            AWSMobileClient.defaultMobileClient()
                                                                    .getIdentityManager()
                                                                    .signOut();
                                                        }
                                                    }).start();

                                                    Intent intent = new Intent(activity, ParentalConsentActivity.class);
                                                    // The consent screen reports back through
                                                    // onActivityResult under GDPR_NOTICE_REQ_CODE.
                                                    intent.putExtra("use_got_it_button", true);
                                                    startActivityForResult(intent, GDPR_NOTICE_REQ_CODE);
                                                }
                                            });

                                    AlertDialog dialog = alertDialog.create();
                                    dialog.show();
                                }

                                // The picker dialog closes first. The progress bar then stays
                                // visible until userYOBUpdate's onPostExecute hides it.
                                d_edit_birth.dismiss();

                                showProgressBar(true);
                                // trigger to update db
                                new userYOBUpdate().execute(String.valueOf(np1.getValue()));
                            }
                        });
                        b2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d_edit_birth.dismiss();
                            }
                        });
                        d_edit_birth.show();

                        break;

                    case 1:
                        Log.d("Mysetting", "edit user weight");
                        final Dialog d_edit_weight = new Dialog(getContext());
                        d_edit_weight.setContentView(R.layout.dialog_edit_weight);
                        Button b3 = (Button) d_edit_weight.findViewById(R.id.button1);
                        Button b4 = (Button) d_edit_weight.findViewById(R.id.button2);
                        final NumberPicker np2 = (NumberPicker) d_edit_weight.findViewById(R.id.numberPicker1);
                        // Weight is a whole number from 20 to 200, and the picker stops at both
                        // ends.
                        np2.setMaxValue(200);
                        np2.setMinValue(20);
                        np2.setValue(new UserSetting(getContext()).getUserWeightInt());
                        np2.setWrapSelectorWheel(false);

                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String out2 = String.valueOf(np2.getValue());
                                Log.e("MySetting", "edit weight : " + out2);

                                // trigger to update db
                                new userWeightUpdate().execute(np2.getValue());
                                d_edit_weight.dismiss();

                                showProgressBar(true);
                            }
                        });
                        b4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d_edit_weight.dismiss();
                            }
                        });
                        d_edit_weight.show();

                        break;

                    case 2: {
                        Log.d("mysetting", "edit user gender");
                        final Dialog d_edit_gender = new Dialog(getContext());
                        d_edit_gender.setContentView(R.layout.dialog_edit_gender);
                        Button b5 = (Button) d_edit_gender.findViewById(R.id.button1);
                        Button b6 = (Button) d_edit_gender.findViewById(R.id.button2);
                        final String[] gender = getResources().getStringArray(R.array.gender_option);
                        final NumberPicker np3 = (NumberPicker) d_edit_gender.findViewById(R.id.numberPicker1);
                        // A two-position picker whose positions show the gender_option labels.
                        // userGenderUpdate turns position 0 into "M" and position 1 into "F".
                        np3.setMaxValue(1);
                        np3.setMinValue(0);
                        String tmp = new UserSetting(activity).getCacheUserGender();
                        // A missing cached gender shows position 0, the same as "M".
                        if (tmp == null || tmp.equals("M")) {
                            np3.setValue(0);
                        } else {
                            np3.setValue(1);
                        }
                        np3.setWrapSelectorWheel(false);
                        np3.setDisplayedValues(gender);

                        b5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Log.e("MySetting", "edit gender : " + gender[np3.getValue()]);

                                // Only the picker index is passed; the task turns it into the
                                // stored letter.
                                new userGenderUpdate().execute(np3.getValue());
                                d_edit_gender.dismiss();
                                showProgressBar(true);
                            }
                        });
                        b6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d_edit_gender.dismiss();
                            }
                        });
                        d_edit_gender.show();
                        break;
                    }
                }
            }else{
                // Offline taps show a short toast and open no editor.
                Toast.makeText(getContext(), getResources().getString(R.string.message_not_connect_to_internet), Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        switch(reqCode) {
            case GDPR_NOTICE_REQ_CODE:
                // Builds a Cognito user pool from the configured ids and client, only to look up
                // the current user.
                CognitoUserPool mClientPool = new CognitoUserPool(activity,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET,
                        AWSMobileClient.getUserPoolClient(activity)
                );

                CognitoUser userInfo = mClientPool.getCurrentUser();

                // The local logout runs before the remote sign-out and also when no current user
                // is found.
                mUserSetting.userLogout();

                // Sign out from Remote DB
                if(userInfo != null) {
                    userInfo.signOut();
                    AWSMobileClient.defaultMobileClient()
                            .getIdentityManager()
                            .signOut();
                }

                // Return to the splash screen
                Intent intent = new Intent(activity, SplashActivity.class);
                // Starting the splash screen and finishing the host activity removes this screen
                // from the back stack.
                activity.startActivity(intent);
                activity.finish();

                break;
            default: break;
        }
    }

    /**
     * Rebuilds the three rows from the cached Account in the fixed order that profile_select
     * relies on, showing "--" for any null value. The local UserSetting hides the field of the
     * same name.
     */
    public void refreshUI(){

        UserSetting mUserSetting = new UserSetting(getContext());
        Account userProfiles = mUserSetting.getCacheUserAccount();

        profiles.clear();

        if(userProfiles.getAccountYearOfBirth() != null) {
            profiles.add(new PersonalProfileItem("YEAR OF BIRTH", userProfiles.getAccountYearOfBirth()));
        } else {
            profiles.add(new PersonalProfileItem("YEAR OF BIRTH", "--"));
        }

        if(userProfiles.getAccountWeight() != null) {
            // Weight is formatted through the weight_skg format string rather than shown raw.
            profiles.add(new PersonalProfileItem("WEIGHT", getString(R.string.weight_skg, userProfiles.getAccountWeight())));
        } else {
            profiles.add(new PersonalProfileItem("WEIGHT", "--"));
        }

        if(userProfiles.getAccountGender() != null) {
            // A cached "M" picks label index 0; any other non-null value picks index 1.
            profiles.add(new PersonalProfileItem("GENDER", getResources().getStringArray(R.array.gender_option)[userProfiles.getAccountGender().equals("M")?0:1]));
        } else {
            profiles.add(new PersonalProfileItem("GENDER", "--"));
        }

        // Needed because the list was changed in place; without it the ListView keeps showing the
        // old rows.
        profileListAdapter.notifyDataSetChanged();

    }

    /**
     * Called with true as each update starts and with false when its onPostExecute runs.
     */
    private void showProgressBar(boolean on){
        if(on)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the fragment's own list by reference, so it holds no copy of the rows and shows
     * whatever refreshUI last put there.
     */
    private class ProfileListAdapter extends BaseAdapter{

        private ArrayList<PersonalProfileItem> profiles;
        private LayoutInflater mInflator;

        public ProfileListAdapter(ArrayList<PersonalProfileItem> profile, LayoutInflater inflater){
            super();
            profiles = profile;
            mInflator = inflater;
        }

        /**
         * Returns the same object as getItem, already typed as a PersonalProfileItem.
         */
        public PersonalProfileItem getRecord(int i){
            return profiles.get(i);
        }

        public void clear(){
            // Empties the shared list, which is also the fragment's profiles list.
            profiles.clear();
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(int i) {
            return profiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions, because the rows carry no stable id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if(view==null){
                view = mInflator.inflate(R.layout.personal_profile_item, null);
                viewHolder = new ViewHolder();

                viewHolder.mProfileLabel = view.findViewById(R.id.profile_label);
                viewHolder.mProfileValue = view.findViewById(R.id.profile_value);
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)view.getTag();
            }
            PersonalProfileItem profile = profiles.get(i);
            // The label is resolved with the current context before it is set.
            viewHolder.mProfileLabel.setText(profile.getProfile_label(getContext()));
            viewHolder.mProfileValue.setText(profile.getProfile_val());

            return view;
        }

        private class ViewHolder{
            TextView mProfileLabel;
            TextView mProfileValue;
        }
    }

    /**
     * Saves the weight and returns it only after a reload reads the same number back; -1 marks
     * failure. For example, saving 70 and reading 70 back returns 70, while reading anything else
     * returns -1.
     */
    class userWeightUpdate extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... weight) {

            // A failed load, save or reload, or a missing row, is caught and reported as -1.
            try {
                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                // Loads the row by using the cached email as its key.
                MarlinUserTable marlinUserTable = dynamoDBMapper.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());

                marlinUserTable.setUserWeight(weight[0]);

                dynamoDBMapper.save(marlinUserTable);

                MarlinUserTable mgoodmt = dynamoDBMapper.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());

                // Compares the stored int with the unboxed value, so equal numbers match.
                if (mgoodmt.getUserWeight() == weight[0].intValue()){
                    return weight[0];
                }else{
                    return -1;
                }
            }catch(Exception e){
                Log.e(PersonalSettingFragment.class.getSimpleName(), e.toString());
                return -1;
            }
        }

        /**
         * Runs on the UI thread. The cache is updated only after the remote value is confirmed, so
         * the list never shows an unsaved weight. The list and the dialog are left alone once the
         * user has left the screen.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            showProgressBar(false);
            if (result != -1) {
                // The cache stores weight as text, so the confirmed number is turned back into a
                // string.
                new UserSetting(activity).setCacheUserWeight(String.valueOf(result));
                if (isAdded()) refreshUI();
            } else if (isAdded()) {
                dialogBox("Failed to updated your profiles");
            }
        }
    }

    /**
     * The birth-year counterpart of userWeightUpdate, but it works with strings and uses null, not
     * -1, to mark failure.
     */
    class userYOBUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... yob) {
            // A failed load, save or reload, or a missing row, is caught and reported as null.
            try {
                DynamoDBMapper dbm = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                MarlinUserTable mmt = dbm.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());

                // The year is stored in the row's DOB attribute as the same string the picker
                // produced.
                mmt.setUserDOB(String.valueOf(yob[0]));

                dbm.save(mmt);

                MarlinUserTable mgoodmt = dbm.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());

                // Strings are compared by content. A null DOB after the reload throws here, and
                // the catch turns that into null as well.
                if (mgoodmt.getUserDOB().equals(yob[0])){
                    return yob[0];
                }else{
                    return null;
                }
            }catch(Exception e){
                Log.e(PersonalSettingFragment.class.getSimpleName(), e.toString());
                return null;
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showProgressBar(false);
            if (result!=null ) {
                // Only a confirmed year reaches the cache, which refreshUI then reads back for the
                // list.
                new UserSetting(activity).setCacheUserBirthYear(result);
                if (isAdded()) refreshUI();
            } else if (isAdded()) {
                dialogBox("Failed to updated your profiles");
            }
        }
    }

    /**
     * Maps the picker index to a letter: 0 gives "M" and any other index gives "F". It returns
     * that letter only after a reload confirms it.
     */
    class userGenderUpdate extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... num) {

            String g;

            // The argument is typed as Object, so the Integer from the picker is cast back before
            // it is compared.
            if (((Integer) num[0]) == 0) {
                g = "M";
            } else {
                g = "F";
            }

            // As in the weight and birth-year tasks, a failed load, save or reload, or a missing
            // row, is caught and logged, then reported through the null result.
            try {
                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                MarlinUserTable marlinUserTable = dynamoDBMapper.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());
                marlinUserTable.setUserGender(g);

                dynamoDBMapper.save(marlinUserTable);
                MarlinUserTable mgoodmt = dynamoDBMapper.load(MarlinUserTable.class, new UserSetting(activity).getCacheUserEmail());
                if (mgoodmt.getUserGender().equals(g)) {
                    return g;
                }
            }catch(Exception e){
                Log.e(PersonalSettingFragment.class.getSimpleName(), e.toString());
            }
            // A mismatched reload skips the return inside the try, so it also ends here with null.
            return null;

        }

        protected void onPostExecute(String G) {
            super.onPostExecute(G);
            showProgressBar(false);
            if (G != null) {
                // The confirmed letter is cached, which refreshUI then turns back into a label
                // index.
                new UserSetting(activity).setCacheUserGender(G);
                if (isAdded()) refreshUI();
            } else if (isAdded()) {
                dialogBox("Failed to updated your profiles");
            }
        }
    }

    public boolean isOnline() {
        // A connection that is still connecting counts as online. No active network at all makes
        // getActiveNetworkInfo return null, which gives false.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the given text as a message that cannot be cancelled or dismissed by an outside touch,
     * so only its OK button closes it.
     */
    public void dialogBox(final String type) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        alert.setMessage(type);
        alert.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses the dialog through the stored field, then clears the field.
                if(alertDialog!=null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });
        alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

}

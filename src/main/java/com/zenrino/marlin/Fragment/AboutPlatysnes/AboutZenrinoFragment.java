/*
 * Shows the About screen, whose three buttons each push a web-page fragment (user guide, support,
 * privacy) over the content frame when the device is online, or show a no-connection dialog when
 * it is not. Each push uses slide animations and a back-stack entry, so Back returns here. The
 * view enables the host's navigation drawer when created and registers a back-stack listener that
 * enables it again whenever the stack empties; onDestroyView removes that listener. The host must
 * be an AppCompatActivity that implements DrawerLocker, because onAttach and onCreateView cast to
 * those types.
 */
package com.zenrino.marlin.Fragment.AboutPlatysnes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.FragmentID;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AppDialog;
import com.zenrino.marlin.SystemHelper.SystemHelper;

public class AboutZenrinoFragment extends Fragment {

    /**
     * The identifier for this screen, taken from FragmentID.
     */
    public static final int id = FragmentID.ABOUT_ZENRINO_FRAGMENT_ID;
    /**
     * Cached in onAttach; the cast throws ClassCastException if the host is not an
     * AppCompatActivity.
     */
    private AppCompatActivity activity;
    /**
     * Kept so that the exact instance registered in onCreateView can be removed in onDestroyView.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; requires the activity to have a support action bar, since the
        // result is used without a check.
        activity.getSupportActionBar().setTitle(R.string.title_about_us);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_aboutp_zenrino, container, false);
        Button button = (Button) view.findViewById(R.id.user_guide_bn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before pushing, because the pushed page loads its
                // content from the web.
                if(SystemHelper.isOnline(getContext()))
                {
                    UserGuideFragment testFragment = new UserGuideFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

// Add this fragment to the content frame,
// and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    // add, not replace, leaves this fragment in place beneath the new page, and
                    // popping the back stack reveals it again.
                    transaction.add(R.id.content_frame, testFragment);
                    transaction.addToBackStack(null);

// Commit the transaction
                    transaction.commit();
                    // Runs the committed transaction at once instead of waiting for the next
                    // main-thread pass.
                    getFragmentManager().executePendingTransactions();

                }
                else
                {
                    // Offline, nothing is pushed and only a message dialog appears.
                    AppDialog.CreateDialogBox(getResources().getString(R.string.message_not_connect_to_internet),getContext());
                }
            }
        });

        // Same online check and push sequence as the user guide button, opening the support page.
        Button support = (Button) view.findViewById(R.id.support_bn);
        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SystemHelper.isOnline(getContext()))
                {
                    SupportFragment testFragment = new SupportFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

// Add this fragment to the content frame,
// and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    transaction.add(R.id.content_frame, testFragment);
                    transaction.addToBackStack(null);

// Commit the transaction
                    transaction.commit();
                    getFragmentManager().executePendingTransactions();
                }
                else
                {
                    AppDialog.CreateDialogBox(getResources().getString(R.string.message_not_connect_to_internet),getContext());
                }
            }
        });

        // Same pattern again, opening the privacy page.
        Button privacy = (Button) view.findViewById(R.id.privacy_bn);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SystemHelper.isOnline(getContext())) {
                    PrivacyFragment testFragment = new PrivacyFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

// Add this fragment to the content frame,
// and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    transaction.add(R.id.content_frame, testFragment);
                    transaction.addToBackStack(null);

// Commit the transaction
                    transaction.commit();
                    getFragmentManager().executePendingTransactions();
                }
                else
                {
                    AppDialog.CreateDialogBox(getResources().getString(R.string.message_not_connect_to_internet),getContext());
                }

            }
        });

        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
        // Re-enables the drawer once every pushed page has been popped. A new listener is
        // registered each time the view is created and removed in onDestroyView.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                // getFragmentManager returns null once the fragment is detached, so the check
                // skips any callback that arrives after that.
                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();
                    // Enables the drawer only when every pushed page has been popped; a count of 1
                    // or more leaves it unchanged.
                    if(backStackEntryCount==0)
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal, each recreation of the view would add another listener to the
        // manager.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener = null;
    }

}

/*
 * Builds the settings menu rows at runtime and opens each page over content_frame. addRow inflates
 * a row, and its click adds the page through a back-stack transaction that runs at once. The
 * drawer is unlocked when the view is created. A back stack listener unlocks it again whenever the
 * stack empties, since the pages lock it. The listener is added in onCreateView and removed in
 * onDestroyView, so each view lifetime has one listener.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Object.CustomUI.SeparatorLine;
import com.zenrino.marlin.R;

/**
 * Settings screen of the drawer: one row per settings page (account, personal profile, app,
 * connected services, swim clubs). A row pushes its page over content_frame with the back stack,
 * so the page is the first back stack entry.
 */
public class MySettingsFragment extends Fragment {

    /**
     * Set in onAttach and cast to AppCompatActivity; the host must also implement DrawerLocker.
     */
    private AppCompatActivity activity;
    /**
     * Kept so onDestroyView can unregister the same listener instance.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Defers creating a page until its row is tapped, so each tap gets a new fragment.
     */
    private interface PageCreator {
        Fragment create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title comes back each time this screen resumes.
        activity.getSupportActionBar().setTitle(R.string.title_my_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_menu, container, false);
        ViewGroup menu = v.findViewById(R.id.options);

        // Rows appear in the order of these calls.
        addRow(inflater, menu, R.string.my_settings_account, AccountSettingsFragment::new);
        addRow(inflater, menu, R.string.my_settings_personal, PersonalSettingFragment::new);
        addRow(inflater, menu, R.string.my_settings_app, AppSettingFragment::new);
        addRow(inflater, menu, R.string.my_settings_connected_services, ConnectFragment::new);
        // A factory method reference fits PageCreator as well as a constructor reference does.
        addRow(inflater, menu, R.string.my_settings_swim_clubs, SwimClubSettingFragment::newInstance);

        ((DrawerLocker) activity).setDrawerEnabled(true);
        // Reads the manager on each change rather than keeping one, and skips the work when the
        // fragment is detached.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                // Back on this screen: the drawer is unlocked again.
                if (manager != null && manager.getBackStackEntryCount() == 0) {
                    ((DrawerLocker) activity).setDrawerEnabled(true);
                }
            }
        };
        // Without the matching removal in onDestroyView, each recreation of the view would add one
        // more listener.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The manager can already be null here, so the removal is guarded.
        FragmentManager manager = getFragmentManager();
        if (manager != null && backStackListener != null) {
            manager.removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = null;
        super.onDestroyView();
    }

    /**
     * Adds a row with the title and an arrow, followed by a separator line.
     */
    private void addRow(LayoutInflater inflater, ViewGroup menu, int title, final PageCreator page) {
        // Not attached on inflate, so addView below places it in order.
        View row = inflater.inflate(R.layout.list_row_layout, menu, false);
        row.findViewById(R.id.dev_frag_item_bn).setVisibility(View.VISIBLE);
        row.findViewById(R.id.subItem).setVisibility(View.GONE);
        // A white background is set on each row.
        row.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        ((TextView) row.findViewById(R.id.mainItem)).setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add, not replace, keeps this menu underneath, so popping the page shows it again
                // without a rebuild.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, page.create());
                // With a null name the entry can only be popped in order, and the first page
                // becomes entry count 1.
                ft.addToBackStack(null);
                ft.commit();
                // Runs the commit at once, so the back stack count is already updated when the
                // click returns.
                getFragmentManager().executePendingTransactions();
            }
        });
        menu.addView(row);
        // A separator follows every row, the last one included.
        menu.addView(new SeparatorLine(activity));
    }
}

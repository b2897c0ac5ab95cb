/*
 * Builds an app settings screen of five rows, each row showing a setting title and its current
 * value read from UserSetting. Each SettingItem inflates its row when it is created and shows the
 * text returned by its ItemValueGetter. A tap opens SystemHelper.picker with the choices and the
 * currently selected index. The picker callback writes the chosen index back to UserSetting and
 * calls reloadItemValue, which runs the getter again so the row shows the stored value. onAttach
 * saves the host activity, which is used for the pickers, the row color, the separators and the
 * drawer lock.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Object.CustomUI.SeparatorLine;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;

public class AppSettingFragment extends Fragment {
    /**
     * Set in onAttach. The framework attaches a fragment before it creates its view, so
     * onCreateView and the rows can use it.
     */
    Activity activity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_appsetting, container, false);
        ViewGroup settingsContainer = v.findViewById(R.id.options);
        // create setting items
        UserSetting userSetting = new UserSetting(getContext());
        // Choice index 0 is Yes and index 1 is No, so the callback stores true only for index 0.
        // The lambdas read the programUpdate field when a click happens, which is after the field
        // has been assigned.
        programUpdate = new SettingItem(this, getString(R.string.check_prog_update_label),
                () -> getString(userSetting.isCheckProgramUpdate()? R.string.Yes: R.string.No),
                (view) -> SystemHelper.picker(activity, getString(R.string.check_prog_update_label), getString(R.string.OK), getString(R.string.Cancel),
                        new String[]{getString(R.string.Yes), getString(R.string.No)}, userSetting.isCheckProgramUpdate()?0:1,
                        (i) -> {
                            userSetting.setCheckProgramUpdate(i==0);
                            programUpdate.reloadItemValue();
                        }
                )
        );
        // The option index stands for two flags: 0 means neither flag is set, 1 means always
        // publish and 2 means never publish. The getter checks always before never, so if both
        // flags were true it would show index 1.
        String[] publishRouteOptions = getResources().getStringArray(R.array.app_setting_publish_options);
        publishOptions = new SettingItem(this, getString(R.string.app_setting_publish_new_open_water_route),
                () -> publishRouteOptions[userSetting.isAlwaysPublishRoutes()?1:userSetting.isNeverPublishRoutes()?2:0],
                (view) -> SystemHelper.picker(activity, getString(R.string.app_setting_publish_new_open_water_route), getString(R.string.OK), getString(R.string.Cancel),
                        publishRouteOptions, userSetting.isAlwaysPublishRoutes()?1:userSetting.isNeverPublishRoutes()?2:0,
                        (i) -> {
                            // Both flags are written on every choice, so at most one of them ends
                            // up true. For example, picking index 2 sets always=false and
                            // never=true, and the getter then returns option 2. Picking 0 clears
                            // both flags.
                            userSetting.setAlwaysPublishRoutes(i==1);
                            userSetting.setNeverPublishRoutes(i==2);
                            publishOptions.reloadItemValue();
                        }
                )
        );
        summaryShowChart = new SettingItem(this, getString(R.string.app_setting_show_bar_chart_in_summary),
                () -> getString(userSetting.isShowBarChartInSummary()? R.string.Yes: R.string.No),
                (view) -> SystemHelper.picker(activity, getString(R.string.app_setting_show_bar_chart_in_summary), getString(R.string.OK), getString(R.string.Cancel),
                        new String[]{getString(R.string.Yes), getString(R.string.No)}, userSetting.isShowBarChartInSummary()?0:1,
                        (i) -> {
                            userSetting.setShowBarChartInSummary(i == 0);
                            summaryShowChart.reloadItemValue();
                        }
                )
        );
        // The option list puts the provider that maps to false first, so index 1 sets the flag and
        // the current selection is 1 when the flag is already set.
        useAMap = new SettingItem(this, getString(R.string.app_setting_map_service_provider),
                () -> getString(userSetting.isUseAutoNaviMap()?R.string.autonavi_map:R.string.google_map),
                (view) -> SystemHelper.picker(activity, getString(R.string.app_setting_map_service_provider), getString(R.string.OK), getString(R.string.Cancel),
                        new String[]{getString(R.string.google_map), getString(R.string.autonavi_map)}, userSetting.isUseAutoNaviMap()?1:0,
                        (i) ->{
                    userSetting.setUseAutoNaviMap(i == 1);
                    useAMap.reloadItemValue();
                        }
                )
        );
        // Same Yes/No pattern as the other toggles: index 0 stores true for isCheckEPO and index 1
        // stores false.
        checkEPO = new SettingItem(this, getString(R.string.check_for_gps_data_update_when_connecting_marlin),
                () -> getString(userSetting.isCheckEPO()?R.string.Yes:R.string.No),
                (view) -> SystemHelper.picker(activity, getString(R.string.check_for_gps_data_update_when_connecting_marlin), getString(R.string.OK), getString(R.string.Cancel),
                new String[]{getString(R.string.Yes), getString(R.string.No)}, userSetting.isCheckEPO()?0:1,
                        (i) ->{
                            userSetting.setCheckEPO(i == 0);
                            checkEPO.reloadItemValue();
                        }
                )
        );
        // add setting items to UI with separator lines
        for(SettingItem item: new SettingItem[]{programUpdate, publishOptions, summaryShowChart, useAMap, checkEPO}){
            // A separator is added after every row, including the last one, so the list ends with
            // a line.
            settingsContainer.addView(item.view);
            settingsContainer.addView(new SeparatorLine(activity));
        }
        // Looked up only at the end of onCreateView, so showProgressbar must not be called before
        // the view exists.
        progressBar = (ProgressBar) v.findViewById(R.id.p_bar);
        //locked drawer
        ((DrawerLocker)activity).setDrawerEnabled(false);
        return v;
    }

    /**
     * Assigned in onCreateView. The picker callbacks refer to these fields to refresh their own
     * row.
     */
    SettingItem programUpdate, publishOptions, summaryShowChart, useAMap, checkEPO;
    private ProgressBar progressBar;
    private LinearLayout container;

    // show or hide the progress bar
    public void showProgressbar(boolean isDataStreamingOn) {
        if(isDataStreamingOn){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);

        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context passed in is an Activity; any other context would fail this cast.
        this.activity = (Activity) context;
    }

    /**
     * Called once when a row is built and again on each reloadItemValue, so it must read the
     * current setting rather than return a fixed string.
     */
    private interface ItemValueGetter{
        String getValue();
    }
    private static class SettingItem{
        AppSettingFragment self;
        String title;
        ItemValueGetter valueGetter;
        View.OnClickListener onClickListener;
        View view;
        /**
         * The row view is built inside the constructor, so self must already be attached;
         * createSettingItemView uses self.getLayoutInflater() and self.activity.
         */
        public SettingItem(AppSettingFragment self, String title, ItemValueGetter valueGetter, View.OnClickListener onClickListener) {
            this.self = self;
            this.title = title;
            this.valueGetter = valueGetter;
            this.onClickListener = onClickListener;
            this.view = createSettingItemView();
        }

        private View createSettingItemView(){
            LayoutInflater inflater = self.getLayoutInflater();
            // If there is no inflater, view stays null and no row is built.
            if(inflater == null) return null;
            View view = inflater.inflate(R.layout.list_row_layout, null);
            // Shows the dev_frag_item_bn element and the subItem value text in the shared list row
            // layout, and gives the row a white background.
            view.findViewById(R.id.dev_frag_item_bn).setVisibility(View.VISIBLE);
            view.setBackgroundColor(ContextCompat.getColor(self.activity, R.color.white));
            TextView mainTitle = view.findViewById(R.id.mainItem), value = view.findViewById(R.id.subItem);
            value.setVisibility(View.VISIBLE);
            mainTitle.setText(title);
            value.setText(valueGetter.getValue());
            view.setOnClickListener(onClickListener);
            return view;
        }
        /**
         * Only updates the value text from the getter; the title keeps the text it was given when
         * the row was built.
         */
        public void reloadItemValue(){
            ((TextView)view.findViewById(R.id.subItem)).setText(valueGetter.getValue());
        }
    }
}
//============================================= END CODE =============================================

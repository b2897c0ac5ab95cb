/*
 * Shows a workout's swim laps in an expandable list and lets the user merge or split them.
 * Incoming laps are cloned into lapsDatasource, then setLapsDatasource regroups them either into
 * plain segments or into sets of segments, with the sets flattened into setsFlatArray. Every click
 * and button handler maps a group position back to its laps through the expression
 * `!sets.isEmpty() ? setsFlatArray : segments`. In edit mode, child clicks grow or shrink a
 * contiguous selection inside one group; merge needs two or more selected rows and split needs
 * exactly one. Each edit works on a copy of lapsDatasource, renumbers the later laps and feeds the
 * copy back through setLapsDatasource; the tick button hands lapsDatasource to the TabFragment,
 * and the cross button rebuilds from the laps given at creation.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.Mutable;
import com.zenrino.marlin.Object.CustomTypes.SegmentPath;
import com.zenrino.marlin.Object.PoolSegment;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Laps whose lap index is zero or below are treated as rest periods throughout: they add to rest
 * time, cannot be merged, and are skipped when later laps are renumbered.
 */
public class PoolLapsFragment extends Fragment {
    public Activity activity;
    static String Tag = PoolLapsFragment.class.getSimpleName();
    private static final String TAG = PoolLapsFragment.class.getSimpleName();
    private View rootView = null;
    private static final String ARG_PLI = "arg_PoolLengthIdx";
    private static final String ARG_LAPS = "arg_laps";
    private static final String ARG_IS_FROM_COACH = "arg_is_from_coach";

    /**
     * Working list of cloned laps that merge and split edit. It is rebuilt only by
     * setLapsDatasource, and btnTickOnClick submits it.
     */
    private ArrayListEX<SwimLapResult> lapsDatasource = new ArrayListEX<>();
    private PoolLapExpandableListAdapterKt expandableListAdapter;
    private PoolLapExpandableListAdapterKt listAdapterKT;
    /**
     * The laps passed to newInstance, kept in a field rather than the argument Bundle; the first
     * display and the cross button both rebuild from it.
     */
    private ArrayList<SwimLapResult> mSwimLapResults;
    private boolean isFromCoach = false;

    private int poolLengthIdx;

    /**
     * Child clicks only change the selection while this is true.
     */
    private boolean isEditLaps = false;
    /**
     * Groups used when no lap carries a set index; the list then has one group per entry here.
     */
    private ArrayListEX<PoolSegment> segments = new ArrayListEX<>();
    /**
     * Segments grouped per set. When this is non-empty, setsFlatArray, not segments, backs the
     * list's groups.
     */
    private ArrayListEX<ArrayListEX<PoolSegment>> sets = new ArrayListEX<>();
    /**
     * All segments of sets concatenated in set order, so a group position indexes straight into
     * it.
     */
    private ArrayListEX<PoolSegment> setsFlatArray = new ArrayListEX<>();


    /**
     * Selection is the inclusive child range head..tail inside group selectedSection; -1 in all
     * three means nothing is selected.
     */
    private int selectedSection = -1;
    private int selectedRowHead = -1;
    private int selectedRowTail = -1;

    private TabFragment tabFragment;

    /**
     * Only the pool length index and the coach flag travel in the argument Bundle; the lap list
     * and the TabFragment are assigned straight to fields.
     */
    public static PoolLapsFragment newInstance(TabFragment tabFragment, int PoolLI, ArrayList<SwimLapResult> swimLapResults, boolean isFromCoach) {
        PoolLapsFragment fragment = new PoolLapsFragment();
        Bundle args = new Bundle();
        fragment.mSwimLapResults = swimLapResults;
        args.putInt(ARG_PLI, PoolLI);
        args.putBoolean(ARG_IS_FROM_COACH, isFromCoach);
        fragment.setArguments(args);
        fragment.tabFragment = tabFragment;

        return fragment;
    }

    /**
     * Required empty public constructor
     */
    public PoolLapsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the alerts, picker and split dialog, which all need an Activity.
        this.activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.poolLengthIdx = getArguments().getInt(ARG_PLI);
            this.isFromCoach = getArguments().getBoolean(ARG_IS_FROM_COACH);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and reused on later calls, so the adapter and the initial load of
        // laps happen only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pl_workout_laps, container, false);

            final ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandable_laps_list);

            // Coach mode shows a message instead of the list and returns before any adapter
            // exists, which is why listAdapterKT can be null elsewhere.
            if (this.isFromCoach) {
                rootView.findViewById(R.id.fromCoachText).setVisibility(View.VISIBLE);
                expandableListView.setVisibility(View.GONE);
                return rootView;
            } else {
                this.listAdapterKT = new PoolLapExpandableListAdapterKt(this);
                expandableListView.setAdapter(listAdapterKT);
                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Returning true consumes the click even when the selection is not being
                        // edited.
                        if (!isEditLaps) return true;
                        Log.d(TAG, "section " + groupPosition + " row " + childPosition + " clicked");

                        // Group positions map to setsFlatArray when sets exist, else to segments,
                        // matching the grouping setLapsDatasource built.
                        SwimLapResult lap = (!sets.isEmpty() ? setsFlatArray : segments).get(groupPosition).getLaps().get(childPosition);

                        Log.d(TAG, "selected set " + lap.getSetIndex() + " seg " + lap.getSegmentIndex() + " lap " + lap.getLapIndex());

                        // With no selection, any clicked row starts a one-row selection. In the
                        // same group, a swim lap either clears a single selected row, extends the
                        // range by one at either end, or shrinks it from the end clicked. Example:
                        // head=2, tail=4; clicking 5 gives tail=5, clicking 1 gives head=1,
                        // clicking 2 gives head=3. Clicks in another group, on rest rows, or on
                        // non-adjacent rows change nothing.
                        if (selectedSection < 0) {
                            selectedSection = groupPosition;
                            selectedRowHead = childPosition;
                            selectedRowTail = childPosition;
                        } else if (groupPosition == selectedSection && lap.getLapIndex() > 0) {
                            if (childPosition == selectedRowTail && childPosition == selectedRowHead) {
                                selectedSection = selectedRowHead = selectedRowTail = -1;
                            } else if (childPosition == selectedRowTail + 1) {
                                selectedRowTail = childPosition;
                            } else if (childPosition == selectedRowHead - 1) {
                                selectedRowHead = childPosition;
                            } else if (childPosition == selectedRowHead) {
                                selectedRowHead++;
                            } else if (childPosition == selectedRowTail) {
                                selectedRowTail--;
                            }
                        }

                        // Redraws so the adapter can reflect the new selection.
                        listAdapterKT.notifyDataSetChanged();

                        return true;
                    }
                });
            }
            // Loads laps only on first creation, after the adapter exists, since setLapsDatasource
            // notifies it.
            if (mSwimLapResults != null) setLapsDatasource(mSwimLapResults);
        }
        return rootView;
    }

    /**
     * Cache for getPoolLength; both are reset to null by updatePoolLengthIdx.
     */
    Double pool_length_value = null;
    String pool_length_unit = null;

    /**
     * Parses the option at poolLIndex from the firmware config's pool length options as "<number>
     * <unit>" split on whitespace, for example "50 m" gives (50.0, "m"). An index outside the
     * options falls back to 25 m. Once cached, the same pair is returned whatever index is passed,
     * until updatePoolLengthIdx clears the cache.
     */
    public Pair<Double, String> getPoolLength (int poolLIndex) {
        if (pool_length_value == null || pool_length_unit == null) {
            String [] optionAry = new firmwareConfig(133888, "pl_mode").getIdOptions("Set pool length");
            double value = 25;
            String unit = "m";
            if (poolLIndex >= 0 && poolLIndex < optionAry.length) {
                String [] parts = optionAry[poolLIndex].split("\\s+");
                value = Double.parseDouble(parts[0]);
                unit = parts[1];
            }
            pool_length_value = value;
            pool_length_unit = unit;
        }
        return new Pair<Double, String>(pool_length_value, pool_length_unit);
    }

    /**
     * Replaces the working laps with clones of the given list, picks flat or per-set grouping,
     * clears the selection and redraws. Each edit ends here, so all groups are rebuilt from
     * scratch after every merge or split.
     */
    private void setLapsDatasource(final ArrayList<SwimLapResult> laps) {
        this.lapsDatasource.clear();
        for (SwimLapResult lap : laps) {
            // Laps whose clone comes back null are left out of the working list.
            SwimLapResult tmp = lap.clone();
            if (tmp != null) {
                tmp.fixSetIndex();
                lapsDatasource.add(tmp);
            }
        }

        // The first swim lap found decides the grouping. If there is no swim lap, or its set index
        // is negative, the laps form flat segments; otherwise they are split into sets.
        SwimLapResult swimLap = lapsDatasource.itemWhere(new ArrayListEX.WherePredicate<SwimLapResult>() {
            @Override
            public boolean match(SwimLapResult element) {
                return element.getLapIndex() > 0;
            }
        });
        this.sets.clear();
        this.segments.clear();
        if (swimLap == null || swimLap.getSetIndex() < 0) {
            this.segments.addAll(laps2Segments(laps));
        } else {
            this.sets.addAll(laps2Sets(laps));
            // setsFlatArray is refreshed only in this branch; in the flat branch sets is empty, so
            // the lookups never read it.
            this.setsFlatArray.clear();
            for (ArrayListEX<PoolSegment> set : this.sets) {
                this.setsFlatArray.addAll(set);
            }
        }
        // Old row positions are meaningless after regrouping, so the selection is cleared.
        this.selectedRowTail = this.selectedRowHead = this.selectedSection = -1;
        listAdapterKT.notifyDataSetChanged();
    }

    /**
     * Walks laps in order, opening a new segment whenever the segment index changes and summing
     * laps count, time, strokes and a style bitmask into each. Rest before a segment becomes a
     * standalone segment with path (0,0) and zero laps; rest inside a segment becomes a "Rest" row
     * there. Example: [L1 seg0, rest 10, L2 seg0, rest 20, L3 seg1] gives seg0{L1, Rest, L2}, rest
     * segment 20, seg1{L3}.
     */
    private ArrayListEX<PoolSegment> laps2Segments(final ArrayList<SwimLapResult> laps) {
        ArrayListEX<PoolSegment> segments = new ArrayListEX<>();
        PoolSegment seg = null;
        double rest_t = 0;
        for (SwimLapResult lap : laps) {
            if (lap.getLapIndex() > 0) {
                if (seg != null) {
                    // A changed segment index closes the current segment, first emitting any
                    // pending rest as its own segment so it sits between the two.
                    if (lap.getSegmentIndex() != seg.getSegPath().getSegIndex()) {
                        segments.add(seg);
                        if (rest_t > 0) {
                            PoolSegment restSeg = new PoolSegment(new SegmentPath(0, 0));
                            restSeg.setTime(rest_t);
                            restSeg.setLapsCount(0);
                            segments.add(restSeg);
                            rest_t = 0;
                        }
                        seg = new PoolSegment(new SegmentPath(lap.getSetIndex(), lap.getSegmentIndex()));
                    }
                }
                else {
                    // First swim lap: rest before it becomes a leading rest segment.
                    if (rest_t > 0) {
                        PoolSegment restSeg = new PoolSegment(new SegmentPath(0, 0));
                        restSeg.setTime(rest_t);
                        restSeg.setLapsCount(0);
                        segments.add(restSeg);
                        rest_t = 0;
                    }
                    seg = new PoolSegment(new SegmentPath(lap.getSetIndex(), lap.getSegmentIndex()));
                }
                // Rest is still pending only when the lap continues the same segment, so the rest
                // goes in as a row with lap index 0; its time is scaled by 50 as the constructor
                // expects. Segment time and count are not increased by it.
                if (rest_t > 0) {
                    if (seg != null) {
                        SwimLapResult restLap = new SwimLapResult(0, 0, "Rest", (int) (rest_t * 50));
                        seg.getLaps().add(restLap);
                    }
                    rest_t = 0;
                }
                if (seg != null) {
                    seg.getLaps().add(lap);
                    seg.setLapsCount(seg.getLapsCount() + 1);
                    seg.setTime(seg.getTime() + lap.getLap_time());
                    seg.setStrokes(seg.getStrokes() + lap.getStrokeCount());
                    int style = seg.getStyle();
                    // Each swim style index sets one bit; for example, styles 2 and 3 give 0b1100,
                    // and more than one bit marks a mixed segment.
                    style |= (1 << lap.getSwimStyleIndex());
                    seg.setStyle(style);
                }
            }
            else {
                // Rest laps only add time here; they are placed when the next swim lap or the end
                // of the list is reached.
                rest_t += lap.getLap_time();
            }
        }
        // Trailing rest after the last swim lap becomes a final rest segment.
        if (seg != null && !seg.getLaps().isEmpty()) segments.add(seg);
        if (rest_t > 0) {
            PoolSegment restSeg = new PoolSegment(new SegmentPath(0, 0));
            restSeg.setTime(rest_t);
            restSeg.setLapsCount(0);
            segments.add(restSeg);
        }
        return segments;
    }

    /**
     * Creates one bucket per set from 0 up to the highest set index, taken from the last swim lap
     * with a non-negative set index (0 if none). Each bucket is then grouped by laps2Segments, so
     * a set with no laps gives an empty segment list.
     */
    private ArrayListEX<ArrayListEX<PoolSegment>> laps2Sets(final ArrayList<SwimLapResult> laps) {
        ArrayListEX<ArrayListEX<PoolSegment>> sets = new ArrayListEX<>();
        int last_set_idx = 0;
        for (int i = laps.size() - 1; i >= 0; i--) {
            if (laps.get(i).getLapIndex() > 0 && laps.get(i).getSetIndex() >= 0) {
                last_set_idx = laps.get(i).getSetIndex();
                break;
            }
        }
        ArrayList<ArrayListEX<SwimLapResult>> setsLaps = new ArrayListEX<>();
        for (int i = 0; i <= last_set_idx; i++) {
            ArrayListEX<SwimLapResult> setlaps = new ArrayListEX<>();
            setsLaps.add(setlaps);
        }
        int set_idx = 0;
        for (SwimLapResult lap : laps) {
            // Only swim laps change the current set, so a rest lap joins the set of the swim lap
            // before it; rest before any swim lap goes to set 0.
            if (lap.getLapIndex() > 0) set_idx = lap.getSetIndex();
            // Laps whose set index is negative or beyond the last bucket are dropped.
            if (set_idx >= 0 && set_idx < setsLaps.size()) setsLaps.get(set_idx).add(lap);
        }
        for (ArrayList<SwimLapResult> setLaps : setsLaps) {
            sets.add(laps2Segments(setLaps));
        }
        return sets;
    }

    /**
     * Merges the selected rows into one lap. Time, strokes and the style bitmask are summed, and
     * heart rate is weighted by time. Mixed styles make the user pick one before mergeLaps runs.
     */
    public View.OnClickListener btnMergeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "merge");
            // Merging needs at least two rows (tail greater than head) in one group.
            if (selectedSection < 0 || selectedRowHead < 0 || selectedRowTail <= selectedRowHead) {
                SystemHelper.alert(activity,
                        getString(R.string.Error),
                        getString(R.string.merge_lap_error_message),
                        getString(R.string.OK));
                return;
            }
            final SwimLapResult minLap = (!sets.isEmpty() ? setsFlatArray : segments).get(selectedSection).getLaps().get(selectedRowHead);
            final SwimLapResult maxLap = (!sets.isEmpty() ? setsFlatArray : segments).get(selectedSection).getLaps().get(selectedRowTail);
            // Merging stops silently if the first row is a rest row or the lap indices are not
            // increasing.
            if (minLap.getLapIndex() <= 0) return;
            if (maxLap.getLapIndex() <= minLap.getLapIndex()) return;
            if (lapsDatasource.isEmpty()) return;

            final ArrayListEX<SwimLapResult> datasourceCoppy = new ArrayListEX<>();
            datasourceCoppy.addAll(lapsDatasource);

            // The selected laps are found in the working list by lap index, because list rows and
            // datasource positions differ by inserted rest rows and group boundaries.
            Integer si = datasourceCoppy.indexWhere(new ArrayListEX.WherePredicate<SwimLapResult>() {
                @Override
                public boolean match(SwimLapResult element) {
                    return element.getLapIndex() == minLap.getLapIndex();
                }
            });
            Integer ei = datasourceCoppy.indexWhere(new ArrayListEX.WherePredicate<SwimLapResult>() {
                @Override
                public boolean match(SwimLapResult element) {
                    return element.getLapIndex() == maxLap.getLapIndex();
                }
            });
            if (si == null || ei == null) return;
            int mergedStroke = 0;
            double mergedTime = 0;
            double t = 0;
            int mergedStyle = 0;
            for (int i = si; i <= ei; i++) {
                SwimLapResult lap = datasourceCoppy.get(i);
                // Any rest lap between the two ends aborts the whole merge with an alert, so the
                // copy is discarded unchanged.
                if (lap.getLapIndex() <= 0) {
                    SystemHelper.alert(activity,
                            getString(R.string.Error),
                            getString(R.string.rest_time_cannot_merge),
                            getString(R.string.OK));
                    return;
                }
                mergedTime += lap.getLap_time();
                mergedStroke += lap.getStrokeCount();
                mergedStyle |= (1 << lap.getSwimStyleIndex());
                // Heart rate is averaged by time: 30 s at 140 and 32 s at 150 give (4200 + 4800) /
                // 62 = 145.2, rounded to 145. A total time of zero gives NaN, which Math.round
                // turns into 0.
                t += lap.getLap_time() * lap.getAvgHeartRate();
            }
            final int mergedHR = (int) Math.round(t / mergedTime);
            // Only style bits 2 to 5 are offered in the picker; styleAry keeps each offered bit so
            // the picked index maps back to a swim style index.
            if (Integer.bitCount(mergedStyle) > 1) {
                List<String> strOptions_ = new ArrayList<>();
                String[] strOptions = getResources().getStringArray(R.array.step_option_style);
                final List<Integer> styleAry = new ArrayList<>();
                for (int i = 2; i <= 5; i++) {
                    if ((mergedStyle & (1 << i)) != 0) {
                        strOptions_.add(strOptions[SwimLapResult.swimStyleIndexToStepStyleOptionIndex(i)]);
                        styleAry.add(i);
                    }
                }
                final CharSequence[] strOptionsCS = strOptions_.toArray(new String[strOptions_.size()]);
                final int finalMergedStroke = mergedStroke;
                final double finalMergedTime = mergedTime;
                SystemHelper.alert(activity,
                        getString(R.string.warning),
                        getString(R.string.merge_style_msg),
                        getString(R.string.OK), new SystemHelper.CompleteHandler() {
                    @Override
                    public void completed() {
                        SystemHelper.picker(activity,
                                getString(R.string.select_swim_style),
                                getString(R.string.OK),
                                getString(R.string.Cancel),
                                strOptionsCS,
                                0, new SystemHelper.PickerHandler() {
                            @Override
                            public void selected(int index) {
                                // The merged lap keeps the first lap's index, segment and set,
                                // with the style the user picked.
                                mergeLaps(datasourceCoppy, si, ei, minLap.getLapIndex(), finalMergedStroke, finalMergedTime, styleAry.get(index), minLap.getSegmentIndex(), minLap.getSetIndex(), mergedHR);
                            }
                        });
                    }
                });
            } else {
                // Single style: the first lap's style is used without asking.
                mergeLaps(datasourceCoppy, si, ei, minLap.getLapIndex(), mergedStroke, mergedTime, minLap.getSwimStyleIndex(), minLap.getSegmentIndex(), minLap.getSetIndex(), mergedHR);
            }
        }
    };

    /**
     * Replaces position si with the merged lap, removes the laps after it up to ei, and shifts the
     * index of each later swim lap down by the number removed. Example: merging laps 3 to 5
     * (si..ei spans 2) turns lap 6 into lap 4. The edited copy then replaces the working list.
     */
    private void mergeLaps(final ArrayListEX<SwimLapResult> datasourceCoppy, int si, int ei, int mergedLapIndex, int mergedStroke, double mergedTime, int mergedStyle, int segmentIndex, int setIndex, int heartRate) {
        // The constructor takes time scaled by 50, so 62.4 becomes 3120.
        SwimLapResult tmp = new SwimLapResult(mergedLapIndex, mergedStroke, mergedStyle, (int) (mergedTime * 50));
        tmp.setSegmentIndex(segmentIndex);
        tmp.setSetIndex(setIndex);
        tmp.setAvgHeartRate(heartRate);

        datasourceCoppy.set(si, tmp);

        datasourceCoppy.removeAll(new ArrayListEX<>(datasourceCoppy.subList(si + 1, ei + 1)));
        for (int i = si + 1; i < datasourceCoppy.size(); i++) {
            if (datasourceCoppy.get(i).getLapIndex() > 0)
                datasourceCoppy.get(i).setLapIndex(datasourceCoppy.get(i).getLapIndex() - (ei - si));
        }

        setLapsDatasource(datasourceCoppy);
    }

    /**
     * Clears the cached length so getPoolLength re-reads the option for the new index.
     */
    public void updatePoolLengthIdx(int idx) {
        this.poolLengthIdx = idx;
        this.pool_length_value = null;
        this.pool_length_unit = null;
        this.getPoolLength(idx);
        // In coach mode there is no list to redraw.
        if (listAdapterKT != null) listAdapterKT.notifyDataSetChanged();
    }

    /**
     * Discards edits by rebuilding from the laps given at creation.
     */
    public void btnCrossOnClick() {
        if (mSwimLapResults != null) setLapsDatasource(mSwimLapResults);
    }

    /**
     * Submits the edited working laps to the owning TabFragment.
     */
    public void btnTickOnClick() {
        tabFragment.updateLaps(lapsDatasource);
    }

    public boolean isEditLaps() {
        return isEditLaps;
    }

    /**
     * Entering or leaving edit mode always drops the current selection.
     */
    public void setEditLaps(boolean editLaps) {
        this.isEditLaps = editLaps;
        this.selectedSection = this.selectedRowTail = this.selectedRowHead = -1;

        listAdapterKT.notifyDataSetChanged();
    }

    /**
     * Splits the one selected lap in two at a slider position. The first part keeps the lap index,
     * the second gets the next index, and each later swim lap moves up by one.
     */
    public View.OnClickListener btnSplitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "split");
            // Exactly one row must be selected.
            if (selectedSection < 0 || selectedRowHead < 0 || selectedRowTail != selectedRowHead) {
                SystemHelper.alert(activity,
                        getString(R.string.Error),
                        getString(R.string.split_lap_error_message),
                        getString(R.string.OK));
                return;
            }
            final SwimLapResult lap = (!sets.isEmpty() ? setsFlatArray : segments).get(selectedSection).getLaps().get(selectedRowHead);
            if (lap.getLapIndex() <= 0) return;
            // The positive-button listener is created before the slider is looked up, so it reads
            // the slider through this holder, filled after show().
            final Mutable<SeekBar> sliderM = new Mutable<>(null);
            final ArrayListEX<SwimLapResult> datasourceCoppy = new ArrayListEX<>();
            datasourceCoppy.addAll(lapsDatasource);
            final Integer idx = datasourceCoppy.indexWhere(new ArrayListEX.WherePredicate<SwimLapResult>() {
                @Override
                public boolean match(SwimLapResult element) {
                    return element.getLapIndex() == lap.getLapIndex();
                }
            });

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(getLayoutInflater().inflate(R.layout.split_lap_view, null))
                    .setTitle(getString(R.string.split_lap))
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SeekBar slider = sliderM.getValue();
                            if (slider != null) {
                                double ratio = slider.getProgress();
                                ratio /= 100;
                                // Progress 0 or 100 gives a ratio of 0 or 1, and the split is
                                // skipped because one part would be empty.
                                if (ratio > 0 && ratio < 1) {
                                    // time2 is taken from the scaled total minus time1, so the two
                                    // parts always add back to the original. Example: 31.0 s at
                                    // progress 40 gives time1 = 620 and time2 = 1550 − 620 = 930.
                                    // With 21 strokes, stroke1 = (int) 8.4 = 8 and the second part
                                    // gets 13.
                                    int time1 = (int) (lap.getLap_time() * ratio * 50);
                                    int time2 = (int) (lap.getLap_time() * 50.0f) - time1;
                                    int stroke1 = (int) (lap.getStrokeCount() * ratio);
                                    SwimLapResult tmp1 = new SwimLapResult(lap.getLapIndex(), stroke1, lap.getSwimStyle(), time1);
                                    tmp1.setSetIndex(lap.getSetIndex());
                                    tmp1.setSegmentIndex(lap.getSegmentIndex());
                                    tmp1.setAvgHeartRate(lap.getAvgHeartRate());
                                    SwimLapResult tmp2 = new SwimLapResult(lap.getLapIndex() + 1, lap.getStrokeCount() - stroke1, lap.getSwimStyle(), time2);
                                    tmp2.setSetIndex(lap.getSetIndex());
                                    tmp2.setSegmentIndex(lap.getSegmentIndex());
                                    tmp2.setAvgHeartRate(lap.getAvgHeartRate());
                                    datasourceCoppy.set(idx, tmp1);
                                    datasourceCoppy.add(idx + 1, tmp2);
                                    // Starts after the two new laps so only the laps that follow
                                    // are renumbered.
                                    for (int i = idx + 2; i < datasourceCoppy.size(); i++) {
                                        if (datasourceCoppy.get(i).getLapIndex() > 0)
                                            datasourceCoppy.get(i).setLapIndex(datasourceCoppy.get(i).getLapIndex() + 1);
                                    }
                                    setLapsDatasource(datasourceCoppy);
                                }
                            }
                        }
                    }).create();
            // The dialog's views are looked up only after show(), once its content is in place.
            dialog.show();
            final TextView upperLeftTV = (TextView) dialog.findViewById(R.id.textUpperLeft);
            final TextView upperRightTV = (TextView) dialog.findViewById(R.id.textUpperRight);
            final TextView lowerLeftTV = (TextView) dialog.findViewById(R.id.textLowerLeft);
            final TextView lowerRightTV = (TextView) dialog.findViewById(R.id.textLowerRight);
            SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
            sliderM.setValue(slider);
            slider.setProgressDrawable(getResources().getDrawable(R.drawable.split_lap_slider));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    double ratio = progress;
                    ratio /= 100;
                    if (upperLeftTV != null && upperRightTV != null && lowerLeftTV != null && lowerRightTV != null) {
                        // The preview uses the same ratio as the OK handler, but in unscaled time,
                        // so the labels show both halves' time and strokes.
                        double t = ratio * lap.getLap_time();
                        int stroke = (int) (ratio * lap.getStrokeCount());
                        upperLeftTV.setText(SystemHelper.short_time_str(activity, t));
                        upperRightTV.setText(String.valueOf(stroke));
                        lowerLeftTV.setText(SystemHelper.short_time_str(activity, lap.getLap_time() - t));
                        lowerRightTV.setText(String.valueOf(lap.getStrokeCount() - stroke));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Set after the listener is attached, so the slider starts at an even split.
            slider.setProgress(50);
        }
    };

    public ArrayListEX<PoolSegment> getSegments() {
        return segments;
    }

    public void setSegments(ArrayListEX<PoolSegment> segments) {
        this.segments = segments;
    }

    public ArrayListEX<ArrayListEX<PoolSegment>> getSets() {
        return sets;
    }

    public void setSets(ArrayListEX<ArrayListEX<PoolSegment>> sets) {
        this.sets = sets;
    }

    public ArrayListEX<PoolSegment> getSetsFlatArray() {
        return setsFlatArray;
    }

    public void setSetsFlatArray(ArrayListEX<PoolSegment> setsFlatArray) {
        this.setsFlatArray = setsFlatArray;
    }

    public int getPoolLengthIdx() {
        return poolLengthIdx;
    }

    public void setPoolLengthIdx(int poolLengthIdx) {
        this.poolLengthIdx = poolLengthIdx;
    }

    /**
     * The selection getters return -1 when nothing is selected.
     */
    public int getSelectedSection() {
        return selectedSection;
    }

    public int getSelectedRowHead() {
        return selectedRowHead;
    }

    public int getSelectedRowTail() {
        return selectedRowTail;
    }
}

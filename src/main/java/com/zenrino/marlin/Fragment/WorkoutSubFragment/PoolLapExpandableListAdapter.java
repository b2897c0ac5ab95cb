/*
 * Feeds an expandable list of pool swim segments, where each group row is a segment and each child
 * row is one recorded lap from that segment. Children are looked up in a map keyed by the
 * segment's id, not by the group position, so every segment id in the list needs an entry there.
 * Group views show either a rest row with its duration or a segment row with a 1-based index, a
 * formatted time and a distance from laps times pool length. The two setters change only rows
 * built after they are called.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenrino.marlin.Object.PoolSegment;
import com.zenrino.marlin.Object.Segment;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.util.HashMap;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class PoolLapExpandableListAdapter extends BaseExpandableListAdapter
{
    private Context _context;
    private List<Segment> _SegmentList;
    private List<PoolSegment> poolSegments;
    /**
     * Lap results per segment, keyed by the value of Segment.getSegmentId().
     */
    private HashMap<Integer, List<SwimLapResult>> _SwimLapResultList;
    /**
     * Length of one pool lap, multiplied by a segment's lap count to give the distance shown on
     * its row.
     */
    private double _pool_length;
    private String _unit;
    public PoolLapExpandableListAdapter(Context cxt, List<Segment> segment, HashMap<Integer, List<SwimLapResult>> lap_data, double pool_length, String unit)
    {
        _context = cxt;
        _SegmentList = segment;
        _SwimLapResultList = lap_data;
        _pool_length = pool_length;
        _unit = unit;
    }

    public void set_pool_length(double pool_length){ _pool_length = pool_length; }

    public void set_unit(String unit){ _unit = unit; }

    @Override
    public int getGroupCount() {
        return this._SegmentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // If a segment id has no key in the map, HashMap.get returns null and the size call
        // throws, so rest segments need entries too.
        return this._SwimLapResultList.get(this._SegmentList.get(groupPosition).getSegmentId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._SegmentList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._SwimLapResultList.get(this._SegmentList.get(groupPosition).getSegmentId()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; hasStableIds returns false so the list view does not expect
        // them to survive data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view;
        Segment segment = (Segment) getGroup(groupPosition);
        // Each call inflates a fresh layout and ignores convertView, so a rest row and a segment
        // row are never mixed up through recycling.
        if (segment.getRest()) {
            LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pool_rest_item, null);
            TextView seg_time = (TextView)view.findViewById(R.id.rest_time);
            seg_time.setText(get_time2(segment.getSegmentTime()));
        }else{
            LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pool_segment_item, null);
            TextView seg_idx = (TextView)view.findViewById(R.id.seg_idx);
            TextView seg_time = (TextView)view.findViewById(R.id.seg_time);
            TextView seg_dis = (TextView)view.findViewById(R.id.seg_dis);

            MaterialIconView exIcon = (MaterialIconView)view.findViewById(R.id.chevron_double_down_icon);
            // The chevron points up while the group is open and down while it is closed.
            exIcon.setIcon((isExpanded)?(MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_UP):MaterialDrawableBuilder.IconValue.CHEVRON_DOUBLE_DOWN);

            // Segment ids are shown 1-based, so id 0 appears as "1".
            seg_idx.setText(String.valueOf(segment.getSegmentId()+1));
            seg_time.setText(get_time2(segment.getSegmentTime()));
            String unit = _unit;
            // Only "meters" is shortened, to "m"; any other unit string is shown as given.
            if(unit.equals("meters")){ unit = "m"; }
            // The distance is cut to an int, not rounded: 4 laps × 25.0 gives "100", and 3 laps ×
            // 22.86 = 68.58 gives "68".
            seg_dis.setText(_context.getString(R.string.distance_with_unit_s_s,String.valueOf((int)(segment.getSegmentLaps()*_pool_length)),unit));
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        SwimLapResult swimResult = (SwimLapResult) getChild(groupPosition, childPosition);
        View view = convertView;
        // A null lap result skips every branch and returns convertView unchanged.
        if(swimResult != null) {
            // Any style other than "Error" or "Rest" is treated as a swum lap and gets the full
            // lap row.
            if (!swimResult.getSwimStyle().equals("Error") && !swimResult.getSwimStyle().equals("Rest")) {
                LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.pool_lap_item, null);

                TextView lap_idx = (TextView) view.findViewById(R.id.lap_idx);
                TextView lap_stroke = (TextView) view.findViewById(R.id.lap_stroke);
                TextView lap_time = (TextView) view.findViewById(R.id.lap_time);
                TextView lap_style = (TextView) view.findViewById(R.id.lap_style);

                lap_idx.setText(_context.getString(R.string.Lap_d, swimResult.getLapIndex()));
                lap_stroke.setText(String.valueOf(swimResult.getStrokeCount()));
                lap_time.setText(SystemHelper.short_time_str(_context, swimResult.getLap_time()));

                // The switch relies on this array holding at least four entries in the order
                // freestyle, breaststroke, butterfly, backstroke. An unknown style falls back to
                // the first entry.
                String[] style_array = _context.getResources().getStringArray(R.array.step_option_style);
                switch (swimResult.getSwimStyle()) {
                    case "Freestyle":
                        lap_style.setText(style_array[0]);
                        break;
                    case "Breaststroke":
                        lap_style.setText(style_array[1]);
                        break;
                    case "Butterfly":
                        lap_style.setText(style_array[2]);
                        break;
                    case "Backstroke":
                        lap_style.setText(style_array[3]);
                        break;
                    default:
                        lap_style.setText(style_array[0]);
                        break;
                }
            } else if(swimResult.getSwimStyle().equals("Rest")){
                LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.pool_rest_item, null);
                TextView seg_time = (TextView)view.findViewById(R.id.rest_time);
                seg_time.setText( SystemHelper.short_time_str(_context,swimResult.getLap_time()));
            } else {
                // Error laps get an empty View with no content, so they show nothing in the list.
                view = new View(_context);
            }
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Formats seconds as hours, minutes and seconds with prime marks. For example, 3725 becomes
     * "1h02’05”", 65 becomes "1’05”" and 7 becomes "7”".
     */
    public String get_time2(long in_second) {
        //transfer seconds to string
        String str = "";
        double aa = in_second;
        int aa_hr = 0;
        int aa_min = 0;
        int aa_sec = 0;

        // The hours part appears only from 3600 seconds up, e.g. 3725 / 3600 gives 1.
        if(in_second >= 3600) {
            aa_hr = (int) (aa / 3600);
            str = String.valueOf(aa_hr)+"h" ;
        }

        if(in_second >= 60){
            // Taking the remainder mod 3600 drops whole hours before the minutes are counted: 3725
            // leaves 125, which is 2 minutes.
            aa = (aa % 3600);
            aa_min = (int) ( aa/ 60);
            // Minutes are zero-padded only when an hours part comes before them.
            if( aa_min < 10 && in_second >= 3600) str = str+ "0"+String.valueOf(aa_min) + "’";
            else str = str+ String.valueOf(aa_min) + "’";
        }

        aa_sec = (int) in_second % 60;
        // Seconds are zero-padded only when a minutes part comes before them, so 65 gives "05" but
        // 5 gives "5".
        if(aa_sec < 10 && in_second >= 60)  str=str+"0"+String.valueOf(aa_sec)+"”";
        else            str=str+String.valueOf(aa_sec)+"”";

        return str;
    }
}

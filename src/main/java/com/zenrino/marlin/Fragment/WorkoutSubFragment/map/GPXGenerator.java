/*
 * Writes an open-water workout path to a GPX 1.1 file and builds a summary text from it.
 * saveToFile writes the header, then one trkpt for each path point. Each trkpt carries a smoothed
 * position, a timestamp counted on from the workout's real time, and the point's HDOP. After the
 * file is closed, a summary of distance, swim time and point count is stored in the static body
 * field, which every instance shares and overwrites.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.content.Context;

import com.zenrino.marlin.Object.CustomTypes.PoolLength;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GPXGenerator {
    /**
     * Keeps this placeholder text until a saveToFile call gets past opening its file.
     */
    public static String body = "Here to output GPX file";

    /**
     * Formats seconds as h:mm:ss, mm:ss or ss, with hours left unpadded; for example, 3725 gives
     * 1:02:05, 125 gives 02:05 and 5 gives 05.
     */
    private String get_time(long rt) {
        String _time = "";
        if (rt >= 3600) {
            _time += String.valueOf((int) (rt / 3600.0)) + ":";
        }
        if (rt >= 60) {
            int _min = (int) (rt % 3600 / 60.0);
            if (_min < 10) {
                _time += "0" + String.valueOf(_min) + ":";
            } else {
                _time += String.valueOf(_min) + ":";
            }
        }
        int _sec = (int) rt % 60;
        if (_sec < 10) {
            _time += "0" + String.valueOf(_sec);
        } else {
            _time += String.valueOf(_sec);
        }

        return _time;
    }

    public void saveToFile(OpenWaterWorkout workout, File gpx_File, Context context) {
        ArrayList<Point> posi = workout.getWorkoutPath(context);
        FileOutputStream out = null;
        int count = 0;
        // If the file cannot be opened, nothing is written and body keeps its previous value.
        try {
            out = new FileOutputStream(gpx_File);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes());
            out.write(("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"Zenrino Marlin\" version=\"1.1\"\n" +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n").getBytes());
            out.write(("    <metadata>\n" +
                    "        <name>Way Points from Marlin</name>\n" +
                    "    </metadata>\n").getBytes());
            out.write(("    <trk>\n").getBytes());
            out.write(("        <name>Track</name>\n").getBytes());
            out.write(("        <trkseg>\n").getBytes());
            long real_time = workout.getReal_time();
            int last_point_time = 0;
            int this_point_time;
            for (int i = 0; i < posi.size(); i++) {
                Point pos = posi.get(i);
                this_point_time = pos.getTime();
                double lng = 0, lat = 0;
                // The first three points keep their raw position and the starting real time; later
                // points use the average of themselves and the two points before them, so
                // latitudes 1.0, 2.0 and 3.0 give 2.0.
                if (i < 3) {
                    lng = pos.getLatLng().longitude;
                    lat = pos.getLatLng().latitude;
                } else {
                    double lng_temp_avg = 0;
                    double lat_temp_avg = 0;
                    for (int m = 0; m < 3; m++) {
                        Point p = posi.get(i - m);
                        lng_temp_avg += p.getLatLng().longitude;
                        lat_temp_avg += p.getLatLng().latitude;
                    }
                    lat_temp_avg /= 3;
                    lng_temp_avg /= 3;
                    lng = lng_temp_avg;
                    lat = lat_temp_avg;
                    // the point time counter wraps around, so add the elapsed seconds accordingly
                    if (this_point_time < last_point_time) {
                        // For a wrapped counter, a last time of 65530 and a current time of 5 give
                        // 65535 + 5 - 65530 = 10 seconds added.
                        if (65535 + this_point_time - last_point_time >= 1)
                            real_time += (long) (65535 + this_point_time - last_point_time);
                        else if (20863 + this_point_time - last_point_time >= 1 && 20863 + this_point_time - last_point_time < 600)
                            real_time += (long) (20863 + this_point_time - last_point_time);
                    } else {
                        // Differences below one second, including repeated times, add nothing.
                        if (this_point_time - last_point_time >= 1)
                            real_time += (long) (this_point_time - last_point_time);
                    }
                }
                // real_time is in seconds, so it is scaled to milliseconds for Date and printed in
                // the default time zone with its offset.
                Date this_time = new Date(((long) (real_time)) * 1000);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                String tempDate = format.format(this_time);
                // count tracks the trkpt elements written and ends up in the summary text.
                count++;
                out.write(("        <trkpt lat=\"" + lat + "\" lon=\"" + lng + "\"><time>" + tempDate + "</time><hdop>"
                        + String.valueOf(pos.getHDOP()) + "</hdop></trkpt>\n").getBytes());
                // Updated for every point, including the first three, so the first smoothed point
                // measures its time from the third point.
                last_point_time = this_point_time;
            }
            out.write(("        </trkseg>\n").getBytes());
            out.write(("    </trk>\n").getBytes());
            out.write(("</gpx>").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // out is non-null here because a failed open has already returned.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Object[] temp_array = {workout.getDistance() / 1000.0};
        String.format("%.2f", temp_array);
        List<Integer> yardsType = Arrays.asList(2, 3, 5);
        String distance;
        // Report types 2, 3 and 5 show the distance in yards, dividing the stored distance by the
        // yard unit value; every other type shows meters.
        if (yardsType.contains(workout.getReportType())) {
            double yardLength = PoolLength.Unit.yard.getValue();
            double distanceInYard = workout.getDistance() / yardLength;
            distance = SystemHelper.distance_str_yard(context, distanceInYard);
        } else {
            distance = SystemHelper.distance_str_meter(context, workout.getDistance());
        }
        // The summary string resource combines that distance text, the actual swim time formatted
        // by get_time, and the point count.
        body = context.getString(R.string.gps_export_mail_body, distance, get_time(workout.getActualSwimTime()), String.valueOf(count));
    }
}

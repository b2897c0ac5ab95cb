// Stands in for the swims the wearable records: read from a plain text file (one block a swim, see swims.txt beside
// this package), as the wearable's stand-in (Wearable) keeps and streams them.
package com.zenrino.marlin.device;

import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The swims of a swims file, in the order recorded. */
final class Swims {

    /** Speech report kinds (as the device speaks them) and the summary's report type, by the open block's word. */
    static final List<String> REPORT_TYPES = List.of("distance", "time", "distance-mile", "time-mile");
    static final int[] REPORT_KINDS = {3, 4, 9, 10};

    static final class Lap {
        int style, strokes, heartRate;
        double seconds;
    }

    static final class Fix {
        int seconds;
        double latitude, longitude;
    }

    static final class Report {
        int metres, seconds, split, strokeRate, heartRate;
    }

    static final class Swim {
        boolean pool;
        OffsetDateTime start;
        int poolLength, reportType;
        final List<Lap> laps = new ArrayList<>();
        final List<Fix> fixes = new ArrayList<>();
        final List<Report> reports = new ArrayList<>();
    }

    private Swims() {
    }

    static List<Swim> read(Path file) {
        try {
            return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read swims file " + file, e);
        }
    }

    static List<Swim> parse(List<String> lines) {
        List<Swim> swims = new ArrayList<>();
        Swim swim = null;
        for (String raw : lines) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "pool":
                case "open":
                    swim = new Swim();
                    swim.pool = w[0].equals("pool");
                    swim.start = OffsetDateTime.parse(w[1]);
                    if (swim.pool) swim.poolLength = Integer.parseInt(w[2]);
                    else swim.reportType = REPORT_TYPES.indexOf(w[2]);
                    if (swim.reportType < 0) throw new IllegalArgumentException("unknown report type: " + line);
                    swims.add(swim);
                    break;
                case "lap":
                    Lap lap = new Lap();
                    lap.style = style(w[1]);
                    lap.strokes = Integer.parseInt(w[2]);
                    lap.seconds = Double.parseDouble(w[3]);
                    lap.heartRate = Integer.parseInt(w[4]);
                    block(swim, true, line).laps.add(lap);
                    break;
                case "fix":
                    Fix fix = new Fix();
                    fix.seconds = Integer.parseInt(w[1]);
                    fix.latitude = Double.parseDouble(w[2]);
                    fix.longitude = Double.parseDouble(w[3]);
                    block(swim, false, line).fixes.add(fix);
                    break;
                case "report":
                    Report report = new Report();
                    report.metres = Integer.parseInt(w[1]);
                    report.seconds = Integer.parseInt(w[2]);
                    report.split = Integer.parseInt(w[3]);
                    report.strokeRate = Integer.parseInt(w[4]);
                    report.heartRate = Integer.parseInt(w[5]);
                    block(swim, false, line).reports.add(report);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line in swims file: " + line);
            }
        }
        return swims;
    }

    private static Swim block(Swim swim, boolean pool, String line) {
        if (swim == null || swim.pool != pool) throw new IllegalArgumentException("line outside its swim: " + line);
        return swim;
    }

    /** The firmware's style code of a style name (as SwimLapResult lists them; case and spaces ignored). */
    private static int style(String name) {
        for (int i = 0; i < SwimLapResult.firmwareStyleOption.length; i++) {
            if (SwimLapResult.firmwareStyleOption[i].replace(" ", "").toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown swim style " + name);
    }
}

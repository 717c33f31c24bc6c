package com.zenvitix.signal;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements file readers for a few report formats originating from
 * Distributed Control Systems. The second line of each report specifies the
 * report type.
 */
public abstract class DCS {

    static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

    static List<Signal> readDetailedAnalogIntervalReport(final List<String> lines)
            throws FileNotFoundException, IOException, ParseException {
        // The group captures the hour. In samplePattern it appears twice, so group 1 is the hour
        // of Min and group 2 the hour of Max.
        final String tPattern = "(\\d{2}):\\d{2}:\\d{2}\\.\\d{3} [AP]M";
        final String vPattern = "-?[\\d\\.]+";

        final Pattern reportPattern = ReportType.getPattern();
        final Pattern createdPattern = Pattern.compile("^;+Created at:;+([^;]+);+$");
        final Pattern defPattern = Pattern.compile("^;+Name;+Designation;+.+$");
        final Pattern samplePattern = Pattern.compile(
                "^;+[^;]+;+[^;]+;+" + tPattern + ";+" + vPattern + ";+" + tPattern + ";+" + vPattern + ";+" + vPattern
                        + ";+[^;]+;+[\\d\\.]+;+$");
        final Pattern pagePattern = Pattern.compile("^;+Page;+(\\d+);+of;+(\\d+)$");

        // The second line identifies the report, so lines needs at least two entries.
        if (!reportPattern.matcher(lines.get(1)).matches()) {
            throw new IllegalArgumentException("Unknown report type: " + lines.get(1).replaceAll(";", ""));
        }

        // detect report type based on subtype
        ReportType reportType = null;
        for (ReportType type : ReportType.values()) {
            if (type.PATTERN.matcher(lines.get(1)).matches()) {
                reportType = type;
                break;
            }
        }
        if (null == reportType) {
            throw new IllegalArgumentException("Unsupported report type: " + lines.get(1).replaceAll(";", ""));
        }

        // Only the first "Created at" line chooses the initial date format. Element 0 is a
        // SimpleDateFormat pattern and element 1 a regex for the same text.
        String timePattern = null;
        SimpleDateFormat dateFormat = null;
        for (String line : lines) {
            final Matcher createdMatcher = createdPattern.matcher(line);
            if (!createdMatcher.matches()) {
                continue;
            }
            String dateSample = createdMatcher.group(1);
            String[] dateFormats = getDateFormat(dateSample);
            dateFormat = new SimpleDateFormat(dateFormats[0]);
            timePattern = dateFormats[1];
            break;
        }
        if (null == dateFormat) {
            throw new IllegalArgumentException("Can't find created time in file");
        }
        dateFormat.setTimeZone(Skin.GMT);
        // The created-at text may leave the format open. It is re-chosen at most once, from the
        // first sample whose hour is 00, 12 or 24.
        boolean unconfirmedDateFormat = true;

        int nameIdx = -1;
        int descrIdx = -1;
        int timeMinIdx = -1;
        int timeMaxIdx = -1;
        int unitIdx = -1;
        int[] valueIdx = { -1, -1 };
        // for detailed report additional pattern is needed
        final Pattern rangePattern = Pattern.compile("^;+(" + timePattern + ")\\s+-\\s+(" + timePattern + ");+$");

        final Map<String, String> desig = new HashMap<>();
        final Map<String, String> units = new HashMap<>();
        final Map<String, List<Long>> times = new HashMap<>();
        final Map<String, List<Double>> values = new HashMap<>();

        String[] range = null;

        switch (reportType) {
            case DETAILED_ANALOG_INTERVAL_REPORT:
                for (String line : lines) {
                    final Matcher rangeMatcher = rangePattern.matcher(line);
                    final Matcher sampleMatcher = samplePattern.matcher(line);
                    final Matcher pageMatcher = pagePattern.matcher(line);

                    // Only the first definition header sets the column indices. Later repeats of
                    // it fall through to the other branches.
                    if (nameIdx < 0 && defPattern.matcher(line).matches()) {
                        String[] split = line.split(";");
                        for (int i = 0; i < split.length; i++) {
                            switch (split[i]) {
                                case "Name":
                                    nameIdx = i;
                                    break;
                                case "Designation":
                                    descrIdx = i;
                                    break;
                                case "Time of Min":
                                    timeMinIdx = i;
                                    break;
                                case "Min":
                                    valueIdx[0] = i;
                                    break;
                                case "Time of Max":
                                    timeMaxIdx = i;
                                    break;
                                case "Max":
                                    valueIdx[1] = i;
                                    break;
                                case "EngUnit":
                                    unitIdx = i;
                                    break;
                            }
                        }
                    } else if (rangeMatcher.matches()) {
                        range = new String[] { rangeMatcher.group(1), rangeMatcher.group(2) };
                    } else if (sampleMatcher.matches()) {
                        // The -1 limit keeps trailing empty cells, so column indices stay valid
                        // and an empty Min or Max becomes NaN.
                        String[] split = line.split(";", -1);
                        // Column indices come from the Name/Designation header. A sample line
                        // before that header indexes with -1 and fails.
                        String name = split[nameIdx];

                        // an hour of 00, 12 or 24 settles the date format
                        if (unconfirmedDateFormat) {
                            switch (sampleMatcher.group(1)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(split[timeMinIdx].trim());
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                                default:
                                    switch (sampleMatcher.group(2)) {
                                        case "00":
                                        case "12":
                                        case "24":
                                            dateFormats = getDateFormat(split[timeMaxIdx].trim());
                                            dateFormat.applyPattern(dateFormats[0]);
                                            unconfirmedDateFormat = false;
                                            break;
                                    }
                            }
                        }

                        if (!times.containsKey(name)) {
                            times.put(name, new ArrayList<>());
                            values.put(name, new ArrayList<>());

                            desig.put(name, split[descrIdx]);
                            units.put(name, split[unitIdx]);
                        }

                        // The sample columns hold a time of day only. It is parsed together with
                        // the start of the last range line seen, so a range line must come before
                        // the first sample, or range is still null.
                        long[] timeLims = new long[] { dateFormat.parse(range[0] + split[timeMinIdx]).getTime(),
                                dateFormat.parse(range[0] + split[timeMaxIdx]).getTime() };

                        List<Long> timeList = times.get(name);
                        List<Double> valueList = values.get(name);

                        // The two extremes are stored in time order. When both times are equal,
                        // Max comes first and Min is then skipped by the duplicate check.
                        int[] idx = timeLims[1] > timeLims[0] ? new int[] { 0, 1 } : new int[] { 1, 0 };
                        for (int i : idx) {
                            // Within one name, a timestamp that is already present keeps its first
                            // value and later samples at that time are dropped. The contains check
                            // on a list is linear, so this loop is quadratic in the samples per
                            // name.
                            if (!timeList.contains(timeLims[i])) {
                                timeList.add(timeLims[i]);
                                valueList.add(split[valueIdx[i]].isEmpty() ?
                                        Double.NaN :
                                        Num.parseDouble(split[valueIdx[i]].replace("?", "")));
                            }
                        }
                    } else if (pageMatcher.matches() && pageMatcher.group(1).equals(pageMatcher.group(2))) {
                        break;
                    }
                }
                List<Signal> out = new ArrayList<>();
                // HashMap iteration, so the order of the returned signals is not defined.
                for (String name : times.keySet()) {
                    List<Long> timeList = times.get(name);
                    long[] t = new long[timeList.size()];
                    for (int i = 0; i < timeList.size(); i++) {
                        t[i] = timeList.get(i);
                    }
                    List<Double> vals = values.get(name);
                    double[] v = new double[vals.size()];
                    for (int i = 0; i < vals.size(); i++) {
                        v[i] = vals.get(i);
                    }
                    Signal.Unit unit = Signal.Unit.getUnit(units.get(name));
                    // A signal that cannot be built is logged and left out, and the others are
                    // still returned.
                    try {
                        out.add(new Signal(t, v, unit.QUANTITIES[0], unit, desig.get(name), name));
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    }
                }
                return out;
            default:
                // Types other than the detailed interval report match ReportType but are not
                // handled here.
                throw new AssertionError("Unsupported report type: " + reportType);
        }
    }

    /**
     * Reads a whitespace-aligned table. Lines 0 to 2 hold the tag parts of each column and are
     * joined as "a:b.c". A line of only '-' and '+' separates the header from the data rows.
     * Column 0 is the timestamp, so data column j belongs to samples.get(j - 1).
     */
    static List<Signal> readFoxboro(final List<String> lines) throws FileNotFoundException, IOException, ParseException {
        // If no separator line is found this stays Integer.MAX_VALUE, no data row is read, and
        // every signal is empty.
        int separator = Integer.MAX_VALUE;
        String splitPattern = "\\s{2,}";
        Pattern separatorPattern = Pattern.compile("^[-+]+$");

        final List<Samples> samples = new ArrayList<>();

        l1: for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String[] split = line.split(splitPattern);
            switch (i) {
                case 0:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = new Samples(lines.size());
                        sample.setTag(split[j]);
                        samples.add(sample);
                    }
                    break;
                case 1:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = samples.get(j - 1);
                        sample.tag = sample.tag + ":" + split[j];
                    }
                    break;
                case 2:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = samples.get(j - 1);
                        sample.tag = sample.tag + "." + split[j];
                    }
                    break;
                default:
                    if (separatorPattern.matcher(line).matches()) {
                        separator = i;
                        break l1;
                    }
            }
        }

        // With "yy", SimpleDateFormat places the year within 80 years before and 20 years after
        // the time the format was created.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        dateFormat.setTimeZone(Skin.GMT);

        // Rows are read bottom-up, so each Samples receives its values in reverse file order.
        for (int i = lines.size() - 1; i > separator; i--) {
            String line = lines.get(i);
            String[] split = line.split(splitPattern);

            // Rows with fewer than two cells, such as blank lines, are skipped.
            if (split.length >= 2) {
                long time = dateFormat.parse(split[0]).getTime();
                for (int j = 1; j < split.length; j++) {
                    Samples sample = samples.get(j - 1);
                    // A '*' flags the value. It is blanked for parsing and recorded as a point
                    // annotation at that time.
                    String value = split[j].replace('*', ' ');
                    sample.add(time, Num.parseDouble(value));

                    if (split[j].contains("*")) {
                        sample.add(new Annotation(Annotation.Type.POINT, new long[] { time }, " * ", Color.GRAY, "*"));
                    }
                }
            }
        }

        List<Signal> out = new ArrayList<>();
        samples.forEach(sample -> out.add(sample.getSignal()));
        return out;
    }

    /**
     * Reads reports whose second line identifies the type. Grid and interval reports are parsed
     * here, and the other types are delegated. All signals built here share one time axis.
     */
    static List<Signal> readSPPA_T3000(final List<String> lines) throws FileNotFoundException, IOException, ParseException {

        final Pattern createdPattern = Pattern.compile("^;*Created at:;+([^;]+);*$");
        final Pattern namePattern = Pattern.compile("^;*Name;+Designation;+(.+)$");
        final Pattern timePattern = Pattern.compile("^;*Time;(.+)$");
        final Pattern tagPattern = Pattern.compile(";*(Tag\\d+);+([^;]+);+");
        final Pattern pagePattern = Pattern.compile("^;*Page;+(\\d+);+of;+(\\d+);*$");

        ReportType reportType = null;
        for (ReportType type : ReportType.values()) {
            if (type.PATTERN.matcher(lines.get(1)).matches()) {
                reportType = type;
                break;
            }
        }
        if (null == reportType) {
            throw new IllegalArgumentException("Unknown report type: " + lines.get(1).replaceAll(";", ""));
        }

        String dateTimePattern = null;
        SimpleDateFormat dateFormat = null;
        for (String line : lines) {
            final Matcher createdMatcher = createdPattern.matcher(line);
            if (!createdMatcher.matches()) {
                continue;
            }
            String dateSample = createdMatcher.group(1);
            String[] dateFormats = getDateFormat(dateSample);
            dateFormat = new SimpleDateFormat(dateFormats[0]);
            // The regex from getDateFormat is rewritten so that the first two-digit field after a
            // space becomes a capturing group. For example, "\d{4} \d{2}:\d{2}" becomes "\d{4}
            // (\d{2}):\d{2}". The group numbers used below (hour in group 2, or groups 2 and 4)
            // assume this is the only group inside dateTimePattern. If no such field exists, the
            // hour and value groups shift.
            dateTimePattern = dateFormats[1].replaceFirst(" (\\\\d\\{2\\})", " ($1)");
            break;
        }
        if (null == dateFormat) {
            throw new IllegalArgumentException("Can't find created time in file");
        }
        dateFormat.setTimeZone(Skin.GMT);
        boolean unconfirmedDateFormat = true;

        int idxName = -1;
        int idxDesignation = -1;
        int idxEngUnit = -1;
        int idxQF = -1;
        // This is the shared time axis. Insertion order is kept and repeated times are stored
        // once.
        final Set<Long> timeSet = new LinkedHashSet<>();
        final List<String> tagList = new ArrayList<>();

        // Linked, so output signals follow the order in which their definitions appear.
        Map<String, String> mapName = new LinkedHashMap<>();
        Map<String, String> mapDesignation = new HashMap<>();
        Map<String, String> mapEngUnit = new HashMap<>();
        Map<String, Double> mapQF = new HashMap<>();
        final Map<String, List<Double>> values = new HashMap<>();
        final Map<String, List<Annotation>> annotations = new HashMap<>();
        // Value rows before the first Time header find no keys and are ignored.
        String[] keys = new String[0];

        switch (reportType) {
            case ANALOG_GRID_REPORT:
                boolean nameDesignationEngUnitQF = false;
                // Long.MIN_VALUE keeps the first "?" row from extending any curtain. timePrev is
                // updated after every value row, not only after "?" rows, so a reliable row in
                // between breaks the merge.
                long timePrev = Long.MIN_VALUE;
                final Pattern valuesPattern = Pattern.compile("^;*(" + dateTimePattern + ");(.+)$");
                final Map<String, String> tagMap = new HashMap<>();
                for (String line : lines) {
                    Matcher valuesMatcher = valuesPattern.matcher(line);
                    if (valuesMatcher.matches()) {
                        if (unconfirmedDateFormat) {
                            switch (valuesMatcher.group(2)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(valuesMatcher.group(1));
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                            }
                        }
                        long time = dateFormat.parse(valuesMatcher.group(1)).getTime();
                        timeSet.add(time);
                        // The -1 limit keeps empty cells so they line up with keys and become NaN.
                        // A row with fewer cells than keys throws inside the try below; this is
                        // logged and that key gets no value for the row.
                        String[] split = valuesMatcher.group(3).split(";", -1);
                        for (int j = 0; j < keys.length; j++) {
                            if (!keys[j].isEmpty()) {
                                List<Double> vals = values.get(keys[j]);
                                // Columns whose key has no definition row are skipped.
                                if (null != vals) {
                                    try {
                                        vals.add(split[j].isEmpty() ?
                                                Double.NaN :
                                                Num.parseDouble(split[j].replace("?", "")));

                                        // add annotation if value is unreliable
                                        if (split[j].contains("?")) {
                                            List<Annotation> annList = annotations.get(keys[j]);
                                            Annotation ann = new Annotation(Annotation.Type.CURTAIN, new long[] { time, time },
                                                    "?", new Color(0x11FF8800, true), "Unreliable?");
                                            if (annList.isEmpty()) {
                                                annList.add(ann);
                                            } else {
                                                int idx = annList.size() - 1;
                                                Annotation annPrev = annList.get(idx);
                                                if (annPrev.getTime()[1] == timePrev) {
                                                    ann = new Annotation(Annotation.Type.CURTAIN, new long[] { annPrev.getTime()[0], time }, "?",
                                                            new Color(0x11FF8800, true), "Unreliable?");
                                                    annList.set(idx, ann);
                                                } else {
                                                    annList.add(ann);
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {
                                        LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                                    }
                                }
                            }
                        }
                        timePrev = time;
                    } else {
                        Matcher nameMatcher = namePattern.matcher(line);
                        Matcher tagMatcher = tagPattern.matcher(line);
                        Matcher timeMatcher = timePattern.matcher(line);
                        Matcher pageMatcher = pagePattern.matcher(line);

                        // A Time header lists tag ids next to each other, so reading it here would
                        // pair one tag id with the next as id and name.
                        if (!timeMatcher.matches()) {
                            while (tagMatcher.find()) {
                                tagMap.put(tagMatcher.group(1), tagMatcher.group(2));
                            }
                        }

                        if (nameMatcher.matches()) {
                            nameDesignationEngUnitQF = true;
                            String[] split = line.split(";");
                            for (int i = 0; i < split.length; i++) {
                                switch (split[i]) {
                                    case "Name":
                                        idxName = i;
                                        break;
                                    case "Designation":
                                        idxDesignation = i;
                                        break;
                                    case "EngUnit":
                                        idxEngUnit = i;
                                        break;
                                    case "QF":
                                        idxQF = i;
                                        break;
                                }
                            }
                        } else if (timeMatcher.matches()) {
                            nameDesignationEngUnitQF = false;
                            // Column headers that are tag ids are replaced by the tag name, so
                            // keys match the Name-keyed maps. Unknown headers stay as they are.
                            keys = timeMatcher.group(1).split(";", -1);
                            for (int i = 0; i < keys.length; i++) {
                                if (tagMap.containsKey(keys[i])) {
                                    keys[i] = tagMap.get(keys[i]);
                                }
                            }
                        } else if (pageMatcher.matches()) {
                            nameDesignationEngUnitQF = false;
                            if (pageMatcher.group(1).equals(pageMatcher.group(2))) {
                                break;
                            }
                        } else {
                            if (nameDesignationEngUnitQF) {
                                String[] split = line.split(";", -1);
                                // A row too short to reach the EngUnit column ends the definition
                                // block and is itself ignored.
                                nameDesignationEngUnitQF = idxEngUnit < split.length;
                                if (nameDesignationEngUnitQF) {
                                    String key = split[idxName];
                                    // A repeated name starts a fresh value list.
                                    values.put(key, new ArrayList<>());
                                    mapName.put(key, key);
                                    tagList.add(key);
                                    mapDesignation.put(key, split[idxDesignation]);
                                    mapEngUnit.put(key, split[idxEngUnit]);
                                    annotations.put(key, new ArrayList<>());
                                }
                            }
                        }
                    }
                }
                break;
            case ANALOG_INTERVAL_REPORT:
                boolean def = false;
                // Group 1 is a tag id or empty, and the pattern matches almost any line. That is
                // why it is only tried while def is set.
                final Pattern keyPattern = Pattern.compile("^;*(Tag\\d+|);?(.+)$");
                final Pattern samplePattern = Pattern.compile("^;*(" + dateTimePattern + ") - (" + dateTimePattern + ");(.+)$");

                for (String line : lines) {
                    // Lines with only separators are skipped so they are not read as definitions.
                    if (line.replace(';', ' ').trim().isEmpty()) {
                        continue;
                    }

                    final Matcher defMatcher = namePattern.matcher(line);
                    final Matcher keyMatcher = keyPattern.matcher(line);
                    final Matcher headMatcher = timePattern.matcher(line);
                    final Matcher sampleMatcher = samplePattern.matcher(line);
                    final Matcher pageMatcher = pagePattern.matcher(line);

                    if (defMatcher.matches()) {
                        def = true;
                        String[] split = line.split(";");
                        for (int i = 0; i < split.length; i++) {
                            switch (split[i]) {
                                case "Name":
                                    idxName = i;
                                    break;
                                case "Designation":
                                    idxDesignation = i;
                                    break;
                                case "EngUnit":
                                    idxEngUnit = i;
                                    break;
                                case "QF":
                                    idxQF = i;
                                    break;
                            }
                        }
                    } else if (headMatcher.matches()) {
                        def = false;
                        // Splitting on ";+" with limit 0 merges empty cells and drops trailing
                        // ones, exactly as the sample cells are split below. This keeps column j
                        // aligned with keys[j].
                        keys = headMatcher.group(1).split(";+", 0);
                    } else if (def && keyMatcher.matches()) {
                        // Definitions are keyed by tag id when present, else by Name, to match the
                        // Time header entries.
                        String key = keyMatcher.group(1);
                        String[] split = line.split(";");
                        if (key.isEmpty()) {
                            key = split[idxName];
                        }
                        values.put(key, new ArrayList<>());
                        mapName.put(key, split[idxName]);
                        mapDesignation.put(key, split[idxDesignation]);
                        mapEngUnit.put(key, split[idxEngUnit]);
                    } else if (sampleMatcher.matches()) {
                        if (unconfirmedDateFormat) {
                            // Groups 1 and 3 are the start and end timestamps, groups 2 and 4
                            // their hours, and group 5 the values.
                            switch (sampleMatcher.group(2)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(sampleMatcher.group(1));
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                                default:
                                    switch (sampleMatcher.group(4)) {
                                        case "00":
                                        case "12":
                                        case "24":
                                            dateFormats = getDateFormat(sampleMatcher.group(3));
                                            dateFormat.applyPattern(dateFormats[0]);
                                            unconfirmedDateFormat = false;
                                            break;
                                    }
                                    break;
                            }
                        }

                        long[] t = new long[] { dateFormat.parse(sampleMatcher.group(1)).getTime(), dateFormat.parse(sampleMatcher.group(3)).getTime() };
                        // The sample is placed at the interval midpoint. For example, 10:00:00 to
                        // 10:15:00 gives 10:07:30, and an odd millisecond difference is truncated.
                        timeSet.add(t[0] + (t[1] - t[0]) / 2);
                        String[] split = sampleMatcher.group(5).split(";+");
                        // Extra cells are ignored. Keys beyond the last cell get no value for this
                        // row.
                        for (int j = 0; j < Math.min(keys.length, split.length); j++) {
                            if (!keys[j].isEmpty()) {
                                // An unparsable cell still adds NaN so the value count keeps pace
                                // with the time axis.
                                double value = Double.NaN;
                                try {
                                    value = Num.parseDouble(split[j]);
                                } catch (NumberFormatException exception) {
                                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                                }
                                values.get(keys[j]).add(value);
                            }
                        }
                    } else if (pageMatcher.matches() && pageMatcher.group(1).equals(pageMatcher.group(2))) {
                        break;
                    }
                }
                break;
            case ANALOG_SEQUENCE_REPORT:
            case EVENT_SEQUENCE_REPORT:
                // Sequence and detailed reports are re-read from the full line list by their own
                // readers.
                return readSequenceReport(lines);
            case DETAILED_ANALOG_INTERVAL_REPORT:
                return readDetailedAnalogIntervalReport(lines);
            default:
                throw new AssertionError("Unsupported report type: " + reportType);
        }

        List<Long> timeList = new ArrayList<>(timeSet);
        long[] t = new long[timeList.size()];
        for (int i = 0; i < timeList.size(); i++) {
            t[i] = timeList.get(i);
        }
        List<Signal> out = new ArrayList<>();
        for (String key : mapName.keySet()) {
            final List<Double> vals = values.get(key);
            // Defined tags that never received a value produce no signal.
            if (null != vals && !vals.isEmpty()) {
                double[] v = new double[vals.size()];
                for (int i = 0; i < vals.size(); i++) {
                    v[i] = vals.get(i);
                }
                Signal.Unit unit = Signal.Unit.getUnit(mapEngUnit.get(key));
                Signal signal;
                try {
                    signal = new Signal(t, v, unit.QUANTITIES[0], unit, mapDesignation.get(key), mapName.get(key));
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    continue;
                }
                // Only the grid report fills annotations.
                if (annotations.containsKey(key)) {
                    for (Annotation annotation : annotations.get(key)) {
                        signal.addAnnotation(annotation);
                    }
                }

                out.add(signal);
            }
        }
        return out;
    }
}

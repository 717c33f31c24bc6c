package com.zenvitix.signal;
import com.zenvitix.Main;
import com.zenvitix.excel.CellRef;
import com.zenvitix.excel.XlsxTableModel;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides interfaces and tools to process distributed control system or
 * data acquisition system generated data.
 *
 */
public abstract class DCS {

    static final Logger LOGGER = Logger.getLogger(DCS.class.getName());
    static final Pattern WINTS_TIME_PAT;

    /**
     * Event indicating import of signals success or failure.
     *
     */
    public static class SignalsImportedEvent {

        private final List<Signal> SIGNALS;
        private final Throwable THROWABLE;
        private final File FILE;

        /**
         * Constructor.
         *
         * @param signals generated signals
         * @param throwable caused exception
         * @param file signals source file
         */
        protected SignalsImportedEvent(
                final List<Signal> signals, final Throwable throwable,
                final File file) {

            SIGNALS = signals;
            THROWABLE = throwable;
            FILE = file;
        }

        /**
         * Returns the exception thrown during signals import.
         *
         * @return the exception thrown during signals import or null if
         * successful
         */
        public Throwable getException() {

            return THROWABLE;
        }

        /**
         * Returns the signals source file.
         *
         * @return the signals source file
         */
        public File getFile() {

            return FILE;
        }

        /**
         * Returns generated signals.
         *
         * @return the generated signals
         */
        public List<Signal> getSignals() {

            return SIGNALS;
        }

    }

    /**
     * Collects signal sample and its string headers.
     *
     */
    public static class Samples {

        private final List<Long> TIME;
        private final List<Double> VALUES;
        private final List<Annotation> ANNS;

        private Signal.Quantity quantity;
        private Signal.Unit unit;
        private String name, tag;

        private boolean isSampleHold;

        /**
         * A capacity of zero or less, as used for lazily created columns, falls back to the
         * default list size.
         */
        Samples(int capacity) {

            TIME = capacity > 0 ? new ArrayList<>(capacity) : new ArrayList<>();
            VALUES = capacity > 0
                    ? new ArrayList<>(capacity) : new ArrayList<>();
            ANNS = new ArrayList<>();
            quantity = Signal.Quantity.OTHER;
            unit = Signal.Unit.none;
            name = "";
            tag = "";
            isSampleHold = false;
        }

        void add(long time, double value) {

            TIME.add(time);
            VALUES.add(value);
        }

        void add(Annotation ann) {

            ANNS.add(ann);
            // The list is re-sorted by the first time entry on every add, so annotations stay
            // ordered by start time.
            ANNS.sort((Annotation ann1, Annotation ann2)
                    -> Long.compare(ann1.getTime()[0], ann2.getTime()[0]));
        }

        /**
         * Times and values are appended in pairs and must stay the same length. size() and
         * isEmpty() enforce this.
         */
        void check() {

            if (TIME.size() != VALUES.size()) {
                throw new IllegalStateException("Number of timestamps ("
                        + TIME.size() + ") "
                        + "and number of values (" + VALUES.size() + ")"
                        + " inconsistent.");
            }
        }

        void dispose() {

            TIME.clear();
            VALUES.clear();
            ANNS.clear();
        }

        /**
         * Equality rests only on name and tag, through hashCode; the samples themselves are
         * ignored.
         */
        @Override
        public boolean equals(Object obj) {

            return obj != null && getClass() == obj.getClass()
                    && hashCode() == obj.hashCode();
        }

        Signal getSignal() {

            // A signal needs at least two samples. Callers must handle the null.
            if (size() < 2) {
                LOGGER.warning("Not enough samples: " + size());
                return null;
            }
            final long[] TIME = getTime();
            final double[] VALUES = getValues();
            final Signal OUT = new Signal(TIME, VALUES, quantity, unit, name,
                    tag);
            OUT.setSampleHold(isSampleHold);
            ANNS.forEach((ann) -> {
                OUT.addAnnotation(ann);
            });
            return OUT;
        }

        long[] getTime() {

            final long[] OUT = new long[TIME.size()];
            for (int i = 0; i < TIME.size(); i++) {
                OUT[i] = TIME.get(i);
            }
            return OUT;
        }

        double[] getValues() {

            final double[] OUT = new double[VALUES.size()];
            for (int i = 0; i < VALUES.size(); i++) {
                OUT[i] = VALUES.get(i);
            }
            return OUT;
        }

        @Override
        public int hashCode() {

            int out = 5;
            out = 89 * out + Objects.hashCode(name);
            out = 89 * out + Objects.hashCode(tag);
            return out;
        }

        boolean isEmpty() {

            check();
            return TIME.isEmpty() && VALUES.isEmpty();
        }

        void setSampleHold(boolean isSampleHold) {

            this.isSampleHold = isSampleHold;
        }

        void setName(String name) {

            this.name = name;
        }

        void setQuantity(Signal.Quantity quantity) {

            this.quantity = quantity;
        }

        void setTag(String tag) {

            this.tag = tag;
        }

        void setUnit(Signal.Unit unit) {

            this.unit = unit;
        }

        int size() {

            check();
            return TIME.size();
        }

        @Override
        public String toString() {

            return String.format(
                    "%s[name: %s, tag: %s, quantity: %s, unit: %s, "
                    + "size: %d, annotations: %d]",
                    getClass().getName(),
                    name, tag,
                    quantity, unit,
                    VALUES.size(), ANNS.size());
        }

    }

    static class ChannelTableModel extends AbstractTableModel {

        static String[] HEADER = new String[]{"#",
            "", "name", "description", "unit", "size", "scale min", "scale max",
            "start time", "end time"};
        /**
         * One shared instance set to GMT. DateFormat is not thread-safe, so it must not be used
         * concurrently.
         */
        static final DateFormat DATE_FORMAT
                = DateFormat.getDateTimeInstance();

        static {
            DATE_FORMAT.setTimeZone(Skin.GMT);
        }

        final List<Channel> CHANNELS;
        final Map<String, String> COMMENTS;
        final Date[] TIME_RANGE;

        boolean convertUnits;
        boolean interpret0_1unitsAsSampleHold, inventSample;
        int version, base;

        ChannelTableModel(int numberOfChannels) {

            CHANNELS = new ArrayList<>(numberOfChannels);
            TIME_RANGE = new Date[2];
            COMMENTS = new LinkedHashMap<>();

            interpret0_1unitsAsSampleHold = true;
            version = 2;
            base = 0;
        }

        /**
         * Gives one entry per channel in list order, true where the channel is not selected.
         */
        boolean[] getSkips() {

            final boolean[] OUT = new boolean[CHANNELS.size()];
            for (int i = 0; i < CHANNELS.size(); i++) {
                OUT[i] = !CHANNELS.get(i).isSelected();
            }
            return OUT;
        }

        /**
         * Integer types let columns 0 and 5 sort numerically. Boolean renders column 1 as a
         * checkbox, the only editable column.
         */
        @Override
        public Class getColumnClass(int column) {

            switch (column) {
                case 0:
                case 5:
                    return Integer.class;
                case 1:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public int getColumnCount() {

            return HEADER.length;
        }

        @Override
        public String getColumnName(int col) {

            return HEADER[col];
        }

        @Override
        public int getRowCount() {

            return CHANNELS.size();
        }

        @Override
        public Object getValueAt(int row, int column) {

            final Channel CHANNEL = CHANNELS.get(row);
            switch (column) {
                case 0:
                    return CHANNEL.NUMBER;
                case 1:
                    final Boolean SELECTED = CHANNEL.isSelected();
                    return SELECTED;
                case 2:
                    return CHANNEL.NAME;
                case 3:
                    return CHANNEL.DESCRIPTION;
                case 4:
                    return CHANNEL.UNIT;
                case 5:
                    return CHANNEL.NUMBER_OF_VALUES;
                case 6:
                    return Skin.format(CHANNEL.SCALE[0]);
                case 7:
                    return Skin.format(CHANNEL.SCALE[1]);
                case 8:
                    return DATE_FORMAT.format(CHANNEL.TIME_RANGE[0]);
                case 9:
                    return DATE_FORMAT.format(CHANNEL.TIME_RANGE[1]);
                default:
                    throw new AssertionError("Unsupported column: " + column);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {

            return column == 1;
        }

        /**
         * Channels with fewer than two values stay unselected unless inventSample is set, whatever
         * is requested.
         */
        void setSelected(boolean select) {

            for (Channel channel : CHANNELS) {
                channel.setSelected(
                        (channel.NUMBER_OF_VALUES < 2 && !inventSample
                        ? false : select));
            }
            fireTableDataChanged();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {

            final Channel CHANNEL = CHANNELS.get(row);
            // Edits to channels with fewer than two values are ignored unless inventSample is set,
            // matching setSelected.
            if (CHANNEL.NUMBER_OF_VALUES < 2 && !inventSample) {
                return;
            }
            switch (col) {
                case 1:
                    CHANNEL.setSelected((Boolean) value);
                    fireTableCellUpdated(row, col);
                    break;
            }
        }

        static class Channel {

            private boolean select;

            private final String NAME;
            private final String DESCRIPTION;
            private final String UNIT;
            private final int NUMBER;
            private int NUMBER_OF_VALUES;
            private final long OFFSET;
            private final double[] SCALE;
            private final Date[] TIME_RANGE;

            Channel(int number, String name, String description,
                    String unit, int numberOfValues,
                    double[] scale, Date[] timeRange, long offset) {

                NUMBER = number;
                // A channel starts selected only if it has more than one value.
                select = numberOfValues > 1;
                NAME = name;
                DESCRIPTION = description;
                NUMBER_OF_VALUES = numberOfValues;
                UNIT = unit;
                SCALE = scale.clone();
                TIME_RANGE = timeRange.clone();
                OFFSET = offset;
            }

            boolean isSelected() {

                return select;
            }

            private void setNumberOfValues(int numberOfValues) {

                // Changing the count resets selection by the same rule as the constructor,
                // discarding any user choice.
                select = numberOfValues > 1;
                NUMBER_OF_VALUES = numberOfValues;
            }

            void setSelected(boolean select) {

                this.select = select;
            }

            @Override
            public String toString() {

                return String.format(
                        "%s[number: %d, offset: %d, number of values: %d, "
                        + "scale: %.1f - %.1f, unit: %s, name: %s, "
                        + "description: %s]",
                        getClass().getName(), NUMBER, OFFSET, NUMBER_OF_VALUES,
                        SCALE[0], SCALE[1], UNIT, NAME, DESCRIPTION);
            }

        }

    }

    static class XlsxSheetHandler extends DefaultHandler {

        static final ArrayList<Signal.Unit> TIME_UNITS = new ArrayList<>();

        private final SharedStringsTable SHARED_STRINGS;

        private final int pageSize = 1000;      // rows between memory consumption updates
        private final int NAMES_ROW, TAGS_ROW, QTY_ROW, UNITS_ROW, TIME_COL,
                DATA_ROW, SHEET;
        private final Signal.Unit TIME_UNIT;
        private final JProgressBar[] PROGRESS_BARS;
        private final StringBuffer TEXT_BUFFER;
        private final Map<Integer, Double> ROW_VALUES;
        private final Map<Integer, Samples> DATA;

        private CellRef dimRef, cellRef;
        private XlsxTableModel.DataType cellType;
        private boolean textValue;
        private Long lastTime;
        private int timeCol;

        private List<Signal> signals;

        static {
            TIME_UNITS.add(Signal.Unit.none);
            TIME_UNITS.add(Signal.Unit.ms);
            TIME_UNITS.add(Signal.Unit.s);
            TIME_UNITS.add(Signal.Unit.min);
            TIME_UNITS.add(Signal.Unit.hour);
            TIME_UNITS.add(Signal.Unit.day);
        }

        XlsxSheetHandler(
                SharedStringsTable sharedStrings,
                EnumMap<XlsImport, Integer> rows,
                JProgressBar... progressBars) {

            SHARED_STRINGS = sharedStrings;
            // The map holds one-based row and column numbers. NAMES, TAGS, DATA and TIME_COLUMN
            // must be present, or unboxing throws. A missing quantities or units row becomes -1,
            // which matches no cell.
            NAMES_ROW = rows.get(XlsImport.NAMES) - 1;
            TAGS_ROW = rows.get(XlsImport.TAGS) - 1;
            QTY_ROW = rows.containsKey(XlsImport.QUANTITIES)
                    ? rows.get(XlsImport.QUANTITIES) - 1 : -1;
            UNITS_ROW = rows.containsKey(XlsImport.UNITS)
                    ? rows.get(XlsImport.UNITS) - 1 : -1;
            DATA_ROW = rows.get(XlsImport.DATA) - 1;
            // A TIME_COLUMN of 0 becomes -1. The time column is then detected from the first cell
            // that qualifies as a time.
            TIME_COL = rows.get(XlsImport.TIME_COLUMN) - 1;
            // The index selects from TIME_UNITS in order: 0 none, 1 ms, 2 s, 3 min, 4 hour, 5 day.
            // An index outside 0 to 5 throws.
            TIME_UNIT = TIME_UNITS.get(
                    rows.getOrDefault(XlsImport.TIME_UNITS, 0));
            SHEET = rows.getOrDefault(XlsImport.SHEET, 0);
            PROGRESS_BARS = progressBars;
            TEXT_BUFFER = new StringBuffer();
            lastTime = null;
            timeCol = TIME_COL;
            ROW_VALUES = new HashMap<>();
            DATA = new HashMap<>();
            signals = new ArrayList<>();
            for (JProgressBar progressBar : progressBars) {
                progressBar.setMinimum(0);
                progressBar.setString("Reading data...");
            }
        }

        @Override
        public void startElement(
                String uri, String localName, String name, Attributes attributes) {

            switch (name) {
                case "dimension":
                    dimRef = new CellRef(attributes.getValue("ref").split(":")[1]);
                    // The dimension ref reads like "A1:J1000"; only the part after the colon, the
                    // last used cell, sizes the sheet. The estimate allows 16 bytes per cell, so
                    // ROW 999 and COLUMN 9 give 16 * 999 * 9 = 143,856 bytes. Loading stops before
                    // any samples are read if that exceeds free heap.
                    final long SIZE = 4 * 4 * dimRef.ROW * dimRef.COLUMN;
                    LOGGER.fine("Estimated required signals memory: "
                            + Skin.format(SIZE));
                    if (SIZE > Main.RUNTIME.freeMemory()) {
                        throw new IllegalStateException(
                                String.format("Estimated required signals memory "
                                        + "(%s) greater than free memory (%s)",
                                        Skin.format(SIZE),
                                        Skin.format(Main.RUNTIME.freeMemory())));
                    }
                    // ROW and COLUMN are treated as zero-based indices, so the counts are one
                    // larger.
                    final int ROWS = dimRef.ROW + 1, COLS = dimRef.COLUMN + 1;
                    for (int col = 0; col < COLS; col++) {
                        DATA.put(col, new Samples(dimRef.ROW));
                    }
                    for (JProgressBar progressBar : PROGRESS_BARS) {
                        progressBar.setMaximum(ROWS);
                    }
                    break;
                case "row":
                    // Row numbers in the sheet are one-based. Progress and memory use are
                    // refreshed every pageSize rows, on rows 0, 1000, 2000 and so on.
                    final int ROW = Integer.parseInt(attributes.getValue("r"), 10) - 1;
                    if (ROW % pageSize == 0) {        // update of memory consumption
                        final long USED = Main.RUNTIME.totalMemory()
                                - Main.RUNTIME.freeMemory();
                        final long MAX = Main.RUNTIME.maxMemory();
                        for (JProgressBar progressBar : PROGRESS_BARS) {
                            progressBar.setString(String.format(
                                    "Memory consumption: %s of %s (%d%%)",
                                    Skin.format(USED), Skin.format(MAX),
                                    100 * USED / MAX));
                            progressBar.setValue(ROW);
                        }
                    }
                    break;
                case "c":
                    cellRef = new CellRef(attributes.getValue("r"));
                    cellType = XlsxTableModel.DataType.getInstance(attributes.getValue("t"));
                    break;
                case "v":
                    textValue = true;
                    // The SAX parser may deliver one value in several characters() calls, so the
                    // text is accumulated here and cleared per value.
                    this.TEXT_BUFFER.setLength(0);
                    return;
                case "sheetData":
                    break;
            }
            // Every element other than "v" clears the flag, so text outside value elements is
            // ignored.
            textValue = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if (textValue) {
                TEXT_BUFFER.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {

            double value;
            Matcher matcher;
            switch (name) {
                case "row":
                    // A row's values are kept only if a time was found in the same row; rows
                    // without a parsable time are dropped. The row buffers are reset either way,
                    // so values never carry into the next row.
                    if (lastTime != null) {
                        for (Integer col : ROW_VALUES.keySet()) {
                            DATA.get(col).add(lastTime,
                                    ROW_VALUES.get(col));
                        }
                    }
                    lastTime = null;
                    ROW_VALUES.clear();
                    break;
                case "v":
                    String text = TEXT_BUFFER.toString();
                    cell:
                    {
                        switch (cellType) {
                            case BOOLEAN:
                            case DATE:
                            case ERROR:
                            case INLINE_STRING:
                                // These types skip numeric parsing. Their raw text still reaches
                                // the header assignment below.
                                break cell;
                            case SHARED_STRING_INDEX:
                                final int IDX = Integer.parseInt(text, 10);
                                text = SHARED_STRINGS.getItemAt(IDX).getString();
                                // Once the time column is known, text in other columns leaves the
                                // switch. It then goes through the numeric parse, and if that
                                // fails, on to the header assignment.
                                if (timeCol >= 0 && timeCol != cellRef.COLUMN) {
                                    break;
                                }
                                matcher = WINTS_TIME_PAT.matcher(text);
                                if (matcher.matches()) {
                                    final DateFormat DF = getDateFormatWinTS(text);
                                    try {
                                        lastTime = DF.parse(text).getTime();
                                    } catch (ParseException ex) {
                                        break cell;
                                    }
                                    // A WinTS timestamp fixes the time column only when found on
                                    // the first data row. On later rows it just sets that row's
                                    // time.
                                    if (cellRef.ROW == DATA_ROW) {
                                        timeCol = cellRef.COLUMN;
                                    }
                                    break cell;
                                }
                                break;
                            case FORMULA:
                            case NUMBER:
                                break;
                            default:
                                throw new AssertionError(
                                        "Unsupported cell type: " + cellType);
                        }
                        // numeric cell values within the data rows
                        if (cellRef.ROW >= DATA_ROW) {
                            try {
                                value = Num.parseDouble(text);
                            } catch (NumberFormatException e) {
                                break cell;
                            }
                            if (timeCol < 0 || timeCol == cellRef.COLUMN) {
                                // The cases fall through on purpose, so each unit multiplies on
                                // down to milliseconds. For example, 1.5 hours gives 1.5 * 60 * 60
                                // * 1000 = 5,400,000 ms. Adding a break, or reordering the cases,
                                // breaks the conversion.
                                switch (TIME_UNIT) {
                                    case week:
                                        value *= 7;
                                    case day:
                                        value *= 24;
                                    case hour:
                                        value *= 60;
                                    case min:
                                        value *= 60;
                                    case s:
                                        value *= 1000;
                                    case ms:
                                        lastTime = (long) value;
                                        timeCol = cellRef.COLUMN;
                                        // Returning here skips the header assignment below, and
                                        // leaves the time cell out of the row's values.
                                        return;
                                    // With no time unit, only a value matching the date pattern
                                    // counts as time. It is read as a spreadsheet serial date in
                                    // GMT. The time column is locked only when this happens on the
                                    // first data row.
                                    default:
                                        matcher = XlsxTableModel.DATE_PATTERN
                                                .matcher(text);
                                        if (matcher.matches()) {
                                            lastTime = DateUtil.getJavaDate(
                                                    Num.parseDouble(text), Skin.GMT)
                                                    .getTime();
                                            if (cellRef.ROW == DATA_ROW) {
                                                timeCol = cellRef.COLUMN;
                                            }
                                            break cell;
                                        }
                                        break;
                                }
                            }
                            matcher = XlsxTableModel.NUMBER_PATTERN
                                    .matcher(text);
                            if (matcher.matches()) {
                                ROW_VALUES.put(cellRef.COLUMN,
                                        Num.parseDouble(text));
                            }
                        }
                    }
                    // Cells outside the declared dimension, or sheets without one, get a column
                    // created lazily, with no size hint.
                    if (!DATA.containsKey(cellRef.COLUMN)) {
                        DATA.put(cellRef.COLUMN, new Samples(-1));
                    }
                    // The quantity and unit rows take precedence. The names and tags rows may be
                    // the same row, in which case both are set from one cell.
                    if (cellRef.ROW == QTY_ROW) {
                        DATA.get(cellRef.COLUMN).setQuantity(
                                Signal.Quantity.getQuantity(text));
                    } else if (cellRef.ROW == UNITS_ROW) {
                        DATA.get(cellRef.COLUMN).setUnit(Signal.Unit.getUnit(text));
                    } else {
                        if (cellRef.ROW == NAMES_ROW) {
                            DATA.get(cellRef.COLUMN).setName(text);
                        }
                        if (cellRef.ROW == TAGS_ROW) {
                            DATA.get(cellRef.COLUMN).setTag(text);
                        }
                    }
                    break;
                case "sheetData":
                    Main.RUNTIME.gc();
                    for (JProgressBar progressBar : PROGRESS_BARS) {
                        progressBar.setMaximum(DATA.size());
                    }
                    int i = 0;
                    signals = new ArrayList<>(DATA.size());
                    // HashMap iteration order is not guaranteed, so signals need not come out in
                    // column order. Columns with fewer than two samples are skipped and not
                    // disposed.
                    for (Integer col : DATA.keySet()) {
                        final Samples DATUM = DATA.get(col);
                        final Signal SIGNAL = DATUM.getSignal();
                        if (SIGNAL == null) {
                            continue;
                        }
                        DATUM.dispose();
                        i++;
                        for (JProgressBar progressBar : PROGRESS_BARS) {
                            progressBar.setString("Created signal "
                                    + i + ": " + SIGNAL.getTag());
                            progressBar.setValue(i);
                        }
                        signals.add(SIGNAL);
                    }
                    break;
            }
        }

    }

}

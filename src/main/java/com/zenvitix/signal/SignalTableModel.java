/*
 * A Swing table model listing signal records, one per row, with five fixed leading columns, any
 * number of ruler columns inserted from index 5, and five trailing value, limit and unit columns
 * whose indices shift as rulers come and go. Rows come from DATA, which setData fills. While a
 * view is active, reads come from VIEW_DATA instead; setActiveViews fills it with copies of the
 * records altered by each view's changes. Ruler events from the axes add, refresh or remove ruler
 * columns. Each add or remove rebuilds the table structure and then restores the sort keys and
 * selected rows. SignalRowSorter hides rows whose view record is not visible.
 */
package com.zenvitix.signal;

import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Listens for ruler events so that ruler columns follow the rulers placed on the axes.
 */
public class SignalTableModel extends AbstractTableModel implements AxesSignal.RulerListener {

    /**
     * Shared by every instance; each Record takes this as its initial visible flag when
     * constructed.
     */
    private static boolean defaultVisibility = true;
    /**
     * Fixed column indices; the first ruler column goes at RULER_1, and ruler columns fill RULER_1
     * up to lowVal - 1.
     */
    static final byte NUMBER = 0;
    static final byte VISIBILITY = 1;
    static final byte LEGEND = 2;
    static final byte TAG = 3;
    static final byte DESCRIPTION = 4;
    static final byte RULER_1 = 5;
    // column indices that shift when rulers are added or removed
    int lowVal, highVal, lowLim, highLim, unit;
    private static final Logger logger = Logger.getLogger(SignalTableModel.class.getName());
    // state
    private boolean showToolTips;
    /**
     * Governs the legend, low limit and high limit columns only; the visibility column is editable
     * regardless.
     */
    private boolean isEditable;
    /**
     * When true, getValueAt, getLineStyles, getRange, getVisibility, isAutoRange and
     * updateLimitColumns read from VIEW_DATA instead of DATA.
     */
    private boolean useView;
    /**
     * Number of visible rows in a view, or of all rows otherwise; it is written into the name of
     * the NUMBER column.
     */
    private int numberOfRows;
    private final List<String> COLUMN_NAMES;
    /**
     * After setData both lists hold the same record objects; setActiveViews later puts copies in
     * VIEW_DATA.
     */
    private final List<Record> DATA, VIEW_DATA;
    private final List<AxesSignal.Ruler> RULERS;
    /**
     * One list per ruler, in the same order as RULERS, each holding one value per model row.
     */
    private final List<List<Double>> RULER_VALUES;
    /**
     * The table whose row sorter, selection and column widths are kept in step when the column
     * structure changes.
     */
    private final JTable TABLE;

    public SignalTableModel(JTable table) {
        lowVal = 5;
        highVal = 6;
        lowLim = 7;
        highLim = 8;
        unit = 9;
        this.TABLE = table;
        this.showToolTips = true;
        this.isEditable = false;
        this.useView = false;
        this.numberOfRows = 0;
        this.COLUMN_NAMES = new ArrayList();
        this.DATA = new ArrayList();
        this.VIEW_DATA = new ArrayList();
        this.RULERS = new ArrayList();
        this.RULER_VALUES = new ArrayList();
        // clear() builds the ten base column names through setData; without it the new model would
        // report no columns.
        clear();
    }

    @Override
    public void actionPerformed(final AxesSignal.RulerEvent event) {
        logger.finer(event.toString());
        // ID 1 adds a ruler, 4 recomputes all ruler values from the event's source axes, and 8
        // removes a ruler; ID 2 is ignored and any other ID throws an AssertionError.
        switch (event.getID()) {
            case 1:
                addRuler(event.getRuler());
                break;
            case 2:
                break;
            case 4:
                updateRulerColumns((AxesSignal) event.getSource());
                break;
            case 8:
                removeRuler(event.getRuler());
                break;
            default:
                throw new AssertionError("Unsupported event ID: " + event.getID());
        }
    }

    public void addRuler(final AxesSignal.Ruler RULER) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Adding: " + RULER);
        // The whole ID must match, so a name such as "ruler 2a" counts as ruler 1.
        final Pattern PATTERN = Pattern.compile("ruler (\\d+)");
        Matcher matcher = PATTERN.matcher(RULER.ID);
        int num, col = RULER_1;

        if (matcher.matches()) {
            num = Integer.parseInt(matcher.group(1), 10);
        } else {
            num = 1;
        }

        // Starting at RULER_1, col moves one step past each existing ruler column whose number is
        // not greater than the new one; columns not named like a ruler are skipped.
        for (String name : COLUMN_NAMES) {
            matcher = PATTERN.matcher(name);
            if (!matcher.matches()) {
                continue;
            }
            // The comparison is strict, so a new ruler whose number equals an existing one lands
            // after it.
            if (num < Integer.parseInt(matcher.group(1), 10)) {
                break;
            }
            col++;
        }
        // Ruler columns are kept in ascending order of the number in "ruler N"; an ID without that
        // form counts as 1. Example: with "ruler 1" and "ruler 3" present, "ruler 2" goes to
        // column 6. RULERS and RULER_VALUES keep the same order, so getRuler and getValueAt find
        // this ruler at its column.
        COLUMN_NAMES.add(col, RULER.ID);
        RULERS.add(col - RULER_1, RULER);
        // The new ruler starts with one NaN per row, and these show as empty cells until
        // updateRulerColumns fills them.
        List<Double> values = new ArrayList<>(DATA.size());
        for (int i = 0; i < DATA.size(); i++) {
            values.add(Double.NaN);
        }
        RULER_VALUES.add(col - RULER_1, values);
        // The five trailing columns move right by one; with no rulers, "low value" goes from
        // column 5 to 6.
        lowVal++;
        highVal++;
        lowLim++;
        highLim++;
        unit++;
        RowSorter<SignalTableModel> sorter = (RowSorter<SignalTableModel>) TABLE.getRowSorter();
        List<RowSorter.SortKey> keys = new ArrayList<>();

        // Sort keys at or beyond the insertion column move right with their columns, so the same
        // data stays sorted; a sort on column 5 before inserting at column 5 becomes a sort on
        // column 6.
        if (sorter != null) {
            for (RowSorter.SortKey key : sorter.getSortKeys()) {
                int column = key.getColumn();
                if (column >= col) {
                    column++;
                }
                keys.add(new RowSorter.SortKey(column, key.getSortOrder()));
            }
        }
        restoreState(keys);
    }

    final void clear() {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Clearing.");
        setData(Collections.EMPTY_LIST);

    }

    /**
     * Joins each column's cell object, in column order, using its string form, with a tab after
     * every value, including the last.
     */
    String getCSV(final int ROW) {
        StringBuilder csv = new StringBuilder();
        for (int col = 0; col < COLUMN_NAMES.size(); col++) {
            csv.append(getValueAt(ROW, col)).append("\t");
        }
        return csv.toString();
    }

    /**
     * Besides the fixed cases, the unit column is String and every other column, both ruler and
     * value/limit columns, is declared as Skin.TableDouble.
     */
    @Override
    public Class getColumnClass(final int COL) {
        logger.logp(Level.FINEST, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Getting column class: " + COL);
        switch (COL) {
            case NUMBER:
                return Integer.class;
            case VISIBILITY:
                return Boolean.class;
            case LEGEND:
                return LineStyle.class;
            case TAG:
            case DESCRIPTION:
                return String.class;
            default:
                if (COL == unit) {
                    return String.class;
                } else {
                    return Skin.TableDouble.class;
                }
        }
    }

    @Override
    public int getColumnCount() {
        // Ten base columns plus one per ruler.
        int count = COLUMN_NAMES.size();
        logger.logp(Level.FINER, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Getting column count: " + count + " (EDT: " + SwingUtilities.isEventDispatchThread() + ")");
        return count;
    }

    @Override
    public String getColumnName(final int COL) {
        logger.finest("Getting column name: " + COL);
        return COLUMN_NAMES.get(COL);
    }

    /**
     * Copies each record through the copy constructor, so line style and the LIMITS and RANGE
     * arrays are new objects, while tag, description and unit refer to the same objects as before.
     */
    List<Record> getData() {
        logger.fine("Getting data.");
        final List<Record> SIGNAL_DATA = new ArrayList<>(DATA.size());
        for (Record record : DATA) {
            SIGNAL_DATA.add(new Record(record));
        }
        return SIGNAL_DATA;
    }

    static boolean getDefaultVisibility() {
        logger.fine("Getting default visibility.");
        return defaultVisibility;
    }

    /**
     * Returns copies in model-row order, from the view records when a view is active.
     */
    List<LineStyle> getLineStyles() {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Getting line styles (EDT: " + SwingUtilities.isEventDispatchThread() + ").");
        final List<LineStyle> LINE_STYLES = new ArrayList<>(DATA.size());
        List<Record> data = useView ? VIEW_DATA : DATA;
        for (Record record : data) {
            LINE_STYLES.add(new LineStyle(record.lineStyle));
        }
        return LINE_STYLES;
    }

    double[] getRange(final int ROW) {
        logger.finer("Getting range row: " + ROW);
        // Returns a clone so that callers cannot change the record's range in place.
        return (useView ? VIEW_DATA : DATA).get(ROW).RANGE.clone();
    }

    @Override
    public int getRowCount() {
        // The count is DATA's size in both modes; in a view, hidden rows are removed by
        // SignalRowSorter's filter rather than by this count.
        int count = DATA.size();
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Getting row count: " + count + " (EDT: " + SwingUtilities.isEventDispatchThread() + ")");
        return count;
    }

    /**
     * Returns null for any column outside the ruler range; for example, column 3 gives index -2.
     */
    AxesSignal.Ruler getRuler(final int COL) {
        int index = COL - RULER_1;
        return index >= 0 && index < RULERS.size() ? RULERS.get(index) : null;
    }

    int getRulerCount() {
        return RULERS.size();
    }

    AxesSignal.Ruler[] getRulers() {
        return RULERS.toArray(new AxesSignal.Ruler[RULERS.size()]);
    }

    @Override
    public Object getValueAt(final int ROW, final int COL) {
        logger.logp(Level.FINEST, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Getting value at (" + ROW + ", " + COL + ")"
                + " (EDT: " + SwingUtilities.isEventDispatchThread() + ")");
        // Row and column are checked against DATA and COLUMN_NAMES before any lookup; an
        // out-of-range index throws IllegalArgumentException.
        if (ROW < 0 || ROW >= DATA.size()) {
            throw new IllegalArgumentException(
                    String.format("Invalid row (count %d): %d", DATA.size(), ROW));
        }
        if (COL < 0 || COL >= COLUMN_NAMES.size()) {
            throw new IllegalArgumentException(
                    String.format("Invalid column (count %d): %d", COLUMN_NAMES.size(), COL));
        }

        final List<Record> ROWS = useView ? VIEW_DATA : DATA;
        Record record = ROWS.get(ROW);
        switch (COL) {
            case NUMBER:
                // Shows the 1-based model row number, not the row's position after sorting.
                return ROW + 1;
            case VISIBILITY:
                return record.visible;
            case LEGEND:
                return record.lineStyle;
            case TAG:
                return record.tag;
            case DESCRIPTION:
                return record.description;
            default:
                // The five movable columns are tested before the fall-through, so any column left
                // over here is a ruler at index COL - RULER_1. LIMITS feed the value columns and
                // RANGE feeds the limit columns.
                if (lowVal == COL) {
                    return new Skin.TableDouble(record.LIMITS[0]);
                }
                if (highVal == COL) {
                    return new Skin.TableDouble(record.LIMITS[1]);
                }
                if (lowLim == COL) {
                    return new Skin.TableDouble(record.RANGE[0]);
                }
                if (highLim == COL) {
                    return new Skin.TableDouble(record.RANGE[1]);
                }
                if (unit == COL) {
                    return record.unit.LABEL;
                }

                final double VALUE = RULER_VALUES.get(COL - RULER_1).get(ROW);
                // A NaN ruler value, which is what new rulers start with, shows as an empty cell
                // that still sorts with the numbers.
                return new Skin.TableValue(
                        VALUE, Double.isNaN(VALUE) ? "" : String.format("%G", VALUE), null);
        }
    }

    /**
     * The array is sized from DATA but filled from the view records when a view is active.
     */
    boolean[] getVisibility() {
        logger.fine("Getting visibility.");
        final boolean VISIBILITY[] = new boolean[DATA.size()];
        List<Record> data = useView ? VIEW_DATA : DATA;
        for (int i = 0; i < data.size(); i++) {
            VISIBILITY[i] = data.get(i).visible;
        }
        return VISIBILITY;
    }

    boolean isAutoRange(final int ROW) {
        logger.finer("Auto range row: " + ROW);
        return (useView ? VIEW_DATA : DATA).get(ROW).autoRange;
    }

    @Override
    public boolean isCellEditable(final int ROW, final int COL) {
        logger.finest("Cell editable: (" + ROW + ", " + COL + ").");
        // Tag, description, unit, value and ruler columns are never editable from the table; the
        // legend and both limit columns need setEditable(true).
        switch (COL) {
            case VISIBILITY:
                return true;
            case LEGEND:
                return isEditable;
            default:
                return COL == lowLim || COL == highLim ? isEditable : false;
        }
    }

    /**
     * Removes the first ruler whose ID equals the given one; when none matches, nothing changes
     * and no event fires.
     */
    public void removeRuler(final String ID) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Deleting: " + ID);
        AxesSignal.Ruler deletedRuler = null;
        for (AxesSignal.Ruler ruler : RULERS) {
            if (ID.equals(ruler.ID)) {
                deletedRuler = ruler;
                break;
            }
        }
        if (deletedRuler != null) {
            removeRuler(deletedRuler);
        }
    }

    public void removeRuler(final AxesSignal.Ruler RULER) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Deleting: " + RULER);
        // A ruler not held by this model returns at once, leaving the columns and the sort
        // untouched.
        int index = RULERS.indexOf(RULER);
        if (index < 0) {
            return;
        }

        RULERS.remove(index);
        // The column is removed by name, the first entry equal to the ruler's ID.
        COLUMN_NAMES.remove(RULER.ID);
        RULER_VALUES.remove(index);
        // The trailing columns shift left by one, mirroring addRuler.
        lowVal--;
        highVal--;
        lowLim--;
        highLim--;
        unit--;
        final int COL = RULER_1 + index;
        RowSorter<SignalTableModel> sorter = (RowSorter<SignalTableModel>) TABLE.getRowSorter();
        List<RowSorter.SortKey> keys = new ArrayList<>();

        // A sort key on the removed column is dropped and keys to its right move left; removing
        // the ruler at column 6 turns a sort on column 8 into one on column 7.
        if (sorter != null) {
            for (RowSorter.SortKey key : sorter.getSortKeys()) {
                int column = key.getColumn();
                if (column == COL) {
                    continue;
                }
                if (column > COL) {
                    column--;
                }
                keys.add(new RowSorter.SortKey(column, key.getSortOrder()));
            }
        }
        restoreState(keys);
    }

    /**
     * The selection is captured first and the structure event fired next. Columns are then
     * repacked, the given sort keys reapplied, and the captured view rows reselected. The
     * reselection uses view indices taken before the change.
     */
    private void restoreState(final List<RowSorter.SortKey> KEYS) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Restoring row sorting state.");
        int[] selected_rows = TABLE.getSelectedRows();  // fireTableStructureChanged() modifies this
        fireTableStructureChanged();
        Skin.packTable(TABLE);
        RowSorter<SignalTableModel> sorter = (RowSorter<SignalTableModel>) TABLE.getRowSorter();
        if (sorter != null) {
            sorter.setSortKeys(KEYS);
        }
        for (int row : selected_rows) {
            TABLE.getSelectionModel().addSelectionInterval(row, row);
        }
    }

    /**
     * Works on deep copies from getData, so DATA is left as it was. Every change of every view is
     * tried against every signal in order, so a later matching change overwrites what an earlier
     * one set. VIEWS must not be null because it is iterated and tested for emptiness.
     */
    void setActiveViews(final Collection<View> VIEWS) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Setting active views: " + (VIEWS == null ? "null" : VIEWS.size())
                + " (EDT: " + SwingUtilities.isEventDispatchThread() + ")");
        final List<Record> SIGNALS = getData();

        for (View view : VIEWS) {
            for (Record signal : SIGNALS) {
                for (Change change : view.CHANGES) {
                    String property;
                    // Picks which text of the signal the change's condition is tested against;
                    // QUANTITY uses only the first of the unit's quantities.
                    switch (change.property) {
                        case TAG:
                            property = signal.tag;
                            break;
                        case DESCRIPTION:
                            property = signal.description;
                            break;
                        case QUANTITY:
                            property = signal.unit.QUANTITIES[0].toString();
                            break;
                        case UNIT:
                            property = signal.unit.LABEL;
                            break;
                        default:
                            throw new AssertionError("Unsupported property: " + change.property);
                    }
                    if (!change.condition.matches(change.pattern, property)) {
                        continue;
                    }
                    // A matching change always sets visibility, auto range and range; tag,
                    // description, colour, width, dash, sample hold and unit are set only when the
                    // change carries them.
                    signal.visible = change.visible;
                    if (change.tag != null) {
                        signal.tag = change.tag;
                    }
                    if (change.description != null) {
                        signal.description = change.description;
                    }
                    if (change.colour) {
                        signal.lineStyle.colour = change.lineStyle.colour;
                    }
                    if (change.width) {
                        signal.lineStyle.setLineWidth(change.lineStyle.getLineWidth());
                    }
                    if (change.dash) {
                        signal.lineStyle.setDash(change.lineStyle.getDash());
                    }
                    if (change.lineStyle.getSampleHold() != null) {
                        signal.lineStyle.setSampleHold(change.lineStyle.getSampleHold());
                    }
                    // No limits on the change means auto range; otherwise the range is fixed to
                    // the change's two limits.
                    signal.autoRange = change.limits == null;
                    if (!signal.autoRange) {
                        signal.RANGE[0] = change.limits[0];
                        signal.RANGE[1] = change.limits[1];
                    }
                    if (change.unit != null) {
                        boolean canConvert = false;
                        for (Signal.Quantity quantity : signal.unit.QUANTITIES) {
                            canConvert = Signal.canConvert(quantity, change.unit);
                            if (canConvert) {
                                break;
                            }
                        }
                        // The unit is replaced only when one of the signal's quantities can be
                        // converted to the change's unit.
                        if (canConvert) {
                            signal.unit = change.unit;
                        }
                    }
                }
            }
        }
        // An empty collection of views leaves view mode through setView(null); otherwise the
        // altered copies become VIEW_DATA.
        setView(VIEWS.isEmpty() ? null : SIGNALS);
    }

    public void setData(final Collection<Record> SIGNALS) {
        logger.logp(Level.FINE, SignalTableModel.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Setting data: " + (SIGNALS == null ? "null" : SIGNALS.size()));
        // Resets everything: view mode off, all rulers and their values dropped, and the trailing
        // columns back to indices 5 to 9.
        useView = false;
        lowVal = 5;
        highVal = 6;
        lowLim = 7;
        highLim = 8;
        unit = 9;
        numberOfRows = 0;
        DATA.clear();
        VIEW_DATA.clear();
        RULERS.clear();
        RULER_VALUES.clear();
        COLUMN_NAMES.clear();
        COLUMN_NAMES.add(NUMBER, "#");
        COLUMN_NAMES.add(VISIBILITY, "");
        COLUMN_NAMES.add(LEGEND, "legend");
        COLUMN_NAMES.add(TAG, "tag");
        COLUMN_NAMES.add(DESCRIPTION, "description");
        COLUMN_NAMES.add(lowVal, "low value");
        COLUMN_NAMES.add(highVal, "high value");
        COLUMN_NAMES.add(lowLim, "low limit");
        COLUMN_NAMES.add(highLim, "high limit");
        COLUMN_NAMES.add(unit, "unit");

        if (SIGNALS != null) {
            // The NUMBER column's name becomes the row count; with null input it stays "#" and the
            // model has no rows.
            COLUMN_NAMES.set(NUMBER, String.format("%d", SIGNALS.size()));
            // Both lists hold the same record objects, so a change made through either one shows
            // in both until a view installs copies.
            DATA.addAll(SIGNALS);
            VIEW_DATA.addAll(SIGNALS);
            numberOfRows = SIGNALS.size();
        }
        fireTableDataChanged();
        fireTableStructureChanged();
    }

    static void setDefaultVisibility(final boolean DEFAULT_VISIBILITY) {
        logger.fine("Setting default visibility: " + DEFAULT_VISIBILITY);
        defaultVisibility = DEFAULT_VISIBILITY;
    }

    void setEditable(final boolean IS_EDITABLE) {
        logger.fine("Setting editable: " + IS_EDITABLE);
        this.isEditable = IS_EDITABLE;
    }

    void setShowLines(final boolean STATE) {
    }

    /**
     * Sets the marker on every DATA record, DOT when true and NONE when false, and refreshes each
     * row's legend cell.
     */
    void setShowMarkers(final boolean STATE) {
        logger.fine("Setting show markers: " + STATE);
        for (int i = 0; i < DATA.size(); i++) {
            DATA.get(i).lineStyle.marker = STATE ? LineStyle.Marker.DOT : LineStyle.Marker.NONE;
            fireTableCellUpdated(i, LEGEND);
        }
    }

    void setShowToolTips(final boolean SHOW_TOOL_TIPS) {
        logger.fine("Setting show tool tips: " + SHOW_TOOL_TIPS);
        this.showToolTips = SHOW_TOOL_TIPS;
    }

    @Override
    public void setValueAt(final Object VALUE, final int ROW, final int COL) {
        logger.finest(String.format("Setting value (%d, %d): %s", ROW, COL, VALUE));

        // Edits go to the DATA record at the model row. When a view is active, the field is also
        // copied to the view record, because after setActiveViews that record is a separate copy.
        Record record = DATA.get(ROW);
        switch (COL) {
            case VISIBILITY:
                record.visible = ((Boolean) VALUE).booleanValue();
                if (useView) {
                    VIEW_DATA.get(ROW).visible = record.visible;
                }
                break;
            case LEGEND:
                record.lineStyle = (LineStyle) VALUE;
                if (useView) {
                    VIEW_DATA.get(ROW).lineStyle = record.lineStyle;
                }
                break;
            case TAG:
                record.tag = (String) VALUE;
                if (useView) {
                    VIEW_DATA.get(ROW).tag = record.tag;
                }
                break;
            case DESCRIPTION:
                record.description = (String) VALUE;
                if (useView) {
                    VIEW_DATA.get(ROW).description = record.description;
                }
                break;
            default:
                // The text is parsed by Num.parseDouble; a NaN result turns auto range back on for
                // that record, while any number fixes that end of the range.
                if (COL == lowLim || COL == highLim) {  // range columns
                    int index = COL == lowLim ? 0 : 1;
                    double limit = Num.parseDouble((String) VALUE);
                    record.autoRange = Double.isNaN(limit);
                    record.RANGE[index] = limit;
                    if (useView) {
                        VIEW_DATA.get(ROW).autoRange = record.autoRange;
                        VIEW_DATA.get(ROW).RANGE[index] = record.RANGE[index];
                    }
                } else if (COL == unit) {
                    // Columns other than those handled here change nothing, but a cell update
                    // still fires.
                    record.unit = (Signal.Unit) VALUE;
                    if (useView) {
                        VIEW_DATA.get(ROW).unit = record.unit;
                    }
                }
        }
        fireTableCellUpdated(ROW, COL);
    }

    /**
     * Does nothing while there are no rows. A non-null collection turns view mode on and null
     * turns it off. The NUMBER column's name becomes the visible-row count, for example "3" when
     * three of five view records are visible.
     */
    void setView(final Collection<Record> SIGNALS) {
        logger.fine("Setting view in model.");
        if (DATA.isEmpty()) {
            return;
        }
        VIEW_DATA.clear();
        if ((useView = SIGNALS != null)) {
            VIEW_DATA.addAll(SIGNALS);
            numberOfRows = 0;
            for (Record record : VIEW_DATA) {
                numberOfRows += record.visible ? 1 : 0;
            }
        } else {
            numberOfRows = DATA.size();
        }
        COLUMN_NAMES.set(NUMBER, String.format("%d", numberOfRows));
        // preserve selection
        int rows_selected_rows[] = TABLE.getSelectedRows();
        // Selected rows are converted to model indices before the data event, because filtering
        // and sorting may reorder view rows. They are then mapped back to view indices afterwards.
        for (int i = 0; i < rows_selected_rows.length; i++) {
            rows_selected_rows[i] = TABLE.convertRowIndexToModel(rows_selected_rows[i]);
        }
        Arrays.sort(rows_selected_rows);
        fireTableDataChanged();
        for (int row : rows_selected_rows) {
            row = TABLE.convertRowIndexToView(row);
            TABLE.getSelectionModel().addSelectionInterval(row, row);
        }
    }

    /**
     * The array length must equal DATA's size. Only DATA is written, and rows are refreshed only
     * when at least one flag actually changed.
     */
    void setVisibility(final boolean VISIBILITY[]) {
        logger.fine("Setting visibility in model.");
        if (VISIBILITY.length != DATA.size()) {
            throw new IllegalArgumentException("Signals and visibility dimensions mismatch.");
        }
        boolean update = false;
        for (int i = 0; i < VISIBILITY.length; i++) {
            update |= (DATA.get(i).visible != VISIBILITY[i]);
            DATA.get(i).visible = VISIBILITY[i];
        }
        if (!DATA.isEmpty() && update) {
            fireTableRowsUpdated(0, VISIBILITY.length - 1);
        }
    }

    /**
     * LIMITS needs one low/high pair per row of the active list. RANGE is copied only into records
     * still on auto range. For example, a record whose range was typed as 0 and 10 keeps it while
     * its value columns change.
     */
    void updateLimitColumns(final double LIMITS[][], final double RANGE[]) {
        logger.fine("Updating limit columns: (" + RANGE[0]
                + ", " + RANGE[1] + ").");

        List<Record> data = useView ? VIEW_DATA : DATA;
        if (LIMITS.length != data.size()) {
            throw new IllegalArgumentException(
                    String.format("Signal limits (%d) and data (%d) dimensions mismatch.",
                            LIMITS.length, data.size()));
        }

        for (int i = 0; i < data.size(); i++) {
            Record signal = data.get(i);
            signal.LIMITS[0] = LIMITS[i][0];
            signal.LIMITS[1] = LIMITS[i][1];
            if (signal.autoRange) {
                signal.RANGE[0] = RANGE[0];
                signal.RANGE[1] = RANGE[1];
            }
        }
        if (!data.isEmpty()) {
            fireTableRowsUpdated(0, data.size() - 1);
        }
    }

    /**
     * Ruler r of the axes is assumed to match RULER_VALUES entry r, and signal s to match model
     * row s. Each value is the signal's value at the ruler's time. When a row's line style has a
     * sample hold, a copy of the signal with that setting is evaluated, so the axes' signal object
     * is not modified.
     */
    public void updateRulerColumns(final AxesSignal AXES) {
        logger.finest("Updating ruler columns in model.");
        List<LineStyle> line_styles = getLineStyles();
        List<AxesSignal.Ruler> rulers = AXES.getRulers();
        for (int r = 0; r < rulers.size(); r++) {
            AxesSignal.Ruler ruler = rulers.get(r);
            List<Double> values = RULER_VALUES.get(r);
            for (int s = 0; s < AXES.SIGNALS.size(); s++) {
                Signal signal = AXES.SIGNALS.get(s);
                LineStyle line_style = line_styles.get(s);
                if (line_style.getSampleHold() != null) {
                    signal = new Signal(signal).setSampleHold(line_style.getSampleHold());
                }
                values.set(s, signal.getValue(ruler.time));
                fireTableCellUpdated(s, RULER_1 + r);
            }
        }
    }

    /**
     * One signal row. LIMITS fill the low/high value columns and RANGE fills the low/high limit
     * columns; both start as NaN, and number starts at -1.
     */
    public static class Record {

        boolean visible;
        boolean autoRange;
        public int number;
        public LineStyle lineStyle;
        String tag;
        String description;
        Signal.Unit unit;
        final double LIMITS[], RANGE[];

        public Record(String tag, String description, Signal.Unit unit) {
            this.number = -1;
            // Takes the shared default at construction time; later changes to the default do not
            // affect existing records.
            this.visible = defaultVisibility;
            this.autoRange = true;
            this.lineStyle = new LineStyle(Color.WHITE, LineStyle.Marker.NONE, 0.0F);
            this.tag = tag;
            this.description = description;
            this.LIMITS = new double[]{Double.NaN, Double.NaN};
            this.RANGE = new double[]{Double.NaN, Double.NaN};
            this.unit = unit;
        }

        /**
         * Line style and the two arrays are copied, so edits to the copy's style or limits leave
         * the source record unchanged.
         */
        Record(Record record) {
            this.number = record.number;
            this.visible = record.visible;
            this.autoRange = record.autoRange;
            this.lineStyle = new LineStyle(record.lineStyle);
            this.tag = record.tag;
            this.description = record.description;
            this.unit = record.unit;
            this.LIMITS = record.LIMITS.clone();
            this.RANGE = record.RANGE.clone();
        }

        public void setVisible(final boolean VISIBLE) {
            this.visible = VISIBLE;
        }

        @Override
        public String toString() {
            return String.format(
                    "%s[number: %d, tag: %s, description: %s, limits: %.1f, %.1f, range: %.1f, %.1f]",
                    getClass().getName(), number, tag, description,
                    LIMITS[0], LIMITS[1], RANGE[0], RANGE[1]);
        }
    }

    /**
     * Filters and sorts rows of this model; the visibility column cannot be sorted.
     */
    static class SignalRowSorter extends TableRowSorter<SignalTableModel> {

        SignalRowSorter(final SignalTableModel MODEL) {
            super(MODEL);
        }

        @Override
        public RowFilter<? super SignalTableModel, ? super Integer> getRowFilter() {
            return new RowFilter<SignalTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends SignalTableModel, ? extends Integer> entry) {
                    SignalTableModel model = entry.getModel();
                    int row = entry.getIdentifier();
                    // In view mode a row is shown only if its view record is visible; rows beyond
                    // VIEW_DATA's size, and every row outside view mode, are always shown.
                    return model.useView && row < model.VIEW_DATA.size()
                            ? model.VIEW_DATA.get(row).visible : true;
                }
            };
        }

        @Override
        public boolean isSortable(final int COL) {
            getRowFilter();
            switch (COL) {
                case VISIBILITY:
                    return false;
                default:
                    return super.isSortable(COL);
            }
        }
    }

}

package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.excel.WorkbookPage;
import com.zenvitix.excel.XlsxWorkbookPage;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.xml.stream.XMLStreamException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

/**
 * Holds static import routines. Being abstract, it is never instantiated directly.
 */
public abstract class DCS {

    static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

    /**
     * Receives the results of a signal import and is notified when the import
     * window has been closed.
     */
    public interface DcsImportListener {
        void signalsImported(SignalsImportedEvent event);
        void done();
    }

    /**
     * Event that is fired after the attempted import of signals. The event contains
     * the list of imported signals, or in case of failure, the exception.
     */
    public static class SignalsImportedEvent {
        private final List<Signal> SIGNALS;
        private final Throwable THROWABLE;
        private final File FILE;
        /**
         * Creates a new event defining the results of signal import.
         *
         * @param signals list of imported signals
         * @param throwable error encountered during import, or null
         * @param file file the signals were imported from
         */
        protected SignalsImportedEvent(List<Signal> signals, Throwable throwable, File file) {
            SIGNALS = signals;
            THROWABLE = throwable;
            FILE = file;
        }
        /**
         * In case of failure, the exception is returned.
         *
         * @return exception, or null
         */
        public Throwable getException() {
            return THROWABLE;
        }
        /**
         * Returns the file from which the signals were imported.
         *
         * @return file of import
         */
        public File getFile() {
            return FILE;
        }
        /**
         * Returns the imported signals. In case of failure an empty list is returned.
         *
         * @return list of imported signals
         */
        public List<Signal> getSignals() {
            return SIGNALS;
        }
    }

    /**
     * Shows the import window and returns at once. Only opening the file can throw from here. The
     * import runs later on a SwingWorker and reports through the listener.
     */
    public static void importXLS(File file, EnumMap<XlsImport, Integer> importMap, DefaultListModel<DSP.Conversion> conversions, DcsImportListener listener, JFrame parent, StatusPanel... statusPanels) throws FileNotFoundException, IOException, InvalidFormatException, OpenXML4JException, SAXException, XMLStreamException {
        LOGGER.fine("Processing " + file);

        final int sheet = importMap.getOrDefault(XlsImport.SHEET, 0);
        int namesRow = importMap.getOrDefault(XlsImport.NAMES, 1);
        int tagsRow = importMap.getOrDefault(XlsImport.TAGS, 2);
        int qtysRow = importMap.getOrDefault(XlsImport.QUANTITIES, 0);
        int unitsRow = importMap.getOrDefault(XlsImport.UNITS, 0);
        int dataRow = importMap.getOrDefault(XlsImport.DATA, 4);
        int timeColumn = importMap.getOrDefault(XlsImport.TIME_COLUMN, 0);
        int timeUnits = importMap.getOrDefault(XlsImport.TIME_UNITS, 0);
        boolean convUnits = importMap.getOrDefault(XlsImport.APPLY_UNIT_CONVERSIONS, 1) == 1;

        for (StatusPanel statusPanel : statusPanels) {
            statusPanel.setString("Pre loading: " + file.getName());
            statusPanel.setIndeterminate(true);
        }

        Workbook workbook;
        final JTabbedPane workbookPage;

        final boolean isXLSX = FileIO.Type.XLSX.FILE_FILTER.accept(file);
        if (isXLSX) {
            workbookPage = new XlsxWorkbookPage(file);
            workbook = null;
        } else {
            workbookPage = new WorkbookPage();
            workbook = WorkbookFactory.create(file);
            ((WorkbookPage) workbookPage).open(workbook);
        }

        workbookPage.setBorder(Skin.getBorder("Sheet to Import"));
        // Clamps a stored sheet index to the last tab of this workbook.
        workbookPage.setSelectedIndex(Math.min(workbookPage.getTabCount() - 1, sheet));

        for (StatusPanel statusPanel : statusPanels) {
            statusPanel.setString("Pre loaded: " + file.getName());
            statusPanel.setIndeterminate(false);
        }

        final JFrame frame = new JFrame("Import - " + file.getName());
        JTextField fileField = new JTextField(file.getName());
        fileField.setEditable(false);
        fileField.setBackground(Color.LIGHT_GRAY);
        fileField.setToolTipText(file.getAbsolutePath());

        List<String> timeColList = new ArrayList<>();
        timeColList.add("auto detect");
        for (int i = 0; i < 702; i++) {
            timeColList.add(Skin.getColumnName(i));
        }

        // SpinnerNumberModel rejects a start value outside its range, so stored rows must be at
        // least 1 here (at least 0 for quantities and units).
        final JSpinner tagsSpinner = new JSpinner(new SpinnerNumberModel(tagsRow, 1, 1000, 1));
        final JSpinner namesSpinner = new JSpinner(new SpinnerNumberModel(namesRow, 1, 1000, 1));
        final JSpinner qtysSpinner = new JSpinner(new SpinnerNumberModel(qtysRow, 0, 1000, 1));
        final JSpinner unitsSpinner = new JSpinner(new SpinnerNumberModel(unitsRow, 0, 1000, 1));
        final JSpinner dataSpinner = new JSpinner(new SpinnerNumberModel(dataRow, 1, 1000, 1));

        final SpinnerListModel timeColModel = new SpinnerListModel(timeColList);
        final JSpinner timeColSpinner = new JSpinner(timeColModel);
        // List index 0 is "auto detect", so column i sits at index i + 1. A stored index past the
        // list throws.
        timeColSpinner.setValue(timeColList.get(timeColumn));

        JComboBox<Signal.Unit> timeUnitCombo = new JComboBox<>(XlsxSheetHandler.TIME_UNITS.toArray(new Signal.Unit[0]));
        timeUnitCombo.setSelectedIndex(timeUnits);

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setBorder(Skin.getBorder("Import Settings"));
        controlPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 4, 0, 4);
        c.gridx = 0;
        c.gridy = 0;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("tags row"), c);
        c.gridx++;
        controlPanel.add(tagsSpinner, c);
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("descriptions row"), c);
        c.gridx++;
        controlPanel.add(namesSpinner, c);
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("quantities row"), c);
        c.gridx++;
        controlPanel.add(qtysSpinner, c);
        // The hint spans the remaining columns. gridwidth is reset afterwards so later cells take
        // one column.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        controlPanel.add(new JLabel("0 implies not available"), c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("units row"), c);
        c.gridx++;
        controlPanel.add(unitsSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        controlPanel.add(new JLabel("0 implies not available"), c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("data start row"), c);
        c.gridx++;
        controlPanel.add(dataSpinner, c);
        c.gridx++;
        controlPanel.add(new JLabel("time column"), c);
        c.gridx++;
        controlPanel.add(timeColSpinner, c);
        c.gridx = 2;
        c.gridy++;
        controlPanel.add(new JLabel("time unit"), c);
        c.gridx++;
        controlPanel.add(timeUnitCombo, c);

        final JList<DSP.Conversion> convertList = new JList<>(conversions);
        convertList.setLayoutOrientation(JList.VERTICAL_WRAP);
        // With VERTICAL_WRAP, -1 fills as many rows as the viewport height allows before wrapping
        // to the next column.
        convertList.setVisibleRowCount(-1);
        final JScrollPane convertScroll = new JScrollPane(convertList);
        convertScroll.getViewport().setOpaque(false);
        convertScroll.setBorder(null);
        convertScroll.setPreferredSize(new Dimension(300, 100));
        convertScroll.setViewportBorder(null);

        JPanel convertPanel = new JPanel(new GridBagLayout());
        convertPanel.setBorder(Skin.getBorder("Unit Conversions"));
        convertPanel.setOpaque(false);
        final Signal.Unit[] units = Signal.Unit.values();
        final Comparator<Signal.Unit> unitLabelComparator = (Signal.Unit unit1, Signal.Unit unit2) -> unit1.LABEL.compareTo(unit2.LABEL);
        Arrays.sort(units, unitLabelComparator);
        final DefaultComboBoxModel<Signal.Unit> targetModel = new DefaultComboBoxModel<>();
        final JComboBox<Signal.Unit> sourceUnitsCombo = new JComboBox<>(units);
        final JComboBox<Signal.Unit> targetUnitsCombo = new JComboBox<>(targetModel);
        // Rebuilds the target list with every unit sharing a quantity with the source, minus the
        // source itself, sorted by label.
        sourceUnitsCombo.addActionListener(event -> {
            targetModel.removeAllElements();
            Signal.Unit source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex());
            EnumSet<Signal.Unit> units1 = EnumSet.noneOf(Signal.Unit.class);
            for (Signal.Quantity qty : source.QUANTITIES) {
                units1.addAll(qty.getUnits());
            }
            ArrayList<Signal.Unit> sortUnits = new ArrayList<>(units1);
            Collections.sort(sortUnits, unitLabelComparator);
            for (Signal.Unit unit : sortUnits) {
                if (!source.equals(unit)) {
                    targetModel.addElement(unit);
                }
            }
        });
        // Selecting after the listener is attached fills the target list for the initial source
        // unit.
        sourceUnitsCombo.setSelectedIndex(0);
        targetUnitsCombo.setPreferredSize(sourceUnitsCombo.getPreferredSize());

        final JButton addButton = new JButton("Add");
        final JButton remButton = new JButton("Remove");
        addButton.addActionListener(event -> {
            Signal.Unit source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex());
            Signal.Unit target = targetUnitsCombo.getItemAt(targetUnitsCombo.getSelectedIndex());
            // The target is null when no other unit shares a quantity with the source.
            if (target == null) {
                return;
            }
            DSP.Conversion conversion = new DSP.Conversion(source, target);
            if (conversions.contains(conversion)) {
                return;
            }
            // Only one conversion per source unit is allowed, so the conversion loop in the worker
            // never has two candidates for the same unit.
            for (int i = 0; i < conversions.size(); i++) {
                if (conversions.elementAt(i).FROM.equals(source)) {
                    return;
                }
            }
            conversions.addElement(conversion);
        });
        remButton.addActionListener(event -> {
            for (DSP.Conversion selected : convertList.getSelectedValuesList()) {
                conversions.removeElement(selected);
            }
        });
        remButton.setToolTipText("Removes selected unit conversions");
        JCheckBox convertCheck = new JCheckBox("apply unit conversions", convUnits);
        c.anchor = GridBagConstraints.BASELINE;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        convertPanel.add(sourceUnitsCombo, c);
        c.gridx++;
        convertPanel.add(new JLabel(" → "), c);
        c.gridx++;
        convertPanel.add(targetUnitsCombo, c);
        c.gridx++;
        convertPanel.add(addButton, c);
        c.gridwidth = 4;
        c.gridx = 0;
        c.gridy++;
        convertPanel.add(convertScroll, c);
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy++;
        convertPanel.add(convertCheck, c);
        c.gridwidth = 1;
        c.gridx = 3;
        convertPanel.add(remButton, c);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
        topPanel.setOpaque(false);
        topPanel.add(controlPanel);
        topPanel.add(convertPanel);

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        actionPanel.setOpaque(false);

        JButton importButton = new JButton("Import");
        importButton.addActionListener(event -> {
            // Disposing the frame fires windowClosed and so listener.done(). That event is queued
            // on the event thread ahead of the worker's done(), so listeners normally get done()
            // before signalsImported.
            frame.dispose();
            try {
                SwingWorker<List<Signal>, Void> worker = new SwingWorker<List<Signal>, Void>() {

                    @Override
                    protected List<Signal> doInBackground() throws Exception {
                        List<Signal> out;
                        // The chosen settings are written back into the caller's importMap, so the
                        // next import opens with them. TIME_COLUMN stores the list index, where 0
                        // means "auto detect".
                        importMap.put(XlsImport.SHEET, workbookPage.getSelectedIndex());
                        importMap.put(XlsImport.TAGS, (int) tagsSpinner.getValue());
                        importMap.put(XlsImport.NAMES, (int) namesSpinner.getValue());
                        importMap.put(XlsImport.QUANTITIES, (int) qtysSpinner.getValue());
                        importMap.put(XlsImport.UNITS, (int) unitsSpinner.getValue());
                        importMap.put(XlsImport.DATA, (int) dataSpinner.getValue());
                        importMap.put(XlsImport.TIME_COLUMN, timeColList.indexOf(timeColSpinner.getValue()));
                        importMap.put(XlsImport.TIME_UNITS, timeUnitCombo.getSelectedIndex());
                        importMap.put(XlsImport.APPLY_UNIT_CONVERSIONS, convertCheck.isSelected() ? 1 : 0);

                        if (isXLSX) {
                            ((XlsxWorkbookPage) workbookPage).dispose();
                            out = processXLSX(file, importMap);
                        } else {
                            out = processXLS(workbook, importMap);
                        }

                        if (!convertCheck.isSelected()) {
                            return out;
                        }

                        for (StatusPanel statusPanel : statusPanels) {
                            statusPanel.setString("Converting units...");
                        }

                        for (int i = 0; i < out.size(); i++) {
                            Signal signal = out.get(i);
                            // Each signal takes the first conversion whose FROM matches its unit,
                            // and the break stops further matches. Chains are not followed: with
                            // A→B and B→C, an A signal ends as B, not C.
                            for (int j = 0; j < conversions.size(); j++) {
                                DSP.Conversion conversion = conversions.get(j);
                                if (signal.getUnit().equals(conversion.FROM)) {
                                    out.set(i, signal.convertTo(conversion.TO));
                                    break;
                                }
                            }
                        }

                        for (StatusPanel statusPanel : statusPanels) {
                            statusPanel.clear();
                        }
                        return out;
                    }

                    @Override
                    protected void done() {
                        // The listener is always called. On failure it gets an empty list and the
                        // exception, where ExecutionException wraps the cause thrown in
                        // doInBackground.
                        List<Signal> signals = new ArrayList<>();
                        Throwable throwable = null;
                        try {
                            signals = get();
                        } catch (InterruptedException | ExecutionException ex) {
                            LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                            throwable = ex;
                        }
                        listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
                    }
                };
                worker.execute();
            } catch (Exception e) {
                for (StatusPanel statusPanel : statusPanels) {
                    statusPanel.publish(e);
                }
            }
        });
        importButton.setToolTipText("Imports selected sheet");
        actionPanel.add(importButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(event -> frame.dispose());
        actionPanel.add(cancelButton);

        // With DISPOSE_ON_CLOSE, Import, Cancel and the window's close control all end here, so
        // done() is called once per window.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                listener.done();
            }
        });
        // frame.add forwards to the content pane, so the content pane must be set before the top
        // and action panels are added.
        frame.setContentPane(Skin.makePanel(workbookPage));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // parent must be non-null.
        frame.setIconImages(parent.getIconImages());
        // Keeps this window usable while an application-modal dialog is open.
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        frame.add(topPanel, BorderLayout.PAGE_START);
        frame.add(actionPanel, BorderLayout.PAGE_END);
        frame.pack();
        frame.setLocationRelativeTo(parent);
        frame.setVisible(true);
    }

    /**
     * Import function for ASCII time series.
     *
     * @param file ASCII file to load
     * @param statusPanels zero or more widgets to post status updates to
     * @return list of imported signals
     * @throws FileNotFoundException if file not found
     * @throws IOException if load failed
     */
    static List<Signal> processASC(File file, StatusPanel... statusPanels) throws FileNotFoundException, IOException, ParseException {
        LOGGER.fine("Processing " + file);

        // A key is any run without ':' or digits, so a line whose key contains a digit is not
        // metadata. "Signals: 3" gives key "Signals" and value "3".
        final Pattern metaPat = Pattern.compile("([^:\\d]+):\\s?(.*)");
        final Pattern timePat = Pattern.compile("TT\\.MM\\.JJJJ(.).*");
        final Pattern intPat = Pattern.compile("^(\\d+).*$");

        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        int row = 0;
        int signalCount = 0;
        int dataCol = 1;
        String mesFilename = null;
        String separator = null;
        char decimal = '.';
        String[] units = null;
        String[] names = null;
        String[] tags = null;
        DateFormat dateFormat = null;

        Map<String, String> metaMap = new LinkedHashMap<>();

        while (bufferedReader.ready()) {
            Matcher timeMatcher, metaMatcher, intMatcher;

            row++;
            String line = bufferedReader.readLine();

            timeMatcher = timePat.matcher(line);
            if (timeMatcher.matches()) {// units
                // String.split takes a regex, so the captured separator character is interpreted
                // as a pattern here and in every later split.
                units = line.split(timeMatcher.group(1));
                continue;
            }

            metaMatcher = metaPat.matcher(line);
            if (metaMatcher.matches()) {
                String key = metaMatcher.group(1);
                String value = metaMatcher.group(2).trim();
                metaMap.put(key, value);

                intMatcher = intPat.matcher(value);
                // A value starting with digits is taken as the signal count.
                if (intMatcher.matches()) {
                    signalCount = Integer.parseInt(value, 10);
                    continue;
                }

                // The metadata value on line 1 is the measurement file name. Any later non-numeric
                // metadata line is the tags line, whose first character is its separator.
                switch (row) {
                    case 1:
                        mesFilename = value;
                        break;
                    default:
                        // The untrimmed value is used so that a whitespace separator in the first
                        // position survives the trim applied to the stored value.
                        String tagsLine = metaMatcher.group(2);
                        separator = tagsLine.substring(0, 1);
                        tags = tagsLine.substring(1).split(separator);
                        // Tags are trimmed only when signalCount was read on an earlier line. With
                        // 3 signals and 4 tags, the first tag is dropped and dataCol becomes 2, so
                        // cells 0 and 1 are later joined into one timestamp.
                        if (tags.length > signalCount && signalCount > 0) {
                            tags = Arrays.copyOfRange(tags, dataCol++, tags.length);
                        }
                        break;
                }
                continue;
            }

            // The first line that is neither units nor metadata is taken as the names row and ends
            // the header. A tags line must come earlier, because it sets separator.
            names = line.split(separator);
            if (names.length == 0) {
                // When the names line splits to nothing, a null array is used instead, sized so
                // that names[i + dataCol] stays in range.
                names = new String[dataCol + signalCount];
            }
            break;
        }

        for (String key : metaMap.keySet()) {
            System.out.format("  %s: %s%n", key, metaMap.get(key));
        }

        System.out.format("  signalCount: %d%n  separator: \"%s\"%n", signalCount, separator);

        ArrayList<Long> time = new ArrayList<>();
        ArrayList<Double>[] data = new ArrayList[signalCount];

        for (int i = 0; i < signalCount; i++) {
            data[i] = new ArrayList<>();
        }

        while (bufferedReader.ready()) {
            String line = bufferedReader.readLine();
            String[] cells = line.split(separator);

            String date = cells[0];
            switch (dataCol) {
                case 2:
                    date += separator + cells[1];
            }

            if (dateFormat == null) {
                // The date format is derived once, from the first data row. Groups 1 and 2 are the
                // date separators, group 3 sets the number of year letters (4 digits give "yyyy"),
                // and group 4 is the gap before the time.
                Matcher dateMatcher = Pattern.compile("\\d+(.)\\d+(.)(\\d+)([^\\d]*)(\\d.+)").matcher(date);
                if (dateMatcher.matches()) {
                    String yy = "";
                    for (int i = 0; i < dateMatcher.group(3).length(); i++) {
                        yy += "y";
                    }

                    // Scans value cells while they fail to parse with the current decimal
                    // character. The first cell shaped like digits, separator, digits sets the
                    // decimal character.
                    for (int i = dataCol; i < cells.length && Double.isNaN(Num.parseDouble(cells[i].replace(decimal, '.'))); i++) {
                        Matcher numMatcher = Pattern.compile("-?.*\\d+([^\\d])\\d+").matcher(cells[i]);
                        if (numMatcher.matches()) {
                            decimal = numMatcher.group(1).charAt(0);
                        }
                    }

                    String datePattern = "dd" + dateMatcher.group(1) + "MM" + dateMatcher.group(2) + yy + dateMatcher.group(4);

                    // A time of 7 or 8 characters ("9:05:00" or "09:05:00") means seconds only. A
                    // time of 11 or 12 characters adds the decimal character and milliseconds. Any
                    // other length throws an AssertionError, which escapes the Exception handlers
                    // of callers.
                    switch (dateMatcher.group(5).length()) {
                        case 7:
                        case 8:
                            datePattern += "HH:mm:ss";
                            break;
                        case 11:
                        case 12:
                            datePattern += "HH:mm:ss" + decimal + "SSS";
                            break;
                        default:
                            throw new AssertionError("Unsupported time pattern: " + dateMatcher.group(5));
                    }
                    dateFormat = new SimpleDateFormat(datePattern);
                    // Timestamps are interpreted in Skin.GMT rather than the machine's default
                    // zone.
                    dateFormat.setTimeZone(Skin.GMT);
                    System.out.format("  decimal character: '%c'%n  date format: \"%s\"%n", decimal, datePattern);
                }

                // If the first data row does not look like a date, reading stops and no time
                // samples are kept.
                if (dateFormat == null) {
                    break;
                }
            }

            // Every later row must fit the same format, or the ParseException leaves processASC.
            time.add(dateFormat.parse(date).getTime());
            for (int i = dataCol; i < cells.length; i++) {
                try {
                    data[i - dataCol].add(Num.parseDouble(cells[i].replace(decimal, '.')));
                } catch (NumberFormatException e) {
                    data[i - dataCol].add(Double.NaN);
                }
            }
        }
        bufferedReader.close();

        ArrayList<Signal> out = new ArrayList<>();
        long[] t = new long[time.size()];
        double[][] values = new double[signalCount][];

        for (int i = 0; i < t.length; i++) {
            t[i] = time.get(i);
        }

        for (int i = 0; i < signalCount; i++) {
            values[i] = new double[data[i].size()];

            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = data[i].get(j);
            }
        }

        for (int i = 0; i < signalCount; i++) {
            try {

                // Both spellings are normalized to "°C" before the unit lookup.
                switch (units[i + dataCol]) {
                    case "Â°C":
                    case "?C":
                        units[i + dataCol] = "°C";
                        break;
                }

                final Signal.Unit unit = Signal.Unit.getUnit(units[i + dataCol]);
                // Tags were already shifted, so they use i, while units and names use i + dataCol.
                // A signal that fails here is logged and skipped, so the result may hold fewer
                // than signalCount signals.
                out.add(new Signal(t, values[i], unit.QUANTITIES[0], unit, names[i + dataCol], tags[i]));
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
            }
        }

        return out;
    }


}

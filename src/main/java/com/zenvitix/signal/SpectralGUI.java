/*
 * Shows one signal's frequency content in a window: a signal dropped onto the frame or passed to
 * the constructor is cleaned, sized by setSignal and analysed by calcSpectrum. The analysis is
 * either an averaged power spectrum drawn as a curve or a spectrogram drawn as an image, and it
 * runs in a SwingWorker that posts results back to the upper axes. The sample-period spinner, the
 * block-size spinner and the type combo box share the blockSize, samplePeriod and type fields, and
 * every real change to them starts a new calculation. The File menu can export the time-domain
 * samples plus the spectrum to an Excel workbook through Apache POI.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This class is used to analyse and display Signals in the frequency domain.
 *
 */
class SpectralGUI extends JFrame {

    static final String APP_NAME = "Frequency Spectrum";
    /**
     * Sample period bounds in milliseconds: one millisecond up to one day (24 * 60 * 60 * 1000 =
     * 86,400,000 ms); both the spinner model and the period search in setSignal stay inside them.
     */
    private static final int[] SAMPLE_PERIOD_LIMS = {1, 24 * 60 * 60 * 1000};
    /**
     * Block size bounds in samples, 4 to 65,536 (1 << 16); the block-size spinner only steps to
     * and accepts powers of two inside this range.
     */
    private static final int[] BLOCK_SIZE_LIMS = {4, 1 << 16};
    static final AbstractStandardAction NEW_ACTION = null;
    private static final Logger LOGGER = Logger.getLogger(SpectralGUI.class.getName());

    //fields
    private int blockSize; // [samples]
    /**
     * After construction this field and blockSize change only through setSampleRate and
     * setBlockSize, each of which starts a recalculation; calcSpectrum and the export read them.
     */
    private int samplePeriod; // [ms]
    /**
     * Holds the signal after setSignal has discarded its NaN and infinite values; while it is
     * null, calcSpectrum returns at once and export only logs a message.
     */
    private Signal signal;
    private final JSpinner SAMPLE_PERIOD_SPINNER;
    private final JSpinner BLOCK_SIZE_SPINNER;

    public final StatusPanel STATUS_PANEL;
    private final AbstractStandardAction XLS_ACTION; // export signal to XLS
    private final AbstractAction flipXyAction; // flip x- and y-axes

    // gui components
    private final AxesXY XY_AXES;
    private final AxesSignal SIGNAL_AXES;

    //spectrum analysis types
    private enum Type {

        averaged_discrete_Fourier_transform, spectrogram;

        @Override
        public String toString() {
            // Makes the combo box show readable labels, e.g. averaged_discrete_Fourier_transform
            // becomes "averaged discrete Fourier transform".
            return name().replaceAll("_", " ");
        }
    }
    /**
     * Selected analysis, read by calcSpectrum and changed only by the tool-bar combo box.
     */
    private Type type;

    SpectralGUI() {
        super(APP_NAME);
        LOGGER.fine("EDT: " + SwingUtilities.isEventDispatchThread());

        signal = null;
        blockSize = 1_024;
        samplePeriod = 1_000;
        type = Type.averaged_discrete_Fourier_transform;

        // spinners
        SpinnerNumberModel samplePeriodModel = new SpinnerNumberModel(
                        samplePeriod, SAMPLE_PERIOD_LIMS[0], SAMPLE_PERIOD_LIMS[1], 1);
        SAMPLE_PERIOD_SPINNER = new JSpinner(samplePeriodModel);
        // This model does not use its own stored number: getValue reports the blockSize field, and
        // the arrow steps double or halve it, so the spinner only moves through powers of two.
        BLOCK_SIZE_SPINNER = new JSpinner(new SpinnerNumberModel() {

            @Override
            public Integer getNextValue() {
                // E.g. 1024 steps up to 2048; at 65,536 the cap keeps returning 65,536.
                return Math.min(BLOCK_SIZE_LIMS[1], blockSize << 1);
            }

            @Override
            public Integer getPreviousValue() {
                return Math.max(BLOCK_SIZE_LIMS[0], blockSize >> 1);
            }

            @Override
            public Integer getValue() {
                return blockSize;
            }

            boolean isValid(int value) {
                // A bit count of one means a power of two, so 512 passes while 500 fails, as does
                // anything outside 4..65,536.
                return Integer.bitCount(value) == 1 && BLOCK_SIZE_LIMS[0] <= value && value <= BLOCK_SIZE_LIMS[1];
            }

            @Override
            public void setValue(Object value) {
                // For an invalid typed number the change event fires without touching blockSize,
                // so the editor re-reads getValue and shows the old size again; a valid new size
                // is stored and recalculated through setBlockSize before the event; a valid
                // unchanged size fires nothing.
                int number = (Integer) value;

                //calculate only for valid values
                if(!isValid(number) || setBlockSize(number))
                    fireStateChanged();
            }
        });
        // Every committed period change passes through setSampleRate, which recalculates only when
        // the value differs; setSignal depends on this listener to update samplePeriod when it
        // sets the spinner.
        SAMPLE_PERIOD_SPINNER.addChangeListener((ChangeEvent event) -> {
            setSampleRate(samplePeriodModel.getNumber().intValue());
        });
        SAMPLE_PERIOD_SPINNER.setEditor(new JSpinner.NumberEditor(SAMPLE_PERIOD_SPINNER, "0"));
        BLOCK_SIZE_SPINNER.setEditor(new JSpinner.NumberEditor(BLOCK_SIZE_SPINNER, "0"));

        Dimension spinnerSize = new Dimension(100, 1);
        SAMPLE_PERIOD_SPINNER.setPreferredSize(spinnerSize);
        BLOCK_SIZE_SPINNER.setPreferredSize(spinnerSize);

        STATUS_PANEL = new StatusPanel();

        LOGGER.fine("Drop a signal on this window...");

        //XLS action
        XLS_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.XLS) {

            @Override
            public void actionPerformed(ActionEvent event) {
                exportXLS();
            }
        };
        XLS_ACTION.putValue("Name", "Export...");
        // Export stays disabled until setSignal receives a non-null signal.
        XLS_ACTION.setEnabled(false);

        // frequency spectrum panel
        XY_AXES = new AxesXY(Skin.getScreenSize(0.6));
        XY_AXES.setShowLines(true);
        XY_AXES.setShowMarkers(false);

        // signal representation plot panel
        SIGNAL_AXES = new AxesSignal(new Dimension(200, 200));
        // Removing the listeners AxesSignal installs on itself leaves the lower plot as a
        // display-only preview of the raw signal.
        for(MouseListener l: SIGNAL_AXES.getMouseListeners()) {
            SIGNAL_AXES.removeMouseListener(l);
        }
        for(MouseMotionListener l: SIGNAL_AXES.getMouseMotionListeners()) {
            SIGNAL_AXES.removeMouseMotionListener(l);
        }

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, XY_AXES, SIGNAL_AXES);
        splitPane.setOneTouchExpandable(true);
        // A resize weight of 1 hands all extra height to the spectrum axes in the upper half.
        splitPane.setResizeWeight(1.);

        // Actions
        flipXyAction = new AbstractAction("Flip XY") {

            @Override
            public void actionPerformed(ActionEvent event) {
                XY_AXES.flipXY();
            }
        };

        // drag and drop support
        TransferHandler transferHandler = new TransferHandler() {

            @Override
            public boolean canImport(TransferSupport support) {
                final boolean isSupported = support.isDataFlavorSupported(Signal.DATA_FLAVOUR);

                // Drops are accepted only for the signal data flavour and only when the source
                // offers COPY; forcing the drop action to COPY leaves the dragged signals with
                // their source.
                if(isSupported && (support.getSourceDropActions() & TransferHandler.COPY) == TransferHandler.COPY) {
                    support.setDropAction(TransferHandler.COPY);
                    return true;
                }
                return false;
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {

                if(!canImport(support))
                    return false;

                final Transferable transferable = support.getTransferable();
                final List<Signal> list;

                try {
                    // The signal flavour delivers a list, hence the unchecked cast; a flavour
                    // mismatch fails quietly while an I/O failure is logged.
                    list = (List<Signal>) transferable.getTransferData(Signal.DATA_FLAVOUR);
                } catch(UnsupportedFlavorException exception) {
                    return false;
                } catch(IOException exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    return false;
                }

                // An empty list is rejected; of several dropped signals only the first is analysed
                // and the others are ignored.
                if(list.size() < 1)
                    return false;

                setSignal(list.get(0)); // set first signal

                return true;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }
        };

        // final assembly
        super.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {
                // With DO_NOTHING_ON_CLOSE set below, this listener is the only path by which the
                // close button shuts the window.
                exit();
            }
        });
        super.setContentPane(Skin.makePanel(splitPane));
        super.add(makeToolBar(), BorderLayout.PAGE_START);
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        super.setJMenuBar(makeMenuBar());
        super.setTransferHandler(transferHandler);
        super.pack();
        super.setLocationByPlatform(true);
    }

    SpectralGUI(Signal signal) {
        // Builds the frame first so that the spinners, axes and export action exist before
        // setSignal uses them.
        this(); // call default constructor 
        setSignal(signal); // set signal in gui and calculate spectrum
    }

    /**
     * Clears the status panel and both plot layers at once, then computes on a worker thread; the
     * wait cursor is removed in done.
     */
    private void calcSpectrum() {
        LOGGER.fine("sample period: " + samplePeriod + ", block size: " + blockSize);

        if(signal == null)
            return;

        super.setCursor(Skin.WAIT_CURSOR);
        STATUS_PANEL.clear();
        XY_AXES.setData((BufferedImage) null); // clear stale spectrogram image
        XY_AXES.clear();

        final DSP.Window window = DSP.Window.Gauss;
        // Copying the fields into finals gives the background computation a fixed snapshot, even
        // if a spinner or the combo box changes while it runs.
        final Type calcType = type;
        final Signal calcSignal = signal;
        final int period = samplePeriod;
        final int size = blockSize;
        // done runs on the event thread after doInBackground finishes, whether or not it threw, so
        // the cursor is always restored.
        new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {

                switch(calcType) {
                    case averaged_discrete_Fourier_transform:
                        double[][] spectrum = DSP.getSpectrum(calcSignal, period,
                                size, window, STATUS_PANEL.getProgressBar());

                        // An infinite first density value only logs a hint; the curve is still
                        // plotted.
                        if(Double.isInfinite(spectrum[1][0])) {
                            LOGGER.info("Decrease sample period or block size");
                        }

                        final AxesXY.Data data = new AxesXY.Data(
                                new long[spectrum[0].length],
                                spectrum,
                                new Signal.Unit[]{Signal.Unit.Hz, Signal.Unit.none},
                                new String[]{"frequency [Hz]", "power spectral density [dB]"});

                        // Replaces rather than adds, so overlapping recalculations leave one curve.
                        SwingUtilities.invokeLater(() -> XY_AXES.setData(List.of(data)));
                        break;

                    case spectrogram:
                        // The signal is resampled at the chosen period first, so each image column
                        // covers block-size samples at that spacing.
                        Signal resampled = DSP.resample(calcSignal, period);
                        double[][] spectra = DSP.getSpectra(resampled.VALUES, period, size, window);

                        // An empty result leaves the axes cleared from above and only logs a hint.
                        if(spectra.length == 0) {
                            LOGGER.info("Decrease sample period or block size");
                            break;
                        }

                        int[][] colourMap = DSP.getColourMap();
                        BufferedImage image = DSP.getSpectrogram(spectra, colourMap);

                        // Y limit is the frequency of the top bin: period 1000 ms and block size
                        // 1024 give f = 1 Hz and 1024 / 2 + 1 = 513 bins, so the top is 1 / 1024 *
                        // 513 ≈ 0.501 Hz; the x range runs from 1 to the resampled value count.
                        final double specLength = (size / 2 + 1);
                        final double f = 1_000. / period;
                        SwingUtilities.invokeLater(() -> {
                            XY_AXES.setData(image, "time [samples]", "frequency [Hz]");
                            XY_AXES.setAxesLimits(
                                    new double[]{1., resampled.NUMBER_OF_VALUES},
                                    new double[]{0., f / size * specLength});
                        });
                        break;
                }

                return null;
            }

            @Override
            protected void done() {
                SpectralGUI.super.setCursor(null); //turn off the wait cursor
            }
        }.execute();
    }

    private void exit() {

        // Hiding and disposing first makes this frame non-displayable, so the loop below only
        // finds other open frames.
        super.setVisible(false);

        super.dispose();

        // The JVM is ended only when no frame of the application is still displayable; otherwise
        // the other windows keep running.
        for(Frame frame: getFrames()) {
            if(frame.isDisplayable()) {
                return;
            }
        }
        System.exit(0);
    }

    private void exportXLS() {

        // Guard for a menu call without a signal, though the action is disabled in that case.
        if(signal == null) {
            LOGGER.info("No data to export.");
            return;
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle(APP_NAME + " XLS Export");
        fileChooser.setFileFilter(FileIO.Type.XLS_XLSX.FILE_FILTER);

        switch(fileChooser.showSaveDialog(SpectralGUI.this)) {

            case JFileChooser.APPROVE_OPTION:
                File file = fileChooser.getSelectedFile();

                /*
                 * if the specified file is not accepted by the filter,
                 * append the filter's first extension to the selected file
                 */
                if(!FileIO.Type.XLS_XLSX.FILE_FILTER.accept(file))
                    file = new File(
                                    file.getParentFile(),
                                    file.getName() + '.' + FileIO.Type.XLS_XLSX.FILE_FILTER.getExtensions()[0]);

                // Any existing file at the chosen path is deleted before the workbook is written.
                if(file.exists())
                    file.delete();

                // The export runs on the calling thread, so the window blocks until the file is
                // written; a failure is only logged and leaves the status panel indeterminate.
                setCursor(Skin.WAIT_CURSOR);
                LOGGER.info("Exporting " + file);
                STATUS_PANEL.setIndeterminate(true);
                try {
                    exportXLS(file, STATUS_PANEL.getProgressBar());
                    STATUS_PANEL.clear();
                } catch(Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                }
                setCursor(null);
        }
    }

    /**
     * Writes the signal's time and value columns to a "time domain" sheet and, when the first
     * density value is finite, the spectrum to a "frequency domain" sheet, then saves the
     * workbook; returns any truncation notices.
     */
    private Set<String> exportXLS(final File file, final JProgressBar... progressBars) throws Exception {

        final Set<String> out = new LinkedHashSet<>();
        int maxValueCount = 0;
        int signalCount = 1;
        final String filename = file.getName();
        final Workbook workbook;
        final int xlsRowLim;

        // The extension chooses the format: ".xls" gives the older binary workbook with its
        // smaller row and column limits, ".xlsx" the XML workbook; any other name is rejected
        // before a file is touched.
        if(filename.endsWith(".xls")) {
            workbook = new HSSFWorkbook();
            xlsRowLim = 0xffff; // 65535
            int xlsColLim = 256;
            if(signalCount > (xlsColLim / 2)) { // divide by 2 (one for time and one for signal)
                signalCount = xlsColLim / 2;
                out.add("XLS data truncated to first " + signalCount + " signals, this is due to a limitation of Excel");
            }
        } else if(filename.endsWith(".xlsx")) {
            workbook = new XSSFWorkbook();
            xlsRowLim = 1_048_576;
            int xlsColLim = 16_384;
            if(signalCount > (xlsColLim / 2)) { // divide by 2 (one for time and one for signal)
                signalCount = xlsColLim / 2;
                out.add("XLS data truncated to first " + signalCount + " signals, this is due to a limitation of Excel");
            }
        } else
            throw new IllegalArgumentException("Unsupported file extension: " + file);

        for(final JProgressBar progressBar: progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }

        //create sheet with first data
        final long[][] time = new long[signalCount][];
        final double[][] values = new double[signalCount][];
        final Calendar cal = Skin.getCalendarUTC();
        // Timestamps use a UTC calendar and are shown through the date-time cell style.
        Sheet sheet = workbook.createSheet("time domain");
        final CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));

        //create header
        final Row row0 = sheet.createRow(0);
        final Row row1 = sheet.createRow(1);
        final Row row2 = sheet.createRow(2);
        Cell cell;
        int column;

        //create signal data
        int i = 0;
        for(final JProgressBar progressBar: progressBars)
            progressBar.setValue(i);

        //header for this signal
        column = 2 * i;
        // Each signal takes a column pair, time in column 2i and values in 2i+1; rows 0 to 2 hold
        // tag or name, quantity and unit, so sample data starts at row 3.
        cell = row0.createCell(column); // tag
        cell.setCellValue(signal.getTag());
        cell = row2.createCell(column); // unit
        cell.setCellValue("time");

        //header for this signal (cont.)
        column = 2 * i + 1;
        cell = row0.createCell(column); // name
        cell.setCellValue(signal.getName());
        cell = row1.createCell(column); // quantity
        cell.setCellValue(signal.getQuantityString());
        cell = row2.createCell(column); // unit
        cell.setCellValue(signal.getUnit().LABEL);

        //store signal
        time[i] = signal.getTime();
        values[i++] = signal.getValues();
        maxValueCount = Integer.max(signal.NUMBER_OF_VALUES, maxValueCount);

        // E.g. an .xls export of 70,000 values keeps only the first 65,535 - 3 = 65,532, one row
        // per value below the header.
        if((maxValueCount + 3) > xlsRowLim) { // 3 header rows
            maxValueCount = xlsRowLim - 3;
            out.add("XLS data truncated to first " + maxValueCount + " values, this is due to a limitation of Excel");
        }

        for(final JProgressBar progressBar: progressBars)
            progressBar.setMaximum(maxValueCount);

        //store data
        for(int j = 0; j < maxValueCount; j++) {

            for(final JProgressBar progressBar: progressBars)
                progressBar.setValue(j);
            Row row = sheet.createRow(j + 3);
            for(int k = 0; k < signalCount; k++) {

                // Guards each signal with fewer values than the longest one, whose cells in later
                // rows are simply left empty.
                if(j < time[k].length) {

                    //date
                    cal.setTimeInMillis(time[k][j]);
                    column = 2 * k;
                    cell = row.createCell(column);
                    cell.setCellValue(cal);
                    cell.setCellStyle(style);

                    //value
                    column = 2 * k + 1;
                    cell = row.createCell(column);
                    cell.setCellValue(values[k][j]);
                }
            }
        }

        final DSP.Window window = DSP.Window.Gauss;
        // The spectrum is recomputed here with the current period, block size and Gauss window, on
        // the calling thread, rather than read back from the plot.
        final double[][] spectrum = DSP.getSpectrum(signal, samplePeriod, blockSize, window, STATUS_PANEL.getProgressBar());

        // Two header rows (name, then unit) precede the data, so bin j is written to row j + 2.
        if(Double.isFinite(spectrum[1][0])) { // export only a valid spectrum
                // frequency domain
            sheet = workbook.createSheet("frequency domain");

            // header
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("frequency");
            row.createCell(1).setCellValue("power spectral density [dB]");

            row = sheet.createRow(1);
            row.createCell(0).setCellValue("[Hz]");
            row.createCell(1).setCellValue("[dB]");

            for(int j = 0; j < spectrum[0].length; j++) {

                row = sheet.createRow(j + 2);

                row.createCell(0).setCellValue(spectrum[0][j]);
                row.createCell(1).setCellValue(spectrum[1][j]);
            }
        }

        for(final JProgressBar progressBar: progressBars) {
            progressBar.setIndeterminate(true);
            progressBar.setString("Storing: " + filename);
        }
        // Try-with-resources closes the stream even if writing fails, and the exception then
        // reaches the caller.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            workbook.write(stream);
        }
        for(final JProgressBar progressBar: progressBars) {
            progressBar.setIndeterminate(false);
            progressBar.setString("Storing: " + filename + " done");
            progressBar.setValue(progressBar.getMaximum());
        }

        return out;
    }

    public static AbstractStandardAction getNewAction() {
        // The action opens a fresh, empty window on the event thread each time, bound to F7 with
        // no modifier.
        final AbstractStandardAction out = new AbstractStandardAction(AbstractStandardAction.Type.SPECTRAL) {

            @Override
            public void actionPerformed(ActionEvent event) {
                SwingUtilities.invokeLater(() -> new SpectralGUI().setVisible(true));
            }
        };
        out.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        out.putValue(AbstractAction.NAME, APP_NAME);
        out.putValue(AbstractAction.SHORT_DESCRIPTION, "Opens new " + APP_NAME + " window");
        return out;
    }

    private JMenuBar makeMenuBar() {
        final JMenuBar out = new JMenuBar();

        // File menu
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        out.add(menu);
            // XLS export
        menu.add(XLS_ACTION);

        menu.addSeparator();
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {

            @Override
            public void actionPerformed(ActionEvent event) {
                exit();
            }
        });

        // View menu
        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        out.add(menu);
        menu.add(flipXyAction);

        // Help menu
        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        out.add(menu);
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.HELP) {

            @Override
            public void actionPerformed(ActionEvent event) {
                SignalMeta.showHelp("Frequency Spectra");
            }
        });
        menu.add(SignalMeta.getAboutAction());

        return out;
    }

    private JToolBar makeToolBar() {
        final JToolBar out = new JToolBar(APP_NAME + " Tool Bar");
        out.setBackground(Skin.transparent);
        out.setBorderPainted(false);
        out.setFloatable(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);
        out.addSeparator();

        final JComboBox<Type> typeCombo = new JComboBox<>(Type.values());

        // Selecting an analysis type stores it and recalculates at once, even when the same item
        // is selected again.
        typeCombo.addActionListener((ActionEvent event) -> {
            type = typeCombo.getItemAt(typeCombo.getSelectedIndex());
            calcSpectrum();
        });

        out.add(typeCombo);
        out.add(new JLabel(" sample period [ms] "));
        out.add(SAMPLE_PERIOD_SPINNER);
        out.add(new JLabel(" block size "));
        out.add(BLOCK_SIZE_SPINNER);
        out.addSeparator();

        //status panel
        out.add(STATUS_PANEL);

        TrendGUI.addLogo(out);

        return out;
    }

    /**
     * Returns whether the size changed, so callers such as the spinner model fire events only for
     * real changes; an equal value skips the costly recalculation.
     */
    boolean setBlockSize(int samples) {
        if(blockSize == samples)
            return false;

        blockSize = samples;
        calcSpectrum();
        return true;
    }

    /**
     * The argument is stored as the sample period in milliseconds; as with setBlockSize, an equal
     * value returns false and nothing is recalculated.
     */
    boolean setSampleRate(int rate) {
        if(samplePeriod == rate)
            return false;

        samplePeriod = rate;
        calcSpectrum();
        return true;
    }

    final void setSignal(Signal signal) {

        // The preview plot receives the signal unfiltered, while the analysed copy below has NaN
        // and infinite values discarded.
        XLS_ACTION.setEnabled(signal != null);
        final Set<Signal> signals = new HashSet<>();
        signals.add(signal);
        SIGNAL_AXES.setData(signals);
        SIGNAL_AXES.repaint();
        this.signal = DSP.discard(signal, Double.NaN, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        super.setTitle(signal.getName() + " (" + signal.getTag() + ") - " + APP_NAME);

        final long[] timeLims = signal.TIME_LIMITS;
        int newBlockSize = Integer.max(1024, blockSize);
        int newSamplePeriod = Integer.max(1000, samplePeriod);
        // The period and block size are chosen so that at least one block fits into the signal's
        // time span deltat.
        final long deltat = timeLims[1] - timeLims[0];

        // Starting from at least 1000 ms, the period is divided by 10 until deltat / period
        // reaches the current block size or 1 ms is hit: a 100,000 ms span with block size 1024
        // tries 1000 (100 samples), 100 (1000), then 10 (10,000) and stops.
        while((deltat / newSamplePeriod) < blockSize && newSamplePeriod > SAMPLE_PERIOD_LIMS[0])
            newSamplePeriod = Integer.max(SAMPLE_PERIOD_LIMS[0], newSamplePeriod / 10);
        // Setting the spinner runs its change listener, which updates samplePeriod and
        // recalculates, so the block-size loop below reads the new period.
        SAMPLE_PERIOD_SPINNER.setValue(newSamplePeriod);

        // Starting from at least 1024, the block size halves until it fits into deltat /
        // samplePeriod or reaches 4; in the example above 10,000 samples fit, so 1024 remains.
        while((deltat / samplePeriod) < newBlockSize && newBlockSize > BLOCK_SIZE_LIMS[0])
            newBlockSize >>= 1;
        BLOCK_SIZE_SPINNER.setValue(newBlockSize);

        // Recalculates explicitly because neither spinner fires when its value is unchanged, so a
        // new signal is always analysed.
        calcSpectrum();
    }
}

/*
 * Scans a chosen directory for signal files whose names carry a group prefix and a start and end
 * timestamp, groups those files by prefix, and lets the user pick groups, signal tags and a time
 * window. The chosen signals are either stored as one file or opened in TrendGUI. setDirectory
 * fills groupsMap and the groups list and sets timeLimits to the union of the file ranges.
 * Selecting groups lists tag labels read from one file per group. getSignals then takes the files
 * that overlap timeLimits, keeps the selected tags and merges the result. The last chosen
 * directory is kept in an XML configuration document shared by every instance.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.Main;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * GUI for selecting and storing signals.
 */
public class SelectionGUI extends JFrame {

    private static final Logger LOGGER = Logger.getLogger(SelectionGUI.class.getName());
    private static boolean showToolTips = false;
    public static final String APP_NAME = "Signal Selection";
    private static final String ELEMENT_NAME = "signal-selection";
    /**
     * Both formats the timestamps in stored file names and parses them back in setDirectory and
     * getFiles, so its pattern must match the date part of the file-name regex in setDirectory.
     */
    private static final DateFormat DATE_FORMAT = Skin.getDateFormatUTC();
    /**
     * Mutable through setSignalFileExtension; it is read when listing a directory, when building
     * the file-name regex and when naming a stored file, so a change applies from the next such
     * call.
     */
    private static String fileExt = ".asz";
    /**
     * Joins a tag and a name in the labels shown in signalsList; getSignals() splits labels on the
     * same string to get the tag back.
     */
    private static String idNameSplit = " \u2014 ";
    /**
     * Loaded once for the class; its root element carries the "directory" attribute that is read
     * in the constructor and rewritten by setDirectory.
     */
    private static final Document CONF_DOC;
    private static final File CONF_FILE;
    private static AbstractStandardAction newAction;
    private static List<Image> iconImages;
    /**
     * Minimum spacing in milliseconds that the spinner listeners keep between the start and end of
     * timeLimits.
     */
    private final long GAP = 1000L; // ms
    /**
     * Holds {start, end} in epoch milliseconds once set, and is empty before that; storeAction
     * does nothing while it has fewer than two entries.
     */
    private long[] timeLimits;
    private File loadDir = null;
    private File storeDir = null;
    private final AbstractStandardAction openAction;
    private final AbstractStandardAction storeAction;
    private final AbstractStandardAction trendAction;
    private final JFileChooser fileChooser;
    private final SpinnerDateModel startSpinnerModel;
    private final SpinnerDateModel endSpinnerModel;
    private final JSpinner startTimeSpinner;
    private final JSpinner endTimeSpinner;
    private final JList<String> groupsList;
    private final JList<String> signalsList;
    /**
     * Maps each group prefix to its files; setDirectory clears and refills it on each call.
     */
    private final Map<String,HashSet<File>> groupsMap;
    private final StatusPanel STATUS_PANEL;
    
    static {
        // If the file cannot be read, a new empty document is used. If even that fails, the
        // exception aborts class initialisation, so no window can be created.
        CONF_FILE = new File(FileIO.HOME_DIR, SelectionGUI.class.getName() + ".xml");
        Document confDoc;
        try {
            confDoc = CONF_FILE.exists() ? FileIO.loadXML(CONF_FILE) : FileIO.newXMLDocument();
        } catch (IOException | ParserConfigurationException | SAXException exception) {
            LOGGER.log(Level.WARNING, "Failure loading configuration", exception);
            try {
                confDoc = FileIO.newXMLDocument();
            } catch (Exception fallbackException) {
                throw new IllegalStateException(fallbackException);
            }
        }
        CONF_DOC = confDoc;
        
        // A new document has no root, so one is added here; later code reads and sets attributes
        // on getDocumentElement() without checking for null.
        if (CONF_DOC.getDocumentElement() == null) {
            CONF_DOC.appendChild(CONF_DOC.createElementNS("http://www.vendor.example/ns/2009/SignalLib", ELEMENT_NAME));
        }
        
        fileExt = ".asz";
        iconImages = Skin.iconImages();
    }
    
    public SelectionGUI() {
        super(APP_NAME);
        LOGGER.fine("EDT: " + SwingUtilities.isEventDispatchThread());
        
        STATUS_PANEL = new StatusPanel();
        
        groupsMap = new HashMap<>();
        timeLimits = new long[0];
        fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select Directory");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        Element selGui = CONF_DOC.getDocumentElement();
        // Falls back to the home directory when no directory has been saved; loadDir is both the
        // chooser's initial selection and the folder where stored files are written.
        loadDir = selGui.hasAttributeNS(null, "directory") ? new File(selGui.getAttributeNS(null, "directory")) : FileIO.HOME_DIR;
        
        openAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // setEnabled here resolves to the action's own method, so the Open button stays
                // disabled while the chooser is up.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() {
                        setEnabled(false);
                        SelectionGUI.this.setCursor(Skin.WAIT_CURSOR);
                        
                        fileChooser.setSelectedFile(loadDir);
                        switch (fileChooser.showOpenDialog(SelectionGUI.this)) {
                            case JFileChooser.APPROVE_OPTION:
                                setDirectory(fileChooser.getSelectedFile());
                                break;
                        }
                        
                        setEnabled(true);
                        SelectionGUI.this.setCursor(null);
                        
                        return null;
                    }
                }.execute();
            }
        };
        openAction.putValue(Action.SHORT_DESCRIPTION, "Opens a dialog to select a directory containing signals");
        
        storeAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE) {
            @Override
            public void actionPerformed(ActionEvent event) {
                new SwingWorker<Void,Void>() {
                    @Override
                    protected Void doInBackground() {
                        setEnabled(false);
                        SelectionGUI.this.setCursor(Skin.WAIT_CURSOR);

                        // Only the lead selected group names the file, even when several groups
                        // contribute signals.
                        String group0 = groupsList.getSelectedValue();
                        // This happens when no directory with groups has been loaded yet; the
                        // action and the cursor are restored before returning.
                        if (timeLimits.length < 2) {
                            setEnabled(true);
                            SelectionGUI.this.setCursor(null);
                            return null;
                        }
                        String t0 = DATE_FORMAT.format(new Date(timeLimits[0]));
                        String t1 = DATE_FORMAT.format(new Date(timeLimits[1]));
                        // Builds the same prefix.start--end pattern that setDirectory parses, so
                        // the stored file appears under that group on the next scan. For example,
                        // group "blower" gives
                        // "blower.2011-02-21T092818Z--2011-02-25T092818Z.asz", assuming
                        // DATE_FORMAT writes the form shown in getFiles.
                        File file = new File(loadDir, String.format("%s.%s--%s%s",group0,t0,t1,fileExt));
                        LOGGER.info("Storing " + file.getName());

                        List<Signal> signals = getSignals();
                        try {
                            // Progress is reported through the status panel's bar; a failure is
                            // only logged, and the controls are re-enabled either way.
                            Signal.store(file, signals, STATUS_PANEL.getProgressBar());
                            STATUS_PANEL.clear();
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                        }
                        
                        setEnabled(true);
                        SelectionGUI.this.setCursor(null);
                        
                        return null;
                    }
                }.execute();
            }
        };
        storeAction.putValue(Action.SHORT_DESCRIPTION, "Stores selected signals");
        
        trendAction = new AbstractStandardAction(AbstractStandardAction.Type.X_Y) {
            @Override
            public void actionPerformed(ActionEvent event) {
                STATUS_PANEL.setIndeterminate(true);
                
                // Collects the signals on the calling thread before scheduling the window, so
                // TrendGUI receives a finished list.
                final List<Signal> signals = getSignals();
                
                SwingUtilities.invokeLater(() -> new TrendGUI(signals).setVisible(true));

                STATUS_PANEL.setIndeterminate(false);
            }
        };
        trendAction.putValue(Action.SHORT_DESCRIPTION, "Opens selected signals in " + TrendGUI.APP_NAME);
        
        startSpinnerModel = new SpinnerDateModel();
        startTimeSpinner = new JSpinner(startSpinnerModel) {
            @Override
            public String getToolTipText() {
                return showToolTips ? "Select start time" : null;
            }
        };
        endSpinnerModel = new SpinnerDateModel();
        endTimeSpinner = new JSpinner(endSpinnerModel) {
            @Override
            public String getToolTipText() {
                return showToolTips ? "Select end time" : null;
            }
        };
        
        groupsList = new JList<>();
        groupsList.setBackground(Skin.transparent);
        groupsList.setOpaque(false);
        groupsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                // setEnabled in this worker resolves to the frame's own method, because neither
                // the listener nor SwingWorker declares one.
                new SwingWorker<Set<String>, Void>() {
                    @Override
                    protected Set<String> doInBackground() {
                        setEnabled(false);
                        SelectionGUI.this.setCursor(Skin.WAIT_CURSOR);
                        
                        Set<String> out = new TreeSet<>();
                        List<String> selected = groupsList.getSelectedValuesList();
                        // Clears the old tags first, so that an empty result leaves the list empty
                        // and not stale.
                        signalsList.setListData(new String[0]);
                        int i = 0;
                        float part = 2.0f/selected.size();
                        for (String group : selected) {
                            STATUS_PANEL.setProgress(part*i++);
                            HashSet<File> files = groupsMap.get(group);
                            if (files.isEmpty()) {
                                continue;
                            }
                            
                            try {
                                // load signals from first available file in this group
                                for (Signal signal : Signal.load(files.iterator().next())) {
                                    // Shows "tag — name", or the bare tag when the name is empty.
                                    // The TreeSet sorts the labels and folds duplicates across
                                    // groups into one.
                                    String label = signal.getTag() + (signal.getName().isEmpty() ? "" : idNameSplit + signal.getName());
                                    out.add(label);
                                }
                            } catch (IOException exception) {
                                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            }
                        }
                        STATUS_PANEL.clear();
                        
                        setEnabled(true);
                        SelectionGUI.this.setCursor(null);
                        
                        return out;
                    }
                    
                    @Override
                    public void done() {
                        Set<String> signalTags;
                        try {
                            signalTags = get();
                        } catch (InterruptedException | ExecutionException exception) {
                            LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            return;
                        }
                        
                        if (signalTags.isEmpty()) {
                            return;
                        }
                        
                        synchronized(signalsList) {
                            signalsList.setListData(signalTags.toArray(new String[0]));
                            // Selects every listed label, so Store and Trend use all tags unless
                            // the user narrows the selection.
                            signalsList.setSelectionInterval(0, signalTags.size()-1);
                        }
                    }
                }.execute();
            }
        });
        
        final JScrollPane groupsScrollPane = new JScrollPane(groupsList);
        groupsScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        groupsScrollPane.getViewport().setOpaque(false);
        groupsScrollPane.setViewportBorder(null);
        
        signalsList = new JList<>();
        signalsList.setBackground(Skin.transparent);
        signalsList.setOpaque(false);
        
        final JScrollPane signalsScrollPane = new JScrollPane(signalsList);
        signalsScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        signalsScrollPane.getViewport().setOpaque(false);
        signalsScrollPane.setViewportBorder(null);
        
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, groupsScrollPane, signalsScrollPane);
        splitPane.setBackground(Skin.transparent);
        splitPane.setBorder(null);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        splitPane.setOpaque(false);
        
        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // Closing goes through exit() because the default close operation below is
                // DO_NOTHING_ON_CLOSE.
                SelectionGUI.this.exit();
            }
        });
        super.setContentPane(Skin.makePanel(splitPane));
        Skin.addEscapeDispose(this);
        super.setIconImages(iconImages);
        super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        super.add(makeToolBar(), BorderLayout.PAGE_START);
        super.setPreferredSize(Skin.getScreenSize(0.75));
        super.pack();
        super.setLocationByPlatform(true);
    }
    
    /**
     * Disposes this frame and ends the JVM only when no other frame is still displayable, so an
     * open TrendGUI keeps the application running.
     */
    private void exit() {
        setVisible(false);
        dispose();
        for (Frame frame : Frame.getFrames()) if (frame.isDisplayable()) return;
        System.exit(0);
    }
    
    public static void explodeSignalFiles(final Path dir, String... extension) throws IOException {
        // A null or empty argument falls back to ".asz".
        if (extension == null || extension.length == 0) extension = new String[]{ ".asz" };
        
        final List<PathMatcher> pathMatchers = new ArrayList<>(extension.length);
        for (String ext : extension) {
            // The "**" glob crosses directory boundaries, so a file matches by its ending at any
            // depth below dir.
            pathMatchers.add(FileSystems.getDefault().getPathMatcher("glob:**"+ext));
        }
        

        // Errors within a file are printed and the walk continues with the next file.
        Files.walkFileTree(dir, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                boolean isSignalFile = false;
                for (PathMatcher pathMatcher : pathMatchers) isSignalFile |= pathMatcher.matches(file);
                if (!isSignalFile) return FileVisitResult.CONTINUE;
                
                try {
                    System.out.print("Exploding " + file.getFileName());
                    
                    // cal[0] holds the start of the current piece and cal[1] its end; both use the
                    // UTC calendars that Skin provides.
                    final Calendar[] cal = { Skin.getCalendarUTC(), Skin.getCalendarUTC() };
                    for (Signal signal : Signal.load(file.toFile())) {
                        if (signal == null) {
                            System.out.println("  signal == null");
                            continue;
                        }
                        
                        final long[] timeRange = signal.getTimeLimits();
                        
                        cal[0].setTimeInMillis(timeRange[0]);
                        
                        // After clear(), setting only YEAR and MONTH leaves day 1 at 00:00:00.000,
                        // so cal[1] always lands on a month boundary.
                        cal[1].clear();
                        // split the signal into calendar-month pieces
                        do {
                            cal[1].set(Calendar.YEAR, cal[0].get(Calendar.YEAR));
                            cal[1].set(Calendar.MONTH, cal[0].get(Calendar.MONTH));
                            cal[1].add(Calendar.MONTH, 1);
                            
                            // Example trace for a signal from 2011-02-21 09:28:18 to 2011-04-10:
                            // the first piece is [Feb 21 09:28:18, Mar 1), then [Mar 1, Apr 1),
                            // then [Apr 1, May 1). The loop stops there because May 1 is not
                            // before Apr 10.
                            final long[] subRange = { cal[0].getTimeInMillis(), cal[1].getTimeInMillis() };

                            // cal[0] moves to the next month boundary before the piece is cut, so
                            // the continue below still advances the loop.
                            cal[0].clear();
                            cal[0].set(Calendar.YEAR, cal[1].get(Calendar.YEAR));
                            cal[0].set(Calendar.MONTH, cal[1].get(Calendar.MONTH));
                            
                            Signal subSignal = signal.getSubRange(subRange, DSP.Interpolate.LINEAR, DSP.Extrapolate.NOT);
                            if (subSignal == null) {
                                System.out.println("subSignal == null: "+signal);
                                // Inside a do-while, continue jumps to the while condition, so
                                // only this month's piece is skipped.
                                continue;
                            }
                            
                            Path relPath = FileIO.getRelativePath(subRange[0], 3);
                            // Each piece goes into a subdirectory under dir derived from its start
                            // time, with a file name built from its tag and time limits.
                            Path path = dir.resolve(relPath).resolve(Signal.makeFilename(subSignal.getTag(), subSignal.getTimeLimits()));
                            subSignal.store(path.toFile());
                            
                        } while (cal[1].getTimeInMillis() < timeRange[1]);
                    }
                    System.out.println(" done");
                    
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    /**
     * Get files, selected with group and time range.
     * 
     * @param prefix name of the signal group.
     * @param timeRange start and end timeRange.
     * @return the files of the group whose time range overlaps the given one.
     */
    public Set<File> getFiles(String prefix, long[] timeRange) {
        // A LinkedHashSet keeps the order in which the group's HashSet yields its files.
        final Set<File> out = new LinkedHashSet<>();
        
        // For an unknown or empty group the method returns before timeRange is checked, so a null
        // or wrong-length range only throws when the group has files.
        if (!groupsMap.containsKey(prefix))
            return out;
        HashSet<File> files = groupsMap.get(prefix);
        if (files.isEmpty())
            return out;
        if (timeRange == null)
            throw new IllegalArgumentException("timeRange == null");
        if (timeRange.length != 2)
            throw new IllegalArgumentException("timeRange != 2");
        
        final long[] thisRange = new long[2];
        final Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
        ParsePosition position = new ParsePosition(0);
        for (File file : files) {
            // file name format: blower.2011-02-21T092818Z--2011-02-25T092818Z.asz
            String name = file.getName().replaceFirst(Pattern.quote(prefix), "");
            // The position is reset before each parse, because parse(String, ParsePosition)
            // advances it and signals failure by returning null.
            position.setIndex(name.indexOf(".") + 1);
            Date date = DATE_FORMAT.parse(name, position);
            // A file whose timestamps don't parse is skipped, not reported.
            if (date == null) continue;
            
            calendar.setTime(date);
            thisRange[0] = calendar.getTimeInMillis();
            
            position.setIndex(name.indexOf("--") + 2);
            date = DATE_FORMAT.parse(name, position);
            if (date == null) continue;
            calendar.setTime(date);
            // The overlap test below is inclusive at both ends. For example, a file ending at
            // 2011-02-25 09:28:18 is kept for a requested range starting at exactly that instant.
            thisRange[1] = calendar.getTimeInMillis();
            
            // check for overlap between file range and desired range
            if (thisRange[1] >= timeRange[0] && thisRange[0] <= timeRange[1])
                out.add(file);
        }
        
        return out;
    }
    
    /**
     * Get signal group with signal tags within the time range.
     * 
     * @param prefix group prefix string.
     * @param tags the tags of desired signals.
     * @param timeRange time range.
     * @return a list of signals.
     */
    public List<Signal> getSignals(String prefix, Set<String> tags, long[] timeRange) {
        final List<Signal> out = new ArrayList<>();
        for (File file : getFiles(prefix, timeRange))
            try {
                // Only signals whose tag is in tags are kept; a file that cannot be read is logged
                // and skipped.
                out.addAll(Signal.getSignalsWithTags(Signal.load(file), tags));
            } catch (IOException exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
            }
        return out;
    }

    private List<Signal> getSignals() {
        final List<Signal> out = new ArrayList<>();
        
        final List<String> groups = groupsList.getSelectedValuesList();
        final Set<String> tags = new LinkedHashSet<>();
        for (String value : signalsList.getSelectedValuesList()) {
            // For example, "T101 — Pump" gives the tag "T101"; a label without the separator is
            // used as it is.
            String[] split = value.split(idNameSplit);
            tags.add(split.length > 1 ? split[0] : value);
        }
        for (String group : groups)
            out.addAll(getSignals(group, tags, timeLimits));
        
        // Signals with the same tag from different files and groups are combined by Signal.merge
        // and returned as a new list.
        return new ArrayList<>(Signal.merge(out));
    }
    
    private JToolBar makeToolBar() {
        final JToolBar out = new JToolBar(APP_NAME + " Tool Bar");
        out.setBorderPainted(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);
        out.addSeparator();
        out.add(openAction.makeButton());
        out.add(storeAction.makeButton());
        out.add(trendAction.makeButton());
        
        out.addSeparator();
        final String dateString = "dd MMM yyyy HH:mm:ss";
        final JSpinner.DateEditor startEditor = new JSpinner.DateEditor(startTimeSpinner, dateString);
        // The editors display GMT so that the spinner times line up with the UTC timestamps in
        // file names.
        startEditor.getFormat().setTimeZone(Skin.GMT);
        startTimeSpinner.setEditor(startEditor);
        startTimeSpinner.setMaximumSize(startTimeSpinner.getPreferredSize());
        
        final JSpinner.DateEditor endEditor = new JSpinner.DateEditor(endTimeSpinner, dateString);
        endEditor.getFormat().setTimeZone(Skin.GMT);
        endTimeSpinner.setEditor(endEditor);
        endTimeSpinner.setMaximumSize(endTimeSpinner.getPreferredSize());
        
        // The equality check ignores the event fired when setDirectory calls setValue on a
        // spinner. Without it, the other spinner's older date would overwrite the limits that
        // setDirectory has just set.
        startSpinnerModel.addChangeListener(event -> {
            long[] newLimits = { startSpinnerModel.getDate().getTime(), endSpinnerModel.getDate().getTime() };
            if (timeLimits.length < 2) { setTimeLimits(newLimits); return; }
            if (newLimits[0] == timeLimits[0]) return;
            // Example: with the end at 10:00:00.000 and the start moved to 09:59:59.500, the gap
            // is 500 ms, which is under GAP, so the end becomes 10:00:00.500.
            if (timeLimits[1] - newLimits[0] < GAP) newLimits[1] = newLimits[0] + GAP;
            setTimeLimits(newLimits);
        });
        
        endSpinnerModel.addChangeListener(event -> {        
            long[] newLimits = { startSpinnerModel.getDate().getTime(), endSpinnerModel.getDate().getTime() };
            if (timeLimits.length < 2) { setTimeLimits(newLimits); return; }
            if (newLimits[1] == timeLimits[1]) return;
            // Mirrors the start listener: the start is pulled back to GAP before the end when the
            // end comes within GAP of the current start.
            if (newLimits[1] - timeLimits[0] < GAP) newLimits[0] = newLimits[1] - GAP;
            setTimeLimits(newLimits);
        });
        
        out.add(startTimeSpinner);
        out.add(endTimeSpinner);
        out.addSeparator();
        
        out.add(STATUS_PANEL);
        
        TrendGUI.addLogo(out);
        
        return out;
    }

    public void setDirectory(final File directory) {
        if (directory == null)
            throw new IllegalArgumentException("Input argument is null.");
        if (!directory.isDirectory())
            throw new IllegalArgumentException("Input argument isn't a directory.");
        
        // loadDir and both lists are reset before scanning, so a directory with no groups leaves
        // them empty; timeLimits and the saved directory keep their earlier values in that case.
        loadDir = directory;
        groupsMap.clear();
        groupsList.setListData(new String[0]);
        signalsList.setListData(new String[0]);
        File[] files = loadDir.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String string) {
                        return string.endsWith(fileExt);
                    }
                });
        Set<String> groups = new TreeSet<>();
        float part = 1f/files.length;
        long[] timeLims = { Long.MAX_VALUE, Long.MIN_VALUE };
        final String dateTime = "(\\d{4}-\\d{2}-\\d{2}T\\d{6}Z)"; // 2011-02-25T092818Z
        // Group 1 is the prefix and groups 2 and 3 are the start and end stamps. Because ".+" is
        // greedy, a prefix that itself contains dots is kept whole.
        final Pattern filePattern = Pattern.compile("(.+)\\."+dateTime+"--"+dateTime + fileExt);
        for (int i=0; i<files.length; i++) {
            STATUS_PANEL.setProgress(part*i);
            final File file = files[i];
            final Matcher matcher = filePattern.matcher(file.getName());
            
            if (matcher.find()) {
                // Example: "a.2011-02-21T092818Z--2011-02-25T092818Z.asz" and
                // "a.2011-03-01T000000Z--2011-03-05T000000Z.asz" give one group "a" with two files
                // and limits from Feb 21 09:28:18 to Mar 5 00:00. A name that does not match is
                // skipped without logging.
                try {
                    // name.YYYY-MM-DDTHHMMSSZ--YYYY-MM-DDTHHMMSSZ.asz
                    long tMin = DATE_FORMAT.parse(matcher.group(2)).getTime();
                    long tMax = DATE_FORMAT.parse(matcher.group(3)).getTime();

                    timeLims[0] = Math.min(tMin, timeLims[0]);
                    timeLims[1] = Math.max(tMax, timeLims[1]);

                    final String group = matcher.group(1);
                    groups.add(group);
                    
                    HashSet<File> fileSet;
                    if (groupsMap.containsKey(group))
                        fileSet = groupsMap.get(group);
                    else {
                        fileSet = new HashSet<>();
                        groupsMap.put(group, fileSet);
                    }
                    fileSet.add(file);
                    
                } catch (ParseException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }

        if (groups.isEmpty()) {
            LOGGER.info("Found no groups");
            return;
        }
        
        groupsList.setListData(groups.toArray(new String[0]));
        
        // timeLimits is set before the spinner values so that the change listeners see equal
        // values and return early.
        setTimeLimits(timeLims);
        startTimeSpinner.setValue(new Date(timeLims[0]));
        endTimeSpinner.setValue(new Date(timeLims[1]));

        LOGGER.info(String.format("Found %d group%s in %d file%s (%s)", groups.size(), groups.size()==1 ? "" : "s", files.length, files.length==1 ? "" : "s", Skin.getDuration(Skin.DurationFormat.LONG, timeLimits[1]-timeLimits[0])));
        
        Element selGui = CONF_DOC.getDocumentElement();
        // The directory is saved only when at least one group was found; a failed write is logged
        // and the scan result still stands.
        selGui.setAttributeNS(null, "directory", loadDir.getAbsolutePath());
        try {
            FileIO.storeXML(CONF_FILE, CONF_DOC);
        } catch (IOException | TransformerException exception) {
            LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
        }
    }
    
    /**
     * The constructor reads this, so it must be called before a window is created.
     */
    public static void setIcons(List<Image> icons) { iconImages = icons; }
    
    static void setShowToolTips(boolean show) { showToolTips = show; }
    
    public static void setSignalFileExtension(String extension) { fileExt = extension; }

    private void setTimeLimits(long[] limits) {
        // Keeps a reference to the given array, not a copy.
        timeLimits = limits;
        LOGGER.info(Skin.getDuration(Skin.DurationFormat.LONG, timeLimits[1] - timeLimits[0]));
    }

    public static void main(String[] args) {
        Main.debugMode = true;
        Main.debugMsg();
        Skin.setLookAndFeel();
        // The frame is built on the event dispatch thread, after the look and feel has been set.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() { new SelectionGUI().setVisible(true); }
        });
    }
    
}

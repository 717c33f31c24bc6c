/*
 * Builds a Swing window that loads compressed XML animation files into a 3D axes view and steps
 * through their frames. The constructor reads or creates a settings XML document, then builds
 * actions, menus, a toolbar, key bindings and drag-and-drop. open(File) loads a file through
 * open(Document), then records it as the last and recent file and saves the settings. The
 * horizontal scroll bar holds the current frame: dragging, home, end and the playback task all set
 * its value, and its adjustment listener pushes that index to the 3D view and the status panel.
 * Playback runs on a single-thread scheduled executor that play creates and pause shuts down, and
 * the task reads the shared playForward flag on each tick.
 */
package com.zenvitix.gui;

import com.zenvitix.FileIO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Main window: owns the view, its actions and the playback state, and keeps a settings document of
 * recent files in the application directory.
 */
public class Animation3D extends JFrame {

    /**
     * Used both as the title prefix and as the name of the application directory that holds the
     * settings and backup files.
     */
    static final String APP_NAME = "Animate 3D";
    /**
     * Local name of the root element when a fresh settings document is created.
     */
    static final String ELEMENT_NAME = "animation";
    private static final Logger LOGGER = Logger.getLogger(Animation3D.class.getName());
    /**
     * Direction read by the playback task on every tick; it keeps its value after pause, so a
     * spinner change resumes in the last direction.
     */
    private boolean playForward;
    /**
     * Divisor of the playback period, held in 1..1000 by the spinner model and starting at 100.
     */
    private volatile int acceleration;
    /**
     * storeConfig copies the settings file here before rewriting it, and the constructor reads
     * this file when the settings file fails to load.
     */
    private final File BACKUP_FILE;
    private final File CONF_FILE;
    /**
     * Parent directory of the last opened file; null until a file opens or when the file has no
     * parent. The chooser starts here and Open Directory opens it.
     */
    private File openDir;
    /**
     * Null when the settings file and its backup both fail to load, or when no fresh document can
     * be created; addRecentFile and updateRecentFilesMenu return early in that case.
     */
    private final Document CONF_DOC;
    private final AbstractStandardAction NEW_ACTION, OPEN_ACTION, RELOAD_ACTION,
            OPEN_DIR_ACTION, LAYERS_ACTION, ASPECT_RATIO_ACTION, SHOW_AXES_ACTION, XY_ACTION,
            XZ_ACTION, YZ_ACTION, HOME_ACTION, REVERSE_ACTION, PAUSE_ACTION, PLAY_ACTION, END_ACTION;
    /**
     * Emptied and refilled from the settings document by updateRecentFilesMenu.
     */
    private final JMenu RECENT_FILES_MENU;
    private final Action FULL_SCREEN_ACTION;
    /**
     * Its value is the current frame index, and its adjustment listener is where a frame change
     * reaches the view.
     */
    private final JScrollBar SCROLL_BAR;
    private final JSpinner ACCEL_SPINNER;
    private final StatusPanel STATUS_PANEL;
    /**
     * Files that Open preselects and Reload reopens; both take only the first element in HashSet
     * iteration order. After a successful open(File) it holds just that file.
     */
    private final Set<File> LAST_FILES;
    public final Axes3D AXES_3D;
    /**
     * Non-null only between play starting a task and pause shutting it down.
     */
    private ScheduledExecutorService playExecutor;
    /**
     * Built lazily by showLayersWindow and set back to null when hidden, so the next show builds a
     * fresh window.
     */
    private JFrame layersGUI;
    /**
     * Last mouse move over the view, used to describe the face under the pointer when the frame
     * changes.
     */
    private MouseEvent mouseEvent = null;

    /**
     * Builds the whole window; settings load first so that makeMenuBar can fill the recent-files
     * menu from them.
     */
    public Animation3D() {
        super(Animation3D.APP_NAME);
        // Logs whether construction runs on the event dispatch thread; main and the New action
        // both construct on it.
        LOGGER.config("Swing EDT: " + SwingUtilities.isEventDispatchThread());

        STATUS_PANEL = new StatusPanel();

        // read previous settings
        BACKUP_FILE = new File(FileIO.getAppDir(Animation3D.APP_NAME), Animation3D.class.getName() + ".bak");
        CONF_FILE = new File(FileIO.getAppDir(Animation3D.APP_NAME), Animation3D.class.getName() + ".xml");

        // Load order: the settings file; if it fails, the backup; if the settings file does not
        // exist, a fresh document with a root and an empty recent-files element. If both files
        // fail, confDoc stays null.
        Document confDoc = null;
        if (CONF_FILE.exists()) {
            try {
                confDoc = FileIO.loadXML(CONF_FILE);
            } catch (IOException | ParserConfigurationException | SAXException exception) {
                STATUS_PANEL.publish(exception);
                if (BACKUP_FILE.exists()) {
                    try {
                        confDoc = FileIO.loadXML(BACKUP_FILE);
                    } catch (IOException | ParserConfigurationException | SAXException backupException) {
                        STATUS_PANEL.publish(backupException);
                    }
                }
            }
        } else {
            try {
                confDoc = FileIO.newXMLDocument();
                // addRecentFile looks up recent-files by this same namespace URI, so the two must
                // match.
                final Element root = confDoc.createElementNS("http://www.vendor.example/ns/2009/EngLib", ELEMENT_NAME);
                final Element recentFiles = confDoc.createElementNS("http://www.vendor.example/ns/2009/EngLib", "recent-files");
                confDoc.appendChild(root);
                root.appendChild(recentFiles);
            } catch (ParserConfigurationException exception) {
                STATUS_PANEL.publish(exception);
            }
        }

        CONF_DOC = confDoc;

        // construct GUI
        this.playForward = true;
        // The spinner model below is seeded from this value, so the two start equal.
        this.acceleration = 100;
        this.playExecutor = null;
        this.layersGUI = null;

        // main area
        this.AXES_3D = new Axes3D(Skin.getScreenSize(0.5));

        // Input method events are only logged, at fine level.
        this.AXES_3D.addInputMethodListener(new InputMethodListener() {
            @Override
            public void inputMethodTextChanged(InputMethodEvent event) {
                final String msg = event.toString();
                if (msg != null)
                    Animation3D.LOGGER.fine(msg);
            }

            @Override
            public void caretPositionChanged(InputMethodEvent event) {
            }
        });

        // Only the latest move is kept; the scroll bar listener reads it on each frame change.
        this.AXES_3D.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                mouseEvent = event;
            }
        });

        // Matches ASPECT_RATIO_ACTION, whose selected state is set to true below.
        this.AXES_3D.setAspectRatio(1.0, 1.0, 1.0);
        // SHOW_AXES_ACTION takes its selected state from isShowAxes, so the toggle starts in
        // agreement with this call.
        this.AXES_3D.showAxes(false);

        // construct global actions
        this.NEW_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.NEW) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Opens a separate window with its own view and its own copy of the settings
                // document, read from the same files.
                new Animation3D().setVisible(true);
            }
        };

        this.OPEN_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {

            @Override
            public void actionPerformed(ActionEvent event) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addChoosableFileFilter(FileIO.Type._3DZ.FILE_FILTER);
                chooser.setAcceptAllFileFilterUsed(true);
                // Before any file opens openDir is null, and JFileChooser then falls back to its
                // default directory.
                chooser.setCurrentDirectory(Animation3D.this.openDir);

                // The loop with break takes a single element, the first in HashSet order; an empty
                // set leaves nothing preselected.
                for (final File file : Animation3D.this.LAST_FILES) {
                    chooser.setSelectedFile(file);
                    break;
                }

                // Cancelling returns without loading anything.
                switch (chooser.showOpenDialog(Animation3D.this)) {
                    case JFileChooser.APPROVE_OPTION:
                        break;
                    case JFileChooser.CANCEL_OPTION:
                        return;
                    case JFileChooser.ERROR_OPTION:
                    default:
                        Logger.getLogger(Animation3D.class.getName()).severe("Failure opening file");
                        break;
                }

                Animation3D.this.open(chooser.getSelectedFile());
            }
        };

        // The menu's action supplies its name and look; the file entries come from
        // updateRecentFilesMenu.
        this.RECENT_FILES_MENU = new JMenu(new AbstractStandardAction(AbstractStandardAction.Type.RECENT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // the menu itself does nothing, its items open the files
            }
        });

        this.RELOAD_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.RELOAD) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Reopens the first element of LAST_FILES. The action stays disabled until
                // open(File) succeeds once.
                for (final File file : Animation3D.this.LAST_FILES) {
                    Animation3D.this.open(file);
                    break;
                }
            }
        };

        this.RELOAD_ACTION.setEnabled(false);
        // Opens the layers window; it is enabled only after a document loads.
        this.LAYERS_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.BATCH) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.showLayersWindow(true);
            }
        };

        this.LAYERS_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        this.LAYERS_ACTION.putValue(Action.NAME, "Layers...");
        this.LAYERS_ACTION.putValue(Action.SELECTED_KEY, false);
        this.LAYERS_ACTION.putValue(Action.SHORT_DESCRIPTION, "Shows the layers window (F8)");
        this.LAYERS_ACTION.setEnabled(false);

        this.OPEN_DIR_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // openDir is null until a file with a parent directory has opened.
                if (Animation3D.this.openDir == null) {
                    return;
                }

                try {
                    FileIO.openNative(Animation3D.this.openDir);
                } catch (IOException exception) {
                    Animation3D.this.STATUS_PANEL.publish(exception);
                }
            }
        };

        // Cleared so this action has no accelerator, whatever the OPEN type assigned.
        this.OPEN_DIR_ACTION.putValue(Action.ACCELERATOR_KEY, null);
        this.OPEN_DIR_ACTION.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        this.OPEN_DIR_ACTION.putValue(Action.NAME, "Open Directory...");
        this.OPEN_DIR_ACTION.putValue(Action.SHORT_DESCRIPTION, "Opens the last directory in Windows Explorer");
        this.OPEN_DIR_ACTION.setEnabled(false);

        this.ASPECT_RATIO_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.SCALE) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The source is either the toolbar toggle or the menu checkbox. The selected state
                // is written back to the action so the other control follows, and open(Document)
                // reads it to reapply the choice after a load.
                final boolean value =
                        ((AbstractButton) event.getSource()).isSelected();
                Animation3D.this.ASPECT_RATIO_ACTION.putValue(Action.SELECTED_KEY, value);

                if (value) {
                    Animation3D.this.AXES_3D.setAspectRatio(1.0, 1.0, 1.0);
                } else {
                    Animation3D.this.AXES_3D.setAspectRatio(null);
                }
            }
        };

        this.ASPECT_RATIO_ACTION.putValue(Action.NAME, "Aspect Ratio");
        this.ASPECT_RATIO_ACTION.putValue(Action.SELECTED_KEY, true);
        this.ASPECT_RATIO_ACTION.putValue(Action.SHORT_DESCRIPTION, "Set data aspect ratio");

        this.SHOW_AXES_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.X_Y_Z) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Same pattern as the aspect-ratio toggle: state is stored on the action so both
                // controls and open(Document) see it.
                final boolean value =
                        ((AbstractButton) event.getSource()).isSelected();
                Animation3D.this.SHOW_AXES_ACTION.putValue(Action.SELECTED_KEY, value);
                Animation3D.this.AXES_3D.showAxes(value);
            }
        };

        this.SHOW_AXES_ACTION.putValue(Action.NAME, "Show Axes");
        this.SHOW_AXES_ACTION.putValue(Action.SELECTED_KEY, this.AXES_3D.isShowAxes());

        // The three view actions pass two angles to setView in radians: XY uses 0° and 90°, XZ 0°
        // and 0°, YZ 90° and 0°.
        this.XY_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.X_Y) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.AXES_3D.setView(0.0, Math.toRadians(90.0));
            }
        };

        this.XZ_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.X_Z) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.AXES_3D.setView(0.0, 0.0);
            }
        };

        this.YZ_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.Y_Z) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.AXES_3D.setView(Math.toRadians(90.0), 0.0);
            }
        };

        // The transport actions below stay disabled until open(Document) enables them; PAUSE is
        // enabled only while play runs.
        this.HOME_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.HOME) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.home();
            }
        };

        this.HOME_ACTION.putValue(Action.SHORT_DESCRIPTION, "Go to start (Home)");
        this.HOME_ACTION.setEnabled(false);

        this.REVERSE_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.PAGE_UP) {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Plays backwards; Page Up reaches it through the key binding set up below.
                Animation3D.this.play(false);
            }
        };

        this.REVERSE_ACTION.putValue(Action.SHORT_DESCRIPTION, "Reverse (Page Up)");
        this.REVERSE_ACTION.setEnabled(false);

        this.PAUSE_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.PAUSE) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.pause();
            }
        };

        this.PAUSE_ACTION.putValue(Action.SHORT_DESCRIPTION, "Stop (Pause)");
        this.PAUSE_ACTION.setEnabled(false);

        this.PLAY_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.PLAY) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.play(true);
            }
        };

        this.PLAY_ACTION.putValue(Action.SHORT_DESCRIPTION, "Play (Page Down)");
        this.PLAY_ACTION.setEnabled(false);

        this.END_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.END) {

            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.end();
            }
        };

        this.END_ACTION.putValue(Action.SHORT_DESCRIPTION, "Go to end (End)");
        this.END_ACTION.setEnabled(false);

        // check full screen
        final GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Starts from the default device's current mode and scans every full-screen-capable
        // device. A mode replaces the best so far only when its bit depth, refresh rate, width and
        // height are all at least as large. For example, from 1920x1080 at 60 Hz, a 2560x1440 mode
        // at 60 Hz replaces it, but 2560x1440 at 50 Hz does not. If nothing qualifies, the default
        // device and its current mode are kept.
        GraphicsDevice device = environment.getDefaultScreenDevice();
        final DisplayMode initialDisplayMode = device.getDisplayMode();
        DisplayMode displayMode = device.getDisplayMode();

        for (final GraphicsDevice dev : environment.getScreenDevices()) {
            // Each screen device is printed to standard output.
            System.out.println(dev);

            if (dev.isFullScreenSupported()) {
                for (final DisplayMode mode : dev.getDisplayModes()) {

                    if (mode.getBitDepth() >= displayMode.getBitDepth() && mode.getRefreshRate() >= displayMode.getRefreshRate() &&
                            mode.getWidth() >= displayMode.getWidth() && mode.getHeight() >= displayMode.getHeight()) {
                        device = dev;
                        displayMode = mode;
                    }
                }
            }
        }

        // Copied to final locals so the full-screen action can capture them.
        final GraphicsDevice fullScreenDevice = device;
        final DisplayMode fullScreenMode = displayMode;

        System.out.format("DISPLAY_MODE bit depth: %d, refresh rate: %d, size: %d %d%n",
                fullScreenMode.getBitDepth(), fullScreenMode.getRefreshRate(),
                fullScreenMode.getWidth(), fullScreenMode.getHeight());

        this.FULL_SCREEN_ACTION = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Entering full screen: the frame is disposed first because setUndecorated needs a
                // frame that is not displayable. The window is then handed to the device before
                // its display mode changes. Leaving full screen restores the initial mode before
                // releasing the window, disposes again to get the decorations back, and then packs
                // and shows the frame.
                if (fullScreenDevice.getFullScreenWindow() == null) {
                    dispose();
                    setUndecorated(true);
                    setResizable(false);
                    fullScreenDevice.setFullScreenWindow(Animation3D.this);
                    fullScreenDevice.setDisplayMode(fullScreenMode);
                } else {
                    fullScreenDevice.setDisplayMode(initialDisplayMode);
                    fullScreenDevice.setFullScreenWindow(null);
                    dispose();
                    setUndecorated(false);
                    setResizable(true);
                    pack();
                    setVisible(true);
                }
            }
        };

        // Disabled when the chosen device, which is the default one if none qualified, cannot go
        // full screen.
        this.FULL_SCREEN_ACTION.setEnabled(fullScreenDevice.isFullScreenSupported());
        this.FULL_SCREEN_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
        this.FULL_SCREEN_ACTION.putValue(Action.NAME, "Full-Screen");

        // construct secondary UI elements
        this.SCROLL_BAR = new JScrollBar(JScrollBar.HORIZONTAL);
        // Runs on every value change, from dragging, home, end or the playback task. It moves the
        // view to that frame and logs the description of the face under the last mouse position
        // or, failing that, the frame's time.
        this.SCROLL_BAR.addAdjustmentListener(event -> {

            final int index = event.getValue();
            Animation3D.this.AXES_3D.setFrameIndex(index);
            final String msg;

            // msg is assigned only when mouseEvent is non-null; a null description also falls back
            // to logging the frame time.
            if (mouseEvent == null || (msg = Animation3D.this.AXES_3D.getFaceDescription(mouseEvent)) == null) {
                final long time = Animation3D.this.AXES_3D.LAYERS.get(0).getFrameTime(index);
                final String duration = Skin.getDuration(Skin.DurationFormat.LONG_MILLI_SECONDS, time);
                LOGGER.info(duration);
            } else {
                LOGGER.info(msg);
            }

            // Declared as a float so the division yields a fraction; with 10 frames and index 3
            // the progress is 3 / 9.0 ≈ 0.33.
            final float lastIdx = Animation3D.this.AXES_3D.LAYERS.get(0).getNumberOfFrames() - 1;
            Animation3D.this.STATUS_PANEL.setProgress(index / lastIdx);
        });

        this.SCROLL_BAR.setEnabled(false);

        // The minimum of 1 keeps acceleration above zero, so the division in play is always
        // defined.
        this.ACCEL_SPINNER = new JSpinner(new SpinnerNumberModel(this.acceleration, 1, 1000, 1));

        // Any change stops the running task and starts a new one whose period uses the new
        // acceleration, in the last direction. This also starts playback when it was paused.
        this.ACCEL_SPINNER.addChangeListener(event -> {

            Animation3D.this.acceleration = ((SpinnerNumberModel) Animation3D.this.ACCEL_SPINNER.getModel()).getNumber().intValue();
            Animation3D.this.pause();
            Animation3D.this.play(Animation3D.this.playForward);
        });

        // Capping the maximum at the preferred size stops the toolbar's BoxLayout from stretching
        // the spinner.
        this.ACCEL_SPINNER.setMaximumSize(this.ACCEL_SPINNER.getPreferredSize());

        // construct auxiliary containers
        final JComponent contentPane; // base container
        // The view sits in the centre, its colour bars on the right and the frame scroll bar
        // underneath. The panel is not opaque, so the panel from Skin.makePanel shows through.
        final JPanel mainPanel = new JPanel(new BorderLayout());
        contentPane = Skin.makePanel(mainPanel);
        mainPanel.add(this.AXES_3D, BorderLayout.CENTER);
        mainPanel.add(this.AXES_3D.getColourBars(), BorderLayout.LINE_END);
        mainPanel.add(this.SCROLL_BAR, BorderLayout.PAGE_END);
        mainPanel.setBackground(Skin.transparent);
        mainPanel.setOpaque(false);

        // Manual initialisation
        this.LAST_FILES = new HashSet<>();

        // Set actions and bindings
        final ActionMap actionMap = contentPane.getActionMap();
        actionMap.put("reload", this.RELOAD_ACTION);
        actionMap.put("home", this.HOME_ACTION);
        actionMap.put("reverse", this.REVERSE_ACTION);
        actionMap.put("pause", this.PAUSE_ACTION);
        actionMap.put("play", this.PLAY_ACTION);
        actionMap.put("end", this.END_ACTION);

        final InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "reload");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "reverse");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0), "pause");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "play");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");

        super.setContentPane(contentPane);

        // general properties
        super.addWindowListener(new WindowAdapter() {
            // Default close is DO_NOTHING_ON_CLOSE, so closing goes only through exit, which hides
            // the layers window, stops playback and disposes the frame.
            @Override
            public void windowClosing(WindowEvent event) {
                Animation3D.this.exit();
            }
        });

        super.addWindowFocusListener(new WindowAdapter() {
            // Whenever the window regains focus, focus is handed to the view so keyboard input
            // lands on it.
            public void windowGainedFocus(WindowEvent event) {
                Animation3D.this.AXES_3D.requestFocusInWindow();
            }
        });

        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Animation3D.makeIcons());
        super.setJMenuBar(this.makeMenuBar());

        // Accepts a drop only when it offers a file list or text and the source allows copying;
        // the drop is then forced to a copy.
        super.setTransferHandler(new TransferHandler() {

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                final boolean isSupported = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                        support.isDataFlavorSupported(DataFlavor.stringFlavor);

                if (isSupported && ((support.getSourceDropActions() &
                        DnDConstants.ACTION_COPY) == DnDConstants.ACTION_COPY)) {
                    support.setDropAction(DnDConstants.ACTION_COPY);
                    return true;
                }

                return false;
            }

            // Replaces LAST_FILES with the dropped files that pass the 3DZ filter and returns
            // whether any passed. Text is split on newlines, one path per line. LAST_FILES is
            // cleared even when nothing passes or before an unreadable drop is rejected further
            // down, leaving Open and Reload with no preset file.
            private boolean getFiles(TransferHandler.TransferSupport support) {
                final List<File> files;
                final Transferable transferable = support.getTransferable();
                try {
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        // javaFileListFlavor data is a List of File, so this cast is unchecked but
                        // matches the flavour.
                        files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        files = new ArrayList<>();
                        final String filenames = (String) transferable.getTransferData(DataFlavor.stringFlavor);

                        for (final String filename : filenames.split("\n")) {
                            files.add(new java.io.File(filename));
                        }
                    } else {
                        return false;
                    }
                } catch (UnsupportedFlavorException | IOException exception) {
                    Animation3D.this.STATUS_PANEL.publish(exception);
                    return false;
                }

                Animation3D.this.LAST_FILES.clear();

                for (final File thisFile : files) {
                    if (!FileIO.Type._3DZ.FILE_FILTER.accept(thisFile)) {
                        continue;
                    }

                    Animation3D.this.LAST_FILES.add(thisFile);
                }

                return !Animation3D.this.LAST_FILES.isEmpty();
            }

            @Override
            public int getSourceActions(JComponent c) {
                return DnDConstants.ACTION_COPY;
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                // canImport is checked again here before the files are read.
                if (!canImport(support) || !getFiles(support)) {
                    return false;
                }

                boolean out = true;

                // Iterates over a copy because each successful open(File) clears and refills
                // LAST_FILES. Each open replaces the previous view, so the last file that loads is
                // the one shown, and the result is true only when every file loaded.
                for (final File file : new ArrayList<>(Animation3D.this.LAST_FILES)) {
                    out &= Animation3D.this.open(file);
                }

                return out;
            }
        });

        // The toolbar goes at the top of the frame; pack sizes the window to its contents before
        // the platform chooses a location.
        super.add(this.makeToolBar(), BorderLayout.PAGE_START);
        super.pack();
        super.setLocationByPlatform(true);
    }

    /**
     * Records the file's directory for the chooser and Open Directory, then adds the file to the
     * first recent-files element in the settings, rebuilds the menu and saves. When there is no
     * settings document or no such element, nothing is saved.
     */
    private void addRecentFile(File file) {
        this.openDir = file.getParentFile();
        this.OPEN_DIR_ACTION.putValue(Action.SHORT_DESCRIPTION, "Open containing folder (" + this.openDir + ')');
        this.OPEN_DIR_ACTION.setEnabled(this.openDir != null);

        if (this.CONF_DOC == null) {
            return;
        }
        final NodeList recentFiles = this.CONF_DOC.getElementsByTagNameNS(
                "http://www.vendor.example/ns/2009/EngLib", "recent-files");

        // Only the first matching element is used, because the loop breaks after one pass.
        for (int i = 0; i < recentFiles.getLength(); ++i) {
            FileIO.addRecentFile((Element) recentFiles.item(i), file);
            updateRecentFilesMenu();
            storeConfig();
            break;
        }
    }

    /**
     * Pausing first stops the task from moving the frame after the jump to the last frame.
     */
    private void end() {
        pause();
        final Layer layer0 = this.AXES_3D.LAYERS.get(0);
        this.SCROLL_BAR.setValue(layer0.getNumberOfFrames() - 1);
    }

    private void exit() {
        this.showLayersWindow(false);
        this.pause();
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Unlike end, this does not pause, so a running playback carries on from frame 0.
     */
    private void home() {
        this.SCROLL_BAR.setValue(0);
    }

    /**
     * Shows the document's layers, or returns false if they can't be loaded.
     */
    public boolean open(Document doc) {
        // Playback stops before the view's data is replaced.
        pause();
        // The layers window is closed and rebuilt around the load, because a hidden window is
        // discarded and the next show builds it from the new layers. It reappears only if it was
        // visible before.
        final boolean showLayersGUI = this.layersGUI != null && this.layersGUI.isVisible();
        this.showLayersWindow(false);
        this.setCursor(Skin.WAIT_CURSOR);

        try {
            // Any exception from load counts as failure; the cursor and the layers window are
            // restored on both paths.
            this.AXES_3D.load(doc);
        } catch (Exception exception) {
            Logger.getLogger(Animation3D.class.getName()).severe("Failure loading document: " + exception.getMessage());
            this.setCursor(null);
            this.showLayersWindow(showLayersGUI);
            return false;
        }

        this.setCursor(null);
        // View toggles are reapplied from the actions' selected state so the new data follows the
        // current choices.
        this.AXES_3D.showAxes((boolean) this.SHOW_AXES_ACTION.getValue(Action.SELECTED_KEY));
        this.showLayersWindow(showLayersGUI);

        if ((boolean) this.ASPECT_RATIO_ACTION.getValue(Action.SELECTED_KEY)) {
            this.AXES_3D.setAspectRatio(1.0, 1.0, 1.0);
        } else {
            this.AXES_3D.setAspectRatio(null);
        }

        // These stay enabled from the first successful load onwards; PAUSE waits for play.
        this.LAYERS_ACTION.setEnabled(true);
        this.HOME_ACTION.setEnabled(true);
        this.REVERSE_ACTION.setEnabled(true);
        this.PLAY_ACTION.setEnabled(true);
        this.END_ACTION.setEnabled(true);

        // The scroll bar is first reset to the single value 0 and disabled. The model arguments
        // are value, extent, minimum and maximum.
        this.SCROLL_BAR.setEnabled(false);
        this.SCROLL_BAR.setModel(new DefaultBoundedRangeModel(0, 0, 0, 0));
        // A new model fires no adjustment event, so the picture is set to frame 0 here.
        this.AXES_3D.setFrameIndex(0);

        final int lastIdx;

        // The range opens only for two or more frames. For example, 25 frames give a maximum of
        // 24; with one frame or no layers, the bar stays disabled at 0.
        if (!this.AXES_3D.LAYERS.isEmpty() &&
                (lastIdx = this.AXES_3D.LAYERS.get(0).getNumberOfFrames() - 1) > 0) {
            this.SCROLL_BAR.setModel(new DefaultBoundedRangeModel(0, 0, 0, lastIdx));
            this.SCROLL_BAR.setEnabled(true);
        }
        return true;
    }

    /**
     * Rejects files the 3DZ filter refuses, loads the compressed XML and passes it to
     * open(Document). Only after a successful load does it enable Reload, set LAST_FILES to this
     * file alone, record it as a recent file and update the title.
     */
    public boolean open(File file) {
        if (!FileIO.Type._3DZ.FILE_FILTER.accept(file)) {
            Logger.getLogger(Animation3D.class.getName()).severe("Unsupported file: " + file);
            return false;
        }

        this.STATUS_PANEL.setIndeterminate(true);
        LOGGER.log(Level.INFO, "Loading " + file);

        try {
            // The indeterminate progress is cleared whether or not the document loaded.
            final boolean loaded = this.open(FileIO.loadXMLZ(file));
            this.STATUS_PANEL.setIndeterminate(false);
            if (!loaded) {
                return false;
            }
        } catch (IOException | ParserConfigurationException | SAXException exception) {
            LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
            return false;
        }

        LOGGER.log(Level.INFO, "Loading " + file + " done");
        this.RELOAD_ACTION.setEnabled(true);
        this.LAST_FILES.clear();
        this.LAST_FILES.add(file);
        this.addRecentFile(file);
        this.setTitle(Animation3D.APP_NAME + " - " + file.getName());
        return true;
    }

    /**
     * One resource per icon size; setIconImages lets the platform pick the size it needs.
     */
    static ArrayList<Image> makeIcons() {
        final ArrayList<String> resources = new ArrayList<>();

        resources.add("img/a3d_16.png");
        resources.add("img/a3d_22.png");
        resources.add("img/a3d_32.png");
        resources.add("img/a3d_48.png");
        resources.add("img/a3d_64.png");
        resources.add("img/a3d_128.png");
        resources.add("img/a3d_256.png");

        return Skin.iconImages(resources);
    }

    /**
     * Builds the File and View menus and a disabled version label on the right. The recent-files
     * menu is filled before it is added, so it starts with the stored entries.
     */
    private JMenuBar makeMenuBar() {
        JMenu menu;
        final JMenuBar out = new JMenuBar();

        menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        out.add(menu);

        menu.add(this.NEW_ACTION);
        menu.add(this.OPEN_ACTION);
        this.updateRecentFilesMenu();
        menu.add(this.RECENT_FILES_MENU);
        menu.add(this.RELOAD_ACTION);

        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXPORT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                FileIO.exportGraphics(Animation3D.this.AXES_3D);
            }
        });

        menu.addSeparator();

        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                Animation3D.this.exit();
            }
        });

        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        out.add(menu);
        menu.add(this.OPEN_DIR_ACTION);
        menu.addSeparator();

        menu.add(this.LAYERS_ACTION);
        menu.add(new JCheckBoxMenuItem(this.ASPECT_RATIO_ACTION));
        menu.add(new JCheckBoxMenuItem(this.SHOW_AXES_ACTION));
        menu.add(new JCheckBoxMenuItem(this.FULL_SCREEN_ACTION));

        // The mesh state lives only in this action's selected value and the checkbox built from
        // it.
        final AbstractAction meshAction = new AbstractAction("Mesh") {

            @Override
            public void actionPerformed(ActionEvent event) {
                final boolean value = ((AbstractButton) event.getSource()).isSelected();
                Animation3D.this.AXES_3D.showMesh(value);
            }
        };

        meshAction.putValue(Action.SELECTED_KEY, true);

        menu.add(new JCheckBoxMenuItem(meshAction));

        menu.addSeparator();
        menu.add(this.XY_ACTION);
        menu.add(this.XZ_ACTION);
        menu.add(this.YZ_ACTION);

        // The glue pushes the disabled version menu to the right edge of the bar, where it acts as
        // a label.
        out.add(Box.createHorizontalGlue());
        menu = new JMenu(FileIO.ManifestLocation.LOCAL.getVersion() + " (alpha)");
        menu.setEnabled(false);
        out.add(menu);

        return out;
    }

    /**
     * Lays out the toolbar buttons in one row; the status panel also lives here.
     */
    private JToolBar makeToolBar() {
        final JToolBar out = new JToolBar("Animate 3D Tool Bar");
        out.setBorderPainted(false);
        out.setFloatable(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);
        out.addSeparator();

        out.add(this.NEW_ACTION.makeButton());
        out.add(this.OPEN_ACTION.makeButton());
        out.add(this.RELOAD_ACTION.makeButton());
        out.addSeparator();

        out.add(this.LAYERS_ACTION.makeButton());
        out.add(this.ASPECT_RATIO_ACTION.makeToggleButton());
        out.add(this.SHOW_AXES_ACTION.makeToggleButton());
        out.add(this.XY_ACTION.makeButton());
        out.add(this.XZ_ACTION.makeButton());
        out.add(this.YZ_ACTION.makeButton());
        out.addSeparator();

        // Reverse and Play share a ButtonGroup, so selecting one deselects the other; play and
        // pause also set their selected state through SELECTED_KEY.
        final JToggleButton[] toggleButtons = new JToggleButton[]{
                this.REVERSE_ACTION.makeToggleButton(), this.PLAY_ACTION.makeToggleButton()};
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(toggleButtons[0]);
        buttonGroup.add(toggleButtons[1]);

        out.add(this.HOME_ACTION.makeButton());
        out.add(toggleButtons[0]);
        out.add(this.PAUSE_ACTION.makeButton());
        out.add(toggleButtons[1]);
        out.add(this.END_ACTION.makeButton());
        out.addSeparator();

        out.add(new JLabel(" Accelerator "));
        out.add(this.ACCEL_SPINNER);
        out.addSeparator();

        out.add(this.STATUS_PANEL);
        out.addSeparator();

        return out;
    }

    /**
     * A scheduled executor cancels periodic tasks on shutdown, so no further ticks run. With
     * nothing playing, only the button states are reset.
     */
    private void pause() {
        if (this.playExecutor != null) {
            this.playExecutor.shutdown();
            this.playExecutor = null;
        }

        this.REVERSE_ACTION.putValue(Action.SELECTED_KEY, false);
        this.PAUSE_ACTION.setEnabled(false);
        this.PLAY_ACTION.putValue(Action.SELECTED_KEY, false);
    }

    /**
     * When a task is already running, only the direction and the button states change. Otherwise
     * the period is the gap between the first two frame times in milliseconds, divided by
     * acceleration and at least 1. For example, frames 40 ms apart give 40 ms at acceleration 1,
     * and 40 / 100 = 0, raised to 1 ms, at 100. With fewer than two frames the gap counts as 1000,
     * which gives 10 ms at 100.
     */
    private void play(final boolean forward) {
        this.playForward = forward;

        if (this.playExecutor == null) {
            if (this.AXES_3D.LAYERS.isEmpty()) {
                return;
            }

            final Layer layer0 = this.AXES_3D.LAYERS.get(0);
            final int numberOfFrames = layer0.getNumberOfFrames();

            // the scheduler requires a positive period
            final long period = Math.max(1L, ((numberOfFrames < 2) ? 1000 : (layer0.getFrameTime(1) - layer0.getFrameTime(0))) / this.acceleration);
            this.playExecutor = Executors.newSingleThreadScheduledExecutor();

            // The running task reads playForward on every tick. A later play() call with an
            // executor already running only changes the direction and never reschedules.
            this.playExecutor.scheduleAtFixedRate(() -> {
                // Steps one frame and wraps around. Forward from 9 of 10 frames gives 10 % 10 = 0.
                // Backward from 0 gives -1 + 10 = 9, then 9 % 10 = 9. Adding numberOfFrames keeps
                // the value non-negative, since Java's % keeps the sign of the dividend.
                int index = SCROLL_BAR.getValue();

                if (Animation3D.this.playForward) {
                    ++index;
                } else {
                    --index;
                    index += numberOfFrames;
                }

                index %= numberOfFrames;
                SCROLL_BAR.setValue(index);
            }, 0, period, TimeUnit.MILLISECONDS);
        }

        this.REVERSE_ACTION.putValue(Action.SELECTED_KEY, !forward);
        this.PAUSE_ACTION.setEnabled(true);
        this.PLAY_ACTION.putValue(Action.SELECTED_KEY, forward);
    }

    /**
     * Showing builds the window from the view when needed. HIDE_ON_CLOSE keeps it alive when the
     * user closes it, its height is capped at the main frame's, and it is placed at the frame's
     * right edge, pulled left to stay on screen. Hiding disposes it and forgets it, so
     * open(Document) gets a rebuilt window.
     */
    private void showLayersWindow(boolean show) {

        if (show) {
            if (this.layersGUI == null) {
                this.layersGUI = this.AXES_3D.getLayersWindow();
                this.layersGUI.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                this.layersGUI.setIconImages(this.getIconImages());
                this.layersGUI.setSize(new Dimension(this.layersGUI.getWidth(), Math.min(this.layersGUI.getHeight(), this.getHeight())));
                // For example, a frame at x 100 and 800 wide, a 1920-wide screen and a 300-wide
                // window give min(900, 1620) = 900.
                int x = Math.min(this.getX() + this.getWidth(), Skin.getScreenSize().width - this.layersGUI.getWidth());
                this.layersGUI.setLocation(x, this.getLocation().y);
            }

            this.layersGUI.setVisible(true);
        } else if (this.layersGUI != null) {
            this.layersGUI.setVisible(false);
            this.layersGUI.dispose();
            this.layersGUI = null;
        }
    }

    /**
     * The current file is copied to the backup before it is overwritten, so the constructor can
     * fall back to it. Failures are published to the status panel rather than thrown, and the
     * write is tried even if the copy failed.
     */
    void storeConfig() {
        if (this.CONF_FILE.exists()) {
            try {
                Files.copy(this.CONF_FILE.toPath(), this.BACKUP_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                this.STATUS_PANEL.publish(exception);
            }
        }

        try {
            FileIO.storeXML(this.CONF_FILE, this.CONF_DOC);
        } catch (IOException | TransformerException exception) {
            this.STATUS_PANEL.publish(exception);
        }
    }

    private void updateRecentFilesMenu() {
        // Cleared first so the entries are never added twice.
        this.RECENT_FILES_MENU.removeAll();
        if (this.CONF_DOC == null) {
            return;
        }
        final Element root = this.CONF_DOC.getDocumentElement();
        final NodeList children = root.getChildNodes();
        Element recentFiles = null;

        // Looks only at the root's direct children and matches by local name, whereas
        // addRecentFile searches by namespace and local name.
        for (int i = 0; i < children.getLength(); ++i) {
            final Node child = children.item(i);
            if ("recent-files".equals(child.getLocalName())) {
                recentFiles = (Element) child;
                break;
            }
        }

        // Without a recent-files element, the menu stays empty and a warning is shown.
        if (recentFiles == null) {
            this.STATUS_PANEL.warning("No recent files");
            return;
        }

        // Each item opens its file and reports true whatever open returns.
        for (final JMenuItem menuItem : FileIO.createRecentFilesMenu(recentFiles, event -> {
            open(event.getFile()); // TODO: handle return
            return true;
        })) {
            this.RECENT_FILES_MENU.add(menuItem);
        }
    }

    /**
     * Sets the look and feel before any window exists, then builds the window on the event
     * dispatch thread and opens the first argument that exists and passes the 3DZ filter; the
     * other arguments are ignored.
     */
    public static void main(final String[] args) {
        Skin.setLookAndFeel();

        SwingUtilities.invokeLater(() -> {

            final Animation3D anim3D = new Animation3D();
            anim3D.setVisible(true);

            for (String arg : args) {
                final File file = new java.io.File(arg);
                if (!file.exists() || !FileIO.Type._3DZ.FILE_FILTER.accept(file)) {
                    continue;
                }

                anim3D.open(file);
                break;
            }
        });
    }

}

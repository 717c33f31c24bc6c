package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main window. Configuration, views, groups and the shared actions are set up once in the static
 * block and shared by every window.
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    /*
     * Table header renderer showing a check box bound to an action.
     */
    private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {

        /**
         * The check box takes its text, state and click handling from the given action.
         */
        private CheckBoxHeaderRenderer(Action action) {
            super(action);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Returns this same component for every header cell, ignoring value, selection and
            // focus, so each header cell shows the one action-bound check box.
            return this;
        }

    }

    private static boolean allowAllActions = true;
    public static final String APP_NAME = "Trends";
    private static final String[] DATE_FORMATS;
    /**
     * Shared by all windows and written from more than one place, hence volatile.
     */
    static volatile File lastDir = null;
    private static Set<JMenu> MENUS;
    public static final AbstractStandardAction NEW_ACTION;
    public static final Action OPTIONS_ACTION;
    private static Set<Action> userActions = new LinkedHashSet<>();
    private static final Map<String, Group> GROUPS;
    private static final Map<String, View> VIEWS;
    private static FileIO.Type exportFormat = null;
    private static final Logger logger;
    private static OptionsGUI optionsGUI = null;
    private static Image logoImage;
    static final BufferedImage LOGO_IMAGE;
    private static final Comparator<File> FILE_COMPARATOR;
    private static final Map<Integer, double[]> MANUAL_LIMS;
    private static final Map<Integer, LineStyle> MANUAL_STYLES;
    private static final List<String> ARGS = new ArrayList<>();
    private volatile boolean hasChanged;
    private volatile boolean abort;
    public final AxesSignal AXES;
    private volatile File lastFile;
    private volatile File openDir;
    private volatile File storeDir;
    private final AbstractStandardAction dupliAction;
    private final AbstractStandardAction openAction;
    private final AbstractStandardAction ADD_ACTION;
    private final AbstractStandardAction saveAction;
    private final AbstractStandardAction saveAsAction;
    private final AbstractStandardAction closeAction;
    private final AbstractStandardAction exportDataAction;
    private final AbstractStandardAction exportGraphAction;
    private final AbstractStandardAction pageSetupAction;
    private final AbstractStandardAction printAction;
    private final AbstractStandardAction loadAction;
    private final AbstractStandardAction newGroupAction;
    private final AbstractStandardAction editAction;
    private final AbstractStandardAction cropAction;
    private final AbstractStandardAction removeNaNsAction;
    private final AbstractStandardAction removeAction;
    private final AbstractStandardAction DIVIDER_UP_ACTION;
    private final AbstractStandardAction DIVIDER_DOWN_ACTION;
    private final AbstractStandardAction resetAction;
    private final AbstractStandardAction selectAllAction, selectNoneAction;
    private final AbstractStandardAction showAllAction;
    private final AbstractStandardAction showAnnsAction;
    private final AbstractStandardAction addNanAnnsAction;
    private final AbstractStandardAction removeNanAnnsAction;
    private final AbstractStandardAction percAction;
    private final AbstractStandardAction xGridAction;
    private final AbstractStandardAction yGridAction;
    private final AbstractStandardAction toggleShowAction;
    private final AbstractStandardAction darkModeAction;
    private final AbstractStandardAction showLinesAction;
    private final AbstractStandardAction showMarkersAction;
    private final AbstractStandardAction antiAliasAction;
    private final AbstractStandardAction openDirAction;
    private final AbstractStandardAction statsAction;
    private final AbstractStandardAction selectAction;
    private final AbstractStandardAction blockDiagramAction;
    private final JMenu RECENT_FILES_MENU;
    private final JMenu ACTIVE_GROUP_MENU;
    private final JMenu EDIT_GROUP_MENU;
    private final JMenu DELETE_GROUP_MENU;
    private final JMenu VIEWS_MENU;
    private final JToggleButton[] VIEW_BUTTONS;
    private final Map<FileIO.Type, File> STORE_FILES;
    private String selectedGroup;
    private final JButton abortButton;
    private final CheckBoxHeaderRenderer CHECK_BOX_HEADER;
    private final JList<Signal.Quantity> filterList;
    private final JList<Integer> fontSizeList;
    private final JPanel VIEWS_PANEL;
    public final JProgressBar PROGRESS_BAR;
    public final StatusPanel STATUS_PANEL;
    private final JScrollPane TABLE_SCROLL;
    private final JScrollPane VIEWS_SCROLL;
    private final JSpinner[] TIME_SPINNERS;
    private final JSplitPane SPLIT_PANE;
    public final Skin.Table TABLE;
    private final SignalTableModel MODEL;
    final SignalEvent.Listener SIGNAL_EVENT_LISTENER;
    private final Set<String> ACTIVE_VIEWS;

    static {
        // Assigned first because the later static steps log their failures through it.
        logger = Logger.getLogger(TrendGUI.class.getName());
        // The first two patterns differ only in milliseconds; the last one has no date part.
        DATE_FORMATS = new String[]{"dd MMM yyyy HH:mm:ss", "dd MMM yyyy HH:mm:ss.SSS", "HH:mm:ss.SSS"};
        MENUS = new LinkedHashSet<>();
        // Plain string order of absolute paths, so it is case-sensitive on every platform.
        FILE_COMPARATOR = (file1, file2) -> file1.getAbsolutePath().compareTo(file2.getAbsolutePath());

        // Load the stored configuration, if any.
        Element config = null;
        // If loading fails, config stays null and views, groups and the start directory are simply
        // left empty or null.
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            config = confDoc.getDocumentElement();
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure loading configuration.", exception);
        }
        VIEWS = new LinkedHashMap<>();
        if (config != null) {
            // Only "view" elements in this namespace are read; others are ignored.
            NodeList viewList = config.getElementsByTagNameNS("http://ns.signal-suite.example/2009/EngLib", "view");
            for (int i = 0; i < viewList.getLength(); i++) {
                View view = new View(viewList.item(i));
                // A view with a name already seen replaces the earlier entry but keeps its
                // original position in the map.
                VIEWS.put(view.name, view);
            }
        }
        NEW_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.NEW) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Each invocation opens another independent window on the event dispatch thread.
                SwingUtilities.invokeLater(() -> new TrendGUI().setVisible(true));
            }
        };
        OPTIONS_ACTION = new AbstractAction("Options") {
            @Override
            public void actionPerformed(ActionEvent event) {
                TrendGUI.showOptionsDialog("");
            }
        };
        // Ctrl+T opens the options dialog; Alt+O is the menu mnemonic.
        OPTIONS_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
        OPTIONS_ACTION.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        OPTIONS_ACTION.putValue(Action.SHORT_DESCRIPTION, "Opens the options dialog");
        BufferedImage image = null;
        // A missing resource yields a null stream, which makes ImageIO.read throw; the exception
        // is logged and the logo stays null.
        try (InputStream stream = TrendGUI.class.getClassLoader().getResourceAsStream("img/signal.png")) {
            image = ImageIO.read(stream);
            setLogo(image);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
        }
        // Assigned outside the try so the final field is set exactly once, even when loading
        // failed; it may be null.
        LOGO_IMAGE = image;

        // Start in the directory of the most recent file.
        if (config != null) {
            NodeList children = config.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if ("recent-files".equals(child.getLocalName())) {
                    // Only the first listed recent file is used, and only the first "recent-files"
                    // element is read. An empty list leaves lastDir null.
                    Iterator iterator = FileIO.getRecentFiles((Element) child).iterator();
                    if (iterator.hasNext()) {
                        File file = (File) iterator.next();
                        // This is null for a file without a parent path.
                        lastDir = file.getParentFile();
                    }
                    break;
                }
            }
        }
        MANUAL_STYLES = new HashMap<>();
        MANUAL_LIMS = new HashMap<>();
        GROUPS = new LinkedHashMap<>();
        if (config != null) {
            GROUPS.putAll(Group.getInstances(config));
        }
        // Static setting, so it applies to every 3D axes: 60 top and bottom, 100 left and right.
        Axes3D.setMargin(new Insets(60, 100, 60, 100));
    }

}

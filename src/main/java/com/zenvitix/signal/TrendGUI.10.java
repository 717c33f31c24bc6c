package com.zenvitix.signal;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    private static boolean allowAllActions;
    public static final String APP_NAME;
    private static final Map<String, View> VIEWS;
    private static final Logger logger;
    private volatile boolean hasChanged;
    public final AxesSignal AXES;
    private volatile File lastFile;
    private final AbstractStandardAction editAction;
    private final AbstractStandardAction removeNaNsAction;
    private final AbstractStandardAction removeAction;
    private final AbstractStandardAction toggleShowAction;
    private final JMenu VIEWS_MENU;
    private final JToggleButton[] VIEW_BUTTONS;
    private final CheckBoxHeaderRenderer CHECK_BOX_HEADER;
    private final JPanel VIEWS_PANEL;
    public final StatusPanel STATUS_PANEL;
    private final JScrollPane TABLE_SCROLL;
    public final Skin.Table TABLE;
    private final SignalTableModel MODEL;
    final SignalEvent.Listener SIGNAL_EVENT_LISTENER;
    private final Set<String> ACTIVE_VIEWS;

    private void updateTitle() {
        // An asterisk marks unsaved changes, as in "data.xml* - " followed by APP_NAME. Without a
        // file only APP_NAME is shown, even when hasChanged is set.
        setTitle(lastFile == null ? APP_NAME : lastFile.getName() + (hasChanged ? "*" : "") + " - " + APP_NAME);
    }

    public void updateValues() {
        logger.fine("Updating values.");
        // Value limits are recalculated first, before the ruler columns and time range are
        // refreshed.
        AXES.calcValueLimits();
        updateRulerColumns();
        updateTimeRange();
    }

    private void updateViews() {

        // The anonymous class is only used to look up the current method's name for the log
        // record.
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), "Updating views.");

        // Record which views are ticked before the menu is cleared, so the selection survives the
        // rebuild.
        Set<String> activeViews = new HashSet<>();
        for (int i = 0; i < VIEWS_MENU.getItemCount(); i++) {
            JMenuItem item = VIEWS_MENU.getItem(i);
            if (item.isSelected()) {
                activeViews.add(item.getText());
            }
        }

        VIEWS_MENU.removeAll();
        VIEWS_PANEL.removeAll();
        // Every toolbar button is hidden first. Only those reassigned below become visible again,
        // so buttons left over from a longer view list disappear.
        for (JToggleButton button: VIEW_BUTTONS) {
            button.setVisible(false);
        }

        int i = 0;
        for (String name: VIEWS.keySet()) {
            AbstractAction action = new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    AbstractButton source = (AbstractButton) event.getSource();
                    // The view is identified by the button text. A name no longer in VIEWS is
                    // ignored.
                    String name = source.getText();
                    if (!VIEWS.containsKey(name)) {
                        return;
                    }
                    Set<String> activeViews = new HashSet<>(ACTIVE_VIEWS);
                    // The menu item, the toolbar button and the panel button all share this
                    // action. Setting SELECTED_KEY keeps the other two in step with the one
                    // clicked.
                    putValue(Action.SELECTED_KEY, source.isSelected());
                    if (source.isSelected()) {
                        activeViews.add(name);
                    } else {
                        activeViews.remove(name);
                    }
                    setActiveViews(activeViews);
                }
            };
            action.putValue(Action.SHORT_DESCRIPTION, "Toggles view '" + action.getValue(Action.NAME) + "'");
            boolean selected = activeViews.contains(name);
            JMenuItem item = new JCheckBoxMenuItem(action);

            // the first ten views also get a toolbar button and an Alt+digit shortcut
            if (i < 10) {
                // For example, the tooltip becomes "Toggles view 'X' (Alt+3)" for the fourth view.
                action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.SHORT_DESCRIPTION) + " (Alt+" + i + ")");
                JToggleButton button = VIEW_BUTTONS[i];
                button.setAction(action);
                button.setSelected(selected);
                button.setVisible(true);
                // VK_0 to VK_9 are consecutive, so view 0 gets Alt+0 and view 9 gets Alt+9.
                item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, InputEvent.ALT_DOWN_MASK));
            }

            item.setSelected(selected);
            VIEWS_MENU.add(item);
            JToggleButton button = new JToggleButton(action);
            button.setSelected(selected);
            VIEWS_PANEL.add(button);
            i++;
        }

        // Reapplies the recorded selection to the rebuilt controls.
        setActiveViews(activeViews);
    }

    private class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

        private CheckBoxCellRenderer() {
            super();
            super.setHorizontalAlignment(SwingConstants.CENTER);
            super.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // One component is reused for every cell. Because it is opaque, the background is set
            // on each call so the selection colour shows.
            this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            // A null value renders as unticked.
            this.setSelected(value == null ? false : (Boolean) value);
            return this;
        }
    }

    /**
     * The cell value is ignored. The tick state is set from updateVisibility, and clicks go to the
     * action.
     */
    private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {

        private CheckBoxHeaderRenderer(Action action) {
            super(action);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return this;
        }
    }

    public static class Group {

        static String ELEMENT_NAME = "group";
        public String NAME;
        private List<String> PREFIXES;
        private List<Path> DIRS;

        public Group(final String name, final Collection<String> prefixes, final Collection<Path> directories) {
            this.NAME = name;
            this.PREFIXES = new ArrayList<>(prefixes);
            this.DIRS = new ArrayList<>(directories);
        }

        Group(Element element) {
            this(element.getAttributeNS(null, "id"), Group.getPrefixes(element), Group.getDirectories(element));
        }

        /**
         * Throws ClassCastException if the node is not an Element.
         */
        Group(Node node) {
            this((Element) node);
        }

        /**
         * Returns a new list, so callers cannot change the group's own directories.
         */
        public List<Path> getDirectories() {
            return new ArrayList<>(DIRS);
        }

        static List<Path> getDirectories(Element element) {
            List<Path> out = new ArrayList<>();
            // getElementsByTagNameNS searches all descendants, so nested directory elements are
            // collected too.
            NodeList dirs = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", "directory");
            for (int i = 0; i < dirs.getLength(); i++) {
                out.add(Paths.get(dirs.item(i).getTextContent()));
            }
            return out;
        }

        /**
         * LinkedHashMap keeps document order. A repeated id replaces the earlier group but keeps
         * that group's position.
         */
        static Map<String, Group> getInstances(Element element) {
            Map<String, Group> out = new LinkedHashMap<>();
            NodeList groups = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", ELEMENT_NAME);
            for (int i = 0; i < groups.getLength(); i++) {
                Group group = new Group(groups.item(i));
                out.put(group.NAME, group);
            }
            return out;
        }

        /**
         * Returns a new list, so callers cannot change the group's own prefixes.
         */
        public List<String> getPrefixes() {
            return new ArrayList<>(PREFIXES);
        }

        static List<String> getPrefixes(Element element) {
            List<String> out = new ArrayList<>();
            // Like directories, prefixes are matched at any depth below the element.
            NodeList prefixes = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", "prefix");
            for (int i = 0; i < prefixes.getLength(); i++) {
                out.add(prefixes.item(i).getTextContent());
            }
            return out;
        }

        String getToolTipText() {
            String out = "<html><h3>" + NAME + "</h3><h4>File Prefixes</h4>";
            for (String prefix : PREFIXES) {
                out += prefix;
                out += "<br />";
            }
            out += "<h4>Source Directories</h4>";
            for (Path dir : DIRS) {
                out += dir;
                out += "<br />";
            }
            out += "</html>";
            return out;
        }

        Element makeElement(Document doc) {
            Element out = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", ELEMENT_NAME);
            out.setAttributeNS(null, "id", NAME);
            // Marks the attribute as an XML ID so the group can be found with getElementById. The
            // structure written here is what Group(Element) reads back.
            out.setIdAttributeNS(null, "id", true);
            for (String prefix : PREFIXES) {
                Element prefixElem = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", "prefix");
                prefixElem.setTextContent(prefix);
                out.appendChild(prefixElem);
            }
            for (Path dir : DIRS) {
                Element dirElem = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", "directory");
                dirElem.setTextContent(dir.toString());
                out.appendChild(dirElem);
            }
            return out;
        }
    }
    
    private class SignalTableListener extends MouseAdapter implements TableModelListener {

        @Override
        public void mouseClicked(MouseEvent event) {

            logger.logp(Level.FINE, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), event.toString());
            Point point = event.getPoint();
            final int ROW = TABLE.rowAtPoint(point);

            switch (event.getButton()) {

                case MouseEvent.BUTTON3:
                    // A right click outside any row shows no menu.
                    if (ROW < 0) {
                        return;
                    }
                    
                    // Sorting or filtering can make the view row differ from the model row.
                    // AXES.SIGNALS is indexed by model row, so everything below uses ROW_MODEL.
                    final int ROW_MODEL = TABLE.convertRowIndexToModel(ROW);
                    int column = TABLE.columnAtPoint(point);

                    if (ROW_MODEL < 0) {
                        return;
                    }
                    
                    // The selection is captured when the menu opens, not when "Open in New Window"
                    // is clicked.
                    final int[] ROWS = getSelectedRows();

                    final Signal SIGNAL = AXES.SIGNALS.get(ROW_MODEL);
                                        
                    JPopupMenu menu = new JPopupMenu();

                    menu.add(toggleShowAction);

                    JMenuItem menuItem = new JMenuItem("Open in New Window...");
                    menuItem.setEnabled(ROWS.length > 0);
                    menuItem.setToolTipText("Open selected signals in new " + APP_NAME + " window");
                    menuItem.addActionListener(actionEvent -> {
                        List<Signal> selectedSignals = new ArrayList<>();
                        for (int row: ROWS) {
                            selectedSignals.add(new Signal(AXES.SIGNALS.get(row)));
                        }
                        new SwingWorker<Void, Void>() {
                            @Override
                            protected Void doInBackground() throws Exception {
                                setCursor(Skin.WAIT_CURSOR);
                                new TrendGUI(selectedSignals).setVisible(true);
                                setCursor(null);
                                return null;
                            }
                        }.execute();
                    });
                    menu.add(menuItem);

                    menu.addSeparator();

                    final AxesSignal.Ruler ruler;
                    // With no rulers, annotation at a ruler is disabled. With exactly one ruler,
                    // it is used wherever the click landed. With several, the clicked column picks
                    // the ruler, and a non-ruler column leaves it null.
                    switch (MODEL.getRulerCount()) {
                        case 0:
                            ruler = null;
                            break;
                        case 1:
                            ruler = MODEL.getRulers()[0];
                            break;
                        default:
                            ruler = MODEL.getRuler(column);
                            break;
                    }

                    menuItem = new JMenuItem("Add Text Annotation...");
                    menuItem.addActionListener(actionEvent -> {
                        // ruler is non-null here because the item is only enabled when a ruler was
                        // found.
                        logger.info("Adding text annotation at " + ruler.ID);
                        ImageIcon icon = new ImageIcon((Image) Skin.iconImages().get(0));
                        final String annText = (String) JOptionPane.showInputDialog(TrendGUI.this, "Annotation text:", "Add Text Annotation", JOptionPane.PLAIN_MESSAGE, icon, null, null);
                        if (annText != null && !annText.isEmpty()) {
                            SIGNAL.addAnnotation(new Annotation(Annotation.Type.TEXT, new long[] {ruler.time}, null, null, annText));
                            AXES.repaint();
                            hasChanged = true;
                            updateTitle();
                        }
                    });
                    menuItem.setEnabled(ruler != null);
                    menuItem.setToolTipText(ruler == null ? "Right-click on a ruler column to enable this action" : "Adds a text annotation to this signal at the time of " + ruler.ID);
                    menu.add(menuItem);

                    menuItem = new JMenuItem("Add Annotation...");
                    menuItem.addActionListener(actionEvent -> {
                        // Snapshot taken before the dialog opens. The file is only marked changed
                        // if the dialog left more annotations than this.
                        final int annCount = SIGNAL.ANNOTATIONS.size();
                        long[] timeLimits = AXES.getTimeLimits();
                        // The two visible-range limits come first, then the model's rulers. With 3
                        // rulers the array holds 5 entries, and the model's rulers occupy indices
                        // 2 to 4.
                        AxesSignal.Ruler[] rulers = new AxesSignal.Ruler[MODEL.getRulerCount() + 2];
                        rulers[0] = new AxesSignal.Ruler("start visible range", timeLimits[0]);
                        rulers[1] = new AxesSignal.Ruler("end visible range", timeLimits[1]);
                        System.arraycopy(MODEL.getRulers(), 0, rulers, 2, MODEL.getRulerCount());
                        final JDialog dialog = Annotation.createDialog(TrendGUI.this, SIGNAL, rulers);
                        dialog.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosed(WindowEvent event) {
                                logger.fine(event.toString());
                                if (SIGNAL.ANNOTATIONS.size() > annCount) {
                                    AXES.repaint();
                                    hasChanged = true;
                                    updateTitle();
                                }
                            }
                        });
                        dialog.setVisible(true);
                    });
                    menuItem.setToolTipText("Adds an annotation to this signal");
                    menu.add(menuItem);

                    JMenu delMenu = new JMenu("Delete Annotation");
                    delMenu.setEnabled(!SIGNAL.ANNOTATIONS.isEmpty());
                    menu.add(delMenu);

                    for (Annotation ann: SIGNAL.ANNOTATIONS) {
                        menuItem = new JMenuItem(Skin.getTitleCase(ann.getType().name()) + " Annotation: " + ann.getDescription());
                        menuItem.addActionListener(actionEvent -> {
                            Iterator<Annotation> IT = SIGNAL.ANNOTATIONS.iterator();
                            while (IT.hasNext()) {
                                if (IT.next().equals(ann)) {
                                    IT.remove();
                                    break;
                                }
                            }
                            AXES.repaint();
                        });
                        delMenu.add(menuItem);
                    }

                    menu.addSeparator();

                    if (allowAllActions) {

                        final String SIGNAL_STRING = SIGNAL.getName() + " (" + SIGNAL.getTag() + ")";

                        AbstractStandardAction spectralAction = new AbstractStandardAction(AbstractStandardAction.Type.SPECTRAL) {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                SpectralGUI spectrumGUI = new SpectralGUI(SIGNAL);
                                spectrumGUI.setIconImages(Skin.iconImages());
                                spectrumGUI.setVisible(true);
                            }
                        };
                        spectralAction.putValue(AbstractStandardAction.NAME, "Frequency Spectrum...");
                        spectralAction.putValue(AbstractStandardAction.SHORT_DESCRIPTION, "Open " + SIGNAL_STRING + " in Frequency Spectrum");
                        menu.add(new JMenuItem(spectralAction));

                        menu.addSeparator();

                        AbstractStandardAction editAction = new AbstractStandardAction("Edit Signal...", KeyEvent.VK_UNDEFINED, null, "Edit this signal") {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                EditGUI editGUI = new EditGUI(SIGNAL);
                                editGUI.addEditListener(SIGNAL_EVENT_LISTENER);
                                editGUI.setVisible(true);
                            }
                        };
                        editAction.putValue(AbstractStandardAction.SHORT_DESCRIPTION, "Edit " + SIGNAL_STRING);
                        menu.add(editAction);
                    }

                    JMenu conversionMenu = new JMenu("Convert Unit");
                    for (Signal.Unit unit: SIGNAL.getQuantity().getUnits()) {
                        final Signal.Unit UNIT = unit;
                        menuItem = new JMenuItem(unit.LABEL);
                        menuItem.addActionListener(actionEvent -> {
                            new SwingWorker<Void, Void>() {
                                @Override
                                protected Void doInBackground() throws Exception {
                                    logger.fine("Converting unit.");
                                    STATUS_PANEL.setIndeterminate(true);
                                    // The converted signal replaces the old one at the same model
                                    // row. Value limits and time range are then recomputed for the
                                    // new values.
                                    AXES.SIGNALS.set(ROW_MODEL, SIGNAL.convertTo(UNIT));
                                    AXES.updateValueLabel();
                                    AXES.calcValueLimits();
                                    updateTimeRange();
                                    // Keeps the unit cell in line with the signal just converted.
                                    MODEL.setValueAt(UNIT, ROW_MODEL, MODEL.unit);
                                    hasChanged = true;
                                    updateTitle();
                                    STATUS_PANEL.setIndeterminate(false);
                                    return null;
                                }
                            }.execute();
                        });
                        // The current unit is listed but disabled.
                        menuItem.setEnabled(unit != SIGNAL.getUnit());
                        conversionMenu.add(menuItem);
                    }

                    // A quantity with no units gets a disabled placeholder, so the submenu is
                    // never empty.
                    if (conversionMenu.getItemCount() == 0) {
                        menuItem = new JMenuItem("No unit conversion available");
                        menuItem.setEnabled(false);
                        conversionMenu.add(menuItem);
                    }

                    conversionMenu.setToolTipText("Converts unit of this signal");
                    menu.add(conversionMenu);

                    menu.add(removeNaNsAction);
                    menu.add(removeAction);

                    menu.show(TABLE, event.getPoint().x, event.getPoint().y);
                    return;

                case MouseEvent.BUTTON1:
                    // A left click below the last row clears the selection.
                    if (ROW < 0) {
                        TABLE.getSelectionModel().clearSelection();
                    }
                    break;
            }

        }

        @Override
        public void tableChanged(TableModelEvent event) {

            logger.logp(Level.FINEST, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), event.toString());

            final int ROW = event.getFirstRow();
            final int COL = event.getColumn();
            
            // The column numbers are fixed positions in the table model. The limit columns are
            // looked up from the model instead.
            switch (COL) {

                // A whole-table change reapplies line styles, per-row limits (null for auto range)
                // and visibility.
                case TableModelEvent.ALL_COLUMNS:
                    AXES.setLineStyles(MODEL.getLineStyles());
                    for (int row = 0; row < MODEL.getRowCount(); row++) {
                        AXES.setLimits(MODEL.isAutoRange(row) ? null : MODEL.getRange(row), row);
                    }
                    updateVisibility();
                    break;

                case 1: // visibility column
                    // A count mismatch means the model and the signal list are out of step, for
                    // example while rows are being added or removed. Updating then would misalign
                    // visibility flags with signals.
                    if (AXES.SIGNALS.size() != MODEL.getRowCount()) {
                        break;
                    }
                    updateVisibility();
                    updateTimeRange();
                    break;
                    
                case 2: // line style column
                    LineStyle lineStyle = (LineStyle) MODEL.getValueAt(ROW, COL);
                    AXES.LINE_STYLES.set(ROW, lineStyle);
                    AXES.repaint();
                    break;

                case 3: // tag column
                    AXES.SIGNALS.get(ROW).setTag((String) MODEL.getValueAt(ROW, COL));
                    break;

                case 4: // name column
                    AXES.SIGNALS.get(ROW).setName((String) MODEL.getValueAt(ROW, COL));
                    break;

                default:
                    if (COL != MODEL.lowLim && COL != MODEL.highLim) {
                        break;
                    }
                    if (MODEL.isAutoRange(ROW)) {
                        // Read whether manual limits were set before clearing them, because
                        // setLimits(null, ROW) discards that state. The time range is only
                        // recomputed when manual limits are actually dropped.
                        final boolean manLims = AXES.hasManualLims(ROW);
                        AXES.setLimits(null, ROW);
                        if (manLims) {
                            updateTimeRange();
                        }
                    } else {
                        double[] range = MODEL.getRange(ROW);
                        AXES.setLimits(range, ROW);
                    }
            }

            // Runs after every change, including the cases that break out early.
            fixColumnWidths();
        }

        private void updateVisibility() {

            logger.logp(Level.FINE, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), "Updating visibility.");

            boolean[] visibility = MODEL.getVisibility();

            // A failure is only logged, so the header check box below is still updated.
            try {
                AXES.setVisibility(visibility);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Failure setting axes visibility.", exception);
            }
                        
            // The header is ticked only when every signal is visible. An empty table leaves it
            // ticked.
            boolean all = true;
            for (boolean v: visibility) {
                all &= v;
            }

            CHECK_BOX_HEADER.setSelected(all);
            // The header check box is not itself a table cell, so the scroll pane is repainted to
            // redraw it.
            TABLE_SCROLL.repaint();
        }
    }
}

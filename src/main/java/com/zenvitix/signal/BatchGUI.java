/*
 * Builds a window that runs one operation over every signal in an input list and puts the results
 * in an output list. Signals come in by drag and drop or paste into the left list. The selected
 * tab picks reduction, resampling, filtering or a block diagram loaded from file, and the tab's
 * controls write their settings into fields. Apply calls process, which reads those fields. The
 * filtering controls redesign the filter and replot its frequency response on each change. Results
 * can be dragged out of the right list or opened in a trend window.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.Main;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.signal.blocks.Block;
import com.zenvitix.signal.blocks.BlockDiagram;
import com.zenvitix.signal.blocks.BlockDiagramGUI;
import com.zenvitix.signal.blocks.BlockLibraryGUI;
import com.zenvitix.signal.blocks.SignalBlock;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;

/**
 * Provides an interface for batch processing of signals.
 */
@SuppressWarnings("FieldMayBeFinal")
class BatchGUI extends JFrame {

    /**
     * Shared by every window of this class. Each window's Rename check box reads and writes this
     * one flag, and process consults it when naming results.
     */
    private static boolean rename = true;
    /**
     * The getToolTipText overrides read this each time a tooltip is shown. The setToolTipText
     * calls on the two lists read it only once, at construction, so a later change leaves those
     * list tooltips as they were.
     */
    private static boolean showToolTips = true;

    /**
     * Tab indices. The constructor adds the tabs in this order, so process can switch on
     * tabbedPane.getSelectedIndex() using these values.
     */
    private final static int REDUCTION = 0;
    private final static int RESAMPLING = 1;
    private final static int FILTERING = 2;
    private final static int SYSTEM = 3;

    static final String APP_NAME = "Batch Processing";
    private static final Logger LOGGER = Logger.getLogger(BatchGUI.class.getName());

    private int order; // filter order
    /**
     * Reset limit passed to DSP.reduce. It starts at 900, and its spinner keeps it within 2..7200.
     */
    private int reset;
    private int timeStep; // [ms]

    /**
     * Passed to DSP.reduce and kept within 0.001..1000 by its spinner.
     */
    private double threshold; // [variable]
    private double[] cutOffFreqs; // 0 -> fc1 / fs [-]
    // 1 -> fc2 / fs
    private File lastFile;
    /**
     * Handed out as the directory by every diagram listener created in this class.
     */
    private File openDir;

    /**
     * Designed by refreshFilter from the fields below and applied by process on the Filtering tab.
     */
    private DSP.Filter filter;
    private DSP.FilterType filterType;
    private DSP.Window windowingFun; // type of windowing function
    private DSP.Interpolate interpMethod;

    /**
     * Plot of the current filter's frequency response, refilled by each refreshFilter call.
     */
    private AxesXY AXES;
    /**
     * Diagram shown on the Block Diagram tab; list icons also paint against it.
     */
    private final BlockDiagram DIAGRAM;

    private final JList<Signal> inputList, outputList;
    private final JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Order matters here. DIAGRAM must exist before the cell renderer and makeSystemPanel use it.
     * Each tab builder also sets its default field values, so the filtering panel has designed a
     * filter before Apply can run.
     */
    BatchGUI() {
        super(APP_NAME);

        Main.debugMsg("EDT: " + SwingUtilities.isEventDispatchThread());

        DIAGRAM = new BlockDiagram();
        // The displayed diagram takes its input signals from the input list and its directory from
        // openDir; its other callbacks do nothing.
        DIAGRAM.addSignalEventListener(new SignalEvent.Listener() {
            @Override
            public void busy() {

            }

            @Override
            public void fireIssue(Throwable issue) {

            }

            @Override
            public File getDirectory() {
                return openDir;
            }

            @Override
            public List<Signal> getSignals() {
                // Returns the model's own list, so the diagram sees later additions and removals.
                return ((SignalListModel) inputList.getModel()).DATA;
            }

            @Override
            public void message(String message) {

            }

            @Override
            public void noIssues() {

            }

            @Override
            public void ready() {

            }

            @Override
            public void setChanged(boolean changed) {

            }

            @Override
            public void showWindow(boolean show) {

            }

            @Override
            public void signalEdited(SignalEvent e) {

            }

            @Override
            public void signalsUpdated(Collection<Signal> SIGNALS) {

            }
        });
        // Removing every mouse and motion listener the diagram registered leaves it view-only in
        // this window: clicks and drags on it do nothing.
        for (MouseListener listener : DIAGRAM.getMouseListeners()) {
            DIAGRAM.removeMouseListener(listener);
        }
        for (MouseMotionListener listener : DIAGRAM.getMouseMotionListeners()) {
            DIAGRAM.removeMouseMotionListener(listener);
        }

        // Shared by both lists. Each call builds a fresh button that serves only as a stamp, since
        // the list paints it rather than placing it, so it never receives clicks.
        final ListCellRenderer<Signal> SIGNAL_CELL_RENDERER = new ListCellRenderer<Signal>() {
            @Override
            public Component getListCellRendererComponent(JList list, final Signal signal, int index, boolean isSelected, boolean hasFocus) {

                // A transparent 70 by 70 image, with the signal block icon drawn at offset 5,5
                // inside it.
                final BufferedImage image = new BufferedImage(70, 70, BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                // The block takes the signal's tag and name; DIAGRAM serves only as the component
                // the icon paints for.
                new SignalBlock(signal.getTag(), signal.getName()).paintIcon(DIAGRAM, g, 5, 5);
                g.dispose();

                JButton out = new JButton(getSignalID(signal), new ImageIcon(image)) {

                    @Override
                    public String getToolTipText(MouseEvent event) {
                        return showToolTips
                                ? signal.getToolTipHTML()
                                : null;
                    }
                };
                out.setHorizontalTextPosition(SwingConstants.CENTER);
                out.setOpaque(false);
                out.setToolTipText(""); // helps getToolTipText(MouseEvent) be called
                out.setVerticalTextPosition(SwingConstants.BOTTOM);

                // Selection and focus both use the list's selection colours. Unselected cells get
                // a transparent background so the skin shows through.
                if (isSelected) {
                    out.setBackground(list.getSelectionBackground());
                    out.setForeground(list.getSelectionForeground());
                } else {
                    out.setBackground(Skin.transparent);
                }
                if (hasFocus) {
                    out.setBackground(list.getSelectionBackground());
                    out.setForeground(list.getSelectionForeground());
                }

                return out;
            }
        };

        //
        // IMPORT
        //
        inputList = new JList<>(new SignalListModel());
        // Delete removes the selected signals from this list only.
        inputList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_DELETE:
                        removeSelected(inputList);
                        break;
                }
            }
        });
        // A right click opens a popup at the pointer. Its items are disabled when the list is
        // empty or nothing is selected.
        inputList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                switch (event.getButton()) {
                    case MouseEvent.BUTTON3:
                        final JMenuItem SELECT_ITEM = new JMenuItem("Select All");
                        // Selecting 0 to size - 1 picks every cell. The item is disabled on an
                        // empty list, where the range would be 0 to -1.
                        SELECT_ITEM.addActionListener(e -> inputList.getSelectionModel().setSelectionInterval(0, inputList.getModel().getSize() - 1));
                        SELECT_ITEM.setEnabled(inputList.getModel().getSize() > 0);

                        final JMenuItem REMOVE_ITEM = new JMenuItem("Remove Selected Signals");
                        REMOVE_ITEM.addActionListener(e -> removeSelected(inputList));
                        REMOVE_ITEM.setEnabled(inputList.getSelectedIndex() >= 0);

                        final JPopupMenu MENU = new JPopupMenu();
                        MENU.add(SELECT_ITEM);
                        MENU.add(REMOVE_ITEM);
                        MENU.show(inputList, event.getPoint().x, event.getPoint().y);
                        break;
                }
            }
        });
        inputList.setCellRenderer(SIGNAL_CELL_RENDERER);
        inputList.setDragEnabled(true);
        inputList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        inputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Accepts only Signal.DATA_FLAVOUR. A drop must offer COPY, which is then forced as the
        // drop action so the source keeps its signals.
        inputList.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                // A paste carries no drop actions and is accepted as is.
                if (!support.isDrop()) {
                    return support.isDataFlavorSupported(Signal.DATA_FLAVOUR);
                }
                if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)
                        && (support.getSourceDropActions() & COPY) == COPY) {
                    support.setDropAction(COPY);
                    return true;
                }

                return false;
            }

            @Override
            public int getSourceActions(JComponent component) {
                return COPY;
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                if (canImport(support)) {
                    if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                        Transferable transferable = support.getTransferable();

                        List<Signal> signals;
                        try {
                            // Unchecked cast: the flavour is expected to carry a List of Signal. A
                            // failed read is logged and the import refused.
                            signals = (List<Signal>) transferable.getTransferData(Signal.DATA_FLAVOUR);
                        } catch (UnsupportedFlavorException | IOException exception) {
                            LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            return false;
                        }

                        // Goes through addData, so signals already listed are skipped and the
                        // window is repacked.
                        addData(signals);

                        return true;
                    }
                }

                return false;
            }
        });
        inputList.setToolTipText(showToolTips
                ? "<html>Drag signals from a " + TrendGUI.APP_NAME + " window<br />"
                + "Use <code>Delete</code> to remove signals</html>"
                : null);
        // -1 lets HORIZONTAL_WRAP fit as many cells per row as the width allows.
        inputList.setVisibleRowCount(-1);
        JScrollPane inputScroll = Skin.makeScrollPane(inputList);
        inputScroll.setPreferredSize(new Dimension(200, 200));
        inputScroll.setViewportBorder(Skin.getBorder("Input"));

        //
        // EXPORT
        //
        outputList = new JList<>(new SignalListModel());
        outputList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_DELETE:
                        removeSelected(outputList);
                        break;
                }
            }
        });
        outputList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                switch (event.getButton()) {
                    case MouseEvent.BUTTON3:
                        final JMenuItem SELECT_ITEM = new JMenuItem("Select All");
                        SELECT_ITEM.addActionListener(e -> outputList.getSelectionModel().setSelectionInterval(0, outputList.getModel().getSize() - 1));
                        SELECT_ITEM.setEnabled(outputList.getModel().getSize() > 0);

                        final JMenuItem VIEW_ITEM = new JMenuItem("Open Selected Signals");
                        VIEW_ITEM.addActionListener(e -> {
                            // Opens the selected results together in a new trend window.
                            final TrendGUI GUI = new TrendGUI(outputList.getSelectedValuesList());
                            GUI.setVisible(true);
                        });
                        VIEW_ITEM.setEnabled(outputList.getSelectedIndex() >= 0);

                        final JMenuItem REMOVE_ITEM = new JMenuItem("Remove Selected Signals");
                        REMOVE_ITEM.addActionListener(e -> removeSelected(outputList));
                        REMOVE_ITEM.setEnabled(outputList.getSelectedIndex() >= 0);

                        final JPopupMenu MENU = new JPopupMenu();
                        MENU.add(SELECT_ITEM);
                        MENU.add(VIEW_ITEM);
                        MENU.add(REMOVE_ITEM);
                        MENU.show(outputList, event.getPoint().x, event.getPoint().y);
                        break;
                }
            }
        });
        outputList.setCellRenderer(SIGNAL_CELL_RENDERER);
        outputList.setDragEnabled(true);
        outputList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        outputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        outputList.setTransferHandler(new TransferHandler() {
            @Override
            public Transferable createTransferable(JComponent component) {
                // Snapshot of the selection when the drag starts; the Transferable hands out this
                // same list.
                List<Signal> SIGNALS = ((JList<Signal>) component).getSelectedValuesList();

                if (!SIGNALS.isEmpty()) {
                    // The drag image widens by 10 pixels per signal: for 3 signals it is 90 by 70,
                    // with icons at x = 5, 15 and 25. Drawing from last to first leaves the first
                    // signal's icon on top. With no selection no drag image is set, but an empty
                    // list is still offered.
                    final BufferedImage IMAGE = new BufferedImage(60 + 10 * SIGNALS.size(), 70, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = IMAGE.getGraphics();
                    for (int i = SIGNALS.size() - 1; i >= 0; i--) {
                        new SignalBlock(SIGNALS.get(i).getTag(), "").paintIcon(component, g, 5 + 10 * i, 5);
                    }
                    g.dispose();
                    setDragImage(IMAGE);
                    // Centres the drag image on the pointer.
                    setDragImageOffset(new Point(IMAGE.getWidth() / 2, IMAGE.getHeight() / 2));
                }

                return new Transferable() {
                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        // The requested flavour is not checked here; only Signal.DATA_FLAVOUR is
                        // advertised.
                        return SIGNALS;
                    }

                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{Signal.DATA_FLAVOUR};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.equals(Signal.DATA_FLAVOUR);
                    }
                };
            }

            @Override
            public int getSourceActions(JComponent component) {
                return COPY;
            }
        });
        outputList.setToolTipText(showToolTips
                ? "<html>Drag signals to a " + TrendGUI.APP_NAME + " window<br />"
                + "Use <code>Delete</code> to remove signals</html>"
                : null);
        outputList.setVisibleRowCount(-1);
        // Overrides getToolTipText so the hint follows showToolTips at hover time. The lines below
        // make the pane transparent and borderless by hand.
        JScrollPane outputScroll = new JScrollPane(outputList) {
            @Override
            public String getToolTipText(MouseEvent event) {
                return showToolTips
                        ? "<html>Drag signals to a " + TrendGUI.APP_NAME + " window<br />"
                        + "Use <code>Delete</code> to remove signals</html>"
                        : null;
            }
        };
        outputScroll.getViewport().setOpaque(false);
        outputScroll.setBorder(null);
        outputScroll.setOpaque(false);
        outputScroll.setPreferredSize(new Dimension(200, 200));
        outputScroll.setViewportBorder(Skin.getBorder("Output"));

        //
        // ASSEMBLY
        //
        tabbedPane.setOpaque(false);
        // The insertion index equals the constant, so tab positions match the cases in process.
        tabbedPane.add(makeReductionPanel(), "Data Reduction", REDUCTION);
        tabbedPane.add(makeResamplingPanel(), "Resampling", RESAMPLING);
        tabbedPane.add(makeFilteringPanel(), "Filtering", FILTERING);
        tabbedPane.add(makeSystemPanel(), "Block Diagram", SYSTEM);

        final JCheckBox RENAME_CB = new JCheckBox("Rename", rename) {
            @Override
            public String getToolTipText(MouseEvent event) {
                return showToolTips
                        ? "Appends the applied action to signal names"
                        : null;
            }
        };
        // Writes the static flag, so the choice carries over to windows opened later, whose check
        // boxes start from it.
        RENAME_CB.addActionListener(event -> rename = ((AbstractButton) event.getSource()).isSelected());
        RENAME_CB.setToolTipText(""); // helps getToolTipText(MouseEvent) be called
        // Runs process on the event thread under a wait cursor, logging any Exception and then
        // restoring the cursor.
        final AbstractStandardAction APPLY_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.PLAY) {
            @Override
            public void actionPerformed(ActionEvent event) {
                setCursor(Skin.WAIT_CURSOR);
                try {
                    process();
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                }
                setCursor(null);
            }
        };
        APPLY_ACTION.putValue(AbstractAction.DEFAULT, true);
        APPLY_ACTION.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
        APPLY_ACTION.putValue(AbstractAction.NAME, "Apply");
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setOpaque(false);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(RENAME_CB);
        buttonPanel.add(Box.createHorizontalGlue());
        JButton applyButton = new JButton(APPLY_ACTION);
        buttonPanel.add(applyButton);

        final JPanel MAIN_PANEL = new JPanel();
        MAIN_PANEL.setLayout(new BoxLayout(MAIN_PANEL, BoxLayout.PAGE_AXIS));
        MAIN_PANEL.setOpaque(false);
        MAIN_PANEL.add(tabbedPane);
        MAIN_PANEL.add(buttonPanel);

        // Input list on the left, tabs and buttons in the middle, output list on the right; each
        // divider collapses with one click.
        final JSplitPane INPUT_SPLIT_PANE = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, inputScroll, MAIN_PANEL);
        INPUT_SPLIT_PANE.setBackground(Skin.transparent);
        INPUT_SPLIT_PANE.setOneTouchExpandable(true);
        INPUT_SPLIT_PANE.setOpaque(false);

        final JSplitPane OUTPUT_SPLIT_PANE = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, INPUT_SPLIT_PANE, outputScroll);
        OUTPUT_SPLIT_PANE.setBackground(Skin.transparent);
        OUTPUT_SPLIT_PANE.setOneTouchExpandable(true);
        OUTPUT_SPLIT_PANE.setOpaque(false);

        super.setContentPane(Skin.makePanel(OUTPUT_SPLIT_PANE));
        // Closing goes through exit, with the default close operation turned off, so the
        // application ends only when this was the last window.
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                exit();
            }
        });
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        // Packs after the content is set, so the first size fits the preferred sizes, including
        // 200 by 200 for each list.
        super.pack();
        super.setLocationByPlatform(true);
    }

    /**
     * Appends through the model, which ignores signals already listed (by equals), then repacks
     * the window to fit the larger list.
     */
    final void addData(List<Signal> SIGNALS) {
        final SignalListModel MODEL = (SignalListModel) inputList.getModel();
        SIGNALS.forEach((signal) -> MODEL.add(signal));

        pack();
    }

    /**
     * Each invocation opens a new, independent window, built later on the event thread through
     * invokeLater.
     */
    static AbstractStandardAction getNewAction() {
        final AbstractStandardAction OUT = new AbstractStandardAction(AbstractStandardAction.Type.BATCH) {
            @Override
            public void actionPerformed(ActionEvent event) {
                SwingUtilities.invokeLater(() -> new BatchGUI().setVisible(true));
            }
        };

        OUT.putValue(AbstractAction.ACCELERATOR_KEY, null);
        OUT.putValue(AbstractAction.NAME, APP_NAME);
        OUT.putValue(AbstractAction.SHORT_DESCRIPTION, "Opens new " + APP_NAME + " window");

        return OUT;
    }

    /**
     * Affects every window, since the flag is static; see showToolTips for which tooltips follow
     * it.
     */
    static void setShowToolTips(boolean show) {
        showToolTips = show;
    }

    /**
     * Disposes this window, then ends the JVM only if no other frame is still displayable. A
     * disposed frame stays in Frame.getFrames() but reports not displayable, so this one does not
     * block the exit.
     */
    private void exit() {
        setVisible(false);
        dispose();

        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable()) {
                return;
            }
        }

        System.exit(0);
    }

    /**
     * Short label under a list icon. It uses the tag, or the name when the tag is empty, cut to 12
     * characters. An 18-character tag keeps its first 9 characters plus three dots, 12 in all; a
     * 12-character value is kept whole.
     */
    private static String getSignalID(Signal signal) {
        String out = signal.getTag();
        if (out.length() > 12) {
            out = out.substring(0, 9) + "...";
        } else if (out.isEmpty()) {
            out = signal.getName();
            if (out.length() > 12) {
                out = out.substring(0, 9) + "...";
            }
        }
        return out;
    }

    /**
     * Sets the filter defaults, builds the controls that edit them, and ends with refreshFilter,
     * which needs the AXES created here. Each control change redesigns the filter and redraws its
     * response.
     */
    private JPanel makeFilteringPanel() {
        double stepSize = 0.001; // SpinnerNumberModel step size

        filterType = DSP.FilterType.LOW_PASS;
        cutOffFreqs = new double[]{0.01, 0.02}; // lowest and highest
        order = 60; // default filter order
        windowingFun = DSP.Window.Blackman; // default window

        AXES = new AxesXY(Skin.getScreenSize(0.3));
        AXES.setAntiAliasing(true);

        // listener for cut off frequency 0
        final JSpinner CUT_OFF_FREQ_SPINNER0
                = new JSpinner(new SpinnerNumberModel(cutOffFreqs[0], stepSize, 0.5, stepSize));
        // In low- and high-pass modes this spinner alone sets the cut-off. In band modes it must
        // stay below the upper cut-off. A rejected value is put back by setValue, which fires this
        // listener again with the old, valid value. The range 0.001..0.5 is a fraction of the
        // sample rate, 0.5 being Nyquist.
        CUT_OFF_FREQ_SPINNER0.addChangeListener((final ChangeEvent CE) -> {
            final double VALUE = (Double) ((JSpinner) CE.getSource()).getValue();
            switch (filterType) {
                case LOW_PASS:
                case HIGH_PASS:
                    cutOffFreqs[0] = VALUE;
                    break;
                case BAND_PASS:
                case BAND_REJECT:
                    if (VALUE < cutOffFreqs[1]) {
                        cutOffFreqs[0] = VALUE;
                    } else {
                        ((JSpinner) CE.getSource()).setValue(cutOffFreqs[0]);
                    }
                    break;
            }
            refreshFilter();
        });
        CUT_OFF_FREQ_SPINNER0.setToolTipText("Fraction of the signal sample rate");

        // listener for cut off frequency 1
        final JSpinner CUT_OFF_FREQ_SPINNER1
                = new JSpinner(new SpinnerNumberModel(cutOffFreqs[1], stepSize, 0.5, stepSize));
        // Upper cut-off, used only in band modes; the type listener disables it otherwise. It must
        // stay above the lower cut-off, with the same revert through setValue as above.
        CUT_OFF_FREQ_SPINNER1.addChangeListener((final ChangeEvent CE) -> {
            final double VALUE = (Double) ((JSpinner) CE.getSource()).getValue();

            if (VALUE > cutOffFreqs[0]) {
                cutOffFreqs[1] = VALUE;
            } else {
                ((JSpinner) CE.getSource()).setValue(cutOffFreqs[1]);
            }
            refreshFilter();
        });
        CUT_OFF_FREQ_SPINNER1.setToolTipText("Fraction of the signal sample rate");

        // listener for filter order
        final JSpinner ORDER_SPINNER = new JSpinner(new SpinnerNumberModel(order, 2, 3600, 2));
        ORDER_SPINNER.addChangeListener((final ChangeEvent CE) -> {
            order = (Integer) ((JSpinner) CE.getSource()).getValue();
            refreshFilter();
        });

        // listener for windowing function
        final JComboBox<DSP.Window> FILTER_WINDOW_COMBO_BOX
                = new JComboBox<>(DSP.Window.values());
        FILTER_WINDOW_COMBO_BOX.addActionListener((ActionEvent AE) -> {
            windowingFun = (DSP.Window) ((JComboBox) AE.getSource()).getSelectedItem();
            refreshFilter();
        });
        // Shows the stored default window in the box.
        FILTER_WINDOW_COMBO_BOX.setSelectedItem(windowingFun);

        // listener for filter type
        final JComboBox<DSP.FilterType> FILTER_TYPE_COMBO_BOX
                = new JComboBox<>(DSP.FilterType.values());
        // Enables only the controls the chosen type uses. Entering a band mode with the lower
        // cut-off at or above the upper one separates them by 0.001: 0.30 and 0.02 become 0.30 and
        // 0.301. If the upper is already 0.5, the lower drops to 0.499 instead. The moving average
        // uses neither cut-off nor window.
        FILTER_TYPE_COMBO_BOX.addActionListener((ActionEvent AE) -> {
            filterType = (DSP.FilterType) ((JComboBox) AE.getSource()).getSelectedItem();

            switch (filterType) {
                case LOW_PASS:
                case HIGH_PASS:
                    CUT_OFF_FREQ_SPINNER0.setEnabled(true);
                    CUT_OFF_FREQ_SPINNER1.setEnabled(false);
                    FILTER_WINDOW_COMBO_BOX.setEnabled(true);
                    break;
                case BAND_PASS:
                case BAND_REJECT:
                    if (cutOffFreqs[0] >= cutOffFreqs[1]) {
                        if (cutOffFreqs[1] < 0.5) {
                            cutOffFreqs[1] = cutOffFreqs[0] + 0.001;
                            CUT_OFF_FREQ_SPINNER1.setValue(cutOffFreqs[1]);
                        } else {
                            cutOffFreqs[0] = cutOffFreqs[1] - 0.001;
                            CUT_OFF_FREQ_SPINNER0.setValue(cutOffFreqs[0]);
                        }
                    }
                    CUT_OFF_FREQ_SPINNER0.setEnabled(true);
                    CUT_OFF_FREQ_SPINNER1.setEnabled(true);
                    FILTER_WINDOW_COMBO_BOX.setEnabled(true);
                    break;
                case MOVING_AVERAGE:
                    CUT_OFF_FREQ_SPINNER0.setEnabled(false);
                    CUT_OFF_FREQ_SPINNER1.setEnabled(false);
                    FILTER_WINDOW_COMBO_BOX.setEnabled(false);
                    break;
                default:
                    throw new AssertionError("Unsupported filter type: " + filterType);
            }

            refreshFilter();
        });
        FILTER_TYPE_COMBO_BOX.setSelectedItem(filterType);

        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.setOpaque(false);

        // Grid rows: 0 type, 1 both cut-offs, 2 order, 3 window. Gridwidth goes to 2 for the two
        // combo boxes and back to 1 for the labels and spinners.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.insets = new Insets(0, 10, 0, 10);

        // 0, 0
        c.gridx = 0;
        c.gridy = 0;
        configPanel.add(new JLabel("Filter type"), c);
        c.gridx++;
        c.gridwidth++;
        configPanel.add(FILTER_TYPE_COMBO_BOX, c);

        // 0, 1
        c.gridx = 0;
        c.gridy++;
        c.gridwidth--;
        configPanel.add(new JLabel("Cut-off frequencies"), c);
        c.gridx++;
        configPanel.add(CUT_OFF_FREQ_SPINNER0, c);
        c.gridx++;
        configPanel.add(CUT_OFF_FREQ_SPINNER1, c);

        // 0, 2
        c.gridx = 0;
        c.gridy++;
        configPanel.add(new JLabel("Filter order"), c);
        c.gridx++;
        configPanel.add(ORDER_SPINNER, c);

        // 0, 3
        c.gridx = 0;
        c.gridy++;
        configPanel.add(new JLabel("Windowing function"), c);
        c.gridx++;
        c.gridwidth++;
        configPanel.add(FILTER_WINDOW_COMBO_BOX, c);

        final JPanel OUT = new JPanel(new BorderLayout(10, 10));
        OUT.add(AXES, BorderLayout.CENTER);
        OUT.add(configPanel, BorderLayout.PAGE_END);
        OUT.setOpaque(false);

        // Initial design, so process has a filter even if no control is touched.
        refreshFilter();

        return OUT;
    }

    /**
     * Time step runs from 1 ms to 3,600,000 ms (one hour), default 1000. The interpolation method
     * chosen here goes to DSP.resample.
     */
    private JPanel makeResamplingPanel() {
        timeStep = 1000;
        interpMethod = DSP.Interpolate.LINEAR;

        // listener for time step
        final JSpinner TIME_STEP_SPINNER
                = new JSpinner(new SpinnerNumberModel(timeStep, 1, 60 * 60 * 1000, 1));
        TIME_STEP_SPINNER.addChangeListener((final ChangeEvent CE) -> {
            // Read through the model's Number, so the value arrives as an int.
            timeStep = ((SpinnerNumberModel) ((JSpinner) CE.getSource()).getModel()).getNumber().intValue();
        });
        TIME_STEP_SPINNER.setToolTipText("Sets the allowable threshold");

        // listener for interpolation method
        final JComboBox<DSP.Interpolate> INTERMEDIATE_VALUES_COMBO_BOX
                = new JComboBox<>(DSP.Interpolate.values());
        INTERMEDIATE_VALUES_COMBO_BOX.addActionListener((ActionEvent AE) -> {
            interpMethod = (DSP.Interpolate) ((JComboBox) AE.getSource()).getSelectedItem();
        });
        INTERMEDIATE_VALUES_COMBO_BOX.setSelectedItem(interpMethod);

        final JPanel OUT = new JPanel(new GridBagLayout());
        OUT.setOpaque(false);

        // controls
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.insets = new Insets(0, 10, 0, 10);

        c.gridx = 0;
        c.gridy = 0;
        OUT.add(new JLabel("Time step [ms]"), c);

        c.gridx++;
        OUT.add(TIME_STEP_SPINNER, c);

        c.gridx = 0;
        c.gridy++;
        OUT.add(new JLabel("Interpolation method"), c);

        c.gridx++;
        OUT.add(INTERMEDIATE_VALUES_COMBO_BOX, c);

        return OUT;
    }

    /**
     * Threshold runs 0.001..1000 in steps of 0.001, default 0.1. The reset limit runs 2..7200 in
     * steps of 1, default 900 (15 * 60).
     */
    private JPanel makeReductionPanel() {
        threshold = 0.1;
        reset = 15 * 60;

        // listener for threshold
        final JSpinner THRESHOLD_SPINNER
                = new JSpinner(new SpinnerNumberModel(threshold, 0.001, 1000, 0.001));
        THRESHOLD_SPINNER.addChangeListener((final ChangeEvent CE) -> {
            threshold = (Double) ((JSpinner) CE.getSource()).getValue();
        });
        THRESHOLD_SPINNER.setToolTipText("Sets the allowable threshold");

        // listener for reset trigger
        final JSpinner RESET_SPINNER
                = new JSpinner(new SpinnerNumberModel(reset, 2, 60 * 60 * 2, 1));
        RESET_SPINNER.addChangeListener((final ChangeEvent CE) -> {
            reset = (Integer) ((JSpinner) CE.getSource()).getValue();
        });
        RESET_SPINNER.setToolTipText("Sets the algorithm reset limit");

        final JPanel OUT = new JPanel(new GridBagLayout());
        OUT.setOpaque(false);

        // controls
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.insets = new Insets(0, 10, 0, 10);

        c.gridx = 0;
        c.gridy = 0;
        OUT.add(new JLabel("Threshold"), c);

        c.gridx++;
        OUT.add(THRESHOLD_SPINNER, c);

        c.gridx = 0;
        c.gridy++;
        OUT.add(new JLabel("Reset limit"), c);

        c.gridx++;
        OUT.add(RESET_SPINNER, c);

        return OUT;
    }

    /**
     * Block Diagram tab: a row of buttons (open a diagram into DIAGRAM, plus the diagram and
     * library actions) above a scrolling view of DIAGRAM.
     */
    private JPanel makeSystemPanel() {
        final JPanel OUT = new JPanel(new BorderLayout());
        OUT.setOpaque(false);

        final AbstractStandardAction OPEN_ACTION
                = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent AE) {
                // Only BDZ files are offered. The last successfully opened file is preselected if
                // it still exists and passes the filter.
                final JFileChooser FILE_CHOOSER = new JFileChooser();
                FILE_CHOOSER.setAcceptAllFileFilterUsed(false);
                FILE_CHOOSER.setDialogTitle("Open block diagram");
                FILE_CHOOSER.setFileFilter(FileIO.Type.BDZ.FILE_FILTER);
                if (lastFile != null && lastFile.exists()
                        && FileIO.Type.BDZ.FILE_FILTER.accept(lastFile)) {
                    FILE_CHOOSER.setSelectedFile(lastFile);
                }

                switch (FILE_CHOOSER.showDialog(BatchGUI.this, "Open")) {
                    case JFileChooser.APPROVE_OPTION:
                        final File FILE = FILE_CHOOSER.getSelectedFile();
                        // A null result means success, and only then is the file remembered for
                        // process. Cancelling leaves everything unchanged.
                        final String FAIL_MSG = DIAGRAM.open(FILE);

                        if (FAIL_MSG == null) {
                            lastFile = FILE;
                        } else {
                            LOGGER.severe(FAIL_MSG);
                        }
                        break;
                }
            }
        };
        OPEN_ACTION.putValue(AbstractAction.SHORT_DESCRIPTION, "Opens an existing block diagram");

        final JPanel CONTROL_PANEL = new JPanel();
        CONTROL_PANEL.setOpaque(false);
        CONTROL_PANEL.add(OPEN_ACTION.makeButton());
        CONTROL_PANEL.add(BlockDiagramGUI.getNewAction(null).makeButton());
        CONTROL_PANEL.add(BlockLibraryGUI.getOpenAction().makeButton());
        OUT.add(CONTROL_PANEL, BorderLayout.PAGE_START);

        final JScrollPane DIAGRAM_SCROLL = Skin.makeScrollPane(DIAGRAM);
        OUT.add(DIAGRAM_SCROLL, BorderLayout.CENTER);

        return OUT;
    }

    /**
     * Runs the selected tab's operation over every input signal and fills the output list. With no
     * input it returns before clearing, so earlier results stay; otherwise the output is cleared
     * first. The model drops results equal to one already listed.
     */
    private void process() {
        if (inputList.getModel().getSize() == 0) {
            return;
        }

        final SignalListModel OUT_MODEL = (SignalListModel) outputList.getModel();
        OUT_MODEL.clear();

        Signal out;
        Signal in;
        switch (tabbedPane.getSelectedIndex()) {
            // Each branch makes one result per input, in list order. With rename on, the operation
            // is appended to the result's name, so "Flow" becomes "Flow (reduced)".
            case REDUCTION:
                for (int i = 0; i < inputList.getModel().getSize(); i++) {
                    in = inputList.getModel().getElementAt(i);
                    out = DSP.reduce(in, threshold, reset);
                    if (rename) {
                        out.setName(out.getName() + " (reduced)");
                    }
                    OUT_MODEL.add(out);
                }

                // The cursor is restored here and again by the Apply action.
                setCursor(null);
                break;
            case RESAMPLING:
                for (int i = 0; i < inputList.getModel().getSize(); i++) {
                    in = inputList.getModel().getElementAt(i);
                    // Resamples onto a fixed time step, using nearest-value extrapolation beyond
                    // the signal's ends.
                    out = DSP.resample(in, timeStep, interpMethod, DSP.Extrapolate.NEAREST);
                    if (rename) {
                        out.setName(out.getName() + " (resampled)");
                    }
                    OUT_MODEL.add(out);
                }

                setCursor(null);
                break;
            case FILTERING:
                for (int i = 0; i < inputList.getModel().getSize(); i++) {
                    in = inputList.getModel().getElementAt(i);
                    // Uses the filter last designed by refreshFilter.
                    out = filter.apply(in);
                    if (rename) {
                        out.setName(out.getName() + " (filtered)");
                    }
                    OUT_MODEL.add(out);
                }

                setCursor(null);
                break;
            case SYSTEM:
                // Without a readable remembered file nothing is produced, and the output list
                // stays empty.
                if (lastFile != null && lastFile.canRead()) {
                    // ready the diagram
                    DIAGRAM.open(lastFile);

                    // Each signal gets its own diagram loaded from the same file. That diagram's
                    // listener supplies only this one signal, so results don't mix.
                    for (final Signal signal : ((SignalListModel) inputList.getModel()).DATA) {
                        final BlockDiagram diagram = new BlockDiagram();
                        diagram.addSignalEventListener(new SignalEvent.Listener() {
                            @Override
                            public void busy() {
                            }

                            @Override
                            public void fireIssue(Throwable issue) {
                                LOGGER.log(Level.SEVERE, issue.getLocalizedMessage(), issue);
                            }

                            @Override
                            public File getDirectory() {
                                return openDir;
                            }

                            @Override
                            public List<Signal> getSignals() {
                                List<Signal> out = new ArrayList<>();
                                out.add(signal);

                                return out;
                            }

                            @Override
                            public void message(String message) {
                                LOGGER.info(message);
                            }

                            @Override
                            public void noIssues() {
                            }

                            @Override
                            public void ready() {
                                // Results are added here, when the diagram reports ready, rather
                                // than in the loop. A diagram with no output is only logged. On
                                // success the listener removes itself, so a later ready call no
                                // longer reaches it.
                                final Block.Data O_DATA = diagram.getOutput();
                                if (O_DATA == null) {
                                    LOGGER.info("There's no system output; "
                                            + "a system requires an Input, an Output, and something in between");
                                } else {
                                    diagram.removeSignalEventListener(this);

                                    // The result takes the input's tag. With rename on it is named
                                    // after the input plus the file, e.g. "Flow (model.bdz)".
                                    O_DATA.SIGNAL.setTag(signal.getTag());
                                    if (rename) {
                                        O_DATA.SIGNAL.setName(signal.getName()
                                                + " (" + lastFile.getName() + ")");
                                    }
                                    OUT_MODEL.add(O_DATA.SIGNAL);
                                }
                            }

                            @Override
                            public void setChanged(boolean changed) {

                            }

                            @Override
                            public void showWindow(boolean show) {
                                // Lets the diagram hide or show this window.
                                BatchGUI.this.setVisible(show);
                            }

                            @Override
                            public void signalEdited(SignalEvent se) {

                            }

                            @Override
                            public void signalsUpdated(Collection<Signal> signals) {

                            }
                        });
                        diagram.open(lastFile);
                    }
                }

                break;
            default:
                // The cursor is reset here because this AssertionError is not an Exception. It
                // passes the Apply action's catch and skips the reset that follows it.
                setCursor(null);
                throw new AssertionError("Unsupported tabbed pane: "
                        + tabbedPane.getSelectedIndex());
        }
    }

    /**
     * Redesigns the filter from the current type, cut-offs, order and window, then plots the
     * magnitude spectrum of its kernel on AXES.
     */
    private void refreshFilter() {
        // design the filter
        switch (filterType) {
            case LOW_PASS:
                filter = DSP.getLowPassFilter(cutOffFreqs[0], order, windowingFun);
                break;
            case HIGH_PASS:
                filter = DSP.getHighPassFilter(cutOffFreqs[0], order, windowingFun);
                break;
            case BAND_PASS:
                filter = DSP.getBandPassFilter(cutOffFreqs, order, windowingFun);
                break;
            case BAND_REJECT:
                filter = DSP.getBandRejectFilter(cutOffFreqs, order, windowingFun);
                break;
            case MOVING_AVERAGE:
                // Averages order + 1 points, e.g. 61 for the default order of 60.
                filter = DSP.getMovingAverageFilter(order + 1);
                break;
            default:
                throw new AssertionError("Unsupported filter type: " + filterType);
        }

        // The FFT length is the power of two above the kernel length: highestOneBit(n) is at most
        // n, so doubling it exceeds n for any n of 1 or more. For n = 61, highestOneBit gives 32,
        // blockSize is 64 and the plot gets 33 bins.
        int n = filter.KERNEL.length;
        int blockSize = Integer.highestOneBit(n) << 1;

        double[] freqs = new double[blockSize / 2 + 1];
        double[] dft = new double[freqs.length];

        double[][] x = new double[2][blockSize];

        // Bins are evenly spaced from 0 to 0.5 of the sample rate: with 33 bins the step is 0.5 /
        // 32 = 0.015625.
        for (int i = 0; i < freqs.length; i++) {
            freqs[i] = 0.5 / (freqs.length - 1) * i;
        }

        // compute FFT
        System.arraycopy(filter.KERNEL, 0, x[0], (blockSize - n) / 2, n);
        FFT.transform(x);
        for (int i = 0; i < freqs.length; i++) {
            // Magnitude per bin, taking x[0] and x[1] as the real and imaginary rows.
            dft[i] = StrictMath.hypot(x[0][i], x[1][i]);
        }

        // update AxesXY data
        final AxesXY.Data DATA = new AxesXY.Data(null,
                new double[][]{freqs, dft},
                null,
                new String[]{"frequency response", ""});
        // Replaces the previous curve rather than adding another.
        AXES.clear();
        AXES.addData(DATA);
        AXES.setShowLines(true);
    }

    /**
     * The selection is cleared afterwards, since the selected entries are gone.
     */
    private void removeSelected(JList<Signal> LIST) {
        ((SignalListModel) LIST.getModel()).remove(LIST.getSelectedValuesList());
        LIST.getSelectionModel().clearSelection();
    }

    /**
     * List model over DATA, which the diagram listeners and process also read directly. It keeps
     * insertion order, holds each signal at most once (by equals) and reports each change to the
     * list.
     */
    class SignalListModel extends AbstractListModel<Signal> {

        final List<Signal> DATA = new ArrayList<>();

        void add(Signal signal) {
            // A signal equal to one already held is ignored without notice.
            if (DATA.contains(signal)) {
                return;
            }
            int index = DATA.size();
            DATA.add(signal);

            fireIntervalAdded(this, index, index);
        }

        void clear() {
            // The old size is taken before clearing so the removal event can span it.
            int index = DATA.size();
            DATA.clear();

            fireIntervalRemoved(this, 0, index);
        }

        @Override
        public int getSize() {
            return DATA.size();
        }

        @Override
        public Signal getElementAt(int index) {
            return DATA.get(index);
        }

        /**
         * Indices are looked up before removeAll, because afterwards the removed signals can no
         * longer be found. One removal event is sent per signal found. Returns whether anything
         * was removed.
         */
        boolean remove(Collection<Signal> SIGNALS) {
            final List<Integer> INDICES = new ArrayList<>(SIGNALS.size());
            for (Signal signal : SIGNALS) {
                if (DATA.contains(signal)) {
                    INDICES.add(DATA.indexOf(signal));
                }
            }

            final boolean OUT = DATA.removeAll(SIGNALS);
            INDICES.forEach((index) -> fireIntervalRemoved(this, index, index));

            return OUT;
        }
    }
}

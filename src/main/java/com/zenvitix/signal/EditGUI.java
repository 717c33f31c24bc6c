/*
 * Shows one signal in a Swing frame so its meta data, values and annotations can be edited.
 * setSignal sets up the whole view for a signal: a paged values table model, an annotations table
 * model and the meta-data fields. The signal stays owned by the values model, and every action
 * reads it back from there. Edits from the tag and description fields, the combos and the check
 * box all pass through edit. edit compares the signal's hash with the stored hashCode and tells
 * the registered edit listeners only when it differs. Cell edits, annotation updates and
 * discarding values also notify those listeners.
 */
package com.zenvitix.signal;

import com.zenvitix.Main;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.ColorTableCellRenderer;
import com.zenvitix.gui.Skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Acts as the ActionListener of the quantity and units combos and the sample-hold box, so their
 * action commands arrive in actionPerformed and are handled by edit.
 */
public class EditGUI extends JFrame implements ActionListener {

  private static final Logger LOGGER = Logger.getLogger(EditGUI.class.getName());

  /**
   * Also used as the title passed to the annotation colour editor.
   */
  static final String APP_NAME = "Edit Signal";

  /**
   * Action commands that tell edit which control changed; the key listeners pass the tag and name
   * commands directly, the other controls carry theirs as action commands.
   */
  private static final String
      TAG_CHANGED = "tagChanged",
      NAME_CHANGED = "nameChanged",
      QTY_CHANGED = "quantityChanged",
      UNIT_CHANGED = "unitChanged",
      SAMPLE_HOLD_CHANGED = "sampleHoldChanged";

//<editor-fold defaultstate="collapsed" desc="Fields">
  int hashCode = -1;
  // signal components
  private final Skin.Table VALUES_TABLE, ANN_TABLE;
  /**
   * Its vertical scroll bar drives page loading in the values table model.
   */
  private final JScrollPane VALUES_SCROLL;
  /**
   * The first label is hidden for constant time steps; setSignal switches the second label's text
   * between "constant" and "to".
   */
  private final JLabel[] LABELS = new JLabel[]{new JLabel("from"), new JLabel()};
  private final JCheckBox SAMPLE_HOLD_BOX = new JCheckBox();
  private final JTextField
      TAG_FIELD, NAME_FIELD, NUMBER_OF_VALUES_FIELD, NUMBER_OF_ANNS_FIELD, SEARCH_FIELD;
  /**
   * Read-only displays of the smallest and greatest time step, or of the one constant step.
   */
  private final JTextField[] TIME_FIELDS = new JTextField[]{new JTextField(), new JTextField()};
  /**
   * Both slots are filled with the up and down search buttons at the start of the constructor.
   */
  private final JButton[] SEARCH_BUTTONS = new JButton[]{null, null};
  private final JComboBox<Signal.Quantity> QUANTITY_COMBO;
  private final JComboBox<Signal.Unit> UNITS_COMBO;
  // listeners
  private final Set<SignalEvent.Listener> EDIT_LISTENERS = new HashSet<>();
//</editor-fold>

  /**
   * Creates a frame for editing the meta data, values and annotations of a signal.
   *
   * @param signal to edit
   */
  public EditGUI(Signal signal) {
    super("Edit Signal");

    //<editor-fold defaultstate="collapsed" desc="Component Init">
    //<editor-fold defaultstate="collapsed" desc="Actions">
    SEARCH_BUTTONS[0] = new AbstractStandardAction(AbstractStandardAction.Type.UP) {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Searches upward through the signal's values for the first one whose text matches the
        // search field.
        Signal signal = ((EditTableModel) VALUES_TABLE.getModel()).SIGNAL;
        // Two passes: the first starts one row above the selection, or at row 0 when nothing is
        // selected, and the second wraps around from the last value. With row 5 selected in 10
        // values, rows 4 to 0 are tried, then 9 to 0.
        int[] starts = {
          VALUES_TABLE.getSelectedRow() < 0
          ? 0
          : Math.max(0, VALUES_TABLE.getSelectedRow() - 1),
          signal.NUMBER_OF_VALUES - 1
        };
        // Appending ".*" matches values whose decimal text starts with the search text, ignoring
        // case. The text itself is a regular expression, so "." matches any character. For
        // example, "1.5e" matches 1.5E-4 (Double.toString of 0.00015).
        Pattern pattern = Pattern.compile(SEARCH_FIELD.getText() + ".*", Pattern.CASE_INSENSITIVE);
        for (int idx : starts) {
          for (int i = idx; i >= 0; --i) {
            if (pattern.matcher(Double.toString(signal.VALUES[i])).matches()) {
              ((EditTableModel) VALUES_TABLE.getModel()).loadRows(i + 1);
              VALUES_TABLE.setRowSelectionInterval(i, i);
              VALUES_TABLE.scrollRectToVisible(VALUES_TABLE.getCellRect(i, i, true));
              return;
            }
          }
        }
      }
    }.makeButton();
    SEARCH_BUTTONS[1] = new AbstractStandardAction(AbstractStandardAction.Type.DOWN) {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The first pass starts below the selection, or at row 0 when nothing is selected, and the
        // second wraps to row 0. With row 5 selected in 10 values, rows 6 to 9 are tried, then 0
        // to 9.
        int[] starts = {
          VALUES_TABLE.getSelectedRow() < 0
          ? 0
          : VALUES_TABLE.getSelectedRow() + 1,
          0
        };
        Signal signal = ((EditTableModel) VALUES_TABLE.getModel()).SIGNAL;
        Pattern pattern = Pattern.compile(SEARCH_FIELD.getText() + ".*", Pattern.CASE_INSENSITIVE);
        for (int idx : starts) {
          for (int i = idx; i < signal.NUMBER_OF_VALUES; ++i) {
            if (pattern.matcher(Double.toString(signal.VALUES[i])).matches()) {
              // ensure all rows up until this row will load when scrolled
              ((EditTableModel) VALUES_TABLE.getModel()).loadRows(i + 1);
              VALUES_TABLE.setRowSelectionInterval(i, i);
              VALUES_TABLE.scrollRectToVisible(VALUES_TABLE.getCellRect(i, i, true));
              return;
            }
          }
        }
      }
    }.makeButton();
    //</editor-fold>
    // title border fields (north)
    TAG_FIELD = new JTextField();
    NAME_FIELD = new JTextField();
    // Time and count fields only display values computed in setSignal.
    TIME_FIELDS[0].setEditable(false);
    TIME_FIELDS[1].setEditable(false);
    NUMBER_OF_VALUES_FIELD = new JTextField();
    NUMBER_OF_VALUES_FIELD.setEditable(false);
    NUMBER_OF_VALUES_FIELD.setHorizontalAlignment(SwingConstants.CENTER);
    NUMBER_OF_ANNS_FIELD = new JTextField();
    NUMBER_OF_ANNS_FIELD.setEditable(false);
    NUMBER_OF_ANNS_FIELD.setHorizontalAlignment(SwingConstants.CENTER);
    SEARCH_FIELD = new JTextField(8);
    SEARCH_FIELD.setHorizontalAlignment(SwingConstants.CENTER);
    // title border buttons/combos (center)
    QUANTITY_COMBO = new JComboBox<>(Signal.Quantity.values());
    // The combos and the check box report through these action commands once enableListeners
    // registers the frame as their listener.
    QUANTITY_COMBO.setActionCommand(QTY_CHANGED);
    QUANTITY_COMBO.setMaximumRowCount(20);
    // Starts empty and is refilled with the units of the selected quantity, both in setSignal and
    // on a quantity change.
    UNITS_COMBO = new JComboBox<>(new DefaultComboBoxModel<Signal.Unit>());
    UNITS_COMBO.setActionCommand(UNIT_CHANGED);
    UNITS_COMBO.setMaximumRowCount(20);
    SAMPLE_HOLD_BOX.setActionCommand(SAMPLE_HOLD_CHANGED);
    SAMPLE_HOLD_BOX.setToolTipText("Indicates whether this is a sample-hold signal");
    // title border content panel (north)
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(Skin.getBorder("Meta Data"));
    panel.setOpaque(false);
    // place components
    GridBagConstraints c = new GridBagConstraints();
    // Labels go in column 0; text fields and combos span the seven columns to their right.
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0, 4, 0, 4);
    panel.add(new JLabel("tag"), c);
    c.gridwidth = 7;
    c.gridx++;
    panel.add(TAG_FIELD, c);
    //
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("description"), c);
    c.gridwidth = 7;
    c.gridx++;
    panel.add(NAME_FIELD, c);
    //
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("quantity"), c);
    // Combos keep their preferred width instead of stretching across the row.
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 7;
    c.gridx++;
    panel.add(QUANTITY_COMBO, c);
    //
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("units"), c);
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 7;
    c.gridx++;
    panel.add(UNITS_COMBO, c);
    //
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    // The time-step row places the first label, first field, second label and second field in
    // columns 1 to 4.
    panel.add(new JLabel("time step"), c);
    c.gridx++;
    panel.add(LABELS[0], c);
    c.gridx++;
    panel.add(TIME_FIELDS[0], c);
    c.gridx++;
    panel.add(LABELS[1], c);
    c.gridx++;
    panel.add(TIME_FIELDS[1], c);
    //
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("number of values"), c);
    c.gridwidth = 2;
    c.gridx++;
    panel.add(NUMBER_OF_VALUES_FIELD, c);
    //
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("number of annotations"), c);
    c.gridwidth = 2;
    c.gridx++;
    panel.add(NUMBER_OF_ANNS_FIELD, c);
    //
    c.anchor = GridBagConstraints.BASELINE;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    c.gridx += 5;
    panel.add(new JLabel("search"), c);
    //
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("sample-hold signal"), c);
    c.gridx++;
    panel.add(SAMPLE_HOLD_BOX, c);
    c.gridx += 4;
    panel.add(SEARCH_BUTTONS[0], c);
    c.gridx++;
    panel.add(SEARCH_FIELD, c);
    c.gridx++;
    panel.add(SEARCH_BUTTONS[1], c);
    Dimension prefSize = new Dimension();
    // Both search buttons get the field's height and a width of height * 987 / 610. For a height
    // of 20 that is 19740 / 610, or 32 after integer division. Multiplying first keeps the
    // fraction from being lost.
    prefSize.height = (int) SEARCH_FIELD.getPreferredSize().getHeight();
    prefSize.width = prefSize.height * 987 / 610;
    SEARCH_BUTTONS[0].setPreferredSize(prefSize);
    SEARCH_BUTTONS[1].setPreferredSize(prefSize);

    // Removes the selected values by building a reduced copy of the signal rather than changing
    // the shown one.
    AbstractStandardAction DISCARD_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.DISCARD) {
      @Override
      public void actionPerformed(ActionEvent event) {
        Signal signal = ((EditTableModel) VALUES_TABLE.getModel()).SIGNAL;
        int[] rows = VALUES_TABLE.getSelectedRows();
        if (rows.length < 1) {
          // just some defense code
          return;
        }
        // account for sorting
        for (int i = 0; i < rows.length; i++) {
          // The table may be sorted, so view rows are mapped to model indices before they name
          // samples in the signal.
          rows[i] = VALUES_TABLE.convertRowIndexToModel(rows[i]);
        }
        // assert enough values remain
        int remaining = signal.NUMBER_OF_VALUES - rows.length;
        // With 5 values and 4 selected, remaining is 1, so nothing is discarded. Otherwise
        // listeners receive the reduced copy, and setSignal then shows it with fresh table models.
        if (remaining < 2) {
          LOGGER.warning("A signal should keep at least two values");
          return;
        }
        // copy all samples that must be retained
        Signal out = DSP.copyWithout(signal, rows);
        // notify listeners of the reduced signal
        EDIT_LISTENERS.forEach(listener -> listener.signalEdited(new SignalEvent(out, hashCode)));
        // now display the reduced signal
        setSignal(out);
      }
    };
    // Text shown for the discard entry of the right-click menu.
    DISCARD_ACTION.putValue(Action.LONG_DESCRIPTION, "Discards selected values from signal");
    //</editor-fold>
    // values table - has listeners
    VALUES_TABLE = Skin.makeTable(false);
    VALUES_TABLE.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        // A right click opens the discard menu only over a row. Discarding then acts on the
        // selected rows, not on the clicked one.
        int rowAtPoint = VALUES_TABLE.rowAtPoint(event.getPoint());
        switch (event.getButton()) {
          case MouseEvent.BUTTON3:
            if (rowAtPoint < 0) {
              break;
            }
            int row = VALUES_TABLE.convertRowIndexToModel(rowAtPoint);
            if (row < 0) {
              break;
            }
            JPopupMenu menu = new JPopupMenu();
            menu.add(DISCARD_ACTION);
            menu.show(VALUES_TABLE, event.getPoint().x, event.getPoint().y);
            break;
          default:
          // do nothing
        }
      }
    });
    // Marks values that are not a number or are infinite with their own background colours in the
    // values column.
    VALUES_TABLE.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
          boolean isSelected, boolean hasFocus, int row, int column) {
        Component out = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
            row, column);
        // The renderer reuses one component for every cell, so finite values must reset the
        // background explicitly. Otherwise a colour set for an earlier cell would carry over.
        if (value instanceof Double) {
          double d = (double) value;
          if (Double.isNaN(d)) {
            out.setBackground(new Color(0xff6666));
          } else if (Double.isInfinite(d)) {
            out.setBackground(new Color(0xff6600));
          } else {
            out.setBackground(Skin.transparent);
          }
        }
        return out;
      }
    });
    VALUES_SCROLL = Skin.makeScrollPane(VALUES_TABLE);
    // annotations table - has listeners
    ANN_TABLE = Skin.makeTable(true);
    // Colour cells of the annotations get a dedicated editor and renderer.
    ANN_TABLE.setDefaultEditor(Color.class, new Annotation.ColourEditor(APP_NAME));
    ANN_TABLE.setDefaultRenderer(Color.class, new ColorTableCellRenderer());
    ANN_TABLE.setOpaque(true);
    ANN_TABLE.setToolTipText("Annotations");
    // values and annotations in split pane
    JSplitPane splitPane;
    {
      // Values go on the left and annotations on the right. A resize weight of 0.5 shares any
      // extra width equally between them.
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, VALUES_SCROLL,
          Skin.makeScrollPane(ANN_TABLE));
      splitPane.setBorder(null);
      splitPane.setContinuousLayout(true);
      splitPane.setDividerLocation(0.5);
      splitPane.setDoubleBuffered(false);
      splitPane.setOneTouchExpandable(true);
      splitPane.setOpaque(false);
      splitPane.setResizeWeight(0.5);
    }
    //</editor-fold>
    this.setSignal(signal);
    //<editor-fold defaultstate="collapsed" desc="Listeners">
    // table model listeners are added where the models are created
    this.enableListeners();
    // With DO_NOTHING_ON_CLOSE set below, closing the window only goes through exit.
    super.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        exit();
      }
    });
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Layout">
    super.setContentPane(Skin.makePanel(splitPane));
    // The meta-data panel sits above the split pane at the top of the content pane.
    super.add(panel, BorderLayout.PAGE_START);
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Frame config">
    super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    super.setIconImages(Skin.iconImages());
    super.setPreferredSize(Skin.getScreenSize(0.5, 0.75));
    // Sizes the frame from the preferred size set just before.
    super.pack();
    super.setLocationByPlatform(true);
    //</editor-fold>
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Receives the combo and check-box action commands set in the constructor.
    this.edit(event.getActionCommand());
  }

  /**
   * Returns false when the listener is already registered, since listeners are kept in a set.
   */
  public boolean addEditListener(SignalEvent.Listener listener) {
    return EDIT_LISTENERS.add(listener);
  }

  private void edit(final String actionCommand) {
    Main.debugMsg();
    // Reads the signal from the current values model, which setSignal replaces.
    Signal signal = ((EditTableModel) VALUES_TABLE.getModel()).SIGNAL;
    // The selected quantity is read on every call because the unit case checks against it too.
    Signal.Quantity quantity = QUANTITY_COMBO.getItemAt(QUANTITY_COMBO.getSelectedIndex());
    switch (actionCommand) {
      case NAME_CHANGED:
        signal.setName(NAME_FIELD.getText());
        break;
      case TAG_CHANGED:
        signal.setTag(TAG_FIELD.getText());
        break;
      case SAMPLE_HOLD_CHANGED:
        signal.setSampleHold(SAMPLE_HOLD_BOX.isSelected());
        break;
      case QTY_CHANGED:
        // Refills the units for the new quantity. Adding the first unit to the empty combo selects
        // it, so a nested UNIT_CHANGED edit sets the quantity and that unit on the signal.
        UNITS_COMBO.removeAllItems();
        // populate with valid units
        quantity.getUnits().forEach(unit -> UNITS_COMBO.addItem(unit));
        break;
      case UNIT_CHANGED:
        Signal.Unit unit = UNITS_COMBO.getItemAt(UNITS_COMBO.getSelectedIndex());
        // Applies only a unit that belongs to the selected quantity. A missing unit, or one not
        // listed for that quantity, leaves the signal as it is.
        if (quantity.getUnits().contains(unit)) {
          signal.set(quantity, unit);
        }
        break;
      default:
      // do nothing
    }
    // Keys that change nothing, such as arrow keys in the tag field, leave the hash equal, so no
    // event is sent.
    if (hashCode == signal.hashCode()) {
      // signal is unchanged
      return;
    }
    // notify listeners that the signal has changed
    this.hashCode = signal.hashCode();
    // The stored hash is updated first, so the next edit compares against this state. Here the
    // event's source is the frame.
    EDIT_LISTENERS.forEach(listener -> listener.signalEdited(new SignalEvent(this, hashCode)));
  }

  /**
   * Called after setSignal in the constructor, so filling the fields for the first signal does not
   * trigger edit. Later calls to setSignal do reach edit through the combos and the check box.
   */
  private void enableListeners() {
    // Every key release re-reads the whole field, so typing, pasting and deleting all reach the
    // signal.
    TAG_FIELD.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent event) {
        edit(TAG_CHANGED);
      }
    });
    NAME_FIELD.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent event) {
        edit(NAME_CHANGED);
      }
    });
    QUANTITY_COMBO.addActionListener(this);
    UNITS_COMBO.addActionListener(this);
    SAMPLE_HOLD_BOX.addActionListener(this);
  }

  private void exit() {
    this.setVisible(false);
    this.dispose();
    // exit the virtual machine once no frame is displayable anymore
    for (Frame frame : Frame.getFrames()) {
      if (frame.isDisplayable()) {
        return;
      }
    }
    // Reached only when no frame of the application is displayable any more.
    System.exit(0);
  }

  /**
   * The current signal always lives in the values table model.
   */
  Signal getSignal() {
    return ((EditTableModel) VALUES_TABLE.getModel()).SIGNAL;
  }

  public boolean removeEditListener(SignalEvent.Listener listener) {
    // Returns false when the listener was not registered.
    return EDIT_LISTENERS.remove(listener);
  }

  /**
   * @param signal to set
   */
  final void setSignal(Signal signal) {
    // Stores the new signal's hash so that edit reports only changes made after this point.
    this.hashCode = signal.hashCode();
    //<editor-fold defaultstate="collapsed" desc="Model init">
    //<editor-fold defaultstate="collapsed" desc="Values table">
    // set values table model
    EditTableModel valuesModel = new EditTableModel(signal);
    // A new model starts again with only the first page of rows loaded.
    VALUES_TABLE.setModel(valuesModel);
    Skin.packTable(VALUES_TABLE);
    // The scroll bar calls this model as the user scrolls, which loads further pages.
    VALUES_SCROLL.getVerticalScrollBar().addAdjustmentListener(valuesModel);
    // this measures the table above, which must be done first
    VALUES_SCROLL.setPreferredSize(VALUES_TABLE.getPreferredSize());
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Title fields">
    TAG_FIELD.setText(signal.getTag());
    NAME_FIELD.setText(signal.getName());
    // The unit is read first: refilling the combo selects the first unit, which UNIT_CHANGED
    // sets on the signal.
    Signal.Unit signalUnit = signal.getUnit();
    // Selecting the quantity fires a quantity-changed action once listeners are enabled. The unit
    // is then restored explicitly below.
    QUANTITY_COMBO.setSelectedItem(signal.getQuantity());
    UNITS_COMBO.removeAllItems();
    signal.getQuantity().getUnits().forEach(unit -> UNITS_COMBO.addItem(unit));
    UNITS_COMBO.setSelectedItem(signalUnit);
    // For a constant time step one duration is shown and the "from" label and second field are
    // hidden. The other branch shows them again because an earlier signal may have hidden them.
    if (signal.hasConstantTimeStep()) {
      LABELS[0].setVisible(false);
      TIME_FIELDS[0].setText(Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS, signal.getTimeStep()));
      LABELS[1].setText("constant");
      TIME_FIELDS[1].setVisible(false);
    } else {
      LABELS[0].setVisible(true);
      TIME_FIELDS[0].setVisible(true);
      TIME_FIELDS[0].setText(Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS,
          signal.getSmallestTimeStep()));
      LABELS[1].setText("to");
      TIME_FIELDS[1].setText(Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS,
          signal.getGreatestTimeStep()));
    }
    // Counts are grouped by the default locale; in English, 12345 values show as "12,345".
    NUMBER_OF_VALUES_FIELD.setText(String.format("%,d", signal.NUMBER_OF_VALUES));
    NUMBER_OF_ANNS_FIELD.setText(String.format("%,d", signal.ANNOTATIONS.size()));
    SAMPLE_HOLD_BOX.setSelected(signal.isSampleHold());
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Annotations table">
    Annotation.TableModel annModel = new Annotation.TableModel(signal.ANNOTATIONS);
    // Only cell updates in the annotations table notify listeners; inserted or deleted rows send
    // nothing, and the stored hash is not recomputed. Inside this anonymous listener, the event's
    // source is the listener object rather than the frame.
    annModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent event) {
        switch (event.getType()) {
          case TableModelEvent.UPDATE:
            // notify listeners that something has changed
            EDIT_LISTENERS.forEach(listener -> listener.signalEdited(new SignalEvent(this,
                hashCode)));
            break;
          default:
          // do nothing
        }
      }
    });
    ANN_TABLE.setModel(annModel);
    Skin.packTable(ANN_TABLE);
    //</editor-fold>
    //</editor-fold>
  }

  /**
   * Table model that loads the signal values in pages on demand while scrolling.
   */
  private class EditTableModel extends AbstractTableModel implements AdjustmentListener {

    //<editor-fold defaultstate="collapsed" desc="Fields">
    static final int NR = 0, TIME = 1, VALUES = 2;
    /**
     * Number of rows added each time the table is scrolled to its bottom.
     */
    private int pageSize = 1000;
    /**
     * Rows currently exposed to the table, always between the first page (or all values if fewer)
     * and the number of values.
     */
    private int rowCount;
    private final String[] COL_NAMES = {"#", "time (UTC)", "values"};
    private final Signal SIGNAL;
    /**
     * One UTC formatter both formats the time column and parses edits back into milliseconds.
     */
    private final DateFormat UTC = Skin.getDateFormatUTCms();
    //</editor-fold>

    private EditTableModel(Signal signal) {
      // member variables
      SIGNAL = signal;
      // A signal with 250 values shows all 250 rows at once; one with 5000 shows 1000 at first.
      rowCount = Math.min(pageSize, signal.NUMBER_OF_VALUES);
    }

    //<editor-fold defaultstate="collapsed" desc="Implementations">
    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
      JScrollBar scrollBar = (JScrollBar) event.getSource();
      int value = scrollBar.getValue();
      int maximum = scrollBar.getMaximum();
      int visAmount = scrollBar.getVisibleAmount();
      // Loads a page when value is at least maximum - visAmount - 1. For maximum 20000 and visible
      // amount 500, a value of 19499 loads the next page, while 19400 returns.
      if (value < maximum - visAmount - 1) {
        // not yet scrolled to the bottom
        return;
      }
      // load the next page, if any
      this.loadRows(this.rowCount + this.pageSize);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // The Double class of the values column selects the NaN and infinity renderer set in the
      // constructor.
      switch (column) {
        case EditTableModel.NR:
          return Integer.class;
        case EditTableModel.TIME:
          return String.class;
        case EditTableModel.VALUES:
          return Double.class;
        default:
          throw new AssertionError("Unsupported column: " + column);
      }
    }

    @Override
    public int getColumnCount() {
      return COL_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
      return COL_NAMES[column];
    }

    @Override
    public int getRowCount() {
      return rowCount;
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Reads straight from the signal's arrays, so edits and discards show up on the next
      // repaint.
      switch (column) {
        case NR:
          // row numbers are one-based
          return row + 1;
        case TIME:
          // Times are stored as epoch milliseconds and shown in UTC with millisecond precision.
          return UTC.format(new Date(SIGNAL.TIME[row]));
        case VALUES:
          return SIGNAL.VALUES[row];
        default:
          throw new AssertionError("Unsupported column: " + column);
      }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // Times and values can be edited, but the row number cannot.
      switch (column) {
        case NR:
          // row number column
          return false;
        case TIME:
        case VALUES:
          // time and value columns
          return true;
        default:
          throw new AssertionError("Unsupported column: " + column);
      }
    }

    void loadRows(int rows) {
      // Returns early when every value is already loaded, or when the request does not go beyond
      // what is loaded.
      if (this.rowCount == SIGNAL.NUMBER_OF_VALUES || rows <= this.rowCount) {
        // full signal or requested rows already buffered
        return;
      }
      int previousRowCount = this.rowCount;
      // Capped at the number of values. With 1000 rows loaded, 1500 values and a request for 2000,
      // rowCount becomes 1500 and rows 999 to 1499 are reported as inserted.
      this.rowCount = Math.min(rows, SIGNAL.NUMBER_OF_VALUES);
      // Shows the frame's wait cursor while the table processes the inserted rows.
      setCursor(Skin.WAIT_CURSOR);
      this.fireTableRowsInserted(previousRowCount - 1, this.rowCount - 1);
      setCursor(null);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      switch (column) {
        case TIME:
          try {
            // Text that does not parse is logged and the time is left as it was, but listeners are
            // still notified below.
            SIGNAL.TIME[row] = UTC.parse((String) value).getTime();
          } catch (ParseException ex) {
            LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
          }
          break;
        case VALUES:
          // Writes into the signal's own array, so the signal itself changes rather than a copy.
          SIGNAL.VALUES[row] = (Double) value;
          break;
        default:
          throw new AssertionError("Unsupported column: " + column);
      }
      // Recomputes the stored hash so a later edit in the frame is compared with this state. The
      // event's source here is the table model.
      hashCode = SIGNAL.hashCode();
      // notify any listeners that something has changed
      EDIT_LISTENERS.forEach(listener -> listener.signalEdited(new SignalEvent(this, hashCode)));
    }
    //</editor-fold>
  }
}

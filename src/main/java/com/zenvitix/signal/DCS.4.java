package com.zenvitix.signal;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.signal.DSP.Conversion;
import com.zenvitix.signal.Signal.Quantity;
import com.zenvitix.signal.Signal.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.CaretEvent;
import javax.xml.stream.XMLStreamException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.xml.sax.SAXException;

public abstract class DCS {

  static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

  /**
   * Listener for the DCS import process.
   *
   */
  public interface DcsImportListener {

    /**
     * Event is fired when all the {@link Signal signals} are imported.
     *
     * @param sie {@link SignalsImportedEvent event} containing information
     */
    public void signalsImported(SignalsImportedEvent sie);

    /**
     * Event is fired when the import frame is closed.
     */
    public void done();

  }

  /**
   * Provides slim information to the {@link DcsImportListener}.
   *
   */
  public static class SignalsImportedEvent {

    private final List<Signal> SIGNALS;
    private final Throwable THROWABLE;
    private final File FILE;

    /**
     * getSignals is never null from importTXT, and the throwable is null when the import
     * succeeded.
     */
    protected SignalsImportedEvent(List<Signal> signals, Throwable throwable, File file) {
      this.SIGNALS = signals;
      this.THROWABLE = throwable;
      this.FILE = file;
    }

    /**
     * Returns the {@link Throwable}.
     * When the {@link #getSignals() } will return an empty
     * {@link List}, the exception may be returned here.
     *
     * @return the {@link Throwable}
     */
    public Throwable getException() {
      return THROWABLE;
    }

    public File getFile() {
      return FILE;
    }

    /**
     * Returns the list of all read {@link Signal signals}.
     * When this list is empty, check {@link #getException() } for
     * additional information.
     *
     * @return the signals
     */
    public List<Signal> getSignals() {
      return SIGNALS;
    }

  }

  /**
   * Opens a configuration frame showing the content of a TXT file, where {@code importSettings}
   * provides the defaults. On import the settings made in the configuration frame are stored in
   * {@code importSettings}. The {@code conversions} can be edited in the frame and are applied to
   * the imported signals when enabled.
   *
   * @param file the file to read
   * @param importSettings settings for importing, can be used to hold defaults
   * @param conversions current unit conversions
   * @param importComplete the listener called back when the import has completed
   * @param parent the parent for dialogs
   * @param stats progress trackers
   *
   * @throws FileNotFoundException if the file does not exist
   * @throws IOException if some read error occurs
   * @throws InvalidFormatException if the selected sheet of the XLSX is not of the OOXML format
   * @throws OpenXML4JException if poi-ooxml throws
   * @throws SAXException if poi-ooxml sax throws
   * @throws XMLStreamException if there is a xml syntax error in the zipped xml of the XLSX file
   */
  public static void importTXT(File file, EnumMap<TxtImport, Integer> importSettings, DefaultListModel<Conversion> conversions,
          DCS.DcsImportListener importComplete, JFrame parent, StatusPanel... stats) throws
          FileNotFoundException, IOException, InvalidFormatException, OpenXML4JException, SAXException, XMLStreamException {

    LOGGER.fine("Processing " + file);

    // read the defaults from the import settings
    int tagsN = importSettings.getOrDefault(TxtImport.NAMES, 1);
    int tagsT = importSettings.getOrDefault(TxtImport.TAGS, 2);
    int tagsQ = importSettings.getOrDefault(TxtImport.QUANTITIES, 0);
    int tagsU = importSettings.getOrDefault(TxtImport.UNITS, 0);
    int tagsD = importSettings.getOrDefault(TxtImport.DATA, 4);

    int tagsTimeCol = importSettings.getOrDefault(TxtImport.TIME_COLUMN, 0);
    int tagsTimeUnit = importSettings.getOrDefault(TxtImport.TIME_UNITS, 0);

    // The flag is stored as 1 or 0, and any other stored value turns conversions off.
    boolean applyUnitConversions = importSettings.getOrDefault(TxtImport.APPLY_UNIT_CONVERSIONS, 1) == 1;

    for (StatusPanel sp : stats) {
      sp.setString("Pre loading: " + file.getName());
      sp.setIndeterminate(true);
    }

    List<String> txtLines = new ArrayList<>();
    // The first charset that decodes the whole file wins, because readAllLines throws on malformed
    // input. If every charset fails, txtLines stays empty and the frame shows no text.
    for (Charset charset : new Charset[]{StandardCharsets.US_ASCII, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE}) {
      try {
        txtLines = Files.readAllLines(file.toPath(), charset);
        break;
      } catch (IOException ex) {
        // ignore and try the next encoding
      }
    }
    StringBuilder sb = new StringBuilder();
    for (int r = 0; r < txtLines.size(); r++) {
      String s = txtLines.get(r);
      sb.append(s);
      sb.append("\n");
    }
    JTextArea textArea = new JTextArea(sb.toString(), 20, 50);
    textArea.addCaretListener((CaretEvent e) -> System.out.println(e));
    textArea.setEditable(false);
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Skin.getFontSize()));

    for (StatusPanel sp : stats) {
      sp.setString("Pre loaded: " + file.getName());
      sp.setIndeterminate(false);
    }

    final JFrame frame = new JFrame("Import - " + file.getName());

    JTextField fileName = new JTextField(file.getName());
    fileName.setEditable(false);
    fileName.setBackground(Color.LIGHT_GRAY);
    fileName.setToolTipText(file.getAbsolutePath());

    // Entry 0 is the auto detect choice, which shifts every column name up by one index.
    List<String> timeColList = new ArrayList<>();
    timeColList.add("auto detect");
    for (int i = 0; i < 702; i++) {
      timeColList.add(Skin.getColumnName(i));
    }

    // SpinnerNumberModel throws IllegalArgumentException when the start value is outside its
    // bounds. So stored tags, names and data lines must be 1..1000, while quantities and units may
    // be 0, meaning not available.
    JSpinner tags_T = new JSpinner(new SpinnerNumberModel(tagsT, 1, 1000, 1));
    JSpinner tags_N = new JSpinner(new SpinnerNumberModel(tagsN, 1, 1000, 1));
    JSpinner tags_Q = new JSpinner(new SpinnerNumberModel(tagsQ, 0, 1000, 1));
    JSpinner tags_U = new JSpinner(new SpinnerNumberModel(tagsU, 0, 1000, 1));
    JSpinner tags_D = new JSpinner(new SpinnerNumberModel(tagsD, 1, 1000, 1));

    JSpinner tags_TimeCol = new JSpinner(new SpinnerListModel(timeColList));
    // A stored TIME_COLUMN outside 0..702 makes get throw IndexOutOfBoundsException before the
    // frame opens.
    tags_TimeCol.setValue(timeColList.get(tagsTimeCol));
    JComboBox<Unit> timeUnits = new JComboBox<>(XlsxSheetHandler.TIME_UNITS.toArray(new Unit[0]));
    // The stored index follows the order of XlsxSheetHandler.TIME_UNITS. An index outside that
    // list makes setSelectedIndex throw IllegalArgumentException.
    timeUnits.setSelectedIndex(tagsTimeUnit);

    JPanel tagsPane = new JPanel(new GridBagLayout());
    tagsPane.setBorder(Skin.getBorder("Import Settings"));
    tagsPane.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 4, 0, 4);
    c.gridx = 0;
    // gridy is incremented before the first row, so the settings start at row 1 and row 0 stays
    // empty.
    c.gridy = 0;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("tags line"), c);
    c.gridx++;
    tagsPane.add(tags_T, c);
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("descriptions line"), c);
    c.gridx++;
    tagsPane.add(tags_N, c);
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("quantities line"), c);
    c.gridx++;
    tagsPane.add(tags_Q, c);
    // REMAINDER lets the hint fill the rest of the row. gridwidth is reset to 1 afterwards so the
    // next cells take one column each.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    tagsPane.add(new JLabel("0 implies not available"), c);
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("units line"), c);
    c.gridx++;
    tagsPane.add(tags_U, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    tagsPane.add(new JLabel("0 implies not available"), c);
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("data start line"), c);
    c.gridx++;
    tagsPane.add(tags_D, c);
    c.gridx++;
    tagsPane.add(new JLabel("time column"), c);
    c.gridx++;
    tagsPane.add(tags_TimeCol, c);
    // Column 2 puts the time unit label directly under the time column label of the row above.
    c.gridx = 2;
    c.gridy++;
    tagsPane.add(new JLabel("time unit"), c);
    c.gridx++;
    tagsPane.add(timeUnits, c);

    // The list is backed by the caller's model, so added or removed conversions stay in it even
    // when the frame is cancelled.
    JList<Conversion> list = new JList<>(conversions);
    // With a visible row count of -1, VERTICAL_WRAP fills as many rows as fit the viewport height
    // and then wraps into further columns.
    list.setLayoutOrientation(JList.VERTICAL_WRAP);
    list.setVisibleRowCount(-1);
    JScrollPane listScroller = new JScrollPane(list);
    listScroller.getViewport().setOpaque(false);
    listScroller.setBorder(null);
    listScroller.setPreferredSize(new Dimension(300, 100));
    listScroller.setViewportBorder(null);

    JPanel listPanel = new JPanel(new GridBagLayout());
    listPanel.setBorder(Skin.getBorder("Unit Conversions"));
    listPanel.setOpaque(false);
    Unit[] units = Unit.values();
    Comparator<Unit> unitLabelComparator = (Unit o1, Unit o2) -> o1.LABEL.compareTo(o2.LABEL);
    Arrays.sort(units, unitLabelComparator);
    DefaultComboBoxModel<Unit> toModel = new DefaultComboBoxModel<>();
    JComboBox<Unit> from = new JComboBox<>(units);
    JComboBox<Unit> to = new JComboBox<>(toModel);
    // Fills the target list with every unit sharing a quantity with the source unit, sorted by
    // label, minus the source itself. A unit without quantities leaves the list empty, and Add
    // then does nothing.
    from.addActionListener( (ActionEvent e) -> {
        toModel.removeAllElements();
        Unit f = from.getItemAt(from.getSelectedIndex());
        EnumSet<Unit> set = EnumSet.noneOf(Unit.class);
        for (Quantity q : f.QUANTITIES) {
          set.addAll(q.getUnits());
        }
        ArrayList<Unit> conversionUnits = new ArrayList<>(set);
        Collections.sort(conversionUnits, unitLabelComparator);
        for (Unit u : conversionUnits) {
          if (f.equals(u) == true) {
            continue;
          }
          toModel.addElement(u);
        }
      }
    );
    // JComboBox fires its action listeners even when the index does not change, so this fills the
    // target list before the frame is shown. It must come after the listener is registered.
    from.setSelectedIndex(0);
    // The target model may start empty, so it copies the source's size to keep both combo boxes
    // equally wide.
    to.setPreferredSize(from.getPreferredSize());

    JButton add = new JButton("Add");
    JButton remove = new JButton("Remove");
    // A conversion is only added when a target unit exists, the pair is new, and no conversion
    // starts from the same unit. Keeping FROM unique means at most one conversion can match a
    // signal's unit.
    add.addActionListener((ActionEvent e) -> {
        Unit f = from.getItemAt(from.getSelectedIndex());
        Unit t = to.getItemAt(to.getSelectedIndex());
        if (t == null) {
          return;
        }
        Conversion conversion = new Conversion(f, t);
        if (conversions.contains(conversion) == true) {
          return;
        }
        // don't allow multiple conversions FROM the same unit
        for (int i = 0; i < conversions.size(); i++) {
          Conversion c1 = conversions.elementAt(i);
          if (c1.FROM.equals(f) == true) {
            return;
          }
        }
        conversions.addElement(conversion);
      }
    );
    remove.addActionListener((ActionEvent ae) -> {
        // getSelectedValuesList returns its own list, so removing from the model while iterating
        // does not disturb the loop.
        for (Conversion f : list.getSelectedValuesList()) {
          conversions.removeElement(f);
        }
      }
    );
    remove.setToolTipText("Removes selected unit conversions");
    JCheckBox conversionEnabled = new JCheckBox("apply unit conversions", applyUnitConversions);

    c.anchor = GridBagConstraints.BASELINE;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    listPanel.add(from, c);
    c.gridx++;
    listPanel.add(new JLabel(" \u2192 "), c);
    c.gridx++;
    listPanel.add(to, c);
    c.gridx++;
    listPanel.add(add, c);
    c.gridwidth = 4;
    c.gridx = 0;
    c.gridy++;
    listPanel.add(listScroller, c);
    c.gridwidth = 3;
    c.gridx = 0;
    c.gridy++;
    listPanel.add(conversionEnabled, c);
    c.gridwidth = 1;
    c.gridx = 3;
    listPanel.add(remove, c);

    final JPanel signalPanel = new JPanel();
    signalPanel.setLayout(new BoxLayout(signalPanel, BoxLayout.LINE_AXIS));
    signalPanel.setOpaque(false);
    signalPanel.add(tagsPane);
    signalPanel.add(listPanel);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttonPanel.setOpaque(false);

    JButton dcsImport = new JButton("Import");
    dcsImport.addActionListener((ActionEvent e) -> {
        // Disposing the frame raises windowClosed, so the listener's done() is called on Import as
        // well as on Cancel and the close box. No order between done() and signalsImported is set
        // here.
        frame.dispose();
        try {
          // store the settings and convert the signals in the background
          new SwingWorker<List<Signal>, Void>() {

            @Override
            protected List<Signal> doInBackground() throws Exception {

              // Settings are only written back when Import is pressed. Cancel or closing the frame
              // leaves importSettings untouched.
              importSettings.put(TxtImport.TAGS, (Integer)tags_T.getValue());
              importSettings.put(TxtImport.NAMES, (Integer)tags_N.getValue());
              importSettings.put(TxtImport.QUANTITIES, (Integer)tags_Q.getValue());
              importSettings.put(TxtImport.UNITS, (Integer)tags_U.getValue());
              importSettings.put(TxtImport.DATA, (Integer)tags_D.getValue());
              // The stored TIME_COLUMN is the spinner list index, not a column index: 0 means auto
              // detect and file column i is stored as i + 1.
              importSettings.put(TxtImport.TIME_COLUMN, timeColList.indexOf(tags_TimeCol.getValue()));
              importSettings.put(TxtImport.TIME_UNITS, timeUnits.getSelectedIndex());
              importSettings.put(TxtImport.APPLY_UNIT_CONVERSIONS, conversionEnabled.isSelected() ? 1 : 0);

              List<Signal> out = Collections.EMPTY_LIST;
              if (conversionEnabled.isSelected() == false) {
                return out;
              }
              for (StatusPanel sp : stats) {
                sp.setString("Converting units...");
              }
              // Each signal is replaced by its conversion to the first matching target unit.
              // Signals whose unit has no conversion are kept as they are.
              for (int i = 0; i < out.size(); i++) {
                Signal signal = out.get(i);
                for (int j = 0; j < conversions.size(); j++) {
                  Conversion c = conversions.get(j);
                  if (signal.getUnit().equals(c.FROM) == true) {
                    out.set(i, signal.convertTo(c.TO));
                    break;
                  }
                }
              }
              for (StatusPanel sp : stats) {
                sp.clear();
              }
              return out;
            }

            @Override
            protected void done() {
              // Starting from an empty list means the listener never gets null signals. On failure
              // it receives the ExecutionException, whose cause is what doInBackground threw.
              List<Signal> signals = new ArrayList<>();
              Throwable t = null;
              try {
                signals = get();
              }
              catch (InterruptedException | ExecutionException ex) {
                LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                t = ex;
              }
              importComplete.signalsImported(new SignalsImportedEvent(signals, t, file));
            }
          }
          .execute();
        }
        catch (Exception ex) {
          for (StatusPanel sp : stats) {
            sp.publish(ex);
          }
        }
      }
    );
    dcsImport.setToolTipText("Imports selected sheet");
    buttonPanel.add(dcsImport);

    JButton cancel = new JButton("Cancel");
    cancel.addActionListener((ActionEvent e) -> frame.dispose());
    buttonPanel.add(cancel);

    frame.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosed(WindowEvent e) {
        importComplete.done();
      }
    });

    frame.setContentPane(Skin.makePanel(new JScrollPane(textArea)));
    // windowClosed is only delivered when a window is disposed, so DISPOSE_ON_CLOSE is what makes
    // the close box reach importComplete.done(). With HIDE_ON_CLOSE the listener would never hear
    // of it.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setIconImages(parent.getIconImages());
    // Keeps the frame usable while an application-modal dialog is open.
    frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    frame.add(signalPanel, BorderLayout.PAGE_START);
    frame.add(buttonPanel, BorderLayout.PAGE_END);
    frame.pack();

    frame.setLocationRelativeTo(parent);
    frame.setVisible(true);
  }
}

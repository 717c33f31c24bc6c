package com.zenvitix.gui;

import com.zenvitix.FileIO;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.RowFilter;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * The {@code StatusBar} class is an intelligent progress indicator.
 *
 * @see com.zenvitix.gui
 */
@Deprecated
public class StatusBar extends JComponent {

  /**
   * Show or hide {@link Status#READY} messages.
   */
  private static boolean showReady = false;

  /**
   * Show or hide {@link Status#BUSY} messages.
   */
  private static boolean showBusy = false;

  /**
   * Show or hide {@link Status#WARN} messages.
   */
  private static boolean showWarn = true;

  /**
   * Show or hide {@link Status#FAIL} messages.
   */
  private static boolean showFail = true;

  /**
   * Queue all status messages.
   */
  private static boolean queue = false;

  /**
   * Height as in number of pixels; reads {@code 24}.
   */
  private static final int HEIGHT = 24;

  /**
   * Font size as in number font points; reads {@code 12}.
   *
   * @see java.awt.Font
   */
  private static final int FONT_SIZE = 12;

  /**
   * Maximum number of rows synced from the {@link Logger} to the
   * {@link JTable}; reads {@code 100 000}.
   */
  private static final int LOG_TABLE_LIMIT = 100000;

  /**
   * HTML code for "READY".
   */
  private static final String READY_VALUE = String.format(
      "<html><span style='font-weight: %s'>READY</span></html>", "bold");

  /**
   * HTML code for "BUSY".
   */
  private static final String BUSY_VALUE = String.format(
      "<html><span style='color: %s; font-weight: %s'>BUSY</span></html>",
      Skin.getHexColor(Skin.ok), "bold");

  /**
   * HTML code for "WARN".
   */
  private static final String WARN_VALUE = String.format(
      "<html><span style='color: %s; font-weight: %s'>WARN</span></html>",
      Skin.getHexColor(Skin.warning), "bold");

  /**
   * HTML code for "FAIL".
   */
  private static final String FAIL_VALUE = String.format(
      "<html><span style='color: %s; font-weight: %s'>FAIL</span></html>",
      Skin.getHexColor(Skin.fail), "bold");

  /**
   * Background for status value "BUSY".
   */
  private static final Paint busyPaint = new GradientPaint(0, 0,
      new Color(0xBBFFBB), 0, 2, new Color(0x88FF88), true);

  /**
   * Background for status value "WARN".
   */
  private static final Paint warnPaint = new GradientPaint(0, 0,
      new Color(0xFFDDBB), 0, 2, new Color(0xFFCC66), true);

  /**
   * Background for status value "FAIL".
   */
  private static final Paint failPaint = new GradientPaint(0, 0,
      new Color(0xFFCCCC), 0, 2, new Color(0xFFAAAA), true);

  /**
   * Constant reference to the only shape throughout the application lifetime.
   */
  private static final java.awt.geom.RoundRectangle2D.Float activeShape
      = new java.awt.geom.RoundRectangle2D.Float(0, 4, 42, 16, 8, 8);

  /**
   * Application wide logger.
   */
  private static final Logger LOGGER = Logger.getLogger(
      StatusBar.class.getName());

  /**
   * Hold the current status.
   */
  private static Status STATUS = Status.READY;

  /**
   * Frame reference holding the message log.
   */
  private static JFrame logFrame = null;

  /**
   * Model for the {@link JTable} logFrame.
   */
  private static final LogRecordTableModel MODEL
      = new LogRecordTableModel();

  /**
   * Table to show all log records.
   */
  private static final JTable TABLE = new JTable(MODEL) {
    @Override
    public TableCellRenderer getCellRenderer(int row,
        int column) {
      // A new renderer is made for every cell. Column 0 is white, and the other columns are white
      // with alpha 0xEE.
      final DefaultTableCellRenderer dtcr
          = new DefaultTableCellRenderer();
      switch (column) {
        case 0 -> dtcr.setBackground(Color.WHITE);
        default -> dtcr.setBackground(new Color(0xEEFFFFFF, true));
      }
      return dtcr;
    }

    //  Implement table cell tool tips.
    @Override
    public String getToolTipText(MouseEvent e) {
      java.awt.Point p = e.getPoint();
      int rowIndex = rowAtPoint(p);
      int colIndex = columnAtPoint(p);

      if ((rowIndex >= 0) && (colIndex >= 0)) {
        // The row sorter filters rows, so view indices differ from model indices and must be
        // converted before reading the model.
        final int r = convertRowIndexToModel(rowIndex);
        return MODEL.getToolTipText(r);
      }
      else {
        return null;
      }
    }

  }; // TABLE

  static {
    final TableColumnModel columnModel = TABLE.getColumnModel();
    // Status and time columns have fixed maximum widths, which leaves the remaining width to the
    // message column.
    columnModel.getColumn(0).setMaxWidth(60);
    columnModel.getColumn(0).setPreferredWidth(60);
    columnModel.getColumn(1).setMaxWidth(240);
    columnModel.getColumn(1).setPreferredWidth(240);
    // The row sorter is set explicitly below, so it must not be replaced by an automatically
    // created one.
    TABLE.setAutoCreateRowSorter(false);
    TABLE.setOpaque(false);
    TABLE.setPreferredScrollableViewportSize(new Dimension(600, 400));
    final TableRowSorter<LogRecordTableModel> sorter
        = new TableRowSorter<>(MODEL);

    /**
     * Row filter that includes records whose level is currently shown.
     */
    class StatusRowFilter extends RowFilter<LogRecordTableModel,
        Integer> {

      @Override
      public boolean include(
          Entry<? extends LogRecordTableModel, ? extends Integer> entry) {
        // The row filter gets a model row index, so it reads MODEL.data directly. Records logged
        // at INFO are shown only when showBusy is set, and READY and DEBUG statuses are logged at
        // INFO too.
        java.util.logging.Level l = MODEL.data.get(entry.getIdentifier())
            .getLevel();
        return (showBusy && l.equals(java.util.logging.Level.INFO)) || (showWarn
            && l.equals(java.util.logging.Level.WARNING)) || (showFail && l
            .equals(java.util.logging.Level.SEVERE));
      }
    }

    sorter.setRowFilter(new StatusRowFilter());
    TABLE.setRowSorter(sorter);

  }

  /**
   * Pattern that is used by the Log to create file names.
   */
  private static String FILE_PATTERN = null;

  /**
   * Default font, SansSerif bold; reads 12 points.
   *
   * @see java.awt.Font
   */
  private static final Font boldFont = new Font(Font.SANS_SERIF, Font.BOLD,
      FONT_SIZE);

  /**
   * Default font, SansSerif plain; reads 12 points.
   *
   * @see java.awt.Font
   */
  private static final Font plainFont = new Font(Font.SANS_SERIF, Font.PLAIN,
      FONT_SIZE);

  /**
   * This set holds all active instances to update the GUI.
   */
  private static Set<StatusBar> statusBarSet = new HashSet<>();

  /**
   * Thread for the blinking of the {@link Status#FAIL} showing.
   */
  private static ScheduledExecutorService blinkService = null;

  /**
   * DTD XML Schema file that defines the format of the XML Log files.
   */
  final static String loggerDTD = "logger.dtd";

  /**
   * Blink cycle of {@link Status#FAIL}.
   */
  private byte blink = 0;

  /**
   * Shapes for mouseClicked event handling.
   */
  private final Map<Status, Shape> shapeMap
      = new EnumMap<> (Status.class);

  /**
   * FontMetrics bold font for paint().
   */
  private FontMetrics boldFontMetrics;

  /**
   * Log handler that repaints this status bar on every published record.
   */
  private final Handler HANDLER;

  /**
   * Creates the status bar and registers it with the logger.
   */
  public StatusBar() {
    super.setBorder(null);
    super.setDoubleBuffered(true);
    super.setOpaque(false);
    super.setPreferredSize(new Dimension(200, HEIGHT));
    super.setActionMap(null);

    HANDLER = new Handler() {
      @Override
      public void publish(LogRecord r) {
        // The record itself is ignored. Every published record only triggers a repaint of this
        // bar.
        repaint();
      }

      @Override
      public void flush() {
        // NOP!
      }

      @Override
      public void close() throws SecurityException {
        // Closing the handler removes it from the logger, so this bar stops repainting on new
        // records.
        dispose();
      }
    };

    LOGGER.addHandler(HANDLER);

    super.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {
        repaint();
      }
    });

    super.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        switch (e.getButton()) {
          case MouseEvent.BUTTON1:
            final java.awt.Point p = e.getPoint();
            switch (STATUS) {
              case WARN:
                // A left click inside the lit WARN or FAIL box resets to READY with an empty
                // message. It does this without logging and without going through setStatus, so
                // the blink thread is not stopped here.
                if (shapeMap.get(Status.WARN).contains(p)) {
                  STATUS = Status.READY;
                  Status.MESSAGE = "";
                  queue = false;
                  repaint();
                }
                break;
              case FAIL:
                if (shapeMap.get(Status.FAIL).contains(p)) {
                  STATUS = Status.READY;
                  Status.MESSAGE = "";
                  queue = false;
                  repaint();
                }
                break;
            }
            break;
          case MouseEvent.BUTTON3:
            showLog(StatusBar.this.getTopLevelAncestor());
            break;
        }
      }
    });

    statusBarSet.add(this);
    super.addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        // nothing;
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {
        // Removed bars are no longer repainted by the blink timer, but their log handler stays
        // registered until dispose() is called.
        statusBarSet.remove(StatusBar.this);
      }

      @Override
      public void ancestorMoved(AncestorEvent event) {
        // nothing;
      }
    });

  }

  /**
   * Updates the {@link StatusBar} to {@link Status#BUSY} and logs the
   * status.
   *
   * @param message Status message
   * @param   args Optional parameters
   *
   * @see #setStatus(com.zenvitix.gui.StatusBar.Status, java.lang.String,
   *     java.lang.Object[])
   * @see #setStatus(java.lang.Throwable)
   */
  public static void busy(String message, Object... args) {
    setStatus(Status.BUSY, message, args);
  }

  /**
   * Clears the internal status log viewer.
   *
   * @see #showLog(java.awt.Container)
   */
  public static void clearLogViewer() {
    MODEL.clear();
  }

  /**
   * Removes this status bar's handler from the logger.
   *
   * @see #clearLogViewer()
   */
  public void dispose() {
    // This removes only this bar's handler. The bar stays in statusBarSet until it is removed from
    // its ancestor.
    LOGGER.removeHandler(HANDLER);
  }

  /**
   * Dispose the internal log viewer.
   *
   * @see #showLog(java.awt.Container)
   */
  public static void disposeLogViewer() {
    if (logFrame == null) {
      return;
    }
    logFrame.dispose();
    logFrame = null;
  }

  /**
   * Updates the {@link StatusBar} to {@link Status#READY}; ignores other
   * values.
   *
   * @see #busy(java.lang.String, java.lang.Object[])
   * @see #ok()
   */
  public static void done() {
    // This applies only while BUSY, and appends to the current text, so "Loading" becomes "Loading
    // done". Any other status is left unchanged.
    switch (STATUS) {
      case BUSY:
        setStatus(Status.READY, Status.MESSAGE + " done");
        break;
    }
  }

  /**
   * Updates the {@link StatusBar} to {@link Status#FAIL} and logs the
   * status.
   *
   * @param message Status message
   * @param   args Optional parameters
   *
   * @see #setStatus(com.zenvitix.gui.StatusBar.Status, java.lang.String,
   *     java.lang.Object[])
   * @see #setStatus(java.lang.Throwable)
   */
  public static void fail(String message, Object... args) {
    setStatus(Status.FAIL, message, args);
  }

  /**
   * Updates the {@link StatusBar} to {@link Status#READY}; ignores other
   * values.
   *
   * @see #busy(java.lang.String, java.lang.Object[])
   * @see #done()
   */
  public static void ok() {
    switch (STATUS) {
      case BUSY:
        setStatus(Status.READY, Status.MESSAGE + " ok");
        break;
    }
  }

  /**
   * Overrides {@link JComponent#paintComponent(java.awt.Graphics)} to
   * implements the paint implementation for the {@link StatusBar}.
   *
   * @param g Graphics object
   *
   * @see JComponent#paintComponent(java.awt.Graphics)
   */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    final int dx = 4;
    // 17 is the text baseline inside the box, which spans y 4 to 20 of the 24-pixel height.
    final int y = 17;
    final Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHints(new RenderingHints(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
    g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON));

    boldFontMetrics = g2.getFontMetrics(boldFont);

    // clear background
    g2.setColor(new Color(0x55000011, true));
    // The component is not opaque, so a translucent dark fill forms its background.
    g2.fillRect(0, 0, getWidth(), getHeight());

    // BUSY
    activeShape.x = dx;
    g2.setFont(boldFont);
    g2.setStroke(new BasicStroke(3));
    g2.setColor(Skin.ok);

    switch (STATUS) {
      case BUSY:
        g2.draw(activeShape);
        g2.setPaint(busyPaint);
        g2.fill(activeShape);
        g2.setPaint(new RadialGradientPaint((float) activeShape.getCenterX(),
            activeShape.y, 20, new float[]{0.0f, 1.0f}, new Color[]{
              Color.WHITE, Skin.transparent}));
        g2.fill(activeShape);
        g2.setColor(Skin.ok);
        break;
    } // switch

    // The text is centred on the box: for BUSY the centre is 4 + 42 / 2 = 25, minus half the
    // string width.
    g2.drawString("BUSY", (float) (activeShape.getCenterX()
        - boldFontMetrics.getStringBounds("BUSY", g).getWidth() / 2), y);
    // getBounds() returns a new Rectangle, so the stored hit area keeps this position even though
    // activeShape is moved on. Each box spans y 4 to 20 and ignores the rounded corners.
    shapeMap.put(Status.BUSY, activeShape.getBounds());

    // WARN
    activeShape.x += activeShape.width;
    activeShape.x += dx;
    g2.setColor(Skin.warning);

    switch (STATUS) {
      case WARN:
        g2.draw(activeShape);
        g2.setPaint(warnPaint);
        g2.fill(activeShape);
        g2.setPaint(new RadialGradientPaint((float) activeShape.getCenterX(),
            activeShape.y, 20, new float[]{0.0f, 1.0f}, new Color[]{
              Color.WHITE, Skin.transparent}));
        g2.fill(activeShape);
        g2.setColor(Skin.warning);
        break;
    } // switch

    g2.drawString("WARN", (float) (activeShape.getCenterX()
        - boldFontMetrics.getStringBounds("WARN", g).getWidth() / 2), y);
    shapeMap.put(Status.WARN, activeShape.getBounds());

    // FAIL
    activeShape.x += activeShape.width;
    activeShape.x += dx;
    g2.setColor(Skin.fail);

    switch (STATUS) {
      case FAIL:
        // Blink cycle for a FAIL status: blink starts at 0, and after the first skip it is reset
        // to 2. The highlight is then drawn for three paints and skipped for the fourth (values 2,
        // 1, 0 draw; -1 skips). The FAIL label itself is still drawn on every paint. Any repaint
        // advances the cycle, not only the one-second timer.
        if (blink-- < 0) {
          blink = 2;
          break;
        }
        g2.draw(activeShape);
        g2.setPaint(failPaint);
        g2.fill(activeShape);
        g2.setPaint(new RadialGradientPaint((float) activeShape.getCenterX(),
            activeShape.y, 20, new float[]{0.0f, 1.0f}, new Color[]{
              Color.WHITE, Skin.transparent}));
        g2.fill(activeShape);
        g2.setColor(Skin.fail);
    } // switch

    g2.drawString("FAIL", (float) (activeShape.getCenterX()
        - boldFontMetrics.getStringBounds("FAIL", g).getWidth() / 2), y);
    shapeMap.put(Status.FAIL, activeShape.getBounds());

    // Status Message
    activeShape.x += activeShape.width;
    activeShape.x += dx;
    g2.setColor(Color.WHITE);
    g2.setFont(plainFont);

    g2.drawString(Status.MESSAGE, activeShape.x, y);

  }

  /**
   * Sets the file pattern to which the log is written; copies the
   * {@code logger.dtd} next to the log if not found.
   *
   * @param   filePattern Log file pattern
   * @throws IOException Thrown when wrong filePattern or no write to file
   * system.
   *
   * @see FileIO#copyResource(java.lang.String, java.io.File)
   */
  public static void setLog(String filePattern) throws IOException {
    FILE_PATTERN = filePattern;
    // filePattern needs a directory part. A bare file name has no parent file.
    final File dir = new File(FILE_PATTERN).getParentFile();
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Failure creating log dir: " + dir);
    }
    final File dtdFile = new File(dir, loggerDTD);

    if (!dtdFile.exists()) {
      FileIO.copyResource("/xml/" + loggerDTD, dtdFile);
    }

    // Every handler is removed, including the repaint handlers of status bars created earlier.
    // Only bars created afterwards add a new one.
    for (Handler h : LOGGER.getHandlers()) {
      LOGGER.removeHandler(h);
    }

    // Each file holds up to 1024 * 1024 = 1,048,576 bytes and rotates over at most 1024 files.
    // Existing files are not appended to. FileHandler writes XML by default, and its output names
    // logger.dtd, which the copy above puts in the same directory.
    Handler handler = new FileHandler(FILE_PATTERN, 1024 * 1024, 1024, false);
    LOGGER.addHandler(handler);
  }

  /**
   * Updates the {@link StatusBar} and logs the status; keeps the current
   * message.
   *
   * @param   status New status
   *
   * @see #setStatus(java.lang.String)
   */
  public static void setStatus(Status status) {
    // Passing the current message means the call logs only when the status differs.
    setStatus(status, Status.MESSAGE);
  }

  /**
   * Updates the {@link StatusBar} and logs the status; sets
   * {@link Status#FAIL}.
   *
   * @param   throwable Error
   */
  public static void setStatus(Throwable throwable) {
    // A throwable with a null message keeps the previous text on the bar, but the record is logged
    // with a null message.
    setStatus(Status.FAIL, throwable.getMessage());
    throwable.printStackTrace(System.err);
  }

  /**
   * Updates the {@link StatusBar} to the given status and logs the
   * exception message.
   *
   * @param   status New status
   * @param   exception Throwable object that has been thrown
   */
  public static void setStatus(Status status, Exception exception) {
    setStatus(status, exception.getMessage());
  }

  /**
   * Updates the {@link StatusBar} and logs the status; keeps the current
   * status.
   *
   * @param   message New instant message
   *
   * @see #setStatus(com.zenvitix.gui.StatusBar.Status, java.lang.String,
   *     java.lang.Object[])
   */
  public static void setStatus(String message) {
    // A null status keeps the current status, so only the message changes.
    setStatus(null, message);
  }

  /**
   * Updates the {@link StatusBar} and logs the status.
   *
   * @param   status Any valid new status
   * @param   message Instant message; may be empty
   * @param   args Optional arguments
   *
   * @see java.util.logging.LogRecord
   * @see String#format(java.lang.String, java.lang.Object[])
   */
  synchronized public static void setStatus(Status status, String message,
      Object... args) {

    // The message is formatted only when args are present. Without args, a '%' in the message is
    // kept as written.
    message = (args == null || args.length == 0) ? message : String.format(
        message, args);

    Status prevStatus = STATUS;
    String prevMessage = Status.MESSAGE;

    if (status != null) {
      STATUS = status;
    }

    if (message != null) {
      Status.MESSAGE = message;
    }

    // The same status with an empty, null or unchanged message logs nothing. Since no record
    // reaches the handlers, no repaint is triggered and the blink service is left as it is.
    // Status.MESSAGE has already been overwritten above, even with an empty string.
    if (prevStatus.equals(STATUS) && (message == null || message.isEmpty()
        || prevMessage.equals(message))) {
      return;
    }

    // Any logged status change stops the blink thread. A new one is started below only for FAIL.
    if (blinkService != null) {
      blinkService.shutdownNow();
      blinkService = null;
    }

    Level level;
    // READY, DEBUG and BUSY are all logged at INFO. Only WARN and FAIL set queue.
    switch (STATUS) {
      case WARN:
        level = Level.WARNING;
        queue = true;
        break;
      case FAIL:
        level = Level.SEVERE;
        queue = true;
        // The first repaint comes one second after FAIL is set, then one every second.
        blinkService = Executors.newSingleThreadScheduledExecutor();
        blinkService.scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            // The set empties as bars are removed from their ancestors, so the timer stops itself
            // once no bar remains.
            if (statusBarSet.isEmpty()) {
              blinkService.shutdownNow();
              blinkService = null;
              return;
            }
            for (StatusBar sb : statusBarSet) {
              sb.repaint();
            }
          }
        }, 1, 1, TimeUnit.SECONDS); // start blinking
        break;
      default:
        level = Level.INFO;
    }

    final LogRecord record = new LogRecord(level, message);
    LOGGER.log(record);
    // The record goes to the logger's handlers and is also added to the table model, since the
    // model is not itself a handler.
    MODEL.addRecord(record);
  }

  /**
   * This shows the internal log of the static status bar log.
   *
   * @param   container Owner frame
   */
  synchronized public static void showLog(final Container container) {
    // A single log frame is built once and reused. disposeLogViewer() clears it, so the next call
    // builds a new frame.
    if (logFrame == null) {
      final JScrollPane scrollPane = new JScrollPane(TABLE);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.setBorder(null);
      scrollPane.setOpaque(false);
      scrollPane.setViewportBorder(null);

      logFrame = new JFrame("Log");
      logFrame.setContentPane(Skin.makePanel(scrollPane));
      logFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      logFrame.setPreferredSize(Skin.getScreenSize(0.5));

      JToolBar toolBar = new JToolBar(logFrame.getTitle() + " Tool Bar");
      toolBar.setBorderPainted(false);
      toolBar.setFloatable(false);
      toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
      toolBar.setOpaque(false);

      final JCheckBox busyCheckBox = new JCheckBox(BUSY_VALUE, showBusy);
      busyCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showBusy = busyCheckBox.isSelected();
          // Firing a data change makes the row sorter run the filter again with the new flags.
          MODEL.fireTableDataChanged();
        }
      });
      busyCheckBox.setMaximumSize(busyCheckBox.getPreferredSize());
      toolBar.addSeparator();
      toolBar.add(busyCheckBox);
      toolBar.addSeparator();

      final JCheckBox warnCheckBox = new JCheckBox(WARN_VALUE, showWarn);
      warnCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showWarn = warnCheckBox.isSelected();
          MODEL.fireTableDataChanged();
        }
      });
      warnCheckBox.setMaximumSize(warnCheckBox.getPreferredSize());
      toolBar.add(warnCheckBox);
      toolBar.addSeparator();

      final JCheckBox failCheckBox = new JCheckBox(FAIL_VALUE, showFail);
      failCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showFail = failCheckBox.isSelected();
          MODEL.fireTableDataChanged();
        }
      });
      failCheckBox.setMaximumSize(failCheckBox.getPreferredSize());
      toolBar.add(failCheckBox);

      // The logo is pushed to the right end of the tool bar by the glue.
      if (Skin.logo != null) {
        toolBar.addSeparator();
        toolBar.add(Box.createHorizontalGlue());
        toolBar.addSeparator(new Dimension(6, 0));
        toolBar.add(new JLabel(new ImageIcon(Skin.logo)));
        toolBar.addSeparator(new Dimension(6, 0));
      }

      // Icons and location are copied only from a Window owner. A null or other container leaves
      // the defaults.
      if (container != null && container instanceof Window) {
        final Window window = (Window) container;
        final List<java.awt.Image> images = window.getIconImages();
        logFrame.setIconImages(images);
        logFrame.setLocation(container.getLocation());
      }

      logFrame.add(toolBar, BorderLayout.PAGE_START);

      logFrame.pack();
    }

    logFrame.setVisible(true);
  }

  /**
   * Updates the {@link StatusBar} to {@link Status#WARN} and logs the
   * status.
   *
   * @param message Status message
   * @param   args Optional parameters
   *
   * @see #setStatus(com.zenvitix.gui.StatusBar.Status, java.lang.String,
   *     java.lang.Object[])
   * @see #setStatus(java.lang.Throwable)
   */
  public static void warn(String message, Object... args) {
    setStatus(Status.WARN, message, args);
  }
  // TABLE stuff is static

  /**
   * Model that stores the logged messages to be presented in a table.
   */
  private static class LogRecordTableModel extends AbstractTableModel {
    /**
     * Source of the data to be displayed; malloc once.
     */
    private final ArrayList<LogRecord> data = new ArrayList<> (LOG_TABLE_LIMIT);

    /**
     * Adds a new {@link LogRecord} at the beginning of the list and interacts
     * to the update cycle.
     *
     * @param   r Valid log record
     */
    synchronized void addRecord(LogRecord r) {
      // This skips only the same record object being added twice.
      if (data.contains(r)) {
        return;
      }

      // At the limit of 100,000 rows the oldest record, which is last, is dropped before the new
      // one is inserted. Inserting at index 0 shifts the whole list.
      if (data.size() == LOG_TABLE_LIMIT) { // keep list small
        data.remove(LOG_TABLE_LIMIT - 1);
      }

      data.add(0, r);  // newest first

      fireTableDataChanged();
    }

    /**
     * To be called by {@link #clearLogViewer()}.
     *
     * @see #clearLogViewer()
     */
    void clear() {
      data.clear();
      fireTableDataChanged();
    }

    /**
     * Number of columns in the {@link JTable}.
     *
     * @return       Always returns {@code 3}
     */
    @Override
    public int getColumnCount() {
      return 3;
    }

    /**
     * Returns the name of the given column.
     *
     * @param   column Column index
     * @return  Product the string descriptor of the column
     */
    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return "status";
        case 1:
          return "time";
        default:
          return "message";
      }
    }

    /**
     * Number of stored records.
     *
     * @return   Returns an int matching the size of
     * {@code ArrayList#size()}
     *
     * @see ArrayList#size()
     */
    @Override
    synchronized public int getRowCount() {
      return data.size();
    }

    /**
     * Gets a string for the tooltip: the message of the thrown exception if
     * any, otherwise the record message.
     *
     * @param   row Row to be displayed
     * @return  The tooltip text
     */
    String getToolTipText(int row) {
      final LogRecord r = data.get(row);
      // The tooltip prefers the thrown exception's message over the record message.
      Throwable t = r.getThrown();
      return t == null ? r.getMessage() : t.getMessage();
    }

    /**
     * Forwards the function call to {@code data.get(row)} and returns the value
     * for the given <code>column</code>.
     * <ol>
     * <li>Column 0 returns one of {@link #BUSY_VALUE}, {@link #WARN_VALUE},
     * or {@link #FAIL_VALUE}.</li>
     * <li>Column 1 returns a {@link Date} object for logging time.</li>
     * <li>Column 2 returns the message text.</li>
     * </ol>
     *
     * @param   row Always positive values
     * @param   column Always positive values
     * @return  Product of the value
     */
    @Override
    public Object getValueAt(int row, int column) {
      final LogRecord r = data.get(row);

      switch (column) {
        case 0:
          // SEVERE maps to FAIL and WARNING to WARN. Every other level, including READY records
          // logged at INFO, shows the BUSY label.
          Level l = r.getLevel();
          if (l.equals(Level.SEVERE)) {
            return FAIL_VALUE;
          }
          else if (l.equals(Level.WARNING)) {
            return WARN_VALUE;
          }
          else {
            return BUSY_VALUE;
          }

        case 1:
          return new Date(r.getMillis());

        case 2:
          return r.getMessage();
      }
      return null;
    }

    /**
     * Cells are read-only. Always returns {@code false}.
     *
     * @param row Does nothing
     * @param column Does nothing
     * @return Always {@code false}
     */
    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

  } // LogRecordTableModel

  /**
   * Utility class that encapsulates the {@link JProgressBar} for the
   * custom implementation of the {@link Skin}.
   */
  public static class Progress extends JProgressBar {

    /**
     * Default constructor.
     *
     * @param   min Minimum value
     * @param   max Maximum value
     */
    public Progress(int min, int max) {
      super(min, max);
    }

    /**
     * Updates the value through the super call.
     *
     * @param n The new progress value
     * @see JProgressBar#setValue(int)
     */
    @Override
    public void setValue(int n) {
      super.setValue(n);
    }

  } // Progress

  /**
   * Status class to keep the overall status of the Status Bar.
   */
  public static enum Status {

    /**
     * Logger level for debugging purpose.
     */
    DEBUG,

    /**
     * Default value of the status bar; reads {@code READY}
     */
    READY,

    /**
     * Indicator for longer running calculations in progress. Reads
     * {@code BUSY}.
     */
    BUSY,

    /**
     * Values that are below the desired state. Reads {@code WARN}.
     */
    WARN,

    /**
     * Critical failure state.
     */
    FAIL;

    /**
     * Current status message.
     */
    private static String MESSAGE = "";

    /**
     * Returns the current status message.
     *
     * @return  The current message
     */
    public static String getMessage() {
      return MESSAGE;
    }

  } // Status
} // StatusBar

/*
 * Provides Swing pieces for browsing a MySQL or MariaDB database over JDBC: two drawn icons, a
 * frame for entering connection settings, and a paged, read-only table viewer. ConnectDialog keeps
 * a list of per-host settings maps, read from namespaced XML elements and written back by
 * ConnectionEvent.makeElement. Its combo boxes and text fields edit those maps. Connect opens a
 * read-only connection and reports the outcome to the caller's ActionListener as a
 * ConnectionEvent. Table takes an open connection, and its DataModel reads column metadata once,
 * then fetches PAGE_SIZE rows at a time as the vertical scroll bar reaches its end, stopping once
 * a page comes back short.
 */
package com.zenvitix.signal;

import com.zenvitix.gui.Skin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

abstract class SQL {

  /**
   * Rows fetched by each loadMore query; a page shorter than this marks the whole table as loaded.
   */
  private static final int PAGE_SIZE = 1000;
  /**
   * Both icons are 20x20 and are drawn in gray with vector strokes, so they need no image
   * resources.
   */
  static final Icon DATABASE_ICON;
  static final Icon TABLE_ICON;
  private static final Logger LOGGER =
      Logger.getLogger(SQL.class.getName());

  static {

    DATABASE_ICON = new Icon() {

      int [] size = {20, 20};

      @Override
      public void paintIcon(
          final Component c, final Graphics g, final int x, final int y) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.addRenderingHints(new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON));
        g2d.setColor(Color.GRAY);
        g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        // A rounded rectangle whose arc width and height equal its own 16x6 size is drawn as an
        // ellipse, which forms the cylinder's top.
        g2d.drawRoundRect(2, 2, 16, 6, 16, 6);
        // The left side runs down from y=5 to y=15, a Bezier curve forms the bottom rim to
        // (18,15), and the right side runs back up to y=5.
        Path2D.Float path = new Path2D.Float();
        path.moveTo(2f, 5f);
        path.lineTo(2f, 15f);
        path.curveTo(6f, 18f, 14f, 18f, 18f, 15f);
        path.lineTo(18f, 5f);
        g2d.draw(path);
      } // paintIcon

      @Override
      public int getIconWidth() {
        return size[0];
      } // getIconWidth

      @Override
      public int getIconHeight() {
        return size[1];
      } // getIconHeight

    }; // DATABASE_ICON

    TABLE_ICON = new Icon() {

      int [] size = {20, 20};

      @Override
      public void paintIcon(
          final Component c, final Graphics g, final int x, final int y) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.addRenderingHints(new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON));
        g2d.setColor(Color.GRAY);
        g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        // The 16x16 square is split by lines at y=6, 10 and 14 into four rows, and by lines at x=7
        // and 12 into three columns of width 5, 5 and 6.
        g2d.drawRect(2, 2, 16, 16);
        g2d.drawLine(2, 6, 18, 6);
        g2d.drawLine(2, 10, 18, 10);
        g2d.drawLine(2, 14, 18, 14);
        g2d.drawLine(7, 2, 7, 18);
        g2d.drawLine(12, 2, 12, 18);
      } // paintIcon

      @Override
      public int getIconWidth() {
        return size[0];
      } // getIconWidth

      @Override
      public int getIconHeight() {
        return size[1];
      } // getIconHeight

    }; // TABLE_ICON

  }

  /**
   * Frame for entering SQL connection settings and connecting.
   */
  static class ConnectDialog extends JFrame {

    /**
     * Tag of one host's settings element; the same name plus "s" tags the wrapper element that
     * holds them.
     */
    private final static String ELEMENT_NAME = "sql-connection";

    /**
     * Returns the first wrapper element in the namespace, or null when there is none, because DOM
     * item(0) on an empty list gives null.
     */
    static Element getElement(Document document) {
      NodeList nodes =
          document.getElementsByTagNameNS(
          "http://www.signal-tools.example/ns/2009/EngLib"
          , ELEMENT_NAME + "s");
      return(Element) nodes.item(0);
    }

    /**
     * Collects every single-host element in document order, wherever it sits in the document.
     */
    static List<Element> getElements(Document document) {
      NodeList nodes =
              document.getElementsByTagNameNS(
                      "http://www.signal-tools.example/ns/2009/EngLib"
                      , ELEMENT_NAME);
      List<Element> out = new ArrayList<>(nodes.getLength());
      for(int i=0; i<nodes.getLength(); i++)
        out.add((Element) nodes.item(i));
      return out;
    }
    /**
     * Reads attributes of the wrapper element only, keyed by the lowercase field name; absent
     * attributes are left out of the map, and a missing wrapper gives an empty map.
     */
    static Map<Field, String> getMap(Document document) {
      Map<Field, String> out  = new EnumMap<>(Field.class);
      Element element = getElement(document);
      if(element!=null)
        for(Field field : Field.values())
          if(element.hasAttributeNS(null, field.toString()))
            out.put(field, element.getAttributeNS(null,
                    field.toString()));
      return out;
    }
    /**
     * Builds one map per host element, in document order, holding only the attributes present; the
     * document constructor feeds this list to the dialog.
     */
    static List<Map<Field, String>> getMaps(Document document) {
      NodeList nodes =
              document.getElementsByTagNameNS(
                      "http://www.signal-tools.example/ns/2009/EngLib"
                      , ELEMENT_NAME);
      List<Map<Field, String>> out = new ArrayList<>(nodes.getLength());
      for(int i=0; i<nodes.getLength(); i++) {
        Map<Field, String> map = new EnumMap<>(Field.class);
        Element element = (Element) nodes.item(i);
        for(Field field : Field.values())
          if(element.hasAttributeNS(null, field.toString()))
            map.put(field, element.getAttributeNS(null,
                    field.toString()));
        out.add(map);
      }
      return out;
    }

    /**
     * Index of the host last selected or added, used for both HOST_COMBO and MAPS, or -1 when
     * there is none; deletion relies on both lists having the same order.
     */
    private int lastIdx = -1;

    private final ActionListener LISTENER;

    /**
     * Settings of the latest connect attempt, apart from the password.
     */
    private Map<Field, String> MAP;

    /**
     * One settings map per host, starting in HOST_COMBO's item order; makeElement writes this list
     * back out.
     */
    private final List<Map<Field, String>> MAPS;

    /**
     * toString gives the XML attribute name, for example PORT becomes "port".
     */
    enum Field {TYPE, HOST, USER, PASSWORD, PORT;

      /**
       * Value shown when a new host is typed or a stored host lacks the field: "3306" for PORT,
       * empty for the rest.
       */
      String getDefault() {
        switch(this) {
          case PORT : return "3306";
          default   : return "";
        }
      }

      @Override
      public String toString() {
        return this.name().toLowerCase();
      }
    } // Field

    ConnectDialog(Document document, ActionListener listener
            , JFrame parent) {
      this(getMaps(document), listener, parent);
    }

    ConnectDialog(final List<Map<Field, String>> maps
            , final ActionListener listener, final JFrame parent) {
      super("Connect SQL Database");
      System.out.println("EDT: " + SwingUtilities.isEventDispatchThread());
      // Only the list is new: the maps inside are the caller's objects, so putAll and put calls on
      // them are visible to the caller.
      MAPS = new ArrayList<>(maps);
      final Map<Field, JTextComponent> TEXT_FIELDS =
          new EnumMap<>(Field.class);
      final JComboBox<String> TYPE_COMBO =
          new JComboBox<>(new String [] {"MySQL", "MariaDB"});
      final JComboBox<String> HOST_COMBO = new JComboBox<>();
      // One combo item per stored map, in the same order; a map with no host gets an empty item.
      for(Map<Field, String> map : MAPS)
        HOST_COMBO.addItem(map.containsKey(Field.HOST) ?
            map.get(Field.HOST) : "");
      // Records the chosen database type in the map of the currently selected host, or adds a new
      // map when no stored host matches. For example, choosing MariaDB while "db1" is selected
      // sets db1's type.
      TYPE_COMBO.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent event) {
          int typeIdx = TYPE_COMBO.getSelectedIndex();
          int hostIdx = HOST_COMBO.getSelectedIndex();
          // An index of -1 means the text was typed into the editable box, so the raw selected
          // item is used instead.
          String type = typeIdx < 0 ? (String) TYPE_COMBO.getSelectedItem()
              : TYPE_COMBO.getItemAt(typeIdx);
          String host = hostIdx < 0 ? (String) HOST_COMBO.getSelectedItem()
              : HOST_COMBO.getItemAt(hostIdx);
          if(type == null || host == null)
            return;
          for(Map<Field, String> map : MAPS)
            if(map.containsKey(Field.HOST) &&
                map.get(Field.HOST).equals(host)) {
              map.put(Field.TYPE, type);
              return;
            }
          // if got here, then 'host' is a new host
          Map<Field, String> map = new EnumMap<>(Field.class);
          map.put(Field.HOST, host);
          map.put(Field.TYPE, type);
          MAPS.add(map);
        } // actionPerformed
      }); // TYPE_COMBO
      // Handles three cases of host text: a new name adds a host, empty text deletes the last
      // selected host, and a known name loads its stored fields.
      HOST_COMBO.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent event) {
          int idx = HOST_COMBO.getSelectedIndex();
          String host = idx < 0 ? (String) HOST_COMBO.getSelectedItem()
                  : HOST_COMBO.getItemAt(idx);
          if(host == null)
            return;
          // New means non-empty and equal to no combo item; for example, typing "db2" while the
          // items are "db1" and "db3" counts as new.
          boolean isNew = !host.isEmpty();
          for(int i=0; i<HOST_COMBO.getItemCount(); i++)
            isNew &= !HOST_COMBO.getItemAt(i).equals(host);
          if(isNew) {
            // A new host starts with default fields, so the port box shows 3306 and user and
            // password are blank.
            for(Field field : Field.values())
              if(TEXT_FIELDS.containsKey(field))
                TEXT_FIELDS.get(field).setText(field.getDefault());
            Map<Field, String> map = new EnumMap<>(Field.class);
            map.put(Field.HOST, host);
            MAPS.add(map);
            HOST_COMBO.addItem(host);
            // Points at the item just appended, which is also the index of the map appended to
            // MAPS.
            lastIdx = HOST_COMBO.getItemCount() - 1;
            return; // new host
          }
          // Removes the entry at lastIdx from both lists, then selects the first remaining host;
          // when none is left, idx stays -1.
          if(host.isEmpty()) { // cleared box: delete last selected host
            if(lastIdx < 0)
              return;
            HOST_COMBO.removeItemAt(lastIdx);
            MAPS.remove(lastIdx);
            idx = -1;
            if(!MAPS.isEmpty()) {
              idx = 0;
              host = MAPS.get(idx).get(Field.HOST);
              HOST_COMBO.setSelectedItem(host);
            }
          }
          lastIdx = idx;
          // Only PORT, USER and PASSWORD have text fields, so the type combo is not changed here;
          // fields missing from the stored map get their defaults.
          for(Map<Field, String> map : MAPS)
            if(map.containsKey(Field.HOST) &&
                  map.get(Field.HOST).equals(host)) {
              for (Field field : Field.values())
                if(TEXT_FIELDS.containsKey(field))
                  TEXT_FIELDS.get(field).setText(map.containsKey(field)
                    ? map.get(field) : field.getDefault());
              break; // found host; set host fields
            }
        } // actionPerformed
      }); // HOST_COMBO
      // Editable so that new host names can be typed and existing ones cleared.
      HOST_COMBO.setEditable(true);
      HOST_COMBO.setToolTipText("To delete selected host, "
          + "clear this box and connect to another host");
      LISTENER = listener;
      MAP = new EnumMap<>(Field.class);
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      panel.setOpaque(false);
      // One grid row per Field: the label sits in column 0 with no weight, and the editor in
      // column 1 takes all extra width.
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.BASELINE_LEADING;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 0;
      c.insets = new Insets(0, 5, 0, 0);
      for(Field field : Field.values()) {
        c.gridx = 0;
        c.weightx = 0;
        panel.add(new JLabel(field.name().toLowerCase()), c);
        c.gridx++;
        c.weightx = 1;
        // TEXT_FIELDS only receives the text components, which the listeners and the connect
        // action read by Field.
        switch(field) {
          case TYPE: panel.add(TYPE_COMBO, c); break;
          case HOST: panel.add(HOST_COMBO, c); break;
          case PASSWORD:
            JTextField comp = new JPasswordField();
            panel.add(comp, c);
            TEXT_FIELDS.put(field, comp);
            break;
          default:
            comp = new JTextField(30);
            panel.add(comp, c);
            TEXT_FIELDS.put(field, comp);
            break;
        } // switch
        c.gridy++;
      } // for
      // Runs after TEXT_FIELDS is filled, so the HOST listener it triggers can fill the port, user
      // and password fields from the first stored host.
      if(!MAPS.isEmpty()) // select 1st host and set other fields
        HOST_COMBO.setSelectedIndex(0);
      AbstractAction connectAction = new AbstractAction("Connect") {
        @Override
        public void actionPerformed(final ActionEvent event) {
          String type = (String) TYPE_COMBO.getSelectedItem();
          String host = (String) HOST_COMBO.getSelectedItem();
          String port = TEXT_FIELDS.get(Field.PORT).getText();
          String user = TEXT_FIELDS.get(Field.USER).getText();
          String password = TEXT_FIELDS.get(Field.PASSWORD).getText();
          // The password is kept out of MAP, so it is not copied into the stored host map by
          // putAll.
          MAP.put(Field.TYPE, type);
          MAP.put(Field.HOST, host);
          MAP.put(Field.PORT, port);
          MAP.put(Field.USER, user);
          // Only the first map with this host is updated; a host with no stored map keeps no
          // record of these settings.
          for(Map<Field, String> map : MAPS)
            if(host.equals(map.get(Field.HOST))) {
              map.putAll(MAP);
              break;
            }
          try {
            Properties props = new Properties();
            // The port text must parse as a base-10 int. It goes into the URL, since both drivers
            // ignore a port property.
            props.put("user", user);
            props.put("password", password);
            Connection connection = DriverManager.getConnection(
              "jdbc:" + type.toLowerCase() + "://" + host + ":" + Integer.parseInt(port, 10), props);
            connection.setReadOnly(true);
            // On success the frame is disposed before the caller hears of the new connection.
            exit(new ConnectionEvent("connection made", connection, null));
          } catch(SQLException | NumberFormatException exception) {
            // A failure leaves the frame open for another try; the caller still gets an event
            // carrying the exception.
            LOGGER.log(Level.SEVERE, "Connection failed", exception);
            LISTENER.actionPerformed(new ConnectionEvent(
                "connection failed", null, exception));
          } // exception
        } // actionPerformed
      }; // connectAction
      AbstractAction cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(final ActionEvent event) {
          exit(new ConnectionEvent("connection cancelled", null, null));
        } // actionPerformed
      }; // cancelAction
      final JButton okButton = new JButton(connectAction);
      final JButton cancelButton = new JButton(cancelAction);
      okButton.setDefaultCapable(true);
      final JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
      buttonPanel.setOpaque(false);
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      // gridy has moved past the last field, so the buttons take the next row, in the editor
      // column because gridx is still 1.
      panel.add(buttonPanel, c);
      super.setContentPane(Skin.makePanel(panel));
      super.setIconImages(Skin.iconImages());
      // Closing the window reports a cancellation through exit; DO_NOTHING_ON_CLOSE leaves the
      // disposing to exit.
      super.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(final WindowEvent event) {
          exit(new ConnectionEvent("connection cancelled", null, null));
        } // windowClosing
      }); // addWindowListener
      this.setAlwaysOnTop(true);
      super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // Keeps this frame usable while an application-modal dialog is open.
      super.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
      super.pack();
      super.setLocationRelativeTo(parent);
      okButton.requestFocusInWindow();
    } // ConnectDialog
    
    /**
     * Disposes first, then notifies, so the listener always sees the frame already closed.
     */
    private void exit(final ConnectionEvent event) {
      this.dispose();
      LISTENER.actionPerformed(event);
    } // exit

    /**
     * Event reporting the outcome of a connection attempt.
     */
    class ConnectionEvent extends ActionEvent {

      /**
       * Only a successful attempt sets CONNECTION and only a failed one sets EXCEPTION; both are
       * null on cancel.
       */
      private final Connection CONNECTION;
      private final Throwable EXCEPTION;

      ConnectionEvent(final String command, final Connection connection,
        final Throwable exception) {
        super(ConnectDialog.this, ACTION_PERFORMED, command);
        this.CONNECTION = connection;
        this.EXCEPTION = exception;
      } // ConnectionEvent()

      Connection getConnection() {
        return this.CONNECTION;
      } // getConnection()
      
      Throwable getThrowable() {
        return this.EXCEPTION;
      } // getThrowable()

      boolean hasFailed() {
        return(EXCEPTION != null);
      } // hasFailed()

      /**
       * Cancel is the one outcome with neither a connection nor an exception.
       */
      boolean isCancelled() {
        return(CONNECTION == null && EXCEPTION == null);
      } // isCancelled()

      /**
       * True only for a connection that exists and reports itself open; an SQLException from
       * isClosed counts as not connected.
       */
      boolean isConnected() {
        if(CONNECTION == null) return false;
        try {
          return !CONNECTION.isClosed();
        } catch(SQLException ex) {
          return false;
        }
      } // isConnected()

      /**
       * Builds a wrapper element with one child per host map from the dialog's current MAPS, so
       * hosts added or deleted in the frame are included. Each child gets attributes only for the
       * keys present; the result is created in doc but not appended to it.
       */
      Element makeElement(Document doc) {
        Element out = doc.createElementNS
        ("http://www.signal-tools.example/ns/2009/EngLib", ELEMENT_NAME + "s");
        for(Map<Field, String> map : MAPS) {
          Element sqlElem = doc.createElementNS
                  ("http://www.signal-tools.example/ns/2009/EngLib", ELEMENT_NAME);
          for(Field field : map.keySet())
            sqlElem.setAttributeNS(null, field.toString(), map.get(field));
          out.appendChild(sqlElem);
        }
        return out;
      } // makeElement
    } // ConnectionEvent

  } // ConnectDialog

  /**
   * Scroll pane showing a database table, loading rows page by page.
   */
  static class Table extends JScrollPane {

    private final String TABLE_NAME;
    private final String DATABASE;
    private final Connection CONNECTION;

    /**
     * The optional database argument picks the catalog; without it, the connection's current
     * catalog is used. The first page is loaded before the JTable is built, so the table starts
     * with up to PAGE_SIZE rows.
     */
    Table(final Connection connection, final String tableName
        , final String... database) throws SQLException {
      this.CONNECTION = connection;
      this.TABLE_NAME = tableName;
      DATABASE = database.length > 0 ? database[0]
          : this.CONNECTION.getCatalog();
      DataModel model = new DataModel();
      model.loadMore();
      final JTable table = new JTable(model);
      table.setAutoCreateRowSorter(false);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setBackground(Skin.transparent);
      table.setOpaque(false);
      // No row sorter, so rows stay in the order they were fetched and appended.
      table.setRowSorter(null);
      final Border b = BorderFactory.createEmptyBorder(5, 5, 5, 5);
      final Color bg_c = table.getSelectionBackground();
      final Color fg_c = table.getSelectionForeground();
      // Each value type has a dark color for real values and a lighter tint for the "(NULL)"
      // placeholder; selection colors override both.
      final Color dat_c = new Color(0x882222);
      final Color dat_ct = new Color(0xBB8888);
      final Color num_c = new Color(0x2222FF);
      final Color num_ct = new Color(0xAAAAFF);
      final Color str_c = new Color(0x008800);
      final Color str_ct = new Color(0x88BB88);
      // Right-aligns timestamps; the text is the value's own toString.
      table.setDefaultRenderer(Timestamp.class, new TableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table
            , Object object, boolean isSelected, boolean hasFocus
            , int row, int column) {
          JLabel out = new JLabel(object.toString());
          if(isSelected)
            out.setBackground(bg_c);
          out.setBorder(b);
          switch(object.toString()) {
            case "(NULL)" : out.setForeground(isSelected ? fg_c : dat_ct); break;
            default       : out.setForeground(isSelected ? fg_c : dat_c);  break;
          }
          out.setHorizontalAlignment(JLabel.TRAILING);
          // Opaque only when selected, so the transparent table background shows through
          // unselected cells.
          out.setOpaque(isSelected);
          return out;
        } // getTableCellRendererComponent
      }); // TableCellRenderer: Timestamp
      // JTable looks up renderers by superclass as well, so Integer, Long, BigDecimal and other
      // Number columns all use this renderer.
      table.setDefaultRenderer(Number.class, new TableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table
            , Object object, boolean isSelected, boolean hasFocus
            , int row, int column) {
          JLabel out = new JLabel(object.toString());
          if(isSelected)
            out.setBackground(bg_c);
          out.setBorder(b);
          switch(object.toString()) {
            case "(NULL)" : out.setForeground(isSelected ? fg_c : num_ct); break;
            default       : out.setForeground(isSelected ? fg_c : num_c);  break;
          }
          out.setHorizontalAlignment(JLabel.TRAILING);
          out.setOpaque(isSelected);
          return out;
        } // getTableCellRendererComponent
      }); // TableCellRenderer: Number
      // Strings keep JLabel's default leading alignment, unlike the right-aligned dates and
      // numbers.
      table.setDefaultRenderer(String.class, new TableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table
            , Object object, boolean isSelected, boolean hasFocus
            , int row, int column) {
          JLabel out = new JLabel(object.toString());
          if(isSelected)
            out.setBackground(bg_c);
          out.setBorder(b);
          switch(object.toString()) {
            case "(NULL)" : out.setForeground(isSelected ? fg_c : str_ct);  break;
            default       : out.setForeground(isSelected ? fg_c : str_c);   break;
          }
          out.setOpaque(isSelected);
          return out;
        } // getTableCellRendererComponent
      }); // TableCellRenderer: String
      // Packed once the renderers are set: the drivers may return a timestamp column's values as
      // LocalDateTime, which JTable's own Date renderer refuses.
      Skin.packTable(table);
      // The model watches the vertical scroll bar so that reaching the bottom triggers the next
      // page.
      super.getVerticalScrollBar().addAdjustmentListener(model);
      super.getViewport().setOpaque(false);
      super.setOpaque(false);
      super.setViewportBorder(null);
      super.setViewportView(table);
    } // Table()


    /**
     * Table model that loads the next page of rows when scrolled to the end.
     */
    class DataModel extends AbstractTableModel
                                 implements AdjustmentListener {

      /**
       * Set once a page returns fewer than PAGE_SIZE rows; after that, scrolling no longer queries
       * the database.
       */
      private boolean all = false;
      private final int COL_COUNT;
      private final String [] COL_NAMES;
      /**
       * Timestamp types are mapped to Timestamp so the Timestamp renderer is chosen; other columns
       * use the class the driver names, or Object when that class cannot be loaded.
       */
      private final Class [] COL_CLASSES;
      private final List<Object []> DATA;

      /**
       * Switches the shared connection to DATABASE, then runs a "limit 0" query that returns
       * column metadata without any rows.
       */
      DataModel() throws SQLException {
        CONNECTION.setCatalog(DATABASE);
        try(Statement statement = CONNECTION.createStatement()) {
          ResultSet resultSet = statement.executeQuery("select * from "
              + TABLE_NAME + " limit 0;");
          ResultSetMetaData meta = resultSet.getMetaData();
          COL_COUNT = meta.getColumnCount();
          COL_NAMES = new String [COL_COUNT];
          COL_CLASSES = new Class [COL_COUNT];
          DATA = new ArrayList<>();
          for(int i=0; i<COL_COUNT; i++) {
            COL_NAMES[i] = meta.getColumnLabel(i+1);
            try {
              switch(meta.getColumnType(i+1)) {
                case Types.TIMESTAMP               :
                case Types.TIMESTAMP_WITH_TIMEZONE :
                  COL_CLASSES[i] = Timestamp.class;
                  break;
                default :
                  // For example, a driver-reported "java.lang.Integer" loads Integer, which the
                  // Number renderer then draws.
                  COL_CLASSES[i] = Class.forName(meta.getColumnClassName(i+1));
                  break;
              }
            } catch(ClassNotFoundException ex) {
              COL_CLASSES[i] = Object.class;
            }
          }
        }
      } // DataModel()

      /**
       * Loads the next page once the thumb reaches the bottom: with maximum 5000 and visible
       * amount 400, a load starts when value reaches 4599.
       */
      @Override
      public void adjustmentValueChanged(final AdjustmentEvent event) {
        if(all) return;
        JScrollBar scrollBar = (JScrollBar) event.getSource();
        int value = scrollBar.getValue();
        int visAmount = scrollBar.getVisibleAmount();
        int maximum = scrollBar.getMaximum();
        if(value < maximum - visAmount - 1) return;
        loadMore();
      } // adjustmentValueChanged()

      @Override
      public Class getColumnClass(final int column) {
        return COL_CLASSES[column];
      } // getColumnClass()

      @Override
      public int getColumnCount() {
        return COL_COUNT;
      } // getColumnCount()

      @Override
      public String getColumnName(final int column) {
        return COL_NAMES[column];
      } // getColumnName()

      @Override
      public int getRowCount() {
        return DATA.size();
      } // getRowCount()

      @Override
      public Object getValueAt(final int row, final int column) {
        return DATA.get(row)[column];
      } // getValueAt()

      /**
       * The offset is the number of rows already held, so after two pages the query reads "limit
       * 1000 offset 2000". SQL NULLs become the string "(NULL)" for the renderers. Unreadable
       * timestamps become epoch zero, and other unreadable values become null.
       */
      void loadMore() {
        Table.this.setCursor(Skin.WAIT_CURSOR);
        int n = 0;
        int rowCount0 = DATA.size();
        try(Statement statement = CONNECTION.createStatement()) {
          ResultSet resultSet = statement.executeQuery("select * from "
              + TABLE_NAME + " limit " + PAGE_SIZE
              + " offset " + rowCount0 + ";");
          ResultSetMetaData meta = resultSet.getMetaData();
          while(resultSet.next()) {
            Object [] row = new Object [COL_COUNT];
            for(int i=0; i<COL_COUNT; i++) {
              try {
                row[i] = resultSet.getObject(i+1);
                // wasNull applies to the column read just before, so it must come straight after
                // getObject.
                row[i] = resultSet.wasNull() ? "(NULL)" : row[i];
              } catch(SQLException sqle) {
                // value could not be read; fall back per column type
                switch(meta.getColumnType(i+1)) {
                  case Types.TIMESTAMP               :
                  case Types.TIMESTAMP_WITH_TIMEZONE :
                    row[i] = new Timestamp(0L);
                    break;
                  default :
                    row[i] = null;
                    break;
                }
              }
            }
            DATA.add(row);
            n++;
          }
        } catch(SQLException exception) {
          // A failed query is logged, and n keeps the count of rows read before the failure.
          LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
        }
        // A full page of 1000 rows allows another load, while 350 marks the table complete. A row
        // total that is an exact multiple of 1000 costs one extra empty query.
        this.all = n < PAGE_SIZE;
        // Notifies the JTable of the rows appended by this call, from the old row count up to the
        // new last index.
        fireTableRowsInserted(rowCount0, DATA.size() - 1);
        // Clears the wait cursor set at the start of the load.
        Table.this.setCursor(null);
      } // loadMore()

    } // DataModel

  } // Table

} // SQL

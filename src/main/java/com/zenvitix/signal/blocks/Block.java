package com.zenvitix.signal.blocks;

import com.zenvitix.Main;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.border.AbstractBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Block. This class defines a generic <i>block</i> in a
 * <code>BlockDiagram</code>.
 * <p>
 * A log file can be produced by setting these commands in a properties file:
 * <code>
 *   handlers= java.util.logging.FileHandler
 *   ...
 *   java.util.logging.FileHandler.level= FINE
 *   java.util.logging.FileHandler.pattern = app.log
 * </code> where the values in upper case are the desired levels of logging.
 */
public abstract class Block implements Externalizable, Icon, KeyListener,
    MouseListener, MouseMotionListener {

  /**
   * Block Data. This class is a data container to carry different data types
   * between two Block instances.
   *
   */
  public static class Data {

    /**
     * Scalar substratum.
     */
    public final double SCALAR;

    /**
     * <code>String</code> with Port ID.
     */
    private String portID;

    /**
     * Signal substratum.
     */
    public final Signal SIGNAL;

    /**
     * The constructor.
     *
     * @param scalar the <code>double</code> scalar substratum.
     */
    public Data(final double scalar) {
      this.SCALAR = scalar;
      this.portID = null;
      this.SIGNAL = null;
    }

    /**
     * The constructor.
     *
     * @param signal the <code>Signal</code> substratum.
     */
    public Data(final Signal signal) {
      // The signal form sets the scalar to NaN. containsScalar and containsSignal look only at
      // SIGNAL, so a Data built from a null Signal reads as scalar.
      this.SCALAR = Double.NaN;
      this.portID = null;
      this.SIGNAL = signal;
    }

    /**
     * Copy constructor.
     *
     * @param original the <code>Data</code> object to be copied.
     */
    Data(final Data original) {
      // The Signal reference is shared with the original, not duplicated.
      this.SCALAR = original.SCALAR;
      this.portID = original.portID;
      this.SIGNAL = original.SIGNAL;
    }

    /**
     * Containment flag.
     *
     * @return <code>true</code> if this contains a scalar value, or
     * <code>false</code> if this contains a <code>Signal</code> instance.
     * @see #containsSignal()
     */
    boolean containsScalar() {
      return null == SIGNAL;
    }

    /**
     * Containment flag.
     *
     * @return <code>true</code> if this contains a <code>Signal</code>
     * instance, or <code>false</code> if this contains a scalar value.
     * @see #containsScalar()
     */
    boolean containsSignal() {
      return null != SIGNAL;
    }

    /**
     * Input Port ID.
     *
     * @return <code>String</code> with Input Port ID, or <code>null</code> (if
     * not explicitly set)
     */
    String getPortID() {
      return this.portID;
    }

    /**
     * Input Port ID setter.
     *
     * @param value <code>String</code> for Input Port ID.
     * @return this (for flow programming)
     */
    Data setPortID(final String value) {
      // Returns this, so a port ID can be attached in the same expression as construction.
      this.portID= value;
      return this;
    }

  }

  /**
   * Block port class.
   */
  static class Port implements Externalizable {

    /**
     * Serial version UID.
     */
    static final long serialVersionUID= 2212L;

    private String id;

    private Point location;

    /**
     * For containment test only.
     */
    @Deprecated
    private Ellipse2D shape;

    /**
     * Connection, can be <code>null</code>.
     */
    private Connection connection;

    /**
     * Required by Java serializer.
     */
    public Port() {
      this(null, null);
    }

    /**
     * The constructor.
     *
     * @param id a String
     * @param location a Point
     */
    Port(final String id, final Point location) {
      this.id= id;
      this.location= location;
      // A fresh Ellipse2D has zero size, so contains returns false for every point until the
      // shape's frame is set.
      this.shape= new Ellipse2D.Double();
      this.connection= null;
    }

    /**
     * Copy constructor. Don't copy port shape (containment test).
     *
     * @param original a Port
     */
    Port(final Port original) {
      this.id= original.id;
      // A new Point, so moving the copy leaves the original's location unchanged. The connection
      // reference is shared, and the shape is not carried over.
      this.location= new Point(original.location);
      this.connection= original.connection;
    }

    /**
     *
     * @param conn a Connection
     * @param block a Block
     * @return true if connected successfully
     */
    private boolean connect(Connection conn, final Block block) {
      LOGGER.finer("Connecting port " + this + " to " + block);
      // A port takes only one connection: a second connect is refused and fires no event.
      if (null == this.connection) {
        this.connection= conn;
        // The event fires after the field changes, so listeners see the new state.
        block.firePortEvent(this);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Containment test.
     *
     * @param pt the <code>Point</code> to test
     * @return <code>true</code> if <code>pt</code> inside this port's
     * <code>Shape</code>; <code>false</code> otherwise.
     * @see #getShape(Point)
     */
    boolean contains(final Point pt) {
      return shape.contains(pt);
    }

    /**
     *
     * @param block a Block
     * @return true if disconnected successfully
     */
    private boolean disconnect(final Block block) {
      LOGGER.finer("Disconnecting " + block);
      if (null != this.connection) {
        this.connection= null;
        // The event fires after the field is cleared, so listeners see the port as free.
        block.firePortEvent(this);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Connection getter.
     *
     * @return Connection
     */
    Connection getConnection() {
      return this.connection;
    }

    /**
     * ID getter.
     *
     * @return ID a String
     */
    String getID() {
      return this.id;
    }

    /**
     * Location getter.
     *
     * @return a Point
     */
    Point getLocation() {
      return this.location;
    }

    /**
     * For containment test only.
     *
     * @return this Port's <code>Ellipse2D</code>.
     * @deprecated
     */
    @Deprecated
    Ellipse2D getShape() {
      return this.shape;
    }

    /**
     * Get Shape given Block's <code>location</code>.
     *
     * @param location the Block's current location (a <code>Point</code>)
     * @return <code>Ellipse2D</code>;
     * @see #contains(java.awt.Point) deprecated containment test
     */
    Shape getShape(final Point location) {
      // A circle of radius inputRadius centred on the block location plus the port offset.
      // Example: block (100, 50), offset (0, 20) and radius 8 give the frame (92, 62, 16, 16),
      // centred at (100, 70).
      final Shape s= new Ellipse2D.Double(location.x + this.location.x
          - Block.inputRadius,
          location.y + this.location.y - Block.inputRadius,
          2. * Block.inputRadius,
          2. * Block.inputRadius);
      return s;
    }

    /**
     * Availability getter, <code>true</code> if Port not currently connected.
     *
     * @return <code>true</code> if Port not currently connected;
     * <code>false</code> otherwise.
     */
    boolean isAvailable() {
      return null == this.connection;
    }

    /**
     * Read external data.
     *
     * @param input
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException {
      // Reads in the order writeExternal writes: id, x, y. The connection is not serialised, so a
      // port built by the public constructor and then read stays unconnected.
      this.id= input.readUTF();
      // Java evaluates arguments left to right, so the first int read is x, matching the write
      // order.
      this.location= new Point(input.readInt(), input.readInt());
    }

    /**
     * ID setter.
     *
     * @param value a String
     * @return this (for flow programming)
     */
    Port setID(String value) {
      this.id= value;
      // Keeps the connection's port ID in step with the port. addConnection and removeConnection
      // find ports by matching these two IDs.
      if (null != this.connection) {
        this.connection.setPortID(value);
      }
      return this;
    }

    /**
     * Location setter.
     *
     * @param value a Point
     * @return this (for flow programming)
     */
    Port setLocation(final Point value) {
      this.location= value;
      return this;
    }

    /**
     * toString.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
      return this.id;
    }

    /**
     * Write external data.
     *
     * @param output
     * @throws IOException
     */
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
      // id and location must be non-null here. The field order must match readExternal.
      output.writeUTF(this.id);
      output.writeInt(this.location.x);
      output.writeInt(this.location.y);
    }

  }

  /**
   * Block Connection.
   *
   */
  static class Connection implements Externalizable {

    /**
     * Required by Serializable Interface.
     */
    static final long serialVersionUID= 2212L;

    /**
     * Element name.
     */
    private static final String ELEMENT_NAME= "block-connection";

    /**
     * If connection is near/adjacent.
     */
    private boolean near;

    /**
     * Source Block Index.
     */
    private int source;

    /**
     * Target Block Index.
     */
    private int target;

    /**
     * Port ID;
     */
    private String portID;

    /**
     * <code>Connection</code> <code>Waypoint</code>s.
     */
    final List<Waypoint> WAYPOINTS;

    /**
     * The constructor for deserialisation.
     */
    public Connection() {
      // The -2 and -1 differ only so that the self-connection check passes. readExternal
      // overwrites source, target and port.
      this(-2, -1, "0");
    }

    /**
     * The constructor.
     *
     * @param source the source block index.
     * @param target the target block index.
     * @param port a number >= 0; the port ID becomes <code>port + 1</code>.
     * @deprecated in favour of 'port name'
     * @see Connection(int, int, String)
     */
    @Deprecated
    Connection(final int source, final int target, final int port) {
      // Index-based port numbers are shifted by one to form the ID: port 0 becomes "1".
      this(source, target, Integer.toString(port + 1));
    }

    /**
     * The constructor.
     *
     * @param source the source block index.
     * @param target the target block index; must differ from
     * <code>source</code>.
     * @param port the <code>String</code> port ID.
     */
    Connection(final int source, final int target, final String port) {
      // The only check made; negative or out-of-range indices are accepted.
      if (source == target) {
        throw new IllegalArgumentException("Can't connect a block with itself.");
      }
      this.near= false;
      this.source= source;
      this.target= target;
      this.portID= port;
      this.WAYPOINTS= new ArrayList<>();
    }

    /**
     * The constructor.
     *
     * @param element the DOM <code>Element</code> to deserialise.
     */
    Connection(final Element element) {
      // Base-10 parse of the attributes. An absent attribute reads as the empty string under DOM,
      // which makes parseInt throw NumberFormatException. A missing port attribute becomes an
      // empty port ID.
      this(Integer.parseInt(element.getAttributeNS(null, "source"), 10),
          Integer.parseInt(element.getAttributeNS(null, "target"), 10),
          element.getAttributeNS(null, "port"));
      // Adds every waypoint element found below this element, not only its direct children.
      this.WAYPOINTS.addAll(Waypoint.getInstances(element));
    }

    /**
     * Test for equality.
     *
     * @param object the Object to test for equality to this instance.
     * @return <code>true</code> if Object is a Connection with identical
     * source, target and port ID as this.
     */
    @Override
    public boolean equals(final Object object) {
      // Waypoints and the near flag do not take part, as in hashCode.
      return object != null
          && this.getClass() == object.getClass()
          && this.source == ((Connection) object).source
          && this.target == ((Connection) object).target
          && this.portID.equals(((Connection) object).portID);
    }

    /**
     * Deserialise instance of <code>Connection</code>s from XML.
     *
     * @param element the root <code>Element</code> containing instances of
     * <code>Connection</code> nodes.
     * @return a <code>List</code> ot <code>Connection</code> instances.
     */
    static List<Connection> getInstances(final Element element) {
      final List<Connection> out= new ArrayList<>();
      final NodeList children= element.getChildNodes();
      // Only direct children whose local name is "block-connection" become connections; text,
      // comments and other elements are skipped.
      for (int i= 0; i < children.getLength(); i++) {
        final Node node= children.item(i);
        switch (node.getNodeType()) {
          case Node.ELEMENT_NODE:
            switch (node.getLocalName()) {
              case Connection.ELEMENT_NAME:
                out.add(new Connection((Element) node));
                break;
              default:
                // do nothing;
            }
            break;
          default:
            // do nothing;
        }
      }
      return out;
    }

    /**
     * Port ID getter.
     *
     * @return portID <code>String</code>
     */
    String getPortID() {
      return this.portID;
    }

    /**
     * Source getter.
     *
     * @return a <code>int</code> index of Block committing the
     * <code>Connection</code>.
     */
    int getSource() {
      return this.source;
    }

    /**
     * Target getter.
     *
     * @return a <code>int</code> index of Block receiving the
     * <code>Connection</code>.
     */
    int getTarget() {
      return this.target;
    }

    /**
     * Hash code generator, based on source, target and port ID.
     *
     * @return the hash code.
     */
    @Override
    public int hashCode() {
      // Built from source, target and port ID only, so waypoints and the near flag do not take
      // part in equality. portID must be non-null here. Example: source 1, target 2, port "1"
      // (hash 49) give 5*47+1 = 236, then 236*47+2 = 11094, then 11094*47+49 = 521467.
      int out= 5;
      out= 47 * out + this.source;
      out= 47 * out + this.target;
      out= 47 * out + this.portID.hashCode();
      return out;
    }

    /**
     * Near/adjacency flag.
     *
     * @return <code>true</code> if Connection is near/adjacent
     */
    boolean isNear() {
      return this.near;
    }

    /**
     * Serialise this instace to an element.
     *
     * @param document the XML <code>Document</code> to insert the serialised
     * instance
     * @return an <code>Element</code> containing this instance.
     */
    Element makeElement(final Document document) {
      final Element out
          = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib",
              Connection.ELEMENT_NAME);
      // Attribute names must match those parsed in Connection(Element).
      out.setAttributeNS(null, "source", Integer.toString(this.source));
      out.setAttributeNS(null, "target", Integer.toString(this.target));
      out.setAttributeNS(null, "port", this.portID);
      for (final Waypoint waypoint : this.WAYPOINTS) {
        out.appendChild(waypoint.makeElement(document));
      }
      return out;
    }

    /**
     * Read external data.
     *
     * @param input
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(final ObjectInput input)
        throws IOException, ClassNotFoundException {
      // Must mirror writeExternal: source, target, port ID, waypoint count, then waypoints. The
      // near flag is not serialised.
      this.source= input.readInt();
      this.target= input.readInt();
      this.portID= input.readUTF();
      // Cleared first, so reading into an instance that already holds waypoints replaces them
      // rather than appending.
      this.WAYPOINTS.clear();
      final int waypoints= input.readInt();
      for (int i= 0; i < waypoints; i++) {
        this.WAYPOINTS.add((Waypoint) input.readObject());
      }
    }

    /**
     * Near/adjacency flag setter.
     *
     * @param value near/adjacency flag.
     * @return <code>value</code> (for flow programming).
     */
    boolean setNear(final boolean value) {
      this.near= value;
      return value;
    }

    /**
     * Port ID setter.
     *
     * @param value portID <code>String</code>
     */
    void setPortID(String value) {
      this.portID= value;
    }

    /**
     * toString.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
      return String.
          format("%s[source: %d, target: %d, port: %s, waypoints: %d]",
              this.getClass().getName(), this.source, this.target, this.portID,
              this.WAYPOINTS.size());
    }

    /**
     * Write external data.
     *
     * @param output
     * @throws IOException
     */
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
      // The near flag is not written; it is always false after deserialisation via the public
      // constructor.
      output.writeInt(this.source);
      output.writeInt(this.target);
      output.writeUTF(this.portID);
      output.writeInt(this.WAYPOINTS.size());
      for (final Waypoint waypoint : this.WAYPOINTS) {
        output.writeObject(waypoint);
      }
    }

    /**
     * <code>Connection</code> <code>Waypoint</code> class.
     */
    static class Waypoint implements Externalizable {

      /**
       * Required by Serializable Interface.
       */
      static final long serialVersionUID= 2212L;

      /**
       * Element name.
       */
      private static final String ELEMENT_NAME= "waypoint";

      /**
       * Near flag.
       */
      private boolean near= false;

      /**
       * Selected flag.
       */
      private boolean selected= false;

      /**
       * X ordinate.
       */
      int x;

      /**
       * Y ordinate.
       */
      int y;

      /**
       * For deserialisation only.
       */
      public Waypoint() {
        this(0, 0);
      }

      /**
       * The constructor.
       *
       * @param x X ordinate.
       * @param y Y ordinate.
       */
      Waypoint(final int x, final int y) {
        this.x= x;
        this.y= y;
      }

      /**
       * The constructor.
       *
       * @param element the DOM <code>Element</code> to deserialise.
       */
      private Waypoint(final Element element) {
        this(Integer.parseInt(element.getAttributeNS(null, "x"), 10),
            Integer.parseInt(element.getAttributeNS(null, "y"), 10));
      }

      /**
       * The constructor.
       *
       * @param node the DOM <code>Element</code> to deserialise.
       */
      private Waypoint(final Node node) {
        // The cast holds because getElementsByTagNameNS returns element nodes only.
        this((Element) node);
      }

      /**
       * Test for equality.
       *
       * @param object the Object to test for equality to this instance.
       * @return <code>true</code> if Object is a <code>Waypoint</code> with
       * identical hash code as this.
       */
      @Override
      public boolean equals(final Object object) {
        return object != null
            && this.getClass() == object.getClass()
            && this.hashCode() == object.hashCode();
      }

      /**
       * Deserialise instance of <code>Waypoint</code>s from XML.
       *
       * @param element the root <code>Element</code> containing instances of
       * <code>Waypoint</code> nodes.
       * @return a <code>List</code> ot <code>Waypoint</code> instances.
       */
      static List<Waypoint> getInstances(final Element element) {
        final List<Waypoint> out= new ArrayList<>();
        // Searches all descendants in document order, not only direct children.
        final NodeList waypoints= element.
            getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib",
                ELEMENT_NAME);
        for (int i= 0; i < waypoints.getLength(); i++) {
          out.add(new Waypoint(waypoints.item(i)));
        }
        return out;
      }

      /**
       * Tool tip text.
       *
       * @return a simple String representation of this Waypoint.
       */
      public String getToolTipText() {
        return this.toString();
      }

      /**
       * Hash code generator, based on the ordinates.
       *
       * @return the hash code.
       */
      @Override
      public int hashCode() {
        // Example: (10, 20) gives 5*47+10 = 245, then 245*47+20 = 11535.
        int out= 5;
        out= 47 * out + this.x;
        out= 47 * out + this.y;
        return out;
      }

      /**
       * Near flag getter.
       *
       * @return <code>true</code> if the cursor is near this waypoint.
       */
      boolean isNear() {
        return this.near;
      }

      /**
       * Selected flag getter.
       *
       * @return <code>true</code> if this <code>Waypoint</code> is selected.
       */
      boolean isSelected() {
        return this.selected;
      }

      /**
       * Serialise this instace to an element.
       *
       * @param document the XML <code>Document</code> to insert the serialised
       * instance
       * @return an <code>Element</code> containing this instance.
       */
      Element makeElement(final Document document) {
        final Element out
            = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib",
                ELEMENT_NAME);
        out.setAttributeNS(null, "x", Integer.toString(this.x));
        out.setAttributeNS(null, "y", Integer.toString(this.y));
        return out;
      }

      /**
       * Paint method.
       *
       * @param graphics to paint this waypoint.
       */
      void paint(final Graphics graphics) {
        // Up to three concentric dots: a 13 px halo only when near, a 9 px ring when selected or
        // near, and a 5 px core always. Each offset is about half the diameter, so the dots centre
        // on (x, y).
        if (this.near) {
          graphics.setColor(Status.OK.COLOURS[1]);
          graphics.fillOval(this.x - 6, this.y - 6, 13, 13);
        }
        if (this.selected || this.near) {
          graphics.setColor(Status.OK.COLOURS[1]);
          graphics.fillOval(this.x - 4, this.y - 4, 9, 9);
        }
        graphics.setColor(Status.OK.COLOURS[0]);
        graphics.fillOval(this.x - 2, this.y - 2, 5, 5);
      }

      /**
       * Read external data.
       *
       * @param input
       * @throws IOException
       * @throws ClassNotFoundException
       */
      @Override
      public void readExternal(final ObjectInput input)
          throws IOException, ClassNotFoundException {
        // Reads x then y, as writeExternal writes them. The near and selected flags are not
        // serialised.
        this.x= input.readInt();
        this.y= input.readInt();
      }

      /**
       * Near flag setter.
       *
       * @param value near flag. If <code>true</code> then this
       * <code>Waypoint</code> is near the cursor; otherwise
       * <code>false</code>.
       * @return <code>value</code> (for flow programming).
       */
      boolean setNear(final boolean value) {
        this.near= value;
        return value;
      }

      /**
       * Selected flag setter.
       *
       * @param value selected flag. If <code>true</code> then this
       * <code>Waypoint</code> is selected; otherwise <code>false</code>.
       * @return <code>value</code> (for flow programming).
       */
      boolean setSelected(final boolean value) {
        this.selected= value;
        return value;
      }

      /**
       * toString.
       *
       * @return String representation.
       */
      @Override
      public String toString() {
        return String.format("Waypoint (%d, %d)", x, y);
      }

      /**
       * Write external data.
       *
       * @param output
       * @throws IOException
       */
      @Override
      public void writeExternal(final ObjectOutput output) throws IOException {
        output.writeInt(this.x);
        output.writeInt(this.y);
      }

    }

  }

  /**
   * Block execution status Enum, used to colour Block-based graphics.
   *
   */
  enum Status {

    /**
     * Icon status for disconnected Block.
     */
    DISCONNECTED(new Color[]{new Color(0x888888),
        new Color(0x22008888, true)}),
    /**
     * Icon status for Block execution OK.
     */
    OK(new Color[]{new Color(0x335577),
        new Color(0x220088ff, true)}),
    /**
     * Icon status for Block execution Warning.
     */
    WARNING(new Color[]{Skin.warning,
        new Color(0x22ff8800, true)}),
    /**
     * Icon status for Block execution Failure.
     */
    FAILURE(new Color[]{Skin.fail,
        new Color(0x22ff0000, true)});

    /**
     * Colours. The first colour (index = 0) is the foreground colour
     * (typically, for outline). The second colour (index = 1) is the
     * highlight colour.
     */
    final Color[] COLOURS;

    /**
     * The constructor.
     *
     * @param colours (see {@link #COLOURS} <code>Color</code>s typically in
     * foreground-background order.
     */
    Status(final Color[] colours) {
      // The array is kept as passed. Index 0 is the outline and text colour. Index 1 is a
      // translucent highlight; the leading 0x22 byte is its alpha, since the colours are built
      // with hasalpha set.
      this.COLOURS= colours;
    }

  }

  /**
   * The corner radius of a block.
   */
  static double cornerRadius= 12.;

  /**
   * The radius of an input port.
   */
  static double inputRadius= 8.;

  /**
   * <code>Color</code> for selection.
   */
  protected static final Color[] SELECTION_COLOUR=
      new Color[]{new Color(0xbbddff)};

  /**
   * <code>Color</code> for connections.
   */
  protected static final Color[] CONNECTING_COLOUR=
      new Color[]{new Color(0x0088ff)};

  /**
   * Default font point size.
   */
  final static int DEFAULT_FONT_SIZE= 12;

  /**
   * <code>BasicStroke</code>s used in all <code>Block</code> paintings.
   *
   */
  protected static final BasicStroke[] STROKES= {
    new BasicStroke(1.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND), // index 0
    new BasicStroke(2.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND), // index 1
    new BasicStroke(6.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) // index 2
  };

  /**
   * <code>DataFlavour</code> for <code>Block</code>s.
   */
  public static final DataFlavor DATA_FLAVOUR= new DataFlavor(Block.class,
      Block.class.getName());

  /**
   * XML element name for different Blocks.
   *
   */
  final static Map<String, Constructor<? extends Block>> XML_CONST
      = new HashMap<>();

  /**
   * XML elements to <code>Block</code> cast Exceptions.
   */
  final static List<Throwable> EXCEPTIONS;

  /**
   * Logger.
   *
   */
  protected static final Logger LOGGER
      = Logger.getLogger(Block.class.getName());

  /**
   * All existing <code>Block</code> types. Static initialiser populates also
   * {@link #XML_CONST}.
   */
  static final Block[] BLOCKS;

  static {
    // This block runs after the static fields declared above it, so LOGGER and XML_CONST already
    // exist when the sample blocks are built. Moving it above those fields would leave them null
    // here.
    EXCEPTIONS= new ArrayList<>();
    BLOCKS= new Block[]{
      new SignalBlock(),
      new ConstantBlock(),
      new GainBlock(),
      new ProbeBlock(),
      new FunctionBlock(),
      new LogicBlock(),
      new TimerBlock(),
      new FlipFlopBlock(),
      new SwitchBlock(),
      new MathBlock(),
      new ResampleBlock(),
      new DataReductionBlock(),
      new DiscontinuityBlock(),
      new FilterBlock(),
      new TransferFunctionBlock(),
      new DelayBlock(),
      new MemoryBlock(),
      new SumBlock(),
      new UnitConversionBlock(),
      new PidBlock(),
      new IF97Block(),
      new CorrelationBlock(),
      new AnnotationBlock(),
      new InitialConditionBlock(),
      new MetaBlock(),
      new TrendsBlock(),
      new StoreBlock(),
      new InputBlock(),
      new Subsystem(),
      new OutputBlock()
    };
    // Registers each block type under its element name, mapped to its Element constructor. A type
    // without such a constructor is logged and left out, and its elements are then skipped by
    // getInstances.
    for (final Block block : BLOCKS) {
      try {
        XML_CONST.put(block.getElementName(),
            block.getClass().getDeclaredConstructor(Element.class));
      } catch (NoSuchMethodException | SecurityException ex) {
        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
      }
    }
    // Aliases for older element names.
    XML_CONST.put("multiplexer-block", XML_CONST.get("switch-block"));
    XML_CONST.put("trend-analysis-block", XML_CONST.get("trends-block"));
  }

  /**
   * <code>BlockDiagram</code> to which this Block belongs to (initially
   * <code>null</code>).
   */
  protected BlockDiagram blockDiagram= null;

  /**
   * Deletion Action.
   *
   */
  AbstractStandardAction deleteAction;

  /**
   * Edit mode flag.
   */
  boolean editMode;

  /**
   * Horizontal-flip flag.
   */
  boolean mirrored;

  /**
   * Execution status.
   */
  Status status;

  /**
   * Icon message.
   */
  String message;

  /**
   * Font.
   */
  Font font;

  /**
   * Selected flag.
   *
   * @see #setSelected(java.awt.Point)
   */
  boolean selected;

  /**
   * Output paint flag.
   *
   */
  boolean paintOutput;

  /**
   * Inputs paint flag.
   */
  boolean paintInputs;

  /**
   * Modified flag.
   */
  boolean modified;

  /**
   * The number of inputs for this <code>Block</code>.
   */
  protected short numberOfInputs;

  /**
   * Point where mouse last pressed inside edit dialog.
   */
  private Point dialogMousePressedPoint= null;

  /**
   * ID used for identification.
   */
  protected int ID;

  /**
   * Block bounds.
   *
   */
  private final Rectangle BOUNDS;

  /**
   * Output connection <code>Shape</code>.
   *
   */
  Path2D outputShape;

  /**
   * Processing result.
   *
   */
  protected double[] output;

  /**
   * The array of <code>time</code> entries used for processing.
   */
  protected double[] time;

  /**
   * Input Port list.
   */
  final List<Port> PORTS;

  /**
   * The constructor.
   *
   * @param shape the block's <code>Shape</code>.
   */
  protected Block(final Shape shape) {
    this.output= null;
    this.time= null;
    this.font= new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE);
    this.status= Status.OK;
    this.message= "";
    this.selected= false;
    this.paintOutput= false;
    this.paintInputs= false;
    this.modified= false;
    this.mirrored= false;
    this.editMode= false;
    this.ID= -1;
    this.numberOfInputs= 0;
    // BOUNDS is taken once from the shape. Later moves and resizes mutate this same Rectangle,
    // which getBounds() hands out directly.
    BOUNDS= shape.getBounds();
    outputShape= null;
    PORTS= new ArrayList<>();
    // The action reads blockDiagram when it fires, so the block must have a parent by then.
    this.deleteAction= new AbstractStandardAction(AbstractStandardAction //
        .Type.DISCARD) {
          @Override
          public void actionPerformed(final ActionEvent e) {
            // Removes the block first and then reprocesses, so the remaining blocks recompute
            // without it.
            blockDiagram.removeBlock(Block.this);
            blockDiagram.process();
          }
        };
    this.deleteAction.putValue(Action.NAME, "Delete");
  }

  /**
   * The constructor.
   *
   * @param element the DOM <code>Element</code> representing this block.
   */
  protected Block(final Element element) {
    // Throws IllegalArgumentException when the element holds no bounds.
    this(getBounds(element));
  }

  /**
   * Connect <code>conn</code> to the port with matching ID.
   *
   * @return <code>true</code> if connected; <code>false</code> otherwise.
   *
   * @param conn a Connection
   */
  boolean addConnection(final Connection conn) {
    LOGGER.logp(Level.FINE, Block.class.getName(), "addConnection",
        "Adding " + this + " connection: " + conn);
    final String portID= conn.getPortID();
    for (final Port port : PORTS) {
      // Exact string match on the port ID, and the first matching port wins. Returns false when no
      // port has this ID or the matching port is already connected.
      if (port.getID().equals(portID)) {
        return port.connect(conn, this);
      }
    }
    return false;
  }

  /**
   * Containment test (for mouse clicks).
   *
   * @return the containment flag.
   */
  boolean contains(final Point pt) {
    return BOUNDS.contains(pt);
  }

  /**
   * Copy method uses by all children/subclasses.
   *
   * @param id Unique block ID.
   * @return this Block's replica.
   */
  abstract Block copy(final int id);

  /**
   * Test for equality.
   *
   * @param object the Object to test for equality to this instance.
   * @return <code>true</code> if Object is a Block with identical
   * <code>ID</code> as this.
   */
  @Override
  public boolean equals(final Object object) {
    // hashCode returns ID, so this compares class and ID. Two blocks of the same class that both
    // still have ID -1 compare equal.
    return object != null
        && this.getClass() == object.getClass()
        && this.hashCode() == object.hashCode();
  }

  /**
   * This <code>Block</code> has changed.
   *
   */
  protected void fireChanged() {
    // Does nothing while the block belongs to no diagram.
    if (null != blockDiagram) {
      blockDiagram.setChanged(true);
    }
  }

  /**
   * Fire edit of this block.
   *
   * @see BlockDiagram#fireEdit(com.zenvitix.signal.blocks.Block)
   */
  protected void fireEdit() {
    // Does nothing while the block belongs to no diagram.
    if (null != blockDiagram) {
      blockDiagram.fireEdit(this);
    }
  }

  /**
   * firePortEvent.
   *
   * @param port a Port
   */
  abstract void firePortEvent(final Port port);

  /**
   * All available ports.
   *
   * @return the <code>List</code> of available <code>Port</code>s
   */
  List<Port> getAvailablePorts() {
    LOGGER.logp(Level.FINE, Block.class.getName(), "getAvailablePorts",
        "Getting " + this + " available ports.");
    final List<Port> out= new ArrayList<>();
    for (final Port port : PORTS) {
      if (port.isAvailable()) {
        out.add(port);
      }
    }
    return out;
  }

  Rectangle getBounds() {
    return BOUNDS;
  }

  /**
   * Get <code>Rectangle</code> from given XML DOM <code>Element</code>.
   *
   * @param element the XML DOM <code>Element</code>
   * @return the <code>Rectangle</code> read from <code>Element</code>.
   * @throws IllegalArgumentException if no bounds defined in Element.
   */
  static Rectangle getBounds(final Element element) {
    // Takes the first "bounds" element among all descendants, in document order.
    final NodeList boundsList=
        element.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "bounds");
    if (boundsList.getLength() == 0) {
      throw new IllegalArgumentException("No bounds available");
    }
    final Element bounds= (Element) boundsList.item(0);
    final Rectangle out= new Rectangle(0, 0, 0, 0);
    // An absent attribute reads as the empty string and makes parseInt throw
    // NumberFormatException.
    out.x= Integer.parseInt(bounds.getAttributeNS(null, "x"), 10);
    out.y= Integer.parseInt(bounds.getAttributeNS(null, "y"), 10);
    out.width= Integer.parseInt(bounds.getAttributeNS(null, "width"), 10);
    out.height= Integer.parseInt(bounds.getAttributeNS(null, "height"),
        10);
    return out;
  }

  /**
   * X component of <code>Block</code>'s center.
   *
   * @return <code>int</code> of <code>x</code> ordinate
   */
  int getCenterX() {
    // Integer division rounds down: x 10 and width 45 give 32.
    return BOUNDS.x + getIconWidth() / 2;
  }

  /**
   * Y component of <code>Block</code>'s center.
   *
   * @return <code>int</code> of <code>y</code> ordinate
   */
  int getCenterY() {
    return BOUNDS.y + getIconHeight() / 2;
  }

  /**
   * Get element name.
   *
   * @return the element name.
   */
  abstract String getElementName();

  /**
   * Get the icon height.
   *
   * @return the height for this icon.
   *
   * @see javax.swing.Icon#getIconHeight()
   */
  @Override
  public int getIconHeight() {
    return BOUNDS.height;
  }

  /**
   * Get the icon width.
   *
   * @return the width for this icon.
   *
   * @see javax.swing.Icon#getIconWidth()
   */
  @Override
  public int getIconWidth() {
    return BOUNDS.width;
  }

  /**
   * Get all input connections.
   *
   * @return all input connections from ports.
   */
  List<Connection> getInputConnections() {
    final List<Connection> out= new ArrayList<>();
    for (final Port port : PORTS) {
      // Unconnected ports are skipped; the order follows PORTS.
      if (null != port.connection) {
        out.add(port.connection);
      }
    }
    return out;
  }

  /**
   * Map Port ID to Data.
   *
   * @param input the <code>List Data</code> using <code>Integer</code>
   * <code>port</code> indexing.
   * @return <code>Map</code> from <code>String port ID</code> to
   * <code>Data</code>.
   */
  static Map<String, Data> getInputMap(final List<Data> input) {
    final Map<String, Data> out= new HashMap<>();
    for (final Data data : input) {
      final String id= data.getPortID();
      // Data without a port ID is dropped. With duplicate IDs the later entry wins.
      if (null != id) {
        out.put(id, data);
      }
    }
    return out;
  }

  /**
   * Get input port location.
   *
   * @param id the <code>String</code> ID of the port
   * @return the <code>Point</code>; null if not found.
   */
  Point getInputPortLocation(final String id) {
    for (final Port port : PORTS) {
      if (port.getID().equals(id)) {
        // Absolute point: the block's top-left corner plus the port's offset.
        return new Point(BOUNDS.x + port.location.x,
            BOUNDS.y + port.location.y);
      }
    }
    return null;
  }

  /**
   * Get all input ports of this Block.
   *
   * @return <code>List</code> of <code>Port</code>s.
   */
  List<Port> getInputPorts() {
    // Returns the live list; changes made through it change this block's ports.
    return PORTS;
  }

  /**
   * Instance factory method. Static initialiser fills in {@link #XML_CONST}.
   *
   * @param document DOM <code>Document</code> from which to instantiate
   * <code>Block</code>s.
   * @return an <code>ArrayList</code> of <code>Block</code> Subclasses.
   */
  static ArrayList<Block> getInstances(final Document document) {
    return getInstances(document.getDocumentElement());
  }

  /**
   * Instance factory method. Static initialiser fills in {@link #XML_CONST}.
   * Failures are collected in {@link #EXCEPTIONS}.
   *
   * @param element (ROOT) DOM <code>Element</code> from which to instantiate
   * <code>Block</code>s.
   * @return an <code>ArrayList</code> of <code>Block</code> Subclasses.
   */
  static ArrayList<Block> getInstances(final Element element) {
    // EXCEPTIONS is static and cleared on each call, so it holds only the failures of the latest
    // load, shared by all callers.
    EXCEPTIONS.clear();
    final ArrayList<Block> out= new ArrayList<>();
    final NodeList children= element.getChildNodes();
    for (int i= 0; i < children.getLength(); i++) {
      final Node node= children.item(i);
      // getNodeName includes any namespace prefix, so only unprefixed element names match the
      // keys.
      final String name= node.getNodeName();
      if (Node.ELEMENT_NODE == node.getNodeType() && XML_CONST.containsKey(name)) {
        try {
          // Reflection wraps constructor failures in InvocationTargetException. Every failure is
          // collected, and loading continues with the remaining nodes.
          out.add(XML_CONST.get(name).newInstance((Element) node));
        } catch (Exception e) {
          EXCEPTIONS.add(e);
        }
      }
    }
    return out;
  }

  /**
   * Block location.
   *
   * @return a <code>Point</code> with the outer <code>Shape</code> location.
   */
  public Point getLocation() {
    return BOUNDS.getLocation();
  }

  /**
   * Maximum X ordinate.
   *
   * @return the maximum <code>x</code> ordinate in this <code>Block</code>.
   */
  int getMaxX() {
    return BOUNDS.x + getIconWidth();
  }

  /**
   * Maximum Y ordinate.
   *
   * @return the maximum <code>y</code> ordinate in this <code>Block</code>.
   */
  int getMaxY() {
    return BOUNDS.y + getIconHeight();
  }

  /**
   * Parent getter.
   *
   * @return this Block's parent <code>BlockDiagram</code>. Can be
   * <code>null</code>.
   */
  protected BlockDiagram getParent() {
    return this.blockDiagram;
  }

  /**
   * Size/Dimension of block.
   *
   * @return a <code>Dimension</code> with the outer <code>Shape</code> size.
   */
  Dimension getSize() {
    return new Dimension(BOUNDS.width, BOUNDS.height);
  }

  /**
   * ToolTipText.
   *
   * @return a <code>String</code> for tool tips
   */
  public String getToolTipText() {
    return "<html><span color='" + Skin.getHexColor4bit(status.COLOURS[0]) + //
        "'>" + this.message + "</span></html>";
  }

  /**
   * Whether this block has entry ports.
   *
   * @return <code>true</code>.
   */
  boolean hasEntryPorts() {
    return true;
  }

  /**
   * Whether this block has an exit port.
   *
   * @return <code>true</code>
   */
  boolean hasExitPort() {
    return true;
  }

  /**
   * Hash code generator. Equality is guaranteed when <code>ID</code> matches.
   *
   * @return <code>ID</code>.
   */
  @Override
  public int hashCode() {
    // -1 until an ID is assigned.
    return this.ID;
  }

  /**
   * Initialise output.
   *
   * @param time the scalar or <code>Signal</code> <code>time</code>
   */
  void init(final double[] time) {
    // Clones time so later changes to the caller's array do not affect this block. The output has
    // the same length, filled with NaN until steps compute values.
    this.time= time.clone();
    output= new double[time.length];
    Arrays.fill(output, Double.NaN);
  }

  /**
   * Containment test.
   *
   * @param rectangle the <code>Rectangle</code> to intersect with.
   * @return <code>true</code> if this <code>Block</code> intersects
   * <code>rectangle</code>.
   */
  boolean intersects(final Rectangle rectangle) {
    return rectangle.intersects(BOUNDS);
  }

  /**
   * Selected flag getter.
   *
   * @return <code>true</code> if this Block has been selected (by the user)
   */
  boolean isSelected() {
    return this.selected;
  }

  /**
   * KeyPressed. Invoked when a key has been pressed.
   *
   * @param event the KeyEvent
   *
   */
  @Override
  public void keyPressed(final KeyEvent event) {
    // Acts only on a selected block outside edit mode whose event is still unconsumed. Delete, any
    // unlisted key, and a PAGE_UP that showParentGUI rejects all return without consuming the
    // event.
    if (this.selected && !this.editMode && !event.isConsumed()) {
      switch (event.getKeyCode()) {
        case KeyEvent.VK_ENTER:
        case KeyEvent.VK_F2:
          // Needs a parent diagram. The dialog opens at the block's centre in screen coordinates.
          final Point point= blockDiagram.getLocationOnScreen();
          this.showEditDialog(new Point(point.x + (int) BOUNDS.getCenterX(),
              point.y + (int) BOUNDS.getCenterY()));
          break;
        case KeyEvent.VK_PAGE_UP:
          if (blockDiagram == null || !blockDiagram.showParentGUI()) {
            return;
          }
          break;
        case KeyEvent.VK_DELETE:
          return;
        case KeyEvent.VK_CONTEXT_MENU:
          // Diagram coordinates: showContextMenu positions the menu relative to blockDiagram.
          this.showContextMenu(new Point((int) BOUNDS.getCenterX(),
              (int) BOUNDS.getCenterY()));
          break;
        default:
          return;
      }
      event.consume();
    }
  }

  /**
   * keyReleased. Invoked when a key has been released.
   *
   * @param event the KeyEvent
   *
   */
  @Override
  public void keyReleased(final KeyEvent event) {
  }

  /**
   * keyTyped. Invoked when a key has been typed.
   *
   * @param event the KeyEvent
   *
   */
  @Override
  public void keyTyped(final KeyEvent event) {
  }

  /**
   * Serialises Block's bounds into a DOM <code>Element</code>.
   *
   * @param document the XML <code>Document</code> to insert the serialised
   * instances.
   * @return an <code>Element</code> containing the serialised bounds.
   *
   */
  Element makeBoundsElement(final Document document) {
    return makeBoundsElement(document, BOUNDS);
  }

  /**
   * Serialises <code>Rectangle</code>'s bounds into a DOM
   * <code>Element</code>.
   *
   * @param document the XML DOM <code>Document</code> to insert the serialised
   * instances.
   * @param bounds the <code>Rectangle</code> to serialise.
   * @return an <code>Element</code> containing the serialised bounds.
   *
   */
  static Element makeBoundsElement(final Document document,
      final Rectangle bounds) {
    final Element out= document
        .createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "bounds");
    out.setAttributeNS(null, "x", Integer.toString(bounds.x));
    out.setAttributeNS(null, "y", Integer.toString(bounds.y));
    out.setAttributeNS(null, "width", Integer.toString(bounds.width));
    out.setAttributeNS(null, "height", Integer.toString(bounds.height));
    return out;
  }

  /**
   * Serialises this Block into a DOM <code>Element</code>.
   *
   * @param document the XML DOM <code>Document</code> as parent.
   * @return the resultant DOM <code>Element</code>;
   */
  abstract Element makeElement(final Document document);

  /**
   * mouseClicked. Invoked when the mouse button has been clicked (pressed and
   * released) on a component.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseClicked(final MouseEvent event) {
  }

  /**
   * mouseDragged. Invoked when a mouse button is pressed on a component and
   * then dragged.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseDragged(final MouseEvent event) {
  }

  /**
   * mouseEntered. Invoked when the mouse enters a component.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseEntered(final MouseEvent event) {
  }

  /**
   * mouseExited. Invoked when the mouse exits a component.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseExited(final MouseEvent event) {
  }

  /**
   * mouseMoved. Invoked when the mouse button has been moved on a component
   * (with no buttons no down).
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseMoved(final MouseEvent event) {
  }

  /**
   * mousePressed. Invoked when a mouse button has been pressed on a component.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mousePressed(final MouseEvent event) {
  }

  /**
   * mouseReleased. Invoked when a mouse button has been released on a
   * component.
   *
   * @param event the MouseEvent
   *
   */
  @Override
  public void mouseReleased(final MouseEvent event) {
  }

  /**
   * Move this Block.
   *
   */
  final void move(final int[] translate) {
    // translate[0] is the x shift and translate[1] the y shift.
    Main.debugMsg("(" + translate[0] + ", " + translate[1] + ")");
    BOUNDS.translate(translate[0], translate[1]);
  }

  /**
   * Paint the background, output and available input ports; if selected then
   * a thicker stroke gets painted first.
   *
   * @param shape the block's and background's <code>Shape</code>.
   * @param component the <code>Component</code> for visibility collision.
   * @param graphics <code>Graphics2D</code> object into which to paint.
   */
  final void paintBackground(final Shape shape, final Component component,
      final Graphics2D graphics) {
    // Pointer position relative to the component; it is null when the pointer is outside it.
    Point point= component.getMousePosition();
    final Rectangle bounds= shape.getBounds();
    // Only the location follows the painted shape; BOUNDS keeps its own size.
    BOUNDS.x= bounds.x;
    BOUNDS.y= bounds.y;
    // Output arrow: a triangle 10 px high and 15 px deep at mid-height. It starts on the right
    // edge and points right, or starts on the left edge and points left when mirrored. Example:
    // bounds (10, 20, 60, 40), not mirrored, give points (70, 35), (85, 40), (70, 45).
    if (hasExitPort()) {
      final double x= mirrored ? BOUNDS.x : BOUNDS.getMaxX();
      final double y= BOUNDS.getCenterY();
      outputShape= new Path2D.Float();
      outputShape.moveTo(x, y - 5.);
      outputShape.lineTo(x + (mirrored ? -15 : 15), y);
      outputShape.lineTo(x, y + 5.);
    }
    final Graphics2D g= graphics;
    g.setRenderingHints(Skin.RENDERING_HINTS);
    g.setFont(font);
    // The selection halo is drawn before the body fill at the end of this method, as a 6 px
    // translucent stroke with a 2 px stroke on top. The fill then covers the inner half of both
    // strokes, so only the part outside the shape stays visible.
    if (this.selected) {
      g.setColor(this.status.COLOURS[1]);
      g.setStroke(STROKES[2]);
      g.draw(shape);
      g.setStroke(STROKES[1]);
      g.draw(shape);
    }
    g.setStroke(STROKES[0]);
    // outputShape is built only when hasExitPort() is true, so paintOutput must stay false for
    // blocks without an exit port.
    if (this.paintOutput) {
      g.setColor(Color.WHITE);
      g.fill(outputShape);
      g.setColor(CONNECTING_COLOUR[0]);
      g.draw(outputShape);
    }
    if (this.paintInputs) {
      final List<Port> ports = getAvailablePorts();
      for (final Port port : ports) {
        final Shape s= port.getShape(getLocation());
        // '&&' binds tighter than '||', so this requires a pointer position and then either
        // condition. With exactly one free port, hovering anywhere over the block highlights it.
        // With several, only the circle under the pointer is filled.
        if (null != point && (ports.size() == 1 && this.contains(point)
            || s.contains(point))) {
          g.setColor(CONNECTING_COLOUR[0]);
          g.fill(s);
        } else {
          g.setColor(Color.WHITE);
          g.fill(s);
          g.setColor(CONNECTING_COLOUR[0]);
          g.draw(s);
        }
      }
    }
    // The body is filled after the ports, so whatever part of a port circle lies inside the shape
    // is covered by the background colour.
    g.setColor(component.getBackground());
    g.fill(shape);
    g.setColor(this.status.COLOURS[0]);
    g.draw(shape);
    g.setColor(component.getForeground());
  }

  /**
   * Paints this Block into <code>graphics</code>.
   *
   * @param component the <code>Component</code> (for colour) to paint into.
   * @param graphics the <code>Graphics</code> object to paint into.
   */
  void paintIcon(final Component component, final Graphics graphics) {
    paintIcon(component, graphics, BOUNDS.x, BOUNDS.y);
  }

  /**
   * Paint icon method.
   *
   * @param component the <code>Component</code> into which to paint.
   * @param graphics the <code>Graphics</code> for painting.
   * @param x the <code>x</code> ordinate at which to paint.
   * @param y the <code>y</code> ordinate at which to paint.
   */
  @Override
  public void paintIcon(final Component component, final Graphics graphics,
      final int x, final int y) {
    final Shape shape= new RoundRectangle2D.Double(x, y, BOUNDS.width,
        BOUNDS.height, cornerRadius, cornerRadius);
    // Paints on a copy of the Graphics, so the hints, font, stroke and colour set in
    // paintBackground do not reach the caller. The copy is disposed right after.
    final Graphics2D g= (Graphics2D) graphics.create();
    paintBackground(shape, component, g);
    g.dispose();
  }

  /**
   * Populates <code>editPanel</code>.
   *
   * @param panel the <code>JPanel</code> to populate.
   * @see #showEditDialog(Point)
   */
  void populateEditPanel(final JPanel panel) {
  }

  /**
   * Process calculation. Return null if <code>input</code> does not fulfill
   * expectations.
   *
   * @param input the <code>List</code> of <code>Data</code>.
   * @return the processed <code>Data</code>.
   * @see #processScalar(java.util.List)
   */
  abstract Data process(final List<Data> input);

  /**
   * Scalar processing method. The default impl returns 0.
   *
   * @param input the <code>List</code> of input <code>Signal</code>s.
   * @return a scalar.
   */
  double processScalar(final List<Signal> input) {
    return 0.;
  }

  /**
   * Read external data.
   *
   * @param input
   * @throws IOException
   * @throws ClassNotFoundException
   */
  @Override
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
    // Mirrors writeExternal: ID, x, y, port count, then ports. The arguments are read left to
    // right, so x comes before y. Connections are not restored.
    this.ID= input.readInt();
    setLocation(new Point(input.readInt(), input.readInt()));
    // Cleared first, so the read ports replace the existing ones rather than adding to them.
    PORTS.clear();
    final int n= input.readInt();
    for (int i= 0; i < n; i++) {
      PORTS.add((Port) input.readObject());
    }
  }

  /**
   * Remove a connection.
   *
   * @param conn a Connection
   * @return true if successful
   */
  boolean removeConnection(final Connection conn) {
    for (final Port port : PORTS) {
      // The first port with a matching ID decides. Returns false when none matches or that port is
      // already free.
      if (port.getID().equals(conn.getPortID())) {
        return port.disconnect(this);
      }
    }
    return false;
  }

  /**
   * Remove connections over <code>numberOfInputs</code>.
   *
   * @return <code>true</code> if <code>Block</code> modified; or
   * <code>false</code> otherwise.
   */
  boolean removeSuperfluousPorts() {
    return false;
  }

  /**
   * Format spinner's data with a space as grouping separator and NO decimals
   * (for <code>Integer</code>s).
   *
   * @param spinner the <code>Spinner</code> to be formatted.
   */
  static final void setIntegerFormat(final JSpinner spinner) {
    final DecimalFormatSymbols symbols= DecimalFormatSymbols.getInstance();
    // A space groups thousands, and the pattern has no fraction digits: 1234567 shows as "1 234
    // 567".
    symbols.setGroupingSeparator(' ');
    final JSpinner.NumberEditor editor= new JSpinner.NumberEditor(spinner,
        "###,###");
    final DecimalFormat format= editor.getFormat();
    format.setDecimalFormatSymbols(symbols);
    spinner.setEditor(editor);
  }

  /**
   * Set Block location by <code>Element</code>.
   *
   * @param element the <code>Element</code> to get the location from.
   * @throws IllegalArgumentException when <code>Element</code> holds no bounds
   * info.
   */
  void setLocation(final Element element) {
    final NodeList children= element.getChildNodes();
    for (int i= 0; i < children.getLength(); i++) {
      final Node node= children.item(i);
      // Unlike getBounds(Element), this checks direct children only and compares the full node
      // name. Only x and y are applied; the size is kept.
      if (Node.ELEMENT_NODE == node.getNodeType()
          && "bounds".equals(node.getNodeName())) {
        final Element bounds= (Element) node;
        BOUNDS.x= Integer.parseInt(bounds.getAttributeNS(null, "x"), 10);
        BOUNDS.y= Integer.parseInt(bounds.getAttributeNS(null, "y"), 10);
        return;
      }
    }
    throw new IllegalArgumentException("No bounds available for element "
        + element.getNodeName());
  }

  /**
   * Set left upper corner location.
   *
   * @param point the point to move this block's left upper corner.
   */
  void setLocation(final Point point) {
    BOUNDS.setLocation(point);
  }

  /**
   * Link this block with its parent <code>BlockDiagram</code>.
   *
   * @param diagram this block's new parent <code>BlockDiagram</code>.
   */
  final void setParent(final BlockDiagram diagram) {
    this.blockDiagram= diagram;
  }

  /**
   * Selected flag setter.
   *
   * @param value the new selected flag.
   * @return <code>value</code> parameter
   */
  boolean setSelected(final boolean value) {
    LOGGER.finest("Setting " + this + " selected: " + value);
    // Repaints only when the flag actually changes and the block has a parent.
    if (this.selected != value && blockDiagram != null) {
      // Widened by 8 px per side to cover the selection halo drawn outside the bounds. Example:
      // bounds (10, 20, 60, 40) repaint (2, 12, 76, 56).
      final int border= 8;
      blockDiagram.repaint(BOUNDS.x - border, BOUNDS.y - border,
          BOUNDS.width + 2 * border, BOUNDS.height + 2 * border);
    }
    this.selected= value;
    return value;
  }

  /**
   * Selected flag setter.
   *
   * @param point the <code>Point</code> to test containment with.
   */
  boolean setSelected(final Point point) {
    // Selects when the point lies inside the block and deselects otherwise.
    return setSelected(contains(point));
  }

  /**
   * Selected flag setter.
   *
   * @param rectangle the <code>Rectangle</code> to compute selection on via
   * <code>Rectangle.intersects()</code>.
   * @see #intersects(java.awt.Rectangle)
   */
  boolean setSelected(final Rectangle rectangle) {
    return setSelected(intersects(rectangle));
  }

  /**
   * Size setter.
   *
   * @param size the new <code>Size</code> of block.
   * @see #getSize()
   */
  void setSize(final Dimension size) {
    BOUNDS.setSize(size);
  }

  /**
   * Status message setter.
   *
   * @param message the icon message.
   */
  void setStatusMessage(final String message) {
    this.message= message;
  }

  /**
   * Context menu.
   *
   * @param point the <code>Point</code> on which to display.
   */
  void showContextMenu(final Point point) {
    final JPopupMenu menu= new JPopupMenu();
    JMenuItem menuItem= new JMenuItem("<html><b>Edit</b></html>");
    menuItem.addActionListener((ActionEvent e) -> {
      // Converts the menu point from diagram coordinates to screen coordinates for the dialog.
      final Point p = blockDiagram.getLocationOnScreen();
      p.translate(point.x, point.y);
      showEditDialog(p);
    });
    menu.add(menuItem);
    menuItem= new JMenuItem("Copy");
    menuItem.addActionListener((ActionEvent e) -> {
      // The copy gets ID -1 and its top-left corner is placed at the menu point.
      final Block copy = copy(-1);
      copy.BOUNDS.setLocation(point);
      blockDiagram.addBlock(copy);
      blockDiagram.repaint();
    });
    menu.add(menuItem);
    menu.addSeparator();
    menuItem= new JMenuItem("Disconnect");
    menuItem.
        addActionListener((ActionEvent e) -> {
          blockDiagram.removeConnections(this);
          blockDiagram.process();
        });
    // Disconnect is disabled while the status is DISCONNECTED.
    menuItem.setEnabled(!Status.DISCONNECTED.equals(status));
    menu.add(menuItem);
    menu.add(deleteAction);
    menu.show(blockDiagram, point.x, point.y);
  }

  /**
   * Show edit dialog.
   *
   * @param point the dialog's location.
   */
  final void showEditDialog(final Point point) {
    final int cornerDiam = 40;
    final JPanel contentPane = new JPanel(new BorderLayout());
    final JPanel editPanel = new JPanel();
    populateEditPanel(editPanel);
    // A warning or failure always gets a dialog showing the message. For any other status, a block
    // with nothing in its edit panel opens no dialog at all.
    switch (status) {
      case WARNING:
      case FAILURE:
        final JTextArea statusArea = new JTextArea(message);
        statusArea.setBorder(BorderFactory.
            createEmptyBorder(DEFAULT_FONT_SIZE / 3, //
                DEFAULT_FONT_SIZE, DEFAULT_FONT_SIZE, DEFAULT_FONT_SIZE));
        statusArea.setEditable(false);
        statusArea.setForeground(status.COLOURS[0]);
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        contentPane.add(statusArea, BorderLayout.PAGE_END);
        break;
      default:
        if (editPanel.getComponentCount() == 0) {
          return;
        }
        break;
    }
    editPanel.setBackground(Skin.GRADIENT_GRAY);
    editPanel.setOpaque(true);
    contentPane.add(editPanel, BorderLayout.CENTER);
    contentPane.setBorder(new AbstractBorder() {
      // The 7 px insets keep the content clear of the rounded corners painted below.
      Insets insets = new Insets(7, 7, 7, 7);

      @Override
      public Insets getBorderInsets(Component c) {
        return insets;
      }

      @Override
      public Insets getBorderInsets(Component c, Insets insets) {
        return getBorderInsets(c);
      }

      @Override
      public void paintBorder(Component c, Graphics g,
          int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHints(Skin.RENDERING_HINTS);
        g2.setColor(Skin.GRADIENT_GRAY);
        // Width and height are reduced by one so the 1 px outline fits inside the component.
        g2.fillRoundRect(x, y, width - 1, height - 1,
            cornerDiam, cornerDiam);
        g2.setColor(status.COLOURS[0]);
        g2.setStroke(STROKES[0]);
        g2.drawRoundRect(x, y, width - 1, height - 1,
            cornerDiam, cornerDiam);
      }
    });
    final JDialog dialog = new JDialog((JFrame) blockDiagram.getTopLevelAncestor(),
        getToolTipText());
    dialog.setContentPane(contentPane);
    Skin.addEscapeDispose(dialog);
    // The window shape is reset on every resize to match the rounded border; both use the same 40
    // px corner diameter.
    dialog.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        final Dimension size = dialog.getSize();
        dialog.setShape(new RoundRectangle2D.Double(0, 0, size.getWidth(),
            size.getHeight(), cornerDiam, cornerDiam));
      }
    });
    // Closing the dialog reprocesses the diagram so that edits take effect.
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(final WindowEvent e) {
        if (null != blockDiagram) {
          blockDiagram.process();
        }
      }
    });
    contentPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseEntered(final MouseEvent e) {
        dialog.setCursor(Skin.MOVE_CURSOR);
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        dialog.setCursor(null);
      }

      @Override
      public void mousePressed(final MouseEvent e) {
        LOGGER.finest(e.toString());
        // The press point is in content-pane coordinates and is stored per block, not per dialog.
        dialogMousePressedPoint= e.getPoint();
      }

    });
    contentPane.addMouseMotionListener(new MouseMotionAdapter() {

      @Override
      public void mouseDragged(final MouseEvent e) {
        LOGGER.finest(e.toString());
        if (dialogMousePressedPoint == null) {
          return;
        }
        final Point point = e.getPoint();
        final Point location = dialog.getLocation();
        // Moves the dialog by the drag offset, so the pressed point stays under the cursor.
        location.translate(point.x - dialogMousePressedPoint.x,
            point.y - dialogMousePressedPoint.y);
        dialog.setLocation(location);
      }

    });
    dialog.addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(final WindowEvent e) {
        // Losing focus disposes the dialog, which also fires windowClosed and so reprocesses the
        // diagram.
        e.getWindow().dispose();
      }
    });
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setLocation(point);
    // Swing accepts setUndecorated only while the dialog is not yet displayable, and pack makes it
    // displayable. So this call must stay before pack.
    dialog.setUndecorated(true);
    // Packed first; the preferred size is then capped at 600 x 600 on each axis.
    dialog.pack();
    final Dimension max= new Dimension(600, 600);
    Dimension size= dialog.getPreferredSize();
    LOGGER.config("Dialog preferred size: " + size);
    size.width= StrictMath.min(size.width, max.width);
    size.height= StrictMath.min(size.height, max.height);
    dialog.setSize(size);
    dialog.setMaximumSize(max);
    Rectangle bounds= dialog.getBounds();
    // Needs a parent diagram with its GUI set.
    Rectangle parent= blockDiagram.diagramGUI.getBounds();
    LOGGER.config("Dialog bounds: " + bounds);
    LOGGER.config("GUI bounds: " + parent);
    // Shift the dialog back inside the diagram GUI, if it sticks out.
    Dimension overflow=
        new Dimension(StrictMath.min(StrictMath.max(0, bounds.x
            + bounds.width - parent.x - parent.width), bounds.x - parent.x),
            StrictMath.min(StrictMath.max(0, bounds.y
                + bounds.height - parent.y - parent.height), bounds.y - parent.y)
        );
    // Shift needed to pull the dialog back inside the diagram GUI. On each axis it is the amount
    // the far edge sticks out past the parent's far edge. It is capped by the gap between the
    // dialog's near edge and the parent's near edge, so the shift never moves the dialog past the
    // parent's near edge. Example: parent (0, 0, 800, 600) and dialog (700, 100, 300, 200) give a
    // width shift of min(max(0, 1000 - 800), 700 - 0) = 200, moving the dialog to x = 500, and a
    // height shift of max(0, 300 - 600) = 0.
    if (overflow.width > 0 || overflow.height > 0) {
      bounds.translate(-overflow.width, -overflow.height);
      dialog.setBounds(bounds);
    }
    Dimension screenSize= Skin.getScreenSize();
    // Second clamp, against the screen size measured from the origin. It is applied only when the
    // overflow is below the 600 x 600 maximum on both axes.
    Dimension invisible= new Dimension(StrictMath.max(0, bounds.x
        + bounds.width - screenSize.width),
        StrictMath.max(0, bounds.y + bounds.height - screenSize.height));
    if (invisible.width > 0 || invisible.height > 0) {
      if (invisible.width < max.width && invisible.height < max.height) {
        bounds.translate(-invisible.width, -invisible.height);
        dialog.setBounds(bounds);
      }
    }
    dialog.setVisible(true);
  }

  /**
   * Snap <code>Block</code> to grid points.
   *
   * @param grid the grid dimensions.
   */
  final void snapToGrid(final float[] grid) {
    // Snaps the block's centre, not its corner, to the nearest grid point, then steps back half
    // the size to get the corner. Example: grid 10, x = 13, width 45 gives centre 35.5, which
    // snaps to 40, so x = 40 - round(22.5) = 17.
    BOUNDS.x= (int) (StrictMath.round(BOUNDS.getCenterX() / grid[0]) * grid[0])
        - StrictMath.round(BOUNDS.width / 2.f);
    BOUNDS.y= (int) (StrictMath.round(BOUNDS.getCenterY() / grid[1]) * grid[1])
        - StrictMath.round(BOUNDS.height / 2.f);
  }

  /**
   * Single-step processing method.
   *
   * @param i the <code>int</code> index into this <code>Block</code>'s
   * <code>output</code>
   * @param input the input arrays; <code>null</code> is returned if any of
   * them is <code>null</code>.
   */
  double[] step(final int i, final double[]... input) {
    // Any null input returns null before output is touched.
    for (final double[] values : input) {
      if (null == values) {
        return null;
      }
    }
    final List<Data> data = new ArrayList<>(input.length);
    for (final double[] values : input) {
      // i must lie within every input array and within output, which init sizes.
      data.add(new Data(values[i]));
    }
    // With no inputs, process is not called and output is returned unchanged. A sink whose
    // process returns null gets NaN at this step.
    if (0 < input.length) {
      final Data dRes= process(data);
      output[i]= null == dRes ? Double.NaN : dRes.SCALAR;
    }
    return output;
  }

  /**
   * Default <code>toString()</code> generator.
   *
   * @return the default <code>String</code> representation of this
   * <code>Block</code>
   */
  @Override
  public String toString() {
    // Formats as the title-cased element name, with hyphens as spaces, followed by the ID in
    // parentheses.
    return String.format("%s (%d)", Skin.getTitleCase(getElementName().
        replace('-', ' ')), this.ID);
  }

  /**
   * Selected flag setter.
   *
   * @param point the <code>Point</code> to test containment with, to toggle the
   * selected flag.
   * @return the new selected flag.
   *
   * @see #setSelected(java.awt.Point)
   */
  boolean toggleSelected(final Point point) {
    // XOR: a point inside the block flips the flag; a point outside keeps it.
    return setSelected(this.selected ^ contains(point));
  }

  /**
   * Translate this Block by an offset.
   *
   * @param location the offset.
   */
  void translate(final Point location) {
    this.translate(location.x, location.y);
  }

  /**
   * Translate this Block by an offset.
   *
   * @param dx the X-translation.
   * @param dy the Y-translation
   */
  void translate(final int dx, final int dy) {
    BOUNDS.translate(dx, dy);
  }

  /**
   * Write external data.
   *
   * @param output
   * @throws IOException
   */
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Field order: ID, x, y, port count, then each port through writeObject. readExternal must
    // read in the same order.
    output.writeInt(this.ID);
    output.writeInt(BOUNDS.x);
    output.writeInt(BOUNDS.y);
    output.writeInt(PORTS.size());
    for (final Port port : PORTS) {
      output.writeObject(port);
    }
  }

}

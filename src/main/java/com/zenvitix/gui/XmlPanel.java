/*
 * Shows a DOM document as nested Swing panels. setDocument swaps in the component that trace
 * builds recursively from the root element. Each element gets a grid of attribute rows (label,
 * value field or combo, optional unit), followed by its child elements in titled panels, with
 * "table" children shown as a JTable. Configuration fields and setters are read only while trace
 * builds, so they must be set before setDocument; the setters repaint but don't rebuild. Edits
 * write straight into the attribute nodes and are announced to NodeListeners.
 */
package com.zenvitix.gui;

import com.zenvitix.FileIO;
import com.zenvitix.Message;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlPanel extends JPanel {
  
  /**
   * Component built by the last setDocument; it is removed before the next one is added.
   */
  JPanel                 rootPanel = null;
  /**
   * Filled with spaces turned into hyphens, then compared with raw attribute names.
   */
  private final Set<String> editAttrNames;
  /**
   * Attribute names and child element tags that trace skips; the defaults are namespace and schema
   * attributes.
   */
  public Set<String> hiddenNodes;
  /**
   * Attribute name to a text shown as a label in an extra column after the value.
   */
  public Map<String, String> unitMap;
  /**
   * Matched against each attribute's xPath regex; the first match styles the value and sets its
   * tooltip.
   */
  public Set<Message> messages;
  /**
   * For editable attributes, the choices of a combo box that replaces the text field.
   */
  public final Map<String, Object[]> itemsMap;
  /**
   * Element name to attribute names shown first, in the set's iteration order; other attributes
   * follow in DOM order.
   */
  private Map<String, Set<String>> orderMap;
  private final NodeChangedEvent event = null;
  private Color            lineColor = new Color(0, 0, 0, 68);
  /**
   * Optional minus followed by any digits and dots, so it also matches "", "-" and "1.2.3".
   */
  private final static Pattern NUM_PATTERN   = Pattern.compile("-?[\\.\\d]*");
  private final static Pattern ZEROS_PATTERN = Pattern.compile("\\.?0+$");
  
  /**
   * Called after an edit has already written a new value into an attribute node.
   */
  public interface NodeListener extends EventListener {
    
    void nodeChanged(NodeChangedEvent event);
  }
  
  /**
   * Carries the attribute node that changed; the private constructor lets only XmlPanel create it.
   */
  public class NodeChangedEvent {
    
    private final Node NODE;
    
    private NodeChangedEvent(Node node) {
      NODE = node;
    }
    
    public Node getNode() {
      return NODE;
    }
  }
  
  public XmlPanel() {
    setBackground(Skin.transparent);
    setBorder(null);
    setOpaque(false);
    // Let Enter move focus forward so fields are properly updated
    final Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
    // Enter is added to a copy of the existing keys, so Tab still works; moving focus makes a text
    // field's focusLost write its value back.
    newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    editAttrNames = new HashSet<String>();
    hiddenNodes = new HashSet<String>();
    hiddenNodes.add("xmlns");
    hiddenNodes.add("xmlns:xsi");
    hiddenNodes.add("xsi:schemaLocation");
    hiddenNodes.add("xsi:noNamespaceSchemaLocation");
    itemsMap = new HashMap<String, Object[]>();
    unitMap = new HashMap<String, String>();
    orderMap = new HashMap<String, Set<String>>();
    messages = new LinkedHashSet<Message>();
  }
  
  public void addNodeListener(NodeListener listener) {
    // Uses the EventListenerList that JComponent keeps for every component.
    listenerList.add(NodeListener.class, listener);
  }
  
  private void fireNodeChangedEvent(Node node) {
    // Each listener gets its own event object for the same node.
    for (NodeListener listener : listenerList.getListeners(NodeListener.class)) {
      listener.nodeChanged(new NodeChangedEvent(node));
    }
  }
  
  public void removeNodeListener(NodeListener listener) {
    listenerList.remove(NodeListener.class, listener);
  }
  
  public void setAttributesOrder(Map<String, Set<String>> map) {
    // Kept by reference; it takes effect on the next setDocument.
    orderMap = map;
  }
  
  public final void setDocument(Document document) {
    if (rootPanel != null) {
      remove(rootPanel);
    }
    // trace always returns a JPanel, so the cast holds.
    rootPanel = (JPanel) trace(document.getDocumentElement());
    add(rootPanel);
    revalidate();
    repaint();
  }
  
  public void setEditableAttributeNames(Set<String> editableNames) {
    for (String name : editableNames) {
      // Names accumulate across calls; none are ever removed.
      editAttrNames.add(name.replaceAll(" ", "-"));
    }
    repaint();
  }
  
  public void setLineColor(Color color) {
    lineColor = color;
    repaint();
  }
  
  public void setMessages(Set<Message> messages) {
    // Copies the caller's messages, so later changes to that set don't reach the panel.
    this.messages.clear();
    this.messages.addAll(messages);
    repaint();
  }
  
  private JComponent trace(final Element element) {
    // Zero aligns panels to the left and top inside their BoxLayout parents.
    float alignXY = 0.0f;
    JPanel out = new JPanel();
    out.setBackground(new Color(0, 0, 0, 8));
    out.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(lineColor, 3, true), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    out.setLayout(new BoxLayout(out, BoxLayout.PAGE_AXIS));
    out.setOpaque(false);
    JPanel attrPanel = new JPanel(new GridBagLayout());
    attrPanel.setAlignmentX(alignXY);
    attrPanel.setAlignmentY(alignXY);
    attrPanel.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Negative top and bottom insets pull attribute rows closer together.
    c.insets = new Insets(-2, 4, -2, 0);
    c.gridy = 0;
    Set<Node> attrSet = new LinkedHashSet<Node>();
    NamedNodeMap attributes = element.getAttributes();
    String elementName = element.getNodeName();
    int num = 0;
    Node parent = element.getParentNode();
    // num becomes this element's index among all same-tag descendants of its parent, in document
    // order; for the root element, whose parent is the Document, it stays 0.
    switch (parent.getNodeType()) {
      case Node.ELEMENT_NODE :
        NodeList siblings = ((Element) parent).getElementsByTagName(elementName);
        for (int i = 0; i < siblings.getLength(); i++) {
          if (!element.equals(siblings.item(i))) {
            continue;
          }
          num = i;
          break;
        }
        break;
      default :
    }
    if (orderMap.containsKey(elementName)) {
      // Missing ordered names are skipped; the loop below adds every attribute, and the set
      // ignores nodes it already holds, so ordered ones keep their place.
      for (String attrName : orderMap.get(elementName)) {
        Node attribute = attributes.getNamedItem(attrName);
        if (attribute == null) {
          continue;
        }
        attrSet.add(attribute);
      }
    }
    for (int i = 0; i < attributes.getLength(); i++) {
      attrSet.add(attributes.item(i));
    }
    for (final Node attr : attrSet) {
      String attrName = attr.getNodeName();
      // A regex matching an ID with or without an index, e.g. the second "inlet" gives
      // "inlet(|\[2\])/@service", which matches both "inlet/@service" and "inlet[2]/@service".
      String xPath = elementName + "(|\\[" + (num+1) + "\\])/@" + attrName;
      if (hiddenNodes.contains(attrName)) {
        continue;
      }
      c.gridx = 0;
      JLabel label = new JLabel(attrName.replaceAll("-", " "));
      attrPanel.add(label, c);
      c.gridx++;
      String value = attr.getNodeValue();
      // An empty value also counts as numeric and is right-aligned.
      boolean isNumeric = NUM_PATTERN.matcher(value).matches();
      JComponent component;
      if (editAttrNames.contains(attrName)) {
        if (itemsMap.containsKey(attrName)) {
          final Object[] items = itemsMap.get(attrName);
          final JComboBox<Object> comboBox = new JComboBox<Object>(items);
          // Preselects the first item equal to the value ignoring case; if none matches, the combo
          // keeps its first item while the attribute stays unchanged.
          for (int j = 0; j < items.length; j++) {
            if (items[j].toString().equalsIgnoreCase(value)) {
              comboBox.setSelectedIndex(j);
              break;
            }
          }
          // Added after the preselection, so setSelectedIndex does not write the value back or
          // fire an event.
          comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
              // Writes the item's toString into the attribute node, then notifies listeners.
              attr.setNodeValue(comboBox.getSelectedItem().toString());
              fireNodeChangedEvent(attr);
            }
          });
          component = comboBox;
        } else {
          JTextField textField = new JTextField(value);
          textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent event) {
              JTextField textField = (JTextField) event.getSource();
              // Selecting all text on focus lets typing replace the whole value.
              textField.setSelectionStart(0);
              textField.setSelectionEnd(textField.getText().length());
            }
            
            @Override
            public void focusLost(FocusEvent event) {
              JTextField textField = (JTextField) event.getSource();
              String text = textField.getText();
              String value = attr.getNodeValue();
              // Unchanged text leaves the node, tooltip and colour alone and fires nothing.
              if (value.equals(text)) {
                return;
              }
              // Marks the field as changed: the tooltip keeps the old value and the text turns
              // green.
              textField.setToolTipText("<html>Previous value: <code>" + value + "</code></html>");
              attr.setNodeValue(text);
              textField.setForeground(new Color(0, 0x77, 0));
              fireNodeChangedEvent(attr);
            }
          });
          if (isNumeric) {
            textField.setHorizontalAlignment(JTextField.RIGHT);
          }
          // A fixed preferred size keeps every editable field the same width.
          textField.setPreferredSize(new Dimension(150, 24));
          component = textField;
        }
      } else {
        if (isNumeric && !value.isEmpty()) {
        }
        // Read-only values use a transparent, unfocusable field, so focus traversal skips them.
        JTextField textField = new JTextField(value);
        textField.setBackground(Skin.transparent);
        textField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textField.setEditable(false);
        textField.setFocusable(false);
        textField.setOpaque(false);
        if (isNumeric) {
          textField.setHorizontalAlignment(JTextField.RIGHT);
        }
        component = textField;
      }
      // Text fields get pale orange or red, combos stronger shades; ERROR also makes the font
      // bold, and any matching type sets the tooltip.
      for (Message message : messages) {
        if (!message.getID().matches(xPath)) {
          continue;
        }
        if (component instanceof JTextField) {
          switch (message.getType()) {
            case WARNING :
              component.setBackground(new Color(255, 204, 153));
              break;
            case ERROR :
              component.setBackground(new Color(255, 153, 153));
              component.setFont(component.getFont().deriveFont(Font.BOLD));
              break;
            default :
          }
        } else if (component instanceof JComboBox<?>) {
          switch (message.getType()) {
            case WARNING :
              component.setBackground(new Color(255, 136, 0));
              break;
            case ERROR :
              component.setBackground(new Color(255, 0, 0));
              component.setFont(component.getFont().deriveFont(Font.BOLD));
              break;
            default :
          }
        }
        // In a text field, an edit later replaces this tooltip with the previous value.
        component.setToolTipText(message.getDescription());
        break;
      }
      attrPanel.add(component, c);
      // The unit label goes in the column after the value, on the same row.
      if (unitMap.containsKey(attrName)) {
        c.gridx++;
        attrPanel.add(new JLabel(unitMap.get(attrName)), c);
      }
      c.gridy++;
    }
    // An empty filler one column past the last used one, below the last row, takes all extra space
    // through its weights, which keeps the rows packed at the top left.
    c.gridx = c.gridx+1;
    c.weightx = 1.0;
    c.weighty = 1.0;
    attrPanel.add(new JLabel(), c);
    out.add(attrPanel);
    NodeList children = element.getChildNodes();
    String prevTag = "";
    JPanel prevPanel = null;
    // Only element children are drawn; text and comment nodes are skipped.
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE :
          String tag = node.getNodeName();
          if (hiddenNodes.contains(tag)) {
            continue;
          }
          Element child = (Element) node;
          // An element whose tag matches that of the latest titled panel is added into that panel
          // (laid out on a line), so same-tag siblings sit side by side under one title, even with
          // tables or hidden elements between them.
          if (tag.equals(prevTag)) {
            prevPanel.add(trace(child));
            continue;
          }
          // Rows are all "tr" descendants of this table. The first row's "th" cells give the
          // column names, and each later row must have at least that many "td" cells.
          if (tag.equals("table")) {
            NodeList tr = child.getElementsByTagName("tr");
            NodeList th = ((Element) tr.item(0)).getElementsByTagName("th");
            // The first row holds the headers, so it is not counted among the data rows.
            int rowCount = tr.getLength()-1;
            int colCount = th.getLength();
            String[] columnNames = new String[colCount];
            for (int j = 0; j < colCount; j++) {
              columnNames[j] = th.item(j).getTextContent();
            }
            String[][] rowData = new String[rowCount][colCount];
            for (int j = 0; j < rowCount; j++) {
              NodeList td = ((Element) tr.item(j+1)).getElementsByTagName("td");
              for (int k = 0; k < colCount; k++) {
                String value = td.item(k).getTextContent();
                // Numeric cells are reformatted through Skin.format; empty and other cells stay as
                // written.
                if (!value.isEmpty() && NUM_PATTERN.matcher(value).matches()) {
                  try {
                    rowData[j][k] = Skin.format(Double.parseDouble(value));
                  } catch (NumberFormatException exception) {
                    // The pattern also takes "-", "." and "1.2.3", which stay as they are.
                    rowData[j][k] = value;
                  }
                } else {
                  rowData[j][k] = value;
                }
              }
            }
            JTable table = new JTable(rowData, columnNames);
            // Column reordering, sorting and selection colours are turned off, so the table only
            // displays the data.
            table.getTableHeader().setReorderingAllowed(false);
            table.setAutoCreateRowSorter(false);
            table.setBackground(Skin.transparent);
            table.setFocusCycleRoot(false);
            table.setOpaque(false);
            table.setRowSorter(null);
            table.setSelectionBackground(null);
            table.setSelectionForeground(null);
            Skin.packTable(table);
            // Sizing the viewport to the whole table lets the scroll pane show every row without
            // scrolling.
            table.setPreferredScrollableViewportSize(table.getPreferredSize());
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
            scrollPane.setViewportBorder(null);
            out.add(scrollPane);
            continue;
          }
          // Hyphens in the tag become spaces in the title; the line axis lets later same-tag
          // siblings line up beside the first.
          JPanel childPanel = new JPanel();
          childPanel.add(trace(child));
          childPanel.setAlignmentX(alignXY);
          childPanel.setAlignmentY(alignXY);
          childPanel.setBorder(BorderFactory.createTitledBorder(
              BorderFactory.createEmptyBorder(2, 2, 2, 2), tag.replaceAll("-", " ")));
          childPanel.setLayout(new BoxLayout(childPanel, BoxLayout.LINE_AXIS));
          childPanel.setOpaque(false);
          // A 15-pixel gap comes before each new titled group.
          out.add(Box.createRigidArea(new Dimension(0, 15)));
          out.add(childPanel);
          // Tables and hidden elements don't update these, so they don't break up grouping.
          prevTag = tag;
          prevPanel = childPanel;
      }
    }
    return out;
  }
  
  /**
   * Sets up all configuration before setDocument, since trace reads it only while building.
   */
  public static void main(String[] args) throws Exception {
    Skin.setLookAndFeel();
    final XmlPanel xmlPanel = new XmlPanel();
    Set<String> editableNames = new HashSet<String>();
    editableNames.add("project-name");
    editableNames.add("project-reference");
    editableNames.add("unit-system");
    editableNames.add("ambient-pressure");
    editableNames.add("measurement-distance");
    editableNames.add("combined-flow");
    editableNames.add("tag");
    editableNames.add("PSV-rated-capacity");
    editableNames.add("PSV-set-pressure");
    editableNames.add("PSV-upstream-temperature");
    editableNames.add("inlet-design-pressure");
    editableNames.add("inlet-design-temperature");
    editableNames.add("inlet-thrust-force");
    editableNames.add("noise-level-requirement");
    editableNames.add("silencer-pressure-drop");
    editableNames.add("pipe-dead-weight");
    editableNames.add("connection-type");
    editableNames.add("nominal-pipe-size");
    editableNames.add("pipe-schedule");
    editableNames.add("pipe-material");
    editableNames.add("service");
    editableNames.add("vent-type");
    xmlPanel.setEditableAttributeNames(editableNames);
    xmlPanel.unitMap.put("ambient-pressure", "bar");
    xmlPanel.itemsMap.put("combined-flow", new String[] {"yes", "no"});
    xmlPanel.itemsMap.put("connection-type", new String[] {"sliding", "fixed"});
    xmlPanel.itemsMap.put("service", new String[] {"HPSH", "IP Drum", "IPSH", "LP Drum"});
    xmlPanel.itemsMap.put("vent-type", new String[] {"safety relief valve", ""});
    Set<Message> msgs = new HashSet<Message>();
    // With no index this ID matches through the empty alternative of the xPath regex; "inlet[2]"
    // below matches the second inlet.
    msgs.add(new Message(Message.Type.WARNING, "steam-vent-silencer/@ambient-pressure", "ambient-pressure"));
    msgs.add(new Message(Message.Type.ERROR,   "steam-vent-silencer[1]/@combined-flow", "combined-flow"));
    msgs.add(new Message(Message.Type.WARNING, "inlet[1]/@pipe-schedule", "pipe-schedule"));
    msgs.add(new Message(Message.Type.ERROR,   "inlet[2]/@service", "service"));
    xmlPanel.setMessages(msgs);
    xmlPanel.setDocument(FileIO.loadXML(new File(FileIO.TEST_DIR, "6-9000hl_2x1_iso_600c_1stbidpackage_a06r0.out.xml")));
    JScrollPane scrollPane = new JScrollPane(xmlPanel);
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    scrollPane.getViewport().setOpaque(false);
    // Blit mode copies already painted pixels while scrolling instead of repainting everything.
    scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    scrollPane.setOpaque(false);
    JFrame frame = new JFrame(XmlPanel.class.getName());
    frame.setContentPane(Skin.makePanel(scrollPane));
    frame.pack();
    frame.setVisible(true);
  }
}

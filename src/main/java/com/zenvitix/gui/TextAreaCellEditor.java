/*
 * Edits a table cell's text in a popup. The cell shows its value in a label, and a left
 * double-click on it opens an undecorated frame near the pointer holding a word-wrapping text
 * area. The field textContent is shared by the label, both popup listeners and getCellEditorValue,
 * which the table reads once fireEditingStopped runs. Each key release copies the area's text into
 * it. Enter, or the popup losing focus, disposes the frame and stops editing.
 */
package com.zenvitix.gui;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class TextAreaCellEditor extends AbstractCellEditor implements TableCellEditor {
  
  private String textContent;
  
  @Override
  public Object getCellEditorValue() {
    return textContent;
  }
  
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // The cell value must be a String or null, or this cast throws ClassCastException.
    textContent = (String) value;
    JLabel label = new JLabel(textContent);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        // Single clicks and other buttons return early, so only a left double-click opens the
        // popup.
        if ((event.getButton() != MouseEvent.BUTTON1) || (event.getClickCount() < 2)) {
          return;
        }
        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
        // Places the popup 24 pixels left of the pointer and 24 pixels below it, in screen
        // coordinates.
        mouseLocation.translate(-24, +24);
        final JFrame frame = new JFrame();
        final JTextArea textArea = new JTextArea(textContent, 20, 50);
        textArea.addKeyListener(new KeyAdapter() {
          @Override
          public void keyReleased(KeyEvent event) {
            // Enter does not read the area again, so the table gets the text as of the last other
            // key release, without the typed newline.
            if (String.valueOf(event.getKeyChar()).matches("\n")) {
              frame.dispose();
              fireEditingStopped();
            } else {
              textContent = textArea.getText();
            }
          }
        });
        // Puts the caret after the last character, so typing continues the existing text.
        textArea.setCaretPosition(textArea.getDocument().getLength());
        textArea.setEditable(true);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        frame.add(new JScrollPane(textArea));
        frame.addWindowFocusListener(new WindowAdapter() {
          @Override
          public void windowLostFocus(WindowEvent windowEvent) {
            textContent = textArea.getText();
            frame.dispose();
            fireEditingStopped();
          }
        });
        frame.setLocation(mouseLocation);
        // Must come before pack, which makes the frame displayable; after that, setUndecorated
        // throws IllegalComponentStateException.
        frame.setUndecorated(true);
        frame.pack();
        frame.setVisible(true);
      }
    });
    label.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    return label;
  }
}

/*
 * Renders a table cell as a swatch of its Color value, labelled with the colour's hex text. The
 * text is black or white, picked from the colour's brightness after blending its alpha over white.
 * A selected cell keeps the swatch and gets a frame in the table's selection colour.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer for {@link Color} cells. Like the annotation colour editor, it fills the
 * cell with the colour and shows the colour's "#RRGGBBAA" text from
 * {@link Skin#getHexAlphaColor(Color)} in black or white. A selected cell gets a frame in the
 * table's selection colour.
 */
@SuppressWarnings("serial")
public class ColorTableCellRenderer extends JLabel implements TableCellRenderer {

    /**
     * Creates a renderer with centred text.
     */
    public ColorTableCellRenderer() {
        super.setHorizontalAlignment(CENTER);
        // A JLabel does not paint its background by default, so without this the swatch colour
        // would not show.
        super.setOpaque(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        final Color colour = (Color) value;
        setBackground(colour);
        // The text is black or white, whichever stands out from the colour shown over white.
        final double brightness = (0.299 * colour.getRed() + 0.587 * colour.getGreen() + 0.114 * colour.getBlue())
                * colour.getAlpha() / 255 + 255 - colour.getAlpha();
        // Worked values: opaque black gives 0, so the text is white. Fully transparent black gives
        // 0 + 255 = 255, so the text is black. Pure red at alpha 128 gives about 76.2 * 128 / 255
        // + 127 = 165.3, so the text is black.
        setForeground(brightness < 128 ? Color.WHITE : Color.BLACK);
        setFont(table.getFont());
        setText(Skin.getHexAlphaColor(colour));
        // The empty border has the same insets as the frame, so selecting a cell does not shift
        // its text.
        setBorder(isSelected
                ? BorderFactory.createMatteBorder(2, 4, 2, 4, table.getSelectionBackground())
                : BorderFactory.createEmptyBorder(2, 4, 2, 4));
        return this;
    }
}

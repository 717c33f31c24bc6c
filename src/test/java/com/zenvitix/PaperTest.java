/*
 * Checks Paper.paperSize for several paper types and units against whole-number sizes, and checks
 * how a type name with an underscore prints.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import org.junit.jupiter.api.Test;

class PaperTest {

    @Test
    void standardSizesInEachUnit() {
        assertEquals(new Dimension(210, 297), Paper.paperSize(Paper.Type.A4, Paper.Unit.MM));
        assertEquals(new Dimension(596, 843), Paper.paperSize(Paper.Type.A4, Paper.Unit.PPI72));
        assertEquals(new Dimension(1000, 1414), Paper.paperSize(Paper.Type.B0, Paper.Unit.MM));
        assertEquals(new Dimension(216, 279), Paper.paperSize(Paper.Type.Letter, Paper.Unit.MM));
        // ANSI_A is 8.5 by 11 inches, so at 100 pixels per inch it comes out as 850 by 1100;
        // setPPI hands back a Paper.Unit, so the call chains into the argument.
        assertEquals(new Dimension(850, 1100),
                Paper.paperSize(Paper.Type.ANSI_A, Paper.Unit.PIXELS.setPPI(100)));
        // toString shows the constant's name with a space where the name has an underscore.
        assertEquals("Arch E1", Paper.Type.Arch_E1.toString());
    }
}

/*
 * Checks that KKS splits a tag into plant, system, equipment unit and component, builds tooltip
 * text and HTML from it, and refuses text that is no tag.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KKSTest {

    @Test
    void parsesAFullTagIntoItsParts() {
        KKS kks = new KKS("X1LAB10AP001KP01");
        assertEquals("X", kks.TOTAL_PLANT);
        assertEquals(1, kks.SYSTEM.PREFIX);
        assertEquals(10, kks.SYSTEM.NUMBER);
        // Trimmed, so any blanks that toString puts around the unit do not matter.
        assertEquals("AP001", kks.EQUIPMENT_UNIT.toString().trim());
        assertEquals("KP", kks.COMPONENT.CODE);
        assertTrue(kks.getToolTipText().contains("Pumps number 1"));
        assertTrue(kks.getToolTipHTML().startsWith("<html>"));
    }

    @Test
    void tagWithoutComponentAndUnderscoreForms() {
        KKS kks = new KKS("1LAB10AP001");
        assertNull(kks.COMPONENT);
        // With an underscore before the component, as in _M01, the code reads -M with a leading
        // dash; a tag with no component leaves COMPONENT null.
        assertEquals("-M", new KKS("1LAB10AP001_M01").COMPONENT.CODE);
    }

    @Test
    void rejectsTextThatIsNoTag() {
        assertFalse(KKS.isKKS("pressure"));
        assertThrows(IllegalArgumentException.class, () -> new KKS("pressure"));
    }
}

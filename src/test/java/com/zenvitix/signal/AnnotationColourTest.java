/*
 * Builds a point annotation, writes it into a DOM element with makeElement, and reads it back
 * through the element constructor to check that the colour, alpha included, and the description
 * survive. It then merges two annotations that differ only in description and checks that neither
 * is lost. Finally it rejects a colour attribute that is not hex and an empty hex string, both
 * with IllegalArgumentException.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvitix.gui.Skin;
import java.awt.Color;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Annotation colours are saved as hex text with alpha and read back; bad text is refused. */
class AnnotationColourTest {

    @Test
    void colourSurvivesXmlWriteAndRead() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Color colour = new Color(12, 200, 99, 68);
        Element element = new Annotation(Annotation.Type.POINT, 1000L, "A", colour, "spike")
                .makeElement(document);

        Annotation read = new Annotation(element);
        assertEquals(colour, read.getColour());
        // Color.equals already compares the packed ARGB value; the separate alpha check makes an
        // alpha loss show up as its own failure.
        assertEquals(colour.getAlpha(), read.getColour().getAlpha());
        assertEquals("spike", read.getDescription());
        // descriptions "Aa" and "BB" share a hash code; merging keeps both annotations
        assertEquals(2, Annotation.merge(List.of(new Annotation(Annotation.Type.POINT, 1000L, "A", colour, "Aa"),
                new Annotation(Annotation.Type.POINT, 1000L, "A", colour, "BB"))).size());

        // G is not a hex digit, so reading the element back must throw.
        element.setAttributeNS(null, "colour", "#GG0000");
        assertThrows(IllegalArgumentException.class, () -> new Annotation(element));
        assertThrows(IllegalArgumentException.class, () -> Skin.getHexColor(""));
    }
}

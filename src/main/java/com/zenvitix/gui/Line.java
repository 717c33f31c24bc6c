package com.zenvitix.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This class defines a line, a patch with a single face through all its
 * vertices.
 *
 */
public class Line extends Patch {

    static final String ELEMENT_NAME = "line";
    private final double LENGTH;

    /**
     * Constructor which calls the superclass constructor, and initialises
     * instance data.
     *
     * @param id The id of the element.
     * @param vertices The vertex coordinates.
     * @param colour The colour.
     */
    public Line(int id, double[][] vertices, Color colour) {
        // All vertices form one face, in order. For example, 3 vertices give {{0, 1, 2}}.
        super(id, vertices, getFaces(vertices.length), colour); double length = 0;
        // This sums the distances between consecutive vertices without closing back to the first.
        // For example, (0,0,0) and (3,4,0) give 5, and a single vertex gives 0.
        for (int i = 1; i < VERTICES.length; i++) {
            final double[] d = {VERTICES[i][0] - VERTICES[i - 1][0],
                VERTICES[i][1] - VERTICES[i - 1][1],
                VERTICES[i][2] - VERTICES[i - 1][2]};
            // StrictMath returns the same result on every platform.
            length += StrictMath.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        }
        this.LENGTH = length;
    }

    /**
     * Constructor for a Line instance defined by the supplied DOM element.
     *
     * @param element The DOM element.
     */
    public Line(Element element) {
        // Only the first colour of the element is used.
        this(getID(element), getVertices(element), getColours(element)[0]);
    }

    @Override String getElementName() { return ELEMENT_NAME; }

    /** Return the correct vertex connectivity for this Line instance. */
    private static int[][] getFaces(int length) {
        final int[][] out = new int[1][length];
        for (int i = 0; i < length; i++) out[0][i] = i; return out;
    }

    @Override
    List<Face> getFaces(float[][] m, float[] c, float[] t) {
        final List<Face> out = new ArrayList<>();
        final List<Face> faces = super.getFaces(m, c, t);
        for (Face face : faces) {
            // Each face from Patch keeps its ID, Z, SHAPE and PAINT, but its last constructor
            // argument is replaced with 1.
            out.add(new Face(face.ID, face.Z, face.SHAPE, face.PAINT, Face.ALLOW_DRAWING));
        }
        return out;
    }

    /**
     * @return The length of this Line instance.
     */
    @Override
    public double getLength() { return LENGTH; }

}

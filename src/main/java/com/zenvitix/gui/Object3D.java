/*
 * Base for 3D plot objects that hold a copied vertex list, per-object colours and face-drawing
 * flags, and turn themselves into 2D Face shapes for drawing. An object is built from arrays or
 * from a namespaced XML element. The static readers parse the element's text content, and
 * getInstance picks the subclass by local name. Rendering runs transform (rotate, scale,
 * translate), then perspective when the shared static flag is set, using the shared Z_LIMS depth
 * limits. Coordinate 1 acts as depth, coordinate 0 as screen x and coordinate 2 as inverted screen
 * y. Subclasses' makeElement writes the same text layout the readers parse back.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Object3D
{
    /**
     * Shared by every instance and read in the subclasses' getFaces; when true, the transformed
     * vertices also pass through perspective before becoming shapes.
     */
    static boolean perspective = false;
    /**
     * Added to the normalised depth in perspective, so a vertex at the near limit gets depth of
     * about 0.707 rather than zero, which keeps the later divide away from zero.
     */
    static final float SQRT2_2 = (float) StrictMath.sqrt(2.0f) / 2.0f;
    static final double SQRT2 = StrictMath.sqrt(2.0);
    static final double KAPPA = 0.55178;
    /**
     * Near (index 0) and far (index 1) depth limits used by perspective; one array shared by all
     * objects, whose contents are set outside this class.
     */
    static final double[] Z_LIMS = new double[2];
    /**
     * Homogeneous matrix whose rows 0 to 2 copy x, y and z, while row 3 copies y into w, so the
     * divide by w scales every coordinate by the reciprocal of the normalised depth.
     */
    private static final float[][] PROJECTION = new float[][]{{1.0f, 0.0f, 0.0f, 0.0f},
                                                              {0.0f, 1.0f, 0.0f, 0.0f},
                                                              {0.0f, 0.0f, 1.0f, 0.0f},
                                                              {0.0f, 1.0f, 0.0f, 0.0f}};
    /**
     * Base for Face ids: subclasses add the face or point index to it.
     */
    public final int ID;
    /**
     * Minimum corner at index 0 and maximum corner at index 1, computed once in the constructor
     * from the input vertices; null when no vertex has a non-NaN z.
     */
    public final double[][] BOUNDS;
    /**
     * Deep copy of the constructor input; every row has exactly three values, none infinite. The
     * reference is final but the values can change, as in reverseAxis.
     */
    public final double[][] VERTICES;
    /**
     * Meaning depends on the subclass: Patch keeps one colour per face and Scatter one per point;
     * setColours overwrites the entries in place.
     */
    final Color[] COLOURS;
    /**
     * Bit flags handed on to Face by Patch's float getFaces; starts with both drawing and filling
     * allowed.
     */
    int faceFlags;
    /***************************************************************************
     * Constructor
     **************************************************************************/
    Object3D(int id, double[][] vertices, Color... colours)
    {
        // All input is checked before any final field is assigned, so a rejected call leaves no
        // partly built object.
        if (vertices == null)
        {
            throw new IllegalArgumentException("vertices can't be null.");
        }
        else
        {
            for (double[] vertex : vertices)
            {
                if (vertex == null)
                {
                    throw new IllegalArgumentException("vertices contains null vertex.");
                }
                else if (vertex.length != 3)
                {
                    throw new IllegalArgumentException("vertices contains " + vertex.length + " length vertex.");
                }
                else
                {
                    for (double v : vertex)
                    {
                        // Only infinities are rejected; NaN passes because mesh patches use a NaN
                        // z to mark a missing height.
                        if (Double.isInfinite(v))
                        {
                            throw new IllegalArgumentException("vertices contains infinite value: " + v + ".");
                        }
                    }
                }
            }
            
            ID = id;
            // Each row is cloned so that later changes to the caller's arrays do not reach this
            // object.
            VERTICES = new double[vertices.length][];
            
            for (int i = 0; i < vertices.length; i++)
            {
                VERTICES[i] = vertices[i].clone();
            }
            
            // Bounds come from the caller's array, which at this point holds the same values as
            // VERTICES.
            BOUNDS = getBounds(vertices);
            // The varargs array is cloned so that setColours writes never reach the caller's
            // array.
            COLOURS = colours.clone();
            faceFlags = Face.ALLOW_DRAWING | Face.ALLOW_FILLING;
        }
    }
    /***************************************************************************
     * Methods (package/public)
     **************************************************************************/
    public abstract double getArea();
    /**
     * Scans vertices for per-axis min and max. The first vertex with a non-NaN z seeds both
     * corners; until then NaN-z vertices are skipped entirely. For example, (0,5,NaN), (1,2,3),
     * (-1,7,NaN) gives min (-1,2,3) and max (1,7,3). Returns null for an empty list or when every
     * z is NaN.
     */
    static double[][] getBounds(double[][] vertices)
    {
        double[][] out = null;
        
        for (double[] vertex : vertices)
        {
            boolean isNaN = Double.isNaN(vertex[2]);
            
            if (out == null)
            {
                if (!isNaN)
                {
                    out = new double[][]{vertex.clone(), vertex.clone()};
                }
            }
            else
            {
                // After seeding, a NaN-z vertex still widens the x and y ranges; the inner test
                // also ignores a NaN x or y.
                for (int i = 0; i < (isNaN ? 2 : 3); i++)
                {
                    if (!Double.isNaN(vertex[i]))
                    {
                        out[0][i] = StrictMath.min(out[0][i], vertex[i]);
                        out[1][i] = StrictMath.max(out[1][i], vertex[i]);
                    }
                }
            }
        }
        
        return out;
    }
    /**
     * Reads the first "colours" element found anywhere under the element, one ARGB hex value per
     * line, with the alpha in the top byte. For example, "80FF0000" gives red at alpha 0x80. An
     * empty line yields a null entry. A line that fails to parse prints a stack trace and also
     * stays null.
     */
    static Color[] getColours(Element element)
    {
        NodeList nodes = element.getElementsByTagNameNS("http://www.vendor.example/ns/2009/GuiLib", "colours");
        Color[] out;
        
        if (nodes.getLength() == 0)
        {
            out = new Color[0];
        }
        else
        {
            // Spaces are stripped before splitting, so indentation and padding around each value
            // are ignored; the line count fixes the array length.
            String[] colours = ((Element) nodes.item(0)).getTextContent().replaceAll(" +", "").split("\n");
            
            out = new Color[colours.length];
            
            for (int i = 0; i < colours.length; i++)
            {
                try
                {
                    out[i] = colours[i].isEmpty() ? null : new Color(Integer.parseUnsignedInt(colours[i], 16), true);
                }
                catch (NumberFormatException exception)
                {
                    exception.printStackTrace(System.err);
                }
            }
        }
        
        return out;
    }
    abstract String getElementName();
    abstract List<Face> getFaces(float[][] rotate, float[] scale, float[] translate);
    /**
     * Reads the "id" attribute as a decimal integer. A missing attribute throws
     * IllegalArgumentException, and a non-numeric one throws NumberFormatException from parseInt.
     */
    static int getID(Element element)
    {
        if (element.hasAttributeNS(null, "id"))
        {
            return Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        }
        else
        {
            throw new IllegalArgumentException("No ID");
        }
    }
    /**
     * Chooses the subclass by the element's local name; any other name throws AssertionError.
     */
    static Object3D getInstance(Element element)
    {
        switch (element.getLocalName())
        {
            case "arrow":
            {
                return new Arrow(element);
            }
            case "circle":
            {
                return new Circle(element);
            }
            case "cylinder":
            {
                return new Cylinder(element);
            }
            case "line":
            {
                return new Line(element);
            }
            case Patch.ELEMENT_NAME:
            {
                return new Patch(element);
            }
            case Scatter.ELEMENT_NAME:
            {
                return new Scatter(element);
            }
            default:
            {
                throw new AssertionError("Unsupported element: " + element.getTagName());
            }
        }
    }
    /**
     * Builds objects from direct children only. Non-element nodes fall through the outer switch
     * unused, and "frame" elements are skipped by continue, which resumes the for loop. Every
     * other child element must be a name getInstance accepts.
     */
    static List<Object3D> getInstances(Element element)
    {
        List<Object3D> out = new java.util.ArrayList<>();
        NodeList children = element.getChildNodes();
        
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            
            switch (child.getNodeType())
            {
                case Node.ELEMENT_NODE:
                {
                    switch (child.getLocalName())
                    {
                        case "frame":
                        {
                            continue;
                        }
                        default:
                        {
                            out.add(Object3D.getInstance((Element) child));
                            break;
                        }
                    }
                }
            }
        }
        
        return out;
    }
    public abstract double getLength();
    /**
     * Parses the first "vertices" element: one vertex per line, values separated by whitespace. A
     * bad token prints a stack trace and leaves 0.0. Row lengths are not checked here; the
     * constructor rejects rows that are not of length three. The text "NaN" parses, which is what
     * makeElement writes for a missing height.
     */
    static double[][] getVertices(Element element)
    {
        NodeList nodes = element.getElementsByTagNameNS("http://www.vendor.example/ns/2009/GuiLib", "vertices");
        double[][] out;
        
        if (nodes.getLength() == 0)
        {
            out = new double[0][0];
        }
        else
        {
            String[] vertices = ((Element) nodes.item(0)).getTextContent().trim().split("\n");
            
            out = new double[vertices.length][];
            
            for (int i = 0; i < vertices.length; i++)
            {
                String[] v = vertices[i].trim().split("\\s+");
                
                out[i] = new double[v.length];
                
                for (int j = 0; j < v.length; j++)
                {
                    try
                    {
                        out[i][j] = Double.parseDouble(v[j].trim());
                    }
                    catch (NumberFormatException exception)
                    {
                        exception.printStackTrace(System.err);
                    }
                }
            }
        }
        
        return out;
    }
    /**
     * Default for objects without volume; Patch overrides it.
     */
    public double getVolume()
    {
        return 0.0d;
    }
    public abstract Element makeElement(Document doc);
    /**
     * Depth-normalises and projects each vertex. Index 1 of every passed row is changed in place,
     * so callers pass freshly transformed arrays. zLims[1] must differ from zLims[0]. Example with
     * zLims {0,10} and vertex (2,5,4): depth becomes 0.5+0.7071=1.2071, so the output is (1.657,
     * 1.0, 3.314).
     */
    double[][] perspective(double[][] vertices, double[] zLims)
    {
        /* Normalise depth to the z limits: */
        for (double[] vertex : vertices)
        {
            vertex[1] = (vertex[1] - zLims[0]) / (zLims[1] - zLims[0]) + SQRT2_2;
        }
        
        double[][] out = new double[vertices.length][3];
        double[][] matrix = new double[][]{{1.0d, 0.0d, 0.0d, 0.0d},
                                           {0.0d, 1.0d, 0.0d, 0.0d},
                                           {0.0d, 0.0d, 1.0d, 0.0d},
                                           {0.0d, 1.0d, 0.0d, 0.0d}};
        
        for (int v = 0; v < vertices.length; v++)
        {
            // copyOf pads to four entries, and w is then set to 1 so that the fourth matrix column
            // would take part.
            double[] vertex = Arrays.copyOf(vertices[v], 4), result = new double[4];
            
            vertex[3] = 1.0d;
            
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    result[i] += matrix[i][j] * vertex[j];
                }
            }
            
            for (int i = 0; i < 3; i++)
            {
                // Divides by w, which row 3 made equal to the normalised depth.
                out[v][i] = result[i] / result[3];
            }
        }
        
        return out;
    }
    /**
     * Float twin of the method above, using the shared PROJECTION matrix; it changes index 1 of
     * the passed rows in the same way.
     */
    float[][] perspective(float[][] vertices, float[] zLims)
    {
        /* Normalise depth to the z limits: */
        for (float[] vertex : vertices)
        {
            vertex[1] = (vertex[1] - zLims[0]) / (zLims[1] - zLims[0]) + SQRT2_2;
        }
        
        float[][] out = new float[vertices.length][3];
        
        for (int v = 0; v < vertices.length; v++)
        {
            float[] vertex = Arrays.copyOf(vertices[v], 4), result = new float[4];
            
            vertex[3] = 1.0f;
            
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    result[i] += PROJECTION[i][j] * vertex[j];
                }
            }
            
            for (int i = 0; i < 3; i++)
            {
                out[v][i] = result[i] / result[3];
            }
        }
        
        return out;
    }
    /**
     * Reverses the order of one coordinate across the vertex list, leaving the other coordinates
     * in place. For example, axis-0 values 1,2,3 become 3,2,1, and the middle vertex of an odd
     * count is untouched. The same values remain on that axis, so BOUNDS still describes them.
     */
    void reverseAxis(int axis)
    {
        for (int i = 0; i < VERTICES.length / 2; i++)
        {
            double temp = VERTICES[i][axis];
            int idx = VERTICES.length - 1 - i;
            
            VERTICES[i][axis] = VERTICES[idx][axis];
            VERTICES[idx][axis] = temp;
        }
    }
    /**
     * The length must match the current one; values are copied into the existing final array.
     */
    public void setColours(Color[] colours)
    {
        if (colours.length != COLOURS.length)
        {
            throw new IllegalArgumentException("Number of colours should be " + COLOURS.length + ", not " + colours.length);
        }
        else
        {
            System.arraycopy(colours, 0, COLOURS, 0, COLOURS.length);
        }
    }
    public void setFaceFlags(int flags)
    {
        faceFlags = flags;
    }
    /**
     * Combines the inputs into one matrix: each row is rotate times scale by column, and the
     * fourth column holds that product applied to translate. The result is rotate·scale·(v +
     * translate), so translation happens before scaling and rotation. With identity rotate, scale
     * (2,1,1) and translate (1,0,0), vertex (1,0,0) maps to (4,0,0).
     */
    double[][] transform(double[][] rotate, double[] scale, double[] translate)
    {
        double[][] out = new double[VERTICES.length][3];
        double[][] matrix = new double[4][4];
        // w of 1 makes the fourth column add the translation term.
        double w = 1.0d;
        
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                matrix[i][j] = rotate[i][j] * scale[j];
                matrix[i][3] += matrix[i][j] * translate[j];
            }
        }
        
        matrix[3][3] = 1.0d;
        
        for (int v = 0; v < VERTICES.length; v++)
        {
            double[] vertex = new double[4];
            
            // Copies the three coordinates, leaving index 3 for w.
            System.arraycopy(VERTICES[v], 0, vertex, 0, VERTICES[v].length);
            
            vertex[3] = w;
            
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    out[v][i] += matrix[i][j] * vertex[j];
                }
            }
        }
        
        return out;
    }
    /**
     * Float twin of the double transform. It reuses one four-entry buffer whose w is fixed at 1
     * and whose x, y and z are overwritten for each vertex.
     */
    float[][] transform(float[][] rotate, float[] scale, float[] translate)
    {
        float[] vertex = new float[]{Float.NaN, Float.NaN, Float.NaN, 1.0f};
        float[][] out = new float[VERTICES.length][3];
        float[][] matrix = new float[4][4];
        
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                matrix[i][j] = rotate[i][j] * scale[j];
                matrix[i][3] += matrix[i][j] * translate[j];
            }
        }
        
        matrix[3][3] = 1.0f;
        
        for (int v = 0; v < VERTICES.length; v++)
        {
            vertex[0] = (float) VERTICES[v][0];
            vertex[1] = (float) VERTICES[v][1];
            vertex[2] = (float) VERTICES[v][2];
            
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    out[v][i] += matrix[i][j] * vertex[j];
                }
            }
        }
        
        return out;
    }
}

/*
 * Polygon mesh object: VERTICES plus FACES, where each face is a list of vertex indices and has
 * one colour, and a null colour hides that face. A Patch comes from arrays, from an XML element
 * via the shared readers plus the hex face reader, or from the two grid builders that lay out bar
 * charts and surface meshes. Rendering transforms the vertices, applies perspective when the
 * shared flag is set, and emits one Face per coloured face, ranked by the largest depth among its
 * corners. makeElement writes colours, faces and vertices in the text layout the readers parse
 * back.
 */
package com.zenvitix.gui;

import com.zenvitix.math.Vector;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Patch extends Object3D
{
    static final String ELEMENT_NAME = "patch";
    /**
     * Each row lists indices into VERTICES, checked in the constructor. A row may repeat its first
     * index to close the outline, as both grid builders do.
     */
    final int[][] FACES;
    /***************************************************************************
     * Constructor
     **************************************************************************/
    public Patch(int id, double[][] vertices, int[][] faces, Color... colours)
    {
        // The colour array is sized to the face count before super runs; getColours also throws on
        // null faces before any field is stored.
        super(id, vertices, Patch.getColours(faces, colours));
        
        for (int[] face : faces)
        {
            if (face == null)
            {
                throw new IllegalArgumentException("faces contains null face.");
            }
            else if (face.length < 2)
            {
                throw new IllegalArgumentException("faces contains " + face.length + " length face.");
            }
            else
            {
                for (int idx : face)
                {
                    if (idx < 0)
                    {
                        throw new IllegalArgumentException("faces contains " + idx + " index.");
                    }
                    else if (idx >= vertices.length)
                    {
                        throw new IllegalArgumentException("faces contains index " + idx
                                + " not available in vertices.");
                    }
                }
            }
        }
        
        // Rows are cloned so the caller's face arrays stay separate from this object.
        FACES = new int[faces.length][];
        
        for (int i = 0; i < faces.length; i++)
        {
            FACES[i] = faces[i].clone();
        }
    }
    /**
     * Each part is read from its own child element of the given element: the id attribute,
     * vertices, faces and colours.
     */
    public Patch(Element element)
    {
        this(Object3D.getID(element), Object3D.getVertices(element), getFaces(element), Object3D.getColours(element));
    }
    public Patch(Node node)
    {
        this((Element) node);
    }
    /***************************************************************************
     * Methods - Package/Public
     **************************************************************************/
    public static Patch createBarPatch(double[] x, double[] y, double[][] z)
    {
        int nBars = (x.length - 1) * (y.length - 1);
        int m = x.length * y.length;
        int n = x.length;
        // Base grid points first, then four top corners per bar.
        int nVertices = m + 4 * nBars;
        int nFaces = 5 * nBars;
        int k = 0;
        double[][] vertices = new double[nVertices][];

        for (int i = 0; i < y.length; i++)
        {
            for (int j = 0; j < x.length; j++)
            {
                // Base grid at height zero, row by row along x, so grid point (i,j) has index n*i
                // + j.
                vertices[k++] = new double[] {x[j], y[i], 0.0d};
            }
        }

        for (int i = 0; i < y.length - 1; i++)
        {
            for (int j = 0; j < x.length - 1; j++)
            {
                if (Double.isInfinite(z[i][j]))
                {
                    z[i][j] = Double.NaN;
                }

                // A bar's four top corners in the order (x0,y0), (x1,y0), (x0,y1), (x1,y1), all at
                // the bar's height.
                vertices[k++] = new double[] {x[j], y[i], z[i][j]};
                vertices[k++] = new double[] {x[j + 1], y[i], z[i][j]};
                vertices[k++] = new double[] {x[j], y[i + 1], z[i][j]};
                vertices[k++] = new double[] {x[j + 1], y[i + 1], z[i][j]};
            }
        }

        k = 0;

        int[][] faces = new int[nFaces][4];

        for (int i = 0; i < y.length - 1; i++)
        {
            for (int j = 0; j < x.length - 1; j++)
            {
                // bottom is the base index of the cell's first corner, and top is the bar's first
                // top corner, since bars are stored in the same row-by-column order. Example with
                // n=3, i=0, j=1: bottom 1 and top 6+4·1=10.
                int bottom = n * i + j;
                int top = m + 4 * ((n - 1) * i + j);

                // Four side walls, each pairing two base corners with the matching top corners,
                // and then the top face, which repeats its first index to close.
                faces[k++] = new int[] {bottom, top, top + 1, bottom + 1};
                faces[k++] = new int[] {bottom + 1, top + 1, top + 3, bottom + n + 1};
                faces[k++] = new int[] {bottom + n + 1, top + 3, top + 2, bottom + n};
                faces[k++] = new int[] {bottom + n, top + 2, top, bottom};
                faces[k++] = new int[] {top, top + 1, top + 3, top + 2, top};
            }
        }

        // Id 0 and no colours, so every face gets the default colour from getColours.
        return new Patch(0, vertices, faces);
    }
    /**
     * Builds a surface mesh over the grid. z[i][j] is the height at row i along y and column j
     * along x, so z needs y.length rows of x.length values. NaN or infinite heights become NaN
     * vertices. Example: x of length 3 and y of length 2 give 6 vertices and 2 faces, the first
     * being {0,1,4,3,0}.
     */
    public static Patch createMeshPatch(double[] x, double[] y, double[][] z)
    {
        int nFaces = (x.length - 1) * (y.length - 1);
        int nVertices = x.length * y.length;
        int n = x.length;
        int k = 0;
        double[][] vertices = new double[nVertices][];

        for (int i = 0; i < y.length; i++)
        {
            for (int j = 0; j < x.length; j++)
            {
                if (Double.isNaN(z[i][j]) || Double.isInfinite(z[i][j]))
                {
                    vertices[k++] = new double[] {x[j], y[i], Double.NaN};
                }
                else
                {
                    vertices[k++] = new double[] {x[j], y[i], z[i][j]};
                }
            }
        }

        k = 0;

        int[][] faces = new int[nFaces][4];

        for (int i = 0; i < y.length - 1; i++)
        {
            for (int j = 0; j < x.length - 1; j++)
            {
                int m = n * i + j;

                // Corners go around the cell, and the first index is repeated to close it.
                faces[k++] = new int[] {m, m + 1, m + n + 1, m + n, m};
            }
        }

        return new Patch(0, vertices, faces);
    }
    @Override
    public double getArea()
    {
        // Sums each face's area. A face with a NaN corner, such as a missing mesh height, adds
        // zero through getPolygonArea.
        double out = 0.0d;
        
        for (int[] face : FACES)
        {
            double[][] vertices = new double[face.length][3];
            
            for (int i = 0; i < face.length; i++)
            {
                // Rows are shared, not copied; getPolygonArea only reads them.
                vertices[i] = VERTICES[face[i]];
            }
            
            out += getPolygonArea(vertices);
        }
        
        return out;
    }
    /**
     * Gives one colour per face. Every entry starts as the same default colour and is then
     * overwritten in order by the given colours. Fewer colours leave the remaining faces with the
     * default, and a null given entry hides its face. More colours than faces makes arraycopy
     * throw IndexOutOfBoundsException.
     */
    static Color[] getColours(int[][] faces, Color... colours)
    {
        if (faces == null)
        {
            throw new IllegalArgumentException("faces can't be null.");
        }

        Color[] out = new Color[faces.length];

        Arrays.fill(out, new Color(285212672, true));
        System.arraycopy(colours, 0, out, 0, colours.length);

        return out;
    }
    @Override
    String getElementName()
    {
        return ELEMENT_NAME;
    }
    /**
     * Double path: each coloured face becomes a Path2D that moves to the first corner and draws
     * lines to the rest. Its depth is the largest coordinate 1 among its corners, negated before
     * being handed to Face.
     */
    @Deprecated
    List<Face> getFaces(double[][] rotate, double[] scale, double[] translate)
    {
        List<Face> out = new java.util.ArrayList<>();
        double[][] v = transform(rotate, scale, translate);
        
        if (perspective)
        {
            v = perspective(v, Z_LIMS);
        }
        
        for (int i = 0; i < FACES.length; i++)
        {
            // Faces with a null colour are skipped, but ids still use the face index i, so ids can
            // have gaps.
            if (COLOURS[i] != null)
            {
                double z = Double.NaN;
                java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
                
                for (int j = 0; j < FACES[i].length; j++)
                {
                    switch (j)
                    {
                        case 0:
                        {
                            z = v[FACES[i][j]][1];
                            path.moveTo(v[FACES[i][j]][0], -v[FACES[i][j]][2]);
                            break;
                        }
                        default:
                        {
                            z = Math.max(z, v[FACES[i][j]][1]);
                            path.lineTo(v[FACES[i][j]][0], -v[FACES[i][j]][2]);
                            break;
                        }
                    }
                }
                
                out.add(new Face(ID + i, -z, path, COLOURS[i]));
            }
        }
        
        return out;
    }
    @Override
    List<Face> getFaces(float[][] rotate, float[] scale, float[] translate)
    {
        List<Face> out = new java.util.ArrayList<>();
        float[][] v = transform(rotate, scale, translate);
        
        if (perspective)
        {
            // The shared double limits are narrowed to float for the float perspective.
            v = perspective(v, new float[] {(float) Z_LIMS[0], (float) Z_LIMS[1]});
        }
        
        for (int i = 0; i < FACES.length; i++)
        {
            if (COLOURS[i] != null)
            {
                boolean[] start = new boolean[FACES[i].length];
                // Only the first point is flagged.
                start[0] = true;
                float z = Float.NaN;
                float[] x = new float[FACES[i].length];
                float[] y = new float[FACES[i].length];
                
                for (int j = 0; j < FACES[i].length; j++)
                {
                    x[j] = v[FACES[i][j]][0];
                    y[j] = -v[FACES[i][j]][2];
                    
                    switch (j)
                    {
                        case 0:
                        {
                            z = v[FACES[i][j]][1];
                            break;
                        }
                        default:
                        {
                            z = Math.max(z, v[FACES[i][j]][1]);
                            break;
                        }
                    }
                }
                
                out.add(new Face(ID + i, -z, new FlatLine(x, y, start, FACES[i].length), COLOURS[i], faceFlags));
            }
        }
        
        return out;
    }
    /**
     * Parses the first "faces" element: one face per line, indices in hexadecimal separated by
     * whitespace. For example, "0 1 A 3" gives 0, 1, 10, 3. A bad token prints a stack trace and
     * leaves 0. Range checks happen in the constructor.
     */
    static int[][] getFaces(Element element)
    {
        NodeList nodes = element.getElementsByTagNameNS("http://www.vendor.example/ns/2009/GuiLib", "faces");
        int[][] out;
        
        if (nodes.getLength() == 0)
        {
            out = new int[0][0];
        }
        else
        {
            String[] faces = ((Element) nodes.item(0)).getTextContent().trim().split("\n");
            
            out = new int[faces.length][];
            
            for (int i = 0; i < faces.length; i++)
            {
                String[] f = faces[i].trim().split("\\s+");
                
                out[i] = new int[f.length];
                
                for (int j = 0; j < f.length; j++)
                {
                    try
                    {
                        out[i][j] = Integer.parseUnsignedInt(f[j], 16);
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
    @Override
    public double getLength()
    {
        throw new IllegalStateException("Length not defined for a patch");
    }
    /**
     * Uses a normal from the first three corners, then sums that normal dotted with the cross of
     * each consecutive corner pair, including the pair from the last corner back to the first. The
     * sum is halved. A NaN result counts as zero.
     */
    static double getPolygonArea(double[][] vertices)
    {
        Vector[] v = new Vector[vertices.length];
        
        for (int i = 0; i < vertices.length; i++)
        {
            // Vectors are built before the length check, so any row is converted even when the
            // face is too short.
            v[i] = new Vector(vertices[i]);
        }
        
        if (vertices.length < 3)
        {
            return 0.0d;
        }
        
        Vector n = (v[0].sub(v[1])).cross(v[1].sub(v[2])).unit();
        double sum = n.dot((v[vertices.length - 1]).cross(v[0]));
        
        for (int i = 1; i < vertices.length; i++)
        {
            sum += n.dot((v[i - 1]).cross(v[i]));
        }
        
        // The absolute value makes the result independent of winding direction.
        return Double.isNaN(sum) ? 0.0d : Math.abs(sum) / 2.0d;
    }
    @Override
    public double getVolume()
    {
        throw new IllegalStateException("Pending implementation");
    }
    @Override
    public Element makeElement(Document doc)
    {
        // Each colour line holds the ARGB value in hex, and a null colour becomes an empty line,
        // which getColours reads back as null.
        Element out = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", getElementName());
        Element colours = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "colours");
        Element faces = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "faces");
        Element vertices = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "vertices");
        
        out.setAttributeNS(null, "id", String.valueOf(ID));
        out.setIdAttributeNS(null, "id", true);
        
        StringBuilder builder = new StringBuilder();
        
        for (Color colour : COLOURS)
        {
            if (colour != null)
            {
                builder.append(String.format("%X", colour.getRGB()));
            }
            
            builder.append('\n');
        }
        
        colours.setTextContent(builder.toString());
        out.appendChild(colours);
        builder.delete(0, builder.length());
        
        for (int[] face : FACES)
        {
            for (int f : face)
            {
                // A leading space before each hex index; the reader trims and splits on
                // whitespace, and parses in radix 16 to match.
                builder.append(String.format(" %X", f));
            }
            
            builder.append('\n');
        }
        
        faces.setTextContent(builder.toString());
        out.appendChild(faces);
        builder.delete(0, builder.length());
        
        for (double[] vertex : VERTICES)
        {
            for (double v : vertex)
            {
                builder.append(' ');
                // Double's string form, so NaN heights are written as "NaN" and parseDouble reads
                // them back.
                builder.append(v);
            }
            
            builder.append('\n');
        }
        
        vertices.setTextContent(builder.toString());
        out.appendChild(vertices);
        
        return out;
    }
}

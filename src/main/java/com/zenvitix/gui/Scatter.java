/*
 * Point cloud object: each vertex becomes a small circle Face, with COLOURS giving per-point
 * colours. Construction, XML reading, transform and perspective all come from Object3D, while area
 * and length throw. makeElement writes colours and vertices in the layout getColours and
 * getVertices read back.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Scatter extends Object3D
{
    static final String ELEMENT_NAME = "scatter";
    /***************************************************************************
     * Constructor
     **************************************************************************/
    public Scatter(int id, double[][] vertices, Color... colours)
    {
        // The colour count need not match the point count; getFaces falls back to black for points
        // past the end.
        super(id, vertices, colours);
    }
    public Scatter(Element element)
    {
        this(Object3D.getID(element), Object3D.getVertices(element), Object3D.getColours(element));
    }
    public Scatter(Node node)
    {
        this((Element) node);
    }
    /***************************************************************************
     * Methods - Package/Public
     **************************************************************************/
    @Override
    public double getArea()
    {
        throw new IllegalStateException("Area not defined for a Scatter");
    }
    @Override
    String getElementName()
    {
        return ELEMENT_NAME;
    }
    @Override
    List<Face> getFaces(float[][] rotate, float[] scale, float[] translate)
    {
        List<Face> out = new java.util.ArrayList<>();
        float[][] v = transform(rotate, scale, translate);
        
        if (perspective)
        {
            v = perspective(v, new float[] {(float) Z_LIMS[0], (float) Z_LIMS[1]});
        }
        
        // d is the circle's diameter in output units and p half of it, so each circle is centred
        // on its projected point.
        float d = 4.0f;
        float p = d / 2.0f;
        
        for (int i = 0; i < v.length; i++)
        {
            // Points beyond the colour list get black; a null entry inside the list is passed on
            // as null.
            Color colour = i < COLOURS.length ? COLOURS[i] : Color.BLACK;
            Shape shape = new Ellipse2D.Float(v[i][0] - p, -v[i][2] - p, d, d);
            
            // Depth is the point's coordinate 1, negated as in Patch, and the id is ID plus the
            // point index.
            out.add(new Face(ID + i, -v[i][1], shape, colour));
        }
        
        return out;
    }
    @Override
    public double getLength()
    {
        throw new IllegalStateException("Length not defined for a Scatter");
    }
    /**
     * Same layout as Patch.makeElement without a faces element: one hex ARGB line per colour, with
     * empty lines for null, and space-separated coordinates per vertex line.
     */
    @Override
    public Element makeElement(Document doc)
    {
        Element out = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", ELEMENT_NAME);
        Element colours = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "colours");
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
        
        for (double[] vertex : VERTICES)
        {
            for (double v : vertex)
            {
                builder.append(' ');
                builder.append(v);
            }
            
            builder.append('\n');
        }
        
        vertices.setTextContent(builder.toString());
        out.appendChild(vertices);
        
        return out;
    }
}

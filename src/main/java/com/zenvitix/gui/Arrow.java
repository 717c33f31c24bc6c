/*
 * Draws a 3-D arrow between exactly two points, and its length is fixed at construction as their
 * Euclidean distance. getFaces projects the arrow onto the x–z plane, with screen y = -z. It
 * outlines a base ellipse at the start point and, when the tip lies outside that ellipse, adds
 * tangent lines to a point at the projected end. It fills the outline with a cyclic gradient.
 * getPath returns the plain projected segment, and makeElement writes the id, hex colours and
 * vertices as XML text.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**A 3-dimensional arrow defined by a start point and an end point.
 */
public class Arrow extends Object3D {

  static final String ELEMENT_NAME = "arrow";
  private static final double[] RATIOS = {0.1d, 0.2d};

  private final double LENGTH;

  /**Constructs an {@link Arrow} object.
   * @param id
   * @param vertices the start point and end point of this {@link Arrow}
   * @param colour The colour of this object
   */
  public Arrow(int id, double[][] vertices, Color colour) {
    super(id, vertices, colour);
    if (vertices.length != 2) {
      throw new IllegalArgumentException("Two vertices are required, not " + vertices.length + '.');
    }

    final double[] v = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]};
    LENGTH = StrictMath.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }

  /**
   * Reads the id, the vertices and the first colour through the inherited element helpers.
   */
  public Arrow(Element element) {
    this(getID(element), getVertices(element), getColours(element)[0]);
  }

  @Override
  public double getArea() {
    throw new IllegalStateException("Area not defined for an Arrow");
  }

  @Override
  String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  List<Face> getFaces(final float[][] rotate, float[] scale, final float[] translate) {
    // Scale is replaced by ones, so the arrow's drawn size ignores the scale argument.
    final float[][] vertices = transform(rotate, new float[]{1.0f, 1.0f, 1.0f}, translate);
    final float[] v = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]};
    double norm = StrictMath.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    // A zero-length arrow yields no faces.
    if (norm == 0) {
      return Collections.<Face>emptyList();
    }
    double h = StrictMath.hypot(v[0], v[2]);
    double theta = StrictMath.atan2(v[0], v[2]);
    double cosTheta = v[2] / h;
    double sinTheta = v[0] / h;
    // Semi-axis across the shaft is 10% of the 3-D length, and the depth semi-axis is 10% of |dy|.
    // For example, v = (0, 0, 10) gives radii {1, 0}, a flat base under a 10-long cone.
    double[] radii = {RATIOS[0] * norm, RATIOS[0] * StrictMath.abs(v[1])};
    final Path2D.Double path = new Path2D.Double();
    // The tip (0, -h) is outside the ellipse only when h exceeds the depth semi-axis. Otherwise
    // the whole ellipse alone is drawn.
    if (h > radii[1]) {
      double b_h = radii[1] / h;
      double b2 = radii[1] * radii[1];
      double b2_h2 = b_h * b_h;
      // For ellipse x²/a² + y²/b² = 1 and external point (0, -h), the tangent points are (±a·√(1 −
      // b²/h²), −b²/h). t[2] is the depth used for the quadratic control points.
      double[] t = {radii[0] * StrictMath.sqrt(1.0d - b2_h2), b2 / h, h - StrictMath.sqrt(h * h - b2)};
      path.moveTo(0.0d, -h);
      path.lineTo(t[0], -t[1]);
      path.quadTo(radii[0], -t[2], radii[0], 0.0d);
      // The near half of the ellipse is drawn as two quarter-ellipse cubics using the KAPPA handle
      // factor.
      path.curveTo(radii[0], radii[1] * KAPPA, radii[0] * KAPPA, radii[1], 0.0d, radii[1]);
      path.curveTo(-radii[0] * KAPPA, radii[1], -radii[0], radii[1] * KAPPA, -radii[0], 0.0d);
      path.quadTo(-radii[0], -t[2], -t[0], -t[1]);
    }
    else {
      // Full ellipse as four quarter-ellipse cubics.
      path.moveTo(-radii[0], 0.0d);
      path.curveTo(-radii[0], -radii[1] * KAPPA, -radii[0] * KAPPA, -radii[1], 0.0d, -radii[1]);
      path.curveTo(radii[0] * KAPPA, -radii[1], radii[0], -radii[1] * KAPPA, radii[0], 0.0d);
      path.curveTo(radii[0], radii[1] * KAPPA, radii[0] * KAPPA, radii[1], 0.0d, radii[1]);
      path.curveTo(-radii[0] * KAPPA, radii[1], -radii[0], radii[1] * KAPPA, -radii[0], 0.0d);
    }
    path.closePath();
    // The concatenation rotates the local shape first and then moves it to the start point.
    // Rotating (0, -h) by theta = atan2(dx, dz) gives (dx, -dz), the projected end.
    final AffineTransform transform = AffineTransform.getTranslateInstance(vertices[0][0], -vertices[0][2]);
    transform.concatenate(AffineTransform.getRotateInstance(theta));
    path.transform(transform);
    // Cyclic gradient from the base's far edge to half the depth semi-axis, between the colour and
    // its darker shade.
    Paint paint = new GradientPaint((float) (-radii[0] * cosTheta), (float) (-radii[0] * sinTheta), COLOURS[0],
            (float) (radii[1] / 2 * cosTheta), (float) (radii[1] / 2 * sinTheta), COLOURS[0].darker(), true);
    List<Face> out = new ArrayList<>(1);
    // The depth key is the negated mean y of the two ends.
    out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path, paint));
    return out;
  }

  @Override
  public double getLength() {
    return LENGTH;
  }

  /**
   * Unlike getFaces, this applies the given scale.
   */
  Path2D getPath(final double[][] rotate, final double[] scale, final double[] translate) {
    final double[][] vertices = transform(rotate, scale, translate);
    final Path2D.Double path = new Path2D.Double();
    path.moveTo(vertices[0][0], -vertices[0][2]);
    path.lineTo(vertices[1][0], -vertices[1][2]);
    return path;
  }

  @Override
  public Element makeElement(Document doc) {
    // The root element and its child elements are created in two different namespaces. The id is
    // marked as an ID attribute so getElementById can find it.
    Element out = doc.createElementNS("http://www.vendor.example/ns/2009/EngLib", ELEMENT_NAME);
    Element colours = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "colours");
    Element vertices = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "vertices");
    out.setAttributeNS(null, "id", String.valueOf(ID));
    out.setIdAttributeNS(null, "id", true);
    StringBuilder builder = new StringBuilder();
    for (Color colour : COLOURS) {
      if (colour != null) {
        // getRGB includes alpha, so opaque red is written as FFFF0000. A null colour still gets
        // its own line so positions are kept.
        builder.append(String.format("%X", colour.getRGB()));
      }
      builder.append('\n');
    }
    colours.setTextContent(builder.toString());
    out.appendChild(colours);
    builder.delete(0, builder.length());
    for (double[] vertex : VERTICES) {
      for (double v : vertex) {
        // Each coordinate is prefixed with a space, and each vertex ends with a newline.
        builder.append(' ').append(v);
      }
      builder.append('\n');
    }
    vertices.setTextContent(builder.toString());
    out.appendChild(vertices);
    return out;
  }

}

/*
 * Models a circle whose centre is the first vertex and whose radius is the distance to the second
 * vertex. Radius, circumference and area are each computed on first request and cached, with NaN
 * meaning not yet computed. getFaces draws an ellipse from four Bézier quarters, with horizontal
 * semi-axis radius·scale[1] and vertical semi-axis the projected y difference of the ends. It
 * rotates the ellipse within the x–z plane and places it at the centre.
 */
package com.zenvitix.gui;

import com.zenvitix.math.Vector;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**A 2-dimensional circle.
 */
public class Circle extends Object3D {

  static final String ELEMENT_NAME = "circle";

  /**
   * NaN marks a value that has not been computed yet.
   */
  private double radius = Double.NaN, length = Double.NaN, area = Double.NaN;

  /**Constructs an instance of {@link Circle}.
   * @param id
   * @param vertices
   * @param colour
   */
  public Circle(int id, double[][] vertices, Color colour) {
    super(id, vertices, colour);
    // Bounds form a cube of side 2r centred on the first vertex. Calling getRadius here also fills
    // the radius cache that getFaces reads directly.
    double r = getRadius();
    for (int i = 0; i < 3; i++) {
      BOUNDS[0][i] = VERTICES[0][i] - r;
      BOUNDS[1][i] = VERTICES[0][i] + r;
    }
  }

  /**Constructs an instance of {@link Circle}
   */
  public Circle(Element element) {
    this(getID(element), getVertices(element), getColours(element)[0]);
  }

  @Override
  public double getArea() {
    return Double.isNaN(area) ? (area = StrictMath.PI * getRadius() * getRadius()) : area;
  }

  @Override
  String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  List<Face> getFaces(float[][] rotate, float[] scale, final float[] translate) {
    final float[][] vertices = transform(rotate, scale, translate);
    final float[] v = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]};
    final float r = (float) radius * scale[1];
    float h = (float) StrictMath.hypot(v[0], v[2]);
    float cosTheta = v[2] / h;
    float sinTheta = v[0] / h;
    AffineTransform at;
    // When h is 0, cosTheta/sinTheta are 0/0 = NaN, so only a translation is used.
    if (h == 0) {
      at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, vertices[0][0], -vertices[0][2]);
    }
    else {
      at = new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta, vertices[0][0], -vertices[0][2]);
    }
    final Path2D.Double path = new Path2D.Double();
    path.moveTo(r, 0);
    // Each quarter runs from one axis end to the next, with handles KAPPA times the semi-axis
    // along the tangent.
    path.curveTo(r, v[1] * KAPPA, r * KAPPA, v[1], 0.0, v[1]);
    path.curveTo(-r * KAPPA, v[1], -r, v[1] * KAPPA, -r, 0.0d);
    path.curveTo(-r, -v[1] * KAPPA, -r * KAPPA, -v[1], 0.0, -v[1]);
    path.curveTo(r * KAPPA, -v[1], r, -v[1] * KAPPA, r, 0.0);
    path.closePath();
    path.transform(at);
    List<Face> out = new ArrayList<>(1);
    // The depth key is the negated mean y of the two vertices, and the face flags come from the
    // superclass.
    out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path, COLOURS[0], faceFlags));
    return out;
  }

  @Override
  public double getLength() {
    return Double.isNaN(length) ? (length = 2 * StrictMath.PI * getRadius()) : length;
  }

  public final double getRadius() {
    // The radius is rounded to float before caching, so it keeps only float precision.
    return Double.isNaN(radius) ? (radius = (float) new Vector(VERTICES[1]).sub(new Vector(VERTICES[0])).norm()) : radius;
  }

  @Override
  public Element makeElement(Document doc) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}

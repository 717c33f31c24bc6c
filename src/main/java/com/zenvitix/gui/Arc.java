/*
 * Models a circular arc whose radius is the distance between its two vertices, with a start angle
 * and a sweep angle in degrees. The constructor derives and caches the radius, the arc length and
 * the split of the sweep into Bézier segments of at most 90 degrees. getFaces transforms the two
 * vertices and builds an open Arc2D on an ellipse. It rotates that ellipse within the x–z plane,
 * moves it to the first vertex and returns it as one Face. Area and XML export throw.
 */
package com.zenvitix.gui;

import com.zenvitix.math.Vector;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**An arc of a circle.
 */
public class Arc extends Circle {

  static final String ELEMENT_NAME = "arc";
  final int NUMBER_OF_SEGMENTS;
  final double RADIUS;
  final double LENGTH;
  final double T, K;
  final float[] ANGLES;

  /**Constructs an {@link Arc}.
   * @param id
   * @param vertices the vertices defining this {@link Arc}
   * @param angles the start angle and arc angle of this {@link Arc}
   * @param colour
   */
  public Arc(int id, double[][] vertices, float[] angles, Color colour) {
    super(id, vertices, colour);
    RADIUS = new Vector(vertices[1]).sub(new Vector(vertices[0])).norm();
    // Wraps the start angle into [0, 360), e.g. -30 → (-30 % 360 + 360) % 360 = 330 and 370 → 10.
    // The sweep is kept as given.
    ANGLES = new float[]{((angles[0] % 360) + 360) % 360, angles[1]};
    // Arc length is the circumference times sweep/360, e.g. radius 2 and sweep 90 give π.
    LENGTH = 2 * StrictMath.PI * RADIUS * ANGLES[1] / 360;
    // Splits the sweep into segments of at most 90 degrees, e.g. 100 → 2 segments and 90 → 1.
    NUMBER_OF_SEGMENTS = (int) StrictMath.ceil(ANGLES[1] / 90);
    T = StrictMath.toRadians(ANGLES[1] / NUMBER_OF_SEGMENTS);
    // 4/3·tan(T/4) is the usual cubic Bézier handle length per unit radius for an arc of angle T,
    // about 0.5523 for 90 degrees.
    K = 4.0d / 3 * StrictMath.tan(T / 4);
  }

  /**
   * sin(2x)/(1+cos(2x)) equals tan(x) by the half-angle identity.
   */
  static double accurateTan(double x) {
    return StrictMath.sin(2.0d * x) / (1.0d + StrictMath.cos(2.0d * x));
  }

  /**
   * The first three Taylor terms of tan: x + x³/3 + 2x⁵/15.
   */
  static double approxTan(double x) {
    return (1.0d + (1.0d / 3 + 2.0d / 15 * x * x) * x * x) * x;
  }

  @Override
  public double getArea() {
    throw new IllegalStateException("Area not defined for an Arc");
  }

  @Override
  String getElementName() {
    return ELEMENT_NAME;
  }

  /**
   * Builds a single cubic covering one segment of angle T from (r, 0), using K for the handles and
   * v[1] for the vertical extent. It applies the same rotation and translation as getFaces, with
   * the mean of the end y values as depth.
   */
  List<Face> getFacesDEV(final float[][] rotate, float[] scale, final float[] translate) {
    final float[][] vertices = transform(rotate, scale, translate);
    float[] v = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]}; //ends
    final float r = (float) RADIUS * scale[1]; //radius
    float h = (float) StrictMath.hypot(v[0], v[2]);
    float cosTheta = v[2] / h;
    float sinTheta = v[0] / h;
    float cosT = (float) StrictMath.cos(T);
    float sinT = (float) StrictMath.sin(T);
    AffineTransform at;
    // When the ends differ only in y, h is 0 and cosTheta/sinTheta are 0/0 = NaN, so only a
    // translation is used.
    if (h == 0) {
      at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, vertices[0][0], -vertices[0][2]);
    }
    else {
      at = new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta, vertices[0][0], -vertices[0][2]);
    }
    Path2D.Double path = new Path2D.Double();
    path.moveTo(r, 0.0d);
    path.curveTo(r, K * v[1], r * cosT + K * v[1] * sinT, v[1] * sinT - K * v[1] * cosT, r * cosT, v[1] * sinT);
    path.transform(at);
    List<Face> out = new ArrayList<>(1);
    out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path, COLOURS[0], Face.ALLOW_DRAWING));
    return out;
  }

  @Override
  List<Face> getFaces(final float[][] rotate, float[] scale, final float[] translate) {
    List<Face> out = new ArrayList<>(1);
    final float[][] vertices = transform(rotate, scale, translate);
    float[] v = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]}; //ends
    final float r = (float) RADIUS * scale[1]; //radius
    // The on-screen rotation in degrees, read from the first row of the rotation matrix and
    // negated when the transformed end vector points toward negative y.
    float rotation = (float) StrictMath.toDegrees(StrictMath.atan2(rotate[0][1], rotate[0][0])) * (v[1] < 0 ? -1 : 1);
    float h = (float) StrictMath.hypot(v[0], v[2]);
    float cosTheta = v[2] / h;
    float sinTheta = v[0] / h;
    // The ellipse is centred on the origin, 2|r| wide and 2|v[1]| tall. Its start angle is offset
    // by the view rotation, and OPEN leaves out the closing chord.
    final Arc2D.Float arc = new Arc2D.Float(-r, -StrictMath.abs(v[1]), 2 * StrictMath.abs(r), 2 * StrictMath.abs(v[1]), ANGLES[0] + rotation, ANGLES[1], Arc2D.OPEN);
    final AffineTransform at;
    if (h == 0) {
      at = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, vertices[0][0], -vertices[0][2]);
    }
    else {
      at = new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta, vertices[0][0], -vertices[0][2]);
    }
    Shape shape = at.createTransformedShape(arc);
    // The depth key is the negated y of the first vertex only.
    out.add(new Face(ID, -vertices[0][1], shape, COLOURS[0], Face.ALLOW_DRAWING));
    return out;
  }

  @Override
  public double getLength() {
    return LENGTH;
  }
  
  @Override
  public Element makeElement(Document doc) {
    throw new IllegalStateException("Pending implementation.");
  }

}

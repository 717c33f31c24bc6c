/*
 * Models a partial cylinder whose outline spans ANGLES[1] degrees from a start angle ANGLES[0],
 * built on Cylinder. It scales the parent's area by the swept fraction. getFaces transforms the
 * two end vertices, builds two closed Bézier outlines along the negative y axis, and rotates and
 * moves them onto the projected axis. Both outlines are returned as Faces with the same depth and
 * the first colour.
 */
package com.zenvitix.gui;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CylindricalShell extends Cylinder {

  static final String ELEMENT_NAME = "cylindrical-shell";

  /**
   * Index 0 is the start angle and index 1 the sweep, both in degrees; the constructor clones the
   * caller's array so later changes to it do not reach this shell.
   */
  final double[] ANGLES;

  public CylindricalShell(int id, double[][] vertices, double[] radii, double[] angles, Color... colours) {
    super(id, vertices, radii, colours);
    ANGLES = angles.clone();
  }

  @Override
  public double getArea() {
    // Only the sweep counts here: a sweep of 90 gives a quarter of the full cylinder's area,
    // whatever the start angle.
    return super.getArea() * ANGLES[1] / 360;
  }

  @Override
  String getElementName() {
    return ELEMENT_NAME;
  }

  /**
   * Bézier handle factor 4/3·tan(θ/4) for a circular arc of θ radians; for θ = π/2 it is
   * 4/3·tan(π/8) ≈ 0.552.
   */
  private static double btan(double increment) {
    return StrictMath.tan(increment/4) * 4 / 3;
  }

  @Override
  List<Face> getFaces(float[][] rotate, float[] scale, float[] translate) {
    List<Face> out = new ArrayList<>(2);
    float[][] vertices = transform(rotate, scale, translate);
    float[] angle = {(float)(StrictMath.toRadians(ANGLES[0]) - StrictMath.asin(rotate[0][1])), (float)StrictMath.toRadians(ANGLES[1])};
    float[] dv = {vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1], vertices[1][2] - vertices[0][2]};
    angle[1] += angle[0];
System.out.format("rotate: (%5.1f, %5.1f), a: (%5.1f, %5.1f)%n", StrictMath.toDegrees(StrictMath.acos(rotate[0][0])), StrictMath.toDegrees(StrictMath.asin(rotate[0][1])), StrictMath.toDegrees(angle[0]), StrictMath.toDegrees(angle[1]));
    float planarLength = (float)StrictMath.hypot(dv[0], dv[2]);
    float cosTheta = dv[2]/planarLength;
    float sinTheta = dv[0]/planarLength;
    // Rotates the outline, which is built along negative y, into the axis direction and moves it
    // to the first vertex, with z negated to become screen y.
    AffineTransform at = planarLength == 0 ? new AffineTransform(1, 0, 0, 1, vertices[0][0], -vertices[0][2]) :
      new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta, vertices[0][0], -vertices[0][2]);
    // For each end, the first semi-axis is the radius times scale[1] and the second is the radius
    // times dv[1]/getLength(), so it shrinks with the y component of the transformed axis.
    double[][] radii = {{RADII[0]*scale[1], RADII[0]*dv[1]/getLength()}, {RADII[1]*scale[1], RADII[1]*dv[1]/getLength()}};
    Path2D.Double path = new Path2D.Double();
    if(angle[0] < StrictMath.PI/2) {
    }
    // The first outline starts at the start angle on the near ellipse, curves to its top point (0,
    // r) using btan, and then runs a KAPPA quarter arc to (-r, 0).
    double cos0 = StrictMath.cos(angle[0]), sin0 = StrictMath.sin(angle[0]), handle = btan(angle[0]);
    path.moveTo(radii[0][0] * cos0, radii[0][1] * sin0);
    path.curveTo(radii[0][0] * (cos0 - handle * sin0), radii[0][1] * (sin0 + handle * cos0), radii[0][0] * handle, radii[0][1], 0, radii[0][1]);
    path.curveTo(-radii[0][0] * KAPPA, radii[0][1], -radii[0][0], radii[0][1] * KAPPA, -radii[0][0], 0);
    // A straight side joins the far ellipse, which is offset by -planarLength; the two curves that
    // follow trace its upper half back to (r, -planarLength).
    path.lineTo(-radii[1][0], -planarLength);
    path.curveTo(-radii[1][0], radii[1][1] * KAPPA - planarLength, -radii[1][0] * KAPPA, radii[1][1] - planarLength, 0, radii[1][1] - planarLength);
    path.curveTo(radii[1][0] * KAPPA, radii[1][1] - planarLength, radii[1][0], radii[1][1] * KAPPA - planarLength, radii[1][0], -planarLength);
    path.closePath();
    path.transform(at);
    Paint paint = COLOURS[0];
    // Depth is minus the mean y of the two transformed vertices, shared by both faces.
    out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path, paint, faceFlags));
    // The second outline mirrors the first across the axis, using negated second semi-axes and
    // full quarter arcs at both ends.
    path = new Path2D.Double();
    path.moveTo(radii[0][0], 0);
    path.curveTo(radii[0][0], -radii[0][1] * KAPPA, radii[0][0] * KAPPA, -radii[0][1], 0, -radii[0][1]);
    path.curveTo(-radii[0][0] * KAPPA, -radii[0][1], -radii[0][0], -radii[0][1] * KAPPA, -radii[0][0], 0);
    path.lineTo(-radii[1][0], -planarLength);
    path.curveTo(-radii[1][0], -radii[1][1] * KAPPA - planarLength, -radii[1][0] * KAPPA, -radii[1][1] - planarLength, 0, -radii[1][1] - planarLength);
    path.curveTo(radii[1][0] * KAPPA, -radii[1][1] - planarLength, radii[1][0], -radii[1][1] * KAPPA - planarLength, radii[1][0], -planarLength);
    path.closePath();
    path.transform(at);
    out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path, paint, faceFlags));
    return out;
  }

  @Override
  public Element makeElement(Document doc) {
    throw new IllegalStateException("Pending implementation.");
  }

}

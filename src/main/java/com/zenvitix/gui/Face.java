/*
 * Holds one 2D shape to render, with its paint, owner ID and depth Z. Faces sort by ascending Z,
 * and two flag bits decide whether the shape may be outlined and whether it may be filled.
 */
package com.zenvitix.gui;

import java.awt.Paint;
import java.awt.Shape;
import java.util.Objects;

public class Face implements Comparable<Face> {

  public static final byte ALLOW_DRAWING = 1, ALLOW_FILLING = 2;

  final boolean MAY_DRAW, MAY_FILL;
  final int ID;
  final double Z;
  final Shape SHAPE;
  final Paint PAINT;

  String description = null, toolTip = null;

  Face(int id, double z, Shape shape, Paint paint) {
    this(id, z, shape, paint, ALLOW_DRAWING | ALLOW_FILLING);
  }

  Face(int id, double z, Shape shape, Paint paint, int flags) {
    ID = id;
    Z = z;
    SHAPE = shape;
    PAINT = paint;
    // flags is a bit mask: 3 allows both, 1 only drawing, 2 only filling.
    MAY_DRAW = (flags & ALLOW_DRAWING) == ALLOW_DRAWING;
    MAY_FILL = (flags & ALLOW_FILLING) == ALLOW_FILLING;
  }

  @Override
  public int compareTo(Face face) {
    return Double.compare(Z, face.Z);
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && getClass() == obj.getClass() && hashCode() == ((Face)obj).hashCode();
  }

  @Override
  public int hashCode() {
    int out = 5;
    out = 47 * out + ID;
    out = 47 * out + Double.hashCode(Z);
    out = 47 * out + Objects.hashCode(SHAPE);
    return out;
  }

}

/*
 * Serves a polyline of float points as both a Shape and its own PathIterator, so drawing it needs
 * no copy of the coordinates. Each point starts a new subpath when its START flag is set and
 * otherwise adds a line to it. getPathIterator resets the single shared cursor and stores a pure
 * translation in T, so only one iteration can run at a time; any other transform goes through a
 * copied Path2D. contains uses an even-odd crossing count.
 */
package com.zenvitix.gui;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FlatLine implements PathIterator, Shape {

  private final boolean[] START;
  private int pathIteratorIdx = 0;
  /**
   * T is the translation that currentSegment adds; it is NaN until getPathIterator sets it.
   */
  private final float[] X, Y, T;

  /**
   * Copies the first length entries of each array, so an array shorter than length makes
   * System.arraycopy throw.
   */
  public FlatLine(float[] x, float[] y, boolean[] start, int length) {
    X = new float[length];
    Y = new float[length];
    T = new float[]{Float.NaN, Float.NaN};
    START = new boolean[length];
    System.arraycopy(x, 0, X, 0, length);
    System.arraycopy(y, 0, Y, 0, length);
    System.arraycopy(start, 0, START, 0, length);
  }

  @Override
  public boolean contains(double x, double y) {
    // Counts edges of the closed loop, including last to first and ignoring START, that strictly
    // span x and lie below y; an odd count is inside. For the square (0,0),(2,0),(2,2),(0,2) and
    // the point (1,1), only the bottom edge counts, so the result is inside.
    int count = 0;
    if(X[X.length-1] < x && x < X[0] || X[0] < x && x < X[X.length-1]) {
      count += y > (Y[0]-Y[X.length-1]) / (X[0]-X[X.length-1]) * (x-X[0]) + Y[0] ? 1 : 0;
    }
    for(int i = 1; i < X.length; i++) {
      if(X[i-1] < x && x < X[i] || X[i] < x && x < X[i-1]) {
        count += y > (Y[i]-Y[i-1]) / (X[i]-X[i-1]) * (x-X[i]) + Y[i] ? 1 : 0;
      }
    }
    return count % 2 == 1;
  }

  @Override
  public boolean contains(Point2D p) {
    return contains(p.getX(), p.getY());
  }

  @Override
  public boolean contains(double x, double y, double w, double h) {
    return false;
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  @Override
  public int currentSegment(float[] coords) {
    // The stored translation is applied here, at read time, rather than to X and Y.
    coords[0] = X[pathIteratorIdx] + T[0];
    coords[1] = Y[pathIteratorIdx] + T[1];
    return START[pathIteratorIdx] ? SEG_MOVETO : SEG_LINETO;
  }

  @Override
  public int currentSegment(double[] coords) {
    coords[0] = X[pathIteratorIdx] + T[0];
    coords[1] = Y[pathIteratorIdx] + T[1];
    return START[pathIteratorIdx] ? SEG_MOVETO : SEG_LINETO;
  }

  @Override
  public Rectangle getBounds() {
    // getBounds casts with (int), which truncates the corner and size toward zero.
    float[][] lims = {{X[0], X[0]}, {Y[0], Y[0]}};
    for(int i = 1; i < X.length; i++) {
      lims[0][0] = Math.min(lims[0][0], X[i]);
      lims[0][1] = Math.max(lims[0][1], X[i]);
      lims[1][0] = Math.min(lims[1][0], Y[i]);
      lims[1][1] = Math.max(lims[1][1], Y[i]);
    }
    return new Rectangle((int)lims[0][0], (int)lims[1][0], (int)(lims[0][1]-lims[0][0]), (int)(lims[1][1]-lims[1][0]));
  }

  @Override
  public Rectangle2D getBounds2D() {
    float[][] lims = {{X[0], X[0]}, {Y[0], Y[0]}};
    for(int i = 1; i < X.length; i++) {
      lims[0][0] = Math.min(lims[0][0], X[i]);
      lims[0][1] = Math.max(lims[0][1], X[i]);
      lims[1][0] = Math.min(lims[1][0], Y[i]);
      lims[1][1] = Math.max(lims[1][1], Y[i]);
    }
    return new Rectangle2D.Float(lims[0][0], lims[1][0], lims[0][1]-lims[0][0], lims[1][1]-lims[1][0]);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    // Any bit besides translation, such as scale, rotation or shear, sends the call to the copy
    // path.
    if(at != null && (at.getType() & ~AffineTransform.TYPE_TRANSLATION) != 0) {
      // Scale, shear and rotation are applied through a copied path with its own cursor.
      return new Path2D.Float(this, null).getPathIterator(at);
    }
    // Resetting here makes each call restart iteration over the same shared cursor.
    pathIteratorIdx = 0;
    // Here the transform is a pure translation, applied as an offset to the coordinates.
    T[0] = at == null ? 0 : (float)at.getTranslateX();
    T[1] = at == null ? 0 : (float)at.getTranslateY();
    return this;
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    return getPathIterator(at);
  }

  @Override
  public int getWindingRule() {
    return PathIterator.WIND_EVEN_ODD;
  }

  @Override
  public boolean intersects(double x, double y, double w, double h) {
    return false;
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return false;
  }

  @Override
  public boolean isDone() {
    // Iteration ends once the cursor passes the last point.
    return pathIteratorIdx >= X.length;
  }

  @Override
  public void next() {
    pathIteratorIdx++;
  }

}

/*
 * Wraps copies of X/Y point series and per-point start flags as a Java2D Shape that is also its
 * own PathIterator. getPathIterator resets the shared cursor and loads the affine matrix into T.
 * currentSegment then maps the point at the cursor through T, emitting a move where its start flag
 * is set and a line otherwise, until isDone reports the cursor reached N. contains applies an
 * even-odd crossing test to the untransformed points, treating them as one closed polygon, and the
 * bounds are taken from the untransformed points.
 */
package com.zenvitix.gui;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Iterable flat line by 'double' coordinates.
 */
public class FlatLine8 implements PathIterator, Shape {
  /**
   * Per-point flag that makes currentSegment emit SEG_MOVETO instead of SEG_LINETO; contains
   * ignores it.
   */
  private final boolean[] START;
  /**
   * Cursor shared by every iterator handed out, because getPathIterator returns this instance;
   * only one iteration can run at a time.
   */
  private       int       pathIteratorIdx = 0;
  /**
   * Number of points used; only the first N entries of X, Y and START are read, so longer arrays
   * are fine.
   */
  private final int N;
  /**
   * T holds the matrix in AffineTransform.getMatrix order {m00, m10, m01, m11, m02, m12}.
   */
  private final double[] T, X, Y;

  /**
   * Constructor.
   * @param x X-series
   * @param y Y-series
   * @param start true where a new subpath starts at this point, false where the line continues to it.
   * @param length number of points to iterate.
   */
  public FlatLine8(double[] x, double[] y, boolean[] start, int length) {
    X = x.clone();
    Y = y.clone();
    // Transform matrix stays NaN, so iterated coordinates are NaN until getPathIterator sets it.
    T = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    START = start.clone();
    N = length;
  }

  @Override
  public boolean contains(double x, double y) {
    // Counts polygon edges whose x-span strictly straddles x and whose line lies below y at x; an
    // odd count means inside.
    int count = 0;
    // Closing edge from the last point back to the first, so the polygon is treated as closed
    // whatever the start flags say.
    if (X[N - 1] < x && x < X[0] || X[0] < x && x < X[N - 1]) {
      count += y > (Y[0] - Y[N - 1]) / (X[0] - X[N - 1]) * (x - X[0]) + Y[0] ? 1 : 0;
    }
    for (int i = 1; i < N; i++) {
      // Strict comparisons skip vertical edges and an x exactly on a vertex, so such points never
      // add a crossing.
      if (X[i-1] < x && x <  X[i] || X[i] < x && x < X[i-1]) {
        count += y > (Y[i] - Y[i-1]) / (X[i] - X[i-1]) * (x - X[i]) + Y[i] ? 1 : 0;
      }
    }
    return count % 2 == 1;
  }

  @Override
  public boolean contains(Point2D p) { return contains(p.getX(), p.getY()); }

  @Override
  public boolean contains(double x, double y, double w, double h) { return false; }

  @Override
  public boolean contains(Rectangle2D r) { return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight()); }

  @Override
  public int currentSegment(float[] coords) {
    // x' = m00*x + m01*y + m02; for a pure translation by (5, 0), the point (1, 2) becomes (6, 2).
    coords[0] = (float) (T[0] * X[pathIteratorIdx] + T[2] * Y[pathIteratorIdx] + T[4]);
    coords[1] = (float) (T[1] * X[pathIteratorIdx] + T[3] * Y[pathIteratorIdx] + T[5]);
    return START[pathIteratorIdx] ? SEG_MOVETO : SEG_LINETO;
  }

  @Override
  public int currentSegment(double[] coords) {
    coords[0] = T[0] * X[pathIteratorIdx] + T[2] * Y[pathIteratorIdx] + T[4];
    coords[1] = T[1] * X[pathIteratorIdx] + T[3] * Y[pathIteratorIdx] + T[5];
    return START[pathIteratorIdx] ? SEG_MOVETO : SEG_LINETO;
  }

  @Override
  public Rectangle getBounds() {
    // Needs N >= 1, since the limits are seeded from point 0 before scanning the rest.
    double[][] lims = { {X[0], X[0]}, {Y[0], Y[0]} };
    for (int i = 1; i < N; i++) {
      lims[0][0] = Math.min(lims[0][0], X[i]);
      lims[0][1] = Math.max(lims[0][1], X[i]);
      lims[1][0] = Math.min(lims[1][0], Y[i]);
      lims[1][1] = Math.max(lims[1][1], Y[i]);
    }
    // Int casts truncate; min x 1.7 and max x 4.2 give x = 1 and width = (int) 2.5 = 2.
    return new Rectangle(
        (int)lims[0][0],
        (int)lims[1][0],
        (int)(lims[0][1] - lims[0][0]),
        (int)(lims[1][1] - lims[1][0])
    );
  }

  @Override
  public Rectangle2D getBounds2D() {
    double[][] lims = { {X[0], X[0]}, {Y[0], Y[0]} };
    for (int i = 1; i < N; i++) {
      lims[0][0] = Math.min(lims[0][0], X[i]);
      lims[0][1] = Math.max(lims[0][1], X[i]);
      lims[1][0] = Math.min(lims[1][0], Y[i]);
      lims[1][1] = Math.max(lims[1][1], Y[i]);
    }
    return new Rectangle2D.Double(lims[0][0], lims[1][0], (lims[0][1] - lims[0][0]), (lims[1][1] - lims[1][0]));
  }

  @Override
  public int getWindingRule() { return WIND_EVEN_ODD; }

  @Override
  public boolean intersects(double x, double y, double w, double h) { return false; }

  @Override
  public boolean intersects(Rectangle2D r) { return false; }

  @Override
  public boolean isDone() { return pathIteratorIdx >= N; }

  @Override
  public void next() { pathIteratorIdx++; }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    // The shape is its own iterator, so each call restarts any iteration in progress. The full
    // transform is applied to the points.
    pathIteratorIdx = 0;
    (at == null ? new AffineTransform() : at).getMatrix(T);
    // Uses the identity matrix for a null transform, so the points come out unchanged.
    return this;
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    // Flatness is ignored; the path only ever contains straight segments.
    return getPathIterator(at);
  }
}

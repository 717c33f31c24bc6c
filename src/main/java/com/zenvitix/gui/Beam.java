package com.zenvitix.gui;

import java.awt.Color;

/**A {@link Beam} object.
 */
public class Beam extends Patch {

  /**
   * These are quads over the vertex indices from getVertices. The first is the face at origin z,
   * then the opposite face, then the four sides.
   */
  private static final int[][] FACES = {
    {0, 1, 2, 3},
    {4, 5, 6, 7},
    {0, 1, 5, 4},
    {1, 2, 6, 5},
    {2, 3, 7, 6},
    {3, 0, 4, 7},};
  static final String ELEMENT_NAME = "beam";
  final double LENGTH;

  /**Constructs a {@link Beam} object.
   * @param id The ID of this object
   * @param origin the coordinates of one corner
   * @param size the size (x,y,z)
   * @param colours the colour of each face in order of {@link #FACES}
   */
  public Beam(int id, double[] origin, double[] size, Color... colours) {
    super(id, getVertices(origin, size), FACES, colours);
    double length = 0.0d;
    for (double s : size) {
      // The length is the largest absolute edge, so size (2, -5, 3) gives 5.
      length = StrictMath.max(length, StrictMath.abs(s));
    }
    LENGTH = length;
  }

  @Override
  String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  public double getLength() {
    return LENGTH;
  }

  static double[][] getVertices(double[] origin, double[] size) {
    // Vertices 0 to 3 go round the rectangle at origin z. Vertex i + 4 is vertex i shifted by
    // size[2] in z.
    final double[][] vertices = {
      {origin[0], origin[1], origin[2]},
      {origin[0] + size[0], origin[1], origin[2]},
      {origin[0] + size[0], origin[1] + size[1], origin[2]},
      {origin[0], origin[1] + size[1], origin[2]},
      {origin[0], origin[1], origin[2] + size[2]},
      {origin[0] + size[0], origin[1], origin[2] + size[2]},
      {origin[0] + size[0], origin[1] + size[1], origin[2] + size[2]},
      {origin[0], origin[1] + size[1], origin[2] + size[2]},};
    return vertices;
  }

}

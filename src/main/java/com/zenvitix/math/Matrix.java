package com.zenvitix.math;

import java.util.Arrays;

/**
 * The Matrix class allows basic math operations with matrices.
 */
public class Matrix {

  /**
   * Whether this matrix is square.
   */
  public final boolean IS_SQUARE;
  /**
   * Object storing the matrix values real part.
   */
  protected final double[][] REAL;

  //////////////////
  // Constructors //
  //////////////////

  /**
   * Real matrix declaration.
   *
   * @param array array of real values
   */
  public Matrix(double[][] array) {
    int rows = array.length;
    // array[0] is read before the loop, so an empty outer array throws
    // ArrayIndexOutOfBoundsException. Every row must match the first row's length.
    int cols = array[0].length;
    REAL = new double[rows][cols];
    for (int row = 0; row < rows; row++) {
      if (array[row].length != cols) {
        throw new IllegalArgumentException("Matrix should be completely filled.");
      } else {
        // Rows are cloned, so the caller's arrays are not shared with this matrix.
        REAL[row] = array[row].clone();
      }
    }
    // Shape is fixed at construction. In-place methods change values only, so IS_SQUARE stays
    // valid.
    this.IS_SQUARE = rows == cols;
  }

  /**
   * Construct matrix from array of column vectors.
   *
   * @param cols array of column vectors
   */
  public Matrix(Vector[] cols) {
    // Only cols[0..2] are used. Each vector becomes a row, and the transpose turns the rows into
    // columns. Fewer than three vectors throws, and extra vectors are ignored.
    this(Num.transpose(new double[][]{cols[0].toArray(), cols[1].toArray(), cols[2].toArray()}));
  }

  //////////////////
  // Class methods //
  //////////////////
  /**
   * Returns the absolute values of the matrix elements.
   *
   * @return absolute values of the matrix elements
   */
  public Matrix abs() {
    double[][] data = new double[REAL.length][REAL[0].length];
    for (int row = 0; row < REAL.length; row++) {
      for (int col = 0; col < REAL[row].length; col++) {
        data[row][col] = Math.abs(REAL[row][col]);
      }
    }

    return new Matrix(data);
  }

  /**
   * Replaces the matrix elements with its absolute values.
   */
  public void absThis() {

    // In-place methods write into REAL's rows. Arrays taken earlier through toArray() share these
    // rows and see the change.
    for (double[] REAL1 : REAL) {
      for (int col = 0; col < REAL1.length; col++) {
        REAL1[col] = Math.abs(REAL1[col]);
      }
    }
  }

  /**
   * Adds a scalar value to the matrix elements.
   *
   * @param alpha scalar value
   * @return new value result of adding {@code alpha} to this matrix
   */
  public Matrix add(double alpha) {

    double[][] data = new double[REAL.length][REAL[0].length];

    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        data[r][c] = REAL[r][c] + alpha;
      }
    }
    return new Matrix(data);
  }

  /**
   * Adds 2D matrices element-wise. Both matrices must have same number of {@code REAL.length} and
   * {@code REAL[0].length}.
   *
   * @param A the first matrix
   * @return this + matrix
   */
  public Matrix add(Matrix A) {

    checkDim(A);
    double[][] data = new double[REAL.length][REAL[0].length];
    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        data[r][c] = REAL[r][c] + A.REAL[r][c];
      }
    }
    return new Matrix(data);
  }

  /**
   * Adds a scalar value to the matrix elements in place.
   *
   * @param alpha scalar value
   */
  public void addThis(double alpha) {

    for (double[] REAL1 : REAL) {
      for (int col = 0; col < REAL1.length; col++) {
        REAL1[col] += alpha;
      }
    }
  }

  /**
   * Adds another matrix element-wise to this matrix in place.
   *
   * @param A matrix of equal dimensions
   */
  public void addThis(Matrix A) {

    checkDim(A);
    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        REAL[r][c] += A.REAL[r][c];
      }
    }
  }

  /**
   * Check matrix dimensions to ensure these are equal. Helper method to {@link Matrix#add Matrix.add}
   * and {@link Matrix#mul Matrix.mul} methods.
   *
   * @param A Another matrix
   */
  private void checkDim(Matrix A) {

    // Checking the first row suffices, because the constructor guarantees all rows have equal
    // length.
    if (REAL.length != A.REAL.length || REAL[0].length != A.REAL[0].length) {
      throw new IllegalArgumentException("Matrix operation requires equal dimensions");
    }
  }

  /**
   * Return the i-th column of a matrix.
   *
   * @param col index of the column to be returned
   * @return a Vector object equal to the column you took out
   */
  public Vector col(int col) {
    // The whole transpose is built to take one row, so each call costs rows × cols.
    return transpose().row(col);
  }

  // TODO: tridiagonal checks
  /**
   * Solve the tridiagonal system {@code this * z = g} using Crout factorization.
   *
   * @param g right-hand side vector
   * @return the solution vector {@code z}
   */
  public Vector crout(Vector g) {
    // N is the last index, and REAL[0][1] is read below, so at least two rows are required. A zero
    // pivot b[i] gives infinities or NaN rather than an exception.
    int N = REAL.length - 1;
    double[] a = new double[REAL.length];
    double[] b = new double[REAL.length];
    double[] c = new double[REAL.length];
    double[] z = new double[REAL.length];

    // Forward pass. L has diagonal b and subdiagonal a, U has a unit diagonal and superdiagonal c,
    // and z first holds the solution of L y = g.
    b[0] = REAL[0][0];
    c[0] = REAL[0][1] / b[0];
    z[0] = g.DATA[0] / b[0];

    int i;
    for (i = 1; i < N; i++) {
      a[i] = REAL[i][i - 1];
      b[i] = REAL[i][i] - a[i] * c[i - 1];
      c[i] = REAL[i][i + 1] / b[i];

      z[i] = (g.DATA[i] - a[i] * z[i - 1]) / b[i];
    }
    // The last row is handled outside the loop because it has no superdiagonal entry REAL[N][N+1].
    a[N] = REAL[N][N - 1];
    b[N] = REAL[N][N] - a[N] * c[N - 1];
    z[N] = (g.DATA[N] - a[N] * z[N - 1]) / b[N];

    // Back substitution x_i = y_i - c_i x_{i+1}. For [[2,1],[1,2]] and g = (3,3): c0 = 0.5, y =
    // (1.5, 1), and the result is (1, 1).
    for (i = N - 1; i >= 0; i--) {
      z[i] = z[i] - c[i] * z[i + 1];
    }

    return new Vector(z);
  }

  /**
   * Compute the determinant of a square matrix.
   *
   * @return the determinant
   */
  public double det() {

    // Only the square flag is checked here. Order-specific handling is left to Num.determinant.
    if (IS_SQUARE) {
      return Num.determinant(REAL);
    } else {
      throw new IllegalStateException("Determinant not defined for non-square matrices.");
    }
  }

  /**
   * Return the matrix divided by a scalar.
   *
   * @param alpha the value used to scale the matrix
   * @return {@code this / alpha}
   */
  public Matrix div(double alpha) {
    // Dividing by zero scales by infinity, giving infinities or NaN rather than an exception.
    return this.mul(1 / alpha);
  }

  /**
   * Return the dot product of a matrix with a Vector.
   *
   * @param A a vector object
   * @return this * A
   */
  public Vector dot(Vector A) {

    Vector right = A;

    // The length check is against the column count. Only rows 0 to 2 are used below, so the result
    // always has three elements.
    if (A.DATA.length != REAL[0].length) {
      throw new IllegalArgumentException("Dot product requires vector length to match number of matrix columns.");
    } else {
      return new Vector(new double[]{new Vector(REAL[0]).dot(right), new Vector(REAL[1]).dot(right), new Vector(REAL[2]).dot(right)});
    }
  }

  /**
   * Return the matrix product of this 3 x 3 matrix with another 3 x 3 matrix.
   *
   * @param B the right-hand side matrix
   * @return this * B
   */
  public Matrix dot(Matrix B) {

    // dot(B.col(j)) is column j of the product. Stacking these as rows and then transposing puts
    // each one back as a column.
    return new Matrix(new double[][]{dot(B.col(0)).DATA, dot(B.col(1)).DATA, dot(B.col(2)).DATA}).transpose();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Matrix other = (Matrix) obj;
    // Equality is decided by comparing all element values.
    return Arrays.deepEquals(REAL, other.REAL);
  }

  /**
   * Return the 3 x 3 identity matrix.
   *
   * @return third order identity matrix
   */
  public static Matrix eye() {
    return eye(3);
  }

  /**
   * Return the n x n identity matrix.
   *
   * @param n size of the matrix
   * @return nth order identity matrix
   */
  public static Matrix eye(int n) {
    // The array starts zero-filled, so only the diagonal is set. With n = 0 the constructor
    // throws.
    double[][] eye = new double[n][n];
    for (int i = 0; i < n; i++) {
      eye[i][i] = 1.0d;
    }
    return new Matrix(eye);
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 97 * hash + Arrays.deepHashCode(REAL);
    return hash;
  }

  /**
   * Inverts the matrix; supported for square matrices up to order 3.
   *
   * @return this<sup>-1</sup>
   */
  public Matrix inv() {

    if (IS_SQUARE) {
      switch (REAL.length) {
        case 1:
          // 2×2 inverse: swap the diagonal, negate the off-diagonal, divide by the determinant.
          // [[4,7],[2,6]] has determinant 10 and gives [[0.6,-0.7],[-0.2,0.4]].
          return new Matrix(new double[][]{{1 / REAL[0][0]}});
        case 2:
          return new Matrix(new double[][]{{REAL[1][1], -REAL[0][1]},
          {-REAL[1][0], REAL[0][0]}}).div(REAL[0][0] * REAL[1][1]
               - REAL[0][1] * REAL[1][0]);
          case 3:
          Vector[] cols = new Vector[]{col(0), col(1), col(2)};
          return new Matrix(new Vector[]{cols[1].cross(cols[2]),
            cols[2].cross(cols[0]), cols[0].cross(cols[1])}).div(Num.determinant(REAL, REAL.length)).transpose();

        default:
          // Orders above 3 throw AssertionError, unlike the IllegalStateException used for
          // non-square input.
          throw new AssertionError("Matrix.inv() pending complete implementation");
      }
    } else {
      throw new IllegalStateException("Inverse not defined for non-square matrices.");
    }
  }

  /**
   * Multiply a matrix by a scalar.
   *
   * @param alpha scalar value
   * @return alpha * this
   */
  public Matrix mul(double alpha) {
    double[][] data = new double[REAL.length][REAL[0].length];
    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        data[r][c] = REAL[r][c] * alpha;
      }
    }
    return new Matrix(data);
  }

  /**
   * Element-wise matrix multiplication.
   *
   * @param A the right-hand side matrix
   * @return element-wise product of @this and A
   */
  public Matrix mul(Matrix A) {

    checkDim(A);
    double[][] data = new double[REAL.length][REAL[0].length];
    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        data[r][c] = REAL[r][c] * A.REAL[r][c];
      }
    }
    return new Matrix(data);
  }

  /**
   * Multiplies the matrix elements by a scalar in place.
   *
   * @param alpha scalar value
   */
  public void mulThis(double alpha) {

    for (double[] REAL1 : REAL) {
      for (int col = 0; col < REAL1.length; col++) {
        REAL1[col] *= alpha;
      }
    }
  }

  /**
   * Multiplies this matrix element-wise by another matrix in place.
   *
   * @param A matrix of equal dimensions
   */
  public void mulThis(Matrix A) {

    checkDim(A);
    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        REAL[r][c] *= A.REAL[r][c];
      }
    }
  }

  /**
   * Return the Frobenius norm.
   *
   * @return the norm of this matrix
   * @see #norm(double)
   */
  public double norm() {
    // Squares are summed without scaling, so entries above about 1e154 overflow to infinity.
    // [[3],[4]] gives 5.
    double norm = 0.0d;
    for (double[] row : REAL) {
      for (double col : row) {
        norm += col * col;
      }
    }
    return StrictMath.sqrt(norm);
  }

  /**
   * Returns one of the norms of the matrix.
   *
   * Norm type can be specified by setting type to 1, or 2, or infinity.
   * Type 2 is not implemented.
   *
   * @param type type of norm to be used
   * @return this matrix' norm-type
   * @see #norm()
   */
  public double norm(double type) {

    double norm = 0.0d;

    // type is compared with ==, so 1.0 is accepted and 1.5 throws. The 1-norm is the largest
    // absolute column sum: [[1,-2],[3,4]] gives max(4, 6) = 6.
    if (type == 1) {
      for (int col = 0; col < REAL[0].length; col++) {
        double sum = 0;
        for (double[] row : REAL) {
          sum += Math.abs(row[col]);
        }
        norm = StrictMath.max(norm, sum);
      }
      return norm;
    } else if (type == 2) {
      throw new IllegalArgumentException("Matrix.norm(2) pending implementation.");
    } else if (Double.isInfinite(type)) {
      for (double[] row : REAL) {
        double sum = 0;
        for (int i = 0; i < row.length; i++) {
          sum += Math.abs(row[i]);
        }
        norm = StrictMath.max(norm, sum);
      }
      return norm;
    } else {
      throw new IllegalArgumentException("Norm type should be either 1, 2, or infinity.");
    }
  }

  /**
   * Return the 3 x 3 matrix of ones.
   *
   * @return third order matrix of ones
   */
  public static Matrix ones() {
    return ones(3);
  }

  /**
   * Return the n x n matrix of ones.
   *
   * @param n size of the matrix
   * @return nth order matrix of ones
   */
  public static Matrix ones(int n) {
    double[][] ones = new double[n][n];
    for (double[] r : ones) {
      Arrays.fill(r, 1d);
    }
    return new Matrix(ones);
  }

  /**
   * Return the rank for the matrix not yet implemented.
   *
   * @return the rank of the matrix
   */
  public double rank() {
    throw new IllegalStateException("Matrix.rank() pending implementation");
  }

  /**
   * Singular value decomposition, not yet implemented.
   *
   * @return the decomposition matrices
   */
  public Matrix[] svd() {
    throw new IllegalStateException("Matrix.svd() pending implementation");
  }

  /**
   * Return the matrix rotated 90 degrees counterclockwise.
   *
   * @return rotated matrix
   */
  public Matrix rot90() {
    double[][] data = new double[REAL[0].length][REAL.length];

    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        // The mapping matches ComplexMatrix.rot90: (r, c) moves to (cols - 1 - c, r).
        data[(REAL[r].length) - c - 1][r] = REAL[r][c];
      }
    }
    return new Matrix(data);
  }

  /**
   * Return a 3-D rotation matrix for the given azimuth and elevation.
   *
   * @param azimuth rotation angle about the z axis
   * @param elevation rotation angle about the x axis
   * @return the rotation matrix
   */
  public static Matrix rotate(double azimuth, double elevation) {
    // The result is Rz(azimuth) · Rx(elevation). Applied to a column vector, the elevation
    // rotation acts first.
    return new Matrix(new double[][]{
      {StrictMath.cos(azimuth), StrictMath.sin(azimuth), 0},
      {-StrictMath.sin(azimuth), StrictMath.cos(azimuth), 0},
      {0, 0, 1}
    }).dot(new Matrix(new double[][]{
      {1, 0, 0},
      {0, StrictMath.cos(elevation), -StrictMath.sin(elevation)},
      {0, StrictMath.sin(elevation), StrictMath.cos(elevation)}
    }));
  }

  /**
   * Return the i-th row of a matrix.
   *
   * @param row index of the row to be returned
   * @return row ({@code REAL[i][:]})
   */
  public Vector row(int row) {
    return new Vector(REAL[row]);
  }

  /**
   * Return the matrix - alpha.
   *
   * @param alpha the value used to translate the matrix
   * @return {@code this - alpha}
   */
  public Matrix sub(double alpha) {
    return this.add(-alpha);
  }

  /**
   * Return a shallow copy of the row array.
   *
   * @return the matrix rows
   */
  public double[][] toArray() {
    // Only the outer array is copied. Writing into a returned row changes this matrix.
    return REAL.clone();
  }

  /**
   * Prints the 2D matrix in a row major form that is more palatable.
   *
   * @return the string with rows separated by new line symbols and separated by spaces
   */
  @Override
  public String toString() {
    String matrixString = "";
    for (int row = 0; row < REAL.length; row++) {
      if (row > 0) {
        matrixString = matrixString + String.format("%n");
      }
      for (int col = 0; col < REAL[row].length; col++) {
        // The format is a space plus a width-6, 3-decimal field: 1.5 becomes "  1.500". The
        // decimal mark follows the default locale, and rows are split by the platform line
        // separator.
        matrixString = matrixString + String.format(" %6.3f", REAL[row][col]);
      }
    }
    return matrixString;
  }

  /**
   * Return the sum of the matrix diagonal.
   *
   * @return trace of this matrix
   */
  public double trace() {
    return Num.trace(REAL);
  }

  /**
   * Return the transpose matrix.
   *
   * @return transposes the current matrix onto the new variable
   */
  public Matrix transpose() {
    return new Matrix(Num.transpose(REAL));
  }

  /**
   * Return the 3 x 3 zeros matrix.
   *
   * @return third order zeros matrix
   */
  public static Matrix zeros() {
    return zeros(3);
  }

  /**
   * Return the zeros order n matrix.
   *
   * @param n size of the matrix
   * @return the nth order zeros matrix
   */
  public static Matrix zeros(int n) {
    // The array starts zero-filled, so no loop is needed.
    return new Matrix(new double[n][n]);
  }

}

package com.zenvitix.math;

import java.util.Arrays;

/**
 * The ComplexMatrix class allows basic math operations with matrices using complex numbers.
 */
public class ComplexMatrix extends Matrix {

  /**
   * Object storing the matrix values imaginary part
   */
  protected final double[][] IMAG;

  //////////////////
  // Constructors //
  //////////////////
  /**
   * Complex matrix declaration.
   *
   * @param real real part of the matrix
   * @param imag imaginary part of the matrix
   */
  public ComplexMatrix(double[][] real, double[][] imag) {
    // super rejects ragged real rows. It throws ArrayIndexOutOfBoundsException when the outer
    // array is empty.
    super(real);
    int rows = imag.length;
    int cols = imag[0].length;
    IMAG = new double[real.length][real[0].length];

    for (int row = 0; row < rows; row++) {
      if (imag[row].length != cols) {
        throw new IllegalArgumentException("Imaginary and real parts dimensions should match.");
      } else {
        // Each imaginary row is replaced by a clone, so this matrix shares no rows with the
        // caller.
        IMAG[row] = imag[row].clone();
      }
    }
  }

  /**
   * Return the matrix rotated 90 degrees counterclockwise.
   *
   * @return rotated matrix
   */
  @Override
  public ComplexMatrix rot90() {
    double[][] re = new double[REAL[0].length][REAL.length];
    double[][] im = new double[REAL[0].length][REAL.length];

    for (int r = 0; r < REAL.length; r++) {
      for (int c = 0; c < REAL[r].length; c++) {
        // Element (r, c) moves to (cols - 1 - c, r). [[1,2,3],[4,5,6]] becomes
        // [[3,6],[2,5],[1,4]].
        re[(REAL[r].length) - c - 1][r] = REAL[r][c];
        im[(REAL[r].length) - c - 1][r] = IMAG[r][c];
      }
    }
    return new ComplexMatrix(re, im);
  }

  /**
   * Return the matrix's transpose.
   *
   * @return transpose of this matrix
   */
  @Override
  public ComplexMatrix transpose() {
    return new ComplexMatrix(Num.transpose(REAL), Num.transpose(IMAG));
  }

  /**
   * Return the matrix's adjoint.
   *
   * @return adjoint of this matrix
   */
  public ComplexMatrix adjoint() {
    // transpose builds a new matrix whose rows are cloned by the constructor. Negating its IMAG in
    // place therefore leaves this matrix unchanged.
    ComplexMatrix adjoint = this.transpose();
    for (double[] row : adjoint.IMAG) {
      for (int col = 0; col < row.length; col++) {
        row[col] *= -1;
      }
    }

    return adjoint;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ComplexMatrix other = (ComplexMatrix) obj;
    // Equality compares the real and imaginary values element by element.
    return Arrays.deepEquals(REAL, other.REAL) && Arrays.deepEquals(IMAG, other.IMAG);
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 97 * hash + Arrays.deepHashCode(REAL);
    hash = 97 * hash + Arrays.deepHashCode(IMAG);
    return hash;
  }
}

package com.zenvitix.math;

/**
 * The Complex class allows basic math operations with complex numbers.
 */
public class Complex {

  /**
   * Real part.
   */
  public final double RE;
  /**
   * Imaginary part.
   */
  public final double IM;

  /**
   * Declaration for a complex number.
   *
   * @param real Real part
   * @param imag Imaginary part
   */
  public Complex(double real, double imag) {
    RE = real;
    IM = imag;
  }

  /**
   * Declaration for array of complex numbers with their imaginary parts set to 0.
   *
   * @param array array of reals
   * @return array of complex with their imaginary parts set to 0
   */
  public static Complex[] array(double[] array) {
    // A new double array is zero-filled, so every imaginary part is 0.0. An empty input gives an
    // empty result.
    return array(array, new double[array.length]);
  }

  /**
   * Declaration for array of complex numbers with real and imaginary parts defined in 2 arrays.
   *
   * @param real array of reals
   * @param imag array of imaginaries
   * @return array of complex numbers
   */
  public static Complex[] array(double[] real, double[] imag) {
    // Lengths are checked before anything is allocated, so a mismatch never yields a partly filled
    // array.
    if (real.length != imag.length) {
      throw new IllegalArgumentException("Arguments should have same number of elements.");
    }
    Complex[] complex = new Complex[real.length];
    for (int i = 0; i < real.length; i++) {
      complex[i] = new Complex(real[i], imag[i]);
    }
    return complex;
  }
  ///////////////////
  // Class methods //
  ///////////////////

  @Override
  public String toString() {

    // IM == 0 is also true for -0.0, so (3, -0.0) prints as "3.0". Zero itself prints as "0.0"
    // through this branch.
    if (IM == 0) {
      return "" + RE;
    }
    if (RE == 0) {
      return IM + "i";
    }
    // A negative imaginary part is negated so its sign shows once: (1, -2) prints "1.0 - 2.0i". A
    // NaN imaginary part falls through to the "+" form.
    if (IM < 0) {
      return RE + " - " + (-IM) + "i";
    }
    return RE + " + " + IM + "i";
  }

  /**
   * Return the absolute value of a complex number.
   *
   * @return sqrt(a^2 + b^2)
   */
  public double abs() {
    // hypot avoids overflow and underflow from squaring. (3e200, 4e200) gives 5e200, where the
    // naive sum of squares would overflow to infinity.
    return StrictMath.hypot(RE, IM);
  }

  /**
   * Returns the absolute values of complex array elements.
   *
   * @param complex complex array
   * @return absolute values of complex array elements
   */
  public static double[] abs(Complex[] complex) {

    double[] abs = new double[complex.length];
    for (int i = 0; i < complex.length; i++) {
      abs[i] = complex[i].abs();
    }
    return abs;
  }

  /**
   * Return the phase of a complex number.
   *
   * @return phase theta in radians, in the range -pi..pi
   */
  public double phase() {
    // atan2 takes (y, x), imaginary part first. (-1, 0) gives pi, and (0, 1) gives pi/2.
    return StrictMath.atan2(IM, RE);
  }

  /**
   * Return a new Complex object whose value is @this + b.
   *
   * @param b the other complex number
   * @return @this + b
   */
  public Complex plus(Complex b) {
    return new Complex(RE + b.RE, IM + b.IM);
  }

  /**
   * Return a new Complex object whose value is @this - b.
   *
   * @param b the other complex number
   * @return @this - b
   */
  public Complex minus(Complex b) {
    return new Complex(RE - b.RE, IM - b.IM);
  }

  /**
   * Return a new Complex object whose value is @this * b.
   *
   * @param b the other complex number
   * @return @this * b
   */
  public Complex times(Complex b) {
    // (a+bi)(c+di) = (ac - bd) + (ad + bc)i. For example, (1+2i)(3+4i) = -5 + 10i.
    return new Complex(RE * b.RE - IM * b.IM, RE * b.IM + IM * b.RE);
  }

  /**
   * Return a new Complex object whose value is (a + ib) * alpha.
   *
   * @param alpha real scale factor
   * @return alpha * @this
   */
  public Complex times(double alpha) {
    return new Complex(alpha * RE, alpha * IM);
  }

  /**
   * Return a new Complex object whose value is the conjugate of @this.
   *
   * @return conjugate of @this
   */
  public Complex conjugate() {
    return new Complex(RE, -IM);
  }

  /**
   * Return a new Complex object whose value is the reciprocal of @this.
   *
   * @return 1 / (@this)
   */
  public Complex reciprocal() {
    // 1/(a+bi) = (a - bi)/(a² + b²). For 3+4i the scale is 25, giving 0.12 - 0.16i. For 0+0i the
    // scale is 0 and both parts become NaN.
    double scale = RE * RE + IM * IM;
    return new Complex(RE / scale, -IM / scale);
  }

  /**
   * Return the real part of @this.
   *
   * @return re(@this)
   */
  public double re() {
    return RE;
  }

  /**
   * Return the real parts of a series of complex numbers.
   *
   * @param complex array of complex numbers
   * @return array of real parts
   */
  public static double[] re(Complex[] complex) {

    double[] re = new double[complex.length];
    for (int i = 0; i < complex.length; i++) {
      re[i] = complex[i].RE;
    }
    return re;
  }

  /**
   * Return the imaginary part of @this.
   *
   * @return im(@this)
   */
  public double im() {
    return IM;
  }

  /**
   * Return a new object whose value is (this / b).
   *
   * @param b the divisor
   * @return @this / b
   */
  public Complex divide(Complex b) {
    // Division goes through reciprocal, so dividing by zero gives NaN parts rather than an
    // exception.
    return this.times(b.reciprocal());
  }

  /**
   * Return a new Complex object whose value is the complex exponential of @this.
   *
   * @return exp(@this)
   */
  public Complex exponent() {
    // e^(a+bi) = e^a (cos b + i sin b). For (0, pi) this is about -1 with a tiny imaginary part,
    // not exactly -1.
    return new Complex(StrictMath.exp(RE) * StrictMath.cos(IM),
                       StrictMath.exp(RE) * StrictMath.sin(IM));
  }

  /**
   * Return a new Complex object whose value is the complex sine of @this.
   *
   * @return sin(@this)
   */
  public Complex sine() {
    // sin(a+bi) = sin a cosh b + i cos a sinh b.
    return new Complex(StrictMath.sin(RE) * StrictMath.cosh(IM),
                       StrictMath.cos(RE) * StrictMath.sinh(IM));
  }

  /**
   * Return a new Complex object whose value is the complex cosine of @this.
   *
   * @return cos(@this)
   */
  public Complex cosine() {
    // cos(a+bi) = cos a cosh b - i sin a sinh b. The minus sign belongs to the imaginary part.
    return new Complex(StrictMath.cos(RE) * StrictMath.cosh(IM),
                       -StrictMath.sin(RE) * StrictMath.sinh(IM));
  }

  /**
   * Return a new Complex object whose value is the complex tangent of @this.
   *
   * @return tan(@this)
   */
  public Complex tangent() {
    return sine().divide(cosine());
  }

  /**
   * The Array class allows basic math operations as element-wise operations on arrays of complex
   * numbers.
   */
  public static class Array {

    /**
     * Real part.
     */
    public final double[] RE;
    /**
     * Imaginary part.
     */
    public final double[] IM;

    /**
     * Declaration of a complex array by its real and imaginary parts.
     *
     * Creates a complex array from real and imaginary arrays, which need to have same dimensions.
     *
     * @param real array of real values
     * @param imag array of imaginary values
     */
    public Array(double[] real, double[] imag) {

      if (real.length != imag.length) {
        throw new IllegalArgumentException("Arguments should have same number of elements.");
      }
      // Both arrays are cloned, so later writes to the caller's arrays do not reach this Array.
      RE = real.clone();
      IM = imag.clone();
    }

    /**
     * Return the absolute values of the array elements.
     *
     * @return this array's absolute values
     */
    public double[] abs() {

      double[] abs = new double[RE.length];
      for (int i = 0; i < RE.length; i++) {
        abs[i] = StrictMath.hypot(RE[i], IM[i]);
      }
      return abs;
    }

    /**
     * Multiply array by a real value.
     *
     * @param alpha real value
     * @return alpha * array
     */
    public Array times(double alpha) {

      double[] real = new double[RE.length];
      double[] imag = new double[IM.length];

      for (int i = 0; i < RE.length; i++) {
        real[i] = alpha * RE[i];
        imag[i] = alpha * IM[i];
      }
      // The constructor clones again, so the result owns its own arrays.
      return new Array(real, imag);
    }
  }
}

/*
 * Computes sample curves for four continuous wavelet shapes, and a multi-level discrete transform
 * with its inverse over power-of-two arrays; which one applies depends on the Type given at
 * construction. getFunction serves Morlet, Poisson, Ricker and Shannon, while transform and
 * inverse serve only DAUB4, and any other pairing throws AssertionError. The static block builds
 * the coefficient tables once. transform applies DAUB4 rows 0 and 1 level by level from the full
 * length down to 4, and inverse uses rows 2 and 3 from 4 back up, both working in place on the
 * caller's array.
 */
package com.zenvitix.signal;

import static java.lang.StrictMath.PI;

class Wavelet {

    private static final double COIF6[];

    private static final double DAUB6[];

    private static final double DAUB4[][];

    static {
        // Square roots are computed once with StrictMath, so the tables come out the same on every
        // platform.
        double sqrt2 = StrictMath.sqrt(2);
        double sqrt3 = StrictMath.sqrt(3);
        double sqrt7 = StrictMath.sqrt(7);
        double sqrt10 = StrictMath.sqrt(10);
        double sqrt5p2sqrt10 = StrictMath.sqrt(5 + 2 * sqrt10);

        COIF6 = new double[]{
                 (1 - sqrt7) / (16 * sqrt2),
                 (5 + sqrt7) / (16 * sqrt2),
                (14 + 2 * sqrt7) / (16 * sqrt2),
                (14 - 2 * sqrt7) / (16 * sqrt2),
                 (1 - sqrt7) / (16 * sqrt2),
                (-3 + sqrt7) / (16 * sqrt2)};

        DAUB6 = new double[]{
                (1 + sqrt10 + sqrt5p2sqrt10) / (16 * sqrt2),
                (5 + sqrt10 + 3 * sqrt5p2sqrt10) / (16 * sqrt2),
                (10 - 2 * sqrt10 + 2 * sqrt5p2sqrt10) / (16 * sqrt2),
                (10 - 2 * sqrt10 - 2 * sqrt5p2sqrt10) / (16 * sqrt2),
                (5 + sqrt10 - 3 * sqrt5p2sqrt10) / (16 * sqrt2),
                 (1 + sqrt10 - sqrt5p2sqrt10) / (16 * sqrt2)};

        double[] c = new double[]{
                 (1 + sqrt3) / (4 * sqrt2),
                 (3 + sqrt3) / (4 * sqrt2),
                 (3 - sqrt3) / (4 * sqrt2),
                 (1 - sqrt3) / (4 * sqrt2)};
        // Row 0 produces the first half of a level. Row 1, the coefficients reversed with
        // alternating signs, produces the second half. Rows 2 and 3 rebuild the even and odd
        // samples in inverse.
        DAUB4 = new double[][]{{ c[0],  c[1],  c[2],  c[3]},
                               { c[3], -c[2],  c[1], -c[0]},
                               { c[2],  c[1],  c[0],  c[3]},
                               { c[3], -c[0],  c[1], -c[2]}};
    }

    final Type TYPE;

    Wavelet(Type type) {
        this.TYPE = type;
    }

    /**
     * Samples n points evenly from -8 to 8 inclusive; for example, n = 5 gives -8, -4, 0, 4, 8.
     * Returns the times as row 0 and the values as row 1.
     */
    double[][] getFunction(int n) {
        double[] t = new double[n];
        for (int i = 0; i < n; i++) {
            t[i] = -8 + (16 * i) / (double) (n - 1);
        }

        return new double[][]{t, getFunction(t)};
    }

    double[] getFunction(double t[]) {
        double[] out = new double[t.length];

        switch (TYPE) {
            case Morlet:
                for (int i = 0; i < t.length; i++) {
                    // Morlet: a Gaussian envelope times cos(5t), so the value is 1 at t = 0.
                    out[i] = StrictMath.exp(-t[i] * t[i] / 2) * StrictMath.cos(5 * t[i]);
                }

                break;
            case Poisson:
                for (int i = 0; i < t.length; i++) {
                    double x = 1 + t[i] * t[i];
                    // Poisson: (1 - t²) / (π(1 + t²)²), which is 1/π at 0 and crosses zero at ±1.
                    out[i] = 1 / PI * (1 - t[i] * t[i]) / x / x;
                }

                break;
            case Ricker:
                // Unit width, as the other shapes here.
                double sigma = 1;
                for (int i = 0; i < t.length; ++i) {
                    // At t = 0 this is 2 / sqrt(3 sqrt(π)), and it is zero at ±sigma.
                    out[i] = 2 / StrictMath.sqrt(3 * sigma * StrictMath.sqrt(PI)) * (1 - t[i] * t[i] / sigma / sigma) * StrictMath.exp(-t[i] * t[i] / (2 * sigma * sigma));
                }

                break;
            case Shannon:
                for (int i = 0; i < t.length; i++) {
                    // Shannon: the sinc of t/2 times cos(3πt/2).
                    out[i] = StrictMath.sin(PI * t[i] / 2) / (PI * t[i] / 2) * StrictMath.cos(3 * PI * t[i] / 2);
                }

                break;
            default:
                throw new AssertionError("Unsupported Wavelet type: " + TYPE);
        }

        return out;
    }

    void inverse(double[] x) {
        // A bitCount of 1 means a power of two. Length 0 fails here, while lengths 1 and 2 pass
        // but are left unchanged.
        if (Integer.bitCount(x.length) != 1) {
            throw new IllegalArgumentException("Number of values is not a power of 2");
        }

        if (x.length < 4) {
            return;
        }

        // Levels run upward, the opposite of transform: for 8 values the sizes are 4, then 8.
        for (int i = 4; i <= x.length; i <<= 1) {
            inverse(x, i);
        }
    }

    private void inverse(double[] x, int n) {
        int m = n >> 1;
        int j = 0;

        switch (TYPE) {
            case DAUB4:
                double y[] = new double[n];

                // The first output pair wraps around, combining the last smooth and last detail
                // values x[m-1] and x[n-1] with the first ones, x[0] and x[m].
                y[j++] = DAUB4[2][0] * x[m-1] + DAUB4[2][1] * x[n-1] + DAUB4[2][2] * x[0] + DAUB4[2][3] * x[m];
                y[j++] = DAUB4[3][0] * x[m-1] + DAUB4[3][1] * x[n-1] + DAUB4[3][2] * x[0] + DAUB4[3][3] * x[m];

                // Each remaining pair combines smooth i and detail i with smooth i+1 and detail
                // i+1, writing the even sample then the odd one. Only the first n entries of x
                // change.
                for (int i = 0; i < (m-1); ++i) {
                    y[j++] = DAUB4[2][0] * x[i] + DAUB4[2][1] * x[i + m] + DAUB4[2][2] * x[i + 1] + DAUB4[2][3] * x[i + m + 1];
                    y[j++] = DAUB4[3][0] * x[i] + DAUB4[3][1] * x[i + m] + DAUB4[3][2] * x[i + 1] + DAUB4[3][3] * x[i + m + 1];
                }

                System.arraycopy(y, 0, x, 0, n);

                break;
            default:
                throw new AssertionError("Unsupported type: " + TYPE);
        }
    }

    void transform(double[] x) {
        if (Integer.bitCount(x.length) != 1) {
            throw new IllegalArgumentException("Number of values is not a power of 2");
        }

        if (x.length < 4) {
            return;
        }

        // For 8 values this runs sizes 8, then 4; each pass reworks only the first half left by
        // the previous one.
        for (int i = x.length; i > 2; i >>= 1) {
            transform(x, i);
        }
    }

    private void transform(double[] x, int n) {
        int m = n >> 1;

        switch (TYPE) {
            case DAUB4:
                double[] y = new double[n];

                // For each i, output i is the smooth value and output m + i the detail value, both
                // taken from four inputs starting at 2i.
                for (int i = 0; i < m; i++) {
                    for (int k = 0; k < DAUB4[0].length; k++) {
                        // Indices wrap modulo n; with n = 4 and i = 1 the loop reads x[2], x[3],
                        // x[0], x[1].
                        int j = (2 * i + k) % n;
                        y[i] += DAUB4[0][k] * x[j];
                        y[m + i] += DAUB4[1][k] * x[j];
                    }
                }

                System.arraycopy(y, 0, x, 0, n);

                break;
            default:
                throw new AssertionError("Unsupported type: " + TYPE);
        }
    }

    enum Type {

        DAUB4, Morlet, Poisson, Ricker, Shannon;

        @Override
        public String toString() {
            // Returns the constant's declared name, which appears in the AssertionError messages.
            return name();
        }
    }

}

/*
 * Static numeric helpers on plain double, int and long arrays and on row-major double matrices,
 * with no shared state, so every method can be called alone and in any order. Most methods work on
 * copies and leave their arguments alone; normalise and reverse are the two that change the array
 * they are given. crossCorrelate normalises copies through normalise and then scales its sums, and
 * normalise, variance and standardDeviation all build on mean. Empty input is not guarded: mean
 * and variance give NaN, while median, interpolate and transpose index into the array and throw.
 */
package com.zenvitix.math;

import java.util.Arrays;

/**
 * Numeric helpers on plain arrays: parsing, statistics, normalisation, correlation,
 * interpolation and a few matrix functions.
 */
public final class Num {

    /**
     * Normalisation schemes for {@link #normalise(Normalisation, double[])} and
     * {@link #crossCorrelate(Normalisation, double[], double[])}. Constants are stored by ordinal
     * and by name, so their order and names must not change.
     */
    public enum Normalisation {
        /**
         * Values are used as they are.
         */
        NONE,
        /**
         * Values are divided by their root mean square.
         */
        NORMALISED,
        /**
         * The mean is subtracted and the values are divided by their standard deviation.
         */
        ZERO_NORMALISED;

        /**
         * Returns the lower-case name with hyphens, e.g. "zero-normalised". NONE gives an empty
         * string, so a label built as toString() + " correlation" and trimmed reads
         * "correlation".
         *
         * @return label text
         */
        @Override
        public String toString() {
            return this == NONE ? "" : name().toLowerCase().replace('_', '-');
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Num() {
    }

    /**
     * Cross-correlates two arrays, or autocorrelates one array when it is passed twice. Both
     * arrays are normalised on copies, so the arguments are not changed. The result has
     * {@code x.length + y.length - 1} values; index {@code k} holds the lag
     * {@code k - (y.length - 1)}, i.e. the sum of {@code x[j + lag] * y[j]} over the overlap.
     * The first value is the lag where only the first of x meets the last of y, and for an
     * autocorrelation the zero lag sits in the middle.
     * <p>
     * With NORMALISED or ZERO_NORMALISED the sums are also divided by
     * {@code sqrt(x.length * y.length)}, which gives the normalised (NCC) and zero-normalised
     * (ZNCC) cross-correlation within -1 and 1. The zero lag of an autocorrelation is then 1.
     *
     * @param normalisation normalisation scheme
     * @param x first array
     * @param y second array
     * @return correlation values, from the most negative to the most positive lag
     */
    public static double[] crossCorrelate(Normalisation normalisation, double[] x, double[] y) {
        // Normalisation runs in place, so it works on clones to leave the callers' arrays
        // unchanged.
        final double[] a = x.clone();
        final double[] b = y.clone();
        normalise(normalisation, a);
        normalise(normalisation, b);

        // Example: lengths 3 and 2 give 4 values for the lags -1, 0, 1 and 2.
        final double[] out = new double[a.length + b.length - 1];
        for (int k = 0; k < out.length; k++) {
            // The index is shifted so that k = 0 is the lag -(b.length - 1) and the last k is the
            // lag a.length - 1.
            final int lag = k - (b.length - 1);
            double sum = 0d;
            // The start j = max(0, -lag) keeps j + lag non-negative, and the two upper bounds keep
            // both indices inside their arrays. Example with lengths 3 and 2: lag -1 only sums
            // a[0] * b[1], and lag 2 only sums a[2] * b[0].
            for (int j = StrictMath.max(0, -lag); j < b.length && j + lag < a.length; j++) {
                sum += a[j + lag] * b[j];
            }
            out[k] = sum;
        }

        switch (normalisation) {
            case NONE:
                break;
            case NORMALISED:
            case ZERO_NORMALISED:
                // The product is cast to double before multiplying, so large lengths cannot
                // overflow int. After either scheme each array's squares sum to its length, so for
                // an autocorrelation the zero lag sums n and the division by sqrt(n * n) makes it
                // 1.
                final double scale = StrictMath.sqrt((double) a.length * b.length);
                for (int k = 0; k < out.length; k++) {
                    out[k] /= scale;
                }
                break;
            default:
                throw new AssertionError("Unsupported normalisation scheme: " + normalisation);
        }
        return out;
    }

    /**
     * Computes the determinant of a square matrix.
     *
     * @param matrix square matrix
     * @return the determinant
     */
    public static double determinant(double[][] matrix) {
        // Uses the whole matrix; a matrix with fewer columns than rows makes the copy pad with
        // zeros.
        return determinant(matrix, matrix.length);
    }

    /**
     * Computes the determinant of the leading {@code order} by {@code order} part of a matrix,
     * by Gaussian elimination with partial pivoting on a copy.
     *
     * @param matrix matrix with at least order rows and columns
     * @param order number of leading rows and columns used
     * @return the determinant
     */
    public static double determinant(double[][] matrix, int order) {
        // Copies only the leading order columns of each row, so elimination never touches the
        // caller's matrix. An order of 0 skips every loop and returns 1.
        final double[][] a = new double[order][];
        for (int i = 0; i < order; i++) {
            a[i] = Arrays.copyOf(matrix[i], order);
        }
        double out = 1d;
        for (int col = 0; col < order; col++) {
            // The row with the largest magnitude in this column becomes the pivot row.
            int pivot = col;
            for (int row = col + 1; row < order; row++) {
                if (StrictMath.abs(a[row][col]) > StrictMath.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            // The largest entry in the column is zero, so the whole column below the diagonal is
            // zero and the matrix is singular.
            if (a[pivot][col] == 0d) {
                return 0d;
            }
            if (pivot != col) {
                final double[] swap = a[pivot];
                a[pivot] = a[col];
                a[col] = swap;
                // Each row swap flips the sign of the determinant.
                out = -out;
            }
            // The determinant is the product of the pivots, with the sign of the swaps. Example:
            // [[0, 2], [3, 4]] swaps rows (out = -1), takes pivot 3 (out = -3), then pivot 2 (out
            // = -6), which matches 0 * 4 - 2 * 3.
            out *= a[col][col];
            for (int row = col + 1; row < order; row++) {
                final double factor = a[row][col] / a[col][col];
                // Only the columns to the right of col are updated. The entries below the pivot in
                // column col keep their old values, but they are never read again.
                for (int j = col + 1; j < order; j++) {
                    a[row][j] -= factor * a[col][j];
                }
            }
        }
        return out;
    }

    /**
     * Linearly interpolates y at xi. Outside the range of x the first or last y is held, so a
     * single point gives a constant. A NaN xi gives NaN.
     *
     * @param x abscissae, ascending
     * @param y ordinates, as many as x
     * @param xi abscissa to interpolate at
     * @return interpolated value
     */
    public static double interpolate(double[] x, double[] y, double xi) {
        if (Double.isNaN(xi)) {
            return Double.NaN;
        }
        final int n = x.length;
        // Needs at least one point; an empty x throws at x[0]. The end checks come before the
        // search, so the insertion point found below always has a neighbour on both sides.
        if (xi <= x[0]) {
            return y[0];
        }
        if (xi >= x[n - 1]) {
            return y[n - 1];
        }
        // binarySearch needs x to be ascending. With repeated abscissae it returns any one of the
        // matching indices.
        int i = Arrays.binarySearch(x, xi);
        if (i >= 0) {
            return y[i];
        }
        // x[i - 1] < xi < x[i] at the insertion point.
        i = -i - 1;
        // Example: x = {0, 10}, y = {0, 5}, xi = 4 gives the insertion point 1, so the result is 0
        // + 5 * 4 / 10 = 2.
        return y[i - 1] + (y[i] - y[i - 1]) * (xi - x[i - 1]) / (x[i] - x[i - 1]);
    }

    /**
     * Clamps a value to a range.
     *
     * @param low lower limit
     * @param value value
     * @param high upper limit
     * @return low if value is below it, high if value is above it, otherwise value
     */
    public static double limit(double low, double value, double high) {
        // A NaN value fails both comparisons and is returned as NaN. The method does not check
        // that low is at most high.
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Returns the arithmetic mean; an empty array gives NaN.
     *
     * @param values values
     * @return mean
     */
    public static double mean(double[] values) {
        double sum = 0d;
        for (double value : values) {
            sum += value;
        }
        // An empty array gives 0 / 0, which is NaN.
        return sum / values.length;
    }

    /**
     * Returns the median, the mean of the two middle values for an even count. The array is
     * not changed.
     *
     * @param values values
     * @return median
     */
    public static double median(double[] values) {
        final double[] sorted = values.clone();
        Arrays.sort(sorted);
        // An empty array throws here, because sorted[-1] is out of range.
        final int n = sorted.length;
        // Example: {3, 1, 2, 4} sorts to {1, 2, 3, 4}, so the median is (2 + 3) / 2 = 2.5; with
        // five values the middle index is n / 2 = 2.
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2d;
    }

    /**
     * Normalises the values in place. NONE leaves them unchanged, NORMALISED divides them by
     * their root mean square, and ZERO_NORMALISED subtracts the mean and divides by the
     * (population) standard deviation, giving z-scores. Constant values have a zero divisor and
     * become NaN or infinite.
     *
     * @param normalisation normalisation scheme
     * @param values values, changed in place
     */
    public static void normalise(Normalisation normalisation, double[] values) {
        switch (normalisation) {
            case NONE:
                return;
            case NORMALISED:
                // NORMALISED leaves the switch without centring and only takes the
                // root-mean-square division below.
                break;
            case ZERO_NORMALISED:
                final double mean = mean(values);
                for (int i = 0; i < values.length; i++) {
                    // Example: {1, 3} has mean 2 and becomes {-1, 1}; its root mean square is 1,
                    // so the z-scores are {-1, 1}.
                    values[i] -= mean;
                }
                break;
            default:
                throw new AssertionError("Unsupported normalisation scheme: " + normalisation);
        }
        // After centring, the root mean square equals the standard deviation.
        double sum = 0d;
        for (double value : values) {
            sum += value * value;
        }
        // An empty array gives sqrt(0 / 0) = NaN, but the loop below then has nothing to divide.
        final double rms = StrictMath.sqrt(sum / values.length);
        for (int i = 0; i < values.length; i++) {
            values[i] /= rms;
        }
    }

    /**
     * Parses text as a double. Text that cannot be parsed, including null and blank text, gives
     * NaN instead of a NumberFormatException. Leading and trailing white space is ignored.
     *
     * @param text text
     * @return the value, or NaN
     */
    public static double parseDouble(String text) {
        // Double.parseDouble throws NullPointerException on null rather than
        // NumberFormatException, so null is checked first.
        if (text == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            return Double.NaN;
        }
    }

    /**
     * Reverses the values in place.
     *
     * @param values values
     */
    public static void reverse(double[] values) {
        // The two indices meet in the middle, so the middle value of an odd length stays where it
        // is and lengths 0 and 1 do nothing.
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            final double swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
    }

    /**
     * Returns the population standard deviation, the square root of
     * {@link #variance(double[])}.
     *
     * @param values values
     * @return standard deviation
     */
    public static double standardDeviation(double[] values) {
        return StrictMath.sqrt(variance(values));
    }

    /**
     * Returns the sum of the main diagonal.
     *
     * @param matrix matrix
     * @return trace
     */
    public static double trace(double[][] matrix) {
        double out = 0d;
        // Stops at the shorter of the row count and the current row's length, so a rectangular
        // matrix sums only its square leading diagonal.
        for (int i = 0; i < matrix.length && i < matrix[i].length; i++) {
            out += matrix[i][i];
        }
        return out;
    }

    /**
     * Returns the transpose as a new matrix; all rows must be as long as the first.
     *
     * @param matrix matrix
     * @return transpose
     */
    public static double[][] transpose(double[][] matrix) {
        // The column count comes from the first row, so an empty matrix throws here.
        final double[][] out = new double[matrix[0].length][matrix.length];
        for (int row = 0; row < matrix.length; row++) {
            for (int col = 0; col < out.length; col++) {
                out[col][row] = matrix[row][col];
            }
        }
        return out;
    }

    /**
     * Returns the distinct values, sorted ascending, in a new array.
     *
     * @param values values, not changed
     * @return distinct values
     */
    public static double[] unique(double[] values) {
        final double[] out = values.clone();
        Arrays.sort(out);
        // n counts the distinct values kept so far. Since n never exceeds i, writing out[n] never
        // overwrites a value that has not been read yet.
        int n = 0;
        for (int i = 0; i < out.length; i++) {
            // Double.compare matches the sort order, so NaNs collapse into one trailing NaN.
            if (n == 0 || Double.compare(out[n - 1], out[i]) != 0) {
                // Double.compare also treats -0.0 and 0.0 as different, and the sort puts -0.0
                // first, so both are kept.
                out[n++] = out[i];
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Returns the distinct values, sorted ascending, in a new array.
     *
     * @param values values, not changed
     * @return distinct values
     */
    public static int[] unique(int[] values) {
        final int[] out = values.clone();
        Arrays.sort(out);
        int n = 0;
        for (int i = 0; i < out.length; i++) {
            if (n == 0 || out[n - 1] != out[i]) {
                out[n++] = out[i];
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Returns the distinct values, sorted ascending, in a new array.
     *
     * @param values values, not changed
     * @return distinct values
     */
    public static long[] unique(long[] values) {
        final long[] out = values.clone();
        Arrays.sort(out);
        int n = 0;
        for (int i = 0; i < out.length; i++) {
            if (n == 0 || out[n - 1] != out[i]) {
                out[n++] = out[i];
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Returns the population variance, dividing by n rather than n - 1 as SPC does; an empty
     * array gives NaN.
     *
     * @param values values
     * @return variance
     */
    public static double variance(double[] values) {
        // Two passes: the mean first, then the squared deviations from it.
        final double mean = mean(values);
        double sum = 0d;
        for (double value : values) {
            final double offset = value - mean;
            sum += offset * offset;
        }
        return sum / values.length;
    }
}

package com.zenvitix.signal;

/**
 * Statistical process control.
 *
 */
public class SPC {

    /**
     * Square root of PI.
     */
    final double SQRT_PI = StrictMath.sqrt(Math.PI);

    /**
     * Statistics table.
     */
    static final double[] A2;
    static final double[] D3;
    static final double[] D4;

    static {
        final int N = 10;
        // d3 factors, indexed by subgroup size like d2; entries 0 and 1 are unused.
        double[] d3 = {0.0, 0.0, 0.853, 0.888, 0.880,
                0.864, 0.848, 0.833, 0.820, 0.808, 0.797};
        // This is indexed by subgroup size; entries 0 and 1 are unused. For n = 2: A2 = 3 / (1.128
        // * sqrt 2) ≈ 1.881.
        double[] d2 = {0.0, 0.0, 1.128, 1.693, 2.059,
                2.326, 2.534, 2.704, 2.847, 2.970, 3.078};
        A2 = new double[N];
        D3 = new double[N];
        D4 = new double[N];
        // Only sizes 2 to 9 are filled; d2[10] is never read.
        for (int n = 2; n < N; n++) {
            A2[n] = 3 / (d2[n] * StrictMath.sqrt(n));
            D3[n] = Math.max(0, 1 - 3 * d3[n] / d2[n]);
            D4[n] = 1 + 3 * d3[n] / d2[n];
        }
    }

    /**
     * Input.
     */
    private final Signal SIGNAL;

    /**
     * Construct StatisticalProcessControl.
     *
     * @param signal Input.
     */
    public SPC(final Signal signal) {
        SIGNAL = signal;
    }

    /**
     * @param data Data.
     * @return Mean.
     */
    static double getMean(final double[] data) {
        double sum = 0d;
        for (final double value : data) {
            sum += value;
        }
        // An empty array yields 0/0 = NaN.
        return sum / data.length;
    }

    /**
     * @param data Data.
     * @return Variance.
     */
    static double getVariance(final double[] data) {
        final double MEAN = getMean(data);
        double sum = 0d;
        for (final double value : data) {
            final double OFFSET = value - MEAN;
            sum += OFFSET * OFFSET;
        }
        // This divides by n (population variance), not n - 1.
        return sum / data.length;
    }

    /**
     * @param data Data.
     * @return Standard deviation.
     */
    static double getStandardDeviation(final double[] data) {
        return StrictMath.sqrt(getVariance(data));
    }

    /**
     * @return Signal.
     */
    Signal process() {

        Signal out = SIGNAL.math(Signal.Operator.SUBTRACT,
                getMean(SIGNAL.VALUES));

        getStandardDeviation(SIGNAL.VALUES);

        return out;
    }
}

/*
 * Checks DSP.crossCorrelate for autocorrelation and cross-correlation under three normalisations,
 * the Ricker wavelet's values at two points, and Num's parseDouble, median and unique helpers. The
 * helper signal wraps the given values in a Signal with a fixed time array.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.math.Num;
import org.junit.jupiter.api.Test;

/** DSP's correlation runs on Num.crossCorrelate and Num's normalisations. */
class CorrelationTest {

    /**
     * The time array has two entries whatever the number of values, and quantity and unit are
     * null.
     */
    private static Signal signal(double... values) {
        return new Signal(new long[] {0, 100}, values, null, null, "s", "S");
    }

    @Test
    void rickerWaveletPeaksAtZeroAndCrossesAtOne() {
        double[] ricker = new Wavelet(Wavelet.Type.Ricker).getFunction(new double[] {0, 1});
        // At t = 0 the Ricker value is 2 / sqrt(3 sqrt(pi)); at t = 1 it is zero.
        assertArrayEquals(new double[] {2 / Math.sqrt(3 * Math.sqrt(Math.PI)), 0}, ricker, 1e-12);
    }

    @Test
    void autoAndCrossCorrelationOfKnownArrays() {
        Signal auto = DSP.crossCorrelate(Num.Normalisation.NONE, 0, signal(1, 2, 3));
        // For 1, 2, 3 the lags -2 to 2 give 1*3 = 3, 1*2 + 2*3 = 8, 1 + 4 + 9 = 14, then 8 and 3
        // by symmetry. That is 2n - 1 values with the zero lag in the middle.
        assertArrayEquals(new double[] {3, 8, 14, 8, 3}, auto.getValues(), 1e-12);
        assertEquals("Autocorrelation", auto.NAME);

        Signal zncc = DSP.crossCorrelate(Num.Normalisation.ZERO_NORMALISED, 0, signal(1, 2, 3));
        assertEquals("ZNCC", zncc.TAG);
        // Index 2 is the zero lag, where the signal matches itself exactly, so the zero-normalised
        // value is 1.
        assertEquals(1.0, zncc.getValues()[2], 1e-12);

        // b leads a by one sample: the peak is at lag +1, one right of the middle index 4
        double[] cross = DSP.crossCorrelate(Num.Normalisation.NORMALISED, 0,
                signal(0, 0, 1, 0, 0), signal(0, 1, 0, 0, 0)).getValues();
        // Two five-sample signals give 2 * 5 - 1 = 9 lags, with the middle at index 4.
        assertEquals(9, cross.length);
        for (int i = 0; i < cross.length; i++) {
            assertTrue(i == 5 ? cross[i] > 0 : cross[i] == 0, "lag index " + i);
        }

        // A NaN among the values is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DSP.crossCorrelate(Num.Normalisation.NONE, 0,
                signal(1, Double.NaN, 3)));
    }

    @Test
    void numberTextThatCannotBeParsedGivesNaN() {
        assertEquals(-1.5e3, Num.parseDouble(" -1.5e3 "));
        // A comma as decimal separator is not accepted and gives NaN, as do empty and null text.
        assertTrue(Double.isNaN(Num.parseDouble("1,5")));
        assertTrue(Double.isNaN(Num.parseDouble("")));
        assertTrue(Double.isNaN(Num.parseDouble(null)));
        assertEquals(2.0, Num.median(new double[] {3, 1, 2}));
        // unique returns the distinct values in ascending order.
        assertArrayEquals(new long[] {1, 2, 5}, Num.unique(new long[] {5, 1, 2, 5, 1}));
    }
}

/*
 * Checks the math classes against results that can be worked out by hand, with each expected value
 * traced in a comment where it is not plain. Most comparisons allow 1e-12; the complex sine
 * identity and the root finder allow more. assertMatrix compares whole Matrix results row by row.
 * The Equation subclasses show the contract Solver and get rely on: eval computes the value and
 * may count its own evaluations.
 */
package com.zenvitix.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Known results for the math classes.
 */
class MathKnownCasesTest {

    /**
     * Goes through toArray, checks the row count first, then checks each row with a 1e-12
     * tolerance and names the row that fails.
     */
    private static void assertMatrix(double[][] expected, Matrix actual) {
        double[][] a = actual.toArray();
        assertEquals(expected.length, a.length);
        for (int r = 0; r < expected.length; r++) {
            assertArrayEquals(expected[r], a[r], 1e-12, "row " + r);
        }
    }

    @Test
    void matrixAndVector() {
        // A non-symmetric 3x3 matrix with determinant 1 and a known integer inverse
        Matrix a = new Matrix(new double[][]{{1, 2, 3}, {0, 1, 4}, {5, 6, 0}});
        // Expanding along the first row gives 1*(0-24) - 2*(0-20) + 3*(0-5) = -24 + 40 - 15 = 1.
        assertEquals(1, a.det(), 1e-12);
        assertMatrix(new double[][]{{-24, 18, 5}, {20, -15, -4}, {-5, 4, 1}}, a.inv());
        assertMatrix(new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, a.dot(a.inv()));
        // For 4, 7, 2, 6 the determinant is 24 - 14 = 10, so the inverse is 6, -7, -2, 4 divided
        // by 10.
        assertMatrix(new double[][]{{0.6, -0.7}, {-0.2, 0.4}}, new Matrix(new double[][]{{4, 7}, {2, 6}}).inv());
        assertMatrix(new double[][]{{1, 0, 5}, {2, 1, 6}, {3, 4, 0}}, a.transpose());
        // rot90 turns the matrix a quarter turn counterclockwise: the last column, 3, 4, 0,
        // becomes the first row.
        assertMatrix(new double[][]{{3, 4, 0}, {2, 1, 6}, {1, 0, 5}}, a.rot90());
        assertEquals(2, a.trace(), 1e-12);
        // The 1-norm is the largest column sum of absolute values: 1+0+5, 2+1+6 and 3+4+0 give 9;
        // the infinity norm below is the largest row sum of 6, 5 and 11, which is 11.
        assertEquals(9, a.norm(1), 1e-12);
        assertEquals(11, a.norm(Double.POSITIVE_INFINITY), 1e-12);
        // A 1 by 2 matrix has no inverse, and inv rejects it with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Matrix(new double[][]{{1, 2}}).inv());

        // tridiagonal system
        assertArrayEquals(new double[]{1, 1}, new Matrix(new double[][]{{2, 1}, {1, 2}}).crout(new Vector(new double[]{3, 3})).toArray(), 1e-12);
        // rotation by 90 degrees azimuth turns x into -y
        assertArrayEquals(new double[]{0, -1, 0}, new Vector(1, 0, 0).rotate(Math.PI / 2, 0).toArray(), 1e-12);

        Vector x = new Vector(1, 0, 0), y = new Vector(0, 1, 0);
        assertEquals(new Vector(0, 0, 1), x.cross(y));
        assertEquals(0, x.dot(y));
        assertEquals(5, new Vector(new double[]{3, 4}).norm(), 1e-12);
        // The 1-norm is 3 + 4 = 7 and the infinity norm is max(3, 4) = 4.
        assertEquals(7, new Vector(new double[]{3, -4}).norm(1), 1e-12);
        assertEquals(4, new Vector(new double[]{3, -4}).norm(Double.POSITIVE_INFINITY), 1e-12);
        assertArrayEquals(new double[]{3, 2, 1}, new Vector(1, 2, 3).reverse().toArray());
        // cross needs three components on both sides; a two-component vector gives an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Vector(new double[]{1, 2}).cross(x));
    }

    @Test
    void complexAndComplexMatrix() {
        Complex p = new Complex(1, 2), q = new Complex(3, 4);
        Complex product = p.times(q);
        // (1 + 2i)(3 + 4i) = 3 + 4i + 6i + 8i^2 = -5 + 10i.
        assertEquals(-5, product.RE, 1e-12);
        assertEquals(10, product.IM, 1e-12);
        Complex quotient = product.divide(q);
        assertEquals(1, quotient.RE, 1e-12);
        assertEquals(2, quotient.IM, 1e-12);
        assertEquals(5, q.abs(), 1e-12);
        assertEquals(Math.PI / 2, new Complex(0, 1).phase(), 1e-12);
        Complex euler = new Complex(0, Math.PI).exponent();
        assertEquals(-1, euler.RE, 1e-12);
        assertEquals(0, euler.IM, 1e-12);
        // sin^2 + cos^2 = 1 also for complex arguments
        Complex sum = q.sine().times(q.sine()).plus(q.cosine().times(q.cosine()));
        // The looser tolerance allows for rounding: the sine and cosine of 3 + 4i have large
        // parts, so their squares lose digits before they cancel to 1.
        assertEquals(1, sum.RE, 1e-9);
        assertEquals(0, sum.IM, 1e-9);

        ComplexMatrix m = new ComplexMatrix(new double[][]{{1, 2}, {3, 4}}, new double[][]{{5, 6}, {7, 8}});
        // The adjoint transposes and conjugates: the real parts are transposed, the imaginary
        // parts transposed and negated.
        assertEquals(new ComplexMatrix(new double[][]{{1, 3}, {2, 4}}, new double[][]{{-5, -7}, {-6, -8}}), m.adjoint());
        // As with Matrix, the quarter turn brings the last column first, for real and imaginary
        // parts alike.
        assertEquals(new ComplexMatrix(new double[][]{{2, 4}, {1, 3}}, new double[][]{{6, 8}, {5, 7}}), m.rot90());
        // the adjoint leaves the original unchanged
        assertEquals(new ComplexMatrix(new double[][]{{1, 2}, {3, 4}}, new double[][]{{5, 6}, {7, 8}}), m);
    }

    /** Values that share a hash code, such as {1, 2} and {-1, -2}, stay apart. */
    @Test
    void sameHashOtherValues() {
        assertNotEquals(new Vector(new double[]{1, 2}), new Vector(new double[]{-1, -2}));
        assertNotEquals(new Matrix(new double[][]{{1, 2}}), new Matrix(new double[][]{{-1, -2}}));
        assertNotEquals(new ComplexMatrix(new double[][]{{1, 2}}, new double[][]{{3, 4}}),
                new ComplexMatrix(new double[][]{{-1, -2}}, new double[][]{{3, 4}}));
        Equation sum = new Equation() {
            @Override
            public double eval(double... x) {
                return x[0] + x[1];
            }
        };
        // get must tell -1, -2 apart from 1, 2 and return -3 for them.
        assertEquals(3, sum.get(1, 2));
        assertEquals(-3, sum.get(-1, -2));
    }

    @Test
    void solverFindsRootOfEquation() {
        Equation f = new Equation() {
            @Override
            public double eval(double... x) {
                // The evaluation count checked below rests on eval calling this itself.
                incrementNumberOfEvaluations();
                return x[0] * x[0] - 2;
            }
        };
        // f(0) = -2 and f(2) = 2 differ in sign, so 0 to 2 brackets the root, the square root of
        // 2, about 1.41421.
        assertEquals(Math.sqrt(2), Solver.findRoot(f, 1e-12, 50, 0, 2), 1e-10);
        // get with a text key returns a figure from the last solve; here the iteration count stays
        // under the limit of 50.
        assertTrue(f.get("number of iterations") < 50);
        assertTrue(f.getNumberOfEvaluations() > 0);
        // a root on a bracket end is returned at once
        assertEquals(2, Solver.findRoot(new Equation() {
            @Override
            public double eval(double... x) {
                return x[0] - 2;
            }
        }, 1e-12, 50, 2, 5));
        // f(2) = 2 and f(3) = 7 have the same sign, so there is no bracket and findRoot throws.
        assertThrows(IllegalArgumentException.class, () -> Solver.findRoot(f, 1e-12, 50, 2, 3));
        // an explicit Euler step of y' = y from y = 1 with h = 0.1
        assertEquals(1.1, Solver.step(new Equation() {
            @Override
            public double eval(double... x) {
                // Returns y itself, so the step gives 1 + 0.1 * 1 = 1.1.
                return x[1];
            }
        }, 0, 1, 0.1, Solver.Method.Euler), 1e-12);
    }

    @Test
    void pidControl() {
        // P + I with backward difference: 2 * (1 - 0) plus integral 2/1 * 1 * 0.1 per step
        PID pid = new PID().setProportionalGain(2).setIntegralTime(1);
        assertEquals(2.2, pid.control(1, 0, Double.NaN, 0.1), 1e-12);
        // The integral adds another 0.2, so 2 + 0.4 = 2.4.
        assertEquals(2.4, pid.control(1, 0, Double.NaN, 0.1), 1e-12);
        // a rejected time step repeats the last output
        assertEquals(2.4, pid.control(1, 0, Double.NaN, 0), 1e-12);
        // tracking takes over the output
        assertEquals(5, pid.track(5, 0.1), 1e-12);
        // Tustin tracking after a step without a tracking value starts from the current one
        PID tracked = new PID().setProportionalGain(1).setIntegralTime(1).setTrackingTime(1)
                .setTrackingAlgorithm(PID.Algorithm.TUSTIN_APPROXIMATION);
        tracked.control(1, 0, Double.NaN, 0.1);
        assertEquals(1.29, tracked.control(1, 0, 2, 0.1), 1e-12);

        // Ziegler-Nichols P, PI and PD leave the unused terms off
        assertEquals(5, new PID().setZieglerNichols(10, 2, PID.ControlType.P).control(1, 0, Double.NaN, 0.1), 1e-12);
        // PI uses gain 4.5 times an error of 1, plus 4.5 / 1.6 * 1 * 0.1 for the integral over one
        // step.
        assertEquals(4.5 + 4.5 / 1.6 * 0.1, new PID().setZieglerNichols(10, 2, PID.ControlType.PI).control(1, 0, Double.NaN, 0.1), 1e-12);
        // PD with gain 8 gives 8 for an error of 1, so the derivative adds nothing on this first
        // call.
        assertEquals(8, new PID().setZieglerNichols(10, 2, PID.ControlType.PD).control(1, 0, Double.NaN, 0.1), 1e-12);
        // With 10 and 2 as arguments, K 6 is 0.6 * 10, Ti 1 is 2 / 2 and Td 0.25 is 2 / 8.
        assertEquals("K: 6.0, Ti: 1.0 s, Td: 0.25 s, Tt: 0.5 s", new PID().setZieglerNichols(10, 2, PID.ControlType.PID).toString());
    }

    @Test
    void zenStability() {
        // As the checks below show, values must stay within 0.5 of 10 for longer than 2 s.
        Zen zen = new Zen(10, 0.5, 2);
        assertFalse(zen.isStable(10.1, 0));
        // At t = 2 the values have stayed in band for exactly 2 s, which is not yet enough; by 2.5
        // it is.
        assertFalse(zen.isStable(9.9, 2));
        assertTrue(zen.isStable(10.2, 2.5));
        // one value outside the band restarts the clock
        assertFalse(zen.isStable(11, 3));
        assertFalse(zen.isStable(10, 4));
        // After the jump at t = 3, t = 4 is still too early; by 6.1 the values have been back in
        // band for 2.1 s since t = 4.
        assertTrue(zen.isStable(10, 6.1));
    }
}

/*
 * Numerical routines that take an Equation object: a bracketing root finder and a single
 * Runge-Kutta step driven by the Butcher tableaux that Method supplies. findRoot calls f.eval and
 * reports progress back through f.set; step calls f.get(t, y) once per stage. Only explicit and
 * embedded methods have tableaux; asking for any other method throws AssertionError.
 */
package com.zenvitix.math;

public abstract class Solver {

	/**
	 * Each method's tableau and type flags live here, and step() reads both.
	 */
	public static enum Method {
		Euler, Midpoint2, Heun2, Ralston2,
		Kutta3, Heun3, Ralston3, SSP_Runge__Kutta3,
		Runge__Kutta4, Ralston4, Kutta4,
		Heun__Euler, Fehlberg_RK1, Bogacki__Shampine, Runge__Kutta__Fehlberg, Cash__Karp, Dormand__Prince,
		Backward_Euler, Implicit_midpoint, Crank__Nicolson, Gauss__Legendre, Diagonally_implicit_Runge__Kutta,
		Lobatto_IIIA, Lobatto_IIIB, Lobatto_IIIC, Lobatto_IIICstar,
		Radau_IA, Radau_IIA,
		Bulirsch__Stoer;

		/**
		 * Bit flags so a type can be combined, e.g. Lobatto methods report IMPLICIT | LOBATTO =
		 * 12.
		 */
		static final int EXPLICIT = 1;
		static final int EMBEDDED = 2;
		static final int IMPLICIT = 4;
		static final int LOBATTO = 8;
		static final int RADAU = 16;

		/**
		 * Each row but the last gives one stage: its node c_i followed by its coefficients on the
		 * earlier stages; the last row holds the weights. Euler has only the weight row, so step()
		 * returns y + h·f(t, y).
		 */
		double[][] getButcherTableau() {

			// row format: [node c_i, weights of this node][node c_i+1, weights of this node] ... [weights b]

			switch (this) {
				case Euler:
					return new double[][]{
						new double[]{1}
					};
				// explicit two-stage methods
				case Midpoint2:
					return new double[][]{
						new double[]{0.5, 0.5},
						new double[]{0, 1}
					};
				case Heun2:
					return new double[][]{
						new double[]{1, 1},
						new double[]{0.5, 0.5}
					};
				case Ralston2:
					return new double[][]{
						new double[]{2 / 3.0, 2 / 3.0},
						new double[]{0.25, 0.75}
					};
				// explicit three-stage methods
				case Kutta3:
					return new double[][]{
						new double[]{0.5, 0.5},
						new double[]{1, -1, 2},
						new double[]{1 / 6.0, 2 / 3.0, 1 / 6.0}
					};
				case Heun3:
					return new double[][]{
						new double[]{1 / 3.0, 1 / 3.0},
						new double[]{2 / 3.0, 0, 2 / 3.0},
						new double[]{0.25, 0, 0.75}
					};
				case Ralston3:
					return new double[][]{
						new double[]{0.5, 0.5},
						new double[]{0.75, 0, 0.75},
						new double[]{2 / 9.0, 1 / 3.0, 4 / 9.0}
					};
				case SSP_Runge__Kutta3:
					return new double[][]{
						new double[]{1, 1},
						new double[]{0.5, 0.25, 0.25},
						new double[]{1 / 6.0, 1 / 6.0, 2 / 3.0}
					};
				// explicit four-stage methods
				case Runge__Kutta4:
					return new double[][]{
						new double[]{0.5, 0.5}, // NODE | WEIGHTING
						new double[]{0.5, 0, 0.5},
						new double[]{1, 0, 0, 1},
						new double[]{1 / 6.0, 1 / 3.0, 1 / 3.0, 1 / 6.0} // WEIGHTS
					};
				case Ralston4:
					return new double[][]{
						new double[]{0.40, 0.40},
						new double[]{0.45573725, 0.29697761, 0.15875964},
						new double[]{1.00, 0.2181004, -3.05096516, 3.83286476},
						new double[]{0.17476028, -0.55148066, 1.2055356, 0.17118478}
					};
				case Kutta4: // 3/8 method
					return new double[][]{
						new double[]{1 / 3.0, 1 / 3.0},
						new double[]{2 / 3.0, -1 / 3.0, 1},
						new double[]{1, 1, -1, 1},
						new double[]{0.125, 0.375, 0.375, 0.125}
					};
				// embedded methods
				case Heun__Euler:
					// Embedded methods have two weight rows: step() combines the stages with the
					// second-to-last row, and the contributions of the last row cancel out.
					return new double[][]{
						new double[]{1, 1},
						new double[]{0.5, 0.5},
						new double[]{1, 0}
					};
				case Fehlberg_RK1:
					return new double[][]{
						new double[]{0.5, 0.5},
						new double[]{1, 0.00390625, 0.99609375},
						new double[]{0.00390625, 0.99609375, 0},
						new double[]{0.001953125, 0.99609375, 0.001953125}
					};
				case Bogacki__Shampine: // RK23
					return new double[][]{
						new double[]{0.50, 0.50},
						new double[]{0.75, 0, 0.75},
						new double[]{1, 2 / 9.0, 3 / 9.0, 4 / 9.0},
						new double[]{2 / 9.0, 3 / 9.0, 4 / 9.0, 0},
						new double[]{7 / 24.0, 1 / 4.0, 1 / 3.0, 1 / 8.0}
					};
				case Runge__Kutta__Fehlberg: // RK45
					return new double[][]{
						new double[]{0.2500, 0.25},
						new double[]{0.3750, 0.093750, 0.281250},
						new double[]{12 / 13.0, 1932 / 2197.0, -7200 / 2197.0, 7296 / 2197.0},
						new double[]{1, 439 / 216.0, -8, 3680 / 513.0, -845 / 4104.0},
						new double[]{0.5, -8 / 27.0, 2, -3544 / 2565.0, 1859 / 4104.0, -11 / 40.0},
						new double[]{16 / 135.0, 0, 6656 / 12825.0, 28561 / 56430.0, -9 / 50.0, 2 / 55.0},
						new double[]{25 / 216.0, 0, 1408 / 2565.0, 2197 / 4104.0, -1 / 5.0, 0}
					};
				case Cash__Karp: // RK45
					return new double[][]{
						new double[]{2 / 10.0, 2 / 10.0},
						new double[]{3 / 10.0, 3 / 40.0, 9 / 40.0},
						new double[]{6 / 10.0, 3 / 10.0, -9 / 10.0, 12 / 10.0},
						new double[]{1, -11 / 54.0, 5 / 2.0, -70 / 27.0, 35 / 27.0},
						new double[]{7 / 8.0, 1631 / 55296.0, 175 / 512.0, 575 / 13824.0, 44275 / 110592.0, 253 / 4096.0},
						new double[]{37 / 378.0, 0, 250 / 621.0, 125 / 594.0, 0, 512 / 1771.0},
						new double[]{2825 / 27648.0, 0, 18575 / 48384.0, 13525 / 55296.0, 277 / 14336.0, 1 / 4.0}
					};
				case Dormand__Prince: // RK45
					return new double[][]{
						new double[]{0.20, 0.20},
						new double[]{0.30, 0.075, 0.225},
						new double[]{0.80, 0.97777777777777777778, -3.7333333333333333333, 3.5555555555555555556},
						new double[]{0.88888888888888888889, 2.9525986892242035401, -11.595793324188385302, 9.8228928516994355674, -0.29080932784636488340},
						new double[]{1.00, 2.8462752525252525253, -10.757575757575757576, 8.9064227177434726234, 0.27840909090909090909, -0.27353130360205831533},
						new double[]{1.00, 0.091145833333333333333, 0, 0.44923629829290207400, 0.65104166666666666667, -0.32237617924528301887, .13095238095238095238},
						new double[]{0.091145833333333333333, 0, 0.44923629829290207400, 0.65104166666666666667, -0.32237617924528301887, .13095238095238095238, 0},
						new double[]{0.089913194444444444444, 0, 0.45348906858340819362, 0.61406250000000000000, -0.27151238207547169811, .089047619047619047619, 0.025}
					};
				default:
					throw new AssertionError("Butcher tableau pending implementation for: " + toString());
			}
		}

		/**
		 * Every implicit type lacks a tableau, so step() fails for those in getButcherTableau
		 * before this value is used.
		 */
		int getType() {
			switch (this) {
				// explicit methods
				case Euler:
				case Midpoint2:
				case Heun2:
				case Ralston2:
				case Kutta3:
				case Heun3:
				case Ralston3:
				case SSP_Runge__Kutta3:
				case Runge__Kutta4:
				case Ralston4:
				case Kutta4:
					return EXPLICIT;
				// embedded methods
				case Heun__Euler:
				case Fehlberg_RK1:
				case Bogacki__Shampine:
				case Runge__Kutta__Fehlberg:
				case Cash__Karp:
				case Dormand__Prince:
					return EMBEDDED;
				// implicit methods
				case Backward_Euler:
				case Implicit_midpoint:
				case Crank__Nicolson:
				case Gauss__Legendre:
				case Diagonally_implicit_Runge__Kutta:
					return IMPLICIT;
				// Gauss-Lobatto implicit methods
				case Lobatto_IIIA:
				case Lobatto_IIIB:
				case Lobatto_IIIC:
				case Lobatto_IIICstar:
					return IMPLICIT | LOBATTO;
				// Radau implicit methods
				case Radau_IA:
				case Radau_IIA:
					return IMPLICIT | RADAU;
				default:
					throw new AssertionError("Type pending implementation: " + toString());
			}
		}

		@Override
		public String toString() {
			// Double underscores become a hyphen before single ones become spaces, so
			// Runge__Kutta__Fehlberg reads "Runge-Kutta-Fehlberg" and SSP_Runge__Kutta3 reads "SSP
			// Runge-Kutta3".
			return name().replaceAll("__", "-").replaceAll("_", " ");
		}
	}

	/**
	 * Ridders-style bracketing: each pass evaluates the midpoint, fits an exponential correction
	 * through the ends, then narrows to a sub-interval that still changes sign. Only the first two
	 * brackets are read; an iteration limit of 0 returns NaN once the end checks pass.
	 */
	public static double findRoot(Equation f, double tolerance, int iterationLimit, double... brackets) {
		double out = Double.NaN,
			x1 = brackets[0],
			x2 = brackets[1],
			x3,
			x4 = Double.NaN,
			f1 = f.eval(x1),
			f2,
			f3,
			f4,
			sqrt;

		// The count is reset first so a caller sees 0 when an end point is already a root or a
		// check throws.
		f.set("number of iterations", 0);
		if (!Double.isFinite(f1)) {
			throw new IllegalArgumentException("Equation returns non-finite value f(" + x1 + ") = " + f1 + ".");
		}
		if (f1 == 0) {
			return x1;
		}
		f2 = f.eval(x2);
		if (!Double.isFinite(f2)) {
			throw new IllegalArgumentException("Equation returns non-finite value f(" + x2 + ") = " + f2 + ".");
		}
		if (f2 == 0) {
			return x2;
		}
		// Both ends having the same sign is rejected; the two values are passed to f before
		// throwing.
		if (f1 * f2 > 0) {
			f.set("first value", f1);
			f.set("second value", f2);
			throw new IllegalArgumentException("Root is not bracketed between f(" + x1 + ") = " + f1 + " and f(" + x2 + ") = " + f2 + ".");
		}
		int i = 0;
		double[] log = new double[iterationLimit];
		for (; i < iterationLimit; i++) {
			x3 = 0.5 * (x1 + x2);
			f3 = f.eval(x3);
			// f1·f2 is negative here, so the root is positive unless f3 is NaN; that case returns
			// the midpoint.
			sqrt = StrictMath.sqrt(f3 * f3 - f1 * f2);
			if (!(sqrt > 0)) {
				out = x3;
				break;
			}
			// For x² - 2 on [0, 2]: x3 = 1, f3 = -1, sqrt(1 + 4) ≈ 2.236, so out = 1 +
			// 1·(-1)·(-1)/2.236 ≈ 1.447.
			out = x3 + (x3 - x1) * StrictMath.signum(f1 - f2) * f3 / sqrt;
			log[i] = out;
			if (!Double.isFinite(out)) {
				System.out.print("");
			}
			// Convergence compares successive estimates; x4 starts as NaN, so the first pass can
			// never stop here.
			if (StrictMath.abs(out - x4) < tolerance) {
				break;
			}
			x4 = out;
			f4 = f.eval(x4);
			// Keeps whichever pair brackets the sign change; in the example f(1.447) ≈ 0.094, so
			// the interval becomes [1, 1.447].
			if (f3 * f4 < 0) {
				x1 = x3;
				f1 = f3;
				x2 = x4;
				f2 = f4;
			} else if (f2 * f4 < 0) {
				x1 = x4;
				f1 = f4;
			} else if (f1 * f4 < 0) {
				x2 = x4;
				f2 = f4;
			}
		}
		// Reports the pass count plus one, so a run that exhausts the limit reports limit + 1.
		f.set("number of iterations", i + 1);
		return out;
	}

	@SuppressWarnings("AssignmentToForLoopParameter")
	public static double step(Equation f, double t, double y, double h, Method method) {
		double bk, c, ak;
		double[][] T = method.getButcherTableau();
		int type = method.getType(),
			n = T.length;
		double[] b = T[n - 1],
			k = new double[n];
		k[0] = f.get(t, y);
		bk = b[0] * k[0];
		switch (type) {
			case Method.EXPLICIT:
				break;
			case Method.EMBEDDED:
				// For embedded methods the last row is a second weight row, so one fewer stage is
				// evaluated.
				n--;
				break;
		}
		for (int i = 1; i < n; i++) {
			// Row i - 1 belongs to stage i, because stage 0 has no row and is evaluated directly
			// at (t, y).
			c = T[i - 1][0];
			ak = 0;
			for (int j = 0; j < i; j++) {
				ak += T[i - 1][j + 1] * k[j];
			}
			k[i] = f.get(t + c * h, y + h * ak);
			bk += b[i] * k[i];
		}
		switch (type) {
			case Method.EXPLICIT:
				break;
			case Method.EMBEDDED:
				// Adds the second-to-last row's weights and removes the last row's ones
				// accumulated above: for Heun-Euler, k0 + (-0.5·k0 + 0.5·k1) gives 0.5·k0 +
				// 0.5·k1. No error estimate is returned.
				for (int i = 0; i < n; i++) {
					bk += (T[n - 1][i] - b[i]) * k[i];
				}
				break;
			default:
				throw new AssertionError("Method pending implementation: " + method);
		}
		return y + h * bk;
	}
}

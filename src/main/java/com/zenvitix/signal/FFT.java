package com.zenvitix.signal;

/**
 * Fast Fourier transform
 */
public class FFT {

	/**
	 * Circular convolution. Note that both inputs are changed due to the
	 * transform.
	 *
	 * @param x Left side operand.
	 * @param y Right side operand.
	 * @return Circular convolution.
	 */
	public static double[][] cconvolve(final double[][] x, final double[][] y) {

		// Only the first rows are compared; transform() checks row count, equal row lengths and
		// power of two. Both inputs are transformed in place, so the caller's arrays hold spectra
		// afterwards.
		if (x[0].length != y[0].length) {
			throw new IllegalArgumentException("Dimensions (x: "
					+ x[0].length + ", y: " + y[0].length
					+ ") don't agree");
		}

		transform(x);
		transform(y);

		double[][] out = new double[2][x[0].length];

		for (int i = 0; i < x[0].length; i++) {
			// Pointwise complex product (a+bi)(c+di) = (ac-bd) + (ad+bc)i. Multiplying spectra
			// gives the circular convolution once inverted.
			out[0][i] = x[0][i] * y[0][i] - x[1][i] * y[1][i];
			out[1][i] = x[0][i] * y[1][i] + x[1][i] * y[0][i];
		}

		inverse(out);
		return out;
	}

	/**
	 * Linear convolution, computed on zero-padded copies of the inputs.
	 *
	 * @param x                Left side operand.
	 * @param y                Right side operand.
	 * @return                 Linear convolution.
	 */
	public static double[][] convolve(final double[][] x, final double[][] y) {
		// Doubling the length keeps a power of 2 and leaves room for the full linear result. For
		// example, two length-4 inputs become length 8, and their 7 output values no longer wrap
		// around.
		final double[][] f = new double[2][2 * x[0].length];
		final double[][] g = new double[2][2 * y[0].length];
		System.arraycopy(x[0], 0, f[0], 0, x[0].length);
		System.arraycopy(x[1], 0, f[1], 0, x[1].length);
		System.arraycopy(y[0], 0, g[0], 0, y[0].length);
		System.arraycopy(y[1], 0, g[1], 0, y[1].length);
		return cconvolve(f, g);
	}

	/**
	 * Inverse Fourier transform.
	 *
	 * @param x                Input and output signal.
	 */
	public static void inverse(final double[][] x) {

		//Inverse by conjugation: conjugate the input, apply the forward
		//transform, then conjugate again and normalise with the length.
		int n = x[0].length;

		// Conjugate the input.
		for (int i = 0; i < n; i++) {
			x[1][i] *= -1.;
		}

		transform(x);

		for (int i = 0; i < n; i++) {
			// Dividing the imaginary part by -n conjugates and normalises in one step.
			x[0][i] /= n;
			x[1][i] /= -n;
		}
	}


	/**
	 * In-place Fourier transform.
	 *
	 * @param x                Complex input (real and imaginary rows) and
	 * frequency domain output.
	 */
	public static void transform(final double[][] x) {

		if (x.length != 2) {
			throw new IllegalArgumentException("Expected two rows, not: "
					+ x.length);
		}

		if (x[0].length != x[1].length) {
			throw new IllegalArgumentException("Number of real ("
					+ x[0].length + ") and imaginary (" + x[1].length
					+ ") values don't agree");
		}

		// A bit count of exactly one rejects zero and non-powers of two; a length of 1 passes.
		if (Integer.bitCount(x[0].length) != 1) {
			throw new IllegalArgumentException("Number of values ("
					+ x[0].length + ") is not a power of 2");
		}

		// For n = 8, numberOfLeadingZeros is 28, so shift = 29. The shift keeps only the low
		// log2(n) bits of the reversed index, so k = 1 (001) maps to j = 4 (100). For n = 1 the
		// shift is 32, which Java treats as 0, and only k = 0 occurs.
		final int shift = 1 + Integer.numberOfLeadingZeros(x[0].length);
		final double[] w = new double[2];
		final double[] tao = new double[2];

		for (int k = 0; k < x[0].length; k++) {

			final int j = Integer.reverse(k) >>> shift;

			// Swapping only when j > k exchanges each pair once and leaves palindromic indices
			// alone.
			if (j > k) {
				w[0] = x[0][j];
				w[1] = x[1][j];
				x[0][j] = x[0][k];
				x[1][j] = x[1][k];
				x[0][k] = w[0];
				x[1][k] = w[1];
			}
		}

		for (int L = 2; L <= x[0].length; L = L + L) {
			for (int k = 0; k < L / 2; k++) {

				// The negative exponent makes this the forward transform; inverse() relies on it.
				final double kth = -2 * k * Math.PI / L;
				w[0] = StrictMath.cos(kth);
				w[1] = StrictMath.sin(kth);

				for (int j = 0; j < x[0].length / L; j++) {

					final int idx = j * L + k;
					final int m = idx + L / 2;

					tao[0] = w[0] * x[0][m] - w[1] * x[1][m];
					tao[1] = w[0] * x[1][m] + w[1] * x[0][m];
					x[0][m] = x[0][idx] - tao[0];
					x[1][m] = x[1][idx] - tao[1];
					x[0][idx] += tao[0];
					x[1][idx] += tao[1];
				}
			}
		}
	}
}

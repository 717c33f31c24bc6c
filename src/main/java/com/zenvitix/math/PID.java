/*
 * Discrete-time PID controller that combines a setpoint-weighted proportional term, an integral
 * with back-calculation toward an external tracking signal, and a filtered derivative acting on
 * the measured value. Each control() call reads state left by the previous call (previous error,
 * output, measurement, tracking value, derivative and integral states) and overwrites it at the
 * end, so calls must come once per sample in time order. A tuning time set to NaN switches its
 * term off. The gain and setpoint-weight setters shift the integral so the output does not jump.
 * track() replaces control() while the output is held externally and preloads the integral.
 * Serialization writes the fields by hand in a fixed order.
 */
package com.zenvitix.math;

import com.zenvitix.gui.Skin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Logger;

public class PID implements Serializable{

	static final long serialVersionUID = 220630L;

	private final static Logger LOGGER = Logger.getLogger(PID.class.getName());

	/**
	 * Discretisation used for the integral, derivative and tracking updates; the tracking update
	 * accepts only BACKWARD_DIFFERENCE and TUSTIN_APPROXIMATION, and any other choice makes
	 * control() throw AssertionError once tracking is active.
	 */
	public static enum Algorithm {
		FORWARD_DIFFERENCE, BACKWARD_DIFFERENCE, TUSTIN_APPROXIMATION, RAMP_EQUIVALENCE;

		@Override
		public String toString() {
			// Keeps the first letter, lowercases the rest and turns underscores into spaces, e.g.
			// TUSTIN_APPROXIMATION becomes "Tustin approximation".
			return name().substring(0, 1) + name().substring(1).toLowerCase().replace('_', ' ');
		}
	}

	public static enum ControlType {
		P, PI, PD, PID, Pessen_integral_rule, some_overshoot, no_overshoot;

		@Override
		public String toString() {
			// Only underscores change, e.g. Pessen_integral_rule becomes "Pessen integral rule"
			// and P stays "P".
			return name().replace('_', ' ');
		}
	}

	private double K, Ti, Td, Tt, D, N, b, c, cPrev, output, I, e, SP, MV, TR;

	private Algorithm Ialg, Dalg, Talg;

	public PID() {
		reset();
	}

	/**
	 * Copies the integrator, filter and history along with the tuning, so the copy carries on from
	 * the same point without a jump.
	 */
	public PID(PID copy) {
		this();
		this.K = copy.K;
		this.Ti = copy.Ti;
		this.Td = copy.Td;
		this.Tt = copy.Tt;
		this.D = copy.D;
		this.N = copy.N;
		this.b = copy.b;
		this.c = copy.c;
		this.cPrev = copy.cPrev;
		this.output = copy.output;
		this.I = copy.I;
		this.e = copy.e;
		this.SP = copy.SP;
		this.MV = copy.MV;
		this.TR = copy.TR;
		this.Ialg = copy.Ialg;
		this.Dalg = copy.Dalg;
		this.Talg = copy.Talg;
	}

	public synchronized double control(double setpoint, double process, double tracking, double timeStep) {
		// A step that is zero, negative or NaN, or a NaN input, leaves all state untouched and
		// repeats the last output.
		if (!(timeStep > 0) || Double.isNaN(setpoint) || Double.isNaN(process)) {
			return output;
		}
		double out = 0,
			error = setpoint - process;
		if (Double.isFinite(K)) {
			// With K = 2, b = 0.5, setpoint 10 and process 4 this gives 2 * (5 - 4) = 2, while the
			// integral below still acts on the full error of 6.
			out = K * (b * setpoint - process);
			if (Double.isFinite(Ti)) {
				switch (Ialg) {
					case FORWARD_DIFFERENCE:
						// The forward form uses the error stored by the previous call (field e),
						// the backward form the current error, and the last two cases average
						// both.
						I += (K / Ti) * e * timeStep;
						break;
					case BACKWARD_DIFFERENCE:
						I += (K / Ti) * error * timeStep;
						break;
					case TUSTIN_APPROXIMATION:
					case RAMP_EQUIVALENCE:
						I += (K / (2 * Ti)) * (e + error) * timeStep;
						break;
					default:
						throw new AssertionError("Unsupported integral algorithm: " + Ialg);
				}
				// Back-calculation: the integral is pulled toward the tracking value at rate 1/Tt,
				// using the previous output; e.g. tracking 5, output 8, Tt 2, step 0.1 subtracts
				// 0.15.
				if (Double.isFinite(Tt) && Double.isFinite(tracking)) {
					switch (Talg) {
						case BACKWARD_DIFFERENCE:
							I += ((tracking - output) / Tt) * timeStep;
							break;
						case TUSTIN_APPROXIMATION:
							// Averages the previous and current tracking values; if the stored one
							// is not finite the current value is used twice.
							I += (((Double.isFinite(TR) ? TR : tracking) + tracking - 2 * output) / (2 * Tt)) * timeStep;
							break;
						default:
							throw new AssertionError("Unsupported tracking algorithm: " + Talg);
					}
				}
				if (!Double.isFinite(I)) {
					LOGGER.severe("Invalid integral: " + I);
				}
				out += I;
			}
			// The derivative uses only the change in measurement (process - MV), so setpoint steps
			// cause no kick; N limits the high-frequency gain and D keeps the filtered value
			// between calls.
			if (Double.isFinite(Td)) {
				switch (Dalg) {
					case FORWARD_DIFFERENCE:
						out += D = (1.0 - N * timeStep / Td) * D - K * N * (process - MV);
						break;
					case BACKWARD_DIFFERENCE:
						out += D = (Td / (Td + N * timeStep)) * (D - K * N * (process - MV));
						break;
					case TUSTIN_APPROXIMATION:
						out += D = ((2 * Td - N * timeStep) * D - 2 * K * N * Td * (process - MV)) / (2 * Td + N * timeStep);
						break;
					case RAMP_EQUIVALENCE:
						// This local e shadows the error field, which is why the state update
						// below writes this.e.
						double e = StrictMath.expm1(-N * timeStep / Td);
						out += D = (e + 1) * D + (K * Td * e / timeStep) * (process - MV);
						break;
					default:
						throw new AssertionError("Unsupported derivative algorithm: " + Dalg);
				}
			}
		}
		if (!Double.isFinite(out)) {
			LOGGER.severe("Invalid output: " + out);
		}
		// These values become the "previous" sample for the next call, so they must be stored only
		// after every term above has used the old ones.
		SP = setpoint;
		MV = process;
		TR = tracking;
		this.e = error;
		cPrev = c;
		this.output = out;
		return out;
	}

	public Algorithm getDerivativeAlgorithm() {
		return Dalg;
	}

	public double getDerivativeSetpointWeight() {
		return c;
	}

	public double getDerivativeTime() {
		return Td;
	}

	public double getError() {
		return e;
	}

	public double getFilterConstant() {
		return N;
	}

	public Algorithm getIntegralAlgorithm() {
		return Ialg;
	}

	public double getIntegralTime() {
		return Ti;
	}

	public double getProcessValue() {
		return MV;
	}

	public double getProportionalGain() {
		return K;
	}

	public double getProportionalSetpointWeight() {
		return b;
	}

	public double getSetpointValue() {
		return SP;
	}

	public String getToolTipText() {
		return String.format("<html>K: %s<br>Ti: %s s<br>Td: %s s<br>Tt: %s s<br></html>",
			Skin.format(K),
			Skin.format(Ti),
			Skin.format(Td),
			Skin.format(Tt));
	}

	public Algorithm getTrackingAlgorithm() {
		return Talg;
	}

	public double getTrackingTime() {
		return Tt;
	}

	public double getTrackingValue() {
		return TR;
	}

	/**
	 * Reads the fields in exactly the order writeObject writes them; changing either method alone
	 * breaks existing streams.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		K = in.readDouble();
		Ti = in.readDouble();
		Td = in.readDouble();
		Tt = in.readDouble();
		D = in.readDouble();
		N = in.readDouble();
		b = in.readDouble();
		c = in.readDouble();
		cPrev = in.readDouble();
		output = in.readDouble();
		I = in.readDouble();
		e = in.readDouble();
		SP = in.readDouble();
		MV = in.readDouble();
		TR = in.readDouble();
		Algorithm[] algorithms = Algorithm.values();
		// Algorithms are stored as their ordinal in one byte, so reordering or inserting enum
		// constants changes what older streams decode to.
		Ialg = algorithms[in.readByte()];
		Dalg = algorithms[in.readByte()];
		Talg = algorithms[in.readByte()];
	}

	/**
	 * Defaults give a zero gain with every timed term off, so control() returns 0 until tuned;
	 * final because the constructor calls it.
	 */
	public final void reset() {
		TR = MV = SP = e = I = output = D = K = 0.0;
		Tt = Td = Ti = Double.NaN;
		cPrev = c = b = 1.0;
		N = 10;
		Ialg = Dalg = Talg = Algorithm.BACKWARD_DIFFERENCE;
	}

	public PID setDerivativeAlgorithm(Algorithm value) {
		Dalg = value;
		return this;
	}

	public PID setDerivativeSetpointWeight(double value) {
		c = value;
		return this;
	}

	public PID setDerivativeTime(double value) {
		Td = value;
		return this;
	}

	public PID setFilterConstant(double value) {
		N = value;
		return this;
	}

	public PID setIntegralAlgorithm(Algorithm value) {
		Ialg = value;
		return this;
	}

	public PID setIntegralTime(double value) {
		Ti = value;
		return this;
	}

	public PID setProportionalGain(double value) {
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("Setting proportional gain to " + value + " would corrupt this state.");
		}
		I += K * (b * SP - MV);
		K = value;
		I -= K * (b * SP - MV);
		return this;
	}

	public PID setProportionalSetpointWeight(double value) {
		// Same compensation as the gain setter, applied to the setpoint weight.
		I += K * (b * SP - MV);
		b = value;
		I -= K * (b * SP - MV);
		return this;
	}

	public PID setTrackingAlgorithm(Algorithm value) {
		Talg = value;
		return this;
	}

	public PID setTrackingTime(double value) {
		Tt = value;
		return this;
	}

	/**
	 * Ultimate-gain (Ziegler-Nichols style) tuning: ultimate gain 10 and period 2 with type PID
	 * give Kp 6, Ti 1, Td 0.25 and Tt = sqrt(1 * 0.25) = 0.5. NaN times leave those terms off.
	 */
	public PID setZieglerNichols(double ultimateGain, double oscillationPeriod, ControlType type) {
		if (type == null) {
			throw new IllegalArgumentException("Control type not provided.");
		}
		double Kp, Ti, Tt, Td;

		// tuning rules based on the ultimate gain and the oscillation period
		switch (type) {
			case P:
				Kp = 0.5 * ultimateGain;
				Ti = Tt = Td = Double.NaN;
				break;
			case PI:
				Kp = 0.45 * ultimateGain;
				Ti = Tt = 0.80 * oscillationPeriod;
				Td = Double.NaN;
				break;
			case PD:
				Kp = 0.80 * ultimateGain;
				Ti = Double.NaN;
				Td = Tt = 0.125 * oscillationPeriod;
				break;
			case PID:
				Kp = 0.60 * ultimateGain;
				Ti = 0.50 * oscillationPeriod;
				Td = 0.125 * oscillationPeriod;
				Tt = StrictMath.sqrt(Ti * Td); // geometric mean
				break;
			case Pessen_integral_rule:
				Kp = 0.70 * ultimateGain;
				Ti = 0.40 * oscillationPeriod;
				Td = 0.15 * oscillationPeriod;
				Tt = StrictMath.sqrt(Ti * Td); // geometric mean
				break;
			case some_overshoot:
				Kp = 0.33 * ultimateGain;
				Ti = 0.50 * oscillationPeriod;
				Td = 0.33 * oscillationPeriod;
				Tt = StrictMath.sqrt(Ti * Td); // geometric mean
				break;
			case no_overshoot:
				Kp = 0.20 * ultimateGain;
				Ti = 0.50 * oscillationPeriod;
				Td = 0.33 * oscillationPeriod;
				Tt = StrictMath.sqrt(Ti * Td); // geometric mean
				break;
			default:
				throw new AssertionError("Unsupported control type: " + type);
		}
		// Goes through setProportionalGain, so the integral is compensated and a non-finite
		// ultimate gain throws.
		return setProportionalGain(Kp).setIntegralTime(Ti).setDerivativeTime(Td).setTrackingTime(Tt);
	}

	@Override
	public String toString() {
		// Terms whose time is not finite are left out, so a P-only controller prints only its
		// gain.
		String out = "K: " + Skin.format(K);
		if (Double.isFinite(Ti)) {
			out += ", Ti: " + Skin.format(Ti) + " s";
		}
		if (Double.isFinite(Td)) {
			out += ", Td: " + Skin.format(Td) + " s";
		}
		if (Double.isFinite(Tt)) {
			out += ", Tt: " + Skin.format(Tt) + " s";
		}
		return out;
	}

	/**
	 * While the output is imposed from outside, the integral is set to that value, so once
	 * control() resumes the output starts from there (exactly so when P and D are near zero). A
	 * zero or negative step changes nothing.
	 */
	public synchronized double track(double tracking, double timeStep) {
		if (timeStep <= 0) {
			return output;
		}
		cPrev = c;
		TR = tracking;
		I = tracking;
		return output = tracking;
	}

	/**
	 * Fifteen doubles followed by three one-byte algorithm ordinals; readObject depends on this
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeDouble(K);
		out.writeDouble(Ti);
		out.writeDouble(Td);
		out.writeDouble(Tt);
		out.writeDouble(D);
		out.writeDouble(N);
		out.writeDouble(b);
		out.writeDouble(c);
		out.writeDouble(cPrev);
		out.writeDouble(output);
		out.writeDouble(I);
		out.writeDouble(e);
		out.writeDouble(SP);
		out.writeDouble(MV);
		out.writeDouble(TR);
		out.writeByte(Ialg.ordinal());
		out.writeByte(Dalg.ordinal());
		out.writeByte(Talg.ordinal());
	}
}

/*
 * Decides whether timed samples have settled. With a numeric setpoint, each value must lie within
 * threshold of it. With a NaN setpoint, the spread between the lowest and highest value seen must
 * stay below threshold. Either way, more than duration must also have passed since timing began.
 * The limits and start time persist across isStable calls until reset, and every setter calls
 * reset.
 */
package com.zenvitix.math;

public class Zen {

    private double setpoint;
    private double threshold;
    private double duration;
    private double lastTime;
    private final double[] LIMITS;

    public Zen(double setpoint, double threshold, double duration) {
        this.setpoint = setpoint;
        this.threshold = threshold;
        this.duration = duration;
        // Must exist before reset() runs, because reset writes into it.
        this.LIMITS = new double[2];
        reset();
    }

    public double getDuration() {
        return duration;
    }

    public double getSetpoint() {
        return setpoint;
    }

    public double getThreshold() {
        return threshold;
    }

    public boolean isStable(double value, double time) {
        final boolean out;
        // The first sample seeds both limits and the start time. The spread only widens
        // afterwards, so once it reaches threshold the result stays false until reset.
        if (Double.isNaN(setpoint)) {
            if (Double.isNaN(LIMITS[0])) {
                LIMITS[0] = LIMITS[1] = value;
                lastTime = time;
                return false;
            } else {
                if (value < LIMITS[0]) {
                    LIMITS[0] = value;
                } else if (value > LIMITS[1]) {
                    LIMITS[1] = value;
                }
                out = LIMITS[1] - LIMITS[0] < threshold;
            }
        } else {
            // Timing starts at the first in-band value, and leaving the band clears it. With
            // setpoint 10, threshold 0.5 and duration 2: 10.2 at t=0, then 9.9 at t=3, gives 3 - 0
            // > 2, so true.
            if (out = Math.abs(setpoint - value) < threshold) {
                if (Double.isNaN(lastTime)) {
                    lastTime = time;
                }
            } else {
                reset();
            }
        }
        return out && time - lastTime > duration;
    }

    public final void reset() {
        LIMITS[1] = LIMITS[0] = lastTime = Double.NaN;
    }

    public Zen setDuration(double duration) {
        this.duration = duration;
        reset();
        return this;
}

    public Zen setSetpoint(double setpoint) {
        this.setpoint = setpoint;
        reset();
        return this;
    }

    public Zen setThreshold(double threshold) {
        this.threshold = threshold;
        reset();
        return this;
    }

    @Override
    public String toString() {
        return String.format("Zen[setpoint: %g, threshold: %g, duration: %g]", setpoint, threshold, duration);
    }
}

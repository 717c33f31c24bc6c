/*
 * Holds a fixed-length array of doubles and provides element-wise arithmetic, dot and cross
 * products, norms and factories for filled vectors. Most arithmetic comes in two forms: the plain
 * method copies this vector and changes the copy, and the method ending in This changes this
 * vector's array in place. Element-wise operations that take another Vector throw
 * IllegalArgumentException when the lengths differ. The cross product and element access by axis
 * instead require both vectors to have exactly three elements.
 */
package com.zenvitix.math;

import java.util.Arrays;

@SuppressWarnings("ImmutableExceptionThrown")
public class Vector {

    public enum Element {
        X, Y, Z
    }

    /**
     * Set once, from the length at construction. DATA is final and only its elements are ever
     * written, so the length, and with it this flag, never changes.
     */
    public final boolean IS_R3;
    /**
     * The array constructor stores a clone, so later changes to the caller's array don't reach
     * this vector.
     */
    final double[] DATA;

    /**
     * A null array fails on the length read with a NullPointerException.
     */
    public Vector(double[] vector) {
        IS_R3 = vector.length == 3;
        DATA = vector.clone();
    }

    /**
     * Builds three elements, all equal to value; new Vector(2) gives (2, 2, 2).
     */
    public Vector(double value) {
        this(value, 3);
    }

    public Vector(double x, double y, double z) {
        this(new double[] {x, y, z});
    }

    /**
     * Any dimension other than 3 leaves IS_R3 false, so cross and get reject the result. A
     * negative dimension makes the allocation throw NegativeArraySizeException.
     */
    public Vector(double value, int dimension) {
        IS_R3 = dimension == 3;
        DATA = new double[dimension];
        Arrays.fill(DATA, value);
    }

    public Vector abs() {
        // Copying through the array constructor gives the result the same length and IS_R3 as this
        // vector; each copied element is then overwritten.
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] = Math.abs(DATA[i]);
        }
        return out;
    }

    public void absThis() {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = Math.abs(DATA[i]);
        }
    }

    public Vector add(double scalar) {
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] += scalar;
        }
        return out;
    }

    public Vector add(Vector vector) {
        checkDim(vector);
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] += vector.DATA[i];
        }
        return out;
    }

    public void addThis(double scalar) {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] += scalar;
        }
    }

    public void addThis(Vector vector) {
        checkDim(vector);
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] += vector.DATA[i];
        }
    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private void checkDim(Vector vector) {
        if (DATA.length != vector.DATA.length) {
            throw new IllegalArgumentException("Vector operation requires equal dimensions");
        }
    }

    /**
     * get passes this vector as the argument, so for get only its own length matters.
     */
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private void checkR3(Vector vector) {
        if (!IS_R3 || !vector.IS_R3) {
            throw new IllegalArgumentException("Vector operation requires 3D");
        }
    }

    /**
     * Right-handed cross product. For (1, 0, 0) and (0, 1, 0) the third entry is 1*1 - 0*0 = 1 and
     * the other two are 0, giving (0, 0, 1).
     */
    public Vector cross(Vector vector) {
        checkR3(vector);
        return new Vector(new double[]{
            DATA[1] * vector.DATA[2] - DATA[2] * vector.DATA[1],
            DATA[2] * vector.DATA[0] - DATA[0] * vector.DATA[2],
            DATA[0] * vector.DATA[1] - DATA[1] * vector.DATA[0]
        });
    }

    /**
     * IEEE division applies, so a zero scalar gives infinities, or NaN where the element is also
     * zero, rather than an exception.
     */
    public Vector div(double scalar) {
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] /= scalar;
        }
        return out;
    }

    public Vector div(Vector vector) {
        checkDim(vector);
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] /= vector.DATA[i];
        }
        return out;
    }

    /**
     * Multiplies by the reciprocal, so a result can differ from div(scalar) in the last bit. A
     * zero scalar gives 1/0 = Infinity, so elements become infinite or NaN.
     */
    public void divThis(double scalar) {
        this.mulThis(1 / scalar);
    }

    public void divThis(Vector vector) {
        checkDim(vector);
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] /= vector.DATA[i];
        }
    }

    public double dot(Vector vector) {
        checkDim(vector);
        double out = 0.0;
        for (int i = 0; i < DATA.length; i++) {
            out += DATA[i] * vector.DATA[i];
        }
        return out;
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares the exact values, treating NaN as equal to NaN and 0.0 as unequal
        // to -0.0. IS_R3 needs no check because it follows from the length.
        return obj != null && this.getClass() == obj.getClass() && Arrays.equals(DATA, ((Vector) obj).DATA);
    }

    /**
     * The ordinal picks the index: X = 0, Y = 1, Z = 2.
     */
    public double get(Element element) {
        checkR3(this);
        return DATA[element.ordinal()];
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + Arrays.hashCode(DATA);
        return hash;
    }

    public Vector mul(double scalar) {
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] *= scalar;
        }
        return out;
    }

    public Vector mul(Vector vector) {
        checkDim(vector);
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] *= vector.DATA[i];
        }
        return out;
    }

    public void mulThis(double scalar) {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] *= scalar;
        }
    }

    public void mulThis(Vector vector) {
        checkDim(vector);
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] *= vector.DATA[i];
        }
    }

    public Vector neg() {
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] *= -1;
        }
        return out;
    }

    public void negThis() {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] *= -1;
        }
    }

    /**
     * Euclidean length. Two elements use hypot, which avoids intermediate overflow; any other
     * length takes the square root of the dot product with itself. (3, 4) gives 5.
     */
    public double norm() {
        return DATA.length == 2 ? StrictMath.hypot(DATA[0], DATA[1]) : StrictMath.sqrt(dot(this));
    }

    public double norm(final double type) {
        // Both infinities pass this check. NaN also passes, since NaN < 1 is false, and the
        // general formula then yields NaN.
        if (type < 1 && !Double.isInfinite(type)) {
            throw new IllegalArgumentException("Norm type should be greater than or equal to one.");
        }

        double tmp = 0;
        if (type == 1) {
            for (double i : DATA) {
                tmp += Math.abs(i);
            }
            return tmp;
        } else if (type == 2) {
            return norm();
        } else if (type == Double.POSITIVE_INFINITY) {
            for (double i : DATA) {
                tmp = StrictMath.max(tmp, Math.abs(i));
            }
            return tmp;
        } else if (type == Double.NEGATIVE_INFINITY) {
            // Starting at +infinity lets the first element replace it, so an empty vector returns
            // +infinity.
            tmp = Double.POSITIVE_INFINITY;
            for (double i : DATA) {
                tmp = StrictMath.min(tmp, Math.abs(i));
            }
            return tmp;
        }

        // default
        for (double i : DATA) {
            // For p = 3 and (1, 2), the sum is 1 + 8 = 9 and the result is 9^(1/3), about 2.08.
            tmp += StrictMath.pow(Math.abs(i), type);
        }
        return StrictMath.pow(tmp, 1.0 / type);
    }

    public static Vector ones() {
        return ones(3);
    }

    public static Vector ones(int size) {
        double[] data = new double[size];
        Arrays.fill(data, 1);
        return new Vector(data);
    }

    public void onesThis() {
        Arrays.fill(DATA,1);
    }

    /**
     * Only the copy is reversed; this vector keeps its order.
     */
    public Vector reverse() {
        Vector out = new Vector(DATA);
        out.reverseThis();
        return out;
    }

    public void reverseThis() {
        Num.reverse(DATA);
    }

    public Vector rotate(double orientation, double inclination) {
        return rotate(orientation, inclination, this);
    }

    /**
     * Passes the vector to the dot method of the matrix that Matrix.rotate builds from the two
     * angles. The instance form passes this vector.
     */
    public static Vector rotate(double orientation, double inclination, Vector vector) {
        return Matrix.rotate(orientation, inclination).dot(vector);
    }

    public Vector sub(double scalar) {
        return this.add(-scalar);
    }

    public Vector sub(Vector vector) {
        checkDim(vector);
        Vector out = new Vector(DATA);
        for (int i = 0; i < DATA.length; i++) {
            out.DATA[i] -= vector.DATA[i];
        }
        return out;
    }

    public double sum() {
        double out = 0;
        for (double datum : DATA) {
            out += datum;
        }
        return out;
    }

    public void subThis(double scalar) {
        this.addThis(-scalar);
    }

    public void subThis(Vector vector) {
        checkDim(vector);
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] -= vector.DATA[i];
        }
    }

    /**
     * Returns a clone, so callers can't change this vector through the array.
     */
    public double[] toArray() {
        return DATA.clone();
    }

    @Override
    public String toString() {
        // For (1, 2) this gives "||  1.000  2.000|| =  2.236": each element and the norm are
        // padded to six characters with three decimals.
        String out = "||";
        for (int i = 0; i < DATA.length; i++) {
            out += String.format(" %6.3f", DATA[i]);
        }
        out += String.format("|| = %6.3f", norm());
        return out;
    }

    public double[] unique() {
        return Num.unique(DATA);
    }

    /**
     * A zero vector gives 0/0 for each element, so every element becomes NaN.
     */
    public Vector unit() {
        return div(norm());
    }

    public static Vector zeros() {
        return zeros(3);
    }

    public static Vector zeros(int size) {
        return new Vector(0, size);
    }

    public void zerosThis() {
        Arrays.fill(DATA,0);
    }
}

package com.zenvitix.math;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class Equation {

  private int numberOfEvaluations = 0;
  /**
   * Entries are never removed. The cache grows by one entry per distinct argument key.
   */
  private final Map<Integer, Double> CACHE = new HashMap<>();
  private final Map<Integer, double[]> CACHE_ARGS = new HashMap<>();
  private final Map<String, Double> VALUES = new HashMap<>();

  /**
   * The Equation method is meant to be used as super class in the inheritance instantiation of one
   * or more variable equations.
   * <p>
   * The class works using set and get string-based methods for named values, and a evaluate method
   * that must be extended, such that the more efficient additional calculation caching features can
   * be applied.
   */
  protected Equation() {
    // Necessary but currently unused super class constructor
  }

  /**
   * Evaluates the function at the given point.
   *
   * @param x evaluation point
   * @return result of the function evaluation
   */
  public abstract double eval(double... x);

  /**
   * Return the value stored by using {@link #set(String, double)}
   *
   * @param name the name of stored value
   * @return stored value, or NaN if none was stored
   * @see #getNumberOfEvaluations()
   */
  public double get(String name) {
    // A stored NaN cannot be told apart from a name that was never set.
    return VALUES.getOrDefault(name, Double.NaN);
  }

  /**
   * Evaluates the Equation at the given point. The evaluation is only performed if its result is
   * not yet present in the cache map, which is keyed by a hash of the arguments.
   *
   * @param x value for the independent variable
   * @return function output at the x point
   */
  public final double get(double... x) {
    int hash = 7;
    for (double xi : x) {
      // Each argument is folded as Double.hashCode does, with a factor of 59. Order matters, and
      // an empty argument list always keys to 7.
      hash = 59 * hash + (int) (Double.doubleToLongBits(xi) ^ (Double.doubleToLongBits(xi) >>> 32));
    }
    // eval runs when the key is missing, or when the key holds a different argument list. A cached
    // NaN result is also reused, because containsKey is checked rather than the value.
    if (!CACHE.containsKey(hash)) {
      CACHE.put(hash, eval(x));
      CACHE_ARGS.put(hash, x.clone());
    } else if (!Arrays.equals(CACHE_ARGS.get(hash), x)) {
      return eval(x);
    }
    return CACHE.get(hash);
  }

  /**
   * Return the number of evaluations of this function (not counting cached values).
   *
   * @return number of evaluations
   * @see #get(String)
   **/
  public int getNumberOfEvaluations() {
    return numberOfEvaluations;
  }

  /**
   * Increments by one the number of evaluations done.
   *
   * Should be used only WITHOUT using the caching methods.
   * @see #getNumberOfEvaluations()
   */
  public void incrementNumberOfEvaluations() {
    numberOfEvaluations++;
  }

  /**
   * Allows to store with simple labels quantitative data using a {@link HashMap}.
   *
   * @param name the label that is assigned the value
   * @param value the value
   */
  public void set(String name, double value) {
    VALUES.put(name, value);
  }

  /**
   * Prints information of the equation in String format.
   *
   * @return information of the equation
   */
  @Override
  public String toString() {
    String str = "Number of evaluations: " + numberOfEvaluations + "\n";
    // HashMap iteration order is unspecified, so the order of the value lines may differ between
    // runs.
    for (String key : VALUES.keySet()) {
      str += key + ": " + VALUES.get(key) + "\n";
    }
    return str;
  }
}

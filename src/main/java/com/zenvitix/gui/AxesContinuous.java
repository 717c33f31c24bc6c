/*
 * Keeps named time series, each held sorted by time, and recomputes the overall minimum and
 * maximum of time and value after every change. add appends a point and keep trims every series to
 * an inclusive time window, and both repaint afterwards.
 */
package com.zenvitix.gui;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class AxesContinuous extends JComponent {

  /**
   * LinkedHashMap keeps series in the order their keys were first added.
   */
  private final Map<String, List<DataPoint>> DATA = new LinkedHashMap<>();
  /**
   * LIMITS[0] holds the minimum time and value, LIMITS[1] the maxima. With no points they become
   * the extreme sentinel values from updateLimits.
   */
  private final DataPoint[] LIMITS = new DataPoint[2];

  public void add(String key, long time, double value) {
    if (!DATA.containsKey(key)) {
      DATA.put(key, new ArrayList<DataPoint>());
    }
    List<DataPoint> dataPoints = DATA.get(key);
    dataPoints.add(new DataPoint(time, value));
    // Sorting after each add lets the first and last points give each series' time range.
    // Collections.sort is stable, so equal times keep insertion order.
    Collections.sort(dataPoints);
    updateLimits();
    repaint();
  }

  @Override
  public void paintComponent(Graphics graphics) {
  }

  /**
   * @param timeRange [min time; max time] includes end points
   */
  public void keep(long[] timeRange) {
    for (List<DataPoint> dataPoints : DATA.values()) {
      // Strict comparisons mean a series that touches either end of the range still goes through
      // the per-point check. For example, with range [10, 20] a series spanning 12..18 is skipped.
      if (dataPoints.isEmpty() || (dataPoints.get(0).TIME > timeRange[0] && dataPoints.get(dataPoints.size() - 1).TIME < timeRange[1])) {
        //All data to keep: when first and last are within range
        continue;
      }
      for (Iterator<DataPoint> iterator = dataPoints.iterator(); iterator.hasNext();) {
        DataPoint dataPoint = iterator.next();
        // Both ends of the range are kept.
        if (dataPoint.TIME >= timeRange[0] && dataPoint.TIME <= timeRange[1]) {
          continue;
        }
        iterator.remove();
      }
    }
    updateLimits();
    repaint();
  }

  private void updateLimits() {
    long[] timeLims = {Long.MAX_VALUE, Long.MIN_VALUE};
    double[] valueLims = {Double.MAX_VALUE, -Double.MAX_VALUE};
    for (List<DataPoint> dataPoints : DATA.values()) {
      if (dataPoints.isEmpty()) {
        continue;
      }
      // Time extremes come from the sorted ends, while value extremes need a full scan.
      timeLims[0] = Math.min(dataPoints.get(0).TIME, timeLims[0]);
      timeLims[1] = Math.max(dataPoints.get(dataPoints.size() - 1).TIME, timeLims[1]);
      for (DataPoint dataPoint : dataPoints) {
        valueLims[0] = Math.min(dataPoint.VALUE, valueLims[0]);
        valueLims[1] = Math.max(dataPoint.VALUE, valueLims[1]);
      }
    }
    LIMITS[0] = new DataPoint(timeLims[0], valueLims[0]);
    LIMITS[1] = new DataPoint(timeLims[1], valueLims[1]);
  }

  private class DataPoint implements Comparable<DataPoint> {

    private final long TIME;
    private final double VALUE;

    private DataPoint(long time, double value) {
      this.TIME = time;
      this.VALUE = value;
    }

    @Override
    public int compareTo(AxesContinuous.DataPoint o) {
      // Ordering is by time only.
      return Long.compare(TIME, o.TIME);
    }

  }

}

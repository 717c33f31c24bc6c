/*
 * Declares one method that returns tooltip text formatted as HTML.
 */
package com.zenvitix.gui;

public interface ToolTip {
  
  public String getToolTipHTML();
}

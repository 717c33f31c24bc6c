package com.zenvitix;

/**
 * Defines the requirements for an object able to display progress.  Example:
 * javax.swing.JProgressBar.
 */
public interface Progress {
    /**
     * Sets the current state of progress to <code>percent</code>.
     * @param percent
     */
    public void setValue(int percent);
}

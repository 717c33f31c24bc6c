package com.zenvitix.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Frame that reports whether it is constructed on the Swing event dispatch thread.
 */
public class MemoryViewer extends JFrame {

    static final String APP_NAME = "Memory";

    /**
     * Constructor, printing whether it runs on the Swing event dispatch thread.
     */
    public MemoryViewer() {
        super(APP_NAME);
        // Prints true only when construction runs on the event dispatch thread, where Swing
        // components belong.
        System.out.println("Swing EDT: " + SwingUtilities.isEventDispatchThread());
    }
}

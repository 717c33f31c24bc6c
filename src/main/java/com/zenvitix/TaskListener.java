package com.zenvitix;

/**
 * Defines the requirements for a listener for actions related to tasks.
 */
public abstract class TaskListener {

    /**
     * This method is called when an abortable task is aborted.
     */
    public void taskAborted(String reason) {
    }

    /**
     * This method is called when an abortable task is completed successfully.
     */
    public void taskCompleted() {
    }
}

package com.zenvitix.signal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Signal merger.
 *
 */
class MergeTask implements Callable<List<Signal>> {

    /**
     * Input signals.
     */
    private final List<Signal> SIGNALS;
    /**
     * Gap time threshold to start a new signal.
     */
    private final long[] GAP_THRESHOLD;

    /**
     * Construct a MergeTask.
     *
     * @param signals      Signals.
     * @param gapThreshold Gap time.
     */
    MergeTask(final List<Signal> signals, final long... gapThreshold) {
        // The list is copied so that changes the caller makes afterwards don't reach the merge.
        // The threshold array is kept as passed.
        SIGNALS = new ArrayList<>(signals);
        GAP_THRESHOLD = gapThreshold;
    }

    @Override
    public List<Signal> call() throws Exception {
        // Exceptions from the merge reach whoever calls get() on the Future.
        return Signal.merge(SIGNALS, GAP_THRESHOLD);
    }
}

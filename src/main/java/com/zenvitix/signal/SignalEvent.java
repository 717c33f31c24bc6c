/*
 * Defines an event that carries a source and a hash code supplied by the caller, together with the
 * Listener callbacks through which signal views report their state, issues, messages, edits and
 * updated signals.
 */
package com.zenvitix.signal;

import java.io.File;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;

public class SignalEvent {
    protected final int HASH_CODE;
    protected final Object SOURCE;
    
    public SignalEvent(Object source, int hashCode) {
        SOURCE = source;
        HASH_CODE = hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two events of the same class are equal whenever their hash codes match, whatever their
        // sources are.
        return obj != null && getClass() == obj.getClass() && HASH_CODE == obj.hashCode();
    }

    public Object getSource() {
        return SOURCE;
    }
    
    @Override
    public int hashCode() { return HASH_CODE; }
    
    public static interface Listener extends EventListener {
        public void busy();
        public void fireIssue(Throwable issue);
        public File getDirectory();
        public List<Signal> getSignals();
        public void message(String text);
        public void noIssues();
        public void ready();
        public void setChanged(boolean changed);
        public void showWindow(boolean show);
        public void signalEdited(SignalEvent event);
        public void signalsUpdated(Collection<Signal> signals);
    }
}

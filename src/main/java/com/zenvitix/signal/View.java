/*
 * Holds one named view: optional low and high limits and an interval, each NaN when unset, plus an
 * ordered list of Change entries. A view is built empty, copied from another view, or read from a
 * DOM element, and makeElement writes the same attributes and children back out. makePanel builds
 * Swing fields that edit the limits and interval in place. Listeners sit in one static list shared
 * by every view, so events from any view reach all of them.
 */
package com.zenvitix.signal;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class View {

    /**
     * Step interval; NaN means unset, and in that case makeElement leaves it out and makePanel
     * shows an empty field.
     */
    double interval = Double.NaN;

    /**
     * Index 0 is the low limit and index 1 the high limit, both NaN when unset; the array
     * reference is final, but the XML constructor and the panel's key listener overwrite its
     * entries.
     */
    final double LIMS[] = {Double.NaN, Double.NaN};

    static final String ELEMENT_NAME = "view";

    String name;

    /**
     * Kept in display order, since addChange can insert at a given position.
     */
    final List<Change> CHANGES;

    /**
     * Static, so one list serves all views and every listener hears events from every view; a
     * listener stays until removeChangeListener drops it.
     */
    static final List<ChangeListener> CHANGE_LISTENERS = new ArrayList<ChangeListener>();

    final Action NEW_CHANGE_ACTION;

    /**
     * Lets View objects be passed through Swing data transfer, keyed by this class.
     */
    static final DataFlavor DATA_FLAVOUR = new DataFlavor(View.class, View.class.getName());

    View(String name) {
        this.name = name;
        this.CHANGES = new ArrayList<Change>();

        // Each view has its own action, so the button always adds the new change to the view that
        // built it.
        this.NEW_CHANGE_ACTION = new AbstractAction("New Change") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Starts a blank change comparing the tag for equality with an empty string. It
                // goes through addChange, so listeners are told, and it is appended at the end.
                addChange(new Change(null, Change.Property.TAG, Change.Condition
                        .EQUALS, "", View.this));
            }

        };
    }

    /**
     * Copies each change with this view as its new owner. Limits and interval are not copied and
     * stay NaN, and no listener is notified.
     */
    View(View view, String name) {
        this(name);

        for (Change change : view.CHANGES) {
            CHANGES.add(new Change(change, this));
        }
    }

    /**
     * A missing attribute leaves its value NaN. A missing name attribute gives the empty string,
     * as DOM's getAttributeNS does.
     */
    View(Element element) {
        this(element.getAttributeNS(null, "name"));

        LIMS[1] = element.hasAttributeNS(null, "high-limit") ?
                Num.parseDouble(element.getAttributeNS(null, "high-limit")) :
                Double.NaN;
        interval = element.hasAttributeNS(null, "interval") ?
                Num.parseDouble(element.getAttributeNS(null, "interval")) :
                Double.NaN;
        LIMS[0] = element.hasAttributeNS(null, "low-limit") ?
                Num.parseDouble(element.getAttributeNS(null, "low-limit")) :
                Double.NaN;

        // getElementsByTagNameNS matches change elements at any depth below this element, in
        // document order, and not only direct children.
        NodeList changes = element.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib",
                "change");

        for (int i = 0; i < changes.getLength(); i++) {
            CHANGES.add(new Change(changes.item(i), this));
        }
    }

    View(Node node) {
        // A node that is not an Element fails here with ClassCastException.
        this((Element) node);
    }

    /**
     * Only the first index is used, and with no index the change is appended. An index outside
     * 0..size throws from List.add before any listener runs.
     */
    final void addChange(Change change, int... indices) {
        if (indices.length > 0) {
            CHANGES.add(indices[0], change);
        }
        else {
            CHANGES.add(change);
        }

        // Listeners are notified only after the list holds the change, so they can read it back.
        ChangeEvent event = new ChangeEvent(change);
        for (ChangeListener listener : View.CHANGE_LISTENERS) {
            listener.changeAdded(event);
        }
    }

    static void addChangeListener(ChangeListener listener) {
        CHANGE_LISTENERS.add(listener);
    }

    /**
     * The key listener in makePanel passes null, so listeners must accept a null event here.
     */
    void fireChangeChanged(ChangeEvent event) {
        for (ChangeListener listener : CHANGE_LISTENERS) {
            listener.changeChanged(event);
        }
    }

    void fireChangeMoved(ChangeEvent event) {
        for (ChangeListener listener : CHANGE_LISTENERS) {
            listener.changeMoved(event);
        }
    }

    /**
     * Example: with changes named Change and Change (1), the pattern Change is taken and becomes
     * Change (%d). The loop then tries 1, finds it taken, and returns Change (2).
     */
    String getUniqueChangeName(String pattern) {
        Set<String> names = new HashSet<String>();

        for (Change change : CHANGES) {
            names.add(change.name);
        }

        // A pattern without %d is returned unchanged when the name is free. A pattern with %d is
        // always numbered from 1, so Step %d with Step 1 taken gives Step 2.
        if (!pattern.contains("%d")) {
            if (!names.contains(pattern)) {
                return pattern;
            }
            pattern += " (%d)";
        }

        int i = 0;
        String out;
        do {
            out = String.format(pattern, ++i);
        } while (names.contains(out));

        return out;
    }

    Element makeElement(Document doc) {
        Element out = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
        out.setAttributeNS(null, "name", name);

        // Unset or infinite values are omitted, so reading the element back gives NaN for them.
        if (Double.isFinite(LIMS[0])) {
            out.setAttributeNS(null, "low-limit", Double.toString(LIMS[0]));
        }

        if (Double.isFinite(LIMS[1])) {
            out.setAttributeNS(null, "high-limit", Double.toString(LIMS[1]));
        }

        if (Double.isFinite(interval)) {
            out.setAttributeNS(null, "interval", Double.toString(interval));
        }

        // Children are written in list order, which is the order the element constructor reads
        // them back.
        for (Change change : CHANGES) {
            out.appendChild(change.makeElement(doc));
        }

        return out;
    }

    /**
     * Each call builds fresh fields from the current values, so several panels can edit the same
     * view.
     */
    JPanel makePanel() {
        final JPanel BUTTON_PANEL = new JPanel();
        BUTTON_PANEL.setOpaque(false);
        BUTTON_PANEL.add(new JButton(NEW_CHANGE_ACTION));

        final JTextField HIGH_LIM_FIELD = new JTextField(Double.isFinite
                (LIMS[1]) ?
                Double.toString(LIMS[1]) :
                "",
                6);

        final JTextField INTERVAL_FIELD = new JTextField(Double.isFinite
                (interval) ?
                Double.toString(interval) :
                "",
                6);

        final JTextField LOW_LIM_FIELD = new JTextField(Double.isFinite(LIMS[0])
                ? Double.toString(LIMS[0]) :"",6);

        // On every key release all three fields are parsed again, not just the one typed in. The
        // new values overwrite LIMS and interval before listeners hear of it.
        KeyAdapter keyListener = new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent ke) {
                LIMS[1] = Num.parseDouble(HIGH_LIM_FIELD.getText());
                interval = Num.parseDouble(INTERVAL_FIELD.getText());
                LIMS[0] = Num.parseDouble(LOW_LIM_FIELD.getText());

                fireChangeChanged(null);
            }
        };
        HIGH_LIM_FIELD.addKeyListener(keyListener);
        INTERVAL_FIELD.addKeyListener(keyListener);
        LOW_LIM_FIELD.addKeyListener(keyListener);

        JPanel gridPanel = new JPanel(new GridBagLayout());
        gridPanel.setBorder(Skin.getBorder("Y Grid"));
        gridPanel.setOpaque(false);

        // One constraint object is reused: column 0 holds the labels and column 1 the fields, with
        // rows for high limit, interval and low limit.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipadx = 8;

        c.gridx = 0;
        c.gridy = 0;
        gridPanel.add(new JLabel("high limit"), c);

        c.gridx++;
        gridPanel.add(HIGH_LIM_FIELD, c);

        c.gridx = 0;
        c.gridy++;
        gridPanel.add(new JLabel("interval"), c);

        c.gridx++;
        gridPanel.add(INTERVAL_FIELD, c);

        c.gridx = 0;
        c.gridy++;
        gridPanel.add(new JLabel("low limit"), c);

        c.gridx++;
        gridPanel.add(LOW_LIM_FIELD, c);

        JPanel out = Skin.makePanel(gridPanel);
        out.add(BUTTON_PANEL, BorderLayout.PAGE_START);

        return out;
    }

    /**
     * Removes one registration, so a listener added twice is still notified once after a single
     * removal.
     */
    static void removeChangeListener(ChangeListener listener) {
        CHANGE_LISTENERS.remove(listener);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Implemented by whatever tracks views. View itself fires changeAdded, changeChanged and
     * changeMoved.
     */
    static interface ChangeListener {

        void changeAdded(ChangeEvent event);

        void changeChanged(ChangeEvent event);

        void changeMoved(ChangeEvent event);

        void viewAdded(ViewEvent e);

        void viewMoved(ViewEvent e);

        void viewRemoved(ViewEvent e);
    }

    /**
     * Carries the change concerned. The panel fields fire changeChanged with no event object at
     * all.
     */
    static class ChangeEvent {

        final Change CHANGE;

        ChangeEvent(Change change) {
            CHANGE = change;
        }

        @Override
        public String toString() {
            return String.format("%s[change: %s]", getClass().getName(),
                    CHANGE);
        }
    }

    static class ViewEvent {

        final View VIEW;

        ViewEvent(View view) {
            VIEW = view;
        }

        @Override
        public String toString() {
            return String.format("%s[view: %s]", getClass().getName(), VIEW);
        }
    }

}

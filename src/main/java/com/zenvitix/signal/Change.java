/*
 * Holds one styling rule for signals and the code to store and edit it. The rule is a property, a
 * condition and a pattern, plus overrides: visibility, a line style with colour/width/dash flags,
 * tag, description, limits and unit. An instance is built fresh, copied from another, or read from
 * a DOM element, and makeElement writes the same attribute names back, so the two form a round
 * trip. makePanel builds a Swing editor whose listeners write straight into the fields and then
 * notify the owning View. Condition.matches turns the condition and pattern into a regular
 * expression and tests a target string.
 */
package com.zenvitix.signal;

import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@code Change} describes a change in the styling of a {@code Signal}.
 * @see View
 */
class Change {

    /**
     * Local name of the XML element, used both when writing in makeElement and when matching
     * elements elsewhere.
     */
    static final String ELEMENT_NAME = "change";

    /**
     * Flavour whose representation class is Change, so a Change can travel through AWT data
     * transfer such as drag and drop or the clipboard.
     */
    static final DataFlavor DATA_FLAVOUR = new DataFlavor(Change.class, Change.class.getName());

    /**
     * Which text of a signal the condition is tested against; the panel offers every value in a
     * combo box.
     */
    enum Property {
        TAG,
        DESCRIPTION,
        QUANTITY,
        UNIT;

        /**
         * XML attribute name under which makeElement stores the property, equal to the literal
         * "property" read by the element constructor.
         */
        static final String ATTRIBUTE_NAME = "property";

        /**
         * Returns the {@code Property} value associated with the given
         * {@code String}.
         * @param property {@link #toString() string representation} of the
         *                 {@code Property} value
         * @return {@code Property} value associated with {@code property}
         * or {@code null} if no such {@code Property} exists
         */
        static Property getInstance(String property) {
            // Compares against toString(), the lowercase form, so "tag" finds TAG but "TAG"
            // returns null; the element constructor uses valueOf on the uppercase name instead.
            for (Property candidate : Property.values()) {
                if (candidate.toString().equals(property)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         * <p>
         * This is the lowercase of the {@link #name() name}.
         *
         * @return a string representation of {@code this} property
         */
        @Override
        public String toString() {
            // For example DESCRIPTION becomes "description"; the combo box in makePanel shows this
            // text.
            return name().toLowerCase();
        }

    }

    /**
     * How the pattern is compared with the target; the four DOES_NOT_ values are the negations of
     * the four plain ones, and PATTERN takes the pattern as a raw regex.
     */
    enum Condition {
        EQUALS,
        STARTS_WITH,
        ENDS_WITH,
        CONTAINS,
        DOES_NOT_EQUAL,
        DOES_NOT_START_WITH,
        DOES_NOT_END_WITH,
        DOES_NOT_CONTAIN,
        PATTERN;

        /**
         * XML attribute name for the condition, equal to the literal "condition" read by the
         * element constructor.
         */
        static final String ATTRIBUTE_NAME = "condition";

        /**
         * Returns the {@code Condition} value associated with the given
         * {@code String}.
         * @param condition {@link #toString() string representation} of the
         *                  {@code Condition} value
         * @return {@code Condition} value associated with {@code condition}
         * or {@code null} if no such {@code Condition} exists
         */
        static Condition getInstance(String condition) {
            // Matches the spaced lowercase form from toString(), so "starts with" finds
            // STARTS_WITH while "STARTS_WITH" gives null.
            for (Condition candidate : Condition.values()) {
                if (candidate.toString().equals(condition)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Builds one regex and always tests the whole target with matches(), so the anchors and
         * the leading or trailing .* decide whether a prefix, suffix, substring or exact match is
         * needed.
         */
        boolean matches(String pattern, String target) {
            String regex;
            // Set by a negated case before it falls into the positive case below, which supplies
            // the regex.
            boolean not = false;

            // negated conditions fall through to their positive counterpart
            switch (this) {
                case PATTERN:
                    // Only PATTERN uses the text unquoted, so regex metacharacters are active here
                    // and an invalid expression makes Pattern.compile throw.
                    regex = pattern;
                    break;
                case DOES_NOT_EQUAL:
                    not = true;
                case EQUALS:
                    // \Q...\E quotes the pattern literally; with pattern "a.b" the regex is
                    // ^\Qa.b\E$, which matches "a.b" but not "axb".
                    regex = "^\\Q" + pattern + "\\E$";
                    break;
                case DOES_NOT_START_WITH:
                    not = true;
                case STARTS_WITH:
                    // With pattern "ab" the target "abc" matches; for DOES_NOT_START_WITH the same
                    // test runs and the result is then flipped.
                    regex = "^\\Q" + pattern + "\\E.*";
                    break;
                case DOES_NOT_END_WITH:
                    not = true;
                case ENDS_WITH:
                    regex = ".*\\Q" + pattern + "\\E$";
                    break;
                case DOES_NOT_CONTAIN:
                    not = true;
                case CONTAINS:
                    regex = ".*\\Q" + pattern + "\\E.*";
                    break;
                default:
                    throw new AssertionError("Unsupported condition: " + this);
            }

            // XOR with not inverts the match only for negated conditions; for example
            // DOES_NOT_CONTAIN with pattern "x" on "abc" gives true ^ false = true.
            return not ^ Pattern.compile(regex).matcher(target).matches();
        }

        /**
         * Returns a {@code String} representation of {@code this} condition.
         * This is the {@link #name() name} with lowercase and underscores
         * replaced by spaces.
         *
         * @return {@code String} representation of {@code this} condition.
         */
        @Override
        public String toString() {
            // For example DOES_NOT_END_WITH becomes "does not end with", the text shown in the
            // condition combo box and accepted by getInstance.
            return name().toLowerCase().replace('_', ' ');
        }

    }

    /**
     * Display name returned by toString(); never null after construction because a null argument
     * is replaced by a unique name from the View.
     */
    String name;
    Property property;
    Condition condition;
    String pattern;

    /**
     * Defaults to true in every constructor; the other three flags default to false and are stored
     * next to lineStyle.
     */
    boolean visible;
    boolean colour;
    boolean width;
    boolean dash;
    LineStyle lineStyle;
    String tag;
    String description;
    /**
     * Either null or a two-element array {low, high}; makeElement reads indices 0 and 1 without a
     * length check.
     */
    double[] limits;
    /**
     * Null means no unit is set; the panel's tooltip states that setting it does no unit
     * conversion.
     */
    Signal.Unit unit;

    /**
     * Owning View; every edit made through makePanel is reported to it with fireChangeChanged.
     */
    final View VIEW;

    Change(String name, Property property, Condition condition, String pattern, View parent) {
        // Only a null name triggers generation, so an explicit name, including a duplicate, is
        // kept as given.
        this.name = name == null ? parent.getUniqueChangeName("Change %d") : name;
        this.property = property;
        this.condition = condition;
        this.pattern = pattern;

        visible = true;
        dash = false;
        width = false;
        colour = false;
        // Starts from LineStyle.getLineStyle(0); the copy and element constructors then overwrite
        // this and the other defaults.
        lineStyle = LineStyle.getLineStyle(0);
        tag = null;
        description = null;
        limits = null;
        unit = null;

        VIEW = parent;
    }

    /**
     * Copies another Change, possibly into a different View, so edits to one do not reach the
     * other.
     */
    Change(Change change, View parent) {
        this(change.name, change.property, change.condition, change.pattern, parent);

        visible = change.visible;
        colour = change.colour;
        width = change.width;
        dash = change.dash;
        // LineStyle is mutable (setSampleHold is called on it), so a new instance is made rather
        // than sharing the source's.
        lineStyle = new LineStyle(change.lineStyle);
        tag = change.tag;
        description = change.description;
        // The array is cloned for the same reason; strings and enum values are immutable and are
        // shared.
        limits = change.limits == null ? null : change.limits.clone();
        unit = change.unit;
    }

    /**
     * Reads the form written by makeElement; property and condition must be exact enum names, or
     * valueOf throws IllegalArgumentException.
     */
    Change(Element element, View parent) {
        this(
                element.getAttributeNS(null, "name"),
                Property.valueOf(element.getAttributeNS(null, "property")),
                Condition.valueOf(element.getAttributeNS(null, "condition")),
                element.getAttributeNS(null, "pattern"),
                parent);

        tag = element.hasAttributeNS(null, "tag") ? element.getAttributeNS(null, "tag") : null;
        description = element.hasAttributeNS(null, "description") ? element.getAttributeNS(null, "description") : null;

        // Only the exact text "yes" counts as true; any other present value is false, and an
        // absent attribute keeps the default.
        visible = element.hasAttributeNS(null, "visible") ? element.getAttributeNS(null, "visible").equals("yes") : true;
        colour = element.hasAttributeNS(null, "colour") ? element.getAttributeNS(null, "colour").equals("yes") : false;
        width = element.hasAttributeNS(null, "width") ? element.getAttributeNS(null, "width").equals("yes") : false;
        dash = element.hasAttributeNS(null, "dash") ? element.getAttributeNS(null, "dash").equals("yes") : false;
        // Searches all descendants in the library namespace and uses the first line-style element
        // found.
        NodeList lineStyles = element.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib",
                LineStyle.ELEMENT_NAME);
        if (lineStyles.getLength() > 0) lineStyle = new LineStyle(lineStyles.item(0));
        else {
            // Without a stored line style the three flags are forced off, whatever their
            // attributes said.
            lineStyle = LineStyle.getLineStyle(0);
            dash = false;
            width = false;
            colour = false;
        }

        // Only low-limit is tested for presence, so a file with low-limit must also carry a
        // parsable high-limit, or Double.parseDouble throws.
        limits = element.hasAttributeNS(null, "low-limit")
                ? new double[]{
                Double.parseDouble(element.getAttributeNS(null, "low-limit")),
                Double.parseDouble(element.getAttributeNS(null, "high-limit"))}
                : null;
        unit = element.hasAttributeNS(null, "unit")
                ? Signal.Unit.valueOf(element.getAttributeNS(null, "unit"))
                : null;
    }

    /**
     * Convenience for NodeList items; the node must really be an Element or the cast throws
     * ClassCastException.
     */
    Change(Node node, View parent) {
        this((Element) node, parent);
    }

    /**
     * Caps the height at the preferred height while leaving width unbounded, so the page-axis
     * BoxLayout in makePanel stretches panels sideways but not vertically.
     */
    private static void fixHeight(JComponent component) {
        component.setMaximumSize(new Dimension(
                Integer.MAX_VALUE,
                component.getPreferredSize().height));
    }

    /**
     * Writes property and condition by name() in uppercase, which is the form the element
     * constructor's valueOf expects.
     */
    Element makeElement(Document doc) {
        Element out = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);

        out.setAttributeNS(null, "name", name);
        out.setAttributeNS(null, Property.ATTRIBUTE_NAME, property.name());
        out.setAttributeNS(null, Condition.ATTRIBUTE_NAME, condition.name());
        out.setAttributeNS(null, "pattern", pattern);

        out.setAttributeNS(null, "visible", visible ? "yes" : "no");
        out.setAttributeNS(null, "colour", colour ? "yes" : "no");
        out.setAttributeNS(null, "width", width ? "yes" : "no");
        out.setAttributeNS(null, "dash", dash ? "yes" : "no");
        // The line style is always written as a child element, so a reload takes the branch that
        // keeps the stored flags.
        out.appendChild(lineStyle.makeElement(doc, false));

        // Optional values are written only when non-null, so absent attributes read back as null;
        // an empty tag or description is still written and survives the round trip.
        if (tag != null) out.setAttributeNS(null, "tag", tag);
        if (description != null) out.setAttributeNS(null, "description", description);
        if (limits != null) {
            out.setAttributeNS(null, "low-limit", Double.toString(limits[0]));
            out.setAttributeNS(null, "high-limit", Double.toString(limits[1]));
        }
        if (unit != null) out.setAttributeNS(null, "unit", unit.name());

        return out;
    }

    /**
     * Builds the editor for this Change; each control starts from the current field values and its
     * listener writes a field first, then fires the change, so View listeners see the new state.
     */
    JPanel makePanel() {
        int NIMBUS_WIDTH = 3; // extra width added to combo boxes

        JPanel out = new JPanel();
        out.setLayout(new BoxLayout(out, BoxLayout.PAGE_AXIS));
        out.setOpaque(false);

        final JComboBox<Property> propertyCombo = new JComboBox<>(Property.values());
        Dimension s = propertyCombo.getPreferredSize();
        propertyCombo.setPreferredSize(new Dimension(s.width + NIMBUS_WIDTH, s.height));
        propertyCombo.setSelectedItem(property);
        // Combo action listeners fire on each selection; the initial setSelectedItem above runs
        // before the listener is added and so fires nothing.
        propertyCombo.addActionListener((ActionEvent e) -> {
            @SuppressWarnings("unchecked") final JComboBox<Property> source = (JComboBox<Property>) e.getSource();
            property = source.getItemAt(source.getSelectedIndex());
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        });

        final JComboBox<Condition> conditionCombo = new JComboBox<>(Condition.values());
        conditionCombo.setMaximumRowCount(20);
        s = conditionCombo.getPreferredSize();
        conditionCombo.setPreferredSize(new Dimension(s.width + NIMBUS_WIDTH, s.height));
        conditionCombo.setSelectedItem(condition);
        conditionCombo.addActionListener((ActionEvent e) -> {
            @SuppressWarnings("unchecked") final JComboBox<Condition> source = (JComboBox<Condition>) e.getSource();
            condition = source.getItemAt(source.getSelectedIndex());
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        });

        final JTextField patternField = new JTextField(pattern, 8);
        // keyReleased runs after the text field has applied the keystroke, so getText returns the
        // updated pattern on every key.
        patternField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                pattern = ((JTextField) e.getSource()).getText();
                VIEW.fireChangeChanged(new View.ChangeEvent(Change.this));
            }
        });

        JPanel conditionPanel = new JPanel();
        conditionPanel.setBorder(Skin.getBorder("Condition"));
        conditionPanel.setLayout(new BoxLayout(conditionPanel, BoxLayout.LINE_AXIS));
        conditionPanel.setOpaque(false);
        conditionPanel.add(propertyCombo);
        conditionPanel.add(conditionCombo);
        conditionPanel.add(patternField);

        out.add(conditionPanel);
        fixHeight(conditionPanel);

        // The box starts selected only when the tag is the empty string, matching the value the
        // listeners store when it is ticked.
        final JCheckBox tagCheck = new JCheckBox("clear ", tag != null && tag.isEmpty());
        final JTextField tagField = new JTextField(tag);
        tagCheck.addActionListener((ActionEvent e) -> {
            String content = tagField.getText();
            // Ticked stores "", empty text stores null, else the text; for example unticked with
            // text "x" gives tag "x", and unticked with no text gives null, so makeElement omits
            // the attribute.
            tag = tagCheck.isSelected() ? "" : content.isEmpty() ? null : content;
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        });
        tagField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                String content = tagField.getText();
                tag = tagCheck.isSelected() ? "" : content.isEmpty() ? null : content;
                VIEW.fireChangeChanged(new View.ChangeEvent(Change.this));
            }
        });

        JPanel tagPanel = new JPanel();
        tagPanel.setBorder(Skin.getBorder("Tag"));
        tagPanel.setLayout(new BoxLayout(tagPanel, BoxLayout.LINE_AXIS));
        tagPanel.setOpaque(false);
        tagPanel.add(tagCheck);
        tagPanel.add(tagField);

        out.add(tagPanel);
        fixHeight(tagPanel);

        // Same three-state scheme as the tag: "" when ticked, null for empty text, otherwise the
        // text.
        final JCheckBox descCheck = new JCheckBox("clear ", description != null && description.isEmpty());
        final JTextField descField = new JTextField(description);
        descCheck.addActionListener((ActionEvent e) -> {
            String content = descField.getText();
            description = descCheck.isSelected() ? "" : content.isEmpty() ? null : content;
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        });
        descField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                String content = descField.getText();
                description = descCheck.isSelected() ? "" : content.isEmpty() ? null : content;
                VIEW.fireChangeChanged(new View.ChangeEvent(Change.this));
            }
        });

        JPanel descPanel = new JPanel();
        descPanel.setBorder(Skin.getBorder("Description"));
        descPanel.setLayout(new BoxLayout(descPanel, BoxLayout.LINE_AXIS));
        descPanel.setOpaque(false);
        descPanel.add(descCheck);
        descPanel.add(descField);

        out.add(descPanel);
        fixHeight(descPanel);

        final JCheckBox visibleCheck = new JCheckBox("show signal", visible);
        visibleCheck.addActionListener((ActionEvent e) -> {
            visible = ((JCheckBox) e.getSource()).isSelected();
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        });

        // The blank first entry stands for an unset sample-hold and maps to null in the listener
        // below.
        final JComboBox<String> sampleHoldCombo = new JComboBox<>(new String[]{"", "yes", "no"});
        s = sampleHoldCombo.getPreferredSize();
        sampleHoldCombo.setPreferredSize(new Dimension(s.width + NIMBUS_WIDTH, s.height));
        if (lineStyle.getSampleHold() != null) // adding event listener after setSelectedItem() does not fire action event
            sampleHoldCombo.setSelectedItem(lineStyle.getSampleHold() ? "yes" : "no");

        JCheckBox colourCheck = new JCheckBox("colour", colour);
        JCheckBox widthCheck = new JCheckBox("width", width);
        JCheckBox dashCheck = new JCheckBox("dash", dash);
        JList<Color> colourList = LineStyle.makeColourList();
        JList<Float> widthList = LineStyle.makeWidthList();
        JList<LineStyle.Dash> dashList = LineStyle.Dash.makeList();
        // Selections are set before any listener is attached, so building the panel does not
        // replace lineStyle.
        colourList.setSelectedValue(lineStyle.colour, false);
        widthList.setSelectedValue(lineStyle.getLineWidth(), false);
        dashList.setSelectedValue(lineStyle.getDash(), false);
        // Shared by the three check boxes, the sample-hold combo and, via the relay, the three
        // lists; it rebuilds lineStyle from all of them at once rather than editing one part.
        ActionListener lineStyleListener = (ActionEvent e) -> {
            colour = colourCheck.isSelected();
            width = widthCheck.isSelected();
            dash = dashCheck.isSelected();
            // The colour is taken as selected and is null when the colour list has no selection;
            // width and dash fall back to the current style's values when their lists are empty,
            // and the marker is always NONE.
            lineStyle = new LineStyle(
                    colourList.getSelectedValue(),
                    LineStyle.Marker.NONE,
                    widthList.isSelectionEmpty() ? lineStyle.getLineWidth() : widthList.getSelectedValue(),
                    dashList.isSelectionEmpty() ? lineStyle.getDash() : dashList.getSelectedValue());
            switch (sampleHoldCombo.getItemAt(sampleHoldCombo.getSelectedIndex())) {
                case "yes" -> lineStyle.setSampleHold(true);
                case "no" -> lineStyle.setSampleHold(false);
                default -> lineStyle.setSampleHold(null);
            }
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        };
        // Adapts list selection events to the shared listener, which ignores its event argument,
        // so passing null is enough.
        ListSelectionListener lineStyleRelay = (ListSelectionEvent e) -> {
            lineStyleListener.actionPerformed(null);
        };
        sampleHoldCombo.addActionListener(lineStyleListener);
        colourCheck.addActionListener(lineStyleListener);
        widthCheck.addActionListener(lineStyleListener);
        dashCheck.addActionListener(lineStyleListener);
        colourList.addListSelectionListener(lineStyleRelay);
        widthList.addListSelectionListener(lineStyleRelay);
        dashList.addListSelectionListener(lineStyleRelay);

        JPanel lineStylePanel = new JPanel(new GridBagLayout());
        lineStylePanel.setBorder(Skin.getBorder("Line Style"));
        lineStylePanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // Row 0 holds the visible box across columns 0-1 and the colour, width and dash boxes in
        // columns 2-4; row 1 puts each list under its box.
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);

        lineStylePanel.add(visibleCheck, c);
        c.gridwidth = 1;
        c.gridx += 2;

        lineStylePanel.add(colourCheck, c);
        c.gridx++;

        lineStylePanel.add(widthCheck, c);
        c.gridx++;

        lineStylePanel.add(dashCheck, c);
        c.gridx = 0;
        c.gridy++;

        lineStylePanel.add(new JLabel("sample-hold "), c);
        c.gridx++;

        lineStylePanel.add(sampleHoldCombo, c);
        c.gridx++;

        lineStylePanel.add(colourList, c);
        c.gridx++;

        lineStylePanel.add(widthList, c);
        c.gridx++;

        lineStylePanel.add(dashList, c);

        out.add(lineStylePanel);
        fixHeight(lineStylePanel);

        // Both fields are created empty and filled only when limits exist, so null limits show as
        // two blank fields.
        final JTextField[] limsField = new JTextField[]{new JTextField(6), new JTextField(6)};
        if (limits != null) {
            limsField[0].setText(Double.toString(limits[0]));
            limsField[1].setText(Double.toString(limits[1]));
        }
        KeyAdapter limsListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Both fields must be non-empty and parse to non-NaN numbers; for example "0" and
                // "5" give {0.0, 5.0}, while "0" with a blank high field, or any text that yields
                // NaN, gives null.
                String[] text = {limsField[0].getText(), limsField[1].getText()};
                if (text[0].isEmpty() || text[1].isEmpty()) {
                    limits = null;
                } else {
                    limits = new double[]{
                            Num.parseDouble(text[0]),
                            Num.parseDouble(text[1])};
                    if (Double.isNaN(limits[0]) || Double.isNaN(limits[1])) limits = null;
                }
                VIEW.fireChangeChanged(new View.ChangeEvent(Change.this));
            }
        };
        limsField[0].addKeyListener(limsListener);
        limsField[1].addKeyListener(limsListener);

        JPanel limsPanel = new JPanel();
        limsPanel.setBorder(Skin.getBorder("Limits"));
        limsPanel.setLayout(new BoxLayout(limsPanel, BoxLayout.LINE_AXIS));
        limsPanel.setOpaque(false);
        limsPanel.add(new JLabel("low "));
        limsPanel.add(limsField[0]);
        limsPanel.add(new JLabel(" high "));
        limsPanel.add(limsField[1]);

        // limsPanel is not added to out directly; it sits beside unitPanel inside limsUnitPanel.
        fixHeight(limsPanel);

        final JCheckBox unitCheck = new JCheckBox("set unit ", unit != null);
        final JComboBox<Signal.Unit> unitCombo = new JComboBox<>(Signal.Unit.values());
        unitCombo.setMaximumRowCount(20);
        s = unitCombo.getPreferredSize();
        unitCombo.setPreferredSize(new Dimension(s.width + NIMBUS_WIDTH, s.height));
        if (unit != null) unitCombo.setSelectedItem(unit);
        // One listener for both controls: unticking the box clears the unit even though the combo
        // keeps its selection, and ticking it adopts whatever the combo shows.
        ActionListener unitListener = (ActionEvent e) -> {
            unit = unitCheck.isSelected() ? unitCombo.getItemAt(unitCombo.getSelectedIndex()) : null;
            VIEW.fireChangeChanged(new View.ChangeEvent(this));
        };
        unitCheck.addActionListener(unitListener);
        unitCombo.addActionListener(unitListener);
        unitCheck.setToolTipText("This is no unit conversion");
        unitCombo.setToolTipText("This is no unit conversion");

        JPanel unitPanel = new JPanel();
        unitPanel.setBorder(Skin.getBorder("Unit"));
        unitPanel.setLayout(new BoxLayout(unitPanel, BoxLayout.LINE_AXIS));
        unitPanel.setOpaque(false);
        unitPanel.add(unitCheck);
        unitPanel.add(unitCombo);

        JPanel limsUnitPanel = new JPanel();
        limsUnitPanel.setLayout(new BoxLayout(limsUnitPanel, BoxLayout.LINE_AXIS));
        limsUnitPanel.setOpaque(false);
        limsUnitPanel.add(limsPanel);
        limsUnitPanel.add(unitPanel);

        fixHeight(limsUnitPanel);
        out.add(limsUnitPanel);

        out.requestFocusInWindow();

        return out;
    }

    @Override
    public String toString() {
        // Returning the name lets lists and combo boxes display a Change by its name.
        return name;
    }

}

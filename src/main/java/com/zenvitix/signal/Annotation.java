package com.zenvitix.signal;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.AxesSignal.Ruler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for annotation templates. Annotations can be attached to a
 * signal and can be point annotations, curtains, horizontal bands or text
 * notes.
 */
public class Annotation implements Externalizable {

	/**
	 * GAP_TYPE, GAP_LABEL and GAP_COLOUR together identify a gap annotation; isGapAnnotation
	 * requires all three to match, so a LINK with any other label or colour is not a gap.
	 */
	static final String GAP_LABEL;
	static final String NAN_LABEL;
	static final Color GAP_COLOUR, NAN_COLOUR;
	static final Type GAP_TYPE;
	static final Logger LOGGER = Logger.getLogger(Annotation.class.getName());

	static {
		GAP_COLOUR = new Color(0xAAAA5500, true);
		NAN_COLOUR = new Color(0x66884400, true);
		GAP_TYPE = Type.LINK;
		NAN_LABEL = "NaN";
		GAP_LABEL = "G";
	}

	/**
	 * Marks whether annotation is associated span of time, or just a single time
	 * point.
	 */
	public enum Type {

		/**
		 * Horizontal text band annotation type.
		 */
		BAND,
		/**
		 * Vertical curtain annotation type.
		 */
		CURTAIN,
		/**
		 * Used as GAP_TYPE; getTimeLength gives it two time elements, like BAND and CURTAIN.
		 */
		LINK,
		/**
		 * Vertical line annotation type.
		 */
		POINT,
		/**
		 * Text box annotation type.
		 */
		TEXT;

		/**
		 * Length of the time component of this annotation type.
		 *
		 * @return 1 for {@link #POINT POINT} and {@link #TEXT TEXT}, otherwise 2
		 */
		int getTimeLength() {

			// Every constant not listed here takes two time elements. The constructor and the
			// binary readers size their time arrays from this value, so a new constant with one
			// element must be added to this case.
			switch (this) {
				case POINT, TEXT -> {
					return 1;
				}
			}
			return 2;
		}

		@Override
		public String toString() {
			// Lower-case text is only for display. name() is what XML, streams and the dialog's
			// action commands use, so Type.valueOf round-trips on name(), not on this.
			return name().toLowerCase();
		}

	};

	/**
	 * Zero means the hash has not been computed yet; a real hash of 0 is simply recomputed on each
	 * call.
	 */
	private int hash;
	private Type type;
	private long[] time;
	private String label, description;
	private Color colour;

	/**
	 * Creates empty point annotation, with {@link #getType() type} {@link Type#POINT},
	 * with empty label and {@link #getDescription() description} and a black {@link
	 * #getColour() colour}.
	 */
	public Annotation() {
		this(Type.POINT, 0L, null, null, null);
	}

	/**
	 * Creates a new annotation definition based on a given time stamp, in POSIX
	 * format.
	 *
	 * @param type annotation type
	 * @param time annotation time, in POSIX format, or
	 * for {@link Type#TEXT} it is ignored
	 * @param label single character label, can be NULL
	 * @param colour transparent colour used within Line and Dot annotation,
	 * can be NULL
	 * @param description text
	 */
	public Annotation(final Type type, final long time, final String label, final Color colour, final String description) {
		this(type, new long[]{time}, label, colour, description);
	}

	/**
	 * Creates a new annotation definition based on a given time stamp, in POSIX
	 * format.
	 *
	 * @param type annotation type
	 * @param time annotation time, in POSIX format, or
	 * for {@link Type#TEXT} it is ignored
	 * @param label single character label, can be NULL
	 * @param colour transparent colour used within Line and Dot annotation,
	 * can be NULL
	 * @param description text
	 */
	public Annotation(final Type type, final long[] time, final String label, final Color colour, final String description) {

		if (type == null) {
			throw new IllegalArgumentException("Annotation type can't be null.");
		}

		if (time == null) {
			throw new IllegalArgumentException("Annotation time can't be null.");
		}

		// Only the first getTimeLength() elements are kept and extra ones are dropped; for
		// example, POINT with {5, 9} stores {5}. The array is copied, so later changes to the
		// caller's array do not reach this annotation.
		final int timeArrayReq = type.getTimeLength();

		if (time.length < timeArrayReq) {
			throw new IllegalArgumentException("Annotation type '" + type + "' should have " + timeArrayReq + " time elements.");
		}

		this.time = new long[timeArrayReq];
		System.arraycopy(time, 0, this.time, 0, timeArrayReq);
		this.type = type;
		// Null label and description become "" and null colour becomes black, so objects built
		// here never hold nulls in these fields.
		this.label = label == null ? "" : label;
		this.colour = colour == null ? Color.BLACK : colour;
		this.description = description == null ? "" : description;
	}

	/**
	 * Creates annotation template based on an already existing object.
	 *
	 * @param annotation annotation to duplicate
	 */
	public Annotation(final Annotation annotation) {
		this(annotation.type, annotation.time, annotation.label, annotation.colour, annotation.description);
	}

	/**
	 * Creates new instance from node in XML document.
	 *
	 * @param node annotation description, usually from XML document
	 */
	public Annotation(final Node node) {
		// Throws ClassCastException if the node is not an Element.
		this((Element) node);
	}

	/**
	 * Creates new instance from node in XML document.
	 *
	 * @param element annotation description, usually from XML document
	 */
	public Annotation(final Element element) {
		// XML carries no time, so every annotation read this way has all-zero time. The type
		// attribute must be an exact enum name, as makeElement writes it, or valueOf throws
		// IllegalArgumentException.
		this(
			Type.valueOf(element.getAttributeNS(null, "type")),
			new long[2],
			element.getAttributeNS(null, "label"),
			Skin.getHexColor(element.getAttributeNS(null, "colour")),
			element.getTextContent()
		);
	}

	/**
	 * Adds annotations marking all NAN values.
	 *
	 * @param collection signals for which annotations are added
	 * @return {@code true} if one or more NAN annotations have been added
	 */
	static boolean addNanAnnotations(final Collection<Signal> collection) {

		// Scans each signal for runs of consecutive NaN values. A negative startTime marks that no
		// run is open.
		boolean out = false;

		for (final Signal signal : collection) {

			long startTime = -1;
			final String desc = "Not-a-number in " + signal.getName();
			Annotation ann;

			for (int i = 0; i < signal.NUMBER_OF_VALUES; i++) {
				if (Double.isNaN(signal.VALUES[i])) {
					if (startTime < 0) {
						startTime = signal.TIME[i];
					}
				} else if (startTime >= 0) {
					// A run of one sample becomes a POINT. A longer run becomes a CURTAIN from the
					// first to the last NaN sample, not to the next valid one. With times {10, 20,
					// 30, 40} and values {1, NaN, NaN, 2}, this gives a curtain over 20..30.
					if (startTime == signal.TIME[i - 1]) {
						ann = Annotation.makeNanAnnotation(desc, startTime);
					} else {
						ann = Annotation.makeNanAnnotation(desc, startTime, signal.TIME[i - 1]);
					}
					out |= signal.addAnnotation(ann);
					startTime = -1;
				}
			}

			// Closes a run that lasts until the final sample.
			if (startTime >= 0) {
				if (startTime == signal.TIME[signal.NUMBER_OF_VALUES - 1]) {
					ann = Annotation.makeNanAnnotation(desc, startTime);
				} else {
					ann = Annotation.makeNanAnnotation(desc, startTime, signal.TIME[signal.NUMBER_OF_VALUES - 1]);
				}
				out |= signal.addAnnotation(ann);
			}
		}

		return out;
	}

	/**
	 * Creates dialog for interactive attribute selection of a
	 * new annotation.
	 *
	 * @param parent parent frame
	 * @param signal signal that gets annotated
	 * @param rulers optional cursor positions, e.g., rulers of {@link AxesSignal}
	 * @return dialog window
	 */
	static JDialog createDialog(final Frame parent, final Signal signal, final Ruler... rulers) {

		final JDialog out = new JDialog(parent, "Create Annotation");

		final long[] timeLimits = signal.getTimeLimits();

		final Ruler rulerStart = new Ruler("first sample", timeLimits[0]);
		final Ruler rulerEnd = new Ruler("last sample", timeLimits[1]);

		// Slot 0 is the "manual" choice, marked by Long.MIN_VALUE, which enables the spinner and
		// leaves its value alone. The listeners index this sorted array with the combo's selected
		// index, so both combos must be built from this same array.
		final Ruler[] times = new Ruler[3 + rulers.length];
		times[0] = new Ruler("manual", Long.MIN_VALUE);
		times[1] = rulerStart;
		times[2] = rulerEnd;
		System.arraycopy(rulers, 0, times, 3, rulers.length);
		Arrays.sort(times);

		// Absolute or relative time display is chosen from the first sample only.
		final boolean absTime = signal.getTime(0) > SignalMeta.getAbsoluteTimeThreshold();
		final JSpinner spinnerStart = Skin.getDateSpinner(SignalMeta.getTimeFormatPattern(absTime)),
			spinnerEnd = Skin.getDateSpinner(SignalMeta.getTimeFormatPattern(absTime));
		final SpinnerDateModel
			modelStart = (SpinnerDateModel) spinnerStart.getModel(),
			modelEnd = (SpinnerDateModel) spinnerEnd.getModel();

		modelStart.setValue(new Date(rulerStart.getTime()));
		modelEnd.setValue(new Date(rulerEnd.getTime()));

		final JComboBox<Ruler> comboStart = new JComboBox<>(times);
		final JComboBox<Ruler> comboEnd = new JComboBox<>(times);

		comboStart.addActionListener((ActionEvent evt) -> {
			LOGGER.config(evt.paramString());
			final long time = times[comboStart.getSelectedIndex()].getTime();
			spinnerStart.setEnabled(time == Long.MIN_VALUE);
			if (time > Long.MIN_VALUE) {
				modelStart.setValue(new Date(time));
			}
		});

		comboEnd.addActionListener((ActionEvent evt) -> {
			LOGGER.config(evt.paramString());
			final long time = times[comboEnd.getSelectedIndex()].getTime();
			spinnerEnd.setEnabled(time == Long.MIN_VALUE);
			if (time > Long.MIN_VALUE) {
				modelEnd.setValue(new Date(time));
			}
		});

		// JComboBox fires its action listeners here, so the spinners are set and disabled for the
		// ruler choice. That is why the listeners are registered first.
		comboStart.setSelectedItem(rulerStart);
		comboEnd.setSelectedItem(rulerEnd);

		final JTextField
			colourField = new JTextField("#008800", 6),
			tagField = new JTextField(signal.getTag(), 30),
			nameField = new JTextField(signal.getName(), 30),
			labelField = new JTextField(6),
			descField = new JTextField();

		colourField.setToolTipText("<html>Hexadecimal red-green-blue (RGB) colour representation:<br>#FF0000 "
			+ "is <a color='#FF0000'>red</a><br>#00FF00 is <a color='#00FF00'>green</a><br>#0000FF is "
			+ "<a color='#0000FF'>blue</a><br></html>");
		tagField.setEditable(false);
		tagField.setForeground(Skin.gridGray);
		nameField.setEditable(false);
		nameField.setForeground(Skin.gridGray);
		labelField.setToolTipText("Annotation labels are typically one or two character");
		descField.setToolTipText("Annotation descriptions are used as tool tips");

		// Slider and spinner share the 0..255 alpha range and the same start value. Each updates
		// the other, and the loop stops because neither model fires when set to its current value.
		final JSlider alphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 68);
		final SpinnerNumberModel alphaModel = new SpinnerNumberModel(68, 0, 255, 1);
		final JSpinner alphaSpinner = new JSpinner(alphaModel);

		// Text that cannot be parsed leaves the preview unchanged. Callers pass a null event, so
		// the event must not be used.
		final ChangeListener colourListener = (ChangeEvent evt) -> {

			Color colour;

			try {
				colour = Skin.getHexColor(colourField.getText());
			} catch (final IllegalArgumentException exc) {
				return;
			}

			final int alpha = alphaSlider.getValue();
			alphaModel.setValue(alpha);
			colour = new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), alpha);
			colourField.setBackground(colour);
		};

		alphaSlider.addChangeListener(colourListener);
		alphaSpinner.setMaximumSize(alphaSpinner.getPreferredSize());

		colourField.addActionListener((ActionEvent evt) -> {
			colourListener.stateChanged(null);
		});

		// Refreshes the preview on every edit or caret move in the colour field.
		colourField.addCaretListener((CaretEvent evt) -> {
			colourListener.stateChanged(null);
		});

		// Sets the initial preview before any user input.
		colourListener.stateChanged(null);

		alphaModel.addChangeListener((ChangeEvent evt) -> {
			alphaSlider.setValue(alphaModel.getNumber().intValue());
		});

		final Action colourAction = new AbstractAction("Choose...") {

			@Override
			public void actionPerformed(final ActionEvent evt) {

				Annotation.LOGGER.config(evt.paramString());

				Color colour;

				try {
					colour = Skin.getHexColor(colourField.getText());
				} catch (final IllegalArgumentException exc) {
					return;
				}

				// A cancelled chooser returns null, and then the field keeps its old text.
				colour = JColorChooser.showDialog(out, "Create Annotation >> Colour", colour, false);

				if (colour != null) {
					colourField.setText(Skin.getHexColor(colour));
					colourListener.stateChanged(null);
				}
			}
		};

		final ItemListener typeListener = (ItemEvent evt) -> {

			Annotation.LOGGER.config(evt.paramString());

			// Switching buttons in the group also fires DESCESELECTED for the old one; only the
			// newly selected button is handled.
			if (evt.getStateChange() == ItemEvent.DESELECTED) {
				return;
			}

			final Type selectedType = Type.valueOf(((AbstractButton) evt.getItem()).getActionCommand());
			final boolean enableEnd = selectedType.getTimeLength() > 1, enableColour = !selectedType.equals(Type.TEXT);

			spinnerEnd.setEnabled(enableEnd);
			comboEnd.setEnabled(enableEnd);

			if (enableEnd) {
				// Re-selecting the current item fires comboEnd's listener again. This disables
				// spinnerEnd again unless "manual" is chosen, instead of leaving it enabled.
				comboEnd.setSelectedItem(comboEnd.getSelectedItem());
			}

			colourField.setEnabled(enableColour);
			colourAction.setEnabled(enableColour);
			alphaSlider.setEnabled(enableColour);
			alphaSpinner.setEnabled(enableColour);
			labelField.setEnabled(enableColour);
		};

		final ButtonGroup typeGroup = new ButtonGroup();

		for (final Type type : Type.values()) {
			// BAND is selected before the listener is attached, so no event fires for it. BAND's
			// two time elements and coloured look already match the initial enabled state.
			final JToggleButton button = new JToggleButton(type.toString(), type.equals(Type.BAND));
			button.addItemListener(typeListener);
			button.setActionCommand(type.name());
			typeGroup.add(button);
		}

		final Action addAction = new AbstractAction("Add") {

			@Override
			public void actionPerformed(final ActionEvent evt) {

				Annotation.LOGGER.config(evt.paramString());

				// Never null, because BAND starts selected and grouped toggles cannot be cleared
				// by clicking.
				final Type type = Type.valueOf(typeGroup.getSelection().getActionCommand());
				final long[] time = {
					modelStart.getDate().getTime(),
					modelEnd.getDate().getTime()
				};

				// Sorting keeps start ≤ end whatever order the user chose. For one-element types
				// the constructor keeps time[0], the earlier value, even if the end spinner is
				// disabled. With start 50 and end 20, a POINT lands at 20.
				Arrays.sort(time);

				// Fallback used when the colour text cannot be parsed; the slider's alpha is
				// applied either way.
				Color colour = new Color(0x8800);
				final int alpha = alphaSlider.getValue();
				try {
					colour = Skin.getHexColor(colourField.getText());
				} catch (final IllegalArgumentException exc) {
				}
				colour = new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), alpha);

				final Annotation ann = new Annotation(
					type,
					time,
					labelField.getText(),
					colour,
					descField.getText()
				);

				// The dialog closes whether or not the signal accepted the annotation.
				signal.addAnnotation(ann);

				out.dispose();
			}
		};

		final Action cancelAction = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				out.dispose();
			}
		};

		addAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK));
		addAction.putValue(Action.DEFAULT, true);
		addAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
		cancelAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK));
		cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);

		final JPanel
			signalPanel = new JPanel(new GridBagLayout()),
			timePanel = new JPanel(new GridBagLayout()),
			typePanel = new JPanel(),
			appearPanel = new JPanel(new GridBagLayout()),
			actionPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		signalPanel.setBorder(Skin.getBorder("Signal"));
		signalPanel.setOpaque(false);
		timePanel.setBorder(Skin.getBorder("Time Range"));
		timePanel.setOpaque(false);
		appearPanel.setBorder(Skin.getBorder("Appearance"));
		appearPanel.setOpaque(false);

		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.LINE_AXIS));
		typePanel.setOpaque(false);
		actionPanel.setOpaque(false);

		GridBagConstraints

			c = new GridBagConstraints();

		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		signalPanel.add(new JLabel("tag"), c);
		c.gridx++;
		c.weightx = 1;
		signalPanel.add(tagField, c);
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		signalPanel.add(new JLabel("description"), c);
		c.gridx++;
		c.weightx = 1;
		signalPanel.add(nameField, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		timePanel.add(new JLabel("start time"), c);
		c.gridx++;
		timePanel.add(spinnerStart, c);
		c.gridx++;
		timePanel.add(comboStart, c);
		c.gridx = 0;
		c.gridy++;
		timePanel.add(new JLabel("end time"), c);
		c.gridx++;
		timePanel.add(spinnerEnd, c);
		c.gridx++;
		timePanel.add(comboEnd, c);

		// asIterator walks the same enumeration, so hasMoreElements tracks the iterator. This puts
		// a spacer between buttons but not after the last one.
		final Enumeration<AbstractButton> buttons = typeGroup.getElements();
		final Iterator<AbstractButton> iterator = buttons.asIterator();

		while (buttons.hasMoreElements()) {
			typePanel.add(iterator.next());
			if (buttons.hasMoreElements()) {
				typePanel.add(Box.createRigidArea(new Dimension(4, 0)));
			}
		}
		typePanel.add(Box.createHorizontalGlue());

		c.gridx = 0;
		c.gridy = 0;
		appearPanel.add(new JLabel("type"), c);
		c.gridwidth = 3;
		c.gridx++;
		appearPanel.add(typePanel, c);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		appearPanel.add(new JLabel("colour"), c);
		c.gridx++;
		appearPanel.add(colourField, c);
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 2;
		c.gridx++;
		appearPanel.add(new JButton(colourAction), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		appearPanel.add(new JLabel("transparency"), c);
		c.gridwidth = 2;
		c.gridx++;
		c.weightx = 1;
		appearPanel.add(alphaSlider, c);
		c.gridwidth = 1;
		c.gridx = 3;
		c.weightx = 0;
		appearPanel.add(alphaSpinner, c);
		c.gridx = 0;
		c.gridy++;
		appearPanel.add(new JLabel("label"), c);
		c.gridx++;
		appearPanel.add(labelField, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy++;
		appearPanel.add(new JLabel("description"), c);
		c.gridwidth = 3;
		c.gridx++;
		appearPanel.add(descField, c);

		actionPanel.add(new JButton(addAction), c);
		actionPanel.add(new JButton(cancelAction), c);

		final JPanel panel = Skin.makePanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(signalPanel);
		panel.add(timePanel);
		panel.add(appearPanel);
		panel.add(actionPanel);

		out.setAlwaysOnTop(true);
		out.setContentPane(panel);
		out.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		out.setIconImages(Skin.iconImages());
		// Setting modality does not show the dialog; callers still need setVisible.
		out.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		out.pack();
		out.setMinimumSize(out.getPreferredSize());
		out.setLocationRelativeTo(parent);
		Skin.addEscapeDispose(out);

		return out;
	}

	@Override
	public boolean equals(final Object obj) {

		// Equality compares class and every field that hashCode uses, so it stays consistent with hashCode.
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Annotation other = (Annotation) obj;
		return type == other.type
			&& Arrays.equals(time, other.time)
			&& Objects.equals(label, other.label)
			&& Objects.equals(colour, other.colour)
			&& Objects.equals(description, other.description);
	}

	/**
	 * Byte buffer representing all of the passed annotations
	 *
	 * @param annotations annotations to be serialised
	 * @return direct byte buffer
	 * @throws IOException if annotation attributes can't be transformed
	 */
	static ByteBuffer getByteBuffer(final Collection<Annotation> annotations) throws IOException {

		// The first pass sizes the buffer exactly, so getNumberOfBytes must match what
		// write(ByteBuffer) puts. The returned buffer's position is at its end.
		int capacity = 0;

		for (final Annotation annotation : annotations) {
			capacity += annotation.getNumberOfBytes();
		}

		final ByteBuffer out = ByteBuffer.allocateDirect(capacity);

		for (final Annotation annotation : annotations) {
			annotation.write(out);
		}

		return out;
	}

	/**
	 * Colour of the annotation glyph
	 *
	 * @return colour
	 */
	public Color getColour() {
		return colour;
	}

	/**
	 * Text attached to the annotation.
	 *
	 * @return text
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns name of XML element that holds instances of this class.
	 *
	 * @return name of element
	 */
	public static String getElementName() {
		return "annotation";
	}

	/**
	 * Label used to display the annotation.
	 *
	 * @return label text
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Number of bytes needed to serialize the annotation.
	 * One byte for the annotation type, eight bytes per time element,
	 * two length bytes plus content per string and four bytes for the colour.
	 *
	 * @return number of bytes needed for annotation
	 */
	int getNumberOfBytes() {
		// One byte of type, eight per time element, a four-byte colour, and two length bytes
		// before each string. A CURTAIN takes 1 + 16 + 2 + 4 + 2 = 25 bytes plus the encoded label
		// and description.
		return 1 + 8 * time.length + (2 + SignalMeta.getLengthUTF(label)) + 4 + (2 + SignalMeta.getLengthUTF(description));
	}

	/**
	 * Annotation time in POSIX milli-second format.
	 *
	 * @return time, or time range in POSIX format
	 */
	public long[] getTime() {
		// A copy, so callers cannot change the stored times.
		return time.clone();
	}

	/**
	 * Attribute determining position and glyphy of the annotation
	 *
	 * @return annotation type
	 */
	public Type getType() {
		return type;
	}

	@Override
	public int hashCode() {

		if (hash != 0) {
			return hash;
		}

		int out = 3;
		out = 97 * out + type.hashCode();
		out = 97 * out + Arrays.hashCode(time);
		out = 97 * out + label.hashCode();
		// colour can be null after readExternal, which skips the constructor's default.
		out = 97 * out + (colour == null ? 0 : colour.hashCode());
		out = 97 * out + description.hashCode();

		hash = out;

		return out;
	}

	/**
	 * Returns true if annotation is gap annotation.
	 *
	 * @return true if type is {@link #GAP_TYPE GAP_TYPE}, label is
	 * {@link #GAP_LABEL GAP_LABEL} and colour is {@link #GAP_COLOUR GAP_COLOUR}
	 */
	public boolean isGapAnnotation() {
		return type.equals(GAP_TYPE) && label.equals(GAP_LABEL) && colour.equals(GAP_COLOUR);
	}

	/**
	 * BAND and CURTAIN merge when every attribute matches and their closed ranges overlap or
	 * touch: [10, 20] and [20, 30] qualify. Other types merge only if both are gaps that partly
	 * overlap without sharing an endpoint: [10, 30] and [20, 40] qualify, while [10, 20] with [20,
	 * 30], or [10, 40] with [20, 30], do not. For one-element types that are not gaps,
	 * short-circuiting stops time[1] from being read.
	 */
	boolean isMergeable(final Annotation annotation) {

		if (equals(annotation)) {
			return true;
		}

		return switch (type) {
			case BAND, CURTAIN -> type.equals(annotation.type)
				// end must be later than start, and other's start
				// must be earlier than this's end, or vice versa
				&& time[0] <= annotation.time[1] && time[1] >= annotation.time[0]
				// label's must be same
				&& label.equals(annotation.label)
				// colours must both be either null or not null
				&& (colour == null && annotation.colour == null
				|| colour != null && colour.equals(annotation.colour))
				// descriptions must be same
				&& description.equals(annotation.description);
			default ->
				// both of them must be gap annotations
				isGapAnnotation() && annotation.isGapAnnotation()
				// end must be different from other's start
				&& time[1] != annotation.time[0]
				// other's end must be different from start
				&& annotation.time[1] != time[0]
				// order matters, because of end must not be later than other's end
				&& (time[0] <= annotation.time[0] && time[1] >= annotation.time[0]
				&& time[1] <= annotation.time[1]
				|| annotation.time[0] <= time[0]
				&& annotation.time[1] >= time[0]
				&& annotation.time[1] <= time[1]);
		};
	}

	/**
	 * Returns true if annotation has been used for NaN values.
	 *
	 * @return true if label is {@link #NAN_LABEL NAN_LABEL}
	 */
	public boolean isNanAnnotation() {
		return label.equals(NAN_LABEL);
	}

	/**
	 * Serializes the annotation into sub node of the specified document.
	 *
	 * @param document parent document
	 * @return annotation node
	 */
	public Element makeElement(final Document document) {

		final String
			namespaceURI = "http://www.zenvitix.com/ns/2009/HumEngLib",
			qualNam = getElementName();
		final Element out = document.createElementNS(namespaceURI, qualNam);
		out.setAttributeNS(null, "type", type.name());
		out.setAttributeNS(null, "label", label);
		out.setAttributeNS(null, "colour", Skin.getHexAlphaColor(colour));
		out.setTextContent(description);

		return out;
	}

	/**
	 * Creates annotation descriptor based on the specified start and end time.
	 *
	 * @param gap array with start and end time
	 * @return annotation descriptor
	 */
	public static Annotation makeGapAnnotation(final long[] gap) {

		return new Annotation(
			GAP_TYPE,
			gap.clone(),
			GAP_LABEL,
			GAP_COLOUR,
			"Missing data: " + Skin.getDuration(Skin.DurationFormat.LONG_MILLI_SECONDS, gap[1] - gap[0])
		);
	}

	/**
	 * Creates annotation template for NaN buffers.
	 *
	 * @param description annotation description, states signal as title of
	 * current choice
	 * @param time time or range where NaN buffer was found
	 * @return annotation template
	 */
	public static Annotation makeNanAnnotation(final String description, final long... time) {

		return new Annotation(time.length < 2 ? Type.POINT : Type.CURTAIN, time, NAN_LABEL, NAN_COLOUR, description);
	}

	/**
	 * Merges the given annotations so that no one stays that is contained or
	 * intersected by another.
	 *
	 * @param annotations annotations to merge
	 * @return merged annotations as set
	 */
	public static Set<Annotation> merge(final Collection<Annotation> annotations) {

		// Each input merges into the first mergeable entry already collected. Entries in out are
		// never merged with each other afterwards, so the result depends on input order. Nulls are
		// skipped, and the result keeps first-seen order.
		final List<Annotation> out = new ArrayList<>();

		if (annotations == null || annotations.isEmpty()) {
			return new HashSet<>(0);
		}

		outer:
		for (final Annotation ann : annotations) {

			if (ann == null) {
				continue;
			}

			for (int i = 0; i < out.size(); i++) {
				final Annotation annotation = out.get(i);
				if (annotation.isMergeable(ann)) {
					out.set(i, annotation.merge(ann));
					continue outer;
				}
			}

			out.add(ann);
		}

		return new LinkedHashSet<>(out);
	}

	/**
	 * Merges this annotation with the given one, if they are mergeable.
	 *
	 * @param annotation annotation to merge
	 * @return merged annotation
	 */
	public Annotation merge(final Annotation annotation) {

		if (!isMergeable(annotation)) {
			throw new IllegalArgumentException("Can't merge " + this + " with " + annotation);
		}

		if (equals(annotation)) {
			return this;
		}

		// Gaps merge to the intersection of their ranges, and other types to the union. Label,
		// colour and description come from this annotation.
		if (isGapAnnotation() && annotation.isGapAnnotation()) {
			return Annotation.makeGapAnnotation(new long[]{
					Math.max(time[0], annotation.time[0]),
					Math.min(time[1], annotation.time[1])
				});
		}

		return new Annotation(
			type,
			new long[]{Math.min(time[0], annotation.time[0]), Math.max(time[1], annotation.time[1])},
			label,
			colour,
			description
		);

	}

	/**
	 * Reads the field order of write(ByteBuffer). The type is an ordinal, so reordering Type
	 * changes how stored data is read. A stored colour of 0 reads as null, which the constructor
	 * turns into opaque black.
	 */
	static Annotation read(final DataInputStream stream) throws IOException {

		final Type type = Type.values()[stream.readByte()];
		final long[] time = new long[type.getTimeLength()];

		for (int i = 0; i < time.length; i++) {
			time[i] = stream.readLong();
		}

		final String label = stream.readUTF();
		final int rgba = stream.readInt();
		final Color color = rgba == 0 ? null : new Color(rgba, true);
		final String desc = stream.readUTF();

		return new Annotation(type, time, label, color, desc);
	}

	/**
	 * Method for reading binary annotations from v.14.05.
	 *
	 * @param stream data input
	 * @return annotation read from stream
	 * @throws IOException if reading fails
	 */
	static Annotation read_14dot05(final DataInputStream stream) throws IOException {

		// In this format POINT has one time and every other type, TEXT included, has two.
		final Type type = Type.valueOf(stream.readUTF());
		long[] time;

		switch (type) {
			case POINT -> {
				time = new long[1];
				for (int i = 0; i < time.length; i++) {
					time[i] = stream.readLong();
				}
			}
			default ->
				time = new long[] {
					stream.readLong(),
					stream.readLong()
				};
		}

		final String label = stream.readUTF();
		final int rgba = stream.readInt();
		final Color color = rgba == 0 ? null : new Color(rgba, true);
		final String desc = stream.readUTF();

		return new Annotation(type, time, label, color, desc);
	}

	/**
	 * Method for reading binary annotations from v.14.10.
	 *
	 * @param stream data input
	 * @return annotation read from stream
	 * @throws IOException if reading fails
	 */
	static Annotation read_14dot10(final DataInputStream stream) throws IOException {

		final Type type = Type.valueOf(stream.readUTF());
		// Reads what write(DataOutputStream) writes. A count larger than the type needs is cut
		// down by the constructor; a smaller one makes it throw IllegalArgumentException.
		final long[] time = new long[stream.readInt()];

		for (int i = 0; i < time.length; i++) {
			time[i] = stream.readLong();
		}

		final String label = stream.readUTF();
		final int rgba = stream.readInt();
		final Color color = rgba == 0 ? null : new Color(rgba, true);
		final String desc = stream.readUTF();

		return new Annotation(type, time, label, color, desc);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {

		// The anonymous class supplies the enclosing method's name for the log record.
		Annotation.LOGGER.logp(
			Level.FINER,
			Annotation.class.getName(),
			new Object() {}.getClass().getEnclosingMethod().getName(),
			"Reading binary object."
		);

		// Bypasses the constructor, so a stored colour of 0 stays null here instead of becoming
		// black. Must read exactly what writeExternal writes, in the same order.
		type = Type.values()[in.readByte()];
		time = new long[type.getTimeLength()];

		for (int i = 0; i < time.length; i++) {
			time[i] = in.readLong();
		}

		label = in.readUTF();
		final int rgba = in.readInt();
		colour = rgba == 0 ? null : new Color(rgba, true);
		description = in.readUTF();
	}

	/**
	 * Removes the annotations introduced by {@link #addNanAnnotations(java.util.Collection)}.
	 *
	 * @param collection signals which get cleaned
	 * @return {@code true} if something has changed
	 */
	static boolean removeNanAnnotations(final Collection<Signal> collection) {

		boolean out = false;

		for (final Signal signal : collection) {
			// Removes through the iterator, so ANNOTATIONS must support Iterator.remove.
			for (final Iterator<Annotation> it = signal.ANNOTATIONS.iterator(); it.hasNext();) {
				if (it.next().isNanAnnotation()) {
					it.remove();
					out = true;
				}
			}
		}

		return out;
	}

	@Override
	public String toString() {

		// Only converts milliseconds to Date; Date.toString uses the default time zone.
		final Calendar cal = Calendar.getInstance();
		String timeString = "";
		final String colourString = colour == null
			? "null"
			: String.format(
			"[r=%d,g=%d,b=%d,a=%d]",
			colour.getRed(), colour.getGreen(), colour.getBlue(), colour.getAlpha()
		);

		for (int i = 0; i < time.length; i++) {
			cal.setTimeInMillis(time[i]);
			timeString += (i > 0 ? ", " : "") + cal.getTime().toString();
		}

		return String.format(
			"%s[type: %s, time: %s, label: %s, colour: %s, description: %s]",
			getClass().getName(),
			type.name(), timeString, label, colourString, description
		);
	}

	void write(final ByteBuffer buffer) throws IOException {

		// Field order must match read(DataInputStream) and the sizes in getNumberOfBytes.
		buffer.put((byte) type.ordinal());

		for (final long t : time) {
			buffer.putLong(t);
		}

		SignalMeta.writeUTF(buffer, label);
		buffer.putInt(colour == null ? 0 : colour.getRGB());
		SignalMeta.writeUTF(buffer, description);
	}

	void write(final DataOutputStream stream) throws IOException {

		// Writes the type by name plus an explicit time count, the layout read_14dot10 reads.
		stream.writeUTF(type.name());
		stream.writeInt(time.length);

		for (final long t : time) {
			stream.writeLong(t);
		}

		stream.writeUTF(label);
		stream.writeInt(colour == null ? 0 : colour.getRGB());
		stream.writeUTF(description);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {

		Annotation.LOGGER.logp(
			Level.FINER,
			Annotation.class.getName(),
			new Object() {}.getClass().getEnclosingMethod().getName(),
			"Writing binary object."
		);

		out.writeByte(type.ordinal());

		// Writes exactly getTimeLength() times, as readExternal expects.
		for (int i = 0; i < type.getTimeLength(); i++) {
			out.writeLong(time[i]);
		}

		out.writeUTF(label);
		out.writeInt(colour == null ? 0 : colour.getRGB());
		out.writeUTF(description);
	}

	/**
	 * Clicking the button opens a modal chooser. Its OK button calls back here with a command
	 * other than EDIT, which stores the chosen colour. Cancel has no handler, so the colour stays
	 * as it was.
	 */
	static class ColourEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {

		static final String EDIT = "edit";

		String APP_NAME;
		private Color colour;
		JButton button;
		JColorChooser colorChooser;
		JDialog dialog;

		ColourEditor(final String appName) {

			APP_NAME = appName;

			button = new JButton();
			button.setActionCommand(EDIT);
			button.addActionListener(this);
			button.setBackground(Skin.transparent);
			button.setBorderPainted(false);
			button.setOpaque(false);

			colorChooser = new JColorChooser();
			dialog = JColorChooser.createDialog(
				button,
				appName + " >> Annotation >> Colour",
				true,
				colorChooser,
				this, //OK button handler
				null //no CANCEL button handler
			);

			dialog.setIconImages(Skin.iconImages());
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {

			if (EDIT.equals(evt.getActionCommand())) {

				button.setBackground(colour);
				colorChooser.setColor(colour);
				// The dialog is modal, so this blocks until it closes, and only then is editing
				// stopped.
				dialog.setVisible(true);

				fireEditingStopped();

			} else {
				colour = colorChooser.getColor();
			}
		}

		@Override
		public Object getCellEditorValue() {
			return colour;
		}

		@Override
		public Component getTableCellEditorComponent(
			final JTable table,
			final Object value,
			final boolean isSelected,
			final int row,
			final int column) {

			colour = (Color) value;
			button.setText(Skin.getHexAlphaColor(colour));

			return button;
		}

	}

	static class TableModel extends AbstractTableModel {

		/**
		 * A column index is a Column ordinal, so reordering Column reorders the table.
		 */
		private static final Column[] COLUMNS = Column.values();
		private final List<Annotation> DATA;

		enum Column {
			NUMBER, TYPE, COLOUR, LABEL, DESCRIPTION;

			@Override
			public String toString() {
				switch (this) {
					case NUMBER -> {
						return "#";
					}
				}
				return name().toLowerCase();
			}
		}

		TableModel(final Collection<Annotation> data) {

			// The list is copied, but its Annotation objects are shared. Edits in setValueAt
			// change them in place.
			DATA = new ArrayList<>(data);
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			return column < 0 ? null : getColumnClass(COLUMNS[column]);
		}

		Class<?> getColumnClass(final Column column) {
			switch (column) {
				case NUMBER -> {
					return Number.class;
				}
				case COLOUR -> {
					return Color.class;
				}
			}
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(final int column) {
			return COLUMNS[column].toString();
		}

		@Override
		public int getRowCount() {
			return DATA.size();
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			return column < 0 ? null : getValueAt(row, COLUMNS[column]);
		}

		Object getValueAt(final int row, final Column column) {

			final Annotation ann = DATA.get(row);

			switch (column) {
				case NUMBER -> {
					// Row numbers shown to the user start at 1.
					return row + 1;
				}
				case TYPE -> {
					return ann.type;
				}
				case COLOUR -> {
					return ann.colour;
				}
				case LABEL -> {
					return ann.label;
				}
				case DESCRIPTION -> {
					return ann.description;
				}
				default -> throw new AssertionError("Unsupported column: " + column);
			}
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			switch (COLUMNS[column]) {
				case COLOUR, LABEL, DESCRIPTION -> {
					return true;
				}
			}
			return false;
		}

		@Override
		public void setValueAt(final Object value, final int row, final int column) {

			final Annotation ann = DATA.get(row);

			switch (COLUMNS[column]) {
				case COLOUR -> {
					ann.colour = (Color) value;
				}
				case LABEL -> {
					ann.label = (String) value;
				}
				case DESCRIPTION -> {
					ann.description = (String) value;
				}
				default -> throw new AssertionError("Unsupported column: " + column);
			}

			fireTableCellUpdated(row, column);
		}
	}
}

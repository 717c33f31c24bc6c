/*
 * A diagram block with one input port that turns an input signal into a 0/1 sample-and-hold
 * signal. It does this either by delaying switch-on and switch-off, or by emitting fixed-length
 * pulses on rising edges. The timer type and three durations are the only block-specific state.
 * The edit panel writes them directly, they persist through both XML attributes and Externalizable
 * streams, and process and paintIcon read them. Per-step evaluation is not done here; the whole
 * output is computed at once from the input signal's samples.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Performs signal timer functions. Different types of timer functions exist.
 */
class TimerBlock extends Block
{
    /**
     * The two timer behaviours. Their names are written to XML and parsed back with valueOf, and
     * their ordinals are used by the binary stream format.
     */
    enum Type
    {
        ON__OFF_DELAY, PULSE_TIMER;

        @Override
        public String toString()
        {
            // Double underscores become a slash and single ones a space, so ON__OFF_DELAY displays
            // as "on/off delay" and PULSE_TIMER as "pulse timer".
            return name().toLowerCase().replace("__", "/").
                    replace('_', ' ');
        }
    }

    static final long serialVersionUID = 2212L;
    /**
     * Durations are shown as milliseconds in the tooltip and edit panel, and process adds them
     * directly to the input's time stamps, so they share the signal's time units.
     */
    private int dtOn;
    private int dtOff;
    private int dtPulse;
    private Type type;

    public TimerBlock()
    {
        this(Type.ON__OFF_DELAY, 0, 0, 0);
    }

    /**
     * Bounds are 60 by 60, and the single input port sits on the left edge at half the height.
     */
    TimerBlock(final Type type, final int delayOn, final int delayOff,
            final int pulseTime)
    {
        super(new Rectangle(new Dimension(60, 60)));
        this.type = type;
        dtOn = delayOn;
        dtOff = delayOff;
        dtPulse = pulseTime;
        PORTS.add(new Port("1", new Point(0, 30)));
    }

    /**
     * Starts from the defaults of the no-argument constructor, so an element without a "type"
     * attribute keeps ON__OFF_DELAY and a zero pulse time. A malformed number throws
     * NumberFormatException.
     */
    TimerBlock(final Element element)
    {
        this();
        ID = Integer.parseInt(element.getAttributeNS(null, "id"));
        dtOn = Integer.parseInt(element.getAttributeNS(null, "delay-on"));
        dtOff = Integer.parseInt(element.getAttributeNS(null, "delay-off"));
        if (element.hasAttributeNS(null, "type"))
        {
            type = Type.valueOf(element.getAttributeNS(null, "type"));
            // The pulse time is read only when the type is present, because both are written
            // together by makeElement.
            dtPulse = Integer.parseInt(element.getAttributeNS(null,
                    "pulse-time"));
        }
        setLocation(element);
    }

    /**
     * Only the type and the durations carry over with the new id; no location is set here.
     */
    @Override
    Block copy(final int id)
    {
        final TimerBlock out = new TimerBlock(type, dtOn, dtOff, dtPulse);
        out.ID = id;
        return out;
    }

    @Override
    void firePortEvent(final Port port)
    {
    }

    @Override
    String getElementName()
    {
        return "timer-block";
    }

    @Override
    public String getToolTipText()
    {
        // Failure and warning messages from the base class take priority over the timer
        // description.
        switch (status)
        {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
            default:
                ;
        }

        if (blockDiagram == null)
        {
            return "Logic Timer";
        }

        switch (type)
        {
            case ON__OFF_DELAY:
                return String.format("Timer delay on: %d ms, off: %d ms",
                        dtOn, dtOff);
            case PULSE_TIMER:
                return String.format("Pulse time: %d ms", dtPulse);
            default:
                return "Logic timer undefined";
        }
    }

    @Override
    Element makeElement(final Document document)
    {
        // All three durations are written whatever the type, so switching type later keeps the
        // unused values.
        final Element out = document.createElementNS(
                "http://www.blocks.example/ns/2009/EngLib",
                getElementName());

        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);
        out.setAttributeNS(null, "type", type.name());
        out.setAttributeNS(null, "delay-on", Integer.toString(dtOn));
        out.setAttributeNS(null, "delay-off", Integer.toString(dtOff));
        out.setAttributeNS(null, "pulse-time", Integer.toString(dtPulse));
        out.appendChild(makeBoundsElement(document));

        return out;
    }

    @Override
    public void paintIcon(final Component component, final Graphics graphics,
            final int x, final int y)
    {
        super.paintIcon(component, graphics, x, y);
        // Drawing happens on a copy of the graphics context, which is disposed at the end, so the
        // caller's transform, stroke and font are left untouched.
        final Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHints(Skin.RENDERING_HINTS);
        g.setColor(component.getForeground());

        g.setStroke(STROKES[1]);
        AffineTransform transform = g.getTransform();
        // All shapes and labels below use coordinates relative to this origin; labels are centred
        // on x = 20.
        transform.translate(x + 10, y + 25);
        g.setTransform(transform);

        g.drawPolyline(new int[]
                {
                    8, 8, 10
                }, new int[]
                {
                    -5, -10, -10
                }, 3);
        g.drawPolyline(new int[]
                {
                    28, 28, 30
                }, new int[]
                {
                    -5, 0, 0
                }, 3);
        // A square pulse waveform, drawn after two short tick marks that sit near its rising and
        // falling edges.
        g.drawPolyline(new int[]
                {
                    0, 15, 15, 35, 35, 40
                }, new int[]
                {
                    0, 0, -10, -10, 0, 0
                }, 6);

        g.setFont(font);
        final FontMetrics metrics = g.getFontMetrics();
        String label;

        switch (type)
        {
            case ON__OFF_DELAY:
                label = String.format("on %d ms", dtOn);
                // When the millisecond text is wider than the icon, it switches to seconds with
                // one decimal: for example, 12500 becomes "on 12.5 s".
                if (metrics.stringWidth(label) > getIconWidth())
                {
                    label = String.format("on %.1f s", dtOn / 1000.0);
                }
                g.drawString(label, 20f - (float) metrics.stringWidth(label)
                        / 2, 16f);
                // The second line is only prepared here; the shared drawString after the switch
                // paints it at y = 30.
                label = String.format("off %d ms", dtOff);
                if (metrics.stringWidth(label) > getIconWidth())
                {
                    label = String.format("off %.1f s", dtOff / 1000.0);
                }
                break;
            case PULSE_TIMER:
                label = "pulse";
                g.drawString(label, 20f - (float) metrics.stringWidth(label)
                        / 2, 16f);
                label = String.format("%d ms", dtPulse);
                if (metrics.stringWidth(label) > getIconWidth())
                {
                    label = String.format("%.1f s", dtPulse / 1000.0);
                }
                break;
            default:
                label = "<undefined>";
        }
        g.drawString(label, 20f - (float) metrics.stringWidth(label) / 2,
                30f);

        g.dispose();
    }

    @Override
    void populateEditPanel(final JPanel panel)
    {
        // Each spinner allows 0 to 86,400,000, which is one day counted in milliseconds, in steps
        // of 1.
        final JSpinner dtOnSpinner = new JSpinner(new SpinnerNumberModel(dtOn,
                0, 24 * 3600 * 1000, 1));
        final JSpinner dtOffSpinner = new JSpinner(new SpinnerNumberModel(
                dtOff, 0, 24 * 3600 * 1000, 1));
        final JSpinner dtPulseSpinner = new JSpinner(new SpinnerNumberModel(
                dtPulse, 0, 24 * 3600 * 1000, 1));
        // One listener serves all three spinners and copies every value on each change, so the
        // fields always match the panel.
        final ChangeListener listener = event ->
        {
            dtOn = (Integer) dtOnSpinner.getValue();
            dtOff = (Integer) dtOffSpinner.getValue();
            dtPulse = (Integer) dtPulseSpinner.getValue();
            fireEdit();
        };
        dtOnSpinner.addChangeListener(listener);
        dtOffSpinner.addChangeListener(listener);
        dtPulseSpinner.addChangeListener(listener);
        setIntegerFormat(dtOnSpinner);
        setIntegerFormat(dtOffSpinner);
        setIntegerFormat(dtPulseSpinner);

        final JComboBox<Type> functionCombo = new JComboBox<>(Type.values());
        // Only the spinners that apply to the selected type stay enabled; the unused durations
        // keep their values.
        functionCombo.addActionListener(event ->
        {
            type = (Type) functionCombo.getSelectedItem();
            switch (type)
            {
                case ON__OFF_DELAY:
                    dtOnSpinner.setEnabled(true);
                    dtOffSpinner.setEnabled(true);
                    dtPulseSpinner.setEnabled(false);
                    break;
                case PULSE_TIMER:
                    dtOnSpinner.setEnabled(false);
                    dtOffSpinner.setEnabled(false);
                    dtPulseSpinner.setEnabled(true);
                    break;
            }
            fireEdit();
        });
        // JComboBox fires an action event here even when the item is unchanged. This runs the
        // listener once, so the enabled states match the current type from the start; it also
        // calls fireEdit.
        functionCombo.setSelectedItem(type);

        panel.setBorder(Skin.getBorder("Timer"));
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);

        // A grid of four rows (type, delay on, delay off, pulse time) with label, control and unit
        // columns.
        final GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 10, 0, 10);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("type"), c);
        c.gridx++;
        panel.add(functionCombo, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("delay on"), c);
        c.gridx++;
        panel.add(dtOnSpinner, c);
        c.gridx++;
        panel.add(new JLabel("ms"), c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("delay off"), c);
        c.gridx++;
        panel.add(dtOffSpinner, c);
        c.gridx++;
        panel.add(new JLabel("ms"), c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("pulse time"), c);
        c.gridx++;
        panel.add(dtPulseSpinner, c);
        c.gridx++;
        panel.add(new JLabel("ms"), c);
    }

    @Override
    Data process(final List<Data> input)
    {
        // No input, or input without a signal, gives no output.
        if (input == null || input.isEmpty())
        {
            return null;
        }
        final Data data = input.get(0);
        if (!data.containsSignal())
        {
            return null;
        }
        long[] t;
        double[] values;
        long[] tIn = data.SIGNAL.getTime();
        final long[] timeRange;

        switch (type)
        {
        case ON__OFF_DELAY:
            // sample at every input time and at each time shifted by both delays
            final long[] tAll = new long[data.SIGNAL.NUMBER_OF_VALUES * 3];
            for (int i = 0; i < data.SIGNAL.NUMBER_OF_VALUES; i++)
            {
                tAll[i] = tIn[i];
                tAll[i + data.SIGNAL.NUMBER_OF_VALUES] = tIn[i] + dtOn;
                tAll[i + data.SIGNAL.NUMBER_OF_VALUES * 2] = tIn[i] + dtOff;
            }
            t = Num.unique(tAll);
            // Nearest-neighbour resampling gives each new time the input level at the closest
            // original sample.
            values = DSP.resample(data.SIGNAL, t,
                    new DSP.ResamplingMethod[]
                    {
                        DSP.Interpolate.NEAREST,
                        DSP.Extrapolate.NEAREST
                    }).getValues();

            int idx = 0;
            long tHigh = Long.MIN_VALUE;
            long tLow = Long.MIN_VALUE;
            double prevValue = Double.NaN;
            // The first non-NaN sample is thresholded at 0.5 and sets the starting output state;
            // NaN samples stay NaN throughout.
            for (int i = 0; i < t.length; i++)
            {
                if (!Double.isNaN(values[i]))
                {
                    prevValue = values[i] = values[i] > 0.5 ? 1 : 0;
                    idx = i;
                    break;
                }
            }

            // prevValue holds the output state. tHigh marks when the input went high while the
            // output was low, and tLow marks when it went low while the output was high. For
            // example, with dtOn 50 and the input rising at 100, the sample at 100 stays 0, and
            // the sample at 150 satisfies 100 + 50 <= 150 and becomes 1.
            for (int i = idx + 1; i < t.length; i++)
            {
                if (!Double.isNaN(values[i]))
                {
                    if (values[i] > 0.5)
                    {
                        if (prevValue > 0)
                        {
                            values[i] = 1;
                            // The input agrees with a high output, so any pending switch-off is
                            // cancelled.
                            tLow = tHigh = Long.MIN_VALUE;
                        } else
                        {
                            if (tHigh == Long.MIN_VALUE)
                            {
                                tHigh = t[i];
                            }
                            if (tHigh + dtOn <= t[i])
                            {
                                prevValue = values[i] = 1;
                                tHigh = Long.MIN_VALUE;
                            } else
                            {
                                values[i] = 0;
                            }
                        }
                    } else
                    {
                        if (prevValue > 0)
                        {
                            if (tLow == Long.MIN_VALUE)
                            {
                                tLow = t[i];
                            }
                            if (tLow + dtOff <= t[i])
                            {
                                prevValue = values[i] = 0;
                                tLow = Long.MIN_VALUE;
                            } else
                            {
                                values[i] = 1;
                            }
                        } else
                        {
                            values[i] = 0;
                            // The input agrees with a low output, so a pending switch-on is
                            // cancelled; a high pulse shorter than dtOn never turns the output on.
                            tLow = Long.MIN_VALUE;
                            tHigh = Long.MIN_VALUE;
                        }
                    }
                }
            }
            break;
        case PULSE_TIMER:
            boolean permitted = false;
            idx = 0;
            int i0 = 0;
            timeRange = data.SIGNAL.getTimeLimits();
            // Output capacity is twice the input length. The first entry is a NaN at the start of
            // the signal's time range.
            t = new long[data.SIGNAL.NUMBER_OF_VALUES * 2];
            values = new double[data.SIGNAL.NUMBER_OF_VALUES * 2];
            t[idx] = timeRange[0];
            values[idx] = Double.NaN;
            // The first non-NaN input sets the initial output level. At index 0 it overwrites the
            // value of the range-start entry; later indexes add a new point at their own time.
            for (int i = 0; i < data.SIGNAL.NUMBER_OF_VALUES; i++)
            {
                if (Double.isNaN(data.SIGNAL.getValue(i)))
                {
                    continue;
                }
                i0 = i + 1;
                if (i > 0)
                {
                    t[++idx] = data.SIGNAL.getTime(i);
                }
                values[idx] = data.SIGNAL.getValue(i) > 0.5 ? 1 : 0;
                break;
            }

            if (!Double.isNaN(values[idx]))
            {
                // permitted becomes true only after a low input sample is seen inside this loop,
                // so a pulse starts only on a rise preceded by such a sample. The first input
                // sample at or after the pulse's end closes the pulse at exactly start + dtPulse.
                // Example: with dtPulse 100 and inputs 0@0, 0@5, 1@10, 1@50, 0@200, the output is
                // 0@0, 1@10, 0@110 and NaN@200.
                for (int i1 = i0; i1 < data.SIGNAL.NUMBER_OF_VALUES; i1++)
                {
                    if (values[idx] < 0.5)
                    {
                        if (data.SIGNAL.getValue(i1) > 0.5)
                        {
                            if (permitted)
                            {
                                t[++idx] = data.SIGNAL.getTime(i1);
                                values[idx] = 1;
                                permitted = false;
                            }
                        } else
                        {
                            permitted = true;
                        }
                    } else
                        if (data.SIGNAL.getTime(i1) >= t[idx] + dtPulse)
                        {
                            t[++idx] = t[idx - 1] + dtPulse;
                            values[idx] = 0;
                            // A still-high input at the pulse end blocks retriggering until the
                            // input has gone low.
                            permitted = !(data.SIGNAL.getValue(i1) > 0.5);
                        }
                }
            }
            // A closing NaN at the end of the time range stops the last level from being held
            // beyond the input's span.
            if (t[idx] < timeRange[1])
            {
                t[++idx] = timeRange[1];
                values[idx] = Double.NaN;
            }
            // Both arrays are trimmed to the points actually written.
            final long[] tt = new long[++idx];
            final double[] tv = new double[idx];
            System.arraycopy(t, 0, tt, 0, idx);
            System.arraycopy(values, 0, tv, 0, idx);
            t = tt;
            values = tv;
            break;
        default:
            return null;
        }

        final Signal signal = new Signal(t, values,
                Signal.Quantity.OTHER, Signal.Unit.none,
                data.SIGNAL.getName() + " (timer)");
        // With sample-hold, each value holds until the next time stamp, which gives the step shape
        // that the delay and pulse points describe.
        signal.setSampleHold(true);
        return new Data(signal);
    }

    @Override
    public void readExternal(final ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // Reads fields in the same order writeExternal writes them. The type is stored as its
        // ordinal byte, so reordering the enum constants changes how stored data decodes.
        type = Type.values()[in.readByte()];
        dtOn = in.readInt();
        dtOff = in.readInt();
        dtPulse = in.readInt();
    }

    /**
     * Returns the inherited output array without computing anything per step; timer results come
     * only from process.
     */
    @Override
    double[] step(final int index, final double[]... input)
    {
        return output;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeByte(type.ordinal());
        out.writeInt(dtOn);
        out.writeInt(dtOff);
        out.writeInt(dtPulse);
    }

}

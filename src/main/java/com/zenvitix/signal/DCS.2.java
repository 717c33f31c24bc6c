package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.xml.sax.SAXException;

/**
 *	Data Collection Systems.
 */
public abstract class DCS
{
	static final Logger LOGGER = Logger.getLogger(DCS.class.getName());
	
	/**
	 * Result of a binary import; the throwable is null when the import succeeded.
	 */
	public static class SignalsImportedEvent
	{
		private final List<Signal> SIGNALS;
		private final Throwable THROWABLE;
		private final File FILE;
		
		protected SignalsImportedEvent(List<Signal> signals, Throwable throwable, File file)
		{
			this.SIGNALS = signals;
			THROWABLE = throwable;
			FILE = file;
		}
		
		public Throwable getException()
		{
			return THROWABLE;
		}
		
		public File getFile()
		{
			return FILE;
		}
		
		public List<Signal> getSignals()
		{
			return SIGNALS;
		}
	}
	
	/**
	 * done() fires once the import window closes, whether by Import, Cancel or the close box, and
	 * also directly for an unsupported file.
	 */
	public interface DcsImportListener
	{
		public void signalsImported(final SignalsImportedEvent event);
		public void done();
	}
	
	/**
	 *	Shows an import dialog for an MES or TDC file and imports the selected
	 *	signals.
	 * 
	 *	@param file			data file
	 *	@param importMap	importer options
	 *	@param conversions	Conversions to apply
	 *	@param listener		DCS import listener
	 *	@param parent		parent JFrame
	 *	@param statusPanels	one or more status panels that will be updated with
	 *	import progress (and errors)
	 * 
	 * */
	public static void importBinary(
		final File file,
		final EnumMap<XlsImport, Integer> importMap,
		final DefaultListModel<DSP.Conversion> conversions,
		final DcsImportListener listener,
		final JFrame parent,
		final StatusPanel... statusPanels)
	throws FileNotFoundException, IOException, InvalidFormatException, OpenXML4JException, SAXException
	{
		LOGGER.fine("Importing: " + file);
		// Unit conversion is off unless the map holds a value above zero for this key.
		final boolean convUnits = importMap.getOrDefault(XlsImport.APPLY_UNIT_CONVERSIONS, 0) > 0;
		// Sample-hold interpretation is on unless the map holds zero or less for this key.
		final boolean interpSampleHold = importMap.getOrDefault(XlsImport.INTERPRET_01_UNITS_AS_SAMPLE_HOLD, 1) > 0;
		for(final StatusPanel statusPanel : statusPanels)
			statusPanel.setIndeterminate(true);
		final Skin.Table table = Skin.makeTable(false);
		table.setAutoCreateRowSorter(true);
		final ChannelTableModel model;
		final FileIO.Type fileType;
		if (FileIO.Type.MES.FILE_FILTER.accept(file)) {
			fileType = FileIO.Type.MES;
			model = getMetaMES(file.toPath());
		} else if (FileIO.Type.TDC.FILE_FILTER.accept(file)) {
			fileType = FileIO.Type.TDC;
			model = getMetaTDC(file.toPath());
		} else {
			// Files that neither filter accepts get no dialog; the listener's done() still fires
			// so the caller is not left waiting.
			listener.done();
			return;
		}
		table.setModel(model);
		final TableColumnModel colModel = table.getColumnModel();
		colModel.getColumn(0).setMaxWidth(80);
		colModel.getColumn(1).setMaxWidth(20);
		Skin.packTable(table);
		final JScrollPane scrollPane = Skin.makeScrollPane(table);
		for(final StatusPanel statusPanel : statusPanels)
			statusPanel.setIndeterminate(false);
		final JFrame frame = new JFrame("Import - " + file.getName());
		final JPanel controlPanel = new JPanel(new GridBagLayout());
		controlPanel.setBorder(Skin.getBorder("Meta"));
		controlPanel.setOpaque(false);
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.BASELINE;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		c.ipadx = 8;
		int columns = 20;
		for(String comment : model.COMMENTS.keySet()) {
			c.gridwidth = 1;
			c.gridx = 0;
			controlPanel.add(new JLabel(comment), c);
			String value = model.COMMENTS.get(comment);
			final JTextComponent textComp;
			if (value != null && value.length() > columns) {
				// Long values wrap at 20 columns with one row per 20 characters, e.g. 45
				// characters give 2 rows.
				textComp = new JTextArea(value, Math.max(1, value.length() / columns), columns);
				((JTextArea)textComp).setLineWrap(true);
				((JTextArea)textComp).setWrapStyleWord(true);
			} else {
				textComp = new JTextField(value, columns);
			}
			textComp.setEditable(false);
			textComp.setPreferredSize(textComp.getPreferredSize());
			// The value spans two grid columns; gridwidth is reset to 1 at the top of the next
			// pass.
			c.gridwidth++;
			c.gridx++;
			controlPanel.add(textComp, c);
			c.gridy++;
		}
		c.gridwidth = 1;
		controlPanel.add(new JButton(new AbstractAction("Select All") {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				model.setSelected(true);
			}
		}), c);
		c.gridx++;
		controlPanel.add(new JButton(new AbstractAction("Select None") {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				model.setSelected(false);
			}
		}), c);
		final JList<DSP.Conversion> convertList = new JList<>(conversions);
		convertList.setLayoutOrientation(JList.VERTICAL_WRAP);
		// With VERTICAL_WRAP, -1 lets the list fit as many rows as the viewport height allows
		// before wrapping.
		convertList.setVisibleRowCount(-1);
		final JScrollPane convertScroll = new JScrollPane(convertList);
		convertScroll.getViewport().setOpaque(false);
		convertScroll.setBorder(null);
		convertScroll.setPreferredSize(new Dimension(300, 100));
		convertScroll.setViewportBorder(null);
		final JPanel convertPanel = new JPanel(new GridBagLayout());
		convertPanel.setBorder(Skin.getBorder("Unit Conversions"));
		convertPanel.setOpaque(false);
		final Signal.Unit[] units = Signal.Unit.values();
		Comparator<Signal.Unit> unitLabelComparator = (o1, o2) -> o1.LABEL.compareTo(o2.LABEL);
		Arrays.sort(units, unitLabelComparator);
		final DefaultComboBoxModel<Signal.Unit> targetModel = new DefaultComboBoxModel<>();
		final JComboBox<Signal.Unit>
			sourceUnitsCombo = new JComboBox<>(units),
			targetUnitsCombo = new JComboBox<>(targetModel);
		sourceUnitsCombo.addActionListener(event -> {
			targetModel.removeAllElements();
			final Signal.Unit source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex());
			final EnumSet<Signal.Unit> units1 = EnumSet.noneOf(Signal.Unit.class);
			for(final Signal.Quantity qty : source.QUANTITIES)
				units1.addAll(qty.getUnits());
			final ArrayList<Signal.Unit> sortUnits = new ArrayList<>(units1);
			Collections.sort(sortUnits, unitLabelComparator);
			for(final Signal.Unit unit : sortUnits)
				if (!source.equals(unit))
					targetModel.addElement(unit);
		});
		// Selecting index 0 fires the listener above, so the target combo is filled before the
		// window shows.
		sourceUnitsCombo.setSelectedIndex(0);
		// The target combo may start empty, so it borrows the source combo's size to keep the row
		// aligned.
		targetUnitsCombo.setPreferredSize(sourceUnitsCombo.getPreferredSize());
		JButton
			addButton = new JButton("Add"),
			remButton = new JButton("Remove");
		addButton.addActionListener(event -> {
			final Signal.Unit
				source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex()),
				target = targetUnitsCombo.getItemAt(targetUnitsCombo.getSelectedIndex());
			if (target == null)
				return;
			final DSP.Conversion conversion = new DSP.Conversion(source, target);
			if (conversions.contains(conversion))
				return;
			// Only one conversion per source unit is allowed; a second target for a unit already
			// listed as FROM is ignored.
			for(int i=0; i<conversions.size(); i++)
				if (conversions.elementAt(i).FROM.equals(source))
					return;
			conversions.addElement(conversion);
		});
		remButton.addActionListener(event -> {
			convertList.getSelectedValuesList().forEach(selected -> conversions.removeElement(selected));
		});
		remButton.setToolTipText("Removes selected unit conversions");
		final JCheckBox
			convertCheck = new JCheckBox("apply unit conversions", convUnits),
			sampleHoldCheck = new JCheckBox("interpret 0/1 units as sample-hold signals", interpSampleHold);
		c.anchor = GridBagConstraints.BASELINE;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		convertPanel.add(sourceUnitsCombo, c);
		c.gridx++;
		convertPanel.add(new JLabel(" \u2192 "), c);
		c.gridx++;
		convertPanel.add(targetUnitsCombo, c);
		c.gridx++;
		convertPanel.add(addButton, c);
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy++;
		convertPanel.add(convertScroll, c);
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy++;
		convertPanel.add(convertCheck, c);
		c.gridwidth = 1;
		c.gridx = 3;
		convertPanel.add(remButton, c);
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy++;
		convertPanel.add(sampleHoldCheck, c);
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
		topPanel.setOpaque(false);
		topPanel.add(controlPanel);
		topPanel.add(convertPanel);
		final JPanel actionPanel = new JPanel();
		actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.LINE_AXIS));
		actionPanel.setOpaque(false);
		int
			singleValueSignals = 0,
			noValueSignals = 0;
		for(final ChannelTableModel.Channel channel : model.CHANNELS)
			switch(channel.NUMBER_OF_VALUES) {
			case 1: singleValueSignals++; break;
			case 0: noValueSignals++; break;
			}
		// When a file has both single-sample and empty signals, only the single-sample note and
		// its checkbox are shown.
		if (singleValueSignals > 0) {
			actionPanel.add(new JLabel(String.format(" Not all signals can be imported, this file contains %d signal%s with only a single sample.", singleValueSignals, singleValueSignals > 1 ? "s" : "")));
			actionPanel.add(Box.createHorizontalGlue());
			actionPanel.add(new JCheckBox(new AbstractAction("solve by adding a sample") {
				@Override
				public void actionPerformed(ActionEvent event)
				{
					model.inventSample = ((AbstractButton)event.getSource()).isSelected();
					// Unchecking deselects any selected single-sample channels; checking does not
					// select them.
					if (!model.inventSample) {
						for(int i=0; i<model.CHANNELS.size(); i++) {
							ChannelTableModel.Channel channel = model.CHANNELS.get(i);
							if (channel.select && channel.NUMBER_OF_VALUES == 1) {
								channel.select = false;
							}
						}
						model.fireTableDataChanged();
					}
				}
			}));
		} else if (noValueSignals > 0) {
			actionPanel.add(new JLabel(String.format(" Not all signals can be imported, this file contains %d signal%s with no samples.", noValueSignals, noValueSignals > 1 ? "s" : "")));
		} else {
			actionPanel.add(new JLabel(" All signals can be imported."));
		}
		actionPanel.add(Box.createHorizontalGlue());
		final JButton importButton = new JButton("Import");
		importButton.addActionListener(event -> {
			// Disposing fires windowClosed, so listener.done() runs on Import as well and does not
			// wait for the worker's signalsImported event.
			frame.dispose();
			try {
				new SwingWorker<List<Signal>, Void>() {

					@Override
					protected List<Signal> doInBackground() throws Exception
					{
						model.interpret0_1unitsAsSampleHold = sampleHoldCheck.isSelected();
						final List<Signal> out;
						switch(fileType) {
							case MES: out = processMES(file.toPath(), model, statusPanels); break;
							case TDC: out = processTDC(file.toPath(), model, statusPanels); break;
							// Unreachable in practice, since fileType is only ever set to MES or
							// TDC above.
							default: throw new AssertionError("Unsupported binary file type: " + fileType);
						}
						if (!convertCheck.isSelected())
							return out;
						for(final StatusPanel statusPanel : statusPanels)
							statusPanel.setString("Converting units...");
						for(int i=0; i<out.size(); i++) {
							Signal signal = out.get(i);
							for(int j=0; j<conversions.size(); j++) {
								DSP.Conversion conversion = conversions.get(j);
								// The first conversion whose FROM matches wins; with the add rule
								// above there is at most one match anyway.
								if (signal.getUnit().equals(conversion.FROM)) {
									out.set(i, signal.convertTo(conversion.TO));
									break;
								}
							}
						}
						for(final StatusPanel statusPanel : statusPanels)
							statusPanel.setString("");
						return out;
					}

					@Override
					protected void done()
					{
						// On failure the listener still gets an event, with an empty list and the
						// exception.
						List<Signal> signals = new ArrayList<>();
						Throwable throwable = null;
						try {
							signals = get();
						} catch (InterruptedException | ExecutionException ex) {
							// Exceptions thrown by the processing step arrive here wrapped in
							// ExecutionException.
							LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
							throwable = ex;
						}
						listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
					}
					
				}.execute();
			} catch(Exception e) {
				for(final StatusPanel statusPanel : statusPanels)
					statusPanel.publish(e);
			}
		});
		importButton.setToolTipText("Imports selected signals");
		actionPanel.add(importButton);
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(event -> frame.dispose());
		actionPanel.add(cancelButton);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e)
			{
				listener.done();
			}
		});
		frame.setContentPane(Skin.makePanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setIconImages(parent.getIconImages());
		// Exclusion keeps this window usable while an application-modal dialog is open.
		frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		frame.add(topPanel, BorderLayout.PAGE_START);
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.add(actionPanel, BorderLayout.PAGE_END);
		frame.setPreferredSize(Skin.getScreenSize(0.5));
		frame.pack();
		frame.setLocationRelativeTo(parent);
		frame.setVisible(true);
	}
}

/*
 * Maps a scalar, or each sample of a signal, through a function defined by a table of (x, y)
 * pairs, using Num.interpolate over the pairs sorted by x. The pairs live in one mutable list. The
 * edit table reads and writes that list directly, clipboard paste and the Add and Delete buttons
 * grow or shrink it, and process reads it on each run. The list is saved either as value-pair XML
 * elements or as a count followed by x, y doubles, and each load path must mirror its save path.
 * Pair orders and compares by x alone, so pairs sharing an x collapse into one when gathered in a
 * TreeSet.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Signal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FunctionBlock extends Block {
	static final long serialVersionUID = 2212L;
	/**
	 * Breakpoints of the function. The constructors and makeElement sort them by x, but cell
	 * edits, paste, Add and readExternal do not, so those rows stay wherever they were put.
	 */
	private final List<Pair> PAIRS;

	public FunctionBlock() {
		this(new HashSet<>());
	}

	/**
	 * Copies each given pair and sorts the copies by x. The block gets a 60 by 60 bound and a
	 * single port named 1, on the left edge halfway down.
	 */
	FunctionBlock(Collection<Pair> pairs) {
		super(new Rectangle(new Dimension(60, 60)));

		this.PAIRS = new ArrayList<>(pairs.size());

		for ( Pair pair : pairs )
			this.PAIRS.add(new Pair(pair));

		Collections.sort(this.PAIRS);

		this.PORTS.add(new Port("1", new Point(0, 30)));
	}

	/**
	 * Each value-pair descendant in the namespace yields one pair, with NaN standing for a missing
	 * x or y attribute. The pairs are sorted before the id is read.
	 */
	FunctionBlock(Element element) {
		this(Collections.<Pair>emptySet());

		NodeList valuePairs = element.getElementsByTagNameNS("http://signal-tools.example/ns/2009/HumEngLib", Pair.getElementName());

		for ( int i = 0; i < valuePairs.getLength(); ++i ) {
			Element valuePair = (Element)valuePairs.item(i);
			double x = Double.NaN;
			double y = Double.NaN;

			if ( valuePair.hasAttributeNS(null, "x") )
				x = Num.parseDouble(valuePair.getAttributeNS(null, "x"));

			if ( valuePair.hasAttributeNS(null, "y") )
				y = Num.parseDouble(valuePair.getAttributeNS(null, "y"));

			this.PAIRS.add(new Pair(x, y));
		}

		Collections.sort(this.PAIRS);

		// The id attribute is required: an absent attribute reads as an empty string, which makes
		// parseInt throw NumberFormatException.
		this.ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
		this.setLocation(element);
	}

	@Override
	Block copy(int id) {
		// The constructor copies and re-sorts the pairs, so the copy keeps this block's function
		// under the new id.
		FunctionBlock out = new FunctionBlock(this.PAIRS);
		out.ID = id;

		return out;
	}

	@Override
	void firePortEvent(Port port) {
		// implementation not required
	}

	@Override
	String getElementName() {
		return "function-block";
	}

	@Override
	public String getToolTipText() {
		// In failure and warning states the parent's tooltip takes over; otherwise a fixed label
		// is shown.
		switch ( this.status ) {
			case FAILURE:
			case WARNING:
				return super.getToolTipText();

			default:
				return "Function";
		}
	}

	@Override
	Element makeElement(Document document) {
		Element out = document.createElementNS("http://signal-tools.example/ns/2009/HumEngLib", this.getElementName());
		out.setAttributeNS(null, "id", Integer.toString(this.ID));
		out.setIdAttributeNS(null, "id", true);

		out.appendChild(this.makeBoundsElement(document));

		// Sorting here reorders the live list, so saving also changes the row order seen in an
		// open edit table.
		Collections.sort(this.PAIRS);

		for ( Pair pair : this.PAIRS ) {
			Element xy = document.createElementNS("http://signal-tools.example/ns/2009/HumEngLib", Pair.getElementName());
			xy.setAttributeNS(null, "x", Double.toString(pair.X));
			xy.setAttributeNS(null, "y", Double.toString(pair.Y));

			out.appendChild(xy);
		}

		return out;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		super.paintIcon(component, graphics, x, y);

		Graphics2D g = (Graphics2D)graphics.create();
		g.setRenderingHints(Skin.RENDERING_HINTS);
		g.setColor(component.getForeground());

		// The glyph is drawn at twice the default block font size and centred horizontally on the
		// block. Its baseline sits ascent/2.5 below the centre, which places the text roughly at
		// mid-height.
		TextLayout textLayout = new TextLayout("\u0192(x)", new Font(Font.DIALOG, Font.PLAIN, Block.DEFAULT_FONT_SIZE*2), g.getFontRenderContext());
		textLayout.draw(g, this.getCenterX() - textLayout.getVisibleAdvance()/2.F, this.getCenterY() + textLayout.getAscent()/2.5F);

		g.dispose();
	}

	@Override
	void populateEditPanel(final JPanel panel) {
		// The model views PAIRS directly with no copy, so row i is always PAIRS.get(i). Any change
		// to the list must be followed by the matching fire call on this model.
		final AbstractTableModel model = new AbstractTableModel() {
			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				switch ( column ) {
					case 0:
						return "x";

					case 1:
						return "\u0192(x)";

					default:
						throw new AssertionError("Unsupported column: " + column);
				}
			}

			@Override
			public int getRowCount() {
				return FunctionBlock.this.PAIRS.size();
			}

			@Override
			public Object getValueAt(int row, int column) {
				switch ( column ) {
					case 0:
						return FunctionBlock.this.PAIRS.get(row).X;

					case 1:
						return FunctionBlock.this.PAIRS.get(row).Y;

					default:
						throw new AssertionError("Unsupported column: " + column);
				}
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return true;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				// The table editor hands back strings, and any other value is ignored. Pair is
				// immutable, so an edit replaces the row's pair and keeps the other coordinate;
				// e.g. row (1, 2) with column 1 set to "5" becomes (1, 5). The list is not
				// re-sorted, so the row stays put.
				if ( !(value instanceof String) ) return;

				double number = Num.parseDouble((String)value);
				Pair pair = FunctionBlock.this.PAIRS.get(row);

				switch ( column ) {
					case 0:
						FunctionBlock.this.PAIRS.set(row, new Pair(number, pair.Y));
						FunctionBlock.this.fireEdit();
						break;

					case 1:
						FunctionBlock.this.PAIRS.set(row, new Pair(pair.X, number));
						FunctionBlock.this.fireEdit();
						break;

					default:
						throw new AssertionError("Unsupported column: " + column);
				}
			}
		};

		final Skin.Table table = Skin.makeTable(true);
		table.setBackground(Skin.getBackground());
		table.setCellSelectionEnabled(true);
		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT);
		table.setFillsViewportHeight(true);
		table.setModel(model);
		table.getTableHeader().setReorderingAllowed(false);
		Skin.packTable(table);

		// Copy writes the selected rows out as text. Paste appends the parsed rows to the end of
		// PAIRS, whatever the drop position.
		table.setTransferHandler(new TransferHandler() {

			@Override
			public boolean canImport(TransferSupport support) {
				// Every drop and paste is accepted here; unusable data is rejected later, when
				// importData finds no rows to add.
				return true;
			}

			@Override
			protected Transferable createTransferable(JComponent component) {
				final List<Pair> copied = new ArrayList<>();

				for ( int row : table.getSelectedRows() )
					copied.add(FunctionBlock.this.PAIRS.get(row));

				return new Transferable() {

					@Override
					public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException, IOException {
						// Uses the pairs selected when the copy was made, not when the data is
						// requested.
						StringBuilder out = new StringBuilder();

						// Text form puts x and y on one line separated by a tab and ending in
						// CRLF. For example, pairs (1, 2) and (3, 4) give 1.0, tab, 2.0, CRLF,
						// then 3.0, tab, 4.0, CRLF, the layout importData splits back apart.
						if ( DataFlavor.stringFlavor.equals(flavour) ) {
							for ( Pair pair : copied ) {

								out.append(pair.X);
								out.append("\t");
								out.append(pair.Y);
								out.append("\r\n");
							}
						}
						else if ( DataFlavor.fragmentHtmlFlavor.equals(flavour) ) {
							for ( Pair pair : copied ) {

								out.append("<tr><td>");
								out.append(pair.X);
								out.append("</td><td>");
								out.append(pair.Y);
								out.append("</td></tr>");
							}
						}

						return out.toString();
					}

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						// Only plain text is advertised, so isDataFlavorSupported rejects the HTML
						// form even though getTransferData can build it. Any unlisted flavour
						// yields an empty string.
						return new DataFlavor[] {DataFlavor.stringFlavor};
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavour) {
						for ( DataFlavor dataFlavor : this.getTransferDataFlavors() )
							if ( dataFlavor.equals(flavour) )
								return true;

						return false;
					}
				};
			}

			@Override
			public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) throws IllegalStateException {
				// Only COPY is handled, and only with at least one row selected; other actions
				// leave the clipboard untouched.
				switch ( action ) {
					case COPY:
						if ( comp instanceof JTable ) {
							int[] rows = table.getSelectedRows();

							if ( rows.length < 1 ) return;

							clipboard.setContents(this.createTransferable(table), null);
						}

						break;
				}
			}

			@Override
			public boolean importData(TransferSupport support) {
				Transferable transferable = support.getTransferable();

				// Each pass logs the offered flavour, then tries plain text first and HTML
				// fragments second. A pass that adds no rows moves on to the next flavour, and
				// false is returned once all have been tried.
				for ( DataFlavor dataFlavor : support.getDataFlavors() ) {
					LOGGER.info(dataFlavor.toString());

					int prevSize = FunctionBlock.this.PAIRS.size();

					try {
						if ( support.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
							String data = (String)transferable.getTransferData(DataFlavor.stringFlavor);

							// Lines are split on runs of CR and LF, so blank lines vanish, and
							// cells are split on runs of tabs. Rows with fewer than two cells are
							// skipped, and cells past the second are ignored.
							for ( String tr : data.split("[\r\n]+") ) {
								String[] td = tr.split("\t+");

								if ( td.length > 1 )
									FunctionBlock.this.PAIRS.add(new Pair(Num.parseDouble(td[0]), Num.parseDouble(td[1])));
							}
						}
						else if ( support.isDataFlavorSupported(DataFlavor.fragmentHtmlFlavor) ) {
							String data = (String)transferable.getTransferData(DataFlavor.fragmentHtmlFlavor);
							// DOTALL lets a row span several lines. A cell counts only if it holds
							// no nested tag, and cells that parse to NaN are dropped, so the first
							// two numeric cells form the pair.
							Pattern trPattern = Pattern.compile("<tr[^>]*>(.+?)</tr>", Pattern.DOTALL);
							Pattern tdPattern = Pattern.compile("<td[^>]*>([^<]*)</td>");
							Matcher trMatcher = trPattern.matcher(data);

							while ( trMatcher.find() ) {
								Matcher tdMatcher = tdPattern.matcher(trMatcher.group(1));
								List<Double> tr = new ArrayList<>();

								while ( tdMatcher.find() ) {
									double td = Num.parseDouble(tdMatcher.group(1));

									if ( !Double.isNaN(td) )
										tr.add(td);
								}

								if ( tr.size() > 1 )
									FunctionBlock.this.PAIRS.add(new Pair(tr.get(0), tr.get(1)));
							}
						}

						if ( !(FunctionBlock.this.PAIRS.size() > prevSize) ) continue;

						// Rows were only appended, so the inserted range runs from the old size to
						// the new last index. The window is then repacked to fit the taller table.
						model.fireTableRowsInserted(prevSize, FunctionBlock.this.PAIRS.size() - 1);
						((Window)panel.getTopLevelAncestor()).pack();
						FunctionBlock.this.fireEdit();

						return true;
					}
					catch ( UnsupportedFlavorException | IOException ex ) {
						LOGGER.log(Level.SEVERE, "Failure pasting data", ex);
					}
				}

				return false;
			}
		});

		final Action removeAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent event) {
				int[] rows = table.getSelectedRows();

				switch ( rows.length ) {
					case 0:
						return;

					default:
						// Indices are removed from highest to lowest so each removal leaves the
						// smaller pending indices valid; e.g. selected rows 1 and 3 remove row 3
						// first, then row 1.
						Arrays.sort(rows);

						for ( int i = rows.length - 1; i >= 0; --i )
							FunctionBlock.this.PAIRS.remove(rows[i]);

						this.setEnabled(!FunctionBlock.this.PAIRS.isEmpty());

						model.fireTableRowsDeleted(rows[0], rows[rows.length - 1]);
						((Window)panel.getTopLevelAncestor()).pack();
						FunctionBlock.this.fireEdit();
				}
			}
		};
		// Delete starts disabled when there is nothing to remove.
		removeAction.setEnabled(!this.PAIRS.isEmpty());

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.add(new JButton(removeAction));
		buttonPanel.add(new JButton(new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent event) {
				int row = model.getRowCount();
				// New rows start as NaN, NaN, and process skips them until a finite x is entered.
				FunctionBlock.this.PAIRS.add(new Pair(Double.NaN, Double.NaN));
				removeAction.setEnabled(true);

				model.fireTableRowsInserted(row, row);
				((Window)panel.getTopLevelAncestor()).pack();
				FunctionBlock.this.fireEdit();
			}
		}));

		panel.setBorder(Skin.getBorder("Function"));
		panel.setLayout(new BorderLayout());
		panel.add(table.getTableHeader(), BorderLayout.PAGE_START);
		panel.add(table, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.PAGE_END);
	}

	@Override
	Data process(List<Data> input) {
		// Only the first input is used.
		if ( input == null || input.isEmpty() ) return null;

		// The TreeSet sorts by x and keeps the first pair it meets for each x, and pairs with an
		// infinite or NaN x are left out. E.g. PAIRS (2, 5), (0, 1), (2, 9), (NaN, 3) give x = {0,
		// 2} and y = {1, 5}.
		Set<Pair> set = new TreeSet<>();
		for ( Pair pair : this.PAIRS )
			if ( pair.isFinite() ) set.add(pair);

		if ( set.isEmpty() ) return null;

		int k = 0;
		double[] x = new double[set.size()]
				, y = new double[set.size()];

		for ( Pair pair : set ) {
			x[k] = pair.X;
			y[k++] = pair.Y;
		}

		Data data = input.get(0);

		// A scalar takes precedence over a signal.
		if ( data.containsScalar() )
			return new Data(Num.interpolate(x, y, data.SCALAR));

		if ( data.containsSignal() ) {
			double[] values = data.SIGNAL.getValues();

			// NaN samples pass through unchanged; every other sample is replaced by its
			// interpolated value.
			for ( int i = 0; i < values.length; ++i )
				if ( !Double.isNaN(values[i]) )
					values[i] = Num.interpolate(x, y, values[i]);

			// The output keeps the input time base, sets quantity and unit to OTHER and none, and
			// appends " (functioned)" to the name.
			Signal signal = new Signal(data.SIGNAL.getTime(), values, Signal.Quantity.OTHER, Signal.Unit.none, "", data.SIGNAL.getName() + " (functioned)");

			return new Data(signal);
		}

		// Data holding neither a scalar nor a signal gives no output.
		return null;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads the count, then x and y for each pair, in the order writeExternal writes them.
		// Pairs are appended without sorting.
		int n = in.readInt();

		for ( int i = 0; i < n; ++i )
			this.PAIRS.add(new Pair(in.readDouble(), in.readDouble()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(this.PAIRS.size());

		for ( Pair pair : this.PAIRS ) {
			out.writeDouble(pair.X);
			out.writeDouble(pair.Y);
		}
	}

	/**
	 * Immutable breakpoint. Ordering, equality and hash all derive from X alone, so two pairs with
	 * the same x but different y compare as equal.
	 */
	static class Pair implements Comparable<Pair> {
		final double X;
		final double Y;

		Pair(double x, double y) {
			this.X = x;
			this.Y = y;
		}

		Pair(Pair copy) {
			this.X = copy.X;
			this.Y = copy.Y;
		}

		@Override
		public int compareTo(Pair object) {
			return Double.compare(this.X, object.X);
		}

		@Override
		public boolean equals(Object object) {
			return !(object == null || this.getClass() != object.getClass()) && this.hashCode() == object.hashCode();

		}

		static String getElementName() {
			return "value-pair";
		}

		@Override
		public int hashCode() {
			int out = 3;
			// Folds the 64 bits of X into an int. Since >>> binds tighter than ^, the high word is
			// XORed onto the low word.
			out = 79 * out + (int)(Double.doubleToLongBits(this.X) ^ Double.doubleToLongBits(this.X) >>> 32);

			return out;
		}

		/**
		 * Checks only X, so a pair with a finite x and a NaN y still passes.
		 */
		boolean isFinite() {
			return !(Double.isInfinite(this.X) || Double.isNaN(this.X));
		}
	}
}

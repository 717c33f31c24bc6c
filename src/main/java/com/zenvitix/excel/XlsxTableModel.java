/*
 * Builds a read-only table model of one worksheet by acting as the SAX handler while the sheet XML
 * is parsed, using the shared strings and styles passed at construction. startElement records each
 * c element's reference, style and type, and starts text capture for v, is and t. endElement turns
 * the captured text into a display string and stores it in VALUES under the cell reference. The
 * dimension element sizes the table first, with rows capped at pageSize. Rows then grow in steps
 * as row elements end, with a final step at the end of sheetData. dispose stops a running parse at
 * the next row end by throwing SAXException.
 */
package com.zenvitix.excel;

import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XlsxTableModel
        extends AbstractTableModel
        implements ContentHandler,
        DTDHandler,
        EntityResolver,
        ErrorHandler {

    /**
     * Maps the t attribute of a c element to how that cell's value text is read.
     */
    public enum DataType {

        BOOLEAN, DATE, ERROR, INLINE_STRING, NUMBER, SHARED_STRING_INDEX, FORMULA;

        public static DataType getInstance(String value) {
            // A missing t attribute means a number, the default cell type in sheet XML.
            if (value == null) {
                return NUMBER;
            }
            switch (value) {
                case "b":
                    return BOOLEAN;
                case "d":
                    return DATE;
                case "e":
                    return ERROR;
                case "inlineStr":
                    return INLINE_STRING;
                case "n":
                    return NUMBER;
                case "s":
                    return SHARED_STRING_INDEX;
                case "str":
                    return FORMULA;
                default:
                    // An unknown type ends the parse with an Error, which is not a SAXException.
                    throw new AssertionError("Unsupported data type: " + value);
            }
        }
    }
    /**
     * Set by dispose and checked at each row end; once it is true, the parse ends with a
     * SAXException.
     */
    private boolean doDispose = false;
    private int rowCount = 0;
    private int colCount = 0;
    /**
     * Pixel defaults, replaced when sheetFormatPr and col elements are parsed.
     */
    private int rowHeight = 19;
    private int colWidth = 72;
    private final int pageSize = 1_000;
    private String[] COL_NAMES;
    final JList<String> ROW_HEADER_VIEW;
    private final DefaultListModel<String> ROW_HEADER_MODEL;
    /**
     * Holds only cells that had a value; lookups build a new CellRef, so they find entries only if
     * CellRef equality compares row and column.
     */
    private final Map<CellRef, String> VALUES = new HashMap<>();
    private CellRef dimRef = new CellRef(0, 0);
    /**
     * The most recent c element's reference; the ends of row and sheetData use it as the furthest
     * cell seen so far.
     */
    private CellRef cellRef;
    private final SharedStringsTable SHARED_STRINGS;
    private final StylesTable STYLES;
    /**
     * Set to -1 when the c element has no s attribute.
     */
    private int cellStyle;
    private DataType cellType;
    /**
     * True while characters should be collected into TEXT_BUFFER.
     */
    private boolean textValue;
    private final DataFormatter FORMATTER;
    private final StringBuffer TEXT_BUFFER;
    /**
     * Besides the row header, its size of 12 is used as the pixel width of a digit when col widths
     * are converted.
     */
    Font font = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Five digits, an optional dot and up to 12 more digits, as in 45000.25.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("^\\d{5}\\.?\\d{0,12}$");
    public static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+\\.?\\d*E?-?\\d*$");

    XlsxTableModel(SharedStringsTable sharedStrings, StylesTable styles) {
        // An empty name array makes getColumnName return an empty string until the first
        // setDimension.
        COL_NAMES = new String[0];
        ROW_HEADER_MODEL = new DefaultListModel<>();
        ROW_HEADER_VIEW = new JList<>(ROW_HEADER_MODEL);
        ROW_HEADER_VIEW.setBackground(new java.awt.Color(0, 0, 0, 0));
        ROW_HEADER_VIEW.setEnabled(false);
        // The header starts at the 19-pixel default and is updated once sheetFormatPr supplies a
        // row height.
        ROW_HEADER_VIEW.setFixedCellHeight(rowHeight);
        ROW_HEADER_VIEW.setFont(font);
        ROW_HEADER_VIEW.setOpaque(false);
        ROW_HEADER_VIEW.setSelectionBackground(ROW_HEADER_VIEW.getBackground());
        ROW_HEADER_VIEW.setSelectionForeground(ROW_HEADER_VIEW.getForeground());
        DefaultListCellRenderer renderer = (DefaultListCellRenderer) ROW_HEADER_VIEW.getCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        this.SHARED_STRINGS = sharedStrings;
        this.STYLES = styles;
        this.cellType = DataType.NUMBER;
        this.cellRef = null;
        this.textValue = false;
        this.FORMATTER = new DataFormatter();
        this.TEXT_BUFFER = new StringBuffer();
    }

    void dispose() {
        doDispose = true;
    }

    int getColumnWidth() {
        return colWidth;
    }

    CellRef getDimension() {
        return dimRef;
    }

    int getRowHeight() {
        return rowHeight;
    }

    /**
     * Columns only grow. When they do, names are rebuilt and a structure change is fired so the
     * header updates. Rows only grow, to dimension.ROW + 1, and header numbers and an insert event
     * are added only when that raises the count.
     */
    void setDimension(CellRef dimension) {
        this.dimRef = dimension;
        // For example, starting from zero columns, a dimension at row 999, column 4 gives 5
        // columns and 1000 rows, headers 1 to 1000, and one insert event for rows 0 to 999.
        if (dimension.COLUMN >= colCount) {
            colCount = dimension.COLUMN + 1;
            COL_NAMES = CellRef.getColumnNames(colCount);
            fireTableStructureChanged();
        }
        int size = ROW_HEADER_MODEL.size();
        rowCount = Math.max(rowCount, dimension.ROW + 1);
        if (rowCount > size) {
            ROW_HEADER_MODEL.ensureCapacity(rowCount);
            for (int i = size; i < rowCount; i++) {
                ROW_HEADER_MODEL.add(i, String.valueOf(i + 1));
            }
            fireTableRowsInserted(size, rowCount - 1);
        }
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public int getColumnCount() {
        return colCount;
    }

    @Override
    public String getColumnName(int column) {
        // Guards against column indexes beyond the current name array.
        return column < COL_NAMES.length ? COL_NAMES[column] : "";
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CellRef cellRef = new CellRef(row, column);
        // Cells for which no value was stored show as an empty string.
        return VALUES.containsKey(cellRef) ? VALUES.get(cellRef) : "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text may arrive in several chunks per element, so it is appended until the element ends.
        if (textValue) {
            TEXT_BUFFER.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        switch (name) {
            case "dimension":
                // Tells listeners that the column set may have changed after startElement resized
                // the model from the dimension element.
                fireTableStructureChanged();
                break;
            case "col":
                // A TableModelEvent built from the source alone signals that all rows changed,
                // here after colWidth was updated; the sheetFormatPr case below does the same
                // after the row height changes.
                for (TableModelListener l : this.getTableModelListeners()) {
                    l.tableChanged(new TableModelEvent(this));
                }
                break;
            case "row":
                // Growth happens only when the last cell seen sits on a multiple of pageSize, such
                // as row 2000, which raises the count to 2001; between such rows the count stays
                // the same.
                if (cellRef != null && cellRef.ROW % pageSize == 0) {
                    setDimension(cellRef);
                }
                // Checking after each row lets dispose end a long parse within one row, because
                // the thrown SAXException ends the parse.
                if (doDispose) {
                    throw new SAXException("XML content handler disposed.");
                }
                break;
            case "sheetData":
                if (cellRef != null) {
                    // The end of sheetData brings the row count up to the last cell, covering rows
                    // after the final multiple of pageSize.
                    setDimension(cellRef);
                }
                break;
            case "sheetFormatPr":
                for (TableModelListener l : this.getTableModelListeners()) {
                    l.tableChanged(new TableModelEvent(this));
                }
                break;
            case "t":
                // Ends collection for this t; an is element with several t runs appends them all,
                // since only the start of is clears the buffer.
                textValue = false;
                break;
            case "is":
            case "v":
                // Types other than NUMBER and SHARED_STRING_INDEX keep the raw text exactly as it
                // appeared in the XML.
                String text = TEXT_BUFFER.toString();
                switch (cellType) {
                    case BOOLEAN:
                        break;
                    case DATE:
                        break;
                    case ERROR:
                        break;
                    case INLINE_STRING:
                        break;
                    case NUMBER:
                        // A NUMBER with exactly five integer digits, such as 12345.5, is shown as
                        // a Java date when the cell's style has a date format.
                        Matcher m = DATE_PATTERN.matcher(text);
                        // A cell without a style attribute (cellStyle -1), or a model built
                        // without styles, is never converted.
                        if (m.matches() && cellStyle >= 0 && STYLES != null
                                && DateUtil.isADateFormat(STYLES.getStyleAt(cellStyle).getDataFormat(),
                                        STYLES.getStyleAt(cellStyle).getDataFormatString())) {
                            text = DateUtil.getJavaDate(Double.parseDouble(text)).toString();
                        }
                        break;
                    case SHARED_STRING_INDEX: {
                        // A shared-string cell's v text is a zero-based index into the shared
                        // strings table, so 3 is replaced by the fourth string.
                        int idx = Integer.parseInt(text, 10);
                        text = SHARED_STRINGS.getItemAt(idx).getString();
                    }
                    break;
                    case FORMULA:
                        break;
                    default:
                        throw new AssertionError("Unsupported cell type: " + cellType);
                }
                // Stored under the current c element's reference, replacing any earlier value for
                // the same cell.
                VALUES.put(cellRef, text);
                textValue = false;
                break;
            default:
                break;
        }
    }

    /**
     * This and the other empty callbacks below ignore their events; only element starts, element
     * ends and characters change the model.
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        switch (name) {
            case "c":
                // Each c element resets the reference, style and type that its following v or is
                // element is read against.
                cellRef = new CellRef(atts.getValue("r"));
                String s = atts.getValue("s");
                cellStyle = (s == null) ? -1 : Integer.parseInt(s, 10);
                cellType = DataType.getInstance(atts.getValue("t"));
                break;
            case "sheetData":
                break;
            case "dimension":
                final String ref = atts.getValue("ref");
                // ref has the form A1:D20, and the part after the colon is the bottom-right cell;
                // a ref without a colon is only reported.
                if (!ref.contains(":")) {
                    System.err.println("Unexpected pattern for dimension@ref: " + ref);
                } else {
                    CellRef dim = new CellRef(ref.split(":")[1]);
                    // Rows are capped at pageSize, so a bottom-right row of 5000 becomes 1000 and
                    // 1001 rows are shown until later row ends add more.
                    setDimension(new CellRef(Math.min(pageSize, dim.ROW), dim.COLUMN));
                }
                break;
            case "sheetFormatPr":
                String height = atts.getValue("defaultRowHeight");
                // Points convert to pixels at 96 per inch by a factor of 4/3, so a default height
                // of 15 points gives 20 pixels.
                rowHeight = Math.round(Float.parseFloat(height) * 4f / 3f);
                ROW_HEADER_VIEW.setFixedCellHeight(rowHeight);
                break;
            case "col":
                int maxDigitWidth = font.getSize();
                double charWidth = Double.parseDouble(atts.getValue("width"));
                // Integer division makes 128 / 12 equal 10, so a width of 8.43 characters gives
                // ((8.43 * 256) + 10) / 256 * 12, about 101.6, truncated to 101 pixels. Each col
                // element overwrites colWidth, so the last one parsed wins.
                colWidth = (int) (((charWidth * 256) + (128 / maxDigitWidth)) / 256 * maxDigitWidth);
                break;
            case "sst":
                break;
            case "is":
                // Clears the buffer once per inline string, so all of its t runs collect into one
                // value.
                TEXT_BUFFER.setLength(0);
                break;
            case "t":
                // Text in t is collected only when the current cell is an inline string.
                textValue = cellType == DataType.INLINE_STRING;
                break;
            case "v":
                textValue = true;
                // Each v starts with an empty buffer, so one cell's text never mixes with the
                // previous cell's.
                TEXT_BUFFER.setLength(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // External entities are never loaded.
        return new InputSource(new StringReader(""));
    }

    /**
     * Rethrowing in all three handlers makes any reported problem, even a warning, end the parse.
     */
    @Override
    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        throw exception;
    }
}

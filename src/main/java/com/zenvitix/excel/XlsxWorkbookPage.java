/*
 * Shows an .xlsx workbook in a Swing tabbed pane, with one table tab for each visible worksheet.
 * The constructor opens the package read-only and loads the shared strings and styles. It then
 * streams the workbook XML with StAX to find the sheet entries. For each sheet it builds a model,
 * a table and a scroll pane tab, and parses the sheet XML on a SwingWorker thread, with the model
 * acting as the SAX content handler. Model change events resize the table, and when a parse
 * finishes, corner labels show the row and column counts.
 */
package com.zenvitix.excel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XlsxWorkbookPage extends JTabbedPane {

    private XMLReader lastReader = null;

    private OPCPackage pkg = null;

    /**
     * Every tab is created before the constructor returns, but cell data arrives later from
     * background parses. Any exception thrown after the package opens reverts it and is rethrown,
     * so a failed construction leaves no open package.
     */
    public XlsxWorkbookPage(File file) throws IOException, OpenXML4JException, SAXException, XMLStreamException {
        super(SwingConstants.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);

        pkg = OPCPackage.open(file, PackageAccess.READ); // reverted in dispose()
        try {
        XSSFReader xssfReader = new XSSFReader(pkg);
        SharedStringsTable sst = xssfReader.getSharedStringsTable();
        StylesTable styles = xssfReader.getStylesTable();

        // No DTDs or external entities in workbook data
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader parser = inputFactory.
                createXMLStreamReader(xssfReader.getWorkbookData());

        // Sheets are visited in workbook order. A null namespace in getAttributeValue means the
        // namespace is not checked, so the prefixed relationship id attribute still matches "id".
        while (parser.hasNext()) {
            if (parser.next() == XMLStreamConstants.START_ELEMENT && "sheet".equals(parser.getLocalName())) {
                String rId = parser.getAttributeValue(null, "id");
                String sheetName = parser.getAttributeValue(null, "name");
                String sheetState = parser.getAttributeValue(null, "state");
                // Hidden and veryHidden sheets get no tab; they are only logged.
                if ("hidden".equals(sheetState) || "veryHidden".equals(sheetState)) {
                    System.out.format("Sheet %s is: %s%n", sheetName, sheetState);
                    continue;
                }

                // The sheet stream is fetched by its relationship id here, and the worker parses
                // it later.
                InputSource sheetSource = new InputSource(xssfReader.getSheet(rId));

                // Each sheet gets its own model, and all models share the same shared-strings and
                // styles tables.
                XlsxTableModel tableModel = new XlsxTableModel(sst, styles);
                final JTable table = new JTable(tableModel);
                table.setAutoCreateRowSorter(false);
                // Auto-resize is off so the column widths set by the listener below are kept and
                // the table scrolls sideways; a null row sorter keeps rows in sheet order.
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setBackground(Color.WHITE);
                table.setCellSelectionEnabled(true);
                table.setForeground(new Color(51, 68, 85)); // dark slate blue
                table.setGridColor(new Color(204, 221, 238)); // powder blue
                table.setRowHeight(tableModel.getRowHeight());
                table.setRowSorter(null);
                table.setSelectionBackground(new Color(0xEE, 0xEE, 255));
                table.setSelectionForeground(table.getForeground());
                table.setShowGrid(true);
                // The model fires changes while it is being filled, so each event reapplies the
                // model's single column width to all columns and its row height to the table.
                tableModel.addTableModelListener(new TableModelListener() {
                    @Override
                    public void tableChanged(TableModelEvent e) {
                        XlsxTableModel stm = (XlsxTableModel) e.getSource();
                        Enumeration<TableColumn> cols = table.getColumnModel().getColumns();
                        while (cols.hasMoreElements()) {
                            cols.nextElement().setPreferredWidth(stm.getColumnWidth());
                        }
                        table.setRowHeight(stm.getRowHeight());
                    }
                });

                JTableHeader header = table.getTableHeader();
                // Column reordering is off so header positions stay aligned with sheet column
                // order.
                header.setReorderingAllowed(false);
                DefaultTableCellRenderer cr = (DefaultTableCellRenderer)header.getDefaultRenderer();
                cr.setHorizontalAlignment(SwingConstants.CENTER);

                JScrollPane scrollPane = new JScrollPane(table);
                scrollPane.setOpaque(false);
                scrollPane.setRowHeaderView(tableModel.ROW_HEADER_VIEW);
                scrollPane.setViewportBorder(null);
                addTab(sheetName, scrollPane);

                // A fresh SAX reader is used per sheet, with external entities disabled; parse
                // events go straight into the model.
                final XMLReader XML_READER = XMLReaderFactory.createXMLReader();
                XML_READER.setFeature("http://xml.org/sax/features/external-general-entities", false);
                XML_READER.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                XML_READER.setContentHandler(tableModel);
                XML_READER.getContentHandler();
                new SwingWorker<Exception, Void>() {
                    @Override
                    protected Exception doInBackground() {
                        // lastReader lets dispose() reach this sheet's model. It is cleared only
                        // after a parse that succeeds, so after an error it still refers to that
                        // reader.
                        lastReader = XML_READER;
                        try {
                            XML_READER.parse(sheetSource);
                        } catch (IOException | SAXException ex) {
                            // Parse failures are returned as the worker's result instead of
                            // thrown, so done() receives them through get().
                            return ex;
                        }
                        lastReader = null;
                        return null;
                    }

                    @Override
                    protected void done() {
                        // An error from the parse or from get() is printed, and no count labels
                        // are added for that sheet.
                        Exception ex = null;
                        try {
                            ex = get();
                        } catch (InterruptedException | ExecutionException ex1) {
                            ex = ex1;
                        }
                        if (ex != null) {
                            ex.printStackTrace(System.err);
                            return;
                        }
                        JLabel label = new JLabel(String.format("%d",
                                tableModel.getRowCount()));
                        label.setHorizontalAlignment(SwingConstants.CENTER);
                        label.setToolTipText("Number of rows");
                        scrollPane.setCorner(ScrollPaneConstants.LOWER_LEADING_CORNER, label);
                        // The column label shows the dimension's COLUMN value plus one; for
                        // example, COLUMN 4 is shown as 5.
                        label = new JLabel(String.format("%d",
                                tableModel.getDimension().COLUMN+1));
                        label.setHorizontalAlignment(SwingConstants.CENTER);
                        label.setToolTipText("Number of columns");
                        scrollPane.setCorner(ScrollPaneConstants.LOWER_TRAILING_CORNER, label);
                    }
                }.execute();
            }
        }

        } catch (Exception ex) {
            // revert closes the package without writing anything back.
            pkg.revert();
            throw ex;
        }

        setOpaque(false);
    }

    public void dispose() {
        // Only the model of the reader recorded most recently is disposed.
        if (lastReader != null) {
            ((XlsxTableModel)lastReader.getContentHandler()).dispose();
        }
        // Clearing pkg makes a second dispose() call do nothing.
        if (pkg != null) {
            pkg.revert();
            pkg = null;
        }
    }

    public static void main(String[] args) {
        final File file = new File("C:\\Users\\user\\Desktop\\samples\\Sample Workbook.xlsx");

        // The page is built on the event dispatch thread, and a construction failure is printed
        // instead of opening a window.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                XlsxWorkbookPage sheet;
                try {
                    sheet = new XlsxWorkbookPage(file);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    return;
                }

                JFrame frame = new JFrame("XlsxWorkbookPage test - "+file.getName());
                // Closing the frame disposes the frame only; it does not call the page's
                // dispose().
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(sheet, BorderLayout.CENTER);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

}

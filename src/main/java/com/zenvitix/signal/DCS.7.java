package com.zenvitix.signal;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.SwingWorker;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Static importers that turn workbook, sequence report and text exports into lists of Signal.
 */
public
abstract
class DCS
{
    static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

    /**
     * Listener to receive signals once they have been imported
     */
    public interface DcsImportListener
    {
        void signalsImported(SignalsImportedEvent event);

        void done();
    }

    /**
     * Outcome of an asynchronous import: the signals read, the failure if any, and the source
     * file. On failure the signal list is empty and getException returns the cause.
     */
    public static
    class SignalsImportedEvent
    {
        private final List<Signal> SIGNALS;
        private final Throwable THROWABLE;
        private final File FILE;

        protected SignalsImportedEvent(List<Signal> signals, Throwable throwable, File file)
        {
            SIGNALS = signals;
            THROWABLE = throwable;
            FILE = file;
        }

        public
        Throwable getException()
        {
            return THROWABLE;
        }

        public
        File getFile()
        {
            return FILE;
        }

        public
        List<Signal> getSignals()
        {
            return SIGNALS;
        }
    }

    /**
     * Convert an in-memory workbook into signals.
     */
    public static
    List<Signal> processXLS(Workbook workbook,
                            EnumMap<XlsImport, Integer> map,
                            StatusPanel... statusPanels)
    {
        // Map values are 1-based sheet row numbers, and subtracting 1 gives POI's 0-based indices.
        // Optional quantity and unit rows become -1, which never equals a row index.
        int NAMES_ROW = map.get(XlsImport.NAMES) - 1;
        int TAGS_ROW = map.get(XlsImport.TAGS) - 1;
        int QTY_ROW = map.containsKey(XlsImport.QUANTITIES) ? (map.get(XlsImport.QUANTITIES) - 1) : -1;
        int UNITS_ROW = map.containsKey(XlsImport.UNITS) ? (map.get(XlsImport.UNITS) - 1) : -1;
        int DATA_ROW = map.get(XlsImport.DATA) - 1;

        // The sheet index is used as given and counts hidden sheets too, unlike processXLSX.
        Sheet sheet = workbook.getSheetAt(map.get(XlsImport.SHEET));

        int rowCount = sheet.getLastRowNum() + 1;
        int colCount = 0;
        int i = -1;
        int timeColumn = -2;
        // Sized for every sheet row. Entries past the last data row stay 0 and are cut off by the
        // increasing-time check below.
        long[] time = new long[rowCount];
        double[][] values = null;
        float part = 1f / rowCount;
        HashMap<Integer, String> namesMap = new HashMap<Integer, String>();
        HashMap<Integer, String> tagsMap = new HashMap<Integer, String>();
        HashMap<Integer, String> qtysMap = new HashMap<Integer, String>();
        HashMap<Integer, String> unitsMap = new HashMap<Integer, String>();

        for (StatusPanel statusPanel : statusPanels)
        {
            statusPanel.setString("Reading data...");
        }

        rows:
        for (Row row : sheet)
        {
            int r = row.getRowNum();

            // Rows before DATA_ROW are skipped unless they are one of the configured header rows.
            if (r != TAGS_ROW && r != NAMES_ROW && r != QTY_ROW && r != UNITS_ROW && r < DATA_ROW)
            {
                continue;
            }

            // Negative for header rows. time and values are indexed by i only in data rows.
            i = r - DATA_ROW;

            for (Cell cell : row)
            {
                int c = cell.getColumnIndex();

                switch (cell.getCellType())
                {
                    case FORMULA:
                    case NUMERIC:

                        // formula cells are always read as values
                        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
                        {
                            // The value grid is created at the first date cell because its width
                            // comes from the names and tags rows, which must therefore come before
                            // the data. Example: names in columns 0-4 and tags in 0-5 give
                            // colCount 6.
                            if (values == null) // 1st row
                            {
                                for (int col : namesMap.keySet())
                                {
                                    colCount = Math.max(col + 1, colCount);
                                }

                                for (int col : tagsMap.keySet())
                                {
                                    colCount = Math.max(col + 1, colCount);
                                }

                                values = new double[rowCount][colCount];

                                for (double[] v : values)
                                {
                                    // NaN marks an empty cell, and such cells are left out of the
                                    // signal.
                                    Arrays.fill(v, Double.NaN);
                                }

                                // The first date-formatted column becomes the time column. Date
                                // cells in other columns are ignored.
                                timeColumn = c;
                            }

                            if (c != timeColumn)
                            {
                                continue;
                            }

                            Date date = cell.getDateCellValue();

                            // getTimezoneOffset is in minutes (UTC minus local), so this
                            // re-expresses the sheet's wall-clock time as UTC. Example: at UTC+1
                            // the offset is -60, which adds 3,600,000 ms.
                            time[i] = date.getTime() - date.getTimezoneOffset() * 60000l;

                            if (time[i] == 0)
                            {
                                // Stepping i back keeps this row out of valueCount.
                                i--; // a zero time ends the data
                                break rows;
                            }

                        }
                        else
                        {
                            // i < 0 means a header row, and numbers there are only logged.
                            if (i < 0) // log numeric values in header rows
                            {
                                LOGGER.fine(String.format("  %s[%d][%d]: %f%n",
                                                          new CellReference(r, c).formatAsString(), c, i,
                                                          cell.getNumericCellValue()));

                                continue;
                            }

                            // Numeric cells in data rows before the first date cell have no grid
                            // yet and are dropped.
                            if (values == null) // 1st row
                            {
                                continue;
                            }

                            values[i][c] = cell.getNumericCellValue();
                        }

                        break;
                    case STRING:

                        if (r == NAMES_ROW)
                        {
                            namesMap.put(c, cell.getRichStringCellValue().getString());
                        }

                        if (r == TAGS_ROW)
                        {
                            tagsMap.put(c, cell.getRichStringCellValue().getString());
                        }

                        // Names and tags may share one row. If the quantity and unit rows
                        // coincide, only the quantity is stored.
                        if (r == QTY_ROW)
                        {
                            qtysMap.put(c, cell.getRichStringCellValue().getString());
                        }
                        else if (r == UNITS_ROW)
                        {
                            unitsMap.put(c, cell.getRichStringCellValue().getString());
                        }

                        break;
                }
            }

            for (StatusPanel statusPanel : statusPanels)
            {
                // Progress is negative while header rows are read.
                statusPanel.setProgress(part * i);
            }
        }

        // timeColumn keeps its initial -2 when no date-formatted cell was seen.
        if (timeColumn < 0)
        {
            for (StatusPanel statusPanel : statusPanels)
            {
                statusPanel.setString("No date-formatted column found");
            }

            throw new IllegalArgumentException("No date-formatted column found.");
        }

        // remove padded rows at the end
        int valueCount = i + 1;

        // Data ends at the first timestamp that is not greater than its predecessor, wherever it
        // occurs. Example: times 10, 20, 30, 0, 0 give valueCount 3.
        for (int j = 1; j < valueCount; j++)
        {
            if (time[j] <= time[j - 1])
            {
                valueCount = j;

                break;
            }
        }

        for (StatusPanel statusPanel : statusPanels)
        {
            statusPanel.setString("Building signals...");
        }

        part = 1f / colCount;

        List<Signal> out = new ArrayList<Signal>();

        for (int c = 0; c < colCount; c++)
        {
            if (c != timeColumn)
            {
                Signal.Unit unit = unitsMap.containsKey(c) ? Signal.Unit.getUnit(unitsMap.get(c)) : Signal.Unit.none;
                // Quantity defaults to the unit's first quantity, or OTHER when the unit lists
                // none. An explicit quantity cell overrides it.
                Signal.Quantity quantity = unit.QUANTITIES.length > 0 ? unit.QUANTITIES[0] : Signal.Quantity.OTHER;

                quantity = qtysMap.containsKey(c) ? Signal.Quantity.getQuantity(qtysMap.get(c)) : quantity;

                String name = namesMap.containsKey(c) ? namesMap.get(c) : "";
                String tag = tagsMap.containsKey(c) ? tagsMap.get(c) : "";

                int k = 0;
                long[] t = new long[valueCount];
                double[] v = new double[valueCount];

                for (int j = 0; j < valueCount; j++)
                {
                    if (!Double.isNaN(values[j][c]))
                    {
                        t[k] = time[j];
                        v[k++] = values[j][c];
                    }
                }

                // Columns with fewer than two values produce no signal.
                if (k > 1)
                {
                    out.add(new Signal(Arrays.copyOf(t, k), Arrays.copyOf(v, k), quantity,
                                       unit, name, tag));
                }

                for (StatusPanel progressBar : statusPanels)
                {
                    progressBar.setProgress(part * c);
                }
            }
        }

        for (StatusPanel statusPanel : statusPanels)
        {
            statusPanel.clear();
        }

        return out;
    }

    /**
     * Read XLSX file using event API.
     */
    public static
    List<Signal> processXLSX(File file,
                             EnumMap<XlsImport, Integer> map,
                             StatusPanel... statusPanels)
    throws IOException, InvalidFormatException, OpenXML4JException, SAXException, XMLStreamException
    {
        LOGGER.fine("Processing " + file);

        // The sheet index starts at 0 and counts visible sheets only.
        int sheet = map.getOrDefault(XlsImport.SHEET, 0);
        OPCPackage opcPackage = OPCPackage.open(file, PackageAccess.READ);
        XSSFReader xssfReader = new XSSFReader(opcPackage);
        InputSource sheetSource = null;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();

        // DTDs and external entities are disabled so the workbook XML cannot load outside content.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader workbookStreamReader = inputFactory.createXMLStreamReader(xssfReader.getWorkbookData());

        for (int i = 0; workbookStreamReader.hasNext(); )
        {
            if (workbookStreamReader.next() == XMLStreamConstants.START_ELEMENT
                    && "sheet".equals(workbookStreamReader.getLocalName()))
            {
                // With a null namespace, StAX matches the attribute in any namespace, so this
                // finds the prefixed relationship id.
                String id = workbookStreamReader.getAttributeValue(null, "id");
                String state = workbookStreamReader.getAttributeValue(null, "state");

                if ("hidden".equals(state) || "veryHidden".equals(state))
                {
                    continue; // skip hidden sheets
                }

                // Hidden sheets were skipped above, so the counter advances only for visible ones.
                if (i++ == sheet)
                {
                    sheetSource = new InputSource(xssfReader.getSheet(id));

                    break;
                }
            }
        }

        if (sheetSource == null)
        {
            throw new IllegalArgumentException("Can't find sheet with index " + sheet);
        }

        SharedStringsTable sharedStrings = xssfReader.getSharedStringsTable();
        XlsxSheetHandler handler = new XlsxSheetHandler(sharedStrings, map);
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();

        // The sheet parser gets the same entity restriction as the workbook reader.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setContentHandler(handler);
        xmlReader.parse(sheetSource);

        for (StatusPanel statusPanel : statusPanels)
        {
            statusPanel.clear();
        }

        // The handler builds the signals while the sheet is parsed.
        return handler.signals;
    }

    /**
     * Special sequence report files.
     */
    static
    List<Signal> readSequenceReport(List<String> lines) throws FileNotFoundException, IOException,
                                                               ParseException
    {
        // Fields are separated by runs of semicolons. The second line names the report type, and a
        // Created line gives the date format and must come before the optional Time range line.
        String tPattern = null;
        String sPattern = "[^;]*";    // any field
        String vPattern = "-?[\\d\\.]+"; // need to escape backslash (Java), which escapes ., (RegEx)
        Pattern reportPattern = ReportType.getPattern();
        Pattern createdPattern = Pattern.compile("^;+Created at:;+([^;]+);+$");
        Pattern rangePattern = Pattern.compile("^;+Time:;+From;+([^;]+);+To;+([^;]+);+$");
        Pattern headPattern = Pattern.compile("^;+Time;+(Type;+)?(Prio;+)?Name;+Designation;+Value;+EngUnit;"
                                              + "+Quality(;+Note)?$");
        Pattern pagePattern = Pattern.compile("^;+Page;+(\\d+);+of;+(\\d+)$");

        if (!reportPattern.matcher(lines.get(1)).matches())
        {
            throw new IllegalArgumentException("Unknown report type: "
                                               + lines.get(1).replaceAll(";", ""));
        }

        ReportType reportType = null;

        for (ReportType type : ReportType.values())
        {
            if (type.PATTERN.matcher(lines.get(1)).matches())
            {
                reportType = type;

                break;
            }
        }

        if (reportType == null)
        {
            throw new IllegalArgumentException("Unsupported report type: "
                                               + lines.get(1).replaceAll(";", ""));
        }

        SimpleDateFormat dateFormat = null;
        long[] range = {-1, -1};

        // The first pass stops at the range line. The range is parsed only if a Created line came
        // earlier; otherwise it stays {-1, -1}.
        for (String line : lines)
        {
            Matcher createdMatcher = createdPattern.matcher(line);
            Matcher rangeMatcher = rangePattern.matcher(line);

            if (createdMatcher.matches())
            {
                String dateSample = createdMatcher.group(1);
                String[] dateFormats = getDateFormat(dateSample);

                dateFormat = new SimpleDateFormat(dateFormats[0]);
                // Leading whitespace is allowed before the timestamp in a field.
                tPattern = "\\s*" + dateFormats[1];
            }
            else if (rangeMatcher.matches())
            {
                if (dateFormat != null)
                {
                    range[0] = dateFormat.parse(rangeMatcher.group(1)).getTime();
                    range[1] = dateFormat.parse(rangeMatcher.group(2)).getTime();
                }

                break;
            }
        }

        if (dateFormat == null)
        {
            throw new IllegalArgumentException("Can't find created time in file");
        }

        // Sample lines need a numeric value field, while event lines accept any text there. A
        // sample line also matches the event pattern, so both are handled in the event branch and
        // told apart below.
        Pattern samplePattern = Pattern.compile("^;+" + tPattern + ";+(;+" + sPattern + ")?(;+" + sPattern
                                                + ")?" + sPattern + ";+" + sPattern + ";+" + vPattern + ";+"
                                                + sPattern + ";+" + sPattern + "(;+" + sPattern + ")?$");
        Pattern eventPattern = Pattern.compile("^;+" + tPattern + ";+(;+" + sPattern + ")?(;+" + sPattern + ")?"
                                               + sPattern + ";+" + sPattern + ";+" + sPattern + ";+" + sPattern
                                               + ";+" + sPattern + "(;+" + sPattern + ")?$");

        // Parsing in GMT keeps the report's wall-clock times unshifted.
        dateFormat.setTimeZone(Skin.GMT);

        boolean unconfirmedDateFormat = true;
        int timeIdx = -1;
        int nameIdx = -1;
        int descrIdx = -1;
        int valueIdx = -1;
        int unitIdx = -1;
        int qualityIdx = -1;
        List<Samples> sampleList = new ArrayList<Samples>();

        for (String line : lines)
        {
            Matcher sampleMatcher = samplePattern.matcher(line);
            Matcher eventMatcher = eventPattern.matcher(line);
            Matcher pageMatcher = pagePattern.matcher(line);

            // Columns are located once by header name, since the optional Type, Prio and Note
            // columns shift them. The time column is not taken from the header.
            if (nameIdx < 0 && headPattern.matcher(line).matches())
            {
                String[] split = line.split(";");

                for (int i = 0; i < split.length; i++)
                {
                    switch (split[i])
                    {
                        case "Name":
                            nameIdx = i;

                            break;
                        case "Designation":
                            descrIdx = i;

                            break;
                        case "Value":
                            valueIdx = i;

                            break;
                        case "EngUnit":
                            unitIdx = i;

                            break;
                        case "Quality":
                            qualityIdx = i;

                            break;
                        default:
                            break;
                    }
                }
            }
            else if (eventMatcher.matches())
            {
                // Limit -1 keeps trailing empty fields so the header indices stay valid.
                String[] split = line.split(";", -1);
                String descr = split[descrIdx];
                String name = split[nameIdx];
                // One Samples per distinct designation and name, as found by contains and indexOf,
                // with its unit taken from the first line seen. The Designation column becomes the
                // name and the Name column the tag.
                Samples samples = new Samples(-1);

                samples.setName(descr);
                samples.setTag(name);

                if (sampleList.contains(samples))
                {
                    samples = sampleList.get(sampleList.indexOf(samples));
                }
                else
                {
                    Signal.Unit unit = Signal.Unit.getUnit(split[unitIdx]);

                    samples.setQuantity(unit.QUANTITIES[0]);
                    samples.setUnit(unit);

                    sampleList.add(samples);
                }

                // The time column is the first field matching the time pattern on the first event
                // line. Lines are skipped until one is found.
                if (timeIdx < 0)
                {
                    Pattern pattern = Pattern.compile(tPattern);

                    for (int i = 0; i < split.length; i++)
                    {
                        if (pattern.matcher(split[i]).matches())
                        {
                            timeIdx = i;

                            break;
                        }
                    }

                    if (timeIdx < 0)
                    {
                        continue;
                    }
                }

                // The format from the Created line is used until an event whose first capture
                // group reads 00, 12 or 24. The format is then derived from that event's time and
                // kept.
                if (unconfirmedDateFormat)
                {
                    switch (eventMatcher.group(1))
                    {
                        case "00":
                        case "12":
                        case "24":
                            String[] dateFormats = getDateFormat(split[timeIdx].trim());

                            dateFormat.applyPattern(dateFormats[0]);

                            unconfirmedDateFormat = false;

                            break;
                    }
                }

                long time = dateFormat.parse(split[timeIdx]).getTime();

                // Lines with negative times are dropped.
                if (time < 0)
                {
                    continue;
                }

                if (sampleMatcher.matches())
                {
                    double value = Num.parseDouble(split[valueIdx]);

                    samples.add(time, value);
                }
                else // event
                {
                    samples.add(new Annotation(Annotation.Type.TEXT, new long[]{time}, split[valueIdx],
                                               Color.BLACK, split[valueIdx]));

                    samples.setSampleHold(true);
                }
            }
            else if (pageMatcher.matches())
            {
                if (pageMatcher.group(1).equals(pageMatcher.group(2)))
                {
                    break; // last page reached
                }
            }
        }

        List<Signal> out = new ArrayList<Signal>(sampleList.size());

        for (Samples samples : sampleList)
        {
            try
            {
                // A series with fewer than two samples but with events becomes a step signal. An
                // event whose description starts with "[" yields 0.0 and any other yields 1.0. The
                // inverse of the first level is added at the range start when that is known and
                // earlier, and the last level is repeated at the range end when that is later.
                if (samples.size() < 2 && !samples.ANNS.isEmpty())
                {
                    long annTime = samples.ANNS.get(0).getTime()[0];
                    boolean value = samples.ANNS.get(0).getDescription().startsWith("[");

                    if (0 < range[0] && range[0] < annTime)
                    {
                        annTime = range[0];
                        samples.add(annTime, value ? 1.0 : 0.0);
                    }

                    for (Annotation ann : samples.ANNS)
                    {
                        annTime = ann.getTime()[0];
                        value = ann.getDescription().startsWith("[");

                        samples.add(annTime, value ? 0.0 : 1.0);
                    }

                    if (annTime < range[1])
                    {
                        annTime = range[1];
                        samples.add(annTime, value ? 0.0 : 1.0);
                    }
                }

                Signal signal = samples.getSignal();

                if (signal == null)
                {
                    continue;
                }

                out.add(signal);
                samples.dispose();
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
        }

        return out;
    }

    /**
     * Parses on a SwingWorker thread and calls the listener from done() on the event dispatch
     * thread. If parsing fails, the event carries an empty list and the exception.
     */
    static
    void readASC(final File file, final DcsImportListener listener) throws Exception
    {
        LOGGER.fine("Processing " + file);

        SwingWorker<List<Signal>, Void> worker = new SwingWorker<List<Signal>, Void>()
        {
            @Override
            protected
            List<Signal> doInBackground() throws FileNotFoundException, IOException, ParseException
            {
                return processASC(file);
            }

            @Override
            protected
            void done()
            {
                List<Signal> signals = new ArrayList<Signal>();
                Throwable throwable = null;

                try
                {
                    signals = get();
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);

                    throwable = ex;
                }

                listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
            }
        };

        worker.execute();
    }

    static
    void readCSV(final File file, final DcsImportListener listener) throws Exception
    {
        LOGGER.fine("Processing " + file);

        SwingWorker<List<Signal>, Void> worker = new SwingWorker<List<Signal>, Void>()
        {
            @Override
            protected
            List<Signal> doInBackground() throws FileNotFoundException, IOException, ParseException
            {
                // ISO-8859-1 maps every byte to a character, so reading never fails on malformed
                // input.
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);

                // The first line picks the format. Markers are tested in this order, and the first
                // match wins.
                if (lines.get(0).contains("SPPA-T3000"))
                {
                    return readSPPA_T3000(lines);
                }
                else if (lines.get(0).contains("SETTITLE"))
                {
                    return readWinTS(lines);
                }
                else if (lines.get(0).contains("Tag "))
                {
                    return readCSV(lines);
                }

                // No marker matched, so the listener receives a null signal list with no
                // exception.
                return null;
            }

            @Override
            protected
            void done()
            {
                List<Signal> signals = new ArrayList<Signal>();
                Throwable throwable = null;

                try
                {
                    signals = get();
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);

                    throwable = ex;
                }

                listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
            }
        };

        worker.execute();
    }

    /**
     * Expects "Tag N: name, description, ..., unit" lines, then a line starting with Time, then
     * quoted data lines. Each data line holds semicolon-separated fields: the time followed by one
     * value per tag, in tag order.
     */
    static
    List<Signal> readCSV(List<String> lines) throws ParseException
    {
        Pattern tagPattern = Pattern.compile("^.*Tag\\s+\\d+:\\s+([^,]+),.+");
        Pattern timePattern = Pattern.compile("^Time.+");
        Pattern dataPattern = Pattern.compile("^\".+");
        List<String> tags = new ArrayList<String>();
        List<String> descr = new ArrayList<String>();
        List<String> units = new ArrayList<String>();
        List<String> times = new ArrayList<String>();
        List<String>[] allValues = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS a");

        dateFormat.setTimeZone(Skin.GMT);

        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            Matcher tagMatcher = tagPattern.matcher(line);
            Matcher timeMatcher = timePattern.matcher(line);
            Matcher dataMatcher = dataPattern.matcher(line);

            // Value lists are created for the tags seen so far, so all tag lines must come before
            // the Time line.
            if (timeMatcher.matches())
            {
                allValues = new ArrayList[tags.size()];

                for (int j = 0; j < tags.size(); j++)
                {
                    allValues[j] = new ArrayList<String>();
                }
            }
            else if (tagMatcher.matches())
            {
                String[] split = line.split(",");

                tags.add(tagMatcher.group(1));
                descr.add(split[1]);
                units.add(split[split.length - 1]);
            }
            else if (dataMatcher.matches())
            {
                String[] split = line.replace("\"", "").split(";+");

                times.add(split[0]);

                for (int j = 0; j < tags.size(); j++)
                {
                    allValues[j].add(split[j + 1]);
                }
            }
        }

        long[] time = new long[times.size()];

        for (int i = 0; i < time.length; i++)
        {
            try
            {
                // The first failure switches permanently to the pattern without the AM/PM marker.
                // A second failure propagates as ParseException.
                time[i] = dateFormat.parse(times.get(i)).getTime();
            }
            catch (ParseException exception)
            {
                dateFormat.applyPattern("yyyy/MM/dd HH:mm:ss.SSS");

                time[i] = dateFormat.parse(times.get(i)).getTime();
            }
        }

        List<Signal> out = new ArrayList<Signal>(allValues.length);

        for (int i = 0; i < allValues.length; i++)
        {
            List<String> v = allValues[i];
            double[] values = new double[time.length];

            for (int j = 0; j < time.length; j++)
            {
                values[j] = Num.parseDouble(v.get(j));
            }

            Signal.Unit unit = Signal.Unit.getUnit(units.get(i));

            // The same time array is passed to every Signal from this file.
            out.add(new Signal(time, values, unit.QUANTITIES[0], unit, descr.get(i), tags.get(i)));
        }

        return out;
    }
}

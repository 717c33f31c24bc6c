package com.zenvitix.signal;
import com.zenvitix.KKS;
import com.zenvitix.math.Num;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.DefaultListModel;
import javax.swing.SwingWorker;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DCS {

  static final String SPLIT;

  static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

  /* WinTS */
  static final Pattern WINTS_TIME_PAT;

  public static class SignalsImportedEvent {

    private final List<Signal> SIGNALS;
    private final Throwable THROWABLE;
    private final File FILE;

    protected SignalsImportedEvent(
            List<Signal> signals, Throwable throwable, File file) {
      SIGNALS = signals;
      THROWABLE = throwable;
      FILE = file;
    }

    /**
     * @return the exception that took place
     */
    public Throwable getException() {
      return THROWABLE;
    }

    /**
     * @return the file the signals were imported from
     */
    public File getFile() {
      return FILE;
    }

    /**
     * @return the signals that were imported
     */
    public List<Signal> getSignals() {
      return SIGNALS;
    }
  }

  static void readTDC(final Path file,
          final DcsImportListener listener)
          throws FileNotFoundException, IOException {
    LOGGER.fine("Processing " + file);
    new SwingWorker<List<Signal>, Void>() {

      @Override
      protected List<Signal> doInBackground()
              throws FileNotFoundException, IOException, ParseException {
        // No status panels are passed, so processTDC reports no progress.
        return processTDC(file, (StatusPanel[]) null);
      }

      @Override
      protected void done() {
        // On failure the listener still gets an event, with an empty signal list and the
        // exception.
        List<Signal> signals = new ArrayList<>();
        Throwable throwable = null;
        try {
          signals = get();
        } catch (InterruptedException | ExecutionException ex) {
          LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
          throwable = ex;
        }
        // done() runs on the Swing event thread, so the listener is called there.
        listener.signalsImported(
                new SignalsImportedEvent(signals, throwable, file.toFile()));
      }
    }.execute();
  }

  static List<Signal> readWinTS(List<String> lines)
          throws FileNotFoundException, IOException, ParseException {
    /*
     * Excel CSV files from export of WinTS
     */
    Pattern titlePattern = Pattern.compile("^SETTITLE,([^,]+),*$");
    Pattern tagPattern = Pattern.compile("^TAG,(.+)$");
    Pattern descPattern = Pattern.compile("^DESCRIPTION,(.+)$");
    Pattern unitPattern = Pattern.compile("^UNITS,(.+)$");
    Pattern skipPattern = Pattern.compile("^(SCALEMIN|SCALEMAX|SIGDIGITS).*");
    // lines must hold at least one line, and the first must be a SETTITLE line.
    Matcher titleMatcher = titlePattern.matcher(lines.get(0));
    if (!titleMatcher.matches()) {
      throw new IllegalArgumentException(
              "Unsupported CSV file format: " + lines.get(0));
    }
    DateFormat dateFormat = null;
    // The first line that matches the time pattern fixes the date format for the whole file.
    for (String line : lines) {
      Matcher timeMatcher = WINTS_TIME_PAT.matcher(line);
      if (timeMatcher.matches()) {
        dateFormat = getDateFormatWinTS(line);
        break;
      }
    }
    if (dateFormat == null) {
      throw new IllegalArgumentException("Can't figure-out time in file");
    }
    List<Signal> out = new ArrayList<>();
    List<Long> timeList = new ArrayList<>();
    List<String[]> valueList = new ArrayList<>();
    String[] tags = new String[0];
    String[] descs = new String[0];
    String[] units = new String[0];

    for (String line : lines) {
      Matcher timeMatcher = WINTS_TIME_PAT.matcher(line);
      if (timeMatcher.matches()) {
        String group3 = timeMatcher.group(3);
        // Time rows whose value part contains "NR" are not stored as samples. They fall through to
        // the header checks below.
        if (!group3.contains("NR")) {
          Date date = dateFormat.parse(timeMatcher.group(1));
          timeList.add(date.getTime());
          valueList.add(group3.split(","));
          continue;
        }
      }
      Matcher tagMatcher = tagPattern.matcher(line);
      Matcher descMatcher = descPattern.matcher(line);
      Matcher unitMatcher = unitPattern.matcher(line);
      Matcher skipMatcher = skipPattern.matcher(line);
      if (tagMatcher.matches()) {
        tags = tagMatcher.group(1).split(",");
      } else if (descMatcher.matches()) {
        descs = descMatcher.group(1).split(",");
      } else if (unitMatcher.matches()) {
        units = unitMatcher.group(1).split(",");
      } else if (skipMatcher.matches() || timeList.isEmpty()) {
        continue;
      } else {
        /*
         * End of signal set, push signal set to signal list
         */
        long[] time = new long[timeList.size()];
        for (int i = 0; i < time.length; i++) {
          time[i] = timeList.get(i);
        }
        /*
         * Correct sampling time
         */
        int n = Math.round((float) time.length / Num.unique(time).length);
        if (n > 1) {
          // This needs time.length > n. It assumes each group of n equal times is followed by the
          // next distinct time at index n.
          long dt = (time[n] - time[0]) / n;
          for (int i = 0; i < time.length; i++) {
            time[i] += dt * (i % n);
          }
        }

        for (int j = 0; j < tags.length; j++) {
          double[] values = new double[time.length];
          for (int i = 0; i < time.length; i++) {
            // Every sample row needs at least tags.length comma-separated fields. units and descs
            // must be at least as long as tags.
            values[i] = Num.parseDouble(valueList.get(i)[j]);
          }

          Signal.Unit unit = Signal.Unit.getUnit(units[j]);
          Signal signal = new Signal(time, values,
                  unit.QUANTITIES[0], unit, descs[j], tags[j]);
          out.add(signal);
        }
        /*
         * Reset for the next signal set
         */
        timeList.clear();
        valueList.clear();
        tags = new String[0];
        descs = new String[0];
        units = new String[0];
      }
    }
    return out;
  }

  /**
   * SAX handler reading PI data from an XLSX sheet.
   */
  private static class PISheetHandler extends DefaultHandler {

    /**
     * These fields are static, so their values carry over from one parse to the next and are
     * shared by every handler instance.
     */
    private static int tagRow = -1;
    private static int ROW = 0;
    private static int data0 = 0;
    private static int COL = 0;
    private static int signalIdx = 0;
    private static int idx = 0;
    static int SIGNAL_COUNT = 0;
    static int MAX_VALUE_COUNT = 0;
    static int[] signalLength;
    static String[] TAG;
    static String[] NAME;
    static long[][] TIME;
    static double[][] DATA;
    private static List<String> COL_MAP = new ArrayList<>();
    private SharedStringsTable SST;
    private String lastContents;
    private boolean nextIsString;
    private Pattern REF_PATTERN = Pattern.compile("([A-Z]{1,2})(\\d+)");
    /**
     * Any value with a five-digit integer part is taken as an Excel serial date, not a number.
     */
    private Pattern DATE_PATTERN = Pattern.compile("\\d{5}\\.?\\d{0,12}"); // "1159737.695405092"
    private Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+\\.?\\d*E?-?\\d*"); // "1159737.695405092" or "6230.410"
    private String R;
    private String TAGS = "";
    private String NAMES = "";
    private String col;
    private Matcher REF_MATCHER, DATE_MATCHER, KKS_MATCHER, NUMBER_MATCHER;

    /**
     * Constructor
     *
     * @param sst
     */
    private PISheetHandler(SharedStringsTable sst) {
      SST = sst;
      // COL_MAP lists A..Z and then AA..IZ, 260 names in total, so a name's list index is its
      // zero-based column number. Columns past IZ give -1.
      for (int i = 0; i < 26; i++) {
        COL_MAP.add(String.format("%c", 65 + i));
      }
      for (int i = 0; i < 9; i++) {
        for (int j = 0; j < 26; j++) {
          COL_MAP.add(String.format("%c%c", 65 + i, 65 + j));
        }
      }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
      // c => cell
      if (name.equals("c")) {
        // Cell reference
        R = attributes.getValue("r");
        String cellType = attributes.getValue("t");
        // Cells with t="s" hold an index into the shared strings table instead of their text.
        nextIsString = cellType != null && cellType.equals("s");
        REF_MATCHER = REF_PATTERN.matcher(R);
        REF_MATCHER.find();
        col = REF_MATCHER.group(1);
        COL = COL_MAP.indexOf(col);
        // Each signal takes two adjacent columns, time then value. For example, column C (index 2)
        // and column D (index 3) both map to signal 1.
        signalIdx = COL / 2;
        ROW = Integer.parseInt(REF_MATCHER.group(2), 10);
        // Data starts two rows below the tag row. With tagRow 5, row 7 gives idx 0, and rows above
        // that give a negative idx.
        idx = ROW - tagRow - 2;
        MAX_VALUE_COUNT = Math.max(idx, MAX_VALUE_COUNT);
      }
      // Clear contents cache
      lastContents = "";
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
      // Process the last contents as required.
      // Do now, as characters() may be called more than once
      if (nextIsString) {
        try {
          int index = Integer.parseInt(lastContents, 10);
          lastContents = SST.getItemAt(index).getString();
        } catch (NumberFormatException nfe) {
          LOGGER.log(Level.SEVERE, nfe.getLocalizedMessage(), nfe);
        }
      }
      // v => contents of a cell
      if (name.equals("v")) {
        DATE_MATCHER = DATE_PATTERN.matcher(lastContents);
        if (DATE_MATCHER.matches()) {
          /*
           * This is a time signal...
           */
          if (tagRow > 0) {
            if (idx < 0) {
              // skip this data point, it was interwoven
              /*
               * Interwoven time and data
               *
               * Row: 9 Cell: I9 Value: 42240.694039351854
               * Row: 9 Cell: J9 Value: 17512
               * Row: 9 Cell: K9 Value: 0
               * Row: 9 Cell: L9 Value: 42240.694039351854
               * Row: 9 Cell: M9 Value: 3.409016536388399
               * Row: 9 Cell: N9 Value: 42240.694039351854
               * Row: 9 Cell: O9 Value: 1.69871463e+007
               * Row: 9 Cell: P9 Value: 42240.694039351854
               * Row: 9 Cell: Q9 Value: 17512
               * Row: 9 Cell: R9 Value: 0
               * Row: 9 Cell: S9 Value: 42240.694039351854
               * Row: 9 Cell: T9 Value: 0
               */
              return;
            }
            // Excel serial days are converted to epoch milliseconds. The value is stored per row
            // and signal, the same as DATA.
            TIME[idx][signalIdx] = DateUtil.getJavaDate(Num.parseDouble(lastContents)).getTime();
          }
        } else {
          NUMBER_MATCHER = NUMBER_PATTERN.matcher(lastContents);
          if (NUMBER_MATCHER.matches()) {
            /*
             * This is a number...
             */
            DATA[idx][signalIdx] = Num.parseDouble(lastContents);
          } else {
            KKS_MATCHER = KKS.PATTERN.matcher(lastContents);
            if (KKS_MATCHER.matches()) {
              // KKS code
              data0 = ROW;
              if (tagRow < 0) {
                // 1st time only
                tagRow = ROW;
              }
              if (ROW > tagRow) {
                // tag names finished
                if (SIGNAL_COUNT == 0) {
                  // init
                  TAG = TAGS.split(SPLIT);
                  SIGNAL_COUNT = TAG.length;
                  signalLength = new int[SIGNAL_COUNT];
                  // Capacity is fixed at 400000 rows. A larger idx throws
                  // ArrayIndexOutOfBoundsException.
                  TIME = new long[400000][SIGNAL_COUNT];
                  DATA = new double[400000][SIGNAL_COUNT];
                }
              } else {
                // split tags using split
                TAGS += lastContents;
                TAGS += SPLIT;
              }
            } else if (SIGNAL_COUNT > 0 && signalIdx < SIGNAL_COUNT && (lastContents.equals("Bad") || lastContents.equals("Common Fail") || lastContents.equals("Error") || lastContents.equals("I/O Timeout"))) {
              // PI error has been detected
              /*
               * PI quality states marking unavailable data:
               * "Bad", "Error", "Common Fail" or "I/O Timeout".
               */
              DATA[idx][signalIdx] = Double.NaN;
            }
          }
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
      // The parser may deliver one value in several chunks, so they are appended. startElement
      // resets the buffer.
      lastContents += new String(ch, start, length);
    }
  }

  enum ReportType {

    ALARM_SEQUENCE_REPORT(Pattern.compile("^Alarm Sequence Report;*$")),
    ANALOG_GRID_REPORT(Pattern.compile("^Analog Grid Report;*$")),
    ANALOG_INTERVAL_REPORT(Pattern.compile("^Analog Interval Report;*$")),
    ANALOG_SEQUENCE_REPORT(Pattern.compile("^Analog Sequence Report;*$")),
    ANALOG_STATUS_REPORT(Pattern.compile("^Analog Status Report;*$")),
    DETAILED_ANALOG_INTERVAL_REPORT(Pattern.compile("^Detailed Analog Interval Report;*$")),
    EVENT_SEQUENCE_REPORT(Pattern.compile("^Event Sequence Report;*$")),
    OPERATION_SEQUENCE_REPORT(Pattern.compile("^Operation Sequence Report;*$"));

    final Pattern PATTERN;

    private ReportType(Pattern pattern) {
      PATTERN = pattern;
    }

    static Pattern getPattern() {
      String type = "(Alarm|(Detailed )?Analog|Event|Operation)";
      String rep = "(Grid|Interval|Sequence|Status)";
      // Unlike the per-type patterns, this one requires at least one trailing semicolon.
      return Pattern.compile("^" + type + " " + rep + " Report;+$");
    }
  }

  public enum TxtImport {

    NAMES,
    TAGS,
    QUANTITIES,
    UNITS,
    TIME_COLUMN,
    TIME_UNITS,
    DATA,
    APPLY_UNIT_CONVERSIONS,
    INTERPRET_01_UNITS_AS_SAMPLE_HOLD;
    /**
     * "txt-import" = {@value}
     */
    public static final String ELEMENT_NAME = "txt-import";

    static DefaultListModel<DSP.Conversion> getConversions(
            Document document) {
      return DSP.Conversion.getConversions(getElement(document));
    }

    static Element getElement(Document document) {
      NodeList nodes = document.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      // Only the first txt-import element in the namespace is used. Null means none was found.
      return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    static EnumMap<TxtImport, Integer> getMap(Document document) {
      return getMap(getElement(document));
    }

    static EnumMap<TxtImport, Integer> getMap(Element element) {
      EnumMap<TxtImport, Integer> out
              = new EnumMap<>(TxtImport.class);
      if (element != null) {
        for (TxtImport item : TxtImport.values()) {
          // Attributes are read without a namespace. A value that is not an integer throws
          // NumberFormatException.
          if (element.hasAttributeNS(null, item.toString())) {
            out.put(item, Integer.parseInt(
                    element.getAttributeNS(null, item.toString()), 10));
          }
        }
      }
      return out;
    }

    /**
     * This writes the default attribute value. INTERPRET_01_UNITS_AS_SAMPLE_HOLD has no default,
     * so it is written only when the import map holds it.
     */
    private void pushAttribute(Element element) {
      String value;
      switch (this) {
        case NAMES:
          value = "1";
          break;
        case TAGS:
          value = "2";
          break;
        case QUANTITIES:
        case UNITS:
        case TIME_COLUMN:
        case TIME_UNITS:
          value = "0";
          break;
        case DATA:
          value = "4";
          break;
        case APPLY_UNIT_CONVERSIONS:
          value = "1";
          break;
        case INTERPRET_01_UNITS_AS_SAMPLE_HOLD:
          return;
        default:
          throw new AssertionError("Unsupported TxtImport: " + this);
      }
      element.setAttributeNS(null, toString(), value);
    }

    static Element makeElement(Document document,
            EnumMap<TxtImport, Integer> importMap) {
      NodeList nodes = document.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      Element out = nodes.getLength() > 0
              ? (Element) nodes.item(0)
              : document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      // The defaults are written first so that map entries override them. An element that already
      // exists is reused, and its values are reset to the defaults.
      for (TxtImport item : TxtImport.values()) {
        /*
         * Default values
         */
        item.pushAttribute(out);

        if (importMap.containsKey(item)) {
          out.setAttributeNS(null, item.toString(),
                  Integer.toString(importMap.get(item)));
        }
      }
      return out;
    }

    @Override
    public String toString() {
      // The attribute name is derived from the constant, e.g. TIME_COLUMN becomes "time-column".
      // Renaming a constant changes the XML it reads and writes.
      return name().toLowerCase().replace('_', '-');
    }
  }

  public enum XlsImport {

    SHEET,
    NAMES,
    TAGS,
    QUANTITIES,
    UNITS,
    TIME_COLUMN,
    TIME_UNITS,
    DATA,
    APPLY_UNIT_CONVERSIONS,
    INTERPRET_01_UNITS_AS_SAMPLE_HOLD;
    /**
     * "xls-import" = {@value}
     */
    public static final String ELEMENT_NAME = "xls-import";

    static DefaultListModel<DSP.Conversion> getConversions(
            Document document) {
      return DSP.Conversion.getConversions(getElement(document));
    }

    static Element getElement(Document document) {
      NodeList nodes = document.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    static EnumMap<XlsImport, Integer> getMap(Document document) {
      return getMap(XlsImport.getElement(document));
    }

    static EnumMap<XlsImport, Integer> getMap(Element element) {
      EnumMap<XlsImport, Integer> out
              = new EnumMap<>(XlsImport.class);
      if (element != null) {
        for (XlsImport item : XlsImport.values()) {
          if (element.hasAttributeNS(null, item.toString())) {
            out.put(item, Integer.parseInt(
                    element.getAttributeNS(null, item.toString()), 10));
          }
        }
      }
      return out;
    }

    /**
     * The defaults match TxtImport, plus SHEET 0 for the first sheet.
     */
    private void pushAttribute(Element element) {
      String value;
      switch (this) {
        case SHEET:
          value = "0";
          break;
        case NAMES:
          value = "1";
          break;
        case TAGS:
          value = "2";
          break;
        case QUANTITIES:
        case UNITS:
        case TIME_COLUMN:
        case TIME_UNITS:
          value = "0";
          break;
        case DATA:
          value = "4";
          break;
        case APPLY_UNIT_CONVERSIONS:
          value = "1";
          break;
        case INTERPRET_01_UNITS_AS_SAMPLE_HOLD:
          return;
        default:
          throw new AssertionError("Unsupported XlsImport: " + this);
      }
      element.setAttributeNS(null, toString(), value);
    }

    static Element makeElement(Document document,
            EnumMap<XlsImport, Integer> importMap) {
      NodeList nodes = document.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      Element out = nodes.getLength() > 0
              ? (Element) nodes.item(0)
              : document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      // The defaults are written first so that map entries override them, as in TxtImport.
      for (XlsImport item : XlsImport.values()) {
        /*
         * Default values
         */
        item.pushAttribute(out);

        if (importMap.containsKey(item)) {
          out.setAttributeNS(null, item.toString(),
                  Integer.toString(importMap.get(item)));
        }
      }
      return out;
    }

    @Override
    public String toString() {
      return name().toLowerCase().replace('_', '-');
    }
  }

  public interface DcsImportListener {

    public void signalsImported(SignalsImportedEvent event);

    public void done();
  }

  static void main(String[] args) throws Exception {
    File dir = new File(".");
    for (File file : dir.listFiles(
            (File file1, String name) -> name.toLowerCase().endsWith(".txt"))) {
      // The output keeps the full input name, e.g. "a.txt" gives "a.txt.asz". Any earlier output
      // is deleted first.
      File aszFile = new File(dir, file.getName() + ".asz");
      if (aszFile.exists()) {
        aszFile.delete();
      }
      List<String> lines = Files.readAllLines(file.toPath());
      List<Signal> signals = readFoxboro(lines);
      Signal.store(aszFile, signals, Signal.Precision.FLOAT);
    }
  }
}

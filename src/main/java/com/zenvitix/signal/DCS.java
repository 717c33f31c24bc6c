/*
 * Reads plant measurement data from binary channel files, database tables, workbooks and text
 * reports, and turns it into Signal objects. The public import methods build a Swing frame where
 * the user picks channels, a table or header rows and unit conversions. They then run the read on
 * a SwingWorker and hand the result or failure to a DcsImportListener in a SignalsImportedEvent,
 * with done() sent when the frame closes. The process and read methods parse a whole file or list
 * of lines without any dialog; the text report readers first infer a date pattern from a sample
 * through getDateFormat or getDateFormatWinTS. Samples gathers time and value pairs until a Signal
 * can be built, ChannelTableModel carries binary channel metadata and the user's selection from
 * the metadata scan to the data read, and the two import enums keep dialog settings as XML
 * attributes.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.KKS;
import com.zenvitix.Main;
import com.zenvitix.excel.CellRef;
import com.zenvitix.excel.WorkbookPage;
import com.zenvitix.excel.XlsxTableModel;
import com.zenvitix.excel.XlsxWorkbookPage;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP.Conversion;
import com.zenvitix.signal.Signal.Quantity;
import com.zenvitix.signal.Signal.Unit;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.poi.ooxml.util.SAXHelper;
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
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides interfaces and tools to process distributed control system or
 * data acquisition system generated data.
 * <p>
 * Static helpers that derive date formats from sample text and read channel metadata from MES and
 * TDC binary files.
 * <p>
 * Static importers that turn workbook, sequence report and text exports into lists of Signal.
 * Readers that turn several measurement file formats into signals.
 * <p>
 * This class implements file readers for a few report formats originating from
 * Distributed Control Systems. The second line of each report specifies the
 * report type.
 * <p>
 * Holds static import routines. Being abstract, it is never instantiated directly.
 */
public abstract class DCS {

  /**
   * Delimiter PISheetHandler appends after each collected tag text and later splits TAGS on; a tag
   * containing this text would split into two entries.
   */
  final static String SPLIT = "_SPLIT_";

  /**
   * Shared logger; the binary readers log each record at FINER and FINEST, so those levels can
   * produce very large logs on big files.
   */
  static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

  /* WinTS */
  final static Pattern WINTS_TIME_PAT = Pattern.compile(
          "^(\\d{1,4}/\\d{1,2}/\\d{1,4} \\d{1,2}:\\d{2}:?\\d{0,2})(,|:?)(.*)$");

  /**
   * Returns {SimpleDateFormat pattern, regex} for one sample that carries milliseconds. Example
   * "2019-03-07 13:05:09.123" matches the first pattern with separator "-", giving "yyyy-MM-dd
   * HH:mm:ss.SSS" and a regex whose only group is the two-digit hour. The format is a first guess.
   * Callers run this again on a later sample whose hour is 00, 12 or 24, because only those hours
   * tell the 0-23, 1-24, 1-12 and 0-11 hour fields apart.
   */
  static String[] getDateFormat(String dt) {
    // Year-first layout. Group 1 is the first separator, group 2 the hour, group 3 an optional
    // AM/PM marker of up to four letters or dots, and group 4 an optional zone of up to three
    // capitals. The second separator is not captured, so group 1 is used in both places.
    Pattern pat = Pattern.compile(
            "^\\d{4}([^\\d]+)\\d{1,2}[^\\d]+\\d{1,2} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?([AMPamp\\.]{0,4})\\s?([A-Z]{0,3})$");
    String f1, f2;
    Matcher m = pat.matcher(dt);
    if (m.matches()) {
      String sep = m.group(1);
      f1 = "yyyy" + sep + "MM" + sep + "dd HH:mm:ss.SSS";
      // The separator goes into the regex unescaped, so a "." separator matches any character
      // there; the hour keeps its capture group so callers can read it as group 1 of this regex.
      f2 = "\\d{4}" + sep + "\\d{1,2}" + sep + "\\d{1,2} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?[AMPamp\\.]{0,4}\\s?[A-Z]{0,3}";
    } else {
      // Day-first fallback with a four-digit year at the end; when this also fails, the sample is
      // rejected with IllegalArgumentException.
      pat = Pattern.compile(
              "^\\d{2}([^\\d]+)\\d{2}[^\\d]+\\d{4} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?([AMPamp\\.]{0,4})\\s?([A-Z]{0,3})$");
      if (!(m = pat.matcher(dt)).matches()) {
        throw new IllegalArgumentException(
                "Can't resolve date format: " + dt);
      }
      String sep = m.group(1);
      // Day-first always means day, then month, so "07/03/2019" becomes 7 March.
      f1 = "dd" + sep + "MM" + sep + "yyyy HH:mm:ss.SSS";
      f2 = "\\d{1,2}" + sep + "\\d{1,2}" + sep + "\\d{4} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?[AMPamp\\.]{0,4}\\s?[A-Z]{0,3}";
    }

    String hour = m.group(2), am_pm = m.group(3), zone = m.group(4);

    // Without AM/PM, hour "24" switches H to k (1-24), and every other hour keeps H (0-23).
    // Example "24:00:00.000" needs kk to parse.
    if (am_pm.isEmpty()) {
      switch (hour) {
        case "24":
          f1 = f1.replace('H', 'k');
          break;
        default:
      }
    } else {
      // With AM/PM, hour "12" selects h (1-12) and any other hour selects K (0-11), plus the " a"
      // marker. Example "12:30:00.000 PM" gives hh, and "03:30:00.000 PM" gives KK.
      switch (hour) {
        case "12":
          f1 = f1.replace('H', 'h') + " a";
          break;
        default:
          f1 = f1.replace('H', 'K') + " a";
      }
    }

    // Only the format gets " z"; the regex already allows the zone letters.
    f1 += zone.isEmpty() ? "" : " z";

    return new String[]{f1, f2};
  }

  /**
   * Builds a UK-locale format for a slash-dated line, trying seconds first and then minutes only.
   * Returns null when the line fails the time pattern or when its date is neither year-first nor
   * month-first with slashes.
   */
  static DateFormat getDateFormatWinTS(String line) {
    SimpleDateFormat out = null;
    Matcher timeMatcher = DCS.WINTS_TIME_PAT.matcher(line);
    if (timeMatcher.matches()) {
      String dt = timeMatcher.group(1);
      String[] formatStrings;

      // Year-first when the text starts with four digits; other slash dates go to the month-first
      // test below.
      if (dt.matches("^\\d{4}/\\d{1,2}/\\d{1,2}.*")) {
        formatStrings = new String[]{
          "yyyy/MM/dd HH:mm:ss",
          "yyyy/MM/dd HH:mm"
        };
      } else if (dt.matches("^\\d{1,2}/\\d{1,2}/\\d{4}.*")) {
        // Month-first: "12/03/2019 08:15" reads as 3 December 2019.
        formatStrings = new String[]{
          "MM/dd/yyyy HH:mm:ss",
          "MM/dd/yyyy HH:mm"
        };
      } else {
        return null;
      }

      // The first pattern that parses group 1 is kept. When neither parses, out still holds the
      // last pattern tried (minutes only), so a non-null result does not prove the text parses.
      // Example "2019/03/07 08:15" fails the seconds pattern and is kept with "yyyy/MM/dd HH:mm".
      for (String formatString : formatStrings) {
        out = new SimpleDateFormat(formatString, Locale.UK);
        try {
          out.parse(dt);
          break;
        } catch (ParseException e) {
        }
      }
    }

    // GMT makes the wall-clock text give the same epoch value on every machine.
    if (out != null) {
      out.setTimeZone(Skin.GMT);
    }

    return out;
  }

  /**
   * Returns a DateTimeFormatter that parses the whole sample, or throws IllegalArgumentException;
   * every candidate expects milliseconds. Example "07.03.2019 01:05:09.123 PM": group 1 "07" has
   * two digits, so the date part is "dd.MM.yyyy", and the PM marker selects the KK and hh
   * candidates with the US locale.
   */
  static DateTimeFormatter getDateTimeFormatter(String sample) {

    // Groups: 1 is the first number, 2 and 4 the two separators, 5 the third number and 6 a
    // trailing AM/PM marker. matches() needs the whole text, so .*? grows until group 6 can take
    // the end.
    Pattern pattern = Pattern.compile(
            "(\\d{1,4})([^\\d]+)(\\d+)([^\\d]+)(\\d{1,4}).*?([AMPamp\\.]{0,4})");
    Matcher matcher = pattern.matcher(sample);

    if (matcher.matches()) {

      String dateFormat;

      // More than two digits in the first field means year first; otherwise the date is day first
      // with the year last.
      if (matcher.group(1).length() > 2) {
        dateFormat = "yyyy" + matcher.group(2) + "MM" + matcher.group(4) + "dd";
      } else {
        dateFormat = "dd" + matcher.group(2) + "MM" + matcher.group(4) + "yyyy";
      }

      String am_pm = matcher.group(6);

      // Either both 24-hour fields (H 0-23, k 1-24) or both 12-hour fields (K 0-11, h 1-12) are
      // tried, and the first that parses the sample wins.
      String[] timeFormats
              = am_pm.isEmpty()
              ? new String[]{dateFormat + " HH:mm:ss.SSS",
        dateFormat + " kk:mm:ss.SSS"}
              : new String[]{dateFormat + " KK:mm:ss.SSS a",
        dateFormat + " hh:mm:ss.SSS a"};

      // An uppercase "M" in the marker selects the US locale; any other marker uses UK.
      Locale l = am_pm.contains("M") ? Locale.US : Locale.UK;
      for (String timeFormat : timeFormats) {
        DateTimeFormatter out = DateTimeFormatter.ofPattern(
                timeFormat,
                l);
        try {
          LocalDateTime.parse(sample, out);
          return out;
        } catch (Exception ex) {
        }
      }
    }
    throw new IllegalArgumentException(
            "Couldn't find a match for this date time sample: " + sample);
  }

  /**
   * Scans an MES file: a header, one fixed-size record per channel, then the data records. The
   * data records are only counted per channel; no values are kept. The result is what importBinary
   * shows and what processMES later reads from; multi-byte fields are little-endian.
   */
  static ChannelTableModel getMetaMES(Path path) throws FileNotFoundException, IOException {

    LOGGER.fine("Meta data " + path);

    try (FileChannel in = FileChannel.open(path, StandardOpenOption.READ)) {
      // Offset 0 is skipped; the byte at offset 1 holds the length of the text that follows.
      in.position(1);
      ByteBuffer b = ByteBuffer.allocate(1);

      in.read(b);

      b.rewind();

      byte appChars = b.get();
      b = ByteBuffer.allocate(appChars);

      in.read(b);
      b.rewind();

      // Text is decoded with the platform default charset.
      String app = new String(b.array());

      // One byte after the text is read and dropped.
      in.read(ByteBuffer.allocate(1));

      b = ByteBuffer.allocate(256);

      in.read(b);
      b.rewind();

      // The 256-byte block starts with its own length byte; the project text is that many bytes
      // from offset 1.
      String project = new String(b.array(), 1, b.get());

      // 24 bytes: a short, two doubles (start and end as spreadsheet serial days, converted in
      // GMT), a short, and the int channel count.
      ByteBuffer par02 = ByteBuffer.allocate(24);
      par02.order(ByteOrder.LITTLE_ENDIAN);
      in.read(par02);
      par02.rewind();

      short headerShort = par02.getShort();

      Date[] dates = new Date[]{
        DateUtil.getJavaDate(par02.getDouble(), false, Skin.GMT, false),
        DateUtil.getJavaDate(par02.getDouble(), false, Skin.GMT, false)};

      short shortBeforeNChannels = par02.getShort();

      int n = par02.getInt();

      LOGGER.finer(String.format(
              "short: %d, start: %s, end: %s, short: %d, channels: %d",
              headerShort, dates[0], dates[1], shortBeforeNChannels, n));
      ChannelTableModel out = new ChannelTableModel(n);

      // COMMENTS keeps insertion order, so these keys appear in this order in the importBinary
      // meta panel.
      out.COMMENTS.put("file size", Skin.format(path.toFile().length()));
      out.COMMENTS.put("version", app);
      out.COMMENTS.put("project", project);
      out.COMMENTS.put("channels", String.format("%d", n));
      out.COMMENTS.put("start time", ChannelTableModel.DATE_FORMAT.format(
              dates[0]));
      out.COMMENTS.put("end time", ChannelTableModel.DATE_FORMAT.format(dates[1]));

      // Each channel record is 827 bytes, and the reads below consume exactly that: 1+8+12+4+4+2,
      // then three length-prefixed 255-byte texts (768), then 3+8+1+8+8. Only the channel number,
      // name, unit, description and the two floats used as scale reach the model.
      for (int i = 0; i < n; i++) {
        b = ByteBuffer.allocate(827);
        b.order(ByteOrder.LITTLE_ENDIAN);
        in.read(b);
        b.rewind();

        // double2 takes the first double and is only logged; double1 is filled later from a float.
        byte byte0 = b.get();
        double double1, double2 = b.getDouble();
        float[] floats = new float[3];
        floats[0] = b.getFloat();
        floats[1] = b.getFloat();
        floats[2] = b.getFloat();

        int[] ints = new int[2];
        ints[0] = Short.toUnsignedInt(b.getShort());
        ints[1] = Short.toUnsignedInt(b.getShort());

        int value0n = b.getInt();
        headerShort = b.getShort();

        // Each text field is a length byte followed by a fixed 255-byte area. Only the first
        // length bytes are used, and the same array serves all three fields.
        int nameLength = b.get();
        byte[] chars = new byte[255];
        b.get(chars);
        String name = new String(chars, 0, nameLength);

        int unitLength = b.get();
        b.get(chars);
        String unit = new String(chars, 0, unitLength);

        int descLength = b.get();
        b.get(chars);
        String desc = new String(chars, 0, descLength);

        byte byte0ab = b.get(), byte0b = b.get(), byte0c = b.get();

        long[] longs = new long[4];
        longs[0] = Integer.toUnsignedLong(b.getInt());
        longs[1] = Integer.toUnsignedLong(b.getInt());

        byte byte0d = b.get();
        double1 = b.getFloat();
        double double2a = b.getFloat();
        longs[2] = Integer.toUnsignedLong(b.getInt());
        longs[3] = Integer.toUnsignedLong(b.getInt());

        LOGGER.finer(String.format(
                "(%d, %f, %f, %f, %f), channel: %d, (%d, %d, %d), name: %d, %s, unit: %d, %s, desc: %d, %s, (%d, %d, %d, %d, %d, %d), scale: %f, %f, channel again: %d, (%d)",
                byte0, double2, floats[0], floats[1], floats[2], ints[0],
                ints[1], value0n, headerShort, nameLength, name, unitLength,
                unit, descLength, desc, byte0ab, byte0b, byte0c, longs[0], longs[1],
                byte0d, double1, double2a, longs[2], longs[3]));
        // The value count starts at 2 and is replaced after the data scan below. The stored offset
        // is the file position after this record, so the last channel's offset is where the block
        // list begins; processMES seeks there.
        out.CHANNELS.add(new ChannelTableModel.Channel(ints[0], name,
                desc,
                unit, 2,
                new double[]{double1, double2a}, dates, in.position()));
      }
      // skip the blocks whose offset field points at the position right after them
      do {
        // The loop always consumes at least one 287-byte block. It stops after the first block
        // whose link at offset 17 does not equal the position just after it; that link is an
        // absolute read, independent of the buffer position. Data records start there.
        b = ByteBuffer.allocate(287);
        b.order(ByteOrder.LITTLE_ENDIAN);
        in.read(b);
      } while (b.getInt(17) == in.position());

      // Maps each channel number to its total value count over all data records.
      Map<Integer, Integer> nMap = new HashMap<>();

      // count the values per channel over the data records
      for (;;) {
        long position = in.position();
        long[] longs = new long[]{position, -1, -1, -1};

        // Fixed 31-byte record header: type byte, time double, three unsigned ints at offsets 9,
        // 13 and 17 (logged as previous, this and next), a channel short at 21 and a value-count
        // short at 29. The last two are absolute reads.
        b = ByteBuffer.allocate(31);
        b.order(ByteOrder.LITTLE_ENDIAN);

        in.read(b);
        b.rewind();
        byte recordType = b.get();
        double time = b.getDouble();

        // Starts at index 1 because index 0 already holds the record position.
        for (int i = 1; i < longs.length; i++) {
          longs[i] = Integer.toUnsignedLong(b.getInt());
        }

        int chnl = Short.toUnsignedInt(b.getShort(21));

        n = Short.toUnsignedInt(b.getShort(29));

        if (DCS.LOGGER.isLoggable(Level.FINEST)) {
          DCS.LOGGER.finest(String.format(
                  "position: %d, byte: %d, time: %s, prev: %s, this: %d, next: %s, channel: %d, values: %d",
                  longs[0], recordType,
                  DateUtil.getJavaCalendar(time, false,
                          Skin.GMT, false).getTime(),
                  longs[1] == Integer.MAX_VALUE ? "MAX" : longs[1],
                  longs[2], longs[3] == Integer.MAX_VALUE ? "MAX" : longs[3],
                  chnl, n));
        }

        if (!nMap.containsKey(chnl)) {
          nMap.put(chnl, 0);
        }

        // A fresh buffer is zero-filled, so reading past the end of the file gives type 0 and ends
        // the scan. Type 1 is a data record, and its n values of 13 bytes each (float, double and
        // quality byte, as processMES reads them) are skipped. Example: n = 100 moves the position
        // by 1300 bytes.
        switch (recordType) {
          case 1:
            nMap.put(chnl, nMap.get(chnl) + n);

            in.position(in.position() + n * 13);

            break;
          default:

            // Any type other than 1 ends the scan. Counted channels get their totals, which also
            // resets their selection to "more than one value". Channels with no records keep the
            // placeholder 2.
            for (ChannelTableModel.Channel chnl1 : out.CHANNELS) {
              if (nMap.containsKey(chnl1.NUMBER)) {
                chnl1.setNumberOfValues(nMap.get(chnl1.NUMBER));
              }
            }
            return out;
        }

      }

    }
  }

  /**
   * Reads the 512-byte TDC header and one 496-byte record per channel. This gives the model each
   * channel's number, texts, scales, time range and sample count, plus the absolute offset of its
   * samples. Texts are ISO-8859-1 and cut at the first NUL.
   */
  static ChannelTableModel getMetaTDC(Path path) throws FileNotFoundException, IOException {
    DCS.LOGGER.fine("Meta data " + path);
    try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
      ByteBuffer b = ByteBuffer.allocate(512);
      b.order(ByteOrder.LITTLE_ENDIAN);
      channel.read(b);
      // Header layout as read here: "TDC" marker at 0, version short at 4, plant at 12 (64 bytes),
      // source at 76 (64), producer at 144 (96), start and end serial days at 400 and 408, channel
      // count at 504 and base at 508.
      String tdcStr = new String(b.array(), 0, 3, StandardCharsets.ISO_8859_1);
      String plant = new String(b.array(), 12, 64, StandardCharsets.ISO_8859_1);
      String source = new String(b.array(), 76, 64, StandardCharsets.ISO_8859_1);

      String producer = new String(b.array(), 144, 96, StandardCharsets.ISO_8859_1);

      // AssertionError is an Error, so callers that catch Exception do not catch it.
      if (!"TDC".equals(tdcStr)) {
        throw new AssertionError("This is no TDC file: " + path);
      }

      // Despite its name, position holds the channel count; it sizes both the model and the record
      // loop.
      int position = b.getInt(504);

      int indexOfNull;
      // indexOf(0, 1) finds the first NUL from index 1 on. A result of -1 sets the cut to the full
      // length and falls through into default. Example: "AB\0\0…" becomes "AB". A NUL at index 0
      // is not seen, so a field starting with NUL keeps that one character.
      switch (indexOfNull = plant.indexOf(0, 1)) {
        case -1:
          indexOfNull = plant.length();
        default:
          plant = plant.substring(0, indexOfNull);
      }
      switch (indexOfNull = source.indexOf(0, 1)) {
        case -1:
          indexOfNull = source.length();
        default:
          source = source.substring(0, indexOfNull);
      }
      switch (indexOfNull = producer.indexOf(0, 1)) {
        case -1:
          indexOfNull = producer.length();
        default:
          producer = producer.substring(0, indexOfNull);
      }

      long len = 0L;
      // The version decides the sample size in processTDC.
      ChannelTableModel out = new ChannelTableModel(position);
      out.version = b.getShort(4);
      out.base = b.getInt(508);
      // Start and end times are consecutive doubles from offset 400, read through the buffer's
      // relative position.
      b.position(400);
      out.TIME_RANGE[0] = DateUtil.getJavaCalendar(b.getDouble(), false, Skin.GMT,
              false).getTime();
      out.TIME_RANGE[1] = DateUtil.getJavaCalendar(b.getDouble(), false, Skin.GMT,
              false).getTime();

      // Each record holds an int number, a 128-byte tag, a 64-byte unit, a 256-byte name, a
      // skipped int, two float scale bounds, two double times, a long offset and an int count.
      // These fill 492 of its 496 bytes; the last 4 are not read.
      for (int i = 0; i < position; i++) {
        b = ByteBuffer.allocate(496);
        b.order(ByteOrder.LITTLE_ENDIAN);
        channel.read(b);
        b.rewind();
        int chnlNrOut = b.getInt();
        byte[] sequence = new byte[128];
        b.get(sequence);
        String tag = new String(sequence, StandardCharsets.ISO_8859_1);
        switch (indexOfNull = tag.indexOf(0, 1)) {
          case -1:
            indexOfNull = tag.length();
          default:
            tag = tag.substring(0, indexOfNull);
        }
        sequence = new byte[64];
        b.get(sequence);
        String unit = new String(sequence, StandardCharsets.ISO_8859_1);
        switch (indexOfNull = unit.indexOf(0, 1)) {
          case -1:
            indexOfNull = unit.length();
          default:
            unit = unit.substring(0, indexOfNull);
        }
        sequence = new byte[256];
        b.get(sequence);
        // trim() removes every character up to U+0020, NUL included, so trailing padding is gone
        // before the NUL search.
        String name = new String(sequence, StandardCharsets.ISO_8859_1).trim();
        switch (indexOfNull = name.indexOf(0, 1)) {
          case -1:
            indexOfNull = name.length();
          default:
            name = name.substring(0, indexOfNull);
        }
        b.getInt();
        double[] scaling = new double[]{b.getFloat(), b.getFloat()};
        Date[] times = new Date[]{
          DateUtil.getJavaDate(b.getDouble(), false, Skin.GMT,
                  false),
          DateUtil.getJavaDate(b.getDouble(), false, Skin.GMT,
                  false)};
        // chnlPos is the absolute offset processTDC seeks to; chnlLen is the sample count and
        // becomes NUMBER_OF_VALUES.
        long chnlPos = b.getLong(), chnlLen = b.getInt();
        len += 16 * chnlLen;
        // Arguments go in the order number, name, description: the 128-byte tag becomes NAME and
        // the 256-byte text becomes DESCRIPTION.
        out.CHANNELS.add(new ChannelTableModel.Channel(chnlNrOut, tag, name, unit,
                (int) chnlLen, scaling, times,
                chnlPos));
      }
      // Default-locale format in GMT, used only for the comment texts.
      DateFormat dateFormatter = DateFormat.getDateTimeInstance();
      dateFormatter.setTimeZone(Skin.GMT);

      out.COMMENTS.put("file size", Skin.format(path.toFile().length()));
      out.COMMENTS.put("signals", String.format("%d", position));
      out.COMMENTS.put("source", source);
      out.COMMENTS.put("plant", plant);
      out.COMMENTS.put("producer", producer);
      out.COMMENTS.put("start time", dateFormatter.format(out.TIME_RANGE[0]));
      out.COMMENTS.put("end time", dateFormatter.format(out.TIME_RANGE[1]));

      // Each comment is logged at FINER.
      for (String key : out.COMMENTS.keySet()) {
        DCS.LOGGER.finer(String.format("%12s: %s%n", key, out.COMMENTS.get(
                key)));
      }
      return out;
    }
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
		// Reads the metadata on the calling thread, then shows the selection frame; the data read
		// runs on a SwingWorker after Import. Every way out of the frame, Import included, ends in
		// listener.done() through windowClosed.
		LOGGER.fine("Importing: " + file);
		// Unit conversions default to off here, and sample-hold for "0/1" units defaults to on;
		// any stored value above 0 turns an option on.
		final boolean convUnits = importMap.getOrDefault(XlsImport.APPLY_UNIT_CONVERSIONS, 0) > 0;
		final boolean interpSampleHold = importMap.getOrDefault(XlsImport.INTERPRET_01_UNITS_AS_SAMPLE_HOLD, 1) > 0;
		// The status panels stay indeterminate during the metadata scan, which can walk the whole
		// file for MES.
		for(final StatusPanel statusPanel : statusPanels)
			statusPanel.setIndeterminate(true);
		final Skin.Table table = Skin.makeTable(false);
		table.setAutoCreateRowSorter(true);
		final ChannelTableModel model;
		final FileIO.Type fileType;
		// The file filters decide the type. A file that neither filter accepts gets no frame, only
		// listener.done().
		if (FileIO.Type.MES.FILE_FILTER.accept(file)) {
			fileType = FileIO.Type.MES;
			model = getMetaMES(file.toPath());
		} else if (FileIO.Type.TDC.FILE_FILTER.accept(file)) {
			fileType = FileIO.Type.TDC;
			model = getMetaTDC(file.toPath());
		} else {
			listener.done();
			return;
		}
		// Column 0 is the channel number and column 1 the selection checkbox, so both are kept
		// narrow.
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
		// Values longer than 20 characters get a wrapping text area of length/20 rows. Example: a
		// 45-character value gives 2 rows of 20 columns, while a 15-character one gets a
		// single-line field.
		int columns = 20;
		for(String comment : model.COMMENTS.keySet()) {
			c.gridwidth = 1;
			c.gridx = 0;
			controlPanel.add(new JLabel(comment), c);
			String value = model.COMMENTS.get(comment);
			final JTextComponent textComp;
			if (value != null && value.length() > columns) {
				textComp = new JTextArea(value, Math.max(1, value.length() / columns), columns);
				((JTextArea)textComp).setLineWrap(true);
				((JTextArea)textComp).setWrapStyleWord(true);
			} else {
				textComp = new JTextField(value, columns);
			}
			textComp.setEditable(false);
			// Pins the preferred size so the grid layout does not resize the field to its text.
			textComp.setPreferredSize(textComp.getPreferredSize());
			// gridwidth becomes 2, so each value spans two grid columns beside its one-column
			// label.
			c.gridwidth++;
			c.gridx++;
			controlPanel.add(textComp, c);
			c.gridy++;
		}
		// gridy is already one past the last comment row, so the buttons form a new row.
		c.gridwidth = 1;
		// Goes through model.setSelected, which keeps channels with fewer than two values
		// unselected unless inventSample is on.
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
		// The list shows the caller's conversions model, so Add and Remove change it directly, and
		// the edits remain after the frame closes, even on Cancel.
		final JList<DSP.Conversion> convertList = new JList<>(conversions);
		convertList.setLayoutOrientation(JList.VERTICAL_WRAP);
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
		// Refills the target list with every unit of every quantity the source unit belongs to,
		// except the source itself, sorted by label.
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
		// Selecting index 0 fires the listener once, so the target combo is filled before the
		// frame appears.
		sourceUnitsCombo.setSelectedIndex(0);
		targetUnitsCombo.setPreferredSize(sourceUnitsCombo.getPreferredSize());
		JButton
			addButton = new JButton("Add"),
			remButton = new JButton("Remove");
		// Add does nothing when no target is chosen, when the same conversion is already listed,
		// or when any conversion from the same source unit exists. Example: with A→B listed,
		// adding A→C is ignored. This keeps at most one conversion per source unit.
		addButton.addActionListener(event -> {
			final Signal.Unit
				source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex()),
				target = targetUnitsCombo.getItemAt(targetUnitsCombo.getSelectedIndex());
			if (target == null)
				return;
			final DSP.Conversion conversion = new DSP.Conversion(source, target);
			if (conversions.contains(conversion))
				return;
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
		// Conversion panel grid: row 0 holds source, arrow, target and Add; row 1 the list across
		// four columns; row 2 the check box across three with Remove at column 3; row 3 the
		// sample-hold box.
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
		// The counts choose the notice. Single-sample channels take precedence over empty ones,
		// and only single-sample channels get the check box offering an invented second sample.
		int
			singleValueSignals = 0,
			noValueSignals = 0;
		for(final ChannelTableModel.Channel channel : model.CHANNELS)
			switch(channel.NUMBER_OF_VALUES) {
			case 1: singleValueSignals++; break;
			case 0: noValueSignals++; break;
			}
		if (singleValueSignals > 0) {
			actionPanel.add(new JLabel(String.format(" Not all signals can be imported, this file contains %d signal%s with only a single sample.", singleValueSignals, singleValueSignals > 1 ? "s" : "")));
			actionPanel.add(Box.createHorizontalGlue());
			// Checking the box only allows single-sample channels to be selected; it does not
			// select them. Unchecking deselects any that are selected, because processTDC skips
			// them without the invented sample.
			actionPanel.add(new JCheckBox(new AbstractAction("solve by adding a sample") {
				@Override
				public void actionPerformed(ActionEvent event)
				{
					model.inventSample = ((AbstractButton)event.getSource()).isSelected();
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
		// The frame is disposed first, which triggers windowClosed and listener.done(). The
		// signals reach signalsImported separately, from the worker's done().
		importButton.addActionListener(event -> {
			frame.dispose();
			try {
				new SwingWorker<List<Signal>, Void>() {

					@Override
					protected List<Signal> doInBackground() throws Exception
					{
						// The sample-hold choice travels to processMES and processTDC through the
						// model.
						model.interpret0_1unitsAsSampleHold = sampleHoldCheck.isSelected();
						final List<Signal> out;
						switch(fileType) {
							case MES: out = processMES(file.toPath(), model, statusPanels); break;
							case TDC: out = processTDC(file.toPath(), model, statusPanels); break;
							default: throw new AssertionError("Unsupported binary file type: " + fileType);
						}
						// Each signal is replaced using the first conversion whose FROM unit
						// equals its unit. Conversions are not chained, so with A→B and B→C an A
						// signal ends up in B.
						if (!convertCheck.isSelected())
							return out;
						for(final StatusPanel statusPanel : statusPanels)
							statusPanel.setString("Converting units...");
						for(int i=0; i<out.size(); i++) {
							Signal signal = out.get(i);
							for(int j=0; j<conversions.size(); j++) {
								DSP.Conversion conversion = conversions.get(j);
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
						// ExecutionException or InterruptedException.
						List<Signal> signals = new ArrayList<>();
						Throwable throwable = null;
						try {
							signals = get();
						} catch (InterruptedException | ExecutionException ex) {
							LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
							throwable = ex;
						}
						listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
					}
					
				}.execute();
			} catch(Exception e) {
				// This catch only sees failures while creating or starting the worker; errors
				// inside doInBackground arrive through get() in done().
				for(final StatusPanel statusPanel : statusPanels)
					statusPanel.publish(e);
			}
		});
		importButton.setToolTipText("Imports selected signals");
		actionPanel.add(importButton);
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(event -> frame.dispose());
		actionPanel.add(cancelButton);
		// windowClosed fires for Import, Cancel and the close button alike, since each ends in
		// dispose.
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
		// Keeps this frame usable while a modal dialog elsewhere in the application is open.
		frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		frame.add(topPanel, BorderLayout.PAGE_START);
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.add(actionPanel, BorderLayout.PAGE_END);
		frame.setPreferredSize(Skin.getScreenSize(0.5));
		frame.pack();
		frame.setLocationRelativeTo(parent);
		frame.setVisible(true);
	}

    /**
     * Shows a catalog and table tree for an open connection. On Import, the selected table is read
     * on a SwingWorker into one signal per floating or decimal column, timed by a TIMESTAMP or
     * TIME column. The connection is closed on Cancel, on the window close button and after an
     * import, so it cannot be reused.
     */
    static void importSQL(final Connection connection,
                                  final DcsImportListener LISTENER, final JFrame PARENT,
                                  final StatusPanel... STATUS_PANELS) throws SQLException {
        // A closed connection is refused before any dialog is built.
        if(connection.isClosed()) {
            throw new IllegalStateException("Database connection is closed");
        }

        for(StatusPanel statusPanel : STATUS_PANELS) {
            statusPanel.setIndeterminate(true);
        }

        // Read-only is a hint to the driver for this session.
        connection.setReadOnly(true);

        final JFrame frame = new JFrame("Import - MySQL Database");
        final JButton IMPORT_BUTTON = new JButton("Import");
        final JButton CANCEL_BUTTON = new JButton("Cancel");

        // Import stays disabled until a table has been selected and its preview has loaded.
        IMPORT_BUTTON.setEnabled(false);

        final DatabaseMetaData META = connection.getMetaData();
        final String SEL_CATALOG = connection.getCatalog();
        TreePath treePath = null;
        // Every catalog becomes a child of the root. The connection's current catalog is
        // remembered so it can be expanded and selected at start.
        ResultSet catalogs = META.getCatalogs();
        final DefaultMutableTreeNode ROOT = new DefaultMutableTreeNode(META.getURL(), true);
        final JPanel BLANK_PANEL = new JPanel();

        BLANK_PANEL.add(new JLabel("Select a table from a database on the left."));
        BLANK_PANEL.setOpaque(false);

        while (catalogs.next()) {
            String catalog = catalogs.getString("TABLE_CAT");
            DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(catalog, true);

            ROOT.add(dbNode);

            if (catalog.equals(SEL_CATALOG)) {
                treePath = new TreePath(dbNode.getPath());
            }
        }

        // With asksAllowsChildren true, catalog nodes show as expandable even before their tables
        // are loaded.
        final JTree TREE = new JTree(ROOT, true);
        final DefaultTreeCellRenderer RENDERER = new DefaultTreeCellRenderer();

        RENDERER.setClosedIcon(SQL.DATABASE_ICON);
        RENDERER.setOpenIcon(SQL.DATABASE_ICON);
        RENDERER.setLeafIcon(SQL.TABLE_ICON);
        TREE.setCellRenderer(RENDERER);

        final JScrollPane TREE_PANE = Skin.makeScrollPane(TREE);
        final JSplitPane SPLIT_PANE = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, TREE_PANE, BLANK_PANEL);

        SPLIT_PANE.setBackground(Skin.transparent);
        SPLIT_PANE.setBorder(null);
        SPLIT_PANE.setContinuousLayout(true);
        SPLIT_PANE.setOneTouchExpandable(true);
        SPLIT_PANE.setOpaque(false);
        // Selecting a table builds a preview on the event thread under a wait cursor. Selecting
        // the root or a catalog, clearing the selection, or a failed preview leaves the blank
        // panel and keeps Import disabled.
        TREE.addTreeSelectionListener(event -> {
            TreePath path = event.getNewLeadSelectionPath();

            IMPORT_BUTTON.setEnabled(false);

            if (path == null) {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

            // The blank panel goes back first, so an old preview never stays beside a newly
            // selected node.
            SPLIT_PANE.setRightComponent(BLANK_PANEL);

            // node.isRoot() is tested first, so the root's null parent is never used.
            if ((node.isRoot()) || (parentNode.isRoot())) {
                return;
            }

            String tableName = (String) node.getUserObject();
            String database = (String) parentNode.getUserObject();
            SQL.Table table;
            int divLoc;

            frame.setCursor(Skin.WAIT_CURSOR);
            // setRightComponent changes the layout, so the divider position is saved and restored
            // around it.
            divLoc = SPLIT_PANE.getDividerLocation();

            try {
                table = new SQL.Table(connection, tableName, database);
            } catch (SQLException exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                frame.setCursor(null);

                return;
            }

            frame.setCursor(null);
            SPLIT_PANE.setRightComponent(table);
            SPLIT_PANE.setDividerLocation(divLoc);
            IMPORT_BUTTON.setEnabled(true);
        });
        TREE.addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }

            // Loads table leaves for the catalog named by the node each time it expands; leaves
            // are marked as unable to hold children. A failed query is logged, and the node keeps
            // whatever was added before the failure.
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();

                // The root has no parent and lists catalogs, not tables.
                if (node.getParent() == null) {
                    return;
                }

                frame.setCursor(Skin.WAIT_CURSOR);

                try (ResultSet tables = META.getTables(node.toString(), null, null, null)) {
                    while (tables.next()) {
                        DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(tables.getString("TABLE_NAME"));
                        tableNode.setAllowsChildren(false);
                        node.insert(tableNode, node.getChildCount());
                    }
                } catch (SQLException exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                }

                frame.setCursor(null);
            }

        });
        TREE.setRootVisible(false);

        // Pre-expands and selects the current catalog; selecting a catalog alone does not enable
        // Import.
        if (treePath != null) {
            TREE.expandPath(treePath);
            TREE.setSelectionPath(treePath);
        }

        // The divider starts at the tree's width plus 20 pixels, which is also the tree pane's
        // minimum width.
        final Dimension treePrefSize = TREE.getPreferredSize();

        treePrefSize.width += 20;
        TREE_PANE.setMinimumSize(treePrefSize);
        SPLIT_PANE.setDividerLocation(treePrefSize.width);

        for(StatusPanel statusPanel : STATUS_PANELS) {
            statusPanel.setIndeterminate(false);
        }

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

        actionPanel.setOpaque(false);
        // The worker reads the table from the tree selection that enabled Import.
        IMPORT_BUTTON.addActionListener(event -> {
            frame.dispose();

            for(StatusPanel panelItem : STATUS_PANELS) {
                panelItem.setIndeterminate(true);
            }

            PARENT.setCursor(Skin.WAIT_CURSOR);

            try {
                new SwingWorker<List<Signal>, Void>() {

                    @Override
                    protected List<Signal> doInBackground() throws Exception {
                        // JDBC column indices start at 1, so 0 in time or timestamp means no such
                        // column was found.
                        List<Signal> out = new ArrayList<>();
                        int time = 0;
                        int timestamp = 0;
                        int integer = 0;
                        ResultSet resultSet;
                        TreePath path = TREE.getSelectionPath();
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                        String database = parent.getUserObject().toString();
                        String table = node.getUserObject().toString();
                        // Maps each numeric column index to its samples, in column order.
                        Map<Integer, Samples> samples = new LinkedHashMap<>();

                        // Switches to the parent catalog before querying the bare table name.
                        connection.setCatalog(database);

                        try(Statement statement = connection.createStatement()) {
                            // Backticks inside identifiers are doubled so the quoting holds
                            resultSet = statement.executeQuery("select * from `" + table.replace("`", "``")
                                    + "` limit 0;");

                            // The limit 0 query returns no rows, only the metadata used to
                            // classify columns by JDBC type.
                            ResultSetMetaData meta = resultSet.getMetaData();

                            // Integer types are not read as signals, and each decimal or floating
                            // type becomes a Samples named by its label. The last TIME column and
                            // the last TIMESTAMP column are remembered. Example: columns (id
                            // INTEGER, ts TIMESTAMP, temp DOUBLE) give timestamp 2 and one Samples
                            // for column 3.
                            for(int i = 1; i <= meta.getColumnCount(); i++) {
                                switch(meta.getColumnType(i)) {
                                    case Types.TINYINT:
                                    case Types.BIGINT:
                                    case Types.INTEGER:
                                    case Types.SMALLINT:
                                        integer = i;
                                        break;
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                    case Types.FLOAT:
                                    case Types.REAL:
                                    case Types.DOUBLE:
                                        Samples s = new Samples(-1);

                                        s.setName(meta.getColumnLabel(i));
                                        samples.put(i, s);
                                        break;
                                    case Types.TIME:
                                        time = i;
                                        break;
                                    case Types.TIMESTAMP:
                                        timestamp = i;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // A TIMESTAMP column wins over a TIME column when both exist.
                            boolean useTimestamp = timestamp > 0;

                            if(!useTimestamp && (time == 0)) {
                                throw new IllegalArgumentException("Can't find any time column in table " + table);
                            }

                            if(samples.isEmpty()) {
                                throw new IllegalArgumentException("Can't find numeric columns in table " + table);
                            }

                            // The time column's name orders the full read ascending, so samples
                            // are added in time order.
                            final String timeCol = useTimestamp ? meta.getColumnName(timestamp) : meta.getColumnName(time);
                            // Values are read through a UTC calendar, so stored date-times are
                            // taken as UTC.
                            final Calendar cal = Skin.getCalendarUTC();

                            // Take all rows and import them
                            resultSet = statement.executeQuery("select * from `" + table.replace("`", "``")
                                    + "` order by `" + timeCol.replace("`", "``") + "` asc;");

                            while(resultSet.next()) {
                                final long t = useTimestamp ? resultSet.getTimestamp(timestamp, cal).getTime() :
                                        resultSet.getTime(time, cal).getTime();

                                // Each row adds one sample to every numeric column. SQL NULL,
                                // reported by wasNull after getDouble, becomes NaN.
                                for(int key : samples.keySet()) {
                                    double value = resultSet.getDouble(key);

                                    samples.get(key).add(t, resultSet.wasNull() ? Double.NaN : value);
                                }
                            }
                        }

                        // The connection is closed once the rows are read, before the signals are
                        // built; done() closes it again behind an isClosed test.
                        try {
                            if(!connection.isClosed()) {
                                connection.close();
                            }
                        } catch(SQLException e1) {
                            // ignore
                        }

                        // A column with fewer than two rows gives null from getSignal and is
                        // skipped; a failure in one column is logged and the other columns
                        // continue.
                        for(Samples s : samples.values()) {
                            try {
                                final Signal signal = s.getSignal();

                                if(signal == null) {
                                    continue;
                                }

                                out.add(signal);
                                s.dispose();
                            } catch(Exception exception) {
                                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            }
                        }

                        return out;
                    }

                    @Override
                    protected void done() {
                        // done() runs on the event thread, so the status panels and the cursor are
                        // reset here.
                        try {
                            if(!connection.isClosed()) {
                                connection.close();
                            }
                        } catch(SQLException e1) {
                            // ignore
                        }

                        for(StatusPanel statusPanel : STATUS_PANELS) {
                            statusPanel.clear();
                        }

                        PARENT.setCursor(null);

                        List<Signal> signals = new ArrayList<>();
                        Throwable throwable = null;

                        try {
                            signals = get();
                        } catch (InterruptedException | ExecutionException ex) {
                            LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                            throwable = ex;
                        }

                        // When get() throws, signals stays empty and the listener receives the
                        // failure. An empty result without a failure is not reported.
                        if(signals.isEmpty() && throwable == null) {
                            return;
                        }

                        // A database import has no file, so the event's file is null.
                        LISTENER.signalsImported(new SignalsImportedEvent(signals, throwable, null));
                    }
                }.execute();
            } catch (Exception e) {
                for(StatusPanel statusPanel : STATUS_PANELS) {
                    statusPanel.publish(e);
                }

                PARENT.setCursor(null);
            }
        });
        IMPORT_BUTTON.setToolTipText("Imports selected table");
        actionPanel.add(IMPORT_BUTTON);
        // Cancel closes the connection before disposing; dispose then triggers windowClosed and
        // LISTENER.done().
        CANCEL_BUTTON.addActionListener(event -> {
            try {
                connection.close();
            } catch (SQLException e) {
                // ignore
            }

            frame.dispose();
        });
        actionPanel.add(CANCEL_BUTTON);

        final JPanel PANEL = Skin.makePanel(SPLIT_PANE);

        PANEL.setBorder(Skin.getBorder("Table to Import"));
        frame.addWindowListener(new WindowAdapter() {

            // windowClosing fires only for the close button, not for dispose, so the connection is
            // closed here for that route.
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    // ignore
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                LISTENER.done();
            }

        });
        frame.setContentPane(PANEL);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setIconImages(PARENT.getIconImages());
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        frame.add(actionPanel, BorderLayout.PAGE_END);
        frame.setPreferredSize(Skin.getScreenSize(0.5));
        frame.pack();
        frame.setLocationRelativeTo(PARENT);
        frame.setVisible(true);
    }

  /**
   * Listener for the DCS import process.
   *
   */
  public interface DcsImportListener {

    /**
     * Event is fired when all the {@link Signal signals} are imported.
     *
     * @param sie {@link SignalsImportedEvent event} containing information
     */
    public void signalsImported(SignalsImportedEvent sie);

    /**
     * Event is fired when the import frame is closed.
     */
    public void done();

  }

  /**
   * Opens a configuration frame showing the content of a TXT file, where {@code importSettings}
   * provides the defaults. On import the settings made in the configuration frame are stored in
   * {@code importSettings}. The {@code conversions} can be edited in the frame and are applied to
   * the imported signals when enabled.
   *
   * @param file the file to read
   * @param importSettings settings for importing, can be used to hold defaults
   * @param conversions current unit conversions
   * @param importComplete the listener called back when the import has completed
   * @param parent the parent for dialogs
   * @param stats progress trackers
   *
   * @throws FileNotFoundException if the file does not exist
   * @throws IOException if some read error occurs
   * @throws InvalidFormatException if the selected sheet of the XLSX is not of the OOXML format
   * @throws OpenXML4JException if poi-ooxml throws
   * @throws SAXException if poi-ooxml sax throws
   * @throws XMLStreamException if there is a xml syntax error in the zipped xml of the XLSX file
   */
  public static void importTXT(File file, EnumMap<TxtImport, Integer> importSettings, DefaultListModel<Conversion> conversions,
          DCS.DcsImportListener importComplete, JFrame parent, StatusPanel... stats) throws
          FileNotFoundException, IOException, InvalidFormatException, OpenXML4JException, SAXException, XMLStreamException {

    // Reads the whole file once into a text area. The worker later splits that text, not the file,
    // so the import uses exactly what is shown.
    LOGGER.fine("Processing " + file);

    // read the defaults from the import settings
    int tagsN = importSettings.getOrDefault(TxtImport.NAMES, 1);
    int tagsT = importSettings.getOrDefault(TxtImport.TAGS, 2);
    int tagsQ = importSettings.getOrDefault(TxtImport.QUANTITIES, 0);
    int tagsU = importSettings.getOrDefault(TxtImport.UNITS, 0);
    int tagsD = importSettings.getOrDefault(TxtImport.DATA, 4);

    int tagsTimeCol = importSettings.getOrDefault(TxtImport.TIME_COLUMN, 0);
    int tagsTimeUnit = importSettings.getOrDefault(TxtImport.TIME_UNITS, 0);

    // Conversions are on unless a stored value other than 1 says otherwise.
    boolean applyUnitConversions = importSettings.getOrDefault(TxtImport.APPLY_UNIT_CONVERSIONS, 1) == 1;

    for (StatusPanel sp : stats) {
      sp.setString("Pre loading: " + file.getName());
      sp.setIndeterminate(true);
    }

    List<String> txtLines = new ArrayList<>();
    // readAllLines throws MalformedInputException, an IOException, on bytes the charset cannot
    // decode, so the first charset that decodes the whole file is kept. ISO-8859-1 decodes every
    // byte, so the UTF-16 entries are tried only if it fails for another reason. If every charset
    // fails, txtLines stays empty.
    for (Charset charset : new Charset[]{StandardCharsets.US_ASCII, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE}) {
      try {
        txtLines = Files.readAllLines(file.toPath(), charset);
        break;
      } catch (IOException ex) {
        // ignore and try the next encoding
      }
    }
    // Lines are joined with "\n" so the worker can split them back on the same character.
    StringBuilder sb = new StringBuilder();
    for (int r = 0; r < txtLines.size(); r++) {
      String s = txtLines.get(r);
      sb.append(s);
      sb.append("\n");
    }
    JTextArea textArea = new JTextArea(sb.toString(), 20, 50);
    // Every caret move is printed to standard output.
    textArea.addCaretListener((CaretEvent e) -> System.out.println(e));
    textArea.setEditable(false);
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Skin.getFontSize()));

    for (StatusPanel sp : stats) {
      sp.setString("Pre loaded: " + file.getName());
      sp.setIndeterminate(false);
    }

    final JFrame frame = new JFrame("Import - " + file.getName());

    JTextField fileName = new JTextField(file.getName());
    fileName.setEditable(false);
    fileName.setBackground(Color.LIGHT_GRAY);
    fileName.setToolTipText(file.getAbsolutePath());

    // Index 0 is "auto detect" and index k stands for column k-1; this is how the stored
    // TIME_COLUMN maps to a column.
    List<String> timeColList = new ArrayList<>();
    timeColList.add("auto detect");
    for (int i = 0; i < 702; i++) {
      timeColList.add(Skin.getColumnName(i));
    }

    // Tags, descriptions and data lines range over 1-1000, quantities and units over 0-1000. A
    // stored value outside its range makes the SpinnerNumberModel constructor throw
    // IllegalArgumentException.
    JSpinner tags_T = new JSpinner(new SpinnerNumberModel(tagsT, 1, 1000, 1));
    JSpinner tags_N = new JSpinner(new SpinnerNumberModel(tagsN, 1, 1000, 1));
    JSpinner tags_Q = new JSpinner(new SpinnerNumberModel(tagsQ, 0, 1000, 1));
    JSpinner tags_U = new JSpinner(new SpinnerNumberModel(tagsU, 0, 1000, 1));
    JSpinner tags_D = new JSpinner(new SpinnerNumberModel(tagsD, 1, 1000, 1));

    // A stored index above 702 throws in get().
    JSpinner tags_TimeCol = new JSpinner(new SpinnerListModel(timeColList));
    tags_TimeCol.setValue(timeColList.get(tagsTimeCol));
    // The combo lists XlsxSheetHandler.TIME_UNITS in order, so the stored index is a position in
    // that list.
    JComboBox<Unit> timeUnits = new JComboBox<>(XlsxSheetHandler.TIME_UNITS.toArray(new Unit[0]));
    timeUnits.setSelectedIndex(tagsTimeUnit);

    JPanel tagsPane = new JPanel(new GridBagLayout());
    tagsPane.setBorder(Skin.getBorder("Import Settings"));
    tagsPane.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 4, 0, 4);
    c.gridx = 0;
    c.gridy = 0;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("tags line"), c);
    c.gridx++;
    tagsPane.add(tags_T, c);
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("descriptions line"), c);
    c.gridx++;
    tagsPane.add(tags_N, c);
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("quantities line"), c);
    c.gridx++;
    tagsPane.add(tags_Q, c);
    // REMAINDER lets the hint label fill the rest of its row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    tagsPane.add(new JLabel("0 implies not available"), c);
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("units line"), c);
    c.gridx++;
    tagsPane.add(tags_U, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    tagsPane.add(new JLabel("0 implies not available"), c);
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    tagsPane.add(new JLabel("data start line"), c);
    c.gridx++;
    tagsPane.add(tags_D, c);
    c.gridx++;
    tagsPane.add(new JLabel("time column"), c);
    c.gridx++;
    tagsPane.add(tags_TimeCol, c);
    c.gridx = 2;
    c.gridy++;
    tagsPane.add(new JLabel("time unit"), c);
    c.gridx++;
    tagsPane.add(timeUnits, c);

    // The list shares the caller's conversions model, so edits made here remain after the frame
    // closes.
    JList<Conversion> list = new JList<>(conversions);
    list.setLayoutOrientation(JList.VERTICAL_WRAP);
    list.setVisibleRowCount(-1);
    JScrollPane listScroller = new JScrollPane(list);
    listScroller.getViewport().setOpaque(false);
    listScroller.setBorder(null);
    listScroller.setPreferredSize(new Dimension(300, 100));
    listScroller.setViewportBorder(null);

    JPanel listPanel = new JPanel(new GridBagLayout());
    listPanel.setBorder(Skin.getBorder("Unit Conversions"));
    listPanel.setOpaque(false);
    Unit[] units = Unit.values();
    Comparator<Unit> unitLabelComparator = (Unit o1, Unit o2) -> o1.LABEL.compareTo(o2.LABEL);
    Arrays.sort(units, unitLabelComparator);
    DefaultComboBoxModel<Unit> toModel = new DefaultComboBoxModel<>();
    JComboBox<Unit> from = new JComboBox<>(units);
    JComboBox<Unit> to = new JComboBox<>(toModel);
    // Rebuilds the target choices from all units of the chosen unit's quantities, minus the chosen
    // unit itself, sorted by label.
    from.addActionListener( (ActionEvent e) -> {
        toModel.removeAllElements();
        Unit f = from.getItemAt(from.getSelectedIndex());
        EnumSet<Unit> set = EnumSet.noneOf(Unit.class);
        for (Quantity q : f.QUANTITIES) {
          set.addAll(q.getUnits());
        }
        ArrayList<Unit> conversionUnits = new ArrayList<>(set);
        Collections.sort(conversionUnits, unitLabelComparator);
        for (Unit u : conversionUnits) {
          if (f.equals(u) == true) {
            continue;
          }
          toModel.addElement(u);
        }
      }
    );
    // Firing the listener once fills the target combo before display.
    from.setSelectedIndex(0);
    to.setPreferredSize(from.getPreferredSize());

    JButton add = new JButton("Add");
    JButton remove = new JButton("Remove");
    // Ignores an empty target and a duplicate conversion; the loop below also rejects a second
    // conversion from the same unit.
    add.addActionListener((ActionEvent e) -> {
        Unit f = from.getItemAt(from.getSelectedIndex());
        Unit t = to.getItemAt(to.getSelectedIndex());
        if (t == null) {
          return;
        }
        Conversion conversion = new Conversion(f, t);
        if (conversions.contains(conversion) == true) {
          return;
        }
        // don't allow multiple conversions FROM the same unit
        for (int i = 0; i < conversions.size(); i++) {
          Conversion c1 = conversions.elementAt(i);
          if (c1.FROM.equals(f) == true) {
            return;
          }
        }
        conversions.addElement(conversion);
      }
    );
    remove.addActionListener((ActionEvent ae) -> {
        for (Conversion f : list.getSelectedValuesList()) {
          conversions.removeElement(f);
        }
      }
    );
    remove.setToolTipText("Removes selected unit conversions");
    // The initial state comes from the stored setting.
    JCheckBox conversionEnabled = new JCheckBox("apply unit conversions", applyUnitConversions);

    c.anchor = GridBagConstraints.BASELINE;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    listPanel.add(from, c);
    c.gridx++;
    listPanel.add(new JLabel(" \u2192 "), c);
    c.gridx++;
    listPanel.add(to, c);
    c.gridx++;
    listPanel.add(add, c);
    c.gridwidth = 4;
    c.gridx = 0;
    c.gridy++;
    listPanel.add(listScroller, c);
    c.gridwidth = 3;
    c.gridx = 0;
    c.gridy++;
    listPanel.add(conversionEnabled, c);
    c.gridwidth = 1;
    c.gridx = 3;
    listPanel.add(remove, c);

    final JPanel signalPanel = new JPanel();
    signalPanel.setLayout(new BoxLayout(signalPanel, BoxLayout.LINE_AXIS));
    signalPanel.setOpaque(false);
    signalPanel.add(tagsPane);
    signalPanel.add(listPanel);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttonPanel.setOpaque(false);

    JButton dcsImport = new JButton("Import");
    // Disposing triggers windowClosed and importComplete.done(); the parsed signals follow through
    // signalsImported from the worker.
    dcsImport.addActionListener((ActionEvent e) -> {
        frame.dispose();
        try {
          // store the settings and convert the signals in the background
          new SwingWorker<List<Signal>, Void>() {

            @Override
            protected List<Signal> doInBackground() throws Exception {

              // The settings are written back into the caller's map before parsing, from the
              // worker thread, so they persist even when parsing then fails.
              importSettings.put(TxtImport.TAGS, (Integer)tags_T.getValue());
              importSettings.put(TxtImport.NAMES, (Integer)tags_N.getValue());
              importSettings.put(TxtImport.QUANTITIES, (Integer)tags_Q.getValue());
              importSettings.put(TxtImport.UNITS, (Integer)tags_U.getValue());
              importSettings.put(TxtImport.DATA, (Integer)tags_D.getValue());
              // indexOf maps the displayed column text back to its list index, with 0 for auto
              // detect.
              importSettings.put(TxtImport.TIME_COLUMN, timeColList.indexOf(tags_TimeCol.getValue()));
              importSettings.put(TxtImport.TIME_UNITS, timeUnits.getSelectedIndex());
              importSettings.put(TxtImport.APPLY_UNIT_CONVERSIONS, conversionEnabled.isSelected() ? 1 : 0);

              // Cells are split at tabs, semicolons or commas, whichever the tags line holds first,
              // else at blanks. Lines are 1-based, and the time column is the list index minus 1.
              List<String> lines = Arrays.asList(textArea.getText().split("\n"));
              // A tags line beyond the end of the text throws IndexOutOfBoundsException, which
              // reaches done() as an ExecutionException. Example: "Time;T1;T2" holds a semicolon
              // and no tab, so cells split at ";".
              String tagsLine = lines.get((Integer)tags_T.getValue() - 1);
              String sep = tagsLine.contains("\t") ? "\t" : tagsLine.contains(";") ? ";" : tagsLine.contains(",") ? "," : "\\s+";
              Unit timeUnit = XlsxSheetHandler.TIME_UNITS.get(timeUnits.getSelectedIndex());
              // -1 means auto detect, until a row yields a time.
              int timeCol = timeColList.indexOf(tags_TimeCol.getValue()) - 1;
              // Maps each column index to its samples in first-insertion order, so signals come
              // out in the order their columns first held a number.
              Map<Integer, Samples> columns = new LinkedHashMap<>();
              for (int r = (Integer)tags_D.getValue() - 1; r < lines.size(); r++) {
                // Each line is trimmed before splitting, so leading blanks do not produce an empty
                // first cell when splitting at blanks.
                String[] cells = lines.get(r).trim().split(sep);
                Long time = null;
                // With auto detect the first cell that reads as a time fixes the time column.
                for (int col = 0; col < cells.length && time == null; col++) {
                  // In auto mode every cell is tried until one reads as a time, and that column is
                  // then used for all later rows. A row with no readable time contributes nothing.
                  // Example: in a first data row "07/03/2019 08:15:00;1.5", cell 0 parses, so
                  // timeCol becomes 0.
                  if (timeCol < 0 || timeCol == col) {
                    time = getTimeTXT(cells[col].trim(), timeUnit);
                    timeCol = time == null ? timeCol : col;
                  }
                }
                // Every other cell of a timed row that parses to a number adds a sample to its
                // column; cells that parse to NaN are left out.
                for (int col = 0; time != null && col < cells.length; col++) {
                  double value = Num.parseDouble(cells[col].trim());
                  if (col != timeCol && !Double.isNaN(value)) {
                    columns.computeIfAbsent(col, k -> new Samples(-1)).add(time, value);
                  }
                }
              }
              List<Signal> out = new ArrayList<>();
              // Header line numbers in the order names, tags, quantities, units. A 0 entry gives
              // an empty cell array, so every column gets "" for that header.
              int[] heads = {(Integer)tags_N.getValue(), (Integer)tags_T.getValue(), (Integer)tags_Q.getValue(), (Integer)tags_U.getValue()};
              String[][] headCells = new String[4][];
              for (int h = 0; h < 4; h++) {
                headCells[h] = heads[h] > 0 ? lines.get(heads[h] - 1).trim().split(sep) : new String[0];
              }
              for (Map.Entry<Integer, Samples> column : columns.entrySet()) {
                String[] head = new String[4];
                for (int h = 0; h < 4; h++) {
                  // Columns beyond a header line's cells get "".
                  head[h] = column.getKey() < headCells[h].length ? headCells[h][column.getKey()].trim() : "";
                }
                // As in processXLS, the quantity follows the unit unless a quantities line names it.
                Unit unit = Unit.getUnit(head[3]);
                column.getValue().setName(head[0]);
                column.getValue().setTag(head[1]);
                column.getValue().setUnit(unit);
                // A quantities line, when set, overrides the quantity implied by the unit.
                column.getValue().setQuantity(heads[2] > 0 ? Quantity.getQuantity(head[2]) : unit.QUANTITIES[0]);
                // Columns with fewer than two samples give null and are dropped.
                Signal signal = column.getValue().getSignal();
                if (signal != null) {
                  out.add(signal);
                }
              }
              if (conversionEnabled.isSelected() == false) {
                return out;
              }
              for (StatusPanel sp : stats) {
                sp.setString("Converting units...");
              }
              // Each signal takes at most one conversion: the first whose FROM unit matches its
              // unit.
              for (int i = 0; i < out.size(); i++) {
                Signal signal = out.get(i);
                for (int j = 0; j < conversions.size(); j++) {
                  Conversion c = conversions.get(j);
                  if (signal.getUnit().equals(c.FROM) == true) {
                    out.set(i, signal.convertTo(c.TO));
                    break;
                  }
                }
              }
              for (StatusPanel sp : stats) {
                sp.clear();
              }
              return out;
            }

            @Override
            protected void done() {
              List<Signal> signals = new ArrayList<>();
              Throwable t = null;
              try {
                signals = get();
              }
              catch (InterruptedException | ExecutionException ex) {
                LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                t = ex;
              }
              // The listener gets an event even on failure, with an empty signal list and the
              // exception attached.
              importComplete.signalsImported(new SignalsImportedEvent(signals, t, file));
            }
          }
          .execute();
        }
        catch (Exception ex) {
          // Only failures while creating or starting the worker land here.
          for (StatusPanel sp : stats) {
            sp.publish(ex);
          }
        }
      }
    );
    dcsImport.setToolTipText("Imports selected sheet");
    buttonPanel.add(dcsImport);

    JButton cancel = new JButton("Cancel");
    cancel.addActionListener((ActionEvent e) -> frame.dispose());
    buttonPanel.add(cancel);

    frame.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosed(WindowEvent e) {
        importComplete.done();
      }
    });

    frame.setContentPane(Skin.makePanel(new JScrollPane(textArea)));
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setIconImages(parent.getIconImages());
    frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    frame.add(signalPanel, BorderLayout.PAGE_START);
    frame.add(buttonPanel, BorderLayout.PAGE_END);
    frame.pack();

    frame.setLocationRelativeTo(parent);
    frame.setVisible(true);
  }

  /**
   * Reads a TXT time cell: a number in the given time unit, or with no unit a WinTS or
   * millisecond date text in GMT. Returns null for anything else.
   */
  private static Long getTimeTXT(String text, Unit unit) {
    // With a time unit, the cell must be a plain number, converted to milliseconds by
    // Signal.convert; a NaN parse means the cell is not a time.
    if (unit != Unit.none) {
      double value = Num.parseDouble(text);
      return Double.isNaN(value) ? null : (long) Signal.convert(value, unit, Unit.ms);
    }
    // Without a unit, the slash-date formats are tried first. Otherwise getDateTimeFormatter must
    // parse the text, which it does only for times with milliseconds, and the result is read as
    // UTC. Any parse failure or IllegalArgumentException yields null.
    try {
      DateFormat dateFormat = getDateFormatWinTS(text);
      // A non-null format from getDateFormatWinTS can still fail to parse; that ParseException
      // also gives null.
      return dateFormat != null ? dateFormat.parse(text).getTime()
              : LocalDateTime.parse(text, getDateTimeFormatter(text)).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
    } catch (ParseException | RuntimeException ex) {
      return null;
    }
  }

    /**
     * Shows a preview of every sheet with header-row and conversion settings. On Import the
     * settings are stored back into importMap and the chosen sheet is read on a SwingWorker: with
     * a streaming SAX parse for XLSX, from an in-memory workbook otherwise. Unit conversions and
     * the listener calls follow the same rules as importTXT.
     */
    public static void importXLS(File file, EnumMap<XlsImport, Integer> importMap, DefaultListModel<DSP.Conversion> conversions, DcsImportListener listener, JFrame parent, StatusPanel... statusPanels) throws FileNotFoundException, IOException, InvalidFormatException, OpenXML4JException, SAXException, XMLStreamException {
        LOGGER.fine("Processing " + file);

        // Rows are 1-based and sheet 0 is the first tab; conversions default to on, as for text
        // files.
        final int sheet = importMap.getOrDefault(XlsImport.SHEET, 0);
        int namesRow = importMap.getOrDefault(XlsImport.NAMES, 1);
        int tagsRow = importMap.getOrDefault(XlsImport.TAGS, 2);
        int qtysRow = importMap.getOrDefault(XlsImport.QUANTITIES, 0);
        int unitsRow = importMap.getOrDefault(XlsImport.UNITS, 0);
        int dataRow = importMap.getOrDefault(XlsImport.DATA, 4);
        int timeColumn = importMap.getOrDefault(XlsImport.TIME_COLUMN, 0);
        int timeUnits = importMap.getOrDefault(XlsImport.TIME_UNITS, 0);
        boolean convUnits = importMap.getOrDefault(XlsImport.APPLY_UNIT_CONVERSIONS, 1) == 1;

        for (StatusPanel statusPanel : statusPanels) {
            statusPanel.setString("Pre loading: " + file.getName());
            statusPanel.setIndeterminate(true);
        }

        Workbook workbook;
        final JTabbedPane workbookPage;

        // XLSX files are previewed by XlsxWorkbookPage without loading a workbook. Other types are
        // loaded fully, and the same Workbook is read again on Import.
        final boolean isXLSX = FileIO.Type.XLSX.FILE_FILTER.accept(file);
        if (isXLSX) {
            workbookPage = new XlsxWorkbookPage(file);
            workbook = null;
        } else {
            workbookPage = new WorkbookPage();
            workbook = WorkbookFactory.create(file);
            ((WorkbookPage) workbookPage).open(workbook);
        }

        workbookPage.setBorder(Skin.getBorder("Sheet to Import"));
        // A stored sheet index past the last tab falls back to the last tab.
        workbookPage.setSelectedIndex(Math.min(workbookPage.getTabCount() - 1, sheet));

        for (StatusPanel statusPanel : statusPanels) {
            statusPanel.setString("Pre loaded: " + file.getName());
            statusPanel.setIndeterminate(false);
        }

        final JFrame frame = new JFrame("Import - " + file.getName());
        JTextField fileField = new JTextField(file.getName());
        fileField.setEditable(false);
        fileField.setBackground(Color.LIGHT_GRAY);
        fileField.setToolTipText(file.getAbsolutePath());

        // Index 0 is auto detect and index k means column k-1.
        List<String> timeColList = new ArrayList<>();
        timeColList.add("auto detect");
        for (int i = 0; i < 702; i++) {
            timeColList.add(Skin.getColumnName(i));
        }

        final JSpinner tagsSpinner = new JSpinner(new SpinnerNumberModel(tagsRow, 1, 1000, 1));
        final JSpinner namesSpinner = new JSpinner(new SpinnerNumberModel(namesRow, 1, 1000, 1));
        final JSpinner qtysSpinner = new JSpinner(new SpinnerNumberModel(qtysRow, 0, 1000, 1));
        final JSpinner unitsSpinner = new JSpinner(new SpinnerNumberModel(unitsRow, 0, 1000, 1));
        final JSpinner dataSpinner = new JSpinner(new SpinnerNumberModel(dataRow, 1, 1000, 1));

        final SpinnerListModel timeColModel = new SpinnerListModel(timeColList);
        final JSpinner timeColSpinner = new JSpinner(timeColModel);
        // A stored column index above 702 throws in get().
        timeColSpinner.setValue(timeColList.get(timeColumn));

        JComboBox<Signal.Unit> timeUnitCombo = new JComboBox<>(XlsxSheetHandler.TIME_UNITS.toArray(new Signal.Unit[0]));
        timeUnitCombo.setSelectedIndex(timeUnits);

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setBorder(Skin.getBorder("Import Settings"));
        controlPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 4, 0, 4);
        c.gridx = 0;
        c.gridy = 0;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("tags row"), c);
        c.gridx++;
        controlPanel.add(tagsSpinner, c);
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("descriptions row"), c);
        c.gridx++;
        controlPanel.add(namesSpinner, c);
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("quantities row"), c);
        c.gridx++;
        controlPanel.add(qtysSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        controlPanel.add(new JLabel("0 implies not available"), c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("units row"), c);
        c.gridx++;
        controlPanel.add(unitsSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        controlPanel.add(new JLabel("0 implies not available"), c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        controlPanel.add(new JLabel("data start row"), c);
        c.gridx++;
        controlPanel.add(dataSpinner, c);
        c.gridx++;
        controlPanel.add(new JLabel("time column"), c);
        c.gridx++;
        controlPanel.add(timeColSpinner, c);
        c.gridx = 2;
        c.gridy++;
        controlPanel.add(new JLabel("time unit"), c);
        c.gridx++;
        controlPanel.add(timeUnitCombo, c);

        final JList<DSP.Conversion> convertList = new JList<>(conversions);
        convertList.setLayoutOrientation(JList.VERTICAL_WRAP);
        convertList.setVisibleRowCount(-1);
        final JScrollPane convertScroll = new JScrollPane(convertList);
        convertScroll.getViewport().setOpaque(false);
        convertScroll.setBorder(null);
        convertScroll.setPreferredSize(new Dimension(300, 100));
        convertScroll.setViewportBorder(null);

        JPanel convertPanel = new JPanel(new GridBagLayout());
        convertPanel.setBorder(Skin.getBorder("Unit Conversions"));
        convertPanel.setOpaque(false);
        final Signal.Unit[] units = Signal.Unit.values();
        final Comparator<Signal.Unit> unitLabelComparator = (Signal.Unit unit1, Signal.Unit unit2) -> unit1.LABEL.compareTo(unit2.LABEL);
        Arrays.sort(units, unitLabelComparator);
        final DefaultComboBoxModel<Signal.Unit> targetModel = new DefaultComboBoxModel<>();
        final JComboBox<Signal.Unit> sourceUnitsCombo = new JComboBox<>(units);
        final JComboBox<Signal.Unit> targetUnitsCombo = new JComboBox<>(targetModel);
        // Target units are those sharing a quantity with the source unit, sorted by label, with
        // the source itself left out.
        sourceUnitsCombo.addActionListener(event -> {
            targetModel.removeAllElements();
            Signal.Unit source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex());
            EnumSet<Signal.Unit> units1 = EnumSet.noneOf(Signal.Unit.class);
            for (Signal.Quantity qty : source.QUANTITIES) {
                units1.addAll(qty.getUnits());
            }
            ArrayList<Signal.Unit> sortUnits = new ArrayList<>(units1);
            Collections.sort(sortUnits, unitLabelComparator);
            for (Signal.Unit unit : sortUnits) {
                if (!source.equals(unit)) {
                    targetModel.addElement(unit);
                }
            }
        });
        // Fires the listener so the target combo has entries at first display.
        sourceUnitsCombo.setSelectedIndex(0);
        targetUnitsCombo.setPreferredSize(sourceUnitsCombo.getPreferredSize());

        final JButton addButton = new JButton("Add");
        final JButton remButton = new JButton("Remove");
        // At most one conversion per source unit is kept; a duplicate or a second conversion from
        // the same unit is ignored.
        addButton.addActionListener(event -> {
            Signal.Unit source = sourceUnitsCombo.getItemAt(sourceUnitsCombo.getSelectedIndex());
            Signal.Unit target = targetUnitsCombo.getItemAt(targetUnitsCombo.getSelectedIndex());
            if (target == null) {
                return;
            }
            DSP.Conversion conversion = new DSP.Conversion(source, target);
            if (conversions.contains(conversion)) {
                return;
            }
            for (int i = 0; i < conversions.size(); i++) {
                if (conversions.elementAt(i).FROM.equals(source)) {
                    return;
                }
            }
            conversions.addElement(conversion);
        });
        remButton.addActionListener(event -> {
            for (DSP.Conversion selected : convertList.getSelectedValuesList()) {
                conversions.removeElement(selected);
            }
        });
        remButton.setToolTipText("Removes selected unit conversions");
        JCheckBox convertCheck = new JCheckBox("apply unit conversions", convUnits);
        c.anchor = GridBagConstraints.BASELINE;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        convertPanel.add(sourceUnitsCombo, c);
        c.gridx++;
        convertPanel.add(new JLabel(" → "), c);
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

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
        topPanel.setOpaque(false);
        topPanel.add(controlPanel);
        topPanel.add(convertPanel);

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        actionPanel.setOpaque(false);

        JButton importButton = new JButton("Import");
        importButton.addActionListener(event -> {
            frame.dispose();
            try {
                SwingWorker<List<Signal>, Void> worker = new SwingWorker<List<Signal>, Void>() {

                    @Override
                    protected List<Signal> doInBackground() throws Exception {
                        List<Signal> out;
                        // The saved sheet index is the selected tab; processXLSX counts only
                        // visible sheets when it resolves this index.
                        importMap.put(XlsImport.SHEET, workbookPage.getSelectedIndex());
                        importMap.put(XlsImport.TAGS, (int) tagsSpinner.getValue());
                        importMap.put(XlsImport.NAMES, (int) namesSpinner.getValue());
                        importMap.put(XlsImport.QUANTITIES, (int) qtysSpinner.getValue());
                        importMap.put(XlsImport.UNITS, (int) unitsSpinner.getValue());
                        importMap.put(XlsImport.DATA, (int) dataSpinner.getValue());
                        // TIME_COLUMN and TIME_UNITS only take effect in processXLSX; processXLS
                        // takes its time column from the first date-formatted cell.
                        importMap.put(XlsImport.TIME_COLUMN, timeColList.indexOf(timeColSpinner.getValue()));
                        importMap.put(XlsImport.TIME_UNITS, timeUnitCombo.getSelectedIndex());
                        importMap.put(XlsImport.APPLY_UNIT_CONVERSIONS, convertCheck.isSelected() ? 1 : 0);

                        // The preview is released before the file is opened again for the
                        // streaming read.
                        if (isXLSX) {
                            ((XlsxWorkbookPage) workbookPage).dispose();
                            out = processXLSX(file, importMap);
                        } else {
                            out = processXLS(workbook, importMap);
                        }

                        // Each signal takes the first matching conversion, without chaining.
                        if (!convertCheck.isSelected()) {
                            return out;
                        }

                        for (StatusPanel statusPanel : statusPanels) {
                            statusPanel.setString("Converting units...");
                        }

                        for (int i = 0; i < out.size(); i++) {
                            Signal signal = out.get(i);
                            for (int j = 0; j < conversions.size(); j++) {
                                DSP.Conversion conversion = conversions.get(j);
                                if (signal.getUnit().equals(conversion.FROM)) {
                                    out.set(i, signal.convertTo(conversion.TO));
                                    break;
                                }
                            }
                        }

                        for (StatusPanel statusPanel : statusPanels) {
                            statusPanel.clear();
                        }
                        return out;
                    }

                    @Override
                    protected void done() {
                        // The listener receives an event in every case; on failure it carries an
                        // empty list.
                        List<Signal> signals = new ArrayList<>();
                        Throwable throwable = null;
                        try {
                            signals = get();
                        } catch (InterruptedException | ExecutionException ex) {
                            LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                            throwable = ex;
                        }
                        listener.signalsImported(new SignalsImportedEvent(signals, throwable, file));
                    }
                };
                worker.execute();
            } catch (Exception e) {
                for (StatusPanel statusPanel : statusPanels) {
                    statusPanel.publish(e);
                }
            }
        });
        importButton.setToolTipText("Imports selected sheet");
        actionPanel.add(importButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(event -> frame.dispose());
        actionPanel.add(cancelButton);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Releases the XLSX preview also on Cancel and the close button; on Import it has
                // already been released once.
                if (isXLSX) {
                    ((XlsxWorkbookPage) workbookPage).dispose();
                }
                listener.done();
            }
        });
        frame.setContentPane(Skin.makePanel(workbookPage));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImages(parent.getIconImages());
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        frame.add(topPanel, BorderLayout.PAGE_START);
        frame.add(actionPanel, BorderLayout.PAGE_END);
        frame.pack();
        frame.setLocationRelativeTo(parent);
        frame.setVisible(true);
    }

    /**
     * Import function for ASCII time series.
     *
     * @param file ASCII file to load
     * @param statusPanels zero or more widgets to post status updates to
     * @return list of imported signals
     * @throws FileNotFoundException if file not found
     * @throws IOException if load failed
     */
    static List<Signal> processASC(File file, StatusPanel... statusPanels) throws FileNotFoundException, IOException, ParseException {
        // Reads a separated text export in this order: "key: value" metadata lines, a unit line
        // starting "TT.MM.JJJJ", a tag line, a name line, then one row per time stamp. The date
        // format and decimal character are inferred from the first data row. The metadata and
        // detected formats are printed to standard output.
        LOGGER.fine("Processing " + file);

        // A metadata key holds no digits or colons; the value is everything after the colon and
        // one optional blank.
        final Pattern metaPat = Pattern.compile("([^:\\d]+):\\s?(.*)");
        // The unit line starts with the literal "TT.MM.JJJJ" followed by the separator, and the
        // whole line is split on that separator.
        final Pattern timePat = Pattern.compile("TT\\.MM\\.JJJJ(.).*");
        final Pattern intPat = Pattern.compile("^(\\d+).*$");

        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        int row = 0;
        int signalCount = 0;
        // The first dataCol columns hold the time stamp: 1 when date and time share a cell, 2
        // after the tag line shows one extra leading column.
        int dataCol = 1;
        String mesFilename = null;
        String separator = null;
        char decimal = '.';
        String[] units = null;
        String[] names = null;
        String[] tags = null;
        DateFormat dateFormat = null;

        Map<String, String> metaMap = new LinkedHashMap<>();

        while (bufferedReader.ready()) {
            Matcher timeMatcher, metaMatcher, intMatcher;

            row++;
            String line = bufferedReader.readLine();

            timeMatcher = timePat.matcher(line);
            if (timeMatcher.matches()) {// units
                units = line.split(timeMatcher.group(1));
                continue;
            }

            metaMatcher = metaPat.matcher(line);
            if (metaMatcher.matches()) {
                String key = metaMatcher.group(1);
                String value = metaMatcher.group(2).trim();
                metaMap.put(key, value);

                // A value starting with digits is read as the signal count. parseInt takes the
                // whole value, so it must be digits only, or a NumberFormatException ends the
                // read.
                intMatcher = intPat.matcher(value);
                if (intMatcher.matches()) {
                    signalCount = Integer.parseInt(value, 10);
                    continue;
                }

                switch (row) {
                    case 1:
                        mesFilename = value;
                        break;
                    default:
                        String tagsLine = metaMatcher.group(2);
                        separator = tagsLine.substring(0, 1);
                        tags = tagsLine.substring(1).split(separator);
                        // More tags than signals means the first tag belongs to a time column, so
                        // it is dropped and dataCol becomes 2. Example: with 2 signals, tags Date,
                        // A, B keep A, B. The test only works when the count line comes first.
                        if (tags.length > signalCount && signalCount > 0) {
                            tags = Arrays.copyOfRange(tags, dataCol++, tags.length);
                        }
                        break;
                }
                continue;
            }

            // The first line matching neither pattern holds the names and ends the header; names
            // are indexed from dataCol, like the units.
            names = line.split(separator);
            // A line of only separators splits to an empty array, which is replaced by nulls of
            // the expected width.
            if (names.length == 0) {
                names = new String[dataCol + signalCount];
            }
            break;
        }

        for (String key : metaMap.keySet()) {
            System.out.format("  %s: %s%n", key, metaMap.get(key));
        }

        System.out.format("  signalCount: %d%n  separator: \"%s\"%n", signalCount, separator);

        ArrayList<Long> time = new ArrayList<>();
        ArrayList<Double>[] data = new ArrayList[signalCount];

        for (int i = 0; i < signalCount; i++) {
            data[i] = new ArrayList<>();
        }

        while (bufferedReader.ready()) {
            String line = bufferedReader.readLine();
            String[] cells = line.split(separator);

            // With dataCol 2, the date and time cells are joined with the separator again before
            // parsing.
            String date = cells[0];
            switch (dataCol) {
                case 2:
                    date += separator + cells[1];
            }

            // Only the first data row that the date regex accepts builds the format. If the first
            // row does not match, reading stops and no rows are kept.
            if (dateFormat == null) {
                // Groups: 1 and 2 are the date separators, 3 the year digits, 4 the text between
                // date and time, and 5 the time.
                Matcher dateMatcher = Pattern.compile("\\d+(.)\\d+(.)(\\d+)([^\\d]*)(\\d.+)").matcher(date);
                if (dateMatcher.matches()) {
                    // One "y" per year digit, so "19" gives "yy" and "2019" gives "yyyy".
                    String yy = "";
                    for (int i = 0; i < dateMatcher.group(3).length(); i++) {
                        yy += "y";
                    }

                    // While value cells fail to parse, the first one shaped like digits, a
                    // non-digit, digits supplies the decimal character; example "1,5" sets ','.
                    // The scan stops at the first cell that parses.
                    for (int i = dataCol; i < cells.length && Double.isNaN(Num.parseDouble(cells[i].replace(decimal, '.'))); i++) {
                        Matcher numMatcher = Pattern.compile("-?.*\\d+([^\\d])\\d+").matcher(cells[i]);
                        if (numMatcher.matches()) {
                            decimal = numMatcher.group(1).charAt(0);
                        }
                    }

                    String datePattern = "dd" + dateMatcher.group(1) + "MM" + dateMatcher.group(2) + yy + dateMatcher.group(4);

                    // The time length picks seconds or milliseconds: "13:05:09" (8) gives
                    // "HH:mm:ss", and "13:05:09,123" (12) adds the decimal character and "SSS".
                    // Example: "07.03.2019 13:05:09,123" with a ',' decimal gives "dd.MM.yyyy
                    // HH:mm:ss,SSS".
                    switch (dateMatcher.group(5).length()) {
                        case 7:
                        case 8:
                            datePattern += "HH:mm:ss";
                            break;
                        case 11:
                        case 12:
                            datePattern += "HH:mm:ss" + decimal + "SSS";
                            break;
                        default:
                            throw new AssertionError("Unsupported time pattern: " + dateMatcher.group(5));
                    }
                    // GMT, so times are read as UTC wall clock.
                    dateFormat = new SimpleDateFormat(datePattern);
                    dateFormat.setTimeZone(Skin.GMT);
                    System.out.format("  decimal character: '%c'%n  date format: \"%s\"%n", decimal, datePattern);
                }

                if (dateFormat == null) {
                    break;
                }
            }

            time.add(dateFormat.parse(date).getTime());
            // Values are parsed after replacing the decimal character with '.'. A
            // NumberFormatException stores NaN, so each column stays aligned with the time list.
            for (int i = dataCol; i < cells.length; i++) {
                try {
                    data[i - dataCol].add(Num.parseDouble(cells[i].replace(decimal, '.')));
                } catch (NumberFormatException e) {
                    data[i - dataCol].add(Double.NaN);
                }
            }
        }
        bufferedReader.close();

        ArrayList<Signal> out = new ArrayList<>();
        long[] t = new long[time.size()];
        double[][] values = new double[signalCount][];

        for (int i = 0; i < t.length; i++) {
            t[i] = time.get(i);
        }

        for (int i = 0; i < signalCount; i++) {
            values[i] = new double[data[i].size()];

            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = data[i].get(j);
            }
        }

        for (int i = 0; i < signalCount; i++) {
            try {

                // Two spellings of a degree sign that lost its encoding are mapped to "°C" before
                // the unit lookup.
                switch (units[i + dataCol]) {
                    case "Â°C":
                    case "?C":
                        units[i + dataCol] = "°C";
                        break;
                }

                final Signal.Unit unit = Signal.Unit.getUnit(units[i + dataCol]);
                // Names and units are indexed from dataCol, but tags from 0 because the tag array
                // was already trimmed; a failure for one signal is logged and that signal skipped.
                out.add(new Signal(t, values[i], unit.QUANTITIES[0], unit, names[i + dataCol], tags[i]));
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
            }
        }

        return out;
    }

    /**
     * Load data file in DeltaV format.
     *
     * @param file the file
     * @param statusPanels
     * @return signals within
     * @throws FileNotFoundException
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static List<Signal> processDeltaV( File file, StatusPanel... statusPanels)
                                                            throws FileNotFoundException, IOException, InvalidFormatException {
        // Reads the first sheet with fixed 1-based rows: names on row 8, tags on row 9, data from
        // row 10. There is no quantities or units row, so processXLS uses neither.
        LOGGER.fine("Processing "+file);

        // get workbook
        Workbook workbook = WorkbookFactory.create(file);

        // settings for DeltaV workbooks
        EnumMap<XlsImport,Integer> map =  new EnumMap<>(XlsImport.class);
        map.put(XlsImport.SHEET,0);
        map.put(XlsImport.NAMES,8);
        map.put(XlsImport.TAGS,9);
        map.put(XlsImport.DATA,10);

        return processXLS(workbook, map, statusPanels);
    }

    /**
     * Load data file in Honeywell format.
     *
     * @param file the file
     * @param map a map of string replacements<br>
     * @return signals within
     * @throws IOException
     * @throws ParseException
     */
    public static Set<Signal> processHoneywell( File file, Map<String,String> map)
                                                    throws IOException, ParseException {
        // Reads a tab-separated file: the first line is the header, the first two columns are date
        // and time, and each further column is one signal. Returns an insertion-ordered set.
        LOGGER.fine("Processing "+file);
        Set<Signal> out = new LinkedHashSet<>();

        // A file with no lines makes get(0) throw.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] line0 = lines.get(0).split("\t");

        final int signalCount = line0.length - 2;   // first two columns hold date & time
        final int valueCount = lines.size() - 1;    // first line holds signal names
        System.out.println("signalCount: "+signalCount);
        System.out.println("valueCount: "+valueCount);

        Pattern cellPattern = Pattern.compile("\t");
        // Matches a PM time, whose hour is rewritten to 24-hour form below; an AM time keeps its
        // hour as written.
        Pattern pmPattern = Pattern.compile("^(\\d{2}):\\d{2}:\\d{2}\\sPM"); // 02:42:44 PM

        if (0 == signalCount || 0 == valueCount) {
            return out;
        }

        // data
        long[] time = new long[valueCount];
        double[][] valueMatrix = new double[signalCount][valueCount];
        String[] tags = new String[signalCount];
        System.arraycopy(line0, 2, tags, 0, signalCount);

        // The literal T joins date and time; "Zulu" names UTC, so times are read as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        for(int i = 0; i < valueCount; i++) {

            String line = lines.get(i+1);
            String[] values = cellPattern.split(line);

            int idx = valueCount - i - 1;

            // Hour % 12 + 12: "02:42:44 PM" becomes "14:42:44 PM", and the parse stops after the
            // seconds, leaving the marker unread; "12:05:00 PM" keeps hour 12.
            Matcher pmMatcher = pmPattern.matcher(values[1]);
            if (pmMatcher.matches()) {
                // add 12 h to hour, force this into 24 hour format
                values[1] = String.format("%2d%s", Integer.parseInt(pmMatcher.group(1),10) % 12 + 12,  values[1].substring(2));
            }

            time[idx] = dateFormat.parse(values[0] + "T" + values[1]).getTime();

            for(int j = 0; j < signalCount; j++) {
                // Empty cells become NaN; commas are removed first, so "1,234.5" reads as 1234.5.
                valueMatrix[j][idx] = values[j+2].isEmpty() ? Double.NaN : Num.parseDouble(values[j+2].replaceAll(",",""));
            }
        }

        // assemble Signals
        for(int j = 0; j < signalCount; j++) {
            Signal.Quantity quantity = Signal.Quantity.OTHER;
            Signal.Unit unit = Signal.Unit.none;    // TODO Honeywell units - extract from tags?
            String name = tags[j];
            // Each map key is a regex applied with replaceAll to the tag, in the map's order, to
            // give the display name; the tag itself is kept unchanged.
            for (String key : map.keySet()) {
                name = name.replaceAll(key, map.get(key));
            }
            // Tags accepted by KKS.isKKS get a quantity from their equipment unit code, while the
            // unit stays none. A parse failure is logged and the quantity stays OTHER.
            if (KKS.isKKS(tags[j])) {
                try {
                    KKS KKS = new KKS(tags[j]);
                    switch (KKS.EQUIPMENT_UNIT.CODE) {
                        case CE:   quantity = Signal.Quantity.POWER; break;
                        case CF:     // mass flow liquid or 2-phase
                        case FF:   quantity = Signal.Quantity.MASS_FLOW; break;
                        case CL:   // water level or status
                        case DL:   // water level
                        case FL:   quantity = Signal.Quantity.WATER_LEVEL; break;
                        case CP:   quantity = Signal.Quantity.PRESSURE; break;
                        case CT:   quantity = Signal.Quantity.TEMPERATURE; break;
                    }
                } catch (IllegalArgumentException ex) {
                    LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                }
            }
            // A signal that cannot be built is logged and left out.
            try {
                out.add(new Signal(time, valueMatrix[j], quantity, unit, name, tags[j]));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
        }

        return out;
    }


    /**
     * Load data file in melt database format.
     *
     * @param file the file
     * @param model if null a model is generated
     * @param statusPanels optional progress bar
     * @return signals within
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    static List<Signal> processMES( Path file, ChannelTableModel model, StatusPanel... statusPanels)
                                                throws FileNotFoundException, IOException, ParseException {
        // Reads the values of the selected channels in one pass over the data records, using the
        // channel offsets and value counts from getMetaMES. Arrays are sized from those counts;
        // each signal then goes through DSP.discardNaN, and the whole list through Signal.merge.
        LOGGER.fine("Processing "+file);

        if (null == model) {
            model = getMetaMES(file);
        }
        // true marks an unselected channel.
        boolean[] skip = model.getSkips();

        final long bytes = file.toFile().length();
        final int nSignals = model.CHANNELS.size();
        List<Signal> out = new ArrayList<>(nSignals);

        // define data container
        Map<Integer, long[]> tMap = new HashMap<>();
        Map<Integer, double[]> vMap = new HashMap<>();
        Map<Integer, Integer> nMap = new HashMap<>();
        // Only selected channels are entered, keyed by channel number, which is the key each data
        // record carries.
        Map<Integer, ChannelTableModel.Channel> chnlMap = new HashMap<>();
        for (int i = 0; i < nSignals; i++) {
            if (!skip[i]) {
                ChannelTableModel.Channel chnl = model.CHANNELS.get(i);
                chnlMap.put(chnl.NUMBER, chnl);
            }
        }

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {

            // channel block position of the last listed channel
            ChannelTableModel.Channel chan = model.CHANNELS.get(nSignals - 1);
            // The last channel's offset is the position right after the channel table, where the
            // block list starts.
            channel.position(chan.OFFSET);

            // main block position
            ByteBuffer blockI;
            do {
                blockI = ByteBuffer.allocate(287);
                blockI.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(blockI);
            } while (blockI.getInt(17) == channel.position()); // int at 17 links to the following block

            // value block position
            while (true) {
                // Progress is the byte position divided by the file length.
                for (StatusPanel statusPanel : statusPanels) {
                    statusPanel.setProgress((float) channel.position() / bytes);
                }

                ByteBuffer headBuffer = ByteBuffer.allocate(31);
                headBuffer.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(headBuffer);
                headBuffer.rewind();

                // A zero type ends the read, and past the end of the file the fresh buffer stays
                // zero-filled, so the end of the file ends it too. Unlike getMetaMES, any other
                // non-zero type is read as a data record.
                byte check00 = headBuffer.get();
                if (check00 == 0) {
                    break;
                }

                int key = Short.toUnsignedInt(headBuffer.getShort(21));
                int n = Short.toUnsignedInt(headBuffer.getShort(29));

                String pattern = "%d: %f, %s, %d";
                LOGGER.finer(String.format("channel: %d, n: %d", key, n));

                // Records of unselected channels are skipped by 13 bytes per value.
                if (!chnlMap.containsKey(key)) {
                    channel.position(channel.position() + 13 * n);
                    continue;
                }

                // collect the data
                ByteBuffer dataBuffer = ByteBuffer.allocate(13 * n);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(dataBuffer);
                dataBuffer.rewind();

                // The first record of a channel allocates arrays of the count from getMetaMES;
                // later records append from position k.
                if (!nMap.containsKey(key)) {
                    ChannelTableModel.Channel chnl = chnlMap.get(key);
                    tMap.put(key, new long[chnl.NUMBER_OF_VALUES]);
                    vMap.put(key, new double[chnl.NUMBER_OF_VALUES]);
                    nMap.put(key, 0);
                }
                double[] v = vMap.get(key);
                long[] t = tMap.get(key);
                int k = nMap.get(key);

                // Each value is a float, then a time as a double serial day converted in GMT, then
                // a quality byte. A short read at the end of the file leaves zeros in the rest of
                // the fresh buffer.
                for (int i = 0; i < n; i++) {
                    try {
                        v[k + i] = dataBuffer.getFloat();

                        t[k + i] = DateUtil.getJavaCalendar(dataBuffer.getDouble(), false, Skin.GMT, false).getTimeInMillis();

                        byte quality = dataBuffer.get();

                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest(String.format(pattern, i, v[k + i], new Date(t[k + i]), quality));
                        }

                        // Quality 0 turns the value into NaN; every other quality keeps it.
                        switch (quality) {
                            case 0:
                                v[k + i] = Double.NaN;
                                break;
                        }
                    } catch (BufferUnderflowException ex) {
                        LOGGER.log(Level.FINER, "Exceeded buffer limit.", ex);
                    }
                }
                nMap.put(key, k + n);
            }
        }

        // Signals come out in channel order. The unit text decides the unit and its first
        // quantity, the description becomes the name and the channel name the tag.
        for (ChannelTableModel.Channel chnl : model.CHANNELS) {
            if (!chnlMap.containsKey(chnl.NUMBER)) {
                continue;
            }
            try {
                Signal.Unit unit = Signal.Unit.getUnit(chnl.UNIT);
                Signal signal = new Signal(
                        tMap.get(chnl.NUMBER),
                        vMap.get(chnl.NUMBER),
                        unit.QUANTITIES[0],
                        unit,
                        chnl.DESCRIPTION,
                        chnl.NAME);
                signal = DSP.discardNaN(signal);

                // Sample-hold applies only when the option is on and the unit text is exactly
                // "0/1".
                signal.setSampleHold(model.interpret0_1unitsAsSampleHold && "0/1".equals(chnl.UNIT));
                out.add(signal);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
        }

        // merge signals with identical samples
        for (StatusPanel progressBar : statusPanels) {
            progressBar.setIndeterminate(true);
            progressBar.setString("Merging...");
        }

        out = Signal.merge(out);

        for (StatusPanel progressBar : statusPanels) {
            progressBar.clear();
        }

        return out;
    }

    /**
     * Load data file in MessHaus format.
     *
     * @param file the file
     * @param separator column separator
     * @param datePattern simple date format pattern
     * @param timePattern simple time format pattern
     * @return signals within
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    public static Set<Signal> processMessHaus( File file, String separator, String datePattern, String timePattern)
                                                        throws FileNotFoundException, IOException, ParseException {
        LOGGER.fine("Processing "+file);
        // The separator is a regex for String.split, so a "." or "|" separator must be escaped by
        // the caller.
        String SEPARATOR = separator;
        final int SIG_IDX = 0;              // first column of the timestamp

        //read lines
        String[] lines;
        String text = FileIO.loadASCII(file);
        // Runs of question marks, with at most one dot after the first, become "NaN" anywhere in
        // the text before splitting; example "?.??" becomes "NaN".
        text = text.replaceAll("\\?\\.?\\?*","NaN");
        lines = text.split("\n");

        // split header data into arrays
        String[] tags  = lines[2].split(SEPARATOR);
        String[] units = lines[3].split(SEPARATOR);
        String[] names = lines[4].split(SEPARATOR);

        // parse data matrix
        int signalCount = 0, headerCount = 5, timeCount = 2, valueCount = lines.length - headerCount;

        // # of signals
        Matcher matcher = Pattern.compile("Number of channels: (\\d+)").matcher(lines[1]);
        // Without the count line, signalCount stays 0 and the result is empty.
        if (matcher.find()) {
            signalCount = Integer.parseInt(matcher.group(1),10);
        }

        Set<Signal> out = new LinkedHashSet<>(signalCount);

        // generate signal properties
        Signal.Quantity quantities[] = new Signal.Quantity[signalCount];
        Signal.Unit unit[] = new Signal.Unit[signalCount];
        for(int i = 0; i < signalCount; i++) {
            // Known unit texts map to a fixed quantity and unit, and anything else becomes OTHER
            // and none; columns are offset by the two time columns.
            String thisUnit = units[i+timeCount];
            switch (thisUnit) {
                case "kg/s":
                    quantities[i] = Signal.Quantity.MASS_FLOW;
                    unit[i] = Signal.Unit.kg_s;
                    break;
                case "bar":
                    quantities[i] = Signal.Quantity.PRESSURE;
                    unit[i] = Signal.Unit.barG;
                    break;
                case "\u00c2\u00b0C":    // character encoding error
                case "\u00b0C":
                    quantities[i] = Signal.Quantity.TEMPERATURE;
                    unit[i] = Signal.Unit.Celsius;
                    break;
                case "K":
                    quantities[i] = Signal.Quantity.TEMPERATURE;
                    unit[i] = Signal.Unit.Kelvin;
                    break;
                case "MW":
                    quantities[i] = Signal.Quantity.POWER;
                    unit[i] = Signal.Unit.MW;
                    break;
                case "mm":
                    quantities[i] = Signal.Quantity.WATER_LEVEL;
                    unit[i] = Signal.Unit.mm;
                    break;
                default:
                    quantities[i] = Signal.Quantity.OTHER;
                    unit[i] = Signal.Unit.none;
                    break;
            }
        }

        // read data
        long[] time = new long[valueCount];
        double[][] data = new double[signalCount][valueCount];
        // The GMT calendar only carries the parsed Date through to milliseconds. The parse itself
        // uses dateFormat's zone, the JVM default.
        Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern + " " + timePattern);
        // sample loop
        for(int i = 0; i < valueCount; i++) {
            // read one value line
            String line = lines[i+headerCount];
            String[] split = line.split(SEPARATOR);
            // timestamp
            calendar.setTime(dateFormat.parse(split[SIG_IDX] + " " + split[SIG_IDX+1]));
            time[i] = calendar.getTimeInMillis();
            // signal loop
            for(int j = 0; j < signalCount; j++) {
                try{
                    // Unparsable cells become NaN, so every signal keeps one value per row.
                    data[j][i] = Num.parseDouble(split[j+timeCount]);
                } catch (NumberFormatException e) {    // string of unexpected format
                    data[j][i] = Double.NaN;
                }
            }
        } // value loop

        // assemble Signals
        for(int i = 0; i < signalCount; i++) {
            // Names and tags use the same +2 column offset as the units.
            Signal signal = new Signal(time, data[i], quantities[i], unit[i], names[i+timeCount], tags[i+timeCount]);
            out.add(signal);
        }

        return out;
    }

    /**
     * Load data file in PI format.
     *
     * @param file the file
     * @return signals within
     */
    static Set<Signal> processPI( File file)
                                        throws Exception, IOException, InvalidFormatException, SAXException {
        // Parses the sheet with PISheetHandler, whose static arrays collect tags and interleaved
        // time and value columns. Then builds one signal per tag, padded to cover whole days.
        LOGGER.fine("Processing " + file);

        long[] longTime;        // currently collected signal's timestamps
        double[] longValues;    // currently collected signal's data
        int valueCount = 0;

        // A missing file is reported with a plain Exception.
        if (!file.exists()) {
            throw new Exception("Can't find: " + file.getName());
        }

        // The package is opened read-only. A parse error is logged, and the method goes on with
        // whatever the handler collected.
        try (OPCPackage opcPackage = OPCPackage.open(file, PackageAccess.READ)) {

            XSSFReader reader = new XSSFReader(opcPackage);
            SharedStringsTable sharedStringsTable = reader.getSharedStringsTable();

            XMLReader parser = SAXHelper.newXMLReader();
            parser.setContentHandler(new PISheetHandler(sharedStringsTable));

            // The sheet is taken by its relationship id "rId1".
            try (InputStream sheet = reader.getSheet("rId1")) {
                InputSource sheetSource = new InputSource(sheet);
                parser.parse(sheetSource);
            } catch (IOException | SAXException ex) {
                LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
        }

        // collect signals
        longTime = new long[PISheetHandler.MAX_VALUE_COUNT];
        longValues = new double[PISheetHandler.MAX_VALUE_COUNT];
        Set<Signal> out = new LinkedHashSet<>(PISheetHandler.SIGNAL_COUNT);

        // For each signal, times and values are copied until the first zero time, and valueCount
        // ends as that index, so the zero row is excluded. Example: times t0, t1, t2, 0 give
        // valueCount 3. Without a zero, valueCount ends at MAX_VALUE_COUNT - 1.
        for (int i = 0; i < PISheetHandler.SIGNAL_COUNT; i++) {

            for (int j = 0; j < PISheetHandler.MAX_VALUE_COUNT; j++) {
                longTime[j] = PISheetHandler.TIME[j][i];
                longValues[j] = PISheetHandler.DATA[j][i];
                valueCount = j;

                if (longTime[j] == 0) {
                    break;
                }
            }
            KKS kks = new KKS(PISheetHandler.TAG[i]);

            // spread the data over whole day
            long[] time = new long[valueCount + 2];
            // A padding sample at midnight (GMT) of the first sample's day starts the signal; the
            // milliseconds of the first sample are kept.
            Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
            calendar.setTimeInMillis(longTime[0]);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            time[0] = calendar.getTimeInMillis();
            System.arraycopy(longTime, 0, time, 1, valueCount);

            calendar.setTimeInMillis(longTime[valueCount - 1]);
            // HOUR_OF_DAY 24 rolls over to midnight of the next day, since Calendar is lenient by
            // default. Example: a last sample at 17:00 on the 7th gives 00:00 on the 8th.
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            time[valueCount + 1] = calendar.getTimeInMillis();

            // The padding samples repeat the first and last values, so the signal is flat outside
            // the recorded range. Example: 3 at 08:00 and 5 at 17:00 become 3 at 00:00, 3, 5, and
            // 5 at the next midnight.
            double[] values = new double[valueCount + 2];
            values[0] = longValues[0];
            System.arraycopy(longValues, 0, values, 1, valueCount);
            values[valueCount + 1] = longValues[valueCount - 1];

            Signal.Quantity quantity;
            Signal.Unit unit;
            // The equipment unit code picks a fixed quantity and unit; other codes give OTHER and
            // none.
            switch (kks.EQUIPMENT_UNIT.CODE) {
                case CF:
                case FF:
                case DF:
                    quantity = Signal.Quantity.MASS_FLOW;
                    unit = Signal.Unit.kg_s;
                    break;
                case CL:
                    quantity = Signal.Quantity.WATER_LEVEL;
                    unit = Signal.Unit.mm;
                    break;
                case CP:
                    quantity = Signal.Quantity.PRESSURE;
                    unit = Signal.Unit.barG;
                    break;
                case CT:
                    quantity = Signal.Quantity.TEMPERATURE;
                    unit = Signal.Unit.Celsius;
                    break;
                default:
                    quantity = Signal.Quantity.OTHER;
                    unit = Signal.Unit.none;
                    break;
            }

            // The name joins the system and equipment descriptions from KKS, and the raw tag is
            // kept as tag.
            out.add(new Signal(
                    time,
                    values,
                    quantity,
                    unit,
                    kks.SYSTEM.SHORT_DESCRIPTION + ". " + kks.EQUIPMENT_UNIT.SHORT_DESCRIPTION,
                    PISheetHandler.TAG[i]));
        }

        return out;
    }

    /**
     * Load data file in TDC format.
     *
     * @param file the file
     * @param model if null a model is generated
     * @param statusPanels optional progress bar
     * @return signals within
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    static List<Signal> processTDC( Path file, ChannelTableModel model, StatusPanel... statusPanels)
            throws FileNotFoundException, IOException, ParseException {
        // Reads each selected channel's samples at its stored offset, with a sample layout chosen
        // by the header version. Time stamps are day offsets from the channel's start time.
        LOGGER.fine("Processing "+file);

        // A null model means a fresh metadata read, in which every channel with more than one
        // value is selected.
        if (null == model) {
            model = getMetaTDC(file);
        }
        // true marks a channel the user did not select.
        boolean[] skip = model.getSkips();

        final int numberOfChannels = model.CHANNELS.size();
        List<Signal> out = new ArrayList<>(numberOfChannels);

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            // read all channels into data
            int sampleSize;
            // The model constructor defaults to version 2, so a model not filled from a header
            // reads 16-byte samples.
            switch (model.version) {
                case 0:
                    // time is stored as delta value
                    sampleSize = 12; // float time, float value
                    break;
                case 2:
                    // time is stored as 64 bit value
                    sampleSize = 16; // 64 bit time, float value
                    break;
                default:
                    LOGGER.severe("Unsupported version: "+model.version+", trying to read as 64 bit time resolution.");
                    sampleSize = 16;
                    break;
            }

            // Progress advances by 1/numberOfChannels per channel index, skipped channels
            // included.
            float part = 1.0f / (float) numberOfChannels;
            for (int i = 0; i < numberOfChannels; i++) {
                ChannelTableModel.Channel ch = model.CHANNELS.get(i);
                if (skip[i]) {
                    continue;
                }
                // skip channels with a single value unless a sample may be invented
                if ((ch.NUMBER_OF_VALUES < 2) && !model.inventSample) {
                    continue;
                }
                // update progress bar
                for (StatusPanel statusPanel : statusPanels) {
                    statusPanel.setProgress((float) i * part);
                }

                // create data containers
                final int n = Math.max(2, ch.NUMBER_OF_VALUES); // to provide for invented samples
                // At least two slots, so an invented second sample fits.
                long[] time = new long[n];
                double[] values = new double[n];

                // Example: an offset of 0.5 days adds 0.5 × 86,400,000 = 43,200,000 ms to the
                // channel start.
                long t0 = ch.TIME_RANGE[0].getTime();

                // read binary data zone per channel
                ByteBuffer buffer = ByteBuffer.allocate(ch.NUMBER_OF_VALUES * sampleSize);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Seeks to the channel's own offset, so channel order in the file does not matter;
                // a count of 0 reads nothing.
                channel.position(ch.OFFSET);
                channel.read(buffer);
                buffer.rewind();

                // time offsets are in days
                for (int j = 0; j < ch.NUMBER_OF_VALUES; j++) {
                    // 12-byte samples hold a float time, float value and int check; 16-byte
                    // samples hold a double time, float value and int check.
                    switch (sampleSize) {
                        case 12:
                            time[j] = t0 + (long) (buffer.getFloat() * 8.64e7f);
                            break;
                        case 16:
                            time[j] = t0 + (long) (buffer.getDouble() * 8.64e7);
                            break;
                        default:
                            throw new AssertionError("Unsupported sample size: " + sampleSize);
                    }
                    values[j] = buffer.getFloat();
                    int check = buffer.getInt();
                    // Check 0 marks an invalid sample, stored as NaN, and 192 a valid one; any
                    // other check is printed to standard output and the value kept.
                    switch (check) {
                        case 0:
                            values[j] = Double.NaN;     // invalid sample
                            break;
                        case 192:
                            break;     // valid sample
                        default:
                            System.out.println("check: " + check);
                    }
                }

                Signal.Unit unit = Signal.Unit.getUnit(ch.UNIT);
                // With one real sample, the invented one repeats its value at the file's end time.
                // Example: 5.0 at 10:00 gives (10:00, 5.0) and (end, 5.0).
                if (ch.NUMBER_OF_VALUES < 2) { // if assuming invented sample
                    time[1] = model.TIME_RANGE[1].getTime();
                    values[1] = values[0];
                }

                // new model
                Signal signal = new Signal(time, values, unit.QUANTITIES[0], unit, ch.DESCRIPTION, ch.NAME);
                signal.setSampleHold(model.interpret0_1unitsAsSampleHold && ("0/1".equals(ch.UNIT)));
                out.add(signal);
            }
        }
        for (StatusPanel statusPanel : statusPanels) {
            statusPanel.clear();
        }

        return out;
    }

    /**
     * Convert an in-memory workbook into signals.
     */
    public static
    List<Signal> processXLS(Workbook workbook,
                            EnumMap<XlsImport, Integer> map,
                            StatusPanel... statusPanels)
    {
        // Header rows come from the map as 1-based numbers. NAMES, TAGS, DATA and SHEET must be
        // present, or unboxing throws NullPointerException; a missing QUANTITIES or UNITS becomes
        // -1, a row that never occurs.
        int NAMES_ROW = map.get(XlsImport.NAMES) - 1;
        int TAGS_ROW = map.get(XlsImport.TAGS) - 1;
        int QTY_ROW = map.containsKey(XlsImport.QUANTITIES) ? (map.get(XlsImport.QUANTITIES) - 1) : -1;
        int UNITS_ROW = map.containsKey(XlsImport.UNITS) ? (map.get(XlsImport.UNITS) - 1) : -1;
        int DATA_ROW = map.get(XlsImport.DATA) - 1;

        Sheet sheet = workbook.getSheetAt(map.get(XlsImport.SHEET));

        // The arrays are sized for every row of the sheet; data row r is stored at index r -
        // DATA_ROW.
        int rowCount = sheet.getLastRowNum() + 1;
        int colCount = 0;
        int i = -1;
        // -2 means no date column has been seen yet; the first date-formatted numeric cell sets
        // it.
        int timeColumn = -2;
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

        // The label lets a zero time end the whole row loop.
        rows:
        for (Row row : sheet)
        {
            int r = row.getRowNum();

            // Only the four header rows and the rows from DATA_ROW on are read.
            if (r != TAGS_ROW && r != NAMES_ROW && r != QTY_ROW && r != UNITS_ROW && r < DATA_ROW)
            {
                continue;
            }

            i = r - DATA_ROW;

            for (Cell cell : row)
            {
                int c = cell.getColumnIndex();

                // A formula cell reports FORMULA, so it never passes the date test below. It is
                // read through getNumericCellValue, which gives its cached numeric result.
                switch (cell.getCellType())
                {
                    case FORMULA:
                    case NUMERIC:

                        // formula cells are always read as values
                        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
                        {
                            // The first date cell sets the column count to one past the highest
                            // named or tagged column. It also allocates the value grid filled with
                            // NaN and makes its own column the time column.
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
                                    Arrays.fill(v, Double.NaN);
                                }

                                timeColumn = c;
                            }

                            // Date cells in other columns are ignored.
                            if (c != timeColumn)
                            {
                                continue;
                            }

                            Date date = cell.getDateCellValue();

                            // Removes the JVM zone offset, so the cell's wall-clock time becomes
                            // that time in UTC. Example: in a UTC+1 zone, 12:00 converts to 11:00
                            // UTC and getTimezoneOffset returns -60, so 60 minutes are added back,
                            // giving 12:00 UTC.
                            time[i] = date.getTime() - date.getTimezoneOffset() * 60000l;

                            // A time of exactly zero after the correction marks the end of the
                            // data; earlier rows are kept.
                            if (time[i] == 0)
                            {
                                i--; // a zero time ends the data
                                break rows;
                            }

                        }
                        else
                        {
                            // Numbers in header rows are only logged.
                            if (i < 0) // log numeric values in header rows
                            {
                                LOGGER.fine(String.format("  %s[%d][%d]: %f%n",
                                                          new CellReference(r, c).formatAsString(), c, i,
                                                          cell.getNumericCellValue()));

                                continue;
                            }

                            // Numeric data cells seen before the first date cell are dropped, as
                            // no grid exists yet.
                            if (values == null) // 1st row
                            {
                                continue;
                            }

                            values[i][c] = cell.getNumericCellValue();
                        }

                        break;
                    // Text cells feed the header maps. A row can be both names and tags, but a
                    // quantities row is never also read as units.
                    case STRING:

                        if (r == NAMES_ROW)
                        {
                            namesMap.put(c, cell.getRichStringCellValue().getString());
                        }

                        if (r == TAGS_ROW)
                        {
                            tagsMap.put(c, cell.getRichStringCellValue().getString());
                        }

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
                statusPanel.setProgress(part * i);
            }
        }

        // Without a date-formatted column nothing can be timed, so the read fails.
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

        // Data ends before the first time that does not increase; example times 1, 2, 3, 3 keep 3
        // rows. Unused trailing slots hold 0, so they are cut here too.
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
                // The unit comes from the units row, else none. The quantity comes from the
                // quantities row, else the unit's first quantity, else OTHER.
                Signal.Unit unit = unitsMap.containsKey(c) ? Signal.Unit.getUnit(unitsMap.get(c)) : Signal.Unit.none;
                Signal.Quantity quantity = unit.QUANTITIES.length > 0 ? unit.QUANTITIES[0] : Signal.Quantity.OTHER;

                quantity = qtysMap.containsKey(c) ? Signal.Quantity.getQuantity(qtysMap.get(c)) : quantity;

                String name = namesMap.containsKey(c) ? namesMap.get(c) : "";
                String tag = tagsMap.containsKey(c) ? tagsMap.get(c) : "";

                int k = 0;
                long[] t = new long[valueCount];
                double[] v = new double[valueCount];

                // NaN cells are skipped and the rest packed to the front, so gaps shorten the
                // signal instead of leaving NaN in it.
                for (int j = 0; j < valueCount; j++)
                {
                    if (!Double.isNaN(values[j][c]))
                    {
                        t[k] = time[j];
                        v[k++] = values[j][c];
                    }
                }

                // A column with fewer than two values produces no signal.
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
        // Reads one visible sheet with a streaming SAX parse; XlsxSheetHandler collects samples
        // per column and builds the signals when the sheet data ends.
        LOGGER.fine("Processing " + file);

        int sheet = map.getOrDefault(XlsImport.SHEET, 0);
        // Opened read-only.
        OPCPackage opcPackage = OPCPackage.open(file, PackageAccess.READ);
        XSSFReader xssfReader = new XSSFReader(opcPackage);
        InputSource sheetSource = null;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();

        // DTDs and external entities are off for the workbook XML, so the parser neither fetches
        // nor expands outside content.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader workbookStreamReader = inputFactory.createXMLStreamReader(xssfReader.getWorkbookData());

        // Walks the sheet elements of the workbook part in order. Hidden and very hidden sheets
        // are skipped and not counted. Example: with sheets A, B (hidden) and C, index 1 selects
        // C.
        for (int i = 0; workbookStreamReader.hasNext(); )
        {
            if (workbookStreamReader.next() == XMLStreamConstants.START_ELEMENT
                    && "sheet".equals(workbookStreamReader.getLocalName()))
            {
                // A null namespace makes the stream reader match the local name "id" in any
                // namespace.
                String id = workbookStreamReader.getAttributeValue(null, "id");
                String state = workbookStreamReader.getAttributeValue(null, "state");

                if ("hidden".equals(state) || "veryHidden".equals(state))
                {
                    continue; // skip hidden sheets
                }

                if (i++ == sheet)
                {
                    sheetSource = new InputSource(xssfReader.getSheet(id));

                    break;
                }
            }
        }

        // An index past the visible sheets fails here.
        if (sheetSource == null)
        {
            throw new IllegalArgumentException("Can't find sheet with index " + sheet);
        }

        SharedStringsTable sharedStrings = xssfReader.getSharedStringsTable();
        XlsxSheetHandler handler = new XlsxSheetHandler(sharedStrings, map);
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();

        // External general and parameter entities are also off for the sheet parse.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setContentHandler(handler);
        xmlReader.parse(sheetSource);

        for (StatusPanel statusPanel : statusPanels)
        {
            statusPanel.clear();
        }

        // The signals were built by the handler when the sheetData element closed.
        return handler.signals;
    }

    /**
     * Special sequence report files.
     */
    static
    List<Signal> readSequenceReport(List<String> lines) throws FileNotFoundException, IOException,
                                                               ParseException
    {
        String tPattern = null;
        // Field regexes; fields are separated by one or more ";".
        String sPattern = "[^;]*";    // any field
        String vPattern = "-?[\\d\\.]+"; // need to escape backslash (Java), which escapes ., (RegEx)
        Pattern reportPattern = ReportType.getPattern();
        Pattern createdPattern = Pattern.compile("^;+Created at:;+([^;]+);+$");
        Pattern rangePattern = Pattern.compile("^;+Time:;+From;+([^;]+);+To;+([^;]+);+$");
        // The Type, Prio and Note columns are optional.
        Pattern headPattern = Pattern.compile("^;+Time;+(Type;+)?(Prio;+)?Name;+Designation;+Value;+EngUnit;"
                                              + "+Quality(;+Note)?$");
        Pattern pagePattern = Pattern.compile("^;+Page;+(\\d+);+of;+(\\d+)$");

        // The generic report pattern needs at least one trailing ";".
        if (!reportPattern.matcher(lines.get(1)).matches())
        {
            throw new IllegalArgumentException("Unknown report type: "
                                               + lines.get(1).replaceAll(";", ""));
        }

        ReportType reportType = null;

        // Any listed type is accepted; the chosen type is not used further here.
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

        // First pass: the last "Created at" line before the range sets the format and time regex.
        // The range line is parsed only when the format already exists, and it ends the pass.
        for (String line : lines)
        {
            Matcher createdMatcher = createdPattern.matcher(line);
            Matcher rangeMatcher = rangePattern.matcher(line);

            if (createdMatcher.matches())
            {
                String dateSample = createdMatcher.group(1);
                String[] dateFormats = getDateFormat(dateSample);

                dateFormat = new SimpleDateFormat(dateFormats[0]);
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

        // The sample pattern ends with a numeric value; the event pattern allows any value, so
        // every sample row also matches it.
        Pattern samplePattern = Pattern.compile("^;+" + tPattern + ";+(;+" + sPattern + ")?(;+" + sPattern
                                                + ")?" + sPattern + ";+" + sPattern + ";+" + vPattern + ";+"
                                                + sPattern + ";+" + sPattern + "(;+" + sPattern + ")?$");
        Pattern eventPattern = Pattern.compile("^;+" + tPattern + ";+(;+" + sPattern + ")?(;+" + sPattern + ")?"
                                               + sPattern + ";+" + sPattern + ";+" + sPattern + ";+" + sPattern
                                               + ";+" + sPattern + "(;+" + sPattern + ")?$");

        dateFormat.setTimeZone(Skin.GMT);

        // The "Created at" sample may have picked the wrong hour field, so the first event row
        // whose hour is 00, 12 or 24 derives the format again from its own time text.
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

            // Column positions are taken from the first header line only.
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
                // The -1 limit keeps empty fields, so the column positions from the header still
                // line up.
                String[] split = line.split(";", -1);
                String descr = split[descrIdx];
                String name = split[nameIdx];
                // Samples are equal when their name and tag are, so all rows of one channel gather
                // into the first Samples, and only that one takes its unit from the EngUnit
                // column.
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

                // The time column is the first field that matches the time regex; rows are skipped
                // until one is found.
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

                if (unconfirmedDateFormat)
                {
                    // group(1) is the hour captured by the regex from getDateFormat.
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

                // Times before 1970 are skipped.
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
                    // Non-numeric rows become a text annotation and mark the channel as
                    // sample-hold.
                    samples.add(new Annotation(Annotation.Type.TEXT, new long[]{time}, split[valueIdx],
                                               Color.BLACK, split[valueIdx]));

                    samples.setSampleHold(true);
                }
            }
            else if (pageMatcher.matches())
            {
                // Reaching "Page N of N" ends the read.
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
                // Event-only channels become 0/1 step signals: an annotation starting with "["
                // gives 0 and any other gives 1. The range start, if added, gets the opposite of
                // the first event's value. Example: range 08:00-09:00 with events "[x" at 08:10
                // and "y" at 08:20 gives 08:00→1, 08:10→0, 08:20→1, 09:00→1.
                if (samples.size() < 2 && !samples.ANNS.isEmpty())
                {
                    long annTime = samples.ANNS.get(0).getTime()[0];
                    boolean value = samples.ANNS.get(0).getDescription().startsWith("[");

                    // The range start is added only when it was found and lies before the first
                    // event.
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

                    // The range end repeats the last value when the last event is earlier.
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

    static
    void readASC(final File file, final DcsImportListener listener) throws Exception
    {
        // Runs processASC on a SwingWorker; the listener always receives an event, carrying the
        // exception on failure.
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
                // ISO-8859-1 decodes every byte, so reading never fails on encoding.
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);

                // The reader is chosen by a marker text in the first line.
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

                // Without a marker, null is returned, and the event then carries a null signal
                // list.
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

    static
    List<Signal> readCSV(List<String> lines) throws ParseException
    {
        // Lines of the form "Tag N: tag, description, …, unit" define the signals in order; the
        // unit is the last comma field.
        Pattern tagPattern = Pattern.compile("^.*Tag\\s+\\d+:\\s+([^,]+),.+");
        Pattern timePattern = Pattern.compile("^Time.+");
        Pattern dataPattern = Pattern.compile("^\".+");
        List<String> tags = new ArrayList<String>();
        List<String> descr = new ArrayList<String>();
        List<String> units = new ArrayList<String>();
        List<String> times = new ArrayList<String>();
        List<String>[] allValues = null;
        // 12-hour times with AM/PM are tried first; the first ParseException switches the format
        // to 24-hour for that row and every later one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss.SSS a");

        dateFormat.setTimeZone(Skin.GMT);

        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            Matcher tagMatcher = tagPattern.matcher(line);
            Matcher timeMatcher = timePattern.matcher(line);
            Matcher dataMatcher = dataPattern.matcher(line);

            // The Time header allocates one value list per tag seen so far, so every tag line must
            // come before it.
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
                // Quotes are removed and the row is split at runs of ";": field 0 is the time,
                // then one value per tag.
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

            // The unit comes from the tag line, and its first quantity is used.
            Signal.Unit unit = Signal.Unit.getUnit(units.get(i));

            out.add(new Signal(time, values, unit.QUANTITIES[0], unit, descr.get(i), tags.get(i)));
        }

        return out;
    }

    static List<Signal> readDetailedAnalogIntervalReport(final List<String> lines)
            throws FileNotFoundException, IOException, ParseException {
        // Time-of-day regex for the min and max columns. It appears twice in the sample regex, so
        // groups 1 and 2 are the hours of min and max.
        final String tPattern = "(\\d{2}):\\d{2}:\\d{2}\\.\\d{3} [AP]M";
        final String vPattern = "-?[\\d\\.]+";

        final Pattern reportPattern = ReportType.getPattern();
        final Pattern createdPattern = Pattern.compile("^;+Created at:;+([^;]+);+$");
        final Pattern defPattern = Pattern.compile("^;+Name;+Designation;+.+$");
        // Row layout: name, designation, min time, min, max time, max, a third number, a text and
        // a number.
        final Pattern samplePattern = Pattern.compile(
                "^;+[^;]+;+[^;]+;+" + tPattern + ";+" + vPattern + ";+" + tPattern + ";+" + vPattern + ";+" + vPattern
                        + ";+[^;]+;+[\\d\\.]+;+$");
        final Pattern pagePattern = Pattern.compile("^;+Page;+(\\d+);+of;+(\\d+)$");

        if (!reportPattern.matcher(lines.get(1)).matches()) {
            throw new IllegalArgumentException("Unknown report type: " + lines.get(1).replaceAll(";", ""));
        }

        // detect report type based on subtype
        ReportType reportType = null;
        for (ReportType type : ReportType.values()) {
            if (type.PATTERN.matcher(lines.get(1)).matches()) {
                reportType = type;
                break;
            }
        }
        if (null == reportType) {
            throw new IllegalArgumentException("Unsupported report type: " + lines.get(1).replaceAll(";", ""));
        }

        String timePattern = null;
        SimpleDateFormat dateFormat = null;
        // Only the first "Created at" line is used.
        for (String line : lines) {
            final Matcher createdMatcher = createdPattern.matcher(line);
            if (!createdMatcher.matches()) {
                continue;
            }
            String dateSample = createdMatcher.group(1);
            String[] dateFormats = getDateFormat(dateSample);
            dateFormat = new SimpleDateFormat(dateFormats[0]);
            timePattern = dateFormats[1];
            break;
        }
        if (null == dateFormat) {
            throw new IllegalArgumentException("Can't find created time in file");
        }
        dateFormat.setTimeZone(Skin.GMT);
        boolean unconfirmedDateFormat = true;

        int nameIdx = -1;
        int descrIdx = -1;
        int timeMinIdx = -1;
        int timeMaxIdx = -1;
        int unitIdx = -1;
        int[] valueIdx = { -1, -1 };
        // for detailed report additional pattern is needed
        final Pattern rangePattern = Pattern.compile("^;+(" + timePattern + ")\\s+-\\s+(" + timePattern + ");+$");

        // Per-name designation, unit, and growing time and value lists.
        final Map<String, String> desig = new HashMap<>();
        final Map<String, String> units = new HashMap<>();
        final Map<String, List<Long>> times = new HashMap<>();
        final Map<String, List<Double>> values = new HashMap<>();

        String[] range = null;

        switch (reportType) {
            case DETAILED_ANALOG_INTERVAL_REPORT:
                for (String line : lines) {
                    final Matcher rangeMatcher = rangePattern.matcher(line);
                    final Matcher sampleMatcher = samplePattern.matcher(line);
                    final Matcher pageMatcher = pagePattern.matcher(line);

                    // The header line sets the column positions once.
                    if (nameIdx < 0 && defPattern.matcher(line).matches()) {
                        String[] split = line.split(";");
                        for (int i = 0; i < split.length; i++) {
                            switch (split[i]) {
                                case "Name":
                                    nameIdx = i;
                                    break;
                                case "Designation":
                                    descrIdx = i;
                                    break;
                                case "Time of Min":
                                    timeMinIdx = i;
                                    break;
                                case "Min":
                                    valueIdx[0] = i;
                                    break;
                                case "Time of Max":
                                    timeMaxIdx = i;
                                    break;
                                case "Max":
                                    valueIdx[1] = i;
                                    break;
                                case "EngUnit":
                                    unitIdx = i;
                                    break;
                            }
                        }
                    } else if (rangeMatcher.matches()) {
                        // Only range[0] is used below, for its date part.
                        range = new String[] { rangeMatcher.group(1), rangeMatcher.group(2) };
                    } else if (sampleMatcher.matches()) {
                        String[] split = line.split(";", -1);
                        String name = split[nameIdx];

                        // an hour of 00, 12 or 24 settles the date format
                        if (unconfirmedDateFormat) {
                            switch (sampleMatcher.group(1)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(split[timeMinIdx].trim());
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                                default:
                                    switch (sampleMatcher.group(2)) {
                                        case "00":
                                        case "12":
                                        case "24":
                                            dateFormats = getDateFormat(split[timeMaxIdx].trim());
                                            dateFormat.applyPattern(dateFormats[0]);
                                            unconfirmedDateFormat = false;
                                            break;
                                    }
                            }
                        }

                        if (!times.containsKey(name)) {
                            times.put(name, new ArrayList<>());
                            values.put(name, new ArrayList<>());

                            desig.put(name, split[descrIdx]);
                            units.put(name, split[unitIdx]);
                        }

                        // The sample columns hold a time of day only. It is parsed together with
                        // the date of the last range line seen, so a range line must come before
                        // the first sample, or range is still null.
                        String day = range[0].substring(0, range[0].indexOf(' ') + 1);
                        long[] timeLims = new long[] { dateFormat.parse(day + split[timeMinIdx]).getTime(),
                                dateFormat.parse(day + split[timeMaxIdx]).getTime() };

                        List<Long> timeList = times.get(name);
                        List<Double> valueList = values.get(name);

                        // Min and max are stored in time order, and a time already present for
                        // that name is not added again. Example: min at 08:40 and max at 08:10 add
                        // the max first.
                        int[] idx = timeLims[1] > timeLims[0] ? new int[] { 0, 1 } : new int[] { 1, 0 };
                        for (int i : idx) {
                            if (!timeList.contains(timeLims[i])) {
                                timeList.add(timeLims[i]);
                                // Empty values become NaN, and "?" marks are stripped before
                                // parsing.
                                valueList.add(split[valueIdx[i]].isEmpty() ?
                                        Double.NaN :
                                        Num.parseDouble(split[valueIdx[i]].replace("?", "")));
                            }
                        }
                    } else if (pageMatcher.matches() && pageMatcher.group(1).equals(pageMatcher.group(2))) {
                        break;
                    }
                }
                List<Signal> out = new ArrayList<>();
                // HashMap order, so the signals come out in no fixed order.
                for (String name : times.keySet()) {
                    List<Long> timeList = times.get(name);
                    long[] t = new long[timeList.size()];
                    for (int i = 0; i < timeList.size(); i++) {
                        t[i] = timeList.get(i);
                    }
                    List<Double> vals = values.get(name);
                    double[] v = new double[vals.size()];
                    for (int i = 0; i < vals.size(); i++) {
                        v[i] = vals.get(i);
                    }
                    Signal.Unit unit = Signal.Unit.getUnit(units.get(name));
                    try {
                        out.add(new Signal(t, v, unit.QUANTITIES[0], unit, desig.get(name), name));
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    }
                }
                return out;
            default:
                throw new AssertionError("Unsupported report type: " + reportType);
        }
    }

    static List<Signal> readFoxboro(final List<String> lines) throws FileNotFoundException, IOException, ParseException {
        // Rows after the line of dashes and plus signs are data; without such a line, separator
        // stays at MAX_VALUE and no data is read.
        int separator = Integer.MAX_VALUE;
        // Columns are separated by two or more blanks, so a single blank may appear inside a
        // field.
        String splitPattern = "\\s{2,}";
        Pattern separatorPattern = Pattern.compile("^[-+]+$");

        final List<Samples> samples = new ArrayList<>();

        l1: for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String[] split = line.split(splitPattern);
            switch (i) {
                case 0:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = new Samples(lines.size());
                        sample.setTag(split[j]);
                        samples.add(sample);
                    }
                    break;
                case 1:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = samples.get(j - 1);
                        sample.tag = sample.tag + ":" + split[j];
                    }
                    break;
                case 2:
                    for (int j = 1; j < split.length; j++) {
                        Samples sample = samples.get(j - 1);
                        sample.tag = sample.tag + "." + split[j];
                    }
                    break;
                default:
                    if (separatorPattern.matcher(line).matches()) {
                        separator = i;
                        break l1;
                    }
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        dateFormat.setTimeZone(Skin.GMT);

        // Data rows are read from the last line up to the separator, so samples are added in
        // reverse file order.
        for (int i = lines.size() - 1; i > separator; i--) {
            String line = lines.get(i);
            String[] split = line.split(splitPattern);

            if (split.length >= 2) {
                long time = dateFormat.parse(split[0]).getTime();
                for (int j = 1; j < split.length; j++) {
                    Samples sample = samples.get(j - 1);
                    // A "*" after a value is blanked before parsing and adds a gray point
                    // annotation at that time.
                    String value = split[j].replace('*', ' ');
                    sample.add(time, Num.parseDouble(value));

                    if (split[j].contains("*")) {
                        sample.add(new Annotation(Annotation.Type.POINT, new long[] { time }, " * ", Color.GRAY, "*"));
                    }
                }
            }
        }

        List<Signal> out = new ArrayList<>();
        samples.forEach(sample -> out.add(sample.getSignal()));
        return out;
    }

    static List<Signal> readSPPA_T3000(final List<String> lines) throws FileNotFoundException, IOException, ParseException {

        // Each pattern allows leading empty ";" fields.
        final Pattern createdPattern = Pattern.compile("^;*Created at:;+([^;]+);*$");
        final Pattern namePattern = Pattern.compile("^;*Name;+Designation;+(.+)$");
        final Pattern timePattern = Pattern.compile("^;*Time;(.+)$");
        // Finds every "TagN;name" pair in a line; the pairs map short tag keys to names.
        final Pattern tagPattern = Pattern.compile(";*(Tag\\d+);+([^;]+);+");
        final Pattern pagePattern = Pattern.compile("^;*Page;+(\\d+);+of;+(\\d+);*$");

        ReportType reportType = null;
        for (ReportType type : ReportType.values()) {
            if (type.PATTERN.matcher(lines.get(1)).matches()) {
                reportType = type;
                break;
            }
        }
        if (null == reportType) {
            throw new IllegalArgumentException("Unknown report type: " + lines.get(1).replaceAll(";", ""));
        }

        String dateTimePattern = null;
        SimpleDateFormat dateFormat = null;
        for (String line : lines) {
            final Matcher createdMatcher = createdPattern.matcher(line);
            if (!createdMatcher.matches()) {
                continue;
            }
            String dateSample = createdMatcher.group(1);
            String[] dateFormats = getDateFormat(dateSample);
            dateFormat = new SimpleDateFormat(dateFormats[0]);
            // valuesPattern below relies on this regex carrying the hour as its own capture group,
            // as getDateFormat builds it.
            dateTimePattern = dateFormats[1].replaceFirst(" (\\\\d\\{2\\})", " ($1)");
            break;
        }
        if (null == dateFormat) {
            throw new IllegalArgumentException("Can't find created time in file");
        }
        dateFormat.setTimeZone(Skin.GMT);
        boolean unconfirmedDateFormat = true;

        int idxName = -1;
        int idxDesignation = -1;
        int idxEngUnit = -1;
        int idxQF = -1;
        // The common time axis for all signals, in first-seen order without duplicates.
        final Set<Long> timeSet = new LinkedHashSet<>();
        final List<String> tagList = new ArrayList<>();

        Map<String, String> mapName = new LinkedHashMap<>();
        Map<String, String> mapDesignation = new HashMap<>();
        Map<String, String> mapEngUnit = new HashMap<>();
        Map<String, Double> mapQF = new HashMap<>();
        final Map<String, List<Double>> values = new HashMap<>();
        final Map<String, List<Annotation>> annotations = new HashMap<>();
        // Column keys for the value fields, set by the latest Time header.
        String[] keys = new String[0];

        switch (reportType) {
            case ANALOG_GRID_REPORT:
                // True while the rows after a Name/Designation header are being read as signal
                // definitions.
                boolean nameDesignationEngUnitQF = false;
                // Time of the previous value row, used to decide whether an unreliable marker
                // continues a curtain.
                long timePrev = Long.MIN_VALUE;
                // Groups: 1 is the time stamp, 2 its hour, 3 the value fields.
                final Pattern valuesPattern = Pattern.compile("^;*(" + dateTimePattern + ");(.+)$");
                final Map<String, String> tagMap = new HashMap<>();
                for (String line : lines) {
                    Matcher valuesMatcher = valuesPattern.matcher(line);
                    if (valuesMatcher.matches()) {
                        if (unconfirmedDateFormat) {
                            switch (valuesMatcher.group(2)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(valuesMatcher.group(1));
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                            }
                        }
                        long time = dateFormat.parse(valuesMatcher.group(1)).getTime();
                        timeSet.add(time);
                        // The -1 limit keeps empty fields, so each field lines up with its key.
                        String[] split = valuesMatcher.group(3).split(";", -1);
                        for (int j = 0; j < keys.length; j++) {
                            // Fields without a key, or whose key has no definition row, are
                            // skipped.
                            if (!keys[j].isEmpty()) {
                                List<Double> vals = values.get(keys[j]);
                                if (null != vals) {
                                    try {
                                        vals.add(split[j].isEmpty() ?
                                                Double.NaN :
                                                Num.parseDouble(split[j].replace("?", "")));

                                        // add annotation if value is unreliable
                                        if (split[j].contains("?")) {
                                            // Consecutive "?" values merge: when the last curtain
                                            // ends at the previous row's time it is extended to
                                            // this time; otherwise a new one starts. Example: "?"
                                            // at 10:00 and 10:01 give one curtain 10:00-10:01, and
                                            // another at 10:03 after a clean 10:02 starts a
                                            // second.
                                            List<Annotation> annList = annotations.get(keys[j]);
                                            Annotation ann = new Annotation(Annotation.Type.CURTAIN, new long[] { time, time },
                                                    "?", new Color(0x11FF8800, true), "Unreliable?");
                                            if (annList.isEmpty()) {
                                                annList.add(ann);
                                            } else {
                                                int idx = annList.size() - 1;
                                                Annotation annPrev = annList.get(idx);
                                                if (annPrev.getTime()[1] == timePrev) {
                                                    ann = new Annotation(Annotation.Type.CURTAIN, new long[] { annPrev.getTime()[0], time }, "?",
                                                            new Color(0x11FF8800, true), "Unreliable?");
                                                    annList.set(idx, ann);
                                                } else {
                                                    annList.add(ann);
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {
                                        LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                                    }
                                }
                            }
                        }
                        // Updated on every value row, so a clean row breaks the curtain chain.
                        timePrev = time;
                    } else {
                        Matcher nameMatcher = namePattern.matcher(line);
                        Matcher tagMatcher = tagPattern.matcher(line);
                        Matcher timeMatcher = timePattern.matcher(line);
                        Matcher pageMatcher = pagePattern.matcher(line);

                        // Tag pairs are collected from any line that is not a Time header.
                        if (!timeMatcher.matches()) {
                            while (tagMatcher.find()) {
                                tagMap.put(tagMatcher.group(1), tagMatcher.group(2));
                            }
                        }

                        if (nameMatcher.matches()) {
                            nameDesignationEngUnitQF = true;
                            String[] split = line.split(";");
                            for (int i = 0; i < split.length; i++) {
                                switch (split[i]) {
                                    case "Name":
                                        idxName = i;
                                        break;
                                    case "Designation":
                                        idxDesignation = i;
                                        break;
                                    case "EngUnit":
                                        idxEngUnit = i;
                                        break;
                                    case "QF":
                                        idxQF = i;
                                        break;
                                }
                            }
                        } else if (timeMatcher.matches()) {
                            // A Time header ends a definition block and sets the keys, translating
                            // TagN keys through the tag map.
                            nameDesignationEngUnitQF = false;
                            keys = timeMatcher.group(1).split(";", -1);
                            for (int i = 0; i < keys.length; i++) {
                                if (tagMap.containsKey(keys[i])) {
                                    keys[i] = tagMap.get(keys[i]);
                                }
                            }
                        } else if (pageMatcher.matches()) {
                            nameDesignationEngUnitQF = false;
                            if (pageMatcher.group(1).equals(pageMatcher.group(2))) {
                                break;
                            }
                        } else {
                            // Each definition row long enough to reach the EngUnit field registers
                            // a signal under its name; the first shorter row ends the block.
                            if (nameDesignationEngUnitQF) {
                                String[] split = line.split(";", -1);
                                nameDesignationEngUnitQF = idxEngUnit < split.length;
                                if (nameDesignationEngUnitQF) {
                                    String key = split[idxName];
                                    values.put(key, new ArrayList<>());
                                    mapName.put(key, key);
                                    tagList.add(key);
                                    mapDesignation.put(key, split[idxDesignation]);
                                    mapEngUnit.put(key, split[idxEngUnit]);
                                    annotations.put(key, new ArrayList<>());
                                }
                            }
                        }
                    }
                }
                break;
            case ANALOG_INTERVAL_REPORT:
                boolean def = false;
                // Group 1 is an optional TagN key; an empty key means the row's name serves as the
                // key.
                final Pattern keyPattern = Pattern.compile("^;*(Tag\\d+|);?(.+)$");
                // Groups: 1 is the start, 2 its hour, 3 the end, 4 its hour, and 5 the value
                // fields.
                final Pattern samplePattern = Pattern.compile("^;*(" + dateTimePattern + ") - (" + dateTimePattern + ");(.+)$");

                for (String line : lines) {
                    // Lines holding only ";" and blanks are skipped.
                    if (line.replace(';', ' ').trim().isEmpty()) {
                        continue;
                    }

                    final Matcher defMatcher = namePattern.matcher(line);
                    final Matcher keyMatcher = keyPattern.matcher(line);
                    final Matcher headMatcher = timePattern.matcher(line);
                    final Matcher sampleMatcher = samplePattern.matcher(line);
                    final Matcher pageMatcher = pagePattern.matcher(line);

                    if (defMatcher.matches()) {
                        def = true;
                        String[] split = line.split(";");
                        for (int i = 0; i < split.length; i++) {
                            switch (split[i]) {
                                case "Name":
                                    idxName = i;
                                    break;
                                case "Designation":
                                    idxDesignation = i;
                                    break;
                                case "EngUnit":
                                    idxEngUnit = i;
                                    break;
                                case "QF":
                                    idxQF = i;
                                    break;
                            }
                        }
                    } else if (headMatcher.matches()) {
                        def = false;
                        // Splitting at runs of ";" drops empty fields, so keys and values are
                        // paired by position among non-empty fields.
                        keys = headMatcher.group(1).split(";+", 0);
                    } else if (def && keyMatcher.matches()) {
                        String key = keyMatcher.group(1);
                        String[] split = line.split(";");
                        if (key.isEmpty()) {
                            key = split[idxName];
                        }
                        values.put(key, new ArrayList<>());
                        mapName.put(key, split[idxName]);
                        mapDesignation.put(key, split[idxDesignation]);
                        mapEngUnit.put(key, split[idxEngUnit]);
                    } else if (sampleMatcher.matches()) {
                        if (unconfirmedDateFormat) {
                            switch (sampleMatcher.group(2)) {
                                case "00":
                                case "12":
                                case "24":
                                    String[] dateFormats = getDateFormat(sampleMatcher.group(1));
                                    dateFormat.applyPattern(dateFormats[0]);
                                    unconfirmedDateFormat = false;
                                    break;
                                default:
                                    switch (sampleMatcher.group(4)) {
                                        case "00":
                                        case "12":
                                        case "24":
                                            dateFormats = getDateFormat(sampleMatcher.group(3));
                                            dateFormat.applyPattern(dateFormats[0]);
                                            unconfirmedDateFormat = false;
                                            break;
                                    }
                                    break;
                            }
                        }

                        long[] t = new long[] { dateFormat.parse(sampleMatcher.group(1)).getTime(), dateFormat.parse(sampleMatcher.group(3)).getTime() };
                        // Each interval is placed at its midpoint; example 10:00 to 10:10 gives
                        // 10:05.
                        timeSet.add(t[0] + (t[1] - t[0]) / 2);
                        String[] split = sampleMatcher.group(5).split(";+");
                        for (int j = 0; j < Math.min(keys.length, split.length); j++) {
                            if (!keys[j].isEmpty()) {
                                double value = Double.NaN;
                                // Unparsable values are logged and stored as NaN.
                                try {
                                    value = Num.parseDouble(split[j]);
                                } catch (NumberFormatException exception) {
                                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                                }
                                values.get(keys[j]).add(value);
                            }
                        }
                    } else if (pageMatcher.matches() && pageMatcher.group(1).equals(pageMatcher.group(2))) {
                        break;
                    }
                }
                break;
            // These types are read from the same lines by the readers above.
            case ANALOG_SEQUENCE_REPORT:
            case EVENT_SEQUENCE_REPORT:
                return readSequenceReport(lines);
            case DETAILED_ANALOG_INTERVAL_REPORT:
                return readDetailedAnalogIntervalReport(lines);
            default:
                throw new AssertionError("Unsupported report type: " + reportType);
        }

        // Every signal shares this time axis, so its value list must match it in length; a
        // construction failure is logged and that key skipped.
        List<Long> timeList = new ArrayList<>(timeSet);
        long[] t = new long[timeList.size()];
        for (int i = 0; i < timeList.size(); i++) {
            t[i] = timeList.get(i);
        }
        List<Signal> out = new ArrayList<>();
        for (String key : mapName.keySet()) {
            final List<Double> vals = values.get(key);
            if (null != vals && !vals.isEmpty()) {
                double[] v = new double[vals.size()];
                for (int i = 0; i < vals.size(); i++) {
                    v[i] = vals.get(i);
                }
                Signal.Unit unit = Signal.Unit.getUnit(mapEngUnit.get(key));
                Signal signal;
                try {
                    signal = new Signal(t, v, unit.QUANTITIES[0], unit, mapDesignation.get(key), mapName.get(key));
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    continue;
                }
                // Only grid reports fill annotations.
                if (annotations.containsKey(key)) {
                    for (Annotation annotation : annotations.get(key)) {
                        signal.addAnnotation(annotation);
                    }
                }

                out.add(signal);
            }
        }
        return out;
    }

  static void readTDC(final Path file,
          final DcsImportListener listener)
          throws FileNotFoundException, IOException {
    // Reads the whole file on a SwingWorker with a null model, so every channel with more than one
    // value is imported.
    LOGGER.fine("Processing " + file);
    new SwingWorker<List<Signal>, Void>() {

      @Override
      protected List<Signal> doInBackground()
              throws FileNotFoundException, IOException, ParseException {
        return processTDC(file, null);
      }

      @Override
      protected void done() {
        List<Signal> signals = new ArrayList<>();
        Throwable throwable = null;
        try {
          signals = get();
        } catch (InterruptedException | ExecutionException ex) {
          LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
          throwable = ex;
        }
        listener.signalsImported(
                new SignalsImportedEvent(signals, throwable, file.toFile()));
      }
    }.execute();
  }

  /**
   * Reads a file of signal sets. TAG, DESCRIPTION and UNITS lines give the columns and time rows
   * give the samples; the first other line after data closes the set and turns it into signals.
   */
  static List<Signal> readWinTS(List<String> lines)
          throws FileNotFoundException, IOException, ParseException {
    /*
     * Excel CSV files from export of WinTS
     */
    Pattern titlePattern = Pattern.compile("^SETTITLE,([^,]+),*$");
    Pattern tagPattern = Pattern.compile("^TAG,(.+)$");
    Pattern descPattern = Pattern.compile("^DESCRIPTION,(.+)$");
    Pattern unitPattern = Pattern.compile("^UNITS,(.+)$");
    // Scale and digit lines are ignored.
    Pattern skipPattern = Pattern.compile("^(SCALEMIN|SCALEMAX|SIGDIGITS).*");
    Matcher titleMatcher = titlePattern.matcher(lines.get(0));
    if (!titleMatcher.matches()) {
      throw new IllegalArgumentException(
              "Unsupported CSV file format: " + lines.get(0));
    }
    // A closing blank line ends the last signal set, also when the file ends with its data.
    lines = new ArrayList<>(lines);
    lines.add("");
    // The first time row sets one date format for the whole file.
    DateFormat dateFormat = null;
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
        // Rows whose values contain "NR" are not stored. Like any other unmatched line once data
        // exists, such a row closes the current set.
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
          long dt = (time[n] - time[0]) / n;
          for (int i = 0; i < time.length; i++) {
            time[i] += dt * (i % n);
          }
        }

        // Each tag becomes a signal; value rows must have at least as many fields as there are
        // tags.
        for (int j = 0; j < tags.length; j++) {
          double[] values = new double[time.length];
          for (int i = 0; i < time.length; i++) {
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
        // Lists and headers are reset, so the next set starts empty.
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
     * These static fields outlive a parse: processPI reads its results from them, and a later
     * parse starts from the values left behind.
     */
    private static int tagRow = -1;
    private static int ROW = 0;
    private static int data0 = 0;
    private static int COL = 0;
    private static int signalIdx = 0;
    private static int idx = 0;
    /**
     * SIGNAL_COUNT, TAG, TIME and DATA are set once the tag row has been passed; TIME and DATA are
     * indexed [row][signal].
     */
    static int SIGNAL_COUNT = 0;
    static int MAX_VALUE_COUNT = 0;
    static int[] signalLength;
    static String[] TAG;
    static String[] NAME;
    static long[][] TIME;
    static double[][] DATA;
    /**
     * Column letters by index. Each constructor appends another 260 entries, and indexOf still
     * returns the first match.
     */
    private static List<String> COL_MAP = new ArrayList<>();
    private SharedStringsTable SST;
    private String lastContents;
    private boolean nextIsString;
    private Pattern REF_PATTERN = Pattern.compile("([A-Z]{1,2})(\\d+)");
    /**
     * Numbers with exactly five integer digits are taken as time stamps; all other numbers as
     * values.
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
      // Builds A to Z, then AA to IZ, 260 names in total; example "AB" is index 27.
      SST = sst;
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
        nextIsString = cellType != null && cellType.equals("s");
        REF_MATCHER = REF_PATTERN.matcher(R);
        REF_MATCHER.find();
        col = REF_MATCHER.group(1);
        // Two columns per signal, time then value: column D (index 3) is signal 1.
        COL = COL_MAP.indexOf(col);
        signalIdx = COL / 2;
        ROW = Integer.parseInt(REF_MATCHER.group(2), 10);
        // Example: tag row 5 and cell row 9 give data index 2. Before the tag row is known, tagRow
        // is -1 and idx is ROW - 1.
        idx = ROW - tagRow - 2;
        // The largest index seen bounds the copy loop in processPI.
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
        // For shared-string cells the text is an index into the table.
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
        // Times are stored only after the tag row. A negative index means the tag row or the row
        // after it, and those are skipped.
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
            // The time comes from a serial day number through POI's getJavaDate.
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
            // Texts matching KKS.PATTERN are tags, and the first such row is the tag row whose
            // texts are collected. The first such text on a later row splits them into TAG and
            // allocates 400,000 rows per signal.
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

    /**
     * Text may arrive in several chunks, so it is appended until the element ends.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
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
          if (element.hasAttributeNS(null, item.toString())) {
            out.put(item, Integer.parseInt(
                    element.getAttributeNS(null, item.toString()), 10));
          }
        }
      }
      return out;
    }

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

  public static void main(String[] args) throws Exception {
    File dir = new File(".");
    for (File file : dir.listFiles(
            (File file1, String name) -> name.toLowerCase().endsWith(".txt"))) {
      File aszFile = new File(dir, file.getName() + ".asz");
      if (aszFile.exists()) {
        aszFile.delete();
      }
      List<String> lines = Files.readAllLines(file.toPath());
      List<Signal> signals = readFoxboro(lines);
      Signal.store(aszFile, signals, Signal.Precision.FLOAT);
    }
  }

    /**
     * Event indicating import of signals success or failure.
     *
     */
    public static class SignalsImportedEvent {

        private final List<Signal> SIGNALS;
        private final Throwable THROWABLE;
        private final File FILE;

        /**
         * Constructor.
         *
         * @param signals generated signals
         * @param throwable caused exception
         * @param file signals source file
         */
        protected SignalsImportedEvent(
                final List<Signal> signals, final Throwable throwable,
                final File file) {

            SIGNALS = signals;
            THROWABLE = throwable;
            FILE = file;
        }

        /**
         * Returns the exception thrown during signals import.
         *
         * @return the exception thrown during signals import or null if
         * successful
         */
        public Throwable getException() {

            return THROWABLE;
        }

        /**
         * Returns the signals source file.
         *
         * @return the signals source file
         */
        public File getFile() {

            return FILE;
        }

        /**
         * Returns generated signals.
         *
         * @return the generated signals
         */
        public List<Signal> getSignals() {

            return SIGNALS;
        }

    }

    /**
     * Collects signal sample and its string headers.
     *
     */
    public static class Samples {

        private final List<Long> TIME;
        private final List<Double> VALUES;
        private final List<Annotation> ANNS;

        private Signal.Quantity quantity;
        private Signal.Unit unit;
        private String name, tag;

        private boolean isSampleHold;

        Samples(int capacity) {

            TIME = capacity > 0 ? new ArrayList<>(capacity) : new ArrayList<>();
            VALUES = capacity > 0
                    ? new ArrayList<>(capacity) : new ArrayList<>();
            ANNS = new ArrayList<>();
            quantity = Signal.Quantity.OTHER;
            unit = Signal.Unit.none;
            name = "";
            tag = "";
            isSampleHold = false;
        }

        void add(long time, double value) {

            TIME.add(time);
            VALUES.add(value);
        }

        void add(Annotation ann) {

            ANNS.add(ann);
            ANNS.sort((Annotation ann1, Annotation ann2)
                    -> Long.compare(ann1.getTime()[0], ann2.getTime()[0]));
        }

        void check() {

            if (TIME.size() != VALUES.size()) {
                throw new IllegalStateException("Number of timestamps ("
                        + TIME.size() + ") "
                        + "and number of values (" + VALUES.size() + ")"
                        + " inconsistent.");
            }
        }

        void dispose() {

            TIME.clear();
            VALUES.clear();
            ANNS.clear();
        }

        @Override
        public boolean equals(Object obj) {

            return obj != null && getClass() == obj.getClass()
                    && hashCode() == obj.hashCode();
        }

        Signal getSignal() {

            if (size() < 2) {
                LOGGER.warning("Not enough samples: " + size());
                return null;
            }
            final long[] TIME = getTime();
            final double[] VALUES = getValues();
            final Signal OUT = new Signal(TIME, VALUES, quantity, unit, name,
                    tag);
            OUT.setSampleHold(isSampleHold);
            ANNS.forEach((ann) -> {
                OUT.addAnnotation(ann);
            });
            return OUT;
        }

        long[] getTime() {

            final long[] OUT = new long[TIME.size()];
            for (int i = 0; i < TIME.size(); i++) {
                OUT[i] = TIME.get(i);
            }
            return OUT;
        }

        double[] getValues() {

            final double[] OUT = new double[VALUES.size()];
            for (int i = 0; i < VALUES.size(); i++) {
                OUT[i] = VALUES.get(i);
            }
            return OUT;
        }

        @Override
        public int hashCode() {

            int out = 5;
            out = 89 * out + Objects.hashCode(name);
            out = 89 * out + Objects.hashCode(tag);
            return out;
        }

        boolean isEmpty() {

            check();
            return TIME.isEmpty() && VALUES.isEmpty();
        }

        void setSampleHold(boolean isSampleHold) {

            this.isSampleHold = isSampleHold;
        }

        void setName(String name) {

            this.name = name;
        }

        void setQuantity(Signal.Quantity quantity) {

            this.quantity = quantity;
        }

        void setTag(String tag) {

            this.tag = tag;
        }

        void setUnit(Signal.Unit unit) {

            this.unit = unit;
        }

        int size() {

            check();
            return TIME.size();
        }

        @Override
        public String toString() {

            return String.format(
                    "%s[name: %s, tag: %s, quantity: %s, unit: %s, "
                    + "size: %d, annotations: %d]",
                    getClass().getName(),
                    name, tag,
                    quantity, unit,
                    VALUES.size(), ANNS.size());
        }

    }

    static class ChannelTableModel extends AbstractTableModel {

        static String[] HEADER = new String[]{"#",
            "", "name", "description", "unit", "size", "scale min", "scale max",
            "start time", "end time"};
        static final DateFormat DATE_FORMAT
                = DateFormat.getDateTimeInstance();

        static {
            DATE_FORMAT.setTimeZone(Skin.GMT);
        }

        final List<Channel> CHANNELS;
        final Map<String, String> COMMENTS;
        final Date[] TIME_RANGE;

        boolean convertUnits;
        boolean interpret0_1unitsAsSampleHold, inventSample;
        int version, base;

        ChannelTableModel(int numberOfChannels) {

            CHANNELS = new ArrayList<>(numberOfChannels);
            TIME_RANGE = new Date[2];
            COMMENTS = new LinkedHashMap<>();

            interpret0_1unitsAsSampleHold = true;
            version = 2;
            base = 0;
        }

        boolean[] getSkips() {

            final boolean[] OUT = new boolean[CHANNELS.size()];
            for (int i = 0; i < CHANNELS.size(); i++) {
                OUT[i] = !CHANNELS.get(i).isSelected();
            }
            return OUT;
        }

        @Override
        public Class getColumnClass(int column) {

            switch (column) {
                case 0:
                case 5:
                    return Integer.class;
                case 1:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public int getColumnCount() {

            return HEADER.length;
        }

        @Override
        public String getColumnName(int col) {

            return HEADER[col];
        }

        @Override
        public int getRowCount() {

            return CHANNELS.size();
        }

        @Override
        public Object getValueAt(int row, int column) {

            final Channel CHANNEL = CHANNELS.get(row);
            switch (column) {
                case 0:
                    return CHANNEL.NUMBER;
                case 1:
                    return CHANNEL.isSelected();
                case 2:
                    return CHANNEL.NAME;
                case 3:
                    return CHANNEL.DESCRIPTION;
                case 4:
                    return CHANNEL.UNIT;
                case 5:
                    return CHANNEL.NUMBER_OF_VALUES;
                case 6:
                    return Skin.format(CHANNEL.SCALE[0]);
                case 7:
                    return Skin.format(CHANNEL.SCALE[1]);
                case 8:
                    return DATE_FORMAT.format(CHANNEL.TIME_RANGE[0]);
                case 9:
                    return DATE_FORMAT.format(CHANNEL.TIME_RANGE[1]);
                default:
                    throw new AssertionError("Unsupported column: " + column);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {

            return column == 1;
        }

        void setSelected(boolean select) {

            for (Channel channel : CHANNELS) {
                channel.setSelected(
                        (channel.NUMBER_OF_VALUES < 2 && !inventSample
                        ? false : select));
            }
            fireTableDataChanged();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {

            final Channel CHANNEL = CHANNELS.get(row);
            if (CHANNEL.NUMBER_OF_VALUES < 2 && !inventSample) {
                return;
            }
            switch (col) {
                case 1:
                    CHANNEL.setSelected((Boolean) value);
                    fireTableCellUpdated(row, col);
                    break;
            }
        }

        static class Channel {

            private boolean select;

            private final String NAME;
            private final String DESCRIPTION;
            private final String UNIT;
            private final int NUMBER;
            private int NUMBER_OF_VALUES;
            private final long OFFSET;
            private final double[] SCALE;
            private final Date[] TIME_RANGE;

            Channel(int number, String name, String description,
                    String unit, int numberOfValues,
                    double[] scale, Date[] timeRange, long offset) {

                NUMBER = number;
                select = numberOfValues > 1;
                NAME = name;
                DESCRIPTION = description;
                NUMBER_OF_VALUES = numberOfValues;
                UNIT = unit;
                SCALE = scale.clone();
                TIME_RANGE = timeRange.clone();
                OFFSET = offset;
            }

            boolean isSelected() {

                return select;
            }

            private void setNumberOfValues(int numberOfValues) {

                select = numberOfValues > 1;
                NUMBER_OF_VALUES = numberOfValues;
            }

            void setSelected(boolean select) {

                this.select = select;
            }

            @Override
            public String toString() {

                return String.format(
                        "%s[number: %d, offset: %d, number of values: %d, "
                        + "scale: %.1f - %.1f, unit: %s, name: %s, "
                        + "description: %s]",
                        getClass().getName(), NUMBER, OFFSET, NUMBER_OF_VALUES,
                        SCALE[0], SCALE[1], UNIT, NAME, DESCRIPTION);
            }

        }

    }

    static class XlsxSheetHandler extends DefaultHandler {

        static final ArrayList<Signal.Unit> TIME_UNITS = new ArrayList<>();

        private final SharedStringsTable SHARED_STRINGS;

        private final int pageSize = 1000;      // rows between memory consumption updates
        private final int NAMES_ROW, TAGS_ROW, QTY_ROW, UNITS_ROW, TIME_COL,
                DATA_ROW, SHEET;
        private final Signal.Unit TIME_UNIT;
        private final JProgressBar[] PROGRESS_BARS;
        private final StringBuffer TEXT_BUFFER;
        private final Map<Integer, Double> ROW_VALUES;
        private final Map<Integer, Samples> DATA;

        private CellRef dimRef, cellRef;
        private XlsxTableModel.DataType cellType;
        private boolean textValue;
        private Long lastTime;
        private int timeCol;

        private List<Signal> signals;

        static {
            TIME_UNITS.add(Signal.Unit.none);
            TIME_UNITS.add(Signal.Unit.ms);
            TIME_UNITS.add(Signal.Unit.s);
            TIME_UNITS.add(Signal.Unit.min);
            TIME_UNITS.add(Signal.Unit.hour);
            TIME_UNITS.add(Signal.Unit.day);
        }

        XlsxSheetHandler(
                SharedStringsTable sharedStrings,
                EnumMap<XlsImport, Integer> rows,
                JProgressBar... progressBars) {

            SHARED_STRINGS = sharedStrings;
            NAMES_ROW = rows.get(XlsImport.NAMES) - 1;
            TAGS_ROW = rows.get(XlsImport.TAGS) - 1;
            QTY_ROW = rows.containsKey(XlsImport.QUANTITIES)
                    ? rows.get(XlsImport.QUANTITIES) - 1 : -1;
            UNITS_ROW = rows.containsKey(XlsImport.UNITS)
                    ? rows.get(XlsImport.UNITS) - 1 : -1;
            DATA_ROW = rows.get(XlsImport.DATA) - 1;
            TIME_COL = rows.get(XlsImport.TIME_COLUMN) - 1;
            TIME_UNIT = TIME_UNITS.get(
                    rows.getOrDefault(XlsImport.TIME_UNITS, 0));
            SHEET = rows.getOrDefault(XlsImport.SHEET, 0);
            PROGRESS_BARS = progressBars;
            TEXT_BUFFER = new StringBuffer();
            lastTime = null;
            timeCol = TIME_COL;
            ROW_VALUES = new HashMap<>();
            DATA = new HashMap<>();
            signals = new ArrayList<>();
            for (JProgressBar progressBar : progressBars) {
                progressBar.setMinimum(0);
                progressBar.setString("Reading data...");
            }
        }

        @Override
        public void startElement(
                String uri, String localName, String name, Attributes attributes) {

            switch (name) {
                case "dimension":
                    dimRef = new CellRef(attributes.getValue("ref").split(":")[1]);
                    final long SIZE = 4 * 4 * dimRef.ROW * dimRef.COLUMN;
                    LOGGER.fine("Estimated required signals memory: "
                            + Skin.format(SIZE));
                    if (SIZE > Main.RUNTIME.freeMemory()) {
                        throw new IllegalStateException(
                                String.format("Estimated required signals memory "
                                        + "(%s) greater than free memory (%s)",
                                        Skin.format(SIZE),
                                        Skin.format(Main.RUNTIME.freeMemory())));
                    }
                    final int ROWS = dimRef.ROW + 1, COLS = dimRef.COLUMN + 1;
                    for (int col = 0; col < COLS; col++) {
                        DATA.put(col, new Samples(dimRef.ROW));
                    }
                    for (JProgressBar progressBar : PROGRESS_BARS) {
                        progressBar.setMaximum(ROWS);
                    }
                    break;
                case "row":
                    final int ROW = Integer.parseInt(attributes.getValue("r"), 10) - 1;
                    if (ROW % pageSize == 0) {        // update of memory consumption
                        final long USED = Main.RUNTIME.totalMemory()
                                - Main.RUNTIME.freeMemory();
                        final long MAX = Main.RUNTIME.maxMemory();
                        for (JProgressBar progressBar : PROGRESS_BARS) {
                            progressBar.setString(String.format(
                                    "Memory consumption: %s of %s (%d%%)",
                                    Skin.format(USED), Skin.format(MAX),
                                    100 * USED / MAX));
                            progressBar.setValue(ROW);
                        }
                    }
                    break;
                case "c":
                    cellRef = new CellRef(attributes.getValue("r"));
                    cellType = XlsxTableModel.DataType.getInstance(attributes.getValue("t"));
                    break;
                case "t":
                    // An inline string keeps its text in a "t" element rather than "v".
                    if (cellType != XlsxTableModel.DataType.INLINE_STRING) {
                        break;
                    }
                case "v":
                    textValue = true;
                    this.TEXT_BUFFER.setLength(0);
                    return;
                case "sheetData":
                    break;
            }
            // Every element other than "v" (or an inline string's "t") clears the flag, so text
            // outside value elements is ignored.
            textValue = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if (textValue) {
                TEXT_BUFFER.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {

            double value;
            Matcher matcher;
            switch (name) {
                case "row":
                    if (lastTime != null) {
                        for (Integer col : ROW_VALUES.keySet()) {
                            DATA.get(col).add(lastTime,
                                    ROW_VALUES.get(col));
                        }
                    }
                    lastTime = null;
                    ROW_VALUES.clear();
                    break;
                case "t":
                case "v":
                    String text = TEXT_BUFFER.toString();
                    cell:
                    {
                        switch (cellType) {
                            case BOOLEAN:
                            case DATE:
                            case ERROR:
                            case INLINE_STRING:
                                break cell;
                            case SHARED_STRING_INDEX:
                                final int IDX = Integer.parseInt(text, 10);
                                text = SHARED_STRINGS.getItemAt(IDX).getString();
                                if (timeCol >= 0 && timeCol != cellRef.COLUMN) {
                                    break;
                                }
                                matcher = WINTS_TIME_PAT.matcher(text);
                                if (matcher.matches()) {
                                    final DateFormat DF = getDateFormatWinTS(text);
                                    try {
                                        lastTime = DF.parse(text).getTime();
                                    } catch (ParseException ex) {
                                        break cell;
                                    }
                                    if (cellRef.ROW == DATA_ROW) {
                                        timeCol = cellRef.COLUMN;
                                    }
                                    break cell;
                                }
                                break;
                            case FORMULA:
                            case NUMBER:
                                break;
                            default:
                                throw new AssertionError(
                                        "Unsupported cell type: " + cellType);
                        }
                        // numeric cell values within the data rows
                        if (cellRef.ROW >= DATA_ROW) {
                            try {
                                value = Num.parseDouble(text);
                            } catch (NumberFormatException e) {
                                break cell;
                            }
                            if (timeCol < 0 || timeCol == cellRef.COLUMN) {
                                switch (TIME_UNIT) {
                                    case week:
                                        value *= 7;
                                    case day:
                                        value *= 24;
                                    case hour:
                                        value *= 60;
                                    case min:
                                        value *= 60;
                                    case s:
                                        value *= 1000;
                                    case ms:
                                        lastTime = (long) value;
                                        timeCol = cellRef.COLUMN;
                                        return;
                                    default:
                                        matcher = XlsxTableModel.DATE_PATTERN
                                                .matcher(text);
                                        if (matcher.matches()) {
                                            lastTime = DateUtil.getJavaDate(
                                                    Num.parseDouble(text), Skin.GMT)
                                                    .getTime();
                                            if (cellRef.ROW == DATA_ROW) {
                                                timeCol = cellRef.COLUMN;
                                            }
                                            break cell;
                                        }
                                        break;
                                }
                            }
                            matcher = XlsxTableModel.NUMBER_PATTERN
                                    .matcher(text);
                            if (matcher.matches()) {
                                ROW_VALUES.put(cellRef.COLUMN,
                                        Num.parseDouble(text));
                            }
                        }
                    }
                    if (!DATA.containsKey(cellRef.COLUMN)) {
                        DATA.put(cellRef.COLUMN, new Samples(-1));
                    }
                    if (cellRef.ROW == QTY_ROW) {
                        DATA.get(cellRef.COLUMN).setQuantity(
                                Signal.Quantity.getQuantity(text));
                    } else if (cellRef.ROW == UNITS_ROW) {
                        DATA.get(cellRef.COLUMN).setUnit(Signal.Unit.getUnit(text));
                    } else {
                        if (cellRef.ROW == NAMES_ROW) {
                            DATA.get(cellRef.COLUMN).setName(text);
                        }
                        if (cellRef.ROW == TAGS_ROW) {
                            DATA.get(cellRef.COLUMN).setTag(text);
                        }
                    }
                    break;
                case "sheetData":
                    Main.RUNTIME.gc();
                    for (JProgressBar progressBar : PROGRESS_BARS) {
                        progressBar.setMaximum(DATA.size());
                    }
                    int i = 0;
                    signals = new ArrayList<>(DATA.size());
                    for (Integer col : DATA.keySet()) {
                        final Samples DATUM = DATA.get(col);
                        final Signal SIGNAL = DATUM.getSignal();
                        if (SIGNAL == null) {
                            continue;
                        }
                        DATUM.dispose();
                        i++;
                        for (JProgressBar progressBar : PROGRESS_BARS) {
                            progressBar.setString("Created signal "
                                    + i + ": " + SIGNAL.getTag());
                            progressBar.setValue(i);
                        }
                        signals.add(SIGNAL);
                    }
                    break;
            }
        }

    }
}

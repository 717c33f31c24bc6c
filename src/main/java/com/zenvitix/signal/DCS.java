package com.zenvitix.signal;
import com.zenvitix.gui.Skin;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Static helpers that derive date formats from sample text and read channel metadata from MES and
 * TDC binary files.
 */
public abstract class DCS {

  final static String SPLIT = "_SPLIT_";

  static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

  final static Pattern WINTS_TIME_PAT = Pattern.compile(
          "^(\\d{1,4}/\\d{1,2}/\\d{1,4} \\d{1,2}:\\d{2}:?\\d{0,2})(,|:?)(.*)$");

  /**
   * Returns a SimpleDateFormat pattern and an unanchored regex of the same shape. The sample must
   * be year-first or day-first with milliseconds; otherwise this throws IllegalArgumentException.
   */
  static String[] getDateFormat(String dt) {
    Pattern pat = Pattern.compile(
            "^\\d{4}([^\\d]+)\\d{1,2}[^\\d]+\\d{1,2} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?([AMPamp\\.]{0,4})\\s?([A-Z]{0,3})$");
    String f1, f2;
    Matcher m = pat.matcher(dt);
    if (m.matches()) {
      String sep = m.group(1);
      f1 = "yyyy" + sep + "MM" + sep + "dd HH:mm:ss.SSS";
      f2 = "\\d{4}" + sep + "\\d{1,2}" + sep + "\\d{1,2} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?[AMPamp\\.]{0,4}\\s?[A-Z]{0,3}";
    } else {
      pat = Pattern.compile(
              "^\\d{2}([^\\d]+)\\d{2}[^\\d]+\\d{4} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?([AMPamp\\.]{0,4})\\s?([A-Z]{0,3})$");
      if (!(m = pat.matcher(dt)).matches()) {
        throw new IllegalArgumentException(
                "Can't resolve date format: " + dt);
      }
      String sep = m.group(1);
      f1 = "dd" + sep + "MM" + sep + "yyyy HH:mm:ss.SSS";
      f2 = "\\d{1,2}" + sep + "\\d{1,2}" + sep + "\\d{4} (\\d{2}):\\d{2}:\\d{2}\\.\\d{3}\\s?[AMPamp\\.]{0,4}\\s?[A-Z]{0,3}";
    }

    String hour = m.group(2), am_pm = m.group(3), zone = m.group(4);

    // The sample's hour picks the hour letter. Without AM/PM, "24" needs k (1 to 24). With AM/PM,
    // "12" needs h (1 to 12) and any other hour needs K (0 to 11). Only this one sample is looked
    // at.
    if (am_pm.isEmpty()) {
      switch (hour) {
        case "24":
          f1 = f1.replace('H', 'k');
          break;
        default:
      }
    } else {
      switch (hour) {
        case "12":
          f1 = f1.replace('H', 'h') + " a";
          break;
        default:
          f1 = f1.replace('H', 'K') + " a";
      }
    }

    f1 += zone.isEmpty() ? "" : " z";

    return new String[]{f1, f2};
  }

  /**
   * Returns null when the line doesn't match WINTS_TIME_PAT or its date is neither year-first nor
   * slash-separated with a four-digit year last. A leading field of one or two digits is read as
   * the month.
   */
  static DateFormat getDateFormatWinTS(String line) {
    SimpleDateFormat out = null;
    Matcher timeMatcher = DCS.WINTS_TIME_PAT.matcher(line);
    if (timeMatcher.matches()) {
      String dt = timeMatcher.group(1);
      String[] formatStrings;

      if (dt.matches("^\\d{4}/\\d{1,2}/\\d{1,2}.*")) {
        formatStrings = new String[]{
          "yyyy/MM/dd HH:mm:ss",
          "yyyy/MM/dd HH:mm"
        };
      } else if (dt.matches("^\\d{1,2}/\\d{1,2}/\\d{4}.*")) {
        formatStrings = new String[]{
          "MM/dd/yyyy HH:mm:ss",
          "MM/dd/yyyy HH:mm"
        };
      } else {
        return null;
      }

      // Seconds are tried first. A value without seconds fails that parse and falls through to
      // HH:mm.
      for (String formatString : formatStrings) {
        out = new SimpleDateFormat(formatString, Locale.UK);
        try {
          out.parse(dt);
          break;
        } catch (ParseException e) {
        }
      }
    }

    if (out != null) {
      out.setTimeZone(Skin.GMT);
    }

    return out;
  }

  /**
   * A first field longer than two digits means year-first, otherwise day-first. Throws
   * IllegalArgumentException if no candidate parses the whole sample.
   */
  static DateTimeFormatter getDateTimeFormatter(String sample) {

    Pattern pattern = Pattern.compile(
            "(\\d{1,4})([^\\d]+)(\\d+)([^\\d]+)(\\d{1,4}).*?([AMPamp\\.]{0,4})");
    Matcher matcher = pattern.matcher(sample);

    if (matcher.matches()) {

      String dateFormat;

      if (matcher.group(1).length() > 2) {
        dateFormat = "yyyy" + matcher.group(2) + "MM" + matcher.group(4) + "dd";
      } else {
        dateFormat = "dd" + matcher.group(2) + "MM" + matcher.group(4) + "yyyy";
      }

      String am_pm = matcher.group(6);

      String[] timeFormats
              = am_pm.isEmpty()
              ? new String[]{dateFormat + " HH:mm:ss.SSS",
        dateFormat + " kk:mm:ss.SSS"}
              : new String[]{dateFormat + " KK:mm:ss.SSS a",
        dateFormat + " hh:mm:ss.SSS a"};

      // Text for the a field depends on the locale and is parsed case-sensitively by default.
      // Upper-case AM/PM therefore selects Locale.US and anything else Locale.UK.
      Locale l = am_pm.contains("M") ? Locale.US : Locale.UK;
      // HH is tried before kk, so kk is only used for hour 24. Likewise KK is tried before hh, so
      // hh only catches hour 12.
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

  static ChannelTableModel getMetaMES(Path path) throws FileNotFoundException, IOException {

    LOGGER.fine("Meta data " + path);

    try (FileChannel in = FileChannel.open(path, StandardOpenOption.READ)) {
      // Byte 0 is skipped. Byte 1 holds the length of the application string that follows. Strings
      // here use the platform default charset.
      in.position(1);
      ByteBuffer b = ByteBuffer.allocate(1);

      in.read(b);

      b.rewind();

      // Length bytes are signed. Values above 127 come out negative and allocate throws.
      byte appChars = b.get();
      b = ByteBuffer.allocate(appChars);

      in.read(b);
      b.rewind();

      String app = new String(b.array());

      in.read(ByteBuffer.allocate(1));

      b = ByteBuffer.allocate(256);

      in.read(b);
      b.rewind();

      // The first byte of this 256-byte block is the project name length. The rest of the block is
      // not used.
      String project = new String(b.array(), 1, b.get());

      // 24 bytes: short, start and end time as doubles, short, channel count int (2 + 8 + 8 + 2 +
      // 4).
      ByteBuffer par02 = ByteBuffer.allocate(24);
      par02.order(ByteOrder.LITTLE_ENDIAN);
      in.read(par02);
      par02.rewind();

      short headerShort = par02.getShort();

      // Times are spreadsheet serial day numbers in the 1900 date system, converted in Skin.GMT.
      Date[] dates = new Date[]{
        DateUtil.getJavaDate(par02.getDouble(), false, Skin.GMT, false),
        DateUtil.getJavaDate(par02.getDouble(), false, Skin.GMT, false)};

      short shortBeforeNChannels = par02.getShort();

      int n = par02.getInt();

      LOGGER.finer(String.format(
              "short: %d, start: %s, end: %s, short: %d, channels: %d",
              headerShort, dates[0], dates[1], shortBeforeNChannels, n));
      ChannelTableModel out = new ChannelTableModel(n);

      out.COMMENTS.put("file size", Skin.format(path.toFile().length()));
      out.COMMENTS.put("version", app);
      out.COMMENTS.put("project", project);
      out.COMMENTS.put("channels", String.format("%d", n));
      out.COMMENTS.put("start time", ChannelTableModel.DATE_FORMAT.format(
              dates[0]));
      out.COMMENTS.put("end time", ChannelTableModel.DATE_FORMAT.format(dates[1]));

      for (int i = 0; i < n; i++) {
        // 827 bytes per channel: 31 bytes of numbers, then three 256-byte length-prefixed strings
        // (768), then 28 more bytes. All of them are consumed below.
        b = ByteBuffer.allocate(827);
        b.order(ByteOrder.LITTLE_ENDIAN);
        in.read(b);
        b.rewind();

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
        out.CHANNELS.add(new ChannelTableModel.Channel(ints[0], name,
                desc,
                unit, 2,
                new double[]{double1, double2a}, dates, in.position()));
      }
      // skip the blocks whose offset field points at the position right after them
      do {
        // The block that fails this test has also been read, so the record scan starts right after
        // it. At end of file the buffer stays zeroed, so the offset is 0 and the loop stops.
        b = ByteBuffer.allocate(287);
        b.order(ByteOrder.LITTLE_ENDIAN);
        in.read(b);
      } while (b.getInt(17) == in.position());

      Map<Integer, Integer> nMap = new HashMap<>();

      // count the values per channel over the data records
      for (;;) {
        long position = in.position();
        long[] longs = new long[]{position, -1, -1, -1};

        // Record header layout: type byte at 0, time double at 1, three unsigned ints at 9, 13 and
        // 17, channel as unsigned short at 21, value count as unsigned short at 29.
        b = ByteBuffer.allocate(31);
        b.order(ByteOrder.LITTLE_ENDIAN);

        // At end of file nothing is read and the fresh buffer stays all zero, so recordType is 0
        // and the default branch returns. A short last read likewise leaves trailing zeros.
        in.read(b);
        b.rewind();
        byte recordType = b.get();
        double time = b.getDouble();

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

        switch (recordType) {
          case 1:
            nMap.put(chnl, nMap.get(chnl) + n);

            // Each value takes 13 bytes. 10 values skip 130 bytes, so the next header starts 31 +
            // 130 bytes after this one. n is at most 65535, so n * 13 fits in an int.
            in.position(in.position() + n * 13);

            break;
          default:

            // Channels with no type-1 record keep their count unchanged.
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

  static ChannelTableModel getMetaTDC(Path path) throws FileNotFoundException, IOException {
    DCS.LOGGER.fine("Meta data " + path);
    try (FileChannel o = FileChannel.open(path, StandardOpenOption.READ)) {
      // Header layout: "TDC" at 0, version short at 4, plant 12 to 75, source 76 to 139, producer
      // 144 to 239, times from 400, channel count at 504, base at 508. Gets are absolute, so no
      // rewind is needed.
      ByteBuffer b = ByteBuffer.allocate(512);
      b.order(ByteOrder.LITTLE_ENDIAN);
      o.read(b);
      String tdcStr = new String(b.array(), 0, 3, StandardCharsets.ISO_8859_1);
      String plant = new String(b.array(), 12, 64, StandardCharsets.ISO_8859_1);
      String source = new String(b.array(), 76, 64, StandardCharsets.ISO_8859_1);

      String producer = new String(b.array(), 144, 96, StandardCharsets.ISO_8859_1);

      if (!"TDC".equals(tdcStr)) {
        throw new AssertionError("This is no TDC file: " + path);
      }

      int position = b.getInt(504);

      int indexOfNull;
      // Case -1 falls through to default on purpose. The search starts at index 1, so a NUL in the
      // first byte does not cut the field.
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
      ChannelTableModel out = new ChannelTableModel(position);
      out.version = b.getShort(4);
      out.base = b.getInt(508);
      b.position(400);
      out.TIME_RANGE[0] = DateUtil.getJavaCalendar(b.getDouble(), false, Skin.GMT,
              false).getTime();
      out.TIME_RANGE[1] = DateUtil.getJavaCalendar(b.getDouble(), false, Skin.GMT,
              false).getTime();

      for (int i = 0; i < position; i++) {
        // 496 bytes per channel: number 4, tag 128, unit 64, name 256, a skipped int 4, two scale
        // floats 8, two times 16, data position 8, length 4. The last 4 bytes are left unread.
        b = ByteBuffer.allocate(496);
        b.order(ByteOrder.LITTLE_ENDIAN);
        o.read(b);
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
        // trim() also strips NUL padding from both ends, since it removes chars up to U+0020. The
        // NUL search below therefore only cuts at a NUL inside the text.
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
        long chnlPos = b.getLong(), chnlLen = b.getInt();
        len += 16 * chnlLen;
        out.CHANNELS.add(new ChannelTableModel.Channel(chnlNrOut, tag, name, unit,
                (int) chnlLen, scaling, times,
                chnlPos));
      }
      DateFormat dateFormatter = DateFormat.getDateTimeInstance();
      dateFormatter.setTimeZone(Skin.GMT);

      out.COMMENTS.put("file size", Skin.format(path.toFile().length()));
      out.COMMENTS.put("signals", String.format("%d", position));
      out.COMMENTS.put("source", source);
      out.COMMENTS.put("plant", plant);
      out.COMMENTS.put("producer", producer);
      out.COMMENTS.put("start time", dateFormatter.format(out.TIME_RANGE[0]));
      out.COMMENTS.put("end time", dateFormatter.format(out.TIME_RANGE[1]));

      for (String key : out.COMMENTS.keySet()) {
        DCS.LOGGER.finer(String.format("%12s: %s%n", key, out.COMMENTS.get(
                key)));
      }
      return out;
    }
  }

}

package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.KKS;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
 * Readers that turn several measurement file formats into signals.
 */
public abstract class DCS {

    final static Logger LOGGER = Logger.getLogger(DCS.class.getName());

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
        LOGGER.fine("Processing "+file);

        // get workbook
        Workbook workbook = WorkbookFactory.create(file);

        // settings for DeltaV workbooks
        EnumMap<XlsImport,Integer> map =  new EnumMap<>(XlsImport.class);
        // DeltaV layout handed to processXLS: the first sheet, with indices 8, 9 and 10 for the
        // names, tags and data rows.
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
        LOGGER.fine("Processing "+file);
        Set<Signal> out = new LinkedHashSet<>();

        // The whole file is read into memory as UTF-8, so bytes that are not valid UTF-8 throw
        // here. An empty file has no line 0 and throws below.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] line0 = lines.get(0).split("\t");

        // A header "Date\tTime\tA\tB" gives two signals.
        final int signalCount = line0.length - 2;   // first two columns hold date & time
        final int valueCount = lines.size() - 1;    // first line holds signal names
        System.out.println("signalCount: "+signalCount);
        System.out.println("valueCount: "+valueCount);

        Pattern cellPattern = Pattern.compile("\t");
        Pattern pmPattern = Pattern.compile("^(\\d{2}):\\d{2}:\\d{2}\\sPM"); // 02:42:44 PM

        // A header with only date and time, or a file with no data rows, yields an empty set.
        if (0 == signalCount || 0 == valueCount) {
            return out;
        }

        // data
        long[] time = new long[valueCount];
        double[][] valueMatrix = new double[signalCount][valueCount];
        String[] tags = new String[signalCount];
        System.arraycopy(line0, 2, tags, 0, signalCount);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss");
        // "Zulu" is UTC, so timestamps are read without any daylight-saving shift.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        for(int i = 0; i < valueCount; i++) {

            String line = lines.get(i+1);
            String[] values = cellPattern.split(line);

            // Rows are stored back to front. With 3 rows, the first row goes to index 2 and the
            // last to index 0.
            int idx = valueCount - i - 1;

            Matcher pmMatcher = pmPattern.matcher(values[1]);
            // matches() needs the whole cell to fit "hh:mm:ss PM". AM cells are left untouched.
            if (pmMatcher.matches()) {
                // add 12 h to hour, force this into 24 hour format
                values[1] = String.format("%2d%s", Integer.parseInt(pmMatcher.group(1),10) % 12 + 12,  values[1].substring(2));
            }

            // Date and time are joined with 'T' to fit the pattern. Parsing stops after the
            // seconds, so a trailing " PM" is ignored.
            time[idx] = dateFormat.parse(values[0] + "T" + values[1]).getTime();

            for(int j = 0; j < signalCount; j++) {
                // Commas are dropped as thousands separators, so "1,234.5" reads as 1234.5. An
                // empty cell becomes NaN.
                valueMatrix[j][idx] = values[j+2].isEmpty() ? Double.NaN : Num.parseDouble(values[j+2].replaceAll(",",""));
            }
        }

        // assemble Signals
        for(int j = 0; j < signalCount; j++) {
            Signal.Quantity quantity = Signal.Quantity.OTHER;
            Signal.Unit unit = Signal.Unit.none;    // TODO Honeywell units - extract from tags?
            String name = tags[j];
            // Keys are regular expressions, applied in map iteration order, so a later key sees
            // the result of earlier replacements.
            for (String key : map.keySet()) {
                name = name.replaceAll(key, map.get(key));
            }
            // The quantity is taken from the raw tag, not the renamed one. Codes not listed leave
            // OTHER, and a tag that fails to parse is logged while its signal is still added.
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
            // A failing Signal constructor drops only this column.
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
        LOGGER.fine("Processing "+file);

        if (null == model) {
            model = getMetaMES(file);
        }
        boolean[] skip = model.getSkips();

        final long bytes = file.toFile().length();
        final int nSignals = model.CHANNELS.size();
        List<Signal> out = new ArrayList<>(nSignals);

        // define data container
        Map<Integer, long[]> tMap = new HashMap<>();
        Map<Integer, double[]> vMap = new HashMap<>();
        Map<Integer, Integer> nMap = new HashMap<>();
        Map<Integer, ChannelTableModel.Channel> chnlMap = new HashMap<>();
        // Skipped channels never enter chnlMap, so their value blocks are stepped over below.
        for (int i = 0; i < nSignals; i++) {
            if (!skip[i]) {
                ChannelTableModel.Channel chnl = model.CHANNELS.get(i);
                chnlMap.put(chnl.NUMBER, chnl);
            }
        }

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {

            // channel block position of the last listed channel
            ChannelTableModel.Channel chan = model.CHANNELS.get(nSignals - 1);
            // Channel blocks are read starting at the offset of the last listed channel.
            channel.position(chan.OFFSET);

            // main block position
            ByteBuffer blockI;
            // 287-byte blocks are chained. The loop continues while the int at byte 17 points
            // right behind the block just read. Once it does not, the channel sits at the first
            // value block.
            do {
                blockI = ByteBuffer.allocate(287);
                blockI.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(blockI);
            } while (blockI.getInt(17) == channel.position()); // int at 17 links to the following block

            // value block position
            while (true) {
                for (StatusPanel statusPanel : statusPanels) {
                    // Progress is the file position over the file length.
                    statusPanel.setProgress((float) channel.position() / bytes);
                }

                // Each value block has a 31-byte head, and a first byte of 0 ends the data. A read
                // at end of file leaves the fresh buffer all zero, which also ends the loop.
                ByteBuffer headBuffer = ByteBuffer.allocate(31);
                headBuffer.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(headBuffer);
                headBuffer.rewind();

                byte check00 = headBuffer.get();
                if (check00 == 0) {
                    break;
                }

                // The channel number and sample count are unsigned 16-bit little-endian values, so
                // n is at most 65535.
                int key = Short.toUnsignedInt(headBuffer.getShort(21));
                int n = Short.toUnsignedInt(headBuffer.getShort(29));

                String pattern = "%d: %f, %s, %d";
                LOGGER.finer(String.format("channel: %d, n: %d", key, n));

                if (!chnlMap.containsKey(key)) {
                    // Each sample takes 13 bytes, so a foreign block with n = 100 is skipped by
                    // 1300 bytes.
                    channel.position(channel.position() + 13 * n);
                    continue;
                }

                // collect the data
                ByteBuffer dataBuffer = ByteBuffer.allocate(13 * n);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                channel.read(dataBuffer);
                dataBuffer.rewind();

                // Arrays are sized once from NUMBER_OF_VALUES. nMap counts how many slots are
                // filled, because one channel's samples may span several blocks.
                if (!nMap.containsKey(key)) {
                    ChannelTableModel.Channel chnl = chnlMap.get(key);
                    tMap.put(key, new long[chnl.NUMBER_OF_VALUES]);
                    vMap.put(key, new double[chnl.NUMBER_OF_VALUES]);
                    nMap.put(key, 0);
                }
                double[] v = vMap.get(key);
                long[] t = tMap.get(key);
                int k = nMap.get(key);

                for (int i = 0; i < n; i++) {
                    try {
                        // Sample layout: float value (4 bytes), double time (8), quality byte (1).
                        v[k + i] = dataBuffer.getFloat();

                        // The time is a spreadsheet day serial in the 1900 date system, read as
                        // GMT. Its fraction is the time of day, so .5 is noon.
                        t[k + i] = DateUtil.getJavaCalendar(dataBuffer.getDouble(), false, Skin.GMT, false).getTimeInMillis();

                        byte quality = dataBuffer.get();

                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest(String.format(pattern, i, v[k + i], new Date(t[k + i]), quality));
                        }

                        // Quality 0 marks the sample NaN. Any other quality keeps the value.
                        switch (quality) {
                            case 0:
                                v[k + i] = Double.NaN;
                                break;
                        }
                    } catch (BufferUnderflowException ex) {
                        LOGGER.log(Level.FINER, "Exceeded buffer limit.", ex);
                    }
                }
                // The fill counter advances by n even when the buffer ran short.
                nMap.put(key, k + n);
            }
        }

        for (ChannelTableModel.Channel chnl : model.CHANNELS) {
            if (!chnlMap.containsKey(chnl.NUMBER)) {
                continue;
            }
            try {
                // The unit string decides the quantity, using the unit's first listed quantity.
                Signal.Unit unit = Signal.Unit.getUnit(chnl.UNIT);
                Signal signal = new Signal(
                        tMap.get(chnl.NUMBER),
                        vMap.get(chnl.NUMBER),
                        unit.QUANTITIES[0],
                        unit,
                        chnl.DESCRIPTION,
                        chnl.NAME);
                // Samples marked NaN for quality 0 pass through DSP.discardNaN.
                signal = DSP.discardNaN(signal);

                // Sample-hold is set only when the model asks for it and the unit is exactly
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
        String SEPARATOR = separator;
        final int SIG_IDX = 0;              // first column of the timestamp

        //read lines
        String[] lines;
        String text = FileIO.loadASCII(file);
        // Placeholders such as "?", "?.?" or "???" become NaN before splitting.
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
        // Without a "Number of channels" line the count stays 0 and an empty set is returned.
        if (matcher.find()) {
            signalCount = Integer.parseInt(matcher.group(1),10);
        }

        Set<Signal> out = new LinkedHashSet<>(signalCount);

        // generate signal properties
        Signal.Quantity quantities[] = new Signal.Quantity[signalCount];
        Signal.Unit unit[] = new Signal.Unit[signalCount];
        for(int i = 0; i < signalCount; i++) {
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
                // This is the degree sign's UTF-8 bytes read one byte per character.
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
        Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern + " " + timePattern);
        // sample loop
        for(int i = 0; i < valueCount; i++) {
            // read one value line
            String line = lines[i+headerCount];
            // The separator is a regular expression, so a character such as "|" needs escaping.
            String[] split = line.split(SEPARATOR);
            // timestamp
            calendar.setTime(dateFormat.parse(split[SIG_IDX] + " " + split[SIG_IDX+1]));
            time[i] = calendar.getTimeInMillis();
            // signal loop
            for(int j = 0; j < signalCount; j++) {
                try{
                    data[j][i] = Num.parseDouble(split[j+timeCount]);
                } catch (NumberFormatException e) {    // string of unexpected format
                    data[j][i] = Double.NaN;
                }
            }
        } // value loop

        // assemble Signals
        for(int i = 0; i < signalCount; i++) {
            // The same time array is passed to every signal.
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
        LOGGER.fine("Processing " + file);

        long[] longTime;        // currently collected signal's timestamps
        double[] longValues;    // currently collected signal's data
        int valueCount = 0;

        if (!file.exists()) {
            // A missing file is reported by name before the package is opened.
            throw new Exception("Can't find: " + file.getName());
        }

        try (OPCPackage opcPackage = OPCPackage.open(file, PackageAccess.READ)) {

            XSSFReader reader = new XSSFReader(opcPackage);
            SharedStringsTable sharedStringsTable = reader.getSharedStringsTable();

            XMLReader parser = SAXHelper.newXMLReader();
            // The handler fills the static PISheetHandler fields that are read below.
            parser.setContentHandler(new PISheetHandler(sharedStringsTable));

            // Only the sheet with relationship id "rId1" is parsed. A parse error is logged, and
            // collection goes on with whatever the handler stored.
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

        for (int i = 0; i < PISheetHandler.SIGNAL_COUNT; i++) {

            // TIME and DATA are indexed [row][signal]. A zero timestamp ends a column, and
            // valueCount is the number of rows before it.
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
            Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
            calendar.setTimeInMillis(longTime[0]);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            time[0] = calendar.getTimeInMillis();
            System.arraycopy(longTime, 0, time, 1, valueCount);

            calendar.setTimeInMillis(longTime[valueCount - 1]);
            // Hour 24 rolls over to midnight of the following day.
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            time[valueCount + 1] = calendar.getTimeInMillis();

            double[] values = new double[valueCount + 2];
            // The padding samples repeat the first and last values, so the signal is flat to both
            // day edges.
            values[0] = longValues[0];
            System.arraycopy(longValues, 0, values, 1, valueCount);
            values[valueCount + 1] = longValues[valueCount - 1];

            Signal.Quantity quantity;
            Signal.Unit unit;
            // The unit is assumed from the KKS equipment code alone.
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
        LOGGER.fine("Processing "+file);

        if (null == model) {
            model = getMetaTDC(file);
        }
        boolean[] skip = model.getSkips();

        final int numberOfChannels = model.CHANNELS.size();
        List<Signal> out = new ArrayList<>(numberOfChannels);

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            // read all channels into data
            int sampleSize;
            // Version 0 samples are float days offset, float value and int check. Version 2 uses a
            // double days offset instead.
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

            // Progress is spread evenly across channels, whatever their sizes.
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
                long[] time = new long[n];
                double[] values = new double[n];

                // Stored times are offsets from the start of the channel's time range.
                long t0 = ch.TIME_RANGE[0].getTime();

                // read binary data zone per channel
                ByteBuffer buffer = ByteBuffer.allocate(ch.NUMBER_OF_VALUES * sampleSize);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                channel.position(ch.OFFSET);
                channel.read(buffer);
                buffer.rewind();

                // time offsets are in days
                for (int j = 0; j < ch.NUMBER_OF_VALUES; j++) {
                    switch (sampleSize) {
                        case 12:
                            // Offsets are days: 0.5 × 8.64e7 = 43,200,000 ms, 12 h after t0.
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
                    // A check word of 192 marks a valid sample and 0 an invalid one. Other values
                    // are printed, and the value is kept.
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
                // The lone value is repeated at the model's end time, giving a flat two-point
                // signal.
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

}

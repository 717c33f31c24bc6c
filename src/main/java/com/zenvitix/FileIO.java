package com.zenvitix;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.RepaintManager;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class for reading and writing generic outputs, XML documents and graphics from and to file.
 * 
 */
public class FileIO implements Printable {
   private final Component COMPONENT;
   
   public static final File USER_DIR = new File(System.getProperty("user.dir", "."));
   public static final File HOME_DIR = new File(System.getProperty("user.home", "."));
   public static final File TEST_DIR = new File(HOME_DIR, "Test");
   public static final File JAVA_DIR = new File(System.getProperty("java.home", "."));
   private static File lastExportGraphicsFile = null;

   // Cached non-validating builder
   private static DocumentBuilder xmlDocBuilder = null;

   // Enum =====================================================================
   public enum ManifestLocation {

      LOCAL, REMOTE;

      private final Attributes ATTRIBUTES = new Attributes();

      public Attributes getAttributes() {
         if (ATTRIBUTES.isEmpty()) {
            URLConnection conn;
            try {
               switch (this) {
                  case LOCAL:
                     URL url = FileIO.class.getResource(FileIO.class.getSimpleName() + ".class");
                     if (url == null) {
                        break;
                     }

                     conn = url.openConnection();
                     if (!(conn instanceof JarURLConnection)) {
                        break;
                     }

                     conn.setUseCaches(false);
                     ATTRIBUTES.putAll(((JarURLConnection) conn).getMainAttributes());
                     break;
                  case REMOTE:
                     URL urlLocal = FileIO.class.getProtectionDomain().getCodeSource().getLocation();
                     if (urlLocal == null) {
                        break;
                     }

                     URI codebase = getCodebase();
                     if (codebase == null) {
                        break;
                     }

                     URI uri = codebase.resolve(new File(urlLocal.toURI()).getName());
                     Path file = Files.createTempFile("remote", ".jar");
                     Proxy proxy = Network.getProxy();
                     switch (proxy.type()) {
                        case DIRECT:
                           conn = uri.toURL().openConnection();
                           break;
                        default:
                           conn = uri.toURL().openConnection(proxy);
                           Network.applyProxyAuth(conn);
                     }

                     conn.setUseCaches(false);
                     try (InputStream in = conn.getInputStream()) {
                        ReadableByteChannel readChannel = Channels.newChannel(in);
                        FileOutputStream outputStream = new FileOutputStream(file.toFile());
                        outputStream.getChannel().transferFrom(readChannel, 0, Integer.MAX_VALUE);
                     }

                     file.toFile().deleteOnExit();

                     JarFile jarFile = new JarFile(file.toFile());
                     ATTRIBUTES.putAll(jarFile.getManifest().getMainAttributes());
                     break;
                  default:
                     throw new AssertionError("Unsupported manifest location: " + this);
               }
            }
            catch (IOException | URISyntaxException ex) {
               Logger.getLogger(FileIO.class.getName()).log(Level.WARNING,
                     "Failure retrieving JAR manifest attributes.", ex);
            }
         }

         return ATTRIBUTES;
      }

      public String getVersion() {
         Attributes att = this.getAttributes();
         return att.containsKey(Attributes.Name.IMPLEMENTATION_VERSION) ? att.getValue(Attributes.Name.IMPLEMENTATION_VERSION) : "<unknown>";
      }
   }
   
   public enum Type {
      _3DZ("application/x-3d-objects",
            new FileNameExtensionFilter("3D Objects Files (*.3dz)", "3dz")),
      ADZ("application/x-annotated-data",
            new FileNameExtensionFilter("Annotated Data Files (*.adz)", "adz")),
      ASZ("application/x-annotated-signals",
            new FileNameExtensionFilter("Annotated Signals Files (*.asz)", "asz")),
      BDZ("application/x-block-diagram",
            new FileNameExtensionFilter("Block Diagram Files (*.bdz)", "bdz")),
      ASC("text/plain",
            new FileNameExtensionFilter("ASCII Plain Text Files (*.asc)", "asc")),
      BMP("image/bmp",
            new FileNameExtensionFilter("Bitmap Graphics Files (*.bmp)", "bmp", "dib")),
      CSV("text/csv",
            new FileNameExtensionFilter("Comma-Separated Values Files (*.csv)", "csv")),
      DXF("image/vnd.dxf",
            new FileNameExtensionFilter("Drawing Exchange Format Files (*.dxf)", "dxf")),
      SQL("application/sql",
            new FileNameExtensionFilter("SQL Database Files (*.sql)", "sql")),
      EPS("application/postscript",
            new FileNameExtensionFilter("Encapsulated PostScript Graphics Files (*.eps)", "eps")),
      GIF("image/gif",
            new FileNameExtensionFilter("Graphics Interchange Format Files (*.gif)", "gif")),
      JPEG("image/jpeg",
            new FileNameExtensionFilter("JPEG Graphics Files (*.jpg, *.jpeg)", "jpg", "jpeg")),
      LTM("application/x-ltm",
            new FileNameExtensionFilter("LTM Files (*.ltm)", "ltm")),
      M("text/x-matlab",
            new FileNameExtensionFilter("MATLAB Script Files (*.m)", "m")),
      MAT("application/x-matlab-data",
            new FileNameExtensionFilter("MATLAB Data Files (*.mat)", "mat")),
      MES("application/x-mes",
            new FileNameExtensionFilter("Messhaus Data Files (*.mes)", "mes")),
      NC("application/x-netcdf",
            new FileNameExtensionFilter("NetCDF-3 Files (*.nc)", "nc")),
      PDF("application/pdf",
            new FileNameExtensionFilter("Portable Document Format Files (*.pdf)", "pdf")),
      PNG("image/png",
            new FileNameExtensionFilter("Portable Network Graphics Files (*.png)", "png")),
      PS("application/postscript",
            new FileNameExtensionFilter("PostScript Graphics Files (*.ps)", "ps")),
      SVG("image/svg+xml",
            new FileNameExtensionFilter("Scalable Vector Graphics Files (*.svg)", "svg")),
      TDC("application/x-tdc",
            new FileNameExtensionFilter("DCDAT Files (*.dcdat)", "dcdat")),
      TIFF("image/tiff",
            new FileNameExtensionFilter("Tagged Image File Format Files (*.tiff)", "tiff")),
      XLS("application/vnd.ms-excel",
            new FileNameExtensionFilter("Microsoft Office Excel 97-2003 Workbooks (*.xls)", "xls")),
      XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            new FileNameExtensionFilter("Microsoft Office Excel 2007 Workbooks (*.xlsx)", "xlsx")),
      XLS_XLSX(null,
            new FileNameExtensionFilter("Microsoft Office Excel Workbooks (*.xlsx, *.xls)", "xlsx", "xls")),
      XML("text/xml",
            new FileNameExtensionFilter("Extesible Markup Language Files (*.xml)", "xml")),
      XMLZ("application/octet-stream",
            new FileNameExtensionFilter("Compressed XML Files (*.xmlz)", "xmlz"));

      public final String MIME_TYPE;
      public final FileNameExtensionFilter FILE_FILTER;

      Type(String mimeType, FileNameExtensionFilter fileFilter) {
         MIME_TYPE = mimeType;
         FILE_FILTER = fileFilter;
      }

      public String getDescription() {
         String out = FILE_FILTER.getDescription();
         out = out.substring(0, out.indexOf(" (*."));
         int idx = out.indexOf(" Files");
         return idx > 0 ? out.substring(0, idx) : out;
      }

      @Override
      public String toString() {
         return FILE_FILTER.getDescription();
      }
   }

   // Inner Classes ============================================================
   public static class CutAction extends DefaultEditorKit.CutAction {

      public CutAction() {
         super();

         super.putValue(Action.ACCELERATOR_KEY, AbstractStandardAction.Type.CUT.accelerator);
         super.putValue(Action.LARGE_ICON_KEY, new ImageIcon(AbstractStandardAction.
               getImage(AbstractStandardAction.Type.CUT, new Dimension(20, 20))));
         super.putValue(Action.NAME, AbstractStandardAction.Type.CUT.name);
         super.putValue(Action.SHORT_DESCRIPTION, AbstractStandardAction.Type.CUT.shortDescription);
         super.putValue(Action.SMALL_ICON, new ImageIcon(AbstractStandardAction.
               getImage(AbstractStandardAction.Type.CUT, new Dimension(20, 20))));
      }
   }

   public static class EditAction extends TextAction {

      AbstractStandardAction.Type button;
      JTextComponent textComponent;

      public EditAction(AbstractStandardAction.Type type, JTextComponent target) {
         super(type.name);

         this.button = type;
         this.textComponent = target;

         super.putValue(Action.ACCELERATOR_KEY, type.accelerator);
         super.putValue(Action.LARGE_ICON_KEY,
               new ImageIcon(AbstractStandardAction.getImage(type, new Dimension(30, 30))));
         super.putValue(Action.MNEMONIC_KEY, type.mnemonic);
         super.putValue(Action.SHORT_DESCRIPTION, type.shortDescription);
         super.putValue(Action.SMALL_ICON,
               new ImageIcon(AbstractStandardAction.getImage(type, new Dimension(20, 20))));
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         switch (button) {
            case CUT:
               textComponent.cut();
               break;
            case COPY:
               textComponent.copy();
               break;
            case PASTE:
               textComponent.paste();
               break;
            default:
               break;
         }
      }
   }

   public static class FileOpenEvent extends ActionEvent {

      private final File FILE;

      public FileOpenEvent(Object source, File file) {
         super(source, 1001, "open");
         FILE = file;
      }

      public File getFile() {
         return FILE;
      }
   }

   public interface FileIoListener {

      public boolean fileOpenRequest(FileOpenEvent ae);
   }

   // Constants ================================================================
   private static final PrintRequestAttributeSet PRINT_SETUP = new HashPrintRequestAttributeSet();
   
   // Constants ================================================================
   public static final String NS = "http://www.zenvitix.com/ns/2009/HumEngLib";
   public static final String SVGNS = "http://www.w3.org/2000/svg";
   public static final String SCHEMA = "/xml/HumEngLib.xsd";

   // XML Element Names
   public static final String RECENT_FILE_ELEMENT_NAME = "recent-file";
   public static final String RECENT_FILES_ELEMENT_NAME = "recent-files";

   // Log ======================================================================
   private static final Logger logger;

   static {
      System.setProperty("java.util.logging.SimpleFormatter.format",
            "%1$tl:%1$tM:%1$tS\t%4$s %2$s: %5$s%n");

      // Logger
      logger = Logger.getLogger(FileIO.class.getName());
   }

   // Constructors =============================================================
   public FileIO(Component component) {
      super();

      COMPONENT = component;
   }

   // Public Methods ===========================================================
   public static synchronized void addRecentFile(Element element, File file) {
      if (element == null || file == null) {
         return;
      }

      Set<File> files = new LinkedHashSet<>(101);
      files.add(file);
      files.addAll(getRecentFiles(element));

      Document doc = element.getOwnerDocument();

      // Remove all children
      for (NodeList children = element.getChildNodes(); children.getLength() > 0;) {
         element.removeChild(children.item(0));
      }

      // Restrict to 100 entries
      int j = 0;
      for (File recentFile : files) {
         Element recentElement = doc.createElementNS(NS, RECENT_FILE_ELEMENT_NAME);
         recentElement.setTextContent(recentFile.getAbsolutePath());
         element.appendChild(recentElement);

         if (++j > 99) {
            break;
         }
      }
   }

   @Deprecated
   public static Set<JMenuItem> createRecentFilesMenu(Element element, final FileIoListener listener) {
      Set<JMenuItem> out = new LinkedHashSet<>();
      int i = 0;

      // Get all recent files from the element's children
      for (final File file : getRecentFiles(element)) {
         String[] parts = getFileParts(file);
         final JMenuItem menuItem = new JMenuItem(String.format("%d    %s%s", i, parts[1], parts[2]), KeyEvent.VK_0 + i++);
         menuItem.setEnabled(false);
         menuItem.addActionListener((ActionEvent ae) -> {
            if (listener.fileOpenRequest(new FileOpenEvent(menuItem, file))) {
               addRecentFile(element, file);
            }
         });

         out.add(menuItem);

         setToolTip(menuItem, file);
      }

      return out;
   }

   private static boolean checkFile(File file) {
      boolean ok = false;
      try {
         file.createNewFile();
         ok = true;
      } catch (IOException ioe) {
         System.err.println("checkFile: failure creating file: " + file);
      }
      return ok;
   }

   public static void compressXML(File file, Document document)
         throws FileNotFoundException, IOException {
      makeFolder(file.getParentFile());
      try (GZIPOutputStream gzipStream = new GZIPOutputStream(new FileOutputStream(file))) {
         outputXML(gzipStream, document);
      } catch (TransformerException ex) {
         throw new IOException(ex);
      }
   }

   public static Document decompressXML(File file)
         throws FileNotFoundException, IOException, ParserConfigurationException, SAXException {
      FileInputStream fileStream = new FileInputStream(file);
      BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
      GZIPInputStream gzipStream = new GZIPInputStream(bufferedStream);
      return getXMLDocumentBuilder().parse(gzipStream);
   }

   /**
    * Get the current location of the application.
    *
    * @param cls Class whose code source location is used,
    * @return File of the application, may be a file or directory
    */
   public static File getAppFile(Class cls) {
      return new File(cls.getProtectionDomain().getCodeSource().getLocation().getFile());
   }

   public static File getAppDir(String appName) {
      File out;

      String osName = System.getProperty("os.name");
      if (osName.startsWith("Windows")) {
         // *** Local ***
         out = new File(HOME_DIR, "AppData");
         if (!out.exists()) {
            out = out.getParentFile();
         }
         out = new File(out, "Local");
         if (!out.exists()) {
            out = out.getParentFile();
         }

         // *** Local appData ***
         out = new File(out, "Acme");
         if (!out.exists()) {
            try {
               if (!out.mkdir()) {
                  out = out.getParentFile();
               }
            } catch (SecurityException ex) {
               System.err.println(ex);
               out = out.getParentFile();
            }
         }
      } else if (osName.startsWith("Mac") || osName.startsWith("iOS")) {
         out = new File(HOME_DIR, "Library");
         if (out.exists()) {
            out = new File(out, "Application Support");
            if (!out.exists()) {
               out = out.getParentFile();
            }
         } else {
            out = out.getParentFile();
         }

         out = new File(out, FileIO.class.getPackage().getName());
         if (!out.exists()) {
            try {
               if (!out.mkdir()) {
                  out = out.getParentFile();
               }
            } catch (SecurityException ex) {
               System.err.println(ex);
               out = out.getParentFile();
            }
         }
      } else if (osName.startsWith("Linux") || osName.startsWith("SunOS")) {
         out = new File(HOME_DIR, ".acme");
         if (!out.exists()) {
            try {
               if (!out.mkdir()) {
                  return HOME_DIR;
               }
            } catch (SecurityException ex) {
               System.err.println(ex);
               return HOME_DIR;
            }
         }
      } else {
         out = HOME_DIR;  // Fallback
      }

      // *** User product ***
      out = new File(out, appName);
      if (!out.exists()) {
         try {
            if (!out.mkdirs()) {
               out = out.getParentFile();
            }
         } catch (SecurityException ex) {
            System.err.println(ex);
            out = out.getParentFile();
         }
      }

      return out;
   }

   public static URI getCodebase() {
      Attributes att = ManifestLocation.LOCAL.getAttributes();
      Attributes.Name keyCodebase = new Attributes.Name("Codebase");
      return att.containsKey(keyCodebase) ? URI.create(att.getValue(keyCodebase)) : null;
   }

   /**
    * Return the element itself or its first child element with the specified local name.
    *
    * @param element Element the element to search through,
    * @param name String the locally qualified name of the element,
    * @return Element, or null if not found,
    * @throws java.lang.IllegalArgumentException thrown if the element or name are null.
    */
   public static Element getElement(Element element, String name) {
      if (element == null) {
         throw new IllegalArgumentException("element == null, name: " + name);
      }
      if (name == null) {
         throw new IllegalArgumentException("name == null");
      }

      // Check all [Element] children
      if (name.equals(element.getLocalName())) {
         return element;
      } else {
         NodeList children = element.getChildNodes();
         for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            switch (child.getNodeType()) {
               case Node.ELEMENT_NODE:
                  if (name.equals(child.getLocalName())) {
                     return (Element) child;
                  }
                  break;
               default:
                  // Nothing to do
            }
         }
      }

      return null;
   }

   public static Element getElementByID(Document doc, String tagName, String id) {
      // Check if XML Schema has identified Element
      Element out = doc.getElementById(id);
      if (out != null) {
         return out;
      }

      // Iterate over all Elements
      NodeList elements = doc.getElementsByTagName(tagName);
      for (int i = 0; i < elements.getLength(); i++) {
         Element element = (Element) elements.item(i);
         if (element.hasAttribute("id") && element.getAttribute("id").equals(id)) {
            return element;
         }
      }

      return null;
   }

   /**
    * Return parent, filename(without suffix) and suffix of the File.
    *
    * @param file File to retrieve the various parts for,
    * @return String[] containing parent name, filename (without extension), suffix (includes dot)
    */
   public static String[] getFileParts(File file) {
      String folder = file.getParent();
      String fileName = file.getName();
      int periodIndex = fileName.lastIndexOf(".");

      return periodIndex < 0
            ? new String[]{folder, fileName, ""}
            : new String[]{folder, fileName.substring(0, periodIndex), fileName.substring(periodIndex)};
   }

   /**
    * Retrieve all files at equal or a leaf level from the parent directory specified, according to
    * the following top-(down) directory structure:
    * <pre>
    * forAll dir in rootdir 
    *     ...dir.mkdir(yyyy)         // $MATCH
    *     forAll $MATCH in dir 
    *         ...$MATCH.mkdir(mm)    // $MATCH
    *         forAll $MATCH in dir 
    *             loadAll($MATCH) 
    *             ...$MATCH.mkdir(dd)    // $MATCH
    *             forAll $MATCH in dir 
    *                 loadAll($MATCH)    ...dir.mkdir(ddd) // $MATCH forAll $MATCH in dir
    *                 loadAll($MATCH) 
    * </pre>
    *
    * @param dir Path of the root directory to search for files,
    * @param prefix String filename must begin with prefix to be retrieved,
    * @param timeRange long[] representing start and end time, inclusive, in [ms] since January 1,
    * 1970, 00:00:00 GMT,
    * @param extension String filename must have extension to be retrieved,
    * @return Set containing all Files whose names end with extension and start with prefix,
    * @throws java.io.IOException if any of the directories passed can't be found or parsed.
    */
   public static Set<File> getFiles(Path dir, String prefix, long[] timeRange, final String extension)
         throws IOException {
      HashSet<String> prefixes = new HashSet<>();
      prefixes.add(prefix);

      return getFiles(dir, prefixes, timeRange, extension);
   }

   /**
    * Retrieve all files at equal or a leaf level from the parent directory specified, according to
    * the following top-(down) directory structure:
    * <pre>
    * forAll dir in rootdir 
    *     ...dir.mkdir(yyyy)         // $MATCH
    *     forAll $MATCH in dir 
    *         ...$MATCH.mkdir(mm)    // $MATCH
    *         forAll $MATCH in dir 
    *             loadAll($MATCH) 
    *             ...$MATCH.mkdir(dd)    // $MATCH
    *             forAll $MATCH in dir 
    *                 loadAll($MATCH)    ...dir.mkdir(ddd) // $MATCH forAll $MATCH in dir
    *                 loadAll($MATCH) 
    * </pre>
    *
    * @param dir Path of the root directory to search for files,
    * @param prefixes Collection of Strings filename must begin with one of the prefixes to be
    * retrieved,
    * @param timeRange long[] representing start and end time, inclusive, in [ms] since January 1,
    * 1970, 00:00:00 GMT,
    * @param extension String filename must have extension to be retrieved,
    * @return Set containing all Files whose names end with extension and start with one of the
    * prefixes,
    * @throws java.io.IOException if any of the directories passed can't be found or parsed.
    */
   public static Set<File> getFiles(Path dir, final Collection<String> prefixes, final long[] timeRange, final String extension)
         throws IOException {
      if (dir == null) {
         throw new IllegalArgumentException("dir == null");
      }
      if (timeRange == null) {
         throw new IllegalArgumentException("timeRange == null");
      }
      if (timeRange.length != 2) {
         throw new IllegalArgumentException("timeRange != 2");
      }

      // Bail if directory doesn't exist
      final Set<File> out = new HashSet<>();
      if (!dir.toFile().exists()) {
         return out;
      }

      final String ext = extension.startsWith(".") ? extension : "." + extension;
      final ParsePosition position = new ParsePosition(0);
      final long[] thisRange = new long[2];
      final DateFormat dateFormat = Skin.getDateFormatUTC();
      final DateFormat dayFormat = Skin.getDayFormatUTC();
      final Calendar cal = Skin.getCalendarUTC();

      FileSystem fileSystem = FileSystems.getDefault();
      final ArrayList<PathMatcher> pathMatchers = new ArrayList<>(prefixes.size());
      for (String prefix : prefixes) {
         pathMatchers.add(fileSystem.getPathMatcher("glob:" + prefix + "*" + ext));
      }
      final Pattern datePattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
      SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
         @Override
         public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            boolean anyMatch = false;
            Path fileName = file.getFileName();
            for (PathMatcher pathMatcher : pathMatchers) {
               anyMatch |= pathMatcher.matches(fileName);
               if (anyMatch) {
                  break;
               }
            }

            // Check file name
            if (!anyMatch) {
               // No filename match, continue search
               return FileVisitResult.CONTINUE;
            }

            // Check 1st date in filename
            String name = fileName.toString();
            Matcher dateMatcher = datePattern.matcher(name);
            if (!dateMatcher.find()) {
               // No date found, continue search
               return FileVisitResult.CONTINUE;
            }

            try {
               // Filename potentially matches, parse time range
               position.setIndex(dateMatcher.start());
               Date date = dateFormat.parse(name, position);
               // Try reduced precision (day instead of millisecond)
               if (date == null) {
                  date = dayFormat.parse(name, position);
                  if (date == null) {
                     return FileVisitResult.CONTINUE;
                  }
               }

               cal.setTime(date);
               thisRange[0] = cal.getTimeInMillis();

               if (dateMatcher.find()) {
                  // Attempt to find upper date, ends at next range match
                  position.setIndex(dateMatcher.start());
                  date = dateFormat.parse(name, position);
                  if (date == null) {
                     date = dayFormat.parse(name, position);
                  }
                  cal.setTime(date);
               } else {
                  // Otherwise assume a range of one day from the begin
                  cal.add(Calendar.DAY_OF_MONTH, 1);
               }
               thisRange[1] = cal.getTimeInMillis();

               // Filename parsed with plausible date range, check overlap
               if (thisRange[1] < timeRange[0] || thisRange[0] > timeRange[1]) {
                  return FileVisitResult.CONTINUE;
               }

               // File is in range
               out.add(file.toFile());
            } catch (Exception ex) {
               System.err.println("Failure parsing filename: " + name);
            }

            // Always continue...
            return FileVisitResult.CONTINUE;
         }
      };

      // Walk the month directories, else the year directories, else the whole directory
      Set<Path> monthDirs = new HashSet<>(), yearDirs = new HashSet<>();
      cal.setTimeInMillis(timeRange[0]);
      cal.add(Calendar.DAY_OF_MONTH, -2);  // Overshoot the start of the range
      while (cal.getTimeInMillis() < timeRange[1]) {
         cal.add(Calendar.DAY_OF_MONTH, 1);
         Path monthDir = dir.resolve(getRelativePath(cal.getTimeInMillis(), Calendar.YEAR + Calendar.MONTH));
         if (monthDir.toFile().exists()) {
            monthDirs.add(monthDir);
         }
      }
      for (Path monthDir : monthDirs) {
         Files.walkFileTree(monthDir, visitor);
      }
      if (monthDirs.isEmpty()) {
         cal.setTimeInMillis(timeRange[0]);
         cal.add(Calendar.DAY_OF_MONTH, -2);
         while (cal.getTimeInMillis() < timeRange[1]) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Path yearDir = dir.resolve(getRelativePath(cal.getTimeInMillis(), Calendar.YEAR));
            if (yearDir.toFile().exists()) {
               yearDirs.add(yearDir);
            }
         }
         for (Path yearDir : yearDirs) {
            Files.walkFileTree(yearDir, visitor);
         }
      }
      if (monthDirs.isEmpty() && yearDirs.isEmpty()) {
         Files.walkFileTree(dir, visitor);
      }

      return out;
   }

   /**
    * Consume the input stream to populate a return String.
    *
    * @param stream InputStream to read,
    * @return String of contents of the stream.
    */
   public static String getInputStreamAsString(InputStream stream) {
      final int BUFFER_SIZE = 1024;
      char[] buffer = new char[BUFFER_SIZE];
      StringBuilder builder = new StringBuilder();
      int read;

      try (InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
         while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
            builder.append(buffer, 0, read);
         }
      } catch (IOException ex) {
         // Nothing to do
      }

      return builder.toString();
   }

   /**
    * Return all files from the children of the Element named as indicated with the
    * RECENT_FILE_ELEMENT_NAME constant. Purpose is to retain a consistent RecentFiles list.
    *
    * @param element Element containing the recent file elements,
    * @return Set of File elements found.
    */
   public static synchronized Set<File> getRecentFiles(Element element) {
      Set<File> out = new LinkedHashSet<>();
      if (element == null) {
         return out;
      }

      // Get all recent files from the element's children
      NodeList children = element.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         if (RECENT_FILE_ELEMENT_NAME.equals(child.getLocalName())) {
            out.add(new File(child.getTextContent()));
         }
      }

      return out;
   }

   /**
    * Generate the relative path for a given time and level of "detail".
    *
    * @param time long number of milliseconds since January 1, 1970, 00:00:00 GMT,
    * @param fields int selecting the levels: any positive value starts with the year, the remainder
    * adds Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH or Calendar.DAY_OF_YEAR
    * levels (Calendar.DAY_OF_WEEK adds month and day of month),
    * @return Path relative to "".
    */
   public static Path getRelativePath(long time, int fields) {
      Calendar cal = Skin.getCalendarUTC();
      cal.setTimeInMillis(time);

      Path out = Paths.get("");
      // The year is always the top level
      if (fields > 0) {
         out = out.resolve(String.valueOf(cal.get(Calendar.YEAR)));
         fields--;
      }
      while (fields > 0) {
         switch (fields) {
            case Calendar.MONTH:
            case Calendar.DAY_OF_WEEK:
               out = out.resolve(String.format("%02d", cal.get(Calendar.MONTH) + 1));
               fields -= Calendar.MONTH;
               break;
            case Calendar.WEEK_OF_YEAR:
               out = out.resolve(String.format("%02d", cal.get(Calendar.WEEK_OF_YEAR)));
               fields -= Calendar.WEEK_OF_YEAR;
               break;
            case Calendar.DAY_OF_MONTH:
               out = out.resolve(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
               fields -= Calendar.DAY_OF_MONTH;
               break;
            case Calendar.DAY_OF_YEAR:
               out = out.resolve(String.format("%03d", cal.get(Calendar.DAY_OF_YEAR)));
               fields -= Calendar.DAY_OF_YEAR;
               break;
            default:
               // Unsupported field
               return out;
         }
      }

      return out;
   }

   /**
    * Obtain the InputStream of a resource in the /rsc/ folder.
    *
    * @param resource String name of the resource,
    * @return InputStream of the resource,
    */
   public static InputStream getResourceAsStreamOBS(String resource) {
      return FileIO.class.getResourceAsStream("/rsc/" + resource);
   }

   /**
    * Consume the input stream for the resource to return its value.
    *
    * @param resource String name of the resource,
    * @return String contents of the resource,
    */
   public static String getResourceAsString(String resource) {
      InputStream in = FileIO.class.getResourceAsStream(resource);
      return getInputStreamAsString(in);
   }

   /**
    * Copy the resource to the local working directory with the same name, return handle. If the
    * File already exists, nothing is done. If the target File couldn't be written, the File will not
    * exist.
    *
    * @param resource String name of the resource,
    * @return File referencing the local resource
    */
   public static File copyResource(String resource) {
      File file = new File(resource);
      copyResource(resource, file);

      return file;
   }

   /**
    * Copy the resource from the JAR and save as local File. If the File already exists, nothing is
    * done. If the target File couldn't be written, the File will not exist.
    *
    * @param resource String name of the resource to copy,
    * @param file File to save resource to.
    */
   public static void copyResource(String resource, File file) {
      if (file.exists()) {
         return;  // Bail if file exists
      }

      final int BUFFER_SIZE = 1024;
      byte[] bytes = new byte[BUFFER_SIZE];

      InputStream inputStream = FileIO.class.getResourceAsStream(resource);
      int read;
      try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
         while ((read = inputStream.read(bytes)) != -1) {
            fileOutputStream.write(bytes, 0, read);
         }
         fileOutputStream.flush();

         inputStream.close();
      } catch (IOException ex) {
         logger.log(Level.SEVERE, "Failure copying resource: " + resource, ex);
      }
   }

   public static void exportGraphics(final JComponent comp) {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setApproveButtonMnemonic(KeyEvent.VK_E);
      fileChooser.setCurrentDirectory(lastExportGraphicsFile == null ? null : lastExportGraphicsFile.getParentFile());
      fileChooser.setSelectedFile(lastExportGraphicsFile == null ? null : lastExportGraphicsFile);
      fileChooser.setDialogTitle("Export Graphics");
      fileChooser.setFileHidingEnabled(true);
      fileChooser.setMultiSelectionEnabled(false);

      // Just add in Type order
      List<String> imageWriters = Arrays.asList(ImageIO.getWriterFormatNames());
      for (Type type : Type.values()) {
         if (imageWriters.contains(type.name())) {
            fileChooser.addChoosableFileFilter(type.FILE_FILTER);
         }
      }

      int option = fileChooser.showDialog(comp, "Export");
      switch (option) {
         case JFileChooser.APPROVE_OPTION:
            File file = fileChooser.getSelectedFile();
            FileFilter fileFilter = fileChooser.getFileFilter();

            // Nothing selected
            if (file == null) {
               return;
            }

            // Ensure correct extension
            if (!fileFilter.accept(file)) {
               // Filter is a FileNameExtensionFilter
               file = new File(file.getParentFile(),
                     file.getName() + "." + ((FileNameExtensionFilter) fileFilter).getExtensions()[0]);
            }

            // Remember to avoid jumping around...
            lastExportGraphicsFile = file;

            // Finalize
            final File exportFile = file;

            // Try to export figure
            comp.setCursor(Skin.WAIT_CURSOR);

            // Prepare to export figure, restore the cursor when finished
            final JComponent comp_ = comp;
            final SwingWorker<String, Void> exportTask = new SwingWorker<String, Void>() {
               @Override
               public String doInBackground() {
                  try {
                     FileIO.store(exportFile, comp_);
                     return "";
                  } catch (IOException ex) {
                     return ex.getMessage();
                  }
               }

               @Override
               public void done() {
                  try {
                     String result = get();
                  } catch (InterruptedException | ExecutionException ex) {
                     // Nothing to do
                  }

                  // Restore default cursor
                  comp_.setCursor(null);
               }
            };

            if (file.exists()) {
               // File exists, ask for confirmation...
               final JButton[] buttons = new JButton[]{
                  new JButton(new AbstractAction("OK") {

                     @Override
                     public void actionPerformed(ActionEvent ae) {
                        ((Window) ((JComponent) ae.getSource()).getTopLevelAncestor()).dispose();
                        exportTask.execute();
                     }
                  }),
                  new JButton(new AbstractAction("Cancel") {

                     @Override
                     public void actionPerformed(ActionEvent ae) {
                        ((Window) ((JComponent) ae.getSource()).getTopLevelAncestor()).dispose();
                        comp_.setCursor(null);
                     }
                  })
               };

               buttons[0].setMnemonic(KeyEvent.VK_O);
               buttons[1].setMnemonic(KeyEvent.VK_C);

               Skin.showOptionDialog(new JFrame("Export Graphics"),
                     String.format("Overwrite existing file?\n%s", file),
                     buttons, null, comp);
            } else {
               // File doesn't exist, execute export
               exportTask.execute();
            }
            break;
         case JFileChooser.CANCEL_OPTION:
         default:
            // Nothing to do
      }
   }

   public static File getResource(String filename) {
      File file = null;
      URL url = FileIO.class.getClassLoader().getResource("rsc/" + filename);
      System.err.println("URL: " + url);

      try {
         URI uri = url.toURI();
         System.err.println("URI:                          " + uri);
         System.err.println("URI.getAuthority:             " + uri.getAuthority());
         System.err.println("URI.getFragment:              " + uri.getFragment());
         System.err.println("URI.getHost:                  " + uri.getHost());
         System.err.println("URI.getPath:                  " + uri.getPath());
         System.err.println("URI.getQuery:                 " + uri.getQuery());
         System.err.println("URI.getRawAuthority:          " + uri.getRawAuthority());
         System.err.println("URI.getRawFragment:           " + uri.getRawFragment());
         System.err.println("URI.getRawPath:               " + uri.getRawPath());
         System.err.println("URI.getRawQuery:              " + uri.getRawQuery());
         System.err.println("URI.getRawSchemeSpecificPart: " + uri.getRawSchemeSpecificPart());
         System.err.println("URI.getScheme:                " + uri.getScheme());
         System.err.println("URI.getSchemeSpecificPart:    " + uri.getSchemeSpecificPart());
         System.err.println("URI.toASCIIString:            " + uri.toASCIIString());

         file = new File(uri.getSchemeSpecificPart().replace("file:", ""));
         System.err.println("File: " + file);
      } catch (URISyntaxException ex) {
         logger.log(Level.SEVERE, "Failure getting resource: " + filename, ex);
      }

      return file;
   }

   /**
    * Parse XML Document for xml-stylesheet processing instruction, return File reference.
    *
    * @param document Document to be parsed,
    * @return File referencing the stylesheet file.
    */
   public static File getStylesheet(Document document) {
      // Check all [ProcessingInstruction] children
      NodeList children = document.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         switch (child.getNodeType()) {
            case Node.PROCESSING_INSTRUCTION_NODE:
               if (child.getNodeName().equals("xml-stylesheet")) {
                  return new File(child.getNodeValue());
               }
               break;
            default:
               // Nothing to do
         }
      }

      return null;
   }

   /**
    * Return the value of the first text child of the node.
    *
    * @param node Node to get value of,
    * @return String representing the value of the first text child, or an empty String.
    */
   public static String getTextContent(Node node) {
      // Search through children
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         switch (child.getNodeType()) {
            case Node.TEXT_NODE:
               return child.getNodeValue();
            default:
               // Nothing to do
         }
      }

      // No text child found
      return "";
   }

   /**
    * Return a valid filename, with invalid characters removed.
    *
    * @param fileName String to be used as the filename,
    * @return String representing a valid filename.
    */
   public static String getValidFileName(String fileName) {
      return getValidFileName(fileName, "");
   }

   /**
    * Return a valid filename, with invalid characters replaced with the replacement.
    *
    * @param fileName String to be used as the filename,
    * @param replacement String to be used to replace invalid characters,
    * @return String representing a valid filename.
    */
   public static String getValidFileName(String fileName, String replacement) {
      if (fileName == null || fileName.trim().isEmpty()) {
         throw new IllegalArgumentException("No file name: " + fileName);
      }
      if (fileName.toUpperCase().matches("(CON|PRN|AUX|NUL|COM\\d|LPT\\d)")) {
         throw new IllegalArgumentException("Reserved file name: " + fileName);
      }

      // Forbidden characters are: < > : " / \ | ? *
      return fileName.replaceAll("[<>:\"/\\\\|?*]", replacement);
   }

   /**
    * Get the namespace aware XML Document builder without validating.
    *
    * @return Document builder.
    * @throws ParserConfigurationException if a DocumentBuilder cannot be created which satisfies the
    * configuration requested
    */
   private static DocumentBuilder getXMLDocumentBuilder() throws ParserConfigurationException {
      if (xmlDocBuilder == null) {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // Don't resolve external entities
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         xmlDocBuilder = factory.newDocumentBuilder();
      }
      return xmlDocBuilder;  // Don't validate
   }

   /**
    * Get the XML Document builder, validating input.
    *
    * @param schemas optional schema to validate input on or null if no validation is desired,
    * @return Document builder.
    * @throws ParserConfigurationException if a DocumentBuilder cannot be created which satisfies the
    * configuration requested
    * @throws SAXException if the schema could not be parsed
    */
   public static DocumentBuilder getXMLDocumentBuilder(Source... schemas)
         throws ParserConfigurationException, SAXException {
      if (schemas == null || schemas.length == 0) {
         return getXMLDocumentBuilder();
      }

      // Turn DocumentBuilder into a validating parser
      SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setFeature("http://apache.org/xml/features/validation/schema", true);
      docFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
      // Don't resolve external entities
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setIgnoringElementContentWhitespace(true);
      docFactory.setNamespaceAware(true);
      docFactory.setSchema(schemaFactory.newSchema(schemas));
      docFactory.setValidating(true);

      // Create DocumentBuilder
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      // Use the default error handler
      docBuilder.setErrorHandler(null);

      return docBuilder;
   }

   /**
    * Guess the encoding of the specified file by sequentially parsing all lines using the ASCII,
    * UTF-8, UTF-16, UTF-16BE, UTF-16LE and ISO-8859-1 charsets.
    *
    * @param file Path of the File to guess encoding,
    * @return Charset representing the guessed character set, or null if no match.
    */
   public static Charset guessEncoding(Path file) {
      final Charset[] charsets = new Charset[]{
         StandardCharsets.US_ASCII, StandardCharsets.UTF_8, StandardCharsets.UTF_16,
         StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE, StandardCharsets.ISO_8859_1
      };

      for (Charset charset : charsets) {
         try {
            Files.readAllLines(file, charset);
            return charset;
         } catch (IOException ex) {
            // Nothing to do, try the next charset
         }
      }

      // No charset produced exception free parsing...
      return null;
   }

   /**
    * Return String representing the contents of an ASCII encoded text file.
    *
    * @param file File to read,
    * @return String contents of the text File,
    * @throws java.io.FileNotFoundException if the file does not exist, is a directory rather than a
    * regular file, or for some other reason cannot be opened for reading,
    * @throws java.io.IOException if an I/O error occurs.
    */
   public static String loadASCII(File file) throws FileNotFoundException, IOException {
      StringBuilder builder = new StringBuilder();

      // Wrap the FileReader to taste
      try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file), 1024 * 4)) {
         // Read lines
         while (bufferedReader.ready()) {
            builder.append(bufferedReader.readLine()).append("\n");
         }
      }

      return builder.toString();
   }

   /**
    * Read a GZIP compressed, serialized object from the File and return Object read.
    *
    * @param file File to read,
    * @return Object representing the serialized object File,
    * @throws java.lang.ClassNotFoundException thrown if the serialized object is not found by the
    * Java Virtual Machine,
    * @throws java.io.FileNotFoundException if the file does not exist, is a directory rather than a
    * regular file, or for some other reason cannot be opened for reading,
    * @throws java.io.IOException if an I/O error occurs.
    */
   public static Object loadCompressed(File file) throws ClassNotFoundException, FileNotFoundException, IOException {
      // Declared outside try block to be able to close in finally
      FileInputStream fileStream = null;
      ObjectInputStream objectStream = null;
      Object object = null;

      try {
         // Create the file stream, zip and object
         fileStream = new FileInputStream(file);
         GZIPInputStream zipStream = new GZIPInputStream(fileStream);
         objectStream = new ObjectInputStream(zipStream);

         // Read object
         object = objectStream.readObject();
      } finally {
         // Now, close everything
         if (objectStream != null) {
            objectStream.close();
         }
         // Zip closes with objectStream
         if (fileStream != null) {
            fileStream.close();
         }
      }

      // Should be ok, otherwise exception would have occurred
      return object;
   }

   /**
    * Return Properties representing the contents of an XML formatted text file.
    *
    * @param file File to read,
    * @return Properties contents of the XML File, or null if the File couldn't be checked.
    */
   public static Properties loadProperties(File file) {
      Properties props = null;

      if (!FileIO.checkFile(file)) {
         return props;
      }

      props = new Properties();

      try (FileInputStream fileStream = new FileInputStream(file)) {
         props.loadFromXML(fileStream);
      } catch (IOException ioe) {
         System.err.format("loadProperties: failure loading XML file: %s%n Message: %s", file, ioe.getMessage());
      }

      return props;
   }

   /**
    * Create a XML Document out of the File and return Object read.
    *
    * @param file File to read,
    * @param schemas optional schemas to validate input on or null if no validation is desired,
    * @return Object representing the XML File,
    * @throws java.io.FileNotFoundException if the file does not exist, is a directory rather than a
    * regular file, or for some other reason cannot be opened for reading,
    * @throws java.io.IOException if an I/O error occurs.
    * @throws javax.xml.parsers.ParserConfigurationException if the file is not compatible with the
    * Java Document API or parsing configuration,
    * @throws org.xml.sax.SAXException if the XML Document cannot be parsed
    */
   public static synchronized Document loadXML(File file, Source... schemas)
         throws FileNotFoundException, IOException, ParserConfigurationException, SAXException {
      if (!file.exists()) {
         throw new FileNotFoundException("Can't find: " + file);
      }

      Document out = getXMLDocumentBuilder(schemas).parse(file);
      trimXML(out);

      return out;
   }

   /**
    * Parse XML Document from the InputStream and return Object read.
    *
    * @param inputStream InputStream to read,
    * @param schemas optional schemas to validate input on or null if no validation is desired,
    * @return Object representing the XML File,
    * @throws java.io.IOException if an I/O error occurs.
    * @throws javax.xml.parsers.ParserConfigurationException if the file is not compatible with the
    * Java Document API or parsing configuration,
    * @throws org.xml.sax.SAXException if the XML Document cannot be parsed
    */
   public static Document loadXML(InputStream inputStream, Source... schemas)
         throws IOException, ParserConfigurationException, SAXException {
      Document out = getXMLDocumentBuilder(schemas).parse(inputStream);
      trimXML(out);

      return out;
   }

   /**
    * Parse XML Document from the ZIP File and return Object read.
    *
    * @param file compressed XML File to read,
    * @return Object representing the XML File,
    * @throws java.io.IOException if an I/O error occurs.
    * @throws javax.xml.parsers.ParserConfigurationException if the file is not compatible with the
    * Java Document API or parsing configuration,
    * @throws org.xml.sax.SAXException if the XML Document cannot be parsed
    */
   public static Document loadXMLZ(File file)
         throws IOException, ParserConfigurationException, SAXException {
      try (ZipFile zipFile = new ZipFile(file)) {
         return loadXMLZ(zipFile);
      }
   }

   /**
    * Parse XML Document from the first entry of the compressed ZipFile and return Object read.
    *
    * @param zipFile compressed XML ZipFile to read,
    * @return Object representing the XML ZipFile, or null if it has no entries,
    * @throws java.io.IOException if an I/O error occurs.
    * @throws javax.xml.parsers.ParserConfigurationException if the file is not compatible with the
    * Java Document API or parsing configuration,
    * @throws org.xml.sax.SAXException if the XML Document cannot be parsed
    */
   public static Document loadXMLZ(ZipFile zipFile)
         throws IOException, ParserConfigurationException, SAXException {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      if (entries.hasMoreElements()) {
         ZipEntry zipEntry = entries.nextElement();
         return getXMLDocumentBuilder().parse(zipFile.getInputStream(zipEntry));
      }

      return null;
   }

   /**
    * Create a XML Document out of the ZipFile and return Object read.
    *
    * @param zipFile compressed ZipFile to read,
    * @param key String representing password protecting file,
    * @param schemas optional schemas to validate input on or null if no validation is desired,
    * @return Object representing the XML ZipFile,
    * @throws java.util.zip.DataFormatException if data being decrypted appears corrupted /
    * invalid,
    * @throws java.io.IOException if an I/O error occurs.
    * @throws javax.xml.parsers.ParserConfigurationException if the file is not compatible with the
    * Java Document API or parsing configuration,
    * @throws org.xml.sax.SAXException if the XML Document cannot be parsed,
    * @throws java.util.zip.ZipException if the archive is not a valid or contains incompatible
    * data
    */
   public static Document loadXMLZ(File zipFile, String key, Source... schemas)
         throws DataFormatException, IOException, ParserConfigurationException, SAXException, ZipException {
      // Create decrypter
      AESDecrypterBC decrypter = new AESDecrypterBC();

      // Read zip entries, retrieve first entry only
      AesZipFileDecrypter fileDecrypter = new AesZipFileDecrypter(zipFile, decrypter);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try {
         List<ExtZipEntry> entries = fileDecrypter.getEntryList();
         ExtZipEntry entry = entries.get(0);

         // Transfer to output stream
         fileDecrypter.extractEntry(entry, outputStream, key);
      } finally {
         fileDecrypter.close();
      }

      // Parse XML
      ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
      return getXMLDocumentBuilder(schemas).parse(inputStream);
   }

   /**
    * Create a simple filename String for a file containing data from a time range.
    *
    * @param prefix String to prefix filename with,
    * @param timeRange long[] representing start and stop time in ms since January 1, 1970, 00:00:00
    * GMT,
    * @param extension the extension string,
    * @return String representing equivalent filename.
    */
   public static String makeFilename(String prefix, long[] timeRange, String extension) {
      if (timeRange.length != 2) {
         throw new IllegalArgumentException("Time range should be a two element array.");
      }

      String out = String.format("%s.%s--%s%s",
            prefix,
            Skin.makeTimeString(timeRange[0]),
            Skin.makeTimeString(timeRange[1]),
            extension);

      return out.replaceAll("[\\/:*?\"<>|\\x00-\\x1F]", "_");
   }

   private static void makeFolder(File folder) throws IOException {
      if (folder != null && !folder.exists()) {
         if (!folder.mkdirs()) {
            throw new IOException("Couldn't create parent folder: " + folder.getAbsolutePath());
         }
      }
   }

   @Deprecated
   public static String makeToolTip(File file) {
      if (!file.exists()) {
         return "<html><h4>" + file.getAbsolutePath()
               + "</h4><span color='" + Skin.getHexColor4bit(Skin.fail) + "'>File not found.</span></html>";
      }

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(file.lastModified());
      String fSize;
      long size = file.length();
      String[] pref = new String[]{"bytes", "KB", "MB", "GB"};
      double[] value = new double[]{1, 1024, 1048576, 1073741824};
      fSize = String.format("%d %s", size, pref[0]);
      for (int i = 1; i < pref.length; i++) {
         double d = size / value[i];
         if (d < 1.0) {
            break;
         }

         fSize = String.format("%.2f %s", d, pref[i]);
      }

      return "<html><h4>" + file.getAbsolutePath() + "</h4><table><tr><td>Modified:</td><td>"
            + calendar.getTime() + "</td></tr><tr><td>Size:</td><td>" + fSize + "</td></tr></table></html>";
   }

   public static Document newXMLDocument() throws ParserConfigurationException {
      // Create Document step-wise
      try {
         return getXMLDocumentBuilder(new Source[0]).newDocument();
      } catch (SAXException ex) {
         // No schemas are used
         return null;
      }
   }

   public static Document newXMLDocument(Source schema) throws ParserConfigurationException, SAXException {
      return getXMLDocumentBuilder(schema).newDocument();
   }

   public static Document newXMLDocument(Source[] schemas) throws ParserConfigurationException, SAXException {
      return getXMLDocumentBuilder(schemas).newDocument();
   }

   /**
    * Open the file using the native associations for the given file type.
    *
    * @param file File to open,
    * @throws java.io.FileNotFoundException if the file does not exist, is a directory rather than a
    * regular file, or for some other reason cannot be opened for reading,
    * @throws java.io.IOException if an I/O error occurs.     
    */
   public static void openNative(File file) throws FileNotFoundException, IOException {
      if (!file.exists()) {
         throw new FileNotFoundException("Can't find '" + file + "'");
      }

      if (Desktop.isDesktopSupported()) {
         Desktop.getDesktop().open(file);
      }
   }

   public static void outputXML(OutputStream outputStream, Document document)
         throws TransformerConfigurationException, TransformerException {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      transformer.transform(new DOMSource(document), new StreamResult(outputStream));
   }

   public static void pageDialog(Component comp) {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setPrintable(new FileIO(comp));
      job.pageDialog(PRINT_SETUP);
   }

   public static void print(Component comp, JProgressBar... pBar) {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setPrintable(new FileIO(comp));

      String jobName = comp instanceof Frame
            ? ((Frame) comp).getTitle()
            : Calendar.getInstance().getTime().toString();
      job.setJobName(jobName);

      if (job.printDialog(PRINT_SETUP)) {
         comp.setCursor(Skin.WAIT_CURSOR);      // Slow job

         for (JProgressBar progBar : pBar) {
            progBar.setString("Printing '" + jobName + "'...");
         }

         try {
            job.print(PRINT_SETUP);
            for (JProgressBar progBar : pBar) {
               progBar.setString("");
            }
         } catch (PrinterException ex) {
            for (JProgressBar progBar : pBar) {
               progBar.setString("Failure printing '" + jobName + "': " + ex.getMessage());
            }
         }

         comp.setCursor(null);
      }
   }

   @Override
   public int print(Graphics graphics, PageFormat pf, int pi)
         throws PrinterException {
      if (pi > 0) {
         return Printable.NO_SUCH_PAGE;
      }
      // Don't waste ink buffering
      RepaintManager currentManager = RepaintManager.currentManager(COMPONENT);
      boolean doubleBuffering = currentManager.isDoubleBufferingEnabled();
      currentManager.setDoubleBufferingEnabled(false);

      Graphics2D g2d = (Graphics2D) graphics;

      // Fit the whole component onto the page
      double scaleFactor = Math.min(pf.getImageableWidth() / COMPONENT.getWidth(),
            pf.getImageableHeight() / COMPONENT.getHeight());
      // Paper is not enforcing its boundaries, need to translate...
      g2d.translate(pf.getImageableX(), pf.getImageableY());
      g2d.scale(scaleFactor, scaleFactor);
      // Actual print
      COMPONENT.printAll(g2d);

      currentManager.setDoubleBufferingEnabled(doubleBuffering);

      return Printable.PAGE_EXISTS;
   }

   public static void printDOM(Node node) {
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
         transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
         transformer.transform(new DOMSource(node), new StreamResult(System.out));
         System.out.println();
      } catch (IllegalArgumentException | TransformerException ex) {
         ex.printStackTrace(System.err);
      }
   }

   public static void setToolTip(final JComponent component, final File file) {
      // Immediately set preliminary tool tip, slow retrieval may follow
      component.setToolTipText("<html><h4>" + file.getAbsolutePath()
            + "</h4><span color='" + Skin.getHexColor4bit(Skin.ok) + "'>Retrieving file info...</span></html>");

      // Prepare to get file info, get & display this info when ready
      final SwingWorker<String, Void> infoRetriever = new SwingWorker<String, Void>() {
         @Override
         public String doInBackground() {
            if (!file.exists()) {
               // Null indicates the File doesn't exist
               return null;
            }

            // File properties
            final long lastModified = file.lastModified();
            String modified;
            if (lastModified == 0) {
               modified = "&lt;unknown&gt;";
            } else {
               Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(lastModified);
               modified = calendar.getTime().toString();
            }

            return String.format(
                  "<html><h4>%s</h4>"
                  + "<table><tr><td>Modified:</td><td>%s</td></tr>"
                  + "<tr><td>Size:</td><td>%s</td></tr></table></html>",
                  file.getAbsolutePath(),
                  modified,
                  Skin.format(file.length()));
         }

         @Override
         public void done() {
            try {
               // Get contents, wait up to 2 minutes (network connection)
               String toolTip = get(2, TimeUnit.MINUTES);

               // Tell user what's up
               component.setEnabled(toolTip != null);
               if (toolTip == null) {
                  // Null toolTip is way to indicate File doesn't exist
                  component.setToolTipText("<html><h4>" + file.getAbsolutePath()
                        + "</h4><span color='" + Skin.getHexColor4bit(Skin.fail) + "'>File not found.</span></html>");
               } else {
                  // OK
                  component.setToolTipText(toolTip);
               }
            } catch (InterruptedException | ExecutionException ex) {
               component.setToolTipText(String.format(
                     "<html><h4>%s</h4><span color='%s'>%s</span></html>",
                     file.getAbsolutePath(), Skin.getHexColor4bit(Skin.fail), ex.getLocalizedMessage()));
            } catch (TimeoutException ex) {
               component.setToolTipText("<html><h4>" + file.getAbsolutePath()
                     + "</h4><span color='" + Skin.getHexColor4bit(Skin.fail) + "'>Timeout reached</span></html>");
            }
         }
      };

      // Start information retriever
      infoRetriever.execute();
   }

   private static void showDiskInfo(File file) {
      double diskTotalSpaceMB = file.getTotalSpace() / 1024. / 1024.;
      long diskFreeSpace = file.getFreeSpace();
      double diskFreeSpaceMB = diskFreeSpace / 1024. / 1024.;
      double diskFreeSpaceGB = diskFreeSpaceMB / 1024.;
      System.out.println("Total disk space: " + diskTotalSpaceMB + " MB");
      System.out.println("Free disk space:  " + diskFreeSpaceMB + " MB");
      System.out.println("Free disk space:  " + diskFreeSpaceGB + " GB");

      // Round to two decimals
      diskFreeSpaceGB = (double) Math.round(diskFreeSpaceGB * 100) / 100;
      System.out.println("Free disk space:  " + diskFreeSpaceGB + " GB");

      int highestBit = Integer.highestOneBit((int) diskTotalSpaceMB);
      System.out.println("Highest bit:      " + highestBit);

      double result = (double) highestBit;
      System.out.println("Highest order:    " + (result / 1024.));
   }

   public static void store(File file, JComponent comp) throws IOException {
      Type fileType = null;
      for (Type candidate : Type.values()) {
         if (candidate.FILE_FILTER.accept(file)) {
            fileType = candidate;
            break;
         }
      }
      if (fileType == null) {
         throw new IllegalArgumentException("Unsupported file: " + file);
      }

      if (!Arrays.asList(ImageIO.getWriterFormatNames()).contains(fileType.name())) {
         throw new IllegalArgumentException("Unsupported export format: " + fileType.name());
      }

      int imageType;
      Color background;
      switch (fileType) {
         case BMP:
         case JPEG:
            imageType = BufferedImage.TYPE_INT_RGB;
            background = Color.WHITE;
            break;
         case EPS:
         case GIF:
         case PDF:
         case PNG:
         case TIFF:
            imageType = BufferedImage.TYPE_INT_ARGB;
            background = Skin.transparent;
            break;
         default:
            throw new AssertionError("Unsupported file type: " + fileType);
      }

      // Create rendering hints
      RenderingHints hints = new RenderingHints(null);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
      hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
      hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // Prepare image to 'render' to
      BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), imageType);
      Graphics2D g = image.createGraphics();

      // Remember the Component's background
      Color originalBackground = comp.getBackground();
      try {
         // Prepare the graphics context
         g.setRenderingHints(hints);
         g.setBackground(background);
         g.setColor(background);
         g.fillRect(0, 0, comp.getWidth(), comp.getHeight());

         // Render Component
         comp.print(g);

         // Clean up
         g.dispose();
      } finally {
         // Restore original background
         comp.setBackground(originalBackground);
      }

      // File type is supported, generate output
      ImageIO.write(image, fileType.name(), file);
   }

   public static void storeASCII(File file, String output) throws IOException {
      makeFolder(file.getParentFile());

      // Use the BufferedWriter to avoid processor overhead
      try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
         // Send output to file, closes with BufferedWriter
         bufferedWriter.write(output);
      }
   }

   public static void storeCompressed(File file, Object object)
         throws FileNotFoundException, IOException {
      makeFolder(file.getParentFile());

      // Declared outside try block to be able to close in finally
      FileOutputStream fileStream = new FileOutputStream(file);
      GZIPOutputStream gzipStream = null;
      ObjectOutputStream objectStream = null;

      try {
         // Create the Object stream
         gzipStream = new GZIPOutputStream(fileStream);
         objectStream = new ObjectOutputStream(gzipStream);

         // Write the data object
         objectStream.writeObject(object);
      } finally {
         // Close the file & object stream(s)
         if (objectStream != null) {
            objectStream.flush();
            objectStream.close();
         }
         fileStream.close();
         if (gzipStream != null) {
            gzipStream.finish();
            gzipStream.close();
         }
      }
   }

   /**
    * Store the Properties as an XML formatted text file.
    *
    * @param file File to write,
    * @param properties Object to store in the XML File,
    * @return String representing the result.
    */
   public static String storeProperties(File file, Properties properties) {
      if (!FileIO.checkFile(file)) {
         return "storeProperties: failure checking file";
      }

      String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
      String out;
      try (FileOutputStream fileStream = new FileOutputStream(file)) {
         properties.storeToXML(fileStream, "Copyright 2009-" + year + " Acme BV (www.acme.example)");
         out = "File saved as: " + file.getCanonicalPath();
      } catch (IOException ioe) {
         out = "Failure storing properties file: " + file;
      }

      return out;
   }

   /**
    * Store the XML Document to the File.
    *
    * @param file File to write,
    * @param document XML Document to write,
    * @throws java.io.IOException if an I/O error occurs,
    * @throws javax.xml.transform.TransformerConfigurationException if the storing or loading
    * transformer could not be created,
    * @throws javax.xml.transform.TransformerException if the transformer might throw a
    * TransformerException for some other reason
    */
   public static synchronized void storeXML(File file, Document document)
         throws IOException, TransformerConfigurationException, TransformerException {
      makeFolder(file.getParentFile());

      try (FileOutputStream fileStream = new FileOutputStream(file)) {
         outputXML(fileStream, document);
      }
   }

   /**
    * Store an XML Document as a plain zipped file.
    *
    * @param file File to write,
    * @param document XML Document to write,
    * @throws java.io.IOException if an I/O error occurs,
    * @throws javax.xml.transform.TransformerConfigurationException if the storing or loading
    * transformer could not be created,
    * @throws javax.xml.transform.TransformerException if the transformer might throw a
    * TransformerException for some other reason
    */
   public static void storeXMLZ(File file, Document document)
         throws IOException,
         TransformerConfigurationException, TransformerException {
      storeXMLZ(file, document, null);
   }

   /**
    * Store an XML Document as a zipped file, password protected if a key is given.
    *
    * @param file File to write,
    * @param document XML Document to write,
    * @param key String key used to encrypt file, or null for a plain zipped file
    * @throws java.io.IOException if an I/O error occurs,
    * @throws javax.xml.transform.TransformerConfigurationException if the storing or loading
    * transformer could not be created,
    * @throws javax.xml.transform.TransformerException if the transformer might throw a
    * TransformerException for some other reason
    */
   public static void storeXMLZ(File file, Document document, String key)
         throws IOException,
         TransformerConfigurationException, TransformerException {
      makeFolder(file.getParentFile());

      // XML Encoding is fixed to UTF-8
      String encoding = "UTF-8";

      // Create XML Document Transformer
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

      // Transform XML Document into String Writer
      StringWriter writer = new StringWriter();
      StreamResult streamResult = new StreamResult(writer);
      transformer.transform(new DOMSource(document), streamResult);

      // Buffer size
      int size = 512;
      // Entry name is the file name without a trailing 'z' in the extension
      String ext = getFileParts(file)[2];
      String entryName = getFileParts(file)[1]
            + (ext.endsWith("z") ? ext.substring(0, ext.length() - 1) : ext);

      // Zipped output requires buffered input
      ByteArrayInputStream bytesInput = new ByteArrayInputStream(writer.toString().getBytes(encoding));
      try (BufferedInputStream bufferInput = new BufferedInputStream(bytesInput, size)) {
         FileOutputStream fileOutput = new FileOutputStream(file);
         BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput);

         // Plain ZIP stream
         if (key == null) {
            byte byteArray[] = new byte[size];
            try (ZipOutputStream zipOutput = new ZipOutputStream(bufferOutput)) {
               ZipEntry zipEntry = new ZipEntry(entryName);
               zipOutput.putNextEntry(zipEntry);

               // Read data from the buffered input
               int byteCount;
               while ((byteCount = bufferInput.read(byteArray, 0, size)) > 0) {
                  // Write data to ZIP stream
                  zipOutput.write(byteArray, 0, byteCount);
               }
            }
         } else {
            // Add the plain text file to the encrypted output
            AESEncrypterBC encrypter = new AESEncrypterBC();
            encrypter.init(key, 256);

            // Create encrypted output stream
            AesZipFileEncrypter fileEncrypter = new AesZipFileEncrypter(bufferOutput, encrypter);

            // Read data from the buffered input
            fileEncrypter.add(entryName, bufferInput, key);
            fileEncrypter.close();
         }
      }
   }

   /**
    * Recursively remove whitespace-only text nodes from the Node's subtree.
    *
    * @param node Node to trim.
    */
   public static void trimXML(Node node) {
      // Check all children
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
               trimXML((Element) child);
               break;
            case Node.TEXT_NODE:
               if (child.getNodeValue().trim().isEmpty()) {
                  node.removeChild(child);
                  i--;  // Compensate the child removal...
               }
               break;
            default:
               // Nothing to do
         }
      }
   }

   public static File unzip(File file) throws FileNotFoundException, IOException {
      int n = 512;  // Buffer size

      // Retrieve the File name and setup Input stream
      String fileName = file.getAbsolutePath();
      FileInputStream input = new FileInputStream(file);

      // Create the output stream, named without the trailing character
      File out_file = new File(fileName.substring(0, fileName.length() - 1));
      OutputStream output = new FileOutputStream(out_file);

      // zip writes one ZIP entry, so the data is read from the first entry
      try (ZipInputStream zip = new ZipInputStream(input)) {
         zip.getNextEntry();
         // Decompress data to File
         int length;
         byte[] buffer = new byte[n];
         while ((length = zip.read(buffer)) > 0) {
            // Write decompressed data to File
            output.write(buffer, 0, length);
         }
      } finally {
         output.close();
      }

      return out_file;
   }

   /**
    * Populate menu with JMenuItems corresponding with the recent files from the Element. The
    * listener will be attached to the JMenuItems serving as notification to the caller. Purpose is
    * to be able to implement this method, so that a similar or same menu can be supplied where
    * needed, and requests for use can be linked and/or centralized.
    *
    * @param menu JMenu to populate,
    * @param element Element containing the recent file elements,
    * @param listener FileIoListener to be associated to each JMenuItem,
    */
   public static void updateRecentFilesMenu(final JMenu menu, Element element, final FileIoListener listener) {
      int i = 0;
      ArrayList<JMenuItem> out = new ArrayList<>();
      String format = "<html><a style='font-family:Lucida Console,monospace'>&nbsp;<u>%d</u></a>&nbsp;&nbsp;%s</html>";

      // Get all recent files from the element's children
      for (final File file : getRecentFiles(element)) {
         // Items from 10 on have no mnemonic
         if (i == 10) {
            format = "<html><a style='font-family:Lucida Console,monospace'>%d</a>&nbsp;&nbsp;%s</html>";
         }
         final JMenuItem menuItem = new JMenuItem(String.format(format, i, file.getName()));
         if (i++ < 10) {
            menuItem.setDisplayedMnemonicIndex(0);
            menuItem.setMnemonic(KeyEvent.VK_0 + i - 1);
         }
         menuItem.setEnabled(false);
         menuItem.addActionListener((ActionEvent ae) -> {
            if (listener.fileOpenRequest(new FileOpenEvent(menuItem, file))) {
            }
         });
         out.add(menuItem);

         setToolTip(menuItem, file);
      }

      Skin.makeScrollMenu(menu, out);
   }

   public static File zip(File file) throws FileNotFoundException, IOException {
      // Create target File name
      File out = new File(file.getAbsoluteFile() + "z");
      zip(file, out);
      return out;
   }

   public static void zip(File file, File out_file) throws FileNotFoundException, IOException {
      // Buffer size
      int size = 512;

      // Create buffered ZIP stream from output
      FileOutputStream fileOutput = new FileOutputStream(out_file);
      BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput);
      try (ZipOutputStream zipOutput = new ZipOutputStream(bufferOutput)) {
         // Read data from the input, write as buffer to the output
         byte byteArray[] = new byte[size];

         // Initialize byte buffering of the input
         FileInputStream fileInput = new FileInputStream(file);
         try (BufferedInputStream bufferInput = new BufferedInputStream(fileInput, size)) {
            // Create ZIP entry
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipOutput.putNextEntry(zipEntry);

            // Read data from the buffered input
            int count;
            while ((count = bufferInput.read(byteArray, 0, size)) > 0) {
               //Write data to ZIP stream
               zipOutput.write(byteArray, 0, count);
            }
         }

         zipOutput.close();
      }
   }

}

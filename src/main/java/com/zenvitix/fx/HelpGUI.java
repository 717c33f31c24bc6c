/*
 * A Swing window that lists help topics in a tree on the left and shows the selected topic's page
 * in an embedded JavaFX WebView on the right. Topic.parse builds a topic tree by reading an HTML
 * page and nesting its headings that carry an id under the page title. setData installs that tree
 * as a read-only TreeModel and chooses a first page to open. Selecting a node calls load, which
 * passes the URI to the JavaFX thread, where the WebEngine loads or reloads it. Progress, failure
 * and success of the load are sent back to the Swing thread through the status panel.
 */
package com.zenvitix.fx;

import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JavaFX Help Browser based on Javadoc Index with Explorer Inspired Content
 * Tree.
 */
public final class HelpGUI
        extends JFrame
        implements TreeSelectionListener {

    static final Logger LOGGER = Logger.getLogger(HelpGUI.class.getName());

    /**
     * Shared by the toolbar and the WebEngine listeners; the listeners run on the JavaFX thread,
     * so they update it only through SwingUtilities.invokeLater.
     */
    final StatusPanel STATUS_PANEL;
    final JTree tree;
    final JScrollPane scrollPane;
    JSplitPane splitPane;
    final JFXPanel fxPanel;
    /**
     * Assigned on the JavaFX application thread inside createScene and read only from runnables
     * posted to that same thread.
     */
    WebEngine engine;

    public HelpGUI(final Topic topic) {
        // The window title starts as the root topic's label and is replaced by the page title once
        // a page loads successfully.
        super(topic.toString(), null);

        STATUS_PANEL = new StatusPanel();
        tree = new JTree();
        scrollPane = Skin.makeScrollPane(tree);
        // Constructing a JFXPanel starts the JavaFX runtime, so it must exist before createScene
        // posts work with Platform.runLater.
        fxPanel = new JFXPanel();


        // Order matters: initComponents creates splitPane, and setData calls resetToPreferredSizes
        // on it, so setData must come last.
        createScene();
        initComponents();

        setData(topic);
    }

    private void createScene() {
        // The WebView has to be built on the JavaFX thread, so engine stays null until this
        // runnable has run.
        Platform.runLater(() -> {
            final WebView webView = new WebView();

            engine = webView.getEngine();

            engine.getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {

                @Override
                public void changed(final ObservableValue<? extends Number> observableValue,
                        final Number oldValue, final Number newValue) {
                    SwingUtilities.invokeLater(() -> {
                        // The division assumes work is counted out of 100, so a workDone of 40
                        // becomes a progress of 0.4.
                        STATUS_PANEL.setProgress(newValue.intValue() / 100f);
                    });
                }
            });
            engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {

                @Override
                public void changed(ObservableValue<? extends Throwable> o,
                        final Throwable old, final Throwable value) {
                    // The exception is published only if the worker's state is FAILED at the
                    // moment the exception property changes.
                    switch (engine.getLoadWorker().getState()) {
                        case FAILED:
                            SwingUtilities.invokeLater(() -> {
                                STATUS_PANEL.publish(value);
                            });
                            break;
                    }
                }
            });
            engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

                @Override
                public void changed(final ObservableValue ov, final Worker.State oldState, final Worker.State newState) {
                    switch (newState) {
                        case SUCCEEDED:
                            SwingUtilities.invokeLater(() -> {
                                HelpGUI.this.setTitle(engine.getTitle());
                                STATUS_PANEL.clear();
                            });
                            break;
                    }
                }
            });

            // The scene is attached only after every listener is registered, so no load event can
            // be missed.
            fxPanel.setScene(new Scene(webView));
        });
    }

    private void initComponents() {
        tree.addTreeSelectionListener(this);
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

        renderer.setClosedIcon(null);
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);

        tree.setCellRenderer(renderer);

        // Clearing the preferred size lets the panel compute its own size again inside the split
        // pane.
        fxPanel.setPreferredSize(null);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, fxPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setDividerSize(12);
        splitPane.setOneTouchExpandable(true);
        splitPane.setOpaque(false);

        final JPanel panel = Skin.makePanel(splitPane);

        panel.add(makeToolBar(), BorderLayout.PAGE_START);

        setContentPane(panel);
        // The frame is hidden rather than disposed, so later calls to load or show can bring it
        // back with setVisible.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setPreferredSize(new Dimension(1200, 800));
        pack();
        setLocationByPlatform(true);
    }

    /**
     * A null URI is ignored. Otherwise the page is opened on the JavaFX thread, while the window
     * is shown right away on the calling thread, before loading ends.
     */
    public void load(final URI uri) {
        if (uri == null) {
            return;
        }

        Platform.runLater(() -> {
            String urlString;

            try {
                urlString = uri.toURL().toExternalForm();
            } catch (final MalformedURLException exception) {
                System.err.println(exception);
                LOGGER.log(Level.SEVERE, "Failure loading: " + uri, exception);
                return;
            }

            // Logs and drops the request if the WebEngine has not been created yet.
            if (engine == null) {
                LOGGER.severe("WebEngine == null");
                return;
            }

            final String location = engine.getLocation();

            // Asking again for the page already on display reloads it instead of loading it a
            // second time.
            if (location != null
                    && location.equals(urlString)) {
                engine.reload();
            } else {
                engine.load(urlString);
            }
        });

        setVisible(true);
    }

    private JToolBar makeToolBar() {
        // getTitle here still returns the root topic's label, because makeToolBar runs during
        // construction.
        final JToolBar out = new JToolBar(getTitle() + " >> Tool Bar");

        out.setBorderPainted(false);
        out.setFloatable(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);
        out.addSeparator();
        out.add(new JLabel("Search: "));

        final JTextField textField = new JTextField();


        textField.setColumns(20);
        textField.setMaximumSize(textField.getPreferredSize());
        textField.setToolTipText("Text search pending implementation.");
        // The field is disabled, so it never takes input.
        textField.setEnabled(false);

        out.add(textField);

        out.addSeparator();
        out.add(STATUS_PANEL);

        return out;
    }

    public final void setData(final Topic data) {
        final Topic ROOT = data;

        // The listener methods do nothing, so the tree is never told about changes to a topic's
        // children; a changed tree must be installed again with setData. Nodes that are not Topic
        // objects count as leaves with no children.
        tree.setModel(new TreeModel() {

            @Override
            public void addTreeModelListener(TreeModelListener l) {
            }

            @Override
            public Object getChild(final Object parent, final int index) {
                return parent instanceof Topic ? ((Topic) parent).CHILDREN.get(index) : null;
            }

            @Override
            public int getChildCount(final Object parent) {
                return parent instanceof Topic ? ((Topic) parent).CHILDREN.size() : 0;
            }

            @Override
            public int getIndexOfChild(final Object parent, final Object child) {
                // indexOf relies on Topic.equals, which compares hash codes built from the label
                // and the URI.
                return parent instanceof Topic && child instanceof Topic ? ((Topic) parent).CHILDREN.indexOf((Topic) child) : -1;
            }

            @Override
            public Object getRoot() {
                return ROOT;
            }

            @Override
            public boolean isLeaf(final Object node) {
                return node instanceof Topic ? ((Topic) node).CHILDREN.isEmpty() : true;
            }

            @Override
            public void removeTreeModelListener(TreeModelListener l) {
            }

            @Override
            public void valueForPathChanged(final TreePath path, final Object newValue) {
            }
        });

        // Expanding a row adds its children as new rows, and getRowCount is read again on each
        // pass, so the loop reaches and expands every descendant.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }

        // The left pane takes the width of the fully expanded tree, and the divider is then moved
        // to match.
        scrollPane.setPreferredSize(tree.getPreferredScrollableViewportSize());
        splitPane.resetToPreferredSizes();

        // With no URI on the root, only its direct children are checked. The first child that has
        // a URI is selected by its label, and that selection triggers the load. If an earlier node
        // shares that label, ignoring case, the earlier node is chosen instead.
        if (data.URI == null) for (final Topic topic : data.CHILDREN) {
            if (topic.URI != null) {
                show(topic.LABEL);
                break;
            }
        } else load(data.URI);
    }

    /**
     * Looks up the first node whose label matches, ignoring case, in depth-first order. If nothing
     * matches, nothing happens.
     */
    public void show(final String topic) {
        final TreePath path = trace(new TreePath(tree.getModel().getRoot()), topic);

        if (path == null) {
            return;
        }

        // Selecting the path fires valueChanged, which loads the topic's URI.
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        setVisible(true);
    }

    /**
     * Depth-first, pre-order search below the given path; the node at the path itself is never
     * compared. For example, in the tree Root > Guide > Setup, a search for "setup" checks Guide,
     * descends into it, and returns Root/Guide/Setup.
     */
    private TreePath trace(final TreePath path, final String topic) {
        TreePath out = null;
        final TreeModel model = tree.getModel();

        for (int i = 0; i < model.getChildCount(path.getLastPathComponent()); i++) {
            final Object child = model.getChild(path.getLastPathComponent(), i);

            if (child.toString().equalsIgnoreCase(topic)) {
                out = path.pathByAddingChild(child);
            } else if (!model.isLeaf(child)) {
                out = trace(path.pathByAddingChild(child), topic);
            }

            if (out != null) {
                break;
            }
        }

        return out;
    }

    @Override
    public void valueChanged(final TreeSelectionEvent event) {
        // The new lead path is null when the selection is cleared.
        final TreePath path = event.getNewLeadSelectionPath();

        if (path == null) {
            return;
        }

        final Object node = path.getLastPathComponent();

        if (node != null
                && node instanceof Topic) {
            // Topics without a URI load nothing, because load ignores null.
            load(((Topic) node).URI);
        }
    }

    /**
     * Content topic composed from a label, a URI, and a (possibly empty) list of
     * child topics.
     */
    public static class Topic {

        final String LABEL;
        final URI URI;
        final List<Topic> CHILDREN;

        public Topic(final String label, final URI uri) {
            // The trailing semicolon is optional in each pattern. Ampersand is decoded after the
            // angle brackets, so "&amp;lt;" becomes "&lt;" and not "<".
            LABEL = label
                .replaceAll("&lt;?", "<")
                .replaceAll("&gt;?", ">")
                .replaceAll("&amp;?", "&")
                .replaceAll("&quot;?", "\"");
            URI = uri;
            CHILDREN = new ArrayList<>();
        }

        public Topic(final String label, final URL url) throws URISyntaxException {
            // Throws URISyntaxException when the URL is not a valid URI.
            this(label, url.toURI());
        }

        public void addChild(final Topic child) {
            CHILDREN.add(child);
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality is decided by comparing hashCode values, which come from the label and the
            // URI only; children play no part.
            return obj != null
                    && obj instanceof Topic
                    && obj.hashCode() == hashCode();
        }

        @Override
        public int hashCode() {
            // With both fields null, the result is 29 * (29 * 7) = 5887.
            int hash = 7;

            hash = 29 * hash + (LABEL != null ? LABEL.hashCode() : 0);
            hash = 29 * hash + (URI != null ? URI.hashCode() : 0);

            return hash;
        }

        /**
         * Parse the HTML document at the given URI for its title and for
         * heading tags with an id attribute, building a topic tree from them.
         *
         * @param uri
         * location of the HTML document.
         *
         * @return the title topic with the headings as descendants, or null
         * when the document has no title line.
         * @throws IOException
         * for I/O errors associated with the URL.
         * @throws URISyntaxException
         * for any generated illegal URI syntax.
         */
        public static Topic parse(final URI uri) throws IOException, URISyntaxException {
            // Maps each heading level to the latest topic seen at that level, with level 0 for the
            // title.
            final Map<Integer, Topic> map = new HashMap<>();
            final URL url = uri.toURL();
            final List<String> lines;

            // Local files are read with Files.readAllLines, which decodes UTF-8. Other protocols
            // are read through a URLConnection using the platform's default charset.
            switch (url.getProtocol()) {
                case "file":
                    lines = Files.readAllLines(new File(uri).toPath());
                    break;
                default: {
                    final URLConnection conn = url.openConnection();
                    final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    lines = new ArrayList<>();

                    String line;

                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }

                    in.close();

                    break;
                }
            }

            // A title is recognised only when it sits alone on one line, with optional surrounding
            // whitespace.
            final Pattern titlePattern = Pattern.compile("^\\s*<title>(.*)</title>\\s*", Pattern.CASE_INSENSITIVE);
            // Matches a one-digit heading written on a single line whose id is wrapped in double
            // quotes or backticks. For example, <h2 id="setup">Setup</h2> gives level 2, id setup
            // and label Setup.
            final Pattern hPattern = Pattern.compile("^\\s*<h(\\d)\\s+id=(\"|`)(\\w+)(\"|`)\\s*>(.+)</h\\d>\\s*", Pattern.CASE_INSENSITIVE);

            for (final String line : lines) {
                final Matcher titleMatcher = titlePattern.matcher(line);
                final Matcher hMatcher = hPattern.matcher(line);

                if (titleMatcher.matches()) {
                    // A later title line replaces entry 0, but headings already attached stay
                    // under the earlier title.
                    map.put(0, new Topic(titleMatcher.group(1), uri));
                } else if (hMatcher.matches()) {
                    final int level = Integer.parseInt(hMatcher.group(1), 10);
                    int parent = level;
                    // The fragment is resolved against the document URL, so the id setup becomes
                    // the document address followed by #setup.
                    final Topic topic = new Topic(hMatcher.group(5), new URL(url, "#" + hMatcher.group(3)));

                    // attach to the nearest enclosing heading level seen so far
                    while (parent-- > 0) {
                        // Counts down from the level just below this one. An h3 that follows a
                        // title and an h1 checks level 2, finds nothing, then attaches to the h1.
                        // If no lower level exists, the topic is stored but attached nowhere.
                        if (map.containsKey(parent)) {
                            map.get(parent).addChild(topic);
                            break;
                        }
                    }

                    // Stored only after the search, so a heading can never become its own parent;
                    // it replaces the previous topic at this level.
                    map.put(level, topic);
                }
            }

            // Returns null when the document has no title line, and any headings found are then
            // dropped.
            return map.get(0);
        }

        @Override
        public String toString() {
            // The JTree displays this label, and trace compares against it.
            return LABEL;
        }
    }
}

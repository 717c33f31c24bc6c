/*
 * Scans the main sources for literal showHelp topic arguments, opens the help window, and checks
 * that every such topic appears in its topic tree. It then checks that showHelp with a topic shows
 * the hidden window again and that hideHelp hides it. Tree labels are gathered on the event thread
 * into a lowercase list, so topics are matched without regard to case.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.fx.HelpGUI;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import org.junit.jupiter.api.Test;

/**
 * Help opens the help pages of the project (src/site from the classes folder) with a topic
 * tree holding every topic the program asks for, and hideHelp hides it. The help window is only
 * hidden, as the program does: disposing its JavaFX panel would end the JavaFX runtime.
 */
class HelpWindowTest {

    /**
     * Pre-order walk adding each node's text, lowercased, so that topics can be matched without
     * regard to case.
     */
    static void labels(TreeModel model, Object node, List<String> out) {
        out.add(node.toString().toLowerCase());
        for (int i = 0; i < model.getChildCount(node); i++) {
            labels(model, model.getChild(node, i), out);
        }
    }

    /**
     * Returns the first JTree found depth-first under root, or null when there is none.
     */
    static JTree findTree(Container root) {
        for (Component child : root.getComponents()) {
            if (child instanceof JTree) {
                return (JTree) child;
            }
            if (child instanceof Container) {
                JTree tree = findTree((Container) child);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }

    @Test
    void helpShowsEveryTopicAskedForAndHides() throws Exception {
        List<String> asked = new ArrayList<>();
        // Captures only literal string arguments; calls that pass a variable are not collected.
        Pattern call = Pattern.compile("showHelp\\(\"([^\"]+)\"\\)");
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher matcher = call.matcher(Files.readString(source));
                while (matcher.find()) {
                    asked.add(matcher.group(1));
                }
            }
        }
        // At least five topics must be found, so a pattern that matched nothing cannot pass the
        // loop below with no topics to check.
        assertTrue(asked.size() >= 5, asked.toString());
        // The site's index page parses to the root topic of the help pages.
        assertEquals("Signal Analysis", HelpGUI.Topic.parse(Path.of("src/site/index.html").toUri()).toString());

        HelpGUI[] help = {null};
        List<String> topics = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // A null topic opens the help window without choosing a topic.
            SignalMeta.showHelp(null);
            Arrays.stream(Frame.getFrames()).filter(f -> f instanceof HelpGUI && f.isShowing())
                    .findFirst().ifPresent(f -> help[0] = (HelpGUI) f);
            if (help[0] != null) {
                // A window without a tree makes findTree return null and this line throw on the
                // event thread.
                TreeModel model = findTree(help[0]).getModel();
                labels(model, model.getRoot(), topics);
            }
        });
        try {
            assertNotNull(help[0], "help window");
            for (String topic : asked) {
                assertTrue(topics.contains(topic.toLowerCase()), topic + " not in " + topics);
            }
            SwingUtilities.invokeAndWait(() -> {
                help[0].setVisible(false);
                SignalMeta.showHelp("XY Graphs");
            });
            // Showing a topic makes the same hidden window visible again.
            assertTrue(help[0].isShowing());
            SwingUtilities.invokeAndWait(SignalMeta::hideHelp);
            assertFalse(help[0].isShowing());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (help[0] != null) {
                    help[0].setVisible(false);
                }
            });
        }
    }
}

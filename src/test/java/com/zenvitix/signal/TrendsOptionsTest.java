/*
 * Drives the Options window of a trends window through Swing components found on the event thread,
 * then checks that the Graphics page writes into static fields of Skin and AxesSignal and that the
 * Network page sets the proxy held by Network. The proxy check then waits for the config file in
 * the app directory to contain the new host and port, and loads Network again in a fresh class
 * loader to show those values are read back. All of these settings are global, so the test turns
 * parallel painting off again and sets an empty user and a direct proxy before closing its
 * windows.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.Network;
import com.zenvitix.gui.Skin;
import java.awt.RenderingHints;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import org.junit.jupiter.api.Test;

/** Options > Graphics sets rendering hints, line-samples limit and parallel painting; Network proxy settings are stored and read back. */
class TrendsOptionsTest {

    @Test
    void graphicsAndProxyOptionsTakeEffect() throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        try {
            TrendsUi.run(item(trend, "Edit", "Options")::doClick);
            OptionsGUI options = edt(TrendsViewsTest::options);
            // Selecting a node of this tree swaps which settings page is visible, so every later
            // find filters on isShowing to reach only that page's components.
            JTree tree = edt(() -> TrendsUi.find(options, JTree.class, t -> true));

            TrendsUi.run(() -> {
                TrendsViewsTest.select(tree, "Graphics");
                // The text antialiasing combo is told apart from the other hint combos by its
                // "key" client property.
                JComboBox<?> hint = TrendsUi.find(options, JComboBox.class,
                        c -> c.isShowing() && RenderingHints.KEY_TEXT_ANTIALIASING.equals(c.getClientProperty("key")));
                hint.setSelectedItem(RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                TrendsUi.find(options, JSpinner.class, JSpinner::isShowing).setValue(1234);
                TrendsUi.find(options, JCheckBox.class, JCheckBox::isShowing).doClick();
            });
            assertEquals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON, Skin.RENDERING_HINTS.get(RenderingHints.KEY_TEXT_ANTIALIASING));
            assertEquals(1234, AxesSignal.lineLimit);
            assertTrue(AxesSignal.parallelPainting);
            // Clicking the same checkbox again turns parallel painting back off, so the static
            // flag does not stay set for later tests in the same JVM.
            TrendsUi.run(() -> TrendsUi.find(options, JCheckBox.class, JCheckBox::isShowing).doClick());

            // nanoTime makes the host unique, so the file check below cannot match a host saved by
            // an earlier run.
            String host = "proxy" + System.nanoTime() + ".test";
            TrendsUi.run(() -> {
                TrendsViewsTest.select(tree, "Network");
                TrendsUi.find(options, JComboBox.class, JComboBox::isShowing).setSelectedItem(Proxy.Type.HTTP);
                JTextField hostField = TrendsUi.find(options, JTextField.class, JTextField::isShowing);
                hostField.setText(host);
                // Fires the field's action listeners as if Enter had been pressed, which commits
                // the typed host.
                hostField.postActionEvent();
                user(options).setText("user");
                JPasswordField passField = TrendsUi.find(options, JPasswordField.class, JPasswordField::isShowing);
                passField.setText("secret");
                passField.postActionEvent();
                TrendsUi.find(options, JSpinner.class, JSpinner::isShowing).setValue(3128);
            });
            assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, 3128)), Network.getProxy());
            assertEquals("user:secret", Network.getProxyAuth());

            // Stored in the config: a fresh Network class reads the same proxy back.
            File config = new File(com.zenvitix.FileIO.getAppDir("."), "zenvitix.xml");
            // The file is polled until both host and port appear; a read that throws while the
            // file is being written counts as not yet.
            await(() -> {
                try {
                    String text = Files.readString(config.toPath());
                    return text.contains(host) && text.contains("3128");
                } catch (Exception ex) {
                    return false;
                }
            });
            Thread.sleep(300);
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
            // The parent is the platform loader, not the application one, so Network is loaded
            // anew from the class path with its own static state instead of sharing this test's.
            try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
                Object proxy = loader.loadClass(Network.class.getName()).getMethod("getProxy").invoke(null);
                assertEquals(Network.getProxy(), proxy);
                assertEquals("user:secret", loader.loadClass(Network.class.getName()).getMethod("getProxyAuth").invoke(null));
            }
            // Clears the user and returns the proxy type to direct, so later tests do not run
            // through the proxy.
            TrendsUi.run(() -> {
                user(options).setText("");
                user(options).postActionEvent();
                TrendsUi.find(options, JComboBox.class, JComboBox::isShowing).setSelectedItem(Proxy.Type.DIRECT);
            });
        } finally {
            TrendsUi.run(() -> {
                if (TrendsViewsTest.options() != null) {
                    TrendsViewsTest.options().dispose();
                }
            });
            TrendsUi.dispose(trend);
        }
    }

    /**
     * The username field is told apart from the host field, which is also a showing JTextField, by
     * its tooltip prefix.
     */
    static JTextField user(OptionsGUI options) {
        return TrendsUi.find(options, JTextField.class, f -> f.isShowing() && f.getToolTipText().startsWith("Enter username"));
    }
}

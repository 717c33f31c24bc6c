/*
 * Checks the version menu of a Trends window against a local HTTPS release server on port 443.
 * Before all tests, keytool creates an RSA key pair in a temporary PKCS12 store. Its certificate
 * becomes the only trust anchor of the default HttpsURLConnection socket factory, and the server
 * presents the same store. Each case sets the running version through the private static
 * SignalMeta field, starts the server with the latest version it should report, and polls the
 * menu. After all tests, the earlier factory and a null version are restored.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import releaseserver.ReleaseServer;

/**
 * The version menu asks the release server (the stand-in on 127.0.0.1:443, reached through the
 * test hosts file) for the latest version and offers Upgrade when it is newer.
 */
class UpdateCheckTest {

    /**
     * One password serves the keytool command, the store load and the server.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    @TempDir
    static Path dir;
    static Path keyStore;
    static SSLSocketFactory defaultFactory;

    @BeforeAll
    static void trustTheStandIn() throws Exception {
        keyStore = dir.resolve("release.p12");
        // keytool comes from the running JDK's java.home. The distinguished name and the DNS SAN
        // entry carry the host name that HTTPS connections check against the certificate.
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=www.vendor-app.example", "-ext", "SAN=dns:www.vendor-app.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .inheritIO().start();
        // Waits up to 60 s for keytool and requires exit code 0.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD);
        }
        // A trust store loaded from null starts empty, so only the generated certificate is
        // trusted. The context gets no key managers because the client presents none.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("release", keys.getCertificate("release"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // The current default is kept for restore, since the replacement is process wide.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterAll
    static void restore() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        setVersion(null);
    }

    static HttpsServer serve(String latest) throws Exception {
        // Each BindException waits 200 ms before the next try. Attempts 0 to 100 retry, and
        // attempt 101 rethrows, so there are up to 102 starts over about 20 s. Other failures
        // propagate at once.
        for (int attempt = 0;; attempt++) {
            try {
                return ReleaseServer.start(latest, keyStore.toString(), PASSWORD, 443);
            } catch (BindException ex) {
                // another test JVM on this machine may still hold the port
                if (attempt > 100) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    static void setVersion(String version) throws Exception {
        Field field = SignalMeta.class.getDeclaredField("version");
        field.setAccessible(true);
        // The field is static, so the receiver is null. A null version is what restore sets back.
        field.set(null, version);
    }

    /** Opens a Trends window and waits until its version menu passes the check. */
    static void checkMenu(Predicate<JMenu> expected) throws Exception {
        // One-element arrays carry the window and the menu out of the lambda. The menu is found by
        // the version text set in the test.
        TrendGUI[] trend = {null};
        JMenu[] menu = {null};
        SwingUtilities.invokeAndWait(() -> {
            trend[0] = new TrendGUI();
            JMenuBar bar = trend[0].getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (bar.getMenu(i) != null && "22.12".equals(bar.getMenu(i).getText())) {
                    menu[0] = bar.getMenu(i);
                }
            }
        });
        try {
            // The menu can change after the window is built, so it is tested on the event thread
            // every 100 ms for up to 20 s. The failure message shows its last text, enabled state
            // and tooltip.
            long end = System.currentTimeMillis() + 20000;
            boolean[] ok = {false};
            while (!ok[0] && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> ok[0] = expected.test(menu[0]));
            }
            assertTrue(ok[0], menu[0].getText() + " " + menu[0].isEnabled() + " " + menu[0].getToolTipText());
        } finally {
            SwingUtilities.invokeAndWait(() -> trend[0].dispose());
        }
    }

    @Test
    void newerReleaseOffersUpgradeOlderOneDoesNot() throws Exception {
        Licensed.grant();
        setVersion("22.12");
        HttpsServer server = serve("23.1");
        try {
            // Calling the server directly first shows it is reachable and trusted before the UI is
            // checked.
            assertEquals("23.1", SignalMeta.getLatest().get("version"));
            checkMenu(menu -> "Upgrade".equals(menu.getText()) && menu.isEnabled()
                    && menu.getToolTipText().contains("upgrade to 23.1"));
        } finally {
            server.stop(0);
        }
        // A latest version older than the running one must make the menu report an unreleased
        // version and stay disabled.
        server = serve("22.11");
        try {
            checkMenu(menu -> menu.getToolTipText().equals("You're running an unreleased version")
                    && "22.12".equals(menu.getText()) && !menu.isEnabled());
        } finally {
            server.stop(0);
        }
    }
}

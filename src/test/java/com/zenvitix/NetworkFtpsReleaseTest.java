/*
 * Runs two local servers. An embedded FTP server with explicit TLS, keyed by a store that keytool
 * makes on the spot, takes uploads from Network.upload, which must create the target directories
 * and report login and store refusals as IOException with fixed messages. A loopback HTTP server
 * answers release JSON, so Network.getJsonValue and Release can be checked for parsing, list
 * order, checks of a file against the published hashes, and use of a proxy taken from the
 * http.proxyHost and http.proxyPort system properties.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FTPS upload, JSON fetch with proxy detection and release descriptors.
 */
class NetworkFtpsReleaseTest {

    @Test
    void uploadOverExplicitFtps(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // keytool from the running JDK makes an RSA key pair with a self-signed certificate in a
        // PKCS12 store; the test stops if it exits non-zero.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "secret", "-keypass", "secret", "-noprompt").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        ssl.setKeyPassword("secret");
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; listener.getPort() gives the real one to the
        // clients below.
        listenerFactory.setPort(0);
        listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
        // With implicit TLS off the client connects in plain text and then upgrades the control
        // channel, which is explicit FTPS.
        listenerFactory.setImplicitSsl(false);
        Listener listener = listenerFactory.createListener();

        Path root = Files.createDirectories(dir.resolve("ftp-root"));
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // An empty properties file backs the user store; saving the user with WritePermission and
        // a home directory under the temp dir makes that directory the root its uploads land in.
        userManagerFactory.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("uploader");
        user.setPassword("pass");
        user.setHomeDirectory(root.toString());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);

        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listener);
        serverFactory.setUserManager(userManager);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            Path first = Files.writeString(dir.resolve("report.csv"), "a;b\n1;2\n");
            // The second file holds NUL, CR, LF and 0xff, so any transfer that changed line ends
            // or bytes would fail the byte comparison.
            Path second = Files.write(dir.resolve("data.bin"), new byte[]{0, 13, 10, (byte) 0xff});

            // The remote directory is given as a string here and as a Path below, where both
            // levels a and b must be created.
            Network.FTP ftp = new Network.FTP("127.0.0.1", "uploader", "pass");
            ftp.setDefaultPort(listener.getPort());
            Network.upload(ftp, "reports", first.toFile(), second.toFile());
            assertEquals("a;b\n1;2\n", Files.readString(root.resolve("reports/report.csv")));
            assertArrayEquals(new byte[]{0, 13, 10, (byte) 0xff}, Files.readAllBytes(root.resolve("reports/data.bin")));

            ftp = new Network.FTP("127.0.0.1", "uploader", "pass");
            ftp.setDefaultPort(listener.getPort());
            Network.upload(ftp, Path.of("a", "b"), first.toFile());
            assertEquals("a;b\n1;2\n", Files.readString(root.resolve("a/b/report.csv")));

            Network.FTP wrong = new Network.FTP("127.0.0.1", "uploader", "wrong");
            wrong.setDefaultPort(listener.getPort());
            assertEquals("FTP login failure", assertThrows(IOException.class,
                    () -> Network.upload(wrong, "reports", first.toFile())).getMessage());

            // a store the server refuses, as the user has lost write permission, is a failure
            user.setAuthorities(List.of());
            userManager.save(user);
            Network.FTP readOnly = new Network.FTP("127.0.0.1", "uploader", "pass");
            readOnly.setDefaultPort(listener.getPort());
            assertTrue(assertThrows(IOException.class, () -> Network.upload(readOnly, "reports", second.toFile()))
                    .getMessage().startsWith("FTP store failure"));
        } finally {
            // Stopped in finally so its port is freed when an assertion fails.
            server.stop();
        }
    }

    @Test
    void releasesFromJsonDirectAndThroughDetectedProxy(@TempDir Path dir) throws Exception {
        byte[] content = "release content".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("app.jar"), content);
        Path other = Files.write(Files.createDirectories(dir.resolve("other")).resolve("app.jar"),
                "release CONTENT".getBytes(StandardCharsets.UTF_8));
        HexFormat hex = HexFormat.of();
        // The descriptor carries the length and the MD5, SHA-1 and SHA-256 of the content; %S
        // writes the SHA-256 hex in upper case while the others are lower case, and check still
        // accepts the file.
        String release = String.format("{\"file\": \"app.jar\", \"version\": \"22.12\", \"buildTime\": \"2022-12-01T10:00Z\", "
                + "\"size\": %d, \"md5\": \"%s\", \"sha1\": \"%s\", \"sha256\": \"%S\"}", content.length,
                hex.formatHex(MessageDigest.getInstance("MD5").digest(content)),
                hex.formatHex(MessageDigest.getInstance("SHA-1").digest(content)),
                hex.formatHex(MessageDigest.getInstance("SHA-256").digest(content)));
        // Each path has a fixed body: one release, a list of two where the second has no size or
        // hashes, and a list of version strings.
        Map<String, String> bodies = Map.of(
                "/latest", release,
                "/all", "[" + release + ", {\"file\": \"app-22.10.jar\", \"version\": \"22.10\"}]",
                "/versions", "[\"22.10\", \"22.12\"]");
        // CopyOnWriteArrayList, as the server's handler threads add to it while the test thread
        // reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = bodies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            assertEquals("22.12", ((JsonObject) Network.getJsonValue(URI.create(base + "/latest"))).getString("version"));

            Release latest = Release.getLatest(URI.create(base + "/latest"));
            assertEquals("22.12", latest.VERSION);
            assertEquals("app.jar", latest.FILE);
            // The other file has the same name and length but different bytes, so its refusal
            // shows the hashes are compared.
            assertTrue(latest.check(file));
            // same name and size, other content
            assertFalse(latest.check(other));
            List<Release> all = Release.getAll(URI.create(base + "/all"));
            // getAll keeps the order of the JSON array.
            assertEquals(List.of("22.12", "22.10"), all.stream().map(r -> r.VERSION).collect(Collectors.toList()));
            // no hashes given
            assertFalse(all.get(1).check(file));
            assertEquals(List.of("22.10", "22.12"), Release.getVersions(URI.create(base + "/versions")));
            // One request per call in call order: getJsonValue and getLatest both ask for /latest.
            assertEquals(List.of("/latest", "/latest", "/all", "/versions"), requests);

            // a proxy configured for Java is detected and used: only the proxy can answer for this
            // host, as nothing listens on its port 9
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(http.getAddress().getPort()));
            assertEquals(List.of("22.10", "22.12"), Release.getVersions(URI.create("http://www.vendor-app.example:9/versions")));
            // Through a proxy the request target is the full absolute URI, which the log records
            // as it stands.
            assertEquals("http://www.vendor-app.example:9/versions", requests.get(requests.size() - 1));
        } finally {
            // Cleared in finally so later tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            http.stop(0);
        }
    }
}

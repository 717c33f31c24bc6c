/*
 * Stand-in for the vendor's release server (https://www.vendor-app.example/), which cannot be had
 * here. It answers the update check of SignalMeta.getLatest: GET /latest/deb (and /latest/msi,
 * /latest/dmg) with {"version":"<version>"} for the version given on its command line, over HTTPS
 * with the certificate of a key store made when it is set up (see README.md).
 */
package releaseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {

    private ReleaseServer() {
    }

    /**
     * Starts the server on the loopback address.
     *
     * @param version the version to announce as the latest
     * @param keyStore PKCS12 key store holding the server's key and certificate
     * @param password password of the key store and key
     * @param port port to listen on (443 for the program's https address)
     * @return the running server
     * @throws Exception key store or socket failure
     */
    public static HttpsServer start(String version, String keyStore, char[] password, int port)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        byte[] body = ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/latest/", exchange -> {
            String platform = exchange.getRequestURI().getPath().substring("/latest/".length());
            boolean known = platform.matches("deb|msi|dmg") && "GET".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * Usage: ReleaseServer VERSION KEYSTORE PASSWORD [PORT].
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(args[0], args[1], args[2].toCharArray(), port);
        System.out.println("Release server announcing version " + args[0] + " on port " + port);
    }
}

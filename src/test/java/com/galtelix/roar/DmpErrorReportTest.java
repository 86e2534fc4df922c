/*
 * Runs the DMP SDK against a local HTTPS server to test its input checks and its error report.
 * Before the class runs, keytool makes a self-signed localhost key and the server presents it. The
 * JVM's default HTTPS factory is swapped for one that trusts only that key, so the SDK's requests
 * reach the server without certificate errors; afterwards the factory is restored. The server
 * records each request line and answers with the status the current test sets, which is reset to
 * 204 before each test.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tornerix.androidsdk.g.d;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The DMP SDK's id and host checks and its error report, a GET to https://host/jslog.gif,
 * here served by a local HTTPS server whose self-signed certificate the client is set to trust.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DmpErrorReportTest {

    private static final char[] PASSWORD = "local-test".toCharArray();

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Handler threads append while the test thread reads, hence a thread-safe list; status is
     * volatile for the same reason.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static HttpsServer server;
    private static SSLSocketFactory defaultFactory;

    @BeforeClass
    public static void startServer() throws Exception {
        File store = new File(folder.getRoot(), "localhost.p12");
        // Creates an EC key and certificate for CN=localhost with a matching DNS SAN, so hostname
        // checks pass. It is valid for one day and stored as PKCS12 in the class's temporary
        // folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit means there is no keystore, and failing here reports that before any TLS
        // setup.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore is the only trust source, so the client accepts exactly this
        // self-signed certificate.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 takes a free port, read back below; a backlog of 0 lets the system choose.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Kept so that stopServer can restore the JVM-wide default for later classes.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Passes d.d this server's host:port before any test; the request counts below rely on the
        // SDK's traffic arriving here.
        d.d("localhost:" + server.getAddress().getPort());
    }

    @Before
    public void clearRequests() {
        requests.clear();
        status = 204;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    @Test
    public void idsAndHostsAreChecked() {
        // The assertions expect eight characters of letters, digits, '-' and '_' to pass, and five
        // or eleven characters, a space or null to fail.
        assertTrue(d.a("ab12-_XY"));
        assertFalse(d.a("abc12"));
        assertFalse(d.a("ab12-_XY123"));
        assertFalse(d.a("ab12 _XY"));
        assertFalse(d.a((String) null));
        // Accepted hosts end in krxd.net with at least one label before it, in any letter case.
        // The bare domain, a label starting with '-', the domain inside a longer name and the
        // empty string are refused.
        assertTrue(d.b("beacon.KRXD.net"));
        assertTrue(d.b("a.b-c.krxd.net"));
        assertFalse(d.b("krxd.net"));
        assertFalse(d.b("-beacon.krxd.net"));
        assertFalse(d.b("beacon.krxd.net.example.com"));
        assertFalse(d.b(""));
    }

    @Test
    public void failedSdkRequestIsReportedWithItsDetails() throws Exception {
        com.tornerix.androidsdk.a.b config = new com.tornerix.androidsdk.a.b();
        config.a = "pub-4711";
        config.d = "scanner app";
        config.b = "https://beacon.krxd.net/pixel.gif";
        config.c = "https://consumer.krxd.net/consumer/segments";
        config.e = "https://apiservice.krxd.net/event.gif";
        d.a(config);
        d.a();

        // A URL outside the configured endpoints must produce no report.
        d.a(new URL("https://cdn.example.com/pixel.gif"), "not the SDK's");
        assertTrue(requests.isEmpty());

        d.a(new URL("https://beacon.krxd.net/pixel.gif?page=SCANNER&x=1"), "timeout");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("GET /jslog.gif?"));
        // substring(4) drops the leading "GET "; the scheme and host are added only so that Uri
        // can parse the query.
        Uri report = Uri.parse("https://localhost" + requests.get(0).substring(4));
        assertEquals("pub-4711", report.getQueryParameter("pubid"));
        assertEquals("scanner app", report.getQueryParameter("site_name"));
        assertEquals("Error executing request https://beacon.krxd.net/pixel.gif?page=SCANNER&x=1 : timeout",
                report.getQueryParameter("errors"));
        assertEquals("android_app", report.getQueryParameter("browser_bucket"));
        assertEquals("Android_35", report.getQueryParameter("android_os"));
        // No log under tag d, so the 204 answer was accepted.
        assertTrue(ShadowLog.getLogsForTag("d").isEmpty());
    }

    @Test
    public void unacceptedStatusIsLoggedNotThrown() {
        status = 500;
        // The 500 answer must be logged, not thrown, and exactly one request must reach the
        // server.
        d.c("first");
        assertEquals(1, requests.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("d");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("incorrect: Internal Server Error"));
    }
}

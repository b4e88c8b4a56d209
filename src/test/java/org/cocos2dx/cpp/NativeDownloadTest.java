/*
 * Exercises AppActivity.startNativeDownload end to end against HTTP and HTTPS servers on the
 * loopback address. ShadowAppActivity collects the native callbacks as strings. serve records each
 * Range header and User-Agent, so tests can tell which path carried a download: a probe then
 * ranged parts, one stream, or the HTTPS connection path. await polls the recorded calls until a
 * success or error line for the id appears. Each test then compares the written file byte for byte
 * with what was served.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 10: the C++ side downloads a file natively, from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class NativeDownloadTest {
    /**
     * The 300 KiB body is expected after the probe as one stream, and the 10 MiB body as four
     * ranged parts.
     */
    private static final byte[] SMALL = bytes(300 * 1024);
    private static final byte[] LARGE = bytes(10 * 1024 * 1024);

    /**
     * Copy-on-write lists, because the server thread appends while the test thread reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> agents = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void start() throws IOException {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        dir = new File(activity.getFilesDir(), "downloads");
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Calls made during activity setup are cleared, so await and the assertions see only this
        // test's callbacks.
        ShadowAppActivity.calls.clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void largeFileArrivesInRangedPartsWhileASecondStartIsRefused() throws Exception {
        File dest = new File(dir, "big.pak");
        long id = AppActivity.startNativeDownload(base + "/big.pak", dest.getPath());
        // A second start while a download is running is refused with -1.
        assertEquals(-1L, AppActivity.startNativeDownload(base + "/small.pak", new File(dir, "x").getPath()));

        assertEquals("success:" + id + ":" + dest.getPath(), await(id));
        assertArrayEquals(LARGE, Files.readAllBytes(dest.toPath()));
        // One "bytes=0-0" probe plus four part ranges gives five recorded Range headers.
        assertEquals("probe and 4 parts: " + ranges, 5, ranges.size());
        // At least one progress line must end with the full total, "/10485760".
        assertTrue(ShadowAppActivity.calls.stream().anyMatch(c -> c.startsWith("progress:" + id + ":")
                && c.endsWith("/" + LARGE.length)));
    }

    @Test
    public void smallFileAndFilesFromServersWithoutRangeArriveAsOneStream() throws Exception {
        File small = new File(dir, "small.pak");
        long id = AppActivity.startNativeDownload(base + "/small.pak", small.getPath());
        assertEquals("success:" + id + ":" + small.getPath(), await(id));
        assertArrayEquals(SMALL, Files.readAllBytes(small.toPath()));
        // Only the probe carried a Range header, so the small file arrived through one unranged
        // request.
        assertEquals(List.of("bytes=0-0"), ranges);
        // For this download, agents index 0 is the probe and index 1 the streaming request
        // carrying the Cronet user agent.
        assertTrue(agents.get(1).contains("CronetDownload/"));

        File big = new File(dir, "plain.pak");
        long id2 = AppActivity.startNativeDownload(base + "/norange/big.pak", big.getPath());
        assertEquals("success:" + id2 + ":" + big.getPath(), await(id2));
        assertArrayEquals(LARGE, Files.readAllBytes(big.toPath()));
        // Under /norange/ the probe gets a plain 200, which the probe callback treats as no Range
        // support. Index 2 is that probe and index 3 the single stream.
        assertTrue(agents.get(3).contains("CronetDownload/"));
    }

    @Test
    public void missingFileEndsInTheErrorCallback() throws Exception {
        File dest = new File(dir, "missing.pak");
        long id = AppActivity.startNativeDownload(base + "/missing.pak", dest.getPath());
        // The message matches the one CronetStreamCallback sets for a non-2xx status.
        assertEquals("error:" + id + ":-1:HTTP 404", await(id));
        // The destination may exist only if it is empty.
        assertFalse(dest.exists() && dest.length() > 0);
    }

    @Test
    public void httpsDownloadArrivesThroughHttpUrlConnection() throws Exception {
        // A throwaway certificate for "localhost"; the URL below uses that host name so the
        // certificate matches.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslContext()));
        https.createContext("/", this::serve);
        https.start();
        // Only HttpsURLConnection's default socket factory is made to trust the certificate, so a
        // success shows the download took that route.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        try {
            File dest = new File(dir, "secure.pak");
            long id = AppActivity.startNativeDownload(
                    "https://localhost:" + https.getAddress().getPort() + "/small.pak", dest.getPath());
            assertEquals("success:" + id + ":" + dest.getPath(), await(id));
            assertArrayEquals(SMALL, Files.readAllBytes(dest.toPath()));
            // Over HTTPS the first request carries the NativeDownload agent rather than the Cronet
            // one.
            assertTrue(agents.get(0).contains("NativeDownload/"));
        } finally {
            https.stop(0);
        }
    }

    /** Serves SMALL and LARGE, honouring Range except under /norange/. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Any path ending in /small.pak or /big.pak gets a body, /norange/big.pak included;
        // everything else gets 404.
        byte[] body = path.endsWith("/small.pak") ? SMALL : path.endsWith("/big.pak") ? LARGE : null;
        String range = ex.getRequestHeaders().getFirst("Range");
        agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (range != null && !path.startsWith("/norange/")) {
            ranges.add(range);
            // Parses "bytes=from-to" with inclusive ends. For the large body, "bytes=0-0" answers
            // one byte with Content-Range "bytes 0-0/10485760".
            String[] r = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(r[0]);
            int to = Integer.parseInt(r[1]);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            ex.sendResponseHeaders(206, to - from + 1);
            ex.getResponseBody().write(body, from, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static String await(long id) throws InterruptedException {
        // 600 polls 50 ms apart give each download about 30 seconds.
        for (int i = 0; i < 600; i++) {
            for (String c : ShadowAppActivity.calls) {
                if (c.startsWith("success:" + id + ":") || c.startsWith("error:" + id + ":")) return c;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download " + id + " did not end: " + ShadowAppActivity.calls);
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes each body the same on every run while SMALL and LARGE still
        // differ.
        new Random(size).nextBytes(b);
        return b;
    }
}

/*
 * Tests AtomCSVImporter end to end against a real HTTP server on the loopback address, and also
 * call its package-visible helpers directly. Each test gets a fresh server from startServer, which
 * records the request headers it receives in seenHeaders. The download helper turns the importer's
 * asynchronous callback into a blocking call. It also records which thread ran the callback.
 * Robolectric's ShadowLog captures android.util.Log output, so tests can check that failures were
 * logged as errors.
 */
package com.belrivia.atom.sdk.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AtomCSVImporterTest {

    /**
     * The non-ASCII "café" makes an equality check against this string show that the body bytes
     * were decoded as UTF-8.
     */
    private static final String CSV = "id,name\n1,café\n";

    private HttpServer server;
    private String base;
    /**
     * A concurrent map is used because the server's handler thread writes it while the test thread
     * reads it. Only the first value of each header is kept.
     */
    private final Map<String, String> seenHeaders = new ConcurrentHashMap<>();
    private Thread callbackThread;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // HttpServer normalises header names to an initial capital and lowercase after it, so
            // a sent "X-Count" is stored as "X-count".
            exchange.getRequestHeaders().forEach((k, v) -> seenHeaders.put(k, v.get(0)));
            byte[] body = new byte[0];
            int status = 200;
            // /old redirects to /data.csv. /export serves a ZIP in which the first .csv-named
            // entry, matched regardless of case as out/REPORT.CSV, holds CSV, and a later
            // later.csv holds "x". Any other path returns 404.
            if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", "/data.csv");
                status = 302;
            } else if (path.equals("/data.csv")) {
                body = CSV.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/export")) {
                body = zip("readme.txt", "no", "dir/", "", "out/REPORT.CSV", CSV, "later.csv", "x");
            } else {
                status = 404;
            }
            // A length of -1 tells HttpServer there is no body, which is used for the empty 302
            // and 404 responses.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] download(String url, String headers) throws InterruptedException {
        // A one-element array lets the callback lambda hand its result back to this method.
        String[][] result = new String[1][];
        CountDownLatch done = new CountDownLatch(1);
        AtomCSVImporter.downloadCSV(url, headers, r -> {
            result[0] = r;
            callbackThread = Thread.currentThread();
            done.countDown();
        });
        // The latch waits up to 20 seconds, and a callback that never arrives fails the test
        // rather than hanging it.
        assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    /** Builds a ZIP of name/content pairs; a name ending in / is a directory. */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Arguments are read as name/content pairs, so an odd count throws when content i + 1
            // is read.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * This is true if any ERROR-level entry was logged under the importer's TAG since the last
     * ShadowLog.clear().
     */
    private static boolean errorLogged() {
        return ShadowLog.getLogsForTag(AtomCSVImporter.TAG).stream()
                .anyMatch(l -> l.type == android.util.Log.ERROR);
    }

    @Test
    public void plainCsvArrivesOnBackgroundThreadWithHeadersAfterRedirect() throws Exception {
        String[] result = download(base + "/old", "{\"Accept\":\"text/csv\",\"X-Count\":5}");

        // The result is expected as {status code, body}, here after the 302 on /old was followed
        // to /data.csv.
        assertArrayEquals(new String[]{"200", CSV}, result);
        assertNotEquals(Thread.currentThread(), callbackThread);
        assertEquals("text/csv", seenHeaders.get("Accept"));
        // The numeric JSON value 5 is expected to arrive as the header text "5".
        assertEquals("5", seenHeaders.get("X-count"));
    }

    @Test
    public void zippedCsvGivesFirstCsvEntry() throws Exception {
        assertArrayEquals(new String[]{"200", CSV}, download(base + "/export", null));
    }

    @Test
    public void failuresAreReportedAndLogged() throws Exception {
        assertArrayEquals(new String[]{"404", ""}, download(base + "/missing", null));
        assertTrue(errorLogged());
        ShadowLog.clear();
        assertArrayEquals(new String[]{"0", ""}, download("ftp://127.0.0.1/data.csv", null));
        assertTrue(errorLogged());
    }

    @Test
    public void replacedConnectionFactoryIsUsed() throws Exception {
        // The static factory is swapped for this test and restored in finally, so later tests use
        // the real one.
        AtomCSVImporter.ConnectionFactory original = AtomCSVImporter.sConnectionFactory;
        AtomCSVImporter.sConnectionFactory = u -> (HttpURLConnection) new URL(base + "/data.csv").openConnection();
        try {
            // The factory ignores the requested URL and always opens /data.csv, so asking for
            // /missing still yields CSV.
            assertArrayEquals(new String[]{"200", CSV}, download(base + "/missing", null));
        } finally {
            AtomCSVImporter.sConnectionFactory = original;
        }
    }

    @Test
    public void entryLimitAllowsCsvAsEntry100Only() throws Exception {
        // Each pass builds entries - 1 filler files followed by data.csv as the last entry. With
        // 100 entries the CSV is found; with 101 the expected result is null.
        for (int entries : new int[]{100, 101}) {
            String[] parts = new String[entries * 2];
            for (int i = 0; i < entries - 1; i++) {
                parts[2 * i] = "f" + i + ".txt";
                parts[2 * i + 1] = "x";
            }
            parts[parts.length - 2] = "data.csv";
            parts[parts.length - 1] = CSV;
            String csv = AtomCSVImporter.extractFirstCsvFromZip(zip(parts));
            assertEquals(entries == 100 ? CSV : null, csv);
        }
    }

    @Test
    public void compressionRatioOver100IsRejected() throws Exception {
        // 200,000 identical characters deflate to a tiny fraction of their size, so the expected
        // uncompressed-to-compressed ratio is above 100.
        char[] zeros = new char[200_000];
        Arrays.fill(zeros, '0');
        assertNull(AtomCSVImporter.extractFirstCsvFromZip(zip("bomb.csv", new String(zeros))));
    }

    @Test
    public void zipWithoutCsvOrMalformedGivesNull() throws Exception {
        assertNull(AtomCSVImporter.extractFirstCsvFromZip(zip("a.txt", "x")));
        byte[] whole = zip("a.csv", CSV + CSV + CSV);
        // Cutting the ZIP to its first 40 bytes leaves a malformed archive, which is expected to
        // give null and log an error.
        assertNull(AtomCSVImporter.extractFirstCsvFromZip(Arrays.copyOf(whole, 40)));
        assertTrue(errorLogged());
    }

    @Test
    public void isZipByMagicBytesOrZipPathBeforeQuery() throws Exception {
        assertTrue(AtomCSVImporter.isZip(zip("a.csv", CSV), "http://h/data.csv"));
        byte[] text = CSV.getBytes(StandardCharsets.UTF_8);
        assertTrue(AtomCSVImporter.isZip(text, "http://h/Data.ZIP?v=1"));
        assertFalse(AtomCSVImporter.isZip(text, "http://h/data.csv?name=a.zip"));
    }

    @Test
    public void readAllBytesAllowsExactlyMaxResponseBytes() throws Exception {
        // These checks cover the limit boundary: exactly MAX_RESPONSE_BYTES is read in full, and
        // one byte more must throw IOException.
        assertEquals(AtomCSVImporter.MAX_RESPONSE_BYTES,
                AtomCSVImporter.readAllBytes(generated(AtomCSVImporter.MAX_RESPONSE_BYTES)).length);
        assertThrows(IOException.class,
                () -> AtomCSVImporter.readAllBytes(generated(AtomCSVImporter.MAX_RESPONSE_BYTES + 1)));
    }

    /** A stream that makes {@code size} bytes as it is read. */
    private static InputStream generated(int size) {
        // Bytes are produced as they are read, so a test near the size limit needs no buffer of
        // that size.
        return new InputStream() {
            private int left = size;

            @Override
            public int read() {
                // Each single-byte read uses one of the remaining bytes, and -1 signals the end
                // once none are left.
                return left-- > 0 ? 'a' : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = Math.min(len, left);
                Arrays.fill(b, off, off + n, (byte) 'a');
                left -= n;
                return n;
            }
        };
    }

    @Test
    public void openConnectionConfiguresRequestAndIgnoresBadHeaders() throws Exception {
        HttpURLConnection conn = AtomCSVImporter.openConnection(base + "/data.csv", "{\"Accept\":\"text/csv\"}");
        assertEquals(AtomCSVImporter.CONNECT_TIMEOUT_MS, conn.getConnectTimeout());
        assertEquals(AtomCSVImporter.READ_TIMEOUT_MS, conn.getReadTimeout());
        assertEquals("GET", conn.getRequestMethod());
        assertTrue(conn.getInstanceFollowRedirects());
        assertEquals("text/csv", conn.getRequestProperty("Accept"));

        // A malformed headers string is expected to leave the connection without those headers and
        // to log an error, not throw.
        HttpURLConnection bad = AtomCSVImporter.openConnection(base + "/data.csv", "{not json");
        assertNull(bad.getRequestProperty("Accept"));
        assertTrue(errorLogged());
    }

    @Test
    public void invokeSwallowsAndLogsCallbackFailure() {
        int[] calls = {0};
        // The callback throws, and invoke is expected to run it once, swallow the exception and
        // log it.
        AtomCSVImporter.invoke(r -> {
            calls[0]++;
            throw new IllegalStateException("boom");
        }, new String[]{"200", CSV});
        assertEquals(1, calls[0]);
        assertTrue(errorLogged());
    }
}

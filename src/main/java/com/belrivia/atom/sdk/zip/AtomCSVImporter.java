/*
 * Fetches a CSV body over HTTP or HTTPS on a background thread and hands the result to a callback
 * as a two-element array of status text and content. downloadCSV checks the scheme and opens the
 * request through openConnection, which uses the replaceable sConnectionFactory. It reads the body
 * with the size-capped readAllBytes, then uses isZip to choose between unpacking the first CSV
 * entry with extractFirstCsvFromZip and decoding the bytes as UTF-8 directly. Every path, failures
 * included, ends in one call to invoke. The only shared state is the static connection factory,
 * which is read on each request.
 */
package com.belrivia.atom.sdk.zip;

import android.webkit.URLUtil;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Downloads a CSV file from a URL, optionally decompresses it from ZIP,
 * and invokes a {@link AtomConsumer} callback with the result.
 *
 * <p>The callback receives a {@code String[]} of {@code [statusCode, csvContent]}.
 * A {@code statusCode} of {@code "200"} indicates success; {@code csvContent} is
 * an empty string on failure.
 *
 * <p>Non-HTTP/HTTPS URLs are rejected immediately. ZIP responses are detected
 * via the file magic bytes and the URL extension, and rejected when the input
 * contains more than {@link #MAX_ZIP_ENTRIES} entries.
 *
 * <p><b>Threading:</b> {@link #downloadCSV} dispatches network I/O to a background
 * thread via {@link Threads#runOnBackgroundThread}; the callback is invoked on
 * that background thread.
 */
public class AtomCSVImporter {

    // =========================================================================
    // Constants
    // =========================================================================

    public static final String TAG = "AtomCSVImporter";

    /**
     * A connect stall over 30 s or a read stall over 60 s throws, and downloadCSV reports it as
     * status "0".
     */
    public static final int CONNECT_TIMEOUT_MS = 30_000;
    public static final int READ_TIMEOUT_MS    = 60_000;

    /**
     * Maximum number of entries read from an input ZIP.
     */
    public static final int MAX_ZIP_ENTRIES = 100;

    /**
     * Maximum allowed byte size for the whole HTTP response, and for the
     * uncompressed size of a ZIP entry.
     */
    public static final int MAX_RESPONSE_BYTES = 50 * 1024 * 1024;

    /**
     * Maximum allowed uncompressed-to-compressed ratio per ZIP entry.
     */
    public static final double MAX_COMPRESSION_RATIO = 100.0;

    // =========================================================================
    // Connection factory
    // =========================================================================

    /**
     * Functional interface for connection creation; can be replaced to
     * inject mock connections.
     */
    public interface ConnectionFactory {
        /**
         * Implementations must return a connection that is not yet connected, because
         * openConnection sets the method and headers on it afterwards; the default factory casts
         * URL.openConnection's result, so it serves only http and https URLs.
         */
        HttpURLConnection open(String url) throws Exception;
    }

    /** Default factory — opens a real HTTP/HTTPS connection. */
    public static ConnectionFactory sConnectionFactory = u -> (HttpURLConnection) new URL(u).openConnection();

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Downloads a CSV file from {@code urlStr}, optionally decompressing from
     * ZIP, and delivers the result to {@code callback}.
     *
     * <p>This method returns immediately; all I/O runs on a background thread.
     *
     * @param urlStr   the URL to fetch. Must use {@code http://} or {@code https://}.
     * @param headers  JSON object string of HTTP request headers, or {@code null}
     *                 for no additional headers.
     * @param callback invoked with {@code [statusCode, content]}.
     *                 {@code statusCode} is {@code "200"} on success, or an HTTP
     *                 error code / {@code "0"} on failure. {@code content} is
     *                 an empty string on failure. May be {@code null}.
     */
    public static void downloadCSV(String urlStr, String headers, AtomConsumer<String[]> callback) {
        // One try covers the whole worker, so connection errors, timeouts and oversized bodies all
        // become ["0", ""] instead of escaping the background thread.
        Threads.runOnBackgroundThread(() -> {
            try {
                // ── Scheme guard: reject non-HTTP/HTTPS schemes before connecting ──
                if (!URLUtil.isHttpUrl(urlStr) && !URLUtil.isHttpsUrl(urlStr)) {
                    AtomLogger.errorLog(TAG, "downloadCSV: unsupported scheme: " + urlStr);
                    invoke(callback, new String[]{"0", ""});
                    return;
                }

                HttpURLConnection conn = openConnection(urlStr, headers);
                // Reading the response code sends the request, which is why all configuration must
                // already be done inside openConnection.
                int statusCode = conn.getResponseCode();

                // Any 2xx counts as success and is reported as "200", so a 204 with no body yields
                // ["200", ""], indistinguishable from an empty CSV.
                if (statusCode >= 200 && statusCode < 300) {
                    // The whole body is buffered before the connection is released; if
                    // readAllBytes throws on an oversized body or a read timeout, the connection is
                    // still released and control goes to the catch below.
                    byte[] raw;
                    try {
                        raw = readAllBytes(conn.getInputStream());
                    } finally {
                        conn.disconnect();
                    }

                    // ── Detect ZIP by magic bytes (0x50 0x4B 0x03 0x04) + URL extension ──
                    String csvContent;

                    // A .zip URL whose body is not ZIP data gets no CSV from
                    // extractFirstCsvFromZip, so the callback receives ["0", ""].
                    if (isZip(raw, urlStr)) {
                        csvContent = extractFirstCsvFromZip(raw);
                    } else {
                        // Bytes are decoded as UTF-8 whatever charset the server declares, and
                        // malformed sequences become replacement characters.
                        csvContent = new String(raw, StandardCharsets.UTF_8);
                    }

                    // A null from the ZIP path becomes status "0", even though the HTTP exchange
                    // itself succeeded.
                    invoke(callback, new String[]{
                            csvContent != null ? "200" : "0",
                            csvContent == null ? "" : csvContent
                    });
                } else {
                    AtomLogger.errorLog(TAG, "downloadCSV: HTTP " + statusCode);
                    conn.disconnect();
                    // The real code is passed through, so a 404 gives ["404", ""]; a 3xx that was
                    // not followed also lands here.
                    invoke(callback, new String[]{String.valueOf(statusCode), ""});
                }
            } catch (Exception e) {
                // Only the log keeps the reason, because the callback sees "0" for a timeout and a
                // size-limit failure alike.
                AtomLogger.errorLog(TAG, "downloadCSV failed: " + e.getMessage());
                invoke(callback, new String[]{"0", ""});
            }
        });
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    public static HttpURLConnection openConnection(String urlStr, String headers) throws Exception {
        // Going through sConnectionFactory lets tests substitute the connection; the setters below
        // must run before the request is sent.
        HttpURLConnection conn = sConnectionFactory.open(urlStr);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestMethod("GET");
        // Redirects are followed, so the status seen by downloadCSV is that of the last hop.
        conn.setInstanceFollowRedirects(true);

        // Non-empty text must parse as a JSON object such as {"Accept":"text/csv"}, and each key
        // becomes one request property.
        if (headers != null && !headers.isEmpty()) {
            try {
                JSONObject hdrs = new JSONObject(headers);
                Iterator<String> keys = hdrs.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // optString turns non-string values into text, so {"X-Count": 5} sends "5".
                    conn.setRequestProperty(k, hdrs.optString(k, ""));
                }
            } catch (Exception e) {
                // Malformed header text is logged and ignored, and the request still goes out with
                // any properties already set.
                AtomLogger.errorLog(TAG, "openConnection: bad headers: " + e.getMessage());
            }
        }
        return conn;
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The total is checked before each 16 KiB chunk is written, so at most 52,428,800 bytes
        // are kept; a body of exactly that size passes, and one more byte throws.
        byte[] chunk = new byte[16_384];
        int n;
        int total = 0;
        while ((n = is.read(chunk)) != -1) {
            total += n;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("Response exceeds max size (" + MAX_RESPONSE_BYTES + " bytes)");
            }
            buf.write(chunk, 0, n);
        }
        // An empty body returns an empty array, which decodes to an empty CSV string.
        return buf.toByteArray();
    }

    /**
     * Detect ZIP by magic bytes (0x50 0x4B 0x03 0x04) or by URL extension.
     * Magic-byte detection handles cases where ZIP content has no .zip extension.
     */
    public static boolean isZip(byte[] raw, String urlStr) {
        // Check local-file-header magic bytes
        if (raw.length >= 4
                && raw[0] == 0x50 && raw[1] == 0x4B
                && raw[2] == 0x03 && raw[3] == 0x04) {
            // Sniffing the content takes precedence over the URL, so ZIP data served from
            // "data.csv" is still unpacked.
            return true;
        }
        // Fall back to URL extension
        String path = urlStr.toLowerCase();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith(".zip");
    }

    /**
     * Extract the first {@code .csv} entry from a ZIP byte array.
     *
     * <p>Protections applied during extraction:
     * <ul>
     *   <li>Entry count capped at {@link #MAX_ZIP_ENTRIES} (default 100).</li>
     *   <li>Compression ratio per entry capped at {@link #MAX_COMPRESSION_RATIO}
     *       (default 100×) to detect zip-bomb payloads.</li>
     *   <li>Total uncompressed bytes per entry capped at {@link #MAX_RESPONSE_BYTES}.</li>
     * </ul>
     *
     * @return the CSV text, or {@code null} if no {@code .csv} entry was found
     *         or a limit was exceeded.
     */
    public static String extractFirstCsvFromZip(byte[] zipBytes) {
        // try-with-resources closes the ZIP stream on every return, including the early null
        // returns.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            int entriesRead = 0;
            // Every entry counts toward the limit, directories and non-CSV files included, so a
            // CSV stored as entry 101 is never reached.
            while ((entry = zis.getNextEntry()) != null) {
                // ── Entry-count guard (ZIP-bomb mitigation) ───────────────────
                if (++entriesRead > MAX_ZIP_ENTRIES) {
                    AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: entry limit reached, aborting");
                    return null;
                }
                // Only the first entry whose name ends in .csv in any case, such as
                // "out/REPORT.CSV", is returned, and later CSV entries are ignored.
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".csv")) {
                    // Read bytes; track uncompressed size and enforce compression-ratio guard.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] tmp = new byte[16_384];
                    int n;
                    long entryUncompressed = 0;
                    // The ratio is checked only after the entry has been read in full, so the size
                    // cap is what bounds memory during the read.
                    while ((n = zis.read(tmp)) > 0) {
                        entryUncompressed += n;
                        if (entryUncompressed > MAX_RESPONSE_BYTES) {
                            AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: size limit exceeded");
                            return null;
                        }
                        buf.write(tmp, 0, n);
                    }
                    // A compressed size of 0 or -1, meaning unknown, skips the ratio check.
                    long compressed = entry.getCompressedSize();
                    // For example, 1,000 compressed bytes expanding to 150,000 gives a ratio of
                    // 150, which is above 100, so null is returned; 1,000 expanding to 90,000
                    // passes.
                    if (compressed > 0
                            && (double) entryUncompressed / compressed > MAX_COMPRESSION_RATIO) {
                        AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: compression ratio exceeded, aborting");
                        zis.closeEntry();
                        return null;
                    }
                    zis.closeEntry();
                    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
                // closeEntry reads past an entry that does not match without buffering its data.
                zis.closeEntry();
            }
        } catch (IOException e) {
            // Malformed ZIP data is logged here and then reaches the final null return, which logs
            // a second message.
            AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: " + e.getMessage());
        }
        AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: no .csv entry in ZIP");
        return null;
    }

    public static void invoke(AtomConsumer<String[]> callback, String[] result) {
        try {
            // Swallowing callback exceptions keeps downloadCSV's outer catch from calling the
            // callback a second time with ["0", ""]; with a null callback the result is dropped.
            if (callback != null) callback.accept(result);
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "callback error: " + e.getMessage());
        }
    }
}

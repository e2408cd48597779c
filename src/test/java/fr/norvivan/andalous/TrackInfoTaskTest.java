/*
 * Robolectric tests for three AsyncTasks that fetch track information. StreamInfoTask reads a
 * stream's status page, UrlInfoTask reads ID3 tags over HTTP, and AssetMetadataTask reads them
 * from an AssetFileDescriptor. A local HttpServer answers every path with the status and body last
 * set by serve and records the request path and User-Agent. Each test sets an answer and calls
 * run, which waits for the background work and then idles the main looper so the listener or
 * callback appends to results. The static helpers build ID3 v2.3, v2.4 and v1 tags byte by byte.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** What the server answers at every path: status and body. */
    private volatile int status;
    private volatile byte[] body;
    private volatile String requestPath, userAgent;

    /**
     * Appended on the main looper. Stream errors arrive as "url code" strings, tag results as
     * TrackInfo or null.
     */
    private final List<Object> results = new ArrayList<>();
    private final MetadataDownloader.DownloadListener streamListener = new MetadataDownloader.DownloadListener() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };
    private final InfoCallback tagCallback = info -> results.add(info);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.sendResponseHeaders(status, body.length);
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

    @Test
    public void streamStatusPageGivesItsFieldsAndOtherAnswersGiveErrors() throws Exception {
        // The URL ends in ";stream.mp3", yet the assertions expect a request for "/7.html" on the
        // same host with a "Mozilla/5.0" agent.
        String stream = base + "/live;stream.mp3";
        // The body holds comma-separated fields in the order current, status, peak, max, unique,
        // bitrate, then the title. The title keeps its own comma and has "&amp;" turned into "&",
        // so this body gives 12, 1, 40, 500, 9, 128 and "Nour - Layali, live & loud".
        serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Nour - Layali, live &amp; loud</body></html>");
        run(new StreamInfoTask(streamListener), stream);
        assertEquals("/7.html", requestPath);
        assertEquals("Mozilla/5.0", userAgent);
        StreamMetadata m = (StreamMetadata) results.remove(0);
        assertEquals("Nour - Layali, live & loud", m.getSongTitle());
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);

        serve(200, "<html><body><h1>Icecast Status</h1></body></html>");
        run(new StreamInfoTask(streamListener), stream);
        serve(404, "not found");
        run(new StreamInfoTask(streamListener), stream);
        // A page without that comma list is expected to be reported with code -3, and the 404 with
        // -1.
        assertEquals(List.of(stream + " -3", stream + " -1"), results);
    }

    @Test
    public void id3v23And24TagsAreReadOverHttpAndFromAnAsset() throws Exception {
        // Each round reads the same bytes once over HTTP and once from a file, so exactly two
        // matching TrackInfo results must arrive before the list is cleared.
        for (byte[] mp3 : new byte[][]{id3v23(), id3v24()}) {
            serve(200, mp3);
            run(new UrlInfoTask(tagCallback), base + "/track.mp3");
            run(new AssetMetadataTask(tagCallback), asset(mp3));
            for (Object result : results) {
                TrackInfo info = (TrackInfo) result;
                assertEquals("Café Andalou", info.title);
                assertEquals("Nour", info.artist);
                assertEquals("Rihla", info.album);
                // For v2.4 the tag holds TDRC "1998-04-01", yet "1998" is expected for both
                // versions.
                assertEquals("1998", info.year);
            }
            assertEquals(2, results.size());
            results.clear();
        }
    }

    @Test
    public void untaggedFileOrHttpErrorGivesNullAndAnAssetFallsBackToId3v1() throws Exception {
        // Audio with no tag, read over HTTP or from a file, and a 404 are each expected to give a
        // null result.
        serve(200, audio());
        run(new UrlInfoTask(tagCallback), base + "/plain.mp3");
        run(new AssetMetadataTask(tagCallback), asset(audio()));
        serve(404, "gone");
        run(new UrlInfoTask(tagCallback), base + "/gone.mp3");
        assertEquals(3, results.size());
        for (Object result : results) {
            assertNull(result);
        }
        results.clear();

        // The ID3v1 block is "TAG", 30-byte title, artist and album fields, 34 bytes for the
        // 4-byte year plus the 30-byte comment, then one genre byte. That makes 128 bytes appended
        // after the audio.
        ByteArrayOutputStream v1 = new ByteArrayOutputStream();
        v1.write(audio());
        v1.write("TAG".getBytes(StandardCharsets.ISO_8859_1));
        v1.write(pad("Café Andalou", 30));
        v1.write(pad("Nour", 30));
        v1.write(pad("Rihla", 30));
        v1.write(pad("1998", 34));
        v1.write(0);
        run(new AssetMetadataTask(tagCallback), asset(v1.toByteArray()));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Café Andalou", info.title);
        assertEquals("Nour", info.artist);
        assertEquals("Rihla", info.album);
        assertEquals("1998", info.year);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        // Both tasks start without the main looper being idled, so after get() returns their
        // results are posted but not yet delivered.
        serve(200, id3v23());
        UrlInfoTask tags = new UrlInfoTask(tagCallback);
        tags.execute(base + "/track.mp3");
        serve(200, "1,1,1,1,1,1,title");
        StreamInfoTask stream = new StreamInfoTask(streamListener);
        stream.execute(base + "/live");
        // Both results are waiting on the main thread when the screen cancels the tasks.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{tags, stream}) {
            try {
                task.get(10, TimeUnit.SECONDS);
            } finally {
                // Cancelling in finally still happens when get times out or fails.
                task.cancel(true);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(int code, String text) {
        // ISO-8859-1 keeps each character of the body, "é" included, as a single byte.
        serve(code, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void serve(int code, byte[] bytes) {
        status = code;
        body = bytes;
    }

    /**
     * Writes the bytes to a temporary file and wraps the whole file, from offset 0 to its length,
     * in a read-only descriptor.
     */
    private AssetFileDescriptor asset(byte[] bytes) throws Exception {
        File file = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /** Latin-1 and UTF-16 with a little-endian BOM; sizes are plain. */
    private static byte[] id3v23() throws Exception {
        // The TPE1 payload is built by hand because text() adds no byte order mark: encoding byte
        // 1, the two-byte mark, then UTF-16LE text.
        return tag(3,
                frame(3, "TIT2", text(0, "Café Andalou", "ISO-8859-1")),
                frame(3, "TPE1", concat(new byte[]{1, (byte) 0xFF, (byte) 0xFE}, "Nour".getBytes("UTF-16LE"))),
                frame(3, "TALB", text(0, "Rihla", "ISO-8859-1")),
                frame(3, "TYER", text(0, "1998", "ISO-8859-1")));
    }

    /** UTF-8 and UTF-16BE; a 300-byte frame first, so its syncsafe size must be read right. */
    private static byte[] id3v24() throws Exception {
        // The TXXX payload is 1 + 299 = 300 bytes. As syncsafe, 300 = 2 * 128 + 44 gives size
        // bytes 0, 0, 2, 44; read as a plain size, those bytes would mean 556. The TIT2 value ends
        // in a NUL that must not reach the expected title.
        return tag(4,
                frame(4, "TXXX", text(0, new String(new char[299]).replace('\0', 'x'), "ISO-8859-1")),
                frame(4, "TIT2", text(3, "Café Andalou\0", "UTF-8")),
                frame(4, "TPE1", text(2, "Nour", "UTF-16BE")),
                frame(4, "TALB", text(3, "Rihla", "UTF-8")),
                frame(4, "TDRC", text(3, "1998-04-01", "UTF-8")));
    }

    private static byte[] tag(int version, byte[]... frames) throws Exception {
        // Twenty zero bytes of padding follow the frames. The header's size counts frames plus
        // padding but not its own 10 bytes, and it is always syncsafe, unlike v2.3 frame sizes.
        byte[] content = concat(concat(frames), new byte[20]);
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0, 0, 0, 0, 0};
        size(header, 6, content.length, true);
        return concat(header, content, audio());
    }

    /**
     * A frame header is the 4-byte ID, the 4-byte payload size (syncsafe only for version 4) and
     * two zero flag bytes.
     */
    private static byte[] frame(int version, String id, byte[] payload) {
        byte[] header = new byte[10];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, header, 0, 4);
        size(header, 4, payload.length, version == 4);
        return concat(header, payload);
    }

    /**
     * The first payload byte is the ID3 encoding code (0 Latin-1, 1 UTF-16 with a byte order mark,
     * 2 UTF-16BE, 3 UTF-8), followed by the value in the matching charset.
     */
    private static byte[] text(int encoding, String value, String charset) throws Exception {
        return concat(new byte[]{(byte) encoding}, value.getBytes(charset));
    }

    /**
     * Writes four bytes big-endian, filling from the last byte back and taking 7 or 8 bits each
     * time. For 300 syncsafe, byte 3 is 300 & 127 = 44, 300 >>> 7 = 2 goes into byte 2, and the
     * rest are 0.
     */
    private static void size(byte[] b, int offset, int size, boolean syncsafe) {
        int bits = syncsafe ? 7 : 8;
        for (int i = 3; i >= 0; i--, size >>>= bits) {
            b[offset + i] = (byte) (size & ((1 << bits) - 1));
        }
    }

    /** An MPEG frame header and silence. */
    private static byte[] audio() {
        // 400 bytes in all: three header bytes, then zeros.
        byte[] audio = new byte[400];
        audio[0] = (byte) 0xFF;
        audio[1] = (byte) 0xFB;
        audio[2] = (byte) 0x90;
        return audio;
    }

    /**
     * Gives a zero-filled field of fixed width in Latin-1. A value longer than length makes
     * arraycopy throw.
     */
    private static byte[] pad(String value, int length) {
        byte[] field = new byte[length];
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, field, 0, bytes.length);
        return field;
    }

    /**
     * Joins the arrays in argument order; with no arguments the result is empty.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

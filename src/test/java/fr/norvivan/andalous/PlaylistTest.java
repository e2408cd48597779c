/*
 * Tests Playlist's expander, loader and navigation, and AudioItem's parceling, against a local
 * HTTP server started for each test that serves one M3U list and one 404. Expanders are made as
 * the manager makes them: a seed is built from the folder key and owner class, then a new expander
 * is made from the seed's id and name. Its expand takes parallel arrays of files, titles,
 * descriptions and types, and its build returns the playlist or null. PlaylistLoader saves and
 * loads by file name in the app's files directory.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The 46334 screen's asset folder, which the seed puts in the playlist's folder.
     */
    private static final String FOLDER = "Audio46334/playlist_384734_266178_46334";
    private static final String OWNER = "fr.norvivan.andalous.Audio46334";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two EXTINF entries, a blank line and one bare URL, which make three entries once
        // expanded.
        server.createContext("/list.m3u", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:215,Artist A - Song A\nsong.mp3\n\n#EXTINF:-1,Radio Live\nhttp://127.0.0.1:9/live\nhttp://127.0.0.1:9/clip.ogg\n"));
        server.createContext("/missing.m3u", exchange -> reply(exchange, 404, "not here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the UTF-8 body, sent before the body is written.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The manager's expansion of the seed playlist that the activity made. */
    private Playlist.PlaylistExpander managerExpander() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = FOLDER;
        seed.ownerClassName = OWNER;
        Playlist old = seed.build();
        // Only the seed's id and name pass on, as in the manager's expansion.
        return new Playlist.PlaylistExpander(old.id, old.name);
    }

    private Playlist assetPlaylist(int size) {
        // Each row is an asset whose file name also serves as its title and description.
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return managerExpander().expand(files, files, files, types).build();
    }

    @Test
    public void expandsRemoteAndAssetListsIntoTheirEntries() {
        Playlist p = managerExpander().expand(
                new String[] {base + "list.m3u", "playlist.m3u", "intro.mp3"},
                new String[] {"Remote", "Local", "Intro"},
                new String[] {"remote row", "local row", "intro row"},
                new String[] {"playlist", "playlist", "asset"}).build();

        assertEquals(OWNER, p.id);
        assertEquals(FOLDER, p.folder);
        // Six items: the three remote entries, then the local asset list's two, then intro.mp3,
        // which is itself an asset row.
        assertEquals(6, p.size());
        AudioItem song = p.getItem(0);
        // The relative song.mp3 is resolved against the list's URL.
        assertEquals(base + "song.mp3", song.uri);
        // The EXTINF text Artist A - Song A is split at the dash into artist and title; the
        // description comes from the row.
        assertEquals("Song A", song.title);
        assertEquals("Artist A", song.artist);
        assertEquals("remote row", song.description);
        assertEquals(AudioItem.TrackType.URL, song.type);
        assertEquals("Radio Live", p.getItem(1).title);
        // Radio Live has no dash, so no artist is set.
        assertNull(p.getItem(1).artist);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(1).type);
        // No EXTINF: the row title; a known audio extension makes a file, not a stream.
        assertEquals("Remote", p.getItem(2).title);
        assertEquals(AudioItem.TrackType.URL, p.getItem(2).type);

        AudioItem first = p.getItem(3);
        // The local list's entries are assets and keep the row's description.
        assertEquals("track1.mp3", first.uri);
        assertEquals("First Track", first.title);
        assertEquals("Artist One", first.artist);
        assertEquals("local row", first.description);
        assertTrue(first.isAsset());
        assertEquals("Second Track", p.getItem(4).title);
        assertEquals("intro.mp3", p.getItem(5).uri);
    }

    @Test
    public void aListThatCannotBeFetchedOrReadMakesBuildReturnNull() {
        String[] one = {"x"};
        // A 404 reply and an asset that is not there both end in null.
        assertNull(managerExpander().expand(new String[] {base + "missing.m3u"}, one, one,
                new String[] {"playlist"}).build());
        assertNull(managerExpander().expand(new String[] {"absent.m3u"}, one, one,
                new String[] {"playlist"}).build());
    }

    @Test
    public void cancelDuringExpandStopsBeforeTheNextRowAndEndsCancelled() {
        Playlist.PlaylistExpander expander = managerExpander();
        AtomicInteger requests = new AtomicInteger();
        // The handler cancels during the first request, so the second row, which has the same URL,
        // is never fetched.
        server.createContext("/slow.m3u", exchange -> {
            requests.incrementAndGet();
            expander.cancel();
            reply(exchange, 200, "a.mp3\n");
        });
        // A new expander is pending before expand is called.
        assertTrue(expander.isPending());
        String[] two = {"a", "b"};
        expander.expand(new String[] {base + "slow.m3u", base + "slow.m3u"}, two, two,
                new String[] {"playlist", "playlist"});

        assertEquals(1, requests.get());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }

    @Test
    public void saveThenLoadKeepsItemsModesAndSavedTime() throws IOException {
        Playlist p = managerExpander().expand(new String[] {"playlist.m3u", base + "list.m3u"},
                new String[] {"Local", "Remote"}, new String[] {"d1", "d2"},
                new String[] {"playlist", "playlist"}).build();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.author = "An Author";
        // Index 3 is the second remote entry, after the two local ones.
        p.setCurrentIndex(3);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "Audio46334_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio46334_playlist.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        // lastModified is the saved time, taken while save ran.
        assertTrue(loader.lastModified >= before && loader.lastModified <= after);
        Playlist loaded = loader.toPlaylist(app);
        assertTrue(loaded.isEqualTo(p));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("An Author", loaded.author);
        // No image was set, so none comes back.
        assertNull(loaded.image);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(3, loaded.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            AudioItem a = p.getItem(i);
            AudioItem b = loaded.getItem(i);
            // The fields are joined as one string, so a null artist reads as null on both sides.
            assertEquals(a.title + a.artist + a.description + a.type,
                    b.title + b.artist + b.description + b.type);
        }
    }

    @Test
    public void aMissingFileThrowsAndABrokenOneEndsFailed() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A missing file throws rather than ending in the failed state.
        assertThrows(FileNotFoundException.class, () -> loader.load(app, "Audio46329_playlist.json"));

        try (OutputStream out = app.openFileOutput("Audio46333_playlist.json", Context.MODE_PRIVATE)) {
            // The JSON is cut off inside the items array.
            out.write("{\"savedAt\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(app, "Audio46333_playlist.json");
        assertTrue(broken.isFailed());
        // A failed load no longer reports loading.
        assertFalse(broken.isLoading());
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsInPlayOrder() {
        Playlist p = assetPlaylist(3);
        // A new playlist's first MANUAL next lands on index 0; without repeat, previous at the
        // first item and next at the last both stay put.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps: next from the last item goes to 0, and previous from 0 goes to the
        // last.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentItemAndVisitsEveryItemOnce() {
        Playlist p = assetPlaylist(5);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 3 makes 3 the head of the play order; four nexts then visit each
        // other item once.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(4, seen.size());
        assertFalse(seen.contains(3));
        int last = p.getCurrentIndex();
        p.next(Playlist.AdvanceReason.MANUAL);
        // At the end of the order next stays put; with ALL_TRACKS it wraps to 3, the head, and
        // previous goes back to the end.
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());
        // The list order itself is untouched.
        assertEquals("track0.mp3", p.getUri(0));
    }

    @Test
    public void isExpandableOnlyWithAPlaylistRow() {
        assertFalse(Playlist.isExpandable(app, R.array.Audio46329_track_types, R.array.Audio46329_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio46334_track_types, R.array.Audio46334_track_files));
        // Rows beyond the shorter array are ignored: 46334's playlist row is its third.
        assertFalse(Playlist.isExpandable(app, R.array.Audio46334_track_types, R.array.Audio46329_track_files));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "Title", "Desc", AudioItem.TrackType.URL);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 before the item is read back.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        // album was never set and comes back null.
        assertEquals("Title|Desc|Artist|null|1999|URL", copy.title + "|" + copy.description + "|"
                + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.type);
    }
}

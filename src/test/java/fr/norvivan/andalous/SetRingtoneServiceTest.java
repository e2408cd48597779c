/*
 * Robolectric tests that start SetRingtoneService with an intent, run its worker looper and then
 * the main looper, and check the single local broadcast it ends with. setAs does that whole round
 * trip and returns the broadcast. The first test copies an asset into each public sound directory
 * and checks the MediaStore row and default URI for each type. The second serves a download from a
 * local HTTP server and checks that three unusable items each end in ERROR and add no row.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The first test reads FOLDER + "/playlist.m3u" from the app's assets to compare against the
     * copied file, so that asset must exist under this path.
     */
    private static final String FOLDER = "Audio46334/playlist_384734_266178_46334";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the extras a screen sends and returns the broadcast it ends with. */
    private Intent setAs(AudioItem item, String folder, int type) {
        // LocalBroadcastManager delivers on the main looper, so this list fills only once the main
        // looper is idled below.
        List<Intent> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent filter matches only if it holds every category the broadcast carries, so
        // broadcasts with the default category still match; the assertions below check that they
        // carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        // The extra keys are written out as strings, so a change to the service's key names makes
        // this test fail.
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, which queues the
        // intent for the service's worker thread.
        ServiceController<SetRingtoneService> service =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The worker thread's looper is paused under Robolectric. Idling it runs the work, which
        // posts the broadcast, so the main looper has to be idled after it and not before.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService[SetRingtoneService]")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service here means the next setAs call builds a fresh one.
        service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A service that sent both RINGTONE_SET and ERROR, or neither, fails here.
        assertEquals(1, results.size());
        // The 0 fallback matches none of the RingtoneManager types these tests pass, so a missing
        // extra fails.
        assertEquals(type, results.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(results.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return results.get(0);
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null);  // record the inserts
        AudioItem item = new AudioItem("playlist.m3u", "Song", null, AudioItem.TrackType.ASSET);
        byte[] bytes;
        try (InputStream in = app.getAssets().open(FOLDER + "/playlist.m3u")) {
            bytes = in.readAllBytes();
        }
        // The three arrays run in parallel. Index i pairs a type with the public directory the
        // file must land in and the MediaStore flag that must be true.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Insert statements pile up across the loop, so after the call for index i there are i + 1
        // of them, with the newest at index i. At i = 2 (alarm), for example, three rows exist and
        // only row 2 has IS_ALARM set.
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setAs(item, FOLDER, types[i]).getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "playlist.m3u");
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            assertEquals(i + 1, inserts.size());
            ContentValues row = inserts.get(i).getContentValues();
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(i).getUri());
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Song", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // Each row sets exactly one of the three flags, the one whose index equals i.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
            // The recording resolver numbers its inserts from 1.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void urlTrackIsDownloadedFirst_andFailuresEndInError() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        // Paths ending in ".html" get a page; every other path gets "ID3 sound" sent as
        // audio/mpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = (page ? "<html></html>" : "ID3 sound").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            AudioItem url = new AudioItem(base + "clip.mp3", "Clip", null, AudioItem.TrackType.URL);
            // The downloaded file is expected in the alarms directory under the URL's last path
            // segment, "clip.mp3".
            assertEquals(SetRingtoneService.RINGTONE_SET, setAs(url, FOLDER, RingtoneManager.TYPE_ALARM).getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "clip.mp3");
            assertEquals("ID3 sound", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The row's MIME type equals the Content-Type the server sent.
            assertEquals("audio/mpeg", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

            // A live stream, a missing asset and a web page in place of a sound are refused.
            AudioItem[] bad = {
                    new AudioItem(base + "live", "Radio", null, AudioItem.TrackType.STREAM),
                    new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET),
                    new AudioItem(base + "page.html", "Page", null, AudioItem.TrackType.URL)};
            for (AudioItem item : bad) {
                // The item's title is the failure message, so a failure shows which item was not
                // refused.
                assertEquals(item.title, SetRingtoneService.ERROR,
                        setAs(item, FOLDER, RingtoneManager.TYPE_NOTIFICATION).getAction());
            }
            // The count stays at the single row from the download, so none of the refused items
            // inserted anything.
            assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}

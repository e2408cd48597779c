/*
 * Runs on the IntentService worker thread, one request at a time, reading an AudioItem, an
 * optional asset folder and a RingtoneManager type from the intent. A URL track is downloaded to a
 * temporary cache file, while any other track is opened as an app asset. Either way the bytes are
 * copied into the public ringtones, notifications or alarms folder, named after the uri's last
 * path segment. setAsDefault then inserts that file into the MediaStore and makes it the type's
 * default. Every request, whatever its outcome, ends with a local broadcast of RINGTONE_SET or
 * ERROR carrying the type.
 */
package fr.norvivan.andalous;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets an asset or remote track as the default ringtone, notification or alarm sound: copies it
 * into the matching public folder, adds it to the MediaStore and points RingtoneManager at it.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys read by onHandleIntent; the item travels as a Parcelable AudioItem.
     */
    public static final String AUDIO_ITEM = "fr.norvivan.andalous.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "fr.norvivan.andalous.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "fr.norvivan.andalous.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two actions of the result broadcast, both of which carry RINGTONE_TYPE back.
     */
    public static final String RINGTONE_SET = "fr.norvivan.andalous.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "fr.norvivan.andalous.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // -1 when the extra is missing; getDirectory then throws, so the request ends in ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        boolean set = false;
        File tmp = null;
        try {
            // A missing item or a live stream, which has no end to copy, goes straight to the
            // ERROR broadcast.
            if (item != null && !item.type.isLiveStream()) {
                // getDirectory runs before any download, so an unknown type fails early. For
                // example, uri ".../bell.mp3" with TYPE_ALARM is written to Alarms/bell.mp3,
                // replacing any file of that name.
                File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)),
                        Uri.parse(item.uri).getLastPathSegment());
                InputStream in;
                if (item.type == AudioItem.TrackType.URL) {
                    // The download goes to a temporary file first, which the finally block deletes
                    // whether or not the copy worked.
                    tmp = File.createTempFile("ringtone", null, getCacheDir());
                    // NoProgress never asks to stop, so the download either runs to its end or
                    // fails with an exception.
                    FileFetcher.download(item.uri, tmp, "audio/*", Collections.singletonList("text/html"), new NoProgress());
                    in = new FileInputStream(tmp);
                } else {
                    in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                }
                // copy closes in, whether it is the temporary file's stream or the asset's stream.
                copy(in, file);
                // set stays false when the MediaStore insert returns null.
                set = setAsDefault(file, item.title, type);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure (a missing asset, a failed download, a refused insert) ends in ERROR.
            e.printStackTrace();
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }

        // Sent after the finally block, so the temporary file is already gone; listeners tell
        // success from failure by the action alone.
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The public folder for a RingtoneManager type. */
    private static String getDirectory(int type) throws IOException {
        // Throwing IOException lets a bad type share the catch, and the ERROR broadcast, with I/O
        // failures.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Unknown ringtone type " + type);
        }
    }

    /** Copies in to file, creating its folder, and closes in. */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            // The public folder may not exist yet; if it still cannot be made, the
            // FileOutputStream below throws.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close out before in, and close in even when opening
                // out fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Adds file to the MediaStore as a sound of the given type and makes it that type's default. */
    private boolean setAsDefault(File file, String title, int type) {
        // For "bell.mp3" the extension is "mp3" and the MIME type "audio/mpeg"; an unknown
        // extension puts a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags is true, matching the folder that getDirectory chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the sound out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        // If the system refuses this settings write, the RuntimeException is caught in
        // onHandleIntent and the request reports ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Downloads to the end: never cancels. */
    private static final class NoProgress implements FileFetcher.ProgressCallback {
        @Override
        public int getBufferSize() {
            // Each read is 8192 bytes, the same buffer size copy uses.
            return 8192;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }
    }
}

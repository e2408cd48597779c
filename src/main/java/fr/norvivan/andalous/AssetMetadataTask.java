package fr.norvivan.andalous;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an MP3 asset: the ID3v2 tag at its head, or else the ID3v1 tag in its last
 * 128 bytes. It closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        try {
            InputStream in = new BufferedInputStream(fd.createInputStream());
            in.mark(10);
            TrackInfo info = UrlInfoTask.parseMp3Metadata(in);
            long length = fd.getLength();
            if (info != null || length < 128) {
                return info;
            }
            in.reset();
            UrlInfoTask.skipFully(in, length - 128);
            byte[] tag = new byte[128];
            new DataInputStream(in).readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            info = new TrackInfo();
            info.title = id3v1Field(tag, 3, 30);
            info.artist = id3v1Field(tag, 33, 30);
            info.album = id3v1Field(tag, 63, 30);
            info.year = id3v1Field(tag, 93, 4);
            return info;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** A Latin-1 field, padded with nulls or spaces. */
    private static String id3v1Field(byte[] tag, int offset, int length) throws IOException {
        String text = new String(tag, offset, length, "ISO-8859-1");
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}

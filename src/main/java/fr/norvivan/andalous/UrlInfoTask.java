package fr.norvivan.andalous;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ID3v2 tags at the head of an MP3 file on the web. */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private static final int TIMEOUT_MS = 15000;
    /** By the text encoding byte of an ID3v2 text frame. */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final InfoCallback callback;

    public UrlInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parseMp3Metadata(new BufferedInputStream(connection.getInputStream()));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Reads the title, artist, album and year frames of the ID3v2.3 or 2.4 tag at the head of in,
     * and no further than it needs. Null when in does not start with such a tag.
     */
    static TrackInfo parseMp3Metadata(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        int left = syncsafe(header, 6);
        if ((header[5] & 0x40) != 0) {
            // Extended header: its size leaves out the 4 size bytes in 2.3, counts them in 2.4.
            data.readFully(header, 0, 4);
            int size = version == 4 ? syncsafe(header, 0) - 4 : bigEndian(header, 0);
            skipFully(data, size);
            left -= 4 + size;
        }
        TrackInfo info = new TrackInfo();
        while (left >= 10 && (info.title == null || info.artist == null || info.album == null || info.year == null)) {
            data.readFully(header);
            left -= 10;
            if (header[0] == 0) {
                break; // padding
            }
            // Frame sizes are syncsafe in 2.4 only.
            int size = version == 4 ? syncsafe(header, 4) : bigEndian(header, 4);
            if (size < 0 || size > left) {
                break;
            }
            left -= size;
            String id = new String(header, 0, 4, "ISO-8859-1");
            if (!id.equals("TIT2") && !id.equals("TPE1") && !id.equals("TALB")
                    && !id.equals("TYER") && !id.equals("TDRC")) {
                skipFully(data, size);
                continue;
            }
            byte[] body = new byte[size];
            data.readFully(body);
            String text = body.length > 0 && body[0] >= 0 && body[0] < ENCODINGS.length
                    ? new String(body, 1, body.length - 1, ENCODINGS[body[0]]) : "";
            // The first of the null-terminated values.
            int end = text.indexOf('\0');
            text = end < 0 ? text : text.substring(0, end);
            if (id.equals("TIT2")) {
                info.title = text;
            } else if (id.equals("TPE1")) {
                info.artist = text;
            } else if (id.equals("TALB")) {
                info.album = text;
            } else {
                // TDRC is a timestamp that starts with the year.
                info.year = text.length() > 4 ? text.substring(0, 4) : text;
            }
        }
        return info;
    }

    static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14
                | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int offset) {
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16
                | (b[offset + 2] & 0xff) << 8 | (b[offset + 3] & 0xff);
    }
}

/*
 * On an AsyncTask worker thread, builds the /7.html address from the stream URL's protocol, host
 * and port, fetches the page, strips its markup and splits it into the seven fields of a
 * StreamMetadata. onPostExecute then hands either the result, or the url with an error code, to
 * the listener on the main thread. The error code is -1 for a non-200 reply, -2 for an I/O failure
 * and -3 for a page that does not parse.
 */
package fr.norvivan.andalous;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast server's status page, /7.html on the stream's host and port:
 * CURRENTLISTENERS,STREAMSTATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the title may hold commas).
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Bounds both the connection and each read.
     */
    private static final int TIMEOUT_MS = 15000;

    private final MetadataDownloader.DownloadListener listener;
    private String url;
    /**
     * Set only on the failure paths and read only in onPostExecute.
     */
    private int errorCode;

    public StreamInfoTask(MetadataDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // The stream's own path is dropped; when the URL names no port, getPort gives -1 and
            // the new URL uses the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast serves 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            String type = connection.getContentType();
            // The type is lower-cased only to find the key; the value is then cut from the
            // original string at the same offset. For example, "text/html; charset=UTF-8" gives
            // "UTF-8", and a missing charset means ISO-8859-1.
            int charset = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
            String text = readAll(connection.getInputStream(),
                    charset < 0 ? "ISO-8859-1" : type.substring(charset + 8).trim());
            // The tags go, the entities of the title are decoded.
            String[] fields = Html.fromHtml(text).toString().trim().split(",", 7);
            // The split limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Artist,
            // Song" gives the seventh field "Artist, Song".
            if (fields.length < 7) {
                errorCode = -3;
                return null;
            }
            return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            // A field that is not an integer counts as a parse failure, the same as a short page.
            errorCode = -3;
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onError(url, errorCode);
        }
    }

    private static int number(String field) {
        // Trimming lets a padded number such as " 128" still parse.
        return Integer.parseInt(field.trim());
    }

    private static String readAll(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // is reported as -2.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}

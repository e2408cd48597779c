/*
 * Downloads one HTTP(S) resource into a file by writing to a ".part" file beside it and renaming
 * that into place at the end. The status code and Content-Type are checked before any body is
 * read. The callback is then given the length and asked, about every getBufferSize() bytes,
 * whether to cancel. Any IOException deletes the partial file and is rethrown, and the connection
 * is disconnected on every exit.
 */
package fr.norvivan.andalous;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a uri over HTTP(S) to a file, reporting progress and stopping when told to. */
public final class FileFetcher {

    /** Progress of one download; onProgress returns true to cancel it. */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs fromUri into toFile through a temp file. Returns toFile, or null when cb cancelled (the
     * partial file is deleted). Throws on an HTTP error or an unacceptable Content-Type.
     */
    public static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        // The temp file sits in the same directory as toFile, so the final step is a rename and
        // not a copy.
        File tmpFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes. For example, 304 or 404 throws before the body is opened.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // getContentLength() is -1 when the server sends no length, and that value is passed
            // on unchanged.
            cb.setTotalBytes(connection.getContentLength());

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                // Progress is reported at thresholds and not on every read. With a size of 65536
                // and 8192-byte reads, reports come at 65536, then at 131072, and so on. A size of
                // 0 reports after every read.
                long nextReport = cb.getBufferSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    if (soFar >= nextReport) {
                        if (cb.onProgress(soFar)) {
                            cancelled = true;
                            break;
                        }
                        nextReport = soFar + cb.getBufferSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancel returns null rather than throwing, and leaves no file behind.
                tmpFile.delete();
                return null;
            }
            if (!tmpFile.renameTo(toFile)) {
                throw new IOException("Unable to move the download to " + toFile);
            }
            return toFile;
        } catch (IOException e) {
            // This covers the status, type, body and rename failures alike, so no ".part" file is
            // left.
            tmpFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}

package fr.norvivan.andalous;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all are gone. */
public class FileChecker extends AsyncTask<String, Void, Boolean> {

    public interface FileCheckCallback {
        /** result is true when every file was deleted or was already absent. */
        void onResult(boolean result);
    }

    private final FileCheckCallback callback;

    public FileChecker(FileCheckCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

/*
 * Downloads one file from a URL into a directory on a background thread while a modal horizontal
 * progress dialog counts the kilobytes received. onPreExecute shows the dialog, doInBackground
 * streams the response to disk and publishes progress, and onPostExecute dismisses the dialog,
 * shows any error as a toast and passes the outcome to the DownloadCallback. errorMessage stays
 * empty unless the download fails, and that emptiness is what decides whether a toast appears.
 */
package com.gallelix.ocrlibrary.language;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import com.gallelix.ocrlibrary.R;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String LOG_TAG = "DownloadFileTask";
    private Context context;
    private ProgressDialog progressDialog;
    private DownloadCallback callback;

    private String url;
    private String destinationDir;
    private String fileName;
    private String errorMessage = "";

    public DownloadFileTask(final Context context, String downloadUrl, String destinationDir, final DownloadCallback callback) {
        this.context = context;
        this.progressDialog = new ProgressDialog(this.context);

        this.url = downloadUrl;
        this.destinationDir = destinationDir;
        this.fileName = this.url.substring(this.url.lastIndexOf("/") + 1);
        this.callback = callback;
    }

    protected Boolean downloadFile(Void... params) {

        String destinationFilePath = destinationDir + File.separator + this.fileName;

        try {
            URL u = new URL(url);
            URLConnection c = u.openConnection();
            int totalBytes = c.getContentLength();
            // Progress is counted in whole kilobytes: a 5,000,000-byte body gives a maximum of
            // 4882, and an unknown length of -1 gives 0.
            this.progressDialog.setMax(totalBytes / 1024);

            try (InputStream inputStream = new BufferedInputStream(c.getInputStream());
                 OutputStream outputStream = new FileOutputStream(destinationFilePath)) {

                byte buffer[] = new byte[1024];
                long fileSize = 0;
                int count;
                // Copies in 1 KB chunks; read may return fewer bytes, so count, not the buffer
                // length, drives both the running total and the write.
                while ((count = inputStream.read(buffer)) != -1) {
                    fileSize += count;
                    publishProgress((int)(fileSize / 1024));

                    outputStream.write(buffer, 0, count);
                }

                outputStream.flush();
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error downloading file " + this.url, ex);
            // A part of the file would count as an installed language
            new File(destinationFilePath).delete();
            // Setting a message both flags the failure and supplies the toast text for showResult.
            this.errorMessage = context.getString(R.string.mt_problem_download_file);
            return false;
        }
        return true;
    }

    protected void showResult(Boolean result) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if(!this.errorMessage.isEmpty())
            Toast.makeText(this.context, this.errorMessage, Toast.LENGTH_SHORT).show();

        // Called on success and failure alike, so the listener learns that the download ended
        // either way.
        this.callback.onDownloadFinished(result);
    }


    protected void updateProgress(Integer... pos) {
        super.onProgressUpdate(pos);
        this.progressDialog.setProgress(pos[0]);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setMessage(context.getString(R.string.dlg_downloading));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}

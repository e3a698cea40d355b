/*
 * Unpacks a gzip-compressed tar archive into the archive's own directory on a background thread,
 * behind an indeterminate spinner dialog. The source is either the archive file on disk or, when
 * useBundledData is set, a raw resource packaged with the app. Each entry's resolved path is
 * checked against the output directory before anything is written, and a failure in any step sets
 * an error message that showResult turns into a toast before the ExtractCallback gets the outcome.
 * After a successful extraction the archive file is deleted if it exists.
 */
package com.gallelix.ocrlibrary.language;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

import com.gallelix.ocrlibrary.R;

public class ExtractFileTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String LOG_TAG = "DownloadFileTask";

    private Context context;
    private ProgressDialog progressDialog;
    private ExtractCallback callback;

    private String archivePath;
    private String errorMessage = "";
    /**
     * When true, inputFile is not read; the bundled raw resource is unpacked instead, though the
     * output directory still comes from archivePath.
     */
    private boolean useBundledData;

    public ExtractFileTask(final Context context, String archivePath, final ExtractCallback callback, boolean useBundledData) {
        this.context = context;
        this.progressDialog = new ProgressDialog(this.context);

        this.archivePath = archivePath;
        this.callback = callback;
        this.useBundledData = useBundledData;
    }

    private List <File> extractTar(File inputFile, File outputDir) throws IOException, ArchiveException {
        Log.i(LOG_TAG, String.format("Untaring %s to dir %s.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath()));

        final List <File> untaredFiles = new LinkedList <>();
        InputStream is = null;

        if(this.useBundledData){
            is = this.context.getResources().openRawResource(R.raw.english_trained_data);
        }
        else {
            is = new FileInputStream(inputFile);
        }

        try {
            // The tar reader sits on buffered gzip decompression over the raw stream, so entries
            // come out already decompressed.
            GZIPInputStream gzip = new GZIPInputStream(is);
            final TarArchiveInputStream tarInputStream = new ArchiveStreamFactory().createArchiveInputStream("tar", new BufferedInputStream(gzip));
            TarArchiveEntry entry = null;
            // Resolved once; each entry's canonical path is compared with it, so names such as
            // "../x" or symlinked paths cannot land outside the directory.
            final String outputDirPath = outputDir.getCanonicalPath();
            while ((entry = tarInputStream.getNextEntry()) != null){
                final File outputFile = new File(outputDir, entry.getName());
                if(!isInsideDir(outputDirPath, outputFile)){
                    tarInputStream.close();
                    throw new IOException(String.format("Archive entry %s is outside of %s.", entry.getName(), outputDirPath));
                }
                // Directory entries only create missing folders; a folder that already exists is
                // not an error.
                if(entry.isDirectory()){
                    Log.i(LOG_TAG, String.format("Attempting to write output directory %s.", outputFile.getAbsolutePath()));
                    if(!outputFile.exists()){
                        Log.i(LOG_TAG, String.format("Attempting to create output directory %s.", outputFile.getAbsolutePath()));
                        if(!outputFile.mkdirs()){
                            throw new IOException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                        }
                    }
                }
                else{
                    Log.i(LOG_TAG, String.format("Creating output file %s.", outputFile.getAbsolutePath()));
                    final OutputStream outputFileStream = new FileOutputStream(outputFile);
                    try {
                        // The tar stream reports end of data at the end of the current entry, so
                        // this copies just that entry's bytes.
                        IOUtils.copy(tarInputStream, outputFileStream);
                    } catch (IOException e) {
                        // A part of the file is no language data
                        outputFile.delete();
                        throw e;
                    } finally {
                        outputFileStream.close();
                    }
                }
                // Directories are added too, so the list holds every entry processed.
                untaredFiles.add(outputFile);
            }
            tarInputStream.close();
            return untaredFiles;
        } finally {
            // The raw stream is closed whether extraction finished or threw.
            is.close();
        }
    }

    /**
     * The separator is appended before the prefix test so a sibling with a longer name is
     * rejected: with dirPath "/d/tess", "/d/tessx/a" fails while "/d/tess/a" and "/d/tess" itself
     * pass.
     */
    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        final String filePath = file.getCanonicalPath();
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    protected Boolean extractArchive(Void... params) {

        File file = new File(this.archivePath);
        // Extracts beside the archive: "/s/app/fra.tar.gz" gives "/s/app".
        String basePath = this.archivePath.substring(0, this.archivePath.lastIndexOf(File.separator));
        File extractPath = new File(basePath);
        try {
            extractTar(file, extractPath);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Error extracting file " + this.archivePath, e);
            this.errorMessage = context.getString(R.string.mt_problem_extract_file);
            return false;

        } catch (IOException e) {
            Log.e(LOG_TAG, "Error extracting file " + this.archivePath, e);
            this.errorMessage = context.getString(R.string.mt_problem_extract_file);
            return false;

        } catch (ArchiveException e) {
            Log.e(LOG_TAG, "Error extracting file " + this.archivePath, e);
            this.errorMessage = context.getString(R.string.mt_problem_extract_file);
            return false;
        }

        // The archive is removed only after success; when no archive file exists, as may happen
        // with bundled data, nothing is deleted.
        if(file.exists()){
            file.delete();
        }
        return true;
    }

    protected void showResult(Boolean result) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if(!this.errorMessage.isEmpty())
            Toast.makeText(this.context, this.errorMessage, Toast.LENGTH_SHORT).show();

        this.callback.onFinished(result);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return extractArchive(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(context.getString(R.string.dlg_extracting));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}

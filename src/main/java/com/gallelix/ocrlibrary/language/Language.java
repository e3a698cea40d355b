/*
 * Represents one OCR language whose installed state is a .traineddata file in the data directory,
 * and drives installing and removing it. install picks a path: English is unpacked from the
 * bundled archive, while other languages are downloaded by DownloadFileTask and, unless listed as
 * uncompressed, then extracted by ExtractFileTask. This object is the callback for both tasks and
 * reports the end through the CompletionCallback passed to install, and a failed download or
 * extraction is also announced by an INSTALLLANGUAGEFAILED broadcast. The public installed and
 * installing flags feed the colored status text and the dialog's action text.
 */
package com.gallelix.ocrlibrary.language;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

import com.gallelix.ocrlibrary.R;

public class Language implements DownloadCallback, ExtractCallback {
    private String displayName = "Unknown";
    private String sizeLabel = "? MB";
    private String languageCode;
    private String dataDir;
    private String installDir;
    private String downloadUrl;
    private Context context;

    /**
     * Public so the preference can read them and set installing before calling install; the
     * no-network branch and the task callbacks clear installing.
     */
    public boolean installed = false;
    public boolean installing = false;

    private int installedColor;
    private int installingColor;
    private int notInstalledColor;

    private CompletionCallback callback;

    public Language(Context context, String displayName, String sizeLabel, String code){
        this.context = context;
        this.displayName = displayName;
        this.sizeLabel = sizeLabel;
        this.languageCode = code;
        this.dataDir = LanguageFiles.getDataDir();
        this.installDir = this.dataDir;
        if(!LanguageFiles.uncompressedLanguages.contains(this.languageCode)) {
            // Archives are unpacked from two directories above the data directory
            String parentDir = this.dataDir.substring(0, this.dataDir.lastIndexOf(File.separator));
            // For example, a data directory "/s/app/tessdata" gives a parent "/s/app" and an
            // install directory "/s".
            this.installDir = parentDir.substring(0, parentDir.lastIndexOf(File.separator));
        }
        // The language code fills the %s placeholder of the format looked up for it.
        this.downloadUrl = String.format(LanguageFiles.getDownloadUrlFormat(this.languageCode), this.languageCode);

        this.installedColor = ResourcesCompat.getColor(context.getResources(), R.color.colorStatusGreen, null);
        this.installingColor = ResourcesCompat.getColor(context.getResources(), R.color.colorStatusOrange, null);
        this.notInstalledColor = ResourcesCompat.getColor(context.getResources(), R.color.colorStatusRed, null);
    }

    private void startExtraction(boolean useBundledData){
        // Names the archive after the URL's last segment inside installDir, matching where
        // DownloadFileTask saves it.
        String archivePath = this.installDir + File.separator + this.downloadUrl.substring(this.downloadUrl.lastIndexOf("/") + 1);
        ExtractFileTask  task = new ExtractFileTask(this.context, archivePath, this, useBundledData);
        task.execute();
    }

    private void startDownload(){
        DownloadFileTask task  = new DownloadFileTask(this.context, this.downloadUrl, this.installDir, this);
        task.execute();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean isStorageMounted(){
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        Log.v("Language", "External storage is not mounted.");
        return false;
    }

    /**
     * Checks for <code>.traineddata in the data directory, counting unmounted external storage as
     * not installed, and stores the result in private preferences keyed by the language code.
     */
    public void refreshInstalledState(){
        if(isStorageMounted()){
            installed = new File(this.dataDir, this.languageCode + ".traineddata").exists();
        }
        else{
            installed = false;
        }
        SharedPreferences pref = context.getSharedPreferences("com.gallelix.ocrlibrary.language.installed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(languageCode, installed);
        editor.apply();
    }

    public void install(CompletionCallback cb){
        callback = cb;
        // English never needs the network; extraction reports back through onFinished.
        if(languageCode.equals("eng")){
            //Special case for english bundling into the apk
            startExtraction(true);
            return;
        }
        else if(!isNetworkAvailable()){
            Log.v("Language", "Internet connection not available when trying to install language.");
            Toast.makeText(context, context.getString(R.string.mt_problem_access_internet), Toast.LENGTH_SHORT).show();
            // Nothing was started, so the flag set by the caller is cleared and completion is
            // reported at once, before install returns.
            installing = false;
            callback.onComplete();
        }
        else{
            //Regular case where language has to be downloaded
            startDownload();
        }
    }

    @Override
    public void onDownloadFinished(boolean result) {
        // A compressed download hands off to extraction and returns without completing; onFinished
        // clears installing and calls the callback later. Failure and uncompressed success both
        // fall through to finish here.
        if(result) {
            if (!LanguageFiles.uncompressedLanguages.contains(languageCode)) {
                startExtraction(false);
                return;
            }
        }
        else{
            Intent broadcastIntent = new Intent("com.gallelix.ocrlibrary.custombroadcast.INSTALLLANGUAGEFAILED");
            context.sendBroadcast(broadcastIntent);
        }
        installing = false;
        callback.onComplete();
    }

    public void removeInstalledFiles(CompletionCallback cb){
        File dir = new File(this.dataDir);
        File[] files =  dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The code is used as a regular-expression prefix, so each file whose name starts
                // with it, such as "fra.traineddata" for "fra", is removed.
                return name.matches(languageCode + ".*");
            }
        });
        for (File file : files) {
            if(!file.delete()){
                Log.v("Language", "Can't remove " + file.getAbsolutePath());
                Toast.makeText(context, String.format(context.getString(R.string.mt_problem_delete_file), file.getName()), Toast.LENGTH_SHORT).show();
                // Stops at the first file that can't be deleted and still reports completion.
                break;
            }
        }
        cb.onComplete();
    }

    @Override
    public void onFinished(boolean result) {
        if(!result){
            Intent broadcastIntent = new Intent("com.gallelix.ocrlibrary.custombroadcast.INSTALLLANGUAGEFAILED");
            context.sendBroadcast(broadcastIntent);
        }
        installing = false;
        callback.onComplete();
    }

    public String getLabel(){
        return String.format("%s - %s", this.displayName, this.sizeLabel);
    }

    /**
     * Installed wins over installing, and the color span covers the whole label.
     */
    public Spannable buildStatusText()
    {
        Spannable text;
        ForegroundColorSpan color;
        if(installed) {
            text = new SpannableString(context.getString(R.string.lbl_installed));
            color = new ForegroundColorSpan(installedColor);
        }
        else if(installing) {
            text = new SpannableString(context.getString(R.string.lbl_installing));
            color = new ForegroundColorSpan(installingColor);
        }
        else{
            text = new SpannableString(context.getString(R.string.lbl_not_installed));
            color = new ForegroundColorSpan(notInstalledColor);
        }
        text.setSpan(color, 0, text.length(), 0);
        return text;
    }

    public String buildActionText()
    {
        if(installed) {
            String removeText = context.getString(R.string.dlg_remove_language);
            // The string resource holds a format placeholder that receives the display name.
            return String.format(removeText, this.displayName);
        }
        else{
            String installText = context.getString(R.string.dlg_install_language);
            return String.format(installText, this.displayName);
        }
    }

    /**
     * Package-private; LanguagePreference implements it to refresh its view when an install or
     * removal ends.
     */
    interface CompletionCallback{
        void onComplete();
    }

}

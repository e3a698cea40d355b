package com.gallelix.ocrlibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.googlecode.tesseract.android.ProgressListener;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * AsyncTask to process OCR in the background while
 * displaying a ProgressDialog to the user.
 */
public class OcrTask extends AsyncTask<Void, Integer, String> implements ProgressListener {

    private Context context;
    private OcrCallback callback;
    private TessBaseAPI engine;
    private ProgressDialog progressDialog;
    private List<String> languages;
    private Bitmap bitmap;
    private boolean cancelled;

    public OcrTask(Context context, Bitmap bitmap, List<String> language,  OcrCallback listener ) {
        this.context = context;
        // Works on its own mutable ARGB_8888 copy, so the caller may reuse or recycle its bitmap.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.languages = language;
        this.progressDialog = new ProgressDialog(context);
        this.callback = listener;
        this.cancelled = false;
    }


    // Trim spaces and tabs at the start and end of each line, and join lines with a space.
    private static String normalizeWhitespace(String input) {
        // Without MULTILINE, ^ and $ match only the input's ends, so line breaks are named
        // explicitly. A blank line survives because '.' skips newlines: "a \n b\n\nc" becomes "a
        // b\n\nc".
        return input.replaceAll("(?<=\n|^)[\t ]+|[\t ]+(?=$|\n)", "").replaceAll("(?<=.)\n(?=.)", " ");
    }

    /**
     * Run the actual analysis process.
     */
    protected String recognize(Void... params) {
        // The engine is null when createEngine failed. In that case no dialog was shown and the
        // settings may be uninitialized.
        if (engine == null) {
            return null;
        }

        // Recognize text from bitmap
        String utf8Text = engine.getUTF8Text();

        // Text from a stopped run is discarded rather than delivered.
        if (cancelled) {
            return null;
        }

        // Replace common errors if they exist in the recognized text
        String outputText = utf8Text;
        // values is filled by initialize in onPreExecute, which runs before this. The keys come in
        // sorted order, and each replacement works on the previous output.
        Iterator<Map.Entry<String, String>> it = OcrSettings.getInstance().values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            String key = pair.getKey();
            if (utf8Text.contains(key)) {
                outputText = outputText.replace(key, pair.getValue());
            }
        }

        // Check how to handle newlines
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean handleNewlines = defaultPrefs.getBoolean("pref_paragraph_scanning_mode", false);

        // Normalize whitespace only in paragraph scanning mode
        if (!handleNewlines) {
            return outputText;
        }

        return normalizeWhitespace(outputText);
    }

    @Override
    public void onProgress(int i) {
        this.progressDialog.setProgress(i);
    }

    /**
     * Closes the progress dialog, releases the engine and passes the result to the callback.
     *
     * @param result the recognized text, or null
     */
    protected void deliverResult(final String result) {

        // The dialog is shown only when an engine was created.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (engine != null) {
            // end() releases the engine, so a task instance runs only once.
            engine.end();
        }
        callback.onResult(result, cancelled);
    }

    /**
     * AsyncTask methods
     */

    @Override
    protected String doInBackground(Void... params) {
        return recognize( params );
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }


    @Override
    protected void onPreExecute() {

        engine = OcrEngineFactory.createEngine(this.context, this.languages, this );
        if (engine == null ) {
            return;
        }

        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage(this.context.getString(R.string.dlg_performing_ocr));
        // Back can't dismiss the dialog, so the button below is the only way to stop.
        this.progressDialog.setCancelable(false);
        // A cancel button lets the user stop the OCR process.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                this.context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before stop(), so recognize sees it as soon as getUTF8Text
                    // returns.
                    cancelled = true;
                        engine.stop();
                    }
                });
        progressDialog.show();
        // The image is set on the main thread, before doInBackground starts recognition.
        engine.setImage(this.bitmap);

        // Initialize the character replacement settings once
        if( !OcrSettings.getInstance().isInitialized() ) {
            TreeMap<String,String> vals = new TreeMap<String,String>(){
                {
                    put("|","l");
                }
            };
            OcrSettings.getInstance().initialize( this.context, "com.gallelix.ocrlibrary","character_replacement", vals);
        }

    }


}

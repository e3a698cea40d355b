/*
 * Keeps six language codes, their display names and their download sizes in three arrays read
 * through one shared index. It chooses a download address format per code from a system property
 * with a default. It places the tessdata folder on external storage, where a language counts as
 * installed once its code.traineddata file exists.
 */
package com.gallelix.ocrlibrary.language;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LanguageFiles {

    public static final String[] LANGUAGE_CODES = {"eng", "deu", "fra", "spa", "ita", "por"};
    private static final String[] DISPLAY_NAMES = {"English", "German", "French", "Spanish", "Italian", "Portuguese"};
    private static final String[] SIZE_LABELS = {"1.9 MB", "1.5 MB", "1.1 MB", "7.0 MB", "7.6 MB", "7.0 MB"};

    // Downloaded as a plain <code>.traineddata file; the others come as a .tar.gz archive
    public static final List<String> uncompressedLanguages = Arrays.asList("deu", "fra");

    // The download servers are settings, so that a run can point them elsewhere
    public static String getDownloadUrlFormat(String code) {
        // Only deu and fra take the plain-file format. Every other code, listed or not, gets the
        // archive format, whose %s takes the code.
        if (uncompressedLanguages.contains(code)) {
            return System.getProperty("ocrlibrary.traineddata.url",
                    "https://github.com/tesseract-ocr/tessdata/raw/3.04.00/%s.traineddata");
        }
        return System.getProperty("ocrlibrary.archive.url",
                "https://storage.googleapis.com/google-code-archive-downloads/v2/code.google.com/tesseract-ocr/tesseract-ocr-3.02.%s.tar.gz");
    }

    public static String getDisplayName(String code) {
        // The code must be listed; otherwise indexOf gives -1 and the array read throws.
        // getLanguage relies on the same lookup.
        return DISPLAY_NAMES[Arrays.asList(LANGUAGE_CODES).indexOf(code)];
    }

    public static String getOcrCode(String displayName) {
        int index = Arrays.asList(DISPLAY_NAMES).indexOf(displayName);
        // Reverse lookup: "German" gives index 1 and so "deu"; an unknown name gives null.
        return index < 0 ? null : LANGUAGE_CODES[index];
    }

    public static Language getLanguage(Context context, String code) {
        String sizeLabel = SIZE_LABELS[Arrays.asList(LANGUAGE_CODES).indexOf(code)];
        return new Language(context, getDisplayName(code), sizeLabel, code);
    }

    public static String getDataPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted storage the path is empty, and getDataDir then skips creating the
            // folder.
            return "";
        }
        return Environment.getExternalStorageDirectory() + File.separator + "CopyPaste";
    }

    public static String getDataDir() {
        String dataPath = getDataPath();
        File dir = new File(dataPath + File.separator + "tesseract-ocr" + File.separator + "tessdata");
        if (!dataPath.isEmpty()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public static boolean isLanguageAvailable(Context context, String code) {
        return new File(getDataDir(), code + ".traineddata").exists();
    }
}

/*
 * Builds a Tesseract engine from a list of language codes and the user's preferences. It returns
 * null if any requested language has no data available. Otherwise it joins the codes and collects
 * preference-driven variables as parallel key and value lists. These cover dictionary loading,
 * numeric mode, the whitelist and blacklist, and tuning for single Chinese, Japanese or Korean
 * codes. It then calls init and sets the page segmentation mode. The caller gets back an engine
 * that already has a listener for progress callbacks.
 */
package com.gallelix.ocrlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.tesseract.android.ProgressListener;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.gallelix.ocrlibrary.language.LanguageFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 *  Creates and initializes a tesseract instance
 * */
public class OcrEngineFactory  {
    public static TessBaseAPI createEngine( final Context context,
                                      final List<String> languages,
                                      final ProgressListener listener ) {
        // Get the configured languages
        String languageCodes = "";
        // Codes are joined with "+", so ["eng", "deu"] gives "eng+deu". A null or empty list
        // leaves the string empty.
        if( languages != null && languages.size()  > 0 ) {
            for (String language : languages) {
                if (!LanguageFiles.isLanguageAvailable(context, language)) {
                    return null;
                }

                if (!languageCodes.isEmpty()) {
                    languageCodes += "+";
                }
                languageCodes += language;
            }
        }
        // Initialize the OCR engine

        String storageDirectory = LanguageFiles.getDataDir();

        // Cuts the data directory at its last separator, so "/a/b/c" becomes "/a/b". A path
        // without a separator makes substring throw.
        String dataPath = storageDirectory.substring(0, storageDirectory.lastIndexOf(File.separator));

        TessBaseAPI tessBaseAPI = new TessBaseAPI(listener);

        List<String> configKeys = new ArrayList<>();
        List<String> configValues = new ArrayList<>();


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Disable dictionary cues
        boolean disableDictionary = sharedPref.getBoolean("pref_disable_dictionary", false);
        // Setting each dictionary-loading variable to F stops the engine from using its word
        // lists.
        if (disableDictionary) {
            configKeys.add("load_system_dawg");
            configValues.add("F");

            configKeys.add("load_freq_dawg");
            configValues.add("F");

            configKeys.add("load_punc_dawg");
            configValues.add("F");

            configKeys.add("load_number_dawg");
            configValues.add("F");

            configKeys.add("load_unambig_dawg");
            configValues.add("F");

            configKeys.add("load_bigram_dawg");
            configValues.add("F");

            configKeys.add("load_fixed_length_dawgs");
            configValues.add("F");
        }

        // Set whether to assume numerical-only content or not
        boolean numericMode = sharedPref.getBoolean("pref_numeric_mode", false);

        if (numericMode) {
            configKeys.add("classify_bln_numeric_mode");
            configValues.add("1");
        }

        // Set character whitelist and blacklist
        String charWhitelist = sharedPref.getString("pref_char_whitelist", "");

        // Empty whitelist or blacklist strings add no variable.
        if (!charWhitelist.isEmpty()) {
            configKeys.add("tessedit_char_whitelist");
            configValues.add(charWhitelist);
        }

        String charBlacklist = sharedPref.getString("pref_char_blacklist", "");

        if (!charBlacklist.isEmpty()) {
            configKeys.add("tessedit_char_blacklist");
            configValues.add(charBlacklist);
        }

        // Set options for some Asian languages
        if ( languageCodes.equals("chi_sim") ||
                languageCodes.equals("chi_tra") ||
                languageCodes.equals("jpn") ||
                languageCodes.equals("kor") ) {

            // Applied only when the joined codes equal exactly one of the four; a mix such as
            // "jpn+eng" skips these settings.
            configKeys.add("chop_enable");
            configValues.add("T");

            configKeys.add("use_new_state_cost");
            configValues.add("F");

            configKeys.add("segment_segcost_rating");
            configValues.add("F");

            configKeys.add("enable_new_segsearch");
            configValues.add("0");

            configKeys.add("language_model_ngram_on");
            configValues.add("0");

            configKeys.add("textord_force_make_prop_words");
            configValues.add("F");

            configKeys.add("edges_max_children_per_outline");
            configValues.add("40");
        }

        // Initialize tesseract with our language and settings
        if (configKeys.size() > 0) {
            // The key and value arrays line up by index. With no variables collected, the plain
            // two-argument init is used.
            tessBaseAPI.init(dataPath, languageCodes, 3,
                    configKeys.toArray(new String[configKeys.size()]),
                    configValues.toArray(new String[configValues.size()]));
        } else {
            tessBaseAPI.init(dataPath, languageCodes);
        }

        // The preference holds a string, parsed here with a default of "6"; a non-numeric value
        // throws NumberFormatException.
        tessBaseAPI.setPageSegMode(Integer.parseInt(sharedPref.getString("pref_ocr_mode", "6")));

        return tessBaseAPI;

    }

}

/*
 * Keeps a map of string settings mirrored into a private SharedPreferences file named
 * namespace.name. initialize must be called first: it records the context and defaults, then
 * syncValues either loads the stored map or, on first use, seeds it from the defaults and writes
 * it out. A boolean in the default preferences, keyed by name, records that seeding has happened.
 */
package com.gallelix.keyvaluemanagerlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.TreeMap;

public abstract class KeyValueManager {

    private String logPrefix = "KeyValueManager-";
    private final String invalidChars = "|\\?*<\":>+[]/'";

    private Context context = null;
    private String name, fileName;
    private boolean initialized;

    /*
    * Values
    *
    * */
    public TreeMap<String, String> values = null;
    private TreeMap<String, String> defaults;
    private String namespace;

    public KeyValueManager() {
        initialized = false;
    }


    private void syncValues( ) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The seeded flag is keyed by name alone, while the data file uses namespace.name.
        boolean hasValues = sharedPreferences.getBoolean(this.name, false);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if(hasValues) {
            loadFromPreferences();
        } else {
            // First run: values starts as a copy of the defaults, so edits to values leave
            // defaults unchanged.
            this.values = new TreeMap<String, String>(this.defaults);
            saveToPreferences();
            editor.putBoolean(this.name, true);
            editor.apply();
        }
        initialized = true;
    }


    private void saveToPreferences() {
        SharedPreferences pref = context.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Clearing first means keys no longer in values are removed from the file.
        editor.clear();
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null value is stored as an empty string in both the map and the file; replacing an
            // existing key's value does not change the TreeMap's structure, so the iteration
            // continues.
            if ( value == null ) {
                this.values.put(key, "");
                value = "";
            }
            editor.putString(key, value);

        }
        editor.apply();
    }

    private void loadFromPreferences() {
        SharedPreferences pref = context.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);
        this.values = new TreeMap<String, String>();

        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {

            String key = entry.getKey();
            // saveToPreferences writes every entry with putString, so toString returns each value
            // as it was stored.
            String value = entry.getValue().toString();
            this.values.put(key, value);
        }
    }

    /* Initializes the manager and loads or stores the values
    *
    * */
    public void initialize( Context context,
                            String namespace,
                            String name,
                            TreeMap<String, String> defaultValues ) {

        this.context = context;
        this.namespace = namespace;
        this.name = name;

        this.defaults = new TreeMap<String, String>(defaultValues);

        // Example: namespace com.gallelix.ocrlibrary and name character_replacement give the file
        // com.gallelix.ocrlibrary.character_replacement.
        this.fileName = this.namespace + "." + this.name;
        this.logPrefix = this.logPrefix+this.fileName;
        syncValues();

    }

    public boolean isInitialized() {
        return initialized;
    }
}

/*
 * Holds the OCR settings as one KeyValueManager instance per process, created on the first
 * getInstance call and initialized by its callers.
 */
package com.gallelix.ocrlibrary;

import com.gallelix.keyvaluemanagerlibrary.KeyValueManager;

public class OcrSettings extends KeyValueManager {


    /*
    * Instance Management
    *
    * */
    protected OcrSettings() {

    }
    private static OcrSettings instance = null;
    public static OcrSettings getInstance() {
        if (instance == null) {
            instance = new OcrSettings();
        }
        return instance;
    }
}

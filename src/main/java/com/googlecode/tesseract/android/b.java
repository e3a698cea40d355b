/*
 * Loads the lept and tess native libraries, then holds a constructor-given long handle.
 */
package com.googlecode.tesseract.android;

public class b {
    private final long a;

    static {
        System.loadLibrary("lept");
        System.loadLibrary("tess");
    }

    b(long handle) {
        this.a = handle;
    }
}

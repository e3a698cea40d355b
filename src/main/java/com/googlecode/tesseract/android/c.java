/*
 * Extends b, loading the same native libraries and keeping its own copy of the handle.
 */
package com.googlecode.tesseract.android;

public class c extends b {
    private final long a;

    static {
        System.loadLibrary("lept");
        System.loadLibrary("tess");
    }

    c(long handle) {
        super(handle);
        this.a = handle;
    }
}

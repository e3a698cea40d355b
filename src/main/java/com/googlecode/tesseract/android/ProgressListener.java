/*
 * Callback that receives progress as an int percent.
 */
package com.googlecode.tesseract.android;

public interface ProgressListener {
    void onProgress(int percent);
}

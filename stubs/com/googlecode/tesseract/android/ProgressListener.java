/*
 * Stand-in for the tesseract wrapper's progress listener (outside code that can't be had here):
 * TessBaseAPI reports the progress of a recognition to it, in percent.
 */
package com.googlecode.tesseract.android;

public interface ProgressListener {
    void onProgress(int percent);
}

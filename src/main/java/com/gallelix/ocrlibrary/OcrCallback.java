package com.gallelix.ocrlibrary;

/**
 * value is null when no engine was created or the run was cancelled.
 */
public interface OcrCallback {
    /**
     * Called when the OCR is finished.
     *  @param value    String: The recognized text.
     * @param canceled Boolean: 'true' if the OCR was canceled by the user.
     */
    void onResult(String value, boolean canceled);

}

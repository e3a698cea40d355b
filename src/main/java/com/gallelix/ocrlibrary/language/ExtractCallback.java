/*
 * Reports to the caller whether an archive extraction succeeded.
 */
package com.gallelix.ocrlibrary.language;

public interface ExtractCallback {
    void onFinished(boolean success);

}

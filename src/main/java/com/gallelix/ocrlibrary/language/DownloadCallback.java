/*
 * Reports to the caller whether a download task succeeded or failed.
 */
package com.gallelix.ocrlibrary.language;

public interface DownloadCallback {
    void onDownloadFinished(boolean success);

}

package com.gallelix.ocrlibrary.language;

public interface DownloadCallback {
    void onFinished2(boolean success);

}

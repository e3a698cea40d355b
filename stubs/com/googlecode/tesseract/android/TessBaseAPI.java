/*
 * Stand-in for the tesseract wrapper's TessBaseAPI (tess-two has no native libraries for this JVM):
 * it hands the recognition to Debian's tesseract command (package tesseract-ocr).
 * Only the members that the app calls.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TessBaseAPI {
    private final ProgressListener listener;
    private final List<String> options = new ArrayList<>();
    private int pageSegMode = 3;
    private File image;
    private volatile Process process;

    public TessBaseAPI(ProgressListener listener) {
        this.listener = listener;
    }

    public void init(String datapath, String language) {
        init(datapath, language, 3, new String[0], new String[0]);
    }

    /** datapath is the folder that holds tessdata/; language is one code or several joined by '+'. */
    public void init(String datapath, String language, int ocrEngineMode, String[] configKeys, String[] configValues) {
        // tess-two's init throws IllegalArgumentException when datapath has no tessdata folder and
        // returns whether it worked. This one checks nothing and returns nothing, so a bad path
        // shows only later as empty text.
        String tessdata = datapath + File.separator + "tessdata";
        options.clear();
        Collections.addAll(options, "--tessdata-dir", tessdata, "-l", language, "--oem", String.valueOf(ocrEngineMode),
                "-c", "page_separator=");
        for (int i = 0; i < configKeys.length; i++) {
            Collections.addAll(options, "-c", configKeys[i] + "=" + configValues[i]);
        }
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        try {
            image = File.createTempFile("tesseract", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs tesseract on the image; empty when it fails or is stopped. */
    public String getUTF8Text() {
        List<String> command = new ArrayList<>();
        Collections.addAll(command, "tesseract", image.getPath(), "stdout", "--psm", String.valueOf(pageSegMode));
        command.addAll(options);
        listener.onProgress(0);
        try {
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            boolean read = process.waitFor() == 0;
            listener.onProgress(100);
            return read ? text.stripTrailing() : "";
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    public void stop() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    public void end() {
        if (image != null) {
            image.delete();
        }
    }
}

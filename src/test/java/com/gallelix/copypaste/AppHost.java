package com.gallelix.copypaste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallelix.ocrlibrary.language.LanguageFiles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What the tests need of the host around the app: a phone's storage, background work, the next screen. */
final class AppHost {
    static final String TEXT = "Copy Paste reads text\nfrom shared images l 42";
    private static PausedExecutorService background;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with mounted storage whose user allowed the storage permission. */
    static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public directory is the same folder as external storage, so both ways lead to one
        // place.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        background = new PausedExecutorService();
        // AsyncTasks now wait in this executor until settle runs them.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the main looper and the background tasks until both are done. */
    static void settle() {
        // Main thread work can start background tasks, and these can post back, so this loops
        // until a pass runs none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** English installed (Debian's data) and chosen in Settings. */
    static void installEnglish() throws IOException {
        // Needs the tesseract data at this path, and prepare must run first; Files.copy throws if
        // the file is already there.
        Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"),
                Paths.get(LanguageFiles.getDataDir(), "eng.traineddata"));
        // commit writes at once, so activities built next read the choice.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_language_selected", "English").commit();
    }

    static Uri resource(String name) {
        // Relative to the working directory of the test run.
        return Uri.fromFile(new File("src/test/resources/" + name).getAbsoluteFile());
    }

    /** What Android sends when the user shares an image with the app. */
    static MainActivity share(Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setClass(app(), MainActivity.class);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the activity that the app asked for last. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        // The started intent goes along so the caller can match its request code.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    static void click(Dialog dialog, int which) {
        // The app shows both platform and support dialogs.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    static String clipboard() {
        ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // null while nothing has been copied.
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    private AppHost() {
    }
}

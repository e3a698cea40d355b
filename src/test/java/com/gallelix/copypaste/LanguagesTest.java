/*
 * Exercises the language screens against an HTTP server on the loopback address. setUp prepares
 * the device through AppHost, clears the static pendingInstalls count, serves the bytes in served
 * by path, and points both download address properties at that server; tearDown stops the server
 * and clears them. Each test opens the manage screen, taps a language and confirms, then checks
 * the resulting files, toasts, summaries and dialogs. The tests cover the bundled English data,
 * archive and plain downloads, removal, no network, failed and cut-off downloads, an
 * outside-folder entry, Back while installing, and the help menu.
 */
package com.gallelix.copypaste;

import static com.gallelix.copypaste.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallelix.ocrlibrary.R;
import com.gallelix.ocrlibrary.language.LanguageFiles;
import com.gallelix.ocrlibrary.language.LanguagePreference;
import com.gallelix.ocrlibrary.language.ManageLanguageSettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /**
     * The opening of the help dialog's message, compared with startsWith.
     */
    private static final String HELP = "Languages are downloaded from the internet.";
    /**
     * Keyed by request path without the leading slash; a missing key is answered with 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * A HashSet of arrays matches by identity, so it must hold the very same array that was put in
     * served.
     */
    private final Set<byte[]> dropped = new HashSet<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        prepare();
        // The count is static and would otherwise carry over from an earlier test.
        ManageLanguageSettingsActivity.pendingInstalls = 0;
        // Port 0 lets the system pick a free port, which is read back below for the base address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            // after a body in dropped the connection ends short of the length announced
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length + (dropped.contains(body) ? 100 : 0));
            if (body != null) {
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        // The %s takes the code, so deu asks for deu.traineddata and spa for
        // tesseract-ocr-3.02.spa.tar.gz. These are the keys the tests put in served.
        System.setProperty("ocrlibrary.traineddata.url", base + "%s.traineddata");
        System.setProperty("ocrlibrary.archive.url", base + "tesseract-ocr-3.02.%s.tar.gz");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the properties restores LanguageFiles' default addresses for later tests.
        System.clearProperty("ocrlibrary.traineddata.url");
        System.clearProperty("ocrlibrary.archive.url");
    }

    /**
     * Builds a gzipped tar of two folder entries and one 4-byte file. Each entry's size must equal
     * the bytes written for it.
     */
    private static byte[] archive(String entryName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream finishes both the tar and the gzip data before the bytes are
        // read.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            for (String name : new String[]{"tesseract-ocr/", "tesseract-ocr/tessdata/", entryName}) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(name.endsWith("/") ? 0 : 4);
                tar.putArchiveEntry(entry);
                if (!name.endsWith("/")) {
                    tar.write("data".getBytes());
                }
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static ManageLanguageSettingsWrapperActivity openManageLanguages() {
        return Robolectric.buildActivity(ManageLanguageSettingsWrapperActivity.class).setup().get();
    }

    /**
     * Assumes the screen lists one preference per code in LANGUAGE_CODES order, so "spa" is the
     * fourth.
     */
    private static LanguagePreference language(ManageLanguageSettingsActivity activity, String code) {
        return (LanguagePreference) activity.getPreferenceScreen().getPreference(
                Arrays.asList(LanguageFiles.LANGUAGE_CODES).indexOf(code));
    }

    /** The user taps the language and answers its dialog with yes. */
    private static void tap(LanguagePreference language) {
        language.onClick();
        // click() settles, so the download or removal has finished when this returns.
        click(language.getDialog(), Dialog.BUTTON_POSITIVE);
    }

    private static File dataFile(String name) {
        return new File(LanguageFiles.getDataDir(), name);
    }

    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void englishIsOfferedAndInstalledFromTheAppsOwnData() {
        ManageLanguageSettingsWrapperActivity activity = openManageLanguages();
        // With nothing installed, opening the screen offers English at once.
        assertEquals("No language is installed. Install English now?", latestDialogMessage());
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);

        // The file is over a million bytes, so it came from the app's own data; the server serves
        // nothing in this test.
        assertTrue(dataFile("eng.traineddata").length() > 1_000_000);
        LanguagePreference english = language(activity, "eng");
        assertEquals("English - 1.9 MB", english.getTitle());
        assertEquals("Installed", english.getSummary().toString());
        // Settings' language list now offers exactly the one installed name.
        ListPreference choice = (ListPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findPreference("pref_language_selected");
        assertArrayEquals(new CharSequence[]{"English"}, choice.getEntries());
    }

    @Test
    public void archiveLanguageIsDownloadedExtractedAndCompletedOnce() throws IOException {
        served.put("tesseract-ocr-3.02.spa.tar.gz", archive("tesseract-ocr/tessdata/spa.traineddata"));
        LanguagePreference spanish = language(openManageLanguages(), "spa");
        assertEquals("Not installed", spanish.getSummary().toString());
        tap(spanish);

        assertTrue(dataFile("spa.traineddata").exists());
        // The downloaded archive is removed from the data path after extraction.
        assertFalse(new File(LanguageFiles.getDataPath(), "tesseract-ocr-3.02.spa.tar.gz").exists());
        assertEquals("Installed", spanish.getSummary().toString());
        // The count is back to 0 once the install has finished.
        assertEquals(0, ManageLanguageSettingsActivity.pendingInstalls);
    }

    @Test
    public void plainLanguageIsDownloadedIntoTheDataFolderAndRemoved() throws IOException {
        served.put("deu.traineddata", "data".getBytes());
        LanguagePreference german = language(openManageLanguages(), "deu");
        tap(german);
        assertEquals("data", new String(Files.readAllBytes(dataFile("deu.traineddata").toPath())));
        assertEquals("Installed", german.getSummary().toString());

        // A second tap on an installed language, once confirmed, removes its file.
        tap(german);
        assertFalse(dataFile("deu.traineddata").exists());
        assertEquals("Not installed", german.getSummary().toString());
    }

    @Test
    public void withoutNetworkAToastSaysSo() {
        // With no active network, the install is refused before any download starts.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LanguagePreference german = language(openManageLanguages(), "deu");
        tap(german);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Not installed", german.getSummary().toString());
        assertEquals(0, ManageLanguageSettingsActivity.pendingInstalls);
    }

    @Test
    public void failedDownloadShowsAToastThenTheHelp() {
        // Nothing is served, so the request gets 404.
        LanguagePreference german = language(openManageLanguages(), "deu");
        tap(german);
        assertEquals("The download failed", ShadowToast.getTextOfLatestToast());
        // The help dialog follows the toast.
        assertTrue(latestDialogMessage().startsWith(HELP));
        assertFalse(dataFile("deu.traineddata").exists());
    }

    @Test
    public void brokenDownloadsLeaveNoLanguageFileBehind() throws IOException {
        byte[] part = "da".getBytes();
        served.put("deu.traineddata", part);
        dropped.add(part);
        // Decompresses to the raw tar so it can be cut at a byte count.
        byte[] tar = new GZIPInputStream(new ByteArrayInputStream(archive("tesseract-ocr/tessdata/spa.traineddata"))).readAllBytes();
        ByteArrayOutputStream truncated = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(truncated)) {
            // Tar blocks are 512 bytes, so 1538 bytes keep 2 of the file's 4 bytes; the gzip
            // stream itself stays complete.
            gzip.write(tar, 0, 3 * 512 + 2); // three headers and a part of the file
        }
        served.put("tesseract-ocr-3.02.spa.tar.gz", truncated.toByteArray());
        ManageLanguageSettingsWrapperActivity activity = openManageLanguages();
        // Each case pairs a code with the toast its broken download produces.
        String[][] cases = {{"deu", "The download failed"}, {"spa", "The language data couldn't be extracted"}};
        for (String[] broken : cases) {
            LanguagePreference language = language(activity, broken[0]);
            tap(language);
            assertEquals(broken[1], ShadowToast.getTextOfLatestToast());
            // Neither failure leaves a partial language file.
            assertFalse(dataFile(broken[0] + ".traineddata").exists());
            assertEquals("Not installed", language.getSummary().toString());
        }
    }

    @Test
    public void archiveEntryOutsideTheFolderIsRefused() throws IOException {
        // Unlike the other archives, the file entry sits outside tesseract-ocr/tessdata/, with a
        // name starting with "..".
        served.put("tesseract-ocr-3.02.ita.tar.gz", archive("../ita.traineddata"));
        tap(language(openManageLanguages(), "ita"));
        assertEquals("The language data couldn't be extracted", ShadowToast.getTextOfLatestToast());
        // Checks one level above the data path for the file.
        assertFalse(new File(new File(LanguageFiles.getDataPath()).getParentFile(), "ita.traineddata").exists());
        assertTrue(latestDialogMessage().startsWith(HELP));
    }

    @Test
    public void backAndUpAreRefusedWhileAnInstallIsPending() {
        ManageLanguageSettingsWrapperActivity activity = openManageLanguages();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Only the main looper runs here, not the paused background executor, so the English
        // install stays pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Installing", language(activity, "eng").getSummary().toString());

        activity.onBackPressed();
        // Up in the toolbar is android.R.id.home, and it is refused just like Back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.isFinishing());
        assertEquals("Wait until the installation has finished", ShadowToast.getTextOfLatestToast());

        // Running the background work finishes the install, after which Back is allowed.
        settle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpMenuShowsLinksAndTheToolbarStandsAtTheTop() {
        ManageLanguageSettingsWrapperActivity activity = openManageLanguages();
        // Three levels above the list is the view that holds the toolbar as its first child.
        ViewGroup listRoot = (ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(listRoot.getChildAt(0) instanceof Toolbar);
        // the one toolbar, the support action bar with the menu, and none over the list
        assertNotNull(((Toolbar) listRoot.getChildAt(0)).getMenu().findItem(R.id.action_help));
        // The content view has one child, so no second toolbar sits over the list.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(HELP));
        // The help text contains exactly one link span.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        // LinkMovementMethod makes that link respond to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }
}

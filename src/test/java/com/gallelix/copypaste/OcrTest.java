/*
 * Drives a shared image through MainActivity under Robolectric: permission request, copying or
 * rotating it into a file, cropping in CropActivity, reading it with OCR and copying the text to
 * the clipboard. Each test starts from AppHost's prepare and installEnglish, then moves between
 * activities itself. It shares an image, takes the activity started next, clicks its buttons and
 * hands its result back to MainActivity. Because nothing is delivered between activities on its
 * own, the order of share, next, click and result steps in each test is the order the app has to
 * follow.
 */
package com.gallelix.copypaste;

import static com.gallelix.copypaste.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelix.copypastetrial.R;
import com.gallelix.croplibrary.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    @Before
    public void setUp() throws IOException {
        // The language data is installed for every test, so OCR can run unless a test sets
        // pref_language_selected to "No language", as withoutChosenLanguageSettingsOpen does.
        prepare();
        installEnglish();
    }

    /**
     * Accepts the crop with Done without moving the frame, so the whole image goes on to OCR;
     * callers then read the clipboard or the toast.
     */
    private static MainActivity shareAndCrop(String image) {
        MainActivity main = share(resource(image));
        CropActivity crop = next(CropActivity.class);
        crop.findViewById(R.id.btn_done).performClick();
        // MainActivity starts OCR only from the crop result, so without this hand-over nothing
        // reaches the clipboard.
        returnResult(crop, main);
        return main;
    }

    @Test
    public void sharedImageIsCroppedReadAndCopiedToTheClipboard() {
        MainActivity main = shareAndCrop("text.png");
        assertEquals(TEXT, clipboard());
        assertEquals("Copied to clipboard: " + TEXT, ShadowToast.getTextOfLatestToast());
        // After copying, MainActivity finishes by itself rather than staying open.
        assertTrue(main.isFinishing());
    }

    @Test
    public void preferencesReachTesseract() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit writes synchronously, so the share below already reads the whitelist; with only
        // digits allowed, the text of text.png comes out as just "42".
        prefs.edit().putString("pref_char_whitelist", "0123456789").commit();
        shareAndCrop("text.png");
        assertEquals("42", clipboard());

        // Each setting is removed before the next is set, so every run checks one preference
        // alone; OCR mode "7" must give text with no line break.
        prefs.edit().remove("pref_char_whitelist").putString("pref_ocr_mode", "7").commit();
        shareAndCrop("text.png");
        assertFalse(clipboard().contains("\n"));

        prefs.edit().remove("pref_ocr_mode").putBoolean("pref_paragraph_scanning_mode", true).commit();
        shareAndCrop("text.png");
        // Paragraph mode joins the lines with spaces, so the result equals TEXT with every '\n'
        // turned into ' '.
        assertEquals(TEXT.replace('\n', ' '), clipboard());
    }

    @Test
    public void exifRotatedJpegIsTurnedUprightBeforeCropping() {
        // rotated.jpg is stored 110 x 400 with EXIF "rotate 90"
        share(resource("rotated.jpg"));
        // BitmapFactory ignores EXIF, so the file handed to CropActivity must already be rotated:
        // 400 wide by 110 high, the stored size swapped.
        Bitmap upright = BitmapFactory.decodeFile(next(CropActivity.class).getIntent().getData().getPath());
        assertEquals(400, upright.getWidth());
        assertEquals(110, upright.getHeight());
    }

    @Test
    public void contentUriIsCopiedToTheCacheFirst() throws IOException {
        // Both URIs must take the same path of copying into a file before cropping.
        for (String content : new String[]{"content://com.example.gallery/images/1", "content://com.android.gallery3d.provider/picasa/item/1"}) {
            Uri uri = Uri.parse(content);
            // A fresh stream is registered on each pass because a stream can be read only once.
            shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream("src/test/resources/text.png"));
            share(uri);
            Bitmap copy = BitmapFactory.decodeFile(next(CropActivity.class).getIntent().getData().getPath());
            // A width of 400 shows the copy holds the whole text.png, which is 400 by 110.
            assertEquals(400, copy.getWidth());
            // No photo_temp.jpg may be left in the external cache after the copy.
            assertFalse(new File(app().getExternalCacheDir(), "photo_temp.jpg").exists());
        }
    }

    @Test
    public void cropFrameFollowsADraggedCornerInsideTheImageAndDoneCropsToIt() throws IOException {
        // The temp file is both the input and the "output" extra, so Done overwrites it and the
        // test decodes the cropped result from the same path.
        File image = File.createTempFile("crop", ".jpg");
        Files.copy(new File("src/test/resources/text.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Uri uri = Uri.fromFile(image);
        Intent intent = new Intent(app(), CropActivity.class).setDataAndType(uri, "image/*").putExtra("output", uri);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        View frame = crop.findViewById(R.id.crop_view);
        // Image pixels times scale give view pixels for the 400 by 110 image fitted into the view,
        // e.g. an 800 by 600 view gives min(2, 5.45) = 2.
        float scale = Math.min(frame.getWidth() / 400f, frame.getHeight() / 110f);

        drag(frame, 200 * scale, 55 * scale, 250 * scale, 80 * scale); // no corner there: nothing moves
        drag(frame, 0, 0, -40, -40); // top left stays on the image
        // Moves the bottom right corner from image point 400,110 to 300,90; with the top left
        // still at 0,0 the crop is 300 by 90.
        drag(frame, 400 * scale, 110 * scale, 300 * scale, 90 * scale);
        crop.findViewById(R.id.btn_done).performClick();

        assertEquals(CropActivity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(image.getPath());
        // A tolerance of one pixel allows for rounding when view coordinates are scaled back to
        // image pixels.
        assertEquals(300, cropped.getWidth(), 1);
        assertEquals(90, cropped.getHeight(), 1);
    }

    /**
     * Sends one down, one move and one up event with time and meta state 0, so the touched corner
     * jumps straight to the end point.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cancelledCropEndsWithoutOcr() {
        MainActivity main = share(resource("text.png"));
        CropActivity crop = next(CropActivity.class);
        // Back cancels the crop, so MainActivity must finish with no progress dialog and an empty
        // clipboard.
        crop.onBackPressed();
        returnResult(crop, main);
        assertTrue(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(clipboard());
    }

    @Test
    public void cancelInTheProgressDialogCopiesNothing() {
        MainActivity main = share(resource("text.png"));
        CropActivity crop = next(CropActivity.class);
        crop.findViewById(R.id.btn_done).performClick();
        // After the crop result arrives, the latest dialog is OCR's progress dialog, whose
        // negative button cancels the run before anything is copied.
        shadowOf(main).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertNull(clipboard());
    }

    @Test
    public void shareWithoutImageShowsAToastThenOffersTheCameraAndTheGallery() throws IOException {
        MainActivity main = share(null);
        assertEquals("Couldn't retrieve the shared image", ShadowToast.getTextOfLatestToast());
        // No intent is started; the image sources come as a dialog list instead, item 0 the camera
        // and item 1 the gallery.
        assertNull(shadowOf(app()).getNextStartedActivity());

        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(null, 0, 0);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera app runs, so the test writes the photo itself under Pictures/OCR Images with
        // the file name MainActivity put in EXTRA_OUTPUT.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "OCR Images/" + output.getLastPathSegment());
        Files.copy(new File("src/test/resources/text.png").toPath(), photo.toPath());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE); // the notice on cropping
        next(CropActivity.class);
        // The captured photo is gone once cropping starts.
        assertFalse(photo.exists());

        sources.performItemClick(null, 1, 1);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery is reached through a chooser wrapping an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(resource("text.png")));
        next(CropActivity.class);
    }

    @Test
    public void withoutChosenLanguageSettingsOpen() {
        // "No language" as the selected value means no language was chosen, so OCR stops with a
        // toast and opens SettingsActivity.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_language_selected", "No language").commit();
        MainActivity main = shareAndCrop("text.png");
        assertEquals("Select a language first", ShadowToast.getTextOfLatestToast());
        next(SettingsActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreadableImageToastNamesIt() {
        // The file is never created, so reading fails and the toast shows its full path.
        File missing = new File(app().getCacheDir(), "missing.png");
        share(Uri.fromFile(missing));
        assertEquals("Can't read the image " + missing, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void storagePermissionAllowedGoesOnWithTheShare() {
        // With the permission denied, MainActivity must ask for it before it goes on.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = share(resource("text.png"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission request started an activity; it is taken off the queue here so that next
        // meets CropActivity.
        shadowOf(app()).getNextStartedActivity(); // the system's permission screen
        // Answers the request directly with a grant, as the system would after the user allows it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next(CropActivity.class);
    }

    @Test
    public void storagePermissionRefusedShowsADialogThatClosesTheApp() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = share(resource("text.png"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Copy Paste needs access to the storage to read your images.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}

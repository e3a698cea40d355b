/*
 * Base screen for getting an image to run OCR on. onCreate builds a dialog offering camera capture
 * or gallery selection, and subclasses open it with showImageSourceDialog. The chosen source
 * starts an activity for result. onActivityResult shows a one-time notice through runAfterNotice,
 * then hands the photo file or gallery uri to ImageHelper. Subclasses learn through onImageReady
 * that an image is available, and getBitmap reads it back from the helper. The capture file path
 * survives activity recreation through the saved instance state. onCreate also seeds the shared
 * character-replacement settings the first time.
 */
package com.gallelix.ocrlibrary;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import app.resources.ImageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public abstract class OcrBaseActivity extends AppCompatActivity {


    /**
     * Called with true when an image result or crop result is usable, and with false when a
     * returned crop is not OK.
     */
    protected abstract void onImageReady( boolean notEmpty );


    private static final int REQUEST_SELECT_PHOTO = 1002;
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private static final int REQUEST_IMAGE_RESULT = 1004;
    /**
     * Public, so code outside this class can start a crop under this request code and have
     * onActivityResult handle it.
     */
    public static final int REQUEST_CROP_RESULT = 16494;

    private AlertDialog imageSourceDialog;

    private void runAfterNotice(final Runnable runnable) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The notice appears until the user presses "got it". The dialog cannot be cancelled, so
        // one of its two buttons must be pressed, and each of them runs the runnable once.
        if (!prefs.getBoolean("no_alert_on_processimage", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dlg_important_notice)
                    .setPositiveButton(R.string.lbl_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do not show again
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("no_alert_on_processimage", true);
                            editor.apply();
                            dialog.dismiss();
                            runnable.run();
                        }
                    })
                    .setNegativeButton(R.string.lbl_remind_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Remind again" continues without saving the flag, so the notice
                            // appears again next time.
                            runnable.run();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            runnable.run();
        }
    }


    public static String createTimeStamp() {
        // Locale.US keeps the digits ASCII on every device. The pattern gives 15 characters: eight
        // date digits, an underscore and six time digits.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return timeStampFormat.format(new Date());
    }

    private Uri getPhotoUri() {
        if (photoFile != null) {
            // FileProvider needs the camera app to receive a content uri, and the authority must
            // equal the one declared for the provider. The result is null when no capture file has
            // been created.
            return FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
        }
        return null;
    }

    private File photoFile;

    private void createPhotoFile() {
        if (isExternalStorageMounted()) {

            File photoDir = new File(android.os.Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                    + File.separator + "OCR Images");

            // A failed mkdirs is logged only if the path is still not a directory. The file object
            // is created either way.
            if (!photoDir.exists() && !photoDir.mkdirs()) {
                if (!photoDir.isDirectory()) {
                    Log.e("OCRBaseActivity", "Photo directory not created");
                }
            }
            // The timestamp makes each capture name unique to the second.
            photoFile = new File(photoDir, "camera_" + createTimeStamp() + ".jpg");
        } else {
            Log.v("OCRBaseActivity", "External storage is not mounted.");
            Toast.makeText(this, getString(R.string.mt_external_not_mounted), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isExternalStorageMounted() {
        boolean mounted = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            mounted = true;
        }
        return mounted;
    }

    protected void loadImageFromUri(Uri uri) {
        imageHandler.handleImageUri(uri);
    }
    private ImageHelper imageHandler;

    protected Bitmap getBitmap() {
        return imageHandler.loadTempBitmap();

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only the four request codes declared above are handled; any other code falls through
        // without action.
        switch (requestCode) {

            case REQUEST_IMAGE_RESULT:
                if (resultCode == RESULT_OK) {
                    onImageReady(true);
                }
                break;

            case REQUEST_CROP_RESULT:
                // A crop result with no data is treated as no cropping support, so the full-size
                // image is reported as ready.
                if ( data == null) {
                    Log.i("OCRBaseActivity", "Cropping not supported, full size image is used.");
                    Toast.makeText(this, getString(R.string.mt_cropping_not_supported), Toast.LENGTH_SHORT).show();
                    onImageReady(true);
                } else {
                    if (resultCode == RESULT_OK) {

                        onImageReady(true);
                    } else {
                        onImageReady(false);
                    }
                }
                break;

            case REQUEST_SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        Log.v("OCRBaseActivity", "There's a problem accessing the gallery.");
                        Toast.makeText(this, getString(R.string.mt_problem_access_gallery),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The uri is captured in a final local so the runnable can still use it
                        // after the notice dialog closes.
                        final Uri uri = data.getData();
                        runAfterNotice(new Runnable() {
                            @Override
                            public void run() {
                                loadImageFromUri(uri);
                            }
                        });
                    }
                }
                break;

            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // photoFile may be null if the activity was recreated without the saved path;
                    // in that case nothing is processed.
                    if (photoFile == null) {
                        return;
                    }
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    final boolean keepPhotos = defaultPrefs.getBoolean("pref_keep_photos", false);
                    runAfterNotice(new Runnable() {
                        @Override
                        public void run() {
                            // The second argument is true unless the user has chosen to keep
                            // photos.
                            imageHandler.copyAndRotateImage(photoFile, !keepPhotos);
                        }
                    });
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The helper must exist before loadImageFromUri, getBitmap or any result handling uses it,
        // so it is created early in onCreate.
        imageHandler = new ImageHelper(this);
        // Reload our initial photo
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; an empty path is ignored.
            String savedFile = savedInstanceState.getString("currentPhotoCaptureFile");
            if (savedFile != null && !savedFile.isEmpty()) {
                photoFile = new File(savedFile);
            }
        }

        // Initialize the character replacement settings once
        if( !OcrSettings.getInstance().isInitialized() ) {
            TreeMap<String,String> vals = new TreeMap<String,String>(){
                {
                    put("|","l");
                }
            };
           // The application context is passed because the singleton keeps it beyond this
           // activity. The map with "|" mapped to "l" is only written out when no stored values
           // exist yet.
           OcrSettings.getInstance().initialize(this.getApplication(), "com.gallelix.ocrlibrary","character_replacement", vals);
        }

        // Choose whether to take a new photo or to pick one from the gallery.
        String[] inputOptions
                = new String[]{
                getString(R.string.dlg_take_from_camera), getString(R.string.dlg_select_from_gallery)};

        // Build a dialog box for selecting text input option
        ArrayAdapter<String> adapter
                = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, inputOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_select_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Index 0 is the camera entry. Every other index, here only the gallery entry,
                // falls to default.
                switch (whichButton) {
                    case 0:
                        // Set the file to store the photo
                        createPhotoFile();
                        Uri fileUri = getPhotoUri();

                        if (fileUri == null) {
                            // File not properly created most likely due to no SD card
                            return;
                        }
                        //try to capture
                        Intent capturePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT tells the camera to write the full image into photoFile, so
                        // the REQUEST_TAKE_PHOTO result reads that file rather than the returned
                        // intent.
                        capturePhoto.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                        try {
                            startActivityForResult(capturePhoto, REQUEST_TAKE_PHOTO);
                        } catch (ActivityNotFoundException e) {
                            Log.v("OCRBaseActivity", "There's a problem accessing the camera.");
                            Toast.makeText(OcrBaseActivity.this, getString(R.string.mt_problem_access_camera),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                    default:
                        Intent selectPhoto = new Intent();
                        selectPhoto.setType("image/*");

                        // Special case for HTC devices
                        if (Build.MODEL.startsWith("HTC")) {
                            // Extra asking the HTC album to show all photos.
                            selectPhoto.putExtra("folderType", "com.htc.HTCAlbum.ALL_PHOTOS");
                        }

                        // Run gallery app
                        selectPhoto.setAction(Intent.ACTION_GET_CONTENT);

                        String chooserTitle = getString(R.string.dlg_complete_action_using);
                        try {
                            // A chooser lets the user pick which app supplies the image. The catch
                            // covers devices where no app handles the intent.
                            startActivityForResult(Intent.createChooser(selectPhoto, chooserTitle), REQUEST_SELECT_PHOTO);
                        } catch (ActivityNotFoundException e) {
                            Log.v("OCRBaseActivity", "There's a problem accessing the gallery.");
                            Toast.makeText(OcrBaseActivity.this, getString(R.string.mt_problem_access_gallery),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        // The dialog is built once here, so showImageSourceDialog works only after onCreate has
        // run.
        imageSourceDialog = builder.create();

    }

    // Lets the user take a photo or pick one from the gallery
    protected void showImageSourceDialog() {
        imageSourceDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the path of the photo being captured
        if (photoFile != null) {
            // Keeps the capture path if the activity is destroyed while the camera app is open;
            // onCreate reads it back.
            savedInstanceState.putString("currentPhotoCaptureFile", photoFile.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }


}

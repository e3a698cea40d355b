package app.resources;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.gallelix.croplibrary.CropActivity;
import com.gallelix.ocrlibrary.OcrBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageHelper
{
    // The context used for resources, toasts and starting activities
    private Context context;

    // Used to manage memory when handling images.
    private long maxMemory;

    /*******************************
     * Public methods
     *******************************/

    /**
     * Constructor
     * @param context context
     */
    public ImageHelper(Context context)
    {
        this.context = context;
        this.maxMemory = Runtime.getRuntime().maxMemory();
    }

    /**
     * Handles image picked for import -> Copies to temp and calls cropping.
     *
     * @param uri uri of the picked image (from gallery).
     */
    public void handleImageUri(Uri uri)
    {
        if(isContentUri(uri))
        {
            File imageFile = copyUriToTempFile(uri);
            copyAndRotateImage(imageFile, true);
        }
        else
        {
            String photoPath = getRealPathFromUri(uri);
            // A null path is reported by copyAndRotateImage with the decode-problem toast.
            File imageFile = photoPath == null ? null : new File(photoPath);
            copyAndRotateImage(imageFile, false);
        }
    }

    /**
     * Copies the given image to the temp file, rotated according to its exif data,
     * and starts cropping.
     * @param imageFile image file
     * @param deleteOriginal - delete given file when done.
     */
    public void copyAndRotateImage(File imageFile, boolean deleteOriginal)
    {
        if (imageFile == null)
        {
            Log.e("ImageHelper", "copyImageAndRotate - imageFile is null.");
            // Empty argument fills the file-name placeholder when there is no file.
            Toast.makeText(this.context,
                    String.format(context.getString(AppResources.StringIds.mt_problem_decode_image), ""),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Uri imageUri = Uri.fromFile(imageFile);
        // maxSize 0 means only the memory budget limits the size.
        Bitmap tempBitmap = decodeSampledBitmap(imageFile, 0);
        if (tempBitmap != null)
        {
            // Rotation is read from the source file, because the re-encoded temp JPEG carries only
            // pixels. Baking the rotation in means later readers need no exif.
            float degree = getExifRotation(imageUri);
            if (degree != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // For 90 and 270 degrees the new bitmap has width and height swapped.
                tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
                        tempBitmap.getHeight(), matrix, false);
            }

            // temp.jpg is overwritten on every import. Crop starts only if the save succeeded.
            if (saveBitmapToFile(tempBitmap, getTempFile()))
            {
                // Only the copy made from a content uri is deleted, and only after the save, so
                // the source is kept if saving fails.
                if(deleteOriginal)
                {
                    // Delete the temporary copy
                    imageFile.delete();
                }
                startCropActivity();
            }
        }
        else
        {
            Log.e("ImageHelper", "Failed to read image " + imageFile);
            Toast.makeText(this.context,
                    String.format(context.getString(AppResources.StringIds.mt_problem_decode_image), imageFile),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save given Bitmap into the given file. Uses high quality (93)
     *
     * @param bitmap bitmap to convert to file
     * @param file output file
     * @return true if success
     */
    public boolean saveBitmapToFile(Bitmap bitmap, File file)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encoded fully in memory before writing, so a failed write leaves no half-written JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 93, bytes);

        try
        {
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(bytes.toByteArray());
            fo.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.v("ImageHelper",
                    "Exception caught when trying to save bitmap to file",
                    e);
            return false;
        }

        return true;
    }

    /**
     * Loads the current temp-image bitmap.
     * @return  Bitmap the photo
     */
    public Bitmap loadTempBitmap()
    {
        File file = getTempFile();
        if (file == null)
        {
            return null;
        }

        // Null if temp.jpg is missing or not decodable.
        return BitmapFactory.decodeFile(file.toString());
    }

    /**
     * Start crop activity
     * @return true if success
     */
    public boolean startCropActivity()
    {
        Uri tempUri = getTempUri();
        if(tempUri == null)
        {
            return false;
        }

        try
        {
            // context must be an Activity, since the result comes back through
            // startActivityForResult.
            Intent intent = new Intent(context, CropActivity.class);
            intent.setDataAndType(tempUri, "image/*");
            // Input and output are the same uri, so the cropped result replaces temp.jpg.
            intent.putExtra("output", tempUri);
            ((Activity) context).startActivityForResult(intent,
                    OcrBaseActivity.REQUEST_CROP_RESULT);
        }
        catch (ActivityNotFoundException anfe)
        {
            // The uncropped temp.jpg stays in place for the caller to use.
            android.util.Log.i("ImageHelper", "Cropping not supported, full size image is used.");
            android.widget.Toast.makeText(context,
                    context.getString(AppResources.StringIds.mt_cropping_not_supported),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /*******************************
     * Helpers
     *******************************/
    /**
     * Is external storage mounted?
     * @return true if external sotrage is mounted
     */
    private boolean isExternalStorageMounted()
    {
        // Verify external storage is mounted
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Log.v("ImageHelper", "External storage is not mounted.");
            android.widget.Toast.makeText(context,
                    context.getString(AppResources.StringIds.mt_external_not_mounted),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Decodes the given file and reduces the size if necessary. Will use max 20% of available
     * Java heap size.
     *
     * @param file      the input file
     * @param maxSize   max number of pixels of width or height. 0 = no limit
     * @return the decoded photo, or null on error
     */
    public Bitmap decodeSampledBitmap(File file, int maxSize)
    {
        Bitmap decodedBitmap = null;

        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass reads outWidth/outHeight without allocating pixels. The stream is
            // consumed, so a new one is opened for the real decode.
            options.inJustDecodeBounds = true;

            FileInputStream fileInputStream = new FileInputStream(file);
            try
            {
                BitmapFactory.decodeStream(fileInputStream, null, options);
            }
            finally
            {
                fileInputStream.close();
            }

            int sampleSize = 1;
            int bytePerPixel = 4; // With Bitmap.Config.ARGB_8888

            // Try to use max 20% of heap or max 10MB.
            int maxlenghtInBytes = (int)((maxMemory/100d)*20d);
            int maxBitmapInBytes = 1024 * 1024 * 10;
            maxlenghtInBytes = (maxlenghtInBytes > maxBitmapInBytes) ? maxBitmapInBytes : maxlenghtInBytes;

            // Halve each dimension until the estimated ARGB_8888 size fits the budget. For
            // example, 4000x3000 is 48 MB; with a 10 MB budget, a sample size of 2 gives 12 MB,
            // still too big, and 4 gives 1000x750, which is 3 MB.
            while ((options.outWidth / sampleSize)
                    * (options.outHeight / sampleSize)
                    * bytePerPixel > maxlenghtInBytes)
            {
                // Doubling keeps sampleSize a power of two, the form the decoder applies exactly.
                sampleSize = sampleSize * 2;
            }
            if(maxSize > 0)
            {
                // Runs after the memory limit, so maxSize can only raise sampleSize further, never
                // lower it.
                while ((options.outWidth / sampleSize) > maxSize
                        || (options.outHeight / sampleSize) > maxSize)
                {
                    sampleSize = sampleSize * 2;
                }
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            FileInputStream fileInputStream2 = new FileInputStream(file);

            try
            {
                decodedBitmap = BitmapFactory.decodeStream(fileInputStream2,
                                                            null,
                                                            options);
            }
            finally
            {
                fileInputStream2.close();
            }

        } catch (IOException e)
              {
                  // Return whatever was decoded (null if decoding did not complete)
              }

        // Null if the file cannot be opened or decoded.
        return decodedBitmap;
    }

    /**
     * Gets the file Uri of the temp image file.
     *
     * @return Uri of the temp image
     */
    private Uri getTempUri()
    {
        File file = getTempFile();
        if (file != null)
        {
            return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * Get temp image file.
     * @return	 null on error
     */
    public File getTempFile()
    {
        // Each call shows the not-mounted toast when storage is missing, including calls from
        // loadTempBitmap and getTempUri.
        if (isExternalStorageMounted())
        {
            File picDir = context.getExternalCacheDir();
            return new File(picDir, "temp.jpg");
        }
        return null;
    }

    /**
     * Gets the rotation form exif in degrees.
     *
     * @param imageUri  uris
     * @return   int rotation in degree.
     */
    private static float getExifRotation(Uri imageUri)
    {
        float rotation = 0;
        try
        {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            rotation = exifToDegrees(orientation);
        }
        catch (IOException e)
        {
            // On failure rotation stays 0 and the image is used unrotated.
            Log.e("ImageHelper", "Error checking exif", e);
        }
        return rotation;
    }

    /**
     * Converts exif-value to degrees
     * @param orientation   orientation from exif data
     * @return rotation in degrees
     */
    private static float exifToDegrees(int orientation)
    {
        // All other values, including the mirrored orientations, give 0, so no flip is applied.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        else
            return 0;
    }

    /**
     * Checks if the uri starts with "content://com."
     * @param uri to check.
     * @return true if content
     */
    private boolean isContentUri(Uri uri)
    {
        if(uri.toString().startsWith("content://com."))
        {
            return true;
        }
        return false;
    }

    /**
     * Creates a temp file and copys the content of the given uri to it (file manger etc.)
     * *
     * @param uri   uri to copy the contents of
     * @return temp file
     */
    private File copyUriToTempFile(Uri uri)
    {
        if (isExternalStorageMounted())
        {
            File picDir = context.getExternalCacheDir();
            // Logs only if the directory is absent, could not be made, and still is not a
            // directory.
            if (!picDir.exists () && !picDir.mkdirs () && !picDir.isDirectory ())
            {
                Log.e("ImageHelper", "Photo directory not created");
            }
            File outputFile = new File(picDir, "photo_temp.jpg");

            try
            {
                InputStream inputStream;
                String uriString = uri.toString();
                if(uriString.startsWith("content://com.android.gallery3d.provider"))
                {
                    inputStream = context.getContentResolver().openInputStream(uri);
                }
                else
                {
                    inputStream = context.getContentResolver().openInputStream(uri);
                }

                // Both streams are closed even if the copy fails part way.
                try (inputStream; OutputStream outputStream = new FileOutputStream(outputFile))
                {
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    while ((len = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, len);
                    }
                }
                // Any failure returns null, which the caller reports as an unreadable image.
                return outputFile;
            }
            catch (Exception inputStreamException)
            {
                android.util.Log.d("ImageHelper", "Exception: " + inputStreamException.getMessage());
                inputStreamException.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Converts uri to file path
     * @param contentUri    uri
     * @return filepath, or null if the provider has none
     */
    private String getRealPathFromUri(Uri contentUri)
    {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

        // A cursor with no rows yields null rather than the uri path.
        if(cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if(cursor.moveToFirst())
            {
                res = cursor.getString(column_index);
            }
            cursor.close();
            return res;
        }
        else
        {
            // No cursor: fall back to the uri path.
            return contentUri.getPath();
        }
    }
}

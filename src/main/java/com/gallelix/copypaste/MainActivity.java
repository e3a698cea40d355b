/*
 * Takes an image shared from another app, runs OCR on it in the background, copies the recognized
 * text to the clipboard and closes. onCreate first handles the storage permission and may show a
 * rating prompt. processIntent then counts launches and passes the image URI to the base class,
 * which calls back onImageReady. That method reads the language chosen in SettingsActivity, locks
 * orientation and starts an OcrTask, whose onResult unlocks orientation, copies the text and
 * finishes.
 */
package com.gallelix.copypaste;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.gallelix.copypastetrial.R;
import com.gallelix.ocrlibrary.OcrBaseActivity;
import com.gallelix.ocrlibrary.OcrCallback;
import com.gallelix.ocrlibrary.OcrTask;
import com.gallelix.ocrlibrary.language.LanguageFiles;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends OcrBaseActivity implements OcrCallback {
	/**
	 * Set when the storage permission is refused. shouldProcessIntent is true while intent
	 * handling waits for the permission result.
	 */
	private boolean permissionDenied = false;
	private boolean shouldProcessIntent = false;
	
	/**
	 * Read by AboutActivity and SettingsActivity to pick the store and to decide whether to offer
	 * the full-version entry.
	 */
	public static boolean proVersion = false;
	public static boolean slideMeStore = false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyToClipboard(String content){
		// Null or empty text returns early, so nothing is copied and no toast appears.
		if (TextUtils.isEmpty(content))
			return;
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(content);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.setPrimaryClip(
				ClipData.newPlainText("simple text", content));
		}
		
		Toast.makeText(this, this.getString(R.string.mt_copied_to_clipboard, content),
				Toast.LENGTH_LONG).show();
	}
	
	private void processIntent() {
		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// An intent without a MIME type, such as a plain launch, sends the user to settings and
		// closes this screen.
		if(type == null){
			startActivity(new Intent(this, SettingsActivity.class));
			this.finish();
			return;
		}
		
		// Only ACTION_SEND with an image type is handled; any other action or non-image type
		// leaves the activity open with nothing started.
		if (Intent.ACTION_SEND.equals(action) && type.startsWith("image/")) {
		    Uri photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		    if (photoUri != null) {
				SharedPreferences settings = this.getSharedPreferences("apprater", 0);
				SharedPreferences.Editor editor = settings.edit();
				
				// Both counters live in the apprater preferences file and grow by one per shared
				// image, so a stored 4 becomes 5. From the fifth image on,
				// AppRater.hasTempDirectory is called.
				long launchCount = settings.getLong("launch_count_rating", 0) + 1;
				editor.putLong("launch_count_rating", launchCount);
				
				long launchCountGoPro = settings.getLong("launch_count_gopro", 0) + 1;
				editor.putLong("launch_count_gopro", launchCountGoPro);
				if(launchCountGoPro >= 5){
					AppRater.hasTempDirectory();
				}
				
				editor.commit();
				loadImageFromUri(photoUri);
		    } else {
			    Toast.makeText(this, this.getString(R.string.mt_problem_retrieve_shared_content),
						Toast.LENGTH_SHORT).show();
			    showImageSourceDialog();
		    }
		}
	}
	
	private void lockScreenOrientation() {
		int orientation = this.getResources().getConfiguration().orientation;
		
		// Maps orientation plus display rotation to a fixed orientation. Landscape at ROTATION_0
		// or ROTATION_90 locks to landscape, and at 180 or 270 to reverse landscape. Portrait at
		// 90 or 180 locks to reverse portrait, and otherwise to portrait. Before Froyo only the
		// plain values are used.
		switch(orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				WindowManager wm = getWindowManager();
		 		int rotation = wm.getDefaultDisplay().getRotation();
		 		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
		 			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 		else
		 			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				WindowManager wm = getWindowManager();
		 		int rotation = wm.getDefaultDisplay().getRotation();
		 		if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
		 			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		 		else 
		 			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
	}
	
	private void unlockScreenOrientation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.msg_permission_required)
		.setPositiveButton(R.string.lbl_close_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
			}
		})
		.setCancelable(false);
		builder.show();
	}
	
	@Override
	public void onResult(String result, boolean canceled) {
		// let the device choose the screen orientation again
		unlockScreenOrientation();
		
		if (!canceled) {
			copyToClipboard(result);
		}
		
		this.finish();
	}
	
	@Override
	protected void onImageReady(boolean ready) {
		if(!ready){
			this.finish();
			return;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String language = settings.getString("pref_language_selected", "");
		
		// Covers an empty value and the no-language label, which is the only entry
		// SettingsActivity offers when no language is installed; both send the user to settings
		// instead of running OCR.
		if(language == "" || language.equals(getString(R.string.lbl_no_language))){
			Toast.makeText(this, this.getString(R.string.mt_select_language),
					Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, SettingsActivity.class));
			this.finish();
			return;
		}
			
		Bitmap image = this.getBitmap();
		if(image == null){
			this.finish();
			return;
		}
		
		List<String> languages = new ArrayList<String>();
		// The stored value is a display name and is converted to an OCR code here; the task gets
		// exactly one language.
		languages.add(LanguageFiles.getOcrCode(language));
		
		OcrTask ocrTask;
		// Orientation is locked before the task starts and unlocked in onResult, so the screen
		// cannot rotate while recognition runs.
		lockScreenOrientation();
	    ocrTask = new OcrTask(this, image, languages, this);
	    
	    //Inicia en segundo plano el OCR
	    ocrTask.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if("free".equals("pro"))
			MainActivity.proVersion = true;
		
		setContentView(R.layout.activity_main);
		
		if(permissionDenied){
			showPermissionDialog();
		} else {
			// If requestPermissionIfNeeded returns false, shouldProcessIntent becomes true and
			// processing waits for onRequestPermissionsResult. If it returns true, the first-load
			// branch below processes the intent at once.
			shouldProcessIntent = !PermissionHelper.requestPermissionIfNeeded(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					1);
		}
		
		// create activity for first load
		if(savedInstanceState == null) {
			// While the rating prompt is shown the intent is not processed. Clearing
			// shouldProcessIntent also stops the permission result from processing it.
			if(AppRater.shouldPrompt(this)){
				shouldProcessIntent = false;
				return;
			} else if(!shouldProcessIntent){
				processIntent();
			}
		} else {
			// On recreation the intent is not processed again; saved rating state is restored and
			// then cleared.
			shouldProcessIntent = false;
			AppRater.restoreRatingState(this);
			AppRater.clearRatingState(this);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request code 1 matches the one passed in onCreate. An empty grantResults array counts as
		// a refusal and shows the closing dialog.
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				if(shouldProcessIntent)
					processIntent();
			} else {
				permissionDenied = true;
				showPermissionDialog();
			}
			break;
		}
	}
}

/*
 * Decides at a prompt point whether to show a rating dialog or an upgrade dialog, and opens the
 * matching store page. shouldPrompt reads the stored opt-out flag from the "apprater" preferences
 * and MainActivity.proVersion. It then tries the rating dialog first and falls back to the upgrade
 * dialog only when the rating dialog was not shown. Both dialogs are non-cancelable and every
 * button finishes the context cast to Activity, so callers must pass an Activity. The static flags
 * dontShowAgain and skipGoPro are shared state that each check rewrites.
 */
package com.gallelix.copypaste;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.gallelix.copypastetrial.R;
import com.gallelix.ocrlibrary.language.LanguageFiles;

import java.io.File;
import java.util.List;

public class AppRater {
    private static boolean dontShowAgain;
	private static boolean skipGoPro;
    private static String lastPath = "";

    /**
     * Builds the store intent and starts it; when no installed app handles the URI the exception
     * is only logged, so the caller never sees a failure.
     */
    public static void openStore(Context context, boolean pro){
		Intent intent = buildStoreIntent(context, pro);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("AppRater", "No app opens " + intent.getData(), e);
		}
    }

	/**
	 * Ensures a "tmp" folder exists under the OCR data path: true if it already exists, was just
	 * created, or is a directory after mkdirs returned false, since mkdirs also returns false for
	 * an existing folder.
	 */
	public static boolean hasTempDirectory(){
		String lp = LanguageFiles.getDataPath();
		if(lp != "") {
			File temp = new File(lp + File.separator + "tmp");
			if(temp.exists()){
				return true;
			} else if(temp.mkdirs()){
				return true;
			} else if (temp.isDirectory()){
				return true;
			}

			Log.e("AppRater", "Temp directory not created");
		}

		return false;
	}

	public static boolean shouldPrompt(Context context){
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		dontShowAgain = prefs.getBoolean("dontshowratingagain", false);
		skipGoPro = MainActivity.proVersion;

		// The opt-out plus the pro flag rule out both dialogs, so no dialog check runs.
		if(dontShowAgain && skipGoPro){
			return false;
		}

		// Short-circuit keeps this to at most one dialog per call: the upgrade check runs only
		// when no rating dialog was shown.
		return showRatingDialog(context) || showGoProDialog(context);
	}

	// Brings back the prompt that the rules call for, e.g. after the activity was re-created
	public static void restoreRatingState(Context context){
		shouldPrompt(context);
	}

	/**
	 * Resets only the in-memory flags; the stored opt-out preference is untouched, so the next
	 * check reloads it.
	 */
	public static void clearRatingState(Context context){
		dontShowAgain = false;
		skipGoPro = false;
	}

	/**
	 * Linear scan over every installed package; a null name or a null list gives false.
	 */
	private static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		if(packages != null && packagename != null){
			for(PackageInfo p : packages) {
				if(packagename.equals(p.packageName)) {
					return true;
				}
			}
		}

		return false;
	}

	public static Intent buildStoreIntent(Context context, boolean pro){
		String packageName = pro ? "com.gallelix.copypaste" : "com.gallelix.copypastetrial";
		Intent intent;

		if(MainActivity.slideMeStore) {
			if(isPackageInstalled(context, "com.slideme.sam.manager")){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?id=" + packageName));
			} else {
				String postfix = pro ? "-instantly" : "-trial";
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://slideme.org/application/copy-paste-any-text" + postfix));
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		}

		return intent;
	}

	public static boolean showRatingDialog(final Context context){

		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		dontShowAgain = prefs.getBoolean("dontshowratingagain", false);

		long launchCount = prefs.getLong("launch_count_rating", 0);
		// Shown once the stored count reaches 4 unless the user opted out; the count is only read
		// here, not updated.
		if(!dontShowAgain) {
			if (launchCount >= 4) {
				final SharedPreferences.Editor editor = prefs.edit();

				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.lbl_rate_app);
				dialog.setMessage(R.string.msg_please_rate);

				dialog.setPositiveButton(R.string.lbl_rate_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						//Open the app's store page
						AppRater.openStore(context, MainActivity.proVersion);

						// Storing the opt-out stops shouldPrompt from offering this dialog again;
						// the store is opened before this write.
						editor.putBoolean("dontshowratingagain", true);
						editor.apply();

						Log.i("AppRater", "RATE NOW");
						dialogInterface.dismiss();
						// A non-Activity context makes this cast throw, so the context must be the
						// activity to close.
						Activity parentAcitivity = (Activity)context;
						if(parentAcitivity != null){
							parentAcitivity.finish();
						}
					}
				});

				dialog.setNeutralButton(R.string.lbl_ask_me_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// Restarting the count at 0 keeps the dialog away until the count reaches
						// 4 again, without opting out.
						editor.putLong("launch_count_rating", 0);
						editor.apply();

						Log.i("AppRater", "ASK ME LATER FOR RATING");
						dialogInterface.dismiss();
						Activity parentAcitivity = (Activity)context;
						if(parentAcitivity != null){
							parentAcitivity.finish();
						}
					}
				});

				dialog.setNegativeButton(R.string.lbl_no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// Declining stores the same permanent opt-out as rating.
						editor.putBoolean("dontshowratingagain", true);
						editor.apply();

						Log.i("AppRater", "NO THANKS FOR RATING");
						dialogInterface.dismiss();
						Activity parentAcitivity = (Activity)context;
						if(parentAcitivity != null){
							parentAcitivity.finish();
						}
					}
				});

				// Non-cancelable, so back presses and outside taps cannot bypass the buttons'
				// preference writes.
				dialog.setCancelable(false);
				dialog.show();
				return true;
			}
		}

		return false;
	}

	public static boolean showGoProDialog(final Context context){
		// Pro users never see it; the result is kept in skipGoPro for shouldPrompt's next
		// early-exit check.
		skipGoPro = MainActivity.proVersion || !shouldShowGoPro(context);

		if(skipGoPro){
			return false;
		}

		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle(R.string.dlg_go_pro);
		d.setMessage(R.string.msg_go_pro);

		d.setPositiveButton(R.string.lbl_go_pro, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				//Open the app's store page
				AppRater.openStore(context, true);

				Log.i("AppRater", "GO PRO");
				dialogInterface.dismiss();
				Activity parentAcitivity = (Activity) context;
				if (parentAcitivity != null) {
					parentAcitivity.finish();
				}
			}
		});

		// Unlike the rating dialog, declining stores nothing, so this dialog returns whenever
		// shouldShowGoPro holds again.
		d.setNegativeButton(R.string.lbl_no_thanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				Log.i("AppRater", "NO THANKS FOR GO PRO");
				dialogInterface.dismiss();
				Activity parentAcitivity = (Activity) context;
				if (parentAcitivity != null) {
					parentAcitivity.finish();
				}
			}
		});

		d.setCancelable(false);
		d.show();
		return true;
	}

	private static boolean shouldShowGoPro(Context context){
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);

		long launchCount = prefs.getLong("launch_count_gopro", 0);
		// Five or more recorded launches, or an existing tmp folder under the data path, qualify;
		// the folder is only checked here, never created.
		if(launchCount >= 5){
			return true;
		}

		String lastPath = LanguageFiles.getDataPath();
		return lastPath != "" && (new File(lastPath + File.separator + "tmp")).exists();
	}
}

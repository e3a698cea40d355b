/*
 * Shows app information and offers two actions: rating the app in a store and sending feedback by
 * email. onCreate builds the version line from the package manager and renders the license and
 * privacy texts as HTML with tappable links. onClick handles both buttons by view id, and the
 * up/home menu item closes the screen.
 */
package com.gallelix.copypaste;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelix.copypastetrial.R;

public class AboutActivity extends Activity implements OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		Button buttonRate = findViewById(R.id.btn_rate_app);
		Button buttonSendEmail = findViewById(R.id.btn_send_feedback);
		
		buttonRate.setOnClickListener(this);
		buttonSendEmail.setOnClickListener(this);
		
		TextView tvVersion = findViewById(R.id.tv_version);
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		// On success the view reads the app name, then " v", then versionName; if the lookup fails
		// the trace is printed and the view keeps its layout text.
		try {
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			String version = packageInfo.versionName;
			tvVersion.setText(getString(R.string.app_name) + " v" + version);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView tvLicenseStatement = findViewById(R.id.tv_license_statement);
		// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
		// it the links render but do nothing.
		tvLicenseStatement.setMovementMethod(LinkMovementMethod.getInstance());
		tvLicenseStatement.setText( Html.fromHtml(getString(R.string.lbl_license_statement)) );

		TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		tvPrivacyPolicy.setText( Html.fromHtml(getString(R.string.lbl_privacy_policy)) );
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_rate_app:
			// Which store page opens depends on MainActivity.proVersion, the same shared flag
			// SettingsActivity reads.
			AppRater.openStore(this, MainActivity.proVersion);
			break;
			
			
		case R.id.btn_send_feedback:
			Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email messages.
			sendEmailIntent.setType("message/rfc822");
			sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Android App - " + getString(R.string.app_name));
			
			// If no app can handle the chooser, ActivityNotFoundException is caught and a short
			// toast replaces the crash.
			try {
			    startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.dlg_send_email_using)));
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(this, R.string.mt_problem_no_email_client, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

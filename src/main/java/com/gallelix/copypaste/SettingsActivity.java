/*
 * Builds the settings screen in code on a PreferenceActivity. The screen holds a language list
 * plus entries that open the language manager, help and about, and, when not the pro version, the
 * store. The language list is filled from per-language installed flags and refilled on every
 * resume, so languages added in the manager show up on return. An AppCompatDelegate receives
 * lifecycle, title, menu and content-view calls so AppCompat features work in this framework
 * activity. If no language is installed, a welcome dialog points the user to the language manager.
 */
package com.gallelix.copypaste;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.gallelix.copypastetrial.R;
import com.gallelix.ocrlibrary.language.LanguageFiles;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * Created lazily by getDelegate; every delegate call goes through that method, so the instance
	 * exists before use.
	 */
	private AppCompatDelegate delegate;
	
	private void showWelcomeIfNoLanguages() {
		boolean languagesExists = false;
		SharedPreferences cacheLanguageFlags = this.getSharedPreferences("com.gallelix.ocrlibrary.language.installed", Context.MODE_PRIVATE);
		// Scans the same installed-flags file that populateLanguagePreference reads and stops at
		// the first code whose flag is true.
		for (String code : LanguageFiles.LANGUAGE_CODES){
			if(cacheLanguageFlags.getBoolean(code, false)){
				languagesExists = true;
				break;
			}
		}
		
		if(languagesExists)	return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dlg_welcome));
		builder.setTitle(getString(R.string.dlg_welcome_title));
		builder.setPositiveButton(android.R.string.ok,
			new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(SettingsActivity.this, ManageLanguageSettingsWrapperActivity.class);
					SettingsActivity.this.startActivity(intent);
				}
			});
		// Back presses and outside taps cannot dismiss the dialog; only OK closes it, and OK opens
		// the language manager.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	private void populateLanguagePreference(ListPreference lp){
		List<String> mEntryValues = new ArrayList<String>();
		SharedPreferences cacheLanguageFlags = this.getSharedPreferences("com.gallelix.ocrlibrary.language.installed", Context.MODE_PRIVATE);
		for(String code : LanguageFiles.LANGUAGE_CODES){
			if (cacheLanguageFlags.getBoolean(code, false)) {
				// Display names serve as both entries and stored values, so the saved preference
				// is a display name that MainActivity converts with LanguageFiles.getOcrCode.
				mEntryValues.add(LanguageFiles.getDisplayName(code));
			}
		}
		// With no installed language the list holds only the no-language label, which MainActivity
		// treats as no selection.
		if(mEntryValues.isEmpty()){
			mEntryValues.add(this.getString(R.string.lbl_no_language));
		}
		lp.setEntries(mEntryValues.toArray(new String[mEntryValues.size()]));
		lp.setEntryValues(mEntryValues.toArray(new String[mEntryValues.size()]));
		
		// This key must match what MainActivity reads and what onResume passes to findPreference.
		lp.setKey("pref_language_selected");
		lp.setTitle(this.getString(R.string.st_language_selection_title));
		lp.setSummary(this.getString(R.string.st_language_selection_summary));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value missing from the list, such as an empty default or a language no longer
		// installed, is replaced by the first entry. That entry is the first installed code in
		// LANGUAGE_CODES order, or the no-language label.
		if(!mEntryValues.contains( settings.getString("pref_language_selected", "") )){
			lp.setValue( mEntryValues.get(0) );
		}
	}
	
	@Override
	public void addContentView(View view, LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}

		return delegate;
	}
	
	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}
	
	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		getDelegate().onConfigurationChanged(conf);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The delegate's view factory and onCreate run before super.onCreate so AppCompat handles
		// view inflation from the start.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		
        PreferenceScreen preferenceScreen = getPreferenceManager()
        	.createPreferenceScreen(this);
        setPreferenceScreen(preferenceScreen);
        
        ListPreference lp = new ListPreference(this);
        // The list is populated before it is added to the screen, so its key is already set when
        // onResume later looks it up.
        populateLanguagePreference(lp);
        preferenceScreen.addPreference(lp);
        
        // Add a "Manage languages" option
        Preference pref = new Preference(this);
        pref.setTitle(getString(R.string.title_activity_manage_languages));
        pref.setSummary(getString(R.string.st_manage_languages_summary));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, ManageLanguageSettingsWrapperActivity.class);
				SettingsActivity.this.startActivity(intent);
				return true;
			}
        });
        preferenceScreen.addPreference(pref);
        
        // Add a "Help" option
        Preference helpPref = new Preference(this);
        helpPref.setTitle(getString(R.string.title_activity_help));
        helpPref.setSummary(getString(R.string.st_help_summary));
        helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
				SettingsActivity.this.startActivity(intent);
				return true;
			}
        });
        preferenceScreen.addPreference(helpPref);
        
        // Add an "About" option
        Preference aboutPref = new Preference(this);
        aboutPref.setTitle(getString(R.string.title_activity_about));
        aboutPref.setSummary(getString(R.string.st_about_summary));
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
				SettingsActivity.this.startActivity(intent);
				return true;
			}
        });
        preferenceScreen.addPreference(aboutPref);
        
        // The full-version entry is added only when proVersion is false, and it opens the store
        // with true.
        if(!MainActivity.proVersion){
        	// Add an "Buy full version" option
			Preference goProPref = new Preference(this);
	        goProPref.setTitle(getString(R.string.st_buy_full_version_title));
	        goProPref.setSummary(getString(R.string.st_buy_full_version_summary));
	        goProPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppRater.openStore(SettingsActivity.this, true);
					return true;
				}
	        });
	        preferenceScreen.addPreference(goProPref);
        }
        
        showWelcomeIfNoLanguages();
	}

    /**
     * Each lifecycle override calls the framework first and then forwards the same event to the
     * delegate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up languages installed or removed in the language manager since
        // the screen was last shown.
        populateLanguagePreference((ListPreference) findPreference("pref_language_selected"));
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    this.getDelegate().onStop();
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Forwarding the title keeps the delegate's action bar in step with the activity title.
		this.getDelegate().setTitle(title);
	}

	/**
	 * Content-view calls go to the delegate so views land in its AppCompat layout rather than the
	 * framework's.
	 */
	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}
	
	@Override
	public void setContentView(View view, LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

}

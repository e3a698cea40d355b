/*
 * Builds a settings screen with one LanguagePreference per known language code, a toolbar with a
 * help item and up navigation, and a prompt to install English when no language is installed. Back
 * and up navigation are refused with a toast while pendingInstalls is above zero, so the screen
 * stays open until each started install has reported completion. A receiver registered in onCreate
 * and unregistered in onDestroy opens the help dialog whenever a language install broadcasts
 * failure. The toolbar is inflated in onCreate and moved to the top of the list's layout in
 * onPostCreate.
 */
package com.gallelix.ocrlibrary.language;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelix.ocrlibrary.R;
import com.gallelix.ocrlibrary.activity.ToolbarPreferenceActivity;

public class ManageLanguageSettingsActivity extends ToolbarPreferenceActivity {

    /**
     * Static and shared with LanguagePreference, which raises it when an install starts and lowers
     * it in the completion callback.
     */
    public static int pendingInstalls = 0;
    private LanguagePreference englishPreference;
    private BroadcastReceiver installFailedReceiver;


    private void setupToolbar() {
        // Inflates the toolbar layout into the content root, where onPostCreate later finds it by
        // id and moves it.
        getLayoutInflater().inflate(R.layout.managelanguages_toolbar, findViewById(android.R.id.content));
        final Toolbar toolbarLayout = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarLayout);
        ActionBar actionBarManageLanguages = getSupportActionBar();
        if(actionBarManageLanguages != null) {
            actionBarManageLanguages.setDisplayHomeAsUpEnabled(true);
        }
    }


    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_help)
                .setMessage(Html.fromHtml(getString(R.string.message_help)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // The message view exists only after show, and it needs a movement method for the links in
        // the HTML help text to respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void registerInstallFailedReceiver(){
        installFailedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showHelpDialog();
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallelix.ocrlibrary.custombroadcast.INSTALLLANGUAGEFAILED");
        registerReceiver(installFailedReceiver, filter);
    }

    /**
     * The null check and reset make a second call harmless.
     */
    private void unregisterInstallFailedReceiver(){
        if(installFailedReceiver != null) {
            unregisterReceiver(installFailedReceiver);
            installFailedReceiver = null;
        }
    }

    public void onBackPressed() {
        // Zero or fewer pending installs lets the screen close; otherwise a toast explains why
        // back does nothing.
        if(pendingInstalls <= 0) {
            super.onBackPressed();
        }
        else{
            Toast.makeText(this, getString(R.string.mt_back_button_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference screen is built in code instead of from XML.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);

        boolean isAnyLanguageInstalled = false;
        for(String languageCode: LanguageFiles.LANGUAGE_CODES){
            Language language = LanguageFiles.getLanguage(this,languageCode);

            LanguagePreference pref = new LanguagePreference(this, null, language);
            root.addPreference(pref);
            if(languageCode == "eng"){
                // Kept for the English install prompt below.
                englishPreference = pref;
            }
            if(pref.isInstalled()){
                isAnyLanguageInstalled = true;
            }
        }
        // Each preference read the disk state in its constructor, so this reflects the files
        // present right now.
        if(!isAnyLanguageInstalled) {
            // if none is installed, prompt to install english
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dlg_english_installation));
            builder.setTitle(getString(R.string.dlg_english_installation_title));
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts the install through the preference so the counter and status text
                    // update as they do for a user-started install.
                    englishPreference.startInstall();
                }
            });
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        setupToolbar();
        registerInstallFailedReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_managelanguages, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterInstallFailedReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();

        // Up follows the same pending-install rule as back and counts as handled in both cases.
        if (resId == android.R.id.home) {
            if(pendingInstalls <= 0) {
                finish();
                return true;
            }
            else{
                Toast.makeText(this,getString(R.string.mt_back_button_disabled), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (resId == R.id.action_help) {
            showHelpDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three levels from the list to the LinearLayout that holds it, which relies on how
        // the platform's preference layout is nested.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // The support action bar of setupToolbar, moved from over the list to the top of it
        Toolbar bar = findViewById(R.id.toolbar);
        ((ViewGroup) bar.getParent()).removeView(bar);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed applies the pending-install check to the
                // navigation icon too.
                onBackPressed();
            }
        });

        final Drawable upArrow = bar.getNavigationIcon();
        if (upArrow != null) {
            // Tints the up arrow white; the icon is null when none is set.
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
    }
}

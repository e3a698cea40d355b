/*
 * Shows one Language as a dialog preference whose title is its label, whose summary is its colored
 * status and whose dialog asks to install or remove it. Confirming the dialog either starts an
 * install, counted in the activity's pendingInstalls until its completion callback runs, or
 * deletes the installed files; either way refreshView then re-reads the disk state.
 */
package com.gallelix.ocrlibrary.language;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class LanguagePreference extends DialogPreference {
    private Language language;

    public LanguagePreference(Context context, AttributeSet attrs, Language language) {
        super(context, attrs);
        this.language = language;

        setTitle(language.getLabel());
        refreshView();
    }

    /**
     * Rechecks the file on disk before rebuilding the texts, so the summary follows the real
     * state.
     */
    private void refreshView(){
        language.refreshInstalledState();
        setSummary(language.buildStatusText());
        setDialogMessage(language.buildActionText());
    }

    void startInstall(){
        ManageLanguageSettingsActivity.pendingInstalls++;
        language.installing = true;
        language.install(new Language.CompletionCallback() {
            @Override
            public void onComplete() {
                ManageLanguageSettingsActivity.pendingInstalls--;
                refreshView();
            }
        });
        // Shows the installing status at once, since a download only finishes later.
        setSummary(language.buildStatusText());
    }

    boolean isInstalled(){
        return language.installed;
    }

    @Override
    public void onClick()
    {
        if(language.installing)
            return; // Don't show dialog if already installing
        super.onClick();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult){
            if(!language.installed) {
                // Install
                startInstall();
            }
            else{
                // Remove installed files
                language.removeInstalledFiles(new Language.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        refreshView();
                    }
                });
            }
        }
    }
}

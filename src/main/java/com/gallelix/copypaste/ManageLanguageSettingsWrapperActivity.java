/*
 * Subclasses the library's language manager unchanged, giving it a class in this package.
 */
package com.gallelix.copypaste;

import com.gallelix.ocrlibrary.language.ManageLanguageSettingsActivity;

public class ManageLanguageSettingsWrapperActivity extends
		ManageLanguageSettingsActivity {

}

/*
 * Tests SettingsActivity and what hangs off it: the language list, help and about screens, the buy
 * link, and the rating and go-pro prompts MainActivity shows while shares are counted in the
 * "apprater" preferences. setUp launches MainActivity from the launcher, which finishes at once
 * and opens SettingsActivity. Unlike OcrTest, no language data is installed here. Tests tap
 * preferences by index and read started intents one at a time, in the order the app started them.
 */
package com.gallelix.copypaste;

import static com.gallelix.copypaste.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.gallelix.copypastetrial.R;
import com.gallelix.croplibrary.CropActivity;
import com.gallelix.ocrlibrary.language.LanguageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions of the preferences on the screen, in order; the launcher test checks there are
     * five.
     */
    private static final int LANGUAGE = 0, MANAGE = 1, HELP = 2, ABOUT = 3, BUY = 4;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        prepare();
        // slideMeStore is static, so resetting it here keeps a test from inheriting true from the
        // buy test.
        MainActivity.slideMeStore = false;
        MainActivity launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(launched.isFinishing());
        settings = next(SettingsActivity.class);
    }

    /**
     * Calls the click listener directly; a preference without one gives null here and the call
     * throws NullPointerException.
     */
    private void tapSetting(int index) {
        Preference preference = settings.getPreferenceScreen().getPreference(index);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String startedUri() {
        // Each call takes one started intent off the queue, so calls must follow the order the app
        // started activities.
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    private static SharedPreferences rater() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("apprater", 0);
    }

    @Test
    public void launcherOpensSettingsWhoseWelcomeLeadsToManageLanguages() {
        ListPreference language = (ListPreference) settings.getPreferenceScreen().getPreference(LANGUAGE);
        // With no language data installed, the list holds only the "No language" entry.
        assertArrayEquals(new CharSequence[]{"No language"}, language.getEntries());
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());

        // The latest dialog is the welcome; its positive button opens language management, as the
        // Manage setting does below.
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        next(ManageLanguageSettingsWrapperActivity.class);
        tapSetting(MANAGE);
        next(ManageLanguageSettingsWrapperActivity.class);
    }

    @Test
    public void helpShowsItsNumberedAndBulletedLists() {
        tapSetting(HELP);
        HelpActivity help = next(HelpActivity.class);
        TextView text = help.findViewById(R.id.tv_help);
        assertTrue(text.getText().toString().contains(
                "1. Choose a language in the settings.\n2. Share an image with Copy Paste.\n3. Crop"));
        Spanned spanned = (Spanned) text.getText();
        // The help text holds two bulleted items and one link, and the link is clickable through
        // LinkMovementMethod.
        assertEquals(2, spanned.getSpans(0, spanned.length(), BulletSpan.class).length);
        assertEquals(1, spanned.getSpans(0, spanned.length(), URLSpan.class).length);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // the numbers of a list go on after a list within it
        String nested = Html.fromHtml("<list-ol><list-li>A</list-li><list-li>B</list-li><list-ul><list-li>b</list-li></list-ul>"
                + "<list-li>C</list-li></list-ol>", null, new HtmlListTagHandler()).toString();
        // A and B take 1 and 2, and b sits in the inner unordered list, so C continues at 3.
        assertTrue(nested.contains("3. C"));

        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionLinksRatingAndFeedback() {
        tapSetting(ABOUT);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("Copy Paste v1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        for (int id : new int[]{R.id.tv_license_statement, R.id.tv_privacy_policy}) {
            TextView link = about.findViewById(id);
            assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        }

        about.findViewById(R.id.btn_rate_app).performClick();
        assertEquals("market://details?id=com.gallelix.copypastetrial", startedUri());

        about.findViewById(R.id.btn_send_feedback).performClick();
        // Feedback starts a chooser; the email intent is its EXTRA_INTENT.
        Intent email = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Android App - Copy Paste", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // From here only activities that resolve can start, and no email app is registered, so the
        // second click must end in the toast.
        shadowOf(app()).checkActivities(true);
        about.findViewById(R.id.btn_send_feedback).performClick();
        assertEquals("There is no email app installed", ShadowToast.getTextOfLatestToast());

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void buyFullVersionOpensTheFullVersionsStorePage() {
        tapSetting(BUY);
        assertEquals("market://details?id=com.gallelix.copypaste", startedUri());
        MainActivity.slideMeStore = true;
        tapSetting(BUY);
        assertEquals("http://slideme.org/application/copy-paste-any-text-instantly", startedUri());
    }

    @Test
    public void ratingPromptComesAfterTheFourthImageAndEachButtonEndsIt() {
        // At a count of 3 no prompt shows and cropping starts as usual; at 4 the prompt comes
        // first.
        rater().edit().putLong("launch_count_rating", 3).commit();
        share(resource("text.png"));
        next(CropActivity.class);

        // Read by button: positive opens the store page and sets dontshowratingagain, neutral
        // starts nothing and resets the count to 0, negative sets the flag and starts nothing;
        // positive and negative keep the count at 4.
        String[] stores = {"market://details?id=com.gallelix.copypastetrial", null, null};
        int[] buttons = {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_NEGATIVE};
        boolean[] never = {true, false, true};
        for (int i = 0; i < buttons.length; i++) {
            // clear drops the flag set on the previous pass, so each button meets a fresh prompt.
            rater().edit().clear().putLong("launch_count_rating", 4).commit();
            MainActivity main = share(resource("text.png"));
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().startsWith("If you like"));
            click(prompt, buttons[i]);
            // Where no store page is expected, the next started activity must be null.
            assertEquals(stores[i], stores[i] == null ? shadowOf(app()).getNextStartedActivity() : startedUri());
            assertEquals(never[i], rater().getBoolean("dontshowratingagain", false));
            assertEquals(i == 1 ? 0 : 4, rater().getLong("launch_count_rating", -1));
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void goProPromptStaysOnceFiveImagesWereProcessedEvenAfterPreferencesAreCleared() {
        // Rating is switched off so only the go-pro prompt can show; the count of 4 is raised by
        // this share.
        rater().edit().putBoolean("dontshowratingagain", true).putLong("launch_count_gopro", 4).commit();
        share(resource("text.png"));
        next(CropActivity.class);
        // This share leaves a tmp folder in the OCR data path. After both preference files are
        // cleared below, the prompt still shows, so its state does not rest on those preferences.
        assertTrue(new File(LanguageFiles.getDataPath(), "tmp").isDirectory());

        rater().edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        for (int button : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
            MainActivity main = share(resource("text.png"));
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().startsWith("Enjoy"));
            click(prompt, button);
            assertTrue(main.isFinishing());
        }
        // Only the positive button opened the full version's page, and the negative one started
        // nothing.
        assertEquals("market://details?id=com.gallelix.copypaste", startedUri());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void recreatedMainActivityBringsBackTheDuePrompt() {
        rater().edit().putLong("launch_count_rating", 4).commit();
        // The controller is kept so the activity can be recreated with the prompt showing.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, resource("text.png"))).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        main.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        // Recreation shows a new dialog instance carrying the same rating message, so a due prompt
        // survives a configuration change.
        assertNotSame(first, restored);
        assertTrue(restored.isShowing());
        assertTrue(((TextView) restored.findViewById(android.R.id.message)).getText().toString().startsWith("If you like"));
    }
}

/*
 * Drives the app under Robolectric as Android and a user would, keeping a stack of Screen records
 * whose last entry is the top activity. Each step() drains the main looper and the paused
 * background executor and prints new toasts and dialogs. It then acts on one change: it grants a
 * new permission request, opens a newly started activity, or closes a finishing one and hands back
 * its result. With an image set, it also taps a dialog's positive button or crop's Done. run()
 * repeats step() until nothing applies.
 */
package com.gallelix.copypaste;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallelix.croplibrary.CropActivity;
import com.gallelix.copypastetrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * The host's part, to try the app (not in the test suite): it does what Android does for a user.
 *   mvn -q test -Dtest=AppLauncher                opens the app from the launcher and stops at what opens
 *   mvn -q test -Dtest=AppLauncher -Dimage=FILE   goes on as a new user would, shares FILE, prints the clipboard
 * It prints each screen, dialog and toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Null runs only the launcher path, and it also keeps step() from tapping dialogs or Done.
     */
    private final String image = System.getProperty("image");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when step() calls runAll, so background work advances in
     * lockstep with the main looper.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<Screen> screens = new ArrayList<>();
    /**
     * Counts of the toasts and dialogs already printed, so that report() prints only new ones.
     */
    private int toastsSeen;
    private int dialogsSeen;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        /**
         * The starting intent and request code, which close() passes to the caller along with the
         * result.
         */
        ShadowActivity.IntentForResult start;
        /**
         * The last request already answered. It is compared by identity, so each request gets
         * exactly one answer.
         */
        ShadowActivity.PermissionsRequest permissionRequest;
    }

    @Test
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        if (image == null) {
            return;
        }
        // Presses Back on each screen above SettingsActivity and lets run() close it, until
        // Settings is on top.
        while (!(top() instanceof SettingsActivity)) {
            System.out.println("back");
            top().onBackPressed();
            run();
        }
        launch(new Intent(Intent.ACTION_SEND).setType("image/*").setClass(app, MainActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile())));
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        System.out.println("clipboard: " + (clip == null ? "(empty)" : clip.getItemAt(0).getText()));
    }

    private void launch(Intent intent) {
        System.out.println("intent: " + intent);
        // With request code -1 and no caller, close() delivers no result for a launched screen.
        open(intent, null, -1);
        run();
    }

    private void run() {
        while (step()) {
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity caller, int requestCode) {
        Screen screen = new Screen();
        try {
            screen.controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screen.caller = caller;
        screen.start = new ShadowActivity.IntentForResult(intent, requestCode);
        // The screen below is paused and stopped, as Android does when a screen is covered. One
        // that is already finishing is left for close() to destroy.
        if (!screens.isEmpty() && !top().isFinishing()) {
            screens.get(screens.size() - 1).controller.pause().stop();
        }
        screens.add(screen);
        screen.controller.setup();
        Activity activity = screen.controller.get();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
    }

    private void close(Screen screen) {
        Activity activity = screen.controller.get();
        // Taken before removal, because top() then names a different screen.
        boolean wasTop = activity == top();
        screens.remove(screen);
        screen.controller.pause().stop().destroy();
        System.out.println("closed: " + activity.getClass().getSimpleName());
        if (screen.caller != null && screen.start.requestCode >= 0) {
            ShadowActivity finished = shadowOf(activity);
            shadowOf(screen.caller).receiveResult(screen.start.intent, finished.getResultCode(), finished.getResultIntent());
        }
        // The screen below comes back through restart and resume only when the closed screen was
        // on top.
        if (wasTop && !screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.restart().resume();
            System.out.println("screen: " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        }
    }

    private boolean step() {
        // Each side can queue work for the other: doInBackground runs in runAll and posts
        // onPostExecute to the main looper. The loop therefore stops only when a runAll finds
        // nothing to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        report();
        // Robolectric records requests app-wide: the top screen is the one that made them
        Screen screen = screens.get(screens.size() - 1);
        Activity activity = screen.controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != screen.permissionRequest) {
            // The user allows it
            screen.permissionRequest = request;
            System.out.println("permission allowed: " + String.join(", ", request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Returning true makes run() call step() again, so the app's response to the grant is
            // handled next.
            return true;
        }
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null) {
            // Only explicit intents open a Screen. Other intents are printed and dropped, except a
            // permission request intent, which is ignored here because the branch above answers
            // it.
            if (next.intent.getComponent() != null) {
                open(next.intent, activity, next.requestCode);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                System.out.println("opens outside the app: " + next.intent);
            }
            return true;
        }
        // Iterates over a copy because close() removes from screens; only one screen closes per
        // step.
        for (Screen open : new ArrayList<>(screens)) {
            if (open.controller.get().isFinishing()) {
                close(open);
                return true;
            }
        }
        if (image == null) {
            return false;
        }
        // Only the newest dialog is considered, and only when its positive button is shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            Button positive = dialog instanceof android.app.AlertDialog
                    ? ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                    : ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
            if (positive != null && positive.getVisibility() == View.VISIBLE) {
                System.out.println("tap: " + positive.getText());
                positive.performClick();
                return true;
            }
        }
        // Done is tapped with the frame as CropView set it, which is the whole image.
        if (!screens.isEmpty() && top() instanceof CropActivity) {
            System.out.println("tap: Done");
            top().findViewById(R.id.btn_done).performClick();
            return true;
        }
        return false;
    }

    private void report() {
        // Only the latest text is printed: with 2 seen and 4 shown, it prints the fourth toast and
        // records 4.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            StringBuilder texts = new StringBuilder();
            collectTexts(dialogs.get(dialogsSeen).getWindow().getDecorView(), texts);
            System.out.println("dialog:" + texts);
        }
    }

    /**
     * Walks the view tree depth first and skips invisible and gone subtrees. Each non-empty
     * TextView, buttons included, adds its text in brackets, for example " [Title] [Message]
     * [OK]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

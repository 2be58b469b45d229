/*
 * Runs the real launch path under Robolectric and checks that the manifest's application class is
 * CandyBar. It resolves the launcher activity from the package manager and follows the first
 * activity it starts, which must be MainActivity. After idling the main looper it checks what
 * start-up left in ErrorReporter, RemoteConfig and FirebaseAppCheck. It then walks the visible
 * views, printing their texts and any showing dialog's, and draws the window into a PNG.
 */
package app.alrenex.retro.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alrenex.retro.iconpack.activities.MainActivity;
import app.alrenex.retro.iconpack.applications.CandyBar;

import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import o.ErrorReporter;
import o.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app as Android runs it. The application comes from the manifest, the launcher
 * intent opens the splash, which is followed to the screen it opens; prints that screen's texts
 * and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentReachesMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(CandyBar.class, context.getClass());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded from the launch intent's component name rather than named here, so
        // the test follows whatever the manifest marks as the launcher entry.
        Class<? extends Activity> splashClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();

        // Robolectric records started activities instead of launching them, so the next screen is
        // built by hand from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Idling runs work posted during setup, such as dialogs shown afterwards, before anything
        // is read.
        shadowOf(main.getMainLooper()).idle();

        // Application and splash set-up
        assertEquals("unknown", ErrorReporter.getInstance().customKeys.get("src"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), ErrorReporter.getInstance().customKeys.get("id"));
        assertEquals(context.getString(R.string.config_json), RemoteConfig.getInstance().getString("config"));
        assertNotNull(FirebaseAppCheck.getInstance().factory);

        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Showing: " + main.getClass().getName());
        System.out.println("Texts: " + texts);
        // Only the most recent dialog is inspected, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("Dialog over it: " + dialogTexts);
        }

        View root = main.getWindow().getDecorView();
        // Both sizes are raised to at least 1 because createBitmap rejects 0, which a view that
        // has not been laid out reports.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/screen.png");
        // The path is relative to the working directory, so the target folder must exist or the
        // stream throws FileNotFoundException.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen picture: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible ends the descent, so texts beneath it are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

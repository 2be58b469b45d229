/*
 * Builds MainActivity under Robolectric with different RemoteConfig defaults and checks four
 * things: the help menu entry, finishing on "key", the first-launch intro, and the icon request
 * flow started by b(). Defaults are set before each build, since setup reads them. Dialog contents
 * are checked by joining every TextView's text in the dialog window.
 */
package app.alrenex.retro.iconpack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alrenex.retro.iconpack.R;

import com.google.firebase.firestore.FirebaseFirestore;

import common.BugReportDialog;

import java.util.List;
import java.util.Map;

import o.Billing;
import o.RemoteConfig;
import o.ia1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The help entry only for an https "bug" address; the item and its action view open the dialog
    @Test
    public void helpEntryOpensBugReportDialog() {
        // An http address must not produce the help item; the same build is then repeated with
        // https, which must produce it.
        RemoteConfig.getInstance().setDefaults(Map.of("bug", "http://bugs.example"));
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Work posted during setup must run before the options menu is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(plain).getOptionsMenu().findItem(R.id.action_help));

        RemoteConfig.getInstance().setDefaults(Map.of("bug", "https://bugs.example"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_help));

        shadowOf(main).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag "Bug Report". Dismissing it and idling removes
        // the fragment, so the next check proves the action view opens a new one.
        BugReportDialog shown = (BugReportDialog) main.getSupportFragmentManager().findFragmentByTag("Bug Report");
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Bug Report"));

        menu.findItem(R.id.action_help).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Bug Report") instanceof BugReportDialog);
    }

    // Remote "key" closes the main screen
    @Test
    public void remoteKeyClosesMainScreen() {
        RemoteConfig.getInstance().setDefaults(Map.of("key", true));
        // A true "key" must finish the activity during setup, and false must leave it running.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        RemoteConfig.getInstance().setDefaults(Map.of("key", false));
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    // The intro is started on the first launch only
    @Test
    public void firstLaunchStartsIntroOnce() {
        // Empty defaults. The second build shares the app's stored state, so it must see the first
        // launch as already done.
        RemoteConfig.getInstance().setDefaults(Map.of());
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    // Closed requests show "Slots Are Full!" and skip the purchase
    @Test
    public void closedRequestsShowSlotsFull() {
        RemoteConfig.getInstance().setDefaults(Map.of("requests", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With "requests" false, the full-slots message must appear and the purchase step must
        // not.
        main.b();
        shadowOf(Looper.getMainLooper()).idle();
        String texts = texts(ShadowDialog.getLatestDialog());
        assertTrue(texts, texts.contains("Slots Are Full!"));
        assertFalse(texts.contains("purchase was not completed"));
    }

    // With the splash's defaults: the billing stand-in says unpaid; once paid the premium request is stored
    @Test
    public void premiumRequestWithSplashDefaults() throws Exception {
        // The splash runs first so its defaults are in place, and its recorded next intent builds
        // MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        main.b();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(d).contains("Slots Are Full!"));
        }
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("purchase was not completed"));

        // nanoTime makes the order id unique per run, so a document left from an earlier run
        // cannot satisfy the check.
        String order = "order-" + System.nanoTime();
        Billing.markPaid(ia1.d()[0], order);
        main.b();
        // The document id is the package, a slash and SplashActivity's name, with every slash
        // turned into a bar.
        String id = (main.getPackageName() + "/" + SplashActivity.class.getName()).replace("/", "|");
        Map<String, Object> doc = null;
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the looper each time, until the
        // document holds this order id.
        for (int i = 0; i < 250 && (doc == null || !((List<?>) doc.get("order_ids")).contains(order)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            doc = FirebaseFirestore.getInstance().collection("icon_request_premium").document(id).data();
        }
        assertTrue(String.valueOf(doc), ((List<?>) doc.get("order_ids")).contains(order));
        assertTrue(((List<?>) doc.get("product_ids")).contains(ia1.d()[0]));
        String result = texts(ShadowDialog.getLatestDialog());
        assertTrue(result, result.contains("Premium request") && result.contains(": sent"));
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden views are included here, and every TextView adds a line, even an empty one.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

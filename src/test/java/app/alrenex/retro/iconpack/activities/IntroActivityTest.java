/*
 * Drives IntroActivity through its buttons, finding views by their exact visible text. One test
 * presses NEXT six times, checking the "n / 7" indicator and that notification permission is
 * requested only on leaving slide 6. DONE must then start MainActivity with SINGLE_TOP and
 * CLEAR_TOP and finish. The other test checks that SKIP finishes without starting anything.
 */
package app.alrenex.retro.iconpack.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    // Seven slides with the indicator, the notification request on leaving "Monthly Updates", Done opens the main screen
    @Test
    public void nextThroughSlidesThenDoneOpensMainScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // slide runs from 1 to 6, and each pass first checks that no permission has been requested
        // yet, so the request can only come from the sixth NEXT.
        for (int slide = 1; slide < 7; slide++) {
            assertNotNull(view(intro, slide + " / 7"));
            assertNull(shadowOf(intro).getLastRequestedPermission());
            if (slide == 6) assertNotNull(view(intro, "Monthly Updates"));
            view(intro, "NEXT").performClick();
        }
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        assertNotNull(view(intro, "7 / 7"));

        view(intro, "DONE").performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(intro.isFinishing());
    }

    // Skip only closes the intro
    @Test
    public void skipOnlyFinishes() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        view(intro, "SKIP").performClick();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    // The visible view showing exactly this text, or null
    private static View view(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Invisible subtrees are pruned, so a button hidden on the current slide never matches.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares CharSequence contents, so styled text matches by its characters
        // alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // The search is depth-first and returns the first match in child order.
                if (found != null) return found;
            }
        }
        return null;
    }
}

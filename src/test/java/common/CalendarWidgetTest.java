/*
 * Places calendar and analog-clock widgets through Robolectric's AppWidgetManager shadow and
 * inspects the views they produce. The calendar test taps the image and reads the selector of the
 * activity it starts. It then stores an empty tap target for a new widget and runs onUpdate again
 * with views recreated, so the click state comes from that update. The week test renders a month
 * bitmap and compares its top rows pixel for pixel with the same two lines drawn by
 * TextDateWidgetProvider.renderLines.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AnalogClock;
import android.widget.ImageView;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.AnalogClockWidgetService;
import app.alrenex.retro.iconpack.services.CalendarWidgetService;

import java.time.LocalDate;

import o.TextDateWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The calendar and analog clock widgets as the launcher places them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    @Test
    public void placedCalendarShowsTheMonthAndOpensTheCalendarApp() {
        ImageView image = widgets.getViewFor(widgets.createWidget(CalendarWidgetService.class, R.layout.widget_calendar))
                .findViewById(R.id.widget_calendar_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_CALENDAR));

        // An empty tap target gives no tap action.
        int id = widgets.createWidget(CalendarWidgetService.class, R.layout.widget_calendar);
        // The key is "tap_target" followed by the widget id, in the calendar's preference file.
        app.getSharedPreferences("app.alrenex.retro.calendarwidget.settings.tag.", 0).edit().putString("tap_target" + id, "").commit();
        // Recreating views on update makes the shadow's view reflect only this update, not
        // listeners left from the first placement.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        new CalendarWidgetService().onUpdate(app, manager, new int[]{id});
        assertFalse(widgets.getViewFor(id).findViewById(R.id.widget_calendar_image).hasOnClickListeners());
    }

    /**
     * Copies the first height rows of the bitmap into an int array, one colour value per pixel,
     * row after row.
     */
    private static int[] top(Bitmap b, int height) {
        int[] pixels = new int[b.getWidth() * height];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), height);
        return pixels;
    }

    @Test
    public void weekStartsOnSundayOrMonday() {
        int first = LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue(); // Monday 1 .. Sunday 7
        for (boolean sunday : new boolean[]{true, false}) {
            Bitmap month = CalendarWidget.renderCalendar(app, sunday, false, false, new String[]{"#FFFFFF"}, 12);
            // Weekday initials, then the first week with the 1st under its weekday.
            String week = sunday ? " S  M  T  W  T  F  S\n" : " M  T  W  T  F  S  S\n";
            // Blank cells before the 1st: for a Sunday start, a Sunday 1st (7) gives 7 % 7 = 0 and
            // a Wednesday (3) gives 3; for a Monday start, a Wednesday gives 3 - 1 = 2.
            int blanks = sunday ? first % 7 : first - 1;
            for (int column = 0, day = 1; column < 7; column++) {
                // Each cell is two characters, blank or the day right-aligned, separated by single
                // spaces; with 2 blanks the row starts with seven spaces and then 1.
                week += (column > 0 ? " " : "") + (column < blanks ? "  " : String.format("%2d", day++));
            }
            // The expected image uses the same size 12, white and left alignment as the render
            // call, so only identical text gives identical pixels.
            Bitmap expected = TextDateWidgetProvider.renderLines(app, week.split("\n"), 12, new int[]{Color.WHITE}, "Left");
            // Only the height of the two expected lines is compared; the rest of the month bitmap
            // is ignored.
            assertArrayEquals(top(expected, expected.getHeight()), top(month, expected.getHeight()));
        }
    }

    @Test
    public void placedAnalogClockShowsAClock() {
        int id = widgets.createWidget(AnalogClockWidgetService.class, R.layout.widget_calendar);
        assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_analog_clock) instanceof AnalogClock);
    }
}

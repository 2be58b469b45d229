/*
 * Starts UpdateService under Robolectric and checks that it runs in the foreground with a
 * low-importance, ongoing notification. It also checks that it registers a time-tick receiver only
 * for the text widgets whose stored "needs_time_tick" flag is not false. noTicks writes that flag
 * before onStartCommand, which recomputes the set of receivers. When no receiver is left, the
 * service unregisters all of them, returns START_NOT_STICKY and stops itself.
 */
package app.alrenex.retro.iconpack.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import o.TextDateWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update service and the art source service. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects, in registration order, the receivers whose filter has ACTION_TIME_TICK; the tests
     * compare it to the service's lists with equals, so order matters.
     */
    private List<BroadcastReceiver> ticking() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Intent.ACTION_TIME_TICK))
                .map(r -> r.broadcastReceiver).collect(Collectors.toList());
    }

    /**
     * Writes the flag into that provider's own preference file; commit makes it visible before the
     * next onStartCommand reads it.
     */
    private void noTicks(TextDateWidgetProvider provider) {
        app.getSharedPreferences(provider.getPrefsName(), 0).edit().putBoolean("needs_time_tick", false).commit();
    }

    @Test
    public void runsInTheForegroundWithASilentNotification() {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(UpdateService.channelId, notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel(UpdateService.channelId).getImportance());
        // The single action opens the system settings page for this channel, where the user can
        // silence it.
        assertEquals("Disable notification", notification.actions[0].title.toString());
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        // No stored flag means ticking for all three text widgets.
        assertEquals(List.of(UpdateService.receivers), ticking());

        // The art source service is only created and started; the test passes as long as neither
        // step throws.
        Robolectric.buildService(MuzeiService.class).create().startCommand(0, 1);
    }

    @Test
    public void keepsOnlyTheNeededReceiversAndStopsWhenNoneIs() {
        noTicks(UpdateService.textDateReceiver);
        noTicks(UpdateService.textDateGreetingReceiver);
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(List.of(UpdateService.digitalClockReceiver), ticking());

        noTicks(UpdateService.digitalClockReceiver);
        // A second start after the last flag is cleared leaves no widget that needs ticks.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertTrue(ticking().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

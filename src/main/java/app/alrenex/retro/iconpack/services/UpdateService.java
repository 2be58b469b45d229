/*
 * Keeps three widget providers registered for clock broadcasts while running in the foreground.
 * onCreate creates a low-importance channel, posts an ongoing notification on it, then registers
 * every receiver. Each onStartCommand reads a preference for each provider, registers or
 * unregisters it to match, and stops the service once no provider is active. startReceiver and
 * stopReceiver tie registration on the application context to the provider's activate and
 * deactivate calls, and isActive reads the result.
 */
package app.alrenex.retro.iconpack.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import app.alrenex.retro.iconpack.R;

import androidx.core.app.NotificationCompat;

import o.TextDateGreetingWidget;
import o.TextDateWidget;
import o.TextDateWidgetProvider;

// Foreground service that keeps the widgets' TIME_TICK receivers registered.
public class UpdateService extends Service {

    /**
     * The channel, the notification and the settings intent all use this value, so they refer to
     * the same channel.
     */
    public static String channelId = "app.alrenex.retro.iconpack.light.UPDATE_SERVICE";

    /**
     * Static, so these receiver objects and their active state outlive a single service instance
     * in the process; the isActive checks in onStartCommand rely on that.
     */
    public static final TextDateWidgetProvider digitalClockReceiver = new WidgetClockDigitalService();
    public static final TextDateWidgetProvider textDateGreetingReceiver = new TextDateGreetingWidget();
    public static final TextDateWidgetProvider textDateReceiver = new TextDateWidget();

    /**
     * Holds the same three objects as the fields above, so the loops and the named checks see the
     * same state.
     */
    public static final BroadcastReceiver[] receivers = {
        digitalClockReceiver,
        textDateGreetingReceiver,
        textDateReceiver
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    /**
     * NotificationChannel needs API 26 or later. Low importance posts without sound, and creating
     * a channel whose ID already exists leaves the user's settings for it in place, so this can
     * run on every start.
     */
    public static NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Sticky Widget Updater",
                NotificationManager.IMPORTANCE_LOW
        );

        // On a secure lock screen the notification's content is hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setDescription("Strictly required by Android to reliably update your digital clock widget. You can safely disable this notification here and your widget will continue to receive updates.");

        return channel;
    }

    public final PendingIntent createSettingsIntent(Context context) {

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The class name gives the same hash on every call, so repeated calls reuse one
        // PendingIntent slot instead of adding new ones; FLAG_IMMUTABLE stops the extras from
        // being changed by whoever fires it.
        int code = this.getClass().getName().hashCode();

        return PendingIntent
                .getActivity(context, code, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {

        Log.i(
            "app.alrenex.retro.widget.update_service",
            "UpdateService booting up..."
        );

        super.onCreate();

        // The channel must exist before startForeground posts a notification on it.
        NotificationChannel channel = createChannel();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_retromode_iconpack_light)
                .setContentTitle("Retro Mode Widget Updater")
                .setContentText("Reliably updating your digital clock widget. Disable the notification below.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setChannelId(channelId)
                .setSilent(true)
                .addAction(new NotificationCompat.Action.Builder(0, "Disable notification", createSettingsIntent(getBaseContext())).build())
                .build();

        // Must run soon after the service is started in the foreground, or the system stops it;
        // startForeground needs a nonzero ID, here 2.
        startForeground(2, notification);

        // Registers all three here; the onStartCommand that follows unregisters any whose
        // preference turns ticks off.
        for (BroadcastReceiver receiver : receivers) {
            startReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {

        // Registrations live on the application context, not the service, so they must be removed
        // here or they stay after the service is gone.
        for (BroadcastReceiver receiver : receivers) {
            stopReceiver(receiver);
        }

        Log.d("app.alrenex.retro.widget.update_service", "UpdateService's onDestroy was called. Goodbye!");

        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        for (BroadcastReceiver broadcast : receivers) {

            TextDateWidgetProvider provider = (TextDateWidgetProvider) broadcast;

            SharedPreferences store = getApplicationContext().getSharedPreferences(
                    provider.getPrefsName(),
                    Context.MODE_PRIVATE
            );

            // The default of true keeps a provider with no saved value registered.
            if (store.getBoolean("needs_time_tick", true)) {

                // Only inactive providers are registered again, so repeated start commands leave
                // running receivers alone.
                if (!provider.isActive()) {
                    startReceiver(broadcast);
                }
            } else {
                stopReceiver(broadcast);
            }
        }

        // Example: if all three preferences are false, every receiver is stopped, this test passes
        // and the service ends itself.
        if (!digitalClockReceiver.isActive() && !textDateReceiver.isActive() && !textDateGreetingReceiver.isActive()) {

            Log.i(
                    "app.alrenex.retro.widget.update_service",
                    "No more TIME_TICK receivers. Shutting down..."
            );

            stopForeground(STOP_FOREGROUND_REMOVE);

            stopSelf();
            // START_NOT_STICKY stops the system from recreating the service; the START_STICKY
            // below asks it to recreate the service after a kill while receivers are still needed.
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    public final void startReceiver(final BroadcastReceiver broadcast) {

        // Unregistering first means a receiver that is already registered is not registered twice;
        // if it was not registered, stopReceiver swallows the resulting exception.
        stopReceiver(broadcast);

        IntentFilter filter = new IntentFilter();
        // TIME_TICK arrives every minute and reaches only receivers registered at runtime; the
        // other two actions cover time-zone and clock changes.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);

        getApplicationContext().registerReceiver(broadcast, filter);

        TextDateWidgetProvider provider = (TextDateWidgetProvider) broadcast;
        provider.activate();

        Log.i(
                "app.alrenex.retro.widget.update_service",
                "Registered receiver " + broadcast.getClass().getName()
        );
    }

    public final void stopReceiver(final BroadcastReceiver broadcast) {

        try {

            // If the receiver was not registered, this throws IllegalArgumentException and the
            // deactivate call and the log are skipped, leaving the provider's flag unchanged.
            getApplicationContext().unregisterReceiver(broadcast);

            TextDateWidgetProvider provider = (TextDateWidgetProvider) broadcast;
            provider.deactivate();

            Log.i(
                    "app.alrenex.retro.widget.update_service",
                    "Unregistered receiver " + broadcast.getClass().getName()
            );

        } catch (Exception x) {
            // Ignore error
        }
    }
}

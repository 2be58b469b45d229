/*
 * Offers two buttons, each opening a system settings screen for this package. The positive one
 * asks for the battery optimisation exemption. The negative one opens the notification settings of
 * the channel named by UpdateService.channelId. The dialog checks nothing itself and closes when
 * either button is pressed.
 */
package o;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.UpdateService;

/**
 * The two setup steps DigitalClockWidgetConfigActivity.isSetupComplete() checks: the battery
 * optimisation exemption and the update channel's notification switched off.
 */
public class ClockSetupDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The package name fills both the "package:" URI and the EXTRA_APP_PACKAGE extra, so both
        // settings screens target this app.
        String pkg = requireContext().getPackageName();
        // The Step 1 intent is only honoured when the manifest declares the
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission.
        return new AlertDialog.Builder(requireContext(), R.style.Base_Theme_Material3_Dark_Dialog)
                .setTitle("Clock widget setup")
                .setMessage("To keep the clock on time, Android must let the widget update in the background.\n\n"
                        + "Step 1: allow the app to ignore battery optimisation.\n\n"
                        + "Step 2: switch off the \"Sticky Widget Updater\" notification. The widget keeps updating without it.")
                .setPositiveButton("Step 1", (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg))))
                .setNegativeButton("Step 2", (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, UpdateService.channelId)))
                .create();
    }
}

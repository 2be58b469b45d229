/*
 * Picks the positive button's intent from the remote config value "bug". A non-empty value is
 * parsed as a URI and opened with ACTION_VIEW. Otherwise a mailto URI goes to ACTION_SENDTO, which
 * only mail apps answer.
 */
package common;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alrenex.retro.iconpack.R;

import o.RemoteConfig;

/**
 * Tells how to report a problem: opens the bug-report address from remote config "bug", or the
 * support e-mail when there is none.
 */
public class BugReportDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String bugUrl = RemoteConfig.getInstance().getString("bug");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Base_Theme_Material3_Dark_Dialog)
                .setTitle("Report a problem");
        // Only emptiness is tested here, so any non-empty text becomes a view intent;
        // MainActivityTest shows the menu entry that opens this dialog appears only for https
        // values.
        if (!bugUrl.isEmpty()) {
            builder.setMessage("Something not working as it should? Open the bug report page and tell us what happened, on which device and Android version.")
                    .setPositiveButton("Report bug", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bugUrl))));
        } else {
            builder.setMessage("Something not working as it should? Write to support@iconpack.example and tell us what happened, on which device and Android version.")
                    .setPositiveButton("Send e-mail", (dialog, which) -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@iconpack.example"))));
        }
        // A null listener on Close just dismisses the dialog.
        return builder.setNegativeButton("Close", null).create();
    }
}

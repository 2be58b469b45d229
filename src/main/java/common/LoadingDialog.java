/*
 * Builds an untitled dialog entirely in code: a horizontal row holding a spinner and a
 * "Loading..." label, padded by 24 dp on every side.
 */
package common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alrenex.retro.iconpack.R;

/**
 * A plain progress indicator with "Loading...".
 */
public class LoadingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Converts 24 dp to pixels with the display density, for example 72 px at density 3.0; the
        // cast drops any fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(requireContext()));
        TextView text = new TextView(requireContext());
        text.setText("Loading...");
        // Only left padding on the label, which spaces it from the spinner by the same 24 dp.
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        return new AlertDialog.Builder(requireContext(), R.style.Base_Theme_Material3_Dark_Dialog)
                .setView(layout)
                .create();
    }
}

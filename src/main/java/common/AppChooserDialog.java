/*
 * Queries the package manager for activities answering MAIN with the LAUNCHER category and sorts
 * them by display name. It turns them into a parallel array of labels for a list dialog. The
 * caller owns the preferences, key and button. The write uses apply(), so the value is visible in
 * memory at once and reaches disk later.
 */
package common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alrenex.retro.iconpack.R;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * Lists the launcher apps by label. A pick writes the package under the given key, labels the
 * button "App: <label>" and closes.
 */
public class AppChooserDialog extends DialogFragment {
    private final SharedPreferences prefs;
    private final String key;
    private final MaterialButton button;

    public AppChooserDialog(SharedPreferences prefs, String key, MaterialButton button) {
        this.prefs = prefs;
        this.key = key;
        this.button = button;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PackageManager pm = requireContext().getPackageManager();
        // Flags 0 returns one entry per activity, so an app with two launcher activities is listed
        // twice.
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        apps.sort(new ResolveInfo.DisplayNameComparator(pm));
        String[] labels = new String[apps.size()];
        // labels[i] and apps.get(i) share an index, so the tapped position "which" selects both
        // the text put on the button and the package stored.
        for (int i = 0; i < labels.length; i++) labels[i] = apps.get(i).loadLabel(pm).toString();
        return new AlertDialog.Builder(requireContext(), R.style.Base_Theme_Material3_Dark_Dialog)
                .setTitle("Open on tap")
                .setItems(labels, (dialog, which) -> {
                    prefs.edit().putString(key, apps.get(which).activityInfo.packageName).apply();
                    button.setText("App: " + labels[which]);
                    dismiss();
                })
                .create();
    }
}

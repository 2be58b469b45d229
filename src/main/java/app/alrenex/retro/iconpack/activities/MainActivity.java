/*
 * Runs the main screen on top of the base class dm and puts remote-config checks around it. One
 * boolean can close the screen at startup, one string decides whether the help button appears, and
 * another boolean decides whether the base b() runs or a "slots are full" dialog is shown instead.
 * On first launch it also starts IntroActivity once, tracked by an activity-private preference
 * flag. r0() supplies a dm.c built by chaining ia1 values.
 */
package app.alrenex.retro.iconpack.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.alrenex.retro.iconpack.R;

import common.BugReportDialog;
import o.RemoteConfig;
import o.dm;
import o.ia1;

public class MainActivity extends dm  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Close the app when the remote config flag "key" is set
        if(RemoteConfig.getInstance().getBoolean("key")) {
            // When this flag closes the screen, the intro check is skipped, so the first-launch
            // flag is not written on that run.
            this.finish();
        } else if (!getPreferences(MODE_PRIVATE).getBoolean("intro_shown", false)) {
            // Show the onboarding intro once, on the first launch
            getPreferences(MODE_PRIVATE).edit().putBoolean("intro_shown", true).apply();
            // The flag is written before this start, so leaving or skipping the intro part-way
            // still counts as shown.
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The dialog opens whether the item came from the menu itself or from the custom
            // action view built in onCreateOptionsMenu.
            BugReportDialog bugReportDialog = new BugReportDialog();
            bugReportDialog.show(this.getSupportFragmentManager(), "Bug Report");
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unless the remote "bug" value starts with "https", the help menu is never inflated and
        // the action_help branch above cannot be reached.
        if (RemoteConfig.getInstance().getString("bug").startsWith("https")) {
            getMenuInflater().inflate(R.menu.help_menu, menu);
            MenuItem shareItem = menu.findItem(R.id.action_help);
            // The custom view is built only when the item has none yet.
            if (shareItem.getActionView() == null) {
                TextView btn = new TextView(this);
                btn.setText(shareItem.getTitle());
                btn.setGravity(Gravity.CENTER);
                // COMPLEX_UNIT_PX returns the value unchanged, so both paddings are 6 px and the
                // button gets 18 px left and right and 6 px top and bottom at any screen density.
                int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        6, this.getResources().getDisplayMetrics());
                int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        6, this.getResources().getDisplayMetrics());
                btn.setPadding(horizontalPadding * 3, verticalPadding, horizontalPadding * 3, verticalPadding);
                btn.setBackground(ContextCompat.getDrawable(this, R.drawable.badge));
                btn.setTextColor(Color.LTGRAY);
                btn.setAllCaps(false);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                shareItem.setActionView(btn);

                // A menu item with a custom action view does not pass its clicks to
                // onOptionsItemSelected by itself, so this listener forwards them.
                btn.setOnClickListener(v -> onOptionsItemSelected(shareItem));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void b() {
        RemoteConfig.getInstance().fetchAndActivate();
        // When the "requests" check is false, a dialog is shown and super.b() is skipped. The base
        // b() runs only when the check is true.
        if(!RemoteConfig.getInstance().getBoolean("requests")) {
            // The check keeps the dialog off a window that is finishing or already destroyed,
            // where showing it would throw.
            if (!this.isFinishing() && !this.isDestroyed()) {
                // The empty positive-button listener relies on AlertDialog dismissing itself after
                // a button click.
                new AlertDialog.Builder(this, R.style.Base_Theme_Material3_Dark_Dialog)
                        .setTitle("Slots Are Full!")
                        .setMessage("Sadly, your fellow Retro Mode users were quicker and all premium request slots are already full.\n\nPlease try again after the next Retro Mode update.")
                        .setPositiveButton("Ok!", (dialog, which) -> {

                        })
                        .show();
            }
            return;
        }
        super.b();
    }

    @Override
    public dm.c r0() {
        return new dm.c()
                .h(ia1.f())
                .i(ia1.b())
                .k(ia1.e())
                .g(ia1.a())
                .j(ia1.d(),ia1.c());
    }

}

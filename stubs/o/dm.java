// Stand-in for the dashboard library's main activity base: a screen built in code (heading, icon
// request, premium request, quick help, other apps, wallpapers), the request flow and the licence check.
package o;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class dm extends AppCompatActivity {

    /** Purchase settings, read from r0() in onCreate. */
    public static class c {
        public boolean licenceCheck;
        public String licenceKey;
        public byte[] salt;
        public String[] donationIds, premiumIds;
        public int[] premiumCounts;

        public c h(boolean on) { licenceCheck = on; return this; }
        public c i(String key) { licenceKey = key; return this; }
        public c k(byte[] salt) { this.salt = salt; return this; }
        public c g(String[] ids) { donationIds = ids; return this; }
        public c j(String[] ids, int[] counts) { premiumIds = ids; premiumCounts = counts; return this; }
    }

    public c settings;

    public abstract c r0();

    private hl.a_2 config() {
        return ((hl) getApplication()).getConfiguration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = r0();
        setContentView(screen());
        if (settings.licenceCheck && !LicenceCheck.allow(settings.licenceKey, settings.salt)) {
            new AlertDialog.Builder(this)
                    .setTitle("Licence")
                    .setMessage("The licence could not be verified.")
                    .setPositiveButton("OK", null)
                    .setOnDismissListener(d -> finish())
                    .show();
        }
    }

    /** Premium request: buys the first premium-request product, then runs the request flow. */
    public void b() {
        String product = settings.premiumIds[0];
        String order = Billing.buy(product);
        if (order == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Premium request")
                    .setMessage("The purchase was not completed, so no premium request was sent.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        request(true, order, product);
    }

    private void report(Exception e) {
        config().analytics.a(e);
    }

    private ScrollView screen() {
        hl.a_2 conf = config();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, pad, pad, pad);

        // Config JSON: {"title": "..."}
        try {
            text(list, new JSONObject(conf.config.a(this)).getString("title"), 22, true);
        } catch (Exception e) {
            report(e);
        }

        Button request = new Button(this);
        request.setText("Request icons");
        request.setOnClickListener(v -> request(false, null, null));
        list.addView(request);
        Button premium = new Button(this);
        premium.setText("Premium request");
        premium.setOnClickListener(v -> b());
        list.addView(premium);

        text(list, "Quick help", 18, true);
        for (hl.b entry : conf.help) {
            entry(list, entry);
        }
        text(list, "Other apps", 18, true);
        for (hl.b entry : conf.otherApps) {
            entry(list, entry);
        }

        // Wallpaper JSON: {"wallpapers": [{"name": "..."}]}
        text(list, "Wallpapers", 18, true);
        try {
            JSONArray walls = new JSONObject(conf.config.b(this)).getJSONArray("wallpapers");
            for (int i = 0; i < walls.length(); i++) {
                text(list, walls.getJSONObject(i).getString("name"), 14, false);
            }
        } catch (Exception e) {
            report(e);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        return scroll;
    }

    private void entry(LinearLayout list, hl.b entry) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        ImageView icon = new ImageView(this);
        try {
            int id = ((hl) getApplication()).c().getField(entry.icon).getInt(null);
            icon.setImageDrawable(ContextCompat.getDrawable(this, id));
        } catch (Exception e) {
            report(e);
        }
        row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        text(row, entry.title, 16, true);
        text(row, entry.text, 14, false);
        if (!entry.url.isEmpty()) {
            row.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url)));
                } catch (ActivityNotFoundException e) {
                    report(e);
                }
            });
        }
        list.addView(row);
    }

    private void text(LinearLayout list, String text, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        list.addView(view);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** One request per launcher app; the filter runs on its own thread, the rest on the main thread. */
    private void request(boolean premium, String orderId, String productId) {
        hl.a_2 conf = config();
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<x62> all = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            x62 req = new x62(info.loadLabel(pm).toString(), info.activityInfo.packageName, info.activityInfo.name);
            req.setPurchase(orderId, productId);
            all.add(req);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<x62> passed = new ArrayList<>();
            try {
                for (x62 req : all) {
                    if (conf.filter.a(req)) {
                        passed.add(req);
                    }
                }
            } catch (Exception e) {
                report(e);
            }
            main.post(() -> send(conf, all, passed, premium));
        }).start();
    }

    private void send(hl.a_2 conf, List<x62> all, List<x62> passed, boolean premium) {
        boolean sent = false;
        if (!passed.isEmpty()) {
            try {
                conf.sender.a(passed, premium);
                sent = true;
                HashMap<String, Object> params = new HashMap<>();
                params.put("count", passed.size());
                params.put("type", premium ? "premium" : "free");
                conf.analytics.b("icon_request", params);
            } catch (Exception e) {
                report(e);
            }
        }
        StringBuilder message = new StringBuilder();
        for (x62 req : all) {
            String state = !passed.contains(req) ? "refused" : sent ? "sent" : "not sent";
            message.append(req.e()).append(": ").append(state).append('\n');
            if (req.getNotice() != null) {
                message.append(req.getNotice()).append('\n');
            }
            message.append('\n');
        }
        if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this)
                    .setTitle(premium ? "Premium request" : "Icon request")
                    .setMessage(message.toString().trim())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}

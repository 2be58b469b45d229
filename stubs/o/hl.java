// Stand-in for the dashboard library's Application base: builds the dashboard configuration from
// e() once in onCreate and keeps it; c() names the class drawable names are resolved in.
package o;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.List;

public abstract class hl extends Application {

    private a_2 configuration;

    // The class whose static int fields are the drawable ids (R.drawable.class)
    public abstract Class c();

    public abstract a_2 e();

    @Override
    public void onCreate() {
        super.onCreate();
        configuration = e();
    }

    // Null until onCreate has run
    public a_2 getConfiguration() {
        return configuration;
    }

    /** Dashboard configuration. Setters the dashboard does not read only keep their value. */
    public static class a_2 {

        /** Analytics handler. */
        public interface c {
            void a(Exception e);

            void b(String event, HashMap<String, Object> params);
        }

        /** Config handler: a() the config JSON, b() the wallpaper JSON. */
        public interface d {
            String a(Context context);

            String b(Context context);
        }

        /** Icon-request filter: true lets the request through. It may block. */
        public interface f {
            boolean a(x62 request);
        }

        /** Icon-request sender. */
        public interface g {
            String a(List<x62> requests, boolean premium);
        }

        public f filter;
        public g sender;
        public c analytics;
        public d config;
        public b[] help;
        public hl.g[] otherApps;
        public boolean i, q, r, s, l, v;
        public int m;
        public String w;
        public String[] o, j;

        public a_2 P(f filter) { this.filter = filter; return this; }
        public a_2 T(g sender) { this.sender = sender; return this; }
        public a_2 H(c analytics) { this.analytics = analytics; return this; }
        public a_2 K(d config) { this.config = config; return this; }
        public a_2 N(b[] help) { this.help = help; return this; }
        public a_2 U(hl.g[] otherApps) { this.otherApps = otherApps; return this; }
        public a_2 I(boolean value) { i = value; return this; }
        public a_2 M(int value) { m = value; return this; }
        public a_2 Q(boolean value) { q = value; return this; }
        public a_2 R(boolean value) { r = value; return this; }
        public a_2 S(boolean value) { s = value; return this; }
        public a_2 L(boolean value) { l = value; return this; }
        public a_2 V(boolean value) { v = value; return this; }
        public a_2 W(String value) { w = value; return this; }
        public a_2 O(String[] value) { o = value; return this; }
        public a_2 J(String[] value) { j = value; return this; }
    }

    /** Quick-help entry: icon drawable name, title, text, url ("" for none). */
    public static class b {
        public final String icon, title, text, url;

        public b(String icon, String title, String text, String url) {
            this.icon = icon;
            this.title = title;
            this.text = text;
            this.url = url;
        }
    }

    /** Other-app entry, shown like a quick-help entry. */
    public static class g extends b {
        public g(String icon, String title, String text, String url) {
            super(icon, title, text, url);
        }
    }
}

/*
 * Runs the real application object under Robolectric and checks the configuration it exposes
 * through getConfiguration(). The checks cover tagging on onCreate, the app-request filter and its
 * notices, the HEAD reachability check, request documents written to Firestore, and analytics and
 * remote-config handling. The app and config fields are read once per test instance, and every
 * test goes through the same getInstance() objects: ErrorReporter, RemoteConfig,
 * FirebaseAnalytics, FirebaseInstallations and FirebaseFirestore. Tests that depend on the
 * "widget" default or on a custom key set or remove it before acting, so a value left by another
 * test cannot decide the result.
 */
package app.alrenex.retro.iconpack.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import app.alrenex.retro.iconpack.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o.ErrorReporter;
import o.RemoteConfig;
import o.hl;
import o.x62;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application and the dashboard configuration it builds in e(). */
@RunWith(RobolectricTestRunner.class)
public class CandyBarTest {

    /**
     * Robolectric supplies the application declared for the test; the cast requires it to be a
     * CandyBar, otherwise field initialisation throws ClassCastException before any test runs.
     */
    private final CandyBar app = (CandyBar) RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; every test uses its filter, sender, analytics, config, help and
     * otherApps members.
     */
    private final hl.a_2 config = app.getConfiguration();

    // onCreate passes the install source and, once it arrives, the installation id on
    @Test
    public void onCreateTagsInstallSourceAndId() {
        // Giving both the initiating and the installing package as the store package gives
        // onCreate a known install source, which the test expects under "src" in both the
        // error-reporter keys and the analytics user properties.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        app.onCreate();
        // The installation id arrives on the main thread
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> keys = ErrorReporter.getInstance().customKeys;
        Map<String, String> props = FirebaseAnalytics.getInstance(app).userProperties;
        assertEquals("com.android.vending", keys.get("src"));
        assertEquals("com.android.vending", props.get("src"));
        // The id is read only after the looper has idled, so the assertions hold whether it was
        // stored synchronously or by a callback posted to the main looper.
        String id = FirebaseInstallations.getInstance().getId().getResult();
        assertEquals(id, keys.get("id"));
        assertEquals(id, props.get("id"));
    }

    // The filter refuses listed packages with their message, passes the rest
    @Test
    public void filterRefusesListedPackagesAndPassesOthers() {
        // A listed package: the test expects false and a notice that begins with the piracy
        // sentence.
        x62 piracy = new x62("Store", "cm.aptoide.pt", "cm.aptoide.pt.Main");
        assertFalse(config.filter.a(piracy));
        assertTrue(piracy.getNotice().startsWith("This app supports piracy and cannot be themed."));
        // A second listed package; only the leading words of the notice are checked, so the
        // message may carry further text.
        x62 piracyPrefix = new x62("Mod", "kingmodapk.mobi.app", "kingmodapk.mobi.app.Main");
        assertFalse(config.filter.a(piracyPrefix));
        assertTrue(piracyPrefix.getNotice().startsWith("This app supports piracy"));

        // Refused for another reason; here the whole notice is compared, so any added text would
        // fail the test.
        x62 notOnPlay = new x62("Bank", "ru.sberbankmobile", "ru.sberbankmobile.Main");
        assertFalse(config.filter.a(notOnPlay));
        assertEquals("This app is not listed on Google Play and cannot be themed.", notOnPlay.getNotice());

        // A system package passes and its notice stays null, so a pass that needs no warning must
        // leave the notice unset.
        x62 system = new x62("Camera", "com.android.camera", "com.android.camera.Camera");
        assertTrue(config.filter.a(system));
        assertNull(system.getNotice());

        // No store answers here, so an unknown app passes with the notice
        x62 unknown = new x62("Unknown", "org.example.filterunknown", "org.example.filterunknown.Main");
        assertTrue(config.filter.a(unknown));
        // The two newlines show the notice continues after its first sentence; only that opening
        // part is fixed here.
        assertTrue(unknown.getNotice().startsWith("This app is not listed on Google Play.\n\n"));

        // An error lets the request through
        x62 broken = new x62("Broken", null, "Main");
        // The null package name is the input used for the error path; the expected outcome is a
        // pass with no notice.
        assertTrue(config.filter.a(broken));
        assertNull(broken.getNotice());
    }

    // Only a 200 reply to HEAD counts; redirects are not followed
    @Test
    public void urlReachableOnlyOn200() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress(); a
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/ok");
            // A 301 pointing at /ok: if redirects were followed the check would end on a 200, so a
            // false result shows they are not.
            ex.sendResponseHeaders(301, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(app.isUrlReachable(base + "/ok"));
            assertFalse(app.isUrlReachable(base + "/missing"));
            assertFalse(app.isUrlReachable(base + "/moved"));
            // A string that is not a URL must give false rather than throw.
            assertFalse(app.isUrlReachable("not an address"));
        } finally {
            // Stopping in a finally block with no delay releases the port even when an assertion
            // fails.
            server.stop(0);
        }
    }

    // Each free request becomes one document, counted and merged on every send
    @Test
    public void senderStoresFreeRequestAndCountsSends() {
        // Forcing "widget" to false routes writes to "icon_request"; removing the key first lets
        // the last assertion show that this test's sends set it.
        RemoteConfig.getInstance().setDefaults(Collections.singletonMap("widget", false));
        ErrorReporter.getInstance().customKeys.remove("icon_request_free");
        // Runs tasks already posted to the main looper, so they cannot land in the middle of the
        // sends.
        shadowOf(Looper.getMainLooper()).idle();

        config.sender.a(Collections.singletonList(new x62("Send One", "org.example.sendone", "org.example.sendone.Main")), false);
        // Same package and activity under a new label: both sends target one document, so the
        // names accumulate and the count reaches 2.
        config.sender.a(Collections.singletonList(new x62("Send One Beta", "org.example.sendone", "org.example.sendone.Main")), false);

        // The document id joins package and activity with '|', while the stored activity_name
        // below joins them with '/'.
        Map<String, Object> doc = FirebaseFirestore.getInstance().collection("icon_request").document("org.example.sendone|org.example.sendone.Main").data();
        assertNotNull(doc);
        assertEquals("org.example.sendone", doc.get("package_name"));
        assertEquals("org.example.sendone/org.example.sendone.Main", doc.get("activity_name"));
        // The icon follows the latest label, lower-cased with spaces turned into underscores:
        // "Send One Beta" gives "send_one_beta".
        assertEquals("send_one_beta", doc.get("icon"));
        assertEquals(Arrays.asList("Send One", "Send One Beta"), doc.get("names"));
        assertEquals(Collections.singletonList("1.13.0"), doc.get("requested_for_version"));
        assertTrue(doc.get("last_requested_on") instanceof Date);
        assertEquals(Collections.singletonList(FirebaseInstallations.getInstance().getId().getResult()), doc.get("firebase_ids"));
        // The count is stored as a Long, so the comparison uses 2L; an Integer 2 would not be
        // equal.
        assertEquals(2L, doc.get("number_of_requests"));
        // Free requests carry no order ids.
        assertNull(doc.get("order_ids"));
        assertEquals("yes", ErrorReporter.getInstance().customKeys.get("icon_request_free"));
    }

    // Premium requests carry order/product ids in their own collection; "widget" adds "_"
    @Test
    public void senderChoosesCollectionByPremiumAndWidget() {
        ErrorReporter.getInstance().customKeys.remove("icon_request_premium");
        x62 paid = new x62("Paid App", "org.example.paid", "org.example.paid.Main");
        // The order id and product id set here are expected back as one-element lists in the
        // premium document.
        paid.setPurchase("GPA.0001", "premium_request_1");
        RemoteConfig.getInstance().setDefaults(Collections.singletonMap("widget", false));
        // The second argument true is the premium case in this test; the free sends above pass
        // false.
        config.sender.a(Collections.singletonList(paid), true);

        FirebaseFirestore store = FirebaseFirestore.getInstance();
        Map<String, Object> doc = store.collection("icon_request_premium").document("org.example.paid|org.example.paid.Main").data();
        assertEquals(Collections.singletonList("GPA.0001"), doc.get("order_ids"));
        assertEquals(Collections.singletonList("premium_request_1"), doc.get("product_ids"));
        assertEquals(1L, doc.get("number_of_requests"));
        // The premium request must not also appear in the free collection.
        assertNull(store.collection("icon_request").document("org.example.paid|org.example.paid.Main").data());
        assertEquals("yes", ErrorReporter.getInstance().customKeys.get("icon_request_premium"));

        // With "widget" true, even a free request goes to the collection name ending in an
        // underscore.
        RemoteConfig.getInstance().setDefaults(Collections.singletonMap("widget", true));
        config.sender.a(Collections.singletonList(new x62("Widget App", "org.example.widgetreq", "org.example.widgetreq.Main")), false);
        assertNotNull(store.collection("icon_request_").document("org.example.widgetreq|org.example.widgetreq.Main").data());
        assertNull(store.collection("icon_request").document("org.example.widgetreq|org.example.widgetreq.Main").data());
        // Restores the default so later tests see the usual routing.
        RemoteConfig.getInstance().setDefaults(Collections.singletonMap("widget", false));
    }

    // String and Integer params reach analytics, others are dropped; exceptions are recorded
    @Test
    public void analyticsHandlerKeepsStringAndIntegerOnly() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "free");
        params.put("count", 3);
        // A Long 5 is dropped even though it is numeric; only Integer values pass.
        params.put("big", 5L);
        params.put("flag", true);
        config.analytics.b("icon_request_candybar_test", params);

        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        Bundle bundle = null;
        // The list is walked inside a block synchronized on it, so the iteration holds the list's
        // own lock.
        synchronized (events) {
            for (Map.Entry<String, Bundle> e : events) {
                // Later matches overwrite earlier ones, so the last event with this name is the
                // one checked.
                if (e.getKey().equals("icon_request_candybar_test")) bundle = e.getValue();
            }
        }
        assertNotNull(bundle);
        assertEquals("free", bundle.getString("type"));
        assertEquals(3, bundle.getInt("count"));
        // A size of 2 shows the Long and Boolean entries were dropped, not converted.
        assertEquals(2, bundle.size());

        Exception failure = new IllegalStateException("candybar test");
        config.analytics.a(failure);
        assertTrue(ErrorReporter.getInstance().recorded.contains(failure));
    }

    // Config/wallpaper JSON come from remote config; every help and other-app icon resolves
    @Test
    public void configHandlerAndEntryIconsResolve() throws Exception {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("config", app.getString(R.string.config_json));
        defaults.put("wallpaper", app.getString(R.string.wallpaper_json));
        // Setting the defaults to the bundled JSON lets the handler's results be compared with the
        // resources directly.
        RemoteConfig.getInstance().setDefaults(defaults);
        assertEquals(app.getString(R.string.config_json), config.config.a(app));
        assertEquals(app.getString(R.string.wallpaper_json), config.config.b(app));

        assertEquals(5, config.help.length);
        assertEquals(3, config.otherApps.length);
        for (hl.b[] entries : new hl.b[][]{ config.help, config.otherApps }) {
            for (hl.b entry : entries) {
                // Each entry's icon is a field name; reflection reads that static int from the
                // class app.c() returns, and an unknown name throws NoSuchFieldException.
                int id = app.c().getField(entry.icon).getInt(null);
                // getDrawable throws if the id names no drawable; the icon name is the failure
                // message.
                assertNotNull(entry.icon, app.getDrawable(id));
            }
        }
    }
}

/*
 * Extends hl to set up an icon-pack dashboard and report its use to Firebase. onCreate turns on
 * analytics and crash reporting, records the installer and the installation ID as user properties
 * and custom keys, and lets the remote "widget" flag change some of them. e() hands a builder
 * several things: handleIconRequest as the request filter, an IconRequestSender that writes each
 * request to Firestore, a bridge from errors and events to ErrorReporter and analytics, two
 * remote-config getters, and fixed lists of labels and entries. handleIconRequest rejects listed
 * packages and checks store pages over HTTP before a request proceeds.
 */
package app.alrenex.retro.iconpack.applications;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.alrenex.retro.iconpack.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import common.BuildInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o.ErrorReporter;
import o.RemoteConfig;
import o.hl;
import o.x62;

import org.json.JSONException;
import org.json.JSONObject;

public class CandyBar extends hl {

    /**
     * Null until storeId receives the Firebase installation ID; static, so getCurrentId needs no
     * instance.
     */
    public static String currentId;
    /**
     * Installer package name, or "unknown"; set in onCreate and shared by every instance because
     * it is static.
     */
    public static String installSource;
    /**
     * Assigned in onCreate; storeId and the event callback in e() both use it, so they rely on
     * onCreate having already run.
     */
    public FirebaseAnalytics analytics;

    public static String getCurrentId() {
        return currentId;
    }

    @Override
    public Class c() {
        // Returns the class object of the generated drawable resources, not an instance of it.
        return R.drawable.class;
    }

    /**
     * Stores every requested icon as one Firestore document per activity, merging repeat requests
     * for the same activity into that document.
     */
    public static class IconRequestSender implements hl.a_2.g {

        public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        /**
         * Filled in by the constructor's listener when the installation ID task succeeds; until
         * then it is null, and requests sent earlier pass that null to arrayUnion.
         */
        public String firebaseId;

        public final void setFirebaseId(String id) {
            this.firebaseId = id;
        }

        public IconRequestSender() {
            // Keeps the device's ID once it is delivered, to tag icon requests with it
            FirebaseInstallations.getInstance()
                    .getId()
                    .addOnSuccessListener(this::setFirebaseId);
        }

        /**
         * Task listeners for the writes below; the Void argument is the write result and is not
         * used.
         */
        public static void logUpdated(DocumentReference ref, Void v) {
            Log.d("", "Updated document with ID: " + ref.getId());
        }

        public static void logUpdateError(Exception e) {
            Log.w("", "Error updating document", e);
        }

        public static void logAdded(DocumentReference ref, Void v) {
            Log.d("", "DocumentSnapshot added with ID: " + ref.getId());
        }

        public static void logAddError(Exception e) {
            Log.w("", "Error adding document", e);
        }

        @Override
        public String a(List<x62> requests, boolean isPurchase) {

            String iconRequestType = isPurchase
                    ? "icon_request_premium"
                    : "icon_request";

            // When RemoteConfig reports "widget" as true, a trailing underscore sends requests to a
            // separate collection, e.g. icon_request_ or icon_request_premium_.
            if (RemoteConfig.getInstance().getBoolean("widget")) {
                iconRequestType += "_";
            }

            for (x62 req : requests) {

                // Firestore reads "/" in a path as a segment separator, so "com.app/com.app.Main"
                // would not name a single document; it becomes "com.app|com.app.Main", and the
                // unchanged value is still stored under activity_name.
                String name = req.b().replace("/", "|");
                DocumentReference iconRequestGroupRef = firestore
                        .collection(iconRequestType)
                        .document(name);

                // On each merge, plain values overwrite the stored ones, while arrayUnion fields
                // add a value only if it is not already present; repeat requests therefore build
                // lists of distinct names, versions and IDs.
                Map<String, Object> iconRequest = new HashMap<>();
                iconRequest.put("package_name", req.g());
                iconRequest.put("activity_name", req.b());
                iconRequest.put("icon", req.c());

                iconRequest.put("names", FieldValue.arrayUnion(req.e()));

                // The server fills this in at write time, so the device clock plays no part.
                iconRequest.put("last_requested_on", FieldValue.serverTimestamp());
                iconRequest.put("requested_for_version", FieldValue.arrayUnion(BuildInfo.tag));
                iconRequest.put("requested_for_theme", FieldValue.arrayUnion("light"));
                iconRequest.put("firebase_ids", FieldValue.arrayUnion(firebaseId));

                JSONObject props = new JSONObject();

                // Only paid requests carry order and product IDs, and these go to the premium
                // collection chosen above.
                if (isPurchase) {
                    iconRequest.put("order_ids", FieldValue.arrayUnion(req.f()));
                    iconRequest.put("product_ids", FieldValue.arrayUnion(req.h()));

                    try {
                        props.put("icon_request_type", "premium");
                        ErrorReporter.getInstance().setCustomKey("icon_request_premium", "yes");
                    } catch (JSONException e) {
                        ErrorReporter.getInstance().recordException(e);
                    }
                } else {
                    try {
                        props.put("icon_request_type", "free");
                        ErrorReporter.getInstance().setCustomKey("icon_request_free", "yes");
                    } catch (JSONException e) {
                        ErrorReporter.getInstance().recordException(e);
                    }
                }

                // merge keeps fields this map does not name, such as number_of_requests, instead
                // of replacing the whole document.
                iconRequestGroupRef.set(iconRequest, SetOptions.merge())
                        .addOnSuccessListener(r -> logAdded(iconRequestGroupRef, r))
                        .addOnFailureListener(IconRequestSender::logAddError);

                // update fails on a document that does not exist; the set above is queued first,
                // so on a first request the document exists when this write applies. Example:
                // three requests for one activity leave number_of_requests at 3.
                iconRequestGroupRef.update("number_of_requests", FieldValue.increment(1L))
                        .addOnSuccessListener(r -> logUpdated(iconRequestGroupRef, r))
                        .addOnFailureListener(IconRequestSender::logUpdateError);

            }
            return "";
        }
    }

    /**
     * Sends a HEAD request and returns true only for status 200; a malformed URL, no network or
     * any other exception gives false. It blocks the calling thread until a response or an error.
     */
    public final boolean isUrlReachable(String address) {

        boolean result = false;
        try {

            // The setting is static and applies to every HttpURLConnection created later in the
            // process; with it off, a 301 or 302 from the server counts as unreachable.
            HttpURLConnection.setFollowRedirects(false);

            // Wrapping with FirebasePerfUrlConnection lets Firebase Performance record the request
            // timing.
            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(address).openConnection()));
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                result = true;

            con.disconnect();

        } catch (Exception exception) {
        }

        return result;
    }

    // Package prefixes of platform and device maker apps
    public final boolean isSystemPackage(String appPackage) {

        // A plain prefix test on the name, so how the app was installed plays no part; "com.sony"
        // has no trailing dot, so it matches any package that starts with those letters. A null
        // argument throws NullPointerException.
        return (
            appPackage.startsWith("com.android.") ||
            appPackage.startsWith("com.acer.") ||
            appPackage.startsWith("com.agc.") ||
            appPackage.startsWith("com.asus.") ||
            appPackage.startsWith("com.blackberry.") ||
            appPackage.startsWith("com.google.") ||
            appPackage.startsWith("com.hmdglobal.") ||
            appPackage.startsWith("com.htc.") ||
            appPackage.startsWith("com.huawei.") ||
            appPackage.startsWith("com.lge.") ||
            appPackage.startsWith("com.motorola.") ||
            appPackage.startsWith("com.myos.") ||
            appPackage.startsWith("com.nothing.") ||
            appPackage.startsWith("com.oneplus.") ||
            appPackage.startsWith("com.oplus.") ||
            appPackage.startsWith("com.razer.") ||
            appPackage.startsWith("com.samsung.") ||
            appPackage.startsWith("com.sec.") ||
            appPackage.startsWith("com.sony") ||
            appPackage.startsWith("org.lineageos.")
        );
    }

    /**
     * Builds a new configuration, and a new IconRequestSender, on every call; the callbacks inside
     * read analytics and RemoteConfig only when they are invoked.
     */
    @Override
    public hl.a_2 e() {

        // Each setter returns the builder, so the chain ends with a single hl.a_2. Besides the
        // callbacks it sets fixed flags, the number 4051, 27 labels ("#" then A to Z), five hl.b
        // and three hl.g entries, each built from four strings; one hl.b entry has an empty fourth
        // string.
        return new hl.a_2()
            .P(this::handleIconRequest)
            .I(false)
            .M(4051)
            .T(new IconRequestSender())

            .H(new hl.a_2.c() {

                @Override
                public void a(Exception e) {
                    // Forwards errors reported through this callback to ErrorReporter without
                    // logging them here.
                    ErrorReporter.getInstance().recordException(e);
                }

                @Override
                public void b(String event, HashMap<String, Object> params) {

                    // Only String and Integer values are copied; Long, Double, Boolean and null
                    // values are dropped without notice. Example: {screen="home", count=3,
                    // ratio=0.5} is logged with screen and count only.
                    Bundle payload = new Bundle();

                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        if (entry.getValue() instanceof String) {
                            payload.putString(entry.getKey(), (String) entry.getValue());
                        } else if (entry.getValue() instanceof Integer) {
                            payload.putInt(entry.getKey(), (Integer) entry.getValue());
                        }
                    }

                    analytics.logEvent(event, payload);
                }
            })

            .K(new hl.a_2.d() {
                @Override
                public String a(Context context) {
                    // Returns whatever RemoteConfig currently holds for "config"; the builder gets
                    // a getter, so later fetches are seen on the next call.
                    return RemoteConfig.getInstance().getString("config");
                }

                @Override
                public String b(Context context) {
                    return RemoteConfig.getInstance().getString("wallpaper");
                }
            })

            .Q(true)
            .R(true)
            .S(true)
            .L(false)
            .V(true)
            .W("All")
            .O(new String[]{ "New" })
            .J(new String[]{
                "#",
                "A",
                "B",
                "C",
                "D",
                "E",
                "F",
                "G",
                "H",
                "I",
                "J",
                "K",
                "L",
                "M",
                "N",
                "O",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "U",
                "V",
                "W",
                "X",
                "Y",
                "Z"
            })

            .N(new hl.b[]{
                new hl.b(
                    "icon_search",
                    "Need help?",
                    "\nIf you've run into a problem or if you just have a question, you can always reach me at:\n\n\u25b6 support@iconpack.example",
                    "mailto:support@iconpack.example"
                ),
                new hl.b(
                    "icon_ds_video",
                    "Full Step by Step",
                    "\nAre you new to Nova Launcher or curious how to create a homescreen like the ones shown on GooglePlay?\n\n\u25b6 Watch the full tutorial",
                    "https://youtu.be/VIDEO_ID"
                ),
                new hl.b(
                    "icon_deck",
                    "Transparent Icon Backgrounds",
                    "\nBy default, Nova adds a grey background to all icons but you can easily remove those:\n\n\t\t\u2022 Open Nova Launcher\n\t\t\u2022 Tap \u00abLook & Feel\u00bb\n\t\t\u2022 Tap \u00abIcon Style\u00bb\n\t\t\u2022 Tap \u00abReshape Legacy Icons\u00bb\n\t\t\u2022 Set to \u00abOff\u00bb\n\n\u25b6 Watch the video clip",
                    "https://youtube.com/clip/CLIP_ID"
                ),
                new hl.b(
                    "icon_sweetwater",
                    "Samsung One UI",
                    "\nIf you are on a Samsung device with OneUI 3.1 or newer, you can apply icons without the need for an additional launcher\n\n\t\t\u2022 Download \u00abTheme Park\u00bb\n\t\t  (from the Galaxy Store)\n\t\t\u2022 Tap \u00abIcon\u00bb\n\t\t\u2022 Tap \u00abCreate New\u00bb\n\t\t\u2022 Tap the blue \u00abIconpack\u00bb symbol\n\t\t\u2022 Choose Retro Mode",
                    ""
                ),
                new hl.b(
                    "icon_chess_clock",
                    "Digital Clock Stopping",
                    "\nAre you on a Xiaomi, Huawei or Vivo device? Then there are a few more battery settings you need to change:\n\n\t\t\u2022 Go to https://dontkillmyapp.com\n\t\t\u2022 Pick your device\n\t\t\u2022 Follow the instructions :)\n\n\u25b6 View instructions",
                    "https://iconpack.example/dontkillmyapp"
                ),
            })

            .U(new hl.g[]{
                new hl.g(
                    "other_apps_retromode_neon",
                    "Retro Mode - Neon",
                    "I C O N   P A C K\n\nNeo-noir pixel art icons, widgets and wallpapers \u2022 Exclusive for Android",
                    "https://play.google.com/store/apps/details?id=app.alrenex.retro.iconpack.neon"
                ),
                new hl.g(
                    "other_apps_retromode_weather",
                    "Retro Mode - Weather Widget",
                    "W I D G E T\n\nYour local weather but with style! Configurable weather widget with animated pixel art icons and themes.\n\nFor Android 12 and up.",
                    "https://play.google.com/store/apps/details?id=app.alrenex.retro.widget.weather"
                ),
                new hl.g(
                    "transparent",
                    "",
                    "Thank you for using Retro Mode.",
                    "https://iconpack.example/pages/contact"
                ),
            });
    }

    /**
     * Returns false only for the two blocklists, after attaching a message to the request through
     * n; every other path returns true, including any exception. Checks run cheapest first: string
     * matches, then the local prefix test, then network calls, so listed packages and system
     * packages need no HTTP request. Example: a package found on neither store returns true but
     * carries the longer notice.
     */
    public final boolean handleIconRequest(x62 request) {

        try {

            Log.e("PACKAGE REQUEST", request.g());

            String fdroid = "https://f-droid.org/en/packages/" + request.g();
            String gPlay = "https://play.google.com/store/apps/details?id=" + request.g();

            // The first entry needs a prefix match; the others match as substrings anywhere in the
            // package name.
            if (request.g().startsWith("kingmodapk.mobi") ||
                request.g().contains(".xmanager") ||
                request.g().contains(".aptoide.") ||
                request.g().contains("net.bat.store") ||
                request.g().contains("com.positron_it.zlib")
            ) {
                String block = 
                        "This app supports piracy and cannot be themed.\n\n" +
                        "If you feel that this is a mistake, please reach out to support@iconpack.example " +
                        "and I'll be happy to help."
                ;

                request.n(block);
                return false;
            }

            if (request.g().contains("ru.dublgis.dgismobile") ||
                request.g().contains("ru.sberbankmobile") ||
                request.g().contains("com.kapp.youtube.final") ||
                request.g().contains("com.anslayer")
            ) {
                String block = "This app is not listed on Google Play and cannot be themed.";

                request.n(block);
                return false;
            }

            // No need to ask for F-Droid, if Google Play has it
            if (isSystemPackage(request.g()) || isUrlReachable(gPlay) || isUrlReachable(fdroid)) {
                return true;
            }

            String overwrite =
                    "This app is not listed on Google Play.\n\n" +
                    "If the app is a system app (e.g. camera, gallery, etc.) then this is normal " +
                    "and no reason to worry. An icon request may be discarded if:\n\n" +
                    "\t\u2022 the app is illegal (e.g. patchers)\n" +
                    "\t\u2022 it is NSFW (not safe for work)\n" +
                    "\t\u2022 it is nowhere officially released\n\n" +
                    "If you're unsure before making a request, reach out to me at support@iconpack.example " +
                    "and I'll be happy to help.";

            // The request still proceeds; only the notice is attached to it.
            request.n(overwrite);

        } catch (Exception e) {

        }

        // Reached after the notice is attached or after any exception, so failures never block a
        // request.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);

        ErrorReporter.getInstance().setCollectionEnabled(true);

        // analytics is assigned above before this listener is registered, because storeId uses it
        // when the ID arrives.
        FirebaseInstallations.getInstance()
                .getId()
                .addOnSuccessListener(this::storeId);

        // getInstallSourceInfo exists from API 30 (R); older releases use getInstallerPackageName.
        // An exception on the newer path leaves installSource unchanged, and the null check below
        // then turns it into "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo source = getPackageManager().getInstallSourceInfo(getPackageName());
                installSource = source.getInstallingPackageName();
            } catch (Exception e) {

            }
        } else {
            installSource = getPackageManager().getInstallerPackageName(this.getPackageName());
        }

        // A null installer becomes a fixed string, so the "src" key and user property are always
        // set.
        if (installSource == null) {
            installSource = "unknown";
        }

        ErrorReporter.getInstance().setCustomKey("src", installSource);
        analytics.setUserProperty("src", installSource);

        // This runs after the setCollectionEnabled(true) call above, so when "widget" is set the
        // false here is the last value passed.
        if (RemoteConfig.getInstance().getBoolean("widget")) {
            ErrorReporter.getInstance().setCollectionEnabled(false);
            // Tags both crash reports and analytics with the build tag only when the flag is set.
            ErrorReporter.getInstance().setCustomKey("arr", BuildInfo.tag);
            analytics.setUserProperty("arr", BuildInfo.tag);
        }
    }

    /**
     * Runs when the installation ID task succeeds; it sets the static field first, so getCurrentId
     * returns the same ID that analytics and ErrorReporter receive.
     */
    public final void storeId(String id) {
        currentId = id;

        analytics.setUserProperty("id", id);
        ErrorReporter.getInstance().setCustomKey("id", currentId);
    }
}

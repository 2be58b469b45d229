/*
 * Sets up the Firebase services the app uses and calls the base onCreate only after that. It
 * initialises Firebase, sets a one-hour minimum fetch interval and local defaults for remote
 * config, starts a fetch and installs App Check with Play Integrity. It also tags error reports
 * with the installation ID once that lookup finishes. y() returns MainActivity.class.
 */
package app.alrenex.retro.iconpack.activities;

import android.os.Bundle;

import app.alrenex.retro.iconpack.R;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

import o.ErrorReporter;
import o.RemoteConfig;
import o.fm;

public class SplashActivity extends fm {

    @Override
    public Class y() {
        return MainActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup services
        FirebaseApp.initializeApp(getApplicationContext());

        // Setup Remote Config
        RemoteConfig.getInstance().setConfigSettings(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build());

        // Get and store the unique ID
        FirebaseInstallations.getInstance()
                .getId()
                .addOnCompleteListener(SplashActivity::storeUserId);

        // Load remote config and store fallback
        RemoteConfig.getInstance().fetchAndActivate();
        // Defaults cover any key the fetched config lacks. The two JSON strings come from bundled
        // resources. "requests" is true, so MainActivity.b() runs its base behaviour unless
        // fetched config says otherwise, and "request_filter" is false.
        RemoteConfig.getInstance().setDefaults(new HashMap<String, Object>() {{
            put("config", getResources().getString(R.string.config_json));
            put("wallpaper", getResources().getString(R.string.wallpaper_json));
            put("requests", true);
            put("request_filter", false);
        }});

        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());

        // The base onCreate runs last, so everything above is configured before it starts.
        super.onCreate(savedInstanceState);
    }

    /**
     * The ID is stored only when the task succeeded.
     */
    private static void storeUserId(Task<String> t) {
        // On success, the installation ID becomes the "id" custom key attached to later error
        // reports.
        if(t.isSuccessful()) {
            ErrorReporter.getInstance().setCustomKey("id", t.getResult());
        }
    }

}

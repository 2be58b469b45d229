// Stand-in for the app check service: keeps the provider factory installed on it.
package com.google.firebase.appcheck;

import android.util.Log;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public final class FirebaseAppCheck {

    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    public volatile PlayIntegrityAppCheckProviderFactory factory;

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing else happens here; the real service then starts obtaining App Check tokens.
     */
    public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) {
        this.factory = factory;
        Log.d("AppCheck", "provider factory installed");
    }
}

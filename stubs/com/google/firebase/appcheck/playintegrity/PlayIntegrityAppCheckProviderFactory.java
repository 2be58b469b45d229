// Stand-in for the app check provider factory (device integrity).
package com.google.firebase.appcheck.playintegrity;

/**
 * Builds no providers, unlike the real factory.
 */
public final class PlayIntegrityAppCheckProviderFactory {

    private static final PlayIntegrityAppCheckProviderFactory INSTANCE = new PlayIntegrityAppCheckProviderFactory();

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }
}

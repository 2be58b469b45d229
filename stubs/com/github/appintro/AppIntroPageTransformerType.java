// Stand-in for the onboarding library's page transformer types: only Depth, kept by AppIntro2 and otherwise unused.
package com.github.appintro;

/**
 * Only Depth exists here; the library also has Fade, Zoom and others.
 */
public abstract class AppIntroPageTransformerType {
    public static final class Depth extends AppIntroPageTransformerType {
        public static final Depth INSTANCE = new Depth();

        private Depth() {
        }
    }
}

/*
 * Holds one compile-time constant string for the build tag.
 */
package common;

/**
 * The build's tag: the version the icon-request sender reports as requested_for_version.
 */
public final class BuildInfo {
    public static final String tag = "1.13.0";
}

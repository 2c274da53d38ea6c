package org.priroto.messages;

/**
 * Build settings, filled in by Maven from the properties of pom.xml (override with -D...).
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("${pbx.debug}");
    /** Demo PBX endpoint of the sign-in dialog. */
    public static final String PBX_DEMO_ENDPOINT = "${pbx.demo.endpoint}";
    /** Fixture PBX endpoint of the debug acceptance slice. */
    public static final String PBX_FIXTURE_ENDPOINT = "${pbx.fixture.endpoint}";
}

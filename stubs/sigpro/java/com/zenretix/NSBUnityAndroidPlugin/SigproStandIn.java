// Stand-in for Sigpro-lib, the maker's native signal library, which no registry serves: test helper that
// lets a test's own call choose the edition that the Sigpro-lib stand-in (stubs/sigpro/sigpro.c) reports.
package com.zenretix.NSBUnityAndroidPlugin;

public class SigproStandIn {
    static { System.loadLibrary("Sigpro-lib"); }

    /** BASIC, STANDARD, STANDARD_PLUS or ZENRETIX. */
    public static native void setEdition(String edition);
}

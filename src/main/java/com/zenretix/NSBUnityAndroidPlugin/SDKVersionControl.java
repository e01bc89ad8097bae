package com.zenretix.NSBUnityAndroidPlugin;

/**
 * Allows for easy interfacing with JNI library to provide version controllable plugin
 */

public class SDKVersionControl {
    // Load JNI libraries
    static {
        // Runs once on first use of the class, so the native methods below are bound; a missing
        // library raises UnsatisfiedLinkError.
        LoadJNILibs();
    } // end of static initialization to libraries

    /**
     * Load Libraries
     */
    public static void LoadJNILibs() {
        System.loadLibrary("Sigpro-lib");
    } // end of LoadJNILibs() method

    public static native String GetPluginVersion();
    public static native boolean isZenretix();
    public static native boolean isBasic();
    public static native boolean isStandard();
    public static native boolean isStandardPlus();
}

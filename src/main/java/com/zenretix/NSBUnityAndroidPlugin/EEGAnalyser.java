/*
 * Binds Java method signatures to functions in the native library loaded when the class
 * initializes; every method is static and native, so all computation happens in that library.
 */
package com.zenretix.NSBUnityAndroidPlugin;

public class EEGAnalyser {
    public static native void AnalyseEEG(int[]eegData,int dataLen,int versionCode);

    public static native void AnalyseFloatEEG(float[]eegData,int dataLen,int versionCode);

    public static native void ChangeAttentionModel(double[]weights,double[]min,double[]max);

    public static native double[] GetFilteredData(int channel);

    public static native  void FilterEEGData(int[]eegData,int dataLen,int versionCode);
    public static native  void FilterEEGDataByVersion(float[]eegData,int dataLen,int versionCode,int osVersion);

    public static native float[] GetMentalState(int version);

    public static native float[] GetABDTRaw(int version);
    public static native float[] GetABDT(int version);

    public static native float[] Get5060Hz(int version);

    public static native float[] GetABDTNorm(int version);

    public static native boolean[] GetChannelOK(int version);

    public static native boolean GetSignalReady(int version);

    public static native String GetEnvironmentData(int level);

    public static native boolean SetEnvironmentThreshold(int level,String data);

    public static native void AnalyseEEGByVersion(float[]eegData,int dataLen,int versionCode, int osType);
    static {
        System.loadLibrary("Sigpro-lib");
    }
}

/*
 * Holds the Output and zfinal arrays given to the constructor, without copying.
 */
package com.zenretix.NSBUnityAndroidPlugin;

class RTFilter {
    double[] Output;
    double[] zfinal;
    RTFilter(double[] Out, double[] zf) {
        this.Output = Out;
        this.zfinal = zf;
    }
}

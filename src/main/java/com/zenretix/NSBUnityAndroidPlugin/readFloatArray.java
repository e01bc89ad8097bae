package com.zenretix.NSBUnityAndroidPlugin;

/**
 * Wraps the array that the EEG delegate hands to Unity, which reads it through get and length.
 */
public class readFloatArray {
	private final float[] values;

	public readFloatArray(float[] values) {
		this.values = values;
	}

	public float get(int index) {
		return values[index];
	}

	public int length() {
		return values.length;
	}
}

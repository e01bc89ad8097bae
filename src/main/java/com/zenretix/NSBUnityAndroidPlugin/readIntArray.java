package com.zenretix.NSBUnityAndroidPlugin;

/**
 * Wraps the array that the EEG delegate hands to Unity, which reads it through get and length.
 */
public class readIntArray {
	private final int[] values;

	public readIntArray(int[] values) {
		this.values = values;
	}

	public int get(int index) {
		return values[index];
	}

	public int length() {
		return values.length;
	}
}

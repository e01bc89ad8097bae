package com.zenretix.NSBUnityAndroidPlugin;

/**
 * Wraps the array that the EEG delegate hands to Unity, which reads it through get and length.
 */
public class readBoolArray {
	private final boolean[] values;

	public readBoolArray(boolean[] values) {
		this.values = values;
	}

	public boolean get(int index) {
		return values[index];
	}

	public int length() {
		return values.length;
	}
}

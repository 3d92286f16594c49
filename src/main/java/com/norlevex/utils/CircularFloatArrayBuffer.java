package com.norlevex.utils;

/**
 * A fixed number of floats; once full, each append overwrites the oldest value. get(0) is the
 * oldest value held.
 */
public class CircularFloatArrayBuffer {

	protected final float[] values;
	protected int start;
	protected int size;

	public CircularFloatArrayBuffer(int capacity) {
		values = new float[capacity];
	}

	public void append(float value) {
		if (size < values.length) {
			values[(start + size++) % values.length] = value;
		} else {
			values[start] = value;
			start = (start + 1) % values.length;
		}
	}

	public float get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
		}
		return values[(start + index) % values.length];
	}

	public int size() {
		return size;
	}

	public void clear() {
		start = 0;
		size = 0;
	}
}

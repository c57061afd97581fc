/*
 * Stand-in for Samsung's S Pen library (a device is not rebuilt here): this machine has no S Pen,
 * so the app takes its own finger-drawing path.
 */
package com.samsung.sdraw;

public final class SDrawLibrary {
	private SDrawLibrary() {
	}

	public static boolean isSupportedModel() {
		return false;
	}
}

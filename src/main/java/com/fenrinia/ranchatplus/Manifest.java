/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fenrinia.ranchatplus;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.fenrinia.ranchatplus.permission.C2D_MESSAGE";
	}
}

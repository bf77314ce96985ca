/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.bralevia.slam.book;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.bralevia.slam.book.permission.C2D_MESSAGE";
	}
}

/*
 * Exposes a permission name string as a compile-time constant.
 */
package com.pelvalin.makemoney;

public final class Manifest {
	
    public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.pelvalin.makemoney.permission.C2D_MESSAGE";
	}
}

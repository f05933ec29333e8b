/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.pridevex.mydays;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pridevex.mydays.permission.C2D_MESSAGE";
    }
}

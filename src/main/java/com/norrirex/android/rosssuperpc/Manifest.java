/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norrirex.android.rosssuperpc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrirex.android.rosssuperpc.permission.C2D_MESSAGE";
    }
}

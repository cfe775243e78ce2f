/*
 * Holds the string constant naming the app's C2D_MESSAGE permission.
 */
package com.meltanor.quartz;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.meltanor.quartz.permission.C2D_MESSAGE";
    }
}

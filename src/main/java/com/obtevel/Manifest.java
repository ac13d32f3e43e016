/*
 * Holds the custom JPUSH_MESSAGE permission name as a constant under Manifest.permission.
 */
package com.obtevel;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.obtevel.permission.JPUSH_MESSAGE";
    }
}

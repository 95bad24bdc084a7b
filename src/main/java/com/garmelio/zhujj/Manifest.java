/*
 * Holds the app's custom push-message permission name in a nested permission class.
 */
package com.garmelio.zhujj;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.garmelio.zhujj.permission.JPUSH_MESSAGE";
    }
}

/*
 * Exposes the push C2D_MESSAGE permission name as a dot-prefixed string constant.
 */
package nornedex.android.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".push.permission.C2D_MESSAGE";
    }
}

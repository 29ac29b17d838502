/*
 * Exposes the app's message permission name as a string constant.
 */
package ua.com.melvavan.adonis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ua.com.melvavan.adonis.permission.C2D_MESSAGE";
    }
}

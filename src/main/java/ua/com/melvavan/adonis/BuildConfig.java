package ua.com.melvavan.adonis;

/**
 * Build flags. RestClient prints its requests and responses only when DEBUG is set.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}

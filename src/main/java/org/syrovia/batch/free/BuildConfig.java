package org.syrovia.batch.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

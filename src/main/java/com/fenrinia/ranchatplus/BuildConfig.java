package com.fenrinia.ranchatplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

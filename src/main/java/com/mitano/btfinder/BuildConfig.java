package com.mitano.btfinder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

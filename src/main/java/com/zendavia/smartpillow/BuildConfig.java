package com.zendavia.smartpillow;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

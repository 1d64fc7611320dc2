package com.solderel.nddaily;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

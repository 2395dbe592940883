package com.lanvetor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

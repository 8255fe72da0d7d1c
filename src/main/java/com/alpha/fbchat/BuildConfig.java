package com.alpha.fbchat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.galmevo.smarthome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

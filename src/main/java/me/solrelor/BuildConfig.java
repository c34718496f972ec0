package me.solrelor;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

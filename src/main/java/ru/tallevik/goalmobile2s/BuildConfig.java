package ru.tallevik.goalmobile2s;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.tallevik.goalmobile2s";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 206;
    public static final String VERSION_NAME = "4.134";
}

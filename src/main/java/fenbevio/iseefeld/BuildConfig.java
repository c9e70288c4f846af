package fenbevio.iseefeld;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

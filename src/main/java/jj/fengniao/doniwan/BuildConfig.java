package jj.fengniao.doniwan;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

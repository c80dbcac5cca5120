package com.nortetix;

/**
 * The operating system this JVM runs on, as told by the os.name system property.
 */
public enum Platform {
    windows(false), mac(true), linux(true), solaris(true), other(false);

    public static final Platform current = forName(System.getProperty("os.name"));

    /**
     * Whether the platform has a Unix file system layout, e.g. a /tmp folder.
     */
    public final boolean unixLike;

    Platform(boolean unixLike) {
        this.unixLike = unixLike;
    }

    static Platform forName(String osName) {
        String name = osName.toLowerCase();
        if (name.startsWith("windows"))
            return windows;
        if (name.startsWith("mac"))
            return mac;
        if (name.contains("linux"))
            return linux;
        if (name.contains("sunos") || name.contains("solaris"))
            return solaris;
        return other;
    }
}

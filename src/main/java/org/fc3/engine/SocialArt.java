package org.fc3.engine;

/** Package name under which the overlay art resources are looked up. */
final class SocialArt {
    /**
     * Equal to this class's own package name.
     */
    static final String RES_PKG = "org.fc3.engine";
}

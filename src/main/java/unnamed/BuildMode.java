/*
 * Holder read by LicenseManager only as a static int and used as a lock object
 * (synchronized (BuildMode.class)); it carries no behaviour of its own.
 */
package unnamed;

public abstract class BuildMode {
    public static int level;
}

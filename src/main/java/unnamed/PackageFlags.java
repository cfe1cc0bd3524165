package unnamed;

import android.content.pm.PackageManager;

/** Flags for PackageManager.getApplicationInfo on Android 13 and later. */
public final class PackageFlags {
    private PackageFlags() {
    }

    /** Asks for the application's manifest meta-data. */
    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }
}

package com.selrara.chame;

import java.io.File;

/**
 * The host's part that Robolectric leaves out: a phone always sets the application's native
 * library folder, which SoLoader reads. Everything else is MainApplication's own.
 */
public class HostMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File lib = new File(getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        super.onCreate();
    }
}

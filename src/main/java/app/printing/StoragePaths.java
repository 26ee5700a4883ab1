/*
 * Holds app directory paths as static strings. The derived paths are computed once at class load
 * from rootDir, so callers must run updatePaths after assigning rootDir. The scanner paths depend
 * only on external storage and never change.
 */
package app.printing;

import android.os.Environment;

public class StoragePaths {

    public static String rootDir = "";

    public static String tempDir = rootDir + "/temp/";
    public static String shareDir = rootDir + "/share/";
    public static String croppedDir = rootDir + "/cropped/";
    public static String dropboxDir = tempDir + "dropbox/";
    private static final String picturesDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/";
    public static String scannerDir = picturesDir + "nemonic Scanner/";
    public static String scannerOutputDir = picturesDir + "nemonic Scanner/";

    public static void updatePaths()
    {
        tempDir = rootDir + "/temp/";
        shareDir = rootDir + "/share/";
        croppedDir = rootDir + "/cropped/";
        dropboxDir = tempDir + "dropbox/";
    }
}

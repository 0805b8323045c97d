/*
 * Resolves and creates app folders on external storage: a root named after the package inside the
 * external storage directory, and a review folder inside that root. Each method returns the
 * absolute path, or an empty string when context is null, storage is not mounted, or mkdirs fails.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ReviewDirs {

    public static String getReviewDir(Context context) {
        String dir = getStorageDir(context) + "/review";
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                return "";
            }
        }
        return dir;
    }

    public static String getStorageDir(Context context) {
        if (context == null)
            return "";
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return "";
        }

        String packageName = context.getPackageName();
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + packageName;
        File file = new File(rootDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return "";
            }
        }
        return rootDir;
    }
}

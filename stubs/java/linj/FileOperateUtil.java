/*
 * Stand-in for the camera/album helper's file utilities. Written from the app's callers only
 * (WorkCameraActivity, ClickThumbActivity, UploadWorkFragment): photos are kept per subject root
 * (kk_chinese_teacher, kk_math_teacher, kk_english_teacher); type 1 is the full-size image folder and
 * type 2 the thumbnail folder, and an image and its thumbnail share one file name.
 *
 * Layout: <app external files dir>/<rootPath>/image and <app external files dir>/<rootPath>/thumbnail
 * (falling back to the app's internal files dir, then the external storage root, when the former is
 * unavailable).
 */
package linj;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileOperateUtil {

    private static final String IMAGE_FOLDER = "image";
    private static final String THUMBNAIL_FOLDER = "thumbnail";

    private static long sLastNameStamp;

    private FileOperateUtil() {
    }

    /**
     * Returns the absolute path of the folder for the given type (1 = images, 2 = thumbnails) under
     * rootPath. Never returns null; a null or empty rootPath yields the type folder directly under
     * the base directory. The folder is not created here.
     */
    public static String getFolderPath(Context context, int type, String rootPath) {
        File base = null;
        if (context != null) {
            base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
        }
        if (base == null) {
            base = Environment.getExternalStorageDirectory();
        }
        File root = (rootPath == null || rootPath.length() == 0) ? base : new File(base, rootPath);
        return new File(root, type == 2 ? THUMBNAIL_FOLDER : IMAGE_FOLDER).getAbsolutePath();
    }

    /**
     * Lists the files directly in folder whose name ends with suffix (any file when suffix is null).
     * Returns null when the folder does not exist.
     */
    public static List<File> listFiles(String folder, String suffix) {
        if (folder == null) {
            return null;
        }
        File dir = new File(folder);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<File> result = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile() && (suffix == null
                    || file.getName().toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US)))) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Sorts by file name, which createFileNmae makes a fixed-width time stamp, so name order is the
     * order the photos were taken in and an image list and its thumbnail list sort the same way.
     * ascending true puts the oldest first and the newest last.
     */
    public static void sortList(List<File> list, final boolean ascending) {
        if (list == null) {
            return;
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = a.getName().compareTo(b.getName());
                return ascending ? c : -c;
            }
        });
    }

    /** Returns a new unique file name: a millisecond time stamp followed by ext (e.g. ".jpg"). */
    public static synchronized String createFileNmae(String ext) {
        long stamp = System.currentTimeMillis();
        if (stamp <= sLastNameStamp) {
            stamp = sLastNameStamp + 1;
        }
        sLastNameStamp = stamp;
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(stamp));
        return ext == null ? name : name + ext;
    }

    /**
     * Deletes the file at path; when it is a full-size image, also deletes its same-named thumbnail.
     * A missing file is not an error. Returns whether the file at path was deleted.
     */
    public static boolean deleteSourceFile(String path, Context context) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        boolean deleted = file.isFile() && file.delete();
        File folder = file.getParentFile();
        if (folder != null && IMAGE_FOLDER.equals(folder.getName()) && folder.getParentFile() != null) {
            File thumb = new File(new File(folder.getParentFile(), THUMBNAIL_FOLDER), file.getName());
            if (thumb.isFile()) {
                thumb.delete();
            }
        }
        return deleted;
    }
}

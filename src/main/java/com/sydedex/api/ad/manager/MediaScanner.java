/*
 * Finds ad media files in "Bubo" folders and publishes them to AdDataStore by storage type. Type 2
 * is the folder under the app's external files directory, and type 3 is the folders on other
 * mounted volumes, which are found through reflection on StorageManager. Each file is tagged 1 for
 * video or 2 for image by its extension, and other files are ignored. Mount changes drop the
 * type-3 list, then either rescan volumes or only tell AdPlayManager to refresh.
 */
package com.sydedex.api.ad.manager;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.sydedex.api.ad.data.MediaFile;
import com.sydedex.api.common.util.EmptyUtils;
import com.sydedex.api.common.util.FileUtils;
import com.sydedex.api.common.util.Logger;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    private String[] videoExtensions = {".mp4", ".3gp", ".avi", ".mov", ".mkv"};
    private String[] imageExtensions = {".png", ".jpg", "jpeg", ".webp", ".gif", ".bmp"};

    public MediaScanner() {

    }

    /**
     * The initial scan passes false, so no play update is triggered here.
     */
    public void scanAll() {
        scanExternalVolumes(false);
        scanInternal();
    }

    /**
     * scan ad folder in external storage devices
     */
    public void scanStorage(boolean update) {
        // The old external list is always dropped first, so an unmount leaves only internal media
        // for updatePlay to use.
        AdDataStore.getInstance().removeMediaFiles(3);
        if (update) {
            scanExternalVolumes(true);
        } else {
            AdPlayManager.getInstance().updatePlay();
        }
    }

    private void scanInternal() {
        ArrayList<MediaFile> files = new ArrayList<>();
        String internalPath = FileUtils.getExternalFilesDirectory() + File.separator + "Bubo";
        scanDirectory(files, internalPath, 2);
        // An empty result does not replace the stored type-2 list, so files found by an earlier
        // scan stay listed.
        if (EmptyUtils.isCollectionNotEmpty(files)) {
            AdDataStore.getInstance().putMediaFiles(files, 2);
        }
    }

    private void scanExternalVolumes(boolean update) {
        ArrayList<MediaFile> externalFiles = new ArrayList<>();
        List<String> storagePaths = getStoragePaths(CoreUtil.getContext());
        for (String storagePath : storagePaths) {
            String externalPath = storagePath + File.separator + "Bubo";
            scanDirectory(externalFiles, externalPath, 3);
        }
        // updatePlay runs only when at least one external file was found; after a mount with an
        // empty Bubo folder, the type-3 list stays removed and no update is sent.
        if (EmptyUtils.isCollectionNotEmpty(externalFiles)) {
            AdDataStore.getInstance().putMediaFiles(externalFiles, 3);
            if (update) {
                AdPlayManager.getInstance().updatePlay();
            }
        }
    }

    private void scanDirectory(ArrayList<MediaFile> files, String dir, int type) {
        Logger.defaultLogger.i("path = " + dir);
        File folder = new File(dir);
        // mkdir creates only the last directory level and its result is ignored; if the folder is
        // still missing, listFiles returns null and nothing is added.
        if (!folder.exists()) {
            folder.mkdir();
        }
        File[] children = folder.listFiles();
        if (null != children) {
            // Only the folder's direct children are checked; subdirectories are not searched.
            for (File file : children) {
                if (file.isFile()) {
                    String absolutePath = file.getAbsolutePath();
                    Logger.defaultLogger.i("absolutePath = " + absolutePath);
                    // The video test runs first, so a path matching both lists is recorded as
                    // video.
                    if (isVideoFile(absolutePath)) {
                        files.add(new MediaFile(1, type, absolutePath));
                    } else if (isImageFile(absolutePath)) {
                        files.add(new MediaFile(2, type, absolutePath));
                    }
                }
            }
        }
    }

    /**
     * check file is video file
     *
     * @param path filepath
     * @return true if is video file
     */
    private boolean isVideoFile(String path) {
        boolean flag = false;
        for (String extension : videoExtensions) {
            // Matching uses a case-sensitive endsWith, so "clip.MP4" is not recognized.
            if (path.endsWith(extension)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * check file is image file
     *
     * @param path filepath
     * @return true if is image file
     */
    private boolean isImageFile(String path) {
        boolean flag = false;
        for (String extension : imageExtensions) {
            if (path.endsWith(extension)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public List<String> getStoragePaths(Context context) {
        List<String> mounts = new ArrayList<>();
        // The primary external storage path is left out, so only the other volumes' "Bubo" folders
        // become type 3.
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            Class storageVolumeClazz;
            Method getVolumeList;
            Method getPath;
            try {
                storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                // getVolumeList and StorageVolume.getPath are reached through reflection; if any
                // lookup or call throws, the error is logged and the paths gathered so far are
                // returned.
                getVolumeList = sm.getClass().getMethod("getVolumeList");
                getPath = storageVolumeClazz.getMethod("getPath");
                Object result = getVolumeList.invoke(sm);
                int length = result == null ? 0 : Array.getLength(result);
                Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String storagePath = (String) getPath.invoke(storageVolumeElement);
                    // The comparison ignores case. Example: a volume at "/storage/ABCD-1234" is
                    // added, while one equal to the primary path is skipped.
                    if (EmptyUtils.isStringNotEmpty(storagePath) && !storagePath.equalsIgnoreCase(internalPath)) {
                        mounts.add(storagePath);
                    }
                    // isRemovable is only logged and does not affect which paths are returned.
                    boolean isRemovableResult = (boolean) isRemovable.invoke(storageVolumeElement);
                    Logger.defaultLogger.i("mounted path i=" + i + " , storagePath=" + storagePath + " , isRemovableResult=" + isRemovableResult);
                }
            } catch (Throwable e) {
                Logger.sdkLogger.d(Log.getStackTraceString(e));
            }
        }

        return mounts;
    }

}

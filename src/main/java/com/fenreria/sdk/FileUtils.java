/*
 * Static helpers for the "offlineweb" cache directory: find or create it under the app's cache
 * dir, derive a file name from a URL, then look up, size and delete files there, plus a comparator
 * ordering files by modification time. Lookup and deletion depend on buildCacheKey producing the
 * same name for the same URL each time.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

public class FileUtils {
    /**
     * Orders files by ascending modification time, so sorting puts the oldest file first.
     */
    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File file, File file2) {
            if (file.lastModified() > file2.lastModified()) {
                return 1;
            } else if (file.lastModified() == file2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Marks a file as just used by setting its modification time to now.
     */
    public static synchronized void touchFile(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Returns the absolute path only when a file with the URL's key exists, otherwise null.
     */
    public static String findCachedFile(String cachePath, String url, boolean normalizeUrl) {
        String filename = buildCacheKey(url, normalizeUrl);

        final File file = new File(cachePath, filename);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    public static String buildCacheKey(String url, boolean normalizeUrl) {
        // HTTP URL合并处理
        if (normalizeUrl) {
            url = UrlKeys.normalize(url);
        }

        // The key is Integer.toHexString of the URL's hashCode followed by HashUtils.hash of the
        // URL; for example a hashCode of -1 gives the prefix "ffffffff".
        return Integer.toHexString(url.hashCode()) + HashUtils.hash(url);
    }

    public static long getCacheSize(Context context) {
        return getDirectorySize(getCacheDirectory(context));
    }

    /**
     * Gives 0 for a null path, a missing path or a path that is not a directory.
     */
    public static long getDirectorySize(String cachePath) {
        if (cachePath == null) {
            return 0;
        }

        final File cacheDir = new File(cachePath);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return 0;
        }

        return FileUtil.getSize(cacheDir);
    }

    public static String getCacheDirectory(Context context) {
        String cache;
        // The external cache directory is used only when the internal one is unavailable.
        if (context.getCacheDir() != null) {
            cache = context.getCacheDir() + File.separator + "offlineweb";
        } else {
            cache = context.getExternalCacheDir() + File.separator + "offlineweb";
        }

        File cacheDir = new File(cache);
        if (!cacheDir.exists()) {
            // mkdir creates only the last path segment; on failure null is returned, and callers
            // must handle that.
            boolean mkdirSuccess = cacheDir.mkdir();

            if (!mkdirSuccess) {
                return null;
            }
        }

        return cache;
    }

    public static String getCachedFilePath(Context context, String url, boolean normalizeUrl) {
        return findCachedFile(getCacheDirectory(context), url, normalizeUrl);
    }

    /**
     * fileName is a plain name inside the cache directory, such as a buildCacheKey result; returns
     * false when the file is missing or cannot be deleted.
     */
    public static boolean deleteCachedFile(Context context, String fileName) {
        String cachePath = getCacheDirectory(context);
        final File file = new File(cachePath, fileName);
        if (file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }
}

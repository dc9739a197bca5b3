/*
 * Reads and writes per-page JSON configs stored as files in the cache directory, named by the page
 * URL's cache key plus "_config", and maps them to CachedPage with Gson using lower-case
 * underscore field names. When observation is on, a FileObserver on that directory forwards
 * create, close-write and delete events for config files to the listener set through setListener.
 * loadConfigs scans the directory and, when asked, checks that each config's cached files and
 * their header files still exist, clearing missing entries and writing the corrected config back.
 * saveConfig merges a new config with any stored one for the same page before writing it.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存页面配置文件读写类
 *
 * 配置文件命名方式：{url的hash}_config
 */

public class OfflineConfigStore {
    /**
     * Suffix that separates config files from the resource and header files in the same directory.
     */
    private static final String CONFIG_SUFFIX = "_config";

    private Context context;
    /**
     * Held in a field because a FileObserver stops delivering events once it is garbage collected.
     */
    private ConfigObserver observer;
    private Gson gson;
    /**
     * May be null; events that arrive before setListener is called are dropped.
     */
    private ConfigListener listener;

    public interface ConfigListener {
        void onConfigCreated(String config);
        void onConfigModified(String config);
        void onConfigDeleted(String config);
    }

    public OfflineConfigStore(Context context) {
        this(context, true);
    }

    /**
     * Watching starts only when the cache directory exists and observeFileChanges is true.
     */
    public OfflineConfigStore(Context context, boolean observeFileChanges) {
        this.context = context;
        this.gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath != null && observeFileChanges) {
            this.observer = new ConfigObserver(cachePath);
            observer.startWatching();
        }
    }

    /**
     * Normalizes the URL, so two spellings that share a normalized form map to one config file.
     */
    public static String getConfigFileName(String configUrl) {
        return FileUtils.buildCacheKey(configUrl, true) + CONFIG_SUFFIX;
    }

    public static boolean isConfigFileName(String fileName) {
        return fileName != null && fileName.endsWith(CONFIG_SUFFIX);
    }

    /**
     * onEvent runs on the observer's own background thread, not the main thread, so listeners must
     * not assume a calling thread.
     */
    private class ConfigObserver extends FileObserver {
        public ConfigObserver(String path) {
            // watch the directory for create, close-write and delete events
            super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String path) {
            // path is the file name relative to the watched directory and may be null;
            // isConfigFileName rejects null and all non-config files.
            if (!isConfigFileName(path)) {
                return;
            }

            if (event == FileObserver.CREATE) {
                if (listener != null) {
                    listener.onConfigCreated(path);
                }
            } else if (event == FileObserver.CLOSE_WRITE) {
                if (listener != null) {
                    listener.onConfigModified(path);
                }
            } else if (event == FileObserver.DELETE) {
                if (listener != null) {
                    listener.onConfigDeleted(path);
                }
            }
        }
    }

    /**
     * Returns null when the cache directory is unavailable or the name does not point to an
     * existing regular file.
     */
    public File getConfigFile(String configFileName) {
        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath == null) {
            return null;
        }

        File file = new File(cachePath, configFileName);
        if (file.exists() && file.isFile()) {
            return file;
        }

        return null;
    }

    public List<CachedPage> getConfigs() {
        return loadConfigs(true);
    }

    /**
     * Returns null when the directory is unavailable or cannot be listed, and an empty list when
     * it holds no readable config; files that fail to parse are skipped.
     */
    public List<CachedPage> loadConfigs(boolean useCache) {
        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath == null) {
            return null;
        }

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return null;
        }

        File[] caches = cacheDir.listFiles();
        if (caches == null) {
            return null;
        }

        List<CachedPage> configs = new ArrayList<>();
        for (File file : caches) {
            if (OfflineConfigStore.isConfigFileName(file.getName())) {
                CachedPage config = readConfigFile(file);
                if (config != null) {
                    // A config with missing files is rewritten through saveConfig, which merges it
                    // with the file just read, and under observation also produces a modified
                    // event for the listener.
                    if (useCache && !validateConfigFiles(config)) {
                        // 配置文件中部分资源文件不存在，更新配置文件以减少动态校验的消耗
                        saveConfig(config);
                    }
                    configs.add(config);
                }
            }
        }

        return configs;
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the config has no HTML resource, the directory is unavailable, or JSON
     * conversion or writing fails; otherwise returns the config actually written, with its
     * last-modified time taken from the file.
     */
    public CachedPage saveConfig(CachedPage pageConfig) {
        CachedPage.CachedResource htmlAssetConfig = pageConfig.getHtmlResource();
        if (htmlAssetConfig == null) {
            Log.e("OfflineConfigStore", "saveConfig error: htmlAssetConfig is null.");
            return null;
        }

        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "saveConfig error: cachePath is null.");
            return null;
        }

        // The file name comes from the HTML resource's URL, so each page has one config file.
        final String fileName = getConfigFileName(htmlAssetConfig.getUrl());
        final String filePath = cachePath + File.separator + fileName;
        final File file = new File(filePath);

        if (file.exists()) {
            // 合并配置
            // 配置文件中已有对应页面的配置文件，需要合并处理
            CachedPage oldConfig = readConfigFile(file);
            if (oldConfig != null) {
                // What gets written is the result of merging the new config with the stored one,
                // not the argument as passed.
                pageConfig = pageConfig.merge(oldConfig);
            }
        }

        final String jsonConfig = gson.toJson(pageConfig);
        if (jsonConfig == null) {
            Log.e("OfflineConfigStore", "saveConfig error: convert config to json error.");
            return null;
        }

        try {
            FileUtil.writeString(file, jsonConfig, "utf-8", false);
        } catch (IOException e) {
            Log.e("OfflineConfigStore", "saveConfig error", e);
            return null;
        }

        // Taken from the file after writing so the in-memory config matches what later reads
        // report.
        pageConfig.setLastModified(file.lastModified());

        return pageConfig;
    }

    /**
     * Returns false when the directory is unavailable, the file is missing or deletion fails.
     */
    public boolean deleteConfig(String url) {
        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "deleteConfig error: cachePath is null.");
            return false;
        }

        final String fileName = getConfigFileName(url);
        final String filePath = cachePath + File.separator + fileName;
        final File file = new File(filePath);

        if (file.exists()) {
            return file.delete();
        } else {
            Log.e("OfflineConfigStore", "deleteConfig error: file '" + fileName + "' not exists.");
            return false;
        }
    }

    /**
     * 根据url读取配置文件
     */
    public CachedPage getConfig(String url) {
        final String cachePath = FileUtils.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "getConfig error: cachePath is null.");
            return null;
        }

        final String fileName = getConfigFileName(url);
        final String filePath = cachePath + File.separator + fileName;
        final File file = new File(filePath);

        if (file.exists()) {
            return readConfigFile(file);
        } else {
            Log.e("OfflineConfigStore", "getConfig error: file not exists.");
        }

        return null;
    }

    public CachedPage loadConfig(String configFileName) {
        File configFile = getConfigFile(configFileName);
        if (configFile == null) {
            return null;
        }
        return readConfigFile(configFile);
    }

    /**
     * Returns null on read or parse failure; the last-modified time comes from the file's
     * modification time rather than from the JSON.
     */
    private CachedPage readConfigFile(File configFile) {
        String fileText;
        try {
            fileText = FileUtil.readString(configFile, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            CachedPage config = gson.fromJson(fileText, CachedPage.class);
            if (config != null) {
                config.setLastModified(configFile.lastModified());
            }

            return config;
        } catch (Exception e) {
            // ignore
            return null;
        }
    }

    /**
     * 校验配置文件的完整性，如果配置文件中部分资源不存在，则全面配置若有改动，需要保存到文件中
     *
     * @return true: 资源文件都存在，false: 资源文件不完整
     */
    public static boolean validateConfigFiles(CachedPage pageConfig) {
        // Each entry with a path needs both its file and its header file, whose path comes from
        // CacheFileManager.toHeaderKey; if either is missing, the path is cleared and the updated
        // time set to 0, which also makes isConfigFresh report stale. Entries without a path are
        // skipped. For example, an HTML file that exists but lacks its header file is cleared and
        // the method returns false.
        if (pageConfig == null) {
            return false;
        }

        boolean allExists = true;
        CachedPage.CachedResource htmlAssetConfig = pageConfig.getHtmlResource();
        if (htmlAssetConfig != null && htmlAssetConfig.getPath() != null) {
            String filePath = htmlAssetConfig.getPath();
            File htmlFile = new File(filePath);
            if (!htmlFile.exists() || !htmlFile.isFile()) {
                htmlAssetConfig.setPath(null);
                htmlAssetConfig.setUpdatedTime(0);

                allExists = false;
            }

            // Checked even when the HTML file was already missing; clearing the entry twice leaves
            // the same result.
            File headerFile = new File(CacheFileManager.toHeaderKey(filePath));
            if (!headerFile.exists() || !headerFile.isFile()) {
                htmlAssetConfig.setPath(null);
                htmlAssetConfig.setUpdatedTime(0);

                allExists = false;
            }
        }

        List<CachedPage.CachedResource> resourceAssetConfigList = pageConfig.getResources();
        if (resourceAssetConfigList != null) {
            for (CachedPage.CachedResource resourceAssetConfig : resourceAssetConfigList) {
                if (resourceAssetConfig == null || resourceAssetConfig.getPath() == null) {
                    continue;
                }

                String filePath = resourceAssetConfig.getPath();
                File file = new File(filePath);
                if (!file.exists() || !file.isFile()) {
                    resourceAssetConfig.setPath(null);
                    resourceAssetConfig.setUpdatedTime(0);

                    allExists = false;
                }

                // As with the HTML entry, a missing header file alone is enough to clear this
                // resource's path and updated time.
                File headerFile = new File(CacheFileManager.toHeaderKey(filePath));
                if (!headerFile.exists() || !headerFile.isFile()) {
                    resourceAssetConfig.setPath(null);
                    resourceAssetConfig.setUpdatedTime(0);

                    allExists = false;
                }
            }
        }

        return allExists;
    }
}

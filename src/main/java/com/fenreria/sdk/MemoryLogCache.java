/*
 * Keeps logs in memory behind the same LogStore protocol as FileLogStore. insert appends to a
 * pending list named memory_<type>, and markUploading moves that list into the uploading map.
 * deleteFile or resumeFileName then ends the upload. All methods synchronize on the cache, and
 * nothing is kept once the process ends.
 */
package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件存储失败时的内存日志缓存，结构与FileLogStore一致：按类型分批，每批若干行
 */
public class MemoryLogCache implements StatsManager.LogStore {
    /**
     * While a batch uploads, new logs of that type start a fresh pending list under the same name,
     * so a name can be in both maps.
     */
    private final Map<String, List<String>> pending = new HashMap<>();
    private final Map<String, List<String>> uploading = new HashMap<>();

    public synchronized boolean insert(int type, String log) {
        String name = "memory_" + type;
        List<String> lines = pending.get(name);
        if (lines == null) {
            lines = new ArrayList<>();
            pending.put(name, lines);
        }
        return lines.add(log);
    }

    public synchronized List<String> getFileNames() {
        // A copy of pending names only, so batches under upload are not offered twice.
        return new ArrayList<>(pending.keySet());
    }

    @Override
    public synchronized boolean markUploading(String fileName) {
        List<String> lines = pending.remove(fileName);
        if (lines == null) {
            return false;
        }
        uploading.put(fileName, lines);
        return true;
    }

    @Override
    public synchronized boolean resumeFileName(String fileName) {
        List<String> lines = uploading.remove(fileName);
        if (lines == null) {
            return false;
        }
        // If logs arrived during the upload, the old batch goes back with the newer lines after
        // it, keeping insertion order: old [a, b] plus new [c] becomes [a, b, c].
        List<String> newer = pending.put(fileName, lines);
        if (newer != null) {
            lines.addAll(newer);
        }
        return true;
    }

    @Override
    public synchronized boolean deleteFile(String fileName) {
        // Discards the uploaded lines; pending lines of the same type stay.
        return uploading.remove(fileName) != null;
    }

    @Override
    public synchronized String readContent(String fileName) {
        // The uploading batch wins over a pending one of the same name, matching what
        // markUploading moved.
        List<String> lines = uploading.get(fileName);
        if (lines == null) {
            lines = pending.get(fileName);
        }
        return lines == null || lines.isEmpty() ? null : String.join("\n", lines);
    }

    public synchronized void clear() {
        pending.clear();
        uploading.clear();
    }
}

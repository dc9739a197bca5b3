/*
 * Implements StatsManager.LogStore on disk. insert appends one UTF-8 line to a per-type file named
 * from the prefix and the type, such as stats_3.log. For upload, a file leaves getFileNames by
 * being renamed with the .uploading suffix and is read through readContent. It is then either
 * deleted or restored by resumeFileName. Every public method synchronizes on the store, so renames
 * and appends from different threads do not interleave.
 */
package com.fenreria.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 统计日志的文件存储：每条日志一行，按类型写入文件；
 * 上传中的文件加上.uploading后缀，上传失败时恢复原名，成功后删除
 */
public class FileLogStore implements StatsManager.LogStore {
    private static final String UPLOADING_SUFFIX = ".uploading";

    /**
     * File name prefix. Characters other than letters, digits, dot and underscore in the process
     * name become underscores, so process app:push writes to stats_app_push_<type>.log.
     */
    private final String filePrefix;
    private final String dir;

    public FileLogStore(boolean mainProcess, String processName, String dir) {
        // 非主进程的日志写到以进程名区分的文件中
        this.filePrefix = mainProcess || processName == null
                ? "stats_" : "stats_" + processName.replaceAll("[^A-Za-z0-9._]", "_") + "_";
        this.dir = dir;
    }

    public synchronized boolean insert(int type, String log) {
        // Without a directory nothing is written and failure is reported.
        if (dir == null) {
            return false;
        }
        try {
            // The appended line break is what separates records when the file is read back line by
            // line.
            append(new File(dir, filePrefix + type + ".log"), (log + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("Stats", "insert log error", e);
            return false;
        }
    }

    public synchronized List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Files under upload and empty files are skipped, so a file is offered once until
                // resumeFileName restores it.
                if (file.isFile() && !file.getName().endsWith(UPLOADING_SUFFIX) && file.length() > 0) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    @Override
    public synchronized boolean markUploading(String fileName) {
        // Returns File.renameTo's result; false means the file stayed under its plain name.
        return new File(dir, fileName).renameTo(new File(dir, fileName + UPLOADING_SUFFIX));
    }

    @Override
    public synchronized boolean resumeFileName(String fileName) {
        File uploading = new File(dir, fileName + UPLOADING_SUFFIX);
        File file = new File(dir, fileName);
        if (!uploading.exists()) {
            return false;
        }
        // If no log arrived during the upload, the plain name is still free and a rename restores
        // the file.
        if (!file.exists()) {
            return uploading.renameTo(file);
        }
        // 上传期间又写入了新日志，合并到原文件
        try {
            // Lines written during the upload come first in the file and the restored lines follow
            // them. If the read or the append throws, false is returned and the .uploading file is
            // kept.
            append(file, Files.readAllBytes(uploading.toPath()));
            return uploading.delete();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean deleteFile(String fileName) {
        // Only the .uploading copy is removed, so lines written under the plain name after
        // markUploading survive.
        return new File(dir, fileName + UPLOADING_SUFFIX).delete();
    }

    @Override
    public synchronized String readContent(String fileName) {
        // Prefers the .uploading copy that an upload in progress reads, then falls back to the
        // plain file. Lines are rejoined without a final line break, and an empty or missing file
        // gives null.
        File file = new File(dir, fileName + UPLOADING_SUFFIX);
        if (!file.exists()) {
            file = new File(dir, fileName);
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            return lines.isEmpty() ? null : String.join("\n", lines);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void clear() {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Deletes every file listed in the directory, including .uploading files and files
                // with other processes' prefixes.
                file.delete();
            }
        }
    }

    private static void append(File file, byte[] data) throws IOException {
        // Append mode creates the file when it is absent and never truncates it.
        try (OutputStream os = new FileOutputStream(file, true)) {
            os.write(data);
        }
    }
}

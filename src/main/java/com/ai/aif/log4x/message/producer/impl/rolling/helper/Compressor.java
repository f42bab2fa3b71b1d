/*
 * Compresses a rolled file into a .gz or .zip archive on a worker thread and returns a Future for
 * the queued job. asyncCompress only queues the work. compress copies the bytes through the stream
 * that openArchive picks from the mode, then removes the source, and it does so only when the copy
 * ends without an IOException.
 */
package com.ai.aif.log4x.message.producer.impl.rolling.helper;

import com.ai.aif.log4x.common.thread.Log4xThreadFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将归档文件压缩为 .gz 或 .zip，压缩成功后删除原文件
 */
public class Compressor {

    /**
     * One single-thread executor is shared by every Compressor, so compressions run one at a time
     * in the order they were submitted, on daemon threads that do not hold the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            Log4xThreadFactory.createDaemonThreadFactory("Compressor"));

    private final CompressionMode compressionMode;

    public Compressor(CompressionMode compressionMode) {
        this.compressionMode = compressionMode;
    }

    /**
     * Compresses file into target with the suffix of the compression mode.
     *
     * @param innerEntryName the name of the zip's one entry
     */
    public Future<?> asyncCompress(final String file, final String target, final String innerEntryName) {
        // An IOException is logged inside compress rather than thrown, so the returned Future
        // completes normally even when the archive was not written.
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                compress(file, target, innerEntryName);
            }
        });
    }

    private void compress(String file, String target, String innerEntryName) {
        File source = new File(file);
        // Any mode other than GZ gets .zip: a target of "app.1" becomes "app.1.gz" under GZ and
        // "app.1.zip" otherwise.
        String archive = target + (compressionMode == CompressionMode.GZ ? ".gz" : ".zip");
        // Closing the output stream writes the gzip trailer or the zip's directory, and
        // try-with-resources does that before the source is deleted below.
        try (InputStream in = new FileInputStream(source); OutputStream out = openArchive(archive, innerEntryName)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.error(e, "Failed to compress [{}] into [{}]", file, archive);
            // Returning here keeps the source file when the copy failed.
            return;
        }
        // A failed delete leaves both the source and the archive on disk and is only logged as a
        // warning.
        if (!source.delete()) {
            Logger.warn("Could not delete [{}] after compressing it", file);
        }
    }

    private OutputStream openArchive(String archive, String innerEntryName) throws IOException {
        if (compressionMode == CompressionMode.GZ) {
            return new GZIPOutputStream(new FileOutputStream(archive));
        }
        // In zip mode the single entry must be opened before any bytes are written, so the data
        // lands inside the entry named innerEntryName.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        zip.putNextEntry(new ZipEntry(innerEntryName));
        return zip;
    }
}

/*
 * Writes each message to a stream it owns as one UTF-8 JSON line ending in the platform line
 * separator. write, flush, close and setOutputStream are synchronized on the instance, so a
 * subclass that swaps the stream cannot interleave with a write. With locking on and a
 * FileOutputStream, each write also holds an OS lock on the whole file. IO errors are logged and
 * not rethrown, and releaseSub closes the stream.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.Strings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileLock;

/**
 * 将消息以每行一条JSON的形式写入文件
 */
public class FileProducer extends AbstractProducer {

    protected boolean immediateFlush = true;

    protected String fileName;

    private final String type;
    private final boolean append;
    private final boolean locking;
    private final int bufferSize;
    /**
     * Not final, because setOutputStream can replace it.
     */
    private OutputStream os;

    /**
     * @param locking    lock the file during each write, possible only when the stream is not buffered
     * @param bufferSize the size of the stream's buffer, -1 when it is not buffered
     */
    protected FileProducer(String type, String fileName, OutputStream os, boolean append, boolean locking,
            int bufferSize) {
        this.type = type;
        this.fileName = fileName;
        this.os = os;
        this.append = append;
        this.locking = locking;
        this.bufferSize = bufferSize;
    }

    @Override
    public void produce(Message message) {
        // Rendering and masking happen outside the monitor; only the byte write is synchronized.
        byte[] bytes = (toJson(message) + Strings.LINE_SEPARATOR).getBytes(Charsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    protected synchronized void write(byte[] bytes, int offset, int length) {
        try {
            // Locking applies only when the stream is a FileOutputStream itself; a buffered
            // wrapper takes the plain write below.
            if (locking && os instanceof FileOutputStream) {
                // FileChannel.lock blocks until an exclusive lock on the whole file is granted.
                // The finally releases it even when the write fails.
                FileLock lock = ((FileOutputStream) os).getChannel().lock();
                try {
                    os.write(bytes, offset, length);
                } finally {
                    lock.release();
                }
            } else {
                os.write(bytes, offset, length);
            }
        } catch (IOException e) {
            // A failed write loses that message. The caller carries on without an exception.
            Logger.error(e, "FileProducer [{}] failed to write to [{}]", type, fileName);
        }
    }

    @Override
    public synchronized void flush() {
        try {
            os.flush();
        } catch (IOException e) {
            Logger.error(e, "FileProducer [{}] failed to flush [{}]", type, fileName);
        }
    }

    public synchronized void close() {
        try {
            os.close();
        } catch (IOException e) {
            Logger.error(e, "FileProducer [{}] failed to close [{}]", type, fileName);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isAppend() {
        return append;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    protected synchronized void setOutputStream(OutputStream os) {
        // The old stream is not closed here; the caller must close it.
        this.os = os;
    }

    @Override
    public void releaseSub() {
        close();
    }
}

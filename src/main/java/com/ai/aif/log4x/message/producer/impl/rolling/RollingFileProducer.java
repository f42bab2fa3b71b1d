/*
 * Writes messages to a log file named after the current server, starting a new file whenever a
 * message's time crosses into a new period. Before each message is written, the time-based policy
 * checks the message time. If a new period has started, the producer closes its stream, the policy
 * renames the active file after the period that just ended, and a fresh file is opened under the
 * original name. Instances come from AbstractProducer.getProducer through a private factory, which
 * creates missing parent directories and adds a buffer when one is requested. Writes hold a read
 * lock, and rollover holds the inherited LOCK.
 */
package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.message.producer.impl.FileProducer;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RollingFileProducer extends FileProducer {
    
    
    private static final ProducerFactory FACTORY = new RollingFileProducerFactory();

    private final TriggeringPolicy triggeringPolicy;
    private final RollingPolicy rollingPolicy;

    /**
     * 文件Append使用的锁
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();

    RollingFileProducer(final String type, final String fileName, final String fileNamePattern,
            final OutputStream os, final boolean append, final boolean locking, final int bufferSize) {
        super(type, fileName, os, append, locking, bufferSize);
        // With immediateFlush off, the flush branch in write is skipped, so the bytes sit in the
        // stream's buffer until it flushes or is closed.
        this.immediateFlush = false;
        // One object serves as both policies, so the elapsed-period date that isTriggeringEvent
        // records is the date rollover later uses to name the archive.
        TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy(new PatternProcessor(fileName, fileNamePattern));
        this.rollingPolicy = policy;
        this.triggeringPolicy = policy;
    }

    public static RollingFileProducer getFileProducer(final String type, final String fileDir, final boolean append, 
            final boolean locking, final boolean bufferedIo, final int bufferSize, String datePattern) {
        boolean lock = locking;
        // Buffered I/O turns locking off: locking=true with bufferedIo=true gives lock=false.
        if (lock && bufferedIo) {
            lock = false;
        }

        // The name must end in ".log", because TimeBasedRollingPolicy.rollover strips that suffix
        // before inserting the period, as in "dir/srv.log" becoming "dir/srv.<period>.log".
        String fileName = fileDir + FileUtils.SEPARATOR + RuntimeUtils.getCurrServerName() + ".log";
        
        return (RollingFileProducer) AbstractProducer.getProducer(type, FACTORY, new ProducerData(fileName,
                append, lock, bufferedIo, bufferSize, datePattern));
    }

    @Override
    protected synchronized void write(final byte[] bytes, final int offset, final int length) {
        readLock.lock();
        try {
            super.write(bytes, offset, length);
            if (immediateFlush) {
                super.flush();
            }
        } finally {
            readLock.unlock();
        }
    }
    
    private void createFileAfterRollover() throws IOException {
        // The active name has just been renamed away, so this opens a new file under that name,
        // honouring the producer's append flag.
        final OutputStream os = new FileOutputStream(getFileName(), isAppend());
        if (getBufferSize() > 0) {
            setOutputStream(new BufferedOutputStream(os, getBufferSize()));
        } else {
            setOutputStream(os);
        }
    }
    
    // Rollover the file.
    public void rollover() {
    	LOCK.lock();
        try {
            // The stream is closed before the rename so the policy works on a file that is no
            // longer being written. If the rename fails with RolloverFailure, the file is still
            // reopened under the same name and writing continues into it.
            close();
            try {
                this.rollingPolicy.rollover(this.getFileName());
            } catch (final RolloverFailure rf) {
                Logger.warn("RolloverFailure occurred. Deferring roll-over.");
            }
            createFileAfterRollover();
        } catch (final IOException e) {
        	Logger.error(e, "createFileAfterRollover call failed. fileName: {}", this.fileName);
        } finally {
        	LOCK.unlock();
        }
    }

    @Override
    public void produce(Message message) {
        // isTriggeringEvent changes the policy's dates and returns true only once per period
        // boundary, so synchronizing here stops two threads from rolling the same period.
        synchronized (this.triggeringPolicy) {
            if (this.triggeringPolicy.isTriggeringEvent(message)) {
                this.rollover();
            }
        }
        super.produce(message);
    }

    @Override
    public void produce(List<Message> list) {
        // Each message goes through the trigger check, so a batch that spans a boundary rolls over
        // partway through.
        for (Message message : list)
            produce(message);
    }

    @Override
    public void releaseSub() {
        super.releaseSub();
    }

    private static class ProducerData {

        private String fileName;
        private final boolean append;
        private final boolean locking;
        private final boolean bufferedIO;
        private final int bufferSize;
        // 文件名模式, 即filePattern
        private final String fileNamePattern;

        public ProducerData(final String fileName, final boolean append, final boolean locking,
                final boolean bufferedIO, final int bufferSize, final String fileNamePattern) {
            this.fileName = fileName;
            this.append = append;
            this.locking = locking;
            this.bufferedIO = bufferedIO;
            this.bufferSize = bufferSize;
            this.fileNamePattern = fileNamePattern;
        }
    }

    /**
     * Factory for RollingFileProducer.
     */
    private static class RollingFileProducerFactory implements
            ProducerFactory<FileProducer, RollingFileProducer.ProducerData> {

        /**
         * Create a RollingFileProducer.
         * 
         * @param data
         *            The data required to create the producer.
         * @return The RollingFileProducer.
         */
        @Override
        public FileProducer createProducer(final String type, final ProducerData data) {
            File file = new File(data.fileName);
            File parent = file.getParentFile();
            if (null != parent && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream fos;
            try {
                fos = new FileOutputStream(data.fileName, data.append);
                // When buffering is off, the size becomes -1, which makes createFileAfterRollover
                // reopen the file without a buffer, because it only adds one for sizes above zero.
                int actualSize = data.bufferSize;
                if (data.bufferedIO) {
                    fos = new BufferedOutputStream(fos, data.bufferSize);
                }
                else {
                    actualSize = -1;
                }
                return new RollingFileProducer(type, data.fileName, data.fileNamePattern, fos, data.append,
                        data.locking, actualSize);
            } catch (final FileNotFoundException ex) {
                Logger.error("RollingFileProducer [{}], {}", type, ex.getMessage());
                // Returning null here means getFileProducer's cast passes null on to its caller.
                return null;
            }
        }
    }
}

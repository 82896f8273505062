package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.model.ChangeEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Log appender that turns server log entries (warnings and errors) into change events of the
 * category "SystemLog", shown to administrators in the server's feeds. An entry cannot be saved
 * while it is logged (the logging code may run inside any transaction, or none), so each event is
 * written as a file into the log directory; {@link LogChangeEventAppenderTask} saves the files as
 * change events and deletes them. At most {@link #MAX_PENDING_FILES} files wait for the task; entries
 * logged beyond that are dropped until the task has run ({@link #taskDone()}).
 */
public class LogFeedAppender extends AppenderSkeleton {

    /** File name extension of the files holding one change event each. */
    public static final String FILE_EXTENSION = "changeevent"; //$NON-NLS-1$

    /** Encoding of the files. */
    public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

    /** Change event category of the log entries (the feed service shows them to administrators). */
    public static final String SYSTEM_LOG_EVENT_CATEGORY = "SystemLog"; //$NON-NLS-1$

    private static final String OWNER_NAMESPACE = "com.ibm.team.repository"; //$NON-NLS-1$
    /**
     * Caps the files waiting for the task, so a burst of errors cannot fill the disk.
     */
    private static final int MAX_PENDING_FILES = 1000;
    private static final int MAX_DESCRIPTION_LENGTH = 4000;

    /**
     * Created once by getInstance(); every caller shares it.
     */
    private static LogFeedAppender instance;

    private final File logDirectory;
    private final Marshaller marshaller;
    /**
     * Guarded by this object's lock, like append() and taskDone().
     */
    private int pendingFiles;
    /**
     * Tells apart entries logged in the same millisecond; it wraps at 1000000 in the file name.
     */
    private long sequence;

    private LogFeedAppender(File logDirectory) {
        this.logDirectory = logDirectory;
        this.marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);
        // Only WARN and above reach append(); info and debug entries never become feed events.
        setThreshold(Level.WARN);
        // Files left from an earlier run still wait for the task, so they count against the limit
        // from the start. Every entry in the directory counts, not only change event files.
        String[] waiting = logDirectory.list();
        this.pendingFiles = waiting == null ? 0 : waiting.length;
    }

    /**
     * The appender, created on first use with the directory "logfeed" in the server's temporary
     * directory.
     *
     * @throws IOException when the directory cannot be created
     */
    public static synchronized LogFeedAppender getInstance() throws IOException {
        // Synchronized, so concurrent first calls create one appender and one directory.
        if (instance == null) {
            String tmpDir = ServerConfiguration.INSTANCE.getStringConfigProperty("com.ibm.team.repository", "tmpdir"); //$NON-NLS-1$ //$NON-NLS-2$
            // The server's tmpdir setting wins; otherwise the JVM's temporary directory is used.
            File dir = new File(tmpDir == null ? System.getProperty("java.io.tmpdir") : tmpDir, "logfeed"); //$NON-NLS-1$ //$NON-NLS-2$
            // An existing directory is reused; failing to create a missing one is fatal.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create the log feed directory " + dir.getAbsolutePath()); //$NON-NLS-1$
            }
            instance = new LogFeedAppender(dir);
        }
        return instance;
    }

    public File getLogDirectory() {
        return logDirectory;
    }

    /** The marshaller the change events are written (and read back) with. */
    public Marshaller getMarshaller() {
        return marshaller;
    }

    /**
     * The task has saved the waiting files; entries are written again.
     */
    public synchronized void taskDone() {
        // The count is taken again from the directory rather than set to zero, so files the task
        // has not yet deleted still count.
        String[] waiting = logDirectory.list();
        pendingFiles = waiting == null ? 0 : waiting.length;
    }

    @Override
    protected synchronized void append(LoggingEvent event) {
        // Entries beyond the limit are dropped, not queued.
        if (pendingFiles >= MAX_PENDING_FILES) {
            return;
        }
        ChangeEvent changeEvent = (ChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setEventCategory(SYSTEM_LOG_EVENT_CATEGORY);
        changeEvent.setOwnerNamespace(OWNER_NAMESPACE);
        changeEvent.setEventTime(new Timestamp(event.timeStamp));
        // E.g. "ERROR a.b.Service".
        changeEvent.setEventTitle(event.getLevel() + " " + event.getLoggerName()); //$NON-NLS-1$
        changeEvent.setEventDescription(describe(event));
        // Files are named by time and sequence so the task saves them in the order logged.
        String name = String.format("%019d-%06d.%s", Long.valueOf(event.timeStamp), Long.valueOf(sequence++ % 1000000), FILE_EXTENSION); //$NON-NLS-1$
        // E.g. timestamp 5 with sequence 7 gives "0000000000000000005-000007.changeevent". The
        // zero padding makes name order match time order.
        File file = new File(logDirectory, name);
        try {
            OutputStream out = new FileOutputStream(file);
            // The stream is closed in finally, so a failed marshal neither leaks the handle nor
            // blocks the delete below.
            try {
                marshaller.marshalObjectToOutputStream(changeEvent, out, Charset.forName(ENCODING));
            } finally {
                out.close();
            }
            // Counted only once the file is fully written.
            pendingFiles++;
        } catch (IOException e) {
            // Reported through the appender's error handler, since logging from inside an appender
            // could come back into it.
            errorHandler.error("Cannot write the log feed entry " + file.getAbsolutePath(), e, 0); //$NON-NLS-1$
            // The partial file is removed so the task never reads a half-written event.
            file.delete();
        } catch (MarshallingException e) {
            errorHandler.error("Cannot write the log feed entry " + file.getAbsolutePath(), e, 0); //$NON-NLS-1$
            file.delete();
        }
    }

    private static String describe(LoggingEvent event) {
        // String.valueOf turns a null message into "null" instead of failing.
        StringBuilder text = new StringBuilder(String.valueOf(event.getRenderedMessage()));
        ThrowableInformation throwable = event.getThrowableInformation();
        if (throwable != null && throwable.getThrowable() != null) {
            // Only the throwable's toString (class and message) is added, with no stack trace.
            text.append('\n').append(throwable.getThrowable());
        }
        // E.g. a 5000-character text keeps its first 4000 characters.
        return text.length() > MAX_DESCRIPTION_LENGTH ? text.substring(0, MAX_DESCRIPTION_LENGTH) : text.toString();
    }

    @Override
    public void close() {
        // Nothing to release: each file is closed as soon as it is written.
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        // Events are marshalled as change events, so no layout formats them.
        return false;
    }
}

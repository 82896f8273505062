package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;

/**
 * A class that keeps track of the stack traces of exceptions that have been logged.
 * One instance of this class would be used to track and eliminate logging of duplicate
 * stack traces.
 */
public class LoggedStackTraceTracker {

    /**
     * Instances of this class are used to track stack traces (using the hash of the stack trace).
     */
    public class StackTraceLogInfo  {
        /**
         * A message which identifies where there was a previous logging of a particular stack hash.
         */
        public String previousLogLocaterMessage;
        
        /**
         * If this is the first time the stack hash is seen, isNew would be true.
         * isNew would be false if the stack hash had been previously seen.  Note that
         * the stack hash may stop being tracked and as a result
         * isNew might be set to true even though the stack hash may have been seen
         * previously. 
         */
        public boolean isNew = false;
    }
    
    /**
     * Keys of the messages that describe a newly seen or a previously seen stack hash.
     */
    private final static String NLS_NEW_STACK_HASH = "LoggedStackTraceTracker.NewStackHash"; //$NON-NLS-1$
    private final static String NLS_PREVIOUSLY_SEEN_STACK_HASH = "LoggedStackTraceTracker.PreviouslySeenStackHash"; //$NON-NLS-1$

    /**
     * The set of previously logged hashes and the date the hash was first recorded.
     */
    private final Map<String,Date> loggedExceptions = new WeakHashMap<String,Date>();
    
    

    /**
     * Marks the stack associated with the given exception and returns information about
     * this instance of the LoggedStackTraceTracker class relative to this stack.  Useful
     * for determining if this stack has been logged previously.
     * 
     * @param exp exception to be marked.  Must not be null.
     * @return information about when the stack has been previously seen by
     *         this instance of the LoggedStackTraceTracker.  Returns
     *         null if no hash could be computed for the stack.
     */
    public StackTraceLogInfo markStackAsLogged(Throwable exp) {
        if (exp == null)
            throw new IllegalArgumentException("exp must not be null"); //$NON-NLS-1$
        
        // Equal stacks give equal hashes, so repeats of one failure share a single entry.
        String hash = HashUtil.getStacktraceHash(exp);
        if (hash == null)
            return null;
        
        Date previousLogDate = null;
        // isNew stays false unless the hash is missing from the map below.
        StackTraceLogInfo previousLog = new StackTraceLogInfo();

        // The lookup and insert form one step so two threads cannot both record the same hash as
        // new.
        synchronized (this.loggedExceptions) {
            previousLogDate = this.loggedExceptions.get(hash);
            
            if (previousLogDate == null) {
                previousLog.isNew = true;
                // The recorded date is when the hash was first seen; later sightings do not update
                // it.
                previousLogDate = new Date(System.currentTimeMillis());
                this.loggedExceptions.put(hash, previousLogDate);
            }
        }

        String message;
        if (previousLog.isNew) {
            String pattern = Messages.getServerString(NLS_NEW_STACK_HASH);
            message = NLS.bind(pattern, hash);
        }
        else {
            String pattern = Messages.getServerString(NLS_PREVIOUSLY_SEEN_STACK_HASH);
            // A repeat message carries the date of the first sighting so the earlier full trace
            // can be located in the log.
            message = NLS.bind(pattern, hash, previousLogDate);
        }
        previousLog.previousLogLocaterMessage = message;
        
        return previousLog;
    }

    /**
     * Logs the message and the exception, logging a specific stack trace only once for
     * this tracker.  If the stack trace has been logged previously, only the message is logged.
     * 
     * @param log The log to log the exception to.
     * @param message The message to log
     * @param e    The exception to log
     */
    public void logUniqueStack(Log log, String message, Throwable e) {
        // This throws IllegalArgumentException when e is null, and message must also be non-null.
        StackTraceLogInfo info = markStackAsLogged(e);

        // The extra 50 characters leave room for the appended locator message, to limit regrowth.
        StringBuilder fullMessage = new StringBuilder(message.length() + 50);
        fullMessage.append(message);
        if (info != null) {
            fullMessage.append('\n');
            fullMessage.append(info.previousLogLocaterMessage);
            if (!info.isNew) {
                // If not a new stack trace, log the message and skip the trace.
                log.error(fullMessage.toString());
                return;
            }
        }

        // If here, either no stack hash exists or we have a new stack trace.
        // Log the message along with the exception 
        log.error(fullMessage.toString(), e);
    }
}

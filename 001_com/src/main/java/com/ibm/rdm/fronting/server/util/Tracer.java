/*
 * Keeps a bounded trail of recent calls and log messages and writes it out as a single error entry
 * when a failure is traced, while timing nested calls per source label. call() logs the
 * invocation, counts how deeply a source is nested and creates its PerfLog on first entry;
 * endCall() unwinds that count and finishes timing only at the outermost exit. The debug, info,
 * warn and error methods forward to the logger with an optional request-id prefix and append steps
 * to the queue through remember() and put(). traceError() abandons any open timers, then logs
 * getErrorStack(), which renders each step and empties the queue.
 */
package com.ibm.rdm.fronting.server.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

/**
 * Tracing helper. Can be created in an enabled or a disabled state, in which case steps are not remembered.
 *
 */
public class Tracer {
    
    /**
     * Printed in the dump in place of a null subject.
     */
    public static final String NULL = "null";
    /**
     * Default capacity only; every constructor overwrites queueSize with the configured step count
     * or 0.
     */
    public static final int QUEUE_SIZE = 10;
    /**
     * Placed between the request id and the message by msg().
     */
    private static final String SEPARATOR = " - ";
    
    private final Log _logger;
    private final Log _perfLogger;

    // Performance logging: source to perfLog and count mappings
    private final ConcurrentMap<String, PerfLog> _perfLogMap = new ConcurrentHashMap<String, PerfLog>();
    /**
     * Nesting depth of open call() entries per source. A count left here after its timer ends is
     * overwritten with 1 by the next call(), because only the presence of a PerfLog decides
     * whether a call is the first.
     */
    private final ConcurrentMap<String, Integer> _callsMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Start time in milliseconds of the outermost call per source, kept only when method metrics
     * are on.
     */
    private final ConcurrentMap<String, Long> _callsTimesMap = new ConcurrentHashMap<String, Long>();

    /** Last few steps leading up to a failure, if any, are kept here and dumped out on error */
    private ConcurrentLinkedQueue<Step> events;
    /** Steps are remembered unless the tracer is disabled */
    private boolean enabled = false;
    /** how many events should be remembered at a time */
    private int queueSize = QUEUE_SIZE;
    /** Optional request id to be included in Tracer dump */
    private String requestID = null;
    /** If enabled method level timers will be reported */
    private boolean methodMetrics = false;

    /**
     * Only stored and returned here; no tracing logic reads it.
     */
    private VersionDebugInfo helper;

    /**
     * Creates a tracer with the provided loggers. It is enabled when the configured number of tracer steps is
     * greater than 0.
     */
    public Tracer(Log logger, Log perfLogger) {
        this._logger = logger;
        this._perfLogger = perfLogger;
        // A configured step count of 0 or less leaves the tracer disabled, with no event queue and
        // method metrics off.
        queueSize = Config.getInstance().getTracerStepsNo();
        enabled = queueSize > 0; // if queue is not larger then 0 then it is disabled
        if (enabled) {
            events = new ConcurrentLinkedQueue<Step>();
            methodMetrics = Config.getInstance().enableVersionedMethodMetrics();

        }
    }

    /**
     * The request id prefixes every log message and appears in the dump header.
     */
    public Tracer(Log logger, Log perfLogger, String requestID) {
        this(logger, perfLogger);
        this.requestID = requestID;
    }

    /**
     * Creates a tracer with loggers obtained for the given class, enabled or disabled as requested.
     */
    public Tracer(Class<?> clazz, boolean enable) {
        this._logger = LogFactory.getLog(clazz);
        this._perfLogger = PerfLog.getPerfLogger(clazz);
        // Passing false forces a queue size of 0, so events stays null; this constructor never
        // reads the method-metrics setting, so methodMetrics stays false.
        queueSize = enable ? Config.getInstance().getTracerStepsNo() : 0;
        enabled = enable && queueSize > 0;
        if (enabled) {
            events = new ConcurrentLinkedQueue<Step>();
        }
    }
    
    public Tracer(Class<?> clazz, boolean enable, String requestID) {
        this(clazz, enable);
        this.requestID = requestID;
    }

    /**
     * Returns String for 'Class::method' style caller label.
     */
    public static String getSource( Object caller, String method ){
    	
    	// The caller may be an instance or a Class; a Class is used as itself rather than as
    	// java.lang.Class, so getSource(Foo.class, "run") and getSource(new Foo(), "run") both
    	// give "Foo::run".
    	Class<?> clazz = caller.getClass();
    	if( caller instanceof Class )
    		clazz = (Class<?>)caller;
    	
    	return String.format("%s::%s", clazz.getSimpleName(), method );
    }

    synchronized public void call(String _source, Object... params) {
        
    	// The debug line is written even when the tracer is disabled, since this runs before the
    	// disabled check. With source "A::b" and two params the template is "A::b(%s, %s)".
    	if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(getCallTemplate(_source, params), params));
        }

        if (disabled()) {
            return;
        }

        // The first call for a source creates its PerfLog with a count of 1; nested calls only
        // raise the count. Two call("X") then one endCall("X") leave the count at 1 and the timer
        // running.
        PerfLog perfLog = _perfLogMap.get (_source);
        if (perfLog != null) {
            int calls = _callsMap.get(_source);
            _callsMap.put(_source, ++calls);
        } else {
            perfLog = PerfLog.getInstanceForLogger(_perfLogger, _source);
            _perfLogMap.put(_source, perfLog);
            _callsMap.put(_source, 1);
        }
        // putIfAbsent keeps the start time of the outermost call, so nested entries don't reset
        // it.
        if (methodMetrics) _callsTimesMap.putIfAbsent(_source, System.currentTimeMillis());
        // Marked as a call so the dump prefixes "CALL: " and labels its subjects "=PARAM= ".
        put(new Step(_source, params, true));
    }

    /**
     * Get the format template of the call message, one placeholder per parameter.
     */
    private static String getCallTemplate(String _source, Object[] params) {
        // Null params give just "source()".
        StringBuilder sb = new StringBuilder(_source);
        sb.append("(");
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                sb.append("%s");
                if (i < params.length - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Dump stack traces and debug events.
     */
    synchronized public void traceError() {
        if (disabled()) {
            return;
        }
        
        // Warn any active timers about abandonment
        abandonActiveTimers();
        
        // Log the events as a single entry
        _logger.error(getErrorStack(getRequestID()));
    }

    /**
     * Dump last events the tracer has seen if it was enabled.
     */
    protected Object getErrorStack(String requestID) {
        // Header looks like "TRACER (3) [req-1] >>>", with the bracketed part only when a request
        // id is set.
        StringBuilder sb = new StringBuilder("TRACER (").append(events.size()).append(")");
        if (requestID != null)
        	sb.append(" [").append(requestID).append("]");
        sb.append(" >>>");
        if (events.size() > 0) {
            Iterator<Step> it = events.iterator();
            while (it.hasNext()) {
                String type = "=STEP= ";
                Step step = it.next();
                // The last queued step is the most recent one before the failure, so it alone is
                // flagged as suspect.
                if (!it.hasNext()) {
                    type = "!!SUSPECT!! > ";
                }
                sb.append(String.format("\n%s%s%s", type, step.call ? "CALL: " : "", step.source));
                if (step.subjects != null) {
                    String subjectType = (step.call ? "=PARAM= " : "=SUBJECT= "); 
                    for (Object subject : step.subjects) {
                        String sSubject;
                        if (subject == null) {
                            sSubject = NULL;
                        } else if (subject instanceof Model) {
                            sSubject = "Model";
                        } else if (subject instanceof Resource) {
                            sSubject = ((Resource) subject).getURI();
                        } else if (subject instanceof List<?>) {
                            // Lists and other collections are rendered alike through getCSV().
                            sSubject = getCSV((Collection<?>) subject);
						} else if (subject instanceof Collection<?>) {
							sSubject = getCSV((Collection<?>)subject);
						} else if (subject instanceof String[]) {
							// String arrays are rendered as a comma list wrapped in "[[ ]]".
							sSubject = "[[ " + getCSV(Arrays.asList((String[])subject)) + " ]]";
                        } else if (subject instanceof java.io.File) {
                            sSubject = String.format("File '%s'", ((File)subject).getAbsolutePath());
                        } else if (subject instanceof CoreParams) {
                            CoreParams params = (CoreParams) subject;
                            sSubject = String
                                    .format("Params {LC: %s GC: %s PRJ: %s Component: %s Concept: %s}",
                                            params.getConfigurationUri(),
                                            params.getGlobalConfigurationUri(),
                                            params.getProjectContext(),
                                            params.getComponent(),
                                            params.getConceptUri());
                        }  else if (subject instanceof InternalHttpExecutionContext) {
                        	// The request URI becomes the subject line, while the two
                        	// configuration headers are appended as their own lines just before
                        	// it, because the subject line is appended only after this branch.
                        	InternalHttpExecutionContext context = (InternalHttpExecutionContext) subject;
                        	sSubject = context.getRequest().getRequestLine().getUri();
                        	Header h = context.getRequest().getFirstHeader("vvc.configuration");
                        	sb.append( String.format("\n\t%s header = %s", "vvc.configuration", h == null ? "null" : h.getValue()));
                        	h = context.getRequest().getFirstHeader("Configuration-Context");
                        	sb.append( String.format("\n\t%s header = %s", "Configuration-Context", h == null ? "null" : h.getValue()));
                        }
                        else {
                            sSubject = subject.toString();
                        }
                        sb.append(String.format("\n\t%s%s", subjectType, sSubject));
                    }
                }
            }
            // Emptying the queue means a later dump shows only steps recorded after this one.
            events.clear();
        }

        sb.append("\n<<< TRACER");

        return sb.toString();
    }

    synchronized public void endCall( String _source ) {

        if (disabled()) {
            return;
        }

        PerfLog perfLog = _perfLogMap.get (_source);
        // Also reached when abandonActiveTimers() cleared the map between call() and endCall().
        if (perfLog == null) {
            _logger.warn(msg(String.format("endCall() invoked for '%s' without call()", _source)));
            return;
        }

        // Count the calls

        int calls = _callsMap.get(_source);
        // Only the outermost exit ends timing, drops the PerfLog and reports the elapsed
        // milliseconds since the matching outermost call.
        if (1 == calls) {
            perfLog.endTiming();
            _perfLogMap.remove (_source);
            if (methodMetrics) VersionedMetrics
            	.methodCall( _source, System.currentTimeMillis() - _callsTimesMap.remove(_source) );
        } else {
            _callsMap.put(_source, --calls);
        }
    }

    /**
     * The step is remembered even when the log level filters out the message, so it still shows in
     * a later dump.
     */
    public void debug(String message, Object... subjects) {
        _logger.debug(msg(message));
        remember(message, subjects);
    }

    public void info(String message, Object... subjects) {
        _logger.info(msg(message));
        remember(message, subjects);
    }

    /**
     * A one-argument warn or error resolves to this overload, so the message is logged but not
     * added to the trail.
     */
    public void warn(String message) {
        _logger.warn(msg(message));
    }

    public void warn(String message, Object... subjects) {
        _logger.warn(msg(message));
        remember(message, subjects);
    }

    public void error(String message) {
        _logger.error(msg(message));
    }

    public void error(String message, Object... subjects) {
        // A leading Exception subject is passed as the throwable so its stack trace is logged; it
        // is still remembered among the subjects.
        if (subjects != null && subjects.length > 0 && subjects[0] instanceof Exception) {
            _logger.error(msg(message), (Exception) subjects[0]);
        } else {
            _logger.error(msg(message));
        }
        remember(message, subjects);
    }

    private static String getCSV(Collection<?> collection) {
        // Empty or null gives null, which the dump prints as "null". ["a", "b"] gives "a, b", but
        // any non-String member replaces the whole result with "Non-string collection".
        if (collection == null || collection.isEmpty()) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<?> it = collection.iterator();
            while (it.hasNext()) {
            	Object member = it.next();
                if (!(member instanceof String)) {
                    return "Non-string collection";
                } else {
                    sb.append((String) member);
                    if (it.hasNext()) {
                        sb.append(", ");
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * When enabled, the last events that took place before any exception logging have to be displayed. <br>
     * Every {@link #put(Step)} drops the oldest event when the queue is full and adds the new one at the end.
     */
    synchronized private void remember(String message, Object[] subjects) {
        // Disabled tracers have no queue, so nothing is recorded.
        if (disabled()) {
            return;
        }
        put(new Step(message, subjects));
    }

    protected boolean disabled() {
        return !enabled;
    }

    /**
     * All active timers are abandoned during exception handling in order to not count processing time of failed calls
     * against that of successful ones.
     */
    synchronized private void abandonActiveTimers() {
        // Every open PerfLog is abandoned and both timing maps emptied; the call counts stay but
        // are reset to 1 by the next call() for that source.
        if (_perfLogMap.isEmpty()) {
            return;
        }

        Set<String> sources = _perfLogMap.keySet();
        for (String source : sources) {
            PerfLog perfLog = _perfLogMap.get (source);
            if (perfLog != null) {
                perfLog.abandonTiming();
            }
        }

        _perfLogMap.clear();
        _callsTimesMap.clear();
    }

    synchronized private void put(Step step) {
        if (disabled()) {
            return;
        }

        // With a queue size of 10, the eleventh step removes the oldest before being added, so at
        // most queueSize steps are kept.
        if (queueSize == events.size()) {
            events.poll();
        }
        events.add(step);
    }

    /**
     * One trail entry: a source or message, its subjects as passed, and whether it came from
     * call().
     */
    private class Step {
        private final String source;
        private final boolean call;
        private final Object[] subjects;

        public Step(String source, Object[] subjects, boolean call) {
            this.source = source;
            this.subjects = subjects;
            this.call = call;
        }

        public Step(String source, Object[] subjects) {
            this.source = source;
            this.subjects = subjects;
            this.call = false;
        }
    }

	/**
	 * Null unless a constructor taking a request id was used.
	 */
	public String getRequestID() {
		return requestID;
	}

	public VersionDebugInfo getHelper() {
		return helper;
	}

	/**
	 * Replaces the debug-info holder; nothing else in the tracer depends on it.
	 */
	public void setHelper(VersionDebugInfo helper) {
		this.helper = helper;
	}

    private String msg(String message) {
        // With request id "req-1", message "saved" becomes "req-1 - saved"; without an id the
        // message is unchanged.
        return requestID != null ? new StringBuilder(String.valueOf(getRequestID())).append(SEPARATOR)
                .append(message).toString() : message;
    }

}

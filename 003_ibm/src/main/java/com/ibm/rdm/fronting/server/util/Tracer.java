/*
 * Records method entry, method exit and log messages for one unit of work. It keeps the most
 * recent steps in a bounded queue and times each traced source with a PerfLog. call starts a timer
 * the first time a source is entered and counts nested re-entries. endCall stops the timer only
 * when the outermost entry ends and, when versioned metrics are on, reports the elapsed time. On
 * failure, traceError abandons open timers and logs the queued steps, marking the newest as
 * suspect. If the configured step count is zero or less, tracing is off and only plain logging
 * happens.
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
 * Detailed tracer for methods execution
 */
public class Tracer {
	
	public static final String NULL = "null";

	/**
	 * Default only; each constructor replaces it with the configured step count or zero.
	 */
	public static final int QUEUE_SIZE = 10;
	private final Log _logger;
	private final Log _perfLogger;
	/**
	 * Open PerfLog timer per source. An entry exists only between the outermost call and its
	 * matching endCall.
	 */
	private final ConcurrentMap<String, PerfLog> _perfLogMap = new ConcurrentHashMap<String, PerfLog>();
	/**
	 * Nesting depth per source; e.g. call, call, endCall leaves 1 with the timer still running.
	 */
	private final ConcurrentMap<String, Integer> _callsMap = new ConcurrentHashMap<String, Integer>();

	//used by versioned metrics
	private final ConcurrentMap<String, Long> _callsTimesMap = new ConcurrentHashMap<String, Long>();
	
	/**
	 * Created only when tracing is enabled. It holds at most queueSize steps and drops the oldest
	 * first.
	 */
	private ConcurrentLinkedQueue<Step> events;
	private boolean enabled = false;
	private int queueSize = QUEUE_SIZE;
	private String requestID = null;
	
	//enables versioned method metrics
	private boolean methodMetrics = false;
	private VersionDebugInfo helper;
	
	/**
	 * Tracing is on when the configured step count is positive. Versioned method metrics are read
	 * from config only in that case.
	 */
	public Tracer(Log logger, Log perfLogger) {
		_logger = logger;
		_perfLogger = perfLogger;

		queueSize = Config.getInstance().getTracerStepsNo();
		enabled = queueSize > 0;
		if (enabled) {
			events = new ConcurrentLinkedQueue<Tracer.Step>();
			methodMetrics = Config.getInstance().enableVersionedMethodMetrics();
		}
	}
	
	public Tracer(Log logger, Log perfLogger, String requestID) {
		this(logger, perfLogger);
		this.requestID = requestID;
	}
	
	
	/**
	 * Maintains a separate perf logger
	 * @param clazz
	 * @param enable
	 */
	public Tracer(Class<?> clazz, boolean enable) {
		
		_logger=LogFactory.getLog(clazz);
		_perfLogger = PerfLog.getPerfLogger(clazz);
		
		// Unlike the Log-based constructors, this one never turns on versioned method metrics.
		queueSize = enable? Config.getInstance().getTracerStepsNo() : 0;
		enabled = enable && queueSize > 0;
		if (enabled) 
			events = new ConcurrentLinkedQueue<Tracer.Step>();

		
	}
	
	public Tracer(Class<?> clazz, boolean enable, String requestID) {
		this(clazz, enable);
		this.requestID = requestID;
	}
	

	/**
	 * Get a valid source message to be used in tracing logic
	 * @param caller
	 * @param method
	 */
	public static String getSource(Object caller, String method) {
		// Accepts either an instance or a Class, so static callers can pass X.class. The result
		// looks like "RepoCounter::resetCounts".
		Class<?> clazz = caller.getClass();
		if (caller instanceof Class<?>)
			clazz = (Class<?>) caller;
		
		return String.format("%s::%s", clazz.getSimpleName(), method);
	}
	
	/**
	 * @param _source - message for current execution
	 * @param params passed by reference. Be wary of them being modified
	 * Assumes START
	 */
	public synchronized void call(String _source, Object... params) {
		// When disabled, the source is only debug-logged; no timer, depth or step is recorded.
		if (disabled()) {
			_logger.debug(_source);
			return;
		}
		
		// Are we already in this code path?
		PerfLog perfLog=_perfLogMap.get(_source);
		// Re-entering the same source reuses the running timer and raises its depth instead of
		// starting a second timer.
		if (null != perfLog) {
			int calls = _callsMap.get(_source);
			_callsMap.put(_source, ++calls);
		} else {
			perfLog = PerfLog.getInstanceForLogger(_perfLogger, _source);
			_perfLogMap.put(_source, perfLog);
			_callsMap.put(_source, 1);
		}
		
		// putIfAbsent keeps the outermost start time, so nested calls don't shorten the measured
		// span.
		if (methodMetrics)
			_callsTimesMap.putIfAbsent(_source, System.currentTimeMillis());

		put(new Step(_source, params, true /* call */));
	}
	
	/**
	 * Abandons any active timers and logs the recorded steps
	 */
	public synchronized void traceError() {
		if (disabled())
			return;
		
		// Timers are abandoned rather than ended, so a failed run does not record a normal timing.
		abandonActiveTimers();
		
		_logger.error(getErrorStack(getRequestID()));
	}

	/**
	 * Formats queued steps oldest first, listing parameters for call steps and subjects for the
	 * others. It then empties the queue, so a second call shows only steps added since.
	 */
	protected Object getErrorStack(String requestID) {
		StringBuilder sb=new StringBuilder("TRACER (");
		sb.append(events.size()).append(")");
		if(requestID != null) {
			sb.append(" [").append(requestID).append("]");
		}
		sb.append(" >>>");
		if(events.size() > 0) {
			Iterator<Step> it = events.iterator();
			while(it.hasNext()) {
				String type = "=STEP= ";
				Step step = it.next();
				// The newest step is flagged because it was the last thing recorded before the
				// error.
				if(!it.hasNext()) {
					// Last in the queue...
					type = "!!SUSPECT!! > ";
				}
				sb.append(String.format("\n%s%s%s", type, (step.call ? "CALL: " : ""), step.source));
				if(step.subjects != null) {
					String subjectType = (step.call ? "=PARAM= " : "=SUBJECT= ");
					for(Object subject : step.subjects) {
						String sSubject;
						if(subject == null) {
							sSubject = NULL;
						} else {
							if(subject instanceof Model) {
								sSubject = "Model";
							} else if(subject instanceof Resource) {
								sSubject = ((Resource)subject).getURI();
							} else if(subject instanceof List<?>) {
								sSubject = getCSV((List<?>)subject);
							} else if(subject instanceof Collection<?>) {
								sSubject = getCSV((Collection<?>)subject);
							} else if(subject instanceof String[]) {
								String[] s = (String[])subject;
								sSubject = "[[ " + getCSV(Arrays.asList(s)) + " ]]";
							} else if(subject instanceof File) {
								sSubject = String.format("File '%s'", ((File)subject).getAbsolutePath());
							} else if(subject instanceof CoreParams) {
								CoreParams params = (CoreParams)subject;
								sSubject = String.format("Params {LC: %s GC: %s PRJ: %s Component: %s Concept: %s}",
										params.getConfigurationUri(), 
										params.getGlobalConfigurationUri(),
										params.getProjectContext(),
										params.getComponent(),
										params.getConceptUri());
							} else if(subject instanceof InternalHttpExecutionContext) {
								// For an HTTP context, the request URI is the subject. The two
								// configuration headers are appended as their own lines before it,
								// with "null" when absent.
								InternalHttpExecutionContext context = (InternalHttpExecutionContext)subject;
								sSubject = context.getRequest().getRequestLine().getUri();
								Header h = context.getRequest().getFirstHeader("vvc.configuration");
								sb.append(String.format("\n\t%s header = %s", "vvc.configuration", h == null ? NULL : h.getValue()));
								h = context.getRequest().getFirstHeader("Configuration-Context");
								sb.append(String.format("\n\t%s header = %s", "Configuration-Context", h == null ? NULL : h.getValue()));
							} else {
								sSubject = subject.toString();
							}
						}
						sb.append(String.format("\n\t%s%s", subjectType, sSubject));
					}
				}
			}
			events.clear();
		}
		sb.append("\n<<< TRACER");
		return sb.toString();
	}
	
	/**
	 * Assumes END
	 * @param _source
	 */
	public synchronized void endCall(String _source) {
		if (disabled())
			return;
		
		// An endCall with no open timer, such as one after the depth has already reached zero,
		// only logs a warning.
		PerfLog perfLog=_perfLogMap.get(_source);
		if (null == perfLog) {
			_logger.warn(String.format("endCall() invoked for '%s' without call()", _source));
		} else {
			int calls =_callsMap.get(_source);
			// Only the outermost endCall ends the timer; inner ones just lower the depth.
			if (1 == calls) {
				perfLog.endTiming();
				_perfLogMap.remove(_source);
				
				// call stored the start time under the same flag, so remove returns it here and
				// frees the entry.
				if (methodMetrics)
					VersionedMetrics.methodCall(_source, System.currentTimeMillis() - _callsTimesMap.remove(_source));
			}
			else 
				_callsMap.put(_source, --calls);
		}
	}
	
	public void debug(String message, Object...subjects) {
		_logger.debug(message);
		remember(message, subjects);
	}
	
	public void info(String message, Object...subjects) {
		_logger.info(message);
		remember(message, subjects);
	}
	
	/**
	 * This overload logs without queuing a step, and a call with only a message picks it over the
	 * varargs form.
	 */
	public void warn(String message) {
		_logger.warn(message);
	}
	
	public void warn(String message, Object...subjects) {
		_logger.warn(message);
		remember(message, subjects);
	}
	
	public void error(String message) {
		_logger.error(message);
	}

	public void error(String message, Object...subjects) {
		// A leading Exception subject is logged with its stack trace, and the step still keeps all
		// subjects.
		if(subjects != null && subjects.length > 0 && subjects[0] instanceof Exception) {
			_logger.error(message, (Exception)subjects[0]);
		} else {
			_logger.error(message);
		}
		remember(message, subjects);
	}
	
	/**
	 * Joins strings with ", ". Any non-string element yields a fixed marker text instead. A null
	 * or empty collection gives null, which getErrorStack prints as "null".
	 */
	private static String getCSV(Collection<?> collection) {
		if(collection != null && !collection.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			Iterator<?> it = collection.iterator();
			while(it.hasNext()) {
				Object member = it.next();
				if(member instanceof String) {
					sb.append((String)member);
					if(it.hasNext()) {
						sb.append(", ");
					}
				} else {
					return "Non-string collection";
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	private synchronized void remember(String message, Object[] subjects) {
		if (disabled())
			return;
		
		put(new Step(message, subjects));
	}

	protected boolean disabled() {
		return !enabled;
	}

	/**
	 * Abandons and drops every open timer. The depth counts in _callsMap and the start times are
	 * not reset here.
	 */
	private synchronized void abandonActiveTimers() {
		if (_perfLogMap.isEmpty())
			return;
		
		Set<String> sources=_perfLogMap.keySet();
		for (String source : sources) {
	        PerfLog pLog=_perfLogMap.get(source);
	        if (null!=pLog)
	        	pLog.abandonTiming();
        }
		_perfLogMap.clear();
	} //abandonActiveTimers

	private synchronized void put(Tracer.Step step) {
		if (disabled())
			return;
		
		// Evicts the oldest step once the queue is full; e.g. with a size of 10, the 11th step
		// drops the first.
		if (queueSize<=events.size())
			events.poll();
		
		events.add(step);
	}

	/**
	 * One queued entry. Steps made by call() have call set and their subjects are that call's
	 * parameters.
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

	public String getRequestID() {
	    return requestID;
    }

	public VersionDebugInfo getHelper() {
		return helper;
	}

	public void setHelper(VersionDebugInfo helper) {
		this.helper = helper;
	}
}

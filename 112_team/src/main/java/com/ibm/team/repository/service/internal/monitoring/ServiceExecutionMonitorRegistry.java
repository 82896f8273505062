/*
 * Keeps a live list of execution monitors loaded from an extension point and calls them around
 * service method invocations. The constructor starts reading the extension registry and stops it
 * when the repository service bundle stops. The add and remove handlers keep the list in step with
 * registrations. sendPreInvoke builds a chain of per-monitor state that the caller must pass back
 * to sendPostInvoke after the invocation, which visits the monitors in reverse order. The list is
 * copy-on-write, so each dispatch loop iterates over a fixed snapshot while extensions come and
 * go.
 */
package com.ibm.team.repository.service.internal.monitoring;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Tracks registrations for an extension point and dispatches pre/post invocation calls.
 */
public class ServiceExecutionMonitorRegistry  extends ExtensionRegistryReader<AbstractServiceExecutionMonitor> 
                                               implements IServiceExecutionMonitorRegistry<ServiceExecutionMonitorRegistry.MonitorState> {
	
	private static final String ELEMENT_EXECUTION_MONITOR = "serviceExecutionMonitor"; //$NON-NLS-1$
	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$
	private static final String ATTRIBUTE_ERROR_LEVEL = "errorLevel"; //$NON-NLS-1$
	private static final String ERROR_LEVEL_INFO = "info"; //$NON-NLS-1$
	private static final String ERROR_LEVEL_DEBUG = "debug"; //$NON-NLS-1$

	protected static Log log = LogFactory.getLog(ServiceExecutionMonitorRegistry.class);
	
	/**
	 * Shared instance, created when the class loads; creating it registers the bundle listener and
	 * starts reading extensions.
	 */
	public static IServiceExecutionMonitorRegistry<? extends Object> INSTANCE = new ServiceExecutionMonitorRegistry();
	
	private static final String REPO_PLUGIN_ID = "com.ibm.team.repository.service";
	private static final String EXTENSION_POINT_ID = "internalServiceExecutionMonitor";
	
	private List<AbstractServiceExecutionMonitor> monitors = new CopyOnWriteArrayList<AbstractServiceExecutionMonitor>();
	
	protected ServiceExecutionMonitorRegistry() {
		super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
		// When the bundle is not found, no listener is added and no bundle event will stop the
		// registry.
		Bundle b = Platform.getBundle(REPO_PLUGIN_ID);
		if (b != null) {
			b.getBundleContext().addBundleListener(new BundleListener() {
				public void bundleChanged(BundleEvent event) {
					if (event.getType() == BundleEvent.STOPPED && REPO_PLUGIN_ID.equals(event.getBundle().getSymbolicName())) {
						stop();
					}
				}
			});
		}
		start();
	}

	protected AbstractServiceExecutionMonitor handleExtensionAdded(IConfigurationElement element)  {
		if(!element.getName().equals(ELEMENT_EXECUTION_MONITOR)) {
			throw new IllegalArgumentException(NLS.bind("The configuration element was not named \"{0}\" as expected",ELEMENT_EXECUTION_MONITOR)); //$NON-NLS-1$
		}
		String monitorClass=element.getAttribute(ATTRIBUTE_CLASS);
		if(monitorClass==null) {
			throw new IllegalArgumentException(NLS.bind("The configuration element was missing the \"{0}\" attribute", ATTRIBUTE_CLASS)); //$NON-NLS-1$
		}
		try {
			// A creation failure is handled by the errorLevel attribute. With info, the message is
			// logged twice at debug and the monitor is skipped. With debug, it is logged once and
			// skipped. Any other or missing value logs a warning and throws.
			AbstractServiceExecutionMonitor monitor=(AbstractServiceExecutionMonitor)element.createExecutableExtension(ATTRIBUTE_CLASS);
			monitors.add(monitor);
			return monitor;
		} catch(CoreException ex) {
			String message = NLS.bind(Messages.getServerString("ServiceExecutionMonitorRegistry.FailedToCreateMonitor"), monitorClass); //$NON-NLS-1$
			log.debug(message, ex);
			if(ERROR_LEVEL_INFO.equalsIgnoreCase(element.getAttribute(ATTRIBUTE_ERROR_LEVEL))) {
				log.debug(message);
				return null;
			}
			if (ERROR_LEVEL_DEBUG.equalsIgnoreCase(element.getAttribute(ATTRIBUTE_ERROR_LEVEL))) {
				return null;
			}
			log.warn(message);
			throw new IllegalArgumentException(message,ex);
		}
	}

	protected void handleExtensionRemoved(IConfigurationElement element, AbstractServiceExecutionMonitor monitor) throws Exception {
		// Null means creation failed under an info or debug error level, so there is nothing in
		// the list to remove.
		if (monitor == null) {
			return;
		}
		monitors.remove(monitor);
	}
	
	/**
	 * Each monitor's preInvoke result is prepended to the chain, so with monitors A then B the
	 * head holds B. A monitor whose preInvoke throws is logged and left out of the chain, so it
	 * gets no postInvoke call. Returns null when there are no monitors or all of them failed.
	 */
	public MonitorState sendPreInvoke(Object service, Method method, Object[] arguments) {
		MonitorState state = null;
		for(AbstractServiceExecutionMonitor monitor : monitors) {
			try {
				Object result = monitor.preInvoke(service, method, arguments);
				state = new MonitorState(monitor, result, state);
			} catch(Throwable t) {
				log.error(Messages.getServerString("ServiceExecutionMonitorRegistry.FailedToExecutePreInvoke"), t); //$NON-NLS-1$
			}
		}
		return state;
	}


	/**
	 * Walks the chain from head to tail, handing each monitor the value its own preInvoke
	 * returned. A failure is logged with the monitor's own message when it supplies one, and it
	 * does not stop the remaining monitors.
	 */
	public void sendPostInvoke(MonitorState state, Object service, Method method, Object[] arguments, Throwable error) {
		while(state!=null) {
			AbstractServiceExecutionMonitor monitor = state.getMonitor();
			Object monitorState = state.getState();
			try {
				monitor.postInvoke(monitorState, service, method, arguments, error);
			} catch(Throwable t) {
				String message = monitor.getPostInvokeFailureMessage();
				if(message==null) {
					message = Messages.getServerString("ServiceExecutionMonitorRegistry.FailedToExecutePostInvoke"); //$NON-NLS-1$
				}
				log.error(message, t);
			}
			state = state.getTail();
		}
	}

	/**
	 * Immutable linked node pairing a monitor with its preInvoke result; tail holds the state of
	 * the monitor that ran before it.
	 */
	public static final class MonitorState {
		
		private final AbstractServiceExecutionMonitor	monitor;
		private final Object							state;
		private final MonitorState						tail;

		MonitorState(AbstractServiceExecutionMonitor monitor, Object state, MonitorState tail) {
			this.monitor = monitor;
			this.state = state;
			this.tail = tail;
		}
		
		AbstractServiceExecutionMonitor getMonitor() {
			return this.monitor;
		}
		
		MonitorState getTail() {
			return this.tail;
		}
		
		Object getState() {
			return this.state;
		}
		
	}
}

/*
 * Exercises the monitor registry through a test subclass that exposes its extension hooks. A mock
 * configuration element carrying a counting monitor is added, then sendPreInvoke and
 * sendPostInvoke are called, and the monitor's counters show whether dispatch reached it. The
 * MonitorState returned by sendPreInvoke must be handed back to sendPostInvoke, which is how the
 * monitor's own state object reaches postInvoke. Other cases cover removing a monitor and elements
 * whose class is absent or cannot be created.
 */
package com.ibm.team.repository.service.tests.internal.monitoring;

import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;
import com.ibm.team.repository.service.internal.monitoring.ServiceExecutionMonitorRegistry;
import com.ibm.team.repository.service.tests.internal.MockConfigurationElement;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.eclipse.core.runtime.CoreException;

public class ServiceExecutionMonitorRegistryTest extends TestCase {

	private Object service;
	private Method method;
	private Object[] args;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		this.service = new Object();
		// toString takes no parameters, which matches the empty args array; the counting monitor
		// never inspects service, method or args, they only travel through the registry.
		this.method = Object.class.getMethod("toString");
		this.args = new Object[0];
	}

	public void testMonitorAdded() {
		TestableServiceExecutionMonitorRegistry registry = new TestableServiceExecutionMonitorRegistry();		
		MockConfigurationElement element = new MockConfigurationElement("com.ibm.team.repository.service", "serviceExecutionMonitor");
		TestableServiceExecutionMonitor monitor = new TestableServiceExecutionMonitor();
		element.addExecutableExtension("class", monitor);
		// A non-null result means the registry accepted the executable extension registered under
		// "class", so the same monitor instance now receives the sends below.
		assertNotNull(registry.handleExtensionAdded(element));
		ServiceExecutionMonitorRegistry.MonitorState state = registry.sendPreInvoke(service, method, args);
		assertEquals("preInvoke count", 1, monitor.preInvokeCount);
		// Only preInvoke has run so far; postInvoke stays at zero until sendPostInvoke is called
		// with the returned state.
		assertEquals("postInvoke count", 0, monitor.postInvokeCount);
		registry.sendPostInvoke(state, service, method, args, null);
		assertEquals("preInvoke count 2", 1, monitor.preInvokeCount);
		assertEquals("postInvoke count 2", 1, monitor.postInvokeCount);
	}
	
	public void testMonitorRemoved() throws Exception {
		TestableServiceExecutionMonitorRegistry registry = new TestableServiceExecutionMonitorRegistry();		
		MockConfigurationElement element = new MockConfigurationElement("com.ibm.team.repository.service", "serviceExecutionMonitor");
		TestableServiceExecutionMonitor monitor = new TestableServiceExecutionMonitor();
		element.addExecutableExtension("class", monitor);
		AbstractServiceExecutionMonitor newMonitor = registry.handleExtensionAdded(element);
		assertNotNull(newMonitor);
		// Removal takes the same element and the monitor instance that handleExtensionAdded
		// returned; afterwards neither send reaches the monitor, so both counters stay at zero.
		registry.handleExtensionRemovedLocal(element, newMonitor);
		ServiceExecutionMonitorRegistry.MonitorState state = registry.sendPreInvoke(service, method, args);
		assertEquals("preInvoke count", 0, monitor.preInvokeCount);
		assertEquals("postInvoke count", 0, monitor.postInvokeCount);
		registry.sendPostInvoke(state, service, method, args, null);
		assertEquals("preInvoke count 2", 0, monitor.preInvokeCount);
		assertEquals("postInvoke count 2", 0, monitor.postInvokeCount);
	}
	
	public void testMissingClass() {
		TestableServiceExecutionMonitorRegistry registry = new TestableServiceExecutionMonitorRegistry();		
		MockConfigurationElement element = new MockConfigurationElement("com.ibm.team.repository.service", "serviceExecutionMonitor");
		try {
			// The element has neither a "class" attribute nor an executable extension, and
			// handleExtensionAdded must reject it with IllegalArgumentException.
			registry.handleExtensionAdded(element);
			fail("An error should have occurred");
		} catch (IllegalArgumentException e) {
		}
	}
	
	public void testFailedCreate() throws Exception {
		final TestableServiceExecutionMonitorRegistry registry = new TestableServiceExecutionMonitorRegistry();		
		final MockConfigurationElement element = new MockConfigurationElement("com.ibm.team.repository.service", "serviceExecutionMonitor");
		// The class attribute names a class that cannot be loaded, so creating the monitor fails.
		element.addAttribute("class", "MockConfigurationElement.Class.Not.Found");
		
		// The failed creation is expected to log a CoreException; running the block through
		// runWithFilter with this CoreException filter keeps that expected entry out of the logs,
		// and only the IllegalArgumentException is asserted.
		EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByException(CoreException.class, null);
		Callable<Object> filteredBlock = new Callable<Object>() {

			public Object call() throws Exception {
				try {
					registry.handleExtensionAdded(element);
					fail("An error should have occurred");
				} catch (IllegalArgumentException e) {
				}
				return null;
			}
			
		};
		
		EliminateExpectedLogs.runWithFilter(filteredBlock, filter);

		// With error level "info" the failed creation yields null instead of an exception
		final MockConfigurationElement element2 = new MockConfigurationElement("com.ibm.team.repository.service", "serviceExecutionMonitor");
		element2.addAttribute("class", "MockConfigurationElement.Class.Not.Found");
		element2.addAttribute("errorLevel", "info");
		assertNull(registry.handleExtensionAdded(element2));		
	}
	
}

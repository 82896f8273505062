/*
 * Test subclass of the monitor registry that lets same-package tests drive extension handling
 * directly: it overrides handleExtensionAdded only to delegate to the parent, and exposes
 * handleExtensionRemoved under the name handleExtensionRemovedLocal.
 */
package com.ibm.team.repository.service.tests.internal.monitoring;

import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;
import com.ibm.team.repository.service.internal.monitoring.ServiceExecutionMonitorRegistry;

import org.eclipse.core.runtime.IConfigurationElement;

class TestableServiceExecutionMonitorRegistry extends ServiceExecutionMonitorRegistry {

	public TestableServiceExecutionMonitorRegistry() {
		super();
	}
	
	@Override
	protected AbstractServiceExecutionMonitor handleExtensionAdded(
			IConfigurationElement config) {
		return super.handleExtensionAdded(config);
	}
	
	protected void handleExtensionRemovedLocal(IConfigurationElement element, AbstractServiceExecutionMonitor monitor) throws Exception {
		super.handleExtensionRemoved(element, monitor);
	}

}

/*
 * Counting monitor for the registry tests: preInvoke and postInvoke bump public counters, and
 * postInvoke asserts that the state object it receives is the one the latest preInvoke returned,
 * showing the registry passed it through.
 */
package com.ibm.team.repository.service.tests.internal.monitoring;

import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;

import java.lang.reflect.Method;

import junit.framework.TestCase;

class TestableServiceExecutionMonitor extends AbstractServiceExecutionMonitor {

	public int preInvokeCount;
	public int postInvokeCount;
	private Object state;
	
	public void postInvoke(Object stateObject, Object service, Method method, Object[] arguments, Throwable error) {
		postInvokeCount++;
		TestCase.assertEquals("state", state, stateObject);
	}

	public Object preInvoke(Object service, Method method, Object[] arguments) {
		preInvokeCount++;
		state = System.currentTimeMillis();
		return state;
	}

}

package com.ibm.rdm.web.htmlgen.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The converter servlet answers only once it has found, when the server starts it, that it runs on a
 * platform it supports.
 */
class ConverterServletTest {

	@Test
	void answersHttpVersionNotSupportedBeforeItHasCheckedThePlatform() throws Exception {
		// A one-element array lets the lambda record the status it is given.
		final int[] status = { 0 };
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("setStatus")) //$NON-NLS-1$
						status[0] = (Integer) args[0];
					return null;
				});

		// The servlet was never initialised by a server start, so it has not checked the platform.
		new ConverterServlet().doGet(request, response);

		// The expected status is 505.
		assertEquals(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED, status[0]);
	}
}

/*
 * Checks that postRetrievedSourceContents refuses to fetch a source on a private address, and
 * fetches one that lies under this server's own front-side URL. It calls the private method by
 * reflection. Dynamic proxies play the config, the HTTP client and the execution context. The
 * client proxy records each URL it is handed and then throws IOException, so the fetched list
 * shows exactly which calls got as far as a fetch.
 */
package com.ibm.rdm.fronting.server.services.wrappedresources.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;

class WrappedResourceServiceInternalTest {

	@Test
	void sourceOnAnInternalAddressIsFetchedOnlyWhenItIsThisServers() throws Exception {
		List<String> fetched = new ArrayList<String>();
		IConfig config = (IConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfig.class },
				(proxy, method, args) -> "getRDMFrontSideURL".equals(method.getName()) ? "http://127.0.0.1:9443/rm" : "http://127.0.0.1:9443/jts");
		// Whatever method is called, its first argument is recorded as the requested URL before
		// the IOException is thrown.
		IHttpClientWrapperService httpClient = (IHttpClientWrapperService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHttpClientWrapperService.class }, (proxy, method, args) -> {
					fetched.add((String) args[0]);
					throw new IOException("not reachable");
				});
		// getRequest yields a POST to /rm/wrappedResources; every other call returns the config
		// when its first argument is IConfig.class, and the HTTP client otherwise.
		IInternalHttpServiceExecutionContext context = (IInternalHttpServiceExecutionContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IInternalHttpServiceExecutionContext.class },
				(proxy, method, args) -> "getRequest".equals(method.getName()) ? new BasicHttpRequest("POST", "/rm/wrappedResources")
						: IConfig.class.equals(args[0]) ? config : httpClient);
		// The method is private, so it is looked up by its exact parameter types and made
		// accessible before invoke.
		Method post = WrappedResourceServiceInternal.class.getDeclaredMethod("postRetrievedSourceContents",
				IInternalHttpServiceExecutionContext.class, String.class, String.class);
		post.setAccessible(true);
		WrappedResourceServiceInternal service = new WrappedResourceServiceInternal();

		// Method.invoke wraps whatever the method throws in InvocationTargetException, so the
		// RRSException is read from its cause.
		InvocationTargetException refused = assertThrows(InvocationTargetException.class,
				() -> post.invoke(service, context, "http://10.0.0.5/admin/export", "image/gif"));
		assertInstanceOf(RRSException.class, refused.getCause());
		// An empty list shows the refusal came before any request reached the HTTP client.
		assertEquals(Collections.emptyList(), fetched);

		// The own-server URL does reach the client, whose IOException still fails the call; the
		// recorded URL is what shows it was fetched.
		assertThrows(InvocationTargetException.class, () -> post.invoke(service, context, "http://127.0.0.1:9443/rm/wrappedResources/1", "image/gif"));
		assertEquals(Collections.singletonList("http://127.0.0.1:9443/rm/wrappedResources/1"), fetched);
	}
}

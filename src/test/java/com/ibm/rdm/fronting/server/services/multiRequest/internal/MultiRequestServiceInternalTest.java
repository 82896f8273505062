/*
 * Posts a multi-request whose one entry targets a host that is neither the configured JFS server
 * nor the RM server. doPostInternal must then throw RRSException with code 400 before the HTTP
 * client sends anything. Request, response, client and IConfig all come from dynamic proxies.
 * Activator's static instance is swapped to supply the IConfig and is restored afterwards.
 */
package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.http.client.IHttpClientService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class MultiRequestServiceInternalTest {

	@Test
	void locationOffThisServerAndItsFriendsIsRefusedUnsent() throws Exception {
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/rm/multi-request");
		request.addHeader("Authorization", "Basic YWxpY2U6YWxpY2U=");
		request.setEntity(new StringEntity("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rrmMulti='http://com.ibm.rdm/multi-request#'><rrmMulti:MultiRequest rdf:about='http://elsewhere:8080/page'>"
				+ "<rrmMulti:httpMethod>GET</rrmMulti:httpMethod></rrmMulti:MultiRequest></rdf:RDF>"));
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		List<Object> sent = new ArrayList<Object>();
		Object client = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IHttpClientService.class },
				(proxy, method, args) -> {
					// Each send records its first argument; any entry here means a request left
					// the service.
					if ("send".equals(method.getName())) {
						sent.add(args[0]);
					}
					return null;
				});
		IInternalHttpServiceExecutionContext context = (IInternalHttpServiceExecutionContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IInternalHttpServiceExecutionContext.class },
				(proxy, method, args) -> "getRequest".equals(method.getName()) ? request
						: "getResponse".equals(method.getName()) ? response
						: "getService".equals(method.getName()) && args[0] == IHttpClientService.class ? client : null);
		Object config = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfig.class },
				(proxy, method, args) -> "getJFSServerURL".equals(method.getName()) ? "http://localhost:9080/jazz"
						: "getRDMFrontSideURL".equals(method.getName()) ? "http://localhost:9080/rm"
						: method.getReturnType() == int.class ? 0 : null);
		Field instance = Activator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		// The private static Activator.instance is replaced by reflection so IConfig lookups reach
		// the config above.
		instance.set(null, new Activator() {
			@Override
			public <T> T getService(Class<T> clazz) {
				return clazz == IConfig.class ? clazz.cast(config) : null;
			}
		});
		try {
			RRSException refused = assertThrows(RRSException.class, () -> new MultiRequestServiceInternal().doPostInternal(context));
			assertEquals(400, refused.getErrorCode());
			// Nothing was sent, so the refusal happens before any request goes out.
			assertTrue(sent.isEmpty(), sent.toString());
		} finally {
			instance.set(null, previous);
		}
	}
}

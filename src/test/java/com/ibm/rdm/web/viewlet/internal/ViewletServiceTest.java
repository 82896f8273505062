/*
 * Drives the viewlet service directly with in-memory HTTP requests and responses, with no server
 * running. get sets the locale parameter to English, starts from a 200 response and lets doGet
 * fill it in. The tests check a localized JSON definition, a 500 answer for an unknown or missing
 * definition name, and the widget addresses two entries build.
 */
package com.ibm.rdm.web.viewlet.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.jfs.app.RequestParams;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class ViewletServiceTest {

	private static HttpResponse get(String uri) throws Exception {
		BasicHttpRequest request = new BasicHttpRequest("GET", uri);
		// The service is expected to take its labels' language from this parameter; English gives
		// the labels asserted below.
		request.getParams().setParameter(RequestParams.LOCALE, Locale.ENGLISH);
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// doGet is handed a response already at 200 OK, and the tests read whatever status and
		// entity it leaves.
		new ViewletService().doGet(request, response);
		return response;
	}

	@Test
	void servesAViewletDefinitionWithItsLabelsInTheRequestLocale() throws Exception {
		HttpResponse response = get("http://rm.example/rm/ViewletService/ReqWithImplWorkItemsDefinition.json?webUIRoot=x");
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals("application/json; charset=UTF-8", response.getEntity().getContentType().getValue());
		String definition = EntityUtils.toString(response.getEntity(), "UTF-8");
		// The labels must come out in English, and no $viewlet text may remain anywhere in the
		// served body.
		assertTrue(definition.contains("\"label\": \"Implemented by\""), definition);
		assertTrue(definition.contains("\"label\": \"All resolved\""), definition);
		assertFalse(definition.contains("$viewlet"), definition);
	}

	@Test
	void anUnknownDefinitionOrAPathWithoutOneIsAnInternalError() throws Exception {
		// An unknown name and an empty last path segment must both give 500, with a body starting
		// "500 Internal error:".
		for (String uri : new String[] { "http://rm.example/rm/ViewletService/NoSuchDefinition.json",
				"http://rm.example/rm/ViewletService/" }) {
			HttpResponse response = get(uri);
			assertEquals(500, response.getStatusLine().getStatusCode());
			assertTrue(EntityUtils.toString(response.getEntity()).startsWith("500 Internal error:"));
		}
	}

	@Test
	void definitionsOutsideTheServiceAreServedFromTheBundlePath() {
		WidgetEntry served = new RecentRequirements("http://h/rm");
		WidgetEntry bundled = new ReqWithValidatedTestCasesEntry("http://h/rm");
		assertEquals("http://h/rm/ViewletService/RecentRequirementsDefinition.json?webUIRoot=http%3A%2F%2Fh%2Frm",
				served.getWidgetUri());
		assertEquals("http://h/rm/web/com.ibm.rdm.web.viewlet/ReqWithValidatedTestCasesDefinition.json?webUIRoot=http%3A%2F%2Fh%2Frm",
				bundled.getWidgetUri());
		assertNull(bundled.getThumbnail(Locale.ENGLISH));
	}
}

/*
 * Calls the started server's services that hold no project data, as anonymous, alice, admin or the
 * signed functional user, and checks each status and a telling part of the body. Discovery goes
 * from rootservices to the catalog to the project's services document. The migration status test
 * follows a challenge, authorization and token redirect, and the date test calls
 * MigrationService.fixDate directly with the JVM locale switched.
 */
package com.ibm.rdm.fronting.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.services.MigrationService;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The services of the started server that are no project's data: discovery and the service
 * documents, the licence key, the counters, properties and logs pages, the process proxy, the
 * status of a project's template and the migration status.
 */
class ServerServicesTest {

	/**
	 * An instance field, but get() hands every test the one shared server.
	 */
	private final StartedServer server = StartedServer.get();

	@Test
	void rootServicesNameTheCatalog() throws Exception {
		// Root services answer without credentials and point at the catalog.
		Response response = server.anonymous("GET", server.url("rootservices"));
		assertEquals(200, response.status, response.toString());
		assertTrue(response.body.contains(server.url("discovery/RMCatalog")), response.body);
	}

	@Test
	void catalogListsTheProjectAreaAndItsServices() throws Exception {
		Response catalog = server.alice("GET", server.url("discovery/RMCatalog"), null, null);
		assertEquals(200, catalog.status, catalog.toString());
		assertTrue(catalog.body.contains(server.projectArea()), catalog.body);
		// Each project's services document sits under discovery/<project area id>/services.xml,
		// and the catalog must list it.
		String services = server.url("discovery/" + StartedServer.PROJECT_AREA_ID + "/services.xml");
		assertTrue(catalog.body.contains(services), catalog.body);
		assertEquals(200, server.alice("GET", services, null, null).status);
	}

	@Test
	void serviceDocumentsNameTheServices() throws Exception {
		Response global = server.alice("GET", server.url("service-document"), null, null);
		assertEquals(200, global.status, global.toString());
		assertTrue(global.body.contains("GlobalServiceDocument"), global.body);
		Response project = server.alice("GET", server.url("project-service-document?resourceContext=" + server.projectArea()),
				null, null);
		assertEquals(200, project.status, project.toString());
		// The project document names each service by its url attribute, here the import service.
		assertTrue(project.body.contains("url=\"" + server.url("import") + "\""), project.body);
	}

	@Test
	void licenceKeyServiceIsNotBehindTheLicenceCheckButHasNoKeyFile() throws Exception {
		// the service hands out the key file of the settings; none is shipped, so it fails to open
		Response response = server.alice("GET", server.url("licensekey"), null, null);
		// alice has no licence, yet this call gets past the licence check to 500 instead of the
		// 403 that check gives.
		assertEquals(500, response.status, response.toString());
	}

	@Test
	void countersPageCarriesItsStyle() throws Exception {
		Response response = server.signed("GET", server.url("counters"));
		assertEquals(200, response.status, response.toString());
		// The page carries an inline style block that defines the admin table class.
		assertTrue(response.body.contains("<style") && response.body.contains(".com-ibm-rdm-admin-td"), response.body);
	}

	@Test
	void propertiesPageListsTheSettingsInAForm() throws Exception {
		Response response = server.admin("GET", server.url("properties"), null, null);
		assertEquals(200, response.status, response.toString());
		// The form posts back to the properties page itself.
		assertTrue(response.body.contains("<form method=\"post\" action=\"" + server.url("properties") + "\">"), response.body);
		assertTrue(response.body.contains("name=\"com.ibm.rdm.fronting.server.cacheAffinity\""), response.body);
	}

	@Test
	void settingPostedAsAFormWithACharsetIsTaken() throws Exception {
		// A charset parameter after the form content type must not keep the body from being
		// parsed.
		Response response = server.admin("POST", server.url("properties"), "application/x-www-form-urlencoded; charset=UTF-8",
				"com.ibm.rdm.fronting.server.ExternalIntegrationIframeHeight=480");
		assertEquals(200, response.status, response.toString());
		// The page returned after the post already shows the new value.
		assertTrue(response.body.contains("ExternalIntegrationIframeHeight\" value=\"480\""), response.body);
	}

	@Test
	void logsPagesListTheLogsAndTheJvmsProperties() throws Exception {
		// Accept text/html asks for the logs as a page.
		Response logs = server.admin("GET", server.url("logs"), null, null, "Accept", "text/html");
		assertEquals(200, logs.status, logs.toString());
		assertTrue(logs.body.contains("href=\"" + server.url("logs/config") + "\""), logs.body);
		// view=properties lists the JVM's system properties, one table cell per name, e.g.
		// java.version.
		Response properties = server.admin("GET", server.url("logs/jvm?view=properties"), null, null, "Accept", "text/html");
		assertEquals(200, properties.status, properties.toString());
		assertTrue(properties.body.contains("<td>java.version</td>"), properties.body);
	}

	@Test
	void processProxyHandsOnTheBodyOfTheStorageServer() throws Exception {
		// The proxy fetches the storage server's project-areas feed and passes its body through,
		// which names the sample project.
		Response response = server.alice("GET", server.url("processProxy?uri=" + server.jts() + "/process/project-areas"),
				null, null);
		assertEquals(200, response.status, response.toString());
		assertTrue(response.body.contains("jp06:name=\"Sample\""), response.body);
	}

	@Test
	void migrationStatusIsAnsweredOnceTheUserAuthorizedTheServer() throws Exception {
		// the migration service takes no Basic or signed call: it asks the caller to authorize the
		// server at the storage server and takes the access token of the authorized request token
		String status = server.url("migration?status");
		// Neither a signed call nor Basic credentials get the status; both get 401.
		assertEquals(401, server.signed("GET", status).status);
		Response challenge = server.admin("GET", status, null, null);
		assertEquals(401, challenge.status, challenge.toString());
		// The challenge's X-jazz-web-oauth-url header is the address where admin authorizes the
		// server.
		Response authorized = server.admin("GET", challenge.header("X-jazz-web-oauth-url"), null, null);
		assertEquals(302, authorized.status, authorized.toString());
		// The status URL already holds a query, so the token is appended with &.
		assertTrue(authorized.location().startsWith(status + "&oauth_token="), authorized.location());
		// The redirect needs no credentials: the token in the URL answers, with an empty JSON
		// object and the access-token cookie.
		Response response = server.anonymous("GET", authorized.location());
		assertEquals(200, response.status, response.toString());
		assertEquals("{}", response.body.trim());
		assertTrue(response.header("Set-Cookie").startsWith("jfs-oauth-access-token0="), response.header("Set-Cookie"));
	}

	@Test
	void migratedDatesAreWrittenWithEnglishNamesOnAnyServerLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under the German locale a locale-default formatter would write German day and month
		// names.
		Locale.setDefault(Locale.GERMANY);
		try {
			String date = MigrationService.fixDate("2009-11-18T06:40:32-08:00");
			// The result is parsed with a US formatter and must give the same instant as the input
			// timestamp, so it parses only if the names are English.
			assertEquals(1258555232000L, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(date).getTime(), date);
		} finally {
			// Restores the locale so later tests in this JVM are not affected.
			Locale.setDefault(locale);
		}
	}

	@Test
	void projectTemplateStatusIsNotFoundWhileNoTemplateIsApplied() throws Exception {
		String status = server.url("projectTemplates/status?resourceContext=" + server.projectArea());
		// admin is refused with 403, while the functional user reaches the status service and gets
		// 404.
		assertEquals(403, server.admin("GET", status, null, null).status);
		assertEquals(404, server.signed("GET", status).status);
	}
}

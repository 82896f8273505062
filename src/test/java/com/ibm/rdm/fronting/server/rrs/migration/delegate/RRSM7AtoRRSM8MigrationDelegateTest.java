/*
 * Checks that when XHTML validation of a resource fails, processResourceModel leaves the Jena
 * model with its one statement and records the response body among the migration resource's
 * changes. doXhtmlValidation is overridden to answer 400 with a text body, and every call on the
 * execution context returns null.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class RRSM7AtoRRSM8MigrationDelegateTest {

	@Test
	void failedValidationKeepsTheResourceModel() throws Exception {
		IInternalHttpServiceExecutionContext context = (IInternalHttpServiceExecutionContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IInternalHttpServiceExecutionContext.class}, (p, m, a) -> null);
		RRSM7AtoRRSM8MigrationDelegate delegate = new RRSM7AtoRRSM8MigrationDelegate(context, null, null, "http://a/rdm", "http://b/rdm") {
			@Override
			protected HttpResponse doXhtmlValidation(String baseUri, String contentType, byte[] bits) throws Exception {
				// A 400 status marks the validation as failed; the body text is what the changes
				// are expected to contain.
				HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
				response.setEntity(new StringEntity("invalid content"));
				return response;
			}
		};
		DescribeEntry resourceContext = new DescribeEntry();
		resourceContext.setValue("http://a/rdm/projects/p1");
		Map<String, DescribeEntry> describedMap = new HashMap<String, DescribeEntry>();
		describedMap.put("resourceContext", resourceContext);
		BaseMigrationCommand.MigrationResource migrationResource = new BaseMigrationCommand.MigrationResource(
				null, "http://a/rdm/resources/r1", null, null, null, describedMap);
		Model model = ModelFactory.createDefaultModel();
		// model.size() counts statements, so the check below expects this single statement still
		// to be the whole model.
		model.createResource("http://a/rdm/resources/r1").addProperty(DC.title, "Requirement one");

		delegate.processResourceModel(model, migrationResource);

		assertEquals(1, model.size());
		// getChanges holds text that includes the rejected response's body.
		assertTrue(migrationResource.getChanges().contains("invalid content"));
	}
}

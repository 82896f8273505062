package com.ibm.rqm.xml.tests;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rqm.xml.bind.ApprovalComment;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.StringWriter;
import java.util.List;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.Assert;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Base for REST round-trip tests of one resource type T; subtypes supply the resource, URLs,
 * capability flags and comparisons. The static client and unmarshaller must be set up before any
 * test runs.
 */
public abstract class AbstractJaxbHelperTest<T> {
	/**
	 * When false, tests for features the subtype reports as unsupported just return instead of
	 * failing.
	 */
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;

	protected static Unmarshaller unmarshaller;
	protected static ConfigAwareJRSHttpsClient httpclient;

	protected static String baseUrlProj1;
	protected static String baseUrlCrossProj;

	protected static String baseProcessInfoUrl;
	protected static String baseProcessInfoUrlProj1;
	
	/**
	 * Host name the client switches to after renameServer in testServerRename.
	 */
	protected static String RENAMED_HOST = "rqm";

	private CustomAttributes.CustomAttribute getCustomAttribute(String id, String name,
			String value, String description, String type, boolean required) {
		CustomAttributes.CustomAttribute customAttr = new CustomAttributes.CustomAttribute();
		customAttr.setIdentifier(id);
		customAttr.setName(name);
		customAttr.setValue(value);
		customAttr.setDescription(description);
		customAttr.setType(type);
		customAttr.setRequired(required);
		return customAttr;
	}

	/**
	 * Unlike assertPlainTextContent, an empty content list fails here even when the expected text
	 * is empty.
	 */
	protected void assertRichText(String expectedPlainText, Richtext richtext) throws Exception {
		Assert.assertNotNull(richtext);
		List<Object> content = richtext.getContent();
		Assert.assertNotNull(content);
		Assert.assertFalse(content.isEmpty());
		assertPlainTextContent(expectedPlainText, content);
	}

	/**
	 * Joins the text of all content nodes: DOM elements are serialized without an XML declaration
	 * and reduced to plain text, strings are trimmed, and nulls are skipped. The whole result is
	 * trimmed before comparing, so an empty list matches only an empty expected string.
	 */
	protected void assertPlainTextContent(String expectedPlainText, List<Object> content)
			throws Exception {
		Assert.assertNotNull(content);
		StringBuffer actualPlainText = new StringBuffer();
		for (Object contentElement : content) {
			if (contentElement != null) {
				if (contentElement instanceof Element) {
					TransformerFactory xsltFactory = TransformerFactory.newInstance();
					Transformer transformer = xsltFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					StringWriter stringWriter = new StringWriter();
					transformer.transform(new DOMSource((Element) contentElement), new StreamResult(
							stringWriter));
					actualPlainText.append(convertToPlainText(stringWriter.toString().trim()));
				} else {
					// Any non-Element entry is assumed to be a String; another type fails with
					// ClassCastException.
					actualPlainText.append(((String) contentElement).trim());
				}
			}
		}
		Assert.assertEquals(expectedPlainText, actualPlainText.toString().trim());
	}

	@Test
	public void testProcessInfo() throws Exception {
		GetMethod getMethod = new GetMethod(baseUrlProj1 + "priority");
		// Redirects are not followed so the 302 status and its Location header can be inspected
		// directly.
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		appendQueryString(getMethod, "modifiedSince=2002-10-10T12:00:00-05:00");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		String locationHeader = getMethod.getResponseHeader("Location").getValue();
		// The server may emit the two query parameters in either order, so the first assertion's
		// failure falls through to the reversed order; the colons of the date must come back
		// percent-encoded as %3A.
		try {
			Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
					+ "?redirect=process-info&modifiedSince=2002-10-10T12%3A00%3A00-05%3A00",
					locationHeader);
		} catch (AssertionError e) {
			Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
					+ "?modifiedSince=2002-10-10T12%3A00%3A00-05%3A00&redirect=process-info",
					locationHeader);
		}
		
		getMethod = new GetMethod(baseUrlProj1 + "priority");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrlProj1 + "priority");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		Model processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		Resource processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		List<Statement> hasPriorityStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority"), null)
				.toList();
		Assert.assertTrue(hasPriorityStatements.size() > 0);
		for (Statement hasPriorityStatement : hasPriorityStatements) {
			String priorityUri = hasPriorityStatement.getObject().asResource().getURI();
			Assert.assertNotNull(priorityUri);
			// Every priority link must point into the shared process-info space, even when the
			// info was fetched for a single project.
			Assert.assertTrue(priorityUri.startsWith(baseProcessInfoUrl));
		}
		
		// Cross-project requests redirect to the shared process-info base instead of the
		// project-specific one.
		getMethod = new GetMethod(baseUrlCrossProj + "priority");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrl + "priority"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrl + "priority");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		hasPriorityStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority"), null)
				.toList();
		Assert.assertTrue(hasPriorityStatements.size() > 0);
		for (Statement hasPriorityStatement : hasPriorityStatements) {
			String priorityUri = hasPriorityStatement.getObject().asResource().getURI();
			Assert.assertNotNull(priorityUri);
			Assert.assertTrue(priorityUri.startsWith(baseProcessInfoUrl));
		}
		
		
		getMethod = new GetMethod(baseUrlProj1 + "workflowstate");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrlProj1 + "workflowstate"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrlProj1 + "workflowstate");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		List<Statement> hasWorkflowStateStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState"), null)
				.toList();
		Assert.assertTrue(hasWorkflowStateStatements.size() > 0);
		for (Statement hasWorkflowStateStatement : hasWorkflowStateStatements) {
			String workflowStateUri = hasWorkflowStateStatement.getObject().asResource().getURI();
			Assert.assertNotNull(workflowStateUri);
			Assert.assertTrue(workflowStateUri.startsWith(baseProcessInfoUrl));
		}
		
		getMethod = new GetMethod(baseUrlCrossProj + "workflowstate");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrl + "workflowstate"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrl + "workflowstate");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		hasWorkflowStateStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState"), null)
				.toList();
		Assert.assertTrue(hasWorkflowStateStatements.size() > 0);
		for (Statement hasWorkflowStateStatement : hasWorkflowStateStatements) {
			String workflowStateUri = hasWorkflowStateStatement.getObject().asResource().getURI();
			Assert.assertNotNull(workflowStateUri);
			Assert.assertTrue(workflowStateUri.startsWith(baseProcessInfoUrl));
		}
	}
	
	@Test
	public void testPriority() throws Exception {
		// Skipped, not failed, when the subtype reports no priority support, unless
		// FAIL_IF_NOT_IMPLEMENTED is set.
		if (!supportsPriority() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		// put
		String id = generateId();
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		put.setRequestEntity(reqEntity);
		
		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
	
		GetMethod get = null;
		// A 303 means the server stored the resource somewhere other than the PUT URL, so it is
		// read from Content-Location; on 201 it lives at the URL built from the id.
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			
			// get the created resource
			get = getGetMethod(getResourceUrl(baseUrlProj1), id);
	
		}
		
		httpclient.executeMethod(get);
		checkStatusCode(get,HttpStatus.SC_OK);
		T resource = (T)unmarshaller.unmarshal(get.getResponseBodyAsStream());
		
		assertPriority(resource);
	}
	
	@Test
	public void testApprovals() throws Exception {
		if (!supportsApprovals() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		// create
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		
		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location")
					.getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		Object resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		
		// check the approvals of the resource
		Approvals approvals = (Approvals) getProperty(resource, "approvals");
		assertApprovalsResource(approvals);
		
		// send the same approvals back to the resource
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// check the approvals are preserved
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		assertApprovalsResource(approvals);
		
		// add legacy comment to an approval
		((Approvals.ApprovalDescriptor.Approval)((ApprovalDescriptor)approvals.getApprovalDescriptor().get(0)).getApproval().get(0)).setComment("This is an approval comment for backward compatibility.");
		
		// modify the approvals
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// check the approvals are preserved
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		ApprovalDescriptor approvalDescriptor = (Approvals.ApprovalDescriptor)approvals.getApprovalDescriptor().get(0);
		List<ApprovalComment> approvalComments = approvalDescriptor.getApprovalComment();
		
		// make sure the comment was moved
		Assert.assertEquals(4, approvalComments.size());
		
		ApprovalComment approvalComment = approvalComments.get(3);
		Assert.assertNotNull(approvalComment);
		
		// assert the comment owner
		Approvals.ApprovalDescriptor.Approval.ApprovalOwner  approvalOwner = ((Approvals.ApprovalDescriptor.Approval)approvalDescriptor.getApproval().get(0)).getApprovalOwner();
		Creator creator = new Creator();
		creator.setResource(approvalOwner.getResource());
		creator.setContent(approvalOwner.getContent());
		assertCreator(creator, approvalComment.getCreator());
		
		// assert the date
		assertXMLGregorianCalendar(approvalComment.getCommentDate());
		
		// assert the comment	
		assertRichText("This is an approval comment for backward compatibility.", approvalComment.getComment());
		
		// remove the approvals from the resource
		removeProperty(resource, "approvals", Approvals.class);
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// externalized approval comments are kept intact
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		// After removing the approvals property and PUTting, descriptors are gone but the two
		// externalized approval comments stay on the resource.
		Assert.assertTrue(approvals.getApprovalDescriptor().isEmpty());
		Assert.assertEquals(2, approvals.getApprovalComment().size());
		
		// create a new resource with externalized approvals
		resource = getFirstJaxbResource();
		Approvals newApprovals = new Approvals();
		// Only the externalized comments are carried into the new resource; the GET below checks
		// that the server stores no descriptors for it and keeps both comments.
		newApprovals.getApprovalComment().addAll(approvals.getApprovalComment());
		setProperty(resource, "approvals", Approvals.class, newApprovals);
		id = generateId();
		putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(resource));
		responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location")
					.getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		// check that externalized approval descriptors are dropped
		Assert.assertTrue(approvals.getApprovalDescriptor().isEmpty());
		// the externalized approvals comments have been preserved
		Assert.assertEquals(2, approvals.getApprovalComment().size());
	}
	
	@Test
	public void testServerRename() throws Exception {
		// Needs update and delete, since the test cleans up its resources through the renamed
		// host.
		if ((!supportsUpdate() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		// create
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		// Defaults to the PUT target; a 303 response names the actual location in Content-Location
		// instead.
		String resourceLocation = putMethod.getURI().toString();
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
		}

		// Computed before the rename so the same resource can be addressed through the new host
		// once the server is renamed.
		String renamedResourceLocation = rename(resourceLocation);
		
		// get the created resource
		GetMethod getMethod = new GetMethod(resourceLocation);
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod);
		T remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		// Expected form of the resource once the host is rewritten; GET responses under the new
		// host are compared against it.
		T renamedRemoteResource = rename(remoteResource, resourceLocation);
		
		// Everything after renameServer runs inside try so that restoreServer always runs, even
		// when an assertion fails; otherwise later tests would run against a renamed host.
		try {
			// rename the server
			renameServer();
			// The client must be rebuilt for the renamed host because the old one still targets
			// the original host name.
			httpclient = getHttpClient(RENAMED_HOST);
			
			// get the created resource
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
			
			// send the same resource to update
			modifyResources(renamedRemoteResource, remoteResource);
			putMethod = getPutMethod(renamedResourceLocation);
			putMethod.setRequestEntity(createRequestEntity(remoteResource));
			httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod);
			
			// get the resource again
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
		
			// delete
			DeleteMethod deleteMethod = new DeleteMethod(renamedResourceLocation);
			httpclient.executeMethod(deleteMethod);
			checkStatusCode(deleteMethod);
			
			// Reuses the last GET on the deleted location; a 404 proves the DELETE took effect.
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, HttpStatus.SC_NOT_FOUND);
			
			// cross-create
			putMethod = getPutMethod(rename(getResourceUrl(baseUrlProj1)), generateId());
			putMethod.setRequestEntity(createRequestEntity(rename(getFirstJaxbResource(), getResourceUrl(baseUrlProj1))));
			responseCode = httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
			renamedResourceLocation = putMethod.getURI().toString();
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// get the created resource
				renamedResourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
			}
			
			// get the created resource
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			renamedRemoteResource = rename(remoteResource, renamedResourceLocation);
			
			// get the resource again
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
		
			// send the same resource to update
			modifyResources(renamedRemoteResource, remoteResource);
			putMethod = getPutMethod(renamedResourceLocation);
			putMethod.setRequestEntity(createRequestEntity(remoteResource));
			httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod);
			
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
			
			// delete
			deleteMethod = new DeleteMethod(renamedResourceLocation);
			httpclient.executeMethod(deleteMethod);
			checkStatusCode(deleteMethod);
		
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, HttpStatus.SC_NOT_FOUND);
		} finally {
			// restore the server name
			restoreServer();
		}
	}
	
	@Test
	public void testHtml() throws Exception {
		// Needs both PUT, to create the resource, and HTML support.
		if ((!supportsPut() || !supportsHtml()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		String resourceLocation = putMethod.getURI().toString();
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
		}

		// The HTML representation is requested four ways: a console-redirect cookie and three
		// browser User-Agent values.
		assertHtmlRequest(resourceLocation, new Header("Cookie", "doConsoleRedirect=true"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "Firefox"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "MSIE"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "Chrome"));
	}

}

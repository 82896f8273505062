/*
 * Reads a repository's operations and decides whether each operation action is allowed for a
 * project; a report whose overall status is "OK" means allowed. getOperations fetches the
 * operation list with a GET and parses it with a SAX handler. getPermissions turns every operation
 * action into a security URL for the project and passes that map to checkPermissionMulti.
 * checkPermissionMulti batches all those GETs into one RDF multi-request, unescapes each returned
 * body, and parses it with readPermission. checkPermission does the same for one pair with a
 * direct GET. Headers come from the caller's RestMethodObject, and failures are printed and become
 * null or missing entries instead of exceptions.
 */
package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.common.process.SAXJFSOperationReportHandler;
import com.ibm.rdm.fronting.server.common.process.SAXOperationResourceHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class OperationServiceClient extends BaseServiceClient {
	
	/**
	 * Read-only result of one permission check; it can only be built by readPermission, through
	 * the private constructor.
	 */
	public static class Permission {
		private boolean isAllowed;
		private String[] messages;
		private Operation operation;
		private Operation.Action action;
		private Project project;
		
		/**
		 * The varargs messages array is stored as passed, so the array readPermission builds is
		 * what getMessages returns.
		 */
		private Permission(Operation operation, Operation.Action action, Project project, boolean isAllowed, String... messages) {
			this.operation = operation;
			this.action = action;
			this.project = project;
			this.isAllowed = isAllowed;
			this.messages = messages;
		}
		
		public Operation getOperation() {
			return operation;
		}
		
		public Operation.Action getAction() {
			return action;
		}
		
		public Project getProject() {
			return project;
		}
		
		public boolean getIsAllowed() {
			return isAllowed;
		}

		public String[] getMessages() {
			return messages;
		}
	}
	
	/**
	 * The headers built from restMethodObject are passed to performGet. Returns null when the
	 * request fails or the status is not 200. A SAX parse error is printed and whatever
	 * the handler has parsed so far is returned.
	 */
	public static Operation[] getOperations(Repository repository, RestMethodObject restMethodObject) {
		RRCRestClient client = new RRCRestClient();
		RestResponse restResponse = null;
		String url = repository.getOperationsUrl();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		try {
			restResponse = client.performGet(repository, url, requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}			
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		if (restResponse.getResponseCode() == 200) {
			InputStream inputStream = restResponse.getStream();
			
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			SAXOperationResourceHandler operationsHandler = new SAXOperationResourceHandler();
			try {
				saxParser.parse(inputStream, operationsHandler);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return operationsHandler.getParsedOpeations();
		}	
		
		return null;
	}
	
/**
 * Pairs an operation with one of its actions, so a security-URL key can be traced back to what it
 * checks.
 */
private static class OperationAndAction {
    Operation operation;
    Operation.Action action;

    public OperationAndAction(final Operation operation, final Operation.Action action) {
        this.operation = operation;
        this.action = action;
    }
}
	
	/**
	 * Each operation/action pair is keyed by its security URL, so pairs that share a URL collapse
	 * to the last one put. getOperations may return null, in which case no permissions are returned.
	 */
	public static Permission[] getPermissions(Repository repository, Project project, RestMethodObject restMethodObject) {
		Operation operations[] = getOperations(repository, restMethodObject);
		if (operations == null) {
			return new Permission[0];
		}
		Map<String, OperationAndAction> actionMap = new HashMap<String, OperationAndAction>();
		
		for (Operation operation : operations) {
			for (Operation.Action action : operation.getActions()) {
				actionMap.put(getSecurityUrl(operation, action, project), new OperationAndAction(operation, action));
			}
		}
	
		return checkPermissionMulti(actionMap, repository, project, restMethodObject);
	}
	
	/**
	 * Returns an empty array when actionMap is empty or the multi-request fails. Otherwise it adds
	 * one entry for each location that has a response resource with literal content, in the map's
	 * key-set order, so the result can be shorter than the map. An entry is null when its report
	 * cannot be parsed.
	 */
	public static Permission[] checkPermissionMulti(final Map<String, OperationAndAction> actionMap, final Repository repository, final Project project,
			final RestMethodObject restMethodObject) {
		List<Permission> permissions = new ArrayList<Permission>();
		
		if (!actionMap.isEmpty()) {
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			applyHeaders(restMethodObject, requestHeaderAttributes);
			
			// Each location becomes a multi-request resource that asks for a GET with the header
			// "Accept: *". The location URI is also the key used later to find the matching
			// response.
			Model requestModel = RRMMultiRequest.initialiseRRMModel();
			
			for (String location : actionMap.keySet()) {
				Resource multiRequestResource = requestModel.createResource(location, RRMMultiRequest.multiRequestClass);
				multiRequestResource.addProperty(RRMMultiRequest.httpMethod, HTTP.Method.GET.name());

				multiRequestResource.addProperty(RRMMultiRequest.httpHeader, 
						requestModel.createResource()
						.addProperty(RRMMultiRequest.httpHeadeName, "Accept")
						.addProperty(RRMMultiRequest.httpHeaderValue, "*"));
			}
			
			Model responseModel = null;
			
			try {
				// An IOException here is printed and leaves responseModel null, so no permissions
				// are produced.
				responseModel = MultiRequestServiceClient.postMultiRequest(repository, restMethodObject, requestModel);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (responseModel != null) {
				for (String location : actionMap.keySet()) {
					Resource multiResponse = responseModel.getResource(location);
					
					if (multiResponse != null) {
						// The report body comes back as the literal value of the responseContent
						// property. processContent unescapes and trims it before it is parsed as
						// XML.
						RDFNode object = multiResponse.getProperty(RRMMultiRequest.responseContent).getObject();
						Literal literal = object.as(Literal.class);
						
						if (literal != null) {
							String content = ((Literal)object).getLexicalForm();
							
							content = processContent(content);
							
							// The location key recovers the operation and action that this
							// response answers.
							OperationAndAction operationAndAction = actionMap.get(location);
							try {
								permissions.add(readPermission(new ByteArrayInputStream(content.getBytes("UTF-8")), operationAndAction.operation, operationAndAction.action, project));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		return permissions.toArray(new Permission[0]);
	}
	
	/**
	 * "&amp;" is replaced last so that a sequence like "&amp;lt;" becomes "&lt;" and is not
	 * unescaped twice.
	 */
	private static String processContent(String content) {
		content = content.replaceAll("&lt;", "<");
		content = content.replaceAll("&gt;", ">");
		content = content.replaceAll("&amp;", "&");
		content = content.trim();
		return content;
	}
	
	/**
	 * Checks one operation action with a direct GET on its security URL. Returns null when the
	 * request throws, the status is not 200, or the report cannot be parsed.
	 */
	public static Permission checkPermission(Operation operation, Operation.Action action, Repository repository, Project project, RestMethodObject restMethodObject) {
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		RestResponse restResponse = null;
		String securityUrl = getSecurityUrl(operation, action, project);
		
		try {
			restResponse = client.performGet(repository, securityUrl, requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		// Only a 200 response body is parsed as a report.
		if (restResponse.getResponseCode() != 200) {
			return null;
		}
		InputStream inputStream = restResponse.getStream();
		
		return readPermission(inputStream, operation, action, project);
	}

	/**
	 * Any exception during parsing, including SAX errors, is printed and gives null instead of a
	 * Permission. Only an overall status exactly equal to "OK" counts as allowed; anything else,
	 * including null, is denied.
	 */
	private static Permission readPermission(InputStream inputStream, Operation operation, Operation.Action action,
			Project project) {
		try {
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			SAXJFSOperationReportHandler operationReportHandler = new SAXJFSOperationReportHandler();
			saxParser.parse(inputStream,
					operationReportHandler);

			boolean isAllowed;
			
			if ("OK".equals(operationReportHandler.getOverallStatus())) {
				isAllowed = true;
			} else {
				isAllowed = false;
			}
			
			return new Permission(operation, action, project, isAllowed, operationReportHandler.getMessages().toArray(new String[0]));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Example: operation URL U, project URL P and action id A give
	 * "U?resourceContext=P&action=A&isProjectOperation=true". The project URL is inserted as is,
	 * and the result doubles as the multi-request key in getPermissions.
	 */
	private static String getSecurityUrl(Operation operation, Operation.Action action, Project project) {
		return operation.getUrl() + "?" + "resourceContext" + "=" + project.getUrl() + "&action=" + action.getId() + "&isProjectOperation=true";
	}
}

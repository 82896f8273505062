package com.ibm.rdm.fronting.server.core.internal.request;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

/**
 * Operations a request handler uses to read, write, query and version resources on the JFS server
 * for the current request context.
 */
public interface IJFSServices {

	/**
	 * Returns the response containing the resource from the JFS server.
	 * @param resourceMapping - the resourceMapping that defines the resource identifier and project context
	 */
	public abstract HttpResponse getResource(IRRSResourceMapping resourceMapping) throws Exception;

	/**
	 * Returns the response containing the resource from the JFS server.
	 * @param resourceUrl - the resourceUrl that defines the resource
	 */
	public abstract HttpResponse getResource(String resourceUrl) throws Exception;

	/**
	 * Returns the resource from the JFS server read into a model.
	 * @param resourceUrl - the resourceUrl that defines the resource
	 * @param expectedStatusCodes - the response codes that do not cause an exception
	 */
	public abstract Model getResourceAsModel(String resourceUrl, int[] expectedStatusCodes)
			throws Exception;

	/**
	 * Makes a head request, returns the JFS response.
	 * @param resourceMapping the JFS resource mapping
	 */
	public abstract HttpResponse headResource(IRRSResourceMapping resourceMapping)
			throws Exception;

	/**
	 * Deletes a resource and copies the headers and status of the JFS response onto the context response.
	 * @param resourceMapping - the resource mapping that defines the resource id and project context
	 * @param failIfDoesNotExist - when true, no response code causes an exception
	 * @return - The response from JFS.
	 * @throws Exception- throws an UnexpectedResponseException if the JFS response is not 200, 404 or 410
	 * and failIfDoesNotExist is false
	 */
	public abstract HttpResponse deleteResource(IRRSResourceMapping resourceMapping, boolean failIfDoesNotExist)
			throws Exception;

	/**
	 * Puts the content to the mapped storage URL, sending the eTag as a precondition when it is
	 * not null; any status other than 200 throws.
	 */
	public abstract HttpResponse updateResource(IRRSResourceMapping resourceMapping, String eTag, String contentType,
			byte[] content) throws Exception;

	/**
	 * Same as the plain update, but the URL is rewritten to target the given change set unless it
	 * is ChangeSet.NO_CHANGE_SET.
	 */
	public abstract HttpResponse updateResource(ChangeSet changeSet, IRRSResourceMapping resourceMapping, String eTag, String contentType,
			byte[] content) throws Exception;

	/**
	 * Posts content to the storage area URL under the given name; any status other than 201
	 * throws.
	 */
	public abstract HttpResponse createResource(IRRSResourceMapping storageAreaMapping, String name, String contentType,
			byte[] content) throws Exception;

	/**
	 * Same as the plain create, but the post goes to the change set form of the storage area URL.
	 */
	public abstract HttpResponse createResource(ChangeSet changeSet, IRRSResourceMapping storageAreaMapping, String name, String contentType,
			byte[] content) throws Exception;

	/**
	 * Releases the connection held by a JFS response; call it once the response content is no
	 * longer needed.
	 */
	public abstract void finalizeResponse(HttpResponse jfsResponse);

	/**
	 * Runs the query and parses the context response into results; returns null when the status is
	 * not 200 or 206.
	 */
	public abstract QueryResults runQueryParseResults(String query, boolean setContext)
			throws Exception;

	/**
	 * Run a query on the JFS server. The status and content of the JFS response are
	 * set on the context response; a status other than 200, 206 or 503 throws.
	 * @param query
	 * @param setContext - adds the owning project context to the query.
	 * @throws Exception
	 */
	void runQuery(String query, boolean setContext) throws Exception;

	/**
	 * Like runQuery without a baseline, but the caller supplies the baseline URL; null means no
	 * baseline.
	 */
	void runQuery(String query, String baselineUrl, boolean setContext) throws Exception;

	/**
	 * Return true if the response is a 200
	 * @param headResponse - the head response from JFS
	 * @return true - if the resource exists
	 * @throws Exception - UnexpectedResponseException if the response is not 200, 404 or 410
	 */
	public abstract boolean resourceExists(HttpResponse headResponse) throws Exception;

	/**
	 * Returns the request's If-Match value, or null when the header is absent.
	 */
	public abstract String getRequestIfMatch();

	/**
	 * Returns the request URI without its query string, always ending in "/".
	 */
	public abstract String getRequestURI();

	public abstract String getRequestContentType();

	public abstract byte[] getRequestContentBytes() throws IOException;

	public abstract String getContentType(HttpResponse response);

	public abstract IInternalHttpServiceExecutionContext getContext();

	public abstract IInternalDomainService getDomainService();

	public abstract ChangeSet createChangeSet() throws Exception;

    /**
     * Posts the commit command to the change set and returns the report read back from it.
     */
    public abstract String commitChangeSet(ChangeSet changeSet) throws Exception;

    public abstract String rollbackChangeSet(ChangeSet changeSet) throws Exception;

	/**
	 * Replaces the cached request body so later reads see these bytes instead of the request
	 * entity.
	 */
	void setRequestContentBytes(byte[] bytes) throws IOException;

	/**
	 * Returns the response from a get of the given JFS request URI.
	 * @param jfsRequestUri
	 */
	HttpResponse getJFSRequest(String jfsRequestUri) throws Exception;

	/**
	 * Returns the status literal from the first resource in the report that has one, or null.
	 */
	public abstract String getChangeStatus(String changeSetReport)throws SAXException;

	public abstract ChangeSet createChangeSet(byte[] bytes, String contentType)
			throws Exception;

	/**
	 * Rewrites a storage URL to address the given change set; NO_CHANGE_SET leaves it unchanged.
	 */
	public abstract String makeUrlForChangeSet(ChangeSet changeSet,
			String stage);

}

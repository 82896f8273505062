/*
 * Serves HTTP requests whose path starts with configurations/changesets, on top of the
 * configuration resource it extends, reusing that class's path root, serializers and service
 * accessors. GET returns one change set chosen by query parameters. POST either fetches several
 * change sets in bulk or creates, completes, discards or commits one, depending on the exact path.
 * PUT renames a change set. Each handler reads the body if none was passed, parses it as JSON,
 * delegates to the configuration management service, and turns exceptions into HTTP error
 * responses through ServerHttpUtil.sendError.
 */
package com.ibm.team.repository.service.internal.vvc.rest;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.juno.server.RestException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ChangeSetDataBean;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ChangeSetResourceRequestBean;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ChangeSetResourceRequestBeans;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ConfigurationBean;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LocalVersioningChangeSetRestResource 
extends LocalVersioningConfigurationRestResource
{
	/**
	 * Plain-text body written after a successful complete, discard or commit.
	 */
	private static final String OK = "OK";

	public LocalVersioningChangeSetRestResource(ILocalVersioningRestService serviceContext)
	{
		super(serviceContext);
	}

	private final Logger logger = Logger.getLogger(LocalVersioningChangeSetRestResource.class);

	/**
	 * Path segments appended under CONFIGURATION_CHANGESET_PATH to build the full request paths
	 * below.
	 */
	public static final String CHANGESET_ROOT = "changesets";
	public static final String COMMIT_ROOT = "commit";
	public static final String DISCARD_ROOT = "discard";
	public static final String COMPLETE_ROOT = "complete";
	public static final String MODIFY_ROOT = "modify";
	
	public static final String BULK = "bulk";
	
	/**
	 * Names of the GET query parameters read by perform_GET.
	 */
	private static final String PARAM_URI = "uri";
	private static final String PARAM_INCLUDE_VERSIONS = "includeVersions";
	private static final String PARAM_INCLUDE_PARENT_VERSIONS = "includeInitialParentVersions";
	private static final String PARAM_INCLUDE_COMMITED_CHANGE_SETS_ONLY = "includeCommittedChangeSetsOnly";
	

	/**
	 * Full paths compared against the incoming uri, for example
	 * CONFIGURATION_CHANGESET_COMMIT_PATH is "configurations/changesets/commit".
	 */
	public static final String CONFIGURATION_CHANGESET_PATH = CONFIGURATION_ROOT_PATH + "/" + CHANGESET_ROOT;
	public static final String CONFIGURATION_CHANGESET_COMMIT_PATH = CONFIGURATION_CHANGESET_PATH + "/" + COMMIT_ROOT;
	public static final String CONFIGURATION_CHANGESET_DISCARD_PATH = CONFIGURATION_CHANGESET_PATH + "/" + DISCARD_ROOT;
	public static final String CONFIGURATION_CHANGESET_COMPLETE_PATH = CONFIGURATION_CHANGESET_PATH + "/" + COMPLETE_ROOT;	
	public static final String CONFIGURATION_CHANGESET_MODIFY = CONFIGURATION_CHANGESET_PATH + "/" + MODIFY_ROOT;
	/**
	 * "configurations/changesets/bulk": a POST to this path returns many change sets keyed by
	 * their URIs.
	 */
	public static final String CONFIGURAITON_CHANGESET_BULK_GET = CONFIGURATION_CHANGESET_PATH + "/" + BULK;

	/**
	 * Matches by prefix, so any subpath such as "configurations/changesets/xyz" is accepted here.
	 * perform_POST then answers unknown subpaths with 404.
	 */
	public static boolean canHandleResource(String resourceUri)
	{
		if (resourceUri == null || !resourceUri.startsWith(CONFIGURATION_CHANGESET_PATH))
			return false;
		return true;
	}

	/**
	 * Dispatches on the exact path, compared case-insensitively. Validation failures that throw
	 * RestException keep their status, parse errors become 400, and every other exception becomes
	 * 500 with the message logged.
	 */
	@Override
	public void perform_POST(String uri,
							 HttpServletRequest request,
							 String body,
							 HttpServletResponse response)
	throws IOException
	{
		try {
			// A caller may pass the body already read, and otherwise it is read from the request
			// stream as UTF-8.
			if (body == null)
				body = IOUtils.read(request.getInputStream(), IOUtils.UTF8);
			// An empty body is rejected with 400 before any parsing, for every POST path.
			if (body.isEmpty()) {
				final String msg = "perform_POST: Empty request body";
				logger.error(msg);
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, msg);
				return;
			}
			
			// The bulk check must come before the ConfigurationBean parse below, because the bulk
			// body has a different shape, a 'queries' list.
			if (CONFIGURAITON_CHANGESET_BULK_GET.equalsIgnoreCase(uri)) {
				ChangeSetResourceRequestBeans changesetBeans = JsonParser.DEFAULT.parse(body, ChangeSetResourceRequestBeans.class);
				if (changesetBeans == null) {
					throw new BadRequestException("The request body is missing a required JSON object with a required property 'queries'.");
				}
				Map<String, ChangeSetDataBean> responseMap = getChangeSets(changesetBeans);
				serializeConfigurationData(response, responseMap, null);
				return;
			}
			// All remaining paths share one body shape. For complete, discard and commit, its
			// configurationId carries the change set URI.
			ConfigurationBean postData = JsonParser.DEFAULT.parse(body, ConfigurationBean.class);
			
			// Creating a change set needs name and configurationId (the parent stream). The new
			// change set's URI is returned as JSON {"changeSetUri": ...}.
			if (CONFIGURATION_CHANGESET_PATH.equalsIgnoreCase(uri)) {
				String newChangeSet = doPostChangeSet(postData);
				// A null or blank URI from the service is treated as a failure. The error message
				// includes the request URL and the raw body for diagnosis.
				if (newChangeSet == null || newChangeSet.trim().length() == 0) {
					final String msg = new StringBuilder("Failed to create change set: ").append(newChangeSet)
							.append(", postData: ").append(postData)
							.append("\nrequest: ").append(request.getRequestURL())
							.append(", request content ----------------------------\n ").append(body).append("\n -----------------------------")
							.toString();
					logger.error(msg);
					ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					return;
				}
				serializeConfigurationData(response, Collections.singletonMap("changeSetUri", newChangeSet), null);
			}
			else if (CONFIGURATION_CHANGESET_COMPLETE_PATH.equalsIgnoreCase(uri)) {
				completeChangeSet(postData.getConfigurationId());
				response.getWriter().write(OK);
			}
			else if (CONFIGURATION_CHANGESET_DISCARD_PATH.equalsIgnoreCase(uri)) {
				discardChangeSet(postData.getConfigurationId());
				response.getWriter().write(OK);
			}
			else if (CONFIGURATION_CHANGESET_COMMIT_PATH.equalsIgnoreCase(uri)) {
				commitChangeSet(postData.getConfigurationId());
				response.getWriter().write(OK);
			}
			else {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Unknown Request URL path: ").append(uri)
						.append(", request content ----------------------------\n ").append(body).append("\n -----------------------------")
						.toString());
				return;
			}
			// Reached only by branches that did not return early, so error responses keep their
			// own status.
			response.setStatus(HttpServletResponse.SC_OK);
		} catch(ParseException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			logger.error(e.getMessage(), e);
		} catch(RestException e) {
			ServerHttpUtil.sendError(response, e.getStatus(), e.getMessage());
			logger.error(e.getMessage(), e);
		} catch(TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		}  catch(SerializeException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads the change set URI from the "uri" query parameter and three optional flags. It returns
	 * 400 when the URI is absent, 404 when no change set is found and 500 on repository or
	 * serialization errors.
	 */
	@Override
	public void perform_GET(String uri,
							HttpServletRequest request,
							HttpServletResponse response)
	throws IOException
	{
		// single change set/configuration wanted
		
		String changeSetUri = request.getParameter(PARAM_URI);
		if (changeSetUri == null) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "change set uri cannot be null");
			return;
		}
		// Boolean.valueOf yields true only for "true", ignoring case, so a missing or misspelled
		// flag means false.
		Boolean includeVersions = Boolean.valueOf(request.getParameter(PARAM_INCLUDE_VERSIONS));
		Boolean includeInitialParentVersions = Boolean.valueOf(request.getParameter(PARAM_INCLUDE_PARENT_VERSIONS));
		Boolean includeCommittedChangeSetsOnly = Boolean.valueOf(request.getParameter(PARAM_INCLUDE_COMMITED_CHANGE_SETS_ONLY));
		try {
			// The Boolean values are unboxed into getChangeSet's boolean parameters. They cannot
			// be null here, because Boolean.valueOf never returns null.
			ChangeSetDataBean responseBean = getChangeSet(changeSetUri, includeVersions, includeInitialParentVersions, includeCommittedChangeSetsOnly);
			serializeChangeSetData(response, responseBean, null);
		} catch (RestException e) {
			ServerHttpUtil.sendError(response, e.getStatus(), e.getMessage());
		} catch (SerializeException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Maps outcomes to HTTP status: a null uri gives 400, a repository failure gives 500 wrapping
	 * the cause, and no data gives 404.
	 */
	@SuppressWarnings("unused")
	private ChangeSetDataBean getChangeSet(String uri, boolean includeVersions, boolean includeInitialParentVersions, boolean includeCommittedChangeSetsOnly) 
	throws RestException
	{
		if (uri == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "change set cannot be null");
		}
		ChangeSetDataBean response;
		try {
			response = getChangeSetDataBean(uri, includeVersions, includeInitialParentVersions, includeCommittedChangeSetsOnly);		
		} catch (TeamRepositoryException e) {
			throw new RestException (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		// A null bean from the lookup means the URI names no change set, reported as 404 with the
		// URI in the message.
		if (response == null) {
			throw new RestException (HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Change Set not found: ").append(uri).toString());
		}
		return response;
	}

	/**
	 * Both name and configurationId must be non-null, otherwise 400. Description may be null and
	 * is passed through as is.
	 */
	public String doPostChangeSet(ConfigurationBean cb)
	throws TeamRepositoryException
	{
		String response = null;
		String name = cb.getName();
		if (name == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Changeset name cannot be null");
		}
		String stream = cb.getConfigurationId();
		if (stream == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Parent stream (configurationId) cannot be null");
		}
		// Returns whatever URI the service creates. perform_POST checks it for null or blank.
		response = getConfigManagementService().createChangeSet(stream, name, cb.getDescription());
		return response;
	}


	/**
	 * Each of these three helpers rejects a null URI with 400 before calling the service.
	 */
	@SuppressWarnings("unused")
	private void completeChangeSet(String changesetUri) 
	throws TeamRepositoryException
	{
		if (changesetUri == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "changesetUri cannot be null");
		}
		getConfigManagementService().completeChangeSet(changesetUri);
	}

	@SuppressWarnings("unused")
	private void discardChangeSet(String changesetUri) 
	throws TeamRepositoryException
	{
		if (changesetUri == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "changesetUri cannot be null");
		}
		getConfigManagementService().discardChangeSet(changesetUri);
	}

	@SuppressWarnings("unused")
	private void commitChangeSet(String changesetUri) 
	throws TeamRepositoryException
	{
		if (changesetUri == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "changesetUri cannot be null");
		}
		getConfigManagementService().commitChangeSet(changesetUri);
	}

	/**
	 * Parses the body as a ChangeSetDataBean and renames the change set with the given id to the
	 * given name. Parse and repository errors both yield 500, and on success no status or body is
	 * set here.
	 */
	@Override
	public void perform_PUT(String uri,
							HttpServletRequest request,
							String body,
							HttpServletResponse response)
	throws IOException
	{
		try {
			if (body == null)
				body = IOUtils.read(request.getInputStream(), IOUtils.UTF8);

			// Only the id and name fields of the parsed bean are used.
			ChangeSetDataBean postData = JsonParser.DEFAULT.parse(body, ChangeSetDataBean.class);
			getInternalConfigManagementService().updateChangeSetName(postData.getId(), postData.getName());
		} catch(ParseException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch(TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	
	/**
	 * Collects the non-empty URIs from the bulk request's queries and fetches their data in one
	 * call, returning a map keyed by URI.
	 */
	private Map<String, ChangeSetDataBean> getChangeSets(ChangeSetResourceRequestBeans viewBeans)
	throws TeamRepositoryException
	{
		if (viewBeans == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "configurationUris cannot be null");
		}
		// Order of the queries is kept, and duplicate URIs are not removed here.
		Collection<String> uris = new LinkedList<String>();
		for (ChangeSetResourceRequestBean bean : viewBeans.queries) {
			String uri = bean.getUri();
			// Entries with a null or empty uri are skipped silently rather than rejected.
			if (uri != null && !uri.isEmpty()) {
				uris.add(uri);
			}
		}
		return getChangeSetDataBeans(uris);
	}
}

/*
 * Serves the configurations path and its archive and restore subpaths, each matched exactly. GET
 * returns one configuration named by the configurationUri query parameter. POST on archive or
 * restore acts on the single configuration named by that parameter. POST on the root reads a JSON
 * body {"queries":[{"configurationUri":...},...]} and returns a map of URI to configuration data.
 * PUT updates a configuration's name and description. The change-set resource extends this class
 * and builds its paths from CONFIGURATION_ROOT_PATH.
 */
package com.ibm.team.repository.service.internal.vvc.rest;

import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.server.RestException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ConfigurationDataBean;
import com.ibm.team.repository.service.vvc.AbstractLocalVersioningRestResource;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocalVersioningConfigurationRestResource 
extends AbstractLocalVersioningRestResource
implements ILocalVersioningRestResource
{
	/**
	 * Root path segment, also the prefix of the change-set resource's paths.
	 */
	public static final String CONFIGURATION_ROOT_PATH = "configurations";

	public static final String ARCHIVE_PATH = CONFIGURATION_ROOT_PATH + "/archive";

	public static final String RESTORE_PATH = CONFIGURATION_ROOT_PATH + "/restore";

	/**
	 * Used both as a query parameter name and as the property read from each 'queries' entry.
	 */
	private static final String PARAM_CONFIGURATION_URI = "configurationUri";
	private static final String PARAM_QUERIES = "queries";

	public LocalVersioningConfigurationRestResource(ILocalVersioningRestService serviceContext)
	{
		super(serviceContext);
	}

	/**
	 * Exact matching: "configurations/other" is not accepted, unlike the change-set resource's
	 * prefix match.
	 */
	public static boolean canHandleResource(String resourceUri)
	{
		if (!CONFIGURATION_ROOT_PATH.equals(resourceUri) && 
				!ARCHIVE_PATH.equals(resourceUri) &&
				!RESTORE_PATH.equals(resourceUri)) {
			return false;
		} 
		return true;
	}

	/**
	 * Returns 400 when configurationUri is missing, 404 when nothing is found and 500 on
	 * repository or serialization errors.
	 */
	@Override
	public void perform_GET(String uri,
							HttpServletRequest request,
							HttpServletResponse response)
	throws IOException
	{
		// single configuration wanted
		String configurationUri = request.getParameter(PARAM_CONFIGURATION_URI);

		if (configurationUri == null) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "configurationUri cannot be null");
			return;
		}
		try {
			ConfigurationDataBean responseBean = getConfiguration(configurationUri);
			serializeConfigurationData(response, responseBean, null);
		} catch (RestException e) {
			ServerHttpUtil.sendError(response, e.getStatus(), e.getMessage());
		} catch (SerializeException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

	}

	/**
	 * Archive and restore take their target from the query string and ignore the body. Only the
	 * root path parses the body. Parse, repository and serialization errors all yield 500 here.
	 */
	@Override
	public void perform_POST(String uri,
							 HttpServletRequest request,
							 String body,
							 HttpServletResponse response)
	throws IOException
	{
		try {
			// Each action is wrapped in a one-element list, so the bulk limit in
			// archiveConfigurations and restoreConfigurations is never exceeded from here.
			if (ARCHIVE_PATH.equals(uri)) {
				String config = request.getParameter(PARAM_CONFIGURATION_URI);
				archiveConfigurations(Collections.singletonList(config));
			} else if (RESTORE_PATH.equals(uri)) {
				String config = request.getParameter(PARAM_CONFIGURATION_URI);
				restoreConfigurations(Collections.singletonList(config));
			} else {
				List<String> configurations = new LinkedList<String>();
				// The body must be a JSON object. A 'queries' array of objects is then read from
				// it.
				ObjectMap jsonObject = JsonParser.DEFAULT.parse(body, ObjectMap.class);
				ObjectList queryJsonObject = jsonObject.getObjectList(PARAM_QUERIES);
				// Without 'queries' the request is refused with a BadRequestException.
				if (queryJsonObject == null) {
					throw new BadRequestException(
							"The request body is missing a required JSON object with a required property 'queries'.");
				}
				// The result list keeps the order of 'queries'.
				for (int i=0; i < queryJsonObject.size(); i++) {
					configurations.add(queryJsonObject.getObjectMap(i).getString(PARAM_CONFIGURATION_URI));
				}
				Map<String, ConfigurationDataBean> confUriBeanMap = getConfigurations(configurations);
				serializeConfigurationData(response, confUriBeanMap, null);
			}
		} catch(ParseException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch(TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (SerializeException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Parses the body as a ConfigurationDataBean and updates the name and description of the
	 * configuration with its id. Parse and repository errors give 500.
	 */
	@Override
	public void perform_PUT(String uri,
							HttpServletRequest request,
							String body,
							HttpServletResponse response)
	throws IOException
	{
		try {
			ConfigurationDataBean configurationDataBean = JsonParser.DEFAULT.parse(body, ConfigurationDataBean.class);
			getInternalConfigManagementService().updateConfigurationNameAndDescription(configurationDataBean.getId(),
																					   configurationDataBean.getName(),
																					   configurationDataBean.getDescription());
		} catch(ParseException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch(TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Wraps repository failures as 500 and reports a null result as 404, so callers only handle
	 * RestException.
	 */
	private ConfigurationDataBean getConfiguration(String configurationUri) 
	throws RestException
	{
		if (configurationUri == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "configurationUri cannot be null");
		}
		ConfigurationDataBean response;
		try {
			response = getConfigurationDataBean(configurationUri);		
		} catch (TeamRepositoryException e) {
			throw new RestException (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		if (response == null) {
			throw new RestException (HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Configuration not found: ").append(configurationUri).toString());
		}
		return response;
	}

	/**
	 * Rejects a null list with 400, then delegates the batch lookup, which returns results keyed
	 * by configuration URI.
	 */
	private Map<String, ConfigurationDataBean> getConfigurations(List<String> configurationUris)
	throws TeamRepositoryException
	{
		if (configurationUris == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "configurationUris cannot be null");
		}
		return getConfigurationDataBeans(configurationUris);
	}

	/**
	 * Lists longer than one element are refused with 501. Otherwise each configuration is archived
	 * in turn.
	 */
	private void archiveConfigurations(List<String> configurations)
	throws TeamRepositoryException
	{
		if (configurations.size() > 1) 
			throw new RestException(HttpServletResponse.SC_NOT_IMPLEMENTED, "Bulk restore is not yet supported");
		for (String configuration: configurations)
			getConfigManagementService().archiveConfiguration(configuration);
	}

	/**
	 * Same rule as archiveConfigurations: at most one element, otherwise 501. The single
	 * configuration is then restored.
	 */
	private void restoreConfigurations(List<String> configurations)
	throws TeamRepositoryException
	{
		if (configurations.size() > 1) 
			throw new RestException(HttpServletResponse.SC_NOT_IMPLEMENTED, "Bulk restore is not yet supported");
		for (String configuration : configurations)
			getConfigManagementService().restoreConfiguration(configuration);
	}
}

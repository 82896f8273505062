package com.ibm.team.repository.service.vvc;

import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.rest.ILocalVersioningRestResource;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ChangeSetDataBean;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ConfigurationDataBean;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the resources of the local versioning REST service: the services of the service context,
 * the JSON answers, and the data beans of configurations and change sets. A request method the
 * resource does not handle is answered with 405 (method not allowed).
 */
public abstract class AbstractLocalVersioningRestResource implements ILocalVersioningRestResource {

	/**
	 * The charset in the content type makes the response writer encode UTF-8.
	 */
	private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8"; //$NON-NLS-1$

	private final ILocalVersioningRestService serviceContext;

	protected AbstractLocalVersioningRestResource(ILocalVersioningRestService serviceContext) {
		this.serviceContext = serviceContext;
	}

	/**
	 * Subclasses override only the methods they handle; the rest answer 405.
	 */
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed("GET", uri, response); //$NON-NLS-1$
	}

	public void perform_POST(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException {
		notAllowed("POST", uri, response); //$NON-NLS-1$
	}

	public void perform_PUT(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException {
		notAllowed("PUT", uri, response); //$NON-NLS-1$
	}

	private static void notAllowed(String method, String uri, HttpServletResponse response) throws IOException {
		// sendError commits the response, so nothing may be written after it.
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported for " + uri); //$NON-NLS-1$
	}

	protected ILocalVersioningRestService getServiceContext() {
		return serviceContext;
	}

	protected ILocalConfigurationManagementService getConfigManagementService() {
		return serviceContext.getLocalConfigurationManagementService();
	}

	protected IInternalConfigurationManagementService getInternalConfigManagementService() {
		return serviceContext.getInternalConfigurationManagementService();
	}

	/**
	 * Writes the data as the JSON body of the answer.
	 * @param serializerProperties properties of this serialization, or null
	 */
	protected void serializeConfigurationData(HttpServletResponse response, Object data, Map<String, Object> serializerProperties)
			throws IOException, SerializeException {
		// Must come before getWriter(), or the charset is not applied to the writer.
		response.setContentType(JSON_CONTENT_TYPE);
		JsonSerializer.DEFAULT.serialize(data, response.getWriter(), serializerProperties);
		// Flushes so the body is sent even if the container does not close the writer.
		response.getWriter().flush();
	}

	/**
	 * Writes the change set as the JSON body of the answer.
	 * @param serializerProperties properties of this serialization, or null
	 */
	protected void serializeChangeSetData(HttpServletResponse response, ChangeSetDataBean data, Map<String, Object> serializerProperties)
			throws IOException, SerializeException {
		// Change sets are written exactly like configuration data.
		serializeConfigurationData(response, data, serializerProperties);
	}

	/**
	 * @return the data of the configuration, or null if there is no such configuration
	 */
	protected ConfigurationDataBean getConfigurationDataBean(String configurationUri) throws TeamRepositoryException {
		// Null when the URI is null or unknown, because such URIs never get an entry.
		return getConfigurationDataBeans(Collections.singletonList(configurationUri)).get(configurationUri);
	}

	/**
	 * @return the data of the configurations that exist, by configuration id
	 */
	protected Map<String, ConfigurationDataBean> getConfigurationDataBeans(Collection<String> configurationUris) throws TeamRepositoryException {
		// Keeps the input order and is keyed by the URI as passed in; a duplicate URI yields one
		// entry.
		Map<String, ConfigurationDataBean> beans = new LinkedHashMap<String, ConfigurationDataBean>();
		// An empty input returns without calling the service.
		if (configurationUris.isEmpty()) {
			return beans;
		}
		Map<String, IConfigurationDetails> details = getConfigManagementService().getConfigurationDetails(configurationUris);
		for (String uri : configurationUris) {
			// Null and unknown URIs are skipped and so are absent from the result.
			IConfigurationDetails detail = uri == null ? null : details.get(uri);
			if (detail == null) {
				continue;
			}
			ConfigurationDataBean bean = new ConfigurationDataBean();
			bean.setId(detail.getId());
			bean.setName(detail.getTitle());
			bean.setDescription(detail.getDescription());
			bean.setType(detail.getTypeName());
			bean.setArchived(detail.isArchived());
			bean.setComponentUri(detail.getComponentId());
			// A missing creator gives a null user id.
			bean.setCreator(userId(detail.getCreator()));
			beans.put(uri, bean);
		}
		return beans;
	}

	/**
	 * @param includeVersions whether the bean lists the versions of the change set
	 * @param includeInitialParentVersions whether the versions include those the parent stream had
	 *            when the change set was made
	 * @param includeCommittedChangeSetsOnly whether versions come from committed change sets only
	 * @return the data of the change set, or null if there is no such change set
	 */
	protected ChangeSetDataBean getChangeSetDataBean(String changeSetUri, boolean includeVersions, boolean includeInitialParentVersions,
			boolean includeCommittedChangeSetsOnly) throws TeamRepositoryException {
		// A missing change set skips the version lookup and returns null.
		ChangeSetDataBean bean = getChangeSetDataBeans(Collections.singletonList(changeSetUri)).get(changeSetUri);
		if (bean != null && includeVersions) {
			// Versions are fetched for this one change set only.
			Map<String, VersionInfoInternal> versions = getInternalConfigManagementService().getVersionsInChangeSet(
					Collections.singletonList(changeSetUri), includeInitialParentVersions, includeCommittedChangeSetsOnly);
			Map<String, String> conceptVersions = new LinkedHashMap<String, String>();
			for (Map.Entry<String, VersionInfoInternal> entry : versions.entrySet()) {
				// Keeps only each entry's version string, in the order the service returned.
				conceptVersions.put(entry.getKey(), entry.getValue().getVersion());
			}
			bean.setVersions(conceptVersions);
		}
		return bean;
	}

	/**
	 * @return the data of the change sets that exist, by change set id
	 */
	protected Map<String, ChangeSetDataBean> getChangeSetDataBeans(Collection<String> changeSetUris) throws TeamRepositoryException {
		IInternalConfigurationManagementService internalService = getInternalConfigManagementService();
		List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetUris.size());
		for (String uri : changeSetUris) {
			// Null URIs are skipped without asking the service.
			ChangeSet changeSet = uri == null ? null : internalService.getInternalChangeSet(uri);
			if (changeSet != null) {
				changeSets.add(changeSet);
			}
		}
		Map<String, ChangeSetDataBean> beans = new LinkedHashMap<String, ChangeSetDataBean>();
		// No infos are fetched when no change set was found.
		if (changeSets.isEmpty()) {
			return beans;
		}
		Map<String, ChangeSetInfo> infos = internalService.getChangeSetInfosFromChangeSets(changeSets);
		for (ChangeSet changeSet : changeSets) {
			// Without an info the bean carries only its id and name.
			ChangeSetInfo info = infos.get(changeSet.getId());
			ChangeSetDataBean bean = new ChangeSetDataBean();
			bean.setId(changeSet.getId());
			bean.setName(changeSet.getName());
			if (info != null) {
				// The state is written by its enum name; a null state stays null.
				bean.setState(info.getState() == null ? null : info.getState().name());
				bean.setCreator(userId(info.getCreator()));
				bean.setModifiedBy(userId(info.getModifiedBy()));
				bean.setParentStreamUri(info.getParentStreamId());
				bean.setComponentUri(info.getComponentId());
			}
			// Keyed by the change set's id; getChangeSetDataBean looks the bean up by the URI it
			// was given, so the two must match. Duplicate change sets collapse into one entry.
			beans.put(changeSet.getId(), bean);
		}
		return beans;
	}

	/**
	 * A null contributor gives a null user id.
	 */
	private static String userId(IContributor contributor) {
		return contributor == null ? null : contributor.getUserId();
	}
}

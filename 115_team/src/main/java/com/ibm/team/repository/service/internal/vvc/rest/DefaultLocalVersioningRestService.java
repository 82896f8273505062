/*
 * Dispatches the local versioning HTTP requests. A GET or PUT goes to a resource object chosen by
 * URI, and so does a POST when a resource claims its URI. Any other POST must match one of four
 * fixed paths. For those, the JSON body is parsed into a bean and passed to the local
 * configuration management service or the global configuration cache, and the answer is written
 * back as JSON. Failures become HTTP errors: 404 for an unknown path, 400 for a bad body, the
 * status carried by a RestException, and 500 for repository or serialization errors.
 */
package com.ibm.team.repository.service.internal.vvc.rest;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.juno.server.RestException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.globalconfiguration.IGlobalConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.ConfigurationBean;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.GlobalConfigurationBean;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans.SearchConfigurationBean;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The local versioning REST service. Paths (below the service's <code>localVersioning</code>
 * alias):
 * <ul>
 * <li><code>configurations</code>, <code>configurations/archive</code>,
 * <code>configurations/restore</code>: {@link LocalVersioningConfigurationRestResource}</li>
 * <li><code>configurations/changesets[/...]</code>: {@link LocalVersioningChangeSetRestResource}</li>
 * <li>POST <code>configurations/streams</code>: creates a stream from a {@link ConfigurationBean}
 * (a root stream of componentId, or a stream of the baseline configurationId); answers its id as a
 * JSON string</li>
 * <li>POST <code>configurations/baselines</code>: creates a baseline of the stream configurationId;
 * answers its id as a JSON string</li>
 * <li>POST <code>search</code>: the ids of the configurations a {@link SearchConfigurationBean}
 * matches, as a JSON list</li>
 * <li>POST <code>globalConfigurations</code>: the local configurations a global configuration
 * selects ({@link GlobalConfigurationBean}), as a JSON list</li>
 * </ul>
 */
@Service(
		provides = { @ProvidesService(service = ILocalVersioningRestService.class, uriAlias = "localVersioning") },
		requiredServices = { ILocalConfigurationManagementService.class, IInternalConfigurationManagementService.class },
		optionalServices = { IGlobalConfigurationCacheService.class })
public class DefaultLocalVersioningRestService extends TeamRawService implements ILocalVersioningRestService {

	/** type name of streams in the REST services (IConfigurationDetails.getTypeName) */
	public static final String CONFIG_NAME_STREAM = "stream"; //$NON-NLS-1$
	/** type name of baselines */
	public static final String CONFIG_NAME_BASELINE = "baseline"; //$NON-NLS-1$
	/** type name of change sets */
	public static final String CONFIG_NAME_CHANGESET = "changeset"; //$NON-NLS-1$
	/** search type that admits archived configurations */
	public static final String CONFIG_NAME_ARCHIVED = "archived"; //$NON-NLS-1$

	// The paths are compared to the URI with equals, so a URI with a trailing slash or an extra
	// segment gets a 404.
	public static final String STREAMS_PATH = LocalVersioningConfigurationRestResource.CONFIGURATION_ROOT_PATH + "/streams"; //$NON-NLS-1$
	public static final String BASELINES_PATH = LocalVersioningConfigurationRestResource.CONFIGURATION_ROOT_PATH + "/baselines"; //$NON-NLS-1$
	public static final String SEARCH_PATH = "search"; //$NON-NLS-1$
	public static final String GLOBAL_CONFIGURATIONS_PATH = "globalConfigurations"; //$NON-NLS-1$

	@Override
	public ILocalConfigurationManagementService getLocalConfigurationManagementService() {
		return getService(ILocalConfigurationManagementService.class);
	}

	@Override
	public IInternalConfigurationManagementService getInternalConfigurationManagementService() {
		return getService(IInternalConfigurationManagementService.class);
	}

	/**
	 * @return the resource that handles the URI, or null
	 */
	private ILocalVersioningRestResource getResource(String uri) {
		// The change set resource is asked first, so a URI that both resources claim goes to it.
		// Each request gets a new resource object.
		if (LocalVersioningChangeSetRestResource.canHandleResource(uri)) {
			return new LocalVersioningChangeSetRestResource(this);
		}
		if (LocalVersioningConfigurationRestResource.canHandleResource(uri)) {
			return new LocalVersioningConfigurationRestResource(this);
		}
		return null;
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		ILocalVersioningRestResource resource = getResource(uri);
		if (resource == null) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown request path: " + uri); //$NON-NLS-1$
			return;
		}
		resource.perform_GET(uri, request, response);
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The body is passed as null, so perform_POST2 reads it from the request only for the
		// paths it handles itself.
		perform_POST2(uri, request, null, response);
	}

	@Override
	public void perform_POST2(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException {
		ILocalVersioningRestResource resource = getResource(uri);
		if (resource != null) {
			// The body is passed on as given, possibly null; the resource then reads it itself.
			resource.perform_POST(uri, request, body, response);
			return;
		}
		// The four paths differ from one another, so at most one flag is true.
		boolean streams = STREAMS_PATH.equals(uri);
		boolean baselines = BASELINES_PATH.equals(uri);
		boolean search = SEARCH_PATH.equals(uri);
		boolean globalConfigurations = GLOBAL_CONFIGURATIONS_PATH.equals(uri);
		if (!streams && !baselines && !search && !globalConfigurations) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown request path: " + uri); //$NON-NLS-1$
			return;
		}
		try {
			if (body == null) {
				// The body is read as UTF-8 only when the caller has not already supplied it. An
				// IOException while reading is not caught here and reaches the caller.
				body = IOUtils.read(request.getInputStream(), IOUtils.UTF8);
			}
			// The RestException is caught below and becomes a 400 response.
			if (body.isEmpty()) {
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Empty request body"); //$NON-NLS-1$
			}
			Object answer;
			if (streams) {
				answer = createStream(JsonParser.DEFAULT.parse(body, ConfigurationBean.class));
			} else if (baselines) {
				answer = createBaseline(JsonParser.DEFAULT.parse(body, ConfigurationBean.class));
			} else if (search) {
				answer = search(JsonParser.DEFAULT.parse(body, SearchConfigurationBean.class));
			} else {
				answer = getLocalConfigurations(JsonParser.DEFAULT.parse(body, GlobalConfigurationBean.class));
			}
			// The content type with its charset is set before getWriter is called; the servlet API
			// applies the charset only in that order.
			response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
			JsonSerializer.DEFAULT.serialize(answer, response.getWriter(), null);
			response.getWriter().flush();
		} catch (ParseException e) {
			// Malformed JSON, or JSON that does not fit the bean, gives a 400 response.
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch (RestException e) {
			// The status comes from the exception: 400 from the checks of the bean methods, or 503
			// when the global configuration cache is missing.
			ServerHttpUtil.sendError(response, e.getStatus(), e.getMessage());
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (SerializeException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	@Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_PUT2(uri, request, null, response);
	}

	@Override
	public void perform_PUT2(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException {
		ILocalVersioningRestResource resource = getResource(uri);
		if (resource == null) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown request path: " + uri); //$NON-NLS-1$
			return;
		}
		if (body == null) {
			// Unlike POST, a PUT body is read here whenever it was not supplied, so the resource
			// always receives a body.
			body = IOUtils.read(request.getInputStream(), IOUtils.UTF8);
		}
		resource.perform_PUT(uri, request, body, response);
	}

	/**
	 * A root stream of the component, or (when configurationId names a baseline) a stream of the
	 * baseline; the name is required.
	 */
	private String createStream(ConfigurationBean bean) throws TeamRepositoryException {
		if (bean == null || bean.getName() == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "The stream name must be given"); //$NON-NLS-1$
		}
		// When both configurationId and componentId are given, configurationId wins: a stream of
		// that baseline is created and componentId is ignored.
		if (bean.getConfigurationId() != null) {
			return getLocalConfigurationManagementService().createStreamFromBaseline(bean.getConfigurationId(), bean.getName(), bean.getDescription());
		}
		if (bean.getComponentId() == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "A root stream needs a component (componentId)"); //$NON-NLS-1$
		}
		return getLocalConfigurationManagementService().createRootStream(bean.getComponentId(), bean.getName(), bean.getDescription());
	}

	/**
	 * A baseline of the stream configurationId; stream and name are required.
	 */
	private String createBaseline(ConfigurationBean bean) throws TeamRepositoryException {
		// All three checks are made before the service is called, so a bad request changes
		// nothing.
		if (bean == null || bean.getName() == null || bean.getConfigurationId() == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "The baseline needs a name and a stream (configurationId)"); //$NON-NLS-1$
		}
		return getLocalConfigurationManagementService().createBaseline(bean.getConfigurationId(), bean.getName(), bean.getDescription());
	}

	/**
	 * The configurations whose name contains the search term (ignoring case), of the valid types;
	 * archived configurations only when the valid types hold "archived".
	 */
	private List<String> search(SearchConfigurationBean bean) throws TeamRepositoryException {
		if (bean == null || bean.getSearchTerm() == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "The search term must be given"); //$NON-NLS-1$
		}
		// Lower-casing the term and every title with Locale.ENGLISH gives a case-insensitive match
		// that does not depend on the server locale. Example: the term "Main" matches the title
		// "main stream".
		String term = bean.getSearchTerm().toLowerCase(Locale.ENGLISH);
		Collection<String> types = new HashSet<String>();
		boolean includeArchived = false;
		if (bean.getValidTypes() != null) {
			for (String type : bean.getValidTypes()) {
				// "archived" only switches on archived configurations and is not added as a type.
				// Example: ["stream","Archived"] gives types {stream} with archived included.
				// ["archived"] alone leaves types empty, so every type matches. Null entries are
				// skipped.
				if (CONFIG_NAME_ARCHIVED.equalsIgnoreCase(type)) {
					includeArchived = true;
				} else if (type != null) {
					types.add(type.toLowerCase(Locale.ENGLISH));
				}
			}
		}
		ILocalConfigurationManagementService service = getLocalConfigurationManagementService();
		Collection<String> all = service.getAllConfigurations();
		List<String> found = new ArrayList<String>();
		// An empty repository returns at once, without asking for details.
		if (all.isEmpty()) {
			return found;
		}
		Map<String, IConfigurationDetails> details = service.getConfigurationDetails(all);
		for (String id : all) {
			IConfigurationDetails detail = details.get(id);
			// Configurations without details or without a title can never match, so they are
			// skipped.
			if (detail == null || detail.getTitle() == null) {
				continue;
			}
			if (detail.isArchived() && !includeArchived) {
				continue;
			}
			// An empty type set admits every type. Otherwise the detail's type name must equal one
			// of the lower-cased types.
			if (!types.isEmpty() && !types.contains(detail.getTypeName())) {
				continue;
			}
			// Matching ids are added in the order getAllConfigurations returns them.
			if (detail.getTitle().toLowerCase(Locale.ENGLISH).contains(term)) {
				found.add(id);
			}
		}
		return found;
	}

	private List<String> getLocalConfigurations(GlobalConfigurationBean bean) throws TeamRepositoryException {
		if (bean == null || bean.getGlobalConfigurationUri() == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "The global configuration must be given"); //$NON-NLS-1$
		}
		// The cache is an optional service, so it may be null. A null cache gives a 503 rather
		// than a 500.
		IGlobalConfigurationCacheService cache = getService(IGlobalConfigurationCacheService.class);
		if (cache == null) {
			throw new RestException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The global configuration cache is not available"); //$NON-NLS-1$
		}
		// The component URIs are copied into a set, which drops duplicates. A null list becomes an
		// empty set.
		HashSet<String> components = new HashSet<String>();
		if (bean.getComponentUris() != null) {
			components.addAll(bean.getComponentUris());
		}
		return cache.getLocalConfigurations(bean.getGlobalConfigurationUri(), components, bean.getAll());
	}
}

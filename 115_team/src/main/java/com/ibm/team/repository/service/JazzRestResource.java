/*
 * Serves as the base for REST servlets that also act as repository services. Each service method,
 * such as the lifecycle hooks, configuration lookups, contributor queries and transactions, is
 * forwarded to one private AbstractService instance. getResourceURI builds the resource URL once
 * and caches it. The four-argument service overload adapts a dispatched call into a wrapped
 * request for the REST framework's own service method. log maps java.util.logging levels onto
 * JazzLog.
 */
package com.ibm.team.repository.service;

import com.ibm.juno.core.encoders.GzipEncoder;
import com.ibm.juno.server.RestServlet;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.internal.registry.IProvidedServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * GzipEncoder is the only encoder this annotation lists.
 */
@RestResource(encoders = { 
        GzipEncoder.class
})
public abstract class JazzRestResource extends RestServlet implements IService, ITeamRestService, IJazzRestResource {
	private static final long serialVersionUID = 1L;
	// Created with getClass(), so each subclass logs under its own runtime class name rather than
	// under JazzRestResource.
	private JazzLog log = JazzLog.getLog(getClass());
	// Only getComponentId is overridden; it queries the registries with the outer resource instead
	// of this inner object. The service provider registry is tried first, then the extension
	// registry, and a RuntimeException follows when both return null.
	private final AbstractService innerService = new AbstractService() {
			@Override
			public String getComponentId() {
				String id = ServiceProviderRegistry.INSTANCE.getComponentId(JazzRestResource.this);
				if (id != null)
					return id;
				id = ExtensionServiceRegistry.INSTANCE.getComponentId(JazzRestResource.this);
				if (id != null)
					return id;
				// no registry knows this service, so a component id cannot be returned
				throw new RuntimeException(NLS.bind("Failed to get the component id for service ''{0}''",
						JazzRestResource.this.getClass().getName()));
			}
		};

	// Null until the first getResourceURI call; the field is not synchronized, so concurrent first
	// calls may each compute it.
	private String resourceURI;	// set in getResourceURI()

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	/**
	 * Returns the URI of this resource, built from the public (or local) server URL
	 * and the service's uri alias, or the servlet path when no alias is declared.
	 * @return the URL to the resource
	 */
	public String getResourceURI() {
		// Computed only while the cache is null; later calls return the stored string even if
		// registry or URL settings change.
		if (resourceURI == null) {
			// If this class has no provider descriptor, d is null and the servlet path is used.
			IServiceProviderElementDescriptor d = ServiceProviderRegistry.INSTANCE.getServiceProviderElementDescriptor(this.getClass().getName());
			// The first provided service with a non-null alias wins, and later descriptors are not
			// examined.
			String uriAlias = null;
			// use the first uri alias declared by the provided services of this class
			if (d != null)
			for (IProvidedServiceElementDescriptor psed : d.getProvidesElementDescriptor().getProvidedServiceElementDescriptors()) {
				uriAlias = psed.getUriAliasAttribute();
				if (uriAlias != null)
					break;
			}
			// Falls back to the servlet path with one leading slash removed, e.g. "/svc" becomes
			// "svc".
			if (uriAlias == null) {
				// get the context root for this RESTServlet
				uriAlias = getPath();
				if (uriAlias != null && uriAlias.startsWith("/"))
					uriAlias = uriAlias.substring(1);
			}
			// The public repository URL is preferred and the local server URL is used only when it
			// is null.
			String publicURI = getPublicRepositoryURL();
			if (publicURI == null) {
				publicURI = getLocalServerURL(); 
			}
			// No separator is inserted, so the base URL must end with a slash: a base of "B/" and
			// alias "svc" give "B/svc".
			resourceURI = publicURI + uriAlias;
		}
		return resourceURI;
	}

	public void service(final String method, final String uri, final HttpServletRequest req, final HttpServletResponse res) throws IOException {
		try {
			// The wrapper presents the given uri as path info and the given method as the HTTP
			// method, whatever the incoming request carried.
			HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(req) {
				@Override
				public String getPathInfo() {
					return uri;
				}
				@Override
				public String getMethod() {
					return method;
				}
				@Override
				public String getServletPath() {
					// Recovers the servlet path by cutting the uri and its preceding separator off
					// the real path info. For example, path info "/svc/items/5" (12 chars) with
					// uri "items/5" (7 chars) gives substring(0, 12-7-1) = "/svc". An empty uri
					// keeps the whole path info.
					String pathInfo = req.getPathInfo();
					String servletPath = uri.length() == 0 ? pathInfo : pathInfo.substring(0, pathInfo.length() - uri.length() - 1);
					// A trailing slash is dropped, so an empty uri with path info "/svc/" also
					// yields "/svc".
					if (servletPath.charAt(servletPath.length()-1) == '/') {
						servletPath = servletPath.substring(0, servletPath.length()-1);
					}
					return servletPath;
				}
			};
			// Calls the framework's two-argument service method with the wrapper, so routing
			// follows the substituted path info and method.
			service(wrapper, res);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Bridges the logging to {@link JazzLog}
	 */
	protected void log(Level level, Exception e, String msg, Object...args) {
		// Levels are compared with ==: SEVERE maps to error, WARNING to warn, INFO to info, and
		// every other level, including FINE and CONFIG, to debug.
		if (level == Level.SEVERE) {
			log.error(msg, e, args);
		} else if (level == Level.WARNING) {
			log.warn(msg, e, args);
		} else if (level == Level.INFO) {
			log.info(msg, e, args);
		} else {
			log.debug(msg, e, args);
		}
	}

	// IService inner abstract service methods
	public void bindOptionalService(String key, Object service) {
		// The IService lifecycle and binding calls pass through to innerService without added
		// behavior.
		innerService.bindOptionalService(key, service);
	}

	public void bindRequiredServices(Map<String,Object> requiredServices) {
		innerService.bindRequiredServices(requiredServices);
	}

	public void updateConfigurationProperties(Map<String,Object> properties) {
		innerService.updateConfigurationProperties(properties);
	}

	public void unbindOptionalService(String key, Object service) {
		innerService.unbindOptionalService(key, service);
	}

	public void unbindRequiredServices() {
		innerService.unbindRequiredServices();
	}

	public String getComponentId() {
		return innerService.getComponentId();
	}

	public void checkValidTransaction(int validTxnMask) {
		innerService.checkValidTransaction(validTxnMask);
	}

	// Inner Service methods
	protected void deactivate() {
		// Deactivating the service destroys the servlet, so the resource stops serving once the
		// service is deactivated.
		super.destroy();
	}
	
	// The authenticated-contributor accessors are final, so subclasses always get innerService's
	// answer.
	public final IContributorHandle getAuthenticatedContributor() {
		return innerService.getAuthenticatedContributor();
	}

	public final IContributorRecordHandle getAuthenticatedContributorRecord() {
		return innerService.getAuthenticatedContributorRecord();
	}

	public final List<IContributorIdentity> getAuthenticatedContributorIdentities() {
		return innerService.getAuthenticatedContributorIdentities();
	}

	protected final Boolean getBooleanConfigProperty(String propertyId) {
		return innerService.getBooleanConfigProperty(propertyId);
	}

	@SuppressWarnings("unchecked")
	protected Enumeration<Locale> getClientLocales() {
		return innerService.getClientLocales();
	}

	protected String getClientMessage(String bundleName, String key) {
		return innerService.getClientMessage(bundleName, key);
	}
	protected final Object getConfigurationProperty(String propertyId) {
		return innerService.getConfigurationProperty(propertyId);
	}

	protected final Integer getIntegerConfigProperty(String propertyId) {
		return innerService.getIntegerConfigProperty(propertyId);
	}

	public final JazzLog getLog() {
		// Returns this resource's own logger, not innerService's.
		return this.log;
	}
	
	protected final Long getLongConfigProperty(String propertyId) {
		return innerService.getLongConfigProperty(propertyId);
	}

	public String getPublicRepositoryURL() {
		return innerService.getPublicRepositoryURL();
	}

	public String getRepositoryContextRoot() {
		return innerService.getRepositoryContextRoot();
	}

	public final String getRequestRepositoryURL() {
		return innerService.getRequestRepositoryURL();
	}

	public String getLocalServerURL() {
		return innerService.getLocalServerURL();
	}

	public String getPathForServiceAlias(String alias) {
		return innerService.getPathForServiceAlias(alias);
	}

	public final <T> T getService(Class<T> serviceInterfaceClass) {
		return innerService.getService(serviceInterfaceClass);
	}

	protected final Object getService(String serviceName) {
		return innerService.getService(serviceName);
	}

	protected final String getStringConfigProperty(String propertyId) {
		return innerService.getStringConfigProperty(propertyId);
	}

	protected final Map<String, String> getRequestingConfigurationVersions() {
		return innerService.getRequestingConfigurationVersions();
	}

	protected final String getRequestingConfigurationVersionFor(String prodCompName) {
		return innerService.getRequestingConfigurationVersionFor(prodCompName);
	}

	protected final boolean isRequestingConfigurationGreaterOrEqual(String prodCompName, int... versionParts) {
		return innerService.isRequestingConfigurationGreaterOrEqual(prodCompName, versionParts);
	}

	protected void optionalServiceAcquired(String optionalServiceName, Object optionalService) {
		innerService.optionalServiceAcquired(optionalServiceName, optionalService);
	}

	protected void optionalServiceReleased(String optionalServiceName, Object optionalService) {
		innerService.optionalServiceReleased(optionalServiceName, optionalService);
	}

	public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException {
		// The transaction helpers run the block through innerService, so its transaction handling
		// applies unchanged.
		return innerService.runInTransaction(readOnly, block);
	}

	public <T> T runReadUncommittedTransaction(ITransactionRunnable<T> block) throws TeamRepositoryException {
		return innerService.runReadUncommittedTransaction(block);
	}

	protected final void setProvidedServiceProperties(Class<?> serviceInterfaceClass, Dictionary<String, String> serviceProperties) {
		innerService.setProvidedServiceProperties(serviceInterfaceClass, serviceProperties);
	}

	public <T> T runAllowingReleaseOfOptionalServices(Callable<T> block) throws TeamRepositoryException {
		return innerService.runAllowingReleaseOfOptionalServices(block);
	}
	
}

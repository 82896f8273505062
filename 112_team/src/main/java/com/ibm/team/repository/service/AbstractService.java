package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;

/**
 * <p>
 * The base class for services running within the Team Repository.
 * </p>
 */
public abstract class AbstractService implements IService {
	
	/**
	 * The read/write lock that protects all shared mutable state in this class.
	 */
	private final ReadWriteLock bindLock = new ReentrantReadWriteLock();
	
	/**
	 * A map of required service names (<code>String</code>) to service instances.  A required service is a
	 * service that the bound service expected to always be present, and will always invoke in its operations. 
	 */
	private Map<String, Object> requiredServicesMap;
	
	/**
	 * A map of optional service names (<code>String</code>) to service instances.  An optional service is a
	 * service that the bound service is not required to always be present, and may be invoked in its operations.
	 * In this case, the bound service may invoke optional services, if present.
	 */
	private Map<String, Object> optionalServicesMap;
	
	/**
	 * A map of service configuration property names (<code>String</code>) to values (<code>Object</code>).
	 */
	private Map<String, Object> configurationPropertiesMap;
	
	/**
	 * The slash forward character.
	 */
	private static final String FORWARD_SLASH = "/"; //$NON-NLS-1$

	/**
	 * Initializes a new instance of the <code>AbstractService<code> class.
	 */
	protected AbstractService() { }
	
	/**
	 * This method is called after the required services are acquired.
	 * Subclasses may override this method to set up resources and setup state.
	 */
	protected void activate() { }
	
	/**
	 * Adds an optional service of the specified name and service instance, to the internal optional service map.
	 * This method must be called under an exclusive write lock.
	 */
	private void addOptionalService(String serviceName, Object service) {
		// The maps are created on first use, so a null map means nothing has been bound yet and
		// readers must check for null.
		if (optionalServicesMap == null) {
			optionalServicesMap = new HashMap<String, Object>(17);
		}
		addService(optionalServicesMap, serviceName, service);
	}
	
	/**
	 * Adds a required service of the specified name and service instance, to the internal required service map.
	 * This method must be called under an exclusive write lock.
	 */
	private void addRequiredService(String name, Object service) {
		if( requiredServicesMap == null ) {
			requiredServicesMap = new HashMap<String, Object>(17);
		}
		addService(requiredServicesMap, name, service);
	}
	
	/**
	 * Adds a map of required services of the specified names and service instances to the internal required services map.
	 * The key of the map is a <code>String</code>.  The value of the map is an instance of the required service.
	 * This method must be called under an exclusive write lock.
	 * 
	 * @param map The map containing the names and the instances of the required services.
	 */
	private void addRequiredServices(Map<String, Object> map) {
		// The maps are filled one entry at a time. If a name appears twice, addService throws part
		// way through, and bindRequiredServices then clears whatever was already added.
		Set<String> names = map.keySet();
		for (String name : names ) {
			Object service = map.get(name);
			addRequiredService(name, service);
		}
	}
	
	/**
	 * Add the specified service to the specified services map.
	 */
	private void addService(Map<String, Object> services, String serviceName, Object service) {
		// The map stores the wrapped instance, so getService hands out the wrapper and never the
		// raw service object.
		service = wrapService(serviceName, service);
		// A name may be bound only once per map. Rebinding without unbinding first throws
		// IllegalArgumentException.
		boolean exists = services.containsKey(serviceName);
		if (exists) {
			throw new IllegalArgumentException(NLS.bind("The key ''{0}'' already exists!", serviceName, new Object[0])); //$NON-NLS-1$
		}
		services.put(serviceName, service);
	}

	/**
	 * Bind the specified optional service to this service. 
	 */
	public final void bindOptionalService(String serviceName, Object service) {
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			addOptionalService(serviceName, service);
			try {
				// If the callback fails, the service stays in the optional map, because it was
				// added before the callback ran. The failure is logged and then rethrown as an
				// unchecked exception.
				optionalServiceAcquired(serviceName, service);
			}
			catch (Throwable throwable) {
				String message = NLS.bind("An error occurred in ''{0}'' while acquiring the optional service class ''{1}''", getClass().getName(), //$NON-NLS-1$
						new Object[] { serviceName });
				getLog().error(message, throwable);
				throw new RuntimeException(message, throwable);
			}
		}
		finally {
			writeLock.unlock();
		}
	}

	public final void bindRequiredServices(Map<String, Object> map) {
		if (map == null) {
			throw new IllegalArgumentException("map must not be null"); //$NON-NLS-1$
		}
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			// If adding or activate() fails, every required service is cleared, so the service is
			// never left half-bound. Activation runs only after all required services are in the
			// map, which lets activate() look them up.
			boolean success = false;
			try {
				addRequiredServices(map);
				activate();
				success = true;
			}
			finally {
				if (!success) {
					//
					// The service activation threw an exception.  If required services
					// have already been added to this required services map, remove them.
					//
					removeRequiredServices();
				}
			}
		}
		finally {
			writeLock.unlock();
		}
	}
	
	public void checkValidTransaction(int validTxnMask) {
		// The transaction service comes from the global registry and not from this service's
		// bindings, so this call works without a binding.
		ITransactionService transactionService = TeamServiceRegistry.INSTANCE.getService(ITransactionService.class);
		transactionService.checkValidTransaction(validTxnMask);
	}
	
	/**
	 * Subclasses may override this method to respond to changes in configuration properties.
	 * 
	 * This method is called while holding an exclusive write lock.  Implementations of this
	 * method should do as little work as possible, as the bind service requests will be blocked
	 * until after this method returns.  Long-running tasks should initiate a background thread/task
	 * to perform the operation for the changed configuration.
	 * 
	 * This method should never call back into the bind locked methods.  Doing so will cause deadlock.
	 * 
	 * This method should only access the configuration properties as available via {@link #getConfigurationProperty(String)}.
	 * No other service methods should be accessed.
	 */
	protected void configurationChanged() { }

	/**
	 * This method is called when the required services are unbound.
	 * Subclasses may override this method to tear down resources and clear state.
	 */
	protected void deactivate() { }

	public final IContributorHandle getAuthenticatedContributor() {
		ITeamServiceContext serviceContext = getServiceContext();
		if( serviceContext == null ) {
			return null;
		}
		UUID uuid = serviceContext.getContributorUUID();
		if( uuid == null ) {
			return null;
		}
		// The handle is built from the context UUID with no state id. The contributor item is not
		// fetched, so the handle is not checked for existence.
		return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
	}

	public final IContributorRecordHandle getAuthenticatedContributorRecord() {
		ITeamServiceContext serviceContext = getServiceContext();
		if( serviceContext == null ) {
			return null;
		}
		UUID uuid = serviceContext.getContributorRecordUUID();
		if( uuid == null ) {
			return null;
		}
		return (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(uuid, null);
	}

	/**
	 * Returns null, not an empty list, when there is no service context or no identity array, so
	 * callers must tell null apart from an empty list.
	 */
	public final List<IContributorIdentity> getAuthenticatedContributorIdentities() {
		ITeamServiceContext serviceContext = getServiceContext();
		if( serviceContext == null ) {
			return null;
		}
		UUID[] uuid = serviceContext.getContributorIdentities();
		if( uuid == null ) {
			return null;
		}
		ArrayList<IContributorIdentity> result = new ArrayList<IContributorIdentity>(uuid.length);
		for (UUID u : uuid) {
			result.add(IContributorIdentity.FACTORY.create(u));
		}
		return result;
	}

	/**
	 * Returns a configuration property registered in bootstrap.properties for this service.  The property is
	 * typecasted to a <code>Boolean</code> before it is returned.
	 */
	protected final Boolean getBooleanConfigProperty(String propertyId) {
		Object object = getConfigurationProperty(propertyId);
		if (object == null) {
			return null;
		}
		// This cast throws ClassCastException if the stored value is not a Boolean. The same holds
		// for the Integer, Long and String getters.
		return (Boolean) object;
	}

	/**
	 * Returns a <code>java.util.Enumeration</code> containing the locales of the current client, in
	 * descending order of preference.
	 * 
	 * @return <code>Enumeration</code> of <code>java.util.Locale</code> objects.
	 * 
	 * @see java.util.Locale
	 * @see ClientMessages
	 */
	protected Enumeration<Locale> getClientLocales() {
		return ClientMessages.getLocales();
	}
	
	/**
	 * Returns a key from the specified resource bundle name for the user's current locales.  Each message resource is typically located
	 * in the same plug-in as the implementation class for the service.  Each bundle name must be unique within the plug-in.
	 * 
	 * @param bundleName The unique name of the message resource to load, typically <implementationClass>Messages (ex: com.ibm.mypackage.<implementationClass>Messages)
	 * @param key The key within the resource bundle.
	 * @return The internationalized message.
	 * 
	 * @see java.util.Locale
	 * @see ClientMessages
	 * @see NLS
	 */
	protected String getClientMessage(String bundleName, String key) {
		return ClientMessages.getString(this, bundleName, key);
	}
	
	/**
	 * Return the componentId for this component.
	 * 
	 * @return The component ID.
	 */
	public String getComponentId() {
		// The provider registry is checked before the extension registry. The method throws only
		// when neither one knows this instance.
		String id = ServiceProviderRegistry.INSTANCE.getComponentId(this);
		if (id != null)
			return id;
		id = ExtensionServiceRegistry.INSTANCE.getComponentId(this);
		if( id == null ) {
			throw new RuntimeException(NLS.bind("Failed to get the component id for service ''{0}''", getClass().getName(), new Object[0])); //$NON-NLS-1$
		}
		return id;
	}

	/**
	 * Returns the value for the specified configuration property.
	 * <p>
	 * A property id is a string that consists of the following:<br>
	 * <code><ComponentId>.<Property></code>
	 */
	protected final Object getConfigurationProperty(String propertyId) {
		if( propertyId == null ) {
			throw new IllegalArgumentException("propertyId must not be null"); //$NON-NLS-1$
		}
		Object propertyValue;
		Lock readLock = bindLock.readLock();
		readLock.lock();
		try {
			// Until updateConfigurationProperties runs, every property reads as null.
			if( configurationPropertiesMap == null ) {
				propertyValue = null;
			}
			else {
				propertyValue = configurationPropertiesMap.get(propertyId);
			}
		}
		finally {
			readLock.unlock();
		}
		return propertyValue;
	}

	/**
	 * Returns a configuration property registered in bootstrap.properties for this service.  The property is
	 * typecasted to a <code>Integer</code> before it is returned.
	 */
	protected final Integer getIntegerConfigProperty(String propertyId) {
		Object object = getConfigurationProperty(propertyId);
		if (object == null) {
			return null;
		}
		return (Integer) object;
	}
	
	/**
	 * Returns the logger instance for this service. Loggers are obtained by calling: <br>
	 * <code>com.ibm.team.repository.common.LogFactory.getLog(String channelName)<code><br>
	 * where the <code>channelName</code> is the service's componentId.<br>
	 * <br>
	 * The default log level should be set as follows:<br>
	 * <br>
	 * <table border="1">
	 * <tr>
	 * 		<td>off</td>
	 * 		<td>When deploying a service.</td>
	 * </tr>
	 * <tr>
	 * 		<td>info</td>
	 * 		<td>When developing a service.</td>
	 * </tr>
	 * <tr>
	 * 		<td>debug</td>
	 * 		<td>When diagnosing issues.</td>
	 * </tr>
	 * </table>
	 */
	public final Log getLog() {
		// The log channel is the component id, so getLog throws RuntimeException whenever
		// getComponentId fails, including from inside error-handling paths.
		String id = getComponentId();
		return LogFactory.getLog(id);
	}

	/**
	 * Returns a configuration property registered in bootstrap.properties for this service.  The property is
	 * typecasted to a <code>Long</code> before it is returned.
	 */
	protected final Long getLongConfigProperty(String propertyId) {
		Object object = getConfigurationProperty(propertyId);
		if (object == null) {
			return null;
		}
		return (Long) object;
	}
	
	/** 
	 * Returns the public base URL of the repository, with a trailing slash.
	 * 
	 * @return The public base repository URL, with a trailing slash. 
	 * @see com.ibm.team.repository.service.IServiceContext#getRepositoryURL()
	 */
	public String getPublicRepositoryURL() {
		String publicRepositoryURL = null;
		// getService throws IllegalArgumentException when a service is not bound, so catching that
		// exception is how this method falls through: first to the base description service, then
		// to the service context's URL.
		try {
			publicRepositoryURL = getService(IServerDescriptionService.class).getPublicUriRoot();
		} catch (IllegalArgumentException e) {
			try {
				publicRepositoryURL = getService(IBaseServerDescriptionService.class).getPublicUriRoot();
			} catch (IllegalArgumentException e1) {
				// that's the case, we'll fall back to the service context's URI...
			}
		}
		if (publicRepositoryURL == null)
			publicRepositoryURL = getRepositoryURL();
		if ((publicRepositoryURL != null) && (publicRepositoryURL.charAt(publicRepositoryURL.length() - 1) != '/'))
			publicRepositoryURL += '/';
		return publicRepositoryURL;
	}
		
	/**
	 * Returns the repository's public base context root, that is the path
	 * component of its URI. If the URI cannot be parsed,
	 * <code>"/"<code> will be returned.
	 * 
	 * @return The public base context root
	 */
	public String getRepositoryContextRoot() {
		String repositoryURL = getPublicRepositoryURL();
		try {
			// The path of a URI may be null, for example with an opaque URI. Only a parse failure
			// falls back to "/".
			return new URI(repositoryURL).getPath();
		} catch (URISyntaxException e) {
			getLog().warn("Could not parse " + repositoryURL, e); //$NON-NLS-1$
			return FORWARD_SLASH;
		}
	}
	
	/** 
	 * Returns the base URL of the repository, as seen by the service.
	 * 
	 * @return The base repository URL. 
	 * @see com.ibm.team.repository.service.IServiceContext#getRepositoryURL()
	 */
	public final String getRepositoryURL() {
		// Unlike getPublicRepositoryURL, this adds no trailing slash. It throws
		// NullPointerException when no service context is set on the current thread.
		return getServiceContext().getRepositoryURL();
	}

	/**
	 * Returns the base URL of the repository for the current request, with a trailing slash.
	 * 
	 * @exception IllegalStateException if unable to retrieve the URI.
	 */
	public final String getRequestRepositoryURL() {
		String uri = getServiceContext().getRequestRepositoryURL();
		
		// fall back to the repository URL if the request has no URI info stored
		if( uri == null ) {
			uri = getServiceContext().getRepositoryURL();
		}
		
		if (uri == null) {
			throw new IllegalStateException("Unable to retrieve repository URI");
		}
		
		// The URL is trimmed before the slash check, so trailing whitespace cannot end up in front
		// of the added slash.
		uri = uri.trim();
		
		// add a trailing slash for the caller's convenience
		if( !uri.endsWith("/")) { //$NON-NLS-1$
			uri += "/"; //$NON-NLS-1$
		}
		return uri;
		
	}
	
	public String getLocalServerURL() {
		return getServiceContext().getLocalServerURL();
	}

	/**
	 * Returns the path, relative to the server URL, under which the service with the URI alias is
	 * reached: <code>service/&lt;interface name&gt;</code> for the alias of a registered service,
	 * otherwise the alias itself.
	 */
	public String getPathForServiceAlias(String alias) {
		if (alias == null) {
			throw new IllegalArgumentException("alias must not be null"); //$NON-NLS-1$
		}
		String serviceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(alias);
		return serviceName == null ? alias : "service/" + serviceName; //$NON-NLS-1$
	}

	/**
	 * Runs the block while the optional services this service holds may be released. This service
	 * takes its optional services from the bind map on each lookup and holds none over a call, so
	 * the block simply runs; a checked exception it throws is wrapped in a
	 * TeamRepositoryException.
	 */
	public <T> T runAllowingReleaseOfOptionalServices(java.util.concurrent.Callable<T> block) throws TeamRepositoryException {
		try {
			return block.call();
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the bound service instance that implements the specified interface.  This method will always return
	 * a non-null object.
	 */
	public final <T> T getService(Class<T> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("clazz must not be null"); //$NON-NLS-1$
		}
		String serviceName = clazz.getName();
		Object service = getService(serviceName);
		// A bound service whose class does not implement clazz is a configuration error, and the
		// lookup fails here instead of falling back to this instance.
		if (service != null) {
			Class<?> serviceClass = service.getClass();
			boolean assignable = clazz.isAssignableFrom(serviceClass);
			if (assignable) {
				@SuppressWarnings("unchecked")
				T t = (T) service;
				return t;
			}
			String message = NLS.bind("The service ''{0}'' cannot be cast to an instance of ''{1}''", service, //$NON-NLS-1$
					new Object[] { clazz });
			throw new RuntimeException(message);
		}
		Class<?> thisClass = getClass();
		// A service may ask for an interface it implements itself, and it then gets back this
		// instance without binding it.
		boolean self = clazz.isAssignableFrom(thisClass);
		if (self) {
			@SuppressWarnings("unchecked")
			T t = (T)this;
			return t;
		}
		String message = NLS.bind("The service ''{0}'' failed to find the required service ''{1}''.  Check <prerequisites> in plugin.xml.", //$NON-NLS-1$
				this, new Object[] { clazz });
		throw new IllegalArgumentException(message);
	}

	/**
	 * Return the bound service instance of the specified name.
	 * 
	 * @param The service name, typically the name of the service's interface
	 * 
	 * @return the service instance or null if a service of such name is not bound
	 */
	protected final Object getService(final String serviceName) {
		Object service = null;
		if( serviceName == null ) {
			throw new IllegalArgumentException("serviceName must not be null"); //$NON-NLS-1$
		}
		Lock readLock = bindLock.readLock();
		readLock.lock();
		try {
			// Required services are checked before optional ones, so a name bound in both maps
			// resolves to the required one.
			if( requiredServicesMap != null ) {
				service = requiredServicesMap.get(serviceName);
			}
			if (service == null && optionalServicesMap != null) {
				service = optionalServicesMap.get(serviceName);
			}
		}
		finally {
			readLock.unlock();
		}
		return service;
	}

	/**
	 * Returns the service context to use in this service call.  The service context is stored in the current
	 * thread.  In the case of service-to-service invocation, the next invoker is responsible for either
	 * creating a new context if the service acts as a client or propagating the caller's current service
	 * context if it acts as a pass-through.
	 */
	private final ITeamServiceContext getServiceContext() {
		return TeamServiceContext.getCurrent();
	}

	/**
	 * Returns a configuration property registered in bootstrap.properties for this service.  The property is
	 * typecasted to a <code>String</code> before it is returned.
	 */
	protected final String getStringConfigProperty(String propertyId) {
		Object object = getConfigurationProperty(propertyId);
		if (object == null) {
			return null;
		}
		return (String) object;
	}
	
	/**
	 * Get the component ID to requested configuration version mapping for the client's request.
	 * 
	 * Only valid for the duration of the web request.
	 * 
	 * @return a Map of component ID to version.
	 */
	protected final Map<String,String> getRequestingConfigurationVersions() {
		return ComponentConfigurationContext.requestingConfiguration();
	}

	/**
	 * Get the requested configuration version for this request for the specified component ID.
	 * 
	 * Only valid for the duration of the web request.
	 * 
	 * @param componentId the component ID to lookup.
	 * 
	 * @return a String representing the requested version ([1,]1.2.3) or null if no version is set
	 */
	protected final String getRequestingConfigurationVersionFor(String componentId) {
		return ComponentConfigurationContext.requestingConfiguration(componentId);
	}
	
	/**
	 * Is the configuration version for compID greater than, or equal to,
	 * the version specified by the mkVersion parameter?
	 * 
	 * @param compID the component to test
	 * @param mkVersion the major.minor.micro components of the version number to match
	 * against
	 * @return true iff the requested configuration version for compID is
	 * greater than/equal to mkVersion
	 */
	protected final boolean isRequestingConfigurationGreaterOrEqual(String compID, int... mkVersion) {
		return ComponentConfigurationContext.requestingConfigurationGreaterOrEqual(compID, mkVersion);
	}

	/**
	 * Subclasses may override this method to initialize resources and state.
	 * 
	 * This method is called while holding an exclusive write lock.  No bind service requests will proceed
	 * until after this method returns successfully.  Implementations of this method should do as little
	 * work as possible.  Long-running tasks should initiate a background thread/task to perform the
	 * operation for the newly bound optional service.
	 * 
	 * This method may be called before required services are bound and activated.
	 * 
	 * This method should never call back into the bind locked methods.  Doing so will cause deadlock.
	 */
	protected void optionalServiceAcquired(String serviceName, Object service) {
	}
	
	/**
	 * Subclasses may override this method to release resources and clear state.
	 * 
	 * This method is called while holding an exclusive write lock.  No bind service requests will proceed
	 * until after this method returns successfully.  Implementations of this method should do as little
	 * work as possible.  Long-running tasks should initiate a background thread/task to perform the
	 * operation for the newly bound optional service.  Note that this method may be called after the
	 * {@link #deactivate()} method is called.
	 * 
	 * This method should never call back into the bind locked methods.  Doing so will cause deadlock.
	 */
	protected void optionalServiceReleased(String serviceName, Object service) {
		
	}

	/**
	 * Removes the optional service instance specified by the serviceName parameter
	 * from the internal optional service map.
	 * This method must be called under an exclusive write lock.
	 */
	private void removeOptionalService(String serviceName) {
		// Unbinding before any optional service was bound is rejected, just like unbinding a name
		// that is not in the map.
		if( optionalServicesMap == null ) {
			Class clazz = getClass();
			String thisServiceName = clazz.getName();
			String pattern = "The service ''{0}'' has no bound optional services.  Unable to remove the service ''{1}''."; //$NON-NLS-1$
			String message = NLS.bind(pattern, thisServiceName, new Object[] { serviceName });
			throw new IllegalArgumentException(message);
		}
		removeService(optionalServicesMap, serviceName);
	}
	
	/**
	 * Clears the internal required services map.
	 * This method must be called under an exclusive write lock.
	 */
	private void removeRequiredServices() {
		if( requiredServicesMap != null ) {
			requiredServicesMap.clear();
		}
	}
	
	/**
	 * Remove the specified service from the specified services map.
	 */
	private void removeService(Map<String, Object> map, String serviceName) {
		// The map never holds null values, because wrapService output is stored as given. So a
		// null result means the name was not bound.
		Object service = map.remove(serviceName);
		if( service == null ) {
			throw new IllegalArgumentException(NLS.bind("The service ''{0}'' does not exist!", serviceName, new Object[0])); //$NON-NLS-1$
		}
	}
	
	/**
	 * Runs a block of code within a transactional context.
	 * The arbitrary block of code runs in a transaction context such that any data updates may
	 * be rolled back.  Once the block of code has completed, the data updates may be committed
	 * and any registered post-commit events will fire.
	 * <br><br>
	 * If the <code>readOnly</code> flag is <code>false</code>, a read-write transaction will be opened.
	 * <br><br>
	 * The active transaction is stored in the current thread such that all database updates are 
	 * rolled back in the current transaction context.
	 * <br><br>
	 * The block of code may call <@link #runReadUncommittedTransaction()> to run a read uncommitted block of code,
	 * but this is only to be done in very rare cases.
	 * @param readOnly Flag denoting whether the transaction can perform database updates (true) or not (false).
	 * @param block The code to run in a transactional context.
	 * @return Any return value returned by the block of code.
	 * @throws TeamRepositoryException if there is a problem running the transactional code block.
	 * @see #runReadUncommittedTransaction(ITransactionRunnable)
	 */
	public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException {
		if( block == null ) {
			throw new IllegalArgumentException("block must not be null"); //$NON-NLS-1$
		}
		// Unlike runReadUncommittedTransaction, this method has no null check on the registry
		// result.
		ITransactionService transactionService = TeamServiceRegistry.INSTANCE.getService(ITransactionService.class);
		return transactionService.runInTransaction(readOnly, block);
	}
	
	/**
	 * Runs a block of code as read-uncommitted.
	 * <br><br>
	 * The block of code may call <@link #runInTransaction()> to run a transactional block of code.
	 * @param block the block of code to run.
	 * @throws TeamRepositoryException if this function is called from certain other transactional contexts.
	 * @see #runInTransaction(boolean, ITransactionRunnable)
	 */
	public <T> T runReadUncommittedTransaction(ITransactionRunnable<T> block) throws TeamRepositoryException {
		if( block == null ) {
			throw new IllegalArgumentException("block must not be null"); //$NON-NLS-1$
		}
		ITransactionService transactionService = TeamServiceRegistry.INSTANCE.getService(ITransactionService.class);
		if( transactionService == null ) {
			throw new TeamRepositoryException("ITransactionService is not activated"); //$NON-NLS-1$
		}
		return transactionService.runReadUncommittedTransaction(block);
	}
	
	/**
	 * The service context of the current thread.
	 */
	protected TeamServiceContext getTeamServiceContext() {
		return TeamServiceContext.getCurrent();
	}

	/**
	 * Runs the block with the given configuration as the active configuration of the current
	 * thread's service context; the configuration active before is restored afterwards.
	 * @throws TeamRepositoryException what the block throws, other exceptions wrapped
	 */
	public <T> T runWithActiveConfiguration(java.util.concurrent.Callable<T> block, com.ibm.team.repository.service.vvc.model.IConfiguration configuration) throws TeamRepositoryException {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		com.ibm.team.repository.service.vvc.model.IConfiguration previous = context.getConfiguration();
		context.setConfiguration(configuration);
		try {
			return block.call();
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		} finally {
			context.setConfiguration(previous);
		}
	}

	/**
	 * Like {@link #runWithActiveConfiguration(java.util.concurrent.Callable, com.ibm.team.repository.service.vvc.model.IConfiguration)},
	 * with the configuration of a component of it (the sub-configuration) active as well.
	 */
	public <T> T runWithActiveConfigurations(java.util.concurrent.Callable<T> block, com.ibm.team.repository.service.vvc.model.IConfiguration configuration,
			com.ibm.team.repository.service.vvc.model.IConfiguration subconfiguration) throws TeamRepositoryException {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		com.ibm.team.repository.service.vvc.model.IConfiguration previous = context.getSubconfiguration();
		context.setSubconfiguration(subconfiguration);
		try {
			return runWithActiveConfiguration(block, configuration);
		} finally {
			context.setSubconfiguration(previous);
		}
	}

	/**
	 * Sets the internal configuration properties map.
	 * This method must be called under an exclusive write lock.
	 */
	private void setConfigurationPropertiesMap(Map<String, Object> map) {
		// The write lock is reentrant, so taking it again here works while
		// updateConfigurationProperties already holds it.
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			// The caller's map is stored as given, without copying. Passing null makes every
			// property read as null.
			configurationPropertiesMap = map;
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Provides the specified dictionary of properties identifying the provides service.
	 * This method may be called by an <code>IServiceHandler</code> implementor to set
	 * additional properties describing the provided service (e.g. the context root).  These
	 * properties are registered for the service through the OSGi services manager.
	 */
	protected final void setProvidedServiceProperties(Class<?> serviceInterfaceClass, Dictionary<String,String> properties) {
		if( serviceInterfaceClass == null ) {
			throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
		}
		if( properties == null ) {
			throw new IllegalArgumentException("properties must not be null"); //$NON-NLS-1$
		}
		String serviceInterfaceClassName = serviceInterfaceClass.getName();
		String implementationClassName = getClass().getName();
		// The properties are keyed by interface and implementation class names, so one
		// implementation providing several interfaces registers each one separately.
		OsgiServicesManager.INSTANCE.setRegisteredServiceProperties(serviceInterfaceClassName, implementationClassName, properties);
	}
	
	public final void unbindOptionalService(String serviceName, Object service) {
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			try {
				// The service is removed in the finally block, so it leaves the map even when the
				// release callback throws. The map then matches what the framework believes is
				// bound.
				optionalServiceReleased(serviceName, service);
			}
			catch (Throwable throwable) {
				String message = NLS.bind("An error occurred in ''{0}'' while releasing the optional service class ''{1}''", //$NON-NLS-1$
					getClass().getName(), new Object[] { serviceName });
				getLog().error(message, throwable);
				throw new RuntimeException(message, throwable);
			}
			finally {
				removeOptionalService(serviceName);
			}
		}
		finally {
			writeLock.unlock();
		}
	}
	
	public final void unbindRequiredServices() {
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			try {
				// The required services are cleared even if deactivate() throws, so a later
				// bindRequiredServices starts from empty maps and does not hit duplicate-key
				// errors.
				deactivate();
			}
			catch (Throwable throwable) {
				String message = NLS.bind("An error occurred deactivating the service implementation class ''{0}''", //$NON-NLS-1$
						getClass().getName(), new Object[0]);
				getLog().error(message, throwable);
				throw new RuntimeException(message, throwable);
			}
			finally {
				removeRequiredServices();
			}
		}
		finally {
			writeLock.unlock();
		}
	} 
	
	public final void updateConfigurationProperties(Map<String, Object> map) {
		Lock writeLock = bindLock.writeLock();
		writeLock.lock();
		try {
			// configurationChanged runs under the same write lock, so it sees the new map and no
			// lookup can interleave. This is also why it must not call the bind methods.
			setConfigurationPropertiesMap(map);
			configurationChanged();
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Wrap a service in such a way that calls to it can be intercepted.
	 *
	 * @param name the service name
	 * @param service the service instance
	 * @return the wrapped service
	 */
	private Object wrapService(String name, Object service) {
		// The wrapper is created per binding and tied to this service as the caller, which is how
		// calls to the bound service can be intercepted.
		return OsgiServicesManager.INSTANCE.wrapService(name, service, this);
	}
}

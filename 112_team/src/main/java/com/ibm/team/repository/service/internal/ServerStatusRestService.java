/*
 * Collects server diagnostics and returns them as DTOs: a catalogue of components and their
 * services, the availability of each service, database reachability, and facts about the running
 * JVM. The catalogue is built by merging three registries into one map keyed by component id: the
 * component registry first, then the service-provider registry, then the extension-service
 * registry. Other methods reuse that catalogue: configuration lookup, per-service status, and the
 * error count in the server status. The blacklist reader is the only long-lived state; activate
 * creates it and deactivate stops it, so configuration queries depend on activation having run.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IComponentRegistry;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.IServiceElementDescriptor;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.internal.registry.IProvidedServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderRegistry;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.diagnostics.ExecutingServiceMonitor;
import com.ibm.team.repository.service.internal.diagnostics.RootServiceData;
import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.ComponentConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentStatusDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceVisibility;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.property.BlacklistRegistryReader;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Apart from the blacklist reader, every query builds fresh DTOs, and getComponents opens a new
 * component registry on each call.
 */
public class ServerStatusRestService extends AbstractService
        implements IServerStatusRestService
{
    /** Key of the service names in the JSON parameter object. */
    private static final String SERVICE_NAMES = "serviceNames"; //$NON-NLS-1$

    /** Minimum <tt>java.jcl.version</tt> timestamp accepted on IBM VMs. */
    private static final int LEGAL_J9_JCL_TIMESTAMP = 20090505;
    
    /**
     * Stays null until activate runs, so getComponentsWithServiceConfig must only be called on an
     * activated instance.
     */
    private BlacklistRegistryReader propBlacklistRegistry = null;

    @Override
    protected void activate()
    {
        // The reader is created and started before super.activate() and stopped only after
        // super.deactivate(), so it runs for the whole span in which the base class treats the
        // service as active.
        propBlacklistRegistry = new BlacklistRegistryReader(this.getServerDescriptionService().providesCoreIntegrationServices());
        propBlacklistRegistry.start();

        /* Ensure initialization is run */
        super.activate();
    }

    @Override
    protected void deactivate()
    {
        /* Ensure deactivation is run */
        super.deactivate();

        // Assumes activate already assigned the reader; it is stopped last, after the base class
        // has finished deactivating.
        propBlacklistRegistry.stop();
    }
    
    /**
     * Each call starts a new registry and stops it in the finally block, even when building the
     * DTOs throws. The returned array follows HashMap iteration order, not registry order.
     */
    public ComponentDTO[] getComponents()
    {
        IComponentRegistry registry = ComponentRegistry
                .getNewComponentRegistry();
        try
        {
            registry.start();
            List components = registry.getComponentDescriptors();
            /* create a map of components by id */
            int componentsSize = components.size();
            // Sizes the map so that it is not rehashed while filling; for example, 6 components
            // give 6*4/3+1 = 9.
            int initialCapacity = estimateHashedCollectionSize( componentsSize );
            Map byComponentId = new HashMap(initialCapacity);
            Iterator iter = components.iterator();
            while (iter.hasNext())
            {
                IComponentElementDescriptor cur = (IComponentElementDescriptor) iter
                        .next();
                ComponentDTO dto = buildComponentDTO(cur);
                String key = dto.getId();
                // If two descriptors share an id, the later one replaces the earlier DTO in the
                // map.
                byComponentId.put(key, dto);
            }
            // Must run after the registry services are in place. findServiceByInterface can then
            // match a REMOTE service by interface and only add its implementation class, while
            // unmatched interfaces are added as LOCAL services.
            addServicesFromServiceProviders(byComponentId);
            // Extension services are appended after the provider services, without any duplicate
            // check.
            addServicesFromExtensionServiceRegistry(byComponentId);
            Collection colComponents = byComponentId.values();
            int size = colComponents.size();
            ComponentDTO[] rc = new ComponentDTO[size];
            colComponents.toArray(rc);
            return rc;
        }
        finally
        {
            registry.stop();
        }
    }
    
    private IServerDescriptionService getServerDescriptionService ()
    {
    	return getService (IServerDescriptionService.class);
    }
    
    /**
     * Returns the current configuration (preferences) for each registered
     * service, grouped by component.
     */
    public ComponentConfigDTO[] getComponentsWithServiceConfig() {
    	List		results = new ArrayList ();
    	//
    	//	Loop through each component, and the services provided by
    	//	the component, and gather up the configuration.
    	//
    	ComponentDTO[]	cs = getComponents();
    	// The configuration service is looked up once for all components. Each component still
    	// yields one ComponentConfigDTO, even when none of its services qualify.
    	IServerConfigurationRestService	configService = getService (IServerConfigurationRestService.class);
    	for (ComponentDTO curC : cs) {
    		ComponentConfigDTO	curResult = DtoFactory.eINSTANCE.createComponentConfigDTO();
    		curResult.setComponentInfo (curC);
    		ServiceDTO[]	ss = (ServiceDTO[]) curC.getServices ().toArray(new ServiceDTO[curC.getServices ().size()]);
    		for (ServiceDTO curS : ss) {
    			ComponentServiceConfigDTO	serviceResult = DtoFactory.eINSTANCE.createComponentServiceConfigDTO();
    			IServerConfigurationRestService.ParamsGetServiceConfiguration	params = new IServerConfigurationRestService.ParamsGetServiceConfiguration();
    			params.implementationClassName = curS.getImplementationClassName();
    			// Skips services with no implementation class, such as registry services that no
    			// provider matched, and blacklisted services. A TeamRepositoryException from the
    			// configuration lookup drops only that service, and the loop continues.
    			if (params.implementationClassName != null) {
    				try {
						if (!propBlacklistRegistry.isServiceBlacklisted(params.implementationClassName)) {
							ServiceConfigurationDTO	config = configService.getServiceConfiguration (params);
							serviceResult.setConfig(config);
							serviceResult.setService(curS);
							curResult.getServices().add(serviceResult);
						}
					} catch (TeamRepositoryException e) {
					}
    			}
    		}
    		// Extension services follow the same rules as the services above: a null class name, a
    		// blacklisted class, or a failed lookup leaves that entry out.
    		ExtensionServiceDTO[]	ess = (ExtensionServiceDTO[]) curC.getExtensionServices().toArray (new ExtensionServiceDTO[curC.getExtensionServices().size()]);
    		for (ExtensionServiceDTO curS : ess) {
    			ComponentExtensionServiceConfigDTO	serviceResult = DtoFactory.eINSTANCE.createComponentExtensionServiceConfigDTO();
    			IServerConfigurationRestService.ParamsGetServiceConfiguration	params = new IServerConfigurationRestService.ParamsGetServiceConfiguration();
    			params.implementationClassName = curS.getImplementationClassName();
    			if (params.implementationClassName != null) {
    				try {
						if (!propBlacklistRegistry.isServiceBlacklisted(params.implementationClassName)) {
							ServiceConfigurationDTO	config = configService.getServiceConfiguration (params);
							serviceResult.setConfig(config);
							serviceResult.setService(curS);
							curResult.getExtensionServices().add(serviceResult);
						}
					} catch (TeamRepositoryException e) {
					}
    			}
    		}
    		results.add (curResult);
    	}
    	// The result order matches the array returned by getComponents.
    	return (ComponentConfigDTO[]) results.toArray (new ComponentConfigDTO[results.size()]);
    }

    /**
     * The registry maps each component id to a list of extension descriptors, and each descriptor
     * becomes a DTO that carries only its implementation class name.
     */
    private void addServicesFromExtensionServiceRegistry(Map byComponentId)
    {
        Map extensions = ExtensionServiceRegistry.INSTANCE
                .getExtensionsByComponent();
        Iterator iter = extensions.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry curMapEntry = (Map.Entry) iter.next();
            String id = (String) curMapEntry.getKey();
            // An id absent from the component registry yields a new, bare ComponentDTO that holds
            // only the id.
            ComponentDTO component = getComponentDto(byComponentId, id);
            List services = (List) curMapEntry.getValue();
            Iterator serviceI = services.iterator();
            while (serviceI.hasNext())
            {
                IExtensionServiceElementDescriptor descriptor = (IExtensionServiceElementDescriptor) serviceI
                        .next();
                String serviceClassName = descriptor
                        .getImplementationClassAttribute();
                ExtensionServiceDTO serviceDto = DtoFactory.eINSTANCE
                        .createExtensionServiceDTO();
                serviceDto.setImplementationClassName(serviceClassName);
                component.getExtensionServices().add(serviceDto);
            }
        }
    }

    /**
     * Each provider names a component and a list of provided interfaces, and every interface is
     * merged into that component's service list.
     */
    private void addServicesFromServiceProviders(Map byComponentId)
    {
        IServiceProviderRegistry registry = ServiceProviderRegistry.INSTANCE;
        Iterator iter = registry.getServiceProviderElementDescriptors()
                .iterator();
        while (iter.hasNext())
        {
            IServiceProviderElementDescriptor service = (IServiceProviderElementDescriptor) iter
                    .next();
            String id = service.getComponentIdAttribute();
            ComponentDTO component = getComponentDto(byComponentId, id);
            List providedServices = service.getProvidesElementDescriptor()
                    .getProvidedServiceElementDescriptors();
            Iterator servicesI = providedServices.iterator();
            while (servicesI.hasNext())
            {
                IProvidedServiceElementDescriptor descriptor = (IProvidedServiceElementDescriptor) servicesI
                        .next();
                String interfaceClass = descriptor.getInterfaceAttribute();
                // Matches on the exact interface string. For example, a registry service whose URI
                // alias resolved to com.x.IFoo is matched here and gains an implementation class.
                ServiceDTO serviceDto = findServiceByInterface(component,
                        interfaceClass);
                /* Create the ServiceDTO object if it doesn't already exist */
                if (serviceDto == null)
                {
                    serviceDto = DtoFactory.eINSTANCE.createServiceDTO();
                    serviceDto.setInterfaceName(interfaceClass);
                    String uriAlias = descriptor.getUriAliasAttribute();
                    if (uriAlias != null)
                    {
                        serviceDto.setAliasName(uriAlias);
                    }
                    serviceDto.setVisibililty(ServiceVisibility.LOCAL_LITERAL);
                    component.getServices().add(serviceDto);
                }
                // Set for both new and existing services, so if two providers offer the same
                // interface for one component, the provider processed last wins.
                serviceDto.setImplementationClassName(service
                        .getImplementationClassAttribute());
            }
        }
    }

    /**
     * Get-or-create: a missing id is inserted into the shared map, so later lookups of the same id
     * return this same DTO.
     */
    private ComponentDTO getComponentDto(Map byComponentId, String id)
    {
        ComponentDTO rc = (ComponentDTO) byComponentId.get(id);
        if (rc == null)
        {
            rc = DtoFactory.eINSTANCE.createComponentDTO();
            rc.setId(id);
            byComponentId.put(id, rc);
        }
        return rc;
    }

    /**
     * Estimate the initial size of a hashed collection given a certain number
     * of elements to be put in that collection, so that filling it does not
     * trigger a re-sizing.
     * 
     * @param approxCollectionSize
     *            approximate collection size to be held by the hashed
     *            collection.
     * @return an estimated capacity for a hashed collection
     */
    private int estimateHashedCollectionSize(int approxCollectionSize)
    {
        // Zero or negative sizes return 0, which HashMap accepts as a capacity.
        if (approxCollectionSize <= 0)
        {
            return 0;
        }
        // Dividing by the default 0.75 load factor (multiplying by 4/3) lets N entries fit without
        // a resize; for example, 12 gives 48/3+1 = 17.
        return approxCollectionSize * 4 / 3 + 1;
    }

    /**
     * A linear scan that returns the first service whose interface name equals the given one, or
     * null if there is none.
     */
    private ServiceDTO findServiceByInterface(ComponentDTO dto,
            String interfaceName)
    {
        Iterator iter = dto.getServices().iterator();
        while (iter.hasNext())
        {
            ServiceDTO cur = (ServiceDTO) iter.next();
            if (cur.getInterfaceName().equals(interfaceName))
                return cur;
        }
        return null;
    }

    /**
     * Services listed directly in the component registry are marked REMOTE, and their URIs are
     * mapped back to interface names through the provider registry's alias table.
     */
    private ComponentDTO buildComponentDTO(
            IComponentElementDescriptor descriptor)
    {
        ComponentDTO dto = DtoFactory.eINSTANCE.createComponentDTO();
        dto.setId(descriptor.getIdAttribute());
        dto.setName(descriptor.getNameAttribute());
        IModelElementDescriptor modelElementDescriptor = descriptor
                .getModelElementDescriptor();
        if (modelElementDescriptor != null)
        {
            dto.setModelURI(modelElementDescriptor.getUriAttribute());
        }
        List services = dto.getServices();
        List serviceList = descriptor.getServiceElementDescriptors();
        Iterator iter = serviceList.iterator();
        while (iter.hasNext())
        {
            IServiceElementDescriptor cur = (IServiceElementDescriptor) iter
                    .next();
            ServiceDTO serviceDto = DtoFactory.eINSTANCE.createServiceDTO();
            String uri = cur.getUriAttribute();
            // The IServiceElementDescriptor gives us the URI.
            // Map back to the service interface for the DTO
            // which provides remote access to the service.
            String interfaceClassName = ServiceProviderRegistry.INSTANCE
                    .getServiceNameForAlias(uri);
            // When no alias is known, the raw URI doubles as the interface name and no alias is
            // set. Such a service only matches a provider whose interface string is identical to
            // that URI.
            if (interfaceClassName == null)
                serviceDto.setInterfaceName(uri);
            else
            {
                serviceDto.setInterfaceName(interfaceClassName);
                serviceDto.setAliasName(uri);
            }
            serviceDto.setVisibililty(ServiceVisibility.REMOTE_LITERAL);
            services.add(serviceDto);
        }
        return dto;
    }

    /**
     * Delegates to fetchServiceStatus, so a null interface name raises IllegalArgumentException.
     */
    public StatusDTO getServiceStatus(ParamsSingleInterfaceName args)
    {
        return fetchServiceStatus(args.interfaceName);
    }

    /**
     * Returns <code>StatusDTO</code> for given interface name.
     * 
     * @param interfaceName
     *            the interface name.
     * @return <code>StatusDTO</code> for given interface name, never
     *         <code>null</code>.
     */
    private StatusDTO fetchServiceStatus(String interfaceName)
    {
        if (interfaceName == null)
        {
            throw new IllegalArgumentException("interface name must not be null"); //$NON-NLS-1$
        }
        // Availability is judged only by whether the lookup throws; the service object it returns
        // is discarded.
        StatusDTO rc = DtoFactory.eINSTANCE.createStatusDTO();
        try
        {
            OsgiServicesManager.INSTANCE.getService(interfaceName);
            rc.setCode(StatusCode.OK_LITERAL);
            rc.setMessage(Messages
                    .getClientString("_NoId.ServerStatusRestService.ServiceIsAvailable")); //$NON-NLS-1$
        }
        catch (TeamServiceRegistryException exp)
        {
            rc.setErrorStatus(exp);
        }
        // Set on both the success and the error path, so callers can match each status to its
        // service.
        rc.setInterfaceName(interfaceName);
        return rc;
    }

    /**
     * currentTime is stored with each start time, so a client can compute how long each call has
     * been running.
     */
    public ActiveServiceInfoDTO getActiveServiceInfo()
    {
        RootServiceData[] executingServices = ExecutingServiceMonitor
                .getCurrentlyExecutionServices();
        ActiveServiceInfoDTO infoDto = DtoFactory.eINSTANCE
                .createActiveServiceInfoDTO();
        infoDto.setCurrentTime(System.currentTimeMillis());
        for (RootServiceData cur : executingServices)
        {
            ActiveServiceDTO serviceDto = DtoFactory.eINSTANCE
                    .createActiveServiceDTO();
            serviceDto.setMethod(cur.getMethod().getName());
            serviceDto.setService(cur.getService());
            serviceDto.setStartTime(cur.getStartTime());
            // The stack is read now, so it shows where the thread currently is, not where the call
            // began.
            serviceDto.setStacktrace(renderThreadStack(cur.getThread()));
            serviceDto.setUserId(cur.getUserId());
            serviceDto.setThreadId(cur.getThread()
                    .getId());
            serviceDto.setServiceId(cur.getServiceID().getUuidValue());
            infoDto.getServices().add(serviceDto);
        }
        return infoDto;
    }

    /**
     * Allows about 50 characters per frame for the initial buffer. Every frame, including the
     * last, ends with a newline; an empty stack gives an empty string.
     */
    private String renderThreadStack(Thread thread)
    {
        StackTraceElement[] elements = thread.getStackTrace();
        StringBuilder builder = new StringBuilder(elements.length * 50);
        for (StackTraceElement cur : elements)
        {
            builder.append(cur.toString());
            builder.append('\n'); //$NON-NLS-1$
        }
        return builder.toString();
    }

    /**
     * Expects a JSON object such as {"serviceNames":["a.IFoo","b.IBar"]}, which yields two
     * statuses in the same order. A missing key raises IllegalArgumentException. A read failure
     * becomes a TeamRepositoryException that carries no cause.
     */
    public StatusDTO[] postStatusForServices(ParamsServiceNames parms) throws TeamRepositoryException
    {
        JSONArray namesArray = null;
        try
        {
            JSONObject jsonObject = JSONObject.parse(new StringReader(
                    parms.jsonString));
            namesArray = (JSONArray) jsonObject.get(SERVICE_NAMES);
            if (namesArray == null)
            {
                throw new IllegalArgumentException(NLS.bind(
                        "{0} must not be null", SERVICE_NAMES)); //$NON-NLS-1$
            }
        }
        catch (IOException exp)
        {
            throw new TeamRepositoryException("Unable to read the given parameter"); //$NON-NLS-1$
        }
        // The array is sized from the parsed list and filled with a running index, so position i
        // always holds the status for name i.
        StatusDTO[] statusDtos = new StatusDTO[namesArray
                .size()];
        int i = 0;
        for (Object serviceName : namesArray)
        {
            // A non-string element fails this cast, and a null element makes fetchServiceStatus
            // throw IllegalArgumentException.
            String name = (String) serviceName;
            StatusDTO serviceStatus = fetchServiceStatus(name);
            statusDtos[i++] = serviceStatus;
        }
        return statusDtos;
    }

    /**
     * Returns a warning message for known bad VMs, <code>null</code> otherwise.
     * 
     * @return <code>null</code> on good level of VM.
     */
    private String checkVM()
    {
        // Only IBM VMs are checked; for any other vendor the method returns null.
        String vendor = System.getProperty("java.vm.vendor"); //$NON-NLS-1$
        if (vendor.contains("IBM Corporation")) //$NON-NLS-1$
        {
            String jclVersion = System.getProperty("java.jcl.version"); //$NON-NLS-1$
            // Reads the first eight characters of the version as a base-10 integer; for example,
            // "20080101..." gives 20080101, which is below 20090505, so a warning is returned.
            if ((Integer.parseInt(jclVersion.substring(0, 8), 10) < LEGAL_J9_JCL_TIMESTAMP))
            {
                return Messages
                        .getClientString("ServerStatusRestService.UnsupportedVM"); //$NON-NLS-1$
            }
        }
        return null;
    }

    public ServerInfoDTO getServerInfo()
    {
        ServerInfoDTO serverInfo = DtoFactory.eINSTANCE.createServerInfoDTO();
        // The public URI is left unset when the description service has none.
        String publicURI = getServerDescriptionService().getPublicUriRoot();
        if (publicURI != null)
        {
            serverInfo.setPublicURI(publicURI);
        }
        long startTime = RepoServiceBundleActivator.getStartTime();
        // Uptime is the time elapsed since the bundle started; for example, a start at 1000 ms and
        // a current time of 61000 ms give 60000.
        long uptime = System.currentTimeMillis() - startTime;
        serverInfo.setUptime(uptime);
        String version = ProductRegistry.getProductVersion();
        serverInfo.setVersion(version);
        String buildId = ProductRegistry.getBuildId();
        serverInfo.setBuildId(buildId);
        // Reports only whether the database state service is registered, not whether the database
        // can be reached; getDatabaseStatus makes that check.
        boolean isDatabaseServiceAvailable = getOptionalService(IDatabaseStateService.class) != null;
        serverInfo.setDatabaseAvailable(isDatabaseServiceAvailable);
        Runtime runtime = Runtime.getRuntime();
        // These are heap figures in bytes, taken from the running JVM at the moment of the call.
        serverInfo.setFreeMemory(runtime.freeMemory());
        serverInfo.setTotalMemory(runtime.totalMemory());
        serverInfo.setMaxMemory(runtime.maxMemory());
        serverInfo.setJavaVersion(System.getProperty("java.version")); //$NON-NLS-1$
        serverInfo.setVmVendor(System.getProperty("java.vm.vendor")); //$NON-NLS-1$
        serverInfo.setVmName(System.getProperty("java.vm.name")); //$NON-NLS-1$
        serverInfo.setVmInfo(System.getProperty("java.vm.info")); //$NON-NLS-1$
        serverInfo.setVmErrorMessage(checkVM());

        // Always false in this code.
        serverInfo.setUsingRepositoryRoles(false);

        return serverInfo;
    }

    /**
     * Relies on getService throwing IllegalArgumentException for an absent service; any other
     * exception still reaches the caller.
     */
    private <T> T getOptionalService(Class<T> clazz)
    {
        try
        {
            return getService(clazz);
        }
        catch (IllegalArgumentException e)
        {
            // service not found
            return null;
        }
    }

    /**
     * Starts as ERROR, so every early return carries the error code. The id then tells the cases
     * apart: 2 for a failed lookup or connection, 3 for a missing database, 1 for success.
     */
    public StatusDTO getDatabaseStatus()
    {
        StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();
        status.setCode(StatusCode.ERROR_LITERAL);
        try
        {
            IConnectionPoolService connectionPoolService = OsgiServicesManager.INSTANCE
                    .getServiceByClass(IConnectionPoolService.class);
            IConnectionPool pool = connectionPoolService.getConnectionPool();
            try
            {
                // A connection is borrowed and handed back at once, only to prove that the pool
                // can supply one.
                Connection connection = pool.getConnection();
                pool.releaseConnection(connection);
            }
            catch (TeamRepositoryException e)
            {
                status.setErrorStatus(e);
                status.setId(2);
                return status;
            }
        }
        catch (TeamServiceRegistryException e)
        {
            // Reports the underlying cause when the registry exception wraps one, and otherwise
            // the exception itself.
            if (e.getCause() == null)
            {
                status.setErrorStatus(e);
            }
            else
            {
                status.setErrorStatus(e.getCause());
            }
            status.setId(2);
            return status;
        }
        try
        {
            IDatabaseStateService stateService = OsgiServicesManager.INSTANCE
                    .getServiceByClass(IDatabaseStateService.class);
            // The database can be reached but does not exist; the code stays ERROR, with id 3 and
            // a specific message.
            if (!stateService.databaseExists())
            {
                status
                        .setMessage(Messages
                                .getClientString("ServerStatusRestService.DatabaseNotConfiguredForJazz")); //$NON-NLS-1$
                status.setId(3);
                return status;
            }
        }
        catch (TeamServiceRegistryException e)
        {
            status.setErrorStatus(e.getCause());
            status.setId(2);
            return status;
        }
        catch (TeamRepositoryException e)
        {
            status.setErrorStatus(e);
            status.setId(2);
            return status;
        }
        // Reached only when both the pool check and the existence check pass.
        status.setCode(StatusCode.OK_LITERAL);
        status.setMessage(Messages
                .getClientString("_NoId.ServerStatusRestService.DatabaseConfiguredCorrectly")); //$NON-NLS-1$
        status.setId(1);
        return status;
    }

	/**
	 * Produces one entry per component, in the order of getComponents, with a status for every
	 * regular service. Extension services get no status here.
	 */
	public ComponentStatusDTO[] getComponentsAndStatus() throws TeamRepositoryException {
		// call to get component info.
		ComponentDTO[] components = getComponents();
		ComponentStatusDTO[] componentStatuses = new ComponentStatusDTO[components.length];
		
		// iterates through array of ComponentDTO to get the ServiceDTO, and get its StatusDTO.
		for(int i = 0; i < components.length; i++) {
			ComponentStatusDTO componentStatus = DtoFactory.eINSTANCE.createComponentStatusDTO();
			ComponentDTO component = components[i];
			
			// add componentDTO to newly created ComponentStatus object and store it in the array.
			componentStatus.setComponent(component);
						
			for(ServiceDTO service : (List<ServiceDTO>) component.getServices()) {
				ServiceStatusDTO ssDto = DtoFactory.eINSTANCE.createServiceStatusDTO();
				ssDto.setService(service);
				// A service with a null interface name makes fetchServiceStatus throw
				// IllegalArgumentException, which ends the whole call.
				ssDto.setStatus(fetchServiceStatus(service.getInterfaceName()));
				componentStatus.getServiceStatuses().add(ssDto);
			}
			componentStatuses[i] = componentStatus;
		}

		return componentStatuses;
	}
    
    public ServerStatusDTO getServerStatus()
    {
        ServerStatusDTO status = DtoFactory.eINSTANCE.createServerStatusDTO();

        // Receives the count of services in error, where 0 means none failed, while
        // repoInitSuccess is true when the pool supplied a connection.
        status.setServicesInitSuccess(getServiceErrorStatus());
        status.setRepoInitSuccess(getRepositoryErrorStatus());

        status.setVersion(ProductRegistry.getProductVersion());
        status.setBuildId(ProductRegistry.getBuildId());

        return status;
    }

    /**
     * Loops through all the components and counts how many of their services report an error status.
     * @return int - The number of errors of the service statuses
     */
    private int getServiceErrorStatus()
    {
        // Goes through the registered IServerStatusRestService instead of this instance, and
        // round-trips each component's service names through postStatusForServices as JSON. A
        // TeamRepositoryException stops the count and returns the total so far.
        int errCount = 0;
        try
        {
            IServerStatusRestService serverStatusRestService = super.getService(IServerStatusRestService.class);

            /* Retrieving the components */
            ComponentDTO[] components = serverStatusRestService.getComponents();
            for (ComponentDTO component : components)
            { // For each component

                List serviceArray = component.getServices();
                ServiceDTO[] services = (ServiceDTO[]) serviceArray
                        .toArray(new ServiceDTO[serviceArray.size()]);

                JSONObject jsonServicesObj = new JSONObject(); // server request object
                JSONArray jsonServicesArray = new JSONArray(); // service list

                for (ServiceDTO service : services)
                {
                    String serviceName = service.getInterfaceName();
                    // Only regular services are listed, so extension services never add to the
                    // error count.
                    jsonServicesArray.add(serviceName);
                }
                jsonServicesObj.put(SERVICE_NAMES, jsonServicesArray);
                ParamsServiceNames psn = new ParamsServiceNames();
                // Serializes to a form such as {"serviceNames":["com.x.IFoo"]}. A component with
                // no services sends an empty array and adds nothing.
                psn.jsonString = jsonServicesObj.toString();

                StatusDTO[] status = serverStatusRestService.postStatusForServices(psn);
                for (StatusDTO serviceStatus : status)
                { // for each component, loop through and count how many services have errors
                    // Only ERROR codes are counted; any other status code is treated as healthy.
                    if (serviceStatus.getCode().equals(StatusCode.ERROR_LITERAL))
                    {
                        errCount++;
                    }
                }
            }
        }
        catch (TeamRepositoryException e)
        {

        }
        return errCount;
    }

    /**
     * Returns true if the repository database connection pool works.
     * @return boolean - True if the connection pool works
     */
    private boolean getRepositoryErrorStatus()
    {

        // Performs the same pool probe as getDatabaseStatus but skips the existence check; any
        // failure to get the service or a connection returns false.
        try
        {
            IConnectionPoolService connectionPoolService = OsgiServicesManager.INSTANCE
                    .getServiceByClass(IConnectionPoolService.class);
            IConnectionPool pool = connectionPoolService.getConnectionPool();
            try
            {
                Connection connection = pool.getConnection();
                pool.releaseConnection(connection);
            }
            catch (TeamRepositoryException e)
            {
                return false;
            }
        }
        catch (TeamServiceRegistryException e)
        {
            return false;
        }
        return true;
    }

}

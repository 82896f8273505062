/*
 * Reports server health over REST. It builds component and service descriptions from the
 * component, service-provider and extension-service registries, and probes each service by looking
 * it up through the OSGi services manager. It also checks the database by borrowing a pooled
 * connection and asking the database state service, and it gathers VM, memory, version and
 * running-request data. Component lists come either from a fresh local registry on each call or
 * from a lazily built cache over the shared registry. A bundle listener added in activate clears
 * that cache, and every read and reset of it happens under propComponentsLock.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.distributed.AllowProxyingToClusterNodes;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IComponentRegistry;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.IServiceElementDescriptor;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.internal.registry.IProvidedServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IProvidesElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderRegistry;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceNotFoundException;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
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

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * The annotations carry descriptive text only. Lookups, logging and the activate/deactivate
 * lifecycle come from AbstractService through getService, getLog and the super calls below.
 */
@ServiceName("Server Status Rest Service")
@ServiceDescription("REST service for getting the status of server, database and services. " +
		"Relevant URL in jazz is /admin#action=jazz.viewPage&id=com.ibm.team.repository.server " +
		"This service provides methods to add Services to the JTS, <a href='./service?serviceUrl=com.ibm.team.repository.service.internal.ServerDescriptionRestService'>look up services by interface, get the server description </a> and find components that are cached.")
@ServiceMotivation("Adding services to a running Jazz instance")
@Visibility("Private")
public class ServerStatusRestService extends AbstractService implements IServerStatusRestService {
	
	/**
	 * Oldest J9 JCL build date (yyyymmdd) that is accepted as a supported VM.
	 */
	private static final int LEGAL_J9_JCL_TIMESTAMP = 20090505;
	
	/**
	 * Key read from the JSON body in postStatusForServices. Its value must be an array of
	 * interface-name strings.
	 */
	private static final String SERVICE_NAMES = "serviceNames";

    /**
     * Created and started in activate and stopped in deactivate. It stays null until activation,
     * so getComponentsWithServiceConfig depends on activate having run first.
     */
    private BlacklistRegistryReader propBlacklistRegistry = null;

    /**
     * Component DTOs keyed by component id, built from the shared ComponentRegistry by
     * getComponentsCached. Null means not built yet or flushed by a bundle change. It is only
     * touched while holding propComponentsLock.
     */
    private Map<String, ComponentDTO> propComponents = null;
    
    /**
     * Monitor shared by getComponentsCached and the bundle listener, so a flush cannot interleave
     * with a rebuild or with copying the cached values.
     */
    private Object propComponentsLock = new Object();

    @Override
    protected void activate() {
    	// Start reading the service blacklist registry.
        this.propBlacklistRegistry = new BlacklistRegistryReader(getServerDescriptionService().providesCoreIntegrationServices());
        // The reader is built with the flag that says whether this server provides core
        // integration services, and is started before the base activation runs.
        this.propBlacklistRegistry.start();
        super.activate();
        // Any bundle event clears the cache, so the next getServerStatus rebuilds it from the
        // shared registry instead of reporting services that are gone or missing.
        RepoServiceBundleActivator.getBundleContext().addBundleListener(new BundleListener() {

            public void bundleChanged(BundleEvent event) {
                // bundle added or removed: flush the component cache so the
                // server status service will see the current services.
                synchronized (propComponentsLock) {
                    propComponents = null;
                }
            }

        });
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        // The base class is deactivated first, then the blacklist reader started in activate is
        // stopped.
        this.propBlacklistRegistry.stop();
    }

    /** {@inheritDoc} */
    @Override
    public ComponentDTO[] getComponents() {
        // A new registry is used on each call, independent of ComponentRegistry.INSTANCE, so the
        // result reflects the current bundles and neither reads nor fills propComponents.
        IComponentRegistry registry = ComponentRegistry.getNewComponentRegistry();
        try {
            // Make local registry with up-to-date state, because this
            // is the service status service and from here we want to
            // see what is provided by the current services.
            registry.start();
            Map<String, ComponentDTO> byComponentId = getComponentsImpl(registry);
            Collection<ComponentDTO> foundComponents = byComponentId.values();
            int numberOfFoundComponents = foundComponents.size();
            ComponentDTO[] componentDtos = new ComponentDTO[numberOfFoundComponents];
            foundComponents.toArray(componentDtos);
            return componentDtos;
        } finally {
            // Runs even when building the DTOs throws, so the local registry started above is
            // always stopped.
            registry.stop();
        }
    }

    /**
     * Turns each component descriptor into a DTO keyed by id, then merges in provider-declared
     * services and extension services. Components named only by those registries get new, id-only
     * DTOs. Only the component descriptors come from the registry argument; providers and
     * extensions are always read from the global INSTANCE registries.
     */
    private Map<String, ComponentDTO> getComponentsImpl(IComponentRegistry registry) {
        List<IComponentElementDescriptor> componentDescriptors = registry.getComponentDescriptors();
        int numberOfComponentDescriptors = componentDescriptors.size();
        // Sized so the map need not rehash: 9 descriptors give 9*4/3+1 = 13 buckets, and 13 at a
        // 0.75 load factor holds 9 entries.
        int capacity = estimateHashedCollectionSize(numberOfComponentDescriptors);
        Map<String, ComponentDTO> byComponentId = new HashMap<String, ComponentDTO>(capacity);
        // create components from component descriptors
        for (IComponentElementDescriptor componentDescriptor : componentDescriptors) {
            ComponentDTO componentDto = buildComponentDTO(componentDescriptor);
            String id = componentDto.getId();
            // A later descriptor with the same id replaces the earlier DTO in the map.
            byComponentId.put(id, componentDto);
        }
        // Must run after the descriptor loop, so that findServiceByInterface can match services
        // already created from descriptors and give them an implementation class instead of adding
        // duplicates.
        addServicesFromServiceProviders(byComponentId);
        addServicesFromExtensionServiceRegistry(byComponentId);
        return byComponentId;
    }

    /**
     * Builds the map at most once per flush. The values are copied into a new array inside the
     * lock, so callers get their own array even if a flush follows. The DTOs in it are the cached
     * objects themselves.
     */
    private ComponentDTO[] getComponentsCached() {
        ComponentDTO[] componentDtos = null;
        synchronized (this.propComponentsLock) {
            if (this.propComponents == null) {
                this.propComponents = getComponentsImpl(ComponentRegistry.INSTANCE);
            }
            componentDtos = new ComponentDTO[this.propComponents.size()];
            this.propComponents.values().toArray(componentDtos);
        }
        return componentDtos;
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }
    

	/** {@inheritDoc} */
	@Override
	public ComponentConfigDTO[] getComponentsWithServiceConfig() throws PermissionDeniedException {
		
		// Make sure user has JazzAdmins role, and throw PermissionDeniedException if not
		IPermissionService permService = getService(IPermissionService.class);
		// Throws PermissionDeniedException before any registry work when the caller lacks the
		// JazzAdmins role.
		permService.assertPermission("JazzAdmins");
		
		// Get the list of all components and services
		List results = new ArrayList();
		// Uses the fresh-registry path, not the cache, so configuration is reported for the
		// currently installed bundles.
		ComponentDTO[] allComponents = getComponents();	
		
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);

		for (ComponentDTO curComponent: allComponents) {
			
			// Start with the info about the component itself
			ComponentConfigDTO curComponentConfig = DtoFactory.eINSTANCE.createComponentConfigDTO();			
			curComponentConfig.setComponentInfo(curComponent);
			
			// Generate a list of configurations for the registered services for this component
			List services = curComponent.getServices();
			// The service list is raw, so it is copied into a typed array before iterating.
			ServiceDTO[] serviceDTOs = (ServiceDTO[]) services.toArray(new ServiceDTO[services.size()]);
			
			for (ServiceDTO curService: serviceDTOs) {
				ComponentServiceConfigDTO curServiceConfig = DtoFactory.eINSTANCE.createComponentServiceConfigDTO();
				// Get the configuration for this service via the ServerConfigurationRestService 
				IServerConfigurationRestService.ParamsGetServiceConfiguration params = new IServerConfigurationRestService.ParamsGetServiceConfiguration();
				params.implementationClassName = curService.getImplementationClassName();
				// Services with no implementation class are skipped. These are ones declared by a
				// component descriptor but never matched by a provider. Only provided,
				// non-blacklisted services whose configuration lookup succeeds end up in the
				// result.
				if (params.implementationClassName != null) {
					try {
						// The config returned is that of the actual provider,
						// not config associated with the interface.
						if (!this.propBlacklistRegistry.isServiceBlacklisted(params.implementationClassName)) {
							// A TeamRepositoryException from this lookup drops only this service.
							// Processing continues with the next one.
							ServiceConfigurationDTO serviceConfig = configService.getServiceConfiguration(params);
							curServiceConfig.setConfig(serviceConfig);
							curServiceConfig.setService(curService);
							curComponentConfig.getServices().add(curServiceConfig);
						}
					} catch (TeamRepositoryException e) {
						// Skip service.
					}

				}				
			}
			
			// Generate a list of configurations for the registered extension services for this component
			List extensionServices = curComponent.getExtensionServices();
			// Extension services get the same treatment as regular services above, but are
			// collected into the component's extension-service list.
			ExtensionServiceDTO[] extensionServiceDTOs = (ExtensionServiceDTO[]) extensionServices.toArray(new ExtensionServiceDTO[extensionServices.size()]);
			for (ExtensionServiceDTO curService: extensionServiceDTOs ) {
			
				ComponentExtensionServiceConfigDTO curServiceConfig = DtoFactory.eINSTANCE.createComponentExtensionServiceConfigDTO();
				// Get the configuration for this service via the ServerConfigurationRestService 
				IServerConfigurationRestService.ParamsGetServiceConfiguration params = new IServerConfigurationRestService.ParamsGetServiceConfiguration();
				params.implementationClassName = curService.getImplementationClassName();
				// Extension DTOs take the implementation-class attribute as their name. A null
				// attribute means the entry is skipped here.
				if (params.implementationClassName != null) {
					try {
						// The config returned is that of the actual provider,
						// not config associated with the interface.
						if (!this.propBlacklistRegistry.isServiceBlacklisted(params.implementationClassName)) {
							ServiceConfigurationDTO serviceConfig = configService.getServiceConfiguration(params);
							curServiceConfig.setConfig(serviceConfig);
							curServiceConfig.setService(curService);
							
							curComponentConfig.getExtensionServices().add(curServiceConfig);
						}
					} catch (TeamRepositoryException e) {
						// Skip service.
					}
				}				
			}
			
			// Every component is added, even one whose services were all skipped, so the result
			// has one entry per component found.
			results.add(curComponentConfig);
		}
		
		// Convert to an array for RESTful serialization.
		return (ComponentConfigDTO[])results.toArray(new ComponentConfigDTO[results.size()]);
	}
    
    /**
     * Adds the services from the extension service registry to the component DTOs.
     * 
     * @param byComponentId
     */
    private void addServicesFromExtensionServiceRegistry(Map<String, ComponentDTO> byComponentId){
        // Map from component id to the extension descriptors that component contributes.
        Map<String, List<IExtensionServiceElementDescriptor<?>>> extensionsByComponent =
            ExtensionServiceRegistry.INSTANCE.getExtensionsByComponent();
        for (Map.Entry<String, List<IExtensionServiceElementDescriptor<?>>> entry : extensionsByComponent.entrySet()) {
            String componentId = entry.getKey();
            // An unknown component id produces a new DTO holding only its id, registered in the
            // map.
            ComponentDTO componentDto = getComponentDto(byComponentId, componentId);
            List<IExtensionServiceElementDescriptor<?>> extensions = entry
                .getValue();
            addServicesFromExtensionServices(componentDto, extensions);
        }
        
    }

    /**
     * Adds a list of ExtensionServices to a componentDTO.
     * 
     * @param componentDto
     * @param extensions
     */
    private void addServicesFromExtensionServices(ComponentDTO componentDto,
        List<IExtensionServiceElementDescriptor<?>> extensions) {
        for (IExtensionServiceElementDescriptor<?> extensionDescriptor : extensions) {
            // Each extension adds a new DTO with no check for an existing entry, so calling this
            // twice on the same component would list each extension twice.
            String serviceName = extensionDescriptor.getImplementationClassAttribute();
            ExtensionServiceDTO serviceDto = DtoFactory.eINSTANCE.createExtensionServiceDTO();
            serviceDto.setImplementationClassName( serviceName );
            componentDto.getExtensionServices().add(serviceDto);
        }
    }

    /**
     * Adds the services declared in the service providers to the componentDTOs.
     * 
     * @param byComponentId
     */
    private void addServicesFromServiceProviders(Map<String, ComponentDTO> byComponentId) {
        IServiceProviderRegistry registry = ServiceProviderRegistry.INSTANCE;
        // Each provider descriptor is resolved to its component's DTO before its provides element
        // is inspected.
        for (IServiceProviderElementDescriptor service : registry.getServiceProviderElementDescriptors()) {
            String componentId = service.getComponentIdAttribute();
            // The component DTO is created here even when the provider turns out to declare no
            // services, so such a component still appears with an empty service list.
            ComponentDTO componentDto = getComponentDto(byComponentId, componentId);
            addServicesFromServiceProvider(service, componentDto);
        }
    }

    /**
     * Adds the services from a serviceProviderElement to a component
     * DTO.
     * 
     * @param service Service Provider Element Descriptor
     * @param componentDto Component DTO this service belongs to
     */
    private void addServicesFromServiceProvider(IServiceProviderElementDescriptor service,
        ComponentDTO componentDto) {
        IProvidesElementDescriptor providesElementDescriptor = service.getProvidesElementDescriptor();
        // A provider without a provides element, or without provided-service descriptors,
        // contributes nothing beyond its component entry.
        if (providesElementDescriptor == null) {
            return;
        }
        List<IProvidedServiceElementDescriptor> providedServices = providesElementDescriptor.getProvidedServiceElementDescriptors();
        if (providedServices == null) {
            return;
        }
        for (IProvidedServiceElementDescriptor providedService : providedServices) {
            String serviceName = providedService.getInterfaceAttribute();
            // Merging by interface name: if the component descriptor already declared this
            // interface, that DTO keeps its REMOTE visibility and alias and only gains the
            // implementation class. Otherwise a new LOCAL service is added.
            ServiceDTO serviceDto = findServiceByInterface(componentDto, serviceName);
            if (serviceDto == null) {
                serviceDto = DtoFactory.eINSTANCE.createServiceDTO();
                serviceDto.setInterfaceName(serviceName);
                // The alias is copied only when the provided-service element declares one.
                String uriAlias = providedService.getUriAliasAttribute();
                if (uriAlias != null) {
                    serviceDto.setAliasName(uriAlias);
                }
                serviceDto.setVisibililty(ServiceVisibility.LOCAL_LITERAL);
                componentDto.getServices().add(serviceDto);
            }
            // Set on both matched and new DTOs. If two providers in one component provide the same
            // interface, the provider processed last supplies the class name.
            serviceDto.setImplementationClassName(service.getImplementationClassAttribute());
        }
    }

    /**
     * Gets the componentDTO from the map or creates a new DTO.
     * 
     * @param byComponentId map of previously loaded componentDTOs
     * @param componentId id of the component that should be returned
     * @return a componentDTO either from the map or a new one
     */
    private ComponentDTO getComponentDto(Map<String, ComponentDTO> byComponentId, String componentId) {
        // Returns the existing DTO when present; otherwise creates one and stores it, so later
        // lookups for the same id reuse it.
        ComponentDTO componentDto = byComponentId.get(componentId);
        if (componentDto == null) {
            // component we don't know about yet: create and register it.
            componentDto = DtoFactory.eINSTANCE.createComponentDTO();
            componentDto.setId(componentId);
            byComponentId.put(componentId, componentDto);
        }
        return componentDto;
    }
    
    /**
     * Non-positive counts give a capacity of 0, which HashMap accepts. Otherwise n*4/3+1 keeps n
     * entries under the default 0.75 load factor: 3 gives 12/3+1 = 5, and 5*0.75 = 3.75 covers 3.
     */
    private int estimateHashedCollectionSize(int capacity) {
        if (capacity <= 0) {
            return 0;
        }
        return capacity * 4 / 3 + 1;
    }

    /**
     * Searches service DTOs inside component DTOs
     * 
     * @param dto componentDTO to search in
     * @param interfaceName name of interface to search
     * @return found serviceDTO or <code>null</code>
     */
    private ServiceDTO findServiceByInterface(ComponentDTO dto, String interfaceName) {
        ServiceDTO serviceDto;
        for (Iterator iterator = dto.getServices().iterator(); iterator.hasNext();) {
            serviceDto = (ServiceDTO)iterator.next();
            // Linear scan in list order returning the first match. Every service DTO in the list
            // is expected to carry a non-null interface name.
            if (serviceDto.getInterfaceName().equals(interfaceName)) {
                return serviceDto;
            }
        }
        return null;
    }

    /**
     * Builds a component DTO from its descriptor. Each service element's URI is resolved through
     * the provider registry's alias table, and all services created here are marked REMOTE.
     */
    private ComponentDTO buildComponentDTO(IComponentElementDescriptor descriptor) {
        ComponentDTO dto = DtoFactory.eINSTANCE.createComponentDTO();
        dto.setId(descriptor.getIdAttribute());
        dto.setName(descriptor.getNameAttribute());
        IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
        if (modelElementDescriptor != null) {
            dto.setModelURI(modelElementDescriptor.getUriAttribute());
        }
        List services = dto.getServices();
        List<IServiceElementDescriptor> serviceElementDescriptors = descriptor.getServiceElementDescriptors();
        for (IServiceElementDescriptor serviceElementDescriptor : serviceElementDescriptors) {
            ServiceDTO serviceDto = DtoFactory.eINSTANCE.createServiceDTO();
            String uri = serviceElementDescriptor.getUriAttribute();
            // When the URI is a registered alias, the registry's service name becomes the
            // interface name and the URI is kept as the alias. When it is not, the URI itself
            // becomes the interface name and no alias is set.
            String serviceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(uri);
            if (serviceName == null) {
                // uri is not an alias, use it as the interface name.
                serviceDto.setInterfaceName(uri);
            } else {
                serviceDto.setInterfaceName(serviceName);
                serviceDto.setAliasName(uri);
            }
            serviceDto.setVisibililty(ServiceVisibility.REMOTE_LITERAL);
            services.add(serviceDto);
        }
        return dto;
    }

    /** {@inheritDoc} */
    @Override
    public StatusDTO getServiceStatus(ParamsSingleInterfaceName args) {
        return fetchServiceStatus(args.interfaceName);
    }
    
    /**
     * A service counts as available when the OSGi lookup returns without a
     * TeamServiceRegistryException. The returned instance is not used. A null name is rejected
     * before any lookup, and the interface name is set on the status on both the OK and the error
     * path.
     */
    private StatusDTO fetchServiceStatus(String interfaceName) {
		if(interfaceName == null) throw new IllegalArgumentException("interface name must not be null");
		StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();
		// the SCM link query service is reported as available without a lookup
		boolean skipCheck = interfaceName.equals("com.ibm.team.scm.sdk.IScmLinkQueryRestService");
        try {
            if (!skipCheck) {
                OsgiServicesManager.INSTANCE.getService(interfaceName);
            }
            status.setCode(StatusCode.OK_LITERAL);
            status.setMessage(Messages.getClientString("_NoId.ServerStatusRestService.ServiceIsAvailable")); //$NON-NLS-1$
        } catch (TeamServiceRegistryException exp) {
            // The error status is built from the registry exception. Other runtime exceptions from
            // the lookup are not caught here.
            status.setErrorStatus(exp);
        }
        status.setInterfaceName(interfaceName);
        return status;
	}

	@Override
	@AllowProxyingToClusterNodes
	public ActiveServiceInfoDTO getActiveServiceInfo() throws TeamRepositoryException {
	    // Only JazzAdmins may see running requests; the permission check throws before anything is
	    // collected.
	    getService(IPermissionService.class).assertPermission("JazzAdmins");
		// Snapshot of the root service calls executing right now; each one becomes an
		// ActiveServiceDTO.
		RootServiceData[] services = ExecutingServiceMonitor.getCurrentlyExecutionServices();
        ActiveServiceInfoDTO infoDto = DtoFactory.eINSTANCE.createActiveServiceInfoDTO();
        // Server time is sent alongside each request's start time, so a client can work out how
        // long each request has been running.
        infoDto.setCurrentTime(System.currentTimeMillis());
		// Only these three contributor properties are fetched, which is all the name and item-id
		// lookup below reads.
		String[] attributes = { IContributor.ITEM_ID_PROPERTY, IContributor.USERID_PROPERTY, IContributor.NAME_PROPERTY };
		for (RootServiceData service : services) {
			String userId = service.getUserId();
			ActiveServiceDTO serviceDto = DtoFactory.eINSTANCE.createActiveServiceDTO();
			serviceDto.setMethod(service.getMethod().getName());
			serviceDto.setService(service.getService());
			serviceDto.setStartTime(service.getStartTime());
			// The stack is read from the live thread now, so it shows where the request is at this
			// moment, not where it started.
			serviceDto.setStacktrace(renderThreadStack(service.getThread()));
			serviceDto.setUserId(userId);
			serviceDto.setThreadId(service.getThread().getId());
			serviceDto.setThreadName(service.getThread().getName());
			serviceDto.setServiceId(service.getServiceID());
			serviceDto.setScenarioID(service.getScenarioInstanceID());
			serviceDto.setScenarioName(service.getScenarioName());
			// Resolving the user name has several outcomes. A null user id sets no name. A missing
			// contributor or item service falls back to the raw user id. An unknown contributor,
			// or a fetched item that is null, leaves the name and item id unset.
			if (userId != null) {
				IContributorService contributorService = getContributorService();
				if (contributorService == null) {
					serviceDto.setUserName(userId);
				} else {
					IRepositoryItemService itemSvc = getRepositoryItemService();
					if (itemSvc != null) {
						IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(userId);
						if (contributorHandle != null) {
							IContributor contributor = (IContributor) itemSvc.fetchItem(contributorHandle, attributes);
							if (contributor != null) {
								serviceDto.setUserName(contributor.getName());
								serviceDto.setItemId(contributor.getItemId().getUuidValue());
							}
						}
					} else {
						serviceDto.setUserName(userId);
					}
				}
			}
			infoDto.getServices().add(serviceDto);
		}
		return infoDto;
	}
	
	private IContributorService getContributorService() {
		try {
			// Returns null only for ServiceNotFoundException, so getActiveServiceInfo can fall
			// back to the raw user id.
			return getService(IContributorService.class);
		} catch (ServiceNotFoundException e) {
			return null;
		}
	}

	private IRepositoryItemService getRepositoryItemService() {
		try {
			return getService(IRepositoryItemService.class);
		} catch (ServiceNotFoundException e) {
			return null;
		}
	}
	
    /**
     * Renders one frame per line, using each StackTraceElement's toString followed by a newline.
     */
    private String renderThreadStack(Thread thread) {
        StackTraceElement[] elements = thread.getStackTrace();
        // Presizes the buffer at about 50 characters per frame, so a 20-frame stack starts at 1000
        // characters.
        StringBuilder builder = new StringBuilder(elements.length * 50);
        for (StackTraceElement element : elements) {
            builder.append(element.toString()).append('\n');
        }

        return builder.toString();
    }
	
	/** {@inheritDoc} */
	@Override
	public StatusDTO[] postStatusForServices(ParamsServiceNames parms) throws TeamRepositoryException {
		
		JSONArray namesArray = null;
		
		try{

			// The request body must be a JSON object. A read failure becomes
			// TeamRepositoryException, and a missing serviceNames key becomes
			// IllegalArgumentException.
			JSONObject jsonObject = JSONObject.parse(new StringReader(parms.jsonString));

			// A value that is not a JSON array fails here with ClassCastException.
			namesArray = (JSONArray)jsonObject.get(SERVICE_NAMES);
			if (namesArray == null) {
				throw new IllegalArgumentException(NLS.bind("{0} must not be null", SERVICE_NAMES, new Object[0]));
			}
		} catch(IOException exp) {
			throw new TeamRepositoryException("Unable to read the given parameter");
		}

		// Results keep the input order: ["a","b"] yields the status of a at index 0 and b at index
		// 1.
		StatusDTO[] statusDtos = new StatusDTO[namesArray.size()];
		// Iterate over an array of interface names
		int i = 0;
		for (Object serviceName : namesArray) {
			// Each entry must be a string. A null entry makes fetchServiceStatus throw
			// IllegalArgumentException, which aborts the whole request.
			String name = (String)serviceName;
			StatusDTO serviceStatus = fetchServiceStatus(name);
			statusDtos[i++] = serviceStatus;
		}
		return statusDtos;
	}

    /**
     * Checks whether the running VM is supported. Only IBM VMs are checked; their JCL
     * build date must not be older than {@link #LEGAL_J9_JCL_TIMESTAMP}.
     * 
     * @return An error message if the VM is unsupported or its JCL version could not be determined, <code>null</code> otherwise.
     */
    private String checkVM() {
        // Only vendors containing "IBM Corporation" are checked; every other vendor returns null.
        String vendor = System.getProperty("java.vm.vendor");
        if (vendor.contains("IBM Corporation")) {
            String jclVersion = System.getProperty("java.jcl.version");
            if (jclVersion == null) {
                // Falls back to a second system property when java.jcl.version is absent.
                jclVersion = System.getProperty("com.ibm.oti.jcl.build");
            }
            if (jclVersion == null) {
            	// the JCL version could not be determined
            	return Messages.getClientString("ServerStatusRestService.CouldNotDetermineJavaVMVersion");
            } else {
            	// Parses the first eight characters as a decimal date. A value such as 20100101
            	// followed by more text gives 20100101, which is not below 20090505, so the VM
            	// passes. A value shorter than eight characters or with non-digits throws from
            	// here.
            	int jclBuildId = Integer.parseInt(jclVersion.substring(0, 8), 10); // leading yyyymmdd build date
            	if (jclBuildId < LEGAL_J9_JCL_TIMESTAMP) {
            		return Messages.getClientString("ServerStatusRestService.UnsupportedVM");
            	}
            }
        }
        return null;
    }
    
	/** {@inheritDoc} */
    @Override
    @AllowProxyingToClusterNodes
	public ServerInfoDTO getServerInfo()  {
		ServerInfoDTO serverInfo = DtoFactory.eINSTANCE.createServerInfoDTO();
		// The public URI is only set when the server description service reports one.
		String publicURI = getServerDescriptionService().getPublicUriRoot();
        if (publicURI != null) {
            serverInfo.setPublicURI(publicURI);
        }
        
		long startTime = RepoServiceBundleActivator.getStartTime();
		// Uptime in milliseconds since the bundle activator recorded its start time.
		long uptime = System.currentTimeMillis() - startTime;
		serverInfo.setUptime(uptime);
		
		String version = ProductRegistry.getProductVersion();
		serverInfo.setVersion(version);
		
		String buildId = ProductRegistry.getBuildId();
		serverInfo.setBuildId(buildId);
		
		// Database availability here only means the state service could be looked up;
		// getDatabaseStatus actually probes the database.
		boolean isDatabaseServiceAvailable = getOptionalService(IDatabaseStateService.class) != null;
		serverInfo.setDatabaseAvailable(isDatabaseServiceAvailable);
		
        final Runtime runtime = Runtime.getRuntime();
        serverInfo.setFreeMemory(runtime.freeMemory());
        serverInfo.setTotalMemory(runtime.totalMemory());
        serverInfo.setMaxMemory(runtime.maxMemory());
		
        serverInfo.setJavaVersion(System.getProperty("java.version"));
        serverInfo.setVmVendor(System.getProperty("java.vm.vendor"));
        serverInfo.setVmName(System.getProperty("java.vm.name"));
        serverInfo.setVmInfo(System.getProperty("java.vm.info"));
        // Null when the VM passes checkVM or is not an IBM VM; otherwise the localized message.
        serverInfo.setVmErrorMessage(checkVM());
        // Always reported as false by this service.
        serverInfo.setUsingRepositoryRoles(false);
        // get the state of the server
		try {
			// If the server state cannot be determined, the error is logged and the rest of the
			// info is still returned without a state.
			serverInfo.setServerState(ServerStateUtil.getServerState(this));
		} catch (TeamRepositoryException e) {
			getLog().error(e);
		}
		return serverInfo;
	}
	
	/**
	 * Returns null only when getService throws IllegalArgumentException. Other failures propagate
	 * to the caller.
	 */
	private <T> T getOptionalService(Class<T> clazz) {
        try {
            return getService(clazz);
        } catch (IllegalArgumentException e) {
            return null;
        }
	}

	/** {@inheritDoc} */
	@Override
	public StatusDTO getDatabaseStatus() {
		// Starts as ERROR, so every early return below reports an error. The id encodes the
		// outcome: 1 available, 2 database error, 3 not configured.
		StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();
		status.setCode(StatusCode.ERROR_LITERAL);
		try {
            IConnectionPoolService connectionPoolService = OsgiServicesManager.INSTANCE.getServiceByClass(IConnectionPoolService.class);
            IConnectionPool pool = connectionPoolService.getConnectionPool();
            try {
                // Borrows and immediately returns one pooled connection, purely as a reachability
                // probe.
                Connection connection = pool.getConnection();
                pool.releaseConnection(connection);
            } catch (TeamRepositoryException e) {
    		    status.setErrorStatus(e);
        		status.setId(2L); // database error
                return status;
            }
        } catch (TeamServiceRegistryException e1) {
            // Prefers the underlying cause when the registry exception wraps one, so the reported
            // error names the real failure.
            if (e1.getCause() == null) {
                status.setErrorStatus(e1);
            } else {
                status.setErrorStatus(e1.getCause());
            }
    		status.setId(2L); // database error
            return status;
        }
		
		try {
			IDatabaseStateService stateService = OsgiServicesManager.INSTANCE.getServiceByClass(IDatabaseStateService.class);
					
            // A reachable database without the expected schema keeps the ERROR code but gets id 3
            // and a not-configured message.
            if (!stateService.databaseExists()) {
                status.setMessage(Messages.getClientString("ServerStatusRestService.DatabaseNotConfiguredForJazz")); //$NON-NLS-1$
                status.setId(3L); // database not configured
                return status;
            }
            
		} catch (TeamServiceRegistryException e) {
			status.setErrorStatus(e.getCause());
			status.setId(2L); // database error
            return status;
		} catch (TeamRepositoryException e) {
			status.setErrorStatus(e);
			status.setId(2L); // database error
            return status;
		}

        // Reached only when the pool lookup, the connection probe and the existence check all
        // succeed.
        status.setCode(StatusCode.OK_LITERAL);
        status.setMessage(Messages.getClientString("_NoId.ServerStatusRestService.DatabaseConfiguredCorrectly")); //$NON-NLS-1$
        status.setId(1L); // database available

        return status;
	}
	
	/** {@inheritDoc} */
	@Override
	@AllowProxyingToClusterNodes
    public ComponentStatusDTO[] getComponentsAndStatus() throws TeamRepositoryException {
        // Uses a fresh registry and then probes every listed service, so the cost is one lookup
        // per service across all components.
        ComponentDTO[] components = getComponents();
        ComponentStatusDTO[] componentStatuses = new ComponentStatusDTO[components.length];
        for(int i = 0; i < components.length; i++) {
            ComponentStatusDTO componentStatus = DtoFactory.eINSTANCE.createComponentStatusDTO();
            ComponentDTO component = components[i];
            componentStatus.setComponent(component);
            // Only regular services are probed; extension services are not given a status.
            for (ServiceDTO service: (List<ServiceDTO>)component.getServices()) {
                String interfaceName = service.getInterfaceName();
                ServiceStatusDTO ssDto = DtoFactory.eINSTANCE.createServiceStatusDTO();
                ssDto.setService(service);
                ssDto.setStatus(fetchServiceStatus(interfaceName));
                componentStatus.getServiceStatuses().add(ssDto);
            }
            componentStatuses[i] = componentStatus;
        }
        return componentStatuses;
    }
	
	@Override
	public ServerStatusDTO getServerStatus() {
		// Cheaper summary for frequent polling: it uses the cached component list and reports an
		// error count plus a repository reachability flag.
		ServerStatusDTO status = DtoFactory.eINSTANCE.createServerStatusDTO();
		status.setServicesInitSuccess(getServiceErrorStatus());
		status.setRepoInitSuccess(getRepositoryErrorStatus());
		status.setVersion(ProductRegistry.getProductVersion());
		status.setBuildId(ProductRegistry.getBuildId());
		return status;
	}
	
	/**
	 * Counts service entries whose probe returned ERROR; zero means every listed service was
	 * found. An interface listed under two components is probed and counted once for each.
	 */
	private int getServiceErrorStatus() {
		int errCount = 0; 
		// Uses the cache, so after the first call only the service lookups are repeated until a
		// bundle change flushes it.
		ComponentDTO[] components = getComponentsCached();
		for (ComponentDTO component : components) {
			List serviceArray = component.getServices();
			for (Object object : serviceArray) {
				ServiceDTO service = (ServiceDTO) object;
				StatusDTO serviceStatus = fetchServiceStatus(service.getInterfaceName());
				if (serviceStatus.getCode().equals(StatusCode.ERROR_LITERAL)) {
					errCount++;
				}
			}
		}
		return errCount;
	}
	
	/**
	 * True only when the connection pool can be looked up and one connection borrowed and
	 * released. Any failure on that path returns false.
	 */
	private boolean getRepositoryErrorStatus() {
		try {
            IConnectionPoolService connectionPoolService = OsgiServicesManager.INSTANCE.getServiceByClass(IConnectionPoolService.class);
            IConnectionPool pool = connectionPoolService.getConnectionPool();
            try {
                Connection connection = pool.getConnection();
                pool.releaseConnection(connection);
            } catch (TeamRepositoryException e) {
    		    return false;
            }
        } catch (TeamServiceRegistryException e1) {
    		return false;
        }
		
		return true;
	}

}

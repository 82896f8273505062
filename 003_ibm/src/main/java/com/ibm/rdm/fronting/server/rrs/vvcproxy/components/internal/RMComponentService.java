/*
 * Creates, reads, validates and redacts RM components through the repository's configuration
 * services, and answers fronting requests for them. A create request runs these steps in order:
 * validate, check the license, create the component, create its root stream, optionally initialise
 * resources and apply a template, then post ComponentCreated and ConfigurationCreated events.
 * Resource initialisation runs inline or inside a separate task, depending on the current
 * transaction type. A static adapter factory, registered once at class load, turns the service
 * responses back into ComponentInfo or ComponentConfigurations. One static map is shared by all
 * instances and records archived components whose TRS delete events were already published.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy.components.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.RootFolderUtil;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.rrs.vvcproxy.nls.Messages;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ApplyProjectTemplateTask;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypesCache;
import com.ibm.rdm.fronting.server.services.vvc.ComponentConfigurations;
import com.ibm.rdm.fronting.server.services.vvc.ComponentCreated;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.ConfigurationCreated;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentResponse;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;
import com.ibm.team.json.JSONArray;
import com.ibm.team.repository.common.AdapterManagerFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Service to manage RM components.
 *
 */
public class RMComponentService extends AbstractOrdinaryService<ComponentParams> implements IRMComponentService {

    private static final Log logger = LogFactory.getLog(RMComponentService.class);
    /**
     * Used in two places: as the path fragment that isComponentUri matches as a prefix, and as
     * text that getComponent rejects when it appears in the last URL segment.
     */
    private static final String COMPONENTS_URL_FRAGMENT = "component";
    /**
     * Appended to a component URL to form its configurations URL, for example ".../component/abc"
     * becomes ".../component/abc/configurations".
     */
    private static final String CONFIGURATIONS_URL_FRAGMENT = "/configurations";
    /**
     * Matched as a prefix of a ThreePartRepositoryException summary in createJAFComponent and
     * turned into a conflict response.
     */
    private static final String JAF_NAME_CONFLICT_ERROR_CODE = "CRJAZ3030E";
    /**
     * Matched as a summary prefix like the code above, and turned into a forbidden response.
     */
    private static final String JAF_PERMISSIONS_CHECK_ERROR_CODE = "CRJAZ3032E";
    
    // Storage limits in UTF-8 bytes
    private static long MAX_COMPONENT_TITLE_BYTES = 235;
    /**
     * Both limits compare against getUtf8ByteLength, not against String.length(). A title of
     * exactly 235 bytes passes and one of 236 is rejected. The description limit works the same
     * way with 32768.
     */
    private static long MAX_COMPONENT_DESC_BYTES = 32768;

    /**
     * Runs once when the class loads, so the response adapters exist before any request is served.
     */
    static
    {
        // Register the adapters
        registerAdapters();
    }

    /**
     * Maps an archived component URL to the time its TRS delete events were published. Because the
     * map is static and concurrent, each URL publishes at most once across all instances until
     * getComponent sees the component unarchived and removes the entry.
     */
    private static ConcurrentHashMap<String, Long> componentsDeletedFromTRS = new ConcurrentHashMap<String, Long>(2000);

   @Override
   protected String getServiceName()
   {
       return "Component Service";
   }

   /**
    * Mutates the caller's params, filling a null description with "" and a null root title with
    * the component title, and then returns the URIs of the new component. This works only within a
    * project context.
    */
   public ComponentInfo createComponent(ComponentParams params)
   {
       // These checks throw NullPointerException before any license check or repository write.
       Preconditions.checkNotNull(params,
               "params must not be null.");
       Preconditions.checkNotNull(params.getComponentTitle(),
               "params.getComponentTitle() must not be null.");
       Preconditions.checkNotNull(params.getProjectContext(), "params.getProjectContext() must not be null.");
       
       //check for license creating component vvc components
       LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.team.cm.components");
       
       // Runs before anything is created, so an oversize title or description leaves no partial
       // component behind.
       validateForStorageConstraints(params);

       // The empty default is applied after validation, so a null description skips the size check
       // and is then stored as "".
       if(params.getComponentDescription() == null)
           params.setComponentDescription("");

       if(params.getRootConfigTitle() == null)
           // Default the title for the root stream to the component title if not specified
           params.setRootConfigTitle(params.getComponentTitle());

       // Create the component in JAZZ

       String componentUri = createJAFComponent(params);
       
       // The component project URI is derived from the project area plus the new component URI.
       // initialiseResourcesAndUpdateTRS derives it the same way for the event it posts.
       String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(params.getProjectContext(), componentUri);
       
       // Create the configuration for the component and apply template, if specified
       Optional<String> templateTaskProgressUri = initialiseComponentRootConfigAndResources(
               componentUri, params.shouldInitialiseResources(), Optional.fromNullable(params.getTemplateUri()), params.getProjectContext(), params.getRootConfigTitle());

       ComponentInfo responseInfo = new ComponentInfo();
       responseInfo.componentDescription = params.getComponentDescription();
       responseInfo.componentTitle = params.getComponentTitle();
       responseInfo.componentProjectUri = componentProjectUri;
       responseInfo.componentUrl = componentUri;
       responseInfo.configurationsUrl = componentUri + RMComponentService.CONFIGURATIONS_URL_FRAGMENT;
       // Null when resources were not initialised or no template was given.
       responseInfo.templateTaskProgressUri = templateTaskProgressUri.orNull();

       return responseInfo;
   }
   /**
    * Initialize the root config for a component and apply template if specified.
    * The root config is created directly through the JAF Config provider.
    * If a template is specified this is applied using a task which is then monitored.
    * @param componentUri
    * @param shouldInitResources
    * @param projectUrl - transient project url that was used in the create component request.
    * @param rootConfigTitle - title for the root configuration when it gets created
    * @return empty string or uri to check task status with against.
    */
   public Optional<String> initialiseComponentRootConfigAndResources(
           String componentUri, boolean shouldInitResources,
           Optional<String> templateUrl, String projectUrl, String rootConfigTitle) {

       String componentRootConfigUri;
       try {
           // The root stream is created through the configuration cache service. The checked
           // exception is rethrown unchecked, so callers see a RuntimeException.
           componentRootConfigUri = ServiceManager.getService(this, IConfigurationCacheService.class).createRootStream(componentUri, rootConfigTitle);
       } catch (TeamRepositoryException ex) {
           throw Throwables.propagate(ex);
       }

       // Passes the new root stream URI on, so resources and events target that configuration.
       return initialiseResourcesAndUpdateTRS(projectUrl, componentRootConfigUri, componentUri, templateUrl, shouldInitResources);
   }

    public Optional<String> initialiseResourcesAndUpdateTRS(
                   String projectUrl, String componentRootConfigUri, String componentUri, Optional<String> templateUrl, boolean shouldInitResources) {
        /*
         * Initialise resources (applying the template if specified) and return the
         * template task's status uri, if any.
         */
        String templateTaskProgressUri = null;
        // Events are posted only after initialisation succeeds. Any failure, including the
        // ExecutionException declared by initialiseComponentResources, is rethrown unchecked and
        // no events are sent.
        try
        {
            // When this is false, no template is applied and the result is absent even if a
            // template URL was supplied.
            if( shouldInitResources )
            {
                // Passes isLPARequest as false, so on the inline path a template task is scheduled
                // normally rather than run in the calling thread.
                Optional<URIUtil.ParsedURI> parsedUri = initialiseComponentResources( projectUrl, componentRootConfigUri, componentUri, templateUrl, false);
                if( parsedUri.isPresent() )
                    templateTaskProgressUri =  parsedUri.get().toString();
            }

            String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectUrl, componentUri);
            // Holds exactly two events, one for the component and one for its root configuration.
            ArrayList<RRSEvent> events = new ArrayList<RRSEvent>(2);
            events.add(new ComponentCreated(componentProjectUri, componentUri));
            // Create the ConfigurationCreated event for the root configuration
            events.add(new ConfigurationCreated(componentRootConfigUri, true, false));
            // The dispatcher is looked up on each call rather than cached.
            RRSEventDispatcher dispatcher = (RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class);
            // Both events are posted in one call, with the component event first.
            dispatcher.postAllEvents(events);
        }
        catch(Exception e)
        {
            throw Throwables.propagate(e);
        }
        return Optional.fromNullable(templateTaskProgressUri);
    }

   /**
    * Null title or description is skipped here. Sizes are counted in UTF-8 bytes, so 100 copies of
    * the euro sign are 300 bytes and fail the 235-byte title limit despite being only 100
    * characters. The error message carries the measured byte size.
    */
   public void validateForStorageConstraints(ComponentParams params) {        
	   if(params.getComponentTitle() != null) {           
           long titleByteSize = getUtf8ByteLength(params.getComponentTitle());           
           if (titleByteSize > MAX_COMPONENT_TITLE_BYTES) {
        	   String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Component_ValidationTitleTooLong,
                       titleByteSize);
        	   // Oversize input is reported as forbidden rather than as a bad argument.
        	   throw RRSException.newForbiddenException(msg);
           }
        }
	   if(params.getComponentDescription() != null) {           
           long descByteSize = getUtf8ByteLength(params.getComponentDescription());
           if (descByteSize > MAX_COMPONENT_DESC_BYTES) {
        	   String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Component_ValidationDescriptionTooLong,
                       descByteSize);
        	   throw RRSException.newForbiddenException(msg);
           }
       }	   
   }

   /**
    * Creates the component through the configuration cache service and translates its failures. A
    * name-conflict summary becomes a conflict carrying the title, a permissions summary becomes
    * forbidden, and anything else is propagated unchecked.
    */
   private String createJAFComponent(ComponentParams params) {
       String componentUri;
       try {
           componentUri = ServiceManager.getService(this, IConfigurationCacheService.class)
                   .createComponent(params);
           
       } catch( ThreePartRepositoryException tpre ) {
           // Only the leading error code of the summary is compared, so any message text after it
           // does not matter.
           if( tpre.getSummary().startsWith( JAF_NAME_CONFLICT_ERROR_CODE ) ) {
               String msg = NLS.bind(RRSNLS.getNLS(Messages.class).RmComponentNameInUse,
                       params.getComponentTitle());
               throw RRSException.newConflictException(msg);
           } else if( tpre.getSummary().startsWith( JAF_PERMISSIONS_CHECK_ERROR_CODE ) ) {
               throw RRSException.newForbiddenException(tpre.getSummary());
           } else {
               // The RRSExceptions thrown in this catch are not caught by the catch below, because
               // sibling catch clauses never handle each other's throws.
               throw Throwables.propagate(tpre);
           }
       }  catch (Exception e) {
           throw Throwables.propagate(e);
       }
       return componentUri;
   }
   
   /**
    * Counts the bytes the string would take in UTF-8 without encoding it. Example: "aé€" counts 1
    * for 'a', 2 for 'é' (0xE9) and 3 for '€' (0x20AC), giving 6. An emoji written as a surrogate
    * pair counts 4 in total.
    */
   private static long getUtf8ByteLength(String string) {
       /*
        * This is the bit packing algorithm for encoding a unicode code point
        * 0x0000 - 0x007F = 0 - 127 code points = 1 byte (bits = 7, highestValue = 127)           
        * 0x0080 - 0x07FF = 128 - 2047 code points = 2 bytes (bits = 11, highestValue = 2047)
        * 0x0800 - 0xFFFF = 2048 - 65535 code points = 3 bytes (bits = 16, highestValue = 65535)
        * 0x010000 - 0x1FFFFF = 65536 - 2097151 code points = 4 bytes (bits = 21, highestValue = 2097151)
        */
       int strLength = string.length();
       long byteSize = 0;
       char c;
       for (int i=0; i < strLength; i++) {
           c = string.charAt(i);
           // Zero under mask 0xFF80 means the char is at most 0x7F, which is one byte.
           if ((c & 0xFF80) == 0) {
               byteSize = byteSize + 1;                    
           } else if((c & 0xF800)==0) {
               byteSize = byteSize + 2;
           } else if ((c & 0xFC00) == 0xD800) {
               // a sequence of two surrogate characters is needed to represent 
               // a unicode code point and all four bytes are needed to encode the result,
               // so skip over the second surrogate
               byteSize = byteSize + 4;
               i++;                                         
           } else {
                   // All other chars count 3. That includes a low surrogate with no high surrogate
                   // before it, because 0xDC00 masked with 0xFC00 is not 0xD800.
                   byteSize = byteSize + 3;
           }
       }
       return byteSize;
   }    

   /**
    * Here the component URL parameter is the configurations URL itself. Stripping its last segment
    * gives the component URI, for example ".../component/abc/configurations" becomes
    * ".../component/abc".
    */
   public ComponentConfigurations getComponentConfigurations(ComponentParams params) {
       Preconditions.checkNotNull(params,"params must not be null");
       Preconditions.checkNotNull(params.getComponentUrl(),
               "params.getComponentUrl() must not be null");

       try {
           String configsUri = params.getComponentUrl().getBaseUri().toString();
           String componentUri = params.getComponentUrl().getBaseUri().stripLastSegment(false).toString();
           // Returns the URIs of every configuration the cache service lists for the component.
           // The response pairs them with the configurations URL the client asked for.
           Collection<String> configUris = ServiceManager.getService(this, IConfigurationCacheService.class)
                   .getAllConfigurationsForComponent(componentUri, true, true, false);
           
           return new ComponentConfigurations(configsUri, configUris);
       } catch (TeamRepositoryException e) {
           throw Throwables.propagate(e);
       }
   }


   /**
    * The last URL segment is used as the component identifier. It must be non-empty and must not
    * contain "component", so a bare ".../component" URL fails with IllegalArgumentException. The
    * value "unknown" returns a placeholder without any repository lookup.
    */
   public ComponentInfo getComponent(ComponentParams params)
   {
       logger.debug("getComponent invoked");
       Preconditions.checkNotNull(params,
               "params must not be null.");
       Preconditions.checkArgument(params.getComponentUrl() != null,
               "params must define a non-null Component URL.");
       
       URIUtil.ParsedURI uri = params.getComponentUrl();
       String slug = uri.toLastSegment();
       Preconditions.checkArgument((slug != null && slug.length() > 0) && (slug.indexOf(COMPONENTS_URL_FRAGMENT) == -1),
               "component URL must have an identifier in it");
       
       ComponentInfo responseInfo = new ComponentInfo();
       // No repository fetch happens for this value, so a placeholder is returned even though no
       // such component exists.
       if(slug.equals("unknown"))
       {
           // If this is an unknown component we create a dummy response
           responseInfo.componentTitle = RRSNLS.getNLS(Messages.class).RmConfiguration_UnknownComponent;
           // The placeholder builds its configurations URL from the parsed URL's path field, while
           // the normal branch below uses the whole parsed URL.
           responseInfo.configurationsUrl = params.getComponentUrl().path + RMComponentService.CONFIGURATIONS_URL_FRAGMENT;
           responseInfo.componentUrl = uri.toString();
       }
       else
       {
           responseInfo.componentUrl = uri.toString();
           // Get the actual component info from Jazz
           Component cmp = getComponentFromJaf(slug);
           responseInfo.componentTitle = cmp.getName();
           responseInfo.componentDescription = cmp.getDescription();
           responseInfo.isArchived = cmp.isArchived();
           if(responseInfo.isArchived)
           {
               // Reading an archived component logs version debug details before anything else
               // happens.
               VersionDebugInfo vdi = new VersionDebugInfo(responseInfo.componentUrl, this.getClass());
               vdi.setState(VersionDebugInfo.VDIState.VDI049_GET_COMPONENT);
               vdi.logDetails();
               // putIfAbsent returns null only to the first caller for a URL, so concurrent reads
               // publish the delete events once. When the config switch is off, the map is not
               // touched, and a later read after the switch is enabled still publishes.
               if (Config.getInstance().autoDeleteTRS2ResourcesFromArchived() &&
                       componentsDeletedFromTRS.putIfAbsent(responseInfo.componentUrl, System.currentTimeMillis()) == null)
                   Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{responseInfo.componentUrl});
           }
           else
               componentsDeletedFromTRS.remove(responseInfo.componentUrl);
           // Relies on the parsed URL's string form, giving the same ".../configurations" URL as
           // createComponent.
           responseInfo.configurationsUrl = params.getComponentUrl() + RMComponentService.CONFIGURATIONS_URL_FRAGMENT;
       }
       return responseInfo;
   }

   /**
    * The identifier must be a UUID string. The fetched item is cast to Component, and
    * isValidComponent relies on a failing cast surfacing as ClassCastException.
    */
   private static Component getComponentFromJaf(String componentUuid) {
       try {
           IRepositoryItemService itemService = (IRepositoryItemService)Activator.getInstance().getService(IRepositoryItemService.class);
           IItemHandle handle = IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentUuid), null);
           return (Component)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
       } catch (TeamRepositoryException e) {
           throw Throwables.propagate(e);
       }
   }

   public boolean isComponentUri(String uri) {
       Preconditions.checkNotNull(uri,
           "uri must not be null.");
       // This is a prefix test on the fronting configurations URL for the component fragment. The
       // URI is not checked against the repository.
       return uri.startsWith(RRCConstants.Service.RmConfigurations.getFrontingUrl(COMPONENTS_URL_FRAGMENT));
   }

   public void redactComponent(String componentUri) {

       Preconditions.checkNotNull(componentUri,
               "componentUri must not ne null");

       // The fetch happens outside the try, so its failures already arrive unchecked before
       // redaction is attempted.
       IComponent cmp = getComponentFromJaf(URIUtil.parse(componentUri).toLastSegment());
       IConfigurationManagementService jafCM = (IConfigurationManagementService) Activator.getInstance()
           .getService(IConfigurationManagementService.class);

       try {
           // Redaction is delegated entirely to the configuration management service, using the
           // fetched component.
           jafCM.redactComponent(cmp);
       } catch (TeamRepositoryException e) {
           throw Throwables.propagate(e);
       }
   }



   /* (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService#executeServiceRequest
    */
   @Override
   protected IServiceResponse executeServiceRequest(BaseServiceRequest<ComponentParams> isr)
   {
       // Dispatches on the request type. RETRIEVE, RETRIEVE_CONFIG_LIST and CREATE each wrap their
       // result in an RMComponentResponse, and any other type throws a RuntimeException naming it.
       Preconditions.checkNotNull(isr, "isr must not be null.");
       IRMComponentResponse response = null;
       // Basic factory
       if(ComponentAction.RETRIEVE == isr.getRequestType())
       {
           response = doGetComponent(isr.getParameters());
       }
       else if(ComponentAction.RETRIEVE_CONFIG_LIST == isr.getRequestType())
       {
           response = doGetComponentConfigs(isr.getParameters());
       }
       else if(ComponentAction.CREATE == isr.getRequestType())
       {
           response = doCreateComponent(isr.getParameters());
       }
       else
         throw new RuntimeException("Unsupported Request Type: " + isr.getRequestType().toString());

       return response;
   }

   private IRMComponentResponse doCreateComponent(ComponentParams params)
   {
       ComponentInfo responseInfo = createComponent(params);
       IRMComponentResponse cr = new RMComponentResponse(responseInfo);

       return cr;
   }

   private IRMComponentResponse doGetComponent(ComponentParams componentParams)
   {
       ComponentInfo responseInfo = getComponent(componentParams);
       IRMComponentResponse cr = new RMComponentResponse(responseInfo);

       return cr;
   }

   /**
    * The response holds configurations rather than ComponentInfo, so only the
    * ComponentConfigurations adapter can read it back.
    */
   private IRMComponentResponse doGetComponentConfigs(ComponentParams componentParams)
   {
       ComponentConfigurations configs = getComponentConfigurations(componentParams);
       return new RMComponentResponse(configs);
   }

   private static void registerAdapters()
   {
       // Registered for ServiceResponse, so callers can adapt any component response to
       // ComponentInfo or ComponentConfigurations.
       AdapterManagerFactory.getAdapterManager().registerAdapters(new IAdapterFactory() {

           /* (non-Javadoc)
            * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
            */
           @SuppressWarnings({ "rawtypes", "unchecked" })
           public Class[] getAdapterList()
           {
               // JSONArray is listed, but getAdapter below returns null for it because only the
               // two other types are handled.
               return new Class[] { ComponentInfo.class, JSONArray.class, ComponentConfigurations.class };
           }

           /* (non-Javadoc)
            * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
            */
           @SuppressWarnings("rawtypes")
           public Object getAdapter(Object adaptableObject, Class adapterType)
           {
               // The cast relies on the factory being registered only for ServiceResponse.
               ServiceResponse r = (ServiceResponse)adaptableObject;
               if (adapterType == ComponentInfo.class) {
                   return adaptToComponentInfo(r);
               } else if (adapterType == ComponentConfigurations.class) {
                   return adaptToComponentConfigs(r);
               }
              
               // No adaptation possible
               return null;
           }

           private Object adaptToComponentConfigs(ServiceResponse r) {

               // The response must be an RMComponentResponse. Any other ServiceResponse subtype
               // fails the cast with ClassCastException.
               RMComponentResponse cmpResp = (RMComponentResponse)r;
               ComponentConfigurations cmpConfigs = cmpResp.getComponentConfigurations();
               if(cmpConfigs != null)
               {
                   return cmpConfigs;
               }

               // Throws instead of returning null. For example, adapting a RETRIEVE response,
               // which carries ComponentInfo, to ComponentConfigurations ends here.
               throw new RuntimeException("Could not adapt ComponentResponse to ComponentConfigurations, getComponentConfigurations() property was null.");
           }

           private Object adaptToComponentInfo(ServiceResponse r)
           {
               RMComponentResponse cmpResp = (RMComponentResponse)r;
               ComponentInfo ci = cmpResp.getComponentInfo();
               if(ci != null)
               {
                   return ci;
               }

               // Likewise a RETRIEVE_CONFIG_LIST response, which holds only configurations, ends
               // here when adapted to ComponentInfo.
               throw new RuntimeException("Could not adapt ComponentResponse to ComponentInfo, componentInfo property was null.");
           }
       }, ServiceResponse.class);
   }

   /**
    * Returns the template task's monitoring URI, or absent when no template was given. The
    * template Optional is unwrapped to a nullable string for both paths.
    */
   @Override
    public Optional<URIUtil.ParsedURI> initialiseComponentResources(String projectAreaUri, String configUri,
            String componentUri, Optional<String> templateUri, boolean isLPARequest) throws ExecutionException {

        Optional<URIUtil.ParsedURI> applyTemplateMonitoringUri = null;
        ITransactionService transactionSvc = ServiceManager.getService(this, ITransactionService.class);
        // Transaction type 1 runs the initialisation locally; otherwise it runs in a separate task.

        if(1 == transactionSvc.currentTransactionType())
        {
            // Only the inline path receives isLPARequest, which decides how its template task is
            // scheduled.
            applyTemplateMonitoringUri = Optional.fromNullable( initialiseComponentResourcesLocally(projectAreaUri, configUri, componentUri, templateUri.orNull(), isLPARequest) );
        }
        else
        {
            applyTemplateMonitoringUri = Optional.fromNullable( initialiseComponentResourcesInJafTransaction(projectAreaUri, configUri, componentUri, templateUri.orNull()));
        }
        return applyTemplateMonitoringUri;
    }

    /**
     * Order matters. The root folder is reconciled first, then well-known types are added, then
     * the types cache is cleared and reloaded so it holds the new types. The template is applied
     * only after that.
     */
    private URIUtil.ParsedURI initialiseComponentResourcesLocally(String projectAreaUri, String configUri, String componentUri, String templateUri, boolean isLPARequest) throws ExecutionException
    {
        if( logger.isDebugEnabled() )
        {
            String msg = String.format("Initialising component resources locally for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
            logger.debug(msg);
        }

        // Reconcile the root folder for the project
        RootFolderUtil.INSTANCE.reconcileRequest( projectAreaUri, componentUri, configUri );

        if( logger.isDebugEnabled() )
        {
            String msg = String.format("initialiseComponentResourcesLocally() about to add well known types for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
            logger.debug(msg);
        }

        // Types are added for the root configuration before the cache reload below, so the reload
        // picks them up.
        WellKnownTypeUtil.INSTANCE.addWellKnownTypes( projectAreaUri, configUri, false );

        if( logger.isDebugEnabled() )
        {
            String msg = String.format("initialiseComponentResourcesLocally() about to get (force load) well known types for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
            logger.debug(msg);
        }

        // force the cache to reload
        WellKnownTypesCache.getInstance().clear(componentUri);
        // The cache is cleared before the load, so the load reads fresh data instead of a stale
        // entry for this component.
        WellKnownTypesCache.getInstance().getWellKnownTypes(componentUri);

        URIUtil.ParsedURI applyTemplateMonitoringUri = null;
        // Apply the template if specified
        if(templateUri != null )
        {
            if( logger.isDebugEnabled() )
            {
                String msg = String.format("initialiseComponentResourcesLocally() about to apply template task for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                    projectAreaUri, componentUri, configUri, templateUri );
                logger.debug(msg);
            }

            // The task is created for the project and configuration. Scheduling it is up to this
            // method.
            Task task = createApplyTemplateTask(projectAreaUri, configUri, templateUri);
            // For an LPA request the template runs on a same-thread executor, so it has been
            // applied before this method returns. Otherwise schedule() hands it off and returns at
            // once.
            if(isLPARequest)
              task.scheduleInSameThread( MoreExecutors.sameThreadExecutor() );
            else
              task.schedule();
            
            // The caller gets this URI back and can use it to follow the template task's progress.
            applyTemplateMonitoringUri = task.getMonitoringURI();
        }
        return applyTemplateMonitoringUri;
    }

    /**
     * Carries the template task's monitoring URI out of a task body. The URI is set inside the
     * task thread and read by the waiting caller only after the task's future has completed.
     */
    private abstract class TaskWithSubTask extends Task
    {
        private URIUtil.ParsedURI subTaskMonitoringUri = null;

        void setSubTaskMonitoringUri(URIUtil.ParsedURI subTaskMonitoringUri) {
            this.subTaskMonitoringUri = subTaskMonitoringUri;
        }

        URIUtil.ParsedURI getSubTaskMonitoringUri() {
            return this.subTaskMonitoringUri;
        }
    }

  private URIUtil.ParsedURI initialiseComponentResourcesInJafTransaction(final String projectAreaUri,
        final String configUri, final String componentUri, final String templateUri) throws ExecutionException
    {
        if( logger.isDebugEnabled() )
        {
            String msg = String.format("Initialising component resources in a transaction for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
            logger.debug(msg);
        }

        // The init work runs in its own task. The caller reads the template task's monitoring
        // URI below once this task has finished.
        TaskWithSubTask initComponentResourcesTask = new TaskWithSubTask() {

            // Runs the same steps as the inline path, but inside the task and after a pause whose
            // length comes from configuration.
            @Override
            protected RDMStatus execute(IProgressMonitor monitor) throws Exception
            {
                if( logger.isDebugEnabled() )
                    logger.debug("BEGIN PROJECT CREATION RACE WORKAROUND. Beginning pause in task thread (10s).");
                IConfig config = Config.getInstance();
                // The pause length is read from Config on every run. An interrupt during the sleep
                // ends execute with an InterruptedException.
                Thread.sleep(config.getProjectCreationDelay());
                if( logger.isDebugEnabled() )
                    logger.debug("END PROJECT CREATION RACE WORKAROUND. Resuming task thread executation.");

                // Reconcile the project creation request for the root folder
                RootFolderUtil.INSTANCE.reconcileRequest( projectAreaUri, componentUri, configUri );

                if( logger.isDebugEnabled() )
                {
                    String msg = String.format("initialiseComponentResourcesInJafTransaction() about to add well known types for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                        projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
                    logger.debug(msg);
                }

                // Now we populate the well known types for the project
                WellKnownTypeUtil.INSTANCE.addWellKnownTypes( projectAreaUri, configUri, false );

                if( logger.isDebugEnabled() )
                {
                    String msg = String.format("initialiseComponentResourcesInJafTransaction() about to get (force load) well known types for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                        projectAreaUri, componentUri, configUri, (templateUri != null ? templateUri : "N/A") );
                    logger.debug(msg);
                }

                // Force load the cache
                WellKnownTypesCache.getInstance().clear(componentUri);
                // As on the inline path, the load follows the clear so it picks up the types just
                // added.
                WellKnownTypesCache.getInstance().getWellKnownTypes(componentUri);

                // Apply the template if specified
                if(templateUri != null)
                {
                    if( logger.isDebugEnabled() )
                    {
                        String msg = String.format("initialiseComponentResourcesInJafTransaction() about to apply template task for project area uri <%s>, component uri <%s>, configuration <%s> and optional template uri <%s>",
                            projectAreaUri, componentUri, configUri, templateUri );
                        logger.debug(msg);
                    }

                    // This sub-task is separate from the init task that runs it.
                    Task task = createApplyTemplateTask(projectAreaUri, configUri, templateUri);

                  // run the template task in this task's executor
                  task.scheduleInSameThread(getExecutorService());
                  // Set before execute returns, so the waiting caller sees the URI once the future
                  // completes.
                  setSubTaskMonitoringUri(task.getMonitoringURI());
                }

                // OK means the template was scheduled, not that it was applied.
                return RDMStatus.OK;
            }

            @Override
            public String getName()
            {
                return "Init component resources";
            }
        };

        // The caller waits for the whole init to finish, ignoring interrupts. With a template the
        // init ends once the template task is scheduled, which then runs on by itself.
        ListenableFuture<RDMStatus> f = initComponentResourcesTask.schedule();
        // Wait for the init to complete before returning, so that the template task, if any,
        // has been scheduled and its monitoring URI set
        Uninterruptibles.getUninterruptibly(f);
      // The sub task monitoring URI is null only when no template was given
        return initComponentResourcesTask.getSubTaskMonitoringUri();
    }

    /**
     * Builds the task from the model of a template applicant for the project. It is returned
     * unscheduled, and every caller in this class schedules it itself.
     */
    @Override
    public ApplyProjectTemplateTask createApplyTemplateTask(String projectUrl, String configurationUrl, String projectTemplateUrl)
    {
        ProjectTemplateApplicant applicant = new ProjectTemplateApplicant(projectUrl);
        return new ApplyProjectTemplateTask(applicant.getModel(),
            projectTemplateUrl, projectUrl, configurationUrl);
    }


  /* (non-Javadoc)
   * @see com.ibm.rdm.fronting.server.services.vvc.IRMComponentService#isValidComponent(java.lang.String)
   */
  public boolean isValidComponent(String componentUrl) {
    // Stays false unless a non-null URL resolves to a component that is not archived.
    boolean validComponent = false;
    try
    {
      if( componentUrl != null )
      {
        // The identifier is taken from the component resource URL and then fetched like any other
        // component.
        String compSlug = ComponentProjectUris.componentSlugFromComponentResource(componentUrl);

        Component component = getComponentFromJaf(compSlug);

        // Only non-archived components count, so archiving a component makes it invalid here even
        // though it can still be fetched.
        if( component != null )
          validComponent = !component.isArchived();
      }
    }
    catch(ClassCastException e)
    {
      // Not an error - the component is invalid.
    }
    catch( Exception ex )
    {
      // Any other failure is logged with the URL and yields false, so this method does not throw
      // for lookup errors.
      logger.error(NLS.bind(RRSNLS.getNLS(
      ServerMessages.class).ProjectArea_IsValid,componentUrl), ex);
    }
    return validComponent;
  }

}

/*
 * Serves configuration lookups over REST. doGet removes the query string from the request path,
 * picks one operation by the path's suffix, reads that operation's query parameters and calls the
 * configuration cache, default-configuration, global-configuration, events, indexing and
 * project-area services. It answers with a URI in the response Location, a JSON body holding an
 * items array, or a bare status code. A missing required parameter gives a 400 from
 * missingParameter, and an unmatched path gives a plain 400. JSON descriptions of configurations
 * are built by serializeConfigurationDetails, which passes each field through jsonSafe before
 * parsing the text back into a JSONObject. doPost handles one callback operation and hands it to
 * VvcCompareService.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.vvc.ConfigurationParams;
import com.ibm.rdm.fronting.server.rrs.vvcproxy.internal.VvcProxyActivator;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.GcAppUnavailableException;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationEventsService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVvcRevisionsService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.indexing.IIndexingService;
import com.ibm.team.jfs.sdk.indexing.IProgressInfo;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers configuration queries. doGet() selects the operation by the suffix of the
 * request path, so each suffix must be unique.  JUnit-only operations are
 * prefixed with junit_
 */
public class VvcQueryService extends RMRestService{
	/**
	 * Shared by all requests; it is written to only when serializeConfigurationDetails cannot
	 * parse the JSON text it built.
	 */
	private final static Log logger = LogFactory.getLog(VvcQueryService.class);

	/**
	 * Path suffixes recognised by doGet. Dispatch tests them with endsWith in a fixed order and
	 * returns from the first match, so a new suffix must not end with any suffix tested before it,
	 * or its requests will run the earlier operation.
	 */
	private static final String SPACE_FROM_CONTEXT = "spacefromcontext"; //$NON-NLS-1$
	private static final String CONFIGURATIONS_FOR_COMPONENT = "configurationsforcomponent"; //$NON-NLS-1$
	private static final String CONFIGURATIONS_DETAILS = "configurationsdetails"; //$NON-NLS-1$
	private static final String PROJECTS_IN_SPACE = "projectsinspace"; //$NON-NLS-1$
	private static final String CONTEXT_FROM_COMPONENT = "contextfromcomponent"; //$NON-NLS-1$
	private static final String CONFIGURATION_ARCHIVED = "configurationarchived"; //$NON-NLS-1$
	private static final String CONFIGURATION_BASELINES = "configurationbaselines"; //$NON-NLS-1$
	private static final String PROJECT_FOR_CONFIGURATION = "projectforconfiguration"; //$NON-NLS-1$
	private static final String JUNIT_DELIVER = "junit_deliver"; //$NON-NLS-1$
	private static final String JUNIT_GET_VERSION = "junit_getversion"; //$NON-NLS-1$
	private static final String JUNIT_ARCHIVE_CONFIGURATION = "junit_archiveconfiguration"; //$NON-NLS-1$
	private static final String JUNIT_IS_VERSION_IN_CONFIGURATION = "junit_isversioninconfiguration"; //$NON-NLS-1$
	private static final String JUNIT_MOSTRECENTCHANGESET = "junit_mostrecentchangeset"; //$NON-NLS-1$
	private static final String JUNIT_CREATE_CHILD_CONFIGURATION = "junit_createchildconfiguration"; //$NON-NLS-1$
	private static final String JUNIT_FROM_PARENT_AND_TITLE = "junit_fromparentandtitle"; //$NON-NLS-1$
	private static final String JUNIT_FROM_CONTEXT_AND_TITLE = "junit_fromcontextandtitle"; //$NON-NLS-1$
	private static final String JUNIT_DEFAULT_FROM_CONTEXT = "junit_defaultfromcontext"; //$NON-NLS-1$

	/**
	 * Query parameter names. PARAM_COMPONENT also carries the project context for
	 * configurationsforcomponent, and in junit_fromparentandtitle the parent is read from
	 * PARAM_CONFIGURATION, not from PARAM_PARENT.
	 */
	private static final String PARAM_CONTEXT = "context"; //$NON-NLS-1$
	private static final String PARAM_TITLE="title"; //$NON-NLS-1$
	private static final String PARAM_CONCEPT="conceptUri"; //$NON-NLS-1$
	private static final String PARAM_VERSION="versionUri"; //$NON-NLS-1$
	private static final String PARAM_CONFIGURATION="vvc.configuration"; //$NON-NLS-1$
	private static final String PARAM_PARENT="parent"; //$NON-NLS-1$
	private static final String PARAM_IS_SNAPSHOT="isSnapshot"; //$NON-NLS-1$
	private static final String PARAM_IS_CHANGESET="isChangeset"; //$NON-NLS-1$
	private static final String PARAM_COMPONENT="component"; //$NON-NLS-1$
	private static final String PARAM_SPACE = "space"; //$NON-NLS-1$
	private static final String PARAM_INCLUDE_DEPENDENCY = "includeDependency"; //$NON-NLS-1$
	private static final String PARAM_RESOURCE="resource"; //$NON-NLS-1$
	private static final String PARAM_CONFIGURATION_TYPE = "configurationtype"; //$NON-NLS-1$

	
	/**
	 * Reports this handler as the VvcQuery service kind.
	 */
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.VvcQuery;
	}


	/**
	 * Most single-result branches put their URI in the response Location instead of the body.
	 * Listing branches stream a JSON object with an items array, and
	 * junit_isversioninconfiguration streams the bare text true or false. Each branch looks up the
	 * services it needs on every call instead of keeping them in fields.
	 */
	public IServiceResponse doGet(RestParams params) {   
		 RMRestResponse restResponse = new RMRestResponse();

		 //
		 // Get the URI so we can determine what to do.  Remove ?query params
		 //
		 String requestURI = params.getURI().toString().split("\\?")[0]; //$NON-NLS-1$

		 
         // Matching uses the path with the query cut off, so a query value can never select a
         // branch; a request ending in spacefromcontext?context=X is tested as ending in
         // spacefromcontext. Here context is required, and the cache's getAllComponents answer for
         // it becomes the Location.
         if(requestURI.endsWith(SPACE_FROM_CONTEXT)){
              String projectUri = params.getURI().getFirstParamValue(PARAM_CONTEXT);
              if (projectUri == null) {
                  return missingParameter(PARAM_CONTEXT);
              }

      		  IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

            String component = service.getAllComponents(projectUri);
            restResponse.setLocation(component);
            return restResponse;
         }
         else if ( requestURI.endsWith(CONTEXT_FROM_COMPONENT) ) {
            // The reverse lookup: a component goes in, and the context the cache associates with
            // it comes back as the Location.
            String componentUri = params.getURI().getFirstParamValue(PARAM_COMPONENT);
            if (componentUri == null) {
                return missingParameter(PARAM_COMPONENT);
            }

      		  IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

            String projectUrl = service.getAssociatedContext(componentUri);
            restResponse.setLocation(projectUrl);
            return restResponse;
         }
         else if ( requestURI.endsWith(PROJECT_FOR_CONFIGURATION) ) {
             // Maps a configuration to the project that owns it, through the cache; the project
             // URL is returned in Location.
             String configurationUri = params.getURI().getFirstParamValue(PARAM_CONFIGURATION);
             if (configurationUri == null) {
                 return missingParameter(PARAM_CONFIGURATION);
             } 
             IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

             String projectUrl = service.findProjectForConfiguration(configurationUri);
             restResponse.setLocation(projectUrl);		
             return restResponse;
         }
		 else if ( requestURI.endsWith(JUNIT_DEFAULT_FROM_CONTEXT) ) {
	          // Test-only: resolves the default configuration of a context. The
	          // default-configuration service receives whatever
	          // params.setProjectContext(projectUri) returns.
	          String projectUri = params.getURI().getFirstParamValue(PARAM_CONTEXT);
	          if (projectUri == null) {
                  return missingParameter(PARAM_CONTEXT);
              }
	          
	          IDefaultConfigurationService defaultConfigurationService = (IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class);
	          String defaultConfigUri = defaultConfigurationService.getDefaultProjectConfiguration(params.setProjectContext(projectUri));
	          
	          restResponse.setLocation(defaultConfigUri);		
	          return restResponse;
		 }
          else if ( requestURI.endsWith(JUNIT_DELIVER) ) {
               // Test-only delivery. None of these four parameters is checked for null here; only
               // versionUri decides between adding and removing.
               String title = params.getURI().getFirstParamValue(PARAM_TITLE);
               String configurationUri = params.getURI().getFirstParamValue(PARAM_CONFIGURATION);
               String conceptUri = params.getURI().getFirstParamValue(PARAM_CONCEPT);
               String versionUri = params.getURI().getFirstParamValue(PARAM_VERSION);

               // Only the title and the configuration URI are set on the query scope, plus one of
               // the two maps below.
               QueryScopeParameters qp = new QueryScopeParameters();
               qp.setTitle(title);
               qp.setConfigurationUri(configurationUri);

               // This map always holds exactly one entry, and a null value marks the concept for
               // removal. For example, conceptUri=C with versionUri=V adds C→V, while conceptUri=C
               // alone removes the reference to C.
               Map<String,String> conceptToVersionMap = Maps.newHashMap();
               
               if ( versionUri!=null ) {
                    // Update or add version ref
                    conceptToVersionMap.put(conceptUri, versionUri);
                    qp.setAddRefConceptToVersionMap(conceptToVersionMap);
               } else {
                    // Remove version ref
                    conceptToVersionMap.put(conceptUri, null);
                    qp.setRemoveRefConceptToVersionMap(conceptToVersionMap);
               }
               
               
         	   IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

         	   configurationCacheService.update(qp);
         	   
         	   // The event is raised only after update returns. It carries the configuration and
         	   // the changed concept keys, which here is just the one conceptUri.
         	   IConfigurationEventsService events = (IConfigurationEventsService)Activator.getInstance().getService(IConfigurationEventsService.class);
         	   events.handleConfigurationUpdated(configurationUri, conceptToVersionMap.keySet());
         	   
               restResponse.setStatusCode(200);
               return restResponse;
          }
          else if ( requestURI.endsWith(JUNIT_GET_VERSION) ) {
        	  String configurationUri = params.getURI().getFirstParamValue(PARAM_CONFIGURATION);
              String conceptUri = params.getURI().getFirstParamValue(PARAM_CONCEPT);
              
              // getVersion is keyed by configuration plus concept. The version it resolves comes
              // back in Location with an explicit 200.
              CoreParams p = new CoreParams();
              p.setConfigurationUri(configurationUri);
              p.setConceptUri(conceptUri);
              
              IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
              String versionUri = configurationCacheService.getVersion(p);
              
              restResponse.setLocation(versionUri);
              restResponse.setStatusCode(200);
              return restResponse;
          }
          else if ( requestURI.endsWith(JUNIT_FROM_CONTEXT_AND_TITLE)) {
              // context is optional here and only narrows the match; title is required.
              String projectUri = params.getURI().getFirstParamValue(PARAM_CONTEXT);
              String title = params.getURI().getFirstParamValue(PARAM_TITLE);
              if (title == null) {
                  return missingParameter(PARAM_TITLE);
              }

      		  IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

              // The configurations are copied into a list and then replaced by a sorted copy in
              // natural String order, so the same data always yields the same choice.
              List<String> allConfigurations = Lists.newArrayList(service.getAllConfigurations());
              
              //sort the list to make the selected results predictable
              allConfigurations = Ordering.natural().sortedCopy(allConfigurations);
              
              // Returns the first configuration in sorted order that is not a change set, whose
              // title equals the requested one and, when context is given, whose project equals
              // it. For example, if configurations b and a are both titled T, a is returned. With
              // no match the result is ServiceResponse.EMPTY.
              for ( String config : allConfigurations ) {
            	  if ( !service.getIsChangeSet(config)) {
            		  String configurationTitle2 = service.getConfigurationTitle(config);
                      
            		  if ( title.equals(configurationTitle2)) {
            			  if ( projectUri!=null ) {
                              String configurationProject = service.findProjectForConfiguration(config);
                              
                              if ( projectUri.equals(configurationProject) ) {
                                  restResponse.setLocation(config);
                                  return restResponse;
                              }
            			  } else {
                              restResponse.setLocation(config);
                              return restResponse;
                          }
            		  }
            	  }
              }

              return ServiceResponse.EMPTY;
          }
          else if ( requestURI.endsWith(JUNIT_FROM_PARENT_AND_TITLE)) {
              String title = params.getURI().getFirstParamValue(PARAM_TITLE);
              // The parent configuration is read from the vvc.configuration parameter; both it and
              // title are required.
              String parentUri = params.getURI().getFirstParamValue(PARAM_CONFIGURATION);
              if (title == null) {
                  return missingParameter(PARAM_TITLE);
              }
              if (parentUri == null) {
                  return missingParameter(PARAM_CONFIGURATION);
              }

      		  IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
      		  
      		  // This list grows as matching descendants are found, so a single pass over the
      		  // sorted list reaches deeper levels only when a child sorts before its own children.
      		  // For example, with parent P, child P/1 and grandchild P/1/x, P/1 is added first and
      		  // P/1/x then qualifies.
      		  List<String>possibleParents = Lists.newArrayList();
      		  possibleParents.add(parentUri);
      		  
      		  List<String> allConfigurations = Lists.newArrayList(service.getAllConfigurations());
      		  
              //sort the list to make the selected results predictable
              allConfigurations = Ordering.natural().sortedCopy(allConfigurations);

      		  for ( String config : allConfigurations ) {
      			  if ( possibleParents.contains(service.getParentConfiguration(config) ) && !IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET.equals(service.getIsChangeSet(config))) {
      				  possibleParents.add(config);
      				  String configurationTitle2 = service.getConfigurationTitle(config);
      				  if ( title.equals(configurationTitle2)) {
      					  restResponse.setLocation(config);
          				  return restResponse;
      				  }
      			  }
      		  }

              return ServiceResponse.EMPTY;
          }

          else if ( requestURI.endsWith(JUNIT_CREATE_CHILD_CONFIGURATION)) {
              // Boolean.valueOf turns a missing flag, or any value other than true, into false, so
              // only parent and title are required.
              String parent = params.getURI().getFirstParamValue(PARAM_PARENT);
              String title = params.getURI().getFirstParamValue(PARAM_TITLE);
              boolean isSnapshot = Boolean.valueOf(params.getURI().getFirstParamValue(PARAM_IS_SNAPSHOT));
              boolean isChangeset = Boolean.valueOf(params.getURI().getFirstParamValue(PARAM_IS_CHANGESET));
              if (parent == null) {
                  return missingParameter(PARAM_PARENT);
              }
              if (title == null) {
                  return missingParameter(PARAM_TITLE);
              }

              
              // The same cache service both reads the parent's mutability and creates the
              // configurations.
              IConfigurationCacheService service = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

	          // A plain child of a mutable parent is not created directly. A snapshot titled
	          // '<title> baseline' is first taken of the parent and becomes the real parent. For
	          // example, title=S2 under mutable stream S creates the snapshot 'S2 baseline' of S,
	          // then S2 from that snapshot.
	          if ( !isSnapshot && !isChangeset ) { 
	        	  if ( service.getIsMutable(parent) ) {
                      ConfigurationParams p = new ConfigurationParams();
                      p.setConfigurationTitle(title+ " baseline");
                      p.setParentConfigurationURI(parent);
                      p.setIsSnapshot(true);

	        		  parent = service.create(p);
	        	  }
	          }
              
              ConfigurationParams p = new ConfigurationParams();
              p.setConfigurationTitle(title);
              p.setParentConfigurationURI(parent);
              p.setIsSnapshot(isSnapshot);
              p.setIsChangeset(isChangeset);

              // The Location carries the URI of the requested configuration, not of any
              // intermediate snapshot.
              String configurationUri = service.create(p);
              
              restResponse.setLocation(configurationUri);		
              return restResponse;
          }
		
		else if(requestURI.endsWith(CONFIGURATIONS_FOR_COMPONENT)){
            // The component parameter supplies the project context for this listing. Any number of
            // configurationtype values may be given.
            String projectUri = params.getURI().getFirstParamValue(PARAM_COMPONENT);
            List<String> configurationTypes = params.getURI().getParamValues(PARAM_CONFIGURATION_TYPE);
            if (projectUri == null) {
                return missingParameter(PARAM_COMPONENT);
            }

            IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
          

    		// Create a params object containing only the project context we care about
    		ConfigurationParams p = new ConfigurationParams();
    		p.setProjectContext(projectUri);

    		// An empty configurationtype list selects streams and baselines but not change sets.
    		// For example, configurationtype=changeset alone selects only change sets, while
    		// configurationtype=baseline&configurationtype=changeset selects baselines and change
    		// sets. snapshot counts like baseline, and workspace counts like stream.
    		boolean includeChangesets = false;
    		boolean includeBaselines = false;
    		boolean includeStreams = false;
    		if (configurationTypes.contains("changeset"))
    			includeChangesets = true;
    		if (configurationTypes.isEmpty() || 
    				configurationTypes.contains("snapshot") || configurationTypes.contains("baseline"))
    			includeBaselines = true;
    		if (configurationTypes.isEmpty() || 
    				configurationTypes.contains("workspace") || configurationTypes.contains("stream"))
    			includeStreams = true;
            JSONArray jsonArray = new JSONArray();
       		
    		Collection<String> configurations = configurationCacheService.findConfigurationsForProject(projectUri, includeStreams, includeBaselines, includeChangesets);

            // Details are fetched in one batch. Configurations without details are left out, and
            // the output keeps the order of the collection the finder returned.
            Map<String,IConfigurationDetails> detailsMap = configurationCacheService.getConfigurationDetails(configurations); 
    		for (String configuration : configurations) {
                IConfigurationDetails details = detailsMap.get(configuration);
                if (details == null) {
                    continue;
                }

                JSONObject configObject = serializeConfigurationDetails(configuration, details);

                jsonArray.add(configObject);
            }
            
            JSONObject json = new JSONObject();
            json.put("items", jsonArray);  //$NON-NLS-1$

            restResponse.setStream(new ByteArrayInputStream(json.toString().getBytes()));
            return restResponse;
		}
		else if(requestURI.endsWith(CONFIGURATIONS_DETAILS)){
            // Each value of the repeated configuration parameter names one configuration to
            // describe.
            List<String> configurations = params.getURI().getParamValues("configuration"); //$NON-NLS-1$
		    // The array is a fixed copy, so progressInfos[i] stays paired with
		    // configurationsArray[i] while the list shrinks below.
		    String[] configurationsArray = configurations.toArray(new String[configurations.size()]);
		    
            IProgressInfo[] progressInfos = ((IIndexingService) ServiceManager.getService(this, IIndexingService.class)).getConfigurationsIndexingInformation(configurationsArray);
            
            for (int i = 0; i < progressInfos.length; i++) {
                IProgressInfo progressInfo = progressInfos[i];
                // Configurations whose indexing backlog is above zero are dropped. For example, A,
                // B and C with a backlog of 3 on B leave A and C.
                if (progressInfo.getBacklog() > 0) {
                    configurations.remove(configurationsArray[i]);
                }
            }

            IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

            JSONArray jsonArray = new JSONArray();
       		
            // The remaining configurations are described with the same batch lookup and
            // serialization as configurationsforcomponent.
            Map<String,IConfigurationDetails> detailsMap = configurationCacheService.getConfigurationDetails(configurations); 
    		for (String configuration : configurations) {
                IConfigurationDetails details = detailsMap.get(configuration);
                if (details == null) {
                    continue;
                }

                JSONObject configObject = serializeConfigurationDetails(configuration, details);

                jsonArray.add(configObject);
            }
            
            JSONObject json = new JSONObject();
            json.put("items", jsonArray);  //$NON-NLS-1$
            
            restResponse.setStream(new ByteArrayInputStream(json.toString().getBytes()));
            return restResponse;
        }
		else if(requestURI.endsWith(PROJECTS_IN_SPACE)){
            IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
            IGlobalConfigurationService gcs = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
		      // Maps each configuration URI to the project URL it belongs to. Its keys become the
		      // response items.
		      Map<String,String> projects = Maps.newHashMap();
		    // oslc_config.context takes precedence over oslc.configuration.
		    String expandedConfiguration = params.getURI().getFirstParamValue("oslc_config.context"); //$NON-NLS-1$
		    if ( expandedConfiguration == null ) {
		      expandedConfiguration = params.getURI().getFirstParamValue("oslc.configuration"); //$NON-NLS-1$
		    }

		      
            // With neither parameter, a project whose configuration management is not enabled is
            // handled as if the fixed default global configuration URI had been given, so it takes
            // the global-configuration path below.
            if (expandedConfiguration == null) {
                String project = configurationCacheService.findProjectForConfiguration(params.getConfigurationUri());
                if ( !ProjectAreaService.isCMEnabled(project)) {
                    expandedConfiguration = "http://DEFAULT.GC";
                }
            }
            
            // Global path: the global configuration is resolved to local configurations, and the
            // request's base URI is passed as the concept.
            if ( expandedConfiguration!=null ) {
                GlobalConfigurationParams p = params.init(new GlobalConfigurationParams());
                p.setGlobalConfigurationUri(expandedConfiguration);
                String conceptUri = params.getURI().getBaseUri().toString();
                p.setConceptUri(conceptUri);
                
                Optional<List<String>> configUris = gcs.getLocalConfigURIsForGC(p);
                // An absent result is raised as GcAppUnavailableException naming the global
                // configuration; it is not treated as an empty list.
                if (!configUris.isPresent()) {
                    throw new GcAppUnavailableException(p.getGlobalConfigurationUri());
                }
                
                try {
	                // The accessible project areas are fetched once and then matched against every
	                // resolved configuration.
	                IProjectAreaService paSvc = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
	                List<IJAFProjectArea> projectAreas = paSvc.getAllAccessibleProjectAreasForCurrentUser();
	
	                // keep only configurations whose project area the user has access to
	          	    
	          	    for ( String configUri : configUris.get() ) {
                        String project = configurationCacheService.findProjectForConfiguration(configUri);
	          	        // A configuration whose project matches no accessible area is left out.
	          	        // The inner loop has no break, so further matching areas only rewrite the
	          	        // same entry.
	          	        for (IJAFProjectArea ijpa : projectAreas){
	          	        	if(ijpa.getUrl().equals(project)){
	          	        		projects.put(configUri, project);
	          	        	}
	          	        }
	          	    }
                } catch (Exception e) {
                }
            } else {
                // Local path: the configuration comes from params first, then from the
                // vvc.configuration query parameter.
                String currentConfiguration = params.getConfigurationUri();
                if ( currentConfiguration == null ) {
                    currentConfiguration = params.getURI().getFirstParamValue("vvc.configuration"); //$NON-NLS-1$
                    if( currentConfiguration == null ) {
                        currentConfiguration = expandedConfiguration;
                    }
                }
                // Without a space parameter this path adds nothing, so the request ends in
                // ServiceResponse.EMPTY.
                String spaceUri = params.getURI().getFirstParamValue(PARAM_SPACE);
            	if ( spaceUri!=null ) {
            		// With no current configuration, every stream and baseline (no change sets) of
            		// the space's context is listed. Otherwise only the current configuration is
            		// listed, paired with that context.
            		if ( currentConfiguration == null ) {
            			String project = configurationCacheService.getAssociatedContext(spaceUri);
            	        Collection<String> configurations = configurationCacheService.findConfigurationsForProject(project, true, true, false);
            	        for (String configuration : configurations) {
            	            projects.put(configuration, project);
            	        }
            		} else {
            			String project = configurationCacheService.getAssociatedContext(spaceUri);
            			projects.put(currentConfiguration, project);
            		}
                }
            }
	    
	    
	        // includeDependency adds the direct dependencies of the configurations already
	        // collected, each mapped to its own project. A dependency that is already present
	        // keeps the project it has.
	        boolean includeDependency = Boolean.valueOf(params.getURI().getFirstParamValue(PARAM_INCLUDE_DEPENDENCY));
	        if ( includeDependency ) {
	            // The loop runs over a copy of the keys because projects is changed inside it.
	            // Dependencies added here are not expanded in turn, so only one level is followed.
	            for ( String configuration : Lists.newArrayList(projects.keySet()) ) {
	                Collection<String> dependencies = configurationCacheService.getDependencies(configuration);
	                for ( String dependency : dependencies ) {
	                    if ( !projects.containsKey(dependency) ) {
	                        String project = configurationCacheService.findProjectForConfiguration(dependency);
	                        projects.put(dependency, project);
	                    }
	                }
	            }
	        }
	    
       
	        // An empty result is answered with ServiceResponse.EMPTY instead of an empty items
	        // array.
	        if ( projects.size()==0 ) {
               return ServiceResponse.EMPTY;
	        }
	    
	        JSONArray jsonArray = new JSONArray();
	        for ( String configuration : projects.keySet() ) {
	          // Each item carries configurationUri, url and name. An item is skipped when
	          // expandedConfiguration is an implicit global configuration and its project has
	          // configuration management enabled.
	          JSONObject configObject = new JSONObject();
	          String projectURL = projects.get(configuration);
	          
              // skip implicit global configurations from the global configuration aware areas
              if (gcs.isImplicitGlobalConfigurationUri(expandedConfiguration) && ProjectAreaService.isCMEnabled(projectURL)) {
                  continue;
              }
              
	          // The project name is looked up once per item through the project-area service.
	          IJAFProjectArea projectArea = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectArea(projectURL);
	          String projectName = projectArea.getName();
	          configObject.put("configurationUri",configuration); //$NON-NLS-1$
	          configObject.put("url",projectURL); //$NON-NLS-1$
	          configObject.put("name",projectName); //$NON-NLS-1$
	          jsonArray.add(configObject);
	        }
        
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("items", jsonArray);       //$NON-NLS-1$ 
            restResponse.setStream(new ByteArrayInputStream( jsonObject.toString().getBytes()) );
        
            return restResponse;
        }
        else if(requestURI.endsWith(CONFIGURATION_ARCHIVED)){
            String configurationUri = params.getURI().getFirstParamValue("configuration"); //$NON-NLS-1$
            if ( configurationUri == null ) {
                return missingParameter("configuration"); //$NON-NLS-1$
            }
            
            // The body is {"isArchived": ...} with a JSON boolean, unlike the quoted string that
            // serializeConfigurationDetails writes.
            JSONObject isArchived = isConfigurationArchived(params, configurationUri);
            restResponse.setStream(new ByteArrayInputStream( isArchived.toString().getBytes()) );
        
            return restResponse;
        }
      else if(requestURI.endsWith(CONFIGURATION_BASELINES)){
            // resource is optional. Without it, every non-archived baseline child of the request's
            // configuration is returned.
            String resourceUri = params.getURI().getFirstParamValue(PARAM_RESOURCE);
            JSONObject baselines = getConfigurationBaselines(params, resourceUri);
            restResponse.setStream(new ByteArrayInputStream( baselines.toString().getBytes()) );
        
            return restResponse;
        }
      else if(requestURI.endsWith(JUNIT_ARCHIVE_CONFIGURATION)){
          String configurationUri = params.getURI().getFirstParamValue("configuration"); //$NON-NLS-1$
          if ( configurationUri == null ) {
              return missingParameter("configuration"); //$NON-NLS-1$
          }

          // Archives the whole subtree under the configuration and answers a bare 200.
          recursiveArchive(configurationUri);         
          restResponse.setStatusCode(200);
          return restResponse;
      }     

		 else if ( requestURI.endsWith(JUNIT_IS_VERSION_IN_CONFIGURATION) ) {
             String configurationUri = params.getURI().getFirstParamValue(PARAM_CONFIGURATION);
             String conceptUri = params.getURI().getFirstParamValue(PARAM_CONCEPT);
             String versionUri = params.getURI().getFirstParamValue(PARAM_VERSION);
             if (configurationUri == null) {
                 return missingParameter(PARAM_CONFIGURATION);
             }
             if (conceptUri == null) {
                 return missingParameter(PARAM_CONCEPT);
             }
		    
             // The scope object is created through params.init, then its configuration, concept
             // and version are set from the query. Only versionUri may be null.
             QueryScopeParameters qsp = params.init(new QueryScopeParameters());
		     qsp.setConfigurationUri(configurationUri);
		     qsp.setConceptUri(conceptUri);
		     qsp.setVersionUri(versionUri);

  		     IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		     boolean isVersion = configurationCacheService.isVersionInConfiguration(qsp);
		     // The body is the plain text true or false, not JSON.
		     restResponse.setStream(new ByteArrayInputStream( String.valueOf(isVersion).getBytes()) );
		    
             return restResponse;
		 }
		 else if(requestURI.endsWith(JUNIT_MOSTRECENTCHANGESET)){
             // The parent parameter names the configuration whose change sets are searched.
             String configurationUri = params.getURI().getFirstParamValue(PARAM_PARENT);
             if ( configurationUri == null ) {
                 return missingParameter(PARAM_PARENT); 
             }
             
             JSONObject changeset = getMostRecentChangeset(configurationUri);

             restResponse.setStream(new ByteArrayInputStream( changeset.toString().getBytes()) );
         
             return restResponse;
		 }		 
		 // No suffix matched: a plain 400 with no reason, unlike missingParameter.
		 restResponse.setStatusCode(400);
		 return restResponse;
	}

    /**
     * Recursively archive the configuration and all of its children
     */
    private void recursiveArchive(String configuration)  {
		  // Post-order: each child subtree is archived before the configuration itself. For
		  // example, P with child C and grandchild G archives G, then C, then P. The recursion is
		  // as deep as the configuration tree.
		  IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

          Collection<String> children = configurationCacheService.getChildren(configuration);
          for ( String child : children ) {
              recursiveArchive(child);
          }
          
          configurationCacheService.archiveConfiguration(configuration);
    }

    private IServiceResponse missingParameter(String paramContext) {
        // Builds a 400 whose reason names the absent parameter, for example 'context is required'.
        RMRestResponse restResponse = new RMRestResponse();
        restResponse.setStatusCode(400);
        restResponse.setReason(paramContext + " is required");
        return restResponse;
    }

    private JSONObject getConfigurationBaselines(RestParams params, String resourceUri) {
        
        // The request must carry a configuration, because getBaselinesOfConfiguration throws
        // IllegalArgumentException without one.
        ConfigurationParams p = params.init(new ConfigurationParams());
        JSONObject baselines = getBaselinesOfConfiguration(p);
        
        if ( resourceUri != null ) {   
            // When a resource is given, all of its revisions are fetched to find the earliest
            // creation time.
            VvcRevisionsParams revisionsParams = params.init(new VvcRevisionsParams());
            revisionsParams.setConceptUri(resourceUri);
            revisionsParams.setIncludeRevisions(true);
            IVvcRevisionsService revisionsService = (IVvcRevisionsService) VvcProxyActivator.getInstance()
                    .getService(IVvcRevisionsService.class);
            VvcRevisionsResponse resp = revisionsService.getRevisions(revisionsParams);
            VvcRevisions revisions = resp.getVvcRevisions();
            List<VvcRevision> list = revisions.getRevisions();
            
            // This stays null when there are no revisions or no creation time parses. In that case
            // no filtering happens and every baseline is returned.
            Date earliestDate = null; 
            for (VvcRevision vvcRevision : list) {
                String creationDateAsString = vvcRevision.getCreationTime();
                try {
                    // Revision times are parsed as XSD dates, whereas the baseline created values
                    // below are ISO 8601, as written by serializeConfigurationDetails.
                    Date creationDate = DateFormatterUtil.getXSDDateFormat().parse(creationDateAsString);
                    
                    if (earliestDate == null) {
                        earliestDate = creationDate;
                    } else if (creationDate.before(earliestDate)) {
                        earliestDate = creationDate;
                    }
                } catch (ParseException e) {
                    // A revision whose time cannot be parsed is printed and skipped.
                    e.printStackTrace();
                }
            }

            //filter the results
            if (earliestDate != null) {
                JSONArray newDetails = new JSONArray();
                
                // Keeps only baselines created strictly after the earliest revision, because
                // after() is strict. For example, with the earliest revision at time T, baselines
                // at T+1 stay while those at T or T-1 are dropped.
                JSONArray items = (JSONArray)(baselines.get("items"));  //$NON-NLS-1$
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = (JSONObject)items.get(i);
                    String createdAsString = (String)item.get("created"); //$NON-NLS-1$
                    try {
                        Date creationDate = DateFormatterUtil.getISO8601DateFormat().parse(createdAsString);
                        if (creationDate.after(earliestDate)) {
                            newDetails.add(item);
                        }
                    } catch (ParseException e) {
                        // A baseline whose created value cannot be parsed is left out of the
                        // filtered list.
                        e.printStackTrace();
                    }
                }
                
                // The filtered list replaces the whole result object, keeping the same items
                // shape.
                JSONObject newBaselines = new JSONObject();
                newBaselines.put("items", newDetails);  //$NON-NLS-1$
                baselines = newBaselines;
            }
        }
        return baselines;
    }

    
    private JSONObject isConfigurationArchived(RestParams params, String configurationUri) {
        IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
        boolean isArchived = configurationCacheService.isConfigurationArchived(configurationUri);
        JSONObject json = new JSONObject();
        json.put("isArchived", isArchived);  //$NON-NLS-1$
        return json;
    }

    public IServiceResponse doPost(RestParams params){
    	 // Same path matching as doGet: the query string is removed before the suffix is checked.
    	 String requestURI = params.getURI().toString().split("\\?")[0]; 
         
         if(requestURI.endsWith("vvccallback")){
             //if the operation says to look at body
             String operation = params.getURI().getFirstParamValue("operation");  //$NON-NLS-1$
    
            // Only operation=GetVisibleResources on vvccallback reads the body. The body is parsed
            // as JSON and handed, with the request params, to
            // VvcCompareService.getResourceDisplayNames.
            if("GetVisibleResources".equals(operation)) { //$NON-NLS-1$
            
               try {
                JSONObject parse = JSONObject.parse(new InputStreamReader(params.getStream()));
                return VvcCompareService.getResourceDisplayNames(params, parse);
               } catch (Exception e) {
                 // Throwables.propagate rethrows runtime exceptions as they are and wraps checked
                 // ones, such as a parse IOException, in a RuntimeException.
                 Throwables.propagate(e);
               }
    	        
            }
         }
         
	    // Any other path or operation gets ServiceResponse.EMPTY.
	    return ServiceResponse.EMPTY;
    }
    

    private JSONObject getBaselinesOfConfiguration(ConfigurationParams p){
        // The configuration from the params is the parent whose direct children are examined.
        String parent = p.getConfigurationUri();
        if (parent == null) {
            throw new IllegalArgumentException("vvc.configuration header must be provided");  //$NON-NLS-1$
        }
        

   	    IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
     

        Collection<String> configurations = configurationCacheService.getChildren(parent);
        
        try {
            JSONArray jsonConfigDetails = new JSONArray();
            Map<String,IConfigurationDetails> detailsMap = configurationCacheService.getConfigurationDetails(configurations); 
            
            // Only children that have details, are not archived and have the baseline type are
            // listed. The order follows the iteration of the details map.
            for ( String configuration : detailsMap.keySet() ) {
                IConfigurationDetails details = detailsMap.get(configuration);
                
                if ( details!=null && !details.isArchived() && ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE.equals(details.getType()) ) {
                    jsonConfigDetails.add(serializeConfigurationDetails(configuration, details));
                }
            }
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("items", jsonConfigDetails);  //$NON-NLS-1$
            return jsonObject;
        } catch (Exception e) {
            // propagate always throws, so the null return below is never reached from this catch.
            Throwables.propagate(e);
        }
        
        return null;
    }
    
    private JSONObject getMostRecentChangeset(String parentConfiguration) { 
     IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);

     
     Collection<String> configurations = configurationCacheService.getAllChangeSets(parentConfiguration, true);
 
     IConfigurationDetails mostRecentDetails = null;
     String mostRecentConfiguration = null;
     
     // The details are fetched in one batch for every change set found under the parent.
     Map<String,IConfigurationDetails> detailsMap = configurationCacheService.getConfigurationDetails(configurations); 
     for ( String configuration : detailsMap.keySet() ) {
         IConfigurationDetails details = detailsMap.get(configuration);
         // Keeps the configuration with the latest creation time. The comparison is strict, so on
         // equal times the first one met in map iteration wins. For example, change sets created
         // at 10, 30 and 20 yield the one created at 30.
         if (mostRecentDetails == null || mostRecentDetails.getCreationTime().before(details.getCreationTime())) {
             mostRecentDetails = details;
             mostRecentConfiguration = configuration;
         }
     }
     // When there are no change sets, the result is an empty JSON object, not null.
     if (mostRecentDetails == null) {
         return new JSONObject();
     }
     return serializeConfigurationDetails(mostRecentConfiguration, mostRecentDetails);
    }
    
    private JSONObject serializeConfigurationDetails(String configuration, IConfigurationDetails details) {
        try {
            // The JSON is built as text and then parsed, so every value must pass through
            // jsonSafe, or a quote or backslash in a title would break parsing. For example, the
            // title He said "hi" is written as He said \"hi\". isArchived is written inside
            // quotes, so it becomes the string "true" or "false". A null from jsonSafe is
            // formatted by String.format as the text null between the quotes.
            return JSONObject.parse(new StringReader(
                    String.format("{\"title\": \"%s\", \"uri\": \"%s\", \"type\": \"%s\", \"description\": \"%s\", \"creator\": \"%s\", \"created\": \"%s\", \"isArchived\": \"%s\"}", //$NON-NLS-1$
                            jsonSafe(details.getTitle()),
                            jsonSafe(configuration), 
                            jsonSafe(details.getType()), 
                            jsonSafe(details.getDescription()), 
                            jsonSafe(details.getCreator().getUserId()), 
                            jsonSafe(DateFormatterUtil.formatTimeISO8601(details.getCreationTime())),
                            String.valueOf(details.isArchived()))));
        } catch (IOException e) {
            // A parse failure is logged together with the details and yields null.
            logger.error("Could not serialize configuration details\n "+ details, e); //$NON-NLS-1$
            return null;
        }
   }
    
    public static String jsonSafe(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null) {
            return null;
        }
        char[] chars = value.toCharArray();
        for (char c : chars) {
            switch(c) {
                case '\\':
                    sb.append("\\\\"); //$NON-NLS-1$
                    break;
                case '/':
                    sb.append("\\/"); //$NON-NLS-1$
                    break;
                case '"':
                    sb.append("\\\""); //$NON-NLS-1$
                    break;
                case '\n':
                    sb.append("\\n"); //$NON-NLS-1$
                    break;
                case '\r':
                    sb.append("\\r"); //$NON-NLS-1$
                    break;
                case '\t':
                    sb.append("\\t"); //$NON-NLS-1$
                    break;
                case '\b':
                    sb.append("\\b"); //$NON-NLS-1$
                    break;
                case '\f':
                    sb.append("\\f"); //$NON-NLS-1$
                    break;
                default:
                    // This is the printable ASCII range. Characters outside it, including
                    // non-ASCII letters, are escaped.
                    if( c >= ' ' && c <= '~' ) {
                        sb.append(c);
                    } else {
                        sb.append("\\u"); //$NON-NLS-1$
                        // Integer.toHexString gives no leading zeros (0xe9 gives e9), so the
                        // result is padded to four digits. A char never needs more than four.
                        sb.append(rightAlignedZero(Integer.toHexString(c), 4));
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Left-pads s with zeros up to len characters, and returns a string that is already len or
     * longer unchanged. For example, ("e9", 4) gives "00e9".
     */
    private static String rightAlignedZero( String s, int len )
    {
        if (len==s.length()) {
            return s;
        }
        StringBuffer sb = new StringBuffer( s );
        while( sb.length() < len ) {
            sb.insert( 0, '0' );
        }
        return sb.toString();
    }
}

/*
 * Loads the well-known types of a component for a Guava cache, keyed by their sameAs URL. A static
 * initializer registers an adapter factory that turns a ServiceResponse into a BaseType built from
 * its RDF model. load takes the component's type URLs from WellKnownTypeUrisCache and picks a
 * default top-level configuration. It retrieves all the types through the type service in one bulk
 * call and keeps only those whose sameAs maps back to the URL that was requested. loadAll repeats
 * load for each component.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.team.repository.common.AdapterManagerFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IAdapterFactory;

public class WellKnownTypesCacheLoader extends CacheLoader<String, Map<String, BaseType>> {
  private static final Log log = LogFactory.getLog(WellKnownTypesCacheLoader.class);

  static {	
		// Registration runs once, when the class is loaded, so the adapter is in place before any
		// load adapts a response.
		registerAdapters();
	}
	
	protected static void registerAdapters() {
		AdapterManagerFactory.getAdapterManager().registerAdapters(new IAdapterFactory() {
			public Class[] getAdapterList() {
				return new Class[] { BaseType.class };
			}
			public Object getAdapter(Object adaptableObject, Class adapterType) {
				ServiceResponse r = (ServiceResponse)adaptableObject;
				if( adapterType == BaseType.class ) {
					Model model = r.getAdapter(Model.class);
					// Uses the resource at the response's server path if it is a base type;
					// otherwise the BaseType is built from the whole model. Adapter types other
					// than BaseType yield null.
					Resource resource = model.getResource( r.getServerPathURI() );
					if( BaseType.isBaseType(resource) ) {
						return BaseType.createFrom(resource);
					}
					return BaseType.createFrom(model);
				}
				return null;
			}
		},
		ServiceResponse.class);
	}

  /**
   * Load the type resources for a given component, keyed on sameAs URLs
   */
  @Override
  public Map<String, BaseType> load(String componentUri) throws TeamRepositoryException {
    Preconditions.checkNotNull(componentUri, "componentUri must not be null.");
    // The map's keys are the well-known sameAs URLs and its values are the component's own type
    // URLs, as the check further down relies on.
    Map<String, String> typeUrisMapForConfig = WellKnownTypeUrisCache.getInstance().get(componentUri);
    Collection<String> typeUrls = typeUrisMapForConfig.values();
    // An empty result is only logged with a stack trace; loading goes on and returns an empty map.
    if ( typeUrls.isEmpty() ) {
      logErrorAndStack( componentUri, 
        "WellKnownTypesCache.load method got 0 results from WellKnownTypeUrisCache." );
    }
    if (log.isDebugEnabled()) {
      String msg = String.format(
        "load() has <%s> type urls for component <%s>", 
        Integer.valueOf(typeUrls.size()), 
        componentUri);
      log.debug(msg);
    }
    
    IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
    Collection<String> topLevelConfigs = configurationCacheService.getTopLevelConfigurations(componentUri);
    String defaultConfig = null;
    // Only the first top-level configuration is used, in the collection's iteration order. If
    // there is none, defaultConfig stays null and every request carries a null configuration URI.
    for (Iterator iterator = topLevelConfigs.iterator(); iterator.hasNext();) {
      String thisConfig = (String) iterator.next();
      
      defaultConfig = thisConfig;
      break;
    } 
 
    Map<String, BaseType> typesMap = Maps.newHashMap();
    Collection<IServiceRequest> requests = Lists.newArrayList();
    for ( String typeUrl : typeUrls ) {
      if (log.isDebugEnabled()) {
        String msg = String.format(
          "load() is adding type url <%s> for component <%s>", 
          typeUrl, 
          componentUri);
        log.debug(msg);
      }
      TypeParams params = new TypeParams();
      params.setComponent(componentUri);
      params.setConfigurationUri(defaultConfig);
      params.setPreauthorizedUser().setConceptUri(typeUrl);
      requests.add(ITypeService.RETRIEVE.create(params));
    }
    // A response that fails is logged and skipped, so that type is simply missing from the result.
    Collection<IServiceExchange> bulk = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), requests, false);
    for (IServiceExchange exchange : bulk) {
      IServiceResponse storageResponse;
      try {
        storageResponse = exchange.getResponse();
      } catch (Exception e) {
        logErrorAndStack(componentUri, e);
        continue;
      }
      BaseType type = storageResponse.getAdapter(BaseType.class);
      TypeParams requestParams = (TypeParams)exchange.getRequest().getParameters();
      String requestURI = requestParams.getConceptUri();
  	  String sameAs = type.getSameAs();
      if( sameAs != null ) {
        String thisUrl = typeUrisMapForConfig.get(sameAs);
      	// A type is kept only if its sameAs maps back to the URL that was requested. For example,
      	// if requested URL A reports sameAs S but the URI cache maps S to B, A is dropped. Types
      	// with no sameAs are dropped silently.
      	if (thisUrl == null || requestURI.compareTo( thisUrl ) != 0) { 
        	log.error( String.format(
	          "Found mismatch for url: [%s] well known url: [%s] cached url: [%s]",
	          requestURI, sameAs, thisUrl) ); 
        	continue;
      	}

        typesMap.put(sameAs, type);
        if (log.isDebugEnabled()) {
          String msg = String.format(
            "load() mapped sameAs <%s> to type resource <%s> in component <%s>.", 
            sameAs,
            requestURI,  
            componentUri);
          log.debug(msg);
        }
      }
    }
    // Returned unmodifiable, so callers cannot change the map the cache holds.
    return Collections.unmodifiableMap(typesMap);
  }

  /**
   * Load the type resources for each given component, keyed on component URI
   */
  public Map<String, Map<String, BaseType>> loadAll(Iterable<? extends String> componentUris) throws Exception {
    // Components are loaded one at a time with no shared bulk call, and any exception from load
    // aborts the whole batch.
    Preconditions.checkNotNull(componentUris, "componentUris must not be null.");
    if (log.isDebugEnabled()) {
      log.debug(String.format("Getting well known types for components %s.", componentUris));
    }
    Map<String, Map<String, BaseType>> projectsMap = Maps.newHashMap();
    for (String componentUri : componentUris) {
      Map<String, BaseType> typesMap = load(componentUri);
      projectsMap.put(componentUri, typesMap);
    }
    return projectsMap;
  }
  
  private void logErrorAndStack( String componentUri, String msg ) 
  {
    try 
    {
      // The exception is thrown and caught only so that the logged error carries the current stack
      // trace.
      throw new RuntimeException( msg );
    }
    catch (RuntimeException e) 
    {
      log.error(String.format("Component URI = %s", componentUri), e);
    }
  }
  
  private void logErrorAndStack( String componentUri, Exception e ) 
  {
    log.error(String.format("Component URI = %s", componentUri), e);
  }

}

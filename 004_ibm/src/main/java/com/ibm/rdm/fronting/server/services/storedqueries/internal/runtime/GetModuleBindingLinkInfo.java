/*
 * Serves a stored query that returns module binding link information for the binding URIs passed
 * in the "moduleBinding" request parameter. computeResults keeps only the fronting URIs that carry
 * a decorated UUID. It resolves a configuration through getIConfiguration and passes the UUIDs to
 * the requirement query service. Each returned record becomes one result keyed by the binding's
 * fronting URI, with the module title and module URI added when present. getIConfiguration
 * substitutes a placeholder global configuration when a local configuration is used for a project
 * that is not enabled for configuration management.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.service.core.query.IRequirementQueryService;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetModuleBindingLinkInfo extends ProgrammaticStoredQueryExecutor {

    private static final Log logger = LogFactory.getLog(GetModuleBindingLinkInfo.class);
    
    private static final String MODULE_BINDING_PARAM_NAME = "moduleBinding";
    private static final String MODULE_BINDING_URI_PROPERTY_NAME = "moduleBinding";
    private static final String MODULE_URI_PROPERTY_NAME = "moduleURI";
    private static final String MODULE_TITLE_PROPERTY_NAME = "moduleTitle";
    
    /**
     * Both predicates are combined in the filter, so getUuidFromDecoratedUri is only called on
     * fronting URIs for which a UUID can already be extracted.
     */
    private static final Predicate<String> isFrontingUri = uri -> RRCConstants.Service.Resources.isFrontingUrl(uri);
    private static final Predicate<String> isDecorated = uri -> UriDecorator.getUuidMaybeFromDecoratedUri(uri).isPresent();
    
    /**
     * Both services are looked up once, at class initialization, and shared by every execution of
     * this query.
     */
    private static final IRequirementQueryService requirementsService =
            (IRequirementQueryService) ServiceManager.getService(GetModuleBindingLinkInfo.class, IRequirementQueryService.class);
    private static final IModelItemHandleToUriConverter uriConverter =
    		(IModelItemHandleToUriConverter) ServiceManager.getService(GetModuleBindingLinkInfo.class, IModelItemHandleToUriConverter.class);
    
	@Override
	protected Results computeResults(
		InternalHttpExecutionContext context,
		StoredQueryModel storedQuery,
		Map<String, StoredQueryParameterObject> parameters,
		Map requestMap
	) throws Exception {
	    
	    List<Result> results = Lists.newArrayList();

 	    // Request map values are string arrays; when the parameter is absent, the query returns an
 	    // empty result list with a total of 0.
 	    String[] bindingsFromRequest = (String[]) requestMap.get(MODULE_BINDING_PARAM_NAME);
 	    if (bindingsFromRequest != null) {
 	    	// Building a set drops duplicate URIs so the same binding is not queried twice; the
 	    	// set does not keep the request order.
 	    	Set<String> bindings = Sets.newHashSet(bindingsFromRequest);
            List<UUID> bindingsUuids = bindings.stream()
                    .filter(isFrontingUri.and(isDecorated))
                    .map(uri -> UriDecorator.getUuidFromDecoratedUri(uri))
                    .collect(Collectors.toList());
 	    	
	        // When no URI survives the filter, neither the configuration lookup nor the query
	        // runs; for example, a request holding only non-fronting URIs yields zero results.
	        if(bindingsUuids.isEmpty() == false) {
	        	IConfiguration configuration = getIConfiguration(context,requestMap);
	            // Try-with-resources closes the query result even if converting a record throws
	            // part way through the loop.
	            try (IModelDataQueryResult<IRequirementQueryService.ModuleBindingLinkInfoData> mapBoundArtifacts = requirementsService
	                    .getModuleBindingLinkInfo(configuration, bindingsUuids)) {
	
	                while (mapBoundArtifacts.hasNext()) {
	                    IRequirementQueryService.ModuleBindingLinkInfoData data = mapBoundArtifacts.next();
	                    
	                    List<ResultProperty> properties = Lists.newArrayList();
	                    
	                    // This fronting URI is used twice, as the moduleBinding property and as
	                    // the identifier of the result.
	                    String bindingUri = uriConverter.getFrontingUri(data.bindingHandle);
	                    properties.add(UriResultProperty.create(
	                            MODULE_BINDING_URI_PROPERTY_NAME,
	                            XMLUtil.escapeStringForXML(bindingUri))); // this is the binding link id
	                    
	                    // Title and module are optional in the returned data; a null leaves the
	                    // property out rather than emitting an empty value.
	                    if(data.moduleTitle != null ) {
	                        properties.add(PrimitiveResultProperty.create(
	                                MODULE_TITLE_PROPERTY_NAME,
	                                XMLUtil.escapeStringForXML(data.moduleTitle)));
	                    }

	                    if(data.moduleHandle != null ) {
	                    	String moduleUri = uriConverter.getFrontingUri(data.moduleHandle);
		                    properties.add(UriResultProperty.create(
		                            MODULE_URI_PROPERTY_NAME,
		                            XMLUtil.escapeStringForXML(moduleUri)));
	                    }
	                    
	                    results.add(ProgrammaticStoredQueryExecutor.Result.create(
	                            bindingUri,
	                            properties));
	                }
	            }
	        }
	 	}
 	    
        // No paging is applied, so the total count is simply the number of results built.
        return ProgrammaticStoredQueryExecutor.Results.create(results, results.size());
	}

	/**
	 * Takes the local (VVC) configuration, global configuration and project from the context, then
	 * asks the composite service to resolve them. It fails with IllegalStateException when no
	 * configuration comes back.
	 */
	private IConfiguration getIConfiguration(InternalHttpExecutionContext context, Map requestMap) {
        String project = context.getProjectContext();
        String vvcConfig = context.getConfiguration();
        String gc = context.getGlobalConfiguration();
        
        boolean isOptOut = false;
        // Opt-out is only considered when there is a local configuration but no global one. For
        // example, gc null, vvcConfig set and a project that is not CM-enabled gives isOptOut
        // true.
        if (gc == null && vvcConfig != null) {
            if (project == null) {
                // With no project in the context, the first value of the request's project
                // parameter is used; a missing or empty array leaves project null, which also
                // counts as opt-out.
                String[] jtsProjectContexts = (String[]) requestMap.get(StoredQueryModel.PROJECT.getName());
                if (jtsProjectContexts != null && jtsProjectContexts.length > 0)
                    project = jtsProjectContexts[0];
            }
            if (project == null || !ProjectAreaService.isCMEnabled(project)) {
                // a local configuration is used, but the project is not enabled for configuration management
                isOptOut = true;
            }
        }
        if (isOptOut) {
            gc = "http://DEFAULT.GC"; // nominal placeholder global configuration
        }

        // Unlike the static services, this one is looked up on each call.
        IRmCompositeService compositeQueryService =
                (IRmCompositeService) ServiceManager.getService(this, IRmCompositeService.class);
        Optional<IConfiguration> optConfiguration =
                compositeQueryService.getConfigurationForQuery(vvcConfig, gc, null, true);
        // Preconditions.checkState throws IllegalStateException when the composite service finds
        // no configuration, so callers never receive null.
        Preconditions.checkState(optConfiguration.isPresent());
        return optConfiguration.get();
	}
}

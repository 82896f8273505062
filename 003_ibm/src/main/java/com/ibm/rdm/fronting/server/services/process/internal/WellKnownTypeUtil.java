package com.ibm.rdm.fronting.server.services.process.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.configure.RMResourcesUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.types.isrs.MatchingPropertyISR;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.service.ITransactionService;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to manage well known type in a specific context (ie project
 * and configuration)
 */
public class WellKnownTypeUtil {
	/*
	 * Prepackage all well known attributeTypes, and also the well known
	 * userAttributeType.  Note that whenever we import new well known types
	 * that they be added here.
	 */
	private static final Map<String, String> wellKnownSameAsMap = Maps.newHashMap();

	/**
	 * This is the same URI as the UserAttributeType entry in the map below.
	 */
	public final static String USER_ATTRIBUTE_TYPE_SAMEAS = "http://www.ibm.com/xmlns/rdm/types/UserAttributeType"; //$NON-NLS-1$

	private final static Log logger;
	
	public final static WellKnownTypeUtil INSTANCE; 

	static {
		// Keys are short type names and values are sameAs URIs. Every newly imported well known
		// type needs an entry here.
		wellKnownSameAsMap.put("String", "http://www.w3.org/2001/XMLSchema#string");//$NON-NLS-1$ //$NON-NLS-2$
		wellKnownSameAsMap.put("ArtifactFormats", "http://www.ibm.com/xmlns/rdm/types/ArtifactFormats");//$NON-NLS-1$ //$NON-NLS-2$
		wellKnownSameAsMap.put("DateTime", "http://www.w3.org/2001/XMLSchema#dateTime");//$NON-NLS-1$ //$NON-NLS-2$
		wellKnownSameAsMap.put("UserAttributeType", "http://www.ibm.com/xmlns/rdm/types/UserAttributeType");//$NON-NLS-1$ //$NON-NLS-2$
		wellKnownSameAsMap.put("Integer", "http://www.w3.org/2001/XMLSchema#int");//$NON-NLS-1$ //$NON-NLS-2$
		logger = LogFactory.getLog(WellKnownTypeUtil.class);
		INSTANCE = new WellKnownTypeUtil();
	}

	// singleton, use INSTANCE
	private WellKnownTypeUtil() {
		
	}
		
	/**
	 * Generate query string params from project
	 * 
	 * @param projectUrl
	 *            source project
	 * @return query string params
	 */
	private Map<String, String[]> getQueryParams(String projectUrl) {
		// With no project there is no context parameter, and the query runs without a project
		// scope.
		if (projectUrl == null) {
			return null;
		}
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("context", new String[] { projectUrl });//$NON-NLS-1$

		return paramMap;
	}
	
	
	/**
	 * Add all well known types to the new project context
	 * 
	 * @param projectUrl
	 *            to add types.
	 * @param configurationUrl
	 * 			  to correctly associate all the changes in the mapping service
	 * @param requiresTypeStorageReindex
	 *            True, if the type index needs to be rebuilt
	 */
	public void addWellKnownTypes(String projectUrl, String configurationUrl, boolean requiresTypeStorageReindex) {
		if (logger.isDebugEnabled()) {
			String msg = String.format("addWellKnownTypes() starting for project <%s> and configuration <%s>, " +
															   "requiresTypeStorageReindex is <%s>."//$NON-NLS-1$
					, projectUrl, configurationUrl, requiresTypeStorageReindex);
			logger.debug(msg);
		}
		// validate context prior to adding well known types
		if (projectUrl != null) {
			IProjectAreaService projectArea = (IProjectAreaService) Activator.getInstance().getService(
					IProjectAreaService.class);
			boolean validProject = projectArea.isValidProject(projectUrl);
			if (logger.isDebugEnabled()) {
				logger.debug("validProject=" + validProject);//$NON-NLS-1$
			}
			// An invalid project is skipped silently apart from a debug log, so callers get no
			// failure signal.
			if (validProject) {
				createProjectResources(projectUrl, configurationUrl);
				// The index rebuild covers the whole types storage area, not only this project,
				// and it runs only after createProjectResources has returned normally.
				if (requiresTypeStorageReindex) {
					String jfsNamespace = RRCConstants.Service.Types.getStorageName();
										
					IIndexingHelper indexingHelper = (IIndexingHelper) ServiceManager
					.getService(this, IIndexingHelper.class);

					indexingHelper.rebuildIndexForStorageArea(Collections.singletonList(jfsNamespace));
				}
			} else {
				if (logger.isDebugEnabled()) {
					String msg = String.format("addWellKnownTypes() encountered an invalid project for project <%s> and configuration <%s>.",//$NON-NLS-1$
							projectUrl, configurationUrl);
					logger.debug(msg);
				}
			}
		} else {
			logger.error("addWellKnownTypes() encountered a null project uri");//$NON-NLS-1$
		}
	}
	
	/**
	 * Helper method to do all the work in creating the resources in storage inside a project.  This method
	 * modifies the idea of well known by updating the URL references to include the proper
	 * <pre>context</pre> value.
	 * 
	 * @param projectUrl The context of the new well known types
	 * @param configurationUrl The configuration url to correctly associate all the changes in the mapping
	 * service 
	 */
	private void createProjectResources(final String projectUrl, final String configurationUrl) {
		if (logger.isDebugEnabled()) {
			String msg = String.format("createProjectResources() starting for project <%s> and configuration <%s>",//$NON-NLS-1$
					projectUrl, configurationUrl);
			logger.debug(msg);
		}

		// now ready to add the static XML resources to jFS
		final MappingParameters p = new MappingParameters();
		p.setPreauthorizedUser();
		final IMappingService mappingService = (IMappingService) Activator.getInstance().getService(
				IMappingService.class);
		
		// create a single mapping change set for all mapping creations to run under
		final String vvcChangeSet = mappingService.createMappingChangeSet(p);
		p.setMappingChangeSet(vvcChangeSet);
		final String changeSetDescription =
			((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).WellKnownTypeUtilTypes_Add_well_known_types_to_project;
		p.setMappingChangeSetDescription(changeSetDescription);
		p.setConfigurationUri(configurationUrl);
		p.setProjectContext(projectUrl);

		String componentUri = null;
		IConfigurationCacheService vvc = (IConfigurationCacheService) 
			Activator.getInstance().getService(IConfigurationCacheService.class);
		// Resolving the component from the configuration decides which well known resource set is
		// loaded, and it is passed on with every create call.
		componentUri = vvc.getComponent(configurationUrl);
		p.setComponent(componentUri);
		
		// latest creation timestamp seen, used to wait for indexing
		Timestamp lastOne = new Timestamp(System.currentTimeMillis());
		
		try {
			Map<String, List<String>> wellKnownXmlStringsByType = RMResourcesUtil.getWellKnownTypesResources(componentUri);
			
			// we need to update the range and matching property to the right values...
			Map<String, String> justDeployedAttributeTypes = Maps.newHashMap();
			
			// for attributeTypes we need to deploy well known userAttributeTypes first
			List<String> currentTypeXmlStrings = wellKnownXmlStringsByType.remove("attributetypes"); //$NON-NLS-1$
			// Attribute types go first so their new server paths are known before the other types'
			// range values are rewritten to point at them.
			for (String thisTypeXmlString : currentTypeXmlStrings) {
				Model model = RDFWriterUtil.deserializeModelFromUTF8(
						RDFWriterUtil.RDFLanguage.RDFXMLABBREV,
						thisTypeXmlString.getBytes(CharSet.Utf8.getJavaCanonicalForm()),
						"");//$NON-NLS-1$
	
				// The base URI is "" when parsing, so getResource("") is the type document itself.
				// A type without owl:sameAs throws a NullPointerException here, and every mapping
				// in the change set is rolled back.
				String sameAsUrl = model.getResource("").getProperty(OWL.sameAs).getResource().getURI();//$NON-NLS-1$
	
				// the model might be updated
				IServiceResponse thisResponse = createWellKnownInStorage(p, model);
				
				// This maps the sameAs URI to the path just created in this project. The range
				// rewrite below reads it to point references at the project copy.
				justDeployedAttributeTypes.put(sameAsUrl,
						thisResponse.getServerPathURI());
				try {
					// This keeps the newest creation time seen so the later indexing wait covers
					// every resource created. A response without a timestamp leaves the value
					// unchanged.
					if (thisResponse.getCreatedTimestamp().after(lastOne)){
						lastOne = thisResponse.getCreatedTimestamp();
					}
				} catch (UnsupportedOperationException e) {
					// no created timestamp available, keep the previous one
				}
			}
			// now we can deploy the rest of the resources and substitute any references
			for(String thisTypeOfWellKnown : wellKnownXmlStringsByType.keySet()) {
					// Key order is whatever the HashMap gives, so the non-attribute groups must
					// not depend on each other's deployment order.
					currentTypeXmlStrings = wellKnownXmlStringsByType.get(thisTypeOfWellKnown);
					for (String thisTypeXmlString : currentTypeXmlStrings) {
						Model model = RDFWriterUtil.deserializeModelFromUTF8(
								RDFWriterUtil.RDFLanguage.RDFXMLABBREV,
								thisTypeXmlString.getBytes(CharSet.Utf8.getJavaCanonicalForm()),
								""); //$NON-NLS-1$
						
						
						Statement rangeStatement = model.getResource("").getProperty(RRMType.range); //$NON-NLS-1$
						if (rangeStatement != null) {
							String range = rangeStatement.getResource().getURI();
							// A range with no entry gives null, containsKey(null) is false on this
							// HashMap, and the original range stays as it is.
							String wellKnownRange = wellKnownSameAsMap.get(range);
							if (justDeployedAttributeTypes.containsKey(wellKnownRange)) {
								Resource thisTypeResource = model.getResource("");//$NON-NLS-1$
	
								// use Jena calls to remove and re-add a property
								model.remove(rangeStatement);
								thisTypeResource.addProperty(RRMType.range,
										model.createProperty(justDeployedAttributeTypes.get(wellKnownRange)));
							}
						}
						// write out all the matching properties content for the
						// well-known types prior to persisting them, unless the
						// repository is 06 aware
						if ( !RepositoryVersion.is06Aware()  ) {
							TypeParams matchingPropertyParams = new TypeParams();
							// The ISR reads the model from user data under this key, so the key
							// must match what MatchingPropertyISR expects.
							matchingPropertyParams.setUserData("STORED_MODEL", model); //$NON-NLS-1$
							MatchingPropertyISR matchingPropertyISR = new MatchingPropertyISR(matchingPropertyParams);
							try {
								// A failure here is only logged. The type is still stored without
								// its matching-property content.
								matchingPropertyISR.call();
								// no real response to check here, we'll just assume it didn't blow up
							} catch (Exception e) {
								logger.error(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).WellKnownTypeUtilTypes_Error_Writing_MatchingProperty, e);
							}
						}
	
						// the model might change, this URI stays the same
						IServiceResponse thisResponse = createWellKnownInStorage(p, model);
						try {
							if (thisResponse.getCreatedTimestamp().after(lastOne)){
								lastOne = thisResponse.getCreatedTimestamp();
							}
						} catch (UnsupportedOperationException e) {
							// no created timestamp available, keep the previous one
						}
					}
				
			}
			
			// initial commit here
			mappingService.commit(p);

			IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
			// This waits until the index has caught up to the newest creation time, so the new
			// types can be found by query when the method returns.
			indexingHelper.waitForIndexing(new Timestamp(lastOne.getTime()), false);

		} catch (Exception e){
			if (logger.isDebugEnabled()) {
				String msg = String.format("Error creating project resources in project <%s> and configuraiton <%s> because <%s>",//$NON-NLS-1$
						projectUrl, configurationUrl, e.getMessage());
				logger.debug(msg);
			}
			// completely roll back the mapping changes
			mappingService.rollbackMappings(p);
			// The exception is rethrown as unchecked, with a checked exception wrapped in a
			// RuntimeException, so callers still see the failure after the rollback.
			Throwables.propagate(e);
		}

		final ITransactionService transactionService = (ITransactionService) ServiceManager
		.getService(this, ITransactionService.class);
		final int currentTransactionState = transactionService.currentTransactionType();
		// a transaction type of 1 means we're not running inside a transaction
		if (1 == currentTransactionState) {
			
			if (logger.isDebugEnabled()) {
				String msg = String.format("createProjectResources() invoked waitForIndexing() for project <%s> and configuratino <%s>.",//$NON-NLS-1$
						projectUrl, configurationUrl);
				logger.debug(msg);
			}
		} else {
			if (logger.isDebugEnabled()) {
				String msg = String.format("createProjectResources() is running in a transaction and skipped waitForIndexing() for project <%s> and configuratino <%s>.",//$NON-NLS-1$
						projectUrl, configurationUrl);
				logger.debug(msg);
			}
		}
	}
		
	/**
	 * Helper method to do the storage call to create the reasource
	 * @param p the creation context
	 * @param model the model about the well known type
	 * @return the created service response 
	 */
	private IServiceResponse createWellKnownInStorage(CoreParams p, Model model) {
		IServiceRequest serviceRequest;
		if (RepositoryVersion.is06Aware()) {
			// In 06-aware repositories the type is looked up in the model under this placeholder
			// URI, which is also used as the concept URI. The deserialized model must therefore
			// carry its type under that URI.
			String resourceURI= RRCConstants.Service.Types.getFrontingUrl("EMPTY_TYPE_PLACEHOLDER"); //$NON-NLS-1$
			TypeParams typeParams = new TypeParams();
			typeParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
			typeParams.setType(model.getResource(resourceURI));
			// Validation is skipped because these are imported well known types, and range
			// references may point at types created earlier in this same change set.
			typeParams.setSkipValidationDuringTypeImport(true);
			typeParams.setConceptUri(resourceURI);
			typeParams.setProjectContext(p.getProjectContext());
			typeParams.setComponent(p.getComponent());
			typeParams.setPreauthorizedUser();
			typeParams.setConfigurationUri(p.getConfigurationUri());
			typeParams.setMappingChangeSet(p.getMappingChangeSet());
			typeParams.setMappingChangeSetDescription(p.getMappingChangeSetDescription());
			serviceRequest = ITypeService.CREATE.create(typeParams);
			
		} else {
			// In older repositories the whole model is stored as raw RDF/XML at the types fronting
			// URL instead of going through the type service.
			StorageParams params = new StorageParams()
			.setURI(RRCConstants.Service.Types.getFrontingUrl())
			.setContentType(HttpContentTypes.RdfXml.getMimeType())
			.setStream(RDFWriterUtil.serializeModelToUTF8Stream(model))
			.setProjectContext(p.getProjectContext())
			.setPreauthorizedUser();
			// allow mapping
			params.setMappingChangeSet(p.getMappingChangeSet());
			params.setConfigurationUri(p.getConfigurationUri());
			params.setComponent(p.getComponent());
			params.setMappingChangeSetDescription(p.getMappingChangeSetDescription());
			serviceRequest = IStorageService.CREATE.create(params);
		}
		return serviceRequest.execute();
	}
	

	/**
	 * Find be well known via a query using the sameAs reference ie <a
	 * href="http://www.w3.org/2001/XMLSchema#string">http://www.w3.org/2001/XMLSchema#string</a>
	 * with a projectUrl - ie 'urn:com.ibm.rqm:project:123456'. Note that there
	 * is no unique constraint on this value, so it is possible that this could
	 * return multiple values.
	 * <p>
	 * Here is the query fragment this generates
	 * <p>
	 * <code>resourceContext=&lt;urn:com.ibm.rqm:project:123456&gt; and owl:sameAs=&lt;http://www.w3.org/2001/XMLSchema#string&gt;</code>
	 * <br>
	 * <code>and namespace=&lt;https://&lt;serverurl&gt;/types&gt;</code>
	 * 
	 * @param projectUrl
	 *            source project/context
	 * @param configurationUrl
	 *            configuration to query in
	 * @param sameAs
	 *            the owl property to use in the query
	 * @return URL to Jena model of type info
	 */
	public String getWellKnownAbsoluteUrl(String projectUrl, String configurationUrl, String sameAs) {
		StringBuilder query = new StringBuilder();

		// The resourceContext clause is left out when there is no project, which widens the search
		// to every context in the configuration.
		if (projectUrl != null) {
			query.append("resourceContext=<").append(projectUrl).append("> and ");//$NON-NLS-1$ //$NON-NLS-2$
		}
		// The namespace clause limits matches to resources under the types fronting URL on this
		// server.
		query.append("owl:sameAs=<").append(sameAs).append(">").append(" and namespace=<").//$NON-NLS-1$ //$NON-NLS-2$
				append(((IConfig)Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL()).append("/").//$NON-NLS-1$
				append(RRCConstants.Service.Types.getFrontingName()).append(">"); //$NON-NLS-1$
			
		Map<String, String[]> queryParamMap = getQueryParams(projectUrl);
		QueryParams queryParams = new QueryParams().setPreauthorizedUser().setConfigurationUri(configurationUrl);
		QueryResults queryResults = QueryServiceUtil.query(query.toString(),
				new String[] { "jazz:resourceLocation" }, new String[] {//$NON-NLS-1$
						"owl=" + XmlNamespaces.OWL.getURL() },//$NON-NLS-1$
				new RestParams().setPreauthorizedUser(), queryParams, queryParamMap, true);
		
		if (logger.isDebugEnabled()) {
			String msg = String.format("getWellKnownAbsoluteUrl() found <%s> results for query <%s> and project <%s> and configuration <%s>",//$NON-NLS-1$
					queryResults == null ? 0 : queryResults.getResults().size(), query, projectUrl, configurationUrl);
			logger.debug(msg);
		}
		if (queryResults != null) {
			if (queryResults.getResults().isEmpty()) {
				logger.debug("CRRRS4121W getWellKnownAbsoluteUrl query for sameAs " + sameAs + //$NON-NLS-1$
						" and context " + projectUrl + " returned no results");//$NON-NLS-1$ //$NON-NLS-2$
			}
			// return the first one
			Iterator i = queryResults.getResults().iterator();
			if (i.hasNext()) {
				Result result = (Result) i.next();
				// Only the first result is returned. No unique constraint exists, so with
				// duplicates the choice depends on the query's result order.
				String uri = result.getBindingByName("resource").getUri();//$NON-NLS-1$
				return uri;
			} else {
				if (logger.isDebugEnabled()) {
					String msg = String.format("getWellKnownAbsoluteUrl() did not return a uri for sameAs <%s>, project <%s> and configuration <%s>.",//$NON-NLS-1$
							sameAs, projectUrl, configurationUrl);
					logger.debug(msg);
				}
			}

		} else {
			// A null result set is logged as an error, while an empty one is only logged at debug
			// level. Both cases return null.
			logger.error("CRRRS4142E getWellKnownAbsoluteUrl query for sameAs " + sameAs + //$NON-NLS-1$
					" and context " + projectUrl + " returned empty result set");//$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
}

/*
 * Serves system definitions (language definitions, translators, resource definitions, search
 * paths, function and version definitions) to clients as XML and JSON, and accepts XML saves and
 * slug-based deletes. Reads, deletes and history lookups go to the model service fetched through
 * getService, often after the mapping service has translated the incoming UUID. Each save method
 * runs as a process ProjectOperation: advice is checked first, and only when it is not an error
 * does the operation run updateSystemDefinition, which parses the XML, maps it onto a new or
 * working-copy model item and saves it. Clients that report an older foundation version get stored
 * values carried over, or are refused, so that fields those clients never send are not lost. Query
 * helpers run SPARQL through a legacy manager and then the JFS query API, and query cache content
 * is stored per type in JFS storage.
 */
package com.ibm.team.enterprise.internal.systemdefinition.service;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.ibmi.systemdefinition.common.ibmi.IIBMiTranslator;
import com.ibm.team.enterprise.internal.systemdefinition.service.nls.Messages;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryAPI;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtilAPI;
import com.ibm.team.enterprise.jfs.commons.sdk.QueryResults;
import com.ibm.team.enterprise.rdf.query.common.IDependencyQueryService;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
import com.ibm.team.enterprise.rdf.query.common.select.result.IQueryResults;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.systemdefinition.common.EnterpriseProcessConstantsResolver;
import com.ibm.team.enterprise.systemdefinition.common.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.IScopedProperty;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionParser;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionQueryCache;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionService;
import com.ibm.team.enterprise.systemdefinition.common.ITranslatorEntry;
import com.ibm.team.enterprise.systemdefinition.common.IVariable;
import com.ibm.team.enterprise.systemdefinition.common.SystemDefinitionQueryCache;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMappingService;
import com.ibm.team.enterprise.systemdefinition.common.model.IConcatenation;
import com.ibm.team.enterprise.systemdefinition.common.model.IDDAllocation;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPathHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelFactory;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelPackage;
import com.ibm.team.enterprise.systemdefinition.common.model.mapper.ISystemDefinitionModelMapper;
import com.ibm.team.enterprise.systemdefinition.common.model.mapper.SystemDefinitionModelMapperRegistry;
import com.ibm.team.enterprise.systemdefinition.common.parsers.SystemDefinitionHandleParser;
import com.ibm.team.enterprise.systemdefinition.common.parsers.SystemDefinitionParserFactory;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionQueryGenerator;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.zos.systemdefinition.common.IDataSetDefinition;
import com.ibm.team.enterprise.zos.systemdefinition.common.IZosTranslator;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The only instance state is the lock map; every collaborator (model, mapping, process, repository
 * and query services) is fetched through getService where it is used, so each public method can be
 * called on its own without any setup call first.
 */
public class SystemDefinitionService extends AbstractService implements ISystemDefinitionService {

    public static final String INDEXING_RULES_RDF_RESOURCE_PATH = "/com/ibm/team/enterprise/internal/systemdefinition/service/indexing_rules.rdf"; //$NON-NLS-1$

	/**
	 * Shared static logger used by every debug and error message in this class, including the
	 * enter and exit trace helpers.
	 */
	public static EnterpriseLog logger = new EnterpriseLog(SystemDefinitionService.class);
	
	/** {@link HashMap} to hold the SystemDefinition Query Cache Synchronization Objects. */
	private final Map<String, Object> fQueryCacheSynchMap = new HashMap<String, Object>();
	
	/**
	 * Property key under which an IBM i translator's placeholder search path is parked;
	 * preserveSearchPathProperty writes it, and restoreSearchPathProperty reads it and then
	 * removes it.
	 */
	private final String LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY = "legacy.client.search.path.property.key"; //$NON-NLS-1$

	/**
	 * Wraps the default JFS client built for this service and its component id; protected so that
	 * a subclass can supply a different client.
	 */
	protected JfsSystemDefinitionClient makeJfsClient() throws Exception {
		return new JfsSystemDefinitionClient(JfsClientUtilAPI.makeDefaultClient(this, getComponentId()));
	}

	private JfsQueryAPI makeJfsQueryUtil() throws Exception {
		// The dependency query service's index update wait time is multiplied by 1000 before it
		// becomes the query timeout, so a wait time of 30 gives 30000; the long literal keeps the
		// product in long arithmetic.
		long timeout = ((IDependencyQueryService)this.getService(IDependencyQueryService.class)).getIndexUpdateWaitTime();
		return new JfsQueryAPI(this, getComponentId(), timeout*1000L);
	}
	
	@Override
	public String runSelectQuery(String sparql) throws TeamRepositoryException {
		// Delegates with a null if-modified-since value.
		return runSelectQuery2(sparql, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public String runSelectQuery2(String sparql, String ifModifiedSince) throws TeamRepositoryException {
		// Evaluates the SPARQL only through the legacy manager, using the server query and
		// repository item services, and returns the parsed definitions as one string.
		SystemDefinitionLegacyQueryManager qManager = new SystemDefinitionLegacyQueryManager(sparql, (IServerQueryService) getService(IServerQueryService.class),(IRepositoryItemService) getService(IRepositoryItemService.class));
		ISystemDefinition[] definitions = qManager.runSPARQLQuery();
		return qManager.parseResults(definitions);
	}

	@Override
	public IQueryResults runQuery(String sparql) {
		// Delegates with a null if-modified-since value.
		return runQuery2(sparql, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public IQueryResults runQuery2(String sparql, String ifModifiedSince) {
		// Logs the query and the if-modified-since value at debug level before anything runs.
		logger.debug("SystemDefinitionService.runQuery2 - " + "sparql[" + sparql + "] ifModifiedSince[" + ifModifiedSince + "]");

		QueryResults results;
		try {
			// Run the legacy query before the JFS query
			SystemDefinitionLegacyQueryManager qManager = new SystemDefinitionLegacyQueryManager(sparql, (IServerQueryService) getService(IServerQueryService.class),(IRepositoryItemService) getService(IRepositoryItemService.class));
			qManager.runSPARQLQuery();

			// The JFS query utility is built anew for each call, so the index wait time current at
			// call time sets each query's timeout.
			JfsQueryAPI queryUtil = makeJfsQueryUtil();
			// execute the query
			results = queryUtil.query(sparql,null, ifModifiedSince, -1);
		} catch (Exception e) {
			// Any failure, whether in the legacy query, in building the utility or in the JFS
			// query, is logged and becomes a null result, so callers of runQuery and runQuery2
			// must handle null rather than an exception.
			logger.error(e.getMessage());
			return null;
		}
		
		logger.debug("SystemDefinitionService.runQuery2 done.");
		
		// The JFS QueryResults object is handed back through the IQueryResults interface by cast.
		return (IQueryResults)results;
	}

	@Override
	@Deprecated
	public String deleteSystemDefinition(String systemDefinitionSlug) throws TeamRepositoryException {
		// The slug is split into ids; the first is used as the item UUID and the second is passed
		// as the second lookup argument, so the parsed array must hold at least two entries.
		String[] uuids = SystemDefinitionUtil.parseIdsFromSlug(systemDefinitionSlug);
		ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
		ISystemDefinition def = svce.findSystemDefinition(uuids[0], uuids[1], null);
		// When no definition matches, nothing is deleted and the request fails with an exception
		// naming the slug; on success the deleted item's UUID is returned as confirmation.
		if (def != null) {
			svce.deleteDefinition(def);
			return def.getItemId().getUuidValue();
		}
		throw new TeamRepositoryException(NLS.bind("Deletion request failed. No system definition found for the given slug: {0}", systemDefinitionSlug));	
	}

	@Override
	@Deprecated
	public String deleteLanguageDefinition(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// The slug is turned into a handle of the named type, the model service deletes it, and
		// the handle's item UUID is returned; the later delete methods follow the same pattern
		// with their own type string.
		ILanguageDefinitionHandle handle = (ILanguageDefinitionHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "languagedefinition");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}

	@Override
	@Deprecated
	public String deleteResourceDefinition(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// Same handle-based delete as above, for the resourcedefinition type.
		IResourceDefinitionHandle handle = (IResourceDefinitionHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "resourcedefinition");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}


	@Override
	@Deprecated
	public String deleteSearchPath(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// Same handle-based delete, for the searchpath type.
		ISearchPathHandle handle = (ISearchPathHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "searchpath");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}

	@Override
	@Deprecated
	public String deleteTranslator(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// Same handle-based delete, for the translator type.
		ITranslatorHandle handle = (ITranslatorHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "translator");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}
	
	@Override
	public String deleteFunctionDefinition(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// Not deprecated, unlike the delete methods above it, but it uses the same slug-to-handle
		// delete with the functiondefinition type.
		IFunctionDefinitionHandle handle = (IFunctionDefinitionHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "functiondefinition");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}
	
	@Override
	public String deleteVersionDefinition(String slug, String projectAreaUUID) throws TeamRepositoryException {
		// Same slug-to-handle delete with the versiondefinition type.
		IVersionDefinitionHandle handle = (IVersionDefinitionHandle) SystemDefinitionUtil.createSystemDefinitionHandleFromSlug(slug, "versiondefinition");
		if (handle != null) {
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			svce.deleteDefinition(handle);
		}
		return handle.getItemId().getUuidValue();
	}

	@Override
	@Deprecated
	public String getSystemDefinition(String uuid, String type) throws TeamRepositoryException {
		// Passes a null revision to the revision-aware lookup.
		return getSystemDefinitionWithRevision(uuid, null, type);
	}

	@Override
	@Deprecated
	public String getSystemDefinitionWithRevision(String uuid, String revision, String type) throws TeamRepositoryException {
		// The incoming UUID is first mapped through the mapping service and the lookup uses the
		// mapped value, while both error messages below still quote the caller's original UUID.
		String targetUuid = ((ISystemDefinitionMappingService)this.getService(ISystemDefinitionMappingService.class)).getMappedUuid(uuid, type);
        // Map the type
        IItemType itemType = SystemDefinitionUtil.convertToItemType(type);
        // An unrecognized type string yields no item type, which falls through to the not-found
        // exception at the end of the method.
        if (itemType != null) {
            ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);

        	// Force fetch complete
            ISystemDefinition def = svce.findSystemDefinitionComplete(targetUuid, revision, itemType);
            if (def != null) {
            	// Build the definition XML
                ISystemDefinitionParser parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(def);
                if (parser != null) {
                    return parser.convertToXml(def);
                }
                throw new TeamRepositoryException(NLS.bind("Unable to build the content for the system definition with UUID {0}. Parser not available", uuid));
            }
        }
        throw new TeamRepositoryException(NLS.bind("Unable to find the system definition with UUID {0}", uuid));
	}

	@Override
	@Deprecated
	public String updateSystemDefinition(String systemDefinitionSlug, String systemDefinitionXML) throws TeamRepositoryException {
		String[] uids = SystemDefinitionUtil.parseIdsFromSlug(systemDefinitionSlug);
		// Only the first id from the slug is used here; a null or empty first id skips straight to
		// the final exception.
		if (uids[0] != null && !uids[0].isEmpty()) {
			// first fetch ALL properties of the system definition
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
			// A null result means no stored definition exists yet, which sends the code down the
			// create branch below.
			ISystemDefinition newSysDef = svce.findSystemDefinitionComplete(uids[0], null, null);
			// Parse the system definition xml
			ISystemDefinitionParser parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(systemDefinitionXML);
			if (parser == null) {
				// Try to detect if we got a resource definition instead.
				parser = new SystemDefinitionParserFactory().getResourceDefinitionParser(systemDefinitionXML);
			}
			if (parser != null) {
				// oldSysDef holds the definition parsed from the incoming XML, and newSysDef is
				// the stored model item that receives its values.
				com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition oldSysDef = parser.parse(systemDefinitionXML);
				if (oldSysDef != null) {
					if (newSysDef == null) {
						// The system definition did not already exist. We need
						// to create it.
						// No working copy to make, so instead create a new
						// system definition handle
						// of the correct type and obtain a modifiable version
						// of it.
						IItemType type = SystemDefinitionUtil.convertToItemType(oldSysDef.getType(), oldSysDef.getPlatform());
						// The item type comes from the parsed type and platform, so the created
						// item is of the concrete model class that matches the XML.
						newSysDef = (ISystemDefinition) type.createItem();
						// we must enable modification on this new object
						ItemUtil.unprotect((ItemHandle) newSysDef);
						// Set the correct id to maintain the uuid
						ItemHandleImpl impl = (ItemHandleImpl) newSysDef;
						// Setting the item id from the parsed UUID gives the new item the identity
						// named in the XML instead of a freshly generated one; this needs the
						// unprotect call just before and is followed by protect.
						impl.setItemId(UUID.valueOf(oldSysDef.getUuid()));
						// protect it again
						newSysDef.protect();
					} else {
						// standard case, the sys def exists and we
						// modify a working copy of it
						newSysDef = (ISystemDefinition) newSysDef.getWorkingCopy();
					}
					// The mapper is chosen by the parsed type and platform; it receives the model
					// service, copies the parsed values onto the model item, and only then is the
					// item saved.
					ISystemDefinitionModelMapper mapper = SystemDefinitionModelMapperRegistry.getInstance().getMapperForTypePlatform(oldSysDef.getType(), oldSysDef.getPlatform());
					if (mapper != null) {
						mapper.setService(svce);
						mapper.updateMappedDefinition(oldSysDef, newSysDef);
						// Commit the system definition
						svce.saveDefinition(newSysDef);
						// Returns the saved item's UUID, which saveSystemDefinition passes back to
						// its callers as report data.
						return newSysDef.getItemId().getUuidValue();
					}
					// A type and platform pair with no registered mapper is reported with the
					// parsed name and UUID, and nothing is saved.
					throw new TeamRepositoryException(NLS.bind("Unable to map the JFS system definition {0} ({1}) to an EMF handler",
							oldSysDef.getName(), oldSysDef.getUuid()));
				}
			}
		}
		throw new TeamRepositoryException(NLS.bind("Unable to update the system definition with slug {0}", systemDefinitionSlug));
	}


	@Override
	@Deprecated
	public String getSystemDefinitionRevision(String systemDefinitionSlug)
			throws TeamRepositoryException {
		String[] uids = SystemDefinitionUtil
				.parseIdsFromSlug(systemDefinitionSlug);
		// Same lookup as updateSystemDefinition, but the stored definition is serialized back to
		// XML; a null or empty first id, a missing definition or a missing parser all end in the
		// exception below.
		if (uids[0] != null && !uids[0].isEmpty()) {
			// first fetch the system definition
			ISystemDefinitionModelService svce = (ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class);
			ISystemDefinition newSysDef = svce
					.findSystemDefinitionComplete(uids[0], null, null);
			if (newSysDef != null) {
				// Serialize the system definition and return it
				ISystemDefinitionParser parser = new SystemDefinitionParserFactory()
						.getSystemDefinitionParser(newSysDef);
				if (parser != null) {
					return parser.convertToXml(newSysDef);
				}
			}
		}
		throw new TeamRepositoryException(NLS.bind(
				"Unable to find the system definition with slug {0}", systemDefinitionSlug));
	}

	@Override
	@Deprecated
	public String saveResourceDefinition(String slug, String xmlContent,String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		// Saves a resource definition under the data set definition operation id and action ids,
		// so the process rules configured for data set definitions apply to it.
		return saveSystemDefinition(slug, xmlContent, projectAreaUUID, isNew, "com.ibm.teamz.dsdef.server.saveDataSetDefinition", EnterpriseProcessConstantsResolver.SAVE_DATA_SET_DEFINITION_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_DATA_SET_DEFINITION_OPERATION_MODIFY_ACTION);

	}
	
	@Override
	public String saveSearchPath(String slug, String xmlContent,String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		// After a successful save deleteQueryCache is called for the searchpath type; an exception
		// from the save skips that call.
		String lastModified = saveSystemDefinition(slug, xmlContent, projectAreaUUID, isNew, "com.ibm.team.enterprise.systemdefinition.searchPath.saveSearchPath", EnterpriseProcessConstantsResolver.SAVE_SEARCH_PATH_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_SEARCH_PATH_OPERATION_MODIFY_ACTION);
		deleteQueryCache("searchpath");
		return lastModified;
	}


	@Override
	public String saveTranslator(String slug, String xmlContent,String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		// Translators go through the generic process-governed save with no query cache call
		// afterwards.
		return saveSystemDefinition(slug, xmlContent, projectAreaUUID, isNew, "com.ibm.teamz.langdef.server.saveTranslator", EnterpriseProcessConstantsResolver.SAVE_TRANSLATOR_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_TRANSLATOR_OPERATION_MODIFY_ACTION);
	}

	/**
	 * If the translator contains property ${...} as the search path, remove it from the search path location
	 * and save it on the property LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY.
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void preserveSearchPathProperty(IIBMiTranslator translator) {
		// Example: a search path of "${SP}" is stored under the legacy key and the translator's
		// search path becomes null; a path such as "lib/${SP}" does not start with "${" and is
		// left alone.
		String searchPath = translator.getSearchPath();
		if(searchPath!=null && searchPath.startsWith("${") && searchPath.endsWith("}")) {
			translator.getProperties().put(LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY, searchPath);
			translator.setSearchPath(null);
		}
	}

	/**
	 * If property ${...} existed in the searchPath, restore it from the property LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY
	 * and remove the property LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY
	 */
	@SuppressWarnings("deprecation")
	private void restoreSearchPathProperty(IIBMiTranslator translator) {
		String searchPath = translator.getSearchPath();
		// Only an empty, non-null search path triggers a restore; a null or non-empty path keeps
		// its current value.
		if(searchPath!=null && searchPath.isEmpty()) {
			if(translator.getProperties().containsKey(LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY)) {
				String searchPathProperty = translator.getProperties().get(LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY);
				// The stored value is checked again for the ${...} form before it is put back as
				// the search path.
				if(searchPathProperty != null && searchPathProperty.startsWith("${") && searchPathProperty.endsWith("}")) { //$NON-NLS-1$ //$NON-NLS-2$
					translator.setSearchPath(searchPathProperty);
				}
			}
		}
		// The legacy key is removed whether or not a restore happened, so the property is gone
		// after every call.
		translator.getProperties().remove(LEGACY_CLIENT_SEARCH_PATH_PROPERTY_KEY);
	}

	@Override
	public String saveLanguageDefinition(String slug, String xmlContent, String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		String lastModified = null;
		boolean useNewContent = false;
		String newXmlContent = null;
		// The compatibility pass runs only for updates from clients below foundation 6.0.2; new
		// definitions and newer clients save the incoming XML unchanged.
		if (!isNew && !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,2 })) {
			// If the client is older than 6.0.2, ensure consolidate logs 
			// is the same as what was set before, and keep it if it was true.
			ISystemDefinitionParser parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(xmlContent);
			ILanguageDefinition langDef = (ILanguageDefinition) parser.parse(xmlContent);
			
			// The stored version is fetched as XML through getSystemDefinition, which maps the
			// UUID and fetches the complete definition, then parsed into a second object to
			// compare against.
			String existingContent = getSystemDefinition(langDef.getUuid(), "languagedefinition");	
			ILanguageDefinition existingLangDef = (ILanguageDefinition) parser.parse(existingContent);
			// Only a stored true is carried over; a stored false leaves whatever the client sent.
			if (existingLangDef.isConsolidateLogs()) {
				langDef.setConsolidateLogs(true);
				useNewContent = true;
				logger.debug("Client is pre-602, retaining 'consolidate logs' on Language Definition '" + existingLangDef.getName() + "'"); //$NON-NLS-1$
			}

			// Version checks nest: a 6.0.1 client fails this test and gets only the
			// consolidate-logs fix, while a 5.0.0 client passes every test and gets all three
			// levels of fixes.
			if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,1 })) {
				// If the client is older than 6.0.1, ensure calculate impacts 
				// is the same as what was set before, and keep it if it was false.
				if (!existingLangDef.isCalculateImpacts()) {
					langDef.setCalculateImpacts(false);
					useNewContent = true;
					logger.debug("Client is pre-601, retaining 'calculate impacts' on Language Definition '" + existingLangDef.getName() + "'"); //$NON-NLS-1$
				}

				if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 5,0,1 })) {
					// the client is older than jazz 5.0.1, which did not 
					// send translator entry conditions or step names; retain 
					// the existing ones
					for (ITranslatorEntry e : langDef.getTranslators()) {
						if (e.getCondition() == null) {
							for (ITranslatorEntry f : existingLangDef.getTranslators()) {
								if (e.getKind().equals(f.getKind()) && e.getValue().equals(f.getValue()) && f.getCondition() != null) {
									e.setCondition(f.getCondition());
									useNewContent = true;
									logger.debug("Client is pre-501, retaining condition '" + f.getCondition() + "' on translator entry " + e.getValue()); //$NON-NLS-1$
									break;
								}
							}
						} else {
							logger.debug("Client is pre-501 but has a translator entry " + e.getValue() + " with an unexpected existing condition: '" + e.getCondition() + "'"); //$NON-NLS-1$
						}

						// Step names are filled by the same first-match rule, independently of
						// whether a condition was filled.
						if (e.getStepName() == null) {
							for (ITranslatorEntry f : existingLangDef.getTranslators()) {
								if (e.getKind().equals(f.getKind()) && e.getValue().equals(f.getValue()) && f.getStepName() != null) {
									e.setStepName(f.getStepName());
									useNewContent = true;
									logger.debug("Client is pre-501, retaining Step Name '" + f.getStepName() + "' on translator entry " + e.getValue()); //$NON-NLS-1$
									break;
								}
							}
						} else {
							logger.debug("Client is pre-501 but has a translator entry " + e.getValue() + " with an unexpected existing step name: '" + e.getStepName() + "'"); //$NON-NLS-1$
						}

					}

					// the client is older than jazz 5.0.1, which did not 
					// send scoped properties, assert that there are not any
					// scoped properties and restore them if they were there
					if (existingLangDef.getScopedProperties() != null && !existingLangDef.getScopedProperties().isEmpty()) {
						if (langDef.getScopedProperties() != null && !langDef.getScopedProperties().isEmpty()) {
							logger.debug("Client is pre-501 but has unexpected scoped properties on Language Definition '" + existingLangDef.getName() + "'"); //$NON-NLS-1$
						} else {
							useNewContent = true;
							logger.debug("Client is pre-501, retaining scoped properties on Language Definition '" + existingLangDef.getName() + "'"); //$NON-NLS-1$
							langDef.getScopedProperties().addAll(existingLangDef.getScopedProperties());
						}
					}

				}
			}

			// The definition is serialized again only when a value actually changed, so an
			// unchanged request saves the original XML text.
			if (useNewContent) {
				newXmlContent = parser.convertToXml(langDef);
			}
		}
		// The chosen XML passes through the process-governed save; the returned value is the saved
		// item's UUID as produced by updateSystemDefinition.
		lastModified = saveSystemDefinition(slug, useNewContent ? newXmlContent : xmlContent, projectAreaUUID, isNew, "com.ibm.teamz.langdef.server.saveLanguageDefinition", EnterpriseProcessConstantsResolver.SAVE_LANGUAGE_DEFINITION_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_LANGUAGE_DEFINITION_OPERATION_MODIFY_ACTION);
		deleteQueryCache("languagedefinition");
		return lastModified;
	}

	@Override
	public String saveFunctionDefinition(String slug, String xmlContent,String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		// Function definitions use their own operation and action ids, then call deleteQueryCache
		// for their type.
		String lastModified = saveSystemDefinition(slug, xmlContent, projectAreaUUID, isNew, "com.ibm.teamz.langdef.functionDefinition.saveFunctionDefinition", EnterpriseProcessConstantsResolver.SAVE_FUNCTION_DEFINITION_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_FUNCTION_DEFINITION_OPERATION_MODIFY_ACTION);
		deleteQueryCache("functiondefinition");
		return lastModified;
	}

	@Override
	public String saveVersionDefinition(String slug, String xmlContent,String projectAreaUUID, boolean isNew) throws TeamRepositoryException {
		// Version definitions follow the same save-then-deleteQueryCache sequence with their own
		// operation and action ids.
		String lastModified = saveSystemDefinition(slug, xmlContent, projectAreaUUID, isNew, "com.ibm.teamz.langdef.versionDefinition.saveVersionDefinition", EnterpriseProcessConstantsResolver.SAVE_VERSION_DEFINITION_OPERATION_CREATE_ACTION, EnterpriseProcessConstantsResolver.SAVE_VERSION_DEFINITION_OPERATION_MODIFY_ACTION);
		deleteQueryCache("versiondefinition");
		return lastModified;
	}

	/**
	 * Runs the save as a process operation so project area advisors can block it: the operation is
	 * advised first, and when advice is not an error it is advised again and executed, with run()
	 * doing the XML update; run returns no report, so the result comes back through report data.
	 */
	private String saveSystemDefinition(final String slug, final String xmlContent, String projectAreaUUID, final boolean isNew, String operationId,final String[] createActionIds,final String[] modifyActionIds) throws TeamRepositoryException {

		// The project area is fetched complete before its server process is requested.
		IProjectArea projectArea = getProjectArea(projectAreaUUID);

		IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(projectArea);
		
		// Anonymous operation that captures slug, XML, the isNew flag and both action id arrays,
		// which is why those parameters are final.
		AdvisableOperation op = new ProjectOperation(operationId, null, projectArea) {
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {

				// Calls the two-argument updateSystemDefinition, which parses, maps and saves, and
				// returns the saved item's UUID.
				String lastModified =   updateSystemDefinition(slug, xmlContent);
				if(lastModified != null){
					// Stores that UUID as the single report data entry, read back after execution.
					this.setReportData(new String[] { lastModified });
				}
				return null;
			}

			@Override
			public String[] getActions() throws TeamRepositoryException {
				// Process configuration is matched against the create actions for new definitions
				// and the modify actions otherwise.
				if (isNew) {
					return createActionIds;
				} else {
					return modifyActionIds;
				}
			}
			
		};

		// Evaluates the advisors without running the operation.
		IOperationReport report = serverProcess.advise(op);
		// severity 4 is an error
		if (report.getSeverity() != 4 ) {
			// Any severity other than 4 lets the save go ahead, so warnings do not block it; the
			// report from this second call is not examined, and the result is read from the report
			// data instead.
			serverProcess.adviseAndExecute(op);
			String[] data = op.getReportData();
			// When run stored no report data the method returns null.
			if(data == null || data.length == 0) return null;
			return data[0].toString();
		} else {
			// For a blocked save, the first info entry's description becomes the exception message
			// when there is one; otherwise the report's own description is used.
			if (report.getInfos().length > 0) {
				throw new TeamRepositoryException(report.getInfos()[0].getDescription());
			} else {
				throw new TeamRepositoryException(report.getDescription());
			}
		}		
	}


	/**
	 * Convenience method to retrieve a project area
	 */
	private IProjectArea getProjectArea(String projectAreaUUID) throws TeamRepositoryException {
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// The handle carries no state id, and the fetch asks for the complete item.
		IProjectAreaHandle projectAreaHandle  = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUUID), null);
		return (IProjectArea) repoService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	}

	
	@Override
	public String getDefaultLanguageDefinition(String filePath) throws TeamRepositoryException {
		// The model service chooses the language definition for the path; it is serialized with a
		// parser picked from that definition, and a missing definition or missing parser both
		// produce the same exception.
		ISystemDefinitionModelService svce = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
        com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition langDef = svce.getDefaultLanguageDefinition(filePath);
        if (langDef != null) {
        	// Build the language definition XML
            ISystemDefinitionParser parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(langDef);
            if (parser != null) {
                return parser.convertToXml(langDef);
            }
        }
        throw new TeamRepositoryException(NLS.bind("Unable to determine the default language definition for file {0}", filePath));
	}
	
	/**
	 * Normalize the file extension: the lower-cased text after the last '.', or the whole
	 * path if it has no '.'.
	 * 
	 * i.e
	 * C --> c
	 * .C --> c
	 * C.c --> c
	 * .C.c --> c
	 * C. --> null
	 * <blank> --> null
	 * 
	 * @param filePath
	 * @return the normalized extension, or null if it is blank
	 */
	public static String getNormalizedFileExtension(String filePath){
		// filePath must not be null. Trace for "src/Prog.CBL": the last '.' is at index 8 and 9 <
		// 12, so ext is "CBL", returned as "cbl".
		String ext = null;
		int lastIndexOf = filePath.lastIndexOf(".");
		if(lastIndexOf == -1){
			ext = filePath;
		}else if( lastIndexOf + 1 < filePath.length()){
			ext = filePath.substring(lastIndexOf + 1);
		}
		// safety valve - if the extension is blank return null
		if(ext == null || ext.isEmpty()) return null;
		return ext.toLowerCase();
	}

	@Override
	public String getFileExtensionMap() throws TeamRepositoryException {
		// return mapping of file extension to language definition id	
		JSONObject map = new JSONObject();
		String query = SystemDefinitionQueryGenerator.getSystemDefinitionsHaveDefaultOptionsQuery("languagedefinition", false);
		
		// The generated query runs through runSelectQuery3; rows lacking either a uuid or a
		// defaultPatterns binding are skipped below.
		List<SelectResult> results = runSelectQuery3(query);
		for (SelectResult result : results) {
			String uuid = null;
			String defaultPatterns = null;
			for (Binding binding : result.getBindings()) {
				if (binding.getName().equals("uuid")) { //$NON-NLS-1$
					uuid = binding.getValue();
				}
				else if (binding.getName().equals("defaultPatterns")) { //$NON-NLS-1$
					defaultPatterns = binding.getValue();
				}
			}
			if (uuid != null && defaultPatterns != null) {
				// Example: defaultPatterns " cbl, cob " is trimmed to "cbl, cob", split at commas,
				// and each piece is trimmed and upper-cased, giving keys "CBL" and "COB" for the
				// same UUID; a later row with the same pattern replaces the earlier mapping.
				String[] exts = defaultPatterns.trim().split(","); //$NON-NLS-1$
				for (String e : exts) {
					map.put(e.trim().toUpperCase(), uuid);
				}
			}
		}
		// Serializes the whole map as JSON text.
		return map.toString();
	}
	
	/**
	 * Evaluates the specified SPARQL as a select among system definitions,
	 * using {@link #runQuery(String)}.
	 * 
	 * @param sparql A SPARQL select query.
	 * @return {@link List} of {@link SelectResult} instances, containing the variable bindings from the query result.
	 */
	private List<SelectResult> runSelectQuery3(String sparql) throws TeamRepositoryException {		
		List<SelectResult> selectResults = null;
		
		try {
			// Goes through the ISystemDefinitionService obtained from getService rather than this
			// instance; runQuery returns null on failure, so getResults then throws, and the catch
			// below turns that into a TeamRepositoryException carrying the SPARQL text.
			IQueryResults results = ((ISystemDefinitionService) getService(ISystemDefinitionService.class)).runQuery(sparql);			
			selectResults = results.getResults();
		} catch (Exception e) {
			throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_ERROR_QUERY, sparql), e);
		}
		
		return selectResults;
	}
	
	/**
	 * Holder for one query row; a field stays null when its binding is absent from the row.
	 */
	private class SystemDefinitionDefaultPatternInfo {
		public String name;
		public String defaultPatterns;
		public String uuid;
	}
	
	private List<SystemDefinitionDefaultPatternInfo> getSystemDefinitionPatternInfos(List<SelectResult> selectResults, String pattern) throws TeamRepositoryException {
        // The result list is presized to the row count; only rows whose comma-separated default
        // patterns contain the given pattern are kept.
        List<SystemDefinitionDefaultPatternInfo> infos = new ArrayList<SystemDefinitionDefaultPatternInfo>(selectResults.size());
        
        for (SelectResult selectResult : selectResults) {
        	SystemDefinitionDefaultPatternInfo info = new SystemDefinitionDefaultPatternInfo();
        	
        	for (Binding binding : selectResult.getBindings()) {
        		if (binding.getName().equals("name")) { //$NON-NLS-1$
        			info.name = binding.getValue();
        		}
        		else if (binding.getName().equals("defaultPatterns")) { //$NON-NLS-1$
        			info.defaultPatterns = binding.getValue();
        		}
        		else if (binding.getName().equals("uuid")) { //$NON-NLS-1$
        			info.uuid = binding.getValue();
        		}
        	}
            if (hasPattern(info.defaultPatterns, pattern)) {
                infos.add(info);
            }
        }
        
        return infos;
	}
	
	private boolean hasPattern(String defaultPatterns, String testPattern) {
		// Each entry is trimmed before an exact, case-sensitive comparison: "cbl, cob" matches
		// "cob" but not "COB". defaultPatterns must be non-null.
		for (String pattern : defaultPatterns.split(",")) { //$NON-NLS-1$
			if (pattern.trim().equals(testPattern)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves the given content as a query cache resource on the server, for the given type.
	 *  
	 * @param type The system definition type - e.g. <code>languagedefinition</code>
	 * @param content The cached content.
	 * @return A {@link SystemDefinitionQueryCache} instance.
	 * @throws TeamRepositoryException
	 *  
	 * @see #deleteQueryCache(String)
	 * @see #getQueryCache(String)
	 */	
	private ISystemDefinitionQueryCache saveQueryCache(final String type, final String content) throws TeamRepositoryException {
		// The variable holds the negation of the read-only check, so the branch below stores
		// content only when the server is writable.
		boolean isReadOnlyMode = !((IReadOnlyModeService)getService(IReadOnlyModeService.class)).isReadOnlyMode();
		// The returned cache object is built from the given content whether or not anything is
		// stored.
		final SystemDefinitionQueryCache cache = new SystemDefinitionQueryCache(type, content);
		
		// don't attempt to save in readonly mode
		if (isReadOnlyMode) {
			JfsClientUtil clientApi;
			try {
				clientApi = JfsClientUtilAPI.makeDefaultClient(this, getComponentId());
				String slug = SystemDefinitionUtil.createSystemDefinitionQueryCacheSlug(type);
				
				try {
					// Create is tried first; any exception from it makes the code update the
					// resource at the same slug instead.
					clientApi.createResourceContentLocation("enterprise_systemdefinition", slug, content);
				} 
				catch (Exception e) {
					clientApi.updateResourceContentLocation("enterprise_systemdefinition", slug, content);
				}
				
			} catch (Exception e) {
				// Failures building the client or the slug, or from the update, are wrapped in a
				// TeamRepositoryException.
				throw new TeamRepositoryException(e);
				}
		}
		
		return cache;				
	}

	/**
	 * Does nothing; query caches are not deleted.
	 * 
	 * @param type The system definition type.
	 * 
	 * @see #saveQueryCache(String, String)
	 * @see #getQueryCache(String)
	 */	
	public void deleteQueryCache(final String type) {
	}

	/**
	 * Returns the content in {@link SystemDefinitionQueryCache} for the given type. 
	 * 
	 * @param type The system definition type - e.g. <code>languagedefinition</code>.
	 * @return A {@link SystemDefinitionQueryCache} instance, or null if none exists or it cannot be read.
	 * 
	 * @see #saveQueryCache(String, String)
	 * @see #deleteQueryCache(String)
	 */	
	private ISystemDefinitionQueryCache getQueryCache(String type) {
	
		ISystemDefinitionQueryCache cache = null;
		
		try {
		
			JfsClientUtil clientApi = JfsClientUtilAPI.makeDefaultClient(this, getComponentId());
	    	String slug = SystemDefinitionUtil.createSystemDefinitionQueryCacheSlug(type);
	    	
	    	// A missing resource returns null directly; any exception while building the client,
	    	// checking or reading also leaves the result null, so callers cannot tell a failure
	    	// from a missing cache.
	    	if (!clientApi.existsResource("enterprise_systemdefinition", slug)) {
	    		return null;
	    	} else {
	    		cache = new SystemDefinitionQueryCache(type, clientApi.getResourceContent("enterprise_systemdefinition", slug));
	    	}
	    	
		} catch (Exception e) {
			// no cache available
		}		

		return cache;
	}
	
	@Override
	public String getSystemDefinitionHandle(UUID definitionUUID, String type) throws TeamRepositoryException {	
		// Looks up one definition across all project areas and platforms, with usage type -1 and
		// archived items included; the JSON array holds only handles whose item id equals the
		// UUID, or is "[]" when none does.
		return getAllSystemDefinitionHandles(null, null, type, -1, true, null, definitionUUID, true);
	}
	
	@Override
	public String getAllSystemDefinitionHandles(UUID projectAreaUUID, String platform, String type, int usageType, boolean includeArchived, String ifModifiedSince) throws TeamRepositoryException {
		// This variant always orders by name within each type; only the Sorted variant lets a
		// caller turn sorting off.
		return getAllSystemDefinitionHandles(projectAreaUUID, platform, type, usageType, includeArchived, ifModifiedSince, null, true);
	}

	@Override
    public String getAllSystemDefinitionHandlesSorted(UUID projectAreaUUID, String platform, String type, int usageType, boolean includeArchived, String ifModifiedSince, boolean orderByName) throws TeamRepositoryException {
	    return getAllSystemDefinitionHandles(projectAreaUUID, platform, type, usageType, includeArchived, ifModifiedSince, null, orderByName);
    }

    private String getAllSystemDefinitionHandles(UUID projectAreaUUID, String platform, String type, int usageType, boolean includeArchived, String ifModifiedSince, UUID definitionUUID, boolean orderResultsByName) throws TeamRepositoryException {
        ISystemDefinitionModelService modelService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
        IProjectAreaHandle projectAreaHandle = null;
        
        // A null project area UUID leaves the handle null, and it is passed to the model service
        // as null.
        if (projectAreaUUID != null) {
        	projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUUID, null);
        }
        
        IItemType[] queryTypes = null;
        
        // Without a type, four types are queried in the fixed order language definition,
        // translator, resource definition, search path, and the JSON array keeps that grouping;
        // function and version definitions are listed only when named as the type.
        if (type != null && !type.isEmpty()) {
        	queryTypes = new IItemType[]{SystemDefinitionUtil.convertToItemType(type, platform)};
        } else {
        	queryTypes = new IItemType[]{com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition.ITEM_TYPE, ITranslator.ITEM_TYPE, IResourceDefinition.ITEM_TYPE, ISearchPath.ITEM_TYPE}; 
        }
        
        JSONArray jsonArray = new JSONArray();
        
        for (IItemType itemType : queryTypes) {
        	ISystemDefinition[] defs = null;
        	if (itemType.equals(IResourceDefinition.ITEM_TYPE)) {
        	    // Resource definitions also fetch their usage type, so the array is SMALL_PROFILE
        	    // plus one slot: with 5 profile names the array has 6, the copy fills indexes 0 to
        	    // 4 and the usage type name sits at index 5.
        	    String[] propertiesToFetch = new String[ISystemDefinition.SMALL_PROFILE.length + 1];
        	    propertiesToFetch[propertiesToFetch.length - 1] = ModelPackage.eINSTANCE.getResourceDefinition_UsageType().getName();
        	    System.arraycopy(ISystemDefinition.SMALL_PROFILE, 0, propertiesToFetch, 0, ISystemDefinition.SMALL_PROFILE.length);
        	    
                defs = modelService.findSystemDefinitions(itemType, projectAreaHandle, usageType, includeArchived, propertiesToFetch);
        	} else {
        	    defs = modelService.findSystemDefinitions(itemType, projectAreaHandle, usageType, includeArchived, ISystemDefinition.SMALL_PROFILE);
        	}
        	// Sort results so that they are always in alphabetical order (per type)
        	if (orderResultsByName && defs != null && defs.length > 0) {
        	    // Sorting is by name within one type only, so the output stays grouped by type.
        	    Arrays.sort(defs, new Comparator<ISystemDefinition>() {
        	        @Override
        	        public int compare(ISystemDefinition def1, ISystemDefinition def2) { 
        	            return def1.getName().compareTo(def2.getName());
        	        }
        	    });
        	}
        	for (ISystemDefinition systemDefinition : defs) {
        		// With a definition UUID given, every other item is skipped.
        		if (definitionUUID != null && !definitionUUID.equals(systemDefinition.getItemId())) {
        			continue;
        		}
        		if (platform != null) {
        			// Platform filter: "aix" excludes every item, "zos" keeps only z/OS platform
        			// objects, "ibmi" keeps only IBM i platform objects, and any other non-null
        			// value keeps all items.
        			if (platform.equals("aix") || //$NON-NLS-1$
        					(platform.equals("zos") && !(systemDefinition instanceof IZosPlatformObject)) || //$NON-NLS-1$
        					(platform.equals("ibmi") && !(systemDefinition instanceof IIBMiPlatformObject))) { //$NON-NLS-1$
        				continue;
        			}
        		}
        		
                // Each remaining definition is turned into a JSON handle by a new handle parser.
                jsonArray.add(new SystemDefinitionHandleParser().convertToJSON(systemDefinition));
        	}        	
        }
        
        return jsonArray.toString();
    }
	
	@Override
	public boolean hasSystemDefinitions(UUID projectAreaUUID, String platform, String type, int usageType, boolean includeArchived, String ifModifiedSince) throws TeamRepositoryException {
		// The JSON text is never empty ("[]" at least), so an empty array means no definitions
		// match.
		return !"[]".equals(getAllSystemDefinitionHandles(projectAreaUUID, platform, type, usageType, includeArchived, ifModifiedSince).trim());
	}
	
	/**
	 * Gets (and creates if it did not yet exist) the synchronization object to be used to serialize generating and saving
	 * query cache.
	 * 
	 * @param type
	 */
	private Object getQuerySynchObj(final String type) {
		// Lookup and insert happen under the map's monitor, so two threads asking for the same
		// type at once get the same lock object; nothing in this class removes entries, so each
		// type keeps one object for the service's lifetime.
		synchronized (fQueryCacheSynchMap) {
			Object o = fQueryCacheSynchMap.get(type);
			if (o == null) {			
				o = new Object();
				fQueryCacheSynchMap.put(type, o);
			}
			return o;
		}
	}
	
	/**
	 * Creates a JSON representation of the query result, in the format the Eclipse client expects.
	 * 
	 * @param selectResults List of {@link SelectResult}s from the query.
	 * @param type Type of result.
	 * @return JSON representation of query results in the format expected by the Eclipse client
	 */
	@SuppressWarnings("unchecked")
	private JSONArray createSystemDefinitionHandleJSON(List<SelectResult> selectResults, String type) {		
        JSONArray jsonArray = new JSONArray();
        
        // Null input gives an empty array.
        if (selectResults != null) {
            for (SelectResult result : selectResults) {
                JSONObject jsonObject = new JSONObject();
                for (Binding binding : result.getBindings()) {
                    // Each binding name becomes a JSON key with the binding's value.
                    jsonObject.put(binding.getName(),binding.getValue());
                }
                if (type != null) {
                	// A non-null type is written after the bindings, so it overrides any binding
                	// named "type".
                	jsonObject.put("type", type);
                }
                jsonArray.add(jsonObject);
            }
            
            return jsonArray;
        }
        
		return jsonArray;
	}
	
	/**
	 * This method determines if the server is responding to a request from a legacy client
	 * 
	 * @return true it's from a legacy client. False it's from a current client or a client that 
	 * doesn't use the raw service implementation connection 
	 */
	protected boolean isLegacyClient(){
		// True only when the request carries configuration versions and its foundation version is
		// below 4.0.2; a request with no version information is treated as current.
		if( getRequestingConfigurationVersions() != null &&	!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] {4, 0, 2 }) ){
			return true;
		}
		return false;
	}

	protected boolean isPublishTypeMissingClient(){
		// Same rule at 6.0.2: older clients that report versions count as missing the publish
		// type.
		if( getRequestingConfigurationVersions() != null &&	!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] {6, 0, 2 }) ){
			return true;
		}
		return false;
	}

	private void enter(String methodName) {
		// Debug trace marker: "+" marks method entry and "-" marks exit.
		logger.debug("+SystemDefinitionService." + methodName); //$NON-NLS-1$
	}
	private void exit(String methodName) {
		logger.debug("-SystemDefinitionService." + methodName); //$NON-NLS-1$
	}

	@SuppressWarnings("deprecation")
    @Override
    public ChangeLogDTO[] computeHistory(String sysDefUUID, String stateId, String type) throws TeamRepositoryException {
        // Resolve the mapped UUID first
        String targetUuid = ((ISystemDefinitionMappingService)this.getService(ISystemDefinitionMappingService.class)).getMappedUuid(sysDefUUID, type);
        // Unrecognized types, including function and version definitions, give a null handle and
        // so an empty history rather than an exception.
        ISystemDefinitionHandle handle = createHandle(targetUuid, stateId, type);
        if (handle == null) {
            return new ChangeLogDTO[0];
        }
        return ((ISystemDefinitionModelService)this.getService(ISystemDefinitionModelService.class)).computeHistory(handle);
    }

    /**
     * Method to create the correct handle type. You have to pass the type of the system definition 
     * that must be one of :
     * languagedefinition
     * resourcedefinition
     * translator
     * searchpath
     * 
     * @param sysDefUUID
     * @param stateId
     *            Can be null if you want to find the handle for the latest
     *            state
     * @param type
     * @return The handle for the type supported or null if the type is not
     *         recognized.
     */
    private ISystemDefinitionHandle createHandle(String sysDefUUID, String stateId,
            String type) {
        UUID itemId = UUID.valueOf(sysDefUUID);
        // A null or empty state id produces a handle with no state id.
        UUID optionalStateId = (stateId == null || stateId.isEmpty()) ? null : UUID.valueOf(stateId);
        ISystemDefinitionHandle handle = null;
        // Only four type strings are recognized; any other type returns null.
        if ("languagedefinition".equals(type)) {
            handle = (ILanguageDefinitionHandle) com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition.ITEM_TYPE.createItemHandle(
                    itemId, optionalStateId);
        } else if ("translator".equals(type)) {
            handle = (ITranslatorHandle) ITranslator.ITEM_TYPE.createItemHandle(itemId, optionalStateId);
        } else if ("searchpath".equals(type)) {
            handle = (ISearchPathHandle) ISearchPath.ITEM_TYPE.createItemHandle(itemId, optionalStateId);
        } else if ("resourcedefinition".equals(type)) {
            handle = (IResourceDefinitionHandle) IResourceDefinition.ITEM_TYPE.createItemHandle(itemId, optionalStateId);
        }
        return handle;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getLatestStateId(String sysDefUUID, String type) throws Exception {
        String targetUuid = ((ISystemDefinitionMappingService)this.getService(ISystemDefinitionMappingService.class)).getMappedUuid(sysDefUUID, type);
        UUID uuid = UUID.valueOf(targetUuid);
        // Unlike createHandle, the type is converted with convertToItemType; null is returned when
        // nothing is fetched or the fetched definition has no state id.
        IItemType itemType = SystemDefinitionUtil.convertToItemType(type);
        IItemHandle handle = itemType.createItemHandle(uuid, null);
        ISystemDefinition sysDef = ((ISystemDefinitionModelService)this.getService(ISystemDefinitionModelService.class)).fetchDefinition((ISystemDefinitionHandle)handle, null);
        if (sysDef != null && sysDef.getStateId() != null) {
            return sysDef.getStateId().getUuidValue();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Timestamp getModifiedDateByStateId(String sysDefUUID, String stateId, String type) throws TeamRepositoryException {
        // Resolve the mapped UUID first
        String targetUuid = ((ISystemDefinitionMappingService)this.getService(ISystemDefinitionMappingService.class)).getMappedUuid(sysDefUUID, type);
        // Null for unrecognized types, matching how computeHistory treats them.
        ISystemDefinitionHandle handle = createHandle(targetUuid, stateId, type);
        if (handle == null) {
            return null;
        }
        return ((ISystemDefinitionModelService)this.getService(ISystemDefinitionModelService.class)).getModifiedDateByStateId(handle);
    }
    
	@Override
    public void fixStorageAreaIndex() throws Exception {
    	// no-op
    }

    /**
     * Update the system definition by comparing all the properties of the old system definition
     * with the new system definition. This method will validate that the types and subtypes match. 
     * 
     * @param oldDef
     * @param newDef
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("deprecation")
    private void updateSystemDefinition(com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition oldDef, ISystemDefinition newDef) throws TeamRepositoryException {
        // The parsed type must be known to convertToItemType and compatible with the model item's
        // type per SystemDefinitionUtil.isTypeOf; otherwise the method throws.
        IItemType itemType = SystemDefinitionUtil.convertToItemType(oldDef.getType());
        // Check if the type of both definition are compatible. If so perform the update. Otherwise just throw an exception
        if (itemType != null && SystemDefinitionUtil.isTypeOf(itemType, newDef.getItemType())) {
            // Create a working copy for the definition
            newDef = (ISystemDefinition)newDef.getWorkingCopy();

            // First update the base type attributes.
            newDef.setArchived(oldDef.isArchived());
            newDef.setDescription(oldDef.getDescription());
            newDef.setName(oldDef.getName());
            // The project area handle is rebuilt from oldDef's project area UUID string with no
            // state id.
            newDef.setProjectArea((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(oldDef.getProjectAreaUuid()), null));
            // putAll merges: keys from oldDef overwrite, while keys only on newDef remain.
            newDef.getProperties().putAll(oldDef.getProperties());
            
            // Now update the specific parts of the definition based on its type
            switch (oldDef.getType()) {
                case "resourcedefinition":
                    com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition oldResource = (com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition)oldDef;
                    IResourceDefinition definition = (IResourceDefinition)newDef;
                    
                    // preserve the compact setting for downlevel clients
                    if (getRequestingConfigurationVersions() != null && !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,2 })) {
                    	if(oldResource instanceof IDataSetDefinition){
                    		IDataSetDefinition oldDSDef = (IDataSetDefinition) oldResource;
                    		com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition newDDef = (com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition) newDef;

		                	   if (oldDSDef.isCompact() != newDDef.isCompact()) {
								if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation",
										new int[] { 6, 0, 2 })) {
									newDDef.setCompact(oldDSDef.isCompact());
								}
		                	   }
                    	}
                    }

                    break;
                case "languagedefinition":                	
                	ILanguageDefinition oldLang = (ILanguageDefinition) oldDef;
                	com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition newLang = (com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition) newDef;

                	// Same version cascade as saveLanguageDefinition, here applied between the
                	// parsed definition oldLang and the model item newLang.
                	if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,2 })) {
                		// If the client is older than 6.0.2, ensure consolidate logs 
                		// is the same as what was set before, and keep it if it was true.
                		if (oldLang.isConsolidateLogs()) {
                			newLang.setConsolidateLogs(true);
                			logger.debug("Client is pre-602, retaining 'consolidate logs' on Language Definition '" + oldLang.getName() + "'"); //$NON-NLS-1$
                		}

                		if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,1 })) {
                			// If the client is older than 6.0.1, ensure calculate impacts 
                			// is the same as what was set before, and keep it if it was false.
                			if (!oldLang.isCalculateImpacts()) {
                				newLang.setCalculateImpacts(false);
                				logger.debug("Client is pre-601, retaining 'calculate impacts' on Language Definition '" + oldLang.getName() + "'"); //$NON-NLS-1$
                			}

                			if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 5,0,1 })) {
                				// the client is older than jazz 5.0.1, which did not 
                				// send translator entry conditions or step names; retain 
                				// the existing ones
                				for (ITranslatorEntry e : oldLang.getTranslators()) {
                					if (e.getCondition() == null) {
                						for (com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorEntry f : newLang.getTranslators()) {
                							if (e.getKind().equals(f.getKind()) && e.getValue().equals(f.getValue()) && f.getCondition() != null) {
                								e.setCondition(f.getCondition());
                								logger.debug("Client is pre-501, retaining condition '" + f.getCondition() + "' on translator entry " + e.getValue()); //$NON-NLS-1$
                								break;
                							}
                						}
                					} else {
                						logger.debug("Client is pre-501 but has a translator entry " + e.getValue() + " with an unexpected existing condition: '" + e.getCondition() + "'"); //$NON-NLS-1$
                					}

                					if (e.getStepName() == null) {
                						for (com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorEntry f : newLang.getTranslators()) {
                							if (e.getKind().equals(f.getKind()) && e.getValue().equals(f.getValue()) && f.getStepName() != null) {
                								e.setStepName(f.getStepName());
                								logger.debug("Client is pre-501, retaining Step Name '" + f.getStepName() + "' on translator entry " + e.getValue()); //$NON-NLS-1$
                								break;
                							}
                						}
                					} else {
                						logger.debug("Client is pre-501 but has a translator entry " + e.getValue() + " with an unexpected existing step name: '" + e.getStepName() + "'"); //$NON-NLS-1$
                					}

                				}

                				// the client is older than jazz 5.0.1, which did not 
                				// send scoped properties, assert that there are not any
                				// scoped properties and restore them if they were there
                				if (oldLang.getScopedProperties() != null && !oldLang.getScopedProperties().isEmpty()) {
                					if (newLang.getScopedProperties() != null && !newLang.getScopedProperties().isEmpty()) {
                						logger.debug("Client is pre-501 but has unexpected scoped properties on Language Definition '" + oldLang.getName() + "'"); //$NON-NLS-1$
                					} else {
                						logger.debug("Client is pre-501, retaining scoped properties on Language Definition '" + oldLang.getName() + "'"); //$NON-NLS-1$
                						newLang.getScopedProperties().clear();
                						for (IScopedProperty scopedProperty : oldLang.getScopedProperties()) {
                							com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty newProp = ModelFactory.eINSTANCE.createScopedProperty();
                							newProp.setName(scopedProperty.getName());
                							newProp.setValue(scopedProperty.getValue());
                							newProp.setCondition(scopedProperty.getCondition());
                							newLang.getScopedProperties().add(newProp);
                						}
                					}
                				}
                			} 
                		}
                	}                  
                	break;
                case "translator":
                	com.ibm.team.enterprise.systemdefinition.common.ITranslator oldTranslator =(com.ibm.team.enterprise.systemdefinition.common.ITranslator)oldDef;
                	ITranslator newTranslator = (ITranslator)newDef;
                	// These checks apply to legacy clients below 4.0.2 and to any client reporting
                	// a version below 6.0.2.
                	if(isLegacyClient()|| (getRequestingConfigurationVersions() != null && !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,2 }))){
                		// z/OS translators from clients below 5.0.1 have the ignore-once-for-build
                		// flag cleared; the nested checks after that only log.
                		if (com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition.Platform.zos.name().equals(oldTranslator.getPlatform()) && 
                				!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[]{5, 0, 1})) {
                    		
							logger.debug(
									"Need to remove property 'ignoreOnceForBuild' from z/OS translator: " + oldTranslator.getName()); //$NON-NLS-1$
                			newTranslator.setIgnoredOnceForBuild(false);
                			if (isLegacyClient()) {
                				logger.debug("Need to retrieve pattern information of output name from previous state, since this request is coming from legacy client"); //$NON-NLS-1$
                			}
                			if (isPublishTypeMissingClient() && oldTranslator instanceof IZosTranslator) {
                				logger.debug("Need to retrieve publishType and consolidateLog from previous state, since this request is coming from legacy client"); //$NON-NLS-1$
                			}
                		}

                		// pre-501 clients cannot handle conditions on concatenations or DD allocations
                		if (newTranslator instanceof com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator
                				&& getRequestingConfigurationVersions() != null
                				&& !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 5,0,1 })) {
                			// A z/OS translator with a non-empty condition on any concatenation or
                			// DD allocation cannot be saved by a client below 5.0.1; the save
                			// fails with the SaveTranslatorNewerClientRequired message.
                			for (IConcatenation existingConcat : ((com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator) newTranslator).getConcatenations()) {
                				if (existingConcat.getCondition() != null && !existingConcat.getCondition().isEmpty()) {
                					throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_SaveTranslatorNewerClientRequired, oldTranslator.getName()));
                				}
                			}
                			for (IDDAllocation existingAlloc : ((com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator) newTranslator).getDDAllocations()) {
                				if (existingAlloc.getCondition() != null && !existingAlloc.getCondition().isEmpty()) {
                					throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_SaveTranslatorNewerClientRequired, oldTranslator.getName()));
                				}
                			}
                		}

                		// Clients below 6.0.2 are likewise refused when the z/OS translator's call
                		// method is 3.
                		if (newTranslator instanceof com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator
                				&& getRequestingConfigurationVersions() != null
                				&& !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6,0,2 })
                				&& ((com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator) newTranslator).getCallMethod() == 3) {
                			throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_SaveTranslatorNewerClientRequired, oldTranslator.getName()));
                		}
                	}

                	// For every client the Ant snippet is copied and the variable list is
                	// replaced: cleared, then rebuilt in order with new model variables holding
                	// each name and value.
                	newTranslator.setAntSnippet(oldTranslator.getAntSnippet());
                	newTranslator.getVariables().clear();
                	List<IVariable> vbles = oldTranslator.getVariables();
                	for (IVariable vble : vbles) {
                		com.ibm.team.enterprise.systemdefinition.common.model.IVariable newVble = ModelFactory.eINSTANCE.createVariable();
                		newVble.setName(vble.getName());
                		newVble.setValue(vble.getValue());
                		newTranslator.getVariables().add(newVble);
                	}

                	break;
                // Other types, such as search paths, get only the base attributes copied above.
                default:
                    break;
            }
        } else {
            throw new TeamRepositoryException(
                    "Cannot update incompatible types");
        }
    }

    @Override
    public boolean isSMPEEnabled() {
    	// Delegates to the model service.
    	ISystemDefinitionModelService svce = (ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class);
    	return svce.isSMPEEnabled();
    }
}

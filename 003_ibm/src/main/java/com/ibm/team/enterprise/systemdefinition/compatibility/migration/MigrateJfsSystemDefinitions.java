/*
 * Migrates system definitions stored as JFS resources into EMF repository items, then moves their
 * mapping documents and turns off JFS indexing. migrate() builds a MigrationStatusMapper from a
 * JFS reporter and an EMF reporter. It walks the six item types in a fixed order, runs one
 * JfsDefinitionMigrator per pending definition and groups the returned reports by RESULT. It then
 * rewrites each stored mapping XML under its target item type name. activate() fills the service
 * fields that every later call relies on, and the JFS client and query helper are built lazily
 * once and shared by all later steps.
 */
package com.ibm.team.enterprise.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration.EmfDefinitionsReporter;
import com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration.JfsDefinitionMigrator;
import com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration.JfsDefinitionsReporter;
import com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration.MigrationStatusMapper;
import com.ibm.team.enterprise.internal.systemdefinition.service.JfsSystemDefinitionClient;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryAPI;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtilAPI;
import com.ibm.team.enterprise.migration.common.IEnterpriseMigrationService;
import com.ibm.team.enterprise.migration.common.IMigrationStatusInfo;
import com.ibm.team.enterprise.migration.service.AbstractMigrationTask;
import com.ibm.team.enterprise.migration.service.IMigrationTask;
import com.ibm.team.enterprise.rdf.query.common.IDependencyQueryService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMapping;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMappingService;
import com.ibm.team.enterprise.systemdefinition.common.mapping.SystemDefinitionMappingParser;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.compatibility.migration.IJfsDefinitionMigrationReport.RESULT;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedValue;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * System Definitions migration code from JFS implementation to EMF implementation.
 * This code handles the initial migration of legacy JFS System Definitions to EMF System Definitions items.
 */
public class MigrateJfsSystemDefinitions extends AbstractMigrationTask  implements IMigrationTask {

    /**
     * Shared by the reporters, the status mapper and every migrator, which all receive this same
     * logger, so their output lands in one log.
     */
    static public EnterpriseLog logger = new EnterpriseLog(MigrateJfsSystemDefinitions.class);
    /**
     * Resource that contains the indexing rules that need to be applied for emf-based system definitions
     */
    static public final String INDEXING_RULES_RDF_RESOURCE_PATH = 
    		"/com/ibm/team/enterprise/internal/systemdefinition/service/indexing_rules.rdf";
	
	/**
	 * Returned by getId(); the same string appears as the forceTasks value in the warning printed
	 * by migrate(), so the two must stay in step.
	 */
	private static final String TASK_ID =
			"com.ibm.team.enterprise.systemdefinition.compatibility.migration.MigrateJfsSystemDefinitions"; //$NON-NLS-1$
	
	/**
     * All possible system definition types that will be migrated in this particular order
     */
    public static final IItemType [] SYSDEFS_TYPES_TOMIGRATE_ORDERED =
    		new IItemType [] { 
    				IResourceDefinition.ITEM_TYPE,
    				ISearchPath.ITEM_TYPE,
    				ITranslator.ITEM_TYPE,
    				IFunctionDefinition.ITEM_TYPE,
    				IVersionDefinition.ITEM_TYPE,
    				ILanguageDefinition.ITEM_TYPE
    			};

    
    @Override
    public String getId() {
        return TASK_ID;
    }
    
    /**
     * Assigned in activate(); these stay null until it runs, so migrate() and the helpers assume
     * activation has already happened.
     */
    private ISystemDefinitionModelService fSysModelService;
    private IEnterpriseMigrationService fSysDefMigService;
    private ISystemDefinitionMappingService fSysDefMappingService;
    private IDependencyQueryService fDepQueryService;
    private ITransactionService fTransactionService;
    private IImpersonationService fImpersonationService;
    private IRepositoryItemService fRepoItemService;
    
    /**
     * Created on first use by makeJfsClient() and reused afterwards by the reporter, every
     * migrator, and the mapping and indexer helpers.
     */
    private JfsSystemDefinitionClient fJfsClient;
    /**
     * Created on first use by makeJfsQueryUtil(), which reads fDepQueryService and therefore also
     * needs activate() to have run.
     */
    private JfsQueryAPI fJfsQueryApi;
    
    /**
     * Consulted by getDatasetDefinitionHandle when its argument does not look like a UUID; a name
     * with no entry maps to null, which ends in a null handle.
     */
    private final Map<String, String> datasetMap = new LinkedHashMap<String, String>();
    /**
     * Plays the same name-to-UUID role for getFunctionDefinitionHandle that datasetMap plays for
     * data sets.
     */
    private final Map<String, String> functionMap = new LinkedHashMap<String, String>();
    
    
    /**
     * Calls super.activate() first, then looks up each service exactly once and keeps it in a
     * field for the lifetime of the task.
     */
    @Override
    protected void activate() {
        super.activate();
        fSysModelService = (ISystemDefinitionModelService)
                getService(ISystemDefinitionModelService.class);
        fSysDefMigService = (IEnterpriseMigrationService)
                getService(IEnterpriseMigrationService.class);
        fSysDefMappingService = (ISystemDefinitionMappingService)
                getService(ISystemDefinitionMappingService.class);
        fDepQueryService = (IDependencyQueryService)
                getService(IDependencyQueryService.class);
        fTransactionService = (ITransactionService)
        		getService(ITransactionService.class);
        fRepoItemService = (IRepositoryItemService)
        		getService(IRepositoryItemService.class);
        fImpersonationService = (IImpersonationService)
        		getService(IImpersonationService.class);
    }
    
    @Override
    public boolean migrate() 
            throws TeamRepositoryException {
    	
        // Lists are created only when the first report with a given RESULT arrives, so a missing
        // ERROR key means no definition failed.
        Map<RESULT, List<IJfsDefinitionMigrationReport>> reportsByResult = new HashMap<RESULT, List<IJfsDefinitionMigrationReport>>();
        MigrationStatusMapper migrationMapper = null;
        
        //Boolean indicating if migration completed OK. 
        boolean result = true;
        
        //Let's initialize reporters and mappers helper classes
        //If anything fails here, no need to continue migration
        try {
	        // Building the reporters also creates the cached query helper and JFS client; any
	        // failure here returns false before any definition is touched.
	        JfsDefinitionsReporter jfsReporter = new JfsDefinitionsReporter(logger, makeJfsQueryUtil(), makeJfsClient(), fSysDefMappingService);
	        EmfDefinitionsReporter emfReporter = new EmfDefinitionsReporter(logger, fSysModelService);
	        migrationMapper = new MigrationStatusMapper(logger, jfsReporter, emfReporter); 
        	
        } catch (Exception e) {
        	result = false;
        	logger.error("Error trying to initialize JFS system definitions migration data. Migration cannot be completed", e);
        	return result;
        }
        
    	// The migration order comes from SYSDEFS_TYPES_TOMIGRATE_ORDERED, so resource definitions
    	// are handled first and language definitions last.
    	IItemType [] types = SYSDEFS_TYPES_TOMIGRATE_ORDERED;
    	for ( IItemType typeToMig : types ) {	
    		List<ISystemDefinition> defsToMigForType = null;
    		try {
    			// If the lookup for one type throws, result becomes false and defsToMigForType
    			// stays null, so that type is skipped while the loop goes on to the next type.
    			defsToMigForType = migrationMapper.getSystemDefinitionsToMigrateByType(typeToMig);
    		} catch (Exception e) {
            	result = false;
            	logger.error(NLS.bind("Exception trying to get migration status information for type {0}. Migration cannot be completed", typeToMig.getName()), e);
    		}
    		if (defsToMigForType != null) {
    			for (ISystemDefinition defToMig : defsToMigForType) {
					
					//Let's try to migrate the definition
					JfsDefinitionMigrator migrator = new JfsDefinitionMigrator(logger, 
																		      fSysModelService, 
																		      makeJfsClient(), 
																		      fRepoItemService, 
																		      fTransactionService, 
																		      fImpersonationService,
																		      defToMig, 
																		      migrationMapper.checkAndGetDefinition(defToMig));
					// The migrator reports its outcome rather than throwing, so one failing
					// definition does not stop the rest of the loop.
					IJfsDefinitionMigrationReport migResult = migrator.migrateDefinition();
					
					//Let's put the results in the reports map by migration result
					List<IJfsDefinitionMigrationReport> reports = reportsByResult.get(migResult.getMigrationResult());
					// The list for a RESULT is created on first use, so each key in the map has at
					// least one report.
					if (reports == null) {
						reports = new ArrayList<IJfsDefinitionMigrationReport>();
						reportsByResult.put(migResult.getMigrationResult(), reports);
					}
					//Add result to its corresponding group
					reports.add(migResult);
				}
    		}
        }
    	
    	//At this point all system definitions are migrated.
    	//Now, we migrate the system definition mappings
    	try {
			// Mappings are migrated even when a type lookup failed earlier; an exception here only
			// clears result.
			migrateSystemDefinitionMappings();
		} catch (Exception e) {
        	result = false;
        	logger.error("Error trying to migrate system definition mappings. Migration cannot be completed", e);
		}
    	
    	//Let's check whether migration was successful for all definitions
    	//If there are no definitions with status ERROR, we disable indexing
        if (result && !reportsByResult.containsKey(RESULT.ERROR)) {
      		// Indexing is disabled only when result is still true and no report is ERROR;
      		// PARTIAL_MIGRATION reports do not block it. If result is false but there are no ERROR
      		// reports, neither branch runs, so nothing is disabled and no warning is logged.
      		disableIndexers("enterprise_systemdefinition");
      		disableIndexers("enterprise_systemdefinition_mapping");    		
    	} else if (reportsByResult.containsKey(RESULT.ERROR)) {
    		// The property named here re-runs this task; its value is the same string as TASK_ID.
    		logger.warn(new StringBuilder("Found errors trying to migrate some JFS system definitions.")
    					      .append(System.lineSeparator())
    					      .append("To force a re-run of this migration task specify the following server property value:")
    					      .append(System.lineSeparator())
    					      .append("com.ibm.team.enterprise.services.common.EnterpriseExtensionsMigrationTaskContext.forceTasks=com.ibm.team.enterprise.systemdefinition.compatibility.migration.MigrateJfsSystemDefinitions")
    					      .append(System.lineSeparator())
    					      .append("or setting the same value in the server Advanced Properties section").toString());
    	}
    	
    	//Output some statistics of migration
    	int attemptedMigration = migrationMapper.getSystemDefinitionsToMigrate().size();
    	// Worked example: with 10 definitions to migrate, 7 SUCCESS, 2 ERROR and 1
    	// PARTIAL_MIGRATION, the else branch logs "7 ... from a total of 10", then "2 ... failed"
    	// and "1 ... partially migrated".
    	int successfulMigration = reportsByResult.get(RESULT.SUCCESS) != null ? reportsByResult.get(RESULT.SUCCESS).size() : 0;
    	
    	if (attemptedMigration == successfulMigration) {
    		logger.info(NLS.bind("Completed successful migration of all the {0} JFS system definitions that needed to be migrated.", successfulMigration));
    	} else {
    		logger.info(NLS.bind("Completed successful migration of {0} JFS system definitions from a total of {1} that needed to be migrated.", successfulMigration, attemptedMigration));
    		int failed = reportsByResult.get(RESULT.ERROR) != null ? reportsByResult.get(RESULT.ERROR).size() : 0;
    		int partial = reportsByResult.get(RESULT.PARTIAL_MIGRATION) != null ? reportsByResult.get(RESULT.PARTIAL_MIGRATION).size() : 0;
    		if (failed > 0) {
    			logger.info(NLS.bind("{0} JFS system definitions failed to be migrated.", failed));
    		}
    		if (partial > 0) {
    			logger.info(NLS.bind("{0} JFS system definitions could only be partially migrated.", partial));
    		}
    	}
    	
        // result turns false only in the catch blocks, for setup, type lookup or mapping failures;
        // ERROR reports from single definitions still return true.
        return result;
    }

    /**
     * A failure while reading the status is logged and reported as not completed, so the caller
     * sees false rather than an exception.
     */
    public boolean hasMigrationCompleted() {
        try {
            boolean migrationCompleted =
                fSysDefMigService.getMigrationStatusInfo().isJfsToEmfSystemDefinitionMigrationCompleted();
            return migrationCompleted;
        } catch (TeamRepositoryException e) {
            logger.error("Error checking completion status of the system definitions migration from JFS to EMF ", e); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Reads the shared status info, sets the JFS-to-EMF flag and saves it back; nothing here
     * resets the flag.
     */
    public void completeMigration() throws TeamRepositoryException {
        IMigrationStatusInfo status = fSysDefMigService.getMigrationStatusInfo();
        status.setJfsToEmfSystemDefinitionMigrationCompleted(true);
        fSysDefMigService.saveMigrationStatusInfo(status);
    }

	/**
	 * Builds a handle only from a UUID-shaped string; any other value is first treated as a name
	 * and replaced by its datasetMap entry. A value that still is not UUID-shaped after that,
	 * including null from a missing entry, returns null.
	 */
	protected IDataSetDefinitionHandle getDatasetDefinitionHandle(String dataset) {
		IDataSetDefinitionHandle handle = null;
		if (dataset != null & dataset != "") {
			// Example: a value of "_" plus 22 allowed characters is used directly, while a name
			// such as "MYLIB" is swapped for whatever UUID string datasetMap holds for it.
			if (!isUUID(dataset)) {
				dataset = datasetMap.get(dataset);
			}
			if (isUUID(dataset)) {
				com.ibm.team.repository.common.UUID uuid = com.ibm.team.repository.common.UUID.valueOf(dataset);
				// The handle is built from the UUID alone, with null as the second argument, so no
				// item is read from the repository here.
				handle = (IDataSetDefinitionHandle)IDataSetDefinition.ITEM_TYPE.createItemHandle(uuid, null);
			}
		}
		return handle;
	}
	
	/**
	 * Mirrors getDatasetDefinitionHandle but resolves names through functionMap and creates
	 * function definition handles.
	 */
	protected IFunctionDefinitionHandle getFunctionDefinitionHandle(String function) {
		IFunctionDefinitionHandle handle = null;
		if (function != null & function != "") {
			if (!isUUID(function)) {
				function = functionMap.get(function);
			}
			if (isUUID(function)) {
				com.ibm.team.repository.common.UUID uuid = com.ibm.team.repository.common.UUID.valueOf(function);
				handle = (IFunctionDefinitionHandle)IFunctionDefinition.ITEM_TYPE.createItemHandle(uuid, null);
			}
		}
		return handle;
	}

	private void migrateSystemDefinitionMappings() 
			throws TeamRepositoryException {

		// One parser instance is reused for all six mapping types; each call below is independent,
		// and an exception from one stops the ones after it.
		SystemDefinitionMappingParser parser = new SystemDefinitionMappingParser();
		migrateSystemDefinitionMapping("resourcedefinition", IResourceDefinition.ITEM_TYPE, parser);
		migrateSystemDefinitionMapping("translator", ITranslator.ITEM_TYPE, parser);
		migrateSystemDefinitionMapping("languagedefinition", ILanguageDefinition.ITEM_TYPE, parser);
		migrateSystemDefinitionMapping("searchpath", ISearchPath.ITEM_TYPE, parser);
		migrateSystemDefinitionMapping("functiondefinition", IFunctionDefinition.ITEM_TYPE, parser);
		migrateSystemDefinitionMapping("versiondefinition", IVersionDefinition.ITEM_TYPE, parser);

	}

	/**
	 * Migrate the mapping of the system definition if it is related to the given type.
	 * @param type - The type of system definition that we need to migrate.
	 * @param targetType - The target type of system definition we want to migrate to.
	 * @param parser - The system definition mapping parser used to parse the content.
	 */
	private void migrateSystemDefinitionMapping(String type, IItemType targetType, SystemDefinitionMappingParser parser)
			throws TeamRepositoryException	{
		
		String mappingXML = null;
		ISystemDefinitionMapping mapping = null;
		
		// A null result means no mapping resource exists for this type, so nothing is changed.
		mappingXML = getMapping(type);
		if (mappingXML != null){
			mapping = parser.parse(mappingXML);
			// The mapping is rewritten only when it parses and its stored type key differs from
			// the target item type name. The old resource is deleted before the new one is saved
			// under the target name.
			if(mapping != null && !type.equals(targetType.getName())) {
				deleteMapping(type);
				saveMapping(parser.toXML(mapping), targetType.getName());
			}
		}	
	}

	/*
	  * Is the given system definition name an UUID ?
	  */
	public static boolean isUUID(String s) {
		// A UUID string here is 23 characters long: an underscore followed by 22 characters. The
		// cheap length and prefix checks run before the regex, which then checks the alphabet of
		// the remaining 22 characters.
		if (s == null || s.length() != 23)
			return false;
		if (!s.startsWith("_"))
			return false;
		// UUIDs use a Base64-like alphabet
		if (!s.matches("_[a-zA-Z0-9_-]{22}"))
			return false;
		return true;
	}

	/**
	 * Disable indexers for this storage area
	 * @param storageArea - The storage area for which we want to disable the indexer
	 * @throws TeamRepositoryException 	thrown by this service
	 */
	private void disableIndexers(String storageArea) throws TeamRepositoryException {
		// Setting the indexer to NONE takes effect only once saveResource persists the storage
		// area. A missing or deleted area returns quietly.
		JfsClientUtil jfsclient = makeJfsClient().getJfsClientUtil();
		IStorageArea sa = null;
		try {
			sa = jfsclient.getStorageArea(storageArea);
			if (sa == null || sa.isDeleted()) {
				return;
			}
			sa.setIndexer(IStorageArea.Indexer.NONE);
			jfsclient.saveResource(sa);
			logger.info("Disabling indexers on storage area " + storageArea);
		} catch (Exception e) {
			// Errors are never rethrown: gone or not-found resources are ignored silently and
			// other exceptions are logged only at debug level, so migrate()'s result does not
			// depend on this step.
			if (!(e instanceof ResourceGoneException) && !(e instanceof ResourceNotFoundException)) {
				logger.debug("Caught Exception during disabling of storage area " + storageArea, e);
			}
		}
	}

    /**
     * Returns the mapping XML for a type, or null when no resource is stored under its slug; any
     * failure is wrapped in a TeamRepositoryException.
     */
    private String getMapping(String type) throws TeamRepositoryException {

        /*
         * Read in the specified mapping.
         */
        JfsClientUtil jfsclient = makeJfsClient().getJfsClientUtil();
        // The resource name is derived from the type string, so the same type always reads, writes
        // and deletes the same resource.
        String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
        try {
            IResource resource = jfsclient.getResource("enterprise_systemdefinition_mapping", slug);
			if (resource != null) {
				InputStream stream = resource.getContent();
				StringBuffer buffer = new StringBuffer();
				byte[] bytes = new byte[1024];
				// Reads the content in chunks of up to 1024 bytes until read() returns -1,
				// decoding each chunk as UTF-8 and appending it to the buffer.
				for (int count = stream.read(bytes); count != -1; count = stream.read(bytes)) {
					buffer.append(new String(bytes, 0, count, "UTF-8"));
				}
				return buffer.toString();
			}
        } catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
        return null;
    }
    
	private void saveMapping(String xmlContent, String type) throws TeamRepositoryException {
		
		JfsClientUtilAPI jfsclient = makeJfsClient().getJfsClientUtil();
		
		/*
		 * Save the mapping.
		 */
		try {
			String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
			IResource resource;
			try	{
				// Tries to create the resource first and falls back to an update on any exception,
				// so saving works whether or not a mapping already exists under the target name.
				resource = jfsclient.createResource("enterprise_systemdefinition_mapping", slug, xmlContent);
			} catch (Exception e)	{
				resource = jfsclient.updateResource("enterprise_systemdefinition_mapping", slug, xmlContent);
			}
			if (resource != null) {
				// The modified time of the saved resource is published to the shared last-modified
				// value for the target type.
				updateObjectGridLastModified(convertDate2Long(resource.getModified()), type);
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);	
		}
	}

	private void deleteMapping(String type) throws TeamRepositoryException {
		
        try {
        	String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
    		JfsClientUtil jfsclient = makeJfsClient().getJfsClientUtil();
			// deleteResource returns the last-modified time as text, which is parsed and published
			// under the old type's key.
			String lastModified = jfsclient.deleteResource("enterprise_systemdefinition_mapping", slug);
			updateObjectGridLastModified(convertDate2Long(lastModified), type);
        } catch (Exception e)  {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Parses RFC 822 date text into epoch milliseconds; null or unparsable input yields 0L instead
     * of an exception.
     */
    private long convertDate2Long(String date) {
		try  {
			return DateFormatterUtil.getRFC822DateFormat().parse(date).getTime();
		} catch (Exception e) {
		}
		return 0L; 
	}
    
    /**
     * Formats the date as RFC 822 text and parses it back, so only whole seconds survive:
     * 12:00:00.750 becomes 12:00:00.000. A failure yields 0L.
     */
    private long convertDate2Long(Date date) {
		try  {
			String value = DateFormatterUtil.getRFC822DateFormat().format(date);
			return convertDate2Long(value);
		} catch (Exception e) {
		}
		return 0L; 
	}
    
    private void updateObjectGridLastModified(long lastModified, String systemDefinitionType) 
    		throws TeamRepositoryException {

	    IDistributedValue<Long> value = getObjectGridLastModifiedDistributedValue(systemDefinitionType);
		// The new time is written only if the holder still equals the value just returned by
		// get(); otherwise compareAndSet leaves it unchanged.
		value.compareAndSet(value.get(), lastModified);
	}
	
	private IDistributedValue<Long> getObjectGridLastModifiedDistributedValue(String systemDefinitionType)
			throws TeamRepositoryException { 
					     
		IDistributedOperationService distributedOperationService = (IDistributedOperationService) 
				getService(IDistributedOperationService.class);
	    // Each definition type gets its own holder, keyed by this class's runtime name,
	    // ".systemDefinitionMappingLastModified." and the type string, and stored as a Long
	    // through LongValueSerializer.
	    return distributedOperationService.getValueHolder(getClass().getName() + ".systemDefinitionMappingLastModified." + systemDefinitionType, 
	    		                                          new LongValueSerializer());
	 }
	
	
	private JfsQueryAPI makeJfsQueryUtil() {
		if (fJfsQueryApi == null) {
			long timeout = fDepQueryService.getIndexUpdateWaitTime();
			// The wait time from the dependency query service is multiplied by 1000 before it is
			// passed on, so a value of 30 becomes 30000.
			fJfsQueryApi = new JfsQueryAPI(this, getComponentId(), timeout * 1000); //set index down timeout
		}
		return fJfsQueryApi;
	}
	
	private JfsSystemDefinitionClient makeJfsClient() {
		if (fJfsClient == null) {
			// Wraps the default JFS client util for this component; this single instance is shared
			// by every caller of makeJfsClient().
			fJfsClient = new JfsSystemDefinitionClient((JfsClientUtilAPI)
					JfsClientUtilAPI.makeDefaultClient(this, getComponentId()));
		}
		return fJfsClient;
	}
}

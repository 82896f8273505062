package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Map JFS system definitions with their associated UUID and EMF definitions and check whether they need to be migrated.
 *
 */
public class MigrationStatusMapper {
	/* mapping of the JFS system definitions by UUID */
	private Map<UUID, ISystemDefinition> fJfsDefsByUuid;
	/* mapping of the EMF system definitions by UUID */
	private Map<UUID, com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition> fEmfDefsByUuid;
	/* mapping of the JFS system definitions by target item type (defines their future) */
	private Map<IItemType, List<ISystemDefinition>> fJfsDefsByFuture;
	
	/* JFS reporter, which can retrieve the JFS definitions, directly from SPARQL query */
	private JfsDefinitionsReporter fJfsReporter;
	/* EMF reporter, which can retrieve the EMF definitions */
	private EmfDefinitionsReporter fEmfReporter;
	
	/* to log the migration info */
	private EnterpriseLog fLogger;
	
	/**
	 * Set only after a full pass of computeMigrationStatus; if that pass throws, the next public
	 * call starts it again.
	 */
	private boolean fIsMappingDone;
	
	/**
	 * Constructor
	 * @param log Logger, which can be used to log info during the migration status computation 
	 * @param jfsReporter Reporter of the current JFS system definition, to compare them with
	 * 		  the EMF versions
	 * @param emfReporter Reporter of the current EMF system definition, which will be migrated from the
	 * 		  equivalent JFS ones.
	 */
	public MigrationStatusMapper(EnterpriseLog log, JfsDefinitionsReporter jfsReporter,
			EmfDefinitionsReporter emfReporter) {
		fJfsReporter = jfsReporter;
		fEmfReporter = emfReporter;
		fLogger = log;
		
		// Linked maps keep the order in which the JFS definitions were found, so the lists
		// returned follow that order.
		fJfsDefsByUuid = new LinkedHashMap<>();
		fEmfDefsByUuid = new LinkedHashMap<>();
		fJfsDefsByFuture = new LinkedHashMap<>();
		fIsMappingDone = false;
	}
	
	/**
	 * Get all the JFS system definitions to migrate
	 * @return list of all the JFS system definitions, which need to be migrated to the repository
	 * @throws TeamRepositoryException
	 */
	public List<ISystemDefinition> getSystemDefinitionsToMigrate() throws TeamRepositoryException {
		if (! fIsMappingDone) {
			computeMigrationStatus();
		}
		// A copy is returned so callers cannot change the cached mapping.
		return new ArrayList<>(fJfsDefsByUuid.values());
	}
	
	/**
	 * For an system definition type, 
	 * @param sysdefType Target item type of the JFS system definitions to get
	 * @return list of all the JFS system definitions, which need to be migrated to the repository and belong
	 * 		   to the system definition type
	 * @throws TeamRepositoryException
	 */
	public List<ISystemDefinition> getSystemDefinitionsToMigrateByType(IItemType sysdefType) throws TeamRepositoryException {
		if (! fIsMappingDone) {
			computeMigrationStatus();
		}
		// A type with nothing to migrate gives an immutable empty list, while known types give a
		// modifiable copy.
		if (! fJfsDefsByFuture.containsKey(sysdefType)) {
			return Collections.emptyList();
		}
		return new ArrayList<ISystemDefinition>(fJfsDefsByFuture.get(sysdefType));
	}
	
	/**
	 * Retrieve the associated EMF system definition for an JFS system definition (if any)
	 * @param jfsDefinition JFS system definition to lookup for the EMF version
	 * @return the EMF system definition associated to the JFS system definition or null if none
	 * @throws TeamRepositoryException
	 */
	public com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition checkAndGetDefinition(ISystemDefinition jfsDefinition) throws TeamRepositoryException {
		if (! fIsMappingDone) {
			computeMigrationStatus();
		}
		// The JFS UUID is used directly as the key; only definitions that need migration are in
		// this map, so others return null here.
		UUID emfUuid = UUID.valueOf(jfsDefinition.getUuid());
		return fEmfDefsByUuid.get(emfUuid);
	}
	
	private void computeMigrationStatus() throws TeamRepositoryException {
		fLogger.debug("Computing migration status - about to map JFS system definitions and EMF ones in the repository");
		List<ISystemDefinition> jfsDefs = fJfsReporter.getAllSystemDefinitions();
		fLogger.debug(NLS.bind("Found {0} JFS system definitions", jfsDefs.size()));
		Map<UUID, com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition> emfDefByUuid = fEmfReporter.getAllSystemDefinitionsByUuid();
		UUID emfUuid;
		com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition emfSysDef;
		IItemType itemType;
		List<ISystemDefinition> defsByFuture;
		for (ISystemDefinition jfsDef : jfsDefs) {
			emfUuid = UUID.valueOf(jfsDef.getUuid());
			// A definition needs migration when no EMF counterpart exists or the counterpart's
			// migrated state id differs from the JFS state id.
			emfSysDef = emfDefByUuid.get(emfUuid);
			// getMigratedStateId is dereferenced without a null check, so an EMF definition
			// without a migrated state id raises here.
			if (emfSysDef == null || ! emfSysDef.getMigratedStateId().equals(jfsDef.getStateId())) {
				// need to migrate that definition to the Jazz repository
				if (emfSysDef == null) {
					fLogger.debug(NLS.bind("JFS system definition {0} hasn't been migrated", jfsDef.getName()));
				} else {
					fLogger.debug(NLS.bind("JFS system definition {0} has been incompletely migrated. " 
							+ "Latest state needs to be migrated.", jfsDef.getName()));
				}
				// Definitions sharing a UUID overwrite each other in these maps, but each is still
				// appended to its type list below.
				fJfsDefsByUuid.put(emfUuid, jfsDef);
				// A null EMF value is stored on purpose, so checkAndGetDefinition returns null for
				// definitions never migrated.
				fEmfDefsByUuid.put(emfUuid, emfSysDef);
				// Grouping uses the target item type derived from the JFS type string, not that
				// string itself.
				itemType = SystemDefinitionUtil.convertToItemType(jfsDef.getType());
				defsByFuture = fJfsDefsByFuture.get(itemType);
				if (defsByFuture == null) {
					defsByFuture = new ArrayList<>();
					fJfsDefsByFuture.put(itemType, defsByFuture);
				}
				defsByFuture.add(jfsDef);
			}
		}
		fIsMappingDone = true;
	}
}

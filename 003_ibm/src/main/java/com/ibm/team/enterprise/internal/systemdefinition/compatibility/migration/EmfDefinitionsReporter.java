package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.compatibility.migration.MigrateJfsSystemDefinitions;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Reports all EMF definitions
 *
 */
public class EmfDefinitionsReporter {

	private ISystemDefinitionModelService fSysDefsService;
	private EnterpriseLog fLogger;
	private Map<IItemType, List<ISystemDefinition>> fSystemDefinitionsByEmfType;

	public EmfDefinitionsReporter(EnterpriseLog log,
			ISystemDefinitionModelService sysDefsModelService) {
		this.fSysDefsService = sysDefsModelService;
		this.fLogger = log;
	}

	/**
	 * Loads and returns all EMF system definitions of the types to migrate, grouped by type.
	 * @return All EMF system definitions of supported types.
	 * @throws TeamRepositoryException
	 */
	public Map<IItemType, List<ISystemDefinition>> getAllSystemDefinitionsByType()
			throws TeamRepositoryException {
		// Loaded once and cached; later calls return the same map, including changes callers made
		// to it.
		if (fSystemDefinitionsByEmfType == null) {
			fSystemDefinitionsByEmfType = new HashMap<IItemType, List<ISystemDefinition>>();
			fLogger.debug("Retrieving all the EMF system definitions"); //$NON-NLS-1$
			// Types outside the system definition namespace are skipped, so the map holds only
			// that model's types.
			for (IItemType type : MigrateJfsSystemDefinitions.SYSDEFS_TYPES_TOMIGRATE_ORDERED) {
				// If the item type does not belong to the system definition model, then skip it.
				if (!type.getNamespaceURI().equals("com.ibm.team.enterprise.systemdefinition")) { //$NON-NLS-1$
					continue;
				}
				// Retrieve all the definitions for that item type
				fLogger.debug(NLS.bind("Retrieving EMF system definitions of type {0}", type.getName())); //$NON-NLS-1$
				ISystemDefinition[] defs = fSysDefsService
						.findSystemDefinitions(type, null, -1, true, null);
				fLogger.debug(NLS.bind("Found {0} EMF system definitions of type {1}", defs.length, type.getName())); //$NON-NLS-1$
				// Lists are merged per type, so a type repeated in the ordered list gets its
				// definitions appended twice.
				List<ISystemDefinition> defsOfType = fSystemDefinitionsByEmfType.get(type);
				if (defsOfType == null) {
					defsOfType = new ArrayList<ISystemDefinition>();
					fSystemDefinitionsByEmfType.put(type, defsOfType);
				}
				defsOfType.addAll(Arrays.asList(defs));
			}
		}
		return fSystemDefinitionsByEmfType;
	}

	/**
	 * Returns all system definitions
	 * @return All system definitions
	 * @throws TeamRepositoryException
	 */
	public List<ISystemDefinition> getAllSystemDefinitions() throws TeamRepositoryException {
		Map<IItemType, List<ISystemDefinition>> defsByTypeMap = getAllSystemDefinitionsByType();
		List<ISystemDefinition> defs = new ArrayList<ISystemDefinition>();
		// The map is a HashMap, so the combined list follows no fixed type order.
		for (Map.Entry<IItemType, List<ISystemDefinition>> defsByTypeEntry : defsByTypeMap.entrySet()) {
			List<ISystemDefinition> defsByType = defsByTypeEntry.getValue();
			if (defsByType != null && !defsByType.isEmpty()) {
				defs.addAll(defsByType);
			}
		}
		return defs;
	}

	/**
	 * Return all system definitions by their ID
	 * @return All system definitions by their ID
	 * @throws TeamRepositoryException
	 */
	public Map<UUID, ISystemDefinition> getAllSystemDefinitionsByUuid() throws TeamRepositoryException {
		Map<UUID, ISystemDefinition> result = new HashMap<UUID, ISystemDefinition>();
		List<ISystemDefinition> allDefs = getAllSystemDefinitions();
		for (ISystemDefinition def : allDefs) {
			// Definitions sharing an item ID collapse to the last one seen.
			result.put(def.getItemId(), def);
		}
		return result;
	}

}

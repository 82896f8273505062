/*
 * Supplies a generation context whose used names and physical-name maps are collections handed in
 * by the caller. Several contexts built over the same collections therefore see each other's
 * names. The lookup methods read these maps and the remember methods write to them. Table names
 * are keyed by the physical schema name plus the upper-cased logical name.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SingleSchemaGenerationContext extends GenerationContext
{
	
	private final Set<String> usedNames;
	private final Set<String> unmodifiableUsedNames;
	
	private final Map<String, String> logicalToPhysical;
	
	private final Map<String, Map<IndexDescriptor, String>> indexMap;
	
	private final Map<String, String> keyMap;
	
	public SingleSchemaGenerationContext(IPersistentMappingService mappingService, String logicalName, String packageUri,
			Set<String> globalNames, Map<String, String> globalLogicalToPhysicalMap, Map<String, Map<IndexDescriptor, String>> globalIndexMap, Map<String, String> globalKeyMap)
	{
		super(mappingService, logicalName, packageUri);
		this.usedNames = globalNames;
		// A read-only view over the same set: names added through rememberUsedUniqueName show
		// through it, but callers of getUniqueNamesUsed cannot change it.
		unmodifiableUsedNames = Collections.unmodifiableSet(globalNames);
		logicalToPhysical = globalLogicalToPhysicalMap;
		this.indexMap = globalIndexMap;
		this.keyMap = globalKeyMap;
	
	}

	@Override
	protected Set<String> getUniqueNamesUsed()
	{
		return unmodifiableUsedNames;
	}

	@Override
	protected String getPhysicalNameForLogicalName(String logicalName) throws MappingException
	{
		ensureInitialized();
		// For schema "S" and logical name "users" the key is "S.USERS". Locale.ENGLISH keeps the
		// upper-casing the same whatever the default locale is.
		return logicalToPhysical.get(physicalSchemaName + "." + logicalName.toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$
	}
	
	@Override
	protected String getPhysicalNameForIndex (String tableName, IndexDescriptor desc) throws MappingException {
		ensureInitialized();
		Map<IndexDescriptor, String> tbMap = indexMap.get(tableName);
		// A table with no map yields null, just as an unknown descriptor does.
		if(tbMap == null) {
			return null;
		}
		return tbMap.get(desc);
	}
	
	@Override
	protected String getPhysicalNameForKey (String tableName) throws MappingException {
		// Reads keyMap directly, without calling ensureInitialized.
		return keyMap.get(tableName);
	}
	
	@Override
	protected void ensureInitialized() throws MappingException {
		try
		{
			getSchemaName();
		}
		catch (TeamRepositoryException e)
		{
			throw new MappingException(e.getMessage(), e);
		}
	}

	@Override
	protected void rememberUsedUniqueTableName(String logicalName, String physicalName)
	{
		// Uses the same key format as getPhysicalNameForLogicalName, so a later lookup finds this
		// name.
		logicalToPhysical.put(physicalSchemaName + "." + logicalName.toUpperCase(Locale.ENGLISH), physicalName); //$NON-NLS-1$
		rememberUsedUniqueName(physicalName);
	}

	@Override
	protected void rememberUsedUniqueName(String physicalName)
	{
		// Adds to the caller's shared set.
		usedNames.add(physicalName);
	}
	

}

/*
 * Keeps one mapping XML document per system definition type as a JFS resource and uses it to
 * redirect definition UUIDs to target UUIDs. Types are normalized first, so z/OS and IBM i
 * variants share one mapping, one slug and one timestamp key. Saving and deleting require Jazz
 * admin permission and also record the resource's modification time in a shared distributed value.
 * getMappedUuid compares that value with the timestamp on its cached mapping object and rereads
 * the mapping from JFS only when the two differ. When no mapping is stored for a type, an empty
 * one is cached and used.
 */
package com.ibm.team.enterprise.internal.systemdefinition.service.mapping;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.common.mapping.SystemDefinitionMapping;
import com.ibm.team.enterprise.internal.systemdefinition.service.nls.Messages;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtilAPI;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMapping;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMappingService;
import com.ibm.team.enterprise.systemdefinition.common.mapping.SystemDefinitionMappingParser;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiSearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiTranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class SystemDefinitionMappingService extends AbstractService implements ISystemDefinitionMappingService {
	
	private static EnterpriseLog LOGGER = new EnterpriseLog(SystemDefinitionMappingService.class);
	/**
	 * Caches parsed mappings per service instance, keyed by normalized type. Each entry carries
	 * the distributed timestamp it was last checked against.
	 */
	private Map<String, ISystemDefinitionMapping> typeMappingCache = new HashMap<String, ISystemDefinitionMapping>(5);
	
	/**
	 * A null or empty type does not throw; the call only logs a warning and, at debug level, the
	 * rejected content.
	 */
	public void saveMapping(String xmlContent, String type) throws TeamRepositoryException {
		if (type != null && !type.isEmpty()){
			if (!hasPermission()) {
				throw new PermissionDeniedException(Messages.SystemDefinitionMappingService_NO_PERMISSION_TO_SAVE);
			}
	
			JfsClientUtilAPI clientApi = JfsClientUtilAPI.makeDefaultClient(this, getComponentId());
			try {
				// The slug comes from the normalized type, so every variant of a type writes the
				// same resource.
				type = normalizeType(type);
				String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
				IResource resource = null;
				
				// Any exception from create, not only one caused by an existing resource, leads to
				// an update attempt, and an update failure is wrapped below.
				try {
					// create the mapping content
					resource = clientApi.createResource("enterprise_systemdefinition_mapping", slug, xmlContent);
				} catch (Exception e) {
					// content already exist - so overwrite it
					resource = clientApi.updateResource("enterprise_systemdefinition_mapping", slug, xmlContent);
				}
				
				// Stores the resource's modification time, at one-second resolution and 0 if it
				// cannot be converted. Cached mappings are reread on their next use unless the new
				// value equals the old one.
				if (resource != null){
					//encode with RFC 822 format
					updateObjectGridLastModified(convertDate2Long(resource.getModified()), 
							normalizeType(type));
				}
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			LOGGER.warn("An attempt was made to save a mapping with 'null' type");
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(NLS.bind("The raw content that attempted to be saved is {0}{1}", System.lineSeparator(), xmlContent));
			}
		}
	}

	/**
	 * Returns null for a null or empty type, and also when JFS holds no resource for the
	 * normalized type's slug.
	 */
	public String getMapping(String type) throws TeamRepositoryException {
		if (type == null || type.isEmpty()){
			LOGGER.warn("An attempt was made to request mapping for a type with a 'null' type");
			return null;
		}
		JfsClientUtilAPI clientApi = JfsClientUtilAPI.makeDefaultClient(this, getComponentId());
		type = normalizeType(type);
		String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
		try {
			IResource resource = clientApi.getResource("enterprise_systemdefinition_mapping", slug);
			if (resource != null) {
				InputStream stream = resource.getContent();
				StringBuffer buffer = new StringBuffer();
				byte[] bytes = new byte[1024];
				// Reads up to 1024 bytes at a time until read returns -1, decoding each chunk as
				// UTF-8 and appending it.
				int count = stream.read(bytes);
				while (count != -1) {
					buffer.append(new String(bytes, 0, count, "UTF-8")); //$NON-NLS-1$
					count = stream.read(bytes);
				}
				return buffer.toString();
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		return null;
	}
	
	/**
	 * Returns null when no mapping is stored; otherwise it parses the XML text into a mapping
	 * object.
	 */
	protected ISystemDefinitionMapping getMappingObject(String type) throws TeamRepositoryException {
		type = normalizeType(type);
		String mappingContent = getMapping(type);
		if (mappingContent == null){
			return null;
		}
		return new SystemDefinitionMappingParser().parse(mappingContent);
	}

	@Override
	public String getMappedUuid(String uuid, String type) throws TeamRepositoryException {
		// A null or unparsable UUID, or a missing type, returns the input unchanged, so callers
		// always get a usable value back.
		if (uuid == null || !isValidUUID(uuid)){
			LOGGER.warn("An attempt was made to check for system definition mapping with a 'null' or invalid UUID");
			return uuid;
		}
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug(NLS.bind("Get system definition mapped uuid for: {0}", uuid));
		}
		if (type == null || type.isEmpty()){
			LOGGER.warn("An attempt was made to check for system definition mapping specifying a 'null' or empty type");
			return uuid;
		}
		
		// normalize the type in case JFS types such as ibmi are used
		type = normalizeType(type);
		
		String targetUuid = uuid;
		// The distributed timestamp is read on every call, even on a cache hit, because it alone
		// decides freshness.
		ISystemDefinitionMapping mapping = typeMappingCache.get(type);
		long objectGridLastModified = getObjectGridLastModified(type);
		
		// Example: cached lastModified 1000 and grid value 2000 means a reread. A grid value that
		// was never set reads as 0, and a cached mapping stamped 0 counts as current.
		boolean needs2ToReadMapping = mapping == null || !isUp2Date(mapping, objectGridLastModified);
		LOGGER.debug("needs to read mapping from JFS: "+ needs2ToReadMapping);
		if (needs2ToReadMapping){
			mapping = getMappingObject(type);
		}
		
		//use an empty mapping when none is stored for this type
		if (mapping == null){
			// Caching an empty mapping stops repeated JFS reads for a type that has no mapping,
			// until the timestamp changes.
			mapping = new SystemDefinitionMapping(type);
		}
		
		// The mapping is stamped with the timestamp read before the content was fetched. If a save
		// lands in between, the older stamp no longer matches and the next call rereads.
		mapping.setLastModified(objectGridLastModified);
		typeMappingCache.put(type, mapping);
		
		// UUID.valueOf cannot fail here because isValidUUID already accepted the string. With no
		// mapping entry, the original UUID is returned.
		UUID foundUUID = mapping.getTargetUuid(UUID.valueOf(uuid));
		if(foundUUID != null){
			targetUuid = foundUUID.getUuidValue();
		}
		LOGGER.debug("targetUuid: "+ targetUuid);
		return targetUuid;		
	}
	
	/**
	 * A string is valid only if UUID.valueOf accepts it; null, empty or malformed input gives
	 * false.
	 */
	private boolean isValidUUID(String value){
		boolean isValid = false;
		if (value != null && !value.equals("")){
			try{
				UUID.valueOf(value);
				isValid = true;
			} catch (Exception e){
				// not a valid UUID
			}
		}
		return isValid;
	}
	
	/**
	 * Returns true if the admin audit returns normally and false if it throws
	 * PermissionDeniedException.
	 */
	public boolean hasPermission() {
		//at this point only admins have permission
		try {
			IPermissionService permissionService = getService(IPermissionService.class);
			permissionService.auditJazzAdmins(this.getClass().getSimpleName(), "Modify system definition mapping"); //$NON-NLS-1$
			return true;
		} catch (PermissionDeniedException e) {
			//no-op
		}
		return false;
	}

	private IDistributedOperationService.IDistributedValue<Long> getObjectGridLastModifiedDistributedValue(String systemDefinitionType) throws TeamRepositoryException {
		systemDefinitionType = normalizeType(systemDefinitionType);
		IDistributedOperationService distService = getService(IDistributedOperationService.class);
		// The key is the runtime class name plus ".systemDefinitionMappingLastModified." plus the
		// normalized type, so a subclass uses different keys from this class.
		IDistributedOperationService.IDistributedValue<Long> objectGridValue = distService.getValueHolder(this.getClass().getName() + ".systemDefinitionMappingLastModified." + systemDefinitionType, new LongValueSerializer()); //$NON-NLS-1$
		return objectGridValue;
	}
	
	/**
	 * Find out if the mapping content needs to be refreshed from JFS
	 */
	protected boolean isUp2Date(ISystemDefinitionMapping mapping, long objectGridLastModified) throws TeamRepositoryException{
		LOGGER.debug("is mapping uptoday: "+ (mapping.getLastModified() == objectGridLastModified) + " (" + mapping.getLastModified() + " --> "+ objectGridLastModified+")");
		// Freshness uses exact equality, not ordering, so any change, even to an earlier time or
		// to 0, triggers a reread.
		if (mapping.getLastModified() == objectGridLastModified){
			return true; 
		}
		return false;
	}
	
	/**
	 * Update the last modified timestamp for the group of system definitions that are mapped using this mapping instance
	 */
	protected void updateObjectGridLastModified(long lastModified, String systemDefinitionType) throws TeamRepositoryException{
		LOGGER.debug("update timestamp in object grid: "+ lastModified);
		systemDefinitionType = normalizeType(systemDefinitionType);
		IDistributedOperationService.IDistributedValue<Long> value = getObjectGridLastModifiedDistributedValue(systemDefinitionType);
		// Sets the new value only if the holder still holds what get returned a moment earlier.
		value.compareAndSet(value.get(), lastModified);
	}
	
	/**
	 * Retrieve the last modified timestamp from the Object Grid for the group of system definitions that are mapped using this mapping instance
	 */
	protected long getObjectGridLastModified(String systemDefinitionType) throws TeamRepositoryException{
		// Defaults to 0 when there is no value holder or no value has been stored yet.
		long lastModified = 0;
		systemDefinitionType = normalizeType(systemDefinitionType);
		IDistributedOperationService.IDistributedValue<Long> value = getObjectGridLastModifiedDistributedValue(systemDefinitionType);
		if (value != null) {
			Long longObject = value.get();
			if (longObject != null) {
				lastModified = value.get().longValue();
			}
		}
		LOGGER.debug("get timestamp from object grid: "+ lastModified);
		return lastModified;
	}
	
	/**
	 * Convert the RFC 822 formatted date string to a long value
	 * @param date -- string representing the RFC 822 formatted date
	 * @return the long date value, or 0 on error
	 */
	private long convertDate2Long(String date){
		long value = 0;
		try{
			value = DateFormatterUtil.getRFC822DateFormat().parse(date).getTime();
		} catch (Exception e){
			//on error return 0
		}
		return value;		
	}
	
	/**
	 * Convert the {@link Date} to a long value by way of its RFC 822 format.
	 * Timestamp resolution 1 second.
	 * @param date 
	 * @return the long date value, or 0 on error
	 */
	private long convertDate2Long(Date date){
		long value = 0;
		try{
			String value2 = DateFormatterUtil.getRFC822DateFormat().format(date);
			value = convertDate2Long(value2);
		} catch (Exception e){
			//on error return 0
		}
		return value;		
	}

	/** 
	 * Remove the mapping file for the given system definition type
	 */
	public void deleteMapping(String type) throws TeamRepositoryException {
		if (!hasPermission()) {
			throw new PermissionDeniedException(Messages.SystemDefinitionMappingService_NO_PERMISSION_TO_SAVE);
		}		
		// Runs before the try, so an exception from normalizing, such as one caused by a null
		// type, propagates unwrapped.
		type = normalizeType(type);
		try {
			String slug = SystemDefinitionUtil.createSystemDefinitionMappingSlug(type);
			JfsClientUtilAPI clientApi = JfsClientUtilAPI.makeDefaultClient(this, getComponentId());
			String lastModified = clientApi.deleteResource("enterprise_systemdefinition_mapping", slug);
			
			//now have to update the ObjectGrid for this mapping
			updateObjectGridLastModified(convertDate2Long(lastModified), type);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Convert the type to the {@link IItemType#getName()};
	 * @param type - the system definition type, can be either given in the IItemType format, or JFS format, such as ibmi
	 * @return the system definition type in the {@link IItemType} format
	 */
	private String normalizeType(String type){
		String result = null;
		// Legacy mode applies when the requesting configuration versions are known and
		// com.ibm.team.jazz.foundation is older than 6.0.4. It first tries SystemDefinitionUtil's
		// item-type conversion.
		boolean isLegacy = 
				(getRequestingConfigurationVersions() != null && 
				 !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[]{6,0,4})) ? true : false;
		if (isLegacy){
			IItemType targetType = SystemDefinitionUtil.convertToItemType(type);
			if (targetType != null){
				result = targetType.getName();
			}
		}
		// Used when not in legacy mode or when the legacy conversion found nothing. For example,
		// the IZosTranslator or IIBMiTranslator item type name becomes the ITranslator name. A
		// null type throws here.
		if (!isLegacy || result == null) {
			if (type.equals(IZosLanguageDefinition.ITEM_TYPE.getName()) ||
					type.equals(IIBMiLanguageDefinition.ITEM_TYPE.getName())){
				result = ILanguageDefinition.ITEM_TYPE.getName();
			} else if (type.equals(IZosTranslator.ITEM_TYPE.getName()) ||
					type.equals(IIBMiTranslator.ITEM_TYPE.getName())){
				result = ITranslator.ITEM_TYPE.getName();
			} else if (type.equals(IDataSetDefinition.ITEM_TYPE.getName()) ||
					type.equals(IIBMiResourceDefinition.ITEM_TYPE.getName())){
				result = IResourceDefinition.ITEM_TYPE.getName();
			} else if (type.equals(IIBMiSearchPath.ITEM_TYPE.getName())){
				result = ISearchPath.ITEM_TYPE.getName();
			}
		}
		// A type that matches no rule is returned exactly as given.
		return (result == null) ? type : result;
	}
}

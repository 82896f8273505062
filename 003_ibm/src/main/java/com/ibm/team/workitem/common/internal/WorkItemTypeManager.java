/*
 * Supplies the work item types of a project area and keeps the attributes those types declare in
 * step with the repository. Types come from two sources: extension registry contributions, read
 * once into a static list, and the type elements of the project area's process configuration,
 * which readElement turns into WorkItemType objects. computeCustomAttributeConfiguration parses
 * custom attribute definitions and their category assignments from the same configuration. Its
 * result feeds the per-category attribute lists attached to each type, the value provider
 * configurations, and updateAttributes, which creates, edits and saves attributes. Four maps keyed
 * by project area id hold derived data, and readConfigurationItems and doFlushCache clear them so
 * they are rebuilt from current configuration.
 */
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.CachableConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.model.WorkItemCommonPlugin;
import com.ibm.team.workitem.common.internal.model.WorkItemType;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * <p>Manager for work item type configurations.
 * Work item types are read from the <code>workItemType</code> extension point and from the XML data that
 * belongs to the process configuration data point <code>com.ibm.team.workitem.configuration.workItemTypes</code>,
 * which also holds the custom attribute definitions of the types.</p>
 */
public class WorkItemTypeManager extends ConfigurationItemManager<WorkItemType> {

	/**
	 * Name of the configuration element under the extension point below that the static
	 * initializer accepts as a type contribution; elements with other names are ignored.
	 */
	public static final String EXTENSION_NAME = "workItemType"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_ID = "com.ibm.team.workitem.common.workItemType"; //$NON-NLS-1$
	
	/**
	 * Attribute names shared by the extension markup and the process configuration XML;
	 * readElement reads the same keys as the static initializer.
	 */
	public static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
	public static final String CATEGORY_ATTRIBUTE = "category"; //$NON-NLS-1$
	public static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	public static final String EXTERNAL_URI_ATTRIBUTE = "externalURI"; //$NON-NLS-1$
	public static final String ICON_ATTRIBUTE = "icon"; //$NON-NLS-1$
	public static final String DIMMEDICON_ATTRIBUTE = "dimmedicon"; //$NON-NLS-1$
	/**
	 * Child element whose name attribute supplies an alternative name for a type; for configured
	 * types the aliases also go into the per-area list of type names.
	 */
	public static final String ALIAS_ELEMENT = "alias"; //$NON-NLS-1$

	/**
	 * all work item types, from extension point definitions
	 */
	private static final List<WorkItemType> TYPES = new ArrayList<WorkItemType>();
	static {
		// Runs once when the class loads; if the extension point is not registered, the list stays
		// empty and only configured types exist.
		IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint(EXTENSION_POINT_ID);
		if (point != null) {
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] workItemTypeelements = extensions[i].getConfigurationElements();
				for (int j = 0; j < workItemTypeelements.length; j++) {
					IConfigurationElement element = workItemTypeelements[j];
					if (element.getName().equals(EXTENSION_NAME)) {
						String typeID = element.getAttribute(ID_ATTRIBUTE);
						String typeCategory = element.getAttribute(CATEGORY_ATTRIBUTE);
						String displayName = element.getAttribute(NAME_ATTRIBUTE);
						IConfigurationElement[] aliasesElements = element.getChildren(ALIAS_ELEMENT);
						List<String> aliases = new ArrayList<String>();
						for (IConfigurationElement aliaseElement : aliasesElements) {
							aliases.add(aliaseElement.getAttribute(NAME_ATTRIBUTE));
						}
						// A contribution missing its id, category or name is dropped without
						// logging, and it does not use up a sequence number.
						if (typeID != null && typeCategory != null && displayName != null) {
							URL iconURL=null;
							URL dimmedIconURL = null;
							String iconName= element.getAttribute(ICON_ATTRIBUTE);
							if (iconName != null && iconName.length() > 0) {
								// The icon path is first looked up inside the contributing
								// bundle's namespace; only when that finds nothing is it parsed as
								// an absolute URL.
								iconURL= FileLocator.find(extensions[i].getNamespaceIdentifier(), new Path(iconName), null);
								if (iconURL == null) {
									try {
										iconURL= new URL(iconName);
									} catch (MalformedURLException x) {
										// A value that is neither a bundle resource nor a valid
										// URL is logged, and the type is still added, with a null
										// icon.
										WorkItemCommonPlugin.log(x.getMessage(), x);
									}
								}
							}
							String dimmedIconName= element.getAttribute(DIMMEDICON_ATTRIBUTE);
							if (dimmedIconName != null && dimmedIconName.length() > 0) {
								// Same two-step lookup as the regular icon: bundle resource first,
								// then absolute URL.
								dimmedIconURL= FileLocator.find(extensions[i].getNamespaceIdentifier(), new Path(dimmedIconName), null);
								if (dimmedIconURL == null) {
									try {
										dimmedIconURL = new URL(dimmedIconName);
									} catch (MalformedURLException x) {
										WorkItemCommonPlugin.log(x.getMessage(), x);
									}
								}
							}
							// The sequence value is the list size at the moment of adding, so
							// accepted contributions get 0, 1, 2 and so on in registry order, and
							// configured types then start at TYPES.size(), for example 3 when
							// there are three contributions. The project area is null and no
							// custom attributes are attached, because readStaticConfigurationItems
							// makes the per-area copies.
							TYPES.add(new WorkItemType(null, typeID, typeCategory, Collections.<IAttributeHandle>emptyList(), displayName, aliases, iconURL, dimmedIconURL, TYPES.size()));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a snapshot array, so iterating it does not see later changes to the list.
	 */
	private static WorkItemType[] getWorkItemTypes() {
		return TYPES.toArray(new WorkItemType[TYPES.size()]);
	}

	/**
	 * Pairs one attribute id from the configuration with the XML element that defined it, the
	 * resolved or newly created attribute, and the type categories it is assigned to. The updated
	 * flag marks entries whose attribute must be saved at the end of updateAttributes.
	 */
	private static class AttributeConfiguration {

		public AttributeConfiguration(IAttribute attribute, IProcessConfigurationElement element) {
			fAttribute = attribute;
			fElement = element;
			// An attribute found in the repository starts as not updated; only setAttribute marks
			// an entry for saving.
			fUpdated = false;
			fCategories = new HashSet<String>();
		}

		private final Set<String> fCategories;
		private IAttribute fAttribute;
		private final IProcessConfigurationElement fElement;
		private boolean fUpdated;

		public IAttribute getAttribute() {
			return fAttribute;
		}
		public void addCategory(String category) {
			fCategories.add(category);
		}
		public Set<String> getCategories() {
			return fCategories;
		}
		public IProcessConfigurationElement getElement() {
			return fElement;
		}
		/**
		 * Any replacement, whether a new attribute or a modified working copy, marks the entry
		 * dirty; nothing clears the flag again.
		 */
		public void setAttribute(IAttribute attribute) {
			fAttribute = attribute;
			fUpdated = true;
		}
		public boolean isUpdated() {
			return fUpdated;
		}
		/**
		 * Looks only at the direct children of the element and matches by exact element name.
		 */
		public boolean hasChildElement(String name) {
			for (IProcessConfigurationElement element : fElement.getChildren()) {
				if (name.equals(element.getName())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Per project area: category id to the handles of the attributes assigned to that category;
	 * built lazily by getCustomAttributesMap.
	 */
	private final Map<UUID, Map<String, ItemHandleAwareHashSet<IAttributeHandle>>> fCustomAttributeCache = new HashMap<UUID, Map<String, ItemHandleAwareHashSet<IAttributeHandle>>>();
	/**
	 * Per project area: type identifier to the area-bound copies of the extension-contributed
	 * types, consulted only as a fallback in lookups.
	 */
	private final Map<UUID, Map<String, WorkItemType>> fStaticTypesCache = new HashMap<UUID, Map<String, WorkItemType>>();
	/**
	 * Per project area: normalised attribute id to its value provider configuration, built lazily
	 * by getProviderConfiguration.
	 */
	private final Map<UUID, Map<String, ProviderConfiguration>> fProviderConfigurations = new HashMap<UUID, Map<String, ProviderConfiguration>>();
	/**
	 * Per project area: display names and aliases of the configured types in reading order;
	 * duplicates are kept.
	 */
	private final Map<UUID, List<String>> fWorkItemTypeNames = new HashMap<UUID, List<String>>();
	private final ProviderConfigurationManager fProviderManager;
	/**
	 * When false, types are built with empty custom attribute lists and the attribute
	 * configuration is not read while building them.
	 */
	private final boolean fLoadAttributes;

	/**
	 * Package-private so that callers in this package can switch attribute loading off; the public
	 * constructor always passes true.
	 */
	WorkItemTypeManager(IAuditableCommon auditableCommon,
			ProviderConfigurationManager providerConfigurationManager, boolean loadAttributes) {
		super(auditableCommon);
		fProviderManager = providerConfigurationManager;
		fLoadAttributes = loadAttributes;
	}

	public WorkItemTypeManager(IAuditableCommon auditableCommon,
			ProviderConfigurationManager providerConfigurationManager) {
		this(auditableCommon, providerConfigurationManager, true);
	}

	/**
	 * Process configuration data point for work item types.
	 */
	public final static String WORK_ITEM_TYPES_CONFIGURATION_DATA_POINT = "com.ibm.team.workitem.configuration.workItemTypes"; //$NON-NLS-1$

	public static final String TYPE_ELEMENT = "type"; //$NON-NLS-1$ 
	private static final String TYPE_GROUP = "types"; //$NON-NLS-1$
	private static final String TYPE_ATTRIBUTE = "type"; //$NON-NLS-1$

	public static final String CUSTOM_ATTRIBUTES_ELEMENT = "customAttributes"; //$NON-NLS-1$
	public static final String CUSTOM_ATTRIBUTE_ELEMENT = "customAttribute"; //$NON-NLS-1$
	public static final String ATTRIBUTE_DEFINITIONS_ELEMENT = "attributeDefinitions"; //$NON-NLS-1$
	public static final String ATTRIBUTE_DEFINITION_ELEMENT = "attributeDefinition"; //$NON-NLS-1$

	/**
	 * Read as a string and converted by Boolean.valueOf, so an absent or unrecognised value means
	 * not read-only.
	 */
	private static final String READ_ONLY_ATTRIBUTE = "readOnly"; //$NON-NLS-1$

	/**
	 * Child of an attribute definition that names, by id, another attribute this one depends on.
	 */
	public static final String DEPENDS_ON_ELEMENT = "dependsOn"; //$NON-NLS-1$

	/**
	 * Return the work item type configuration with the given identifier.
	 * @param identifier the identifier to find, must not be <code>null</code>.
	 * @return the work item type or <code>null</code> if no item with that identifier could be found.
	 */
	@Override
	public WorkItemType findConfigurationItem(IProjectAreaHandle processArea, String identifier, IProgressMonitor monitor) throws TeamRepositoryException {
		// Delegates with the static fallback enabled, so extension-contributed types are found
		// even when the configuration does not list them.
		return findConfigurationItem(processArea, identifier, true, monitor);
	}

	public WorkItemType findConfigurationItem(IProjectAreaHandle processArea, String identifier, boolean readStaticValues, IProgressMonitor monitor) throws TeamRepositoryException {
		// Configured types take precedence: the static cache is consulted only when the configured
		// lookup returns null, so if both sources define an identifier the configured type is
		// returned.
		WorkItemType result = super.findConfigurationItem(processArea, identifier, monitor);
		if (result == null && readStaticValues) {
			result = findStaticConfigurationItem(processArea, identifier);
		}
		return result;
	}

	public WorkItemType findWorkItemTypeByTypeCategory(IProjectAreaHandle processArea, String category, IProgressMonitor monitor) throws TeamRepositoryException {
		if (category == null) {
			return null;
		}
		// Returns the first item, in the order the base manager lists them, whose category
		// matches; the static types are not searched, and a null category returns null before any
		// lookup.
		List<WorkItemType> items = super.findConfigurationItems(processArea, monitor);
		for (WorkItemType item : items) {
			if (category.equals(item.getCategory())) {
				return item;
			}
		}
		return null;
	}

	public List<String> getAllWorkItemTypesNames(IProjectAreaHandle processArea,IProgressMonitor monitor)
			throws TeamRepositoryException {
			// Called before reading the cached list so that the list is filled for this area;
			// getAllCachedWorkItemTypesNames on its own only reads whatever is already cached.
			checkCache(processArea,monitor);
		return getAllCachedWorkItemTypesNames(processArea);
	}
	
	public List<String> getAllCachedWorkItemTypesNames(IProjectAreaHandle processArea) {
		// Returns a read-only view of the cached list, or an empty list if the area has not been
		// read or was flushed; no loading is triggered here.
		List<String> types = fWorkItemTypeNames.get(processArea.getItemId());
		if (types != null) {
			return Collections.unmodifiableList(types);
		}
		return Collections.emptyList();
	}


	private WorkItemType findStaticConfigurationItem(IProjectAreaHandle processArea, String identifier) {
		// Returns null when no static types are stored for the area, for example after
		// doFlushCache and before readStaticConfigurationItems runs again.
		final Map<String, WorkItemType> map= fStaticTypesCache.get(processArea.getItemId());
		if (map == null) {
			return null;
		}
		return map.get(identifier);
	}

	protected String getConfigurationDataPoint() {
	    return WORK_ITEM_TYPES_CONFIGURATION_DATA_POINT;
	}

	protected String getElement() {
		return TYPE_ELEMENT;
	}

	protected String getGroupElement() {
		return TYPE_GROUP;
	}

	@Override
	protected WorkItemType readElement(IProjectAreaHandle handle, IProcessConfigurationElement configurationElement,
			int sequenceValue,
			IProgressMonitor monitor) throws TeamRepositoryException {

		final List<String> names = new ArrayList<String>();

		String identifier= null;
		// A type element needs an id, a category and a name; if any is missing, null is returned
		// and nothing is added to the name list.
		String type= configurationElement.getAttribute(ID_ATTRIBUTE);
		if (type == null) {
			return null;
		}
		identifier= type;
		String category = configurationElement.getAttribute(CATEGORY_ATTRIBUTE);
		if (category == null) {
			return null;
		}

		String displayName= configurationElement.getAttribute(NAME_ATTRIBUTE);
		if (displayName == null) {
			return null;
		}
		names.add(displayName);
		
		// All children are checked, but only alias elements that carry a name attribute count;
		// unnamed aliases are skipped.
		IProcessConfigurationElement[] aliasesElements = configurationElement.getChildren();
		List<String> aliases = new ArrayList<String>();
		if (aliasesElements != null) {
			for (IProcessConfigurationElement aliasElement : aliasesElements) {
				if (aliasElement.getName().equals(ALIAS_ELEMENT)) {
					String name;
					if ((name = aliasElement.getAttribute(NAME_ATTRIBUTE)) != null) {
						aliases.add(name);
					}
				}
			}
		}
		names.addAll(aliases);

		String iconName= configurationElement.getAttribute(ICON_ATTRIBUTE);
		// Unlike extension types, configured icons are resolved through createResourceURL with the
		// project area handle and the raw attribute value, which may be null.
		final URL iconURL= createResourceURL(handle, iconName, monitor);

		String dimmedIconName= configurationElement.getAttribute(DIMMEDICON_ATTRIBUTE);
		final URL dimmedIconURL= createResourceURL(handle, dimmedIconName, monitor);
		
		List<IAttributeHandle> customAttributes = Collections.emptyList();
		if (fLoadAttributes) {
			// Custom attributes are looked up by the type's category, not its id, so every type
			// sharing a category gets the same attributes; the set is copied into a new list.
			final ItemHandleAwareHashSet<IAttributeHandle> set = getCustomAttributesMap(handle, monitor).get(category);
			if (set != null) {
				customAttributes = new ArrayList<IAttributeHandle>(set);
			}
		}
		// Appends the display name and then the aliases; this relies on readConfigurationItems
		// having stored a fresh list for the area before elements are read.
		fWorkItemTypeNames.get(handle.getItemId()).addAll(names);
		// sequence value: order in config file, placed after the extension-defined types
		return new WorkItemType(handle, identifier, category, customAttributes, displayName, aliases, iconURL, dimmedIconURL, TYPES.size() + sequenceValue);
	}
	
	protected List<WorkItemType> readStaticConfigurationItems(IProjectAreaHandle processArea,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Rebuilds the static types for one area. Each extension type is copied with the area
		// handle, the custom attributes of its category and its array index as sequence value,
		// then stored by identifier, so a later type with the same identifier replaces an earlier
		// one.
		Map<String, WorkItemType> types = new HashMap<String, WorkItemType>();
		WorkItemType[] workItemTypes = getWorkItemTypes();
		for (int i = 0; i < workItemTypes.length; i++) {
			WorkItemType workItemType = workItemTypes[i];
			List<IAttributeHandle> customAttributes = Collections.emptyList();
			if (fLoadAttributes) {
				final ItemHandleAwareHashSet<IAttributeHandle> set = getCustomAttributesMap(processArea, monitor).get(workItemType.getCategory());
				customAttributes = set != null ? new ArrayList<IAttributeHandle>(set) : Collections.<IAttributeHandle>emptyList();
			}
			WorkItemType copy = new WorkItemType(processArea, workItemType.getIdentifier(), workItemType.getCategory(), customAttributes, workItemType.getDisplayName(),workItemType.getAliases(),
					workItemType.getIconURL(), workItemType.getDimmedIconURL(), i);
			types.put(copy.getIdentifier(), copy);
		}
		fStaticTypesCache.put(processArea.getItemId(), types);
		// An empty list is returned, so these copies are not part of the configured items and are
		// reachable only through the fallback in findConfigurationItem.
		return Collections.emptyList();
	}
	
	@Override
	protected void readConfigurationItems(IProjectAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// Drops the attribute and provider caches so they are recomputed from the configuration
		// being read, and installs the empty name list that readElement appends to; both happen
		// before the base class reads.
		fCustomAttributeCache.remove(processArea.getItemId());
		fProviderConfigurations.remove(processArea.getItemId());
		fWorkItemTypeNames.put(processArea.getItemId(), new ArrayList<String>());
		super.readConfigurationItems(processArea,monitor);
	}

	public void updateWorkItemTypes(final IProjectAreaHandle processArea, final IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// A project area that cannot be found ends the update quietly, with no attributes
			// created or saved.
			getAuditableCommon().resolveAuditable(processArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
		} catch (ItemNotFoundException e) {
			return;
		}
		((WorkItemCommon) getWorkItemCommon()).createBuiltInAttributes(processArea, monitor);
		// Runs after built-in attribute creation for the area, then syncs the attribute
		// definitions from the configuration.
		updateAttributes(processArea, monitor);
	}

	public ProviderConfiguration getProviderConfiguration(IAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException {
		// The map for an area is built once; attributes are not resolved for it (false), because
		// only the XML elements are read.
		checkCache(attribute.getProjectArea(), monitor);
		final UUID projectAreaID= attribute.getProjectArea().getItemId();
		Map<String, ProviderConfiguration> map= fProviderConfigurations.get(projectAreaID);
		if (map == null) {
			map= new HashMap<String, ProviderConfiguration>();
			final Map<String, AttributeConfiguration> attributes= computeCustomAttributeConfiguration(attribute.getProjectArea(), false, monitor);
			final ProviderConfigurationManager.ProviderDefinitions providerDefinitions= fProviderManager.getProviderDefinitions(attribute.getProjectArea(), monitor);
			for (final AttributeConfiguration attributeConfiguration : attributes.values()) {
				final IProcessConfigurationElement ae= attributeConfiguration.getElement();
				// Map keys use the id normalised by getAttributeId; definitions whose id is
				// missing are skipped.
				final String id= getAttributeId(ae.getAttribute(ID_ATTRIBUTE));
				if (id == null) {
					continue;
				}
				final ProviderConfiguration pc= new ProviderConfiguration(new IConfiguration[0]);
				// Each child whose element name maps to a ProviderType and that has a providerId
				// contributes a configuration when the area's provider definitions know that id. A
				// definition without matching children still gets an empty ProviderConfiguration.
				for (final IProcessConfigurationElement ce : ae.getChildren()) {
					final ProviderType providerType= ProviderType.fromId(ce.getName());
					if (providerType != null) {
						final String providerID= ce.getAttribute("providerId"); //$NON-NLS-1$
						if (providerID != null) {
							final IConfiguration configuration= providerDefinitions.getConfiguration(providerType, providerID);
							if (configuration != null) {
								pc.addConfiguration(new CachableConfiguration(configuration, ce));
							}
						}
					}
				}
				map.put(id, pc);
			}
			fProviderConfigurations.put(projectAreaID, map);
		}
		// Returns null for an attribute that has no definition in the configuration.
		return map.get(attribute.getIdentifier());
	}

	private Map<String, ItemHandleAwareHashSet<IAttributeHandle>> getCustomAttributesMap(IProjectAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// Cached per area until readConfigurationItems or doFlushCache removes it.
		Map<String, ItemHandleAwareHashSet<IAttributeHandle>> map= fCustomAttributeCache.get(processArea.getItemId());
		if (map != null) {
			return map;
		}
		final Map<String, AttributeConfiguration> attributes= computeCustomAttributeConfiguration(processArea, true, monitor);
		map= new HashMap<String, ItemHandleAwareHashSet<IAttributeHandle>>();
		for (final AttributeConfiguration attributeConfiguration : attributes.values()) {
			// An attribute assigned to several categories is added to each category's set; a
			// definition that no customAttributes group references has no categories and adds
			// nothing.
			for (final String categoryID : attributeConfiguration.getCategories()) {
				ItemHandleAwareHashSet<IAttributeHandle> handles= map.get(categoryID);
				if (handles == null) {
					handles= new ItemHandleAwareHashSet<IAttributeHandle>();
					map.put(categoryID, handles);
				}
				// The category entry is created even when the attribute was not found in the
				// repository, so a category can map to an empty set.
				if (attributeConfiguration.getAttribute() != null) {
					handles.add((IAttributeHandle) attributeConfiguration.getAttribute().getItemHandle());
				}
			}
		}
		fCustomAttributeCache.put(processArea.getItemId(), map);
		return map;
	}

	/**
	 * Brings the repository attributes in line with the configuration in three passes. The first
	 * creates missing attributes and syncs name, external URI and read-only flag, the second
	 * recomputes dependency handles, and the third saves every entry marked updated in one call.
	 */
	public void updateAttributes(IProjectAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		final Map<String, AttributeConfiguration> attributes= computeCustomAttributeConfiguration(processArea, true, monitor);
		IWorkItemCommon commonService= getWorkItemCommon();
		final LocalizationContext context= LocalizationContext.createProjectAreaContext(getAuditableCommon(), processArea, monitor);

		for (final AttributeConfiguration attributeConfiguration : attributes.values()) {
			final IProcessConfigurationElement ce= attributeConfiguration.getElement();
			// For a missing attribute, ids from the built-in list are created from their
			// descriptor as built-in. Any other id is created only if its type attribute names a
			// supported custom type; otherwise it is skipped and its attribute stays null.
			if (attributeConfiguration.getAttribute() == null) {
				final String attributeID= getAttributeId(ce.getAttribute(ID_ATTRIBUTE));

				if (attributeID == null) {
					continue;
				}
				if (AttributeIdentifiers.ATTRIBUTE_LIST.contains(attributeID)) {
					final AttributeDescriptor ad= AttributeIdentifiers.getDescriptor(attributeID);
					final IAttribute newAttribute= createNewAttribute(commonService, processArea, ad, context, monitor);
					attributeConfiguration.setAttribute(newAttribute);
				} else {
					String attributeTypeID= ce.getAttribute(TYPE_ATTRIBUTE);
					if (attributeTypeID == null || !AttributeTypes.isSupportedCustomAttributeType(attributeTypeID)) {
						continue;
					}
					IAttribute newAttribute= commonService.createNewAttribute(processArea, attributeID, attributeTypeID, "_meta", monitor); //$NON-NLS-1$
					attributeConfiguration.setAttribute(newAttribute);
				}
			}
			// Without a name the property sync is skipped, but an attribute created just above is
			// still saved, because setAttribute already marked it.
			final String name= ce.getAttribute(NAME_ATTRIBUTE);
			if (name == null) {
				continue;
			}
			final Boolean readOnly= Boolean.valueOf(ce.getAttribute(READ_ONLY_ATTRIBUTE));

			IAttribute oldAttribute = attributeConfiguration.getAttribute();
			// Changes are made on a working copy, which replaces the stored attribute only when a
			// property actually differs; that replacement also marks the entry for saving.
			IAttribute attribute = (IAttribute) oldAttribute.getWorkingCopy();
			if (name != null && !name.equals(attribute.getDisplayName())) {
				attribute.setDisplayName(name);
				attributeConfiguration.setAttribute(attribute);
			}
			final String externalURI = ce.getAttribute(EXTERNAL_URI_ATTRIBUTE);
			// A missing externalURI leaves the current value unchanged; the configuration cannot
			// clear it.
			if (externalURI != null && (!externalURI.equals(attribute.getExternalURI()))) {
				attribute.setExternalURI(externalURI);
				attributeConfiguration.setAttribute(attribute);
			}
			if (readOnly.booleanValue() != attribute.isReadOnly()) {
				((Attribute) attribute).setReadOnly(readOnly);
				attributeConfiguration.setAttribute(attribute);
			}
		}

		// This pass starts only after the first one has created every attribute it can, so
		// dependencies on attributes defined in the same configuration can use their new handles.
		for (final AttributeConfiguration attributeConfiguration : attributes.values()) {
			if (attributeConfiguration.getAttribute() == null) {
				continue;
			}
			ItemHandleAwareHashSet<IAttributeHandle> handles = new ItemHandleAwareHashSet<IAttributeHandle>();
			Set<String> dependencies = getDependencies(attributeConfiguration);
			for (String attrId : dependencies) {
				IAttributeHandle dependency = null;
				if (attributes.containsKey(attrId)) {
					final AttributeConfiguration dependentAttribute= attributes.get(attrId);
					// An id present in the map was resolved or created in the first pass, unless
					// it was skipped there; an entry whose attribute is still null is left out.
					if (dependentAttribute.getAttribute() != null) {
						dependency= (IAttributeHandle) dependentAttribute.getAttribute().getItemHandle();
					}
				} else {
					// Ids not defined in this configuration are looked up in the repository; ids
					// that cannot be found there are dropped.
					dependency= commonService.findAttribute(processArea,attrId, monitor);
				}
				if (dependency != null) {
					handles.add(dependency);
				}
			}

			// update the dependsOn attributes if they changed
			ItemHandleAwareHashSet<IAttributeHandle> existing = new ItemHandleAwareHashSet<IAttributeHandle>(attributeConfiguration.getAttribute().getDependencies());
			// Checking containment in both directions tests set equality regardless of order, so
			// an unchanged dependency set causes no edit and no save.
			if (!existing.containsAll(handles) || !handles.containsAll(existing)) {
				// The working copy is taken from the current attribute, which may already be a
				// working copy made in the first pass, so earlier edits are kept.
				IAttribute attribute = (IAttribute) attributeConfiguration.getAttribute().getWorkingCopy();
				attribute.getDependencies().clear();
				attribute.getDependencies().addAll(handles);
				attributeConfiguration.setAttribute(attribute);
			}
		}

		final List<IAttribute> toBeSaved = new LinkedList<IAttribute>();
		for (final AttributeConfiguration attributeConfiguration : attributes.values()) {
			if (attributeConfiguration.isUpdated()) {
				toBeSaved.add(attributeConfiguration.getAttribute());
			}
		}
		// The save call is skipped entirely when no entry changed.
		if (!toBeSaved.isEmpty()) {
			commonService.saveAttributes(toBeSaved, processArea, monitor);
		}
	}

	/**
	 * Collects the dependency ids of one attribute: the normalised ids of its dependsOn children
	 * plus, for built-in attributes, the ids its descriptor declares. The set removes duplicates.
	 */
	private Set<String> getDependencies(AttributeConfiguration attributeConfiguration) {
		Set<String> result = new HashSet<String>();
		if (attributeConfiguration.hasChildElement(DEPENDS_ON_ELEMENT)) {
			for (IProcessConfigurationElement dependencyElement : attributeConfiguration.getElement().getChildren()) {
				if (DEPENDS_ON_ELEMENT.equals(dependencyElement.getName())) {
					String id = getAttributeId(dependencyElement.getAttribute(ID_ATTRIBUTE));
					if (id != null) {
						result.add(id);
					}
				}
			}
		}
		IAttribute attribute = attributeConfiguration.getAttribute();
		// Requires a non-null attribute; updateAttributes calls this only for entries that have
		// one.
		if (attribute.isBuiltIn()) {
			AttributeDescriptor descriptor= AttributeIdentifiers.getDescriptor(attribute.getIdentifier());
			if (descriptor != null	&& descriptor.getDependencies() != null) {
				for (String id : descriptor.getDependencies()) {
					result.add(id);
				}
			}
		}
		return result;
	}

	private Map<String, AttributeConfiguration> computeCustomAttributeConfiguration(IProjectAreaHandle processArea, boolean resolveAttributes, IProgressMonitor monitor) throws TeamRepositoryException {
		// first find the deployed configuration for the given process area
		IAuditableCommonProcess commonProcess= getAuditableCommon().getProcess(processArea, monitor);
		// With no workItemTypes configuration for the area, an empty immutable map is returned, so
		// callers find no attributes to process.
		IProcessConfigurationData configurationData= commonProcess.findProcessConfiguration(WORK_ITEM_TYPES_CONFIGURATION_DATA_POINT, null);
		if (configurationData == null) {
			return Collections.emptyMap();
		}
		IProcessConfigurationElement[] elements= configurationData.getElements();
		Map<String, AttributeConfiguration> attributeConfigurations= new HashMap<String, AttributeConfiguration>();
		IWorkItemCommon commonService= getWorkItemCommon();
		
		// pass one -> find all attribute configuration
		for (int i= 0; i < elements.length; i++) {
			final IProcessConfigurationElement element= elements[i];
			// Only attributeDefinition children of attributeDefinitions elements count; when an id
			// repeats, the last definition element wins.
			if (ATTRIBUTE_DEFINITIONS_ELEMENT.equals(element.getName())) {

				for (final IProcessConfigurationElement ae : element.getChildren()) {
					if (ATTRIBUTE_DEFINITION_ELEMENT.equals(ae.getName())) {
						final String attributeID= getAttributeId(ae.getAttribute(ID_ATTRIBUTE));
						if (attributeID != null) {
							// With resolveAttributes false, no repository lookups happen and every
							// entry holds a null attribute.
							final IAttribute attribute= resolveAttributes ? commonService.findAttribute(processArea, attributeID, monitor) : null;
							attributeConfigurations.put(attributeID, new AttributeConfiguration(attribute, ae));
						}
					}
					
				}
			}
		}
		
		// pass two -> find all categories the attributes must be assigned to
		for (int i= 0; i < elements.length; i++) {
			final IProcessConfigurationElement element= elements[i];
			if (CUSTOM_ATTRIBUTES_ELEMENT.equals(element.getName())) {
				// A customAttributes group without a category attribute is skipped whole.
				String categoryID= element.getAttribute(CATEGORY_ATTRIBUTE);
				if (categoryID == null) {
					continue;
				}
				for (IProcessConfigurationElement ae : element.getChildren()) {
					if (CUSTOM_ATTRIBUTE_ELEMENT.equals(ae.getName())) {
						String id= getAttributeId(ae.getAttribute(ID_ATTRIBUTE));
						if (id != null) {
							AttributeConfiguration attributeConfiguration= attributeConfigurations.get(id);
							// An id referenced by a category but never defined is added with the
							// customAttribute element itself as its element, so its name, type and
							// dependsOn children are later read from that element.
							if (attributeConfiguration == null) {
								final IAttribute attribute= resolveAttributes? commonService.findAttribute(processArea, id, monitor) : null;
								attributeConfiguration= new AttributeConfiguration(attribute, ae);
								attributeConfigurations.put(id, attributeConfiguration);
							}
							attributeConfiguration.addCategory(categoryID);
						}
					}
				}
			}
		}
		return attributeConfigurations;
	}

	/**
	 * Normalises a raw id through Identifier and WorkItemAttributes, so that definitions, category
	 * references and dependsOn ids all use the same form as map keys; null passes through.
	 */
	private static String getAttributeId(final String id) {
		return id == null ? null : WorkItemAttributes.getAttributeId(Identifier.create(IAttribute.class, id));
	}

	/**
	 * Builds an unsaved built-in attribute from its descriptor, taking the read-only and internal
	 * flags and the localized display name from it; saving is left to the caller, as
	 * updateAttributes does in its final pass.
	 */
	public static IAttribute createNewAttribute(IWorkItemCommon common, IProjectAreaHandle processArea, AttributeDescriptor ad, final LocalizationContext context, IProgressMonitor monitor) throws TeamRepositoryException {
		final IAttribute newAttribute= common.createNewAttribute(processArea, ad.getIdentifier(), ad.getAttributeType(), ad.getFullTextKind(), monitor);
		((Attribute) newAttribute).setBuiltIn(true);
		((Attribute) newAttribute).setReadOnly(ad.isReadOnly());
		newAttribute.setInternal(ad.isInternal());
		final String displayName= ad.getDisplayName(context);
		newAttribute.setDisplayName(displayName);
		return newAttribute;
	}
	
	@Override
	public void doFlushCache(IProjectAreaHandle processArea) {
		// After the base class flushes its own state, removes every per-area map this class adds,
		// including the static types.
		super.doFlushCache(processArea);
		fCustomAttributeCache.remove(processArea.getItemId());
		fStaticTypesCache.remove(processArea.getItemId());
		fProviderConfigurations.remove(processArea.getItemId());
		fWorkItemTypeNames.remove(processArea.getItemId());
	}

	private IWorkItemCommon getWorkItemCommon() {
		// Returns the IWorkItemCommon peer of the auditable service; updateWorkItemTypes casts it
		// further to WorkItemCommon.
		return (IWorkItemCommon) getAuditableCommon().getPeer(IWorkItemCommon.class);
	}
}

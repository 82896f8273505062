/*
 * Finds the enumeration (the ordered literals) for an enumeration-typed work item attribute in a
 * project area. An enumeration defined in the process configuration takes precedence; otherwise
 * the persisted enumerations of the project area are used, cached per project area. resolve and
 * internalResolve may fetch data through the caches. findCached and internalFindChached only read
 * what is already cached. Every lookup first maps an enumeration-list attribute type to its
 * contained enumeration type. flushCache drops both caches for one project area.
 */
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.ConfigurationItem;
import com.ibm.team.workitem.common.internal.model.ExternalValueRepresentationItem;
import com.ibm.team.workitem.common.internal.model.Priority;
import com.ibm.team.workitem.common.internal.model.Severity;
import com.ibm.team.workitem.common.internal.util.CacheHelper;
import com.ibm.team.workitem.common.internal.util.CacheState;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Resolves enumerations for a given attribute type. The precedence order for enumeration literals is:
 * <ol>
 *   <li>Enumerations defined by the process.</li>
 *   <li>Persisted enumerations of the containing project area.</li>
 * </ol>
 */
public class EnumerationManager {
    /**
     * Process configuration data point from which ProcessEnumerationsCache reads the enumeration
     * elements.
     */
    public static final String ENUMERATIONS_CONFIGURATION_DATA_POINT =
        "com.ibm.team.workitem.configuration.enumerations"; //$NON-NLS-1$
    /**
     * Element and attribute names that readElement and readLiteral look up in the process
     * configuration.
     */
    public static final String ENUMERATION_ELEMENT = "enumeration"; //$NON-NLS-1$
    public static final String ATTRIBUTE_TYPE_ID_ATTRIBUTE = "attributeTypeId"; //$NON-NLS-1$
    public static final String LITERAL_ELEMENT = "literal"; //$NON-NLS-1$
    public static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
    public static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
    public static final String EXTERNAL_VALUE_ATTRIBUTE = "externalValue"; //$NON-NLS-1$
    public static final String ICON_ATTRIBUTE = "icon"; //$NON-NLS-1$
    public static final String DEFAULT_ATTRIBUTE = "default"; //$NON-NLS-1$
    public static final String NULL_ATTRIBUTE = "null"; //$NON-NLS-1$
    public static final String ARCHIVED_ATTRIBUTE = "archived"; //$NON-NLS-1$

    /**
     * Used to resolve attribute handles and to load persisted enumerations.
     */
    private final IAuditableCommon fAuditableCommon;
    /**
     * Consulted first, so process-defined literals override persisted ones for the same attribute
     * type.
     */
    private final ProcessEnumerationsCache fProcessEnumerations;
    /**
     * Consulted only when the process defines no enumeration for the attribute type.
     */
    private final PersistedEnumerationsCache fPersistedEnumerations;

    /**
     * A process-defined enumeration whose identifier is the attribute type id, carrying its
     * literals in the order they were read.
     */
    public static class EnumerationItem extends ConfigurationItem {
        private final List<ILiteral> fLiterals;
        private final String fExternalValue;

        public EnumerationItem(List<ILiteral> literals, IProjectAreaHandle projectArea, String identifier, String name,
            String externalValue, URL iconURL, int sequenceValue) {
            super(projectArea, identifier, name, iconURL, sequenceValue);
            // The list reference is kept as passed in, so the literals keep the order built by
            // readElement.
            this.fLiterals = literals;
            this.fExternalValue = externalValue;
        }

        public List<ILiteral> getLiterals() {
            return this.fLiterals;
        }

        public String getExternalValue() {
            return fExternalValue;
        }
    }

    /**
     * Reads enumeration elements from the process configuration, one EnumerationItem per element
     * that carries an attributeTypeId.
     */
    public static class ProcessEnumerationsCache extends ConfigurationItemManager<EnumerationItem> {
        public ProcessEnumerationsCache(IAuditableCommon auditableCommon) {
            super(auditableCommon);
        }

        @Override
        protected String getConfigurationDataPoint() {
            return ENUMERATIONS_CONFIGURATION_DATA_POINT;
        }

        @Override
        protected String getGroupElement() {
            return null;
        }

        @Override
        protected String getElement() {
            return ENUMERATION_ELEMENT;
        }

        @Override
        protected EnumerationItem readElement(IProjectAreaHandle projectArea,
            IProcessConfigurationElement configurationElement, int sequenceValue, IProgressMonitor monitor)
                throws TeamRepositoryException {

            // Stays null when the element has no attributeTypeId, so no item is produced for it.
            EnumerationItem enumItem = null;
            String enumerationType = configurationElement.getAttribute(ATTRIBUTE_TYPE_ID_ATTRIBUTE);
            if (enumerationType != null) {
                String name = configurationElement.getAttribute(NAME_ATTRIBUTE);
                String externalValue = configurationElement.getAttribute(EXTERNAL_VALUE_ATTRIBUTE);
                List<ILiteral> literals = new ArrayList<ILiteral>();
                // Numbers the literals densely. With three literal children where the second has
                // no name, the others get sequence values 0 and 1.
                int literalSequenceValue = 0;
                for (IProcessConfigurationElement child : configurationElement.getChildren()) {
                    // Children with any other element name are ignored.
                    if (LITERAL_ELEMENT.equals(child.getName())) {
                        ILiteral literal =
                            readLiteral(enumerationType, projectArea, child, literalSequenceValue, monitor);
                        if (literal != null) {
                            literals.add(literal);
                            ++literalSequenceValue; // only accepted literals advance the sequence value
                        }
                    }
                }
                // The enumeration itself gets no icon; the sequence value is the one passed in by
                // the caller.
                enumItem =
                    new EnumerationItem(literals, projectArea, enumerationType, name, externalValue, null, sequenceValue);
            }
            return enumItem;
        }

        /**
         * Builds one literal, or returns null when the child lacks an id or a name.
         */
        private ILiteral readLiteral(String enumerationType, IProjectAreaHandle projectArea,
            IProcessConfigurationElement configurationElement, int sequenceValue, IProgressMonitor monitor)
                throws TeamRepositoryException {

            String identifier = configurationElement.getAttribute(ID_ATTRIBUTE);
            if (identifier == null) {
                return null;
            }
            String displayName = configurationElement.getAttribute(NAME_ATTRIBUTE);
            if (displayName == null) {
                return null;
            }
            ILiteral literal = null;

            String externalValue = configurationElement.getAttribute(EXTERNAL_VALUE_ATTRIBUTE);
            String icon = configurationElement.getAttribute(ICON_ATTRIBUTE);
            URL iconURL = createResourceURL(projectArea, icon, monitor);

            String defaultValue = configurationElement.getAttribute(DEFAULT_ATTRIBUTE);
            // Only the text "true", in any letter case, sets a flag. A missing attribute or any
            // other text such as "yes" gives false, because equalsIgnoreCase(null) is false.
            boolean isDefault = Boolean.TRUE.toString().equalsIgnoreCase(defaultValue);
            String nullValue = configurationElement.getAttribute(NULL_ATTRIBUTE);
            boolean isNull =  Boolean.TRUE.toString().equalsIgnoreCase(nullValue);

            String archivedValue = configurationElement.getAttribute(ARCHIVED_ATTRIBUTE);
            boolean isArchived = Boolean.TRUE.toString().equalsIgnoreCase(archivedValue);

            // The enumeration type picks the literal class. "priority" and "severity" get their
            // own classes even without an external value. Other types get
            // ExternalValueRepresentationItem only for a non-empty external value and a plain
            // ConfigurationItem otherwise.
            if (enumerationType.equals("priority")) { //$NON-NLS-1$
                literal =  new Priority(projectArea, identifier, displayName, externalValue, iconURL,  sequenceValue, isDefault, isNull, isArchived);
            } else if (enumerationType.equals("severity")) { //$NON-NLS-1$
                literal = new Severity(projectArea, identifier, displayName, externalValue, iconURL, sequenceValue, isDefault, isNull, isArchived);
            } else if (externalValue != null && externalValue.length() > 0) {
                literal = new ExternalValueRepresentationItem(
                    projectArea,
                    identifier,
                    displayName,
                    externalValue,
                    iconURL,
                    sequenceValue,
                    isDefault, isNull,
                    isArchived);
            } else {
                literal = new ConfigurationItem(projectArea, identifier, displayName, iconURL, sequenceValue, isDefault, isNull, isArchived);
            }
            return literal;
        }
    }

    /**
     * Holds the persisted enumerations of each project area, keyed by project area item id and
     * then by enumeration identifier.
     */
    public static class PersistedEnumerationsCache extends CacheHelper {
        /**
         * Initial capacity 8, load factor 0.9 and concurrency level 1.
         */
        private final ConcurrentHashMap<UUID, Map<String, IEnumeration<ILiteral>>> fPersistentEnumCache =
            new ConcurrentHashMap<UUID, Map<String, IEnumeration<ILiteral>>>(8, 0.9F, 1);

        public PersistedEnumerationsCache(IAuditableCommon auditableCommon) {
            super(auditableCommon);
        }

        public IEnumeration<ILiteral> getEnumeration(String enumeration, IProjectAreaHandle projectAreaHandle,
                IAuditableCommon auditableCommon, IProgressMonitor monitor)  throws TeamRepositoryException {
            // checkCache is called before the map is read, so the read sees whatever the
            // CacheHelper logic has loaded for this project area.
            checkCache(projectAreaHandle, monitor);
            return getCachedEnumeration(enumeration, projectAreaHandle);
        }

        /**
         * Never loads anything. Returns null when the project area has no cached map or the map
         * lacks the identifier.
         */
        public IEnumeration<ILiteral> getCachedEnumeration(String enumeration, IProjectAreaHandle projectAreaHandle) {
            Map<String, IEnumeration<ILiteral>> enumMap = fPersistentEnumCache.get(projectAreaHandle.getItemId());
            return enumMap != null ? enumMap.get(enumeration) : null;
        }

        @Override
        protected void updateCache(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon,
                IProgressMonitor monitor) throws TeamRepositoryException {

            // The full map is built before it is published, so readers of fPersistentEnumCache
            // never see a partly filled map for the project area.
            Map<String, IEnumeration<ILiteral>> enumerationsById = new HashMap<String, IEnumeration<ILiteral>>();
            for (com.ibm.team.workitem.common.internal.enumeration.Enumeration enumeration :
                   auditableCommon.resolvePersistedEnumerations(projectAreaHandle, monitor)) {
                enumerationsById.put(enumeration.getIdentifier(),
                                     EnumerationsHelper.toModelledEnumeration(auditableCommon, enumeration));
            }
            // putIfAbsent returns either null or the older map, and neither is identical to the
            // new map. So replace runs in both cases and the new map is what is left stored.
            if (fPersistentEnumCache.putIfAbsent(projectAreaHandle.getItemId(), enumerationsById) !=
                  enumerationsById) {
                fPersistentEnumCache.replace(projectAreaHandle.getItemId(), enumerationsById);
            }
        }

        @Override
        protected CacheState getCacheState(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon,
                IProgressMonitor monitor) throws TeamRepositoryException {
            // The state does not depend on the project area; the pessimistic state from
            // CacheHelper is always returned.
            return getPessimisticCacheState();
        }

        @Override
        protected void doFlushCache(IProjectAreaHandle projectArea) {
            // Only this project area's map is removed; other project areas stay cached.
            fPersistentEnumCache.remove(projectArea.getItemId());
        }
    }

    /**
     * Both caches share the same IAuditableCommon as the manager.
     */
    public EnumerationManager(IAuditableCommon auditableCommon) {
        this(new ProcessEnumerationsCache(auditableCommon), new PersistedEnumerationsCache(auditableCommon),
             auditableCommon);
    }

    /**
     * Lets callers supply the two caches, for example ones shared with other components.
     */
    public EnumerationManager(ProcessEnumerationsCache processEnumerations,
            PersistedEnumerationsCache persistedEnumerations, IAuditableCommon auditableCommon) {
        this.fAuditableCommon = auditableCommon;
        this.fProcessEnumerations = processEnumerations;
        this.fPersistedEnumerations = persistedEnumerations;
    }

    public IEnumeration<?> resolve(IAttributeHandle attributeHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        IAttribute attribute ;
        // A handle that is already a full IAttribute is used directly, which avoids a repository
        // fetch.
        if (attributeHandle instanceof IAttribute) {
            attribute = (IAttribute) attributeHandle;
        } else {
            attribute = fAuditableCommon.resolveAuditable(attributeHandle,
                    IAttribute.SMALL_PROFILE, monitor);
        }
        // Fails through Assert in getEnumerationAttributeType when the attribute is not of an
        // enumeration or enumeration-list type.
        return internalResolve(attribute.getProjectArea(), getEnumerationAttributeType(attribute.getAttributeType()),
                monitor);
    }

    public IEnumeration <?> internalResolve(IProjectAreaHandle projectArea, String attributeType,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Normalized again here because callers may pass a list type directly. An enumeration-list
        // type becomes its contained enumeration type.
        attributeType = getEnumerationAttributeType(attributeType);
        IEnumeration<?> resolvedEnumeration = null;
        EnumerationItem processEnumeration = fProcessEnumerations.findConfigurationItem(projectArea, attributeType,
                monitor);
        // A process enumeration wins even when its literal list is empty; the persisted one is
        // then not consulted.
        if ( processEnumeration != null) {
           resolvedEnumeration = new Enumeration(processEnumeration.getLiterals(), false, processEnumeration.getExternalValue());
        } else {
            resolvedEnumeration = fPersistedEnumerations.getEnumeration(attributeType, projectArea, fAuditableCommon,
                    monitor);
        }
        // Callers get an empty enumeration instead of null when neither source knows the type.
        if (resolvedEnumeration == null) {
            resolvedEnumeration = new Enumeration(Collections.<ILiteral>emptyList(), false, null);
        }
        return resolvedEnumeration;
    }

    /**
     * Bypasses the process configuration and may return null when no persisted enumeration has
     * that identifier.
     */
    public IEnumeration<? extends ILiteral> internalFindPersisted(IProjectAreaHandle projectArea, String attributeType,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return fPersistedEnumerations.getEnumeration(getEnumerationAttributeType(attributeType), projectArea, fAuditableCommon,
                monitor);
    }

    /**
     * Reads only from the caches and never fetches.
     */
    public IEnumeration<? extends ILiteral> findCached(IAttribute attribute) {
        return internalFindChached(attribute.getProjectArea(), getEnumerationAttributeType(attribute.getAttributeType()));
    }

    /**
     * Same precedence and empty fallback as internalResolve, but both lookups use only cached
     * data. An uncached project area therefore yields the empty enumeration.
     */
    public IEnumeration<? extends ILiteral> internalFindChached(IProjectAreaHandle projectArea, String attributeType) {
        attributeType = getEnumerationAttributeType(attributeType);
        IEnumeration<?> resolvedEnumeration = null;
        EnumerationItem processEnumeration = fProcessEnumerations.findCachedConfigurationItem(projectArea, attributeType);
        if ( processEnumeration != null) {
           resolvedEnumeration = new Enumeration(processEnumeration.getLiterals(), false,  processEnumeration.getExternalValue());
        } else {
            resolvedEnumeration = fPersistedEnumerations.getCachedEnumeration(attributeType, projectArea);
        }
        if (resolvedEnumeration == null) {
            resolvedEnumeration = new Enumeration(Collections.<ILiteral>emptyList(), false, null);
        }
        return resolvedEnumeration;
    }

    /**
     * Flushes the process cache first and then the persisted cache, for this project area only.
     */
    public void flushCache(IProjectAreaHandle projectArea) {
        this.fProcessEnumerations.flushCache(projectArea);
        this.fPersistedEnumerations.flushCache(projectArea);
    }

    /**
     * Maps an enumeration-list type to its contained type and passes other types through
     * unchanged. Assert.isTrue throws Eclipse's AssertionFailedException if the result is not an
     * enumeration type.
     */
    private String getEnumerationAttributeType(String attributeType) {
        String type;
        if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
            type = AttributeTypes.getContainedType(attributeType);
        } else {
            type = attributeType;
        }
        Assert.isTrue(AttributeTypes.isEnumerationAttributeType(type));
        return type;
    }
}

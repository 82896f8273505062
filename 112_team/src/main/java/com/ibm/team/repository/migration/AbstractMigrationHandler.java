package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IPropertyConstraintErrorStatus;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.impl.InternalAbstractMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLFactory;
import org.eclipse.emf.mapping.ecore2xml.XMLInfo;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;

/**
 * Base implementation of {@link com.ibm.team.repository.migration.blackboard.IItemMigrationHandler IItemMigrationHandler}.
 */
public abstract class AbstractMigrationHandler extends InternalAbstractMigrationHandler {

    /**
     * These are message keys looked up through Messages, not message texts.
     */
    private static final String NLS_REQUIRED_PROPERTY_NOT_SET = "AbstractMigrationHandler.RequiredPropertyNotSet"; //$NON-NLS-1$
    private static final String NLS_ITEM_MUST_NOT_BE_NULL = "AbstractMigrationHandler.ItemMustNotBeNull"; //$NON-NLS-1$

    /**
     * Context id of the unknown context. This is for items that currently store their
     * context id in a string or terms property.
     */
    protected static final UUID UNKNOWN_CONTEXT = UUID.valueOf("_mhG1IN_7Ed2CYZM8jAU5ZQ"); //$NON-NLS-1$
    /**
     * Byte limits for truncation, measured in UTF-8. The WITH_DOUBLE_BYTES constants hold the same
     * byte count as the private ones.
     */
    private static final int LARGE_SIZE = 32768;
    /*** 
     * The large string size in bytes.
     */
    protected static final int LARGE_SIZE_WITH_DOUBLE_BYTES = LARGE_SIZE;
    private static final int SHORT_STRING = 250;
    /***
     * The short string size in bytes.
     */
    protected static final int SHORT_STRING_WITH_DOUBLE_BYTES = SHORT_STRING;
    protected static final String HANDLE = "Handle"; //$NON-NLS-1$
    private List<String> auditableToSimpleItem;
    private XMLMap schemaMapping;
    private Map<String, String> migrationParameters;

    private String packageReorderVersion;

    public final String getName() {
        return super.doGetName();
    }

    /**
     * {@inheritDoc}
     */
    public void setVersionOfPackageReorder(String packageReorderVersion) {
        this.packageReorderVersion = packageReorderVersion;
    }

    /**
     * {@inheritDoc}
     */
    public String getVersionOfPackageReorder() {
        return packageReorderVersion;
    }

    public final String getNamespaceURI() {
        return super.doGetNamespaceURI();
    }

    public final String getOldNamespaceURI() {
        // Returns the same value as getNamespaceURI.
        return super.doGetNamespaceURI();
    }

    /**
     * This method gets the minimum version of the persisted content the migrator
     * can handle. Migration will be done from this migrator's version to the
     * latest.
     */
    public final String getMigrateFromVersion() {
        return super.doGetMigrateFromVersion();
    }

    /**
     * This method refers to the export version for the migrator. This
     * ensures the migrator will run and actually get data migrated
     * from the oldVersion.
     * 
     * @return The old version
     */
    public String getVersionOfExportedData() {
        return super.doGetVersionOfExportedData();
    }

    /**
     * This method gets the current version of the migrator. This is the final version of the persisted data
     * that is going to be migrated. The current version dictates that the migration will be
     * incremental based on the version of the persisted data.
     */
    public final String getCurrentVersion() {
        return super.doGetCurrentVersion();
    }

    /**
     * Returns the current version of the model namespace.
     * 
     * @param namespaceURI - The namespace
     */
    protected String getCurrentModelVersion(String namespaceURI) {
        return ItemMigrationHandlerRegistry.INSTANCE.getCurrentModelVersion(namespaceURI);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isMToMMigration() {
        // Counts as same-version migration when both versions are null, or both are set and equal.
        // When only one is null the result is false.
        String currentVersion = getCurrentVersion();
        String oldVersion = getVersionOfExportedData();
        if (currentVersion == null && oldVersion == null) {
            // Easy case
            return true;
        }
        if (currentVersion != null && oldVersion != null) {
            if (currentVersion.equals(oldVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override this method to initialize any custom namespace mapping for your created members.
     */
    public void initializeNamespaceMapping() {
    };

    public void start() {
    };

    /**
     * There is only one mapping for a specific migration handler. The caller of this method should copy the contents of this mapping. The migration handler
     * developer should add mapping entries only to the object returned by this method.
     * 
     * @return The updated mapping object for this migration handler.
     */
    public final Object getMapping() {
        // The mapping is built once, on first access, by initializeMapping. Every later call
        // returns that same instance.
        if (this.schemaMapping == null) {
            schemaMapping = Ecore2XMLFactory.eINSTANCE.createXMLMap();
            initializeMapping();
        }
        return schemaMapping;
    }

    /**
     * Create the type and attribute mapping using {@link #addPropertyMapping addPropertyMapping} and {@link #addTypeMapping addTypeMapping}.
     */
    protected abstract void initializeMapping();

    /**
     * Informs the migration handler that the specified type is capable of being implemented as a SimpleItem attribute.
     * 
     * @param type The type that can be mapped to a simple item
     */
    public final void addAuditableToSimpleItemMapping(IItemType type) {
        if (auditableToSimpleItem == null) {
            auditableToSimpleItem = new ArrayList<String>(5);
        }
        // Only the type's name is kept, and duplicates are not filtered out.
        auditableToSimpleItem.add(type.getName());
    }

    /**
     * Returns the list of types that can be mapped to a SimpleItem.
     */
    public final List<String> getAuditableToSimpleItemMapping() {
        // Returns null until at least one type has been added.
        return auditableToSimpleItem;
    }

    /**
     * Adds mapping information for this item type. The old and new definition must be identical.
     * 
     * @param oldTypeName the name of the old item type
     * @param newTypeName the name of the new item type. The new item type must be in the namespace passed in to this class.
     */
    public final void addTypeMapping(String oldTypeName, String newTypeName) {
        addTypeMapping(oldTypeName, newTypeName, getNamespaceURI());
    }

    /**
     * Adds mapping information for this item type. The old and new definition must be identical.
     * 
     * @param oldTypeName the name of the old item type
     * @param newTypeName the name of the new item type. The new item type must be in the namespace specified by the newNamespaceURI parameter.
     * @param newNamespaceURI the package namespace to be used for new item type search
     */
    public final void addTypeMapping(String oldTypeName, String newTypeName, String newNamespaceURI) {
        // The add*Mapping methods write into schemaMapping directly. They must therefore run after
        // getMapping has created it, as they do inside initializeMapping; otherwise they throw
        // NullPointerException.
        EClass newEClass = getEClass(newNamespaceURI, newTypeName);
        if (newEClass != null) {
            // The key is the new EClass, and the value describes the old type name in this
            // handler's own namespace. A new type that cannot be resolved adds no type entry, but
            // the handle mapping is still attempted.
            XMLInfo xmlInfo = createXMLInfoForClass(getNamespaceURI(), oldTypeName);
            schemaMapping.getEcoreToXMLInfo().put(newEClass, xmlInfo);
        }
        // Every type mapping also tries to map the matching Handle types.
        addTypeMappingForHandle(oldTypeName, newTypeName, newNamespaceURI);
    }

    /**
     * Adds mapping information for handles to this item type. The final "Handle" suffix is added automatically.
     * <p>
     * New handles will be mapped to their old locations. This method is to be used when the old handle is defined in the same namespace as
     * the new handle and the old and new representations of the handle are the same except for the removal and addition of the "Handle" suffix.
     * </p>
     * 
     * @param oldTypeName the name of the old handle type without the final "Handle" suffix.
     * @param newTypeName the name of the new handle type without the final "Handle" suffix. This name must be valid within the namespace returned by {@link #getNamespaceURI()}.
     */
    public final void addTypeMappingForHandle(String oldTypeName, String newTypeName) {
        addTypeMappingForHandle(oldTypeName, newTypeName, getNamespaceURI());
    }

    /**
     * Adds mapping information for handles to this item type. The final "Handle" suffix is added automatically.
     * <p>
     * New handles will be mapped to their old locations. The old and new representations of the handle are the same
     * except for the removal and addition of the "Handle" suffix.
     * </p>
     * 
     * @param oldTypeName the name of the old handle type without the final "Handle" suffix.
     * @param newTypeName the name of the new handle type without the final "Handle" suffix. This name must be valid within the namespace provided.
     * @param newNamespaceURI the namespace for the new handle
     */
    public final void addTypeMappingForHandle(String oldTypeName, String newTypeName, String newNamespaceURI) {
        // Example: the name "Foo" becomes "FooHandle" on both sides. The old handle is always
        // looked up in this handler's namespace.
        String newHandleClassName = newTypeName + HANDLE;
        EClass newHandleEClass = getEClass(newNamespaceURI, newHandleClassName);
        if (newHandleEClass != null) {
            String oldHandleClassName = oldTypeName + HANDLE;
            XMLInfo xmlInfo = createXMLInfoForClass(getNamespaceURI(), oldHandleClassName);
            schemaMapping.getEcoreToXMLInfo().put(newHandleEClass, xmlInfo);
        }
    }

    /**
     * Adds mapping information for this attribute of the specified item type.
     * 
     * @param newItemTypeName the name of the new type. The new type must be in the namespace passed in to this class.
     * @param oldAttributeName the name of the old attribute name. Use "Id" as a virtual attribute for the UUID property
     * @param newAttributeName the name of the new attribute name. Use "Id" as a virtual attribute for the UUID property
     */
    public final void addPropertyMapping(String newItemTypeName, String oldAttributeName, String newAttributeName) {
        // Properties are resolved only in this handler's namespace. A feature that is not found is
        // silently skipped.
        EStructuralFeature newAttributeStructuralFeature = getStructuralFeature(getNamespaceURI(), newItemTypeName, newAttributeName);
        if (newAttributeStructuralFeature != null) {
            XMLInfo xmlInfo = createXMLInfoForAttribute(oldAttributeName);
            schemaMapping.getEcoreToXMLInfo().put(newAttributeStructuralFeature, xmlInfo);
        }
    }

    /** {@inheritDoc} */
    public IStatus preImport() {
        return createOKStatus();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Default items to import.
     * </p>
     */
    public boolean shouldImportItem(String itemURI, String key) throws TeamRepositoryException {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldImportItem(String itemURI, String key, boolean isFollow) throws TeamRepositoryException {
        // The isFollow flag is ignored by default, and the call falls through to the two-argument
        // form.
        return shouldImportItem(itemURI, key);
    }

    /**
     * Returns by default all items. Override to allow item versions to be skipped.
     */
    public boolean shouldExportItemHistory(IItem current) throws TeamRepositoryException {
        return true;
    }

    /** {@inheritDoc} */
    public void handleUnknownItem(IDynamicItem item, boolean isCurrentVersion) throws TeamRepositoryException {
        // Default behaviour is nothing.
    }

    /** {@inheritDoc} */
    public IItem preSave(IItem originalItem, boolean isCurrentVersion, IUnknownProperties unknownAttributes) throws TeamRepositoryException {
        return originalItem;
    }

    /**
     * {@inheritDoc}
     */
    public IItem preSave(IItem originalItem, boolean isCurrentVersion, IUnknownProperties unknownAttributes, boolean importRos) throws TeamRepositoryException {
        // The overloads that take importRos delegate to the forms without it, so overriding the
        // short form covers both.
        return preSave(originalItem, isCurrentVersion, unknownAttributes);
    }

    /** {@inheritDoc} */
    public void preDelete(IDynamicItemHandle originalItem) throws TeamRepositoryException {
    }

    /** {@inheritDoc} */
    public IItem preDeferredSave(IItem originalItem, boolean isCurrentVersion, IUnknownProperties unknownAttributes) throws TeamRepositoryException {
        return originalItem;
    }

    /**
     * {@inheritDoc}
     */
    public IItem preDeferredSave(IItem originalItem, boolean isCurrentVersion, IUnknownProperties unknownAttributes, boolean importRos) throws TeamRepositoryException {
        return preDeferredSave(originalItem, isCurrentVersion, unknownAttributes);
    }

    /** {@inheritDoc} */
    public IStatus postImport() throws TeamRepositoryException {
        return createOKStatus();
    }

    /**
     * {@inheritDoc}
     */
    public IStatus postImport(boolean importRos) throws TeamRepositoryException {
        return postImport();
    }

    /**
     * By default return an empty list.
     */
    public List<String> getDelayedPackages() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getAuditableTypeExportOrder() {
        // Returns null, not an empty list, by default.
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Do nothing by default.
     * </p>
     */
    public IStatus postAddTables() throws TeamRepositoryException {
        return createOKStatus();
    }

    /**
     * {@inheritDoc}
     */
    public final void setMigrationParameters(Map<String, String> migrationParameters) {
        this.migrationParameters = migrationParameters;

    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getMigrationParameters() {
        // The map is created lazily and is never null, so the parameter checks below need no null
        // guard.
        if (migrationParameters == null)
            migrationParameters = new HashMap<String, String>(1);
        return migrationParameters;
    }

    /**
     * This method determines whether the current migration type is compatibility migration. Typically the migration
     * types could be compatibility or migration type. This method ensure whether the current migration type is compatibility.
     * 
     * @return A BOOLEAN that refers to the compatibility migration
     */

    protected final boolean isCompatibilityImport() {
        // A missing compatibility value counts as false, which is the same result parseBoolean
        // gives for null.
        String isCompatibleMigrationString = getMigrationParameters().get("compatibility");
        if (isCompatibleMigrationString == null) {
            isCompatibleMigrationString = Boolean.FALSE.toString();
        }
        return Boolean.parseBoolean(isCompatibleMigrationString);
    }

    /**
     * This method determines whether the current migration type is application data migration. Typically the migration
     * type could be application data or normal migration. This method ensure whether the current migration type is app data.
     *
     * @return A BOOLEAN that refers to the application data migration
     */

    protected final boolean isApplicationDataImport() {
        String isApplicationDataImportString = getMigrationParameters().get("applicationDataImport");
        return Boolean.parseBoolean(isApplicationDataImportString);
    }
    
    /**
     * This method determines whether the tables are migrated, or they have been created.
     *
     * @return A BOOLEAN refers to whether tables were created or whether they have been migrated
     */
    protected final boolean isCreateTables() {
        String isCreateTablesString = getMigrationParameters().get("createTables");
        return Boolean.parseBoolean(isCreateTablesString);
    }

    /**
     * Truncates the String input to at most 32k bytes in UTF-8.
     */
    protected final String truncateString(String largeString) {
        return truncateToDesiredSize(largeString, LARGE_SIZE); 
    }

    /**
     * @param largeString That which needs to be truncated to a desired size.
     * @param desiredStringSize The maximum size in UTF-8 bytes.
     * 
     * @return Truncated String based on the desired string value.
     */
    private String truncateToDesiredSize(String largeString, int desiredStringSize) {
        // Example: the limit is 250 bytes and the string encodes to 300 bytes. The buffer is cut
        // at byte 250, and a multi-byte character split at that point is dropped, so the result
        // can be a few bytes shorter than the limit.
        Charset UTF8 = HttpUtil.CharsetEncoding.UTF8.toCharset();
        ByteBuffer bytes = UTF8.encode(largeString);
        // Text already within the limit keeps all its bytes and decodes back unchanged.
        int copySize = desiredStringSize > bytes.remaining() ? bytes.remaining() : desiredStringSize;
        bytes.limit(copySize);  // prepare to drain
        // Allocate a buffer to receive the data. Due to the wide character encoding, this might be larger
        // than the data we are trying to truncate
        CharBuffer chars = CharBuffer.allocate(bytes.remaining());
        // a multi-byte character cut at the limit is dropped
        UTF8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE).decode(bytes, chars, true);
        // Decoding leaves the position at the end of the written text. The buffer is narrowed to
        // 0..end so toString returns only the decoded characters.
        int end = chars.position();
        chars.position(0);
        chars.limit(end);
        return chars.toString();
    }

    /**
     * Truncates the String input to at most 250 bytes in UTF-8.
     */
    protected final String truncateShortString(String stringValue) {
        return truncateToDesiredSize(stringValue, SHORT_STRING);
    }

    /**
     * Fetches the content through the migration content manager.
     */
    protected final InputStream fetchContent(final IContent content) throws IOException {
        return MigrationContentManager.INSTANCE.fetchContent(content);
    }

    /**
     * Whether the item is valid according to the rules of the system.
     * 
     * @param item - An item
     * @return True if the item is valid
     * @throws IllegalArgumentException when item is null
     */
    protected final boolean isValidItem(IItem item) {
        if (item == null) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
        }
        IStatus status = IItemValidator.INSTANCE.validateConstraints(item);
        // The item is valid only if the constraint status is OK. Warnings that make the status not
        // OK also count as invalid.
        return status.isOK();
    }

    /**
     * Validates that an item is valid according to the rules of the system and passes each required property
     * that violates a constraint to {@link #setRequiredPropertyValue(EObject, EStructuralFeature, int)}.
     * This is a best effort to restore an item to a valid state.
     * 
     * @param item - An item
     * @throws IllegalArgumentException when item is null
     */
    protected final void validateAndSetRequiredItemProperties(IItem item) {
        if (item == null) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
        }
        IStatus status = IItemValidator.INSTANCE.validateConstraints(item);
        if (status.isOK()) {
            return;
        }
        // Only child statuses of a MultiStatus are examined. A single non-OK status that is not a
        // MultiStatus is left untouched.
        if (status instanceof MultiStatus) {
            MultiStatus multiStatus = (MultiStatus) status;
            for (IStatus s : multiStatus.getChildren()) {
                // there are other errors types, but we are interested in handling property constraint error only
                if (s instanceof IPropertyConstraintErrorStatus) {
                    IPropertyConstraintErrorStatus propertyConstraintErrorStatus = (IPropertyConstraintErrorStatus) s;
                    handlePropertyConstraintErrorStatus(item, propertyConstraintErrorStatus);
                }
            }
        }
    }

    /**
     * To apply the status of the property constraint error, on to the item
     * 
     * @param item - The item whose status is to be applied
     * @param status - The status to be applied onto the item
     */
    
    private void handlePropertyConstraintErrorStatus(IItem item, IPropertyConstraintErrorStatus status) {
        String[] propertyPath = status.getPropertyPath();
        int code = status.getCode();
        // The path index starts at 1 and is used one-based as propertyPath[i - 1].
        handlePropertyConstraintErrorStatus((EObject) item, 1, propertyPath, code);
    }

    /**
     * Walks the property path one segment per level. A many-valued feature fans out to every
     * element at the next segment. The setter runs only when the last segment is single-valued. A
     * null intermediate value or an unknown property name throws NullPointerException.
     */
    private void handlePropertyConstraintErrorStatus(EObject eObject, int i, String[] propertyPath, int code) {
        String property = propertyPath[i - 1];
        EStructuralFeature feature = eObject.eClass().getEStructuralFeature(property);
        if (feature.isMany()) {
            @SuppressWarnings("unchecked")
            List<EObject> values = (List<EObject>) eObject.eGet(feature);
            for (Object childEObject : values) {
                handlePropertyConstraintErrorStatus((EObject) childEObject, i + 1, propertyPath, code);
            }
        } else {
            // When i equals the path length, the last segment has been reached.
            if (i == propertyPath.length) {
                String message = NLS.bind(Messages.getServerString(NLS_REQUIRED_PROPERTY_NOT_SET), eObject.eClass().getName(), new Object[] { feature.getName() }); 
                logger.info(message);
                setRequiredPropertyValue(eObject, feature, code);
            } else {
                EObject tempEObject = (EObject) eObject.eGet(feature);
                handlePropertyConstraintErrorStatus(tempEObject, i + 1, propertyPath, code);
            }
        }
    }

    /**
     * Sets the value of a property.
     * 
     * @param eObject
     *            - Object whose property is to be set.
     * @param feature
     *            - The structural feature of the property.
     * @param newValue
     *            - The new value for the property.
     */
    protected final void setPropertyValue(EObject eObject, EStructuralFeature feature, Object newValue) {
        eObject.eSet(feature, newValue);
    }

    /**
     * Sets the value of a required property that is not set. Does nothing by default.
     * 
     * @param eObject
     *            - Object whose property is to be set.
     * @param feature
     *            - The structural feature of the property.
     * @param propertyConstraintErrorCode
     *            - the status code of the property constraint error
     */
    protected void setRequiredPropertyValue(EObject eObject, EStructuralFeature feature, int propertyConstraintErrorCode)  {
    }

    /**
     * Creates an OK status for this handler's namespace, or its class name if there is no namespace.
     */

    protected IStatus createOKStatus() {
        // Handlers without a namespace use their class name as the status plug-in id.
        String componentId = getNamespaceURI();
        if (componentId == null)
            componentId = getClass().getName();
        return new Status(IStatus.OK, componentId, ""); //$NON-NLS-1$
    }

    /**
     * If this is set on an object that implements contexts this method
     * will set the context.
     * 
     * @param item
     *            The object to set the context on
     * @param context
     *            The context uuid to set it to
     */
    protected void setContext(IItem item, final UUID context) {
        item.setContextId(context);
    }

    /**
     * If this is set on an object that implements contexts this method
     * will set the context.
     * 
     * @param item
     *            The object to set the context on
     */
    protected void setPublicContext(IItem item) {
        setContext(item, IContext.PUBLIC);
    }

    /**
     * If this is set on an object that implements contexts this method
     * will set the context.
     * 
     * @param item
     *            The object to set the context on
     */
    protected void setApplicationManagedContext(IItem item) {
        setContext(item, IContext.APPLICATION_MANAGED);
    }

    /**
     * If this is set on an object that implements contexts this method
     * will set the context.
     * 
     * @param item
     *            The object to set the context on
     */
    protected void setUnknownContext(IItem item) {
        setContext(item, UNKNOWN_CONTEXT);
    }

    /**
     * Queries whether an {@link IItemType item type} has public read
     * access
     * 
     * @param itemType
     *            the {@link IItemType item type} to query for public access
     * @return <code>true</code> if the {@link IItemType item type} has public
     *         read access; <code>false</code> otherwise
     */
    protected boolean hasPublicReadAccessPolicy(IItemType itemType) {
        return itemType.isPublic();
    }

    /**
     * Queries whether an {@link IItemType item type} has protected read
     * access
     * 
     * @param itemType
     *            the {@link IItemType item type} to query for protected
     *            access
     * @return <code>true</code> if the {@link IItemType item type} has
     *         protected read access; <code>false</code> otherwise
     * 
     * @see IContext#PROTECTED
     */
    protected boolean hasProtectedReadAccessPolicy(IItemType itemType) {
        return itemType.isProtected();
    }

    /**
     * Queries whether an {@link IItemType item type} has application
     * managed read access
     * 
     * @param itemType
     *            the {@link IItemType item type} to query for application
     *            managed read access
     * @return <code>true</code> if the {@link IItemType item type} has
     *         application managed read access; <code>false</code> otherwise
     * 
     * @see IContext#APPLICATION_MANAGED
     */
    protected boolean hasAppManagedReadAccessPolicy(IItemType itemType) {
        return itemType.isApplicationManaged();
    }
}

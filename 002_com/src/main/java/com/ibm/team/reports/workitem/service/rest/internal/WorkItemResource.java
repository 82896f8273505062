/*
 * Publishes work items and related repository items (project and team areas, contributors,
 * categories, iterations, deliverables, development lines, iteration types, time sheet entries and
 * links) as typed resources of a reporting data service. registerResourceTypes and
 * registerCustomFields declare the types, properties and relationships, while getIncludedFields,
 * getExcludedFields and getRenamedFields decide which model properties appear and under which
 * public names. At query time getExtraFields names the stored properties that each computed field
 * needs loaded; getCustomFieldValue and getCustomNestedResourceSet then derive values from the
 * loaded item, and buildCustomPredicate turns filters on synthetic id paths into work item query
 * predicates. An inner registry tracks contributors of extra work item attributes; activate starts
 * it, deactivate stops it, and both property registration and value lookup read it. Static helpers
 * read the leading number out of free-text extension values.
 */
package com.ibm.team.reports.workitem.service.rest.internal;

import com.ibm.rational.dataservices.IResourceSet;
import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.rational.dataservices.interfaces.filter.IRelationalOperator;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.rest.AbstractRepositoryResource;
import com.ibm.team.reports.service.rest.DeletedItemResourceSet;
import com.ibm.team.reports.service.rest.HelperResourceSet;
import com.ibm.team.reports.service.rest.IRepositoryResource;
import com.ibm.team.reports.service.rest.ItemResourceSet;
import com.ibm.team.reports.service.rest.exceptions.InternalRepositoryException;
import com.ibm.team.reports.service.rest.internal.util.RESTUtil;
import com.ibm.team.reports.service.rest.internal.util.ResourceUtil;
import com.ibm.team.reports.workitem.service.rest.IWorkItemExternalAttributesContributor;
import com.ibm.team.reports.workitem.service.rest.internal.util.Constants;
import com.ibm.team.reports.workitem.service.rest.internal.util.Util;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IStateTransition;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

/**
 * Provides the implementation of the WorkItem resource support.
 */
@SuppressWarnings("unchecked")
public class WorkItemResource extends AbstractRepositoryResource implements IWorkItemsResource {

    /**
     * Tracks contributors of extra work item attributes declared under this bundle's
     * "workItemExternalAttributesContributor" extension point, keyed by upper-cased contributor
     * name. Added extensions are started and stored, removed ones are taken out of the map and
     * stopped. The outer resource reads it when it registers work item properties and when it
     * resolves a work item field that no built-in branch handles.
     */
    private class WorkItemExternalAttributesContributorRegistry extends ExtensionRegistryReader<String> {

        private static final String BUNDLE_ID = "com.ibm.team.reports.workitem.service.rest"; //$NON-NLS-1$

        private static final String EXTENSION_POINT_ID = "workItemExternalAttributesContributor"; //$NON-NLS-1$

        private static final String CONTRIBUTOR_ELEMENT_NAME = "contributor"; //$NON-NLS-1$
        
        private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

        /**
         * Maps each upper-cased contributor name to its extension service descriptor; every read
         * and write goes through lock, so extension callbacks and request-time lookups always see
         * a consistent map.
         */
        private final Map<String /* name */, IExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor>> descriptors;

        /**
         * Private monitor object for the descriptor map, used instead of synchronizing on the
         * registry instance itself.
         */
        private final Object lock;

        protected WorkItemExternalAttributesContributorRegistry() {
            super(BUNDLE_ID, EXTENSION_POINT_ID);

            this.descriptors = new HashMap<String, IExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor>>();
            this.lock = new Object();
        }

        /**
         * Copies the key set into a new array while the lock is held, so callers can loop over the
         * names after the lock is released even if contributors are added or removed meanwhile;
         * the order follows the HashMap and is unspecified.
         */
        public String[] getContributorNames() {
            synchronized (this.lock) {
                Set<String> contributorNames = this.descriptors.keySet();
                return contributorNames.toArray(new String[contributorNames.size()]);
            }
        }

        /**
         * Returns the implementation behind the named descriptor, or null when the name is not
         * stored or getImplementation throws. Such a failure is logged through the outer
         * resource's log instead of being propagated, so one broken contributor does not fail a
         * whole request. The name must be given upper-cased, as it was stored.
         */
        private IWorkItemExternalAttributesContributor getContributor(String contributorName) {
            synchronized (this.lock) {
                IExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor> descriptor = null;
                synchronized (this.lock) {
                    descriptor = this.descriptors.get(contributorName);
                }
                if (descriptor != null) {
                    try {
                        return descriptor.getImplementation();
                    } catch (Exception e) {
                        WorkItemResource.this.getLog().error(e.getMessage(), e);
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Handles only "contributor" elements and returns null for any other element. The name
         * attribute is upper-cased with Locale.ENGLISH, so the stored key does not depend on the
         * server's default locale.
         */
        protected String handleExtensionAdded(IConfigurationElement element) {
            if (element.getName().equals(CONTRIBUTOR_ELEMENT_NAME)) {
                String contributorName = element.getAttribute(NAME_ATTRIBUTE).toUpperCase(Locale.ENGLISH);
                IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
                // Exactly one extensionService child is required; with zero or several children
                // nothing is stored, although the name is still returned.
                if (children.length == 1) {
                    IConfigurationElement child = children[0];
                    IExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor> extensionServiceElement = new ExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor>(
                            child, IWorkItemExternalAttributesContributor.class);
                    // A failure to start is logged and the descriptor is stored anyway, so
                    // getContributor can still try getImplementation on it later.
                    try {
                        extensionServiceElement.start();
                    } catch (Exception e) {
                        WorkItemResource.this.getLog().error(e.getMessage(), e);
                    }
                    // Only the map update runs under the lock; starting the service happens before
                    // it, so a slow start does not hold up readers.
                    synchronized (this.lock) {
                        this.descriptors.put(contributorName, extensionServiceElement);
                    }
                }
                // handleExtensionRemoved removes descriptors by this same upper-cased name.
                return contributorName;
            }
            return null;
        }

        /**
         * Removes the descriptor under the lock and stops it after the lock is released; a name
         * that was never stored, such as one whose element lacked a single extensionService child,
         * yields null and nothing is stopped.
         */
        protected void handleExtensionRemoved(IConfigurationElement element, String contributorName) {
            if (element.getName().equals(CONTRIBUTOR_ELEMENT_NAME)) {
                IExtensionServiceElementDescriptor<IWorkItemExternalAttributesContributor> contributor = null;
                synchronized (this.lock) {
                    contributor = this.descriptors.remove(contributorName);
                }
                if (contributor != null) {
                    try {
                        contributor.stop();
                    } catch (Exception e) {
                        WorkItemResource.this.getLog().error(e.getMessage(), e);
                    }
                }
            }
        }
    };

    // Progress monitor used to access work item server
    private static final NullProgressMonitor MONITOR = new NullProgressMonitor();

    /**
     * 1000 ms times 60 s times 60 min times 24 h is 86,400,000, which fits in an int; used to
     * truncate modification times to whole days.
     */
    private static final int MILLIS_IN_ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Upper bound used by stringToDouble: any parsed value above 1.0E24 is reported as 0.0.
     */
    private static final double MAX_DOUBLE_VALUE = 1.0E24d;

    /**
     * Variable name handed to the report service's resolveVariable to find which extension key
     * holds a work item's complexity; all five complexity fields use it.
     */
    public static final String COMPLEXITY_ATTRIBUTE = "{Complexity Attribute}";
    
    /**
     * Created together with the resource; activate starts it and deactivate stops it.
     */
    private final WorkItemExternalAttributesContributorRegistry registry = new WorkItemExternalAttributesContributorRegistry();;

    @Override
    protected void activate() {
        // The registry is started only after the base activation and, in deactivate, stopped
        // before the base is torn down, so its lifetime sits inside the component's.
        super.activate();
        registry.start();
    }
    
    @Override
    protected void deactivate() {
        // Reverse order of activate: the registry goes first.
        registry.stop();
        super.deactivate();
    }

    /**
     * Declares every resource type this resource serves. Each repository item type is registered
     * and also attached to the root type as a many-valued relationship (cardinality 0 to -1, the
     * many-valued form used throughout this file), named by lowerFirstChar of the type name, so a
     * type named WorkItem becomes the root field "workItem". Afterwards the synthetic, non-item
     * types are declared with their scalar properties and relationships.
     */
    public void registerResourceTypes(IResourceRegistrar registrar, IResourceType rootResourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException {
        IResourceType workItemType = registerResourceType(registrar, IWorkItem.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IWorkItem.ITEM_TYPE.getName()), workItemType, 0, -1);
        IResourceType projectAreaType = registerResourceType(registrar, IProjectArea.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IProjectArea.ITEM_TYPE.getName()), projectAreaType, 0, -1);
        IResourceType teamAreaType = registerResourceType(registrar, ITeamArea.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(ITeamArea.ITEM_TYPE.getName()), teamAreaType, 0, -1);
        IResourceType contributorType = registerResourceType(registrar, IContributor.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IContributor.ITEM_TYPE.getName()), contributorType, 0, -1);
        IResourceType categoryType = registerResourceType(registrar, ICategory.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(ICategory.ITEM_TYPE.getName()), categoryType, 0, -1);
        IResourceType iterationType = registerResourceType(registrar, IIteration.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IIteration.ITEM_TYPE.getName()), iterationType, 0, -1);
        IResourceType deliverableType = registerResourceType(registrar, IDeliverable.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IDeliverable.ITEM_TYPE.getName()), deliverableType, 0, -1);
        IResourceType developmentLineType = registerResourceType(registrar, IDevelopmentLine.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IDevelopmentLine.ITEM_TYPE.getName()), developmentLineType, 0, -1);
        IResourceType iterationTypeType = registerResourceType(registrar, IIterationType.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(IIterationType.ITEM_TYPE.getName()), iterationTypeType, 0, -1);
        IResourceType timeSheetEntryType = registerResourceType(registrar, ITimeSheetEntry.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(ITimeSheetEntry.ITEM_TYPE.getName()), timeSheetEntryType, 0, -1);
        IResourceType linkType = registerResourceType(registrar, ILink.ITEM_TYPE);
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar(ILink.ITEM_TYPE.getName()), linkType, 0, -1);
        
        // The workflow type is registered before state and resolution because both declare a
        // single-valued "workflow" relationship to it.
        IResourceType workflowType = registerResourceType(registrar, Constants.WORKFLOW_QTYPE);
        registerPropertyType(registrar, workflowType, "id", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, workflowType, "name", "xs:string"); //$NON-NLS-1$

        // States carry an id, a display name and a group label; getCustomNestedResourceSet and
        // getStates fill the group from the workflow's numeric state group.
        IResourceType stateType = registerResourceType(registrar, Constants.STATE_QTYPE);
        registerPropertyType(registrar, stateType, "id", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, stateType, "name", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, stateType, "group", "xs:string"); //$NON-NLS-1$
        registerRelationshipType(registrar, stateType, "workflow", workflowType, 0, 1); //$NON-NLS-1$

        // Resolutions have no group, only id, name and the workflow they belong to.
        IResourceType resolutionType = registerResourceType(registrar, Constants.RESOLUTION_QTYPE);
        registerPropertyType(registrar, resolutionType, "id", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, resolutionType, "name", "xs:string"); //$NON-NLS-1$
        registerRelationshipType(registrar, resolutionType, "workflow", workflowType, 0, 1); //$NON-NLS-1$
        
        // Work item types and type mappings are flat id and name records built per project area in
        // getCustomNestedResourceSet.
        IResourceType workItemTypeType = registerResourceType(registrar, Constants.WORKITEM_TYPE_QTYPE);
        registerPropertyType(registrar, workItemTypeType, "id", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, workItemTypeType, "name", "xs:string"); //$NON-NLS-1$

        IResourceType mappingType = registerResourceType(registrar, Constants.WORKITEM_TYPE_MAPPING_QTYPE);
        registerPropertyType(registrar, mappingType, "oslcTypeId", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, mappingType, "workItemTypeId", "xs:string"); //$NON-NLS-1$
    
        // Approval states and approval types are id and name pairs, filled from WorkItemApprovals.
        IResourceType approvalState = registerResourceType(registrar, Constants.APPROVAL_STATE_QTYPE);
        registerPropertyType(registrar, approvalState, "stateId", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, approvalState, "stateName", "xs:string"); //$NON-NLS-1$
        
        IResourceType approvalType = registerResourceType(registrar, Constants.APPROVAL_TYPE_QTYPE);
        registerPropertyType(registrar, approvalType, "typeId", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, approvalType, "typeName", "xs:string"); //$NON-NLS-1$

        // Setup Enumeration resources
        IResourceType enumerationType = registerResourceType(registrar, Constants.ENUMERATION_QTYPE);
        registerPropertyType(registrar, enumerationType, "id", "xs:string"); //$NON-NLS-1$
        // Literals are many-valued children of an enumeration; registerCustomFields reuses the
        // same literal type for a work item's severity and priority.
        IResourceType literalType = registerResourceType(registrar, Constants.LITERAL_QTYPE);
        registerRelationshipType(registrar, enumerationType, "literals", literalType, 0, -1);  //$NON-NLS-1$
        registerPropertyType(registrar, literalType, "id", "xs:string"); //$NON-NLS-1$
        registerPropertyType(registrar, literalType, "name", "xs:string"); //$NON-NLS-1$

        // Setup deleted item resources
        IResourceType deletedItemType = registerResourceType(registrar, Constants.DELETED_WORKITEM_QTYPE);
        // Deleted items expose only their item id.
        registerPropertyType(registrar, deletedItemType, IItem.ITEM_ID_PROPERTY, "xs:string"); //$NON-NLS-1$
        // lowerFirstChar turns "DeletedWorkItem" into "deletedWorkItem"; getCustomRootResourceSet
        // matches the root field name ignoring case, so both spellings reach the deleted item set.
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar("DeletedWorkItem"), deletedItemType, 0, -1); //$NON-NLS-1$

        IResourceType deletedLinkType = registerResourceType(registrar, Constants.DELETED_LINK_QTYPE);
        registerPropertyType(registrar, deletedLinkType, IItem.ITEM_ID_PROPERTY, "xs:string"); //$NON-NLS-1$
        registerRelationshipType(registrar, rootResourceType, lowerFirstChar("DeletedLink"), deletedLinkType, 0, -1); //$NON-NLS-1$

        // Setup Extension resources 
        IResourceType extensionType = registerResourceType(registrar, Constants.EXTENSION_QTYPE);
        // The extension type has one value property per storage kind plus key, type and display
        // text, so a single resource shape can carry a custom attribute of any kind.
        registerPropertyType(registrar, extensionType, "helperId", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "key", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "type", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "booleanValue", "xs:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "integerValue", "xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "longValue", "xs:long"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "doubleValue", "xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "smallStringValue", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "displayName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "displayValue", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "mediumStringValue", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "largeStringValue", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "timestampValue", "xs:time"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionType, "decimalValue", "xs:decimal"); //$NON-NLS-1$ //$NON-NLS-2$
        // itemValue and itemList point at the generic repository item type, single- and
        // many-valued, for custom attributes that reference items.
        registerRelationshipType(registrar, extensionType, "itemValue", getResourceType(registrar, ResourceUtil.getQualifiedName(Constants.REPOSIOTRY_MODEL.getItem())), 0, 1); //$NON-NLS-1$
        registerRelationshipType(registrar, extensionType, "itemList", getResourceType(registrar, ResourceUtil.getQualifiedName(Constants.REPOSIOTRY_MODEL.getItem())), 0, -1); //$NON-NLS-1$
        // Extension metadata describes each custom attribute (key, display name, kind, enumeration
        // flag, archived) and may point to the work item type that defines it.
        IResourceType extensionMetadataType = registerResourceType(registrar, Constants.EXTENSION_METADATA_QTYPE);
        registerPropertyType(registrar, extensionMetadataType, "key", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionMetadataType, "displayName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionMetadataType, "type", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionMetadataType, "isEnumeration", "xs:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        registerPropertyType(registrar, extensionMetadataType, "archived", "xs:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        registerRelationshipType(registrar, extensionMetadataType, "workItemType", getResourceType(registrar, Constants.WORKITEM_TYPE_QTYPE), 0, 1); //$NON-NLS-1$
    }

    /**
     * Whitelists the model properties exposed for each supported item type; every list starts with
     * the common item bookkeeping properties (item id, state id, context id, modifier and modified
     * date). Computed fields are not listed here, they come from registerCustomFields.
     */
    public Set<String> getIncludedFields(IType type) throws ResourceErrorMessageException {
        String[] includedFields = null;
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            // Work items keep all eight extension maps and both item-extension properties, which
            // the allExtensions and complexity fields read; "itemHistory" and "auditableLinks" are
            // kept by their literal names.
            includedFields = new String[] { 
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    IAuditable.PREDECESSOR_STATE_PROPERTY,
                    IWorkItem.ID_PROPERTY, IWorkItem.PROJECT_AREA_PROPERTY, IWorkItem.SUMMARY_PROPERTY, IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY,
                    IWorkItem.CREATOR_PROPERTY, IWorkItem.OWNER_PROPERTY, IWorkItem.FOUND_IN_PROPERTY, IWorkItem.DESCRIPTION_PROPERTY,
                    IWorkItem.WORKFLOW_SURROGATE_PROPERTY, IWorkItem.CREATION_DATE_PROPERTY, IWorkItem.DUE_DATE_PROPERTY, IWorkItem.DURATION_PROPERTY,
                    WorkItem.CORRECTED_ESTIMATE_PROPERTY, WorkItem.TIME_SPENT_PROPERTY, IWorkItem.CATEGORY_PROPERTY, IWorkItem.TARGET_PROPERTY,
                    IWorkItem.RESOLVER_PROPERTY, IWorkItem.RESOLUTION_DATE_PROPERTY,
                    
                    ITEM_STRING_EXTENSIONS_PROPERTY, 
                    ITEM_INT_EXTENSIONS_PROPERTY,
                    ITEM_BOOLEAN_EXTENSIONS_PROPERTY,
                    ITEM_TIMESTAMP_EXTENSIONS_PROPERTY,
                    ITEM_LONG_EXTENSIONS_PROPERTY,
                    ITEM_MEDIUM_STRING_EXTENSIONS_PROPERTY,
                    ITEM_LARGE_STRING_EXTENSIONS_PROPERTY,
                    ITEM_BIG_DECIMAL_EXTENSIONS_PROPERTY,

                    "itemHistory", //$NON-NLS-1$
                    "auditableLinks", //$NON-NLS-1$
                    
                    Constants.WORKITEM_ITEM_EXTENSIONS_PROP,
                    Constants.WORKITEM_ITEMS_EXTENSIONS_PROP
            };
        } else if (type.equals(IProjectArea.ITEM_TYPE)) {
            // Project and team areas expose the same small set: the common properties plus "name"
            // and "archived".
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    "name", "archived" //$NON-NLS-1$ //$NON-NLS-2$
            };
        } else if (type.equals(ITeamArea.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    "name", "archived" //$NON-NLS-1$ //$NON-NLS-2$
            };
        } else if (type.equals(IContributor.ITEM_TYPE)) {
            // Contributors add name, user id, email address and archived flag.
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY, IContributor.EMAIL_ADDRESS_PROPERTY, IContributor.ARCHIVED_PROPERTY
            };
        } else if (type.equals(ICategory.ITEM_TYPE)) {
            // Categories add id, name, project area, description and archived flag; CATEGORY_ID
            // and DESCRIPTION_PROPERTY get public names in getRenamedFields.
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    ICategory.NAME_PROPERTY, ICategory.CATEGORY_ID, ICategory.NAME_PROPERTY, ICategory.PROJECT_AREA_PROPERTY,
                    ICategory.DESCRIPTION_PROPERTY, ICategory.ARCHIVED_PROPERTY
            };
        } else if (type.equals(IIteration.ITEM_TYPE)) {
            // Iterations keep their iteration type reference; dates, parent, children and
            // development line come in through the renamed fields of getRenamedFields.
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    "id", "name", //$NON-NLS-1$ //$NON-NLS-2$
                    "archived", //$NON-NLS-1$
                    Constants.ITERATION_ITERATION_TYPE_PROP
            };
        } else if (type.equals(IIterationType.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    "id", "name", //$NON-NLS-1$ //$NON-NLS-2$
                    Constants.ITERATION_TYPE_ARCHIVED_PROP
            };
        } else if (type.equals(IDeliverable.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    IDeliverable.NAME_PROPERTY, IDeliverable.DESCRIPTION_PROPERTY, IDeliverable.CREATION_DATE_PROPERTY,
                    IDeliverable.ARTIFACT_PROPERTY, IDeliverable.PROJECT_AREA_PROPERTY,IDeliverable.ARCHIVED_PROPERTY
            };
        } else if (type.equals(IDevelopmentLine.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    "name", //$NON-NLS-1$
                    Constants.DEVELOPMENT_LINE_ARCHIVED_PROP
            };
        } else if (type.equals(IAttribute.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    IAttribute.IDENTIFIER_PROPERTY, IAttribute.TYPE_PROPERTY, IAttribute.BUILT_IN_PROPERTY, IAttribute.PROJECT_AREA_PROPERTY
            };
        } else if (type.equals(ITimeSheetEntry.ITEM_TYPE)) {
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    ITimeSheetEntry.PROJECT_AREA_PROPERTY, ITimeSheetEntry.CREATOR_PROPERTY, ITimeSheetEntry.CREATION_DATE_PROPERTY, ITimeSheetEntry.START_DATE_PROPERTY
            };
        } else if (type.equals(ILink.ITEM_TYPE)) {
            // Links add link type, source and target references and archived flag; the side
            // property of references is removed in getExcludedFields.
            includedFields = new String[] {
                    IItem.ITEM_ID_PROPERTY, IItem.STATE_ID_PROPERTY, IItem.CONTEXT_ID_PROPERTY, IItem.MODIFIED_BY_PROPERTY, IItem.MODIFIED_PROPERTY,
                    Constants.LINK_TYPE_PROP, Constants.SOURCE_REFERENCE_PROP, Constants.TARGET_REFERENCE_PROP, Constants.LINK_ARCHIVED_PROP
            };
        }
        
        // A type matched by none of the branches yields null rather than an empty set, so callers
        // have to tell the two apart.
        if (includedFields == null)
            return null;
        
        // The HashSet drops any name listed twice in an array, so repeats are harmless.
        return new HashSet<String>(Arrays.asList(includedFields));
    }

    /**
     * Only references have a blacklisted property, their side property; every other type yields
     * null.
     */
    public Set<String> getExcludedFields(IType type) throws ResourceErrorMessageException {
        String[] excludedFields = null;
        
        if (type.equals(Constants.REFERENCE_TYPE)) {
            excludedFields = new String[] {
                    Constants.REFERENCE_SIDE_PROP
            };
        }
        if (excludedFields == null)
            return null;

        return new HashSet<String>(Arrays.asList(excludedFields));
    }

    /**
     * Maps internal model property names to the public field names clients see, per type. For
     * example a work item's comments property is published as "comments" and a category's
     * CATEGORY_ID as "id". Types without an entry yield null unless they are helper types.
     */
    public Map<String, String> getRenamedFields(IType type) throws ResourceErrorMessageException {
        Map<String, String> renamedFields = null;
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            renamedFields = new HashMap<String, String>();
            renamedFields.put(IWorkItem.COMMENTS_PROPERTY, "comments"); //$NON-NLS-1$
            renamedFields.put(IWorkItem.TAGS_PROPERTY, "tags"); //$NON-NLS-1$
            renamedFields.put(IWorkItem.SUBSCRIPTIONS_PROPERTY, "subscriptions"); //$NON-NLS-1$
            renamedFields.put(IWorkItem.APPROVALS_PROPERTY, "approvals"); //$NON-NLS-1$
            renamedFields.put(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY, "approvalDescriptors"); //$NON-NLS-1$
            renamedFields.put(IWorkItem.STATE_TRANSITIONS_PROPERTY, "stateTransitions"); //$NON-NLS-1$
        } else if (type.equals(ICategory.ITEM_TYPE)) {
            renamedFields = new HashMap<String, String>();
            renamedFields.put(ICategory.CATEGORY_ID, "id"); //$NON-NLS-1$
            renamedFields.put(ICategory.DESCRIPTION_PROPERTY, "description"); //$NON-NLS-1$
        } else if (type.equals(ITimeSheetEntry.ITEM_TYPE)) {
            renamedFields = new HashMap<String, String>();
            renamedFields.put(ITimeSheetEntry.TIME_SPENT_PROPERTY, "timeSpent"); //$NON-NLS-1$
            renamedFields.put(ITimeSheetEntry.TIME_CODE_PROPERTY, "timeCode"); //$NON-NLS-1$
            renamedFields.put(ITimeSheetEntry.TIME_CODE_ID_PROPERTY, "timeCodeId"); //$NON-NLS-1$
            renamedFields.put(ITimeSheetEntry.WORK_TYPE_PROPERTY, "workType"); //$NON-NLS-1$
        } else if (type.equals(IIteration.ITEM_TYPE)) {
            // Iteration structure and dates are published under short names such as "parent",
            // "children" and "startDate".
            renamedFields = new HashMap<String, String>();
            renamedFields.put(Constants.ITERATION_CHILDREN_PROP, "children"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_PARENT_PROP, "parent"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_DEVELOPMENT_LINE_PROP, "developmentLine"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_START_DATE_PROP, "startDate"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_END_DATE_PROP, "endDate"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_HAS_DELIVRABLE_PROP, "hasDeliverable"); //$NON-NLS-1$
        } else if (type.equals(IDevelopmentLine.ITEM_TYPE)) {
            // Development lines publish their project area, dates, current iteration and
            // iterations under short names.
            renamedFields = new HashMap<String, String>();
            renamedFields.put(Constants.DEVELOPMENT_LINE_PROJECT_AREA_PROP, "projectArea"); //$NON-NLS-1$
            renamedFields.put(Constants.DEVELOPMENT_LINE_START_DATE_PROP, "startDate"); //$NON-NLS-1$
            renamedFields.put(Constants.DEVELOPMENT_LINE_END_DATE_PROP, "endDate"); //$NON-NLS-1$
            renamedFields.put(Constants.DEVELOPMENT_LINE_CURRENT_ITERATION_PROP, "currentIteration"); //$NON-NLS-1$
            renamedFields.put(Constants.DEVELOPMENT_LINE_ITERATIONS_PROP, "iterations"); //$NON-NLS-1$
        } else if (type.equals(IIterationType.ITEM_TYPE)) {
            renamedFields = new HashMap<String, String>();
            renamedFields.put(Constants.ITERATION_TYPE_PROJECT_AREA_PROP, "projectArea"); //$NON-NLS-1$
            renamedFields.put(Constants.ITERATION_TYPE_DESC_SUMMARY_PROP, "descriptionSummary"); //$NON-NLS-1$
        } else if (type.equals(Constants.STATE_TRANSITION_TYPE)) {
            // State transitions publish their source and target state and resolution ids, which
            // getCustomFieldValue also reads for activationDate.
            renamedFields = new HashMap<String, String>();
            renamedFields.put(Constants.STATE_TRANSITION_SOURCE_STATE_PROP, "sourceStateId"); //$NON-NLS-1$
            renamedFields.put(Constants.STATE_TRANSITION_TARGET_STATE_PROP, "targetStateId"); //$NON-NLS-1$
            renamedFields.put(Constants.STATE_TRANSITION_SOURCE_RESOLUTION_PROP, "sourceResolutionId"); //$NON-NLS-1$
            renamedFields.put(Constants.STATE_TRANSITION_TARGET_RESOLUTION_PROP, "targetResolutionId"); //$NON-NLS-1$
        }

        /* If we have a helper type then let's add the helper 'id' mapping always */
        if (type instanceof IHelperType) {
            // A helper type with no entry above still gets a fresh map so that the internal helper
            // id is published as "helperId"; for listed helper types the entry is added to the
            // existing map.
            if (renamedFields == null) {
                renamedFields = new HashMap<String, String>();
            }
            renamedFields.put(INTERNAL_HELPER_ID_PROPERTY, "helperId"); //$NON-NLS-1$
        }
        
        return renamedFields;
    }

    /**
     * Adds fields that have no direct model property: computed properties that getCustomFieldValue
     * serves, relationships that getCustomNestedResourceSet serves, and link relationships. The
     * synthetic types it refers to (state, resolution, work item type, literal, extension and so
     * on) are the ones declared in registerResourceTypes. Each computed work item field has a
     * matching branch in getExtraFields naming the stored properties it reads.
     */
    @SuppressWarnings("restriction")
    public void registerCustomFields(IResourceRegistrar registrar, IType type) throws ResourceErrorMessageException {
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            // teamArea is single-valued and resolved from the work item's process area in
            // getCustomNestedResourceSet.
            registerRelationshipType(registrar, resourceType, "teamArea", getResourceType(registrar, ITeamArea.ITEM_TYPE), 0, 1); //$NON-NLS-1$
            // dayModified is the modified date truncated to a whole day; commentCount and
            // subscriberCount are counts of the work item's comments and subscriptions.
            registerPropertyType(registrar, resourceType, "dayModified", "xs:date"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "commentCount", "xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "subscriberCount", "xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
            registerRelationshipType(registrar, resourceType, "state", getResourceType(registrar, Constants.STATE_QTYPE), 0, 1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "resolution", getResourceType(registrar, Constants.RESOLUTION_QTYPE), 0, 1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "type", getResourceType(registrar, Constants.WORKITEM_TYPE_QTYPE), 0, 1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "severity", getResourceType(registrar, Constants.LITERAL_QTYPE), 0, 1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "priority", getResourceType(registrar, Constants.LITERAL_QTYPE), 0, 1); //$NON-NLS-1$
            
            // Each link type is exposed at both ends: "parent" (at most one) and "children" (many)
            // are the forward and backward ends of the parent link, and likewise blocks and
            // dependsOn, duplicatedBy and duplicateOf; "related" covers both directions under one
            // name.
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "parent", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.parentworkitem", IRepositoryResource.LinkDirection.forward, 0, 1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "children", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.parentworkitem", IRepositoryResource.LinkDirection.backward, 0, -1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "blocks", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.blocksworkitem", IRepositoryResource.LinkDirection.forward, 0, -1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "dependsOn", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.blocksworkitem", IRepositoryResource.LinkDirection.backward, 0, -1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "duplicatedBy", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.duplicateworkitem", IRepositoryResource.LinkDirection.forward, 0, -1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "duplicateOf", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.duplicateworkitem", IRepositoryResource.LinkDirection.backward, 0, -1); //$NON-NLS-1$
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "related", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.relatedworkitem", IRepositoryResource.LinkDirection.both, 0, -1); //$NON-NLS-1$
            // allExtensions wraps every custom attribute value of a work item in the extension
            // type.
            registerRelationshipType(registrar, resourceType, "allExtensions", getResourceType(registrar, Constants.EXTENSION_QTYPE), 0, -1); 
            registerPropertyType(registrar, resourceType, "formattedSummary", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "formattedDescription", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
            // The five complexity fields expose the same underlying extension value converted to
            // string, integer, float, long and double.
            registerPropertyType(registrar, resourceType, "stringComplexity", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "integerComplexity", "xs:integer"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "floatComplexity", "xs:float"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "longComplexity", "xs:long"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "doubleComplexity", "xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
            // Time sheet entries hang off the forward end of the time sheet entry link; the
            // ITimeSheetEntry branch below registers the backward end as "workItem".
            registerLinkRelationshipType(registrar, IWorkItem.ITEM_TYPE, "timeSheetEntries", ITimeSheetEntry.ITEM_TYPE, "com.ibm.team.workitem.linktype.timeSheetEntry", IRepositoryResource.LinkDirection.forward, 0, -1); //$NON-NLS-1$
            // Adds one property per attribute offered by the contributors in the registry at this
            // moment.
            registerWorkItemExternalAttributes(registrar, resourceType);
            
            // activationDate is derived from the work item's state transitions in
            // getCustomFieldValue.
            registerPropertyType(registrar, resourceType, "activationDate", "xs:time"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(ICategory.ITEM_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            registerPropertyType(registrar, resourceType, "qualifiedName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(IProjectArea.ITEM_TYPE)) {
            // Project area relationships expose process metadata (states, resolutions, types,
            // mappings, enumerations, approval states and types, extension metadata) that
            // getCustomNestedResourceSet computes.
            IResourceType resourceType = getResourceType(registrar, type);
            registerRelationshipType(registrar, resourceType, "states", getResourceType(registrar, Constants.STATE_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "resolutions", getResourceType(registrar, Constants.RESOLUTION_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "workItemTypes", getResourceType(registrar, Constants.WORKITEM_TYPE_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "workItemTypeMappings", getResourceType(registrar, Constants.WORKITEM_TYPE_MAPPING_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "enumerations", getResourceType(registrar, Constants.ENUMERATION_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "approvalStates", getResourceType(registrar, Constants.APPROVAL_STATE_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "approvalTypes", getResourceType(registrar, Constants.APPROVAL_TYPE_QTYPE), 0, -1); //$NON-NLS-1$
            registerRelationshipType(registrar, resourceType, "extensionMetadata", getResourceType(registrar, Constants.EXTENSION_METADATA_QTYPE), 0, -1); 
        } else if (type.equals(Constants.STRING_EXTENSION_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            // Each of the three string extension types gets a numericValue: the leading number of
            // the stored text as stringToDouble reads it.
            registerPropertyType(registrar, resourceType, "numericValue", "xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(Constants.MEDIUM_STRING_EXTENSION_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            registerPropertyType(registrar, resourceType, "numericValue", "xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(Constants.LARGE_STRING_EXTENSION_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            registerPropertyType(registrar, resourceType, "numericValue", "xs:double"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(Constants.REFERENCE_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            // uniqueId is computed by convertToMD5 from a URI reference's text.
            registerPropertyType(registrar, resourceType, "uniqueId", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(IComment.HELPER_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            // formattedContent is the comment's HTML content as XML text.
            registerPropertyType(registrar, resourceType, "formattedContent", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(ITimeSheetEntry.ITEM_TYPE)) {
            registerLinkRelationshipType(registrar, ITimeSheetEntry.ITEM_TYPE, "workItem", IWorkItem.ITEM_TYPE, "com.ibm.team.workitem.linktype.timeSheetEntry", IRepositoryResource.LinkDirection.backward, 0, 1); //$NON-NLS-1$
        } else if (type.equals(Constants.APPROVAL_DESCRIPTOR_TYPE)) {
            // Approval descriptors and approvals point at each other; both directions are resolved
            // in getCustomNestedResourceSet, and their display names in getCustomFieldValue
            // through WorkItemApprovals.
            IResourceType resourceType = getResourceType(registrar, type);
            registerRelationshipType(registrar, resourceType, "approvals", getResourceType(registrar, Constants.APPROVAL_TYPE), 0, -1); //$NON-NLS-1$
            registerPropertyType(registrar, resourceType, "cumulativeStateName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
            registerPropertyType(registrar, resourceType, "typeName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type.equals(Constants.APPROVAL_TYPE)) {
            IResourceType resourceType = getResourceType(registrar, type);
            registerRelationshipType(registrar, resourceType, "approvalDescriptor", getResourceType(registrar, Constants.APPROVAL_DESCRIPTOR_TYPE), 0, 1); //$NON-NLS-1$
            registerPropertyType(registrar, resourceType, "stateName", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Serves the two deleted-item root fields, matched by name ignoring case, for work items and
     * links; modifiedSince and the paging arguments are passed through, while filter and fields
     * are not used. Any other root field yields null.
     */
    @SuppressWarnings("restriction")
    public IResourceSet getCustomRootResourceSet(IRequestInfo reqInfo, IFieldDefinition rootField, IFilter filter, List<IFieldDefinition> fields, Date modifiedSince, String queryId, int pagePos,
            int pageSize, boolean newQueryId) throws ResourceErrorMessageException {
        String fieldName = rootField.getSimpleName();
        if(fieldName.equalsIgnoreCase("DeletedWorkItem")) { //$NON-NLS-1$
            return new DeletedItemResourceSet(this, IWorkItem.ITEM_TYPE, modifiedSince, queryId, pagePos, pageSize, newQueryId);
        } else if(fieldName.equalsIgnoreCase("DeletedLink")) { //$NON-NLS-1$
            return new DeletedItemResourceSet(this, ILink.ITEM_TYPE, modifiedSince, queryId, pagePos, pageSize, newQueryId);
        }
        return null;
    }
    /**
     * Builds the nested resource set for a relationship registered in registerCustomFields from
     * the already loaded parent object, which carries the properties getExtraFields asked for.
     * Unknown field names and unsupported types yield null, and a TeamRepositoryException from the
     * work item service is rethrown wrapped in InternalRepositoryException.
     */
    @SuppressWarnings("restriction")
    public IResourceSet getCustomNestedResourceSet(IType type, Object object, IFieldDefinition field, IFilter filter, List<IFieldDefinition> nestedFields, boolean itemHistory)
            throws ResourceErrorMessageException {
        try {
            if (type.equals(IWorkItem.ITEM_TYPE)) {
                IWorkItem workitem = (IWorkItem) object;
                String fieldName = field.getSimpleName();
                IWorkItemServer workItemService = getWorkItemService();
                if (fieldName.equals("teamArea")) { //$NON-NLS-1$
                    // Only a team area produces a set; a work item whose process area is its
                    // project area has no teamArea and yields null.
                    IProcessAreaHandle processArea = workItemService.findProcessArea(workitem, MONITOR);
                    if (processArea instanceof ITeamAreaHandle) {
                        return new ItemResourceSet(this, ITeamArea.ITEM_TYPE, filter, nestedFields, itemHistory, Collections.singletonList(processArea));
                    }
                    return null;
                } else if (fieldName.equals("state")) { //$NON-NLS-1$
                    // State names and groups come from the workflow of the work item; with no
                    // workflow or no state id there is no state resource.
                    IWorkflowInfo workflowInfo = workItemService.findWorkflowInfo(workitem, MONITOR);
                    if (workflowInfo != null) {
                        Identifier<IState> stateId = workitem.getState2();
                        if (stateId != null) {
                            String stateName = workflowInfo.getStateName(stateId);
                            int stateGroup = workflowInfo.getStateGroup(stateId);
                            // A one-element set holding the work item's state with its display
                            // name, the group name for its numeric group, and the workflow it
                            // belongs to.
                            return new StateResourceSet(this, Collections.singletonList(new StateResourceSet.State(stateId, stateName, StateResourceSet.getStateGroupName(stateGroup),
                                    new WorkflowResourceSet.Workflow(workflowInfo.getIdentifier(), workflowInfo.getName()))), stateId);
                        }
                    }
                    return null;
                } else if (fieldName.equals("resolution")) { //$NON-NLS-1$
                    // Same pattern as state: with no workflow or no resolution id the result is
                    // null.
                    IWorkflowInfo workflowInfo = workItemService.findWorkflowInfo(workitem, MONITOR);
                    if (workflowInfo != null) {
                        Identifier<IResolution> resolutionId = workitem.getResolution2();
                        if (resolutionId != null) {
                            String resolutionName = workflowInfo.getResolutionName(resolutionId);
                            return new ResolutionResourceSet(this, Collections.singletonList(new ResolutionResourceSet.Resolution(resolutionId, resolutionName, new WorkflowResourceSet.Workflow(
                                    workflowInfo.getIdentifier(), workflowInfo.getName()))), resolutionId);
                        }
                    }
                    return null;
                } else if (fieldName.equals("type")) { //$NON-NLS-1$
                    // The type id is resolved in the work item's own project area; an id that no
                    // longer resolves yields null.
                    IProjectAreaHandle projectArea = workitem.getProjectArea();
                    String workItemTypeId = workitem.getWorkItemType();
                    if (workItemTypeId != null) {
                        IWorkItemType workItemType = workItemService.findWorkItemType(projectArea, workItemTypeId, MONITOR);
                        if (workItemType != null) {
                            return new WorkItemTypeResourceSet(this, Collections.singletonList(new WorkItemTypeResourceSet.WorkItemType(workItemType.getIdentifier(), workItemType.getDisplayName())),
                                    workItemTypeId);
                        }
                    }
                    return null;
                } else if (fieldName.equals("severity")) { //$NON-NLS-1$
                    // The severity attribute of the work item's project area defines its
                    // enumeration; the whole literal list is handed to the set together with the
                    // selected id, instead of a single element as for state and type.
                    IAttribute attribute = workItemService.findAttribute(workitem.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, MONITOR);
                    Identifier<ISeverity> severityId = workitem.getSeverity();
                    if (severityId != null) {
                        @SuppressWarnings("restriction")
                        IEnumeration<ISeverity> enumeration = workItemService.resolveEnumeration(attribute, MONITOR);

                        return new LiteralResourceSet(this, enumeration.getEnumerationLiterals(), severityId);
                    }
                    return null;
                } else if (fieldName.equals("priority")) { //$NON-NLS-1$
                    // Mirrors severity, using the priority attribute and its enumeration.
                    IAttribute attribute = workItemService.findAttribute(workitem.getProjectArea(), IWorkItem.PRIORITY_PROPERTY, MONITOR);
                    Identifier<IPriority> priorityId = workitem.getPriority();
                    if (priorityId != null) {
                        @SuppressWarnings("restriction")
                        IEnumeration<IPriority> enumeration = workItemService.resolveEnumeration(attribute, MONITOR);

                        return new LiteralResourceSet(this, enumeration.getEnumerationLiterals(), priorityId);
                    }
                    return null;
                } else if (fieldName.equals("allExtensions")) { //$NON-NLS-1$
                    // getExtraFields has loaded every extension map for this field, so the set can
                    // enumerate all custom attribute values of the work item.
                    return new ExtensionResourceSet(this, workitem, nestedFields);
                }
                return null;
            } else if (type.equals(IProjectArea.ITEM_TYPE)) {
                IProjectArea projectArea = (IProjectArea) object;
                String fieldName = field.getSimpleName();
                if (fieldName.equals("states")) { //$NON-NLS-1$
                    // States and resolutions are gathered from both project-scoped and unscoped
                    // workflows by getStates and getResolutions.
                    return new StateResourceSet(this, getStates(projectArea));
                } else if (fieldName.equals("resolutions")) { //$NON-NLS-1$
                    return new ResolutionResourceSet(this, getResolutions(projectArea));
                } else if (fieldName.equals("workItemTypes")) { //$NON-NLS-1$
                    return new WorkItemTypeResourceSet(this, getWorkItemTypes(projectArea));
                } else if (fieldName.equals("workItemTypeMappings")) { //$NON-NLS-1$
                    return new WorkItemTypeMappingResourceSet(this, Util.getWorkItemTypeMappings(getWorkItemService(), projectArea));
                } else if (fieldName.equals("enumerations")) { //$NON-NLS-1$
                    return new EnumerationResourceSet(this, projectArea);
                } else if (fieldName.equals("approvalStates")) { //$NON-NLS-1$
                    // Approval states and types come from WorkItemApprovals and do not depend on
                    // the project area.
                    return new ApprovalStateResourceSet(this, WorkItemApprovals.getStates());
                } else if (fieldName.equals("approvalTypes")) { //$NON-NLS-1$
                    return new ApprovalTypeResourceSet(this, WorkItemApprovals.getTypes());
                } else if (fieldName.equals("extensionMetadata")) {  //$NON-NLS-1$
                    return new ExtensionMetadataResourceSet(this, projectArea);
                }
                return null;
            } else if (type.equals(Constants.APPROVAL_DESCRIPTOR_TYPE)) {
                IApprovalDescriptor approvalDescriptor = (IApprovalDescriptor) object;
                String fieldName = field.getSimpleName();
                if (fieldName.equals("approvals")) { //$NON-NLS-1$
                    // The approvals are read from the work item that contains the descriptor,
                    // found through the descriptor's EMF container, and filtered to that
                    // descriptor; a descriptor with no container yields null.
                    WorkItem workitem = (WorkItem) ((EObject)approvalDescriptor).eContainer();
                    if (workitem != null) {
                        List<IApproval> contents = workitem.getApprovals().getContents(approvalDescriptor);
                        // Each IApproval is cast to IHelper because HelperResourceSet takes
                        // helpers.
                        List<IHelper> approvals = new ArrayList<IHelper>(contents.size());
                        for (IApproval approval : contents) {
                            approvals.add((IHelper) approval);
                        }
                        return new HelperResourceSet(this, Constants.APPROVAL_TYPE, filter, nestedFields, false, approvals);
                    }
                }
                return null;
            } else if (type.equals(Constants.APPROVAL_TYPE)) {
                IApproval approval = (IApproval) object;
                String fieldName = field.getSimpleName();
                if (fieldName.equals("approvalDescriptor")) { //$NON-NLS-1$
                    // The inverse direction: an approval's descriptor, returned as a one-element
                    // helper set.
                    return new HelperResourceSet(this, Constants.APPROVAL_DESCRIPTOR_TYPE, filter, nestedFields, false, Collections.singletonList((IHelper)approval.getDescriptor()));
                }
                return null;
            }
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(e);
        }
        return null;
    }

    /**
     * For each requested field, lists the stored properties that must be loaded so the computed
     * field can be derived later; for example asking for "teamArea" adds the project area,
     * category and target properties. The result may hold the same property several times, since
     * many fields add the project area, and is an empty list, never null, for types without
     * computed fields.
     */
    @SuppressWarnings("restriction")
    public List<String> getExtraFields(IType type, List<IFieldDefinition> fields) throws ResourceErrorMessageException {
        List<String> extraFields = new LinkedList<String>();
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            for (IFieldDefinition field : fields) {
                String fieldName = field.getSimpleName();
                // dayModified only truncates the modified date, so that one property suffices.
                if (fieldName.equals("dayModified")) { //$NON-NLS-1$
                    extraFields.add(IItem.MODIFIED_PROPERTY);
                } else if (fieldName.equals("teamArea")) { //$NON-NLS-1$
                    // teamArea needs the project area, category and target of the work item.
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.CATEGORY_PROPERTY);
                    extraFields.add(IWorkItem.TARGET_PROPERTY);
                } else if (fieldName.equals("state")) { //$NON-NLS-1$
                    // state and resolution need the project area and type, which locate the
                    // workflow, plus the property holding the id itself.
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.STATE_PROPERTY);
                    extraFields.add(IWorkItem.TYPE_PROPERTY);
                } else if (fieldName.equals("resolution")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.RESOLUTION_PROPERTY);
                    extraFields.add(IWorkItem.TYPE_PROPERTY);
                } else if (fieldName.equals("type")) { //$NON-NLS-1$
                    // type, severity and priority need the project area, where the type or
                    // enumeration is looked up, and their own property.
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.TYPE_PROPERTY);
                } else if (fieldName.equals("severity")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.SEVERITY_PROPERTY);
                } else if (fieldName.equals("priority")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.PRIORITY_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("commentCount")) { //$NON-NLS-1$
                    // The counts need the comments and subscriptions collections themselves.
                    extraFields.add(IWorkItem.COMMENTS_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("subscriberCount")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.SUBSCRIPTIONS_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("allExtensions")) { //$NON-NLS-1$
                    // allExtensions needs every extension map and both item-extension properties,
                    // plus the project area.
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);                    

                    extraFields.add(ITEM_STRING_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_INT_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_BOOLEAN_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_TIMESTAMP_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_LONG_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_MEDIUM_STRING_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_LARGE_STRING_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_BIG_DECIMAL_EXTENSIONS_PROPERTY);
                    
                    extraFields.add(Constants.WORKITEM_ITEM_EXTENSIONS_PROP);
                    extraFields.add(Constants.WORKITEM_ITEMS_EXTENSIONS_PROP);
                } else if (fieldName.equalsIgnoreCase("formattedSummary")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.SUMMARY_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("formattedDescription")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.DESCRIPTION_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("stringComplexity") || fieldName.equalsIgnoreCase("integerComplexity")  //$NON-NLS-1$ //$NON-NLS-2$
                        || fieldName.equalsIgnoreCase("floatComplexity")  //$NON-NLS-1$
                        || fieldName.equalsIgnoreCase("longComplexity")  //$NON-NLS-1$
                        || fieldName.equalsIgnoreCase("doubleComplexity") //$NON-NLS-1$
                ) {
                    // The complexity fields need the project area, to resolve the complexity
                    // variable, and each extension map they probe: string, int, boolean,
                    // timestamp, long and big decimal.
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(ITEM_STRING_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_INT_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_BOOLEAN_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_TIMESTAMP_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_LONG_EXTENSIONS_PROPERTY);
                    extraFields.add(ITEM_BIG_DECIMAL_EXTENSIONS_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("approvalDescriptors")) { //$NON-NLS-1$
                    // approvalDescriptors and approvals each pull in the other's property, since
                    // the relationships between them are resolved through both.
                    extraFields.add(IWorkItem.APPROVALS_PROPERTY);
                } else if (fieldName.equalsIgnoreCase("approvals")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY);
                } else if (fieldName.equals("activationDate")) { //$NON-NLS-1$
                    extraFields.add(IWorkItem.PROJECT_AREA_PROPERTY);
                    extraFields.add(IWorkItem.STATE_TRANSITIONS_PROPERTY);
                }
            }
            return extraFields;
        } else if (type.equals(ICategory.ITEM_TYPE)) {
            for (IFieldDefinition field : fields) {
                String fieldName = field.getSimpleName();
                // qualifiedName is derived from the category id alone.
                if (fieldName.equals("qualifiedName")) { //$NON-NLS-1$
                    extraFields.add(ICategory.CATEGORY_ID);
                }
            }
            return extraFields;
        } else if (type.equals(Constants.STRING_EXTENSION_TYPE)) {
            for (IFieldDefinition field : fields) {
                String fieldName = field.getSimpleName();
                // numericValue on each string extension type needs that type's own value property.
                if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                    extraFields.add(Constants.STRING_EXTENSION_VALUE_PROP);
                }
            }
            return extraFields;
        } else if (type.equals(Constants.MEDIUM_STRING_EXTENSION_TYPE)) {
            for (IFieldDefinition field : fields) {
                String fieldName = field.getSimpleName();
                if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                    extraFields.add(Constants.MEDIUM_STRING_EXTENSION_VALUE_PROP);
                }
            }
            return extraFields;
        } else if (type.equals(Constants.LARGE_STRING_EXTENSION_TYPE)) {
            for (IFieldDefinition field : fields) {
                String fieldName = field.getSimpleName();
                if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                    extraFields.add(Constants.LARGE_STRING_EXTENSION_VALUE_PROP);
                }
            }
            return extraFields;
        }
        return extraFields;
    }

    /**
     * Computes values for the fields registered in registerCustomFields, dispatching on type and
     * then on the simple field name, mostly ignoring case. A work item field not handled here is
     * offered to the external attribute contributors. For other types, an unhandled field, or a
     * handled one whose source value is missing, falls through to the final null.
     */
    public Object getCustomFieldValue(IType type, Object object, IFieldDefinition field) throws ResourceErrorMessageException {
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            IWorkItem workitem = (IWorkItem) object;
            String fieldName = field.getSimpleName();
            if (fieldName.equalsIgnoreCase("dayModified")) { //$NON-NLS-1$
                Date modified = workitem.modified();
                if (modified == null)
                    return null;
                // Day modified is modified that has been truncated to integral number of days
                return new java.sql.Timestamp((modified.getTime() / MILLIS_IN_ONE_DAY) * MILLIS_IN_ONE_DAY);
            } else if (fieldName.equalsIgnoreCase("commentCount")) { //$NON-NLS-1$
                // Number of comment entries; getExtraFields has loaded the comments property for
                // this.
                return workitem.getComments().getContents().length;
            } else if (fieldName.equalsIgnoreCase("subscriberCount")) { //$NON-NLS-1$
                return workitem.getSubscriptions().getContents().length;
            } else if (fieldName.equalsIgnoreCase("formattedSummary")) { //$NON-NLS-1$
                // A null HTML summary falls through to the method's final return of null;
                // formattedDescription below behaves the same way.
                XMLString xml = workitem.getHTMLSummary();
                if (xml != null) {
                    return xml.getXMLText();
                }
            } else if (fieldName.equalsIgnoreCase("formattedDescription")) { //$NON-NLS-1$
                XMLString xml = workitem.getHTMLDescription();
                if (xml != null) {
                    return xml.getXMLText();
                }
            } else if (fieldName.equalsIgnoreCase("stringComplexity")) { //$NON-NLS-1$
                // The report service maps the complexity variable to extension keys for the
                // project area; exactly one non-empty key is required, otherwise the result is
                // null. The extension kinds are probed in a fixed order (string, int, boolean,
                // timestamp, long, big decimal) and the first kind set for the key wins; this
                // variant returns its text form.
                try {
                    String[] complexityAttributes = getReportService().resolveVariable(workitem.getProjectArea(), 0, COMPLEXITY_ATTRIBUTE);
                    if (complexityAttributes == null || complexityAttributes.length != 1) {
                        return null;
                    }
                    String key = complexityAttributes[0];
                    if (key == null || key.length() <= 0) {
                        return null;
                    }
                    IExtensibleItem item = (IExtensibleItem) workitem;
                    if (item.isStringExtensionSet(key)) {
                        return item.getStringExtension(key);
                    } else if (item.isIntExtensionSet(key)) {
                        return Integer.toString(item.getIntExtension(key));
                    } else if (item.isBooleanExtensionSet(key)) {
                        return Boolean.toString(item.getBooleanExtension(key));
                    } else if (item.isTimestampExtensionSet(key)) {
                        return item.getTimestampExtension(key).toString();
                    } else if (item.isLongExtensionSet(key)) {
                        return Long.toString(item.getLongExtension(key));
                    } else if (item.isBigDecimalExtensionSet(key)) {
                        return item.getBigDecimalExtension(key).toString();
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e, workitem);
                }
                return null;
            } else if (fieldName.equalsIgnoreCase("integerComplexity")) { //$NON-NLS-1$
                // Same key lookup as stringComplexity; a string value is reduced to its leading
                // digits by stringToInteger, so "13 pts" gives 13, and a big decimal is truncated
                // by intValue.
                try {
                    String[] complexityAttributes = getReportService().resolveVariable(workitem.getProjectArea(), 0, COMPLEXITY_ATTRIBUTE);
                    if (complexityAttributes == null || complexityAttributes.length != 1) {
                        return null;
                    }
                    String key = complexityAttributes[0];
                    if (key == null || key.length() <= 0) {
                        return null;
                    }
                    IExtensibleItem item = (IExtensibleItem) workitem;
                    if (item.isStringExtensionSet(key)) {
                        return stringToInteger(item.getStringExtension(key));
                    } else if (item.isIntExtensionSet(key)) {
                        return item.getIntExtension(key);
                    } else if (item.isBooleanExtensionSet(key)) {
                        return item.getBooleanExtension(key) ? 0 : 1;
                    } else if (item.isTimestampExtensionSet(key)) {
                        return (int)item.getTimestampExtension(key).getTime();
                    } else if (item.isLongExtensionSet(key)) {
                        return (int) item.getLongExtension(key);
                    } else if (item.isBigDecimalExtensionSet(key)) {
                        return item.getBigDecimalExtension(key).intValue();
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e);
                }
                return null;
            } else if (fieldName.equalsIgnoreCase("floatComplexity")) { //$NON-NLS-1$
                // Float variant of the same lookup: strings go through stringToFloat, so "2.5
                // days" gives 2.5f, and other kinds are cast or converted to float.
                try {
                    String[] complexityAttributes = getReportService().resolveVariable(workitem.getProjectArea(), 0, COMPLEXITY_ATTRIBUTE);
                    if (complexityAttributes == null || complexityAttributes.length != 1) {
                        return null;
                    }
                    String key = complexityAttributes[0];
                    if (key == null || key.length() <= 0) {
                        return null;
                    }
                    IExtensibleItem item = (IExtensibleItem) workitem;
                    if (item.isStringExtensionSet(key)) {
                        return stringToFloat(item.getStringExtension(key));
                    } else if (item.isIntExtensionSet(key)) {
                        return (float)item.getIntExtension(key);
                    } else if (item.isBooleanExtensionSet(key)) {
                        return item.getBooleanExtension(key) ? 0.0f : 1.0f;
                    } else if (item.isTimestampExtensionSet(key)) {
                        return (float)item.getTimestampExtension(key).getTime();
                    } else if (item.isLongExtensionSet(key)) {
                        return (float) item.getLongExtension(key);
                    } else if (item.isBigDecimalExtensionSet(key)) {
                        return item.getBigDecimalExtension(key).floatValue();
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e);
                }
                return null;
            } else if (fieldName.equalsIgnoreCase("longComplexity")) { //$NON-NLS-1$
                // Long variant: strings go through stringToLong, so "8h" gives 8, and big decimals
                // through longValue.
                try {
                    String[] complexityAttributes = getReportService().resolveVariable(workitem.getProjectArea(), 0, COMPLEXITY_ATTRIBUTE);
                    if (complexityAttributes == null || complexityAttributes.length != 1) {
                        return null;
                    }
                    String key = complexityAttributes[0];
                    if (key == null || key.length() <= 0) {
                        return null;
                    }
                    IExtensibleItem item = (IExtensibleItem) workitem;
                    if (item.isStringExtensionSet(key)) {
                        return stringToLong(item.getStringExtension(key));
                    } else if (item.isIntExtensionSet(key)) {
                        return (long)item.getIntExtension(key);
                    } else if (item.isBooleanExtensionSet(key)) {
                        return item.getBooleanExtension(key) ? 0L : 1L;
                    } else if (item.isTimestampExtensionSet(key)) {
                        return (long)item.getTimestampExtension(key).getTime();
                    } else if (item.isLongExtensionSet(key)) {
                        return (long) item.getLongExtension(key);
                    } else if (item.isBigDecimalExtensionSet(key)) {
                        return item.getBigDecimalExtension(key).longValue();
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e);
                }
                return null;
            } else if (fieldName.equalsIgnoreCase("doubleComplexity")) { //$NON-NLS-1$
                // Double variant: strings go through stringToDouble, so unparsable text or a value
                // above 1.0E24 becomes 0.0.
                try {
                    String[] complexityAttributes = getReportService().resolveVariable(workitem.getProjectArea(), 0, COMPLEXITY_ATTRIBUTE);
                    if (complexityAttributes == null || complexityAttributes.length != 1) {
                        return null;
                    }
                    String key = complexityAttributes[0];
                    if (key == null || key.length() <= 0) {
                        return null;
                    }
                    IExtensibleItem item = (IExtensibleItem) workitem;
                    if (item.isStringExtensionSet(key)) {
                        return stringToDouble(item.getStringExtension(key));
                    } else if (item.isIntExtensionSet(key)) {
                        return (double)item.getIntExtension(key);
                    } else if (item.isBooleanExtensionSet(key)) {
                        return item.getBooleanExtension(key) ? 0.0 : 1.0;
                    } else if (item.isTimestampExtensionSet(key)) {
                        return (double)item.getTimestampExtension(key).getTime();
                    } else if (item.isLongExtensionSet(key)) {
                        return (double) item.getLongExtension(key);
                    } else if (item.isBigDecimalExtensionSet(key)) {
                        return item.getBigDecimalExtension(key).doubleValue();
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e);
                }
                return null;
            } else if (fieldName.equalsIgnoreCase("activationDate")) { //$NON-NLS-1$
                // Scans every state transition and keeps the earliest one whose target state lies
                // in group 4 of the work item's workflow; transitions with no target state or no
                // date are skipped. Example: transitions into group-4 states at times 200 and 150
                // and into another group at 100 give 150. With no workflow, or no such transition,
                // the result is null.
                IWorkItemServer workItemService = getWorkItemService();
                try {
                    IWorkflowInfo workflowInfo = workItemService.findWorkflowInfo(workitem, MONITOR);
                    if (workflowInfo != null) {
                        List<IStateTransition> transitions = workitem.getStateTransitions().getAll();
                        Timestamp activationDate = null;
                        for (IStateTransition transition : transitions) {
                            Identifier<IState> targetState = transition.getTargetStateId();
                            if (targetState == null) {
                                continue;
                            }
                            Timestamp transitionDate = transition.getTransitionDate();
                            if (transitionDate == null) {
                                continue;
                            }
                            int stateGroup = workflowInfo.getStateGroup(targetState);
                            // Earliest transition into the in-progress state group (4)
                            if (stateGroup == 4) {
                                // Strict less-than keeps the first of two transitions with the
                                // same time.
                                if (activationDate == null || transitionDate.getTime() < activationDate.getTime()) {
                                    activationDate = transitionDate;
                                }
                            }
                        }
                        return activationDate;
                    } else {
                        return null;
                    }
                } catch (TeamRepositoryException e) {
                    throw new InternalRepositoryException(e);
                }
            } else {
                // Any other work item field may belong to an external attribute contributor.
                return getWorkItemExternalAttributeValue(workitem, field);
            }
        } else if (type.equals(ICategory.ITEM_TYPE)) {
            String fieldName = field.getSimpleName();
            // Splits the category id's internal representation on "/", drops the first segment,
            // trims the rest and joins them with "/". Example: "/Root/ Web /UI" tokenizes,
            // skipping empty tokens, into "Root", " Web " and "UI", giving "Web/UI". A category
            // with nothing after the first segment is reported as "Unassigned".
            if (fieldName.equalsIgnoreCase("qualifiedName")) { //$NON-NLS-1$
                ICategory category = (ICategory) object;
                CategoryId categoryId = category.getCategoryId();
                StringBuffer qualifiedName = new StringBuffer();
                StringTokenizer token = new StringTokenizer(categoryId.getInternalRepresentation(), "/"); //$NON-NLS-1$
                if (token.hasMoreTokens()) {
                    token.nextToken(); // Skip the first segment
                }
                while (token.hasMoreTokens()) {
                    if (qualifiedName.length() != 0) {
                        qualifiedName.append('/');
                    }
                    qualifiedName.append(token.nextToken().trim());
                }
                if (qualifiedName.length() == 0)
                    return "Unassigned"; //$NON-NLS-1$
                return qualifiedName.toString();
            }
        } else if (type.equals(Constants.STRING_EXTENSION_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                // For the string extension types the object is a map entry whose value is the
                // stored string; numericValue is its leading number, so "42 items" gives 42.0.
                Map.Entry entry = (Map.Entry) object;
                return stringToDouble((String) entry.getValue());
            }
        } else if (type.equals(Constants.MEDIUM_STRING_EXTENSION_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                Map.Entry entry = (Map.Entry) object;
                return stringToDouble((String) entry.getValue());
            }
        } else if (type.equals(Constants.LARGE_STRING_EXTENSION_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equals("numericValue")) { //$NON-NLS-1$
                Map.Entry entry = (Map.Entry) object;
                return stringToDouble((String) entry.getValue());
            }
        } else if (type.equals(Constants.REFERENCE_TYPE)) {
            String fieldName = field.getSimpleName();
            // Only URI references get a uniqueId; item references, or a URI reference without a
            // URI, yield null.
            if (fieldName.equalsIgnoreCase("uniqueId")) { //$NON-NLS-1$
                IReference reference = (IReference) object;
                if (reference.isURIReference()) {
                    IURIReference uriReference = (IURIReference) reference;
                    URI uri = uriReference.getURI();
                    if (uri != null) {
                        return convertToMD5(uri.toString());
                    }
                }
            }
        } else if (type.equals(IComment.HELPER_TYPE)) {
            IComment comment = (IComment) object;
            String fieldName = field.getSimpleName();
            if (fieldName.equalsIgnoreCase("formattedContent")) { //$NON-NLS-1$
                XMLString xml = comment.getHTMLContent();
                if (xml != null) {
                    return xml.getXMLText();
                }
            }
        } else if (type.equals(Constants.APPROVAL_TYPE)) {
            IApproval approval = (IApproval) object;
            String fieldName = field.getSimpleName();
            if (fieldName.equalsIgnoreCase("stateName")) { //$NON-NLS-1$
                // An approval state id that WorkItemApprovals does not know yields null instead of
                // a display name.
                IApprovalState approvalState = WorkItemApprovals.getState(approval.getStateIdentifier());
                if (approvalState != null) {
                    return approvalState.getDisplayName();
                }
            }
        } else if (type.equals(Constants.APPROVAL_DESCRIPTOR_TYPE)) {
            IApprovalDescriptor approvalDescriptor = (IApprovalDescriptor) object;
            String fieldName = field.getSimpleName();
            // Cumulative state and type names are looked up in WorkItemApprovals the same way;
            // unknown ids yield null.
            if (fieldName.equalsIgnoreCase("cumulativeStateName")) { //$NON-NLS-1$
                IApprovalState approvalState = WorkItemApprovals.getState(approvalDescriptor.getCumulativeStateIdentifier());
                if (approvalState != null) {
                    return approvalState.getDisplayName();
                }
            } else if (fieldName.equalsIgnoreCase("typeName")) { //$NON-NLS-1$
                IApprovalType approvalType = WorkItemApprovals.getType(approvalDescriptor.getTypeIdentifier());
                if (approvalType != null) {
                    return approvalType.getDisplayName();
                }
            }
        }
        return null;
    }

    /**
     * Turns filters on the synthetic id paths "state/id", "resolution/id", "type/id",
     * "severity/id" and "priority/id" into work item query predicates on the stored property, for
     * example state/id Equals "x" becomes internalState()._eq("x"). Only Equals and NotEquals are
     * handled and the value must be a String; any other path, operator or type yields null.
     */
    public IPredicate buildCustomPredicate(IType type, IFieldDefinition field, IRelationalOperator.RelationalOperator operator, Object value) throws ResourceErrorMessageException {
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            String fieldQName = field.getFullyQualifiedName();
            BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
            // The full qualified name is compared, so only the id sub-field of these relationships
            // can be filtered here.
            if (fieldQName.equals("state/id")) { //$NON-NLS-1$
                if (operator == IRelationalOperator.RelationalOperator.Equals) {
                    return model.internalState()._eq((String) value);
                } else if (operator == IRelationalOperator.RelationalOperator.NotEquals) {
                    return model.internalState()._notEq((String) value);
                }
            } else if (fieldQName.equals("resolution/id")) { //$NON-NLS-1$
                if (operator == IRelationalOperator.RelationalOperator.Equals) {
                    return model.internalResolution()._eq((String) value);
                } else if (operator == IRelationalOperator.RelationalOperator.NotEquals) {
                    return model.internalResolution()._notEq((String) value);
                }
            } else if (fieldQName.equals("type/id")) { //$NON-NLS-1$
                if (operator == IRelationalOperator.RelationalOperator.Equals) {
                    return model.workItemType()._eq((String) value);
                } else if (operator == IRelationalOperator.RelationalOperator.NotEquals) {
                    return model.workItemType()._notEq((String) value);
                }
            } else if (fieldQName.equals("severity/id")) { //$NON-NLS-1$
                if (operator == IRelationalOperator.RelationalOperator.Equals) {
                    return model.internalSeverity()._eq((String) value);
                } else if (operator == IRelationalOperator.RelationalOperator.NotEquals) {
                    return model.internalSeverity()._notEq((String) value);
                }
            } else if (fieldQName.equals("priority/id")) { //$NON-NLS-1$
                if (operator == IRelationalOperator.RelationalOperator.Equals) {
                    return model.internalPriority()._eq((String) value);
                } else if (operator == IRelationalOperator.RelationalOperator.NotEquals) {
                    return model.internalPriority()._notEq((String) value);
                }
            }
        }
        return null;
    }

    /**
     * Work item summary and description, and comment content, are the fields reported as XML;
     * everything else is false.
     */
    public boolean isXMLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException {
        if (type.equals(IWorkItem.ITEM_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equals(IWorkItem.SUMMARY_PROPERTY))
                return true;
            if (fieldName.equals(IWorkItem.DESCRIPTION_PROPERTY))
                return true;
        } else if (type.equals(Constants.COMMENT_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equals(Constants.COMMENT_CONTENT_PROP))
                return true;
        }
        return false;
    }

    /**
     * The reference URL property, matched ignoring case, is the only URL field.
     */
    public boolean isURLField(IType type, IFieldDefinition field) throws ResourceErrorMessageException {
        if (type.equals(Constants.REFERENCE_TYPE)) {
            String fieldName = field.getSimpleName();
            if (fieldName.equalsIgnoreCase(Constants.REFERENCE_URL_PROP)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Project areas use a dedicated modified-since predicate; other types use the default.
     */
    @Override
    public IPredicate createModifiedSincePredicate(IItemType type, Date modifiedSince) throws ResourceErrorMessageException {
        if(type.equals(IProjectArea.ITEM_TYPE)){
            // The Date is converted to a Timestamp with the same millisecond value for the project
            // area query.
            return RESTUtil.createQueryPredicateProjectAreaModifiedSince(new Timestamp(modifiedSince.getTime()));
        }
        return super.createModifiedSincePredicate(type, modifiedSince);
    }

    /**
     * Reads the run of digits at the start of the trimmed string and parses it, ignoring
     * everything from the first non-digit on. Example: "  42abc " becomes "42abc", the loop stops
     * with index 1, and "42" parses to 42. Null, a string not starting with a digit (a leading
     * sign included, so "-5" gives 0), or a digit run too large for an int all give 0.
     */
    public static int stringToInteger( String s ) {
        if ( s != null ) {
            s = s.trim();
            // Search for leading digit sequence
            int index = -1;
            // index stays one less than the number of leading digits, so index+1 is the prefix
            // length and -1 means there is none.
            for ( int i = 0; i < s.length(); ++i ) {
                char c = s.charAt(i);
                if ( Character.isDigit(c) ) {
                    ++index;
                } else {
                    break;
                }
            }
            if ( index != -1 ) {
                try {
                    return Integer.parseInt(s.substring(0, index+1));
                } catch ( NumberFormatException e ) {
                    // The prefix isn't a number, do nothing.
                }
            }
        }
        return 0;
    }

    /**
     * Like stringToInteger, but '.' and ',' also extend the prefix. Example: "3.75 hours" keeps
     * "3.75" and returns 3.75f. A prefix that Float.parseFloat rejects, or one so large the result
     * is infinite, such as forty 9s, gives 0.0f.
     */
    public static float stringToFloat( String s ) {
        if ( s != null ) {
            s = s.trim();
            // Search for leading float string
            int index = -1;
            for ( int i = 0; i < s.length(); ++i ) {
                char c = s.charAt(i);
                if ( Character.isDigit(c) ) {
                    ++index;
                } else if ( c == '.' ) {
                    ++index;
                } else if ( c == ',' ) {
                    ++index;
                } else {
                    break;
                }
            }
            if ( index != -1 ) {
                try {
                    float v = Float.parseFloat(s.substring(0, index+1));
                    // An infinite result falls through to the final 0.0f.
                    if ( ! Float.isInfinite(v) )
                        return v;
                } catch ( NumberFormatException e ) {
                    // The prefix isn't a number, do nothing.
                }
            }
        }
        return 0.0f;
    }

    /**
     * Same digit-prefix rule as stringToInteger, parsed with Long.parseLong, so up to 19 digits
     * fit: "12345678901" gives 12345678901 where stringToInteger returns 0.
     */
    public static long stringToLong( String s ) {
        if ( s != null ) {
            s = s.trim();
            // Search for leading digit sequence
            int index = -1;
            for ( int i = 0; i < s.length(); ++i ) {
                char c = s.charAt(i);
                if ( Character.isDigit(c) ) {
                    ++index;
                } else {
                    break;
                }
            }
            if ( index != -1 ) {
                try {
                    return Long.parseLong(s.substring(0, index+1));
                } catch ( NumberFormatException e ) {
                    // The prefix isn't a number, do nothing.
                }
            }
        }
        return 0;
    }

    /**
     * Same prefix rule as stringToFloat, parsed with Double.parseDouble; results that are infinite
     * or above MAX_DOUBLE_VALUE are reported as 0.0. Example: "500.5kg" gives 500.5, while a
     * 25-digit run starting with 2 parses to 2.0E24 and gives 0.0.
     */
    public static double stringToDouble( String s ) {
        if ( s != null ) {
            s = s.trim();
            // Search for leading numeric sequence
            int index = -1;
            for ( int i = 0; i < s.length(); ++i ) {
                char c = s.charAt(i);
                if ( Character.isDigit(c) ) {
                    ++index;
                } else if ( c == '.' ) {
                    ++index;
                } else if ( c == ',' ) {
                    ++index;
                } else {
                    break;
                }
            }
            if ( index != -1 ) {
                try {
                    double v = Double.parseDouble(s.substring(0, index+1));
                    if ( (Double.isInfinite(v)) || (v > MAX_DOUBLE_VALUE) )
                        return 0.0;
                    return v;
                } catch ( NumberFormatException e ) {
                    // The prefix isn't a number, do nothing.
                }
            }
        }
        return 0.0;
    }

    /**
     * The service is looked up through the inherited getService on every call rather than held in
     * a field; getReportService works the same way.
     */
    public IWorkItemServer getWorkItemService() {
        return (IWorkItemServer) getService(IWorkItemServer.class);
    }

    public IInternalReportService getReportService() {
        return (IInternalReportService) getService(IInternalReportService.class);
    }

    /**
     * For every contributor in the registry, registers each of its attributes as a work item
     * property with the schema type the contributor reports; attributes with a null type, and
     * contributors whose implementation cannot be loaded, are skipped. A TeamRepositoryException
     * from a contributor is rethrown as InternalRepositoryException.
     */
    private void registerWorkItemExternalAttributes(IResourceRegistrar registrar, IResourceType resourceType) throws ResourceErrorMessageException {
        try {
            String[] contributorNames = registry.getContributorNames();
            for (String contributorName : contributorNames) {
                IWorkItemExternalAttributesContributor contributor = registry.getContributor(contributorName);
                if (contributor != null) {
                    String[] attributeNames = contributor.getAttributeNames();
                    for (String attributeName : attributeNames) {
                        String attributeType = contributor.getAttributeType(attributeName);
                        if (attributeType != null) {
                            registerPropertyType(registrar, resourceType, attributeName, attributeType);
                        }
                    }
                }
            }
        } catch (TeamRepositoryException  e) {
            throw new InternalRepositoryException(e);
        }

    }

    /**
     * Resolves a work item field that no built-in branch handled: the first contributor, in the
     * registry's unspecified name order, that lists an attribute with exactly the field's name
     * supplies the value. Names are compared case-sensitively, unlike most built-in fields; with
     * no match the result is null.
     */
    private Object getWorkItemExternalAttributeValue(IWorkItem workitem, IFieldDefinition field) throws ResourceErrorMessageException {
        try {
            String fieldName = field.getSimpleName();
            String[] contributorNames = registry.getContributorNames();
            for (String contributorName : contributorNames) {
                IWorkItemExternalAttributesContributor contributor = registry.getContributor(contributorName);
                if (contributor != null) {
                    String[] attributeNames = contributor.getAttributeNames();
                    for (String attributeName : attributeNames) {
                        if (fieldName.equals(attributeName)) {
                            return contributor.getAttributeValue(workitem, attributeName);
                        }
                    }
                }
            }
        } catch (TeamRepositoryException  e) {
            throw new InternalRepositoryException(e);
        }
        return null;
    }

    /**
     * Collects states from the workflows scoped to the project area and then from the unscoped
     * ones (null project area). Per workflow, states of groups 1, 4 and 2 are added as "open",
     * "inprogress" and "closed", then all its states are offered again as "open"; since addStates
     * skips keys already seen, that last pass only adds states in none of the three groups.
     * Example: New (1), Working (4), Done (2) and Held (no group) give New open, Working
     * inprogress, Done closed, Held open. A workflow returned by both lookups contributes once.
     */
    private List<StateResourceSet.State> getStates(IProjectArea projectArea) throws TeamRepositoryException {
        List<StateResourceSet.State> states = new LinkedList<StateResourceSet.State>();
        Set<String> added = new HashSet<String>();

        // Get combined workflow infos scoped to this project area
        IWorkItemServer service = getWorkItemService();
        ICombinedWorkflowInfos combinedWorkflowInfos = service.findCombinedWorkflowInfos(projectArea, MONITOR);
        IWorkflowInfo [] workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        if (workflowInfos != null) {
            for (IWorkflowInfo workflowInfo : workflowInfos) {
                WorkflowResourceSet.Workflow workflow = new WorkflowResourceSet.Workflow(workflowInfo.getIdentifier(), workflowInfo.getName());
                addStates(projectArea, workflowInfo.getStateIds(1), "open", workflowInfo, workflow, states, added); //$NON-NLS-1$
                addStates(projectArea, workflowInfo.getStateIds(4), "inprogress", workflowInfo, workflow, states, added); //$NON-NLS-1$
                addStates(projectArea, workflowInfo.getStateIds(2), "closed", workflowInfo, workflow, states, added); //$NON-NLS-1$
                // Catch-all pass for states outside groups 1, 4 and 2, labelled "open".
                addStates(projectArea, workflowInfo.getAllStateIds(), "open", workflowInfo, workflow, states, added); //$NON-NLS-1$
            }
        }
        // Get combined workflow infos that are unscoped
        combinedWorkflowInfos = service.findCombinedWorkflowInfos(null, MONITOR);
        // Unscoped pass; keys recorded during the scoped pass keep the same workflow's states from
        // being added twice.
        workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        if (workflowInfos != null) {
            for (IWorkflowInfo workflowInfo : workflowInfos) {
                WorkflowResourceSet.Workflow workflow = new WorkflowResourceSet.Workflow(workflowInfo.getIdentifier(), workflowInfo.getName());
                addStates(projectArea, workflowInfo.getStateIds(1), "open", workflowInfo, workflow, states, added); //$NON-NLS-1$
                addStates(projectArea, workflowInfo.getStateIds(4), "inprogress", workflowInfo, workflow, states, added); //$NON-NLS-1$
                addStates(projectArea, workflowInfo.getStateIds(2), "closed", workflowInfo, workflow, states, added); //$NON-NLS-1$
                addStates(projectArea, workflowInfo.getAllStateIds(), "open", workflowInfo, workflow, states, added); //$NON-NLS-1$
            }
        }
        return states;
    }

    /**
     * De-duplicates on workflow id, a '.', then state id, so the same state id in two workflows
     * gives two entries while a repeat within one workflow is skipped; a null workflow or workflow
     * id counts as empty. The key is recorded before the name check, so a state without a name is
     * not added under any later label either.
     */
    private void addStates(IProjectArea projectArea, Identifier<IState>[] stateIds, String stateGroup, IWorkflowInfo workflowInfo, WorkflowResourceSet.Workflow workflow, List<StateResourceSet.State> states,
            Set<String> added) throws TeamRepositoryException
    {
        for (Identifier<IState> stateId : stateIds) {
            // Check if we have already handled this workflow state
            String stateIdentifier = stateId.getStringIdentifier();
            String workflowId = ((workflow != null) && (workflow.id != null)) ? workflow.id : ""; //$NON-NLS-1$
            String key = workflowId + '.' + stateIdentifier;
            if (added.contains(key))
                continue;
            added.add(key);

            // Add state to list of resources
            String stateName = workflowInfo.getStateName(stateId);
            if (stateName != null) {
                states.add(new StateResourceSet.State(stateId, stateName, stateGroup, workflow));
            }
        }
    }

    /**
     * Same two workflow lookups as getStates, but every named resolution of every returned
     * workflow is appended as it comes, without a seen-set.
     */
    private List<ResolutionResourceSet.Resolution> getResolutions(IProjectArea projectArea) throws TeamRepositoryException {
        List<ResolutionResourceSet.Resolution> resolutions = new LinkedList<ResolutionResourceSet.Resolution>();

        // Get combined workflow infos scoped to this project area
        IWorkItemServer service = getWorkItemService();
        ICombinedWorkflowInfos combinedWorkflowInfos = service.findCombinedWorkflowInfos(projectArea, MONITOR);
        IWorkflowInfo [] workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        if (workflowInfos != null) {
            for (IWorkflowInfo workflowInfo : workflowInfos) {
                WorkflowResourceSet.Workflow workflow = new WorkflowResourceSet.Workflow(workflowInfo.getIdentifier(), workflowInfo.getName());
                addResolutions(projectArea, workflowInfo.getAllResolutionIds(), workflowInfo, workflow, resolutions);
            }
        }
        // Get combined workflow infos that are unscoped
        combinedWorkflowInfos = service.findCombinedWorkflowInfos(null, MONITOR);
        workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        if (workflowInfos != null) {
            for (IWorkflowInfo workflowInfo : workflowInfos) {
                WorkflowResourceSet.Workflow workflow = new WorkflowResourceSet.Workflow(workflowInfo.getIdentifier(), workflowInfo.getName());
                addResolutions(projectArea, workflowInfo.getAllResolutionIds(), workflowInfo, workflow, resolutions);
            }
        }

        return resolutions;
    }

    /**
     * Resolutions without a name are left out; the order follows the workflow's own ids.
     */
    private void addResolutions(IProjectArea projectArea, Identifier<IResolution>[] resolutionIds, IWorkflowInfo workflowInfo, WorkflowResourceSet.Workflow workflow,
            List<ResolutionResourceSet.Resolution> resolutions) throws TeamRepositoryException
    {
        for (Identifier<IResolution> resolutionId : resolutionIds) {
            String resolutionName = workflowInfo.getResolutionName(resolutionId);
            if (resolutionName != null) {
                resolutions.add(new ResolutionResourceSet.Resolution(resolutionId, resolutionName, workflow));
            }
        }
    }

    /**
     * One entry per work item type of the project area, carrying its identifier and display name.
     */
    private List<WorkItemTypeResourceSet.WorkItemType> getWorkItemTypes(IProjectArea projectArea) throws TeamRepositoryException {
        List<WorkItemTypeResourceSet.WorkItemType> workItemTypes = new LinkedList<WorkItemTypeResourceSet.WorkItemType>();
        IWorkItemServer service = getWorkItemService();
        for (IWorkItemType workItemType : service.findWorkItemTypes(projectArea, MONITOR)) {
            workItemTypes.add(new WorkItemTypeResourceSet.WorkItemType(workItemType.getIdentifier(), workItemType.getDisplayName()));
        }
        return workItemTypes;
    }
}

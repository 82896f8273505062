/*
 * Implements the shared work item API on top of an IAuditableCommon peer that the service context
 * supplies, which every helper manager and cache here is built around. Lookups go through
 * per-project-area managers and caches held in final fields, so the flush and rollback methods
 * must be called when a project area's process configuration or attributes change. Writes of
 * attributes, categories, deliverables and attachments all funnel through internalSaveAuditables,
 * which builds one MultiSaveParameterDTO, hands it to the subclass's save method and feeds the
 * saved states back into AuditableCommon. Subclasses supply getService and save, which decides
 * where the save request runs.
 */
package com.ibm.team.workitem.common.internal;

import com.ibm.team.foundation.common.internal.util.TeamFoundationException;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType;
import com.ibm.team.workitem.common.internal.linkdetection.AttachmentLinkDetector;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.TimeSheetEntry;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentationManager;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.util.CacheHelper;
import com.ibm.team.workitem.common.internal.util.CategoriesHelper;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.internal.util.TimeoutCacheHelper;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.workflow.IWorkflowManager;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class WorkItemCommon implements IWorkItemCommon
{
	/**
	 * ID of the save operation that must be configured to create or update work items.
	 */
	public static final String WORK_ITEM_SAVE_OPERATION_ID = "com.ibm.team.workitem.operation.workItemSave"; //$NON-NLS-1$
	/**
	 * ID of the delete operation that must be configured to delete work items
	 */
	public static final String WORK_ITEM_DELETE_OPERATION_ID = "com.ibm.team.workitem.operation.workItemDelete"; //$NON-NLS-1$
	/**
	 * ID of the save operation that must be configured to create or update categories.
	 */
	public static final String CATEGORY_SAVE_OPERATION_ID = "com.ibm.team.workitem.server.saveCategory"; //$NON-NLS-1$
	/**
	 * ID of the save operation that must be configured to create or update deliverables.
	 */
	public static final String DELIVERABLE_SAVE_OPERATION_ID = "com.ibm.team.workitem.server.saveDeliverable"; //$NON-NLS-1$
	/**
	 * ID of the save operation that must be configured to create or update attachments.
	 */
	public static final String ATTACHMENT_SAVE_OPERATION_ID = "com.ibm.team.workitem.server.saveAttachment"; //$NON-NLS-1$

	/**
	 * Used only as the starting value of parentId in findCategories, so that the first non-root
	 * category never matches it.
	 */
	private static final String HIERARCHICAL_NAME_DELIMITER = "/"; //$NON-NLS-1$

	/**
	 * Supplies the IAuditableCommon peer and runs remote calls through callCancelableService for
	 * the anonymous ServiceRunnable blocks below.
	 */
	private final ICommonServiceContext fServiceContext;
	private final IAuditableCommon fAuditableCommon;
	private final PropertiesManager fAttributePropertiesManager;
	/**
	 * Built-in attribute handles per project area item id, filled lazily by findBuiltInAttributes
	 * and dropped by flushCaches and rollbackInitialization.
	 */
	private final Map<UUID, List<IAttributeHandle>> fBuiltInAttributeCache;
	/**
	 * Root category handle per project area item id, filled by findRootCategory once the query has
	 * found it.
	 */
	private final Map<UUID, ICategoryHandle> fRootCategoryCache;
	private final ProviderConfigurationManager fProviderConfigurationManager;
	private final WorkItemTypeManager fWorkItemTypeManager;
	/**
	 * A second WorkItemTypeManager built with a false flag, used only for the type-name lookups,
	 * so its cache is separate from fWorkItemTypeManager and both are flushed together.
	 */
	private final WorkItemTypeManager fWorkItemTypeNamesManager;
	private final EnumerationManager fEnumerationManager;
	private final ProcessAreaCacheManager fProcessAreaManager;
	private final EditorPresentationManager fEditorPresentationManager;
	private final QuickInformationConfigurationManager fQuickInformationConfigurationManager;
	private final WorkflowManager fWorkflowManager;
	private final ProcessConfigurationManager fProcessConfigurationManager;
	private final ProjectTimeCodesCache fProjectTimeCodesCache;
	private final ProcessScriptsManager fProcessScriptProvider;
	private final AttributeCache fAttributeCache;
	private final CategoryCache fCategoryCache;
	private final DeliverableCache fDeliverableCache;
	private final CategoriesManagerCache fCategoriesManagerCache;
	/**
	 * Project membership results keyed by the project area UUID string followed by the contributor
	 * UUID string, as built in getProjectMemberKey.
	 */
	private final TimeoutCacheHelper<String, Boolean> fProjectMemberCache;
	/**
	 * Known tag values per tags attribute, filled by findTags2 and widened by updateTags when
	 * saved work items carry new tags.
	 */
	private final TimeoutCacheHelper<IAttribute, Set<String>> fTagsCache;
	/**
	 * Null means the server has not been asked yet; once set it is reused for the life of this
	 * instance, including a FALSE stored after a failed call.
	 */
	private Boolean fAdditionalSaveParametersSupportCache= null;

	public WorkItemCommon(ICommonServiceContext serviceContext)
    {
        super();
        fServiceContext= serviceContext;
        // The peer must be obtained first because every manager and cache created below takes it
        // in its constructor; the cast to AuditableCommon further down also requires that the peer
        // be that class.
        fAuditableCommon= (IAuditableCommon) fServiceContext.getService(IAuditableCommon.class).getPeer(IAuditableCommon.class);
        fAttributePropertiesManager= new PropertiesManager(fAuditableCommon);
        fBuiltInAttributeCache= new HashMap<UUID, List<IAttributeHandle>>();
        fRootCategoryCache= new HashMap<UUID, ICategoryHandle>();
        // Created before the two type managers because both receive it as a constructor argument.
        fProviderConfigurationManager= new ProviderConfigurationManager(fAuditableCommon);
        fWorkItemTypeManager= new WorkItemTypeManager(fAuditableCommon, fProviderConfigurationManager); 
        fWorkItemTypeNamesManager= new WorkItemTypeManager(fAuditableCommon, fProviderConfigurationManager, false);
        fEnumerationManager= new EnumerationManager(fAuditableCommon);
        fProcessAreaManager= new ProcessAreaCacheManager(fAuditableCommon);
        fEditorPresentationManager= new EditorPresentationManager(fAuditableCommon);
        fQuickInformationConfigurationManager= new QuickInformationConfigurationManager(fAuditableCommon);
        fWorkflowManager= new WorkflowManager(fAuditableCommon);
        fProcessConfigurationManager= new ProcessConfigurationManager(fAuditableCommon);
        fProjectTimeCodesCache= new ProjectTimeCodesCache(fAuditableCommon);
        fProcessScriptProvider= new ProcessScriptsManager(fAuditableCommon);
        fAttributeCache= new AttributeCache(fAuditableCommon);
        fCategoryCache= new CategoryCache(fAuditableCommon);
        fDeliverableCache= new DeliverableCache(fAuditableCommon);
        fCategoriesManagerCache= new CategoriesManagerCache(fAuditableCommon);
        ((AuditableCommon)fAuditableCommon).addItemTypeCache(ICategory.ITEM_TYPE, fCategoryCache.getCache());
        ((AuditableCommon)fAuditableCommon).addItemTypeCache(IDeliverable.ITEM_TYPE, fDeliverableCache.getCache());
        ((AuditableCommon)fAuditableCommon).addItemTypeCache(IAttribute.ITEM_TYPE, fAttributeCache.getCache());
        fProjectMemberCache= new TimeoutCacheHelper<String, Boolean>();
        fTagsCache= new TimeoutCacheHelper<IAttribute, Set<String>>();
    }
	
	/**
	 * Clears everything held for one project area: configuration caches, attribute caches
	 * including the queryable attribute factory, the category and deliverable caches, and the root
	 * category and built-in attribute maps.
	 */
	public void flushCaches(IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		clearConfigurationCaches(projectArea);
		clearAttributeCaches(projectArea);
		fCategoryCache.flushCache(projectArea);
		fDeliverableCache.flushCache(projectArea);
		fRootCategoryCache.remove(projectArea.getItemId());
		fBuiltInAttributeCache.remove(projectArea.getItemId());
	}

	public void clearConfigurationCaches(IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		internalClearConfigurationCaches(projectArea);
	}
	
	/**
	 * Flushes every configuration manager for the project area and also invalidates the static
	 * text and attachment link patterns, which are shared by all project areas, so the next link
	 * detection rebuilds them.
	 */
	public void internalClearConfigurationCaches(IProjectAreaHandle projectArea)
	{
		fProviderConfigurationManager.flushCache(projectArea);
		fWorkItemTypeManager.flushCache(projectArea);
		fWorkItemTypeNamesManager.flushCache(projectArea);
		fEnumerationManager.flushCache(projectArea);
		fProcessAreaManager.flushCache(projectArea);
		fEditorPresentationManager.flushCache(projectArea);
		fQuickInformationConfigurationManager.flushCache(projectArea);
		fWorkflowManager.flushCache(projectArea);
		fProcessConfigurationManager.flushCache(projectArea);
		fProjectTimeCodesCache.flushCache(projectArea);
		fProcessScriptProvider.flushCache(projectArea);
		WorkItemTextLinkDetector.invalidatePattern();
		AttachmentLinkDetector.invalidatePattern();
	}

	/**
	 * Undoes cached state after a failed project area initialization; unlike flushCaches it leaves
	 * the category, deliverable and queryable attribute factory caches untouched and clears the
	 * attribute cache directly.
	 */
	public void rollbackInitialization(IProjectAreaHandle projectArea)
	{		
		internalClearConfigurationCaches(projectArea);
		fRootCategoryCache.remove(projectArea.getItemId());
		fBuiltInAttributeCache.remove(projectArea.getItemId());
		fAttributeCache.clearAttributeCache(projectArea);
	}
	
	protected ICommonServiceContext getServiceContext()
	{
		return fServiceContext;
	}

	public IWorkItem createWorkItem2(IWorkItemType workItemType) throws TeamRepositoryException
	{
		return createWorkItem(workItemType, null);
	}

	/**
	 * Builds an unsaved work item of the given type: the type's built-in and custom attributes get
	 * their default values, then calculated attributes are evaluated in a second pass so that
	 * their calculations can read the defaults already set.
	 */
	public IWorkItem createWorkItem(IWorkItemType workItemType, IProgressMonitor monitor) throws TeamRepositoryException
	{
		WorkItem workItem= (WorkItem) fAuditableCommon.createAuditable(IWorkItem.ITEM_TYPE);
		workItem.setProjectArea(workItemType.getProjectArea());
		workItem.setWorkItemType(workItemType.getIdentifier());
		PermissionContext.setDefault(workItem);
		List<IAttributeHandle> handles= new ArrayList<IAttributeHandle>();
		// Built-in handles come from the per-project cache, so the first call for a project area
		// may query the repository.
		handles.addAll(findBuiltInAttributes(workItemType.getProjectArea(), monitor));
		handles.addAll(workItemType.getCustomAttributes());
		List<IAttribute> attributes= fAuditableCommon.resolveAuditablesPermissionAware(handles, IAttribute.FULL_PROFILE, monitor);
		List<IAttribute> handled= new ArrayList<IAttribute>();
		for (IAttribute attribute : attributes)
        {
			// These four attributes are fixed by the work item itself (project area and type just
			// set, the custom attribute list, and the id), so no default value is applied to them.
			if (IWorkItem.PROJECT_AREA_PROPERTY.equals(attribute.getIdentifier()) ||
					IWorkItem.TYPE_PROPERTY.equals(attribute.getIdentifier()) ||
					IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY.equals(attribute.getIdentifier()) ||
					IWorkItem.ID_PROPERTY.equals(attribute.getIdentifier())) {
				continue;
			}
			if (!workItem.hasAttribute(attribute)) {
				workItem.addCustomAttribute(attribute);
			}
			Object defaultValue= attribute.getDefaultValue(fAuditableCommon, workItem, monitor);
            EStructuralFeature feature = ModelPackage.eINSTANCE.getWorkItem().getEStructuralFeature(attribute.getIdentifier());
			// A many-valued model feature with a null default is left alone so it keeps its
			// existing list; any other attribute is assigned its default, even a null one, and
			// remembered for the calculated-value pass.
			if (defaultValue != null || feature == null || !feature.isMany()) {
				handled.add(attribute);
				workItem.setValue(attribute, defaultValue);
			}
        }
		workItem.setCreator(fAuditableCommon.getUser());
		workItem.setModified(new Timestamp(System.currentTimeMillis()));
		// Runs only over attributes that received a value in the first loop, after creator and
		// modified date are set, so calculations see a fully defaulted item.
		for (IAttribute attribute : handled)
        {		
			if (attribute.hasCalculatedValue(fAuditableCommon, monitor)) {
				Object value= attribute.getValue(fAuditableCommon, workItem, monitor);
				workItem.setValue(attribute, value);
			}
        }
		return workItem;
	}

	/**
	 * Builds the work item URI from the numeric id and resolves it by location; a missing item
	 * yields null instead of an exception.
	 */
	public IWorkItem findWorkItemById(int id, ItemProfile<IWorkItem> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		try {
			URI uri= ItemURI.createWorkItemURI(getAuditableCommon(), id);
			return (IWorkItem) getAuditableCommon().resolveAuditableByLocation(Location.location(uri), profile, monitor);
		} catch (ItemNotFoundException exception) {
			// return null instead
			return null;
		}
	}

	/**
	 * Unlike findWorkItemById, a missing attachment is not caught here, so ItemNotFoundException
	 * propagates to the caller.
	 */
	public IAttachment findAttachmentById(int id, ItemProfile<IAttachment> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		URI uri= ItemURI.createAttachmentURI(getAuditableCommon(), id);
		return (IAttachment) getAuditableCommon().resolveAuditableByLocation(Location.location(uri), profile, monitor);
	}

	public List<IWorkItemHandle> findWorkItemsById(List<Integer> ids, IProgressMonitor monitor) throws TeamRepositoryException
	{
		QueryIterator<IWorkItemHandle> iter= WorkItemQueries.workItemsById(getAuditableCommon(), ids);
		return iter.toList(monitor);
	}

	/**
	 * Switches a working copy to a new type and reconciles its custom attributes; returns true
	 * only when an attribute was added or removed, not for the type change itself or for
	 * enumeration defaults filled in.
	 */
	public boolean updateWorkItemType(IWorkItem workItem, IWorkItemType newType, IWorkItemType oldType, IProgressMonitor monitor) throws TeamRepositoryException
    {
		Assert.isTrue(workItem.isWorkingCopy());
		((WorkItem) workItem).setWorkItemType(newType.getIdentifier());
		boolean changed= false;
		// Held in an ItemHandleAwareHashSet so the contains check against the old type's handles
		// below matches by item id rather than by handle instance.
		ItemHandleAwareHashSet<IAttributeHandle> customAttributes= new ItemHandleAwareHashSet<IAttributeHandle>(newType.getCustomAttributes());
		for (IAttributeHandle customAttribute : customAttributes)
        {
			IAttribute attribute= (IAttribute) fAuditableCommon.resolveAuditable(customAttribute, IAttribute.FULL_PROFILE, monitor);
			if (!workItem.hasAttribute(attribute)) {
				workItem.addCustomAttribute(attribute);
				workItem.setValue(attribute, attribute.getDefaultValue(fAuditableCommon, workItem, monitor));
				changed= true;
				continue;
			} else if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) && workItem.getValue(attribute)==null) {
				workItem.setValue(attribute, attribute.getDefaultValue(fAuditableCommon, workItem, monitor));
			}
        }
		// Attributes of the old type that the new type does not declare are removed; with a null
		// old type nothing is removed.
		if (oldType != null)
        {
			for (IAttributeHandle customAttribute : oldType.getCustomAttributes())
            {
				if (!customAttributes.contains(customAttribute) && workItem.hasCustomAttribute(customAttribute)) {
					IAttribute attribute= (IAttribute) fAuditableCommon.resolveAuditable(customAttribute, IAttribute.FULL_PROFILE, monitor);
					workItem.removeCustomAttribute(attribute);
					changed= true;
				}
            }
			return changed;
		} else {
			return changed;
		}
    }

	/**
	 * @deprecated
	 * @see #updateWorkItemType(IWorkItem, IWorkItemType, IWorkItemType, IProgressMonitor)
	 */
	@Deprecated
	public void changeWorkItemType(IWorkItem workItem, IWorkItemType type, IProgressMonitor monitor) throws TeamRepositoryException
    {
		// Passes null as the old type, so attributes are only added and never removed.
		updateWorkItemType(workItem, type, null, monitor);
    }
	
	public IAttribute createAttribute(IProjectAreaHandle projectArea, String identifier, String attributeType, String displayName, IProgressMonitor monitor) throws TeamRepositoryException
	{
		IAttribute attribute= createNewAttribute(projectArea, identifier, attributeType, null, monitor);
		attribute.setDisplayName(displayName);
		return saveAttribute(attribute, monitor);
	}
	
	/**
	 * Creates an unsaved attribute; callers must save it, as createAttribute does through
	 * saveAttribute.
	 */
	public IAttribute createNewAttribute(IProjectAreaHandle projectArea, String identifier, String attributeType, String fullTextKind, IProgressMonitor monitor) throws TeamRepositoryException
	{
		AttributeType type= AttributeTypes.getAttributeType(attributeType);
		Attribute attribute= (Attribute) getAuditableCommon().createAuditable(IAttribute.ITEM_TYPE);
		attribute.setProjectArea(projectArea);
		attribute.setAttributeType(attributeType);
		attribute.setIdentifier(identifier);
		// The caller's kind is kept unless it is the FULL_TEXT_KIND_DEFAULT constant itself
		// (compared by reference), in which case the attribute type's default full-text kind is
		// used.
		attribute.setFullTextKind(fullTextKind != IAttribute.FULL_TEXT_KIND_DEFAULT ? fullTextKind : type.getDefaultFullTextKind());				
		PermissionContext.setDefault(attribute);
		return attribute;
	}
	
	/**
	 * Attribute caches for the project area are cleared in the finally block, so they are dropped
	 * even when the save throws.
	 */
	public IAttribute saveAttribute(IAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException
	{
		try {
			return saveAuditable(Messages.getString("WorkItemCommon.SAVE_ATTRIBUTE"), attribute, monitor); //$NON-NLS-1$
		} finally {
			clearAttributeCaches(attribute.getProjectArea());
		}
	}
	
	
	public List<IAttribute> saveAttributes(List<IAttribute> attributes, IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException
	{
		try {
			return saveAuditables(Messages.getString("WorkItemCommon.SAVE_ATTRIBUTE"), attributes, monitor); //$NON-NLS-1$//
		} finally {
			clearAttributeCaches(projectAreaHandle);
		}
	}

	/**
	 * A null project area is ignored; otherwise both the attribute cache and, when the work item
	 * queryable attribute factory is a CacheHelper, that factory's cache are flushed.
	 */
	private void clearAttributeCaches(IProjectAreaHandle projectAreaHandle) {
		if (projectAreaHandle!=null) {
			fAttributeCache.clearAttributeCache(projectAreaHandle);
			IQueryableAttributeFactory queryableAttributeFactory=QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
			if (queryableAttributeFactory instanceof CacheHelper) {
				((CacheHelper)queryableAttributeFactory).flushCache(projectAreaHandle);
			}
		}
	}

	/**
	 * The workflow surrogate identifier never maps to a stored attribute, so null is returned
	 * without consulting the cache.
	 */
	public IAttribute findAttribute(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (IWorkItem.WORKFLOW_SURROGATE_PROPERTY.equals(identifier)) {
			return null;
		}
		return fAttributeCache.findAttribute(projectArea, identifier, monitor);
	}
	
	public IAttribute findCachedAttribute(IProjectAreaHandle projectArea, String identifier) throws TeamRepositoryException
	{
		if (IWorkItem.WORKFLOW_SURROGATE_PROPERTY.equals(identifier)) {
			return null;
		}
		return fAttributeCache.findCachedAttribute(projectArea, identifier);
	}
	
	public List<IAttribute> findCachedAttributes(IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		return fAttributeCache.findCachedAttributes(projectArea);
	}

	/**
	 * Returns the same cached list instance for a project area until it is flushed, so callers
	 * must not modify it.
	 */
	public List<IAttributeHandle> findBuiltInAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (!fBuiltInAttributeCache.containsKey(projectArea.getItemId())) {
			// first try the cache, we might not need to query the database
			List<IAttributeHandle> attributes= new ArrayList<IAttributeHandle>();
			// Collects built-in attributes of this project area that are already in the peer's
			// cache; if their count differs from the number of built-in identifiers, the partial
			// result is discarded and the repository is queried instead.
			List<IAttribute> cached= getAuditableCommon().findAllCachedAuditables(IAttribute.FULL_PROFILE);
			for (IAttribute attribute : cached)
            {
				if (attribute.getProjectArea().sameItemId(projectArea) && AttributeIdentifiers.ATTRIBUTE_LIST.contains(attribute.getIdentifier())) {
					attributes.add((IAttributeHandle)attribute.getItemHandle());
				}
            }
			// For example, if only some of the built-in attributes happen to be cached, the sizes
			// differ and the full query result replaces them.
			if (attributes.size()!=AttributeIdentifiers.ATTRIBUTES.length) {
				attributes= new ArrayList<IAttributeHandle>(WorkItemQueries.builtInAttributes(getAuditableCommon(), projectArea).toList(monitor));
			}
			fBuiltInAttributeCache.put(projectArea.getItemId(), attributes);
		}
		return fBuiltInAttributeCache.get(projectArea.getItemId());
	}
	
	public List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fAttributeCache.findAttributes(projectArea, monitor);
	}

	public List findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fWorkItemTypeManager.findConfigurationItems(projectArea, monitor);
	}
	
	public List findCachedWorkItemTypes(IProjectAreaHandle projectArea)
	{
		return fWorkItemTypeManager.findCachedConfigurationItems(projectArea); 
	}
	
	public IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return (IWorkItemType) fWorkItemTypeManager.findConfigurationItem(projectArea, identifier, monitor);
	}
	
	public IWorkItemType findCachedWorkItemType(IProjectAreaHandle projectArea, String identifier)
	{
		return (IWorkItemType) fWorkItemTypeManager.findCachedConfigurationItem(projectArea, identifier); 
	}
	
	public IWorkItemType findWorkItemType2(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return (IWorkItemType) fWorkItemTypeManager.findConfigurationItem(projectArea, identifier, false, monitor);
	}
		
	public IWorkItemType findWorkItemTypeByTypeCategory(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fWorkItemTypeManager.findWorkItemTypeByTypeCategory(projectArea, identifier, monitor);
	}
	
	public List<String> fetchAllWorkItemTypesNames(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return fWorkItemTypeNamesManager.getAllWorkItemTypesNames(projectArea, monitor);
	}
	
	public List<String> fetchAllCachedWorkItemTypesNames(IProjectAreaHandle projectArea)
	{
		return fWorkItemTypeNamesManager.getAllCachedWorkItemTypesNames(projectArea); 
	}

	/**
	 * Asks the repository service which work item types the process area may use, given the old
	 * workflow id, through a cancelable service call.
	 */
	public String[] findAvailableWorkItemTypes(final IProcessAreaHandle processArea, final String oldWorkflowId, IProgressMonitor monitor) throws TeamRepositoryException
    {
		ServiceRunnable<String[]> runnable= new ServiceRunnable<String[]>() {
			public String[] run() throws TeamRepositoryException
			{
				return getWorkItemRepositoryService().findAvailableWorkItemTypes(processArea, oldWorkflowId);
			}
		};
		return getServiceContext().callCancelableService(runnable, monitor);
    }
	// Convenience Queries

	public List findPriorities(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Resolves the enumeration behind the priority attribute and returns its literals;
		// findSeverities does the same for severity.
		IEnumeration enumeration= resolveEnumeration(findAttribute(projectArea, IWorkItem.PRIORITY_PROPERTY, monitor), monitor);
		return enumeration.getEnumerationLiterals();
	}

	public List findSeverities(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		IEnumeration enumeration= resolveEnumeration(findAttribute(projectArea, IWorkItem.SEVERITY_PROPERTY, monitor), monitor);
		return enumeration.getEnumerationLiterals();
	}

	/**
	 * Returns the non-archived categories of the project area in category id order, leaving out
	 * each archived category together with the entries after it whose ids extend its id.
	 */
	public List<ICategory> findCategories(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Both properties are read below to filter and sort, so they are added to the profile when
		// the caller's profile lacks them.
		if (!profile.contains(ICategory.ARCHIVED_PROPERTY)) {
			profile= profile.createExtension(new String [] { ICategory.ARCHIVED_PROPERTY });
		}
		if (!profile.contains(ICategory.CATEGORY_ID)) {
			profile= profile.createExtension(new String [] { ICategory.CATEGORY_ID });
		}
		List<ICategory> all= findAllCategories(projectArea, profile, monitor);
		// Sorting by category id places a category's subcategories directly after it, which the
		// skip loop below relies on.
		Collections.sort(all, new Comparator<ICategory>() {

			public int compare(ICategory o1, ICategory o2)
			{
				return o1.getCategoryId().compareTo(o2.getCategoryId());
			}
			
		});
		List<ICategory> active= new ArrayList<ICategory>();
		String parentId= HIERARCHICAL_NAME_DELIMITER;
		Iterator<ICategory> iter= all.iterator();
		while (iter.hasNext()) {
			ICategory current= iter.next();
			CategoryId categoryId= current.getCategoryId();
			// Root categories are never returned, and an entry whose internal id equals parentId,
			// the id recorded at the last addition, is skipped.
			if (!CategoriesHelper.isRootCategoryId(categoryId) && !categoryId.getInternalRepresentation().equals(parentId)) {
				// While the current entry is archived, remember it and advance past every
				// following entry whose id starts with its id; if the list ends on such a
				// subcategory, current becomes null and nothing is added. A newly reached entry
				// that is archived itself starts the same skip again.
				while (current != null && current.isArchived() && iter.hasNext()) {
					ICategory filtered= current;
					current= iter.next();
					while (isSubcategory(filtered, current) && iter.hasNext()) {
						current= iter.next();
					}
					if (isSubcategory(filtered, current)) {
						current= null;
					}
				}
				if (current!=null && !current.isArchived()) {
					// Records the id captured at the top of this iteration, which differs from the
					// added entry's id when archived entries were skipped before it.
					parentId= categoryId.getInternalRepresentation();
					active.add(current);
				}
			}
		}
		return active;
	}
	
	public List<ICategory> findAllCategories(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fCategoryCache.getCachedCategories(projectArea, profile, monitor);
	}
	
	/**
	 * A plain prefix test on the internal representations, so a category whose id equals the
	 * parent's id also counts as its subcategory.
	 */
	private boolean isSubcategory(ICategory parent, ICategory child)
	{
		return child.getCategoryId().getInternalRepresentation().startsWith(parent.getCategoryId().getInternalRepresentation());
	}

	/**
	 * With a development line, only that timeline's iterations are returned; otherwise the project
	 * area's iterations are.
	 */
	public List<IIteration> findIntervals(IProjectAreaHandle projectArea, IDevelopmentLine developmentLine, ItemProfile<IIteration> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		if (developmentLine!=null) {
			return IterationsHelper.findTimelineIterations(fAuditableCommon, developmentLine, profile, false, true, monitor);
		}
		return IterationsHelper.findProjectAreaIterations(fAuditableCommon, projectArea, profile, false, true, monitor);
	}
	
	// Enumerations
	
	public IEnumeration<?> resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fEnumerationManager.resolve(attribute, monitor);
	}
	
	public IEnumeration<?> internalResolveEnumeration(IProjectAreaHandle projectArea, String attributeType, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fEnumerationManager.internalResolve(projectArea, attributeType, monitor);
	}
	
	public IEnumeration<? extends ILiteral> findCachedEnumeration(IAttribute attribute)
	{
		return fEnumerationManager.findCached(attribute);
	}
	
	public IEnumeration<? extends ILiteral> findCachedEnumeration(IProjectAreaHandle projectArea, String attributeType)
	{
		return fEnumerationManager.internalFindChached(projectArea, attributeType);
	}
	
	public IEnumeration<? extends ILiteral> findPersistedEnumeration(IProjectAreaHandle projectArea, String attributeType, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fEnumerationManager.internalFindPersisted(projectArea, attributeType, monitor);
	}
	
	// Editor Presentations
	
	public EditorPresentation getEditorPresentation(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return getEditorPresentation(null, workItem, monitor);
	}
	
	/**
	 * Builds a presentation for the work item and the optional target and resolves it against the
	 * cached editor presentation configuration before returning it.
	 */
	public EditorPresentation getEditorPresentation(String target, IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException
	{
		EditorPresentation presentation= new EditorPresentation(target, workItem);
		presentation.resolve(fEditorPresentationManager, monitor);
		return presentation;
	}
	
	public EditorPresentation getEditorPresentation(String target, IProjectAreaHandle projectArea, String workItemType, IProgressMonitor monitor) throws TeamRepositoryException
	{
		EditorPresentation presentation= new EditorPresentation(target, projectArea, workItemType);
		presentation.resolve(fEditorPresentationManager, monitor);
		return presentation;
	}
	
	public QuickInformationConfigurationManager getQuickInformationConfigurationManager()
	{
		return fQuickInformationConfigurationManager;
	}

	/**
	 * Passes no workflow action, so only requirements that do not depend on an action are
	 * considered.
	 */
	public List<String> findRequiredProperties(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fAttributePropertiesManager.findRequiredAttributes(workItem, null, false, monitor);
	}

	public List<String> findRequiredPropertiesWithWorkflowAction(IWorkItem workItem, String workflowAction, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fAttributePropertiesManager.findRequiredAttributes(workItem, workflowAction, false, monitor);
	}

	public List<String> findRequiredWorkflowProperties(IWorkItem workItem, String stateId, String resolutionId, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fAttributePropertiesManager.findRequiredWorkflowProperties(workItem, stateId, resolutionId, monitor);
	}
	
	public Collection<String> findRequiredAttributes(final IWorkItem workItem, final String workflowAction, IProgressMonitor monitor) throws TeamRepositoryException {
	   return fAttributePropertiesManager.findRequiredAttributes(workItem, workflowAction, false, monitor);
	}

	public Collection<String> findReadOnlyAttributes(final IWorkItem workItem, final String workflowAction, IProgressMonitor monitor) throws TeamRepositoryException {
		return fAttributePropertiesManager.findReadOnlyAttributes(workItem, workflowAction, false, monitor);
	}
	
	public IProviderConfiguration getProviderConfiguration(IAttribute attribute, IProgressMonitor monitor)
		throws TeamRepositoryException {
		return fWorkItemTypeManager.getProviderConfiguration(attribute, monitor);
	}

	public IConfiguration getProviderConfiguration(IProjectAreaHandle projectArea,
		ProviderType providerType,
		String providerId,
		IProgressMonitor monitor) throws TeamRepositoryException {
		return fProviderConfigurationManager.getProviderConfiguration(projectArea, providerType, providerId, monitor);
	}

	public ProviderConfigurationManager.ProviderDefinitions getAllProviderConfigurations(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fProviderConfigurationManager.getProviderDefinitions(projectArea, monitor);
	} 

	// Deliverables

	public IDeliverable findDeliverableByName(IProjectAreaHandle projectArea, String name, ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// The name property is added to the profile because the loop compares names; the first
		// deliverable with an equal name wins and null is returned when none matches.
		List<IDeliverable> all= fDeliverableCache.getCachedDeliverables(projectArea, profile.createExtension(new String[] { IDeliverable.NAME_PROPERTY }), monitor);
		for (IDeliverable deliverable : all) {
            if (deliverable.getName().equals(name)) {
            	return deliverable;
            }
        }
		return null;
	}

	public List<IDeliverable> findDeliverablesByProjectArea(IProjectAreaHandle projectArea, boolean includeArchived, ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return findDeliverablesByProjectArea(projectArea, includeArchived, profile, false, monitor);
	}

	/**
	 * The archived property is always added so the local filter can test it; the cache is called
	 * with a null monitor.
	 */
	public List<IDeliverable> findDeliverablesByProjectArea(IProjectAreaHandle projectArea, boolean includeArchived, ItemProfile<IDeliverable> profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException
	{
		profile= profile.createExtension(new String[] { IDeliverable.ARCHIVED_PROPERTY });
		// We need archived to filter the result, but we need to check whether the client wants to see it.
		// In effect we are doing the filtering locally instead of on the server side.
		List<IDeliverable> deliverables= fDeliverableCache.getCachedDeliverables(projectArea, profile, null);
		if (!includeArchived) {
			// Filtering works on a copy so the list held by the deliverable cache is not modified;
			// null entries are removed along with archived ones.
			deliverables= new ArrayList<IDeliverable>(deliverables);
			Iterator<IDeliverable> iter= deliverables.iterator();
			while (iter.hasNext()) {
				IDeliverable deliverable= iter.next();
				if (deliverable==null || deliverable.isArchived()) {
					iter.remove();
				}
			}
		}
		return deliverables;
	}

	public List<IDeliverable> findDeliverablesByArtifact(IItemHandle artifact, ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		List<IDeliverableHandle> handles= WorkItemQueries.deliverableByArtifact(fAuditableCommon, artifact).toList(monitor);
		return new ArrayList<IDeliverable>(fAuditableCommon.resolveAuditables(handles, profile, monitor));
	}

	/**
	 * Users who are not project members, or calls with no current user, get deliverables whose
	 * filtered flag is set removed; members see the full list.
	 */
	public List<IDeliverable> findVisibleDeliverablesByProjectArea(IProjectAreaHandle projectArea, boolean includeArchived, ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		IContributorHandle user= fAuditableCommon.getUser();
		if (user==null || !isProjectMember(projectArea, user, monitor)) {
			profile= profile.createExtension(new String[] { IDeliverable.FILTERED_PROPERTY });
			List<IDeliverable> deliverables= new ArrayList<IDeliverable>(findDeliverablesByProjectArea(projectArea, includeArchived, profile, monitor));
			Iterator<IDeliverable> iter= deliverables.iterator();
			while (iter.hasNext()) {
				IDeliverable deliverable= iter.next();
				if (deliverable.isFiltered()) {
					iter.remove();
				}
			}
			return deliverables;
		}
		return findDeliverablesByProjectArea(projectArea, includeArchived, profile, monitor);
	}
	
	/**
	 * Membership counts when the contributor is in any team area of the project (member count
	 * above zero) or, failing that, in the project area's own member list; the result is cached
	 * under the combined UUID key.
	 */
	private boolean isProjectMember(IProjectAreaHandle projectArea, IContributorHandle contributor, IProgressMonitor monitor) throws TeamRepositoryException
	{
		String key= getProjectMemberKey(projectArea, contributor);
		Boolean isMember= fProjectMemberCache.get(key);
		if (isMember!=null) return isMember.booleanValue();

		QueryIterator<Integer> iter= WorkItemQueries.teamAreaMemberCount(fAuditableCommon, projectArea, contributor);
		try {
			boolean result= iter.next(monitor) > 0;
			if (!result) {
				// Resolves the project area with just the team members property to avoid loading
				// the full item.
				String membersProperty = ProcessCommon.getPropertyName(IProjectArea.class, "teamMembers"); //$NON-NLS-1$
				IProjectArea resolved = (IProjectArea) fAuditableCommon.resolveAuditable(projectArea, 
						ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] { membersProperty }), monitor);
				result= contains(resolved.getMembers(), contributor);
			}
			fProjectMemberCache.put(key, result);
			return result;
		}
		finally {
			iter.close();
		}
	}
	
	/**
	 * Compares by item id, so different handle instances of the same item match.
	 */
	private boolean contains(IItemHandle[] handles, IItemHandle handle)
	{
		for (IItemHandle current : handles)
        {
			if (current.sameItemId(handle)) return true;
        }
		return false;
	}
	
	private String getProjectMemberKey(IProjectAreaHandle projectArea, IContributorHandle contributor)
	{
		return new StringBuilder(projectArea.getItemId().getUuidValue()).append(contributor.getItemId().getUuidValue()).toString();
	}

	/**
	 * Reuses a deliverable with the same name by returning an unarchived working copy of it;
	 * otherwise creates a new one. Neither result is saved here.
	 */
	public IDeliverable createDeliverable(IProjectAreaHandle projectArea, String name, IProgressMonitor monitor) throws TeamRepositoryException
	{
		Deliverable version= (Deliverable) findDeliverableByName(projectArea, name, IDeliverable.FULL_PROFILE, monitor);
		if (version!=null) {
			version= (Deliverable) version.getWorkingCopy();
			version.setArchived(false);
			return version;
		}
		version= (Deliverable) fAuditableCommon.createAuditable(IDeliverable.ITEM_TYPE);
		version.setProjectArea(projectArea);
		version.setName(name);	
		PermissionContext.setDefault(version);				
		return version;
	}

	/**
	 * Returns an unsaved entry stamped with the current user and the current time as creation
	 * date.
	 */
	public ITimeSheetEntry createTimeSheetEntry(IProjectAreaHandle projectArea)
	{
		TimeSheetEntry entry= (TimeSheetEntry) fAuditableCommon.createAuditable(ITimeSheetEntry.ITEM_TYPE);
		entry.setProjectArea(projectArea);
		entry.setCreator(fAuditableCommon.getUser());
		entry.setCreationDate(new Timestamp(System.currentTimeMillis()));
		PermissionContext.setDefault(entry);
		return entry;
	}

	public IDeliverable saveDeliverable(IDeliverable deliverable, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return saveAuditable(Messages.getString("WorkItemCommon.SAVE_RELEASE"), deliverable, monitor); //$NON-NLS-1$
	}
	
	public List<IDeliverable> saveDeliverables(List<IDeliverable> deliverables, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// The saved list is trimmed to the number of deliverables passed in.
		return saveAuditables(Messages.getString("WorkItemCommon.SAVE_RELEASE"), deliverables, monitor).subList(0, deliverables.size()); //$NON-NLS-1$
	}
	
	// Internal

	public IAuditableCommon getAuditableCommon()
	{
		return fAuditableCommon;
	}
	
	public WorkItemTypeManager getWorkItemTypeManager()
	{
		return fWorkItemTypeManager;
	}
	
	public abstract <T> T getService(Class<T> serviceClass);
	
	/**
	 * Creates a top-level category under the project area's root; if a category with the computed
	 * id already exists, a working copy of that one is returned instead. A new category is not
	 * saved here.
	 */
	public ICategory createCategory(IProjectAreaHandle projectArea, String name, IProgressMonitor monitor) throws TeamRepositoryException
	{
		Assert.isNotNull(projectArea);
		Assert.isNotNull(name);
		// Names made only of whitespace are rejected as well as null.
		Assert.isTrue(name.trim().length()>0);
		ICategory rootCategory = findRootCategory(projectArea, ICategory.FULL_PROFILE, monitor);
		CategoryId categoryId= CategoriesHelper.createCategoryId(rootCategory, name);
		QueryIterator<ICategoryHandle> iter= WorkItemQueries.categoryByIdentifier(fAuditableCommon, projectArea, categoryId);
		try {
			if (!iter.hasNext(monitor)) {
				return CategoriesHelper.createCategory(fAuditableCommon, rootCategory, name);
			}
			return (ICategory) ((ICategory) fAuditableCommon.resolveAuditable(iter.next(monitor), ICategory.FULL_PROFILE, monitor)).getWorkingCopy();
		}
		finally {
			iter.close();
		}
	}

	/**
	 * Same as createCategory, but the id is built from the parent category's id and the lookup
	 * runs in the parent's project area.
	 */
	public ICategory createSubcategory(ICategoryHandle parent, String name, IProgressMonitor monitor) throws TeamRepositoryException
	{
		Assert.isNotNull(parent);
		Assert.isNotNull(name);
		Assert.isTrue(name.trim().length()>0);
		ICategory parentCategory= (ICategory) fAuditableCommon.resolveAuditable(parent, ICategory.FULL_PROFILE, monitor);
		CategoryId categoryId= CategoriesHelper.createCategoryId(parentCategory.getCategoryId(), name);
		QueryIterator<ICategoryHandle> iter= WorkItemQueries.categoryByIdentifier(fAuditableCommon, parentCategory.getProjectArea(), categoryId);
		try {
			if (!iter.hasNext(monitor)) {
				return CategoriesHelper.createCategory(fAuditableCommon, parentCategory, name);
			}
			return (ICategory) ((ICategory) fAuditableCommon.resolveAuditable(iter.next(monitor), ICategory.FULL_PROFILE, monitor)).getWorkingCopy();
		}
		finally {
			iter.close();
		}
	}
	
	public ICategory saveCategory(ICategory category, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return saveAuditable(Messages.getString("WorkItemCommon.SAVE_CATEGORY"), category, monitor); //$NON-NLS-1$
	}
	
	public List<ICategory> saveCategories(List<ICategory> categories, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// The saved list is trimmed to the number of categories passed in.
		return saveAuditables(Messages.getString("WorkItemCommon.SAVE_CATEGORY"), categories, monitor).subList(0, categories.size()); //$NON-NLS-1$
	}

	public ICategory findUnassignedCategory(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return findRootCategory(projectArea, profile, monitor);
	}

	/**
	 * Tries the peer's cached categories first, then the cached root handle, and only then queries
	 * the repository, caching the handle it finds.
	 */
	public ICategory findRootCategory(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile,
			IProgressMonitor monitor) throws TeamRepositoryException {
		ICategory cached = findCachedUnassignedCategory(projectArea, profile);
		if (cached != null)
			return cached;

		ICategoryHandle rootCategoryHandle= fRootCategoryCache.get(projectArea.getItemId());
		if (rootCategoryHandle==null) {
			QueryIterator<ICategoryHandle> iter= WorkItemQueries.rootCategory(fAuditableCommon, projectArea);
			try {
				// No root category means the project area has not been initialized; the assertion
				// fails if the project area claims to be initialized, otherwise a not-initialized
				// exception is thrown.
				if (!iter.hasNext(monitor)) {
					IProjectArea item= (IProjectArea) fAuditableCommon.resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
					Assert.isTrue(!item.isInitialized());
					throw new TeamFoundationException(WorkItemExceptionDescriptionFactory.createProjectAreaNotInitializedDescriptor());
				}
				rootCategoryHandle= iter.next(monitor);
				fRootCategoryCache.put(projectArea.getItemId(), rootCategoryHandle);
			}
			finally {
				iter.close();
			}
		}
		return (ICategory) fAuditableCommon.resolveAuditable(rootCategoryHandle, profile, monitor);
	}

	/**
	 * The profile is extended with the project area and category id because both are tested to
	 * pick the root category; null when no cached match exists.
	 */
	public ICategory findCachedUnassignedCategory(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile)
	{
		profile= profile.createExtension(new String[] { ICategory.PROJECT_AREA_PROPERTY, ICategory.CATEGORY_ID });
		List<ICategory> cached= fAuditableCommon.findAllCachedAuditables(profile);
		for (ICategory cache : cached) {
			if (projectArea.sameItemId(cache.getProjectArea()) && CategoriesHelper.isRootCategoryId(cache.getCategoryId())) {
				return cache;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first handle found for the category id, or null, and closes the query iterator
	 * in every case.
	 */
	public ICategoryHandle findCategoryById2(IProjectAreaHandle projectArea, CategoryId identifier, IProgressMonitor monitor) throws TeamRepositoryException
	{
		QueryIterator<ICategoryHandle> iter= WorkItemQueries.categoryByIdentifier(fAuditableCommon, projectArea, identifier);
		try {
			if (!iter.hasNext(monitor)) {
				return null;
			}
			return iter.next(monitor);
		}
		finally {
			iter.close();
		}
	}

	public ICategoryHandle findCategoryByNamePath(IProjectAreaHandle projectArea, List<String> namePath, IProgressMonitor monitor) throws TeamRepositoryException
	{
		ICategory rootCategory= findRootCategory(projectArea, ICategory.FULL_PROFILE, monitor);
		// The path segments are appended to the root category's id, so a path of two names
		// addresses a subcategory of a top-level category.
		CategoryId identifier= CategoriesHelper.createCategoryId(rootCategory, namePath.toArray(new String[namePath.size()]));
		return findCategoryById2(projectArea, identifier, monitor);
	}
	
	public List<ICategory> findCategoriesOfProcessArea(IProcessAreaHandle processArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		QueryIterator<ICategoryHandle> iter= WorkItemQueries.categoriesByProcessArea(fAuditableCommon, processArea);
		return fAuditableCommon.resolveAuditablesPermissionAware(iter.toList(monitor), profile, monitor);	
	}

	public List<ICategory> findCategoriesOfTeamArea2(ITeamAreaHandle teamArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return findCategoriesOfProcessArea(teamArea, profile, monitor);
	}

	/**
	 * Unlike findCategoriesOfTeamArea2, which returns the query result as is, this variant removes
	 * unassigned categories; the category id is added to the profile for that test.
	 */
	public List<ICategory> findCategoriesOfTeamArea(ITeamAreaHandle teamArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException
	{
		profile= profile.createExtension(new String[] { ICategory.CATEGORY_ID });
		List<ICategory> categories= new ArrayList<ICategory>(findCategoriesOfProcessArea(teamArea, profile, monitor));
		Iterator<ICategory> cat= categories.iterator();
		while (cat.hasNext()) {
			if (cat.next().isUnassigned()) {
				cat.remove();
			}
		}
		return categories;
	}
		
	/**
	 * Project area, target and category are taken from the handle when it is a loaded work item
	 * with those properties set; any that are missing are fetched with one resolve, and the
	 * process area is then derived from all three.
	 */
	public IProcessAreaHandle findProcessArea(IWorkItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException
	{
		IProjectAreaHandle projectArea= null;
		IIterationHandle target= null;
		ICategoryHandle category= null;
		boolean projectAreaSet= false;
		boolean targetSet= false;
		boolean categorySet= false;
		if (handle instanceof IWorkItem) {
			IWorkItem workItem= (IWorkItem) handle;
			if (workItem.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) {
				projectArea= workItem.getProjectArea();
				projectAreaSet= true;
			}
			if (workItem.isPropertySet(IWorkItem.TARGET_PROPERTY)) {
				target= workItem.getTarget();
				targetSet= true;
			}
			if (workItem.isPropertySet(IWorkItem.CATEGORY_PROPERTY)) {
				category= workItem.getCategory();
				categorySet= true;
			}
		}
		if (!projectAreaSet || !targetSet || !categorySet) {
			IWorkItem workItem= (IWorkItem) fAuditableCommon.resolveAuditable(handle, 
					IWorkItem.SMALL_PROFILE.createExtension(Arrays.asList(new String[] { IWorkItem.PROJECT_AREA_PROPERTY, IWorkItem.TARGET_PROPERTY, IWorkItem.CATEGORY_PROPERTY
			})), monitor);
			if (!projectAreaSet) {
				projectArea= workItem.getProjectArea();
			}
			if (!targetSet) {
				target= workItem.getTarget();
			}
			if (!categorySet) {
				category= workItem.getCategory();
			}
		}
		return fProcessAreaManager.findProcessArea(projectArea, target, category, monitor);
	}

	public ITeamAreaHandle findTeamArea(ICategoryHandle category, IIterationHandle target, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// A null category yields null, as does a process area that is not a team area.
		if (category==null) return null;
		IProjectAreaHandle projectArea = ((ICategory) fAuditableCommon.resolveAuditable(category, ICategory.SMALL_PROFILE, monitor)).getProjectArea();
		IProcessAreaHandle processArea= fProcessAreaManager.findProcessArea(projectArea, target, category, monitor);
		if (processArea instanceof ITeamAreaHandle) {
			return (ITeamAreaHandle) processArea;
		}
		return null;
	}
	
	/**
	 * @deprecated Use {@link IAuditableCommon#findDefaultDevelopmentLine(IProjectAreaHandle, IProgressMonitor)}
	 */
	@Deprecated
	public IDevelopmentLine findDevelopmentLine(IProjectAreaHandle area, IProgressMonitor monitor) throws TeamRepositoryException {
		return getAuditableCommon().findDefaultDevelopmentLine(area, monitor);
	}

	/**
	 * @deprecated Use {@link IAuditableCommon#getDevelopmentLine(ITeamAreaHandle, IProgressMonitor)}
	 */
	@Deprecated
	public IDevelopmentLine findDevelopmentLine(ITeamAreaHandle area, IProgressMonitor monitor) throws TeamRepositoryException {
		return getAuditableCommon().getDevelopmentLine(area, monitor);
	}

	/**
	 * @deprecated Use {@link IAuditableCommon#getDevelopmentLine(ITeamAreaHandle, IProgressMonitor)}
	 */
	@Deprecated
	public IDevelopmentLine findDevelopmentLine(IProcessAreaHandle area, IProgressMonitor monitor) throws TeamRepositoryException {
		// Team areas get their own development line, project areas their default one, and any
		// other handle gets null.
		if (area instanceof ITeamAreaHandle) {
			return getAuditableCommon().getDevelopmentLine((ITeamAreaHandle) area, monitor);
		} else if (area instanceof IProjectAreaHandle) {
			return getAuditableCommon().findDefaultDevelopmentLine((IProjectAreaHandle) area, monitor);
		}
		return null;
	}
	
	/**
	 * @deprecated Use {@link IAuditableCommon#findDefaultDevelopmentLine(IProjectAreaHandle, IProgressMonitor)}
	 */
	@Deprecated
	public static IDevelopmentLine findDevelopmentLine(IAuditableCommonProcess process, IProjectAreaHandle area, IProgressMonitor monitor) throws TeamRepositoryException {
		return process.getAuditableCommon().findDefaultDevelopmentLine(area, monitor);
	}

	/**
	 * Sends the summary and the plain text of the description followed by each comment, separated
	 * by newlines, to the repository service, which proposes a category.
	 */
	public ICategoryHandle guessCategory(final IWorkItem item, IProgressMonitor monitor) throws TeamRepositoryException
	{
	    return (ICategoryHandle) fServiceContext.callCancelableService(new ServiceRunnable<ICategoryHandle>() {
			public ICategoryHandle run() throws TeamRepositoryException
			{
				StringBuilder content= new StringBuilder();
				content.append(item.getHTMLDescription().getPlainText());
				IComment[] comments= item.getComments().getContents();
				for (IComment comment : comments)
                {
					content.append('\n').append(comment.getHTMLContent().getPlainText());
                }
				return getWorkItemRepositoryService().guessCategory(item.getProjectArea(), item, item.getHTMLSummary().getPlainText(), content.toString());
			}
	    }, monitor);
    }

	public String resolveHierarchicalName(ICategoryHandle handle, IProgressMonitor monitor) throws TeamRepositoryException
	{
		ICategory category= (ICategory) fAuditableCommon.resolveAuditable(handle, ICategory.SMALL_PROFILE, monitor);
		return category.getHierarchicalName();
	}

	/**
	 * Loads the category tree of the team area's project area, sets the team area as default on
	 * its root and saves the tree.
	 */
	public void setDefaultTeamArea(ITeamAreaHandle handle, IProgressMonitor monitor) throws TeamRepositoryException
    {
		ITeamArea teamArea= (ITeamArea) fAuditableCommon.resolveAuditable(handle, ItemProfile.TEAM_AREA_DEFAULT, monitor);
		CategoriesManager manager= CategoriesManager.createInstance(fAuditableCommon, teamArea.getProjectArea(), monitor);
		manager.getRoot().setDefaultTeamArea(teamArea);
		manager.save(monitor);
    }

	/**
	 * Returns an unsaved attachment with its project area and default permission context set.
	 */
	public IAttachment createAttachment(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
    {
		Attachment attachment= (Attachment) fAuditableCommon.createAuditable(IAttachment.ITEM_TYPE);
		attachment.setProjectArea(projectArea);
		PermissionContext.setDefault(attachment);
		return attachment;
    }

	public IAttachment saveAttachment(IAttachment attachment, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return saveAuditable(Messages.getString("WorkItemCommon.SAVE_ATTACHMENT"), attachment, monitor); //$NON-NLS-1$
	}
	
	/**
	 * Saves in the context of the given team area, then passes the saved state to
	 * AuditableCommon.update; a multi-item stale conflict is rethrown as a single
	 * StaleDataException.
	 */
	public IAttachment saveAttachment(IAttachment attachment, ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		try {
			List<IAttachment> savedStates= internalSaveAuditables(Messages.getString("WorkItemCommon.SAVE_ATTACHMENT"), Collections.singletonList(attachment), teamArea, monitor); //$NON-NLS-1$
			return (IAttachment) ((AuditableCommon) getAuditableCommon()).update(savedStates, monitor).get(0);
		}
		catch (MultiStaleDataException x) {
			throw new StaleDataException(x.getOrigin(), x.getMessage(), x);
		}
	}

	public long fetchMaxAttachmentSize(IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Runs the remote call through callCancelableService and unboxes the returned Long; the id
		// queries below follow the same pattern with Integer.
		return ((Long) fServiceContext.callCancelableService(new ServiceRunnable<Long>() {
			public Long run() throws TeamRepositoryException
			{
				return Long.valueOf(getWorkItemRepositoryService().fetchMaxAttachmentSize());
			}
		}, monitor)).longValue();		
	}
	
	public int findMaxWorkItemId(IProgressMonitor monitor) throws TeamRepositoryException
	{
		return ((Integer) fServiceContext.callCancelableService(new ServiceRunnable<Integer>() {
			public Integer run() throws TeamRepositoryException
			{
				return Integer.valueOf(getWorkItemRepositoryService().findMaxWorkItemId());
			}
		}, monitor)).intValue();		
	}

	public int findMaxAttachmentId(IProgressMonitor monitor) throws TeamRepositoryException
	{
		return ((Integer) fServiceContext.callCancelableService(new ServiceRunnable<Integer>() {
			public Integer run() throws TeamRepositoryException
			{
				return Integer.valueOf(getWorkItemRepositoryService().findMaxAttachmentId());
			}
		}, monitor)).intValue();		
	}

	public int getNextWorkItemId(IProgressMonitor monitor) throws TeamRepositoryException
	{
		return ((Integer) fServiceContext.callCancelableService(new ServiceRunnable<Integer>() {
			public Integer run() throws TeamRepositoryException
			{
				return Integer.valueOf(getWorkItemRepositoryService().getNextWorkItemId());
			}
		}, monitor)).intValue();		
	}

	public int getNextAttachmentId(IProgressMonitor monitor) throws TeamRepositoryException
	{
		return ((Integer) fServiceContext.callCancelableService(new ServiceRunnable<Integer>() {
			public Integer run() throws TeamRepositoryException
			{
				return Integer.valueOf(getWorkItemRepositoryService().getNextAttachmentId());
			}
		}, monitor)).intValue();		
	}
	
	 /**
	  * A ServiceNotAvailableException from the repository service is turned into false, so process
	  * scripts count as not allowed when the service cannot answer.
	  */
	 public boolean allowProcessScripts(IProgressMonitor monitor) throws TeamRepositoryException {
		 return ((Boolean) fServiceContext.callCancelableService(new ServiceRunnable<Boolean>() {
				public Boolean run() throws TeamRepositoryException {
				    try {
                        return Boolean.valueOf(getWorkItemRepositoryService().allowProcessScripts());
                    } catch (ServiceNotAvailableException e) {
                        return false;
                    }
				}
			}, monitor)).booleanValue();
	}

	/**
	 * Makes sure the project area holds every built-in attribute with the expected type, full-text
	 * kind, built-in flag and dependencies, creating missing ones and correcting stale ones, then
	 * saves all changes in one batch.
	 */
	public void createBuiltInAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		List<IAttributeHandle> handles= new ArrayList<IAttributeHandle>(WorkItemQueries.attributesByProjectArea(getAuditableCommon(), projectArea).toList(monitor));
		List<IAttribute> attributes= getAuditableCommon().resolveAuditablesPermissionAware(handles, IAttribute.FULL_PROFILE, monitor);
		LocalizationContext context= LocalizationContext.createProjectAreaContext(fAuditableCommon, projectArea, monitor);
		Map<String, IAttribute> existing= CollectionUtils.createMap(attributes, new CollectionUtils.IMapping<IAttribute, String>()
		{
			public String map(IAttribute element)
			{
				return element.getIdentifier();
			}
		});
		// Filled first for every descriptor so that the second loop can resolve dependencies on
		// attributes that are only being created in this call.
		Map<String, IAttribute> all= new HashMap<String, IAttribute>();
		for (AttributeDescriptor descriptor : AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS)
		{
			String identifier= descriptor.getIdentifier();
			if (existing.containsKey(identifier)) {
				all.put(identifier, existing.get(identifier));
			} else {
				all.put(identifier, WorkItemTypeManager.createNewAttribute(this, projectArea, descriptor, context, monitor));
			}
		}
		List<IAttribute> toBeSaved= new LinkedList<IAttribute>();
		for (AttributeDescriptor descriptor : AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS)
		{
			String identifier= descriptor.getIdentifier();
			IAttribute attribute= all.get(identifier);
			ItemHandleAwareHashSet<IAttributeHandle> newDependencies= getDependencies(descriptor.getDependencies(), all); 
			// A changed attribute gets a working copy with its dependencies replaced and its
			// properties reset from the descriptor; a new attribute whose settings already match
			// is saved as created.
			if (hasModifiedDependencies(descriptor, attribute, newDependencies) || hasModifiedProperties(descriptor, attribute)) {
				Attribute workingCopy= (Attribute) attribute.getWorkingCopy();
				workingCopy.getDependencies().clear();
				workingCopy.getDependencies().addAll(newDependencies);
				workingCopy.setBuiltIn(true);
				workingCopy.setAttributeType(descriptor.getAttributeType());
				workingCopy.setFullTextKind(descriptor.getFullTextKind());
				toBeSaved.add(workingCopy);
			} else if (!existing.containsKey(identifier)) {
				toBeSaved.add(attribute);
			}
		}
		if (!toBeSaved.isEmpty()) {
			saveAttributes(toBeSaved, projectArea, monitor);
		}
	}
	
	/**
	 * Reports a change when the attribute is not marked built-in, has a different type, or has a
	 * different full-text kind; two null kinds count as equal, while a null and a non-null kind
	 * differ.
	 */
	private boolean hasModifiedProperties(AttributeDescriptor descriptor, IAttribute attribute)
	{
		if (!attribute.isBuiltIn()) return true;
		if (!descriptor.getAttributeType().equals(attribute.getAttributeType())) return true;
		String fullTextKind1 = descriptor.getFullTextKind();
		String fullTextKind2 = attribute.getFullTextKind();
		if (fullTextKind1!=fullTextKind2 && (fullTextKind1==null || !fullTextKind1.equals(fullTextKind2))) return true;
		return false;
	}

	/**
	 * Compares the dependency sets both ways by item id, so order and handle instances do not
	 * matter.
	 */
	private boolean hasModifiedDependencies(AttributeDescriptor descriptor, IAttribute attribute, ItemHandleAwareHashSet<IAttributeHandle> newDependencies)
	{
		ItemHandleAwareHashSet<IAttributeHandle> existingDependencies= new ItemHandleAwareHashSet<IAttributeHandle>(attribute.getDependencies());
		if (existingDependencies.containsAll(newDependencies) && newDependencies.containsAll(existingDependencies)) return false;
		return true;
	}

	/**
	 * Ids without an attribute in the map are skipped, and a null id array yields an empty set.
	 */
	private ItemHandleAwareHashSet<IAttributeHandle> getDependencies(String[] attributeIds, Map<String, IAttribute> all)
	{
		ItemHandleAwareHashSet<IAttributeHandle> dependencies= new ItemHandleAwareHashSet<IAttributeHandle>();
		if (attributeIds != null) {
			for (String id : attributeIds) {
				IAttribute attribute= all.get(id);
				if (attribute != null) {
					dependencies.add((IAttributeHandle) attribute.getItemHandle());
				}
			}
			return dependencies;
		}
		return dependencies;
	}
	
	public List<String> findTags(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		IAttribute tagsAttribute = findAttribute(projectArea, IWorkItem.TAGS_PROPERTY, monitor);
		return findTags2(tagsAttribute, monitor);
	}

	/**
	 * Only attributes of type tags are accepted; the known tags are fetched once per attribute and
	 * cached, and a copy is returned so callers cannot change the cached set.
	 */
	public List<String> findTags2(final IAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException
	{
		Assert.isLegal("tags".equals(attribute.getAttributeType())); //$NON-NLS-1$
		Set<String> tags= fTagsCache.get(attribute);
		if (tags == null) {
			String[] allTags = (String[]) fServiceContext.callCancelableService(new ServiceRunnable<String[]>() {
    			public String[] run() throws TeamRepositoryException
    			{
    				return getWorkItemRepositoryService().fetchAllTags(attribute);
    			}
    		}, monitor);
			// A null or empty answer from the service is cached as an empty set, so the service is
			// not asked again for that attribute.
			tags= allTags != null && allTags.length > 0 ? new HashSet<String>(Arrays.asList(allTags)) : new HashSet<String>();
			fTagsCache.put(attribute, tags);
		}
		return new ArrayList<String>(tags);
	}
		
	/**
	 * Widens each cached tag set with tags found on saved work items; attributes not yet cached
	 * are left for the next fetch. A new set replaces the cached one instead of changing it in
	 * place.
	 */
	private <T extends IAuditable> void updateTags(List<T> auditables)
	{
		for (T auditable : auditables) {
		    if (auditable instanceof IWorkItem) {
				IWorkItem workItem= (IWorkItem) auditable;
				for (IAttribute tagAttribute : fTagsCache.getKeySet()) {
					if (workItem.isAttributeSet(tagAttribute)) {
						Set<String> cache= fTagsCache.get(tagAttribute);
						if (cache!=null) {
							@SuppressWarnings("unchecked") Collection<String> current= (Collection) workItem.getValue(tagAttribute);
							if (!cache.containsAll(current)) {
								Set<String> newTags= new HashSet<String>(cache);
								newTags.addAll(current);
								fTagsCache.put(tagAttribute, newTags);
							}
						}
					}
				}
		    }
        }
	}

	/**
	 * Lets the process area cache react to the given items first, then merges their tags into the
	 * tag cache.
	 */
	public <T extends IAuditable> void update(List<T> auditables, IProgressMonitor monitor) throws TeamRepositoryException
	{
		fProcessAreaManager.update(auditables, monitor);
		updateTags(auditables);
	}
	
	// Workflow
	
	public IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fWorkflowManager.getWorkflowInfo(workItem, monitor);
	}
	
	public IWorkflowInfo findBoundWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fWorkflowManager.getBoundWorkflowInfo(workItem, monitor);
	}
	
	public IWorkflowInfo findCachedWorkflowInfo(IWorkItem workItem)
	{
		return fWorkflowManager.getCachedWorkflowInfo(workItem);
	}
	
	public ICombinedWorkflowInfos findCombinedWorkflowInfos(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return fWorkflowManager.getCombinedWorkflowInfos(projectArea, monitor);
	}
	
	public ICombinedWorkflowInfos findCachedCombinedWorkflowInfos(IProjectAreaHandle projectArea)
	{
		return fWorkflowManager.getCachedCombinedWorkflowInfos(projectArea);
	}

	/**
	 * Goes from work item type to its category, then to that category's workflow id and to the
	 * workflow info; a null at any step yields null.
	 */
	public IWorkflowInfo getWorkflow(String workItemTypeId, IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemType workItemType = findWorkItemType(projectAreaHandle, workItemTypeId, monitor);
		String category = workItemType != null ? workItemType.getCategory() : null;
		String workflowId= category != null ? fWorkflowManager.getWorkflowIdForCategory(projectAreaHandle, category, false, monitor) : null;
		IWorkflowInfo workflowInfo= workflowId != null ? fWorkflowManager.getWorkflowInfo(projectAreaHandle, workflowId, false, monitor) : null;
		return workflowInfo;
	}

	public Identifier<IState>[] getAllUnResolvedStates(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		ICombinedWorkflowInfos workflowInfos = findCombinedWorkflowInfos(projectAreaHandle, monitor);
		return workflowInfos.getStateIds(5);
	}
	
	public IWorkflowManager getWorkflowManager()
	{
		return fWorkflowManager;
	}
	
	public IWorkItemConfiguration getWorkItemConfiguration()
	{
		return fProcessConfigurationManager;
	}

	/**
	 * Saves a single item through the batch path and returns its saved state; a multi-item stale
	 * conflict is rethrown as a StaleDataException with the same origin and message.
	 */
	private <T extends IAuditable> T saveAuditable(String operationName, T auditable, IProgressMonitor monitor) throws TeamRepositoryException
	{
		try {
			return (T) saveAuditables(operationName, Collections.singletonList(auditable), monitor).get(0);
		}
		catch (MultiStaleDataException x) {
			throw new StaleDataException(x.getOrigin(), x.getMessage(), x);
		}
	}

	/**
	 * The saved states go through AuditableCommon.update, whose result is returned to the caller.
	 */
	private <T extends IAuditable> List<T> saveAuditables(String operationName, List<T> auditables, IProgressMonitor monitor) throws TeamRepositoryException
	{
		List<T> savedStates= internalSaveAuditables(operationName, auditables, monitor);
		return ((AuditableCommon) getAuditableCommon()).update(savedStates, monitor);
	}
	
	public <T extends IAuditable> List<T> internalSaveAuditables(String operationName, List<T> auditables, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return internalSaveAuditables(operationName, auditables, null, monitor);
	}
	
	/**
	 * Builds one save parameter per item in input order, carrying the default time zone, the
	 * import flag and the optional team area, and returns the updated states in the order of the
	 * save results.
	 */
	private <T extends IAuditable> List<T> internalSaveAuditables(String operationName, List<T> auditables, ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException
	{
		MultiSaveParameterDTO multiSaveParameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		Utils.setUserTimeZone(multiSaveParameter, TimeZone.getDefault());
		Utils.setImport(multiSaveParameter);
		Utils.setTeamArea(multiSaveParameter, teamArea);
		MultiSaveResultDTO multiSaveResult= null;
		try {
			for (T auditable : auditables) {
				multiSaveParameter.getSaveParameters().add(Utils.createSaveParameter(auditable, null, null, Collections.emptySet()));
			}
			// The subclass decides how the request is carried out.
			multiSaveResult= save(operationName, multiSaveParameter, monitor);
			
			// on a conflict, refresh the cached items with the incoming server states
			if (multiSaveResult.isConflictingUpdate()) {
				// Server states of conflicting items are pushed into the cache before
				// checkSaveResult raises the conflict, so the caller can retry against fresh data.
				IReconcileReport[] reports = multiSaveResult.getReconcileReports();
				List<IAuditable> incoming= new ArrayList<IAuditable>(reports.length);
				for (IReconcileReport report : reports) {
					incoming.add(report.getIncoming());
				}
				((AuditableCommon) fAuditableCommon).update(incoming, monitor);
			}

			Utils.checkSaveResult(getAuditableCommon().getOrigin(), multiSaveResult);
			// Runs after the result check, so working copies are only updated for a save that
			// passed it.
			Utils.updateWorkingCopies(multiSaveParameter, multiSaveResult);
			List<T> savedStates= new ArrayList<T>();
			List<SaveResultDTO> saveResults = multiSaveResult.getSaveResults();
			for (SaveResultDTO saveResult : saveResults) {
				savedStates.add((T) saveResult.getUpdatedState());
			}
			return savedStates;
		}
		finally {
			if (multiSaveParameter!=null) {
				Utils.detachItems(multiSaveParameter);
			}
			if (multiSaveResult!=null) {
				Utils.detachItems(multiSaveResult);
			}
		}
	}

	protected abstract MultiSaveResultDTO save(String operationName, MultiSaveParameterDTO multiSaveParameter, IProgressMonitor monitor) throws TeamRepositoryException;

	public static String getSaveWorkItemName()
	{
		return Messages.getString("WorkItemCommon.SAVE_WORK_ITEM"); //$NON-NLS-1$
	}
	
	/**
	 * Returns the URL unchanged; the monitor is not used.
	 */
	public URL resolveURL(URL url, IProgressMonitor monitor) throws TeamRepositoryException
	{
		return url;
	}
	
	public WorkItemCommon getInternal()
	{
		return this;
	}

	/**
	 * Calls the repository service directly rather than through callCancelableService, so the
	 * monitor is not used.
	 */
	public UUID getProcessSpecItemsState(IProjectAreaHandle projectAreaHandle, IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException {
		return getWorkItemRepositoryService().getProcessSpecItemsState(projectAreaHandle, itemType.getName());
	}

	/**
	 * Asks the server once and caches the answer; a failed call is cached as false, and later
	 * calls only mark the monitor done.
	 */
	public boolean areAdditionalSaveParametersSupported(IProgressMonitor monitor) {
		if (fAdditionalSaveParametersSupportCache == null) {
			ServiceRunnable<Boolean> runnable= new ServiceRunnable<Boolean>() {
				public Boolean run() throws TeamRepositoryException
				{
					return Boolean.valueOf(getWorkItemRepositoryService().areAdditionalSaveParametersSupported());
				}
			};
			try {
				fAdditionalSaveParametersSupportCache = (Boolean)getServiceContext().callCancelableService(runnable, monitor);
			} catch (TeamRepositoryException e) {
				fAdditionalSaveParametersSupportCache = Boolean.FALSE;
			}
		} else if (monitor != null) {
			monitor.done();
		}
		return fAdditionalSaveParametersSupportCache;
	}

	public List<ITimeCode> getTimeCodes(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		// Passes a null monitor to the time code cache.
		return fProjectTimeCodesCache.getTimeCodes(projectAreaHandle, null);
	}

	public Collection<IProcessAttachment> getProcessScripts(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		return fProcessScriptProvider.getProcessScripts(projectAreaHandle, monitor);
	}

	public IProcessAttachment getProcessScript(IProjectAreaHandle projectAreaHandle, String scriptName, IProgressMonitor monitor) throws TeamRepositoryException {
		return fProcessScriptProvider.getProcessScript(projectAreaHandle, scriptName, monitor);
	}

	private IWorkItemRepositoryService getWorkItemRepositoryService() {
		return getService(IWorkItemRepositoryService.class);
	}

	/**
	 * The repository service itself is returned as the value set cache.
	 */
	public IValueSetCache getValueSetCache()
	{
		return getWorkItemRepositoryService();
	}
	
	/**
	 * Resolves the presentation for the type with no target and looks up its tab descriptors by
	 * presentation id; returns true as soon as one of them contains a presentation of the kind,
	 * and false when there are no descriptors.
	 */
	public boolean isPresentationInWorkItemType(String presentationKind, IProjectAreaHandle projectAreaHandle, String workItemType, IProgressMonitor monitor) throws  TeamRepositoryException{
		EditorPresentation editorPresentation= getEditorPresentation(null, projectAreaHandle, workItemType, monitor);
	    Map<String,List<AbstractPresentationDescriptor>> presentationsMap=editorPresentation.getPresentationsMap();
	    List<AbstractPresentationDescriptor> tabDescriptors = presentationsMap.get(editorPresentation.getPresentationId());
	    if(tabDescriptors==null){
	    	return false;
	    }
	    for(AbstractPresentationDescriptor tabDescriptor:tabDescriptors){
	    	if(tabDescriptor.containsPresentationWithKind(presentationKind, presentationsMap))
	    			return true;
	    }
	    return false;
	}
	
	public CategoriesManager getCategoriesManager(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		return fCategoriesManagerCache.getCategoriesManager(projectAreaHandle, monitor);
	}
	
}

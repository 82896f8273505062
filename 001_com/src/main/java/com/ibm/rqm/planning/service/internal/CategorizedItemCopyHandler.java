/*
 * Copies a categorized item's category assignments onto its copy during a deep copy, running after
 * custom attributes are copied. copyDeep_AfterCustomAttrs empties the target's collection list and
 * every numbered category slot. It then pages through the source categories that are not archived
 * and maps each one to a target category with maybeGetTargetCategory. That method correlates the
 * category's type through the copy context, using CategoryTypeAlternativeRetriever to offer
 * candidates and a hint. It then reuses a cached or existing target category or creates one, and
 * sets the matching category column on the target item. In copy mode the mapped handles are
 * recorded in the context's category map by item type, and subclasses continue in
 * copyDeep_AfterCategories.
 */
package com.ibm.rqm.planning.service.internal;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.model.Category;
import com.ibm.rqm.planning.common.model.CategoryType;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.service.copy.CustomAttributeItemCopyHandler;
import com.ibm.rqm.process.deployment.CopyCorrelationAlternatives;
import com.ibm.rqm.process.deployment.ICopyContext;
import com.ibm.rqm.process.deployment.ManagedItemCorrelationIdentifier;
import com.ibm.rqm.process.deployment.ManagedItemKeyValuePair;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CategorizedItemCopyHandler<T extends Auditable & ICategorizedItem, F extends IAuditable> extends CustomAttributeItemCopyHandler<T, F> {
	
	/**
	 * Only the name and archived flag of each alternative are fetched in getHintItem, since those
	 * are the only two properties it reads.
	 */
	final static private String[] HINT_PROPS = {ICategoryType.NAME_PROPERTY, ICategoryType.ARCHIVED_PROPERTY};

	/**
	 * Artifact type handed to the column mapping service each time a category column is set on a
	 * target item.
	 */
	final private IColumnMappingService.ArtifactType  m_artifactType;
	/**
	 * Correlation type used to resolve a source category type to a target one; it is separate from
	 * the custom attribute correlation type given to the superclass.
	 */
	final private CopyCorrelationAlternatives.CorrelationType m_correlationType;

	@Override
	protected final void copyDeep_AfterCustomAttrs(ICopyContext context, T fromItem, T toItem) throws TeamRepositoryException {
		
		ICategoryRestService crSvc = getService(ICategoryRestService.class);
		
		IColumnMappingService cmSvc = getService(IColumnMappingService.class);
	
		List<ICategoryHandle> toCollections = toItem.getCollections();
		// The list returned by getCollections is changed in place and never set back, so the
		// target ends with only the categories mapped below, whatever it held before.
		toCollections.clear();
		/*
		 * Clear every numbered category slot (setS0, setS1, ...) that the item
		 * class declares on the target item, found via reflection.
		 */
		Class<?> categorizedItemClass = fromItem.getClass();
		// Probes setS0, setS1, ... on the source item's class and stops at the first index with no
		// such public method, so slots must be numbered without gaps; with setS0 to setS2
		// declared, three slots are nulled and the loop breaks at i = 3.
		for (int i = 0; ; i++) {
			Method setMethod;
			try {
				setMethod = categorizedItemClass.getMethod("setS" + i, new Class[]{ICategoryHandle.class});
			} catch (NoSuchMethodException e) {
				break;
			}
			// A variable of type Object is passed so invoke receives one null argument rather than
			// a null argument array.
			Object nullObj = null;
			try {
				setMethod.invoke(toItem, nullObj);
			} catch (Exception e) {
				// Any reflection failure, including one thrown inside the setter, aborts the copy
				// as a TeamRepositoryException.
				throw new TeamRepositoryException(e);
			}
		}
		List<ICategoryHandle> fromCollections = fromItem.getCollections();
		final int numCategories = fromCollections.size();
		
		// With no source categories no query runs, and the target keeps the empty list built
		// above.
		if (numCategories > 0) {
			/*
			 * Query the source categories that are not archived and whose
			 * category type is not archived either.
			 */
			BaseCategoryQueryModel.CategoryQueryModel categoryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(categoryModel);
			// Every source category ID goes into the IN list; the helper binds them and fills
			// queryParams, which must be passed alongside the query.
			UUID[] inParams = new UUID[numCategories];
			int inArgsIdx = 0;
			for (ICategoryHandle fromCategoryHandle : fromCollections) {
				inParams[inArgsIdx] = fromCategoryHandle.getItemId();
				inArgsIdx++;
			}
			List<Object> queryParams = new ArrayList<Object>();
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(categoryModel.itemId(), inParams, queryParams, query);
			// Archived categories and categories of an archived type are excluded here, and
			// maybeGetTargetCategory checks both flags again on the fetched items.
			query.filter(inListPredicate._and(categoryModel.archived()._isFalse()._and(categoryModel.categoryType().archived()._isFalse())));
			IQueryService qSvc = context.getQueryService();
			IItemQueryPage page = qSvc.queryItems(query, queryParams.toArray(), 512);
			// Results come 512 at a time; after each page the next one is fetched by token and
			// start position until hasNext is false. Only non-null target handles are appended, so
			// skipped categories leave no gap.
			da: while (true) {
				for (Object fromCategoryHandle : page.getItemHandles()) {
					ICategoryHandle targetCategoryHandle = maybeGetTargetCategory((ICategoryHandle)fromCategoryHandle, context, crSvc, cmSvc, toItem);
					if (targetCategoryHandle != null) {
						toCollections.add(targetCategoryHandle);
					}
				}
				if (!page.hasNext()) {
					break da;
				}
				page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
			}
		}
		// The handles are copied into a new list, so later edits to the item's collections do not
		// change what is recorded; each copied item adds one such list under its item type.
		if (context.inCopyMode()) {
			/*
			 * Record the target categories of this item under its item type.
			 */
			IItemType itemType = toItem.getItemType();
			Map<IItemType, Collection<Collection<IItemHandle>>> categoryMap = context.getCategoryMap();
			Collection<Collection<IItemHandle>> categoriesForGivenType = categoryMap.get(itemType);
			if (categoriesForGivenType == null) {
				categoriesForGivenType = new ArrayList<Collection<IItemHandle>>();
				categoryMap.put(itemType, categoriesForGivenType);
			}
			Collection<IItemHandle> categories = new ArrayList<IItemHandle>(toCollections.size());
			categories.addAll(toCollections);
			categoriesForGivenType.add(categories);
		}
		// Called in every case, including when the source has no categories or the context is not
		// in copy mode.
		copyDeep_AfterCategories(context, fromItem, toItem);
	}

	/**
	 * Hook for subclasses; the default does nothing.
	 */
	protected void copyDeep_AfterCategories(ICopyContext context, T fromItem, T toItem) throws TeamRepositoryException {
	}

	protected CategorizedItemCopyHandler(IItemType itemType, IColumnMappingService.ArtifactType artifactType, CopyCorrelationAlternatives.CorrelationType categoryCorrelationType, CopyCorrelationAlternatives.CorrelationType customAttrCorrelationType) {
		super(itemType, customAttrCorrelationType);
		m_artifactType = artifactType;
		m_correlationType = categoryCorrelationType;
	}
	
	/**
	 * Returns null when the category or its type is archived, when the context is not in copy
	 * mode, or when no target type is correlated. Otherwise it looks for the target category in
	 * the context cache, then in the target type's process area, then creates it. It sets the
	 * category column on toItem before returning the category.
	 */
	private ICategoryHandle maybeGetTargetCategory(ICategoryHandle inputCategoryHandle, ICopyContext context, ICategoryRestService crSvc, IColumnMappingService cmSvc, T toItem) throws TeamRepositoryException {
		IRepositoryItemService rSvc = context.getRepoService();
		ICategory category = (ICategory)rSvc.fetchItem(inputCategoryHandle, IRepositoryItemService.COMPLETE);
		if (category.isArchived()) {
			/*
			 * Do not copy archived things.
			 */
			return null;
		}
		ICategoryType inputCategoryType = (ICategoryType)rSvc.fetchItem(category.getCategoryType(), IRepositoryItemService.COMPLETE);
		if (inputCategoryType.isArchived()) {
			/*
			 * Do not copy archived things.
			 */
			return null;
		}
		// The correlation runs before the copy-mode check below, so outside copy mode the category
		// type is still correlated even though nothing is mapped.
		ICategoryTypeHandle categoryTypeHandle = (ICategoryTypeHandle) context.getCorrelatedItem(
				new ManagedItemKeyValuePair(inputCategoryType),
				new CategoryTypeAlternativeRetriever(inputCategoryType.getScope()),
				m_correlationType,
				new ManagedItemCorrelationIdentifier<ICategoryType, ICategoryTypeHandle>() {

					@Override
					public String getItemNameHelper(ICategoryType category) {
						return category.getName();
					}
					
				});
		if (!context.inCopyMode()) {
			return null;
		}
		if (categoryTypeHandle == null) {
			return null;
		}
		ICategoryType categoryType = (ICategoryType)rSvc.fetchItem(categoryTypeHandle, IRepositoryItemService.COMPLETE);
		// The cache is keyed by the source category's name and the target type's UUID, so
		// same-named categories under different types stay distinct.
		ICategory targetCategory = (ICategory)context.findTargetCategory(category.getName(), categoryType.getItemId().getUuidValue());
		if (targetCategory == null) {
			/*
			 * Now check the target project area for the category we want,
			 */
			targetCategory = getTargetCategory(category.getName(), categoryType.getItemId(), crSvc, categoryType.getProcessArea());
			if (targetCategory != null) {
				// Caching the found category lets later items with the same category skip the REST
				// query.
				context.saveTargetCategory(category.getName(), categoryType.getItemId().getUuidValue(), targetCategory);
			}
		}
		if (targetCategory == null) {
			/*
			 * Just create a new one, at this point.
			 */
			ICategoryRestService.ParamsPostCategory params = new ICategoryRestService.ParamsPostCategory();
			params.processArea = categoryType.getProcessArea().getItemId().getUuidValue();
			params.name = category.getName();
			params.newCategory = true;
			params.typeItemId = categoryType.getItemId().getUuidValue();
			params.typeName = categoryType.getName();
			params.typeItemType = categoryType.getScope();
			params.externalURI = category.getExternalURI();
			targetCategory = crSvc.postCategory(params);
			if (targetCategory != null) {
				context.saveTargetCategory(category.getName(), categoryType.getItemId().getUuidValue(), targetCategory);
			}
		}
		IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(rSvc, targetCategory.getProjectArea());
		// The column is set for the project area resolved from the target category, using the
		// correlated target type.
		cmSvc.setCategoryColumn(projectAreaHandle, m_artifactType, (CategoryType)categoryType, (Category)targetCategory, (ICategorizedItem)toItem);
		return targetCategory;
	}
	
	/**
	 * Queries categories by name, type UUID and process area and returns the first one in the
	 * result array, or null when the array is empty.
	 */
	private ICategory getTargetCategory(String name, UUID typeId, ICategoryRestService crSvc, IProcessAreaHandle targetProjectArea) throws TeamRepositoryException {
		ICategoryRestService.ParamsGetCategories params = new ICategoryRestService.ParamsGetCategories();
		params.name = name;
		params.typeItemId = typeId.getUuidValue();
		params.processAreaUUID = targetProjectArea.getItemId().getUuidValue();
		ICategory outputCategories[] = crSvc.getCategories(params);
		for (ICategory category : outputCategories) {
			return category;
		}
		return null;
	}

	/**
	 * Offers as alternatives the category types in a project area that are not archived and whose
	 * scope equals the source type's scope, keyed by item ID.
	 */
	private final class CategoryTypeAlternativeRetriever implements ICopyContext.IAlternativeRetriever<ICategoryTypeHandle> {
		private final String m_scope;

		@Override
		public final HashMap<UUID, ICategoryTypeHandle> getAlternatives(
				IProjectAreaHandle projectArea, ICopyContext context,
				ICategoryTypeHandle sourceItem) throws TeamRepositoryException {
			ICategoryTypeRestService ctrSvc = getService(ICategoryTypeRestService.class);
			ICategoryTypeRestService.ParamsGetCategoryTypes params = new ICategoryTypeRestService.ParamsGetCategoryTypes();
			params.processAreaUUID = projectArea.getItemId().getUuidValue();
			params.includeArchived = false;
			ICategoryType[] results = ctrSvc.getCategoryTypes(params);
			HashMap<UUID, ICategoryTypeHandle> filteredResults = new HashMap<UUID, ICategoryTypeHandle>();
			for (int i = 0; i < results.length; i++) {
				// Scope is compared exactly and case-sensitively; types of any other scope are
				// never offered.
				if (results[i].getScope().equals(m_scope)) {
					filteredResults.put(results[i].getItemId(), results[i]);
				}
			}
			return filteredResults;
		}

		/**
		 * Picks a hint among the alternatives by the source type's name, read from the source
		 * configuration. An exact match returns at once; otherwise the last case-insensitive match
		 * seen is kept, and archived types are skipped. With source "Release" and alternatives
		 * "RELEASE" and "Release", the "Release" handle is returned; with only "release" and
		 * "RELEASE", the result depends on HashMap iteration order.
		 */
		@Override
		public final ICategoryTypeHandle getHintItem(
				ICategoryTypeHandle sourceItem,
				HashMap<?, ICategoryTypeHandle> alternatives, ICopyContext context) throws TeamRepositoryException {
			ICategoryTypeHandle hintItem = null;
			// A null alternatives map yields no hint rather than an error.
			if (alternatives == null) {
				return hintItem;
			}
			IRepositoryItemService rSvc = context.getRepoService();
			ICategoryType sourceCategoryType = (ICategoryType)context.getConfigurationService().fetchItem(context.getSourceConfiguration(), sourceItem);
			String name = sourceCategoryType.getName();
			for (ICategoryTypeHandle categoryTypeHandle : alternatives.values()) {
				ICategoryType categoryType = (ICategoryType)rSvc.fetchItem(categoryTypeHandle, HINT_PROPS);
				if (categoryType.isArchived()) {
					continue;
				}
				String targetName = categoryType.getName();
				if (targetName.equals(name)) {
					return categoryTypeHandle;
				}
				if (targetName.equalsIgnoreCase(name)) {
					hintItem = categoryTypeHandle;
				}
			}
			return hintItem;
		}

		public CategoryTypeAlternativeRetriever(String scope) {
			m_scope = scope;
		}
	}

}

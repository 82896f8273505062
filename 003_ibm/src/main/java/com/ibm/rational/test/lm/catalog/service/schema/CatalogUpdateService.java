/*
 * Creates and edits the catalog of families (types) for a project area, builds JSON configuration
 * templates that the catalog storage service keeps, and reads and resolves whitch items. Every
 * change goes through runCatalogUpdatingTransaction. That method can assert project-area admin
 * rights, then runs the caller's block and rebuildCatalog in one runInTransaction call. On the
 * first rebuild for a project area (no sentinel yet), rebuildCatalog creates the root types, the
 * paths and the initial whitch tags. On every rebuild it regenerates the per-family templates and
 * the type description. The JSON getters read through CachedObjectRetriever, which rebuilds once
 * on a miss. A distributed map, obtained in activate and destroyed in deactivate, holds serialized
 * getCatalog results per project area and is cleared after each catalog update.
 */
package com.ibm.rational.test.lm.catalog.service.schema;

import com.ibm.asq.catalog.common.IAttributeComponent;
import com.ibm.asq.catalog.common.IAttributeComponentHandle;
import com.ibm.asq.catalog.common.IFamilyComponent;
import com.ibm.asq.catalog.common.IPathComponent;
import com.ibm.asq.catalog.common.IPathComponentHandle;
import com.ibm.asq.catalog.common.IWhitchItem;
import com.ibm.asq.catalog.common.IWhitchItemHandle;
import com.ibm.asq.catalog.common.internal.model.query.BaseAttrCompQueryModel;
import com.ibm.asq.catalog.common.internal.model.query.BaseFamCompQueryModel;
import com.ibm.asq.catalog.common.internal.model.query.BaseWhitchItemQueryModel;
import com.ibm.rational.test.lm.catalog.configuration.template.AttributeReference;
import com.ibm.rational.test.lm.catalog.configuration.template.ConfigurationTemplate;
import com.ibm.rational.test.lm.catalog.configuration.template.ConfigurationTemplatePart;
import com.ibm.rational.test.lm.catalog.configuration.template.TemplateAttribute;
import com.ibm.rational.test.lm.common.model.Attr;
import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.model.FamilyHandle;
import com.ibm.rational.test.lm.common.model.RefAttr;
import com.ibm.rational.test.lm.common.model.query.BaseAttrQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseFamilyQueryModel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rational.test.lm.service.ConfigUtils;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rational.test.lm.service.ISchemaType;
import com.ibm.rational.test.lm.service.VerticalFamily;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemCallback;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemHandleCallback;
import com.ibm.rational.test.lm.service.internal.utils.QueryUtils;
import com.ibm.rational.test.lm.service.internal.utils.SingleItemCallback;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.workitem.common.internal.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class CatalogUpdateService extends AbstractService implements ICatalogUpdateService {

	/**
	 * Passed as the source class when updateCompleteCatalog logs a duplicate whitch name.
	 */
	private static final Class<CatalogUpdateService> CLAZZ = CatalogUpdateService.class;
	/**
	 * Property list for fetchItem in getWhitchInfoFromFamily, so a path component is loaded only
	 * far enough to read its attribute reference.
	 */
	private static final String[] ATTR_PROPS_FOR_WHITCH_INFO = { IAttributeComponent.ATTR_PROPERTY };

	/**
	 * Obtains the distributed map keyed by project area UUID, with values stored as serialized
	 * byte arrays. If the map cannot be obtained, the field stays null, every cache helper returns
	 * early, and getCatalog recomputes its result on each call.
	 */
	public void activate() {
		try {
			WhitchCatalogCache =
				((IDistributedOperationService)getService(IDistributedOperationService.class))
					.getMap("WhitchCatalogCache", new UUIDKeySerializer(), new SerializeableSerializer(getClass().getClassLoader()));
		}
		catch(final TeamRepositoryException x) {
			// A failed map lookup is not rethrown, so activation continues to the id generator
			// setup below.
			WhitchCatalogCache = null;
		}

		// Runs whether or not the map lookup succeeded, handing Type the same distributed
		// operation service.
		Type.initializeIdGenerators(((IDistributedOperationService)getService(IDistributedOperationService.class)));
	}

	/**
	 * Destroys the shared map and nulls the field, so any later cache call sees null and skips the
	 * cache.
	 */
	public void deactivate() {
		if (WhitchCatalogCache != null) {
			WhitchCatalogCache.destroy();
			WhitchCatalogCache = null;
		}
	}

	/**
	 * Same as createFamilyItem but returns only the new family's item id.
	 */
	public UUID createFamily(final IProjectAreaHandle projectArea, String name, final String externalId, boolean isTopLevel, UUID parent) throws TeamRepositoryException {
		return createFamilyItem(projectArea, name, externalId, isTopLevel, parent).getItemId();
	}
	
	/**
	 * Passes onlyAdmin as true, so the caller must be a project area admin.
	 */
	public Family createFamilyItem(final IProjectAreaHandle projectArea, String name, final String externalId, boolean isTopLevel, UUID parent) throws TeamRepositoryException {
		return createFamilyItemWithRole(projectArea, name, externalId, isTopLevel, parent, true);
	}

	/**
	 * Builds a template part for the new type and hands it to Type.update inside a
	 * catalog-updating transaction. With a parent, the part sent to Type.update is a copy of the
	 * parent's full configuration with the new type appended as a child. The update is then
	 * addressed at the parent, and the parent's existing children, attributes and references are
	 * resubmitted unchanged. onlyAdmin becomes the transaction's enforcePrivs flag.
	 */
	public Family createFamilyItemWithRole(final IProjectAreaHandle projectArea, String name, final String externalId, boolean isTopLevel, UUID parent, boolean onlyAdmin) throws TeamRepositoryException {
		// Type id 0 with null id, state id, attributes, references and children. Only the name and
		// the external id set below describe the new type.
		ConfigurationTemplatePart newTypePart = new ConfigurationTemplatePart(0, name, false, null, null, null, null, null);
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		ICatalogStorageService catSvc = (ICatalogStorageService) getService(ICatalogStorageService.class);
		newTypePart.setTypeExternalId(externalId);
		ConfigurationTemplatePart partToUpdate = newTypePart;
		if(parent != null) {
			// The parent UUID is turned into a handle and fully fetched to build its Type
			// instance.
			FamilyHandle parentHandle = (FamilyHandle) ModeledItemTypes.FAMILY_ITEM_TYPE.createItemHandle(parent, null);
			Type parentType = Type.getInstance((Family) rSvc.fetchItem(parentHandle, IRepositoryItemService.COMPLETE), rSvc, qSvc, catSvc);
			// Attributes are taken without recursion and every subtype is included, so the
			// children list below holds all current children of the parent.
			ConfigurationTemplatePart parentPart = parentType.maybeBuildConfiguration(false, AttributeRecursion.ALL_WITHOUT_RECURSION, SubTypeRecursion.ALL, false);
			ArrayList<ConfigurationTemplatePart> children = new ArrayList<ConfigurationTemplatePart>();
			for(ConfigurationTemplatePart extantChild : parentPart.getChildren()) {
				children.add(extantChild);
			}
			// The new type goes after the existing children.
			children.add(newTypePart);
			ArrayList<TemplateAttribute> attributes = new ArrayList<TemplateAttribute>();
			attributes.addAll(parentPart.getAttributes());
			ArrayList<AttributeReference> attributeReferences = new ArrayList<AttributeReference>();
			attributeReferences.addAll(parentPart.getAttributeReferences());
			// Keeps the parent's type id, name, hidden flag, item id and state id, so the rebuilt
			// part still identifies the parent. The lists are new ArrayLists, so adding the child
			// leaves the parent part's own lists unchanged.
			partToUpdate = new ConfigurationTemplatePart(parentPart.getTypeId(), parentPart.getAssetTypeName(), parentPart.isHidden(), parentPart.getId(), parentPart.getStateId(), attributes, attributeReferences, children);
			partToUpdate.setTypeExternalId(parentPart.getTypeExternalId());
		}
		final ConfigPartAdapter partAdapter = new ConfigPartAdapter(partToUpdate);
		// A fresh family lookup map is made on each run, and the new-type lookup is null because
		// no negative placeholder ids are involved here.
		Family family = runCatalogUpdatingTransaction(onlyAdmin, projectArea, new ITransactionRunnable<Family>() {

			@Override
			public Family run() throws TeamRepositoryException {
				final HashMap<Object, FamilyHandle> familyLookup = new HashMap<Object, FamilyHandle>();
				return Type.update(projectArea, partAdapter, rSvc, qSvc, catSvc, familyLookup, null);
			}
			
		});
		// Runs after the transaction returns, so the next getCatalog call rebuilds the catalog
		// from the updated families.
		if (WhitchCatalogCache != null) {
			WhitchCatalogCache.remove(projectArea.getItemId()); // Clear the cached whitch catalog for the project area
		}
		return family;
	}
	
	/**
	 * Replaces the whole catalog of a project area from the given schema types in five passes
	 * inside one admin-only transaction. Afterwards it raises a project-modified event and clears
	 * the cached catalog.
	 */
	public void updateCompleteCatalog(
		final IProjectAreaHandle projectArea,
		final Iterable<? extends ISchemaType> types) throws TeamRepositoryException
	{
		final IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		final IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		final ICatalogStorageService catSvc = (ICatalogStorageService) getService(ICatalogStorageService.class);
		
		// Query for every whitch item in the project area, used to record what existed before the
		// update.
		final BaseWhitchItemQueryModel.WhitchItemQueryModel m = BaseWhitchItemQueryModel.WhitchItemQueryModel.ROOT;
		final IItemQuery allItemsQuery = IItemQuery.FACTORY.newInstance(m);
		allItemsQuery.distinct();
		allItemsQuery.filter(m.root().projectArea()._eq(allItemsQuery.newItemHandleArg()));
		final HashMap<UUID, IWhitchItemHandle> preUpdateWhitchItems = new HashMap<UUID, IWhitchItemHandle>();
		
		// Records each existing whitch item handle by item id. Entries still present after the
		// third pass are deleted in the fourth.
		QueryUtils.forEachMatchingHandle(allItemsQuery, new Object[]{ projectArea }, qSvc, new QueryUtils.IQueryItemHandleCallback<IWhitchItemHandle>(){
			@Override public boolean register(final IWhitchItemHandle item) {
				preUpdateWhitchItems.put(item.getItemId(), item);
				return true;
			}

			public int getMaxPageSize() {
				return 0;
			}
		});
		
		// The listener removes each whitch item reported by Type.updateWhitchTags from the
		// pre-update map and collects its name. Items the new schema still produces are therefore
		// kept, and their names are checked for uniqueness in the fifth pass.
		final HashSet<String> whitchItemNames = new HashSet<>();
		Type.IWhitchItemListener listener = new Type.IWhitchItemListener() {
			public void notify(final IWhitchItem item) {
				preUpdateWhitchItems.remove(item.getItemId());
				whitchItemNames.add(item.getName());
			}
		};
		
		// enforcePrivs is true, so a caller who is not a project area admin fails before any pass
		// runs.
		this.runCatalogUpdatingTransaction(true, projectArea, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				// typeLookup is shared by the passes. newTypeLookup maps each negative placeholder
				// type id to the id the part holds after family creation. For example, a part
				// submitted with id -3 and given id 57 yields the entry -3 → 57, so references to
				// -3 can be resolved in the second pass.
				final HashMap<Object, FamilyHandle> typeLookup = new HashMap<Object, FamilyHandle>();
				final HashMap<Integer, Integer> newTypeLookup = new HashMap<Integer, Integer>();
				// First pass: make sure we have families on which other families can depend
				for(final ISchemaType part : types) {
					// Read before maybeCreateFamily, because the code compares it with
					// part.getTypeId() afterwards, when the id may have changed.
					final int originalTypeId = part.getTypeId();
					Type.maybeCreateFamily(projectArea, part, rSvc, qSvc, catSvc, typeLookup);
					// Only negative ids are recorded. Parts with existing positive ids need no
					// translation.
					if(originalTypeId < 0) {
						newTypeLookup.put(originalTypeId, part.getTypeId());
					}
				}

				// Second pass: create or update everything
				for(final ISchemaType part : types) {
					Type.update(projectArea, part, rSvc, qSvc, catSvc, typeLookup, newTypeLookup);
				}
				
				// Paths are rebuilt after every type is updated and before whitch tags are
				// written, because the tags point at attribute component paths.
				rebuildPaths(projectArea, rSvc, qSvc, catSvc);
				
				// Third pass: create whitch items, after paths are created for attribute components
				for(final ISchemaType part : types) {
					Type.updateWhitchTags(projectArea, part, listener, rSvc, qSvc, catSvc, typeLookup);
				}
				
				// Fourth pass: delete items that disappeared from the previous catalog
				for(final IWhitchItemHandle item : preUpdateWhitchItems.values()) {
					// Whatever was not reported by the listener belongs to the old catalog only
					// and is deleted.
					catSvc.deleteItem(item);
				}
				
				// Fifth pass: make sure that every whitch tag has a unique name.
				IItemQuery q = IItemQuery.FACTORY.newInstance(m);
				IStringField nameField = m.name();
				q.filter(m.root().projectArea()._eq(q.newItemHandleArg())._and(nameField._eq(q.newStringArg())));
				q.distinct();
				for(String name : whitchItemNames) {
					// A page size of 1 is enough because only getResultSize, the total match
					// count, is read.
					IItemQueryPage page = qSvc.queryItems(q, new Object[]{ projectArea, name }, 1);
					int numItemsWithName = page.getResultSize();
					// Any count other than one logs the error and throws, and the exception leaves
					// run and propagates out of updateCompleteCatalog.
					if (numItemsWithName == 1)
						continue;
				
					g_logger.error(CLAZZ, "updateCompleteCatalog", "CATALOG_WHITCH_NAME_UNIQUE", new Object[]{ name });
					
					throw new TeamRepositoryException(Messages.getClientString("Type_whitchDuplicateName", new Object[]{ name }));
				}
					
				return null;
			}
		});
		// Runs after the transaction. The event is created for a freshly generated asset config
		// handle and the project area.
		ITrsEventService eventSvc = (ITrsEventService) getService(ITrsEventService.class);
		eventSvc.createProjectModifiedEvents(ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(UUID.generate(), null), projectArea);
		/*
		 * Cleanup the whitch cache if any. 
		 */
		if (WhitchCatalogCache != null) {
			WhitchCatalogCache.remove(projectArea.getItemId()); // Clear the cached whitch catalog for the project area 
		}
	}
	
	/**
	 * The block does nothing and no admin check is made, so the whole effect is rebuildCatalog.
	 * The first call sets up the root types, paths and whitch tags, and every call regenerates the
	 * templates.
	 */
	public void ensureCatalogConfigExists(final IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		runCatalogUpdatingTransaction(false, projectArea, new ITransactionRunnable<Object>() {
			@Override public Object run() throws TeamRepositoryException {
				return null;
			}
		});
	}

	/**
	 * Resolves the type by numeric id, fetches it, then fetches its root family and returns the
	 * root's numeric id.
	 */
	public int getRootId(IProjectAreaHandle projectArea, int typeId) throws TeamRepositoryException {
		FamilyHandle typeHandle = Type.getTypeById((IQueryService)getService(IQueryService.class), projectArea, typeId, true);
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		Family type = (Family) rSvc.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
		Family root = (Family) rSvc.fetchItem(type.getRoot(), IRepositoryItemService.COMPLETE);
		return root.getId();
	}

	/**
	 * Ids of zero or below are rejected up front. When Type.getTypeById yields null, null is
	 * returned instead of a fetched family.
	 */
	public Family getTypeById(IProjectAreaHandle projectArea, int typeId) throws TeamRepositoryException {
		if (typeId <= 0) throw new IllegalArgumentException(Messages.getClientString("Type_invalidTypeId", new Object[]{ Integer.valueOf(typeId) })); //$NON-NLS-1$
		FamilyHandle fam = Type.getTypeById((IQueryService)getService(IQueryService.class), projectArea, typeId, false);
		return (fam == null)? null :
			(Family)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(fam, IRepositoryItemService.COMPLETE);
	}

	/**
	 * Returns the external ids of all non-hidden families in the project area whose root is the
	 * given family. An unknown root external id throws IllegalArgumentException from
	 * getTypeByExternalId.
	 */
	public String[] getDescendantExternalIdsforRoot(IProjectAreaHandle projectArea, String rootExternalId) throws TeamRepositoryException {
		Family rootFamily = getTypeByExternalId(projectArea, rootExternalId);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
		IDataQuery famQuery = IDataQuery.FACTORY.newInstance(qModel);
		IPredicate predicate = qModel.root()._eq(famQuery.newItemHandleArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg()));
		predicate = predicate._and(qModel.hidden()._isFalse());
		famQuery.filter(predicate);
		famQuery.distinct();
		famQuery.select(qModel.externalId());
		List<String> results = new ArrayList<String>();
		IDataQueryPage page = queryService.queryData(famQuery, new Object[]{rootFamily.getItemId(), projectArea.getItemId()}, 512);
		// Reads every row of the current page, stops when no page follows, and otherwise fetches
		// the next 512 rows from the token. For example, 1100 matches are read as pages of 512,
		// 512 and 76.
		for (;;) {
			for (int i=0; i<page.getSize(); i++) {
				IDataRow row = page.getRow(i);
				results.add(row.getString(0));
			}
			if (!page.hasNext()) break;
			page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		return results.toArray(new String[results.size()]);
	}

	/**
	 * Same as the root variant, but it matches families whose parent is the given family, so only
	 * direct children are returned.
	 */
	public String[] getDescendantExternalIdsforParent(IProjectAreaHandle projectArea, String parentExternalId) throws TeamRepositoryException {
		Family rootFamily = getTypeByExternalId(projectArea, parentExternalId);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
		IDataQuery famQuery = IDataQuery.FACTORY.newInstance(qModel);
		IPredicate predicate = qModel.parent()._eq(famQuery.newItemHandleArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg()));
		predicate = predicate._and(qModel.hidden()._isFalse());
		famQuery.filter(predicate);
		famQuery.distinct();
		famQuery.select(qModel.externalId());
		List<String> results = new ArrayList<String>();
		IDataQueryPage page = queryService.queryData(famQuery, new Object[]{rootFamily.getItemId(), projectArea.getItemId()}, 512);
		for (;;) {
			for (int i=0; i<page.getSize(); i++) {
				IDataRow row = page.getRow(i);
				results.add(row.getString(0));
			}
			if (!page.hasNext()) break;
			page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		return results.toArray(new String[results.size()]);
	}

	/**
	 * Delegates to Type.getTypeByName with the parent type and the flag true.
	 */
	public FamilyHandle getTypeByFullyQualifiedName(IProjectAreaHandle projectArea, String name, Family parentType)
			throws TeamRepositoryException {
		IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		return Type.getTypeByName(qSvc, projectArea, name, parentType, true);
	}

	/**
	 * Matches the name exactly within the project area and throws IllegalArgumentException unless
	 * exactly one family has it. For example, one name used in two branches gives a result size of
	 * 2 and throws.
	 */
	public Family getTypeByName(IProjectAreaHandle projectArea, String name) throws TeamRepositoryException {
		IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
		IItemQuery famQuery = IItemQuery.FACTORY.newInstance(qModel);
		famQuery.filter(qModel.name()._eq(famQuery.newStringArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg())));
		// getResultSize counts all matches even though the page holds at most one handle.
		IItemQueryPage famHandlePage = qSvc.queryItems(famQuery, new Object[]{name, projectArea}, 1);
		if (famHandlePage.getResultSize() != 1) {
			throw new IllegalArgumentException(Messages.getClientString("Type_unknownName", new Object[]{ name })); //$NON-NLS-1$
		}
	
		if (famHandlePage.getResultSize() == 1) {
			IItemHandle handle = (IItemHandle) famHandlePage.getItemHandles().get(0);
			return (Family) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getTypeByName but by external id, with an unlocalized message when zero or
	 * several families match.
	 */
	public Family getTypeByExternalId(IProjectAreaHandle projectArea, String externalId) throws TeamRepositoryException {
		IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
		IItemQuery famQuery = IItemQuery.FACTORY.newInstance(qModel);
		famQuery.filter(qModel.externalId()._eq(famQuery.newStringArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg())));
		IItemQueryPage famHandlePage = qSvc.queryItems(famQuery, new Object[]{externalId, projectArea}, 1);
		if (famHandlePage.getResultSize() != 1) {
			throw new IllegalArgumentException("Unknown catalog type with externalId: " + externalId);
		}
		IItemHandle handle = (IItemHandle) famHandlePage.getItemHandles().get(0);
		return (Family) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	/** Returns the Asset types as described by the UI metamodel for asset types.
	 *  If the provided project area has not yet been built out, the catalog is rebuilt first.
	 * @return the asset types descriptions
	 * @throws TeamRepositoryException
	 */
	public String getAssetTypesAsJson(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Reads the stored type description. On a miss the retriever rebuilds the catalog and
		// reads it again.
		CachedObjectRetriever retriever = new CachedObjectRetriever() {
			@Override protected String maybeGetData() throws TeamRepositoryException {
				return m_cacheSvc.getTypeDescription(projectArea);
			}
		};
		return retriever.getObjectString(projectArea);
	}

	/** Returns the string representation of an asset configuration JSON for the specified asset type.
	 *  If the provided project area has not yet been built out, the catalog is rebuilt first.
	 * @return the asset configuration JSON
	 * @throws TeamRepositoryException
	 */
	public String getConfigurationTemplateAsJson(IProjectAreaHandle projectArea, int typeId) throws TeamRepositoryException {
		// The family is resolved before the retriever runs, so the cache lookup and any rebuild
		// use the same handle.
		FamilyHandle family = Type.getTypeById((IQueryService)getService(IQueryService.class), projectArea, typeId, true);
		CachedObjectRetriever retriever = new CachedObjectRetriever() {
			@Override protected String maybeGetData() throws TeamRepositoryException {
				return m_cacheSvc.getConfigTemplate(family);
			}
		};
		return retriever.getObjectString(projectArea);
	}
	
	/**
	 * Pairs a family query with its argument array. The array order matches the order in which the
	 * query's arguments were created.
	 */
	private static final class AllFamiliesQuery {
		public final IItemQuery query;
		public final Object[] params;

		public AllFamiliesQuery(IItemQuery query, Object[] params) {
			this.query = query;
			this.params = params;
		}
	}
	
	/**
	 * Builds a family query for the project area. rootOnly adds "parent is null" and topLevelOnly
	 * adds "topLevel equals TRUE". For example, (true, true) gives params {projectArea, TRUE}, and
	 * (true, false) gives {projectArea}.
	 */
	private static AllFamiliesQuery getAllFamiliesQuery(IProjectAreaHandle projectArea, boolean rootOnly, boolean topLevelOnly) {
		BaseFamilyQueryModel.FamilyQueryModel model = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		ArrayList<Object> params = new ArrayList<Object>(2);
		IPredicate pred = model.projectArea()._eq(query.newItemHandleArg());
		params.add(projectArea);
		if(rootOnly) {
			pred = pred._and(model.parent()._isNull());
		}
		if(topLevelOnly) {
			pred = pred._and(model.topLevel()._eq(query.newBooleanArg()));
			params.add(Boolean.TRUE);
		}

		query.distinct();
		query.filter(pred);
		return new AllFamiliesQuery(query, params.toArray());
	}

	/**
	 * Calls updatePaths on the Type of every top-level family, roots and non-roots alike.
	 */
	private static void rebuildPaths(IProjectAreaHandle projectArea, final IRepositoryItemService rSvc, 
			final IQueryService qSvc, final ICatalogStorageService cacheSvc) throws TeamRepositoryException {
		AllFamiliesQuery queryInfo = getAllFamiliesQuery(projectArea, false, true);
		QueryUtils.forEachMatchingItem(queryInfo.query, queryInfo.params, qSvc, rSvc, new AbstractItemCallback<Family>() {
			@Override public boolean register(Family item) throws TeamRepositoryException {
				Type.getInstance(item, rSvc, qSvc, cacheSvc).updatePaths();
				return true;
			}
		});
	}

	/**
	 * Regenerates every stored template for the project area and, on first use, sets up the
	 * initial structures.
	 */
	private void rebuildCatalog(final IProjectAreaHandle projectArea) throws TeamRepositoryException {
		final ConfigurationTemplate assetTypeTree = new ConfigurationTemplate();
		final IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		final IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		final ICatalogStorageService cacheSvc = (ICatalogStorageService)getService(ICatalogStorageService.class);
	
		// Passed as the last argument of maybeBuildConfiguration in both callbacks below.
		final boolean aggressiveTransitivity = true;
	
		// For each top-level root family, stores the full template, with recursive attributes and
		// all subtypes, as its config template. It also adds a summary part to assetTypeTree, so
		// these callbacks must run before assetTypeTree is written as the type description.
		AbstractItemCallback<Family> topLevelConfigCallback = new AbstractItemCallback<Family>() {
			@Override public boolean register(Family fam) throws TeamRepositoryException {
				ConfigurationTemplate complexTemplate = new ConfigurationTemplate();
				Type type = Type.getInstance(fam, rSvc, qSvc, cacheSvc);
				ConfigurationTemplatePart complexPart = type.maybeBuildConfiguration(false, AttributeRecursion.ALL_WITH_RECURSION, SubTypeRecursion.ALL, aggressiveTransitivity);
				complexTemplate.addConfigurationPart(complexPart);
				cacheSvc.updateConfigTemplate(fam, ConfigUtils.configTemplateToJSONString(CatalogUpdateService.this, qSvc, rSvc, projectArea, complexTemplate));
				
				// The summary carries id, name, hidden flag, item id and state id, with no
				// attributes, references or children.
				ConfigurationTemplatePart assetTypePart = new ConfigurationTemplatePart(fam.getId(), fam.getName(), complexPart.isHidden(), fam.getItemId(), CommonUtils.resolveStateId(fam, rSvc), null, null, null);
				assetTypePart.setTopLevel(true);
				assetTypePart.setTypeExternalId(fam.getExternalId());
				assetTypeTree.addConfigurationPart(assetTypePart);
				return true;
			}
		};

		// For every root family, top-level or not, stores the simple template, with first argument
		// true and attributes without recursion.
		AbstractItemCallback<Family> rootTypeConfigCallback = new AbstractItemCallback<Family>() {
			@Override public boolean register(Family fam) throws TeamRepositoryException {
				/*
				 * Build the simple template for the current family.
				 */
				Type type = Type.getInstance(fam, rSvc, qSvc, cacheSvc);
				
				ConfigurationTemplate simpleTemplate = new ConfigurationTemplate();
				ConfigurationTemplatePart simplePart = type.maybeBuildConfiguration(true, AttributeRecursion.ALL_WITHOUT_RECURSION, SubTypeRecursion.ALL, aggressiveTransitivity);
				simpleTemplate.addConfigurationPart(simplePart);
				cacheSvc.updateSimpleConfigTemplate(fam, ConfigUtils.configTemplateToJSONString(CatalogUpdateService.this, qSvc, rSvc, projectArea, simpleTemplate));
				return true;
			}
		};

		runInTransaction(false, new ITransactionRunnable<Object>() {
			@Override public Object run() throws TeamRepositoryException {
				// The sentinel marks a project area whose initial structures were built. Without
				// it, root types are created in VerticalFamily build order, then paths, then the
				// initial whitch tags, which look up attributes and paths on those roots.
				boolean initialized = cacheSvc.sentinelExists(projectArea);
				if (!initialized) {
					
					for(VerticalFamily fam : VerticalFamily.getRootsInBuildOrder()) {
						Type.ensureRootTypeExists(projectArea, fam, rSvc, qSvc, cacheSvc);
					}

					rebuildPaths(projectArea, rSvc, qSvc, cacheSvc);
					
					createInitialWhitchTags(projectArea, rSvc, qSvc, cacheSvc);
				}
				// Roots that are also top-level, for the full templates and the type description.
				AllFamiliesQuery legacyUITemplateQuery = getAllFamiliesQuery(projectArea, true, true);
				QueryUtils.forEachMatchingItem(legacyUITemplateQuery.query, legacyUITemplateQuery.params, qSvc, rSvc, topLevelConfigCallback);
				
				// All roots, for the simple templates.
				AllFamiliesQuery catalogEditorTemplateQuery = getAllFamiliesQuery(projectArea, true, false);
				QueryUtils.forEachMatchingItem(catalogEditorTemplateQuery.query, catalogEditorTemplateQuery.params, qSvc, rSvc, rootTypeConfigCallback);
			
				cacheSvc.updateTypeDescription(projectArea, ConfigUtils.configTemplateToJSONString(CatalogUpdateService.this, qSvc, rSvc, projectArea, assetTypeTree));
				
				// The sentinel is written last, so an exception in any earlier step leaves it
				// absent and the setup runs again on the next rebuild.
				if(!initialized) {
					cacheSvc.createSentinel(projectArea);
				}
				
				return null;
			}
		});
	}

	/** Returns the string representation of a simple asset configuration JSON for the specified asset type.
	 *
	 * @param typeId identifies the type to return the configuration for
	 * @return the simple asset configuration JSON
	 * @throws TeamRepositoryException
	 */
	public String getSimpleConfigurationTemplateAsJson(final UUID typeId) throws TeamRepositoryException {
		// The handle is built from the UUID without a query. The family is fetched below only to
		// learn which project area to rebuild on a miss.
		final FamilyHandle family = (FamilyHandle) ModeledItemTypes.FAMILY_ITEM_TYPE.createItemHandle(typeId, null );
		CachedObjectRetriever retriever = new CachedObjectRetriever() {
			@Override protected String maybeGetData() throws TeamRepositoryException {
				return m_cacheSvc.getSimpleConfigTemplate(family);
			}
		};
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		Family familyItem = (Family) rSvc.fetchItem(family, IRepositoryItemService.COMPLETE);		
		return retriever.getObjectString(familyItem.getProjectArea());
	}
		
	/**
	 * Returns the item ids of all root families, the same set for which rootTypeConfigCallback
	 * stores simple templates.
	 */
	public UUID[] getSimpleConfigurationTemplateIds(final IProjectAreaHandle projectArea) throws TeamRepositoryException {
		final ArrayList<UUID> ids = new ArrayList<UUID>();
		AbstractItemHandleCallback<FamilyHandle> callback = new AbstractItemHandleCallback<FamilyHandle>() {
			@Override
			public boolean register(FamilyHandle item) throws TeamRepositoryException {
				ids.add(item.getItemId());
				return true;
			}
		};
		AllFamiliesQuery queryInfo = getAllFamiliesQuery(projectArea, true, false);
		QueryUtils.forEachMatchingHandle(queryInfo.query, queryInfo.params, (IQueryService)getService(IQueryService.class), callback);
 		return ids.toArray(new UUID[ids.size()]);
	}

	/**
	 * Returns the cached catalog when present. Otherwise it builds the simple configuration of
	 * every root family and stores the result. A cache hit is a new deserialized object, while a
	 * miss returns the very template that was just built.
	 */
	public ConfigurationTemplate getCatalog(final IProjectAreaHandle projectArea) throws TeamRepositoryException {
		ConfigurationTemplate catalogCache = getValueFromWitchCache(projectArea.getItemId());
		
		if (catalogCache != null) {
			return catalogCache;
		}
		
		final ConfigurationTemplate template = new ConfigurationTemplate();
		final IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		final IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		final ICatalogStorageService catSvc = (ICatalogStorageService) getService(ICatalogStorageService.class);
		
		AllFamiliesQuery queryInfo = getAllFamiliesQuery(projectArea, true, false);
		QueryUtils.forEachMatchingItem(queryInfo.query, queryInfo.params, qSvc, rSvc, new AbstractItemCallback<Family>() {
			@Override public boolean register(Family item) throws TeamRepositoryException {
				Type type = Type.getInstance(item, rSvc, qSvc, catSvc);
				template.addConfigurationPart(type.maybeBuildConfiguration(true, AttributeRecursion.ALL_WITHOUT_RECURSION, SubTypeRecursion.ALL, true));
				return true;
			}
		});

		catalogCache = template;
		// putIfAbsent keeps a value stored earlier for the same key, while this call still returns
		// its own template.
		putValueInWhitchCache(projectArea.getItemId(), catalogCache);

		return template;
	}

	/**
	 * Serializes the template with Java serialization and stores the bytes under the project area
	 * id. IOException is wrapped in TeamRepositoryException.
	 */
	private void putValueInWhitchCache(UUID projectAreaItemId, ConfigurationTemplate catalogCache) throws TeamRepositoryException {
		if (WhitchCatalogCache == null)
			return;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			new ObjectOutputStream(baos).writeObject(catalogCache);
			WhitchCatalogCache.putIfAbsent(projectAreaItemId, baos.toByteArray());
		}
		catch(IOException x) {
			throw new TeamRepositoryException(x);
		}
		finally {
			StreamUtils.silentClose(baos);
		}
	}

	/**
	 * Returns null when the map is unavailable or holds no entry. Deserialization errors are
	 * wrapped in TeamRepositoryException.
	 */
	private ConfigurationTemplate getValueFromWitchCache(UUID projectAreaItemId) throws TeamRepositoryException {
		if (WhitchCatalogCache == null)
			return null;

		byte[] objectBytes = WhitchCatalogCache.get(projectAreaItemId);
		if (objectBytes == null)
			return null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object object = ois.readObject();
			return (ConfigurationTemplate) object;
		}
		catch(IOException x) {
			throw new TeamRepositoryException(x);
		}
		catch (ClassNotFoundException x) {
			throw new TeamRepositoryException(x);
		}
		finally {
			StreamUtils.silentClose(bais);
		}
	}
	
	/**
	 * Shared across the distributed nodes: the key is a project area item id and the value is a
	 * serialized ConfigurationTemplate. It is null when the map could not be obtained or after
	 * deactivate.
	 */
	private IDistributedOperationService.IDistributedMap<UUID, byte[]> WhitchCatalogCache = null;
	
	/**
	 * Returns the whitch info of the whitch item rooted at the given type, provided that the attribute
	 * of its path is also found on a path rooted at the anchor family; otherwise returns null.
	 */
	public WhitchInfo getWhitchInfoFromFamily(IProjectAreaHandle projectArea, VerticalFamily anchorFamily, int typeId) throws TeamRepositoryException {
		// The type id is resolved to a family handle, and the whitch item is looked up by that
		// root. Zero or several matches give null.
		IQueryService qSvc = ((IQueryService)getService(IQueryService.class));
		FamilyHandle famHandle = Type.getTypeById(qSvc, projectArea, typeId, true);
		BaseWhitchItemQueryModel.WhitchItemQueryModel whitchModel = BaseWhitchItemQueryModel.WhitchItemQueryModel.ROOT;
		IItemQuery whitchQuery = IItemQuery.FACTORY.newInstance(whitchModel);
		whitchQuery.distinct();
		whitchQuery.filter(whitchModel.root()._eq(whitchQuery.newItemHandleArg()));
		IItemQueryPage whitchPage = qSvc.queryItems(whitchQuery, new Object[]{famHandle}, 1);
		if(whitchPage.getResultSize() != 1)
			return null;
		
		IRepositoryItemService rSvc = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		IWhitchItem whitchItem = (IWhitchItem)rSvc.fetchItem((IItemHandle) whitchPage.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		// Only the attribute reference of the item's leaf path component is needed.
		IAttributeComponent path = (IAttributeComponent) rSvc.fetchItem(whitchItem.getPath(), ATTR_PROPS_FOR_WHITCH_INFO);
		
		BaseAttrCompQueryModel.AttrCompQueryModel pathModel = BaseAttrCompQueryModel.AttrCompQueryModel.ROOT;
		IItemQuery pathQuery = IItemQuery.FACTORY.newInstance(pathModel);
		pathQuery.distinct();
		// Looks for an attribute component with the same attribute whose root family has the
		// anchor family's numeric type id. If exactly one exists, the item is converted, otherwise
		// null is returned.
		pathQuery.filter(pathModel.attr()._eq(pathQuery.newItemHandleArg())._and(pathModel.root().fam().id()._eq(pathQuery.newIntegerArg())));
		IItemQueryPage pathPage = qSvc.queryItems(pathQuery, new Object[]{path.getAttr(), anchorFamily.getTypeId(qSvc, rSvc, projectArea)}, 1);
		
		return (pathPage.getResultSize() == 1)? toExternalObject(whitchItem, rSvc) : null;
	}
	
	/**
	 * Returns null for a handle with no stored item instead of letting fetchItem run on it.
	 */
	public WhitchInfo getWhitchInfo(IWhitchItemHandle id) throws TeamRepositoryException {
		IRepositoryItemService rSvc = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		if(!rSvc.itemExists(id))
			return null;
		
		return toExternalObject((IWhitchItem)rSvc.fetchItem(id, IRepositoryItemService.COMPLETE), rSvc);
	}

	/**
	 * Walks the item's path from the leaf upward. Each attribute component prepends its attribute
	 * name, and a family component stops the walk and records that family's numeric id. For
	 * example, a leaf for "SoftwareInstall" whose parent is the component for "operatingsystem"
	 * under the Machine family component gives ["operatingsystem", "SoftwareInstall"] with
	 * Machine's id. If no family component is reached, the id stays -1.
	 */
	private static WhitchInfo toExternalObject(IWhitchItem whitchItem, IRepositoryItemService rSvc) throws TeamRepositoryException {
		ArrayList<String> components = new ArrayList<String>();
		int pathRootId = -1;
		IItemHandle path = whitchItem.getPath();
		while(path != null) {
			IPathComponent componentItem = (IPathComponent)rSvc.fetchItem(path, IRepositoryItemService.COMPLETE);
			if(componentItem instanceof IAttributeComponent) {
				IAttributeComponent attrComponentItem = (IAttributeComponent)componentItem;
				Attr componentAttr = (Attr) rSvc.fetchItem(attrComponentItem.getAttr(), IRepositoryItemService.COMPLETE);
				components.add(0, componentAttr.getName());
				path = attrComponentItem.getParent();
			}
			else {
				IFamilyComponent famComponentItem = (IFamilyComponent)componentItem;
				Family rootFam = (Family) rSvc.fetchItem(famComponentItem.getFam(), IRepositoryItemService.COMPLETE);
				pathRootId = rootFam.getId();
				path = null;
			}
		}
		
		return new WhitchInfo(whitchItem.getName(), pathRootId, components.toArray(new String[components.size()]));
	}
	
	/**
	 * Resolves a WhitchInfo back to an item. It finds the root family by pathRoot and its family
	 * component, descends one attribute name per step, and then matches the whitch item on the
	 * final component. Any missing or ambiguous step returns null.
	 */
	public IWhitchItemHandle getWhitchItem(IProjectAreaHandle projectArea, WhitchInfo info) throws TeamRepositoryException {
		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		FamilyHandle rootFam = Type.getTypeById(qSvc, projectArea, info.pathRoot, false);
		if(rootFam == null)
			return null;
		BaseFamCompQueryModel.FamCompQueryModel famModel = BaseFamCompQueryModel.FamCompQueryModel.ROOT;
		IItemQuery famQuery = IItemQuery.FACTORY.newInstance(famModel);
		famQuery.distinct();
		famQuery.filter(famModel.fam()._eq(famQuery.newItemHandleArg()));
		IItemQueryPage famPage = qSvc.queryItems(famQuery, new Object[]{rootFam}, 1);
		if(famPage.getResultSize() != 1)
			return null;
					
		BaseAttrCompQueryModel.AttrCompQueryModel compModel = BaseAttrCompQueryModel.AttrCompQueryModel.ROOT;
		IItemQuery compQuery = IItemQuery.FACTORY.newInstance(compModel);
		compQuery.distinct();
		// Each step needs a child component whose attribute has the given name and whose parent is
		// the current component.
		compQuery.filter(compModel.attr().name()._eq(compQuery.newStringArg())._and(compModel.parent()._eq(compQuery.newItemHandleArg())));
		IPathComponentHandle currComp = (IPathComponentHandle) famPage.getItemHandles().get(0);
		// compIdx is advanced inside the argument array, so each iteration consumes one path name.
		for(int compIdx = 0; compIdx < info.path.length; ) {
			IItemQueryPage compPage = qSvc.queryItems(compQuery, new Object[]{info.path[compIdx++], currComp}, 1);
			if(compPage.getResultSize() != 1)
				return null;
			
			currComp = (IPathComponentHandle) compPage.getItemHandles().get(0);
		}
		
		BaseWhitchItemQueryModel.WhitchItemQueryModel whitchModel = BaseWhitchItemQueryModel.WhitchItemQueryModel.ROOT;
		IItemQuery whitchQuery = IItemQuery.FACTORY.newInstance(whitchModel);
		IPredicate pathOnlyPred = whitchModel.path()._eq(whitchQuery.newItemHandleArg());
		whitchQuery.distinct();
		whitchQuery.filter(pathOnlyPred._and(whitchModel.name()._eq(whitchQuery.newStringArg())));
		IItemQueryPage whitchPage = qSvc.queryItems(whitchQuery, new Object[]{currComp, info.name}, 1);
		// If the name does not single out one item, the query is narrowed to the path alone. That
		// succeeds only when exactly one item lies on the path.
		if(whitchPage.getResultSize() != 1) {
			// Try just matching on path if provided name doesn't completely match
			whitchQuery.filter(pathOnlyPred);
			whitchPage = qSvc.queryItems(whitchQuery, new Object[]{currComp}, 1);
			if(whitchPage.getResultSize() != 1)
				return null;
		}
		
		return (IWhitchItemHandle) whitchPage.getItemHandles().get(0);
	}

	/**
	 * Creates the seven initial whitch tags. OperatingSystem and CPU are rooted at the OS and CPU
	 * families on Machine attribute paths. Five software tags share the path of the
	 * SoftwareInstall attribute.
	 */
	private static void createInitialWhitchTags(IProjectAreaHandle projectArea, IRepositoryItemService rSvc, 
			IQueryService qSvc, ICatalogStorageService cacheSvc) throws TeamRepositoryException {
		// Create an initial OS path to provide a list of operating systems
		FamilyHandle machFam = Type.getTypeById(qSvc, projectArea, VerticalFamily.Machine.getTypeId(qSvc, rSvc, projectArea), true);
		BaseAttrQueryModel.AttrQueryModel attrModel = BaseAttrQueryModel.AttrQueryModel.ROOT;
		IItemQuery attrQuery = IItemQuery.FACTORY.newInstance(attrModel);
		// Matches a non-custom attribute with a given name on a given family. attrParams is then
		// reused by index for each later lookup.
		IPredicate machPred = attrModel.family()._eq(attrQuery.newItemHandleArg())._and(attrModel.custom()._isFalse()._and(attrModel.name()._eq(attrQuery.newStringArg())));
		Object[] attrParams = new Object[] { machFam, "operatingsystem" }; //$NON-NLS-1$
		SingleItemCallback<Attr> osAttrCallback = new SingleItemCallback<Attr>();
		attrQuery.distinct();
		attrQuery.filter(machPred);
		QueryUtils.forEachMatchingItem(attrQuery, attrParams, qSvc, rSvc, osAttrCallback);
		Attr osAttr = osAttrCallback.getItem();
		if(osAttr == null) {
			Family machFamObj = (Family) rSvc.fetchItem(machFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownAttribute", new Object[]{ "operatingsystem", machFamObj.getName(), machFamObj.getExternalId() })); //$NON-NLS-1$
		}
		BaseAttrCompQueryModel.AttrCompQueryModel compModel = BaseAttrCompQueryModel.AttrCompQueryModel.ROOT;
		IItemQuery compQuery = IItemQuery.FACTORY.newInstance(compModel);
		compQuery.distinct();
		// Matches the attribute component for a given attribute whose root family is the given
		// family.
		compQuery.filter(compModel.attr()._eq(compQuery.newItemHandleArg())._and(compModel.root().fam()._eq(compQuery.newItemHandleArg())));
		
		Object[] compParams = new Object[] { osAttr, machFam};
		SingleItemCallback<IAttributeComponent> machOsPathCallback = new SingleItemCallback<IAttributeComponent>();
		QueryUtils.forEachMatchingItem(compQuery, compParams, qSvc, rSvc, machOsPathCallback);
		IAttributeComponent machOsPath = (IAttributeComponent) machOsPathCallback.getItem();
		if(machOsPath == null) {
			Family machFamObj = (Family) rSvc.fetchItem(machFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownPath", new Object[]{ machFamObj.getName(), machFamObj.getExternalId(), osAttr.getName() })); //$NON-NLS-1$
		}

		// The tag's root is the OS family, while its path is the Machine "operatingsystem"
		// component.
		FamilyHandle osFam = Type.getTypeById(qSvc, projectArea, VerticalFamily.OS.getTypeId(qSvc, rSvc, projectArea), true);
		createWhitchTag("OperatingSystem", osFam, machOsPath, cacheSvc); //$NON-NLS-1$

		SingleItemCallback<Attr> cpuAttrCallback = new SingleItemCallback<Attr>();
		// Only the name changes, so "cpu" is also looked up on the Machine family.
		attrParams[1] = "cpu"; //$NON-NLS-1$
		QueryUtils.forEachMatchingItem(attrQuery, attrParams, qSvc, rSvc, cpuAttrCallback);
		Attr cpuAttr = cpuAttrCallback.getItem();
		if(cpuAttr == null) {
			Family osFamObj = (Family) rSvc.fetchItem(osFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownAttribute", new Object[]{ "cpu", osFamObj.getName(), osFamObj.getExternalId() })); //$NON-NLS-1$
		}
		
		SingleItemCallback<IAttributeComponent> machCpuPathCallback = new SingleItemCallback<IAttributeComponent>();
		// compParams[1] still holds machFam, so this path is rooted at Machine.
		compParams[0] = cpuAttr;
		QueryUtils.forEachMatchingItem(compQuery, compParams, qSvc, rSvc, machCpuPathCallback);
		IAttributeComponent machCpuPath = (IAttributeComponent) machCpuPathCallback.getItem();
		if(machCpuPath == null) {
			Family machFamObj = (Family) rSvc.fetchItem(machFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownPath", new Object[]{ machFamObj.getName(), machFamObj.getExternalId(), cpuAttr.getName() })); //$NON-NLS-1$
		}

		FamilyHandle cpuFam = Type.getTypeById(qSvc, projectArea, VerticalFamily.CPU.getTypeId(qSvc, rSvc, projectArea), true);
		createWhitchTag("CPU", cpuFam, machCpuPath, cacheSvc); //$NON-NLS-1$

		SingleItemCallback<Attr> softwareAttrCallback = new SingleItemCallback<Attr>();
		// The family becomes the one referenced by the "operatingsystem" attribute. The cast
		// requires osAttr to be a RefAttr and throws ClassCastException otherwise.
		attrParams[0] = ((RefAttr) osAttr).getReference();
		attrParams[1] = "SoftwareInstall"; //$NON-NLS-1$
		QueryUtils.forEachMatchingItem(attrQuery, attrParams, qSvc, rSvc, softwareAttrCallback);
		Attr softwareAttr = softwareAttrCallback.getItem();
		if(softwareAttr == null) {
			Family osFamObj = (Family) rSvc.fetchItem(osFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownAttribute", new Object[]{ "SoftwareInstall", osFamObj.getName(), osFamObj.getExternalId() })); //$NON-NLS-1$
		}
		
		SingleItemCallback<IAttributeComponent> osSoftwarePathCallback = new SingleItemCallback<IAttributeComponent>();
		// The component is still searched with Machine as root family, although the attribute was
		// found on the referenced family.
		compParams[0] = softwareAttr;
		QueryUtils.forEachMatchingItem(compQuery, compParams, qSvc, rSvc, osSoftwarePathCallback);
		IAttributeComponent osSoftwarePath = (IAttributeComponent) osSoftwarePathCallback.getItem();
		if(osSoftwarePath == null) {
			Family machFamObj = (Family) rSvc.fetchItem(machFam, IRepositoryItemService.COMPLETE);
			throw new IllegalStateException(Messages.getClientString("Type_unknownPath", new Object[]{ machFamObj.getName(), machFamObj.getExternalId(), softwareAttr.getName() })); //$NON-NLS-1$
		}

		// Each pair gives a VerticalFamily and the tag name, and every tag gets osSoftwarePath as
		// its path.
		for(Object[] os : new Object[][] { 
			{ VerticalFamily.Browsers, "Browsers" }, //$NON-NLS-1$
			{ VerticalFamily.TestAdapter, "Test Adapter" }, //$NON-NLS-1$
			{ VerticalFamily.DataBase, "DataBase" }, //$NON-NLS-1$
			{ VerticalFamily.AppServer, "Application Server" }, //$NON-NLS-1$
			{ VerticalFamily.ManagementAgent, "ManagementAgent" }, //$NON-NLS-1$
		}) {
			createWhitchTag((String) os[1], Type.getTypeById(qSvc, projectArea, ((VerticalFamily) os[0]).getTypeId(qSvc, rSvc, projectArea), true), osSoftwarePath, cacheSvc);
		}
	}

	/**
	 * Creates a new whitch item with the given name, path and root and saves it through the
	 * catalog storage service.
	 */
	private static void createWhitchTag(String name, FamilyHandle root, IAttributeComponentHandle path, ICatalogStorageService cacheSvc) throws TeamRepositoryException {
		IWhitchItem osWhitchTag = (IWhitchItem) IWhitchItem.ITEM_TYPE.createItem();
		osWhitchTag.setName(name);
		osWhitchTag.setPath(path);
		osWhitchTag.setRoot(root);
		cacheSvc.saveWhitchItem(osWhitchTag);
	}
	
	/** Runs a transaction that will cause modifications to catalog structures, and ensures (by rebuilding
	 *  the basic structures) that structures are in a initial state (e.g. created) that enables further work
	 * @param projectArea 
	 * @throws TeamRepositoryException 
	 */
	private <T> T runCatalogUpdatingTransaction(boolean enforcePrivs, final IProjectAreaHandle projectArea, final ITransactionRunnable<T> block) throws TeamRepositoryException {
		// The admin check runs before the transaction opens, so a denied caller changes nothing.
		if(enforcePrivs) {
			IPermissionService perms = (IPermissionService) getService(IPermissionService.class);
			perms.assertProjectAreaAdmin(projectArea, g_logger.getMessage("CATALOG_PERMISSION_DENIED", new Object[0]));
		}
		// The block and rebuildCatalog share one runInTransaction call, so the rebuilt templates
		// already reflect the block's changes. The block's result is returned.
		return runInTransaction(false, new ITransactionRunnable<T>() {
			@Override
			public T run() throws TeamRepositoryException {
				T result = block.run();
				rebuildCatalog(projectArea);
				return result;
			}
		});
	}

	/**
	 * Inner class that reads one stored JSON string through the catalog storage service taken at
	 * construction, rebuilding the catalog on a miss.
	 */
	private abstract class CachedObjectRetriever {
		protected final ICatalogStorageService m_cacheSvc;
		private CachedObjectRetriever() {
			m_cacheSvc = (ICatalogStorageService)getService(ICatalogStorageService.class);
		}

		/** Retrieves the cached object if possible
		 * @return the object if it's available, or null
		 * @throws TeamRepositoryException
		 */
		protected abstract String maybeGetData() throws TeamRepositoryException;

		/** Retrieves the cached object if possible, otherwise builds and caches it
		 * @param projectArea
		 * @return the object
		 * @throws TeamRepositoryException
		 */
		public final String getObjectString(IProjectAreaHandle projectArea) throws TeamRepositoryException {
			// At most one rebuild per call. If the data is still missing after rebuildCatalog,
			// null is returned.
			String data = maybeGetData();
			if (data != null)
				return data;
			
			rebuildCatalog(projectArea);

			return maybeGetData();
		}
	}
	
	/**
	 * Shared logger, used by updateCompleteCatalog and for the permission-denied message.
	 */
	private static final ILogger g_logger = RlmLogger.getLogger("com.ibm.rational.test.lm.service"); //$NON-NLS-1$
}

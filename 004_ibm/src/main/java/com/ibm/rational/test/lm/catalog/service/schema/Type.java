package com.ibm.rational.test.lm.catalog.service.schema;

import com.ibm.asq.catalog.common.IAttributeComponent;
import com.ibm.asq.catalog.common.IAttributeComponentHandle;
import com.ibm.asq.catalog.common.IFamilyComponent;
import com.ibm.asq.catalog.common.IPathComponent;
import com.ibm.asq.catalog.common.IPathComponentHandle;
import com.ibm.asq.catalog.common.IWhitchItem;
import com.ibm.asq.catalog.common.internal.model.query.BaseAttrCompQueryModel;
import com.ibm.asq.catalog.common.internal.model.query.BaseFamCompQueryModel;
import com.ibm.asq.catalog.common.internal.model.query.BaseWhitchItemQueryModel;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPart;
import com.ibm.rational.test.lm.catalog.configuration.ResolvedConfigurationPart;
import com.ibm.rational.test.lm.catalog.configuration.search.SearchAttribute;
import com.ibm.rational.test.lm.catalog.configuration.search.SearchConfigurationPart;
import com.ibm.rational.test.lm.catalog.configuration.template.AttributeReference;
import com.ibm.rational.test.lm.catalog.configuration.template.ConfigurationTemplatePart;
import com.ibm.rational.test.lm.catalog.configuration.template.ConfigurationTemplatePath;
import com.ibm.rational.test.lm.catalog.configuration.template.TemplateAttribute;
import com.ibm.rational.test.lm.catalog.configuration.template.WhitchTag;
import com.ibm.rational.test.lm.catalog.service.audit.IAuditTrailService;
import com.ibm.rational.test.lm.common.model.AbstractInstance;
import com.ibm.rational.test.lm.common.model.AbstractInstanceHandle;
import com.ibm.rational.test.lm.common.model.Attr;
import com.ibm.rational.test.lm.common.model.EnumVal;
import com.ibm.rational.test.lm.common.model.EnumValHandle;
import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.model.FamilyHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.RefAttr;
import com.ibm.rational.test.lm.common.model.RefAttrHandle;
import com.ibm.rational.test.lm.common.model.query.BaseAbstractInstanceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseAttrQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseEnumValQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseFamilyQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseLabResourceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseRefAttrQueryModel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rational.test.lm.service.AttributeInfo;
import com.ibm.rational.test.lm.service.FieldMetaDataType;
import com.ibm.rational.test.lm.service.IAttributePath;
import com.ibm.rational.test.lm.service.ISchemaAttribute;
import com.ibm.rational.test.lm.service.ISchemaEnumeration;
import com.ibm.rational.test.lm.service.ISchemaType;
import com.ibm.rational.test.lm.service.IWhitchTag;
import com.ibm.rational.test.lm.service.IdGenerator;
import com.ibm.rational.test.lm.service.ResourceVisibility;
import com.ibm.rational.test.lm.service.VerticalFamily;
import com.ibm.rational.test.lm.service.internal.purge.FamilyPurgeHandler;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemCallback;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemHandleCallback;
import com.ibm.rational.test.lm.service.internal.utils.AllItemsCallback;
import com.ibm.rational.test.lm.service.internal.utils.QueryUtils;
import com.ibm.rational.test.lm.service.internal.utils.SingleItemCallback;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.common.DuplicateExternalIdException;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Type
{
    /**
     * Callback given each whitch item that updateWhitchTags created, renamed or found unchanged,
     * once for every tag of every schema type visited in the walk.
     */
    public interface IWhitchItemListener
    {
        public void notify(IWhitchItem whitchItem);
    }

    
    /**
     * Builds or completes the native type tree described by a vertical family, starting from a
     * top-level type with no parent. Types found by name under the same parent are reused. Local
     * attributes, and the enumerated values that come with them, are added only when no non-custom
     * attribute of that name is already on the type, so calling this again on a complete tree adds
     * nothing.
     */
    public static void ensureRootTypeExists(IProjectAreaHandle projectArea, VerticalFamily vertFam, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        ensureHardenedTypeExists(projectArea,
                                 null, // null parent for top-level type
                                 vertFam,
                                 rSvc,
                                 qSvc,
                                 catSvc);
    }

    /**
     * Shared empty list returned by both early exits of search, so every caller that gets an empty
     * result gets this same instance.
     */
    private final static ArrayList<WrappedItem> EMPTY_RESULT = new ArrayList<WrappedItem>(0);

    /**
     * Passed to the logger as the source class of every error logged here.
     */
    private final static Class<Type> CLASS = Type.class;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// 1) Core functionality 
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Create native asset types
    private static void ensureHardenedTypeExists(IProjectAreaHandle projectArea,
                                                 Family parent,
                                                 VerticalFamily vertFam,
                                                 IRepositoryItemService rSvc,
                                                 IQueryService qSvc,
                                                 ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        // tolerateExistence is true, so an existing family with this name under the same parent is
        // fetched and returned rather than rejected. The vertical family name is both the name and
        // the external-id base, and the null schema part makes create write the new id onto the
        // vertical family registered under this name.
        Family newFam = create(projectArea,
                               vertFam.getName(),
                               vertFam.getName(),
                               vertFam.isTopLevel(),
                               parent, // could be null for top-level type
                               true,    // if it exists, just return that
                               null,
                               rSvc,
                               qSvc);

        // One query model root is shared by every per-attribute query built in the loop below.
        BaseAttrQueryModel.AttrQueryModel model = BaseAttrQueryModel.AttrQueryModel.ROOT;

        for (AttributeInfo attr : vertFam.getLocalAttributes())
        {
            String attrName = attr.getName();
            
            IItemQuery attrExistsQuery = null;
            attrExistsQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
            attrExistsQuery.distinct();
            // Matches only non-custom attributes with this name on this family, so a custom
            // attribute of the same name does not stop the hardened one from being added.
            attrExistsQuery.filter(
                model.custom()._isFalse()
                ._and(model.name()._eq(attrExistsQuery.newStringArg()))
                ._and(model.family()._eq(attrExistsQuery.newItemHandleArg()))
            );
            SingleItemCallback<Attr> attrExistsCallback = new SingleItemCallback<Attr>();
            QueryUtils.forEachMatchingItem(attrExistsQuery,
                new Object[] { attrName, newFam },
                qSvc,
                rSvc,
                attrExistsCallback);
 
            // Enumerated values are written only together with a newly created attribute, so
            // values for an attribute that already exists are not added by this path.
            if (attrExistsCallback.getItem() != null)
            {
                // Attribute already exists
                continue;
            }

            // The mediator wraps the vertical family's AttributeInfo; its create call then builds
            // the attribute on newFam with the declared cardinality.
            AttributeMediator mediator = AttributeMediator.createLocalHardenedFromVerticalFamilyDescription(projectArea, 
                                                                                      attr,
                                                                                      rSvc,
                                                                                      qSvc,
                                                                                      catSvc);
            
            Attr newAttr = mediator.create(
                                           newFam,
                                           attrName, 
                                           attr.getCardinality());

            for (String enumVal : attr.getEnumeratedValues())
            {
                // Each enumerated value is its own EnumVal item that links attribute and family,
                // and it is saved right away, one repository save per value.
                EnumVal enumItem = (EnumVal)ModeledItemTypes.ENUMERATED_VALUE_ITEM_TYPE.createItem();
                enumItem.setAttribute(newAttr);
                enumItem.setFamily(newFam);
                enumItem.setValue(enumVal);
                rSvc.saveItem(enumItem);
            }            
        }

        // Recurse if needed
        for (VerticalFamily child : vertFam.getChildren())
        {
            // Children get newFam as parent, so in create their root is taken from newFam's root
            // instead of pointing at themselves.
            ensureHardenedTypeExists(projectArea, newFam, child, rSvc, qSvc, catSvc);
        }
    }
    
    /**
     * Convenience form: when returnPaths is true, this type's family component is looked up, and
     * created through the catalog storage service if missing, before it is used as the starting
     * path; false passes null, which turns path computation off.
     */
    public final ConfigurationTemplatePart maybeBuildConfiguration(boolean returnPaths,
                                                                   AttributeRecursion attrPolicy,
                                                                   SubTypeRecursion subTypePolicy,
                                                                   boolean returnWhitchTags) throws TeamRepositoryException
    {
        return maybeBuildConfiguration(returnPaths ? fetchOrCreatePathComponent() : null, attrPolicy, subTypePolicy, returnWhitchTags);
    }

    /**
     * Builds the template for this type from its visible local attributes with their enumeration
     * references, then its non-purged child types through recursion, then paths and tags. Returns
     * null when the type is hidden and the subtype policy leaves hidden types out, and that null
     * also drops the whole subtree from the parent's kids list.
     */
    public final ConfigurationTemplatePart maybeBuildConfiguration(final IPathComponent optCurrentPath,
                                                                   final AttributeRecursion attrPolicy,
                                                                   final SubTypeRecursion subTypePolicy,
                                                                   boolean returnWhitchTags) throws TeamRepositoryException
    {
        if (!subTypePolicy.includeHidden() && m_family.isHidden())
        {
            return null;
        }
        
        final boolean visitAttrs = attrPolicy.includeAttributes();
        boolean recurseOverChildren = subTypePolicy.recurse();
        
        // Lists stay null when the matching policy is off, and the nulls reach the
        // ConfigurationTemplatePart constructor unchanged, so a consumer can tell "not requested"
        // apart from "empty".
        final ArrayList<TemplateAttribute> attrs = visitAttrs ? new ArrayList<TemplateAttribute>() : null;
        final ArrayList<AttributeReference> refs = visitAttrs ?  new ArrayList<AttributeReference>() : null;
        final ArrayList<ConfigurationTemplatePart> kids = recurseOverChildren ? new ArrayList<ConfigurationTemplatePart>() : null;

        if (visitAttrs)
        {
            AttributeMediator.IVisitor localAttrVisitor = new AttributeMediator.IVisitor()
            {
                public void register(String attrName, AttributeMediator mediator) throws TeamRepositoryException
                {
                    // The attribute is resolved against the whole lineage, self first and
                    // top-level ancestor last, even though only local attributes are visited.
                    Attribute attr = mediator.getAttribute(m_familyAndParents, attrName);
                    
                    if (attr.isHidden() && !attrPolicy.includeHidden())
                    {
                        return;
                    }
                    // A null template attribute means the attribute does not take part under these
                    // policies, and returning here also skips its enumeration reference.
                    TemplateAttribute templateAttr = attr.toTemplateAttribute(
                                                                       optCurrentPath, 
                                                                       returnWhitchTags,
                                                                       attrName, 
                                                                       mediator.getReferenceType(),
                                                                       // indicate how to handle sub-facts of this attribute
                                                                       attrPolicy,
                                                                       subTypePolicy);
                    if (templateAttr == null)
                    {
                        return;
                    }
    
                    attrs.add(templateAttr);
            
                    // Enumeration entries are looked up on this family only, and a null means the
                    // attribute has no enumerated values to reference.
                    AttributeReference enumValRef = attr.getEnumeratedValueTemplateEntry(m_family, attrName);
                    if (enumValRef != null)
                    {
                        refs.add(enumValRef);
                    }
                }
            };     
            // Only attributes declared on this family are visited, so inherited attributes show up
            // in the ancestors' parts of the template and not here.
            AttributeMediator.forEachLocalAttribute(m_family, m_vertFam, localAttrVisitor, m_rSvc, m_qSvc, m_catSvc);
        }

        if (recurseOverChildren)
        {
            AbstractItemCallback<Family> childCallback = new AbstractItemCallback<Family>()
            {
                @Override
                public boolean register(Family item) throws TeamRepositoryException
                {
                    // Hidden top-level children are skipped even when the policy includes hidden
                    // types; any other hidden child reaches the recursive call, where the policy
                    // decides.
                    if (item.getParent() == null && // top level family
                        item.isHidden()) // and hidden
                    {
                        return true; // and skip processing
                    }
                    
                    // Each child gets its own Type with its own lineage and vertical family, so
                    // one fetch is done per level of its ancestry.
                    Type type = getInstance(item, m_rSvc, m_qSvc, m_catSvc);
                    ConfigurationTemplatePart childConfig = type.maybeBuildConfiguration(optCurrentPath, attrPolicy, subTypePolicy, returnWhitchTags);
                    if (childConfig != null)
                    {
                        kids.add(childConfig);
                    }
                    return true;
                }
            };
            BaseFamilyQueryModel.FamilyQueryModel famModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
            IItemQuery famQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(famModel);
            // Purged children are left out; children of a purged family would still be reached
            // only through a non-purged parent.
            famQuery.filter(famModel.parent()._eq(famQuery.newItemHandleArg())
                            ._and(famModel.purged()._isFalse()));
            famQuery.distinct();
            QueryUtils.forEachMatchingItem(famQuery, 
                new Object[]{ m_family }, 
                m_qSvc, 
                m_rSvc, 
                childCallback);
        }
        
        boolean isHidden = m_family.isHidden();
        
        // The visibility slot is always given 0 here, whatever the family's hidden flag is; hidden
        // state travels in isHidden.
        ConfigurationTemplatePart ret = new ConfigurationTemplatePart(
                                                m_family.getId(),
                                                m_family.getName(),
                                                isHidden,
                                                m_family.getItemId(),
                                                CommonUtils.resolveStateId(m_family, m_rSvc),
                                                0L, // visibility
                                                attrs, refs, kids);
        
        ret.setTypeExternalId(m_family.getExternalId());
        ret.setTopLevel(m_family.isTopLevel());

        // Paths are computed only for visible types and only when the caller asked for paths; at
        // this point only whether optCurrentPath is null matters.
        if (!isHidden)
        {
            if (optCurrentPath != null) // requesting paths at all?
            {
                ret.setPaths(computePaths());
            }
        }
        if (returnWhitchTags)
        {
            ret.setWhitchTags(findWhitchTags());
        }
        
        return ret;
    }

    /**
     * Finds the stored attribute paths that end at this type. It first gathers the ids of
     * non-hidden reference attributes whose reference is this family, then queries the attribute
     * components built on those attributes whose path starts at a top-level family, and turns each
     * into a list of names. Returns null when no attribute references this type, and an empty list
     * when such attributes exist but no top-level path uses them.
     */
    private ArrayList<ConfigurationTemplatePath> computePaths() throws TeamRepositoryException
    {
        BaseFamilyQueryModel.FamilyQueryModel famModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery famQuery =  (IItemQuery)IItemQuery.FACTORY.newInstance(famModel);
        famQuery.distinct();
        famQuery.filter(famModel.parent()._eq(famQuery.newItemHandleArg())
                        ._and(famModel.purged()._isFalse()));
        
        BaseRefAttrQueryModel.RefAttrQueryModel refModel = BaseRefAttrQueryModel.RefAttrQueryModel.ROOT;
        IItemQuery refQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(refModel);
        refQuery.distinct();
        refQuery.filter(refModel.reference()._eq(refQuery.newItemHandleArg())
                        ._and(refModel.hidden()._isFalse()));
        
        // matchingAttrs receives the bound query arguments that the in-list helper creates, while
        // attrArgs holds the raw attribute item ids gathered by the handle callback below.
        ArrayList<Object> matchingAttrs = new ArrayList<Object>();
        ArrayList<UUID> attrArgs = new ArrayList<UUID>();
        
        BaseAttrCompQueryModel.AttrCompQueryModel compModel = BaseAttrCompQueryModel.AttrCompQueryModel.ROOT;
        IItemQuery pathsQuery = 
                (IItemQuery)IItemQuery.FACTORY.newInstance(compModel);
        
        AbstractItemHandleCallback<RefAttrHandle> attrCollector = new AbstractItemHandleCallback<RefAttrHandle>()
        {
            @Override
            public boolean register(RefAttrHandle item) throws TeamRepositoryException
            {
                attrArgs.add(item.getItemId());
                return true;
            };
        };
       
        // Only handles are needed here, so no item is fetched for the referencing attributes.
        QueryUtils.forEachMatchingHandle(refQuery, new Object[] { m_family }, m_qSvc, attrCollector);
        
        pathsQuery.distinct();
        
        // The helper builds an in-list predicate on the component's attribute id and adds its
        // arguments to matchingAttrs; the code reads an empty argument list as no attribute
        // referencing this type.
        IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(compModel.attr().itemId(), attrArgs.toArray(new UUID[attrArgs.size()]), matchingAttrs, pathsQuery);
        
        if (matchingAttrs.size() == 0)
        {
            // No attributes reference my family
            return null;
        }
        
        // Only paths whose root family component belongs to a top-level family count, so paths
        // that start at other types are ignored.
        pathsQuery.filter(tmpPred._and(compModel.root().fam().topLevel()._isTrue()));
        
        final ArrayList<ConfigurationTemplatePath> outputPaths = new ArrayList<ConfigurationTemplatePath>();
        
        AbstractItemCallback<IAttributeComponent> refsCallback = new AbstractItemCallback<IAttributeComponent>()
        {
            @Override
            public boolean register(IAttributeComponent item) throws TeamRepositoryException
            {
                outputPaths.add(convertToSerializablePath(item));
                return true;
            };
        };
        // The arguments are passed in the order the helper produced them, which must match the
        // order of the predicate's placeholders.
        QueryUtils.forEachMatchingItem(pathsQuery, matchingAttrs.toArray(), m_qSvc, m_rSvc, refsCallback);

        return outputPaths;
    }
    
    /**
     * Walks up from an attribute component through its parent components, fetching each, and puts
     * each attribute name at the front so the array reads from root to leaf. The walk ends at the
     * first family component, whose family's numeric id becomes the path's root id, while the path
     * id is that of the starting component. Example: a start component for attribute disk whose
     * parent is the component for servers, whose parent is the family component of type 7, gives
     * root 7 with components [servers, disk].
     */
    private final ConfigurationTemplatePath convertToSerializablePath(IAttributeComponent item) throws TeamRepositoryException
    {
        ArrayList<String> components = new ArrayList<String>();
        Object o = item;
        while(true)
        {
            if (o instanceof IFamilyComponent)
            {
                FamilyHandle famHandle = ((IFamilyComponent)o).getFam();
                // Each level costs two fetches, one for the component and one for its attribute or
                // family, so long paths mean many round trips.
                Family fam = (Family)m_rSvc.fetchItem(famHandle, IRepositoryItemService.COMPLETE);
                int pathRootId = fam.getId();
                return new ConfigurationTemplatePath(item.getItemId(), pathRootId, components.toArray(new String[components.size()]));
            }
            IAttributeComponent comp = (IAttributeComponent)o;
            Attr attr = (Attr)m_rSvc.fetchItem(comp.getAttr(), IRepositoryItemService.COMPLETE);
            components.add(0, attr.getName()); // preserve order
            // The fetched parent is tested on the next round: a family component ends the walk,
            // anything else is treated as another attribute component.
            o = (IPathComponent)m_rSvc.fetchItem(comp.getParent(), IRepositoryItemService.COMPLETE);
        }
    }
    
    /**
     * Gathers the whitch items whose root is this family and whose path ends at a non-hidden
     * attribute, converting each path into root id and names as above. Each tag costs an extra
     * fetch of its path component.
     */
    private ArrayList<WhitchTag> findWhitchTags() throws TeamRepositoryException
    {
        BaseWhitchItemQueryModel.WhitchItemQueryModel model = BaseWhitchItemQueryModel.WhitchItemQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.distinct();
        query.filter(model.root()._eq(query.newItemHandleArg())
                     ._and(model.path().attr().hidden()._isFalse()));
        
        final ArrayList<WhitchTag> tags = new ArrayList<WhitchTag>();
        
        QueryUtils.forEachMatchingItem(query,
                                       new Object[]{ m_family },
                                       m_qSvc,
                                       m_rSvc,
                                       new AbstractItemCallback<IWhitchItem>()
        {
            @Override
            public boolean register(IWhitchItem item) throws TeamRepositoryException
            {
                tags.add(new WhitchTag(item.getItemId(),
                                       item.getName(), 
                                       item.getRoot().getItemId(),
                                       convertToSerializablePath((IAttributeComponent)m_rSvc.fetchItem(item.getPath(), IRepositoryItemService.COMPLETE))));
                return true;
            }
        });
        
        // An empty search yields null rather than an empty list, so the template then carries no
        // tag list at all.
        return tags.size() == 0 ? null : tags;
    }
    
    /**
     * Public entry point: the walk starts with no tagged supertype, so the given part's own tags
     * are allowed.
     */
    public static void updateWhitchTags(IProjectAreaHandle projectArea,
                                        ISchemaType part,
                                        final IWhitchItemListener listener,
                                        IRepositoryItemService rSvc,
                                        IQueryService qSvc,
                                        ICatalogStorageService catSvc,
                                        HashMap<Object, FamilyHandle> familyLookup) throws TeamRepositoryException
    {
        updateWhitchTags(projectArea, part, listener, false, rSvc, qSvc, catSvc, familyLookup);
    }
    
    /**
     * Resolves the part's family through the shared lookup, builds a fresh Type for it and carries
     * on in the instance method, which comes back here for each subtype, so every child is handled
     * with its own family and lineage.
     */
    private static void updateWhitchTags(IProjectAreaHandle projectArea,
                                         ISchemaType part,
                                         final IWhitchItemListener listener,
                                         boolean superTypeIsTagged,
                                         IRepositoryItemService rSvc,
                                         IQueryService qSvc,
                                         ICatalogStorageService catSvc,
                                         HashMap<Object, FamilyHandle> typeLookup) throws TeamRepositoryException
    {
        FamilyHandle typeHandle = getHandleFromTemplatePart(projectArea, part, rSvc, qSvc, typeLookup);
        
        Type type = getInstance((Family)rSvc.fetchItem(typeHandle, IRepositoryItemService.COMPLETE),
                                rSvc,
                                qSvc,
                                catSvc);
        
        type.updateWhitchTags(part, listener, superTypeIsTagged, typeLookup);
    }

    /**
     * Applies the whitch tags declared on one schema type, then on its subtypes. A type may carry
     * tags only if no type above it in this walk carried any. Each tag's path is taken from its id
     * when one is given, otherwise it is resolved one component at a time from the named root
     * type, and the path must end at a reference attribute that points at this type's root. New
     * tags are created, renamed tags are saved, and unchanged ones are passed on as they are.
     */
    private final void updateWhitchTags(ISchemaType part,
                                        final IWhitchItemListener listener,
                                        boolean superTypeIsTagged,
                                        HashMap<Object, FamilyHandle> familyLookup) throws TeamRepositoryException
    {
        IProjectAreaHandle projectArea = m_family.getProjectArea();

        IWhitchTag[] tags = part.getWhitchTags();
        
        // A tag on any descendant of a tagged type fails the whole call before anything is saved
        // for this type.
        if (superTypeIsTagged && tags.length > 0)
        {
            final String famName = m_family.getName();
            g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_SUPERTYPE", new Object[]{ famName });
            throw new TeamRepositoryException(Messages.getClientString("Type_whitchSupertypeTagged", new Object[]{ m_family.getName(), m_family.getExternalId() }));
        }
        
        for (IWhitchTag tag : tags)
        {
            // The flag turns true only when this type has at least one tag, and the children loop
            // below then passes it down to every subtype.
            superTypeIsTagged = true;

            final String name = tag.getName();
            // A null or empty tag name is rejected with the family's name and external id in the
            // message.
            if (name == null ||
                name.length() == 0)
            {
                final String famName = m_family.getName();
                g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_NAME_REQD", new Object[]{ famName });
                throw new TeamRepositoryException(Messages.getClientString("Type_whitchInvalidName", new Object[]{ m_family.getName(), m_family.getExternalId() }));
            }
            
            IAttributePath inputPath = tag.getPath();
            UUID pathId = inputPath.getId();
            
            // When the input path carries an id, a handle is built from it directly and the
            // components are not checked against it.
            IAttributeComponentHandle pathHandle = pathId == null ? null : (IAttributeComponentHandle)IAttributeComponent.ITEM_TYPE.createItemHandle(pathId, null);
            
            if (pathHandle == null)
            {
                String[] components = inputPath.getComponents();
                if (components == null || components.length < 1)
                {
                    g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_BAD_PATH", new Object[]{ name });
                    throw new TeamRepositoryException(Messages.getClientString("Type_whitchInvalidPath", new Object[]{ name }));
                }
             
                // The root type is looked up by numeric id through the shared lookup, and an
                // unknown id throws.
                int pathRootId = inputPath.getRootTypeId();
                FamilyHandle pathRootFam = getTypeById(m_qSvc, projectArea, pathRootId, true, familyLookup);
                
                // #1 - Get IFamilyCompontent
                BaseFamCompQueryModel.FamCompQueryModel famCompModel = BaseFamCompQueryModel.FamCompQueryModel.ROOT;
                IItemQuery famCompQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(famCompModel);;
                famCompQuery.distinct();
                famCompQuery.filter(famCompModel.fam()._eq(famCompQuery.newItemHandleArg()));
                SingleItemCallback<IFamilyComponent> famCompCallback = new SingleItemCallback<IFamilyComponent>();
                QueryUtils.forEachMatchingItem(famCompQuery, new Object[]{ pathRootFam }, m_qSvc, m_rSvc, famCompCallback);
                // The family component of the root type is the first parent; when it is missing no
                // path has ever been created from that type, so the tag cannot be resolved.
                IPathComponentHandle parent = (IPathComponentHandle)famCompCallback.getItem();
                
                if (parent == null)
                {
                    final String pathRootIdStr = String.valueOf(pathRootId);
                    g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_BAD_TOP_LEVEL_TYPE", new Object[]{ pathRootIdStr });
                    throw new TeamRepositoryException(Messages.getClientString("Type_whitchInvalidRootType", new Object[]{ name }));
                }
                
                // #2 - Get IAttributeComponent
                BaseAttrCompQueryModel.AttrCompQueryModel attrCompModel = BaseAttrCompQueryModel.AttrCompQueryModel.ROOT;
                IItemQuery attrCompQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(attrCompModel);
                BaseAttrQueryModel.AttrQueryModel attrModel = attrCompModel.attr();
                IPredicate attrPred = attrModel.hidden()._isFalse()
                                      ._and(attrModel.name()._eq(attrCompQuery.newStringArg()));
                attrCompQuery.distinct();
                // One query is reused for every component: it finds a non-hidden attribute with
                // the given name whose component hangs under the previous component.
                attrCompQuery.filter(attrPred
                                   ._and(attrCompModel.parent()._eq(attrCompQuery.newItemHandleArg())));
                
                // Each step moves both parent and pathHandle to the matched component, so after
                // the loop pathHandle is the last one. Example: components [a, b] from root type 5
                // find a under the family component of 5, then b under a, and any name that does
                // not match stops the call with that name in the message.
                for (int componentIndex = 0; componentIndex < components.length; ++componentIndex)
                {
                    SingleItemCallback<IAttributeComponent> attrCallback = new SingleItemCallback<IAttributeComponent>();
                    String comp = components[componentIndex];
                    QueryUtils.forEachMatchingItem(attrCompQuery, new Object[]{ comp, parent }, m_qSvc, m_rSvc, attrCallback);
                    parent = pathHandle = (IAttributeComponentHandle)attrCallback.getItem();
                    
                    if (parent == null) 
                    {
                        g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_BAD_ATTR", new Object[]{ comp});
                        throw new TeamRepositoryException(Messages.getClientString("Type_whitchInvalidComponent", new Object[]{ name, comp}));
                    }
                }
            }
            
            IAttributeComponent pathItem = (IAttributeComponent)m_rSvc.fetchItem(pathHandle, IRepositoryItemService.COMPLETE);
            
            RefAttr pathAttr = (RefAttr)m_rSvc.fetchItem(pathItem.getAttr(), IRepositoryItemService.COMPLETE);
            
            // The attribute at the end of the path must reference this type's root family, so a
            // tag declared on a subtype still has to target its root type.
            if (!m_family.getRoot().sameItemId(pathAttr.getReference()))
            {
                g_logger.error(CLASS, "updateWhitchTags", "CATALOG_WHITCH_PATH_TARGET_MISMATCH", new Object[]{ name });
                Family rootType = (Family)m_rSvc.fetchItem(m_family.getRoot(), IRepositoryItemService.COMPLETE);
                throw new TeamRepositoryException(Messages.getClientString("Type_whitchInvalidTermination", new Object[]{ name, rootType.getExternalId() }));
            }
            
            BaseWhitchItemQueryModel.WhitchItemQueryModel whitchModel = BaseWhitchItemQueryModel.WhitchItemQueryModel.ROOT;
            IItemQuery whitchQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(whitchModel);
            whitchQuery.distinct();
            // An existing tag is identified by its path and its root (this family), not by its
            // name, so renaming a tag updates the same item.
            whitchQuery.filter(whitchModel.path()._eq(whitchQuery.newItemHandleArg())
                               ._and(whitchModel.root()._eq(whitchQuery.newItemHandleArg())));
            
            SingleItemCallback<IWhitchItem> whitchCallback = new SingleItemCallback<IWhitchItem>();
            QueryUtils.forEachMatchingItem(whitchQuery, new Object[]{ pathHandle, m_family }, m_qSvc, m_rSvc, whitchCallback);
            
            IWhitchItem existingItem = (IWhitchItem)whitchCallback.getItem();
            
            boolean dirty;
            IWhitchItem item;
            
            // Three cases: no item yet, so a new one is made for this path and root; same path
            // under another name, so a working copy is renamed; same name, so nothing is saved.
            if (existingItem == null)
            {
                dirty = true;
                item = (IWhitchItem)IWhitchItem.ITEM_TYPE.createItem();
                item.setPath(pathHandle);
                item.setRoot(m_family);
            }
            else if (!existingItem.getName().equals(name))
            {
                dirty = true;
                item = (IWhitchItem)existingItem.getWorkingCopy();
            }
            else
            {
                dirty = false;
                item = null;
            }
            
            final IWhitchItem notifyItem;
            
            if (dirty)
            {
                item.setName(name);   
                notifyItem = m_catSvc.saveWhitchItem(item);
            }
            else
            {
                notifyItem = existingItem;
            }
            
            // The listener is told about every tag, with the saved copy when a save happened and
            // the stored item otherwise.
            listener.notify(notifyItem);
             
            // Note - already enforced that supertypes are not tagged
        }
        
        for (ISchemaType subType : part.getChildren())
        {
            // Subtypes go through the static overload so each one is resolved to its own family
            // before its tags are handled.
            updateWhitchTags(projectArea, subType, listener, superTypeIsTagged, m_rSvc, m_qSvc, m_catSvc, familyLookup);
        }
    }
    
    /**
     * Resolves a schema part to its family handle and caches it in typeLookup keyed by the part
     * itself. A part with an item id gives a handle built from that id and its state id with no
     * query; otherwise the numeric type id is looked up, returning null when unknown. The same map
     * also holds Integer type-id keys filled by getTypeById.
     */
    private static FamilyHandle getHandleFromTemplatePart(IProjectAreaHandle projectArea,
                                                          ISchemaType part,
                                                          IRepositoryItemService rSvc,
                                                          IQueryService qSvc,
                                                          HashMap<Object, FamilyHandle> typeLookup) throws TeamRepositoryException
    {
        FamilyHandle famHandle = typeLookup.get(part);
        if (famHandle != null)
        {
            return famHandle;
        }
        
        UUID existingTypeId = part.getId();

        if (existingTypeId == null)
        {
            famHandle = getTypeById(qSvc, projectArea, part.getTypeId(), false, typeLookup);
        }
        else
        {
            famHandle = (FamilyHandle)ModeledItemTypes.FAMILY_ITEM_TYPE.createItemHandle(existingTypeId, part.getStateId());
        }
        
        typeLookup.put(part, famHandle);
        return famHandle;
    }

    /**
     * Creates only the family for a part that does not resolve to an existing type; shallowOnly
     * true skips attributes, enumerations and children, and the new numeric id is written back
     * into the part. The family is created with no parent.
     */
    public static void maybeCreateFamily(IProjectAreaHandle projectArea,
                                         ISchemaType part,
                                         IRepositoryItemService rSvc,
                                         IQueryService qSvc,
                                         ICatalogStorageService catSvc,
                                         HashMap<Object, FamilyHandle> typeLookup) throws TeamRepositoryException
    {
        FamilyHandle famHandle = getHandleFromTemplatePart(projectArea, part, rSvc, qSvc, typeLookup);
        if (famHandle == null)
        {
            create(projectArea, 
                   null, 
                   part, 
                   true, 
                   rSvc,
                   qSvc,
                   catSvc);
        }
    }

    /**
     * Creates the whole type tree from the part when the part does not resolve to an existing
     * family. Otherwise it checks that the family belongs to the given project area and reconciles
     * it, starting as visible (0) with no inherited attribute names and a fresh sibling-name set.
     */
    public static Family update(IProjectAreaHandle projectArea,
                                ISchemaType part,
                                IRepositoryItemService rSvc,
                                IQueryService qSvc,
                                ICatalogStorageService catSvc,
                                HashMap<Object, FamilyHandle> typeLookup,
                                HashMap<Integer, Integer> optNewTypeLookup) throws TeamRepositoryException
    {
        FamilyHandle famHandle = getHandleFromTemplatePart(projectArea, part, rSvc, qSvc, typeLookup);
        if (famHandle == null)
        {
            return create(projectArea, 
                   null,  // optParent
                   part, // optPart
                   false, // boolean shallowOnly
                   rSvc,
                   qSvc,
                   catSvc);
        }
        
        Family family = (Family)rSvc.fetchItem(famHandle, IRepositoryItemService.COMPLETE);
        Type type  = getInstance(family, rSvc, qSvc, catSvc);
        if (!projectArea.sameItemId(type.m_family.getProjectArea()))
        {
            throw new IllegalArgumentException(Messages.getClientString("Type_wrongProjectArea", new Object[]{ family.getName(), family.getExternalId() }));
        }
        
        return type.update(0L,
                           part, 
                           new HashSet<String>(),
                           new HashSet<String>(),
                           optNewTypeLookup);
    }

    /**
     * Returns the family component for this type, the first element of every stored attribute path
     * that starts here, and creates it through the catalog storage service on first use, so even a
     * read-only template request can create it.
     */
    private IFamilyComponent fetchOrCreatePathComponent() throws TeamRepositoryException
    {
        SingleItemCallback<IFamilyComponent> famCallback = new SingleItemCallback<IFamilyComponent>();
        BaseFamCompQueryModel.FamCompQueryModel model = BaseFamCompQueryModel.FamCompQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.distinct();
        query.filter(model.fam()._eq(query.newItemHandleArg()));
        QueryUtils.forEachMatchingItem(query, new Object[]{ m_family }, m_qSvc, m_rSvc, famCallback);
        IFamilyComponent famComp = (IFamilyComponent)famCallback.getItem();
        if (famComp != null)
        {
            return famComp;
        }

        famComp = (IFamilyComponent)IFamilyComponent.ITEM_TYPE.createItem();
        famComp.setFam(m_family);

        return (IFamilyComponent)m_catSvc.createPath(famComp);
    }
    
    
    /**
     * Only top-level types start paths; for other types this returns without doing anything.
     */
    public void updatePaths() throws TeamRepositoryException
    {
        if (!m_family.isTopLevel())
        {
            return;
        }
        updatePaths(null);
    }

    /**
     * Visits the local attributes and asks each reference attribute's mediator to update its path
     * under the current parent. With no starting parent the family component is fetched or created
     * at the first reference attribute and then kept, so a type without reference attributes never
     * gets a family component.
     */
    private void updatePaths(final IPathComponentHandle optInitialPath) throws TeamRepositoryException
    {
        AttributeMediator.IVisitor visitor = new AttributeMediator.IVisitor()
        {
            // Held in the visitor so the component fetched for the first reference attribute is
            // reused for every later one.
            private IPathComponentHandle m_path = optInitialPath;
            
            public void register(String attrName, AttributeMediator mediator) throws TeamRepositoryException 
            {
                if (mediator.getReferenceType() == null) // not a reference attribute
                {
                    return;
                }     
                if (m_path == null) // top-level 
                {
                    m_path = fetchOrCreatePathComponent();
                }
                mediator.updatePath(m_path);
            }
        };

        AttributeMediator.forEachLocalAttribute(m_family, m_vertFam, visitor, m_rSvc, m_qSvc, m_catSvc);
    }
    
    
    /**
     * Updates the reference-attribute paths of the given family under an existing attribute
     * component; unlike updatePaths() it does not require a top-level type.
     */
    public static void updateAttributePaths(FamilyHandle family, IAttributeComponentHandle parent, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        Type type = getInstance((Family)rSvc.fetchItem(family, IRepositoryItemService.COMPLETE),
                                rSvc,
                                qSvc,
                                catSvc);
        type.updatePaths(parent);
    }
    
    /**
     * Used when an input attribute carries an id, so findMatching is skipped and the id is looked
     * up among the stored attributes instead.
     */
    private static final Attr[] EMPTY_ATTRS = new Attr[0];

    /**
     * Creates a family from a schema part, failing if the name already exists under the same
     * parent, and writes the new numeric id into the part. Unless shallowOnly is set, it then
     * creates each declared attribute as a custom attribute, the enumerated values for attributes
     * declared in this same part, and each child part through recursion under the new family.
     */
    final private static Family create(IProjectAreaHandle projectArea,
                                       Family parent,
                                       ISchemaType part,
                                       boolean shallowOnly,
                                       IRepositoryItemService rSvc,
                                       IQueryService qSvc,
                                       ICatalogStorageService catSvc) throws TeamRepositoryException
   {
        Family newFam = create(projectArea,
                               part.getName(),
                               part.getExternalId(),
                               false, // no reason to assume top
                               parent,
                               false, // tolerate existence
                               part, // set type ID in input part
                               rSvc,
                               qSvc);
        
        if (shallowOnly)
        {
            return newFam;
        }
    
        final HashMap<String, Attr> newAttrs = new HashMap<String, Attr>();
        
        for (ISchemaAttribute attr : part.getAttributes())
        {
            AttributeMediator mediator = AttributeMediator.createLocalCustomFromTemplateAttribute(projectArea, attr, rSvc, qSvc, catSvc);
            final String attrName = attr.getName();
            newAttrs.put(attrName, mediator.create(newFam, attrName, attr.getCardinality()));
        }
    
        for (ISchemaEnumeration ref : part.getEnumerations())
        {
            // Enumerations may name only attributes created from this same part, so an inherited
            // attribute name fails here.
            Attr attr = newAttrs.get(ref.getName());
            if (attr == null)
            {
                throw new IllegalArgumentException(Messages.getClientString("Type_enumUnknownAttribute", 
                                                                            new Object[]{ newFam.getName(), newFam.getExternalId(), ref.getName() }));
            }
            EnumValMediator mediator = EnumValMediator.getInstance(newFam, attr);     
            // The mediator decides the value type the part's values are read as, and maybeCreate
            // is called once per value.
            for (Object val : ref.getValues(mediator.getValueType()))
            {
                mediator.maybeCreate(val, rSvc);
            }
        }
    
        for (ISchemaType child : part.getChildren())
        {
            create(projectArea, newFam, child, false, rSvc, qSvc, catSvc);
        }
        
        return newFam;
    }

    // Calls back for every leaf type below root (or root itself if it has no subtypes)
    private final void forEachTerminalDescendant(FamilyHandle root,
                                                 final AbstractItemHandleCallback<FamilyHandle> callback) throws TeamRepositoryException
    {
        // One query, with only its argument changing, serves every level of the recursion through
        // the walker below.
        BaseFamilyQueryModel.FamilyQueryModel model = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        query.distinct();
        query.filter(model.parent()._eq(query.newItemHandleArg())
                     ._and(model.purged()._isFalse()));

        final class DescendantWalker extends AbstractItemHandleCallback<FamilyHandle>
        {
            /**
             * Set once any non-purged child is seen, so a family is reported only when it has no
             * children.
             */
            public boolean m_hasChildren = false;

            @Override
            public boolean register(FamilyHandle item) throws TeamRepositoryException
            {
                Type.this.forEachTerminalDescendant(item, callback);
                m_hasChildren = true;
                return true;
            }
        }

        DescendantWalker walker = new DescendantWalker();
        QueryUtils.forEachMatchingHandle(query, new Object[]{ root }, m_qSvc, walker);
        // Example: root A with leaf child B and child C whose only child is leaf D reports B and
        // D, never A or C; a root with no children reports itself.
        if (!walker.m_hasChildren)
        {
            callback.register(root);
        }
    }

    /**
     * Throws when this type reaches the given type through any inherited attribute, either as a
     * direct reference or through the attributes of the leaf types below any type it references.
     * visitedRefs is shared by the whole recursion and gets each referenced type's id the first
     * time it is seen, so each one is expanded only once.
     */
    private final void assertNoReferencesToType(final FamilyHandle type,
                                                final HashSet<UUID> visitedRefs) throws TeamRepositoryException
    {
        AttributeMediator.forEachInheritedAttribute(m_familyAndParents, m_vertFam, new AttributeMediator.IVisitor()
        {
            public void register(String attrName, AttributeMediator mediator) throws TeamRepositoryException
            {
                FamilyHandle refType = mediator.getReferenceType();
                // A non-reference attribute, or a referenced type whose id is already in the set,
                // adds nothing more to the check.
                if (refType == null || !visitedRefs.add(refType.getItemId()))
                {
                    return;
                }
                // A direct reference to the given type is a cycle, reported with that type's name
                // and external id.
                if (type.sameItemId(refType))
                {
                    g_logger.error(CLASS, "assertNoReferencesToType", "CATALOG_CIRCULAR_REFERENCE", new Object[]{ attrName });
                    Family typeObj = (Family)m_rSvc.fetchItem(type, IRepositoryItemService.COMPLETE);
                    throw new TeamRepositoryException(Messages.getClientString("Type_attributeCircularReference", new Object[]{ typeObj.getName(), typeObj.getExternalId() }));
                }
                Type.this.forEachTerminalDescendant(refType, new AbstractItemHandleCallback<FamilyHandle>()
                {
                    @Override
                    public boolean register(FamilyHandle item) throws TeamRepositoryException
                    {
                        // The check runs again on every leaf type, while visitedRefs keeps
                        // that from repeating indefinitely.
                        Type leafType = getInstance((Family)m_rSvc.fetchItem(item, IRepositoryItemService.COMPLETE), m_rSvc, m_qSvc, m_catSvc);
                        leafType.assertNoReferencesToType(type, visitedRefs);
                        return true;
                    }
                });
            }
        }, m_rSvc, m_qSvc, m_catSvc);
    }

    /**
     * Reconciles this stored type with a schema part. It checks visibility and sibling names,
     * matches input attributes to stored ones to create, hide or purge them, rebuilds enumerated
     * values, reconciles child types through recursion, then saves the hidden flag and external
     * id, or purges the type. parentVisibility is compared only with 1 (hidden above) and 3
     * (purged above). Any stored attribute or child type the part does not mention makes the call
     * fail, after earlier saves in it have already happened.
     */
    private Family update(long parentVisibility,
                          ISchemaType part,
                          Iterable<String> visibleSupertypeAttrs,
                          HashSet<String> ioVisibleSiblingNames,
                          HashMap<Integer, Integer> optNewTypeLookup) throws TeamRepositoryException
    {
        final int typeId = m_family.getId();
        final String typeName = m_family.getName();
        // && binds before ||, so a type with no parent is never hidden by its own part flag; only
        // an inherited 1 can mark it hidden, which the next check then rejects.
        boolean hideThisType = parentVisibility == 1L || part.isHidden() && m_family.getParent() != null;
        boolean purgeThisType = parentVisibility == 3L || part.getVisibility() == 3L;

        // A type with no parent can be neither hidden nor purged.
        if ((hideThisType || purgeThisType) && m_family.getParent() == null)
        {
            throw new IllegalArgumentException(Messages.getClientString("Type_cannotHideRootType", new Object[]{ m_family.getName(), m_family.getExternalId() }));
        }

        // The set is shared by all children of one parent. This fails only when a visible sibling
        // already added the same stored name and the part gives this type a different name.
        if (!m_family.isHidden() && !ioVisibleSiblingNames.add(typeName) && ioVisibleSiblingNames.contains(typeName)
            && typeName != null && !typeName.equals(part.getName()))
        {
            throw new IllegalArgumentException(Messages.getClientString("Name_ImmutableName", new Object[]{ typeName }));
        }

        // Starts with the visible names of all supertypes, so a visible local attribute that
        // repeats an inherited name counts as a duplicate.
        final HashSet<String> myVisibleAttrs = new HashSet<String>();
        for (String supertypeAttr : visibleSupertypeAttrs)
        {
            myVisibleAttrs.add(supertypeAttr);
        }

        // existing attributes of this type, removed as the input part accounts for them
        final HashMap<UUID, Attr> knownAttrMap = new HashMap<UUID, Attr>();
        // Every stored attribute of this family goes into the map, and visible ones must also have
        // names unique across the lineage.
        AbstractItemCallback<Attr> attrCallback = new AbstractItemCallback<Attr>()
        {
            @Override
            public boolean register(Attr attrItem) throws TeamRepositoryException
            {
                String name = attrItem.getName();
                if (!attrItem.isHidden() && !myVisibleAttrs.add(name))
                {
                    throw new IllegalArgumentException(Messages.getClientString("Type_duplicateAttribute", new Object[]{ name, typeName, m_family.getExternalId() }));
                }
                knownAttrMap.put(attrItem.getItemId(), attrItem);
                return true;
            }
        };
        BaseAttrQueryModel.AttrQueryModel attrModel = BaseAttrQueryModel.AttrQueryModel.ROOT;
        IItemQuery attrQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(attrModel);
        Object[] thisFamilyQueryParams = new Object[]{ m_family };
        attrQuery.distinct();
        attrQuery.filter(attrModel.family()._eq(attrQuery.newItemHandleArg()));
        QueryUtils.forEachMatchingItem(attrQuery, thisFamilyQueryParams, m_qSvc, m_rSvc, attrCallback);

        IProjectAreaHandle projectArea = m_family.getProjectArea();
        HashMap<String, Attr> newAttrs = new HashMap<String, Attr>();
        List<UUID> deletedAttrIds = new ArrayList<UUID>();

        for (ISchemaAttribute inputAttr : part.getAttributes())
        {
            UUID attrId = inputAttr.getId();
            String attrName = inputAttr.getName();
            int refTypeId = inputAttr.getReferenceTypeId();
            // Negative reference type ids are mapped through optNewTypeLookup, and the input
            // attribute is rewritten only when the mapped id is positive.
            if (optNewTypeLookup != null && refTypeId < 0)
            {
                int newRefTypeId = optNewTypeLookup.get(refTypeId).intValue();
                if (newRefTypeId > 0)
                {
                    inputAttr.setReferenceTypeId(newRefTypeId);
                    refTypeId = newRefTypeId;
                }
            }

            // Without an id, stored attributes are matched by type, reference type, name and
            // cardinality; with an id, the id is looked up in the map. Either way matched
            // attributes leave knownAttrMap, so the ones left at the end are those the part leaves
            // out.
            Attr[] knownAttrs = attrId == null
                                ? AttributeMediator.findMatching(m_family, inputAttr.getType(), refTypeId, attrName, inputAttr.getCardinality(), m_rSvc, m_qSvc)
                                : EMPTY_ATTRS;
            if (knownAttrs.length != 0)
            {
                for (Attr currAttr : knownAttrs)
                {
                    knownAttrMap.remove(currAttr.getItemId());
                }
            }
            else
            {
                Attr tmpAttr = knownAttrMap.remove(attrId);
                if (tmpAttr != null)
                {
                    knownAttrs = new Attr[]{ tmpAttr };
                }
            }

            // Matched attributes are never renamed or retyped here; only their purge and hidden
            // state can change.
            if (knownAttrs.length != 0)
            {
                boolean hideThisAttr = parentVisibility == 1L || inputAttr.isHidden();
                boolean purgeThisAttr = purgeThisType || inputAttr.getVisibility() == 3L;
                for (Attr currAttr : knownAttrs)
                {
                    AttributeMediator mediator = null;
                    if (currAttr.isCustom())
                    {
                        mediator = AttributeMediator.createLocalCustomFromExistingRepositoryItem(currAttr, m_rSvc, m_qSvc, m_catSvc);
                    }
                    else
                    {
                        // A hardened attribute needs the AttributeInfo of the same name from the
                        // type's vertical family to build its mediator.
                        VerticalFamily vertFam = getVerticalFamilyById(projectArea, typeId, m_rSvc, m_qSvc);
                        mediator = AttributeMediator.createLocalHardenedFromExistingRepositoryItem(currAttr, vertFam.getAttribute(attrName), m_rSvc, m_qSvc, m_catSvc);
                    }
                    if (purgeThisAttr)
                    {
                        // The id is recorded so that enumerations naming this attribute by id are
                        // skipped later instead of fetching a deleted item.
                        deletedAttrIds.add(currAttr.getItemId());
                        m_rSvc.deleteItemInTxn(currAttr);
                    }
                    else if (currAttr.isHidden() != hideThisAttr)
                    {
                        // A save happens only when the wanted hidden state differs from the stored
                        // one.
                        m_rSvc.saveItem(mediator.update(hideThisAttr));
                    }
                }
            }
            else
            {
                // An attribute with no stored match is always created as custom, even on a
                // hardened type.
                AttributeMediator mediator = AttributeMediator.createLocalCustomFromTemplateAttribute(projectArea, inputAttr, m_rSvc, m_qSvc, m_catSvc);
                FamilyHandle refType = mediator.getReferenceType();
                if (refType != null)
                {
                    // Before a new reference attribute is created, every leaf type below the
                    // referenced type is checked not to reach this type's root, directly or
                    // through further references; each leaf starts with its own empty visited set.
                    final FamilyHandle root = m_family.getRoot();
                    forEachTerminalDescendant(refType, new AbstractItemHandleCallback<FamilyHandle>()
                    {
                        @Override
                        public boolean register(FamilyHandle item) throws TeamRepositoryException
                        {
                            Type descendantType = getInstance((Family)m_rSvc.fetchItem(item, IRepositoryItemService.COMPLETE), m_rSvc, m_qSvc, m_catSvc);
                            descendantType.assertNoReferencesToType(root, new HashSet<UUID>());
                            return true;
                        }
                    });
                }
                Attr newAttr = mediator.create(m_family, attrName, inputAttr.getCardinality());
                // A name repeated among new attributes, or equal to any visible name in the
                // lineage or among stored attributes, fails after the attribute has been created.
                if (newAttrs.put(attrName, newAttr) != null || !myVisibleAttrs.add(attrName))
                {
                    throw new IllegalArgumentException(Messages.getClientString("Type_duplicateAttribute", new Object[]{ attrName, m_family.getName(), m_family.getExternalId() }));
                }
            }
        }

        // Stored attributes the part did not account for make the update fail.
        if (!knownAttrMap.isEmpty())
        {
            throw new IllegalArgumentException(Messages.getClientString("Type_missingAttributes", new Object[]{ m_family.getName(), m_family.getExternalId() }));
        }

        // enumerated values are rebuilt from the input part
        AbstractItemHandleCallback<EnumValHandle> enumDeletionCallback = new AbstractItemHandleCallback<EnumValHandle>()
        {
            @Override
            public boolean register(EnumValHandle item) throws TeamRepositoryException
            {
                m_rSvc.deleteItem(item);
                return true;
            }
        };
        BaseEnumValQueryModel.EnumValQueryModel enumModel = BaseEnumValQueryModel.EnumValQueryModel.ROOT;
        IItemQuery enumQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(enumModel);
        enumQuery.distinct();
        enumQuery.filter(enumModel.family()._eq(enumQuery.newItemHandleArg()));
        // Every enumerated value of this family is deleted, including those of attributes the part
        // left unchanged; the loop below recreates only the values the part lists.
        QueryUtils.forEachMatchingHandle(enumQuery, thisFamilyQueryParams, m_qSvc, enumDeletionCallback);

        for (ISchemaEnumeration ref : part.getEnumerations())
        {
            UUID attrId = ref.getId();
            String refName = ref.getName();
            Attr attr;
            // Without an id, the name is looked up first among attributes created above, then in
            // the lineage, where exactly one string or numeric attribute of that name must exist.
            // Example: one string and one numeric attribute both named size give 2 matches and
            // fail as ambiguous; none gives unknown attribute.
            if (attrId == null)
            {
                attr = newAttrs.get(refName);
            }
            else
            {
                if (deletedAttrIds.contains(attrId))
                {
                    // attribute was purged above
                    continue;
                }
                // With an id, the attribute is fetched directly and may belong to any family in
                // the lineage.
                attr = (Attr)m_rSvc.fetchItem(ModeledItemTypes.INT_ATTR_ITEM_TYPE.createItemHandle(attrId, null), IRepositoryItemService.COMPLETE);
            }
            if (attr == null)
            {
                Attr[] stringAttrs = AttributeMediator.findMatching(m_familyAndParents, FieldMetaDataType.StringType, refName, m_rSvc, m_qSvc);
                Attr[] intAttrs = AttributeMediator.findMatching(m_familyAndParents, FieldMetaDataType.NumericType, refName, m_rSvc, m_qSvc);
                int numMatches = stringAttrs.length + intAttrs.length;
                if (numMatches == 0)
                {
                    throw new IllegalArgumentException(Messages.getClientString("Type_enumUnknownAttribute", new Object[]{ m_family.getName(), m_family.getExternalId(), refName }));
                }
                if (numMatches > 1)
                {
                    throw new IllegalArgumentException(Messages.getClientString("Type_enumAmbiguousAttribute", new Object[]{ m_family.getName(), m_family.getExternalId(), refName }));
                }
                // With exactly one match, whichever array is not empty supplies it.
                attr = stringAttrs.length == 0 ? intAttrs[0] : stringAttrs[0];
            }
            EnumValMediator mediator = EnumValMediator.getInstance(m_family, attr);
            for (Object val : ref.getValues(mediator.getValueType()))
            {
                mediator.maybeCreate(val, m_rSvc);
            }
        }

        // Stored non-purged children keyed by item id; each one the part accounts for is removed,
        // and any left over fail the update below.
        final HashMap<UUID, Family> children = new HashMap<UUID, Family>();
        AbstractItemCallback<Family> childCallback = new AbstractItemCallback<Family>()
        {
            @Override
            public boolean register(Family item) throws TeamRepositoryException
            {
                children.put(item.getItemId(), item);
                return true;
            }
        };
        BaseFamilyQueryModel.FamilyQueryModel childModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery childQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(childModel);
        childQuery.distinct();
        childQuery.filter(childModel.parent()._eq(childQuery.newItemHandleArg())
                          ._and(childModel.purged()._isFalse()));
        QueryUtils.forEachMatchingItem(childQuery, new Object[]{ m_family }, m_qSvc, m_rSvc, childCallback);

        // Shared by the siblings reconciled in this loop, giving each child the sibling-name check
        // done at the top of update.
        HashSet<String> childNames = new HashSet<String>();
        for (ISchemaType childPart : part.getChildren())
        {
            UUID childId = childPart.getId();
            // Children are resolved in this order: without an id, by numeric type id, then by
            // external id under this family; with an id, only among this family's stored children.
            // The numeric-id lookup is not limited to this parent.
            FamilyHandle childFamHandle = childId == null ? getTypeById(m_qSvc, projectArea, childPart.getTypeId(), false) : null;
            Family childFam = null;
            if (childFamHandle == null)
            {
                FamilyHandle existedChildFamHandle = childId == null
                                                     ? getTypeByExternalId(m_qSvc, projectArea, childPart.getExternalId(), m_family, false)
                                                     : null;
                if (existedChildFamHandle == null)
                {
                    childFam = children.remove(childId);
                }
                else
                {
                    childFam = (Family)m_rSvc.fetchItem(existedChildFamHandle, IRepositoryItemService.COMPLETE);
                    children.remove(childFam.getItemId());
                }
            }
            else
            {
                childFam = (Family)m_rSvc.fetchItem(childFamHandle, IRepositoryItemService.COMPLETE);
                children.remove(childFam.getItemId());
            }

            // A part that matches no existing child creates a new child with its whole subtree.
            if (childFam == null)
            {
                create(projectArea, m_family, childPart, false, m_rSvc, m_qSvc, m_catSvc);
            }
            else
            {
                Type childType = getInstance(childFam, m_rSvc, m_qSvc, m_catSvc);
                // Visibility passed down: 3 when purging, else 1 when this type is hidden, else
                // the inherited value. Example: a visible type (0) whose part is hidden passes 1,
                // so every attribute of its children is hidden as well.
                childType.update(purgeThisType ? 3L : hideThisType ? 1L : parentVisibility, childPart, myVisibleAttrs, childNames, optNewTypeLookup);
            }
        }

        // Stored children the part does not list make the update fail.
        if (!children.isEmpty())
        {
            throw new IllegalArgumentException(Messages.getClientString("Type_missingSubtypes", new Object[]{ m_family.getName(), m_family.getExternalId() }));
        }

        Family workingCopy = (Family)m_family.getWorkingCopy();
        // Passing this type's own id leaves it out of the uniqueness query, so keeping its current
        // external id does not count as a clash.
        String externalId = generateExternalId(projectArea, m_family.getName(), part.getExternalId(), m_family.getId(), m_qSvc);
        workingCopy.setHidden(hideThisType);
        workingCopy.setExternalId(externalId);

        // Before the purge, instances of this type that match its id and external id are moved to
        // the parent type in each of the three visibilities.
        if (purgeThisType)
        {
            SearchConfigurationPart configPart = new SearchConfigurationPart(part.getTypeId(), part.getExternalId());
            updateResourceToParentType(configPart,
                                       new ResourceVisibility[]{ ResourceVisibility.VISIBLE, ResourceVisibility.HIDDEN, ResourceVisibility.ARCHIVED });
            return purge(workingCopy);
        }

        // The unsaved working copy is returned when neither the hidden flag nor the external id
        // changed, so no save is made.
        return m_family.isHidden() == hideThisType && externalId.equals(m_family.getExternalId())
               ? workingCopy
               : (Family)m_rSvc.saveItem(workingCopy);
    }

    // Moves instances of this type to the parent type
    private void updateResourceToParentType(SearchConfigurationPart configPart, ResourceVisibility[] visibilities) throws TeamRepositoryException
    {
        // Searches once per visibility, using only the type id and external id, with no attribute
        // criteria, excludes or scope.
        for (ResourceVisibility visibility : visibilities)
        {
            Iterable<WrappedItem> instancesSetWithPurgedFamily = search(m_family.getProjectArea(), configPart, visibility, null, null, m_rSvc, m_qSvc, m_catSvc);
            for (WrappedItem wrappedItem : instancesSetWithPurgedFamily)
            {
                AbstractInstanceHandle instanceItemHandle = wrappedItem.item;
                AbstractInstance instanceItem = (AbstractInstance)m_rSvc.fetchItem(instanceItemHandle, IRepositoryItemService.COMPLETE);
                AbstractInstance instanceWorkingCopy = (AbstractInstance)instanceItem.getWorkingCopy();
                // Each instance is moved to the parent type and saved inside the transaction.
                instanceWorkingCopy.setFamily(m_family.getParent());
                m_rSvc.saveItemInTxn(instanceWorkingCopy);
            }
        }
    }

    private Family purge(Family workingCopy) throws TeamRepositoryException
    {
        // The purge handler runs with an empty configuration list and returns the family it
        // purged.
        return (Family)getPurgeHadler().purge(new IConfiguration[0], workingCopy);
    }

    private FamilyPurgeHandler getPurgeHadler()
    {
        return new FamilyPurgeHandler(m_catSvc.getService(), m_rSvc);
    }

    // Picks an external ID unique in the project area, appending a counter to the name if none was given
    private static String generateExternalId(IProjectAreaHandle projectArea,
                                             String name,
                                             String externalId,
                                             int typeId,
                                             IQueryService qSvc) throws TeamRepositoryException
    {
        BaseFamilyQueryModel.FamilyQueryModel model = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.externalId()._eq(query.newStringArg())
                               ._and(model.projectArea()._eq(query.newItemHandleArg()));
        // A positive typeId leaves that type out of the clash check; create passes -1 so every
        // type in the project area counts.
        if (typeId > 0)
        {
            predicate = predicate._and(model.id()._notEq(query.newIntegerArg()));
        }
        query.filter(predicate);

        // An explicit external id wins; a null or empty one falls back to the type name.
        String externalIdBase = externalId != null && externalId.length() != 0 ? externalId : name;

        Object[] args;
        if (typeId > 0)
        {
            args = new Object[]{ null, projectArea, typeId };
        }
        else
        {
            args = new Object[]{ null, projectArea };
        }

        // Counter 1 means the bare base, and later tries add 2, 3 and so on. Example: name Server
        // with no external id while Server and Server2 are taken gives Server3. With an explicit
        // external id the first clash throws, so explicit ids never get a suffix.
        int externalIdCounter = 1;
        while (true)
        {
            String newExternalId = externalIdBase + (externalIdCounter == 1 ? "" : String.valueOf(externalIdCounter));
            args[0] = newExternalId;
            // Only whether a match exists matters, so a page size of 1 is enough.
            IItemQueryPage page = qSvc.queryItems(query, args, 1);
            if (page.getResultSize() == 0)
            {
                return newExternalId;
            }
            if (externalIdCounter == 1 && externalId != null && externalId.length() != 0)
            {
                throw new DuplicateExternalIdException(Messages.getClientString("Type_duplicateExternalId", new Object[]{ externalId }));
            }
            externalIdCounter++;
        }
    }

    /**
     * Creates and saves a family with the given name under parent and assigns it the next numeric
     * type id and a unique external id. When a family of that name already exists under the same
     * parent it is either returned or rejected, depending on tolerateExistence.
     */
    private static Family create(IProjectAreaHandle projectArea,
                                 String name,
                                 String externalId,
                                 boolean topLevel,
                                 Family parent,
                                 boolean tolerateExistence,
                                 ISchemaType optPart,
                                 IRepositoryItemService rSvc,
                                 IQueryService qSvc) throws TeamRepositoryException
    {
        FamilyHandle existingType = getTypeByName(qSvc, projectArea, name, parent, false);
        if (existingType != null)
        {
            if (tolerateExistence)
            {
                return (Family)rSvc.fetchItem(existingType, IRepositoryItemService.COMPLETE);
            }
            throw new IllegalArgumentException(Messages.getClientString("Type_duplicateType", new Object[]{ name }));
        }

        Family typeItem = (Family)ModeledItemTypes.FAMILY_ITEM_TYPE.createItem();
        typeItem.setName(name);
        typeItem.setParent(parent);
        typeItem.setProjectArea(projectArea);
        // A family with no parent is its own root; any other family inherits its parent's root.
        typeItem.setRoot(parent == null ? typeItem : parent.getRoot());
        typeItem.setTopLevel(topLevel);
        typeItem.setHidden(false);

        // The id, external id, save and write-back all happen under the type id lock, so no other
        // creator can take the same id between getting it and saving. Any TeamRepositoryException
        // retries with a fresh id and external id, for up to 11 attempts, then the last exception
        // is thrown.
        int tries = 0;
        while (true)
        {
            try
            {
                Family savedType;
                synchronized (g_typeIdGenerator)
                {
                    int id = g_typeIdGenerator.getNextId(qSvc);
                    typeItem.setId(id);
                    typeItem.setExternalId(generateExternalId(projectArea, name, externalId, -1, qSvc));
                    savedType = (Family)rSvc.saveItem(typeItem);
                    // The new id goes to the vertical family registered under this name when there
                    // is no schema part, otherwise into the part.
                    if (optPart == null)
                    {
                        VerticalFamily vFamily = VerticalFamily.getByName(name);
                        if (vFamily != null)
                        {
                            vFamily.setTypeId(projectArea, id);
                        }
                    }
                    else
                    {
                        optPart.setTypeId(id);
                    }
                }
                return savedType;
            }
            catch (TeamRepositoryException e)
            {
                if (tries >= 10)
                {
                    throw e;
                }
                tries++;
            }
        }
    }

    /**
     * Does nothing when the instance no longer exists. Otherwise it clears every inherited
     * attribute value, hidden ones included, on a working copy and then deletes the instance.
     */
    public static void deleteInstance(AbstractInstanceHandle itemHandle,
                                      IRepositoryItemService rSvc,
                                      IQueryService qSvc,
                                      ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        if (!rSvc.itemExists(itemHandle))
        {
            return;
        }
        AbstractInstance instance = (AbstractInstance)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        Type type = getInstance(instance, rSvc, qSvc, catSvc);
        type.clear(instance);
        rSvc.deleteItem(instance);
    }

    public static ResolvedConfigurationPart fetchCompletePart(AbstractInstanceHandle itemHandle,
                                                              IRepositoryItemService rSvc,
                                                              IQueryService qSvc,
                                                              ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        return fetchFilteredPart(itemHandle, null, rSvc, qSvc, catSvc);
    }
    
    /**
     * Returns null when the instance does not exist. A null resultAttributes returns all visible
     * inherited attributes with recursion into sub-values, and an empty array returns only id,
     * state, type and visibility.
     */
    public static ResolvedConfigurationPart fetchFilteredPart(AbstractInstanceHandle itemHandle, String[] resultAttributes, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        if (!rSvc.itemExists(itemHandle))
        {
            return null;
        }
        AbstractInstance instance = (AbstractInstance)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
        Type type = getInstance(instance, rSvc, qSvc, catSvc);

        return type.toResolvedConfigPart(instance, resultAttributes);
    }

    /**
     * The handle is always built as a lab resource handle from the part's id and state id.
     */
    public static ResolvedConfigurationPart fetchCompletePart(ResolvedConfigurationPart inputPart,
                                                              IRepositoryItemService rSvc,
                                                              IQueryService qSvc,
                                                              ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        AbstractInstanceHandle handle = getHandleFromResolvedPart(inputPart, rSvc);
        AbstractInstance instance = (AbstractInstance)rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
        Type type = getInstance(instance, rSvc, qSvc, catSvc);

        return type.toResolvedConfigPart(instance, null);
    }

    /**
     * Loads the instance in the state the part names, clears every value it held under its current
     * type, then sets the values through the type the part names, so an instance can change type.
     * The save and the audit record, logged as an edit, happen in createFromConfigPart.
     */
    public static ResolvedConfigurationPart update(ResolvedConfigurationPart inputPart,
                                                   IRepositoryItemService rSvc,
                                                   IQueryService qSvc,
                                                   ICatalogStorageService catSvc,
                                                   IAuditTrailService aSvc) throws TeamRepositoryException
    {
            
        AbstractInstanceHandle handle = getHandleFromResolvedPart(inputPart, rSvc);
        AbstractInstance instance = (AbstractInstance)rSvc.fetchState(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        Family oldFamily = (Family)rSvc.fetchItem(instance.getFamily(), IRepositoryItemService.COMPLETE);
        Family newFamily = (Family)rSvc.fetchItem(getTypeById(qSvc, oldFamily.getProjectArea(), inputPart.getTypeId(), true), IRepositoryItemService.COMPLETE);
        
        // clear values held under the old type
        Type oldType = getInstance(oldFamily, rSvc, qSvc, catSvc);
        oldType.clear(instance);
        
        Type newType = getInstance(newFamily, rSvc, qSvc, catSvc);
        
        return newType.createFromConfigPart(instance, inputPart, IAuditTrailService.EventName.EDIT, aSvc);
    }
    
    /**
     * The handle is built with this type's instance item type from the id and state id of the
     * saved instance.
     */
    public static AbstractInstanceHandle createAndFetchHandle(IProjectAreaHandle projectArea,
                                                              ConfigurationPart part,
                                                              IRepositoryItemService rSvc,
                                                              IQueryService qSvc,
                                                              ICatalogStorageService catSvc,
                                                              IAuditTrailService optAuditSvc) throws TeamRepositoryException
    {
        Type type = getInstance(projectArea, part.getTypeId(), rSvc, qSvc, catSvc);
        ResolvedConfigurationPart outputPart = type.createFromConfigPart(part, optAuditSvc);
        return (AbstractInstanceHandle)type.m_instanceType.createItemHandle(outputPart.getId(), outputPart.getStateId());
    }

    public static ResolvedConfigurationPart create(IProjectAreaHandle projectArea,
                                                   ConfigurationPart part,
                                                   IRepositoryItemService rSvc,
                                                   IQueryService qSvc,
                                                   ICatalogStorageService catSvc,
                                                   IAuditTrailService aSvc) throws TeamRepositoryException
    {
        Type type = getInstance(projectArea, part.getTypeId(), rSvc, qSvc, catSvc);
        return type.createFromConfigPart(part, aSvc);
    }

    private static AbstractInstanceHandle getHandleFromResolvedPart(ResolvedConfigurationPart inputPart,
                                                                    IRepositoryItemService rSvc) throws TeamRepositoryException
    {
        // The item type is always lab resource, whatever the instance's actual type.
        return (LabResourceHandle)ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(inputPart.getId(), inputPart.getStateId());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Common helper functions
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static Type getInstance(IProjectAreaHandle projectArea, int typeId, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        // An unknown type id throws instead of returning null.
        FamilyHandle famHandle = getTypeById(qSvc, projectArea, typeId, true);
        Family type = (Family)rSvc.fetchItem(famHandle, IRepositoryItemService.COMPLETE);
        return getInstance(type, rSvc, qSvc, catSvc);
    }

    private static Type getInstance(AbstractInstance instance, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        FamilyHandle fam = instance.getFamily();
        Family repoFam = (Family)rSvc.fetchItem(fam, IRepositoryItemService.COMPLETE);
        return getInstance(repoFam, rSvc, qSvc, catSvc);
    }

    /**
     * Each call works out the vertical family and the lineage afresh, one fetch per ancestor, and
     * always returns a new Type, so the attribute cache lasts only as long as the returned object.
     */
    public static Type getInstance(Family repoFam, IRepositoryItemService rSvc, IQueryService qSvc, ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        IProjectAreaHandle projectArea = repoFam.getProjectArea();
       
        VerticalFamily vertFam = getVerticalFamilyById(projectArea, repoFam.getId(), rSvc, qSvc);
        
        FamilyHandle hostTypeHandle = (FamilyHandle)repoFam.getItemHandle(); 
        return new Type(repoFam, vertFam, getLineage(hostTypeHandle, rSvc), rSvc, qSvc, catSvc);
    }

    /**
     * The family this Type wraps, as fetched when the Type was built; it is not refreshed.
     */
    private final Family m_family;
    
    // will be null for custom
    private final VerticalFamily m_vertFam;
    
    // item type of this type's instances
    private final IItemType m_instanceType;

    // type + parent types
    private final FamilyHandle[] m_familyAndParents;
    
    private final IRepositoryItemService m_rSvc;
    private final IQueryService m_qSvc;
    private final ICatalogStorageService m_catSvc;

    private Type(Family family,
                 VerticalFamily optVerticalFamily,
                 FamilyHandle[] familyAndParents,
                 IRepositoryItemService rSvc,
                 IQueryService qSvc,
                 ICatalogStorageService catSvc)
    {
        m_family = family;
        m_vertFam = optVerticalFamily;
        m_instanceType = m_vertFam == null
                         ? ModeledItemTypes.CUSTOM_INSTANCE_ITEM_TYPE
                         : m_vertFam.getItemType();
        m_familyAndParents = familyAndParents;
        m_rSvc = rSvc;
        m_qSvc = qSvc;
        m_catSvc = catSvc;
    }

    private final void addAttributeValuesToPart(final ResolvedConfigurationPart part,
                                                final boolean recurse,
                                                final AbstractInstance instance,
                                                final String attrName,
                                                Attribute attr) throws TeamRepositoryException
    {
        // recurse is passed on so the attribute decides whether nested values are expanded.
        part.putAttribute(attrName, attr.toConfigPartAttribute(instance, attrName, recurse));
    }

    /**
     * Fills a resolved part with an instance's values. A null resultAttributes means all visible
     * inherited attributes with recursion; a non-empty array passes those names to the visitor
     * without recursion; an empty array adds no attributes. The first walk stores each visited
     * Attribute in m_cachedVisibleInheritedAttrs, and later calls on the same Type read values
     * from the cached entries instead of visiting again.
     */
    private final ResolvedConfigurationPart toResolvedConfigPart(AbstractInstance instance, String[] resultAttributes)
            throws TeamRepositoryException
    {
        AbstractInstance completeInstance = instance;
        // A partial item is fetched again so the state id and visibility come from a complete
        // copy, while the item id still comes from the argument.
        if (!completeInstance.isComplete()) {
            completeInstance = (AbstractInstance) m_rSvc
                    .fetchItem(instance, null);
        }
        final ResolvedConfigurationPart part = new ResolvedConfigurationPart(
                instance.getItemId(),
                completeInstance.getStateId(),
                m_family.getId(),
                m_family.getName());
        part.setTopLevel(m_family.isTopLevel());
        part.setVisibility(completeInstance.getVisibility());

        boolean recurse = resultAttributes == null;

        if (recurse || resultAttributes.length > 0)
        {
            // The cache is locked because WrappedItem objects from one search share a single Type.
            synchronized (m_cachedVisibleInheritedAttrs)
            {
                if (m_cachedVisibleInheritedAttrs.size() != 0)
                {
                    for (final Map.Entry<String, Attribute> cachedEntry : m_cachedVisibleInheritedAttrs
                            .entrySet())
                    {
                        addAttributeValuesToPart(part, recurse, instance,
                                cachedEntry.getKey(), cachedEntry.getValue());
                    }
                }
                else
                {
                    AttributeMediator.IVisitor visitor = new AttributeMediator.IVisitor()
                    {
                        public void register(final String attrName,
                                AttributeMediator mediator)
                                throws TeamRepositoryException
                        {
                            Attribute attr = mediator.getAttribute(
                                    m_familyAndParents, attrName);

                            m_cachedVisibleInheritedAttrs.put(attrName, attr);
                            addAttributeValuesToPart(part, recurse, instance,
                                    attrName, attr);
                        }
                    };
                    AttributeMediator.forEachVisibleInheritedAttribute(
                            m_familyAndParents,
                            m_vertFam,
                            visitor,
                            resultAttributes,
                            m_rSvc,
                            m_qSvc,
                            m_catSvc);
                }
            }
        }
        return part;
    }

    /**
     * Creates a new empty instance of this type's instance item type and records the creation as
     * an add.
     */
    private final ResolvedConfigurationPart createFromConfigPart(
                                                         ConfigurationPart inputPart,
                                                         IAuditTrailService optAuditSvc)
            throws TeamRepositoryException
    {
        return createFromConfigPart(
                (AbstractInstance)m_instanceType.createItem(),
                inputPart,
                IAuditTrailService.EventName.ADD,
                optAuditSvc);
    }
    
    /**
     * Visits every inherited attribute, hidden ones included, and has each clear its value on the
     * given instance; the caller saves or deletes the instance afterwards.
     */
    private final void clear(final AbstractInstance instance) throws TeamRepositoryException
    {
        AttributeMediator.IVisitor visitor = new AttributeMediator.IVisitor()
        {
            public void register(String attrName, AttributeMediator mediator) throws TeamRepositoryException 
            {
                Attribute attr = mediator.getAttribute(m_familyAndParents, attrName);
                attr.clear(instance, attrName);
            }
        };
        // includes hidden
        AttributeMediator.forEachInheritedAttribute(m_familyAndParents, m_vertFam, visitor, m_rSvc, m_qSvc, m_catSvc);
   }

    public static void storeHardenedPredicate(IProjectAreaHandle projectArea, SearchConfigurationPart part,
                                              HardenedQueryBuilder ioBuilder, IRepositoryItemService rSvc,
                                              IQueryService qSvc) throws TeamRepositoryException
    {
        // The catalog storage service is not needed to build predicates, so null is passed.
        Type type = getInstance(projectArea, part.getTypeId(), rSvc, qSvc, null);
        type.storeHardenedPredicate(part, ioBuilder);
    }
    
    /**
     * Ignored search attributes and attributes with no values add no constraint; the casts go
     * through Object so the instanceof test can be applied to the declared type.
     */
    private static boolean skipSearchAttribute(com.ibm.rational.test.lm.catalog.configuration.Attribute attribute)
    {
        if ((Object)attribute instanceof SearchAttribute && ((SearchAttribute)(Object)attribute).isIgnored() ||
            attribute.getValueCount() < 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds this part's constraints to the builder for one pass. Each usable attribute whose
     * mediator produces hardened predicates adds one predicate per value, except mediators that
     * visit values only once, which add just the first value the builder has not yet visited and
     * then stop. The type constraint comes last: this exact family, its whole root tree, or this
     * subtree by item id.
     */
    private final void storeHardenedPredicate(SearchConfigurationPart part, HardenedQueryBuilder ioBuilder) throws TeamRepositoryException
    {
        Iterator<String> attributeNames = part.getAttributesKeysAsIterator(); 
        IProjectAreaHandle projectArea = m_family.getProjectArea();
        boolean visitedRecursiveAttribute = false;
        
        while (attributeNames.hasNext())
        {
            String attributeName = (String)attributeNames.next();
            com.ibm.rational.test.lm.catalog.configuration.Attribute attribute = part.getAttribute(attributeName);
            
            if (skipSearchAttribute(attribute))
            {
                continue;
            }

            AttributeMediator attrMediator = AttributeMediator.getVisibleInheritedMediator(projectArea, m_family, m_vertFam, m_familyAndParents, attributeName, m_rSvc, m_qSvc, m_catSvc);
            if (attrMediator == null || !attrMediator.producesHardenedPredicates())
            {
                continue;
            }

            boolean visitValuesOnlyOnce = attrMediator.visitValuesOnlyOnce();

            for (Object searchValue : attribute.getValues())
            {
                // For once-only mediators, values the builder already visited in earlier passes
                // are skipped.
                if (visitValuesOnlyOnce && ioBuilder.skipValue(searchValue))
                {
                    continue;
                }
                
                attrMediator.getHardenedPredicate(projectArea, ioBuilder, searchValue);

                if (visitValuesOnlyOnce)
                {
                    ioBuilder.registerVisitedValue(searchValue);
                    visitedRecursiveAttribute = true;
                    break;
                }
            }
        }
                        
        // When registerVisitedNode reports the part and this pass used no once-only value, the
        // predicate is marked unusable and no type constraint is added.
        if (ioBuilder.registerVisitedNode(part))
        {
            if (visitedRecursiveAttribute)
            {
                // Recursive, and we visited the one recursive value already on a different node. So OK to proceed.
            }
            else
            {
                ioBuilder.registerUnusablePredicate();
                return;
            }
        }
                    
        IItemQuery query = ioBuilder.getQuery();
        BaseFamilyQueryModel.FamilyQueryModel familyModel = ioBuilder.getFamilyModel();

        // now add my fragment with matching 
        if (part.doExactAssetTypeMatch())
        {
            ioBuilder.appendParam(m_family);
            ioBuilder.andPred(familyModel._eq(query.newItemHandleArg()));
            return;
        }

        // For a type with no parent, or one that is its own root, any non-purged family with this
        // root matches, which covers the whole type tree.
        if (m_family.getParent() == null ||  // top-level
            m_family.sameItemId(m_family.getRoot())) // root type
        {
            ioBuilder.appendParam(m_family);
            ioBuilder.andPred(
                   familyModel.root()._eq(query.newItemHandleArg())
                  ._and(familyModel.purged()._isFalse()));
            return;
        }

        // sub-type so match it and all of its sub-types
        final ArrayList<UUID> familyUUIds = new ArrayList<UUID>();

        // Collects this family and all its non-purged descendants, whose item ids then feed an
        // in-list predicate.
        IHierarchyCallback callback = new IHierarchyCallback()
        {
            public void register(FamilyHandle family)
            {
                familyUUIds.add(family.getItemId());
            }
        };
        
        forEachFamilyInTree(m_family, callback, m_rSvc, m_qSvc);

        ArrayList<Object> params = new ArrayList<Object>();
        IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(familyModel.itemId(), familyUUIds.toArray(new UUID[familyUUIds.size()]), params, query);
        // The helper's arguments are added to the builder in the order the predicate's
        // placeholders expect.
        for(Object o : params)
        {
            ioBuilder.appendParam(o);
        }
        ioBuilder.andPred(tmpPred);
    }

    /**
     * Sets the instance's family to this type, then lets each visible inherited attribute write
     * its value from the input part and return the attribute that goes into the output. After that
     * the instance is saved, the audit record is added when an audit service is given, and a
     * resolved part with the saved id and state is returned.
     */
    private final ResolvedConfigurationPart createFromConfigPart(
            final AbstractInstance item,
            ConfigurationPart inputPart,
            IAuditTrailService.EventName auditEvent,
            IAuditTrailService optAuditSvc) throws TeamRepositoryException {
        item.setFamily(m_family);
        
        final ArrayList<com.ibm.rational.test.lm.catalog.configuration.Attribute> outputAttrs = new ArrayList<com.ibm.rational.test.lm.catalog.configuration.Attribute>();

        final IProjectAreaHandle projectArea = m_family.getProjectArea();
        AttributeMediator.IVisitor visitor = new AttributeMediator.IVisitor() {
            public void register(String attrName,
                    AttributeMediator mediator) throws TeamRepositoryException {
                Attribute attr = mediator.getAttribute(m_familyAndParents,
                        attrName);
                outputAttrs.add(attr.set(projectArea, item, attrName,
                        inputPart.getAttribute(attrName)));
            }
        };
        AttributeMediator.forEachVisibleInheritedAttribute(m_familyAndParents, m_vertFam, visitor, null, m_rSvc, m_qSvc, m_catSvc);

        AbstractInstance committedInstance = null;
        
        // An internal id is assigned and the item saved under the same lock, so two concurrent
        // creations cannot save the same internal id.
        synchronized (g_idGenerator)
        {
            if (item instanceof LabResource)
            {
                LabResource lr = (LabResource)item;
                // Zero means unset; an internal id that is already set, as when an instance is
                // updated, is kept.
                if (lr.getInternalId() == 0) // Set Id if not set
                {    
                    lr.setInternalId(g_idGenerator.getNextId(m_qSvc));
                }
            }
            try
            {
                committedInstance = (AbstractInstance)m_rSvc.saveItem(item);
            }
            catch (StaleDataException e)
            {
                // A stale-data conflict on save is handed to StaleDataUtil with the instance's
                // item type.
                StaleDataUtil.process(item.getItemType(), e, m_rSvc);
            }
        }
        if (optAuditSvc != null)
        {
            // The audit record carries the root type's name, not this subtype's name.
            Family rootFam = (Family)m_rSvc.fetchItem(m_family.getRoot(), IRepositoryItemService.COMPLETE);
            optAuditSvc.addRecord(auditEvent, rootFam.getName(), committedInstance);
        }
        
        // The type name is left null here, unlike toResolvedConfigPart, and the attributes come
        // from the set calls rather than from a fresh read.
        final ResolvedConfigurationPart outputPart = new ResolvedConfigurationPart(
                                                                 committedInstance.getItemId(),
                                                                 CommonUtils.resolveStateId(committedInstance, m_rSvc),
                                                                 m_family.getId(),
                                                                 null);
        outputPart.setTopLevel(m_family.isTopLevel());

        for (com.ibm.rational.test.lm.catalog.configuration.Attribute attr : outputAttrs)
        {
            outputPart.putAttribute(attr.getName(), attr);
        }

        return outputPart;
    }
                                                             
    /**
     * Returns handles for the family and each ancestor, self first and top-level last, with one
     * fetch per level. Example: D under C under A gives [D, C, A].
     */
    private static FamilyHandle[] getLineage(FamilyHandle family, IRepositoryItemService rSvc)
            throws TeamRepositoryException
    {
        ArrayList<FamilyHandle> lineage = new ArrayList<FamilyHandle>();
        FamilyHandle currFamily = family;
        while(true)
        {
            Family famObj = (Family)rSvc.fetchItem(currFamily, IRepositoryItemService.COMPLETE);
            lineage.add((FamilyHandle)famObj.getItemHandle());
            FamilyHandle parent = famObj.getParent();
            if (parent == null)
            {
                return lineage.toArray(new FamilyHandle[lineage.size()]);
            }
            currFamily = parent;
        }
    }

// Find types / characteristics
    private static FamilyHandle getTypeById(IQueryService qSvc,
                                            IProjectAreaHandle projectArea,
                                            int typeId,
                                            boolean throwIfNotFound,
                                            HashMap<Object, FamilyHandle> typeLookup)
                                           throws TeamRepositoryException
    {
        // Cached by Integer type id in the same map that getHandleFromTemplatePart keys by part.
        FamilyHandle famHandle = typeLookup.get(typeId);
        if (famHandle == null)
        {
            famHandle = getTypeById(qSvc, projectArea, typeId, throwIfNotFound);
            typeLookup.put(typeId, famHandle);
        }
        return famHandle;
    }
    
    /**
     * Process-wide cache keyed by the project area's UUID string followed directly by the numeric
     * type id; only the item id is stored, not a state.
     */
    private static ConcurrentHashMap<String, UUID> mapFamilyIdToItemId = new ConcurrentHashMap<>();
     
    public static void addFamilyIdToItemIdMapping(String projectAreaItemId, int id, UUID itemId)
    {
        // putIfAbsent keeps the first item id stored for a key and ignores any later one.
        mapFamilyIdToItemId.putIfAbsent(projectAreaItemId + id, itemId);
    }
    
    public static UUID getFamilyItemIdFRomFamilyIdAndProjectArea(String projectAreaItemId, int id)
    {
        return mapFamilyIdToItemId.get(projectAreaItemId + id);
    }
    
    /**
     * A cache hit returns a handle with no state id and makes no query. A miss queries by numeric
     * id and project area, and only exactly one match counts; the found item id is then cached for
     * later calls.
     */
    public static FamilyHandle getTypeById(IQueryService qSvc, IProjectAreaHandle projectArea, int id, boolean throwIfNotFound)
        throws TeamRepositoryException
    {
        UUID itemId = getFamilyItemIdFRomFamilyIdAndProjectArea(projectArea.getItemId().getUuidValue(), id);

        if(itemId != null)
        {
            return (FamilyHandle)ModeledItemTypes.FAMILY_ITEM_TYPE.createItemHandle(itemId, null);
        }
        
        BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery famQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(qModel);
        famQuery.filter(qModel.id()._eq(famQuery.newIntegerArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg())));
        IItemQueryPage famHandlePage = qSvc.queryItems(famQuery, new Object[]{ id, projectArea }, 1);
        if (famHandlePage.getResultSize() != 1)
        {
            if (throwIfNotFound)
            {
                throw new IllegalArgumentException(Messages.getClientString("Type_unknownTypeId", new Object[]{ id }));
            }
            return null;
        }

        FamilyHandle familyHandle = (FamilyHandle)famHandlePage.handlesAsArray()[0];
        
        addFamilyIdToItemIdMapping(projectArea.getItemId().getUuidValue(), id, familyHandle.getItemId());
        
        return familyHandle;
    }

    /**
     * A null parentType matches only families with no parent, so a name is unique per parent, not
     * per project area.
     */
    public static FamilyHandle getTypeByName(IQueryService qSvc, IProjectAreaHandle projectArea, String name, Family parentType, boolean throwIfNotFound) throws TeamRepositoryException
    {
        BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery famQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(qModel);
        ArrayList<Object> args = new ArrayList<Object>();
        IPredicate pred = qModel.name()._eq(famQuery.newStringArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg()));
        args.add(name);
        args.add(projectArea);
        if (parentType != null)
        {
            pred = pred._and(qModel.parent()._eq(famQuery.newItemHandleArg()));
            args.add(parentType);
        }
        else
        {
            pred = pred._and(qModel.parent()._isNull());
        }
        famQuery.filter(pred);
        IItemQueryPage famHandlePage = qSvc.queryItems(famQuery, args.toArray(new Object[args.size()]), 1);
        if (famHandlePage.getResultSize() != 1)
        {
            if (throwIfNotFound) 
            {
                throw new IllegalArgumentException(Messages.getClientString("Type_unknownTypeFQName", new Object[]{ name, parentType != null ? parentType.getName() : "" }));
            }
            return null;
        }
        return (FamilyHandle)famHandlePage.handlesAsArray()[0];
    }

    /**
     * Same shape as getTypeByName but matched on external id, again scoped to one parent or to
     * families with no parent.
     */
    public static FamilyHandle getTypeByExternalId(IQueryService qSvc, IProjectAreaHandle projectArea, String externalId, Family parentType, boolean throwIfNotFound) throws TeamRepositoryException
    {
        BaseFamilyQueryModel.FamilyQueryModel qModel = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery famQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(qModel);
        ArrayList<Object> args = new ArrayList<Object>();
        IPredicate pred = qModel.externalId()._eq(famQuery.newStringArg())._and(qModel.projectArea()._eq(famQuery.newItemHandleArg()));
        args.add(externalId);
        args.add(projectArea);
        if (parentType != null)
        {
            pred = pred._and(qModel.parent()._eq(famQuery.newItemHandleArg()));
            args.add(parentType);
        }
        else
        {
            pred = pred._and(qModel.parent()._isNull());
        }
        famQuery.filter(pred);
        IItemQueryPage famHandlePage = qSvc.queryItems(famQuery, args.toArray(new Object[args.size()]), 1);
        if (famHandlePage.getResultSize() != 1)
        {
            if (throwIfNotFound) 
            {
                throw new IllegalArgumentException(Messages.getClientString("Type_unknownExternalId", new Object[]{ externalId, parentType != null ? parentType.getName() : "" }));
            }
            return null;
        }
        return (FamilyHandle)famHandlePage.handlesAsArray()[0];
    }

    /**
     * Receives each family visited by forEachFamilyInTree, the starting family first.
     */
    public static interface IHierarchyCallback
    {
        public void register(FamilyHandle itemHandle);
    }

    /**
     * Breadth-first walk: registers the family, then fetches each level's non-purged children with
     * one in-list query over all parents of that level, and stops at the first empty level.
     * Example: A with children B and C and grandchild D under B registers A, B, C, D across three
     * queries.
     */
    public static void forEachFamilyInTree(FamilyHandle family, IHierarchyCallback callback, IRepositoryItemService rSvc, IQueryService qSvc) throws TeamRepositoryException
    {
        UUID familyId = family.getItemId();
        callback.register(family);

        BaseFamilyQueryModel.FamilyQueryModel model = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        UUID[] parents = new UUID[]{ familyId };

        while (true)
        {
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
            query.distinct();
            ArrayList<Object> params = new ArrayList<Object>();
            IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(model.parent().itemId(), parents, params, query)
                                 ._and(model.purged()._isFalse());
            query.filter(tmpPred);

            AllItemsCallback<Family> childrenCallback = new AllItemsCallback<Family>();
            
            QueryUtils.forEachMatchingItem(query, params.toArray(), qSvc, rSvc, childrenCallback);
        
            List<Family> childItems = childrenCallback.getItems();

            int numChildren = childItems.size();
            if (numChildren == 0)
            {
                return;
            }
            
            ArrayList<UUID> children = new ArrayList<UUID>(numChildren);
            for (Family child : childItems)
            {
                callback.register(child);
                children.add(child.getItemId());
            }
            parents = children.toArray(new UUID[numChildren]);
        }
    }

    // Vertical family of the type or of its nearest ancestor that has one; null for custom types
    private static VerticalFamily getVerticalFamilyById(IProjectAreaHandle projectArea,
                                                        int typeId,
                                                        IRepositoryItemService rSvc,
                                                        IQueryService qSvc) throws TeamRepositoryException
    {
        // A direct match for the type id is returned first; otherwise the parents are walked up
        // until one has a vertical family, and null is returned when the top-level family has none
        // either.
        VerticalFamily vFam = VerticalFamily.getById(typeId, qSvc, rSvc, projectArea);
        if (vFam != null)
        {
            return vFam;
        }
        Family currFam = (Family)rSvc.fetchItem(getTypeById(qSvc, projectArea, typeId, true), IRepositoryItemService.COMPLETE);
        do
        {
            FamilyHandle parentId = currFam.getParent();
            if (parentId == null)
            {
                return null;
            }
            currFam = (Family)rSvc.fetchItem(parentId, IRepositoryItemService.COMPLETE);
            vFam = VerticalFamily.getById(currFam.getId(), qSvc, rSvc, projectArea);
        }
        while (vFam == null);
        return vFam;
    }
    
    /**
     * Inner class so each result keeps the Type that found it; the full instance is fetched only
     * when toResolvedConfigPart is called.
     */
    public final class WrappedItem
    {
        public final AbstractInstanceHandle item;

        public ResolvedConfigurationPart toResolvedConfigPart(String[] resultAttributes) throws TeamRepositoryException
        {
            return Type.this.toResolvedConfigPart((AbstractInstance)m_rSvc.fetchItem(item, IRepositoryItemService.COMPLETE),
                                                  resultAttributes);
        }

        private WrappedItem(AbstractInstanceHandle item)
        {
            this.item = item;
        }
    }
    
    public static Iterable<WrappedItem> search(IProjectAreaHandle projectArea,
                                               SearchConfigurationPart part,
                                               ResourceVisibility optVisibility,
                                               UUID[] optExcludes,
                                               IRepositoryItemService rSvc,
                                               IQueryService qSvc,
                                               ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        // Same as the full form with no search-within restriction.
        return search(projectArea, part, optVisibility, optExcludes, null /* optSearchWithin */, rSvc, qSvc,
                catSvc);
    }

    /**
     * Runs hardened passes: each pass asks the type to add its predicates to the builder, stops
     * when the builder says so, adds exclude, search-within and visibility constraints, runs the
     * query and keeps only hits found in every pass so far. A pass with no remaining hits returns
     * the empty result at once. The surviving handles are then narrowed attribute by attribute
     * through the mediators and wrapped.
     */
    public static Iterable<WrappedItem> search(IProjectAreaHandle projectArea,
            SearchConfigurationPart part,
            ResourceVisibility optVisibility, UUID[] optExcludes,
            UUID[] optSearchWithin, IRepositoryItemService rSvc, IQueryService qSvc,
            ICatalogStorageService catSvc) throws TeamRepositoryException
    {
        Type type = getInstance(projectArea, part.getTypeId(), rSvc, qSvc, catSvc);
        VerticalFamily vertFam = type.m_vertFam;
        // A vertical family supplies its own search model; custom types search the generic
        // instance model.
        BaseAbstractInstanceQueryModel searchModel = vertFam == null ?
                BaseAbstractInstanceQueryModel.AbstractInstanceQueryModel.ROOT :
                (BaseAbstractInstanceQueryModel)vertFam.getSearchModel();

        HashMap<UUID, AbstractInstanceHandle> hardenedResultSet = new HashMap<UUID, AbstractInstanceHandle>();
        HardenedQueryBuilder builder = new HardenedQueryBuilder(searchModel);
        while (true)
        {
            type.storeHardenedPredicate(part, builder);
            
            if (builder.stop())
            {
                break;
            }

            IItemQuery query = builder.getQuery();

            if (optExcludes != null && optExcludes.length > 0) 
            {
                ArrayList<Object> params = new ArrayList<Object>(optExcludes.length);
                IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(searchModel.itemId(), optExcludes, params, query);
                for (Object param : params) 
                {
                	builder.appendParam(param);
                }
                // Excluded ids are applied as a negated in-list on the instance item id.
                builder.andPred(tmpPred._not());
            }
            
            if (optSearchWithin != null && optSearchWithin.length > 0) 
            {
                ArrayList<Object> params = new ArrayList<Object>(optSearchWithin.length);
                IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(searchModel.itemId(), optSearchWithin, params, query);
                for (Object param : params)
                {
                	builder.appendParam(param);
                }
                builder.andPred(tmpPred);
            }

            if (optVisibility != null)
            {
                // Visibility is compared with the enum's stored repository value.
                builder.andPred(searchModel.visibility()._eq(query.newLongArg()));
                builder.appendParam(optVisibility.getRepoValue());
            }
            
            final HashMap<UUID, AbstractInstanceHandle> overallResultSet = hardenedResultSet;
            // An empty pass returns early, so the overall set is empty only before the first pass.
            // Example: pass 1 hits {a, b, c} and pass 2 hits {b, c, d}, leaving {b, c}.
            final boolean firstScan = overallResultSet.size() == 0;

            final HashMap<UUID, AbstractInstanceHandle> currentResultSet = new HashMap<UUID, AbstractInstanceHandle>();
            
            builder.query(type.m_qSvc,
                new AbstractItemHandleCallback<AbstractInstanceHandle>()
                {
                    @Override
                    public boolean register(AbstractInstanceHandle item) throws TeamRepositoryException
                    {
                        UUID id = item.getItemId();
                        if (firstScan || overallResultSet.containsKey(id))
                        {
                            // 1st pass keeps every hit, later passes keep only hits from the previous pass
                            currentResultSet.put(id, item);
                        }
                        return true;
                    }
                });

            if (currentResultSet.size() == 0)
            {
                return EMPTY_RESULT;
            }
            hardenedResultSet = currentResultSet;
            // The next builder carries what this one recorded to the following pass.
            builder = builder.next();
        }
        
        // Non-hardened constraints are applied in memory to the handles the passes left.
        Collection<AbstractInstanceHandle> filteredHandles = type.filter(hardenedResultSet.values(), part);
        
        int numResults = filteredHandles == null ? 0 : filteredHandles.size();

        if (numResults == 0)
        {
            return EMPTY_RESULT;
        }
        ArrayList<WrappedItem> results = new ArrayList<WrappedItem>(numResults);
        for (AbstractInstanceHandle item : filteredHandles)
        {
            results.add(type.new WrappedItem(item));
        }
        return results;
    }

    /**
     * Runs the handles through each usable attribute's mediator filter, one search value at a
     * time, so every value of every attribute must let an instance through. Returns early when a
     * step leaves null or an empty collection.
     */
    private final Collection<AbstractInstanceHandle> filter(Collection<AbstractInstanceHandle> initialHandles,
                                                            SearchConfigurationPart part) throws TeamRepositoryException
    {
        Iterator<String> attributeNames = part.getAttributesKeysAsIterator();
        IProjectAreaHandle projectArea = m_family.getProjectArea();
        Collection<AbstractInstanceHandle> currentResults = initialHandles;
        while (attributeNames.hasNext())
        {
            String attributeName = attributeNames.next();
            com.ibm.rational.test.lm.catalog.configuration.Attribute attribute = part.getAttribute(attributeName);

            if (skipSearchAttribute(attribute))
            {
                continue;
            }

            AttributeMediator attrMediator = AttributeMediator
                    .getVisibleInheritedMediator(projectArea, m_family,
                    		m_vertFam, m_familyAndParents, attributeName,
                            m_rSvc, m_qSvc, m_catSvc);
            if (attrMediator == null)
            {
                continue;
            }

            for (Object searchValue : attribute.getValues())
            {
                currentResults = attrMediator.filter(currentResults,
                        projectArea, searchValue);
                if (currentResults == null || currentResults.size() == 0)
                {
                    return currentResults;
                }
            }
        }
        return currentResults;
    }

    /**
     * Issues internal ids for lab resources; null until initializeIdGenerators runs.
     */
    private static IdGenerator g_idGenerator;
    /**
     * Issues numeric family ids; null until initializeIdGenerators runs.
     */
    private static IdGenerator g_typeIdGenerator;

    /**
     * Creates each generator only once, so later calls, even with another service, leave the first
     * generators in place. The two use separate names and count on the lab resource internal id
     * and the family id fields.
     */
    public static void initializeIdGenerators(IDistributedOperationService distOpSvc)
    {
        if (g_idGenerator == null)
        {
            g_idGenerator = new IdGenerator(distOpSvc, Type.class.getName(), BaseLabResourceQueryModel.LabResourceQueryModel.ROOT, LmPackage.eINSTANCE.getLabResource_InternalId().getName());
        }
        if (g_typeIdGenerator == null)
        {
            g_typeIdGenerator = new IdGenerator(distOpSvc, Type.class.getName() + ".2", BaseFamilyQueryModel.FamilyQueryModel.ROOT, LmPackage.eINSTANCE.getFamily_Id().getName());
        }
    }
    
    /**
     * Filled by the first full or filtered read in toResolvedConfigPart and reused by later reads
     * on the same Type, under a lock on the map.
     */
    private final HashMap<String, Attribute> m_cachedVisibleInheritedAttrs = new HashMap<String, Attribute>();
    /**
     * Shared logger for the error reports written before each thrown TeamRepositoryException.
     */
    private final static ILogger g_logger =  RlmLogger.getLogger("com.ibm.rational.test.lm.service");
}

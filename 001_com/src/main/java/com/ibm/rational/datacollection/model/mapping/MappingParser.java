/*
 * Builds the in-memory mapping model kept in MapGroupStorage from a Jena RDF model that describes
 * data-collection mappings in R2RML terms. parseRDFToMapGroupMap resets the storage and then runs
 * ordered passes: base resource groups first, then resource groups attached to them, then one map
 * group per resource that carries a table-map or pure-SQL property. Each map group hands its child
 * table maps to parseResourceInfo and parseTableMap, which recurse into referenced, depended and
 * partition tables. All of these calls share a cache of finished TableMapping objects keyed by
 * local name, plus shared lists that give one ResourceInfo or Predicate object per definition.
 * Column transform text is then reduced to a function name plus an ordered list of referred
 * objects, through a family of small pattern-based parsers.
 */
package com.ibm.rational.datacollection.model.mapping;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Parameter;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceInfo;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;
import com.ibm.rational.datacollection.model.vocabulary.R2RML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;

/**
 * Static parsing helpers only, with no fields of its own. Every piece of shared state is either
 * passed down as a parameter or held in MapGroupStorage, so the parse methods must only be driven
 * through parseRDFToMapGroupMap or the public parseParameters.
 */
public class MappingParser
{
    /**
     * Entry point that rebuilds the whole mapping model from one RDF model. dbType picks which
     * vendor-specific SQL text, where present, replaces the default statement in logical tables,
     * pure SQL and DB transforms. The base group pass must come first, because resource infos and
     * resource groups look up their base group by local name in brgMap, and a missing link raises
     * a ModelException.
     */
    public static void parseRDFToMapGroupMap(Model rdfModel, DBType dbType) throws ModelException
    {
        // Init ModelStorage
        MapGroupStorage.initMapGroupStorage();
        // Clearing after init drops map groups from any earlier parse, so parseMapGroup never
        // returns a stale group that happens to share a local name with one in this model.
        MapGroupStorage.clearMapGroupStorage();

        // Entries put into this map by the passes below are the ones that later resource infos and
        // resource groups resolve their base groups against.
        ConcurrentMap<String, BaseResourceGroup> brgMap = MapGroupStorage.getBaseResourceGroupMap();

        // Parse the Base Resource Group
        ResIterator rdfIt = rdfModel.listResourcesWithProperty(Common.DCTERMS_TITLE_PROP);
        Resource rdfResource = null;
        // Every resource with a title is offered here, including map groups and resource groups;
        // parseBaseResourceGroupToMap keeps only resources typed as BaseResourceGroup and ignores
        // the rest.
        while(rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseBaseResourceGroupToMap(brgMap, rdfResource);
        }

        // Parse the Resource Group
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_BASEURL_PROP);
        // Any resource that has a base URL is treated as a resource group candidate.
        // parseResourceGroupToBRG attaches it to its linked base group, and creates that base
        // group if the first pass did not already register it.
        while(rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseResourceGroupToBRG(brgMap, rdfResource);
        }

        // Parse the Map Group
        LinkedHashMap<String, TableMapping> tableMaps = new LinkedHashMap<String, TableMapping>();
        // Shared across every map group in this parse. tableMaps caches parsed table mappings by
        // local name. tableResourceMaps lists the ResourceInfos of each table by map URI.
        // tempResources and tempPredicates make equal definitions seen in different tables resolve
        // to one shared object.
        Map<String, List<ResourceInfo>> tableResourceMaps = new HashMap<String, List<ResourceInfo>>();
        List<ResourceInfo> tempResources = new ArrayList<ResourceInfo>();
        List<Predicate> tempPredicates = new ArrayList<Predicate>();

        // The subjects holding a table-map property are the map groups themselves. A group that
        // has several kinds of table map appears in several of these passes, but every call after
        // the first returns the already stored group.
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_ODSTABLEMAP_PROP);
        while (rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            // The return value is not needed, because parseMapGroup registers each group in
            // MapGroupStorage before it parses the group's children.
            parseMapGroup(brgMap, tableMaps, tableResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
        }

        // Same pass for groups holding dimension table maps; a group already built by the ODS pass
        // is returned unchanged.
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_DIMENSIONTABLEMAP_PROP);
        while (rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseMapGroup(brgMap, tableMaps, tableResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
        }

        // Same pass for groups holding fact table maps.
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_FACTTABLEMAP_PROP);
        while (rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseMapGroup(brgMap, tableMaps, tableResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
        }

        // Same pass for groups holding history table maps.
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_HISTORYTABLEMAP_PROP);
        while (rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseMapGroup(brgMap, tableMaps, tableResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
        }

        // Groups with pure SQL children become SQLMapGroups rather than table-based groups, as
        // decided inside parseMapGroup.
        rdfIt = rdfModel.listResourcesWithProperty(DataCollectionService.DCC_PURESQL_PROP);
        while (rdfIt.hasNext())
        {
            rdfResource = (Resource) rdfIt.next();

            parseMapGroup(brgMap, tableMaps, tableResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
        }

        // The caches only serve this parse. After these calls the finished model exists only
        // through MapGroupStorage and the objects it references.
        tableMaps.clear();
        tableResourceMaps.clear();
        tempResources.clear();
        tempPredicates.clear();

        tableMaps = null;
        tableResourceMaps = null;
        tempResources = null;
        tempPredicates = null;
    }

    /**
     * Returns the MapGroup for one RDF resource, keyed by its local name, and builds it when it is
     * not yet stored. A group that has any pure SQL child is built as an SQLMapGroup from those
     * children. Any other group is built from its ODS, dimension, fact and history table maps, in
     * that order. Dependencies are then resolved to other map groups, and parsed recursively when
     * missing. Returns null only for a null resource.
     */
    private static MapGroup parseMapGroup(Map<String, BaseResourceGroup> brgMap, LinkedHashMap<String, TableMapping> tableMaps,
            Map<String, List<ResourceInfo>> tableResourceMaps, Resource mgResource, DBType dbType, List<ResourceInfo> tempResources,
            List<Predicate> tempPredicates) throws ModelException
    {
        MapGroup result = null;

        if (mgResource == null)
        {
            return result;
        }

        // Title, version and schedule are read before the cache check, but they are applied only
        // to a newly created group; a stored group keeps its first values.
        String title = RDFUtil.getPropertyValue(mgResource, Common.DCTERMS_TITLE_PROP);
        String name = mgResource.getLocalName();
        String version = RDFUtil.getPropertyValue(mgResource, DataCollectionService.DCC_VERSION_PROP);
        String schedule = RDFUtil.getPropertyValue(mgResource, DataCollectionService.DCC_SCHEDULE_PROP);

        // The lookup is by local name alone, so two resources in different namespaces with the
        // same local name map to one group.
        MapGroup mg = MapGroupStorage.getMapGroup(name);

        boolean isPure = false;
        // A single pure SQL child is enough to make the whole group pure; any table map children
        // it also has are then not parsed.
        List<Resource> pureResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_PURESQL_PROP);
        if (pureResources != null && pureResources.size() > 0)
        {
            isPure = true;
        }

        // Returning the stored group makes repeat visits cheap and ends dependency recursion,
        // because a group is stored before its children and dependencies are parsed. For example,
        // if A depends on B and B depends on A, parsing B finds A already stored.
        if (mg != null)
        {
            return mg;
        }

        // The kind of group is chosen once, at creation, from the pure SQL check above.
        if (isPure)
        {
            mg = ModelUtil.createSQLMapGroup(name);
        }
        else
        {
            mg = ModelUtil.createMapGroup(name);
        }

        mg.setTitle(title);
        mg.setVersion(version);
        mg.setSchedule(schedule);

        // Storing the group at this point, before its children are parsed, is what lets cyclic
        // dependencies terminate.
        MapGroupStorage.putMapGroup(mg);

        if (isPure)
        {
            parseSQLMapGroup(mgResource, pureResources, mg, dbType);
        }
        else
        {
            // collect the ODS, dimension, fact and history table maps
            List<Resource> tableResources = new ArrayList<Resource>();

            // Children are collected in ODS, dimension, fact, history order. That order is the
            // order in which top-level table mappings and their resources are appended to the
            // group, unless a reference from an earlier sibling has already parsed a later one.
            List<Resource> odsResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_ODSTABLEMAP_PROP);
            if (odsResources != null && odsResources.size() > 0)
            {
                tableResources.addAll(odsResources);
            }

            List<Resource> dimensionResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_DIMENSIONTABLEMAP_PROP);
            if (dimensionResources != null && dimensionResources.size() > 0)
            {
                tableResources.addAll(dimensionResources);
            }

            List<Resource> factResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_FACTTABLEMAP_PROP);
            if (factResources != null && factResources.size() > 0)
            {
                tableResources.addAll(factResources);
            }

            List<Resource> historyResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_HISTORYTABLEMAP_PROP);
            if (historyResources != null && historyResources.size() > 0)
            {
                tableResources.addAll(historyResources);
            }

            // The full sibling list is passed along so that parseResourceInfo can tell whether a
            // table is a direct child of this group, which decides whether its base groups join
            // the group.
            if (tableResources != null && tableResources.size() > 0)
            {
                for (Resource tableResource : tableResources)
                {
                    // The last argument, parentResources, is null for a top-level table, so its
                    // resources are appended to base group lists rather than inserted before a
                    // parent.
                    TableMapping tm = parseResourceInfo(brgMap, tableMaps, tableResourceMaps, mg, tableResource, tableResources,
                            tempResources, tempPredicates, dbType, null);

                    if (tm != null)
                    {
                        List<TableMapping> containedTableMappings = mg.getContainedTableMappings();

                        // The contains check keeps a table listed twice, or already added, from
                        // appearing twice in the group.
                        if (!containedTableMappings.contains(tm))
                        {
                            containedTableMappings.add(tm);
                        }

                        // tableResourceMaps is filled by parseTableMap under the table's map URI.
                        // A table first parsed for another group still yields its recorded
                        // resources here, so each group that lists it gets them.
                        String tableKey = tm.getMapURI();
                        // The resources of referenced tables are not copied here; only those
                        // recorded under the direct child's own map URI are.
                        List<ResourceInfo> resources = tableResourceMaps.get(tableKey);
                        if (resources != null)
                        {
                            for (ResourceInfo resource : resources)
                            {
                                List<ResourceInfo> targetResources = mg.getContainedResources();

                                if (!targetResources.contains(resource))
                                {
                                    targetResources.add(resource);
                                }
                            }
                        }
                    }
                }
            }
        }

        // for build dependency resources
        List<Resource> dependedResources = RDFUtil.getChildResources(mgResource, DataCollectionService.DCC_DEPENDENCY_PROP);
        // Dependencies are other map groups that this group needs, resolved by local name.
        if (dependedResources != null && dependedResources.size() > 0)
        {
            for (Resource dependedResource : dependedResources)
            {
                String dependedName = dependedResource.getLocalName();
                // A dependency not yet stored is parsed at once with the same caches, even if its
                // own pass has not reached it yet.
                MapGroup dependedMG = MapGroupStorage.getMapGroup(dependedName);
                if (dependedMG == null)
                {
                    dependedMG = parseMapGroup(brgMap, tableMaps, tableResourceMaps, dependedResource, dbType, tempResources,
                            tempPredicates);
                }

                // The contains check stops the same dependency from being listed twice when it is
                // named more than once.
                if (dependedMG != null && !mg.getDependedMapGroups().contains(dependedMG))
                {
                    mg.getDependedMapGroups().add(dependedMG);
                }
            }
        }

        result = mg;

        return result;
    }

    /**
     * Adds one Parameter built from a name, a value and an optional local transform. It is used
     * for resource group and SQL map group parameters. A null list or an empty name is ignored.
     * The transform is analyzed with a null column, so only the column-free functions getparameter
     * and getdcclastmodifiedtime extract anything; the other function parsers return at once on a
     * null column and leave the statement as written.
     */
    public static void parseParameters(List<Parameter> parameters, String paraName, String paraValue, String localTransform)
            throws ModelException
    {
        if (parameters == null || paraName == null || paraName.length() == 0)
        {
            return;
        }

        Transformation transform = null;

        if (localTransform != null)
        {
            // The text is trimmed so that the prefix tests in analyzeLocalTransform see the
            // function name as the first characters.
            transform = ModelUtil.createTransformation(TransformType.LOCAL, localTransform.trim());
            analyzeLocalTransform(transform, null);
        }

        // A transform of null is passed on as is when the parameter has no local transform.
        Parameter rgParameter = ModelUtil.createParameter(paraName, paraValue, transform);

        // The contains check keeps a parameter that is already present from being added again.
        if (!parameters.contains(rgParameter))
        {
            parameters.add(rgParameter);
        }
    }

    /**
     * Fills an SQLMapGroup with one PureSQL per pure SQL child, named by the child's local name,
     * with its statement chosen for dgType, and then reads the group-level parameters. Returns
     * without change for a group that is not an SQLMapGroup or has no pure SQL children.
     */
    private static void parseSQLMapGroup(Resource mgResource, List<Resource> pureResources, MapGroup mg, DBType dgType)
            throws ModelException
    {
        if (mg == null || !(mg instanceof SQLMapGroup) || mgResource == null || pureResources == null || pureResources.size() == 0)
        {
            return;
        }

        SQLMapGroup sqlMG = (SQLMapGroup) mg;

        // for pure SQL statements
        for (Resource pureResource : pureResources)
        {
            String localName = pureResource.getLocalName();

            // The pure SQL resource is itself handed to parseSQLQuery as the logical table, so its
            // own sqlQuery child holds the default and vendor statements.
            String statement = parseSQLQuery(pureResource, dgType);

            PureSQL pureSQL = ModelUtil.createPureSQL(localName, statement);

            if (!sqlMG.getPureSQLs().contains(pureSQL))
            {
                sqlMG.getPureSQLs().add(pureSQL);
            }
        }

        // for parameters
        parseParameters(sqlMG.getParameters(), mgResource);
    }

    /**
     * Registers the resource infos of one table map with their base groups and then returns the
     * table's mapping, from tableMaps when cached or by calling parseTableMap. Resource infos are
     * processed on every visit, including cached ones, so each path that reaches a table adds its
     * resources to the base groups. A resource info without a resolvable base group link stops the
     * whole parse with a ModelException. parentResources, when not null, lists the resources of
     * the table that referenced this one, and is used to order the new resources before them.
     */
    private static TableMapping parseResourceInfo(Map<String, BaseResourceGroup> brgMap,
            LinkedHashMap<String, TableMapping> tableMaps, Map<String, List<ResourceInfo>> tableResourceMaps, MapGroup mg,
            Resource tableResource, List<Resource> tableResources, List<ResourceInfo> tempResources,
            List<Predicate> tempPredicates, DBType dbType, List<ResourceInfo> parentResources) throws ModelException
    {
        TableMapping tm = null;

        // Null inputs yield null, and callers skip null mappings.
        if (tableResource == null || mg == null || brgMap == null || tableMaps == null)
        {
            return tm;
        }

        // The cache is read before the resource infos are handled, but the cached mapping is
        // returned only after them, as noted above.
        String key = tableResource.getLocalName();
        tm = (TableMapping) tableMaps.get(key);

        List<Resource> rdfResources = RDFUtil.getChildResources(tableResource, DataCollectionService.DCC_RESOURCEINFO_PROP);

        // Holds this table's ResourceInfo objects in child order. It becomes the table's resources
        // in parseTableMap and the parentResources of any table this one references.
        List<ResourceInfo> tempResourceInfos = new ArrayList<ResourceInfo>();

        if (rdfResources != null)
        {
            for (Resource rdfResource : rdfResources)
            {
                if (rdfResource == null)
                {
                    continue;
                }

                ResourceInfo resource = null;

                // The local name is the identity of a resource info. If another table defines one
                // with the same local name, the first created object is reused and the later URL,
                // xpath, SQL and flags are not read into it.
                String resourceURI = rdfResource.getLocalName();
                String relativeURL = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_RELATIVEURL_PROP);
                String baseXPath = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_BASEXPATH_PROP);

                Resource logicResource = RDFUtil.getPropertyResource(rdfResource, R2RML.RR_LOGICALTABLE_PROP);
                // The resource's own logical table SQL is chosen for dbType in the same way as any
                // logical table.
                String statement = parseSQLQuery(logicResource, dbType);

                String strExecutionOrder = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_EXECUTIONORDER_PROP);
                String strFullLoad = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_FULLLOAD_PROP);

                String strLargeResource = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_LARGERESOURCE_PROP);

                String strVersion = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCC_VERSION_PROP);

                // get the brg for resource info
                List<BaseResourceGroup> containedBRGs = mg.getBaseResourceGroups();
                // Holds the distinct base groups this resource links to, in link order, without
                // regard to whether the table is a direct child of the map group.
                List<BaseResourceGroup> linkedBRGs = new ArrayList<BaseResourceGroup>();

                // An empty or missing base group link falls through to the else branch, which
                // throws.
                List<Resource> brgRDFResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCC_BASERESOURCEGROUP_PROP);
                if (brgRDFResources != null && brgRDFResources.size() != 0)
                {
                    for (Resource brgRDFResource : brgRDFResources)
                    {
                        String brgKey = brgRDFResource.getLocalName();

                        BaseResourceGroup brg = (BaseResourceGroup) brgMap.get(brgKey);

                        // The base group joins the map group's list only when this table is a
                        // direct child of the group. A table reached only through a reference adds
                        // its resources to the base group, but not the base group to this map
                        // group.
                        if (brg != null && !containedBRGs.contains(brg) && tableResources.contains(tableResource))
                        {
                            containedBRGs.add(brg);
                        }

                        // A link to a name missing from brgMap is skipped here; the resource is
                        // then added only to the base groups that did resolve.
                        if (brg != null && !linkedBRGs.contains(brg))
                        {
                            linkedBRGs.add(brg);
                        }
                    }

                    // The resource is added to each linked base group's resource list. The lookup
                    // inside the loop finds the object created in the first iteration, so every
                    // base group shares one ResourceInfo.
                    for (BaseResourceGroup linkedBRG : linkedBRGs)
                    {
                        List<ResourceInfo> brgResources = linkedBRG.getResources();

                        // tempResources spans all map groups, so a resource info seen for any
                        // earlier table is reused here.
                        resource = ModelUtil.getResourceByLocalName(tempResources, resourceURI);

                        if (resource == null)
                        {
                            resource = ModelUtil.createResource(resourceURI, relativeURL, baseXPath, statement, strExecutionOrder,
                                    strFullLoad, strLargeResource, strVersion);

                            tempResources.add(resource);
                        }

                        // A resource already listed in a base group keeps its place and is not
                        // moved.
                        if (!brgResources.contains(resource))
                        {
                            // For a referenced table the new resource goes just before the
                            // earliest parent resource in the base group list, so resources of a
                            // referenced table come ahead of the resources that refer to it.
                            // Example: list [R1, P2, P3] with parents P3 and P2 gives index 1, and
                            // the result is [R1, New, P2, P3]. With no parent in the list, the
                            // resource is appended.
                            int index = -1;

                            // If the resource is itself one of the parents, no position is
                            // searched and it is appended.
                            if (parentResources != null && !parentResources.contains(resource))
                            {
                                for (ResourceInfo parentResource : parentResources)
                                {
                                    int tempIndex = brgResources.indexOf(parentResource);
                                    if (tempIndex > -1)
                                    {
                                        // The lowest index among the parents found is kept; the
                                        // equality case changes nothing.
                                        if (index == -1 || tempIndex <= index)
                                        {
                                            index = tempIndex;
                                        }
                                    }
                                }
                            }

                            if (index > -1)
                            {
                                brgResources.add(index, resource);
                            }
                            else
                            {
                                brgResources.add(resource);
                            }
                        }
                    }

                    // All loop iterations resolve the same local name in tempResources, so this
                    // records the one shared ResourceInfo for this child.
                    tempResourceInfos.add(resource);
                }
                else
                {
                    // The two errors differ in whether the link property has any value at all:
                    // when it does, the values are reported as base groups not found, and
                    // otherwise the link is reported as empty.
                    List<String> linkBRGStrs = RDFUtil.getPropertyValueList(rdfResource, DataCollectionService.DCC_BASERESOURCEGROUP_PROP);
                    ModelException me = null;
                    if (linkBRGStrs != null && linkBRGStrs.size() != 0)
                    {
                        me = new ModelException("MAPPINGPARSER_ERROR_RESOURCE_BASERG_NOTFOUND", new Object[] { linkBRGStrs, rdfResource });
                    }
                    else
                    {
                        me = new ModelException("MAPPINGPARSER_ERROR_RESOURCE_BASERG_EMPTY", new Object[] { rdfResource });
                    }

                    throw me;
                }
            }
        }

        // A cached mapping is returned without being parsed again, after its resources were
        // registered above.
        if (tm != null)
        {
            return tm;
        }

        // The rdf:type value is passed through parseTableMap to ModelUtil.createTableMapping
        // together with the table details.
        String type = RDFUtil.getPropertyValue(tableResource, Common.RDF_TYPE_PROP);

        // tempResourceInfos becomes the resources argument, and so the parentResources of any
        // table that this one references.
        tm = parseTableMap(brgMap, tableMaps, tableResourceMaps, mg, tempResources, tempResourceInfos, tableResource, tableResources,
                tempPredicates, dbType, type);

        return tm;
    }

    /**
     * Returns the SQL statement of a logical table for dbType, or null when there is no logical
     * table. The default statement under sqlQuery is read first, and then a vendor statement
     * replaces it when it is not blank. Example: a default of SELECT A FROM T with an empty Oracle
     * entry yields the default for ORACLE. DERBY and DERBYCLIENT share one vendor property, and
     * any other DBType keeps the default.
     */
    private static String parseSQLQuery(Resource logicResource, DBType dbType)
    {
        String result = null;
        if (logicResource == null)
            return result;

        // The sqlQuery child holds both the default and the vendor-specific statement values.
        Resource sqlResource = RDFUtil.getPropertyResource(logicResource, R2RML.RR_SQLQUERY_PROP);

        if (sqlResource != null)
        {
            // first parse common statement
            result = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_DEFAULT_PROP);
        }

        // Comparing ordinals gives the same result as comparing the enum constants directly.
        String tempStatement = null;
        // parse db specific statement to overwrite common statement
        if (DBType.ORACLE.ordinal() == dbType.ordinal())
        {
            tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_ORACLE_PROP);
        }
        else if (DBType.DB2Z.ordinal() == dbType.ordinal())
        {
            tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_DB2Z_PROP);
        }
        else if (DBType.DB2I.ordinal() == dbType.ordinal())
        {
            tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_DB2I_PROP);
        }
        else if (DBType.SQLSERVER.ordinal() == dbType.ordinal())
        {
            tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_SQLSERVER_PROP);
        } 
        else if (DBType.DERBY.ordinal() == dbType.ordinal() || DBType.DERBYCLIENT.ordinal() == dbType.ordinal())
        {
            tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCC_DBTRANSFORM_DERBY_PROP);
        }

        // A whitespace-only vendor statement does not replace the default.
        if (tempStatement != null && tempStatement.trim().length() > 0)
        {
            result = tempStatement;
        }

        // In T-SQL a common table expression must follow a statement terminator when it is not the
        // first statement in a batch. So for SQL Server, text starting with WITH is given a
        // leading " ; ", for example WITH t AS (...) SELECT ... becomes " ; WITH t AS (...) SELECT
        // ...".
        if (DBType.SQLSERVER.ordinal() == dbType.ordinal())
        {
            // The test trims and lower-cases only a copy; the stored statement keeps its original
            // spacing and case.
            if (result != null && result.trim().toLowerCase().startsWith("with"))
                result = new StringBuilder(" ; ").append(result).toString();
        }

        return result;
    }

    /**
     * Builds the TableMapping for one table map, with no cache check of its own, and caches it in
     * tableMaps at the end. The logical table's tableInfo must give a schema and a table name, or
     * a ModelException is thrown. The subject map and every predicate-object map become column
     * mappings. Column transforms are analyzed only after all columns exist. Finally each of the
     * table's resources is linked to the mapping and recorded in tableResourceMaps under the map
     * URI.
     */
    private static TableMapping parseTableMap(Map<String, BaseResourceGroup> brgMap, LinkedHashMap<String, TableMapping> tableMaps,
            Map<String, List<ResourceInfo>> tableResourceMaps, MapGroup mg, List<ResourceInfo> tempResources,
            List<ResourceInfo> resources, Resource tableResource, List<Resource> tableResources, List<Predicate> tempPredicates,
            DBType dbType, String type) throws ModelException
    {
        TableMapping tm = null;

        if (tableResource == null)
            return tm;

        String tmMapURI = tableResource.getLocalName();

        // The logical table holds the tableInfo, delivery key, delivery type, lock flag and
        // dependency links, while execution order and the column maps sit on the table map itself.
        Resource logicTable = RDFUtil.getPropertyResource(tableResource, R2RML.RR_LOGICALTABLE_PROP);

        // tableInforR may be absent. The checks below then throw, provided the lookups return
        // nothing for a missing resource.
        Resource tableInforR = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCC_TABLEINFO_PROP);
        String schemaName = RDFUtil.getPropertyValue(tableInforR, DataCollectionService.DCC_SCHEMANAME_PROP);
        String tableName = RDFUtil.getPropertyValue(tableInforR, DataCollectionService.DCC_TABLENAME_PROP);

        // The error argument names the logical table or tableInfo value, so the message points at
        // the table map that is missing its schema.
        if (schemaName == null || schemaName.length() == 0)
        {
            String logResource = null;
            if (logicTable == null)
            {
                logResource = RDFUtil.getPropertyValue(tableResource, R2RML.RR_LOGICALTABLE_PROP);
            }
            else
            {
                logResource = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCC_TABLEINFO_PROP);
            }

            throw new ModelException("MAPPINGPARSER_ERROR_TABLE_SCHEMA_EMPTY", new Object[] { logResource });
        }

        // Same reporting rule as for the schema, applied to a missing or empty table name.
        if (tableName == null || tableName.length() == 0)
        {
            String logResource = null;
            if (logicTable == null)
            {
                logResource = RDFUtil.getPropertyValue(tableResource, R2RML.RR_LOGICALTABLE_PROP);
            }
            else
            {
                logResource = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCC_TABLEINFO_PROP);
            }

            throw new ModelException("MAPPINGPARSER_ERROR_TABLE_NAME_EMPTY", new Object[] { logResource });
        }

        // system predicate for surrogateKey
        Resource surrogateResource = RDFUtil.getPropertyResource(tableInforR, DataCollectionService.DCC_SURROGATEKEY_PROP);
        // The surrogate key column stays null when tableInfo has no surrogateKey resource.
        String surrogateKey = null;
        if (surrogateResource != null)
        {
            surrogateKey = RDFUtil.getPropertyValue(surrogateResource, DataCollectionService.DCC_COLUMN_PROP);
        }

        // create TableMapping
        schemaName = StringUtil.getDBSchema(schemaName);
        // The schema has already been normalized by StringUtil.getDBSchema, so the mapping stores
        // the normalized form.
        tm = ModelUtil.createTableMapping(tableName, schemaName, type, surrogateKey, tmMapURI);

        // for deliveryKey
        Resource deliveryKeyR = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCC_DELIVERYKEY_PROP);
        // These are column names. isDeliveryKey later compares each column mapping's name against
        // this list.
        List<String> deliveryKeys = RDFUtil.getPropertyValueList(deliveryKeyR, R2RML.RR_COLUMN_PROP);

        // for TableDeliveryType
        String deliveryTypeStr = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCC_DELIVERY_TYPE_PROP);
        // The delivery type text is converted by RDFUtil before it is set on the mapping.
        DeliveryType deliveryType = RDFUtil.getTableDeliveryTypeFromString(deliveryTypeStr);
        tm.setDeliveryType(deliveryType);

        // for ExecutionOrder
        String strExecutionOrder = RDFUtil.getPropertyValue(tableResource, DataCollectionService.DCC_EXECUTIONORDER_PROP);
        // With no executionOrder value the mapping keeps its default. Text that is not an integer
        // makes Integer.parseInt throw NumberFormatException, which is not turned into a
        // ModelException.
        if (strExecutionOrder != null)
        {
            int executionOrder = Integer.parseInt(strExecutionOrder);
            tm.setExecutionOrder(executionOrder);
        }

        // for NeedLock
        String needLockStr = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCC_NEEDLOCK_PROP);
        // Only the text TRUE, in any case, sets the lock flag; any other value leaves the default.
        if (needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
            tm.setNeedLock(true);

        // for depended or partition table
        if (tm instanceof DimensionTableMapping)
        {
            // for depended dimension table
            Resource dependedTableResource = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCC_DEPENDENCY_PROP);
            // A dimension table may depend on another dimension table map, resolved by local name.
            // If it is not yet cached, it is parsed here with this table's resources as parents,
            // so its resources are ordered before them.
            if (dependedTableResource != null)
            {
                String dependedKey = dependedTableResource.getLocalName();
                TableMapping dependedTable = (TableMapping)tableMaps.get(dependedKey);
                // A null local name from a blank node skips the recursion, and the cache lookup
                // with that key decides the result.
                if (dependedTable == null && dependedKey != null)
                {
                    // This mapping is put into tableMaps only at the end of this method, so a
                    // table that depends on itself must be matched here. Otherwise it would be
                    // parsed again from the start.
                    if(!dependedKey.equals(tm.getMapURI()))
                    {
                        dependedTable = parseResourceInfo(brgMap, tableMaps, tableResourceMaps, mg, dependedTableResource, tableResources,
                                tempResources, tempPredicates, dbType, resources);
                    }
                    else
                    {
                        dependedTable = tm;
                    }
                    
                }

                // The dependency is set only when the target is also a DimensionTableMapping; a
                // link to any other kind of table is ignored without error.
                if (dependedTable != null && dependedTable instanceof DimensionTableMapping)
                    ((DimensionTableMapping) tm).setDependedTableMapping((DimensionTableMapping) dependedTable);
            }
        }
        else if (tm instanceof FactTableMapping)
        {
            Resource partitionTableResource = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCC_PARTITIONTABLE_PROP);
            if (partitionTableResource != null)
            {
                String partitionKey = partitionTableResource.getLocalName();
                TableMapping partitionTable = (TableMapping)tableMaps.get(partitionKey);
                // Partition tables follow the same rules as dimension dependencies: cache first,
                // self-reference matched directly, otherwise parsed with this table's resources as
                // parents.
                if (partitionTable == null && partitionKey != null)
                {
                    if(!partitionKey.equals(tm.getMapURI()))
                    {
                        partitionTable = parseResourceInfo(brgMap, tableMaps, tableResourceMaps, mg, partitionTableResource, tableResources,
                                tempResources, tempPredicates, dbType, resources);
                    }
                    else
                    {
                        partitionTable = tm;
                    }
                    
                }

                // The partition is set only when the target is also a FactTableMapping.
                if (partitionTable != null && partitionTable instanceof FactTableMapping)
                    ((FactTableMapping) tm).setPartitionTableMapping((FactTableMapping) partitionTable);
            }
        }

        // for SubjectMap
        Resource subjetResource = RDFUtil.getPropertyResource(tableResource, R2RML.RR_SUBJECTMAP_PROP);
        // The subject map is parsed with isSubject true, so column and predicate are read from the
        // subject map itself. addReffedFilter is also true, so filters of a referred table are
        // copied onto its column.
        parseSubjectAndPredicateObjectMap(brgMap, tableMaps, tableResourceMaps, mg, tableResources, tempResources, tempPredicates, tm,
                deliveryKeys, subjetResource, dbType, true, true, resources);

        // for PredicateObjectMap
        List<Resource> predicateResources = RDFUtil.getChildResources(tableResource, R2RML.RR_PREDICATEOBJECTMAP_PROP);
        // Predicate-object maps are parsed with both flags false: their column and predicates come
        // from the object map and predicate maps, and filters of referred tables are not copied.
        if (predicateResources != null)
        {
            for (Resource predicateResource : predicateResources)
            {
                parseSubjectAndPredicateObjectMap(brgMap, tableMaps, tableResourceMaps, mg, tableResources, tempResources,
                        tempPredicates, tm, deliveryKeys, predicateResource, dbType, false, false, resources);
            }
        }

        // DB transforms resolve ?name references against every column mapping of the table, which
        // is why this step waits until all columns are parsed.
        analyzeTransform(tm);

        // Caching only now means the recursive calls above never see a half-built mapping, and it
        // is why self-references are matched by map URI instead.
        tableMaps.put(tmMapURI, tm);

        // Each resource of the table is linked back to this mapping and recorded once under the
        // map URI; parseMapGroup copies these entries into the map group's contained resources.
        if (resources != null)
        {
            // The list may already exist for this map URI, so entries from earlier calls are kept
            // and extended.
            List<ResourceInfo> tempResourceInfos = (List<ResourceInfo>) tableResourceMaps.get(tmMapURI);
            if (tempResourceInfos == null)
            {
                tempResourceInfos = new ArrayList<ResourceInfo>();
                tableResourceMaps.put(tmMapURI, tempResourceInfos);
            }

            for (ResourceInfo resource : resources)
            {
                resource.getTableMappings().add(tm);

                // The contains check keeps the recorded list free of duplicates.
                if (!tempResourceInfos.contains(resource))
                {
                    tempResourceInfos.add(resource);
                }
            }
        }

        return tm;
    }

    /**
     * Rewrites every transform on a table's columns, and on the lookup keys of lookup columns, by
     * type. DB statements get ? placeholders, LOCAL statements are reduced to a function name with
     * referred objects, and JS transforms get the column's named predicates. A table without
     * columns is left unchanged.
     */
    private static void analyzeTransform(TableMapping tm) throws ModelException
    {
        if (tm == null)
            return;

        List<ColumnMapping> columns = tm.getColumnMappings();

        if (columns == null || columns.size() <= 0)
        {
            return;
        }

        for (ColumnMapping column : columns)
        {
            // A column without a transform skips to its lookup keys, if it has any.
            Transformation transform = column.getTransformation();
            if (transform != null)
            {
                if (TransformType.DB.equals(transform.getType()))
                {
                    // Placeholders are resolved against every column of the table, not only the
                    // one that owns the transform.
                    replaceWithQuotes(transform, columns);
                }
                else if (TransformType.LOCAL.equals(transform.getType()))
                {
                    analyzeLocalTransform(transform, column);
                }
                else if (TransformType.JS.equals(transform.getType()))
                {
                    analyzeJavascriptTransform(transform, column);
                }
            }

            if (column instanceof LookupColumnMapping)
            {
                // Lookup key transforms may have been copied from the column-level transform in
                // parseTransform, so one Transformation object can be reached through several
                // keys.
                List<LookupKey> lookupKeys = ((LookupColumnMapping) column).getLookupKeys();

                for (LookupKey lookupKey : lookupKeys)
                {
                    Transformation lookupTransform = lookupKey.getTransformation();
                    if (lookupTransform != null)
                    {
                        if (TransformType.DB.equals(lookupTransform.getType()))
                        {
                            replaceWithQuotes(lookupTransform, columns);
                        }
                        else if (TransformType.LOCAL.equals(lookupTransform.getType()))
                        {
                            // A lookup key's local transform resolves its ?name references among
                            // the owning column's predicates.
                            analyzeLocalTransform(lookupTransform, column);
                        }
                        else if (TransformType.JS.equals(lookupTransform.getType()))
                        {
                            analyzeJavascriptTransform(lookupTransform, column);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches a LOCAL transform to its function parser by a case-insensitive prefix of the
     * statement. Each parser stores its arguments in getReferObjs in the order written and, when
     * its pattern matches, replaces the statement with the captured function name. A statement
     * with an unrecognised prefix, or one whose pattern does not match, keeps its text. With a
     * null column only getparameter and getdcclastmodifiedtime have any effect.
     */
    private static void analyzeLocalTransform(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (transform == null)
            return;

        String statement = transform.getStatement();

        // MD5 is tested before the lower-casing and is case-sensitive, so only an upper-case MD5
        // prefix skips every other check.
        if (statement != null && statement.startsWith("MD5"))
        {
            // MD5 is left unchanged
            return;
        }
        
        // The lower-casing uses Locale.ENGLISH, so prefix tests do not depend on the default
        // locale.
        if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getsourceid"))
        {
            parseGetSourceID(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getdateid"))
        {
            parseGetDateID(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("concat"))
        {
            parseConcat(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("case"))
        {
            parseCase(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getparameter"))
        {
            // getparameter needs no column, because its argument names a parameter rather than a
            // column predicate.
            parseParameter(transform);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("truncate"))
        {
            parseTruncate(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar"))
        {
            parseSubFromLastChar(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("extractfromcqkeys"))
        {
            parseExtractFromCQKeys(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getdcclastmodifiedtime"))
        {
            // getdcclastmodifiedtime also needs no column; its arguments are quoted strings only.
            parseGetDCCLastModifiedSince(transform);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("countstr"))
        {
            parseCountStr(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("artifactdeletedifnull"))
        {
            parseArtifactDeletedIfNull(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("unassignedifnull"))
        {
            parseUnassignedIfNull(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("parseboolean"))
        {
            parseParseBoolean(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("stategroupid"))
        {
            parseStateGroupID(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("stategroupname"))
        {
            parseStateGroupName(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("oslctypeid"))
        {
            parseOslcTypeId(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("artifactdeletedifpurged"))
        {
            parseArtifactDeletedIfPurged(transform, column);
        }
        else if(statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("enumorvalue"))
        {
            parseEnumOrValue(transform, column);
        }
    }

    /**
     * Gives a JavaScript transform every named predicate of the column as a referred object, in
     * the column's predicate order. Predicates without a name are left out, and the script text is
     * not changed.
     */
    private static void analyzeJavascriptTransform(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (transform == null)
            return;

        List<Predicate> predicates = column.getPredicates();

        for (Predicate predicate : predicates)
        {
            if (predicate.getName() != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
    }
    
    /**
     * Handles getdateid with exactly one ?name argument and no spaces around it. Example:
     * getdateid(?created) adds the column predicate named created and sets the statement to
     * getdateid. When the name matches no predicate, nothing is added but the statement is still
     * replaced.
     */
    private static void parseGetDateID(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // The pattern allows no whitespace, comma, quote or parenthesis inside the name, so a
        // second argument makes it fail and the statement is kept.
        columnMatch = StringUtil.getMatcher(statement, "^(getdateid)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles countstr with at least two comma-separated arguments. A ?name argument becomes a
     * predicate, and a quoted literal becomes its inner text. Example: countstr(?tags,';') gives
     * [predicate tags, ";"]. A single argument raises a ModelException; a call the pattern cannot
     * find adds nothing and keeps the statement.
     */
    private static void parseCountStr(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }

        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }

        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // The lazy group stops at the first closing parenthesis, so the argument list cannot
        // itself hold parentheses.
        columnMatch = StringUtil.getMatcher(statement, "(countstr)\\((.+?)\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);

            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            // The split is a plain comma split, done before any quoting is considered.
            String[] keys = keyStr.split(",");
            if (keys != null && keys.length > 1)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    String key = keys[i];
                    if (key != null)
                    {
                        key = key.trim();
                        Predicate predicate = null;
                        // Any argument containing ? is taken as a column reference, and the first
                        // character is dropped, so ?owner becomes owner. The predicate is added
                        // even when the lookup returns null.
                        int index = key.indexOf("?");
                        if (index > -1)
                        {
                            key = key.substring(1);
                            predicate = ModelUtil.getPredicateByDCCName(column, key);

                            transform.getReferObjs().add(predicate);
                            continue;
                        }

                        // The same argument pattern as in concat. Here only group 3, the text
                        // between quotes, is used.
                        Matcher keyMatch = StringUtil.getMatcher(key,
                                "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");

                        String value = null;
                        // The last match wins. An argument that is not a quoted literal leaves
                        // value null, and null is still added to keep the positions.
                        while (keyMatch.find())
                        {
                            value = keyMatch.group(3);
                        }

                        transform.getReferObjs().add(value);
                    }
                }
            }
            else
            {
                throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
            }
        }

        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }

    /**
     * Handles getdcclastmodifiedtime with one or more quoted arguments and needs no column. Each
     * non-empty argument is trimmed and added as a String. Example:
     * getdcclastmodifiedtime('rgA','rgB') gives ["rgA", "rgB"]. If the parentheses hold no
     * non-empty quoted value, a ModelException is thrown.
     */
    private static void parseGetDCCLastModifiedSince(Transformation transform) throws ModelException
    {
        if (transform == null)
        {
            return;
        }

        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }

        Matcher stmtMatch = null;
        // for columns in functions
        String funName = null;
        // The anchor requires the call to open the statement, and the lazy group ends at the first
        // closing parenthesis.
        stmtMatch = StringUtil.getMatcher(statement, "^(getdcclastmodifiedtime)\\((.+?)\\)");
        String keyStr = null;
        while (stmtMatch.find())
        {
            funName = stmtMatch.group(1);

            keyStr = stmtMatch.group(2);
        }

        if (keyStr != null)
        {
            // Each argument is a single- or double-quoted string followed by a comma or the end of
            // the argument list.
            Matcher paraMatch = StringUtil.getMatcher(keyStr, "\\s*['|\"]([^'\"]*+)['|\"]\\s*(,|$)");

            String paraStr = null;
            // invalid stays true unless at least one non-empty quoted argument was added, so
            // getdcclastmodifiedtime('') fails.
            boolean invalid = true;
            while (paraMatch.find())
            {
                paraStr = paraMatch.group(1);

                if (paraStr != null && paraStr.length() != 0)
                {
                    transform.getReferObjs().add(paraStr.trim());
                    invalid = false;
                }
            }

            if (invalid)
            {
                throw new ModelException("MAPPINGPARSER_ERROR_GETDCCLASTMODIFIEDTIME");
            }
        }

        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }

    /**
     * Handles extractfromcqkeys with exactly one ?name argument, under the same rules as
     * getdateid: the predicate is added when found, and the statement becomes the function name
     * when the pattern matches.
     */
    private static void parseExtractFromCQKeys(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(extractfromcqkeys)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles subfromlastchar with exactly three comma-separated arguments. A ?name argument
     * becomes a predicate, the middle literal is added as a String, and the last must be a quoted
     * integer converted with Integer.valueOf. Example: subfromlastchar(?id,'/','1') gives
     * [predicate id, "/", 1]. Any other count, or an empty or non-literal last argument, raises a
     * ModelException. It is also used for nested calls inside case.
     */
    private static void parseSubFromLastChar(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // Unanchored, so a nested call found anywhere in the text still matches, and the lazy
        // group ends at the first closing parenthesis.
        columnMatch = StringUtil.getMatcher(statement, "(subfromlastchar)\\((.+?)\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            String[] keys = keyStr.split(",");
            if (keys != null && keys.length == 3)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    String key = keys[i];
                    if (key != null)
                    {
                        key = key.trim();
                        Predicate predicate = null;
                        // A reference is handled here and the loop continues, so a ?name in the
                        // last position adds a predicate and skips the integer check.
                        int index = key.indexOf("?");
                        if (index > -1)
                        {
                            key = key.substring(1);
                            predicate = ModelUtil.getPredicateByDCCName(column, key);
                            
                            transform.getReferObjs().add(predicate);
                            continue;
                        }

                        Matcher keyMatch = StringUtil
                                .getMatcher(key, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");

                        String value = null;
                        while (keyMatch.find())
                        {
                            value = keyMatch.group(3);
                        }

                        // Only the last argument is converted to an Integer. Text that is not
                        // numeric makes Integer.valueOf throw NumberFormatException rather than a
                        // ModelException.
                        if (i == keys.length - 1)
                        {
                            if (value != null && value.length() != 0)
                            {
                                Integer valueInt = Integer.valueOf(value);
                                transform.getReferObjs().add(valueInt);
                            }
                            else
                            {
                                throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_LASTPARAMETER");
                            }
                        }
                        else
                        {
                            transform.getReferObjs().add(value);
                        }
                    }
                }
            }
            else
            {
                throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles subtochar, which reaches this method only as an argument nested in concat. It takes
     * three arguments under the same rules as subfromlastchar, except that the integer is the
     * second argument. Example: subtochar(?name,'3','-') gives [predicate name, 3, "-"]. Other
     * argument counts raise a ModelException.
     */
    private static void parseSubToChar(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // Unanchored, so the nested text passed in from concat matches.
        columnMatch = StringUtil.getMatcher(statement, "(subtochar)\\((.+?)\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            String[] keys = keyStr.split(",");
            if (keys != null && keys.length == 3)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    String key = keys[i];
                    if (key != null)
                    {
                        key = key.trim();
                        Predicate predicate = null;
                        int index = key.indexOf("?");
                        if (index > -1)
                        {
                            key = key.substring(1);
                            predicate = ModelUtil.getPredicateByDCCName(column, key);
                            
                            transform.getReferObjs().add(predicate);
                            continue;
                        }

                        Matcher keyMatch = StringUtil
                                .getMatcher(key, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");

                        String value = null;
                        while (keyMatch.find())
                        {
                            value = keyMatch.group(3);
                        }

                        // Position 1, the second argument, must be a quoted integer, and it is
                        // stored as an Integer.
                        if (i == 1)
                        {
                            if (value != null && value.length() != 0)
                            {
                                Integer valueInt = Integer.valueOf(value);
                                transform.getReferObjs().add(valueInt);
                            }
                            else
                            {
                                throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_LASTPARAMETER");
                            }
                        }
                        else
                        {
                            transform.getReferObjs().add(value);
                        }
                    }
                }
            }
            else
            {
                throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }

    /**
     * Handles truncate. A ?name argument becomes a predicate, and any other argument must start
     * with an optional minus and a whole number, which is stored as a String, not converted.
     * Example: truncate(?summary,255) gives [predicate summary, "255"]. An argument with neither
     * form adds null. A call containing nested parentheses does not match and keeps its statement.
     */
    private static void parseTruncate(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // The possessive class forbids any parenthesis inside the argument list, so nested calls
        // are never taken as truncate arguments.
        columnMatch = StringUtil.getMatcher(statement, "(truncate)\\(([^()]++)\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);

            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            String[] keys = keyStr.split(",");
            if (keys != null && keys.length > 0)
            {
                for (String key : keys)
                {
                    if (key != null)
                    {
                        key = key.trim();
                        Predicate predicate = null;
                        int index = key.indexOf("?");
                        if (index > -1)
                        {
                            key = key.substring(1);
                            predicate = ModelUtil.getPredicateByDCCName(column, key);

                            transform.getReferObjs().add(predicate);
                            continue;
                        }

                        // Only the leading number is taken: 12abc yields "12", and 0255 yields
                        // "0", because a leading zero matches only the single digit.
                        Matcher keyMatch = StringUtil.getMatcher(key, "^(-?(0|[1-9]\\d*+))");

                        String value = null;
                        while (keyMatch.find())
                        {
                            value = keyMatch.group(1);
                        }

                        transform.getReferObjs().add(value);
                    }
                }
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }

    /**
     * Handles getparameter({$name}) and needs no column: the parameter name is added as a String.
     * Example: getparameter({$repoUrl}) gives ["repoUrl"]. Any other argument form keeps the
     * statement and adds nothing.
     */
    private static void parseParameter(Transformation transform)
    {
        if (transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // The name excludes spaces, braces, dollar signs, quotes, commas, semicolons, equals signs
        // and slashes, so getparameter({$a b}) does not match.
        columnMatch = StringUtil.getMatcher(statement,
                "(getparameter)\\(\\{\\$([^()${},;\\s'=/\\\"]+)\\}\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
           funName = columnMatch.group(1);
            
            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            transform.getReferObjs().add(keyStr);
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles case(keys) begin 'k1': v1; default: v2; end. The keys are ?name predicates or nested
     * subfromlastchar transforms and come first in getReferObjs. Next comes one HashMap from
     * literal case keys to values, and last the default value, which may be null. Example:
     * case(?state) begin 'open':'O'; default:'X'; end gives [predicate state, {open=O}, "X"].
     */
    private static void parseCase(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        // The key group is greedy up to the last closing parenthesis before begin, and the
        // statement must end with end and optional spaces.
        Matcher columnMatch = StringUtil.getMatcher(statement, "^(case)\\s*\\((.+)\\)\\s*begin(.+?)end\\s*$");
        
        String funName = null;
        String keyStr = null;
        String valueStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);

            keyStr = columnMatch.group(2);

            valueStr = columnMatch.group(3);
        }

        // A malformed case leaves the statement as written and adds nothing, because this check
        // comes before the statement is replaced.
        if (keyStr == null || keyStr.length() == 0 || valueStr == null || valueStr.length() == 0)
        {
            return;
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
        
        // Keys are scanned in order. Text that is neither a ?name nor a subfromlastchar call is
        // skipped.
        Matcher keyMatch = StringUtil.getMatcher(keyStr, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|(subfromlastchar)\\((.+?)\\))\\s*");
        
        while (keyMatch.find())
        {
            Object keyValue = null;
            
            String key = keyMatch.group(1);
            if (key != null)
            {
                key = key.trim();
                if (key.toLowerCase(Locale.ENGLISH).startsWith("?"))
                {
                    key = keyMatch.group(2);

                    keyValue = ModelUtil.getPredicateByDCCName(column, key);
                }
                else if (key.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar"))
                {
                    // A nested subfromlastchar key becomes its own LOCAL Transformation, parsed at
                    // once against the same column.
                    keyValue = ModelUtil.createTransformation(TransformType.LOCAL, key);

                    parseSubFromLastChar((Transformation) keyValue, column);
                }

                if (keyValue != null)
                {
                    transform.getReferObjs().add(keyValue);
                }
            }
        }
        
        // Each branch is a quoted key or default, a colon, and then a ?name, a quoted literal, or
        // a concat or subfromlastchar call without nested parentheses, ending with a semicolon. A
        // branch without its semicolon is not matched and is lost.
        Matcher valueMatch = StringUtil
                .getMatcher(valueStr, "\\s*(['|\"]([^'\"]++)['|\"]|default)\\s*:\\s*(\\?[^()?,;\\s'=/\\\"]++|['|\"]([^'\"]*+)['|\"]|"
                        + "(concat|subfromlastchar)\\(([^()]++)\\))\\s*;");
        
        // The map is added before it is filled, so its position in getReferObjs follows directly
        // after the keys. Being a HashMap, it keeps no branch order, and a repeated case key keeps
        // the later value.
        Map<String, Object> values = new HashMap<String, Object>();
        transform.getReferObjs().add(values);
        
        // Stays null when there is no default branch, and that null is still added as the last
        // referred object.
        Object defaultValue = null;
        while (valueMatch.find())
        {
            String key = valueMatch.group(1);

            Object value = null;
            String valuePart = null;

            boolean isDefault = false;
            // The default branch is stored only in defaultValue, never in the map.
            if (key != null && key.equalsIgnoreCase("default"))
            {
                isDefault = true;
            }
            else
            {
                key = valueMatch.group(2);
            }

            valuePart = valueMatch.group(3);
            // Nested value transforms are parsed at once against the same column, so they are
            // complete when stored.
            if (valuePart != null && valuePart.toLowerCase(Locale.ENGLISH).startsWith("concat"))
            {
                value = ModelUtil.createTransformation(TransformType.LOCAL, valuePart);

                parseConcat((Transformation) value, column);
            }
            else if (valuePart != null
                    && valuePart.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar"))
            {
                value = ModelUtil.createTransformation(TransformType.LOCAL, valuePart);

                parseSubFromLastChar((Transformation) value, column);
            }
            else if (valuePart != null && valuePart.toLowerCase(Locale.ENGLISH).startsWith("?"))
            {
                // A ?name value becomes the column's predicate of that name, and is null when none
                // matches.
                String pre = valuePart.substring(1);

                value = ModelUtil.getPredicateByDCCName(column, pre);
            }
            else if (valuePart != null)
            {
                // A quoted literal value keeps only the text inside its quotes; the possessive
                // class allows an empty string.
                value = valueMatch.group(4);
            }

            if (key != null && !isDefault)
            {
                values.put(key, value);
            }

            if (isDefault)
            {
                defaultValue = value;
            }
        }
        
        transform.getReferObjs().add(defaultValue);
    }
    
    /**
     * Handles concat with arguments that are ?name references, quoted literals or nested subtochar
     * calls, stored in the order written. Example: concat(?first,' ',?last) gives [predicate
     * first, " ", predicate last]. Unlike countstr, a reference that matches no predicate is left
     * out rather than stored as null.
     */
    private static void parseConcat(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // The greedy group runs to the last closing parenthesis, so nested subtochar calls stay
        // inside the argument text.
        columnMatch = StringUtil.getMatcher(statement, "^(concat)\\((.+)\\)");
        String keyStr = null;
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            keyStr = columnMatch.group(2);
        }

        if (keyStr != null)
        {
            // Each argument must be followed by a comma or the end of the text. The lazy subtochar
            // group therefore extends to the parenthesis that closes the nested call.
            Matcher valueMatch = StringUtil.getMatcher(keyStr,
                    "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");

            while (valueMatch.find())
            {
                Object value = null;
                
                String key = valueMatch.group(1);
                if (key != null)
                {
                    key = key.trim();
                    if (key.toLowerCase(Locale.ENGLISH).startsWith("?"))
                    {
                        key = valueMatch.group(2);

                        value = ModelUtil.getPredicateByDCCName(column, key);
                    }
                    else if (key.toLowerCase(Locale.ENGLISH).startsWith("subtochar"))
                    {
                        // A nested subtochar argument becomes its own LOCAL Transformation, parsed
                        // against the same column.
                        value = ModelUtil.createTransformation(TransformType.LOCAL, key);

                        parseSubToChar((Transformation) value, column);
                    }
                    else
                    {
                        // A quoted literal keeps only its inner text, so '' adds an empty String,
                        // which is not null and is kept.
                        value = valueMatch.group(3);
                    }

                    if (value != null)
                    {
                        transform.getReferObjs().add(value);
                    }
                }
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }

    /**
     * Handles getsourceid with exactly one ?name argument: the column predicate of that name is
     * added when found, and the statement becomes the function name when the pattern matches.
     */
    private static void parseGetSourceID(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(getsourceid)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles artifactdeletedifnull with exactly one ?name argument, under the same
     * single-reference rules as getsourceid.
     */
    private static void parseArtifactDeletedIfNull(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(artifactdeletedifnull)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles unassignedifnull with exactly one ?name argument, under the same single-reference
     * rules as getsourceid.
     */
    private static void parseUnassignedIfNull(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(unassignedifnull)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles parseboolean with exactly one ?name argument, under the same single-reference rules
     * as getsourceid.
     */
    private static void parseParseBoolean(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(parseboolean)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles stategroupid with exactly one ?name argument, under the same single-reference rules
     * as getsourceid.
     */
    private static void parseStateGroupID(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(stategroupid)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles stategroupname with exactly one ?name argument, under the same single-reference
     * rules as getsourceid.
     */
    private static void parseStateGroupName(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(stategroupname)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles oslctypeid with exactly one ?name argument, under the same single-reference rules as
     * getsourceid.
     */
    private static void parseOslcTypeId(Transformation transform, ColumnMapping column)
    {
        if (column == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement, "^(oslctypeid)\\(\\?([^()?,;\\s'\"]+)\\)");
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);
            
            String key = columnMatch.group(2);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key);
            }
            
            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }
        
        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Rewrites a DB transform so that each ?name naming a predicate of any column in the table
     * becomes a bare ? placeholder, adding the predicates to getReferObjs in the order they
     * appear. References that match no predicate stay in the text unchanged. Example:
     * UPPER(?title) || ?x, where x is unknown, becomes UPPER(?) || ?x with [predicate title].
     */
    private static void replaceWithQuotes(Transformation transform, List<ColumnMapping> columns)
    {
        if (columns == null || transform == null)
        {
            return;
        }
        
        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }
        
        Matcher columnMatch = null;
        // Receives the rewritten statement piece by piece through appendReplacement and
        // appendTail.
        StringBuffer sb = new StringBuffer();

        // normal columns
        columnMatch = StringUtil.getMatcher(statement, "\\?([^()?,;\\s'=/\\\"]+)");
        // Every ? followed by name characters is a candidate, including one inside a quoted SQL
        // literal.
        while (columnMatch.find())
        {
            String key = columnMatch.group(1);
            Predicate predicate = null;
            if (key != null)
            {
                key = key.trim();
                predicate = ModelUtil.getPredicateByDCCName(columns, key);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
                // appendReplacement is called only for a resolved name. Text of an unresolved
                // match is copied unchanged by the next append, because the append position has
                // not moved past it.
                columnMatch.appendReplacement(sb, "?");
            }
        }
        
        // Copies whatever follows the last replacement, or the whole statement when nothing was
        // replaced.
        columnMatch.appendTail(sb);
        
        transform.setStatement(sb.toString());
    }

    /**
     * Turns a subject map or one predicate-object map into a column mapping and adds it to tm.
     * With a parentTriplesMap it becomes a lookup column joined on the child and parent columns of
     * the join condition. Otherwise it is a plain column named by rr:column. Predicates, lookup
     * keys, the transform and filters are attached in that order. Returns null, adding nothing,
     * when neither a parent nor a column is present.
     */
    private static ColumnMapping parseSubjectAndPredicateObjectMap(Map<String, BaseResourceGroup> brgMap,
            LinkedHashMap<String, TableMapping> tableMaps, Map<String, List<ResourceInfo>> tableResourceMaps, MapGroup mg,
            List<Resource> tableResources, List<ResourceInfo> tempResources, List<Predicate> tempPredicates, TableMapping tm,
            List<String> deliveryKeys, Resource perateResource, DBType dbType, boolean addReffedFilter, boolean isSubject,
            List<ResourceInfo> resources) throws ModelException
    {
        ColumnMapping cm = null;

        if (tm == null || tableMaps == null || perateResource == null || mg == null || brgMap == null || tempResources == null)
        {
            return cm;
        }

        Resource objectResource = null;
        // A subject map holds its own column data, while a predicate-object map keeps it in its
        // objectMap child.
        if (isSubject)
        {
            objectResource = perateResource;
        }
        else
        {
            objectResource = RDFUtil.getPropertyResource(perateResource, R2RML.RR_OBJECTMAP_PROP);
        }

        Resource parentResource = RDFUtil.getPropertyResource(objectResource, R2RML.RR_PARENTTRIPLESMAP_PROP);

        TableMapping referredTable = null;
        // INSERT is the default when lookupNotMatch is absent or has any other value; it is also
        // passed to lookup keys as their fallback.
        NotMatchType notMatchType = NotMatchType.INSERT;
        boolean needLock = false;

        if (parentResource != null)
        {
            // current Table referenced another table
            String key = parentResource.getLocalName();
            // The parent table map is resolved like a dependency: from the cache, as itself, or
            // parsed now with this table's resources as parents.
            referredTable = (TableMapping) tableMaps.get(key);
            if (referredTable == null && key != null)
            {
                // tm is not cached until parseTableMap finishes, so a column that refers to its
                // own table must be matched here to avoid parsing the table again.
                if(!key.equals(tm.getMapURI()))
                {
                    referredTable = parseResourceInfo(brgMap, tableMaps, tableResourceMaps, mg, parentResource, tableResources,
                            tempResources, tempPredicates, dbType, resources);
                }
                else
                {
                    referredTable = tm;
                }
                
            }

            String parentColumn = null;
            String name = null;

            // In the join condition, rr:child names the new column in this table and rr:parent
            // names the matching column in the referred table; both stay null when there is no
            // join condition.
            Resource joinResource = RDFUtil.getPropertyResource(objectResource, R2RML.RR_JOINCONDITION_PROP);
            if (joinResource != null)
            {
                parentColumn = RDFUtil.getPropertyValue(joinResource, R2RML.RR_PARENT_PROP);
                name = RDFUtil.getPropertyValue(joinResource, R2RML.RR_CHILD_PROP);
            }

            boolean isDeliveryKey = isDeliveryKey(deliveryKeys, name);

            // Only the REJECT and DEFAULT values of the lookupNotMatch vocabulary change the type,
            // compared ignoring case.
            String lookupNotMatch = RDFUtil.getPropertyValue(objectResource, DataCollectionService.DCC_LOOKUPNOTMATCH_PROP);
            if (lookupNotMatch != null && "http://galbenia.net/ns/dcc/lookupNotMatch#REJECT".equalsIgnoreCase(lookupNotMatch))
            {
                notMatchType = NotMatchType.REJECT;
            }
            else if (lookupNotMatch != null && "http://galbenia.net/ns/dcc/lookupNotMatch#DEFAULT".equalsIgnoreCase(lookupNotMatch))
            {
                notMatchType = NotMatchType.DEFAULT;
            }

            String lookupCondition = RDFUtil.getPropertyValue(objectResource, DataCollectionService.DCC_LOOKUPCONDITION_PROP);
            // Lookup keys are combined with AND unless lookupCondition is OR in any case.
            boolean lookupAndCondition = true;
            if (lookupCondition != null && "OR".equalsIgnoreCase(lookupCondition))
            {
                lookupAndCondition = false;
            }

            // This lock flag is the starting value for the lookup keys, not a setting on the
            // column mapping.
            String needLockStr = RDFUtil.getPropertyValue(objectResource, DataCollectionService.DCC_NEEDLOCK_PROP);
            if (needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
            {
                needLock = true;
            }

            cm = ModelUtil.createLookupColumnMapping(name, isDeliveryKey, tm, referredTable, parentColumn, notMatchType,
                    lookupAndCondition);
        }
        else
        {
            String name = RDFUtil.getPropertyValue(objectResource, R2RML.RR_COLUMN_PROP);

            // A map with neither a parent nor a column leaves cm null. Every later step returns
            // early on a null cm, so nothing is added to the table.
            if (name != null)
            {
                boolean isDeliveryKey = isDeliveryKey(deliveryKeys, name);

                cm = ModelUtil.createColumnMapping(name, isDeliveryKey, tm);
            }
        }

        // Predicates are attached first, because parseLookupKeys takes the column's first
        // predicate or resolves key predicates by name. Lookup keys must exist before
        // parseTransform, so that a column-level transform can be copied onto them.
        if (isSubject)
        {
            parsePredicate(tempPredicates, objectResource, cm);
        }
        else
        {
            // add PredicateMap
            List<Resource> predicateList = RDFUtil.getChildResources(perateResource, R2RML.RR_PREDICATEMAP_PROP);
            // Each predicateMap child adds one predicate to the column, in document order.
            if (predicateList != null && predicateList.size() > 0)
            {
                for (Resource predicate : predicateList)
                {
                    parsePredicate(tempPredicates, predicate, cm);
                }
            }
        }

        // for lookup column
        if (cm instanceof LookupColumnMapping)
            parseLookupKeys(tempPredicates, objectResource, (LookupColumnMapping) cm, notMatchType, needLock, dbType);

        // add Transform
        parseTransform(tempPredicates, objectResource, cm, dbType);

        // add DataFilter
        parseDataFilter(tempPredicates, objectResource, cm, referredTable, addReffedFilter);

        // The contains check keeps a column that is already listed from being added twice.
        if (cm != null)
        {
            List<ColumnMapping> columns = tm.getColumnMappings();

            if (!columns.contains(cm))
            {
                tm.getColumnMappings().add(cm);
            }
        }

        return cm;
    }

    /**
     * Builds the lookup keys of a lookup column in one of two forms. A lookupKey text value makes
     * a single key on the column's first predicate. Otherwise each predicateColumnLookup child
     * makes a key with its own column, predicate, not-match type, lock flag, transform and
     * filters. A column with neither form gets no keys.
     */
    private static void parseLookupKeys(List<Predicate> tempPredicates, Resource columnResource, LookupColumnMapping cm,
            NotMatchType notMatchType, boolean needLock, DBType dbType)
    {
        if (columnResource == null || cm == null)
        {
            return;
        }

        // This flag is not reset per key: once one child sets it, every later key in the loop also
        // gets true.
        boolean lookupNeedLock = needLock;

        String lookupKeyStr = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCC_LOOKUPKEY_PROP);
        if (lookupKeyStr != null && lookupKeyStr.length() != 0)
        {
            Predicate predicate = null;

            // The single-key form needs parsePredicate to have run first; without predicates the
            // key's predicate is null.
            List<Predicate> predicates = cm.getPredicates();
            if (predicates != null && predicates.size() > 0)
                predicate = (Predicate) predicates.get(0);

            LookupKey lookupKey = ModelUtil.createLookupKey(lookupKeyStr, predicate);
            lookupKey.setNeedLock(lookupNeedLock);

            if (lookupKey != null)
                cm.getLookupKeys().add(lookupKey);
        }
        else
        {
            List<Resource> lookupKeyResources = RDFUtil.getChildResources(columnResource,
                    DataCollectionService.DCC_PREDICATECOLUMNLOOKUP_PROP);
            if (lookupKeyResources != null && lookupKeyResources.size() > 0)
            {
                for (Resource lookupKeyResource : lookupKeyResources)
                {
                    String predicateName = RDFUtil.getPropertyValue(lookupKeyResource, DataCollectionService.DCC_PREDICATENAME_PROP);
                    String column = RDFUtil.getPropertyValue(lookupKeyResource, R2RML.RR_COLUMN_PROP);

                    // The key's predicate is looked up by name among this column's predicates and
                    // is null when no predicate has that name.
                    Predicate predicate = ModelUtil.getPredicateByDCCName(cm, predicateName);

                    LookupKey lookupKey = ModelUtil.createLookupKey(column, predicate);

                    // Only REJECT, DEFAULT or INSERT of the lookupNotMatch vocabulary, ignoring
                    // case, set a key-level type.
                    NotMatchType keyMatchType = null;

                    String lookupNotMatch = RDFUtil.getPropertyValue(lookupKeyResource,
                            DataCollectionService.DCC_LOOKUPNOTMATCH_PROP);
                    if (lookupNotMatch != null && "http://galbenia.net/ns/dcc/lookupNotMatch#REJECT".equalsIgnoreCase(lookupNotMatch))
                    {
                        keyMatchType = NotMatchType.REJECT;
                    }
                    else if (lookupNotMatch != null && "http://galbenia.net/ns/dcc/lookupNotMatch#DEFAULT".equalsIgnoreCase(lookupNotMatch))
                    {
                        keyMatchType = NotMatchType.DEFAULT;
                    }
                    else if (lookupNotMatch != null && "http://galbenia.net/ns/dcc/lookupNotMatch#INSERT".equalsIgnoreCase(lookupNotMatch))
                    {
                        keyMatchType = NotMatchType.INSERT;
                    }

                    NotMatchType setMatchType = null;
                    // A key-level not-match type overrides the column-level one; absent or
                    // unrecognised values fall back to the type read for the column.
                    if (keyMatchType != null)
                    {
                        setMatchType = keyMatchType;
                    }
                    else
                    {
                        setMatchType = notMatchType;
                    }

                    // A key can switch locking on but not off; it inherits the column's flag and
                    // anything set by earlier keys.
                    String needLockStr = RDFUtil.getPropertyValue(lookupKeyResource, DataCollectionService.DCC_NEEDLOCK_PROP);
                    if (needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
                    {
                        lookupNeedLock = true;
                    }
                    
                    lookupKey.setNeedLock(lookupNeedLock);
                    
                    lookupKey.setNotMatchType(setMatchType);

                    // add lookupkey level transform
                    parseTransform(tempPredicates, lookupKeyResource, lookupKey, dbType);

                    // add lookupkey level filter
                    List<Resource> filterResources = RDFUtil.getChildResources(lookupKeyResource, DataCollectionService.DCC_FILTER_PROP);
                    // Key-level filters are parsed with the shared predicates and stay on the key;
                    // they are not copied to the column.
                    if (filterResources != null && filterResources.size() > 0)
                    {
                        for (Resource filterResource : filterResources)
                        {
                            DataFilter filter = parseSingleDataFilter(tempPredicates, filterResource);
                            if (filter != null)
                            {
                                lookupKey.getDataFilters().add(filter);
                            }
                        }
                    }

                    if (lookupKey != null)
                        cm.getLookupKeys().add(lookupKey);
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Returns true only when name appears exactly, with case, in the delivery key list; a null
     * list gives false.
     */
    private static boolean isDeliveryKey(List<String> deliveryKeys, String name)
    {
        boolean isDeliveryKey = false;

        if (deliveryKeys != null)
        {
            if (deliveryKeys.contains(name))
                isDeliveryKey = true;

        }
        return isDeliveryKey;
    }

    /**
     * Attaches one predicate, built from the resource's xPath, name and column, to cm, and applies
     * an rr:constant as the column default. A matching predicate in tempPredicates is reused, and
     * a reused predicate without a name takes the name given here. Returns the attached predicate,
     * or null when nothing is attached or cm is null.
     */
    private static Predicate parsePredicate(List<Predicate> tempPredicates, Resource columnResource, ColumnMapping cm)
    {
        Predicate preObj = null;

        if (columnResource != null && cm != null)
        {
            String xPath = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCC_XPATH_PROP);
            String dccName = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCC_NAME_PROP);
            String column = RDFUtil.getPropertyValue(columnResource, R2RML.RR_COLUMN_PROP);

            // The lookup compares xPath, column and dcc name against predicates made for any table
            // in this parse.
            preObj = ModelUtil.getPredicate(tempPredicates, xPath, column, dccName);

            // A new predicate is created when none was found and an xPath or name exists, and also
            // whenever xPath is absent and a column is given, even if one was found. Example: a
            // map with only column ID gets a fresh predicate each time.
            if ((preObj == null) && ((xPath != null) || (dccName != null)) || ((xPath == null) && (column != null)))
            {
                preObj = ModelUtil.createPredicate(xPath, dccName, column);
                tempPredicates.add(preObj);
            }
            else if (preObj != null && preObj.getName() == null)
            {
                // fill in a missing name on a reused predicate
                if (dccName != null)
                {
                    // Filling in the name lets later getPredicateByDCCName lookups find a
                    // predicate first created without one.
                    preObj.setName(dccName);
                }
            }

            if (preObj != null)
                cm.getPredicates().add(preObj);

            // A constant, when present, becomes the column default value.
            String constant = RDFUtil.getPropertyValue(columnResource, R2RML.RR_CONSTANT_PROP);
            if (constant != null)
                cm.setDefaultValue(constant);
        }

        return preObj;
    }

    /**
     * Adds the filter children of a column resource to cm and, when addReferedFilter is set, also
     * copies the filters of the referred table without duplicates. Only subject maps pass true for
     * that flag.
     */
    private static void parseDataFilter(List<Predicate> tempPredicates, Resource columnResource, ColumnMapping cm,
            TableMapping referredTable, boolean addReferedFilter)
    {
        if (columnResource == null || cm == null)
        {
            return;
        }

        // add ChildFilter
        List<Resource> filterResources = RDFUtil.getChildResources(columnResource, DataCollectionService.DCC_FILTER_PROP);
        // Filters of the resource itself are added without a duplicate check.
        if (filterResources != null && filterResources.size() > 0)
        {
            for (Resource filterResource : filterResources)
            {
                DataFilter filter = parseSingleDataFilter(tempPredicates, filterResource);
                if (filter != null)
                {
                    cm.getDataFilters().add(filter);
                }
            }
        }

        // add filter from referred tables
        if (addReferedFilter && referredTable != null)
        {
            // The referred table's filters come from ModelUtil.getFiltersFromTableMappings and are
            // shared objects, not copies made here.
            List<DataFilter> filters = ModelUtil.getFiltersFromTableMappings(referredTable);

            if (filters != null && filters.size() > 0)
            {
                List<DataFilter> ownFilters = cm.getDataFilters();
                for (DataFilter filter : filters)
                {
                    if (!ownFilters.contains(filter))
                    {
                        ownFilters.add(filter);
                    }
                }
            }
        }
    }

    /**
     * Builds one DataFilter from a filter resource: a predicate reused or created by xPath and
     * column, a type and action converted from text, and all filter values in order.
     */
    private static DataFilter parseSingleDataFilter(List<Predicate> tempPredicates, Resource filterResource)
    {
        DataFilter result = null;

        String xPath = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCC_XPATH_PROP);
        String column = RDFUtil.getPropertyValue(filterResource, R2RML.RR_COLUMN_PROP);

        // Filter predicates are matched without a name, so a filter and a column on the same xPath
        // and column can share one predicate.
        Predicate preObj = ModelUtil.getPredicate(tempPredicates, xPath, column, null);
        if (preObj == null)
        {
            preObj = ModelUtil.createPredicate(xPath, null, column);
            tempPredicates.add(preObj);
        }

        String type = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCC_FILTERTYPE_PROP);
        FilterType filterType = RDFUtil.getFilterTypeFromString(type);

        String action = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCC_FILTERACTION_PROP);
        ActionType actionType = RDFUtil.getFilterActionFromString(action);

        result = ModelUtil.createDataFilter(filterType, actionType, preObj);

        // Every filterValue is added, so a filter can test one predicate against several values.
        List<String> values = RDFUtil.getPropertyValueList(filterResource, DataCollectionService.DCC_FILTERVALUE_PROP);
        if (values != null)
            result.getValues().addAll(values);

        return result;
    }

    /**
     * Reads at most one transform from a resource and attaches it to a column mapping or lookup
     * key; cm is typed Object so that both can be passed. A local transform wins over a JavaScript
     * one, which wins over a DB transform. A DB transform uses the default statement unless a
     * non-blank vendor statement for dbType replaces it, without the SQL Server WITH prefix used
     * for queries.
     */
    private static void parseTransform(List<Predicate> tempPredicates, Resource columnResource, Object cm, DBType dbType)
    {
        if (columnResource == null || cm == null)
        {
            return;
        }

        Transformation transform = null;

        String localTransform = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCC_LOCALTRANSFORM_PROP);
        String jsTransform = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCC_JSTRANSFORM_PROP);
        Resource dbTransformResource = RDFUtil.getPropertyResource(columnResource,
                DataCollectionService.DCC_DBTRANSFORM_PROP);

        // Local and JavaScript text is trimmed so that prefix tests see the function name first;
        // DB text is kept as written.
        if (localTransform != null)
        {
            transform = ModelUtil.createTransformation(TransformType.LOCAL, localTransform.trim());
        }
        else if (jsTransform != null)
        {
            transform = ModelUtil.createTransformation(TransformType.JS, jsTransform.trim());
        }
        else if (dbTransformResource != null)
        {
            String transformStatement = null;
            // first parse common statement
            transformStatement = RDFUtil.getPropertyValue(dbTransformResource,
                    DataCollectionService.DCC_DBTRANSFORM_DEFAULT_PROP);
            // Vendor selection follows the same rules as parseSQLQuery, with DERBY and DERBYCLIENT
            // sharing one property.
            String tempTransStmt = null;
            // parse db specific statement to overwrite common statement
            if (DBType.ORACLE.ordinal() == dbType.ordinal())
            {
                tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource,
                        DataCollectionService.DCC_DBTRANSFORM_ORACLE_PROP);
            }
            else if (DBType.DB2Z.ordinal() == dbType.ordinal())
            {
                tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCC_DBTRANSFORM_DB2Z_PROP);
            }
            else if (DBType.DB2I.ordinal() == dbType.ordinal())
            {
                tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCC_DBTRANSFORM_DB2I_PROP);
            }
            else if (DBType.SQLSERVER.ordinal() == dbType.ordinal())
            {
                tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource,
                        DataCollectionService.DCC_DBTRANSFORM_SQLSERVER_PROP);
            }
            else if (DBType.DERBY.ordinal() == dbType.ordinal()
                    || DBType.DERBYCLIENT.ordinal() == dbType.ordinal())
            {
                tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource,
                        DataCollectionService.DCC_DBTRANSFORM_DERBY_PROP);
            }

            if (tempTransStmt != null && tempTransStmt.trim().length() > 0)
            {
                transformStatement = tempTransStmt;
            }

            // The DB statement may be null when neither a default nor a vendor statement exists,
            // and the transform is still created and attached.
            transform = ModelUtil.createTransformation(TransformType.DB, transformStatement);
        }

        if (transform != null)
        {
            // Lookup columns are tested before ColumnMapping because they are column mappings too.
            // Their transform goes to their keys, never to the column itself.
            if (cm instanceof LookupColumnMapping)
            {
                LookupColumnMapping lookupCM = (LookupColumnMapping) cm;
                List<LookupKey> lookupKeys = lookupCM.getLookupKeys();

                boolean containTransform = false;

                // A transform already set on any key, from its own resource, keeps the
                // column-level transform off every key of that column.
                for (LookupKey lookupKey : lookupKeys)
                {
                    if (lookupKey.getTransformation() != null)
                    {
                        containTransform = true;
                        break;
                    }
                }

                // A lookup column with no keys discards the column-level transform.
                if (!containTransform)
                {
                    for (LookupKey lookupKey : lookupKeys)
                    {
                        lookupKey.setTransformation(transform);
                    }
                }
            }
            else if (cm instanceof ColumnMapping)
            {
                ColumnMapping columnMapping = (ColumnMapping) cm;

                columnMapping.setTransformation(transform);
            }
            else if (cm instanceof LookupKey)
            {
                LookupKey lookupKey = (LookupKey) cm;

                lookupKey.setTransformation(transform);
            }
        }
    }

    /**
     * Attaches one resource group to its base group, taken from brgMap by the local name of the
     * baseResourceGroup link, or created and registered when missing. A resource group with no
     * base group link raises a ModelException. A group whose local name already exists under that
     * base group is not parsed again.
     */
    private static void parseResourceGroupToBRG(Map<String, BaseResourceGroup> brgMap, Resource resourceGroupResource)
            throws ModelException
    {
        if (resourceGroupResource == null)
        {
            return;
        }

        // Only the first linked base group is used when a resource group names several.
        Resource baseRGResource = RDFUtil.getPropertyResource(resourceGroupResource,
                DataCollectionService.DCC_BASERESOURCEGROUP_PROP);

        String baseRG = null;
        BaseResourceGroup brg = null;
        if (baseRGResource != null)
        {
            baseRG = baseRGResource.getLocalName();
            brg = (BaseResourceGroup) brgMap.get(baseRG);
            if (brg == null)
            {
                String brgTitle = RDFUtil.getPropertyValue(baseRGResource, Common.DCTERMS_TITLE_PROP);
                brg = ModelUtil.createBaseResourceGroup(baseRG, brgTitle);
                brgMap.put(baseRG, brg);
            }
        }

        // brg is null only when the link itself is missing, because a named but unknown base group
        // is created above.
        if (brg == null)
        {
            throw new ModelException("MAPPINGPARSER_ERROR_BASERG_EMPTY", new Object[] { RDFUtil.getPropertyValue(
                    resourceGroupResource, DataCollectionService.DCC_BASERESOURCEGROUP_PROP) });
        }

        List<ResourceGroup> rgs = brg.getResourceGroups();
        String name = resourceGroupResource.getLocalName();

        // Names are compared within this base group's list, so the same local name may appear
        // under different base groups.
        ResourceGroup resourceGroup = ModelUtil.getResourceGroupByName(rgs, name);
        if (resourceGroup == null)
        {
            ResourceGroup rg = parseResourceGroup(resourceGroupResource);
            if (rg != null)
            {
                rg.setBaseResourceGroup(brg);
                rgs.add(rg);
            }
        }
    }

    /**
     * Registers a base resource group under its local name when the resource is typed exactly as
     * the dcc BaseResourceGroup class. If the name is already present, the existing entry and its
     * title are kept.
     */
    private static void parseBaseResourceGroupToMap(Map<String, BaseResourceGroup> brgMap, Resource baseRGResource)
    {
        if (baseRGResource == null)
            return;

        String type = RDFUtil.getPropertyValue(baseRGResource, Common.RDF_TYPE_PROP);

        // The type is compared as an exact full string, so other resources passed in by the title
        // pass are ignored here.
        if (!"http://galbenia.net/ns/dcc#BaseResourceGroup".equals(type))
            return;

        String name = baseRGResource.getLocalName();
        BaseResourceGroup brg = (BaseResourceGroup) brgMap.get(name);
        if (brg == null)
        {
            String title = RDFUtil.getPropertyValue(baseRGResource, Common.DCTERMS_TITLE_PROP);
            brg = ModelUtil.createBaseResourceGroup(name, title);
            brgMap.put(name, brg);
        }
    }

    /**
     * Builds a ResourceGroup from a resource typed exactly as the dcc ResourceGroup class, and
     * returns null for any other type. Connection, query-support, enabled, repository and load
     * settings are read as text. The password is passed through CrytographerUtil.decodeAES, and
     * the group's parameters are read last.
     */
    private static ResourceGroup parseResourceGroup(Resource resourceGroupResource) throws ModelException
    {
        ResourceGroup result = null;

        if (resourceGroupResource == null)
            return result;

        String rdftype = RDFUtil.getPropertyValue(resourceGroupResource, Common.RDF_TYPE_PROP);

        // A resource with a base URL but a different type yields null, and parseResourceGroupToBRG
        // then adds nothing.
        if (!"http://galbenia.net/ns/dcc#ResourceGroup".equals(rdftype))
            return result;

        String title = RDFUtil.getPropertyValue(resourceGroupResource, Common.DCTERMS_TITLE_PROP);
        String version = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_VERSION_PROP);
        String baseURL = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_BASEURL_PROP);
        String type = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_RESOUCEGROUPTYPE_PROP);
        String dbType = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_DATABASETYPE_PROP);

        String user = null;
        String password = null;
        String authType = null;

        // User, password and auth type all come from the authConf child, and all stay null without
        // one.
        Resource authResource = RDFUtil
                .getPropertyResource(resourceGroupResource, DataCollectionService.DCC_AUTHCONF_PROP);

        if (authResource != null)
        {
            user = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCC_UER_PROP);
            password = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCC_PASSWORD_PROP);
            authType = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCC_AUTHTYPE_PROP);
        }

        String supportQuery = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_SUPPORTQUERY_PROP);
        // Query support defaults to true when absent. When present, Boolean.parseBoolean gives
        // true only for true in any case, so yes or 1 turn it off.
        boolean isSupportQuery = true;
        if (supportQuery != null)
        {
            isSupportQuery = Boolean.parseBoolean(supportQuery);
        }

        String enable = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_ENABLED_PROP);
        // Enabled follows the same rule: true when absent, otherwise true only for the text true
        // in any case.
        boolean isEnable = true;
        if (enable != null)
        {
            isEnable = Boolean.parseBoolean(enable);
        }

        String repoID = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_REPO_ID);
        
        String loadType = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_LOADTYPE_PROP);
        String modifiedSince = RDFUtil.getPropertyValue(resourceGroupResource, DataCollectionService.DCC_MODIFIED_SINCE);

        try
        {
            // Any exception from this call, whether from decoding the password or from the type
            // conversions, is reported as a password decode error carrying the exception class
            // name and the exception.
            result = ModelUtil.createResourceGroup(resourceGroupResource.getLocalName(), isEnable, isSupportQuery,
                    RDFUtil.getAuthTypeFromString(authType), RDFUtil.getRGTypeFromString(type),
                    RDFUtil.getDBTypeFromString(dbType), title, baseURL, user, CrytographerUtil.decodeAES(password),
                    version, repoID, loadType, modifiedSince);
        }
        catch (Exception e)
        {
            throw new ModelException("MAPPINGPARSER_ERROR_DECODE_PASSWORD", new Object[] { e.getClass().getName(), e });
        }

        if (result != null)
        {
            // Parameters are read only for a group that was created, using the same child
            // parameter layout as SQL map groups.
            parseParameters(result.getParameters(), resourceGroupResource);
        }

        return result;
    }

    /**
     * Reads each parameter child of a resource, its name, value and optional local transform, and
     * hands them to the four-argument parseParameters, which skips unnamed entries and duplicates.
     */
    private static void parseParameters(List<Parameter> parameters, Resource rg) throws ModelException
    {
        if (parameters == null || rg == null)
        {
            return;
        }

        List<Resource> paraResources = RDFUtil.getChildResources(rg, DataCollectionService.DCC_PARAMETER_PROP);
        if (paraResources != null && paraResources.size() > 0)
        {
            for (Resource paraResource : paraResources)
            {
                String paraName = RDFUtil.getPropertyValue(paraResource, DataCollectionService.DCC_NAME_PROP);
                String paraValue = RDFUtil.getPropertyValue(paraResource, DataCollectionService.DCC_VALUE_PROP);
                String localTransform = RDFUtil
                        .getPropertyValue(paraResource, DataCollectionService.DCC_LOCALTRANSFORM_PROP);

                parseParameters(parameters, paraName, paraValue, localTransform);
            }
        }
    }
    
    /**
     * Handles artifactdeletedifpurged with exactly two ?name arguments separated by a comma, with
     * no spaces. Example: artifactdeletedifpurged(?deleted,?purged) adds both predicates in that
     * order. A space after the comma stops the match, and the statement is kept.
     */
    private static void parseArtifactDeletedIfPurged(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }

        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }

        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        columnMatch = StringUtil.getMatcher(statement,
                "^(artifactdeletedifpurged)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)");

        // Each resolved name is added on its own, so when one name is unknown only the other
        // predicate is stored and the positions shift.
        while (columnMatch.find())
        {
            funName = columnMatch.group(1);

            String key1 = columnMatch.group(2);
            Predicate predicate = null;
            if (key1 != null)
            {
                key1 = key1.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key1);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
            
            String key2 = columnMatch.group(3);
            predicate = null;
            if (key2 != null)
            {
                key2 = key2.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key2);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }

        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
    
    /**
     * Handles enumorvalue with exactly three ?name arguments, comma-separated with no spaces,
     * adding each resolved predicate in order and leaving out any unknown name. Example:
     * enumorvalue(?a,?b,?c) adds three predicates when all three names resolve.
     */
    private static void parseEnumOrValue(Transformation transform, ColumnMapping column) throws ModelException
    {
        if (column == null || transform == null)
        {
            return;
        }

        String statement = transform.getStatement();
        if (statement == null)
        {
            return;
        }

        Matcher columnMatch = null;
        // for columns in functions
        String funName = null;
        // As with artifactdeletedifpurged, the pattern allows no whitespace between arguments, so
        // a spaced call keeps its statement.
        columnMatch = StringUtil.getMatcher(statement,
                "^(enumorvalue)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)");

        while (columnMatch.find())
        {
            funName = columnMatch.group(1);

            String key1 = columnMatch.group(2);
            Predicate predicate = null;
            if (key1 != null)
            {
                key1 = key1.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key1);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
            
            String key2 = columnMatch.group(3);
            predicate = null;
            if (key2 != null)
            {
                key2 = key2.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key2);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
            
            String key3 = columnMatch.group(4);
            predicate = null;
            if (key3 != null)
            {
                key3 = key3.trim();
                predicate = ModelUtil.getPredicateByDCCName(column, key3);
            }

            if (predicate != null)
            {
                transform.getReferObjs().add(predicate);
            }
        }

        if (funName != null && funName.length() > 0)
        {
            transform.setStatement(funName);
        }
    }
}

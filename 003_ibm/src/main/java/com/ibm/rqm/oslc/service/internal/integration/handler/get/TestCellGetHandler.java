/*
 * Serves test cells, stored as ResourceCollection repository items, through an integration GET
 * handler. getItem finds one cell by external id within the request's project area, and
 * runPagedQuery builds a filtered, sorted and distinct item query for listings. marshal turns a
 * cell into a JAXB Testcell, honouring an optional field selection. The abbreviate flag limits
 * output to identifier, title and description. Configuration and lab resource references are
 * written as URIs resolved against the request URI, and repository UUIDs are added only when the
 * request metadata is exactly "UUID".
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.CellTopology;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.query.BaseResourceCollectionQueryModel;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rational.test.lm.service.IResourceCollectionService;
import com.ibm.rqm.common.ISearchTermHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.xml.bind.ComIbmRationalTestLmConfigLrdid;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.Testcell;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TestCellGetHandler extends AbstractGetHandler<Testcell> {

    private static final ITracer g_logger = RlmTracer
            .getTracer("com.ibm.rqm.oslc.service");

    private static final Class<TestCellGetHandler> CLASS = TestCellGetHandler.class;

    /**
     * Root query model for resource collections, shared by runPagedQuery and
     * buildProjectMapDataQuery so both queries address the same item type and attributes.
     */
    private static final BaseResourceCollectionQueryModel.ResourceCollectionQueryModel MODEL =
            BaseResourceCollectionQueryModel.ResourceCollectionQueryModel.ROOT;

    @Override
    protected HashMap<String, IPredicateBinding> getPredicateBindingMap() {
        return null;
    }

    @Override
    protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item)
            throws TeamRepositoryException {
        // Re-resolves the request URI with its own resource type and the cell's external id, so
        // the identifier follows the request's addressing scheme; the item must be a
        // ResourceCollection or the cast throws.
        return uri.resolve(uri.getResourceType(), ((ResourceCollection) item).getExternalId())
                .toString(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Testcell marshal(IItemHandle item, IIntegrationServiceURI uri, boolean abbreviate,
            IFields fields) throws TeamRepositoryException {

        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        // Comparing from the literal side keeps this null-safe: a request with no metadata simply
        // omits UUIDs, and the match is case-sensitive.
        boolean includeVegaId = "UUID".equals(uri.getMetadata());

        g_logger.trace(CLASS, "marshal", null);
        try {

            // Reuses the state the handle already carries and fetches from the repository only
            // when the handle holds none.
            ResourceCollection jazzCell = (ResourceCollection) item.getFullState();
            if (jazzCell == null) {
                jazzCell = (ResourceCollection) RepositoryUtils.fetchItem(itemService, item);
            }

            Testcell jaxbCell = new Testcell();

            // A null field selection means every field is written; otherwise each element below is
            // emitted only when select returns true for its name.
            if (fields == null || fields.select("identifier")) {
                jaxbCell.setIdentifier(resolveIdentifierProperty(uri, jazzCell));
            }

            if (fields == null || fields.select("title")) {
                jaxbCell.setTitle(jazzCell.getName());
            }

            if (fields == null || fields.select("description")) {
                jaxbCell.setDescription(jazzCell.getDescription());
            }

            // Abbreviated output stops here, so type, long description, owner, configuration and
            // topology are all skipped regardless of the field selection.
            if (!abbreviate) {
                if (fields == null || fields.select("type")) {
                    jaxbCell.setType(jazzCell.getInstanceType());
                }

                if (fields == null || fields.select("longdescription")) {
                    // Long description content is passed through the mapping content service as
                    // UTF-8 before it is placed in the output.
                    jaxbCell.setLongdescription(
                            getService(IMappingContentService.class)
                                    .rewriteContent(jazzCell.getLongDescription(), "UTF-8", true));
                }

                if (fields == null || fields.select("owner")) {
                    IAuditableHandle ownerHandle = jazzCell.getOwner();
                    // The owner element is written only when the cell has an owner handle and that
                    // contributor can be fetched; it carries the contributor URI as resource and
                    // the user id as content.
                    if (ownerHandle != null) {
                        IContributor ownerContributor = (IContributor) RepositoryUtils.fetchItem(itemService,
                                ownerHandle);
                        if (ownerContributor != null) {
                            Owner owner = new Owner();
                            owner.setResource(getContributorURI(ownerContributor));
                            owner.setContent(ownerContributor.getUserId());
                            jaxbCell.setOwner(owner);
                        }
                    }
                }

                if (fields == null || fields.select("configuration")) {
                    /*
                     * <configuration href=""/>
                     */

                    AssetConfigurationHandle assetConfigHandle = jazzCell.getConfig();
                    if (assetConfigHandle != null) {

                        AssetConfiguration assetConfig = null;
                        // A missing configuration item is logged at INFO with the cell name rather
                        // than failing the request; assetConfig then stays null and no
                        // configuration element is written.
                        try {
                            assetConfig = (AssetConfiguration) RepositoryUtils.fetchItem(itemService,
                                    assetConfigHandle, null);
                        } catch (ItemNotFoundException e) {
                            if (g_logger.isEnabled(Level.INFO)) {
                                g_logger.info(CLASS, "marshal", "TESTCELL_TESTENV_NOT_FOUND_INFO", //$NON-NLS-1$
                                        new Object[] {
                                                jazzCell.getName() });
                            }
                        }

                        if (assetConfig != null) {

                            Testcell.Configuration jaxbConfig = new Testcell.Configuration();

                            String configId = null;
                            // The external id is preferred; when it is null or empty an id is
                            // built from the IRI prefix, e.g. prefix "p" and internal id 42 give
                            // "pconfiguration:42". String.valueOf turns a null prefix into the
                            // text "null".
                            if ((assetConfig.getExternalId() != null)
                                    && (assetConfig.getExternalId().length() != 0)) {
                                configId = assetConfig.getExternalId();
                            } else {
                                configId = new StringBuilder(String.valueOf(getIRIPrefix()))
                                        .append("configuration:")
                                        .append(assetConfig.getInternalId()).toString();
                            }

                            IIntegrationServiceURI configUri = uri.resolve("configuration",
                                    configId);

                            jaxbConfig.setHref(configUri.toString());

                            if (includeVegaId) {
                                jaxbConfig.setId(assetConfig.getItemId().getUuidValue());
                            }

                            jaxbCell.setConfiguration(jaxbConfig);
                        }

                    }
                }

                if (fields == null || fields.select("topology")) {
                    /*
                     * <topology> <note/> <labresource href=""/> </topology>
                     */
                    List<Testcell.Topology> jaxbTopologies = jaxbCell.getTopology();
                    List<CellTopology> jazzTopologies = jazzCell.getCellTopologies();
                    // One topology element is produced per cell topology, in the cell's order, and
                    // each is appended to the list returned by getTopology, which is filled in
                    // place with no setter call.
                    for (CellTopology jazzTopology : jazzTopologies) {
                        Testcell.Topology jaxbTopology = new Testcell.Topology();
                        jaxbTopology.setNote(jazzTopology.getNote());

                        ComIbmRationalTestLmConfigLrdid stID = new ComIbmRationalTestLmConfigLrdid();
                        ISearchTermHandle stHandle = jazzTopology.getSearchTerm();
                        // The search term id element is always attached, carrying a null id when
                        // the topology has no search term.
                        if (stHandle != null) {
                            stID.setId(jazzTopology.getSearchTerm().getItemId().toString());
                        } else {
                            stID.setId(null);
                        }
                        jaxbTopology.setComIbmRationalTestLmConfigLrdid(stID);

                        // Unlike the configuration, the lab resource id is always built from its
                        // internal id, e.g. prefix "p" and internal id 7 give "plabresource:7",
                        // then resolved as a "labresource" resource.
                        LabResource labResource =
                                (LabResource) RepositoryUtils.fetchItem(itemService,
                                        jazzTopology.getResource(), null);

                        String id = new StringBuilder(String.valueOf(getIRIPrefix()))
                                .append("labresource:")
                                .append(Integer.toString(labResource.getInternalId())).toString();

                        IIntegrationServiceURI labresourceUri = uri.resolve("labresource", id);

                        Testcell.Topology.Labresource jaxbLabResource = new Testcell.Topology.Labresource();
                        jaxbLabResource.setHref(labresourceUri.toString());

                        if (includeVegaId) {
                            jaxbLabResource.setId(labResource.getItemId().getUuidValue());
                        }
                        jaxbTopology.setLabresource(jaxbLabResource);

                        jaxbTopologies.add(jaxbTopology);
                    }
                }
            }

            return jaxbCell;
        } finally {
            // Tracing in finally records the exit even when a fetch or cast throws.
            g_logger.trace(CLASS, "marshal", null);
        }
    }

    @Override
    public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
        g_logger.trace(CLASS, "getItem", null);

        try {
            IResourceCollectionService collectionService =
                    getService(IResourceCollectionService.class);
            // The cell is located by the project area and id taken from the request URI.
            return collectionService
                    .getByExternalId(iuri.getProjectArea(), iuri.getId());
        } finally {
            g_logger.trace(CLASS, "getItem", null);
        }
    }

    @Override
    public boolean isArchived(IItem item) {
        ResourceCollection tc = (ResourceCollection) item;
        // Archived status is the cell's deleted flag; isPurged below always answers false.
        return tc.isIsDeleted();
    }

    @Override
    public boolean isPurged(IItem item) {
        return false;
    }

    @Override
    protected String getSubactionURLPart(IItemHandle itemHandle) throws TeamRepositoryException {

        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        // The cell is fetched so its item UUID can be placed in the subaction fragment, e.g.
        // "&subAction=viewTestCell&cellID=" followed by the UUID.
        ResourceCollection cell =
                (ResourceCollection) RepositoryUtils.fetchItem(itemService, itemHandle);

        return new StringBuilder("&subAction=viewTestCell&cellID=").append( //$NON-NLS-1$
                cell.getItemId().getUuidValue()).toString();
    }

    @Override
    public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders,
            int maxPageSize, boolean includeArchived, boolean includeSnapshot, IFields fields)
            throws TeamRepositoryException {

        IItemQuery query = IItemQuery.FACTORY.newInstance(MODEL);

        IQueryService qSrv = getService(IQueryService.class);

        List<Object> parameters = new ArrayList<Object>();

        // Restricts results to the project areas resolved from the request, adding any query
        // arguments to parameters.
        IPredicate predicate = resolveProjectAreasFilter(iuri, query, parameters, MODEL.projectArea());

        // With no resolvable project area the query is not run at all.
        if (predicate == null) {
            // No project area could be resolved for the request.
            return IItemQueryPage.EMPTY_RESULT;

        }

        // Deleted cells are excluded unless archived items were requested.
        if (!includeArchived) {
            predicate = predicate._and(MODEL.isDeleted()._isFalse());
        }

        // modifiedSince is read as a request header. The predicate's date placeholder and the
        // Timestamp appended to parameters must stay in step, because arguments are bound in list
        // order after the project area arguments. Modification must be strictly later than the
        // given date.
        String date_str = requestHeaders.get("modifiedSince");
        if (date_str != null) {
            try {
                Date date = Util.parseDate(date_str);
                predicate = predicate._and(MODEL.modified()._gt(query.newDateTimeArg()));
                parameters.add(new Timestamp(date.getTime()));
            } catch (IllegalArgumentException e) {
                // A date that Util.parseDate rejects is reported as a repository exception naming
                // the raw header value.
                throw new TeamRepositoryException(e,
                        "Cannot parse modifiedSince request parameter: " + date_str, e);
            }
        }

        // The filter is applied before sorting and distinct, and the page is fetched with at most
        // maxPageSize items.
        query.filter(predicate);
        sortQueryResults(iuri, query, MODEL, MODEL.projectArea());
        query.distinct();

        IItemQueryPage queryPage = qSrv.queryItems(query, parameters.toArray(), maxPageSize);

        return queryPage;

    }

    @Override
    public IItemType getItemType() {
        // The item type is looked up by the EMF class name of ResourceCollection within its
        // namespace.
        return IItemType.IRegistry.INSTANCE.getItemType(
                LmPackage.eINSTANCE.getResourceCollection().getName(),
                "com.ibm.rational.test.lm");
    }

    @Override
    protected boolean isConfigurationAware() {
        // Declares this handler configuration aware to the base class.
        return true;
    }

    @Override
    protected IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles,
            List<Object> queryArgs) throws TeamRepositoryException {

        // Each result row pairs a cell's item id with its project area id, for the given handles
        // only.
        IDataQuery query = IDataQuery.FACTORY.newInstance(MODEL);
        query.select(MODEL.itemId());
        query.select(MODEL.projectArea().itemId());

        // The helper builds an in-list match on item ids and adds the bound values to queryArgs,
        // which the caller must pass when running the query.
        IPredicate predicate =
                CommonUtils.getBoundInListUUIDPredicate(MODEL.itemId(), itemHandles, queryArgs,
                        query);
        query.filter(predicate);
        return query;
    }

    @Override
    protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model) {
        // Both selection element overrides delegate unchanged to the base class.
        return super.getOwnerSelectionElements(model);
    }

    @Override
    protected ISelectionElement[] getCreatorSelectionElements(IQueryModel model) {
        return super.getCreatorSelectionElements(model);
    }

}

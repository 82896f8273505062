/*
 * Serves saved asset configurations through the integration GET API by looking them up, querying
 * pages of them and turning each into a JAXB Configuration. getItem resolves a URI to an item by
 * internal or external id, and runPagedQuery builds a filtered, sorted item query whose field
 * filters rely on the lazily built predicate binding map. marshal fills only the fields the caller
 * selects and, unless abbreviated, walks the configuration's search terms into configuration
 * parts, each with attributes produced by a helper. getRichTextElements supplies the description
 * separately as a rich text element, subject to a size limit.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Attr;
import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.query.BaseAssetConfigurationQueryModel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rational.test.lm.service.integration.jaxb.CatalogTypeHandlerUtils;
import com.ibm.rqm.common.ISearchTerm;
import com.ibm.rqm.common.ISearchTermAttribute;
import com.ibm.rqm.common.ISearchTermAttributeHandle;
import com.ibm.rqm.common.ISearchTermHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IRichTextProducer;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.FieldSelections;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.constants.Warning;
import com.ibm.rqm.integration.service.fields.binding.DateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.SearchTermAttributeHelper;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.xml.bind.AbstractConfiguration;
import com.ibm.rqm.xml.bind.ComIbmRationalTestLmConfigLrdid;
import com.ibm.rqm.xml.bind.Configuration;
import com.ibm.rqm.xml.bind.ConfigurationPart;
import com.ibm.rqm.xml.factory.Configurations;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

public class ConfigurationGetHandler extends AbstractGetHandler<Configuration>
        implements IRichTextProducer<AssetConfigurationHandle> {

    private final static ITracer g_logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service");
    private final static Class<ConfigurationGetHandler> CLASS = ConfigurationGetHandler.class;

    /**
     * Root query model shared by the predicate bindings and runPagedQuery.
     */
    private static final BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel MODEL = BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel.ROOT;

    /**
     * Maps filterable field paths to predicate bindings; built once on first use and shared by
     * every instance, and volatile so a thread reading it after the locked build sees the finished
     * map.
     */
    private static volatile HashMap<String, IPredicateBinding> predicateBindingMap = null;

    @Override
    protected HashMap<String, IPredicateBinding> getPredicateBindingMap() {
        // Double-checked locking: the outer check skips the lock once the map exists, and the
        // inner check stops two threads that both saw null from building it twice.
        if (predicateBindingMap == null) {
            synchronized (ConfigurationGetHandler.class) {
                if (predicateBindingMap == null) {
                    final BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel assetConfigurationQueryModel = MODEL;
                    IProjectAliasService projectAliasService = getService(IProjectAliasService.class);

                    // Both projectArea keys bind the same column and differ only in how the filter
                    // value is read, as a project alias or as an item URI; "title" matches the
                    // configuration's name.
                    HashMap<String, IPredicateBinding> map = new HashMap<String, IPredicateBinding>();
                    map.put("title",
                            new StringPredicateBinding(assetConfigurationQueryModel.name()));
                    map.put("projectArea/@alias",
                            new SingleItemPredicateBinding(assetConfigurationQueryModel.projectArea(),
                                    new ProjectAreaAliasDeserializer(projectAliasService)));
                    map.put("projectArea/@href",
                            new SingleItemPredicateBinding(assetConfigurationQueryModel.projectArea(),
                                    new ItemOidUriDeserializer()));
                    map.put("updated",
                            new DateTimePredicateBinding(assetConfigurationQueryModel.modified()));
                    // Only the fully filled map is published, so readers never see a partial one.
                    predicateBindingMap = map;
                }
            }
        }
        return predicateBindingMap;
    }

    @Override
    protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item)
            throws TeamRepositoryException {
        // Example: a resource type of "configuration" and external id "7" resolve to that type and
        // id under the request URI; the item must be an AssetConfiguration or the cast fails.
        return uri.resolve(uri.getResourceType(), ((AssetConfiguration) item).getExternalId()).toString(true);
    }

    @Override
    protected Configuration marshal(IItemHandle item, IIntegrationServiceURI uri, boolean abbreviate,
            IFields fields) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IContributorService contributorService = getService(IContributorService.class);
        // A handle that already carries full state is used as is; only a bare handle is fetched
        // from the repository.
        AssetConfiguration config = (AssetConfiguration) item.getFullState();
        if (config == null) {
            config = (AssetConfiguration) RepositoryUtils.fetchItem(itemService, item);
        }

        Configuration jaxb = new Configuration();
        // A null fields argument selects every field; each block below follows the same rule.
        if (fields == null || fields.select("identifier")) {
            jaxb.setIdentifier(resolveIdentifierProperty(uri, config));
        }

        // Title and name are both taken from the configuration's name.
        if (fields == null || fields.select("title")) {
            jaxb.setTitle(config.getName());
        }

        if (fields == null || fields.select("name")) {
            jaxb.setName(config.getName());
        }

        // A selected updated field is still left out when the item has no modified date; ETL mode
        // is passed to the date conversion.
        if ((fields == null || fields.select("updated")) && config.getModified() != null) {
            XMLGregorianCalendar cal = Util.getGregorianCalendar(config.getModified(), uri.isEtlMode());
            jaxb.setUpdated(cal);
        }

        ISettingsService settingsService = getService(ISettingsService.class);
        boolean isPleEnabled = settingsService.isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
        boolean isFgcEnabled = settingsService.isQMFGCEnabled();
        // The project's multi-stream setting and the server-wide FGC setting go into
        // FieldSelections, which decides whether the component link is added.
        final FieldSelections selections = FieldSelections.make(fields, isPleEnabled, isFgcEnabled);

        if (selections.shouldIncludeComponent()) {
            // Add component link to Configuration resource
            Identifiers.Factory factory = uri.isOslcLinksRequest() ? Identifiers.OslcConfigFactory.make(this.getPublicRepositoryURL()) :
                                          Identifiers.ReportableRestFactory.make(uri.resolve("component").toString());
            // The component comes from the configuration of the current service context, not from
            // the item being marshalled.
            IComponentHandle component = this.getTeamServiceContext().getConfiguration().getComponent();
            URI componentHref = factory.makeUri(component);
            AbstractConfiguration.Component pojo = Configurations.Components.make(componentHref);

            jaxb.setComponent(pojo);
        }

        // Abbreviated output stops here and leaves out summary, serialized configuration, parts
        // and LRDID ids.
        if (!abbreviate ) {
            if (fields == null || fields.select("summary")) {
                jaxb.setSummary(config.getSummary());
            }

            if (fields == null || fields.select("configuration")) {
                jaxb.setConfiguration(
                        getService(ISavedConfigurationRestService.class).getJsonSerializedConfig(config));
            }

            if (fields == null || fields.select("configurationParts")) {
                setConfigurationParts(jaxb, config, itemService, uri, contributorService);
            }

            //add support for the LRDID attribute.
            if (fields == null || fields.select("com.ibm.rational.test.lm.config.lrdid")) {
                List<ComIbmRationalTestLmConfigLrdid> jaxblrdIDs = jaxb.getComIbmRationalTestLmConfigLrdid();
                // One LRDID element is added per search term, holding the term's item UUID; the
                // terms are not fetched for this.
                for (ISearchTermHandle lrdID : config.getSearchTerms()) {
                    ComIbmRationalTestLmConfigLrdid jaxbConfigID = new ComIbmRationalTestLmConfigLrdid();
                    jaxbConfigID.setId(lrdID.getItemId().getUuidValue());
                    jaxblrdIDs.add(jaxbConfigID);
                }
            }
        }

        return jaxb;
    }

    @Override
    public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
        // The same trace call marks entry here and exit in the finally block, so the exit trace
        // runs even when a lookup throws.
        g_logger.trace(CLASS, "getItem", null);
        try {

            ISavedConfigurationRestService savedConfigurationRestService = getService(ISavedConfigurationRestService.class);

            final IProjectAreaHandle projectArea = iuri.getProjectArea();
            // An internal id in the URI takes precedence over the external id.
            return iuri.hasInternalId() ? savedConfigurationRestService.getByInternalId(projectArea, iuri.getInternalId(), false) : savedConfigurationRestService.getByExternalId(projectArea, iuri.getId(), false);

        } finally {
            g_logger.trace(CLASS, "getItem", null);
        }
    }

    @Override
    public boolean isArchived(IItem item) {
        AssetConfiguration ac = (AssetConfiguration) item;
        // A configuration counts as archived exactly when its deleted flag is set, the same flag
        // runPagedQuery filters on.
        return ac.isDeleted();
    }

    @Override
    protected String getSubactionURLPart(IItemHandle itemHandle) throws TeamRepositoryException {
        // Example: an item UUID of "_a1" gives "&subAction=viewConfiguration&id=_a1&type=Machine".
        return "&subAction=viewConfiguration&id=" + itemHandle.getItemId().getUuidValue() + "&type=Machine"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public List<Element> getRichTextElements(AssetConfigurationHandle itemHandle, boolean isEtlMode,
            Long richtextMaxLengthOverwrite) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        AssetConfiguration config = (AssetConfiguration) RepositoryUtils.fetchItem(itemService, itemHandle);

        List<Element> richtextElements = new ArrayList<Element>();
        // The description is rewritten with UTF-8 output before it is measured, so the size limit
        // applies to the rewritten text.
        String description = getService(IMappingContentService.class).rewriteContent(config.getDescription(), /*output*/"UTF-8", true);
        try {
            // A null or empty description yields an empty list; the limit is checked on UTF-8
            // bytes, so multibyte characters count more than once, and a description over the
            // limit is dropped rather than shortened.
            if (description != null && description.length() > 0) {
                if (isWithinRichtextSizeLimit(description.getBytes("UTF-8").length, richtextMaxLengthOverwrite)) { //$NON-NLS-1$
                    Element richTextElement = createRichTextElement("description", "http://galbenia.net/xmlns/alm/qm/v0.1/", description.getBytes("UTF-8"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                    richtextElements.add(richTextElement);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only converts the checked exception to
            // the method's declared type.
            throw new TeamRepositoryException(e);
        }

        return richtextElements;
    }

    private static void setConfigurationParts(Configuration jaxb, AssetConfiguration config,
            IRepositoryItemService rSvc, IIntegrationServiceURI uri, IContributorService conSvc)
            throws TeamRepositoryException {

        AbstractConfiguration.ConfigurationParts parts = new AbstractConfiguration.ConfigurationParts();
        List<ConfigurationPart> partList = parts.getConfigurationPart();

        List<ISearchTermHandle> termHandles = config.getSearchTerms();
        // All search terms are fetched in one call with complete state, and parts are added in the
        // order of the returned array.
        IItem[] terms = RepositoryUtils.fetchItems(
                rSvc,
                termHandles.toArray(new ISearchTermHandle[termHandles.size()]),
                IRepositoryItemService.COMPLETE);

        for (IItem term : terms) {
            partList.add(
                    getConfigurationPart((ISearchTerm) term, rSvc, uri, conSvc));
        }

        jaxb.setConfigurationParts(parts);
    }

    /**
     * Builds one configuration part from a search term: a type link from its family, its label and
     * its attribute list.
     */
    public static ConfigurationPart getConfigurationPart(ISearchTerm term, IRepositoryItemService rSvc,
            IIntegrationServiceURI uri, IContributorService conSvc) throws TeamRepositoryException {

        LmPackage lmPackage = LmPackage.eINSTANCE;
        ConfigurationPart part = new ConfigurationPart();

        // Only the family's id and external id are fetched, the properties used to build the type
        // link.
        Family type = (Family) RepositoryUtils.fetchItem(
                rSvc,
                term.getFamily(),
                new String[] {
                        /*required identifier*/lmPackage.getFamily_Id().getName(),
                        /*required identifier*/lmPackage.getFamily_ExternalId().getName()
                });

        part.setType(CatalogTypeHandlerUtils.getHref(type, uri));

        part.setLabel(term.getLabel());
        ConfigurationPart.Attributes attributes = new ConfigurationPart.Attributes();
        List<ConfigurationPart.Attributes.Attribute> attributeList = attributes.getAttribute();
        List<ISearchTermAttributeHandle> attrHandles = term.getAttributes();

        // Attributes are fetched together in one call, like the terms in setConfigurationParts.
        IItem[] attrs = RepositoryUtils.fetchItems(
                rSvc,
                attrHandles.toArray(new ISearchTermAttributeHandle[attrHandles.size()]),
                IRepositoryItemService.COMPLETE);

        for (IItem attr : attrs) {
            attributeList.add(
                    getAttribute((ISearchTermAttribute<?>) attr, rSvc, uri, conSvc));
        }

        // A term with no attributes yields a part without an attributes element rather than with
        // an empty one.
        if (attrs.length > 0) {
            part.setAttributes(attributes);
        }

        return part;
    }

    private static ConfigurationPart.Attributes.Attribute getAttribute(ISearchTermAttribute<?> stAttr, IRepositoryItemService rSvc,
            IIntegrationServiceURI uri, IContributorService conSvc) throws TeamRepositoryException {

        ConfigurationPart.Attributes.Attribute attribute = new ConfigurationPart.Attributes.Attribute();
        List<ConfigurationPart.Attributes.Attribute.Value> valueList = attribute.getValue();
        // Both lists belong to the new attribute and are handed to the helper, which fills them
        // from the search term attribute.
        List<ConfigurationPart> partList = attribute.getConfigurationPart();

        // Only the attribute's name is fetched, since that is all this method reads from it.
        Attr attr = (Attr) RepositoryUtils.fetchItem(
                rSvc,
                stAttr.getAttribute(),
                new String[] {
                        LmPackage.eINSTANCE.getAttr_Name().getName()
                });

        // The helper is chosen from the search term attribute and supplies type, pointer type and
        // values.
        SearchTermAttributeHelper helper = SearchTermAttributeHelper.getHelperFromSearchTermAttr(stAttr);
        attribute.setType(helper.getType());
        attribute.setPointerType(helper.getPointerType());

        attribute.setName(attr.getName());

        helper.setAttributeValues(partList, valueList, stAttr, rSvc, uri, conSvc);
        return attribute;
    }

    @SuppressWarnings("cast")
    @Override
    public String getExternalId(IItemHandle itemHandle, boolean getIfArchived) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        @SuppressWarnings("rawtypes")
        AssetConfiguration config =  (AssetConfiguration) RepositoryUtils.fetchItem(
                rSvc,
                itemHandle,
                null);

        String externalId = config.getExternalId();
        // A null or blank external id falls back to the IRI prefix, URI prefix, a colon and the
        // internal id; prefixes "P" and "cfg" with internal id 42 would give "Pcfg:42".
        if (externalId == null || externalId.trim().length() == 0) {
            return getIRIPrefix() + getURIPrefix() + ":" + config.getInternalId(); //$NON-NLS-1$
        } else {
            return externalId;
        }
    }

    @Override
    public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders,
            int maxPageSize, boolean includeArchived, boolean includeSnapshot, IFields fields)
            throws TeamRepositoryException {

        final BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel queryModel = MODEL;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

        List<Object> parameters = new ArrayList<Object>();

        // A null project area predicate is answered with an empty page without running any query.
        IPredicate predicate = resolveProjectAreasFilter(iuri, query, parameters, queryModel.projectArea());
        if (predicate == null) {
            return IItemQueryPage.EMPTY_RESULT;
        }

        // Deleted configurations are left out unless archived items are asked for.
        if (!includeArchived) {
            predicate = predicate._and(queryModel.deleted()._isFalse());
        }

        // Each argument is appended to parameters in the same order as its placeholder in the
        // predicate, because the query binds arguments by position.
        String dateString = requestHeaders.get("modifiedSince");
        if (dateString != null) {
            try {
                Timestamp modifiedDate = new Timestamp(Util.parseDate(dateString).getTime());
                predicate = predicate._and(queryModel.modified()._gt(query.newDateTimeArg()));
                parameters.add(new Timestamp(modifiedDate.getTime()));
            } catch (IllegalArgumentException e) {
                // A modifiedSince value that cannot be parsed is logged as a warning and the
                // exception is rethrown, failing the whole request.
                logger.warning(ConfigurationGetHandler.class, "runPagedQuery", Warning.API_MODIFIED_SINCE_PARSE_FAILURE.id(), new Object[] {dateString, e}); //$NON-NLS-1$
                throw e;
            }
        }

        // Field filters are resolved last, so their arguments follow the project area and date
        // arguments.
        predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);

        query.filter(predicate);
        sortQueryResults(iuri, query, queryModel, queryModel.projectArea());
        // Distinct keeps an item from appearing more than once in the page.
        query.distinct();

        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        // maxPageSize caps how many items the returned page holds.
        return qSvc.queryItems(query, parameters.toArray(new Object[parameters.size()]), maxPageSize);
    }

    @Override
    public IItemType getItemType() {
        return ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE;
    }

    @Override
    protected IDataQuery buildProjectMapDataQuery(List< ? extends IItemHandle> itemHandles,
            List<Object> queryArgs) throws TeamRepositoryException {
        final BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel queryModel = BaseAssetConfigurationQueryModel.AssetConfigurationQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);

        // Selecting item id and project area id lets each requested item be mapped to its project
        // area.
        query.select(queryModel.itemId());
        query.select(queryModel.projectArea().itemId());

        // The helper adds the UUID arguments for the in-list to queryArgs, which the caller must
        // pass when running the query.
        IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemHandles, queryArgs, query);
        query.filter(predicate);

        return query;
    }

}

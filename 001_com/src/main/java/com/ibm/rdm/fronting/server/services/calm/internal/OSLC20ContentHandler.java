/*
 * Serves OSLC RM 2.0 GET and PUT for requirement artifacts, collections, modules and views by
 * translating between an OSLC RDF resource and the internal RRM model. A GET calls initializeData
 * to load the stored artifact and resolve the type system. It then creates requirementResource in
 * oslcModel, and getRequirementModel decorates that resource with well-known attributes, members,
 * folder, links and typed attributes before the writer serializes it. A PUT runs inside a mapping
 * change set and checks If-Match against the stored ETag. For text, collection, module or view
 * targets it rebuilds or edits the internal model, sends it to the artifact update service and
 * then reconciles links; every other format goes to the superclass PUT. The steps share state
 * through instance fields declared outside this class, such as resourceUrl, typeSystem,
 * requirementResource, internalRequirementModel and contentType, so initializeData has to run
 * before any step that reads them.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.parsing.ModuleParser;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.loader.DataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ModuleMaterializedViewSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingChangesetExecutor;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingChangeSetExecutor;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeader;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

/**
 * Overrides the OSLC content handler's PUT flow for text, collection, module and view artifacts
 * and builds the OSLC 2.0 representation for GET; formats not handled here fall back to the
 * superclass PUT.
 */
public class OSLC20ContentHandler extends AbstractOSLCContentHandler {

    /**
     * Performance logger handed to _tracer together with _logger, so traced calls are timed as
     * well as logged.
     */
    private static final Log _perfLogger = PerfLog.getPerfLogger(OSLC20ContentHandler.class);

    /**
     * Also used directly for the CRRRS4120I debug lines in compareForAttributeChanges and the
     * warning in prepTitle.
     */
    private static final Log _logger = LogFactory.getLog(OSLC20ContentHandler.class);

    /**
     * Traced methods bracket their work with call and endCall on this tracer; most early returns
     * also call endCall before leaving.
     */
    private final Tracer _tracer = new Tracer(_logger, _perfLogger);

    /**
     * Prefix that addProperties binds to the types service URL in the output model, so custom
     * attribute predicates under that URL can be written with this prefix.
     */
    public static final String RM_PROPERTY_NS_PREFIX = "rm_property"; //$NON-NLS-1$

    /**
     * Stored artifact format URI, recorded by the two-argument addProperties while it copies
     * well-known attributes. addAdditionalProperties reads it afterwards to add the OSLC rdf:type
     * and to choose module or collection member handling, so those two calls must stay in that
     * order. It stays null when the stored artifact has no ArtifactFormat attribute.
     */
    private String artifactFormat;

    public static final boolean enableFakeMaterializedViews = true;

    /**
     * Filled lazily by projectAreaService() and shared by all instances of the handler.
     */
    private static IProjectAreaService projectAreaService = null;

    /**
     * Runs internalPut inside a mapping change set. The request is copied first, so the change set
     * description and the fake context apply only to the copy. Any exception is traced and
     * rethrown as an unchecked exception.
     */
    @Override
    public IServiceResponse doPut(RestParams context) {
        try {
            // The copy leaves the caller's RestParams as they were while the description and
            // change set id are set on toSend.
            final RestParams toSend = context.copy(new RestParams());
            toSend.setMappingChangeSetDescription(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCPUTName);
            FakeContext fake = FakeContext.fakeContext(toSend);

            try {
                IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
                IMappingChangesetExecutor<IServiceResponse> mappingCS = new MappingChangeSetExecutor(mappingService, fake);

                Callable<IServiceResponse> executeOSLCInternalPut = new Callable<IServiceResponse>() {
                    @Override
                    public IServiceResponse call() throws Exception {
                        // The change set id is read from the fake context's parameters when call()
                        // runs, not when the callable is built, so it picks up whatever value the
                        // fake context holds at that moment.
                        toSend.setMappingChangeSet((String) fake.getParams().internalGetParameter("vvc.mapping.changeset"));
                        return internalPut(toSend);
                    }
                };
                return mappingCS.execute(executeOSLCInternalPut);
            }
            catch(Exception e)
            {
                // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
                // checked exceptions in a RuntimeException.
                throw Throwables.propagate(e);
            }
        }
        catch(Exception e)
        {
            _tracer.traceError();
            // propagate always throws, so the return null below is never reached and exists only
            // to satisfy the compiler; the error is traced first so it shows in the trace log.
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * Delegates to internalGet; any failure is traced and rethrown, with checked exceptions
     * wrapped in RuntimeException.
     */
    public IServiceResponse doGet(RestParams context) {
        try {
            return internalGet(context);
        }
        catch(Exception e)
        {
            _tracer.traceError();
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * Handles a PUT in an order the steps depend on: URI rewrite, the If-Match requirement, the
     * existence check, initializeData, the ETag comparison, project and configuration defaults,
     * content-type and view checks, and finally either the text/collection/module/view path below
     * or the superclass PUT.
     */
    private IServiceResponse internalPut(RestParams context) {
        String _source = Tracer.getSource(this, "internalPut"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // Convert materializedview URI
        URIUtil.ParsedURI pURI = convertMaterializedViewURIToViewURI(context.getURI().toString());
        // A null parse result is logged as the text "null"; sURI is used only for logging and for
        // the views-prefix test further down.
        String sURI = (pURI == null) ? "null" : pURI.toString(); //$NON-NLS-1$
        _tracer.debug("Using uri "+sURI); //$NON-NLS-1$
        // The request now targets the /views form, so every later lookup works on the view
        // resource rather than on its materialized path.
        context.setURI(pURI);

        String ifMatchHeader = context.getIfMatches();
        // Without an If-Match header the PUT is refused as a failed precondition, unless
        // configuration explicitly allows it.
        if (ifMatchHeader == null && !Config.getInstance().getAllowOSLCPutWithOutIfMatchHeader()) {
            throw RRSException.newPreconditionFailedException();
        }

        // A non-null response means the target could not be found; it is returned as is and
        // nothing is updated.
        RMRestResponse resourceMissingResponse = createResourceIsMissingErrorResponse(context);
        if (resourceMissingResponse != null) {
            _tracer.endCall(_source);
            return resourceMissingResponse;
        }

        // initialize the resource/model from the storage layer
        initializeData(context);

        // The ETag test applies only when If-Match is mandatory and the target is not under the
        // views service. It fails when both tags are known, differ, and the header is not the
        // wildcard: If-Match "abc" against stored "abd" fails, while "*" passes.
        if (!Config.getInstance().getAllowOSLCPutWithOutIfMatchHeader()) {
            if (sURI != null && !sURI.startsWith(RRCConstants.Service.Views.getFrontingUrl())) {
                if (ifMatchHeader != null && internalETag != null && !ifMatchHeader.equals(internalETag) && !ifMatchHeader.equals("*")) { //$NON-NLS-1$
                    throw RRSException.newPreconditionFailedException();
                }
            }
        }

        // Default configuration lookup and link creation read the project context later, so it
        // falls back to owningContext when the request carries none.
        if (context.getProjectContext() == null) {
            _tracer.debug("Setting context project to "+owningContext); //$NON-NLS-1$
            context.setProjectContext(owningContext);
        }

        // lookup the configuration/default configuration in case this is being called from
        // an unconfigured OSLC application.
        if (context.getConfigurationUri() == null
            && context.getProjectContext() != null
            && context.getConceptUri() == null)
        {
            // The project's default configuration is applied only when the request has no
            // configuration, a project is known and no concept URI was given, so an explicitly
            // configured request keeps its own configuration.
            _tracer.debug("Looking for default configuration..."); //$NON-NLS-1$
            IDefaultConfigurationService defaultConfigurationService = Activator.getInstance().getService(IDefaultConfigurationService.class);
            String defaultConfig = defaultConfigurationService.getDefaultProjectConfiguration(context);
            _tracer.debug("Setting context configuration to "+defaultConfig); //$NON-NLS-1$
            context.setConfigurationUri(defaultConfig);
        }

        // validate the content-type
        String ct = context.getContentType();
        // Throws unsupported media type unless Content-Type names application/xml or
        // application/rdf+xml; the matched type is kept in contentType and reused for the
        // response.
        contentType = validateContentType(ct);

        // get the root view resource from the internal model
        View view = getResourceAsViewIfView(context);
        // Only public module-specific views may be updated; any other view is refused with 403.
        if (view != null && !view.isPublicModuleSpecific()) {
            throw RRSException.newException(403);
        }

        boolean internalResourceAView = (view != null);
        // A view has no artifact format, so the empty string makes all three format comparisons
        // below fail and the view is taken in only through internalResourceAView.
        String artifactType = internalResourceAView ? "" : getArtifactType(context);

        String textFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text);
        String collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection);
        String moduleFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Module);
        // Cleared when the module or requirement update is forbidden. That skips the parent
        // update, but links are still reconciled and 200 is still returned.
        boolean updateParent = true;
        if ( ((textFormatValue != null) && textFormatValue.equals(artifactType))
                || ((collectionFormatValue != null) && collectionFormatValue.equals(artifactType))
                || ((moduleFormatValue != null) && moduleFormatValue.equals(artifactType)) || internalResourceAView) {
            // we are updating a text-like or collection or module-like artifact...
            loadModel(context);

            // The request's links are checked for link types the project has opted out of before
            // anything is written; one such link refuses the whole PUT with 403.
            if (!hasValidIncommingOSLCLinks(context)) {
                throw RRSException.newForbiddenException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_UnSupported_Link_Type, ""));
            }

            // A module PUT may not change which artifacts are in the module. The artifacts the
            // query finds in the stored module must match the request's oslc:uses targets.
            if ((moduleFormatValue != null) && moduleFormatValue.equals(artifactType)) {

                // get the internal uses links and the incoming artifact uses links
                String queryString = getModuleArtifactsQuery(resourceUrl, typeSystem.getProjectUrl());
                QueryParams querycontext = context.copy(new QueryParams());
                QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, querycontext, null, true, true);

                List<Result> results = queryResults.getResults();
                ArrayList<String> current = new ArrayList<String>();
                // No query results leave current empty; the request must then carry no oslc:uses
                // at all to pass the check below.
                if (results != null && !results.isEmpty()) {
                    for (Result result : results) {
                        Binding binding = result.getBindingByName("resUri"); //$NON-NLS-1$
                        if (binding != null) {
                            String resUri = binding.getUri();
                            current.add(resUri);
                        }
                    }
                }

                // Collects the oslc:uses targets of the parsed request; statements whose object
                // has no resource are skipped.
                StmtIterator uses = requirementResource.listProperties(OSLCModel.uses);
                ArrayList<String> incoming = new ArrayList<String>();
                while (uses.hasNext()) {
                    Statement statement = uses.next();
                    Resource res = statement.getResource();
                    if (res != null) {
                        String uri = res.getURI();
                        incoming.add(uri);
                    }
                }

                // ensure they are the same...
                if (!incoming.containsAll(current) || !current.containsAll(incoming)) {
                    // The two containsAll tests compare the lists as sets, ignoring order and
                    // repeats: stored {A, B} against sent {B, A, A} passes, while sent {A} fails
                    // with 400.
                    throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid, "Artifact is a Module, and its content does not match")); //$NON-NLS-1$
                }

                // A ForbiddenException from the update is absorbed here so links can still be
                // processed; any other exception propagates and ends the PUT.
                try {
                    updateModuleResource(context);
                }
                catch (ForbiddenException e) {
                    updateParent = false;
                }
            }
            else if (!internalResourceAView) {
                try {
                    updateRequirementResource(context);
                }
                catch (ForbiddenException e) {
                    updateParent = false;
                }
            }

            // update the module resource if necessary
            if (updateParent) {
                // Skipped when the artifact update was forbidden.
                handleParentUpdate(context);
            }

            // Now handle OSLC update links... we need to get request header parms so need to get these off the context passed in
            handleOSLCUpdatesToLinks(context);

            try {
                RMRestResponse rmResp = new RMRestResponse();
                // Built with null content, the negotiated content type and status 200; the
                // override of addContentToResponse adds the OSLC-Core-Version header.
                rmResp = addContentToResponse(rmResp, null, contentType, 200);
                return rmResp;
            }
            finally {
                _tracer.endCall(_source);
            }
        }

        // else handle other artifacts in normal way...
        try {
            // Formats other than text, collection and module, when the target is not a view, use
            // the superclass PUT unchanged.
            return super.doPut(context);
        }
        finally {
            _tracer.endCall(_source);
        }
    }

    /**
     * Reads the boolean hasServerGeneratedTitle flag of the given stored resource; the result is
     * false when the property is absent.
     */
    private boolean hasServerGeneratedTitle(RestParams context, Resource internalRequirementResource) {

        boolean hasServerGeneratedTitle = false;
        if (internalRequirementResource.hasProperty(RRMRequirements.hasServerGeneratedTitle)) {
            Statement property = internalRequirementResource.getProperty(RRMRequirements.hasServerGeneratedTitle);
            hasServerGeneratedTitle = property.getLiteral().getBoolean();
        }

        return hasServerGeneratedTitle;
    }

    /**
     * Finds the value of one attribute on a resource, matching either an attribute-value blank
     * node whose hasAttrDef is the searched URI, or a direct predicate equal to that URI or to its
     * well-known definition URI. It returns the first match as a URI or literal string, or null.
     */
    private String getAttributeValue(RestParams context, Resource resourceToSearch, String attributeDefinitionToSearch) {
        String _source = Tracer.getSource(this, "getAttributeValue"); //$NON-NLS-1$
        _tracer.call(_source, context, resourceToSearch);

        String attributeValue = null;
        String wellKnownAttributeDefinitionUri = null;
        // A well-known definition also lets a direct predicate match by its well-known URI. For
        // example, a search for the project's title definition also finds a plain dcterms:title
        // triple.
        RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(attributeDefinitionToSearch);
        if (wellKnownAttributeDefinition != null) {
            wellKnownAttributeDefinitionUri = wellKnownAttributeDefinition.getResource().getURI();
        }

        StmtIterator listProperties = resourceToSearch.listProperties();
        // Statements are scanned in Jena's listing order and the first match ends the loop, so
        // when an attribute has several values, which one comes back depends on that order.
        search_loop: while (listProperties.hasNext()) {
            Statement next = listProperties.next();
            RDFNode object = next.getObject();
            RDFNode valueObject;

            // A blank-node object counts only under hasAttrVal; its hasAttrDef must equal the
            // searched URI and be known to the type system.
            if (object.isAnon()) {
                if (!next.getPredicate().equals(RRMType.hasAttrVal)) {
                    continue;
                }
                Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);
                String typeURL = typeDef.getResource().getURI();
                AttributeDefinition attrDefResource = typeSystem.getAttributeDefinition(typeURL);
                if (attrDefResource != null && attributeDefinitionToSearch.equals(typeURL)) {
                    valueObject = object.asResource().getProperty(RDF.value).getObject();
                    // Resource values yield their URI and literals their string form, so
                    // enumeration values come back as URIs.
                    if (valueObject.isResource()) {
                        attributeValue = valueObject.asResource().getURI();
                    }
                    else {
                        attributeValue = valueObject.asLiteral().getString();
                    }
                    break search_loop;
                }
            }
            else {
                // A non-blank object matches when its predicate is the searched definition itself
                // or the well-known URI found above.
                String predicateUri = next.getPredicate().getURI();
                if (attributeDefinitionToSearch.equals(predicateUri)) {
                    if (object.isResource()) {
                        attributeValue = object.asResource().getURI();
                    }
                    else {
                        attributeValue = object.asLiteral().getString();
                    }
                    break search_loop;
                }
                else if (wellKnownAttributeDefinitionUri != null && predicateUri.equals(wellKnownAttributeDefinitionUri)) {
                    if (object.isResource()) {
                        attributeValue = object.asResource().getURI();
                    }
                    else {
                        attributeValue = object.asLiteral().getString();
                    }
                    break search_loop;
                }
            }
        }

        _tracer.endCall(_source);

        // null when no statement matched.
        return attributeValue;
    }

    // return map of link name --> target
    private Map<String, String> getInternalLinks(RestParams context, String resourceUrl) {

        String _source = Tracer.getSource(this, "getInternalLinks"); //$NON-NLS-1$
        _tracer.call(_source, context, resourceUrl);

        // Keyed by link type URI. When several internal links share a type only the last target is
        // kept, and populateArtifactResourceFromStatement uses only the keys, to drop incoming
        // properties that are internal links.
        Map<String, String> internalLinks = new HashMap<String, String>();
        // With no results the map stays empty rather than null, so callers can look keys up
        // directly.
        QueryResults internals = OSLCUtil.queryForAllInternalLinks(resourceUrl, context);

        if (internals != null && internals.getTotalResults() > 0) {

            Binding target, predicate;

            for (Result result : internals.getResults()) {
                if (isInternalLink(result)) {
                    target = result.getBindingByName("linkTarget"); //$NON-NLS-1$
                    predicate = result.getBindingByName("linkType"); //$NON-NLS-1$
                    if (predicate != null && target != null) {
                        internalLinks.put(predicate.getUri(), target.getUri());
                    }
                }
            }
        }

        _tracer.endCall(_source);

        return internalLinks;
    }

    /**
     * The trailing slash matters: Jena's getNameSpace keeps the separator, so a predicate
     * <types>/attr1 has the namespace <types>/, which compares equal to this value.
     */
    private String getTypesServiceUrl() {
        return RRCConstants.Service.Types.getFrontingUrl() + "/"; //$NON-NLS-1$
    }

    /**
     * Builds the RRM attribute values of artifactResource from the request resource and returns
     * whether any statement set the artifact format.
     */
    private boolean populateArtifactResource(Model requirementModel, Resource artifactResource, boolean hasServerGeneratedTitle, String internalTitle, Map<String, String> internalLinks) {
        String _source = Tracer.getSource(this, "populateArtifactResource"); //$NON-NLS-1$
        _tracer.call(_source, requirementModel, artifactResource, hasServerGeneratedTitle, internalTitle, internalLinks);
        // fronting server type url
        String typesNs = getTypesServiceUrl();
        boolean foundArtifactFormat = false;

        // Reads the requirementResource field, which holds the parsed OSLC request, not the
        // artifactResource being built.
        StmtIterator listProperties = requirementResource.listProperties();
        while (listProperties.hasNext()) {
            Statement statement = listProperties.next();
            String namespace = statement.getPredicate().getNameSpace();
            // Predicates for which Jena reports no namespace are skipped.
            if (namespace == null)
                continue;

            // Both overloads run on every statement, and either one may report that the artifact
            // format was set.
            boolean foundArtifactFormat1 = populateArtifactResourceFromStatement(requirementModel, artifactResource, statement);
            boolean foundArtifactFormat2 = populateArtifactResourceFromStatement(requirementModel, artifactResource, statement, namespace, typesNs, hasServerGeneratedTitle, internalTitle, internalLinks);
            if (foundArtifactFormat1 || foundArtifactFormat2) {
                foundArtifactFormat = true;
            }
        }

        _tracer.endCall(_source);
        return foundArtifactFormat;

    }

    // return true if ArtifactFormat defined, mapped from an rdf:type statement
    private boolean populateArtifactResourceFromStatement(Model requirementModel, Resource artifactResource, Statement statement) {

        String _source = Tracer.getSource(this, "populateArtifactResourceFromStatement"); //$NON-NLS-1$
        _tracer.call(_source, requirementModel, artifactResource, statement);
        boolean foundArtifactFormat = false;

        // Only an rdf:type statement with a URI object can set the artifact format.
        if (RDF.type.equals(statement.getPredicate()) && statement.getObject().isURIResource()) {
            String uri = statement.getResource().getURI();

            // An OSLC-side format URL is mapped to the project's internal format URL. It is stored
            // as a new blank attribute-value node whose hasAttrDef is the well-known
            // ArtifactFormat definition and whose rdf:value is the format.
            RRMType.ArtifactFormats formats = RRMType.ArtifactFormats.findArtifactFormatByExternalURL(uri);
            if (formats != null) {
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);

                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        requirementModel.createResource(typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl()));
                hasAttrDefResource.addProperty(RDF.value, requirementModel.createResource(typeSystem.getWellKnownArtifactFormat(formats)));
                foundArtifactFormat = true;
            }
            else {
                // Otherwise the rdf:type may already be an internal well-known format; the
                // statement's own object is then used both as hasAttrDef and as rdf:value of the
                // new node.
                formats = typeSystem.findWellKnownArtifactFormat(uri);

                if (formats != null) {
                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);

                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, statement.getResource());
                    hasAttrDefResource.addProperty(RDF.value, statement.getObject());

                    foundArtifactFormat = true;
                }
            }
        }

        _tracer.endCall(_source);
        return foundArtifactFormat;
    }

    // return true if ArtifactFormat defined as a fronting server attribute
    private boolean populateArtifactResourceFromStatement(Model requirementModel, Resource artifactResource, Statement statement, String namespace, String typesNs,
                                                          boolean hasServerGeneratedTitle, String internalTitle, Map<String, String> internalLinks) {
        String _source = Tracer.getSource(this, "populateArtifactResourceFromStatement2"); //$NON-NLS-1$
        _tracer.call(_source, requirementModel, artifactResource, statement, namespace, typesNs, hasServerGeneratedTitle, internalTitle, internalLinks);

        boolean foundArtifactFormat = false;
        // The four well-known definition URLs are resolved from the project type system each time
        // a statement is handled.
        String dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
        String dcDescAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
        String dcArtifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
        String rmAlternateSpellingAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.AlternateSpelling).getUrl();

        // Dublin Core title and description become title and description attribute values, stored
        // as xsd:string.
        if (namespace.equals("http://purl.org/dc/terms/")) { //$NON-NLS-1$
            Property type = statement.getPredicate();
            String s_title;
            String s_description;
            if (type.equals(DCTerms.title)) {
                s_title = null;
                // Titles that arrive as XML literals are unescaped, so "&lt;b&gt;" is stored as
                // "<b>".
                if (statement.hasWellFormedXML()) {
                    s_title = XMLUtil.removeXMLEscape(statement.getString());
                }
                else {
                    s_title = statement.getString();
                }

                // A server-generated title is not written back. If the client returns it unchanged
                // it becomes the empty string: stored generated "Req 12" and incoming "Req 12"
                // store "", while an edited title is kept.
                if (hasServerGeneratedTitle && internalTitle != null) {
                    if (internalTitle.equals(s_title)) {
                        s_title = "";
                    }
                }

                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, requirementModel.createResource(dcTitleAttrDef));
                hasAttrDefResource.addProperty(RDF.value, s_title, XSDDatatype.XSDstring);

            }
            // Descriptions get the same XML unescaping as titles but have no server-generated
            // case.
            if (type.equals(DCTerms.description)) {
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, requirementModel.createResource(dcDescAttrDef));
                s_description = null;
                if (statement.hasWellFormedXML()) {
                    s_description = XMLUtil.removeXMLEscape(statement.getString());
                }
                else {
                    s_description = statement.getString();
                }
                hasAttrDefResource.addProperty(RDF.value, s_description, XSDDatatype.XSDstring);

            }
        }
        else if (namespace.equals(XmlNamespaces.EXTERNAL_RM.getURL())) {
            // Only primary text is taken from the external RM namespace; its object is copied
            // unchanged, literal or resource.
            Property type = statement.getPredicate();
            if (type.equals(OSLCModel.jazz_rmPrimarytext)) {
                String dcPrimaryTextAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, requirementModel.createResource(dcPrimaryTextAttrDef));
                hasAttrDefResource.addProperty(RDF.value, statement.getObject());
            }
        }
        else {  // custom attributes
            // A custom attribute starts with the incoming predicate as its definition; typeUri and
            // namespace may be replaced just below.
            Property typeUri = statement.getPredicate();

            // first try to convert the prop to a generic type def
            if (!(namespace.equals(typesNs))) {
                // A predicate from another namespace is looked up as the sameAs of a project
                // attribute definition. When that definition is an ordinary custom one (not
                // system, well-known or link type) and not of LinkType, namespace becomes
                // everything up to its last slash. For example <types>/attr7 gives <types>/, so
                // the types-namespace branch handles it under the project's definition.
                String genericTypeDefinition = typeSystem.findGenericTypeDefinitionBySameAs(statement.getPredicate().toString(), null);
                // we have checked for wellKnownAttrDef but its possible to annotate as rm: so need to check again...
                if (genericTypeDefinition != null
                        && !(typeSystem.isSystemAttribute(genericTypeDefinition))
                        && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                        && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                        && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {

                    // link types are not converted
                    BaseType typeResource = typeSystem.getType(genericTypeDefinition);
                    // nullToEmpty lets a type with no rdf:type reach the LinkType comparison
                    // instead of failing on null.
                    String type = Strings.nullToEmpty(typeResource.getRdfType());

                    if (!type.equals(RRMType.LinkType.getURI())) {
                        namespace = genericTypeDefinition.substring(0, genericTypeDefinition.lastIndexOf("/") + 1); //$NON-NLS-1$
                        typeUri = requirementModel.createProperty(genericTypeDefinition);
                    }
                }
            }

            // fronting server type url
            if (namespace.equals(typesNs)) {

                // ignore internal link--we have already processed the link upstream.
                if (internalLinks.get(statement.getPredicate().getURI()) == null) {

                    // The internalLinks test looks up the original incoming predicate, not the
                    // mapped typeUri. Setting ArtifactFormat this way counts as finding the
                    // format, so updateRequirementResource will not copy the stored one.
                    if (typeUri != null && typeUri.getURI().equals(dcArtifactFormatAttrDef)) {
                        foundArtifactFormat = true;
                    }

                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, typeUri);

                    // A resource value that is the sameAs of an ordinary project definition is
                    // replaced by that definition, so OSLC values map back to project values;
                    // literals are copied as they are.
                    RDFNode objectUri = statement.getObject();
                    if (objectUri != null && objectUri.isResource()) {
                        String objectURI = objectUri.asResource().getURI();
                        String genericTypeDefinition = typeSystem.findGenericTypeDefinitionBySameAs(objectURI, null);
                        if (genericTypeDefinition != null
                                && !(typeSystem.isSystemAttribute(genericTypeDefinition))
                                && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                                && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                                && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {
                            objectUri = requirementModel.createProperty(genericTypeDefinition);
                        }
                    }
                    hasAttrDefResource.addProperty(RDF.value, objectUri);
                }
            }
            // handle workflow state
            else if (namespace.contains(typesNs + "workflow")) { //$NON-NLS-1$
                // A workflow state value is a URI whose namespace ends in '#': the part before '#'
                // names the workflow by sameAs and the local name is the state. For <wf>#approved
                // the workflow type is found from <wf>, and the stored value is that type's range
                // plus "#approved".
                String objectNameSpace = statement.getObject().asResource().getNameSpace();

                if (objectNameSpace != null && objectNameSpace.endsWith("#")) { //$NON-NLS-1$
                    objectNameSpace = objectNameSpace.substring(0, objectNameSpace.length() - 1);
                    String objectLocalName = statement.getObject().asResource().getLocalName();

                    // now for the state value get the attr def for the range value
                    String genericWorkFlowDef = typeSystem.findGenericTypeDefinitionBySameAs(objectNameSpace, null);
                    if (genericWorkFlowDef != null && objectLocalName != null) {
                        AttributeDefinition wfType = (AttributeDefinition) (Object) WorkflowTypeCache.getInstance().getWorkflowType(typeSystem.getProjectUrl(), genericWorkFlowDef);
                        if (wfType != null && wfType.getRange() != null) {

                            Resource hasAttrDefResource = requirementModel.createResource();
                            artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                            hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, typeUri);
                            hasAttrDefResource.addProperty(RDF.value, requirementModel.createResource(wfType.getRange() + "#" + objectLocalName)); //$NON-NLS-1$
                        }
                    }
                }
            }

            // handle RRM specific types (pre-mapped to oslc types)
            if (namespace.equals(XmlNamespaces.RRS30Types.getURL())) {
                // This test is not chained to the branches above, so it runs after them on the
                // possibly rewritten namespace. Only alternate spelling is taken from the RRS
                // types namespace.
                Property type = statement.getPredicate();

                if (type.equals(RRMType.WellKnownAttributeDefinition.AlternateSpelling.asProperty())) {
                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, requirementModel.createResource(rmAlternateSpellingAttrDef));
                    hasAttrDefResource.addProperty(RDF.value, statement.getObject());
                }
            }
        }

        _tracer.endCall(_source);

        return foundArtifactFormat;
    }

    /**
     * Turns each oslc:uses target of the request into an rrmCollection artifact member of the new
     * model; the target URI is used as given and is not checked for existence.
     */
    private void addArtifactsUsedByRequirement(Model requirementModel, Resource artifactResource) {
        String _source = Tracer.getSource(this, "addArtifactsUsedByRequirement"); //$NON-NLS-1$
        _tracer.call(_source, requirementModel, artifactResource);

        // get the artifacts from the OSLC model using oslc:uses
        StmtIterator uses = requirementResource.listProperties(OSLCModel.uses);
        while (uses.hasNext()) {
            Statement statement = uses.next();
            Resource res = statement.getResource();
            if (res != null) {
                String uri = res.getURI();
                artifactResource.addProperty(RRMCollection.artifact, requirementModel.getResource(uri));
            }
        }

        _tracer.endCall(_source);
    }

    private void addRdfType(RestParams context, Resource artifactResource) {
        String _source = Tracer.getSource(this, "addRdfType"); //$NON-NLS-1$
        _tracer.call(_source, context, artifactResource);

        // the field requirementResource is the incoming OSLC resource, not the internal RRM model;
        // use its instance shape as the type, otherwise copy the type of the internal requirement
        Resource instanceShapeResource = requirementResource.getPropertyResourceValue(OSLCModel.instanceShape);
        if (instanceShapeResource != null) {
            artifactResource.addProperty(RRMType.ofType, requirementResource.getPropertyResourceValue(OSLCModel.instanceShape));
        }
        else {

            // This local shadows the field and holds the stored requirement. Its ofType is copied
            // when the request has no instance shape, so a PUT without oslc:instanceShape keeps
            // the stored type.
            Resource requirementResource = getInternalRequirement(context);
            Statement property = requirementResource.getProperty(RRMRequirements.ofType);
            if (property != null && property.getObject().isResource()) {
                Resource resource = property.getResource();
                if (resource != null) {
                    artifactResource.addProperty(RRMType.ofType, resource);
                }
            }
        }

        _tracer.endCall(_source);

    }

    /**
     * Builds the artifact update request for the new RRM model. A missing If-Match becomes "*",
     * which internalPut lets through only when configuration allows a PUT without If-Match. The
     * resource URL also serves as concept URI, and the project comes from the type system rather
     * than the request.
     */
    private ArtifactParams createArtifactParams(RestParams context, Model requirementModel) {
        // create the request
        ArtifactParams aparams = context.init(new ArtifactParams());

        String ifMatchHeader = context.getIfMatches() == null ? "*" : context.getIfMatches();//$NON-NLS-1$
        aparams.setIfMatches(ifMatchHeader);
        aparams.setContentType(HttpContentTypes.RdfXml.getMimeType());
        aparams.setModel(requirementModel);
        aparams.setProjectContext(typeSystem.getProjectUrl());

        aparams.setURI(resourceUrl);
        aparams.setConceptUri(resourceUrl);
        aparams.setMappingChangeSetDescription(context.getMappingChangeSetDescription());

        return aparams;

    }

    // this will run for any artifact type that isn't a module...
    // Update internal requirement model
    protected ServiceResponse updateRequirementResource(RestParams context) {

        String _source = Tracer.getSource(this, "updateRequirementResource"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // The request's oslc:uses targets are checked through OSLCUtil before any RRM model is
        // built.
        OSLCUtil.checkUsesfromOSLCConsumer(requirementResource, context, typeSystem);

        // get the title...which is mandatory
        Statement title = requirementResource.getProperty(DCTerms.title);
        // dcterms:title is mandatory; without it the PUT fails with 400 naming the property.
        if (title == null) {
            throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Artifact_Property_Missing, DCTerms.title.getLocalName()));
        }

        // Handle server generated title
        Resource internalRequirementResource = getInternalRequirement(context);

        // if hasServerGeneratedTitle is true, then internal title should be ''
        boolean hasServerGeneratedTitle = hasServerGeneratedTitle(context, internalRequirementResource);
        // The stored title is fetched only when the server generated it, so
        // populateArtifactResource can recognise it coming back unchanged.
        String internalTitle = hasServerGeneratedTitle ? getAttributeValue(context, internalRequirementResource, DCTerms.title.getURI()) : null;

        // converting an OSLC XML model to an RMM model...
        Model requirementModel = RRMType.initialiseRRMModel();
        // The artifact keeps the target URL as its subject. Everything below adds to this fresh
        // model, not to the stored one.
        Resource artifactResource = requirementModel.createResource(resourceUrl, RRMType.Artifact);

        // Internal links are looked up so the same properties coming back in the request are not
        // stored a second time as attribute values.
        Map<String, String> internalLinks = getInternalLinks(context, resourceUrl);

        // populate artifact resource with title, description, other properties
        boolean foundArtifactFormat = populateArtifactResource(requirementModel, artifactResource, hasServerGeneratedTitle, internalTitle, internalLinks);

        // Without a format in the request the stored format node is copied, so the update does not
        // lose the artifact's format.
        if (!foundArtifactFormat) {

            // we don't have an ArtifactFormat
            // lets query the internal requirement model for the ArtifactFormat and add that one...
            copyOriginalArtifactFormat(requirementModel);
        }

        // add in artifacts
        addArtifactsUsedByRequirement(requirementModel, artifactResource);

        // add in rdf:type
        addRdfType(context, artifactResource);

        // For a module binding the model is replaced by the logical binding model. That model
        // carries over the stored bound artifact, heading flag and ordered children, which the
        // request cannot express.
        if (isModuleBinding(context)) {
            // to prevent removal of bookOrder and binding properties, need to transfer/extract them from existing resource
            com.ibm.rdm.fronting.server.common.modules.Binding submittedBinding = com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(artifactResource.getModel(), resourceUrl);
            requirementModel = transferExistingBindingSpecificPropertiesTo(submittedBinding, context);
        }

        RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(requirementModel, resourceUrl, typeSystem);

        // When the comparison finds nothing relevant, no update is sent and null is returned;
        // internalPut ignores the return value either way.
        boolean needsUpdate = compareForAttributeChanges(context, requirementModel.getResource(resourceUrl), internalRequirementResource);
        if (needsUpdate) {
            ArtifactParams aparams = createArtifactParams(context, requirementModel);

            // call the update command for the requirement
            IServiceResponse response = IArtifactService.UPDATE.create(aparams).execute();

            ServiceResponse r = (ServiceResponse) response;
            Integer codeOK = new Integer(200);
            // The update response becomes the PUT response, with the code property set to 200, the
            // OSLC 2.0 version header and the negotiated content type.
            r.setProperty("code", codeOK).setProperty("OSLC-Core-Version", "2.0").setContentType(contentType); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            return r;

        }
        return null;
    }

    /**
     * Decides whether a PUT must reach storage by diffing the built resource's model against the
     * stored model. With the comparison option off it returns true on every call. Otherwise an
     * update is needed for any structural change, for an attribute the stored artifact lacks or
     * whose value differs unless excused below, or for any property value change other than
     * process area and ofType.
     */
    protected boolean compareForAttributeChanges(RestParams context, Resource requirementResource, Resource internalResource) {

        if (!(Config.getInstance().isEnabledOslcArtifactComparisonForLinksUpdateOnly())) {
            return true;
        }

        boolean artifactChanged = false;

        RequirementDiffService diffService = new RequirementDiffService();
        IResourceDiffDescriptor diffDescriptor = diffService.getDiffDescriptor(requirementResource.getModel(), internalResource.getModel());

        List<IRequirementAttributePropertyChange> changes = diffDescriptor.getChanges(IRequirementAttributePropertyChange.class);
        List<IRDFPropertyValueChange> propChanges = diffDescriptor.getChanges(IRDFPropertyValueChange.class);
        List<IRDFStructuralChange> structChanges = diffDescriptor.getChanges(IRDFStructuralChange.class);

        // Any structural change requires an update
        if (structChanges.size() > 0) {
            // The debug branch only adds logging of collection member changes; both branches
            // return true.
            if (_logger.isDebugEnabled()) {
                Iterator<IRDFStructuralChange> iterator = structChanges.iterator();
                while (iterator.hasNext()) {
                    IRDFStructuralChange structChange = iterator.next();
                    if (!structChange.getPropertyUri().equals(XmlNamespaces.RRMCollection.getURL() + "artifact")) { //$NON-NLS-1$
                        _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Structural changes found that require update."); //$NON-NLS-1$ 
                        return true;
                    }
                    _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Resource added or removed from collection: " + structChange.getChangedNode().asResource().getURI()); //$NON-NLS-1$ 
                }
                return true;
            }
            else
                return true;
        }

        // Check for valid attribute change
        Iterator<IRequirementAttributePropertyChange> iterator = changes.iterator();
        while (iterator.hasNext()) {

            IRequirementAttributePropertyChange change = iterator.next();
            String propURI = change.getPropertyUri();

            // Values are compared as the strings getAttributeValue returns: URIs for resources and
            // string forms for literals.
            String internalPropValue = getAttributeValue(context, internalResource, propURI);
            String reqPropValue = getAttributeValue(context, requirementResource, propURI);

            // No internal property value
            if (internalPropValue == null) {
                // Link type
                if (typeSystem.getLinkType(propURI) != null) {
                    // An attribute the stored artifact lacks counts as a change unless its URI is
                    // a link type; links are reconciled separately in handleOSLCUpdatesToLinks.
                    continue;
                }
                // Custom attribute
                artifactChanged = true;
                break;
            }

            // Check for feature differences
            if (!internalPropValue.equals(reqPropValue)) {

                // An absent incoming value is treated as empty so the title test below can
                // recognise it.
                if (reqPropValue == null) {
                    reqPropValue = "";
                }

                RRMType.WellKnownAttributeDefinition wellKnowAttribute = typeSystem.getWellKnownAttributeDefinition(propURI);
                if (wellKnowAttribute != null) {

                    String wellKnowAttributeUri = wellKnowAttribute.getResource().getURI();
                    // A server-generated title is excused only when the request sends none or an
                    // empty one: a generated stored "Req 12" with nothing sent continues, but
                    // "New" is a change. Other well-known system attributes are excused, while
                    // well-known non-system attributes and every custom attribute count.
                    if (wellKnowAttributeUri.equals(DCTerms.title.getURI()) && hasServerGeneratedTitle(context, internalResource)) {
                        // Ignore DC Title change when requirement has a server generated title and no value is set.
                        if (reqPropValue.isEmpty()) {
                            continue;
                        }
                    }
                    else if (typeSystem.isSystemAttribute(propURI)) {
                        continue;
                    }
                }

                artifactChanged = true;
                break;
            }
        }

        // Check for valid property value change - Workflows
        Iterator<IRDFPropertyValueChange> iterator2 = propChanges.iterator();
        while (iterator2.hasNext()) {
            IRDFPropertyValueChange propChange = iterator2.next();
            // Changes only to process area or ofType do not require an update; any other property
            // value change does.
            if (!propChange.getPropertyUri().equals(RRMOperation.processArea.getURI()) && !propChange.getPropertyUri().equals(RRMRequirements.ofType.getURI())) {
                artifactChanged = true;
                break;
            }
        }

        _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Changes found that require update: " + artifactChanged); //$NON-NLS-1$ 

        return artifactChanged;
    }

    /**
     * Copies the stored ArtifactFormat value node into the new model. That is every statement with
     * the node as subject (its hasAttrDef and rdf:value) and every statement pointing to it (the
     * artifact's hasAttrVal). Only the first such node is used; with none, nothing is copied and
     * false is returned.
     */
    private boolean copyOriginalArtifactFormat(Model requirementModel) {
        String wellKnownAttributeDefinitionUri = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
        Collection<Resource> collection = RDFUtil.getAttributes(internalRequirementModel.getResource(resourceUrl)).get(wellKnownAttributeDefinitionUri);

        Resource resourceFormat = Iterables.getFirst(collection, null);
        if (resourceFormat != null) {
            requirementModel.add(resourceFormat.getModel().listStatements(resourceFormat, null, (RDFNode) null).andThen(resourceFormat.getModel().listStatements(null, null, resourceFormat)).toList());
            return true;
        }
        return false;
    }

    /**
     * A link is internal unless its type binding reads CALM, and a well-known type ending in
     * relatedTo makes it external in every case. No type binding means internal; type "CALM" means
     * external; any other type with a well-known ...relatedTo type is also external.
     */
    private boolean isInternalLink(Result result) {

        boolean foundInternalLink = false;

        // links not defined as CALM are internal
        Binding type = result.getBindingByName("type"); //$NON-NLS-1$
        if (type != null) {
            String typeStr = type.getLiteral().getContent();
            if (typeStr == null || !typeStr.equals("CALM")) {//$NON-NLS-1$
                foundInternalLink = true;
            }
        }
        else {
            foundInternalLink = true;
        }

        // a well known relatedTo link is never internal
        Binding wellKnown = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
        // Checked after the type test, so it overrides it.
        if (wellKnown != null) {
            String wellStr = wellKnown.getUri();
            if (wellStr != null && wellStr.endsWith("relatedTo")) //$NON-NLS-1$
            {
                foundInternalLink = false;
            }
        }

        return foundInternalLink;
    }

    /**
     * Applies a module PUT by editing the Module parsed from the stored model, not by building a
     * fresh model, so module structure absent from the OSLC request is kept.
     */
    protected RMRestResponse updateModuleResource(RestParams context) {
        String _source = Tracer.getSource(this, "updateModuleResource"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // get the title...which is mandatory
        Statement title = requirementResource.getProperty(DCTerms.title);
        if (title == null) {
            throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Artifact_Property_Missing, DCTerms.title.getLocalName()));
        }

        // fronting server dc title and description urls
        String dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
        String dcDescAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();

        // get module from model
        Module moduleBase = Module.fromModel(internalRequirementModel, resourceUrl);

        // compare the xml model with the module model...
        String baseUri = RequestUtils.getBaseUri(context.getURI(), true);
        // Compares against the stored resource at the request's base URI, without query
        // parameters; when nothing relevant changed, null is returned and no update is sent.
        boolean needsUpdate = compareForAttributeChanges(context, requirementResource, internalRequirementModel.getResource(baseUri));
        if (needsUpdate) {
            String typesNs = getTypesServiceUrl();

            StmtIterator listProperties = requirementResource.listProperties();

            while (listProperties.hasNext()) {
                Statement statement = listProperties.next();
                String namespace = statement.getPredicate().getNameSpace();
                // Only types-namespace properties set module attributes, here under the incoming
                // predicate with no sameAs mapping, unlike the requirement path.
                if (namespace != null && namespace.equals(typesNs)) {
                    Property typeUri = statement.getPredicate();
                    // Literals are stored by their lexical form and resources by their URI.
                    RDFNode attrObject = statement.getObject();
                    String attrValue = attrObject.isLiteral() ? attrObject.asLiteral().getLexicalForm() : attrObject.toString();
                    moduleBase.setAttrVal(new Attribute(typeUri.toString(), attrValue));
                }
                else if (namespace != null && namespace.equals("http://purl.org/dc/terms/")) { //$NON-NLS-1$
                    // handle dc properties--title and description...

                    Property type = statement.getPredicate();
                    String s_title;
                    String s_description;
                    if (type.equals(DCTerms.title)) {
                        s_title = null;
                        if (statement.hasWellFormedXML()) {
                            s_title = XMLUtil.removeXMLEscape(statement.getString());
                        }
                        else {
                            s_title = statement.getString();
                        }
                        moduleBase.setAttrVal(new Attribute(dcTitleAttrDef, s_title));
                    }
                    if (type.equals(DCTerms.description)) {
                        s_description = null;
                        if (statement.hasWellFormedXML()) {
                            s_description = XMLUtil.removeXMLEscape(statement.getString());
                        }
                        else {
                            s_description = statement.getString();
                        }
                        moduleBase.setAttrVal(new Attribute(dcDescAttrDef, s_description));
                    }

                }
                // handle workflow state
                else if (namespace.contains(XmlNamespaces.RMWorkflow.getURL())) {

                    // Same workflow state mapping as for requirements, but the namespace test uses
                    // the RM workflow namespace, and the value is stored as a resource attribute
                    // under the workflow type's own URL.
                    String objectNameSpace = statement.getObject().asResource().getNameSpace();

                    if (objectNameSpace != null && objectNameSpace.endsWith("#")) { //$NON-NLS-1$
                        objectNameSpace = objectNameSpace.substring(0, objectNameSpace.length() - 1);
                        String objectLocalName = statement.getObject().asResource().getLocalName();

                        // now for the state value get the attr def for the range value
                        String genericWorkFlowDef = typeSystem.findGenericTypeDefinitionBySameAs(objectNameSpace, null);
                        if (genericWorkFlowDef != null && objectLocalName != null) {
                            // need to get the work item type first
                            AttributeDefinition wfType = (AttributeDefinition) (Object) WorkflowTypeCache.getInstance().getWorkflowType(typeSystem.getProjectUrl(), genericWorkFlowDef);
                            if (wfType != null && wfType.getRange() != null) {
                                // modules store the workflow value as the full URI of the state resource
                                moduleBase.setAttrVal(new Attribute(wfType.getUrl(), wfType.getRange() + "#" + objectLocalName, Attribute.Type.RESOURCE)); //$NON-NLS-1$

                            }
                        }
                    }
                }
            }
            // The module is rebuilt from the model returned by
            // removeSystemPropertiesInOrderToUpdate, so the stream below reflects that call's
            // output.
            Module moduleBaseReady = Module.fromModel(RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(moduleBase.getModel(), resourceUrl, typeSystem), resourceUrl);

            // perform the update
            ArtifactParams c2 = context.init(new ArtifactParams());
            // Sent as a UTF-8 RDF/XML stream with an empty base; If-Match becomes "*" when the
            // request had none.
            c2.setStream(RDFWriterUtil.serializeModelToUTF8Stream(moduleBaseReady.getModel(), ""));
            c2.setURI(resourceUrl);
            c2.setProjectContext(typeSystem.getProjectUrl());
            if (c2.getIfMatches() == null) {
                c2.setIfMatches("*"); //$NON-NLS-1$
            }
            c2.setContentType(HttpContentTypes.RdfXml.getMimeType());

            IServiceResponse response = IArtifactService.UPDATE.create(c2).execute();

            RMRestResponse restResponse = new RMRestResponse((ServiceResponse) response);
            _tracer.endCall(_source);
            return restResponse;
        }

        // null means no change was found and nothing was sent.
        return null;
    }

    /**
     * Builds the OSLC GET response. The steps are URI normalization, an optional property-query
     * shortcut, the existence check, initializeData, an optional forward to the publish service,
     * content checks, type resolution, model building, and finally the body and ETag.
     */
    private IServiceResponse internalGet(RestParams context) {
        String _source = Tracer.getSource(this, "internalGet"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // Determine if materializedview URI
        boolean isMaterializedview = false;
        // Decided before the URI is rewritten below, because the rewrite removes the
        // /materializedviews segment this test looks for.
        if (isMaterializedViewURI(context.getURI().toString()))
            isMaterializedview = true;

        // Convert materializedview URI
        URIUtil.ParsedURI pURI = convertMaterializedViewURIToViewURI(context.getURI().toString());
        String sURI = (pURI == null) ? "null" : pURI.toString(); //$NON-NLS-1$
        _tracer.debug("Using uri "+sURI); //$NON-NLS-1$
        context.setURI(pURI);

        // When shouldInvokePropertiesQuery says so, buildResponseFromOslcProperties answers and
        // none of the steps below run.
        if (shouldInvokePropertiesQuery(context)) {
            try {
                return buildResponseFromOslcProperties(context);
            }
            finally {
                _tracer.endCall(_source);
            }
        }

        RMRestResponse resourceMissingResponse = createResourceIsMissingErrorResponse(context);
        if (resourceMissingResponse != null) {
            _tracer.endCall(_source);
            return resourceMissingResponse;
        }

        // initialize the resource/model from the storage layer
        initializeData(context);

        // Handle Get Publish Service when passed Link header 

        String accept;
        // The publish-service path applies only when Accept includes application/xml and the Link
        // header names the POX profile. The request is then forwarded as a GET to the publish URL
        // and that response is returned unchanged.
        if (!CharUtil.isNullOrBlank(validateContentType(context.getAccept(), HttpContentTypes.ApplicationXml.getMimeType()))) {
            boolean isValidLinkHeader = isValidLinkHeader(context);
            if (isValidLinkHeader) {
                String pubURI = "";

                // Reject query string here since projectURI query param is determined by the context
                if (!CharUtil.isNullOrBlank(context.getURI().query)) {
                    _tracer.debug("Query String not allowed"); //$NON-NLS-1$
                    RMRestResponse response = new RMRestResponse();
                    response.setStatusCode(406);
                    return response;
                }

                // determine whether we are working with materializedview URL or one of the other publish services URLs
                pubURI = getPublishServiceURL(context, isMaterializedview);
                // An empty publish URL means no view, module, project or URL could be derived;
                // that also gives 406.
                if (CharUtil.isNullOrBlank(pubURI)) {
                    _tracer.debug("Unable to get publish services URL"); //$NON-NLS-1$
                    RMRestResponse response = new RMRestResponse();
                    response.setStatusCode(406);
                    return response;
                }

                // A copy is pointed at the publish URL so the original context keeps its URI.
                RestParams restParams = context.copy(new RestParams());
                restParams.setURI(pubURI);
                IServiceResponse responseP = IRestClient.GET.create(restParams).execute();

                return responseP;
            }
        }

        accept = context.getAccept();
        // validate the content-type--artifact can handle the accept header
        contentType = validateContentType(accept);
        // Accept must name application/xml or application/rdf+xml, and the stored artifact must
        // itself be RDF/XML, otherwise the request is refused as not acceptable.
        if (internalContentType != null && !internalContentType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {
            throw RRSException.newNotAcceptableException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
        }

        // The OSLC configuration, if any, is added to the URL used as the response's subject.
        String qualifiedResourceUrl = addOSLCConfigurationParameter(resourceUrl, this.oslcConfiguration);

        RMRestResponse response = null;

        // null means the stored artifact has no recognisable format, module marker or view type,
        // which gives 404.
        Resource oslcTypeResource = getResourceType(context);

        // default to 404 if there is no oslcType
        if (oslcTypeResource == null) {
            response = new RMRestResponse();
            response.setStatusCode(404);
            _tracer.endCall(_source);
            return response;
        }

        // Handle MaterializedViews URIs
        String uri = convertViewURIToMaterializedViewURI(qualifiedResourceUrl).toString(); // need to convert to materializedviews before expected requirementResource...
        // requirementResource must exist before getRequirementModel runs, because that method
        // decorates this resource; a view gets its /materializedviews URI as subject.
        requirementResource = oslcModel.createResource(uri, oslcTypeResource);

        // get the internal RRM model as a string
        String modelContents = getRequirementModel(resourceUrl, context, typeSystem);

        // Add content to the response...
        response = addContentToResponse(new RMRestResponse(), modelContents, contentType, 200);

        // set the ETag in the response

        String etag = computeETag(context, modelContents);
        // The ETag comes from the serialized content for views and from the stored artifact
        // otherwise.
        if (etag != null) {
            response.setEtag(etag);
        }

        _tracer.endCall(_source);
        return response;
    }

    /**
     * A view's tag is the hash of the returned RDF wrapped in double quotes, so a hash h gives "h"
     * and the tag changes whenever the view's members change. Other artifacts reuse internalETag.
     */
    protected String computeETag(RestParams context, String modelContents) {
        String etag;
        if (getResourceAsViewIfView(context) != null) {

            // for views the etag is computed from the returned content, since it
            // depends on the view and the artifacts in the view

            etag = new StringBuilder("\"").append(AggregateCacheEntry.hash(modelContents)).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            etag = this.internalETag;
        }
        return etag;
    }

    /**
     * Sets resourceUrl, loads the stored requirement and resolves typeSystem. It tries
     * owningContext with the request configuration first; failing that, it describes the
     * artifact's ofType resource and uses its resourceContext entry as the project. If both fail,
     * typeSystem stays null and only a warning is logged.
     */
    protected void initializeData(RestParams context) {
        String _source = Tracer.getSource(this, "initializeData"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // A resourceUrl already set is kept, so a later call does not retarget the handler.
        if (resourceUrl == null)
            resourceUrl = context.getURI().getBaseUri().toString();

        // We need the correct configuration: 1: look at context 2: look at project
        String configurationURI = context.getConfigurationUri();

        // Work out the context...
        Resource requirementResource = getInternalRequirement(context);

        // we now have the artifact resource...so can get the typeSystem...
        if (owningContext != null) {
            try {
                // Exceptions here are logged and swallowed so the ofType fallback below can still
                // run.
                typeSystem = Activator.getInstance().getProjectTypeSystem(owningContext, configurationURI);
            }
            catch (Exception e) {
                _tracer.warn("Not able to obtain the type system: " + e.getMessage(), owningContext, configurationURI); //$NON-NLS-1$
            }
        }

        // alas we don't have an owning context.
        if (typeSystem == null) {
            Statement property = requirementResource.getProperty(RRMRequirements.ofType);
            if (property != null && property.getObject().isResource()) {

                Resource resource = property.getResource();
                if (resource != null) {
                    String uri = resource.getURI();
                    // describe the type resource to get the context...
                    getTracer().debug("Describing " + uri); //$NON-NLS-1$
                    // The type resource's resourceContext entry names the project whose type
                    // system is then loaded.
                    DescribeResult typeDescribe = QueryServiceUtil.describe(uri, context).getFirstDescribeResult();
                    if (typeDescribe != null && typeDescribe.getDescribeEntryList() != null) {
                        DescribeEntry describeEntry = typeDescribe.getFirstDescribeEntry("resourceContext");//$NON-NLS-1$
                        if (describeEntry != null)
                            typeSystem = Activator.getInstance().getProjectTypeSystem(describeEntry.getValue(), context.getConfigurationUri());
                    }
                }

            }
            else {
                getTracer().warn("No rm:ofType triple in the requirement resource " + requirementResource.getURI()); //$NON-NLS-1$
            }
        }

        if (typeSystem == null) {
            _tracer.warn("Type system could not be initialized"); //$NON-NLS-1$
        }

        _tracer.endCall(_source);
    }

    /**
     * Fills requirementResource in a fixed order and returns the serialized model. Well-known
     * attributes come first and record artifactFormat, then additional properties read it;
     * indexing is awaited before the link query, and the subclass hook and writer setup come last.
     */
    protected String getRequirementModel(String requirementUrl, RestParams context, IProjectTypeSystem typeSystem) {
        String _source = Tracer.getSource(this, "getRequirementModel"); //$NON-NLS-1$
        _tracer.call(_source, context);

        Resource sourceResource = getInternalRequirement(context);
        Resource newResource = requirementResource;

        StmtIterator listProperties = sourceResource.listProperties();

        addProperties(newResource, listProperties);
        addAdditionalProperties(context);

        // Indexing is awaited so the link query in addLinks runs only after this call returns.
        waitForIndexing();

        addLinks(context);

        _tracer.debug("Perform extra model processing (calls subclass implementations)", context); //$NON-NLS-1$
        // Hook point, run after links are on the resource and before the writer is configured.
        additionalModelProcessing(context);
        _tracer.debug("Configuring model writer", context); //$NON-NLS-1$
        configureWriter(context);

        try {
            return writer.writeModel();
        }
        finally {
            _tracer.endCall(_source);
        }
    }

    /**
     * Empty by default; subclasses may add to requirementResource here before it is written.
     */
    protected void additionalModelProcessing(RestParams context) {

    }

    // Take a statement and handle addProperty on the resource being described
    // Has side effect internal addProperty
    private void handleProcessProperties(Statement next, Resource resourceToDecorate) {

        String _source = Tracer.getSource(this, "handleProcessProperties"); //$NON-NLS-1$
        _tracer.call(_source, next, resourceToDecorate);

        try {
            // Only rrm processArea statements are handled; a null or any other statement returns
            // without change.
            if (next == null) {
                return;
            }

            if (!RRMOperation.processArea.equals(next.getPredicate())) {
                return;
            }

            Model model = resourceToDecorate.getModel();

            RDFNode object = next.getObject();

            // A team area is recognised by /team-areas/ in its URI. Its project is then looked up
            // for the described resource with a preauthorized user, and both projectArea and
            // teamArea are added; any other process area URI is taken as the project area itself.
            boolean isTeamAreaUri = object.asResource().getURI().contains("/team-areas/"); //$NON-NLS-1$

            String teamAreaUri = null;
            String projectAreaUri = null;
            if (isTeamAreaUri) {
                teamAreaUri = object.asResource().getURI();
                projectAreaUri = projectAreaService().getProjectForResource(resourceToDecorate.getURI(), new RestParams().setPreauthorizedUser());
            }
            else {
                projectAreaUri = object.asResource().getURI();
            }
            if (projectAreaUri != null) {
                Property processArea = model.createProperty(XmlNamespaces.Process.getURL(), "projectArea"); //$NON-NLS-1$
                resourceToDecorate.addProperty(processArea, model.createResource(projectAreaUri));
            }
            if (teamAreaUri != null) {
                Property teamArea = model.createProperty(XmlNamespaces.Process.getURL(), "teamArea"); //$NON-NLS-1$
                resourceToDecorate.addProperty(teamArea, model.createResource(teamAreaUri));
            }
        }
        finally {
            _tracer.endCall(_source);
        }
    }

    /**
     * Publishes the stored artifact's attributes on the OSLC resource. It binds namespace
     * prefixes, finds which custom attributes the artifact's type declares, delegates attribute
     * values to processAttributes, and then maps wrapper and diagram properties.
     */
    protected void addProperties(Model rrmModel, Resource sourceResource, Resource newResource, RestParams context) {
        String _source = Tracer.getSource(this, "addProperties"); //$NON-NLS-1$
        _tracer.call(_source, rrmModel, sourceResource, newResource, context);

        // set nsPrefix for Types and public RM namespaces
        newResource.getModel().setNsPrefix(RM_PROPERTY_NS_PREFIX, getTypesServiceUrl());
        newResource.getModel().setNsPrefix(XmlNamespaces.Public_RM_10.getPrefix(), XmlNamespaces.Public_RM_10.getURL());

        // To prevent all properties from the internal model being sent through (and them having to be filtered)
        // We get the type of requirement (e.g., work item) and then look up which attributes to return.

        // VIEW/MARKER/GROUP do not have an ofType property in the internal model
        Statement property = sourceResource.getProperty(RRMRequirements.ofType);
        String objectType;
        Set<String> objectTypeAttributes = Sets.newHashSet();

        // Without ofType, as for views, markers and groups, the set stays empty, so
        // processAttributes publishes only attributes that have a sameAs.
        if (property != null) {
            objectType = property.getObject().toString();
            _tracer.debug("Getting object type attributes", objectType); //$NON-NLS-1$

            // If object type returned is GridView here...by pass looking up the type attr names.
            if (!"GridView".equals(objectType)) { //$NON-NLS-1$
                objectTypeAttributes = typeSystem.getObjectTypeAttributes(Collections.singleton(objectType));
            }
        }

        processAttributes(rrmModel, sourceResource, newResource, objectTypeAttributes);

        // Now add all the remaining properties that do not require type specific processing.
        StmtIterator listProperties = sourceResource.listProperties();
        while (listProperties.hasNext()) {
            Statement next = listProperties.next();
            // Wrapper properties are renamed to their public RM 1.0 equivalents. Content and
            // diagram types keep their predicate and are written as plain literals of the object's
            // toString form.
            if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceMimeType)) {
                newResource.addProperty(RmPublicV10.wrappedResourceContentType, next.getString(), XSDDatatype.XSDstring);
            }
            if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceURI)) {
                newResource.addProperty(RmPublicV10.wrappedResource, next.getObject());
            }
            if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceRevisionURI)) {
                newResource.addProperty(RmPublicV10.wrappedResourceRevision, next.getObject());
            }
            if (next.getPredicate().equals(RRMRequirements.rrcContentType)) {
                newResource.addProperty(RRMRequirements.rrcContentType, next.getObject().toString());
            }
            if (next.getPredicate().equals(RRMRequirements.diagramType)) {
                newResource.addProperty(RRMRequirements.diagramType, next.getObject().toString());
            }
            if (next.getPredicate().equals(RRMRequirements.diagramImageType)) {
                newResource.addProperty(RRMRequirements.diagramImageType, next.getObject().toString());
            }
        }

        _tracer.endCall(_source);
    }

    /**
     * Adds the oslc_config component only when owningComponent is known.
     */
    private void addComponent(Resource resDest) {
        if (owningComponent != null) {
            resDest.addProperty(OslcConfig.component, resDest.getModel().createResource(owningComponent));
        }
    }

    // Add properties to the target resource in various oslc rrm standard ways...
    private void processAttributes(Model rrmModel, Resource sourceResource, Resource newResource, Set<String> objectTypeAttributes) {
        String _source = Tracer.getSource(this, "processAttributes"); //$NON-NLS-1$
        _tracer.call(_source, rrmModel, sourceResource, newResource, objectTypeAttributes);

        // Groups the stored hasAttrVal nodes by definition URI; one definition may have several
        // values.
        Multimap<String, Resource> attributes = RDFUtil.getAttributes(sourceResource);
        for (String attrDefURI : attributes.keySet()) {
            Collection<Resource> values = attributes.get(attrDefURI);
            String typeURL = attrDefURI;
            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeURL);
            // Definitions unknown to the type system are not published.
            if (attrDef == null) {
                continue;
            }

            boolean procesingPrimarytext = false;
            boolean processingArtifactFormat = false;
            String sameAsVal = null;
            // An attribute with a sameAs is published under that URI and is skipped when the
            // resource already has it, for example a title added earlier by addTitle. Primary text
            // goes under the Jazz primary-text property, and artifact format is skipped because
            // addAdditionalProperties publishes it as rdf:type.
            if (attrDef.getSameAs() != null) {
                // handle standard
                String sameAs = attrDef.getSameAs();
                if (sameAs.equalsIgnoreCase(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI())) {
                    procesingPrimarytext = true;
                }
                else if (sameAs.equalsIgnoreCase(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI())) {
                    processingArtifactFormat = true;
                }

                // if we already defined this in the xml file...do not add it in
                if (newResource.hasProperty(newResource.getModel().createProperty(sameAs)))
                    continue;

                // publish as sameAs value for the property using sameAs value for the object.
                sameAsVal = sameAs;
            }
            else {
                // check to see if the custom attribute belongs to the artifact as its type
                if (objectTypeAttributes != null && !(objectTypeAttributes.contains(typeURL))) {
                    // A custom attribute without sameAs is published only when the artifact's type
                    // declares it; an attribute of another type left in the stored model is
                    // skipped.
                    continue;
                }
            }

            // we do not add artifact format here--it is dealt with elsewhere
            if (processingArtifactFormat)
                continue;

            // The range type is fetched once per definition, on its first value, and reused for
            // the remaining values.
            AttributeType dataTypeResource = null;
            boolean isEnum = false;
            for (Resource resource : values) {
                RDFNode valueObject = RDFUtil.getValueObject(resource, RDF.value);
                if (procesingPrimarytext) {
                    newResource.addProperty(OSLCModel.jazz_rmPrimarytext, valueObject);
                }
                else {
                    boolean added = false;

                    // not well known property so, see if it is an attribute on the resource.
                    if (dataTypeResource == null && typeSystem.attributeDefinitionHasRangeResource(typeURL)) {
                        // Make things easier below by setting the type here (instead of getting it below).
                        dataTypeResource = typeSystem.getAttributeTypeFromAttributeDefinitionRange(typeURL);
                        isEnum = dataTypeResource.isEnumeration();
                    }

                    // An enumeration value is published as the sameAs of the matching list item; a
                    // value with no item or no sameAs falls back to the stored value below.
                    if (isEnum) {
                        String sameAs = null;
                        List<ListItem> enumItems = dataTypeResource.getListItems();
                        for (ListItem enumItem : enumItems) {
                            if (enumItem.getUrl().equals(valueObject.asResource().getURI())) {
                                sameAs = enumItem.getSameAs();
                                break;
                            }
                        }
                        if (sameAs != null) {
                            // Check for sameAsVal
                            if (sameAsVal != null) {
                                newResource.addProperty(rrmModel.createProperty(sameAsVal), oslcModel.createResource(sameAs));
                            }
                            else {
                                newResource.addProperty(rrmModel.createProperty(typeURL), oslcModel.createResource(sameAs));
                            }
                            added = true;
                        }
                    }

                    if (!added) {
                        // Check for sameAsVal
                        if (sameAsVal != null) {
                            newResource.addProperty(rrmModel.createProperty(sameAsVal), valueObject);
                        }
                        else {
                            newResource.addProperty(rrmModel.createProperty(typeURL), valueObject);
                        }
                    }
                }
            }
        }
        _tracer.endCall(_source);
    }

    /**
     * Returns the OSLC class used as rdf:type of the response, caching it in resourceType. Views
     * and collection-like formats become requirement collections, and other formats become
     * requirements.
     */
    protected Resource getResourceType(RestParams context) {
        String _source = Tracer.getSource(this, "getResourceType"); //$NON-NLS-1$
        _tracer.call(_source, context);

        if (resourceType == null) {

            // views are exposed as requirement collections
            View view = getResourceAsViewIfView(context);
            boolean isResourceAView = (view != null);
            if (isResourceAView) {
                resourceType = OSLCModel.requirementCollectionClass20;
                _tracer.endCall(_source);
                return resourceType;
            }

            Resource req = getInternalRequirement(context);

            String artifactFormat = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
            // Scans the whole stored model for ArtifactFormat value nodes; when several are found,
            // the last one listed wins.
            ResIterator listResourcesWithProperty = req.getModel().listResourcesWithProperty(RRMRequirements.hasAttrDef, req.getModel().createResource(artifactFormat));
            String artifactType = null;
            while (listResourcesWithProperty.hasNext()) {
                Resource resource = listResourcesWithProperty.next();
                artifactType = resource.getProperty(RDF.value).getResource().getURI();
            }

            if (artifactType == null) {
                // check for module
                if (req.getProperty(RRMModules.boundArtifact) != null) {
                    // assume module
                    _tracer.endCall(_source);
                    // Without a format, a bound artifact marks a module binding, published as a
                    // requirement, and a structure marks a module, published as a collection.
                    // These results are returned without being cached.
                    return OSLCModel.requirementClass20;
                }
                if (req.getProperty(RRMModules.structure) != null) {
                    // assume module
                    _tracer.endCall(_source);
                    return OSLCModel.requirementCollectionClass20;
                }
            }

            // Collections and modules become requirement collections and any other format a
            // requirement; with no format and no module marker, resourceType stays null.
            if (artifactType != null) {
                String collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection);
                String moduleFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Module);

                if (!artifactType.equals(collectionFormatValue) && !artifactType.equals(moduleFormatValue)) {
                    // this is not a collection so we use regular requirement
                    resourceType = OSLCModel.requirementClass20;
                }
                else {
                    resourceType = OSLCModel.requirementCollectionClass20;
                }
            }
        }

        _tracer.endCall(_source);
        return resourceType;
    }

    /**
     * Every response built through this handler carries the OSLC-Core-Version 2.0 header.
     */
    @Override
    protected RMRestResponse addContentToResponse(RMRestResponse response, String content, String contentType, int statusCode) {
        RMRestResponse rest = super.addContentToResponse(response, content, contentType, statusCode);
        rest.setProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$//$NON-NLS-2$
        return rest;
    }

    /**
     * Link labels are left out for LQE requests and included otherwise; the output format is then
     * chosen from contentType.
     */
    protected void configureWriter(RestParams context) {
        if (isLQERequest(context)) {
            writer.setOutputLinkLabels(false);
        }
        else {
            writer.setOutputLinkLabels(true);
        }

        configureWriter();
    }

    /**
     * application/xml selects abbreviated RDF/XML and application/rdf+xml plain RDF/XML; any other
     * or null contentType leaves the writer's format unchanged.
     */
    protected void configureWriter() {
        if (contentType != null) {
            if (contentType.equals(HttpContentTypes.ApplicationXml.getMimeType())) {
                writer.setOutputFormat("RDF/XML-ABBREV"); //$NON-NLS-1$
            }
            else if (contentType.equals(HttpContentTypes.RdfXml.getMimeType())) {
                writer.setOutputFormat("RDF/XML"); //$NON-NLS-1$
            }
        }
    }

    protected String getOSLCNamespace() {
        return XmlNamespaces.OSLC_RM_20.getURL();
    }

    protected void initializeModel() {

        oslcModel = OSLCModel.initializeRRMModel20();
    }

    /**
     * Returns the first media type in the header value that is application/xml or
     * application/rdf+xml. A null value, or one naming neither type, is refused as an unsupported
     * media type.
     */
    protected String validateContentType(String contentType) {
        String _source = Tracer.getSource(this, "validateContentType"); //$NON-NLS-1$
        _tracer.call(_source, contentType);

        String actualType;
        String validContentType = null;

        if (contentType == null) {
            throw RRSException.newUnsupportedMediaTypeException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
        }

        // Parsing through BasicHeader splits the list on commas and separates parameters from the
        // name, so "text/html, application/rdf+xml;q=0.9" yields application/rdf+xml.
        Header header = new BasicHeader("Accept", SecurityUtil.sanitizeHeader(contentType)); //$NON-NLS-1$
        for (HeaderElement currentType : header.getElements()) {
            actualType = currentType.getName();
            if (HttpContentTypes.ApplicationXml.getMimeType().equals(actualType) || HttpContentTypes.RdfXml.getMimeType().equals(actualType)) {
                validContentType = actualType;
                break;
            }

        }
        if (validContentType == null)
            throw RRSException.newUnsupportedMediaTypeException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));

        _tracer.endCall(_source);
        return validContentType;
    }

    /**
     * Lenient variant that returns expectedContentType when the header lists it, and null
     * otherwise, including for a null header.
     */
    protected String validateContentType(String contentType, String expectedContentType) {
        String _source = Tracer.getSource(this, "validateContentType"); //$NON-NLS-1$
        _tracer.call(_source, contentType);

        String actualType;
        String validContentType = null;

        if (contentType == null) {
            return validContentType;
        }

        Header header = new BasicHeader("Accept", SecurityUtil.sanitizeHeader(contentType)); //$NON-NLS-1$
        for (HeaderElement currentType : header.getElements()) {
            actualType = currentType.getName();
            if (expectedContentType.equals(actualType)) {
                validContentType = actualType;
                break;
            }
        }

        _tracer.endCall(_source);
        return validContentType;
    }

    /**
     * Adds everything beyond the well-known attributes: the OSLC rdf:types and instance shape,
     * members of a module, collection or view, the parent folder, service provider, component,
     * typed attributes and the access control link.
     */
    protected void addAdditionalProperties(RestParams context) {
        String _source = Tracer.getSource(this, "addAdditionalProperties"); //$NON-NLS-1$
        _tracer.call(_source, context);
        IConfig config = Activator.getInstance().getService(IConfig.class);

        // add rdf:type here...
        // content artifact format is in the rdf:type...
        if (artifactFormat != null) {
            // artifactFormat was set by the two-argument addProperties earlier in
            // getRequirementModel; the published type is the format's external URL.
            RRMType.ArtifactFormats formats = typeSystem.findWellKnownArtifactFormat(artifactFormat);
            requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcModel.createResource(formats.toExternalURL()));
        }
        else {
            _tracer.debug("Unable to assert rdf:type for artefact format in OLSC representation"); //$NON-NLS-1$
        }

        Resource req = getInternalRequirement(context);

        // get the object type
        String ofType = RDFUtil.getValue(req, RRMType.ofType);
        // The artifact's type adds its sameAs as an extra rdf:type and its URL as
        // oslc:instanceShape; a GridView gets neither.
        if (ofType != null && !ofType.equals("GridView")) { //$NON-NLS-1$
            BaseType type = typeSystem.getType(ofType);
            if (type != null) {
                String sameAsType = type.getSameAs();
                if (sameAsType != null) {
                    requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcModel.createResource(sameAsType));
                }
                requirementResource.addProperty(OSLCModel.instanceShape, oslcModel.createResource(type.getUrl()));
            }

        }
        else {
            _tracer.debug("Unable to assert rdf:type for objecttype in OLSC representation"); //$NON-NLS-1$
        }

        boolean isModule = false;
        // Module and collection are recognised by the suffix of the format URI, e.g. ...#Module.
        // Other artifacts are checked for being a view, and a view that is not public
        // module-specific is refused with 403.
        if (artifactFormat != null && artifactFormat.endsWith("#Module")) //$NON-NLS-1$
            isModule = true;

        // Add the members of the module/collection/view
        if (isModule) {
            handleModule(context);
        }
        else if (artifactFormat != null && artifactFormat.endsWith("#Collection")) { //$NON-NLS-1$
            handleCollection(context);
        }
        else {
            View view = getResourceAsViewIfView(context);
            if (view != null) {
                if (!view.isPublicModuleSpecific()) {
                    throw RRSException.newException(403);
                }

                handleView(resourceUrl, null, context);
            }
        }

        // Add the parent folder
        addFolder(context);

        // project extensions
        String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(typeSystem.getProjectUrl());
        _tracer.debug("Adding oslc:serviceProvider", typeSystem.getProjectUrl(), serviceProviderUrl); //$NON-NLS-1$
        if (serviceProviderUrl != null) {
            requirementResource.addProperty(OSLCModel.serviceProvider, oslcModel.createResource(serviceProviderUrl));
        }
        // The component and, after it, the typed attributes are added late. processAttributes
        // skips a sameAs property already present, so values set earlier by addTitle and the other
        // well-known mappings take precedence.
        addComponent(requirementResource);

        // add dynamic attributes
        addProperties(oslcModel, req, requirementResource, context);

        if (config == null)
            config = Activator.getInstance().getService(IConfig.class);

        // Joins with slashes the front-side URL, the access control service name, and the project
        // URI made relative to the project areas URL.
        String accessControlUrl = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.AccessControl.getFrontingName() + "/" + RelativeUriUtil.getRelativeUri(typeSystem.getProjectUrl(), config.getJFSProjectAreasUrl()); //$NON-NLS-1$//$NON-NLS-2$
        _tracer.debug("Adding acp:accessControl", accessControlUrl); //$NON-NLS-1$
        requirementResource.addProperty(OSLCModel.accessControl, oslcModel.createResource(accessControlUrl));

        _tracer.endCall(_source);
    }

    // Add the title of a resource
    protected void addTitle(String title) {
        // Escaped with XMLUtil.escapeStringForXMLIgnoreQuotes and typed as an XML literal; the PUT
        // path undoes the escaping with XMLUtil.removeXMLEscape. A null title adds nothing.
        if (title != null)
            requirementResource.addProperty(DCTerms.title, oslcModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(title), XMLLiteralType.theXMLLiteralType));
    }

    // Add the description of a resource
    protected void addDescription(String description) {
        // Same escaping and XML literal typing as addTitle; a null description adds nothing.
        if (description != null)
            requirementResource.addProperty(DCTerms.description, oslcModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(description), XMLLiteralType.theXMLLiteralType));
    }

    // Query for all links and add them to the OSLC resource.
    protected void addLinks(RestParams context) {
        String _source = Tracer.getSource(this, "addLinks"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // The query runs on the same /materializedviews form used as the subject of
        // requirementResource.
        String requirementUrl = convertViewURIToMaterializedViewURI(resourceUrl).toString(); // need to convert to materializedviews before expected requirementResource...

        _tracer.debug("Querying for all links with labels", requirementUrl); //$NON-NLS-1$

        // get ALL outgoing links and labels( labels are null for internal links)
        QueryResults test = OSLCUtil.queryForAllLinksWithLabels(requirementUrl, context);

        Binding target, predicate, wellKnownUri, title;
        String uri, wellKnown, label;

        for (Result result : test.getResults()) {
            // An internal link is published under its well-known link type when one is bound, else
            // under its own link type, and carries no label.
            if (isInternalLink(result)) {
                target = result.getBindingByName("linkTarget"); //$NON-NLS-1$
                predicate = result.getBindingByName("linkType"); //$NON-NLS-1$
                wellKnownUri = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$

                // prefer the well known link type
                if (wellKnownUri != null && wellKnownUri.getUri() != null) {
                    requirementResource.addProperty(oslcModel.createProperty(wellKnownUri.getUri()), oslcModel.createResource(target.getUri()));
                }
                else if (predicate != null && target != null) {
                    requirementResource.addProperty(oslcModel.createProperty(predicate.getUri()), oslcModel.createResource(target.getUri()));
                }
            }
            else {
                // external link...
                target = result.getBindingByName("linkTarget"); //$NON-NLS-1$
                wellKnownUri = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
                title = result.getBindingByName("title"); //$NON-NLS-1$
                uri = target.getUri();
                wellKnown = wellKnownUri.getUri();
                label = null;
                // An external link is added only when both target and well-known type are known; a
                // title from the query is also registered on the writer as the link's label.
                if (uri != null && wellKnown != null) {
                    if (title != null) {
                        label = title.getLiteral().getContent();
                        writer.addLinkWithLabel(wellKnown, uri, label);
                    }

                    requirementResource.addProperty(oslcModel.createProperty(wellKnown), oslcModel.createResource(uri));
                }
            }
        }

        _tracer.endCall(_source);
    }

    /**
     * Lets view responses carry the same OSLC-Core-Version header as artifact responses.
     */
    protected void setOSLCHeader(Map<String, String> postViewHeaders) {
        postViewHeaders.put("OSLC-Core-Version", "2.0"); //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Builds a SPARQL SELECT of the distinct artifacts whose rm:module is the given module and
     * whose node type is Artifact. The OPTIONAL bookOrder pattern does not filter rows, and the
     * URI is inserted between angle brackets as given.
     */
    private String getModuleArtifactsQuery(String resourceUri, String projectUri) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX oslc:<http://open-services.net/ns/core#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX oslc_rm:<http://open-services.net/ns/rm#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX owl:<http://www.w3.org/2002/07/owl#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rmattruris:<http://www.ibm.com/xmlns/rdm/attributeuris/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rql:<http://www.ibm.com/xmlns/rdm/rql/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rrmCollection:<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rrmNav:<http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rrmViewdata:<http://com.ibm.rdm/viewdata#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rs:<http://www.w3.org/2001/sw/DataAccess/tests/result-set#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rt:<https://localhost:9444/rdm/types/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>\n"); //$NON-NLS-1$
        stringBuilder.append("SELECT DISTINCT ?resUri \n"); //$NON-NLS-1$
        stringBuilder.append("WHERE { \n"); //$NON-NLS-1$
        stringBuilder.append("  ?resUri rm:module <" + resourceUri + "> . \n"); //$NON-NLS-1$ //$NON-NLS-2$ 
        stringBuilder.append("  ?resUri rm:nodeType <http://www.ibm.com/xmlns/rdm/rdf/Artifact> . \n"); //$NON-NLS-1$
        stringBuilder.append("  OPTIONAL { ?resUri rm:bookOrder ?R1_v8 . }\n"); //$NON-NLS-1$
        stringBuilder.append("} \n"); //$NON-NLS-1$

        return stringBuilder.toString();
    }

    /**
     * Selects the resources the collection lists through rrmCollection:artifact that are typed
     * rm:Artifact; the optional ofType and ArtifactFormat patterns do not filter rows.
     */
    private String getCollectionArtifactsQuery(String resourceUri, String projectUri) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rrmCollection:<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/>\n"); //$NON-NLS-1$
        stringBuilder.append("PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>\n"); //$NON-NLS-1$
        stringBuilder.append("SELECT ?resUri ?format \n"); //$NON-NLS-1$
        stringBuilder.append("WHERE { \n"); //$NON-NLS-1$
        stringBuilder.append("  <" + resourceUri + "> rrmCollection:artifact ?resUri . \n"); //$NON-NLS-1$ //$NON-NLS-2$ 
        stringBuilder.append(" ?resUri rdf:type rm:Artifact . \n"); //$NON-NLS-1$
        stringBuilder.append(" OPTIONAL { ?resUri rm:ofType ?type } . \n"); //$NON-NLS-1$
        stringBuilder.append(" OPTIONAL { ?resUri rmTypes:ArtifactFormat ?format } .\n"); //$NON-NLS-1$
        stringBuilder.append("} \n"); //$NON-NLS-1$

        return stringBuilder.toString();
    }

    private boolean isModuleBinding(RestParams context) {
        // the existing artifact is a module binding if it refers to a module
        Resource existingResource = getInternalRequirement(context);
        return existingResource.hasProperty(RRMModules.module);
    }

    /**
     * Builds the model sent for a module binding. The request's binding receives the stored bound
     * artifact, heading flag and children, and the logical single-binding model of the result is
     * returned in place of the request model.
     */
    private Model transferExistingBindingSpecificPropertiesTo(com.ibm.rdm.fronting.server.common.modules.Binding submittedBinding, RestParams context) {
        String _source = Tracer.getSource(this, "transferExistingBindingSpecificPropertiesTo"); //$NON-NLS-1$
        _tracer.call(_source, submittedBinding, context);

        // to prevent removal of bookOrder and binding properties, need to transfer/extract them from existing resource
        Resource existingResource = getInternalRequirement(context);
        com.ibm.rdm.fronting.server.common.modules.Binding existingBinding = com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(existingResource.getModel(), resourceUrl);

        // the binding properties are not stored with the submitted resource so they need to be moved from the existing model
        submittedBinding.setBoundArtifact(existingBinding.getBoundArtifact());

        // A null stored heading flag leaves the submitted value untouched; otherwise the stored
        // true or false is copied.
        Boolean isHeading = existingBinding.isHeading();
        if (isHeading != null) {
            if (existingBinding.isHeading()) {
                submittedBinding.setHeading(existingBinding.isHeading());
            }
            else {
                submittedBinding.setHeading(false);
            }
        }

        // reset the children of the base binding to be equal to the children of the current binding as these actually have order values
        submittedBinding.setChildren(existingBinding.getChildren());

        try {
            // get the model for the logical binding and push though for persistence
            return submittedBinding.getModel(com.ibm.rdm.fronting.server.common.modules.Binding.BindingModelView.LogicalSingleBinding);
        }
        finally {
            _tracer.endCall(_source);
        }
    }

    /**
     * Blocks on the indexing helper; getRequirementModel calls it just before addLinks queries
     * links.
     */
    private void waitForIndexing() {

        String _source = Tracer.getSource(this, "waitForIndexing"); //$NON-NLS-1$
        _tracer.call(_source);

        IIndexingHelper indexingHelper = Activator.getInstance().getService(IIndexingHelper.class);
        indexingHelper.waitForIndexing();

        _tracer.endCall(_source);

    }

    /**
     * Maps the stored artifact's well-known attributes onto the OSLC resource, and records the
     * artifact format in the artifactFormat field instead of publishing it.
     */
    private void addProperties(Resource newResource, StmtIterator listProperties) {
        String _source = Tracer.getSource(this, "addProperties"); //$NON-NLS-1$
        _tracer.call(_source, newResource, listProperties);

        List<Statement> list = listProperties.toList();

        for (Statement next : list) {

            // Process area handling runs for every statement, independent of the attribute mapping
            // below.
            RDFNode object = next.getObject();

            // process this statement supplying the resource being described to decorate.
            handleProcessProperties(next, newResource);

            if (object.isAnon()) {
                if (next.getPredicate().equals(RRMType.hasAttrVal)) {
                    Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);

                    String typeURL = typeDef.getResource().getURI();

                    // only well known attributes are mapped here
                    AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeURL);
                    if (attrDef != null) {
                        // Only well-known definitions are mapped, each matched by its sameAs.
                        // Title and description go through addTitle and addDescription as XML
                        // literals, created and modified become xsd:dateTime, contributor and
                        // creator stay resources, and identifier becomes xsd:string.
                        if (typeSystem.getWellKnownAttributeDefinition(typeURL) != null) {
                            String sameAs = attrDef.getSameAs();
                            RDFNode valueObject = object.asResource().getProperty(RDF.value).getObject();
                            RDFNode valueObject2;
                            String value;

                            if (sameAs.equals(DCTerms.title.getURI())) {
                                value = (String) valueObject.asLiteral().getValue();
                                addTitle(value);
                            }
                            else if (sameAs.equals(DCTerms.description.getURI())) {
                                value = (String) valueObject.asLiteral().getValue();
                                addDescription(value);
                            }
                            else if (sameAs.equals(DCTerms.created.getURI())) {
                                value = valueObject.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.created, value, XSDDatatype.XSDdateTime);
                            }
                            else if (sameAs.equals(DCTerms.modified.getURI())) {
                                value = valueObject.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.modified, value, XSDDatatype.XSDdateTime);
                            }
                            else if (sameAs.equals(DCTerms.contributor.getURI())) {
                                value = valueObject.asResource().getURI();
                                newResource.addProperty(DCTerms.contributor, oslcModel.createResource(value));
                            }
                            else if (sameAs.equals(DCTerms.creator.getURI())) {
                                value = valueObject.asResource().getURI();
                                newResource.addProperty(DCTerms.creator, oslcModel.createResource(value));
                            }
                            else if (sameAs.equals(DCTerms.identifier.getURI())) {
                                value = valueObject.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.identifier, value, XSDDatatype.XSDstring);
                            }
                            else if (sameAs.equals(RRMType.WellKnownTypes.ArtifactFormat.getURI())) {
                                // the artifact format is the rdf:type in oslc requirements
                                valueObject2 = object.asResource().getProperty(RDF.value).getObject();
                                // Kept for addAdditionalProperties, which turns it into rdf:type;
                                // it is not published as a property here.
                                this.artifactFormat = valueObject2.asResource().getURI();
                            }
                        }
                    }
                }
            }
        }

        _tracer.endCall(_source);
    }

    /**
     * The parent folder comes from the artifact's public bookmark when one can be read. Any
     * failure there is ignored and internalParentFolder is used instead, and nothing is added when
     * neither is known.
     */
    private void addFolder(RestParams context) {
        String _source = Tracer.getSource(this, "addFolder"); //$NON-NLS-1$
        _tracer.call(_source, context);

        String parentFolder = null;
        // check for bookmark
        BookmarkParams params = context.init(new BookmarkParams());
        params.setContentType(HttpContentTypes.RdfXml.getMimeType());
        params.setScope(Scope.PUBLIC);
        params.setResourceURL(resourceUrl);
        params.setIfMatches(null);
        Bookmark existingBookMark = null;
        try {
            existingBookMark = Activator.getInstance().getService(IBookmarkService.class).getBookmark(params).getAdapter(Bookmark.class);
        }
        catch (Exception e) {
            // ignore
        }

        if (existingBookMark != null) {
            parentFolder = existingBookMark.getParentFolder();
        }

        if (parentFolder == null) {
            parentFolder = internalParentFolder;
        }

        if (parentFolder != null) {
            requirementResource.addProperty(OSLCModel.rmParentProperty, oslcModel.createResource(parentFolder));
        }

        _tracer.endCall(_source);
    }

    /**
     * Lists a collection's members as oslc:uses. It combines the SPARQL query with the members
     * stored on the collection, and checks the stored members the query did not return before
     * adding them.
     */
    private void handleCollection(RestParams context) {
        String _source = Tracer.getSource(this, "handleCollection"); //$NON-NLS-1$
        _tracer.call(_source, context);

        String queryString = getCollectionArtifactsQuery(resourceUrl, typeSystem.getProjectUrl());
        _tracer.debug("Querying for collection artifacts", queryString); //$NON-NLS-1$

        // The project is passed as the query's context parameter when it is known; otherwise no
        // parameters are sent.
        HashMap<String, String[]> params = null;
        if (typeSystem.getProjectUrl() != null) {
            params = new HashMap<String, String[]>();
            params.put("context", new String[] { typeSystem.getProjectUrl() }); //$NON-NLS-1$
        }

        // do a query for artifact members of the collection...
        QueryParams qp = context.init(new QueryParams());
        QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, qp, params, true, true);

        List<Result> results = queryResults.getResults();
        ArrayList<String> fromQuery = new ArrayList<String>();
        // then for each add the members to the collections!
        if (results != null && !results.isEmpty()) {
            for (Result result : results) {
                Binding binding = result.getBindingByName("resUri"); //$NON-NLS-1$

                if (binding != null) {
                    String resUri = binding.getUri();
                    // Add the members of the collection to the collection
                    requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(resUri));
                    fromQuery.add(resUri);
                }
            }
        }

        // also take the members from the internal model, since the query can miss some of them

        _tracer.debug("Get collection artifacts from resource"); //$NON-NLS-1$

        // Stored members outside the front-side server URL are added directly; those on it are
        // added only after the storage check below, unless the query already returned them.
        ArrayList<String> fromResource = new ArrayList<String>();
        IConfig config = Activator.getInstance().getService(IConfig.class);
        String frontingServerUrl = config.getRDMFrontSideURL();

        Resource sourceResource = getInternalRequirement(context);
        StmtIterator listProperties = sourceResource.listProperties(RRMCollection.artifact);

        while (listProperties.hasNext()) {
            Statement next = listProperties.next();
            RDFNode object = next.getObject();

            String targetURI = object.asResource().getURI();
            if (targetURI == null) {
                continue;
            }

            // members on the fronting server are checked with HEAD below
            if (targetURI.startsWith(frontingServerUrl)) {
                fromResource.add(targetURI);
            }
            else {
                requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(targetURI));
            }
        }
        // For example, stored {A, B, E} with E external and query {A}: A and E are already added,
        // so only B is checked.
        fromResource.removeAll(fromQuery);

        _tracer.debug("Check requirements with HEAD"); //$NON-NLS-1$

        if (fromResource.size() > 0) {
            // One CHECK request per remaining member, all run in a single bulk call.
            List<IServiceRequest> headRequests = Lists.newArrayListWithExpectedSize(fromResource.size());

            for (String url : fromResource) {
                StorageParams sp = context.init(new StorageParams());
                headRequests.add(IStorageService.CHECK.create(sp.setURI(url)));
            }

            // bulk executes all the HEAD requests at once
            List<IServiceExchange> headExchanges = CoreServices.bulk(context, headRequests);

            // check for any deleted artifacts
            for (IServiceExchange se : headExchanges) {
                // A member whose check reports Gone is left out; any other failure still adds it,
                // so only confirmed deletions are hidden.
                try {
                    // A successful HEAD adds the member, and so does a failing check other than
                    // Gone.
                    se.getResponse();
                }
                catch (GoneException e) {
                    continue;
                }
                catch (Exception e2) {
                }
                // The member URI is read back from the exchange's request parameters, so the
                // result does not depend on the order of the exchanges.
                String requestURI = ((StorageParams) (se.getRequest().getParameters())).getURI();
                if (requestURI != null) {
                    requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(requestURI));
                }
            }
        }

        _tracer.endCall(_source);
    }

    /**
     * Adds every artifact the module query returns as oslc:uses; unlike collections, no stored
     * members are merged in.
     */
    private void handleModule(RestParams context) {
        String _source = Tracer.getSource(this, "handleModule"); //$NON-NLS-1$
        _tracer.call(_source, context);

        String queryString = getModuleArtifactsQuery(resourceUrl, typeSystem.getProjectUrl());
        _tracer.debug("Querying for module artifacts", queryString); //$NON-NLS-1$

        // do a query for artifact members of the module...
        QueryParams params = context.init(new QueryParams());
        QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, params, null, true, true);

        List<Result> results = queryResults.getResults();

        if (results != null && !results.isEmpty()) {
            for (Result result : results) {
                Binding binding = result.getBindingByName("resUri"); //$NON-NLS-1$

                if (binding != null) {
                    String resUri = binding.getUri();
                    // Add the members of the module to the module...
                    requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(resUri));
                }
            }
        }

        _tracer.endCall(_source);
    }

    // 1. get view data from viewServices..(we may or may not have the MaterializedResource data)
    // 2. Get MaterializedResource data from DSServices...

    private void handleView(String resourceURI, String resourceOwningProjectURI, RestParams context) {
        // Builds a view's members and title. The view resource is described through DataLoader,
        // its members come from the materialized view structure query, and title and description
        // come from the View.
        String _source = Tracer.getSource(this, "handleView"); //$NON-NLS-1$
        _tracer.call(_source, resourceURI, resourceOwningProjectURI, context);

        Model viewModel = RRMModel.initialiseRRMModel();
        Map<String, String> nsPrefixMap = viewModel.getNsPrefixMap();

        // get the view data
        CompactParams compactParams = new CompactParams();
        context.copy(compactParams);

        // Jena's union returns a new model, which is why the initial prefixes saved above are
        // applied again below.
        viewModel = viewModel.union(DataLoader.describeResource(compactParams, resourceURI, null));

        // querying the resource for properties doesn't always return the namespaces
        viewModel.setNsPrefixes(nsPrefixMap);
        View view = View.create(viewModel);

        // query the view structure to get the artifacts of the view
        MaterializedViewExecutor exec = new MaterializedViewExecutor(resourceURI, context);
        ViewQueryResults results = exec.executeToRetrieveStructure();

        // Now add the artifacts of the view as uses
        String objectUrl;
        Iterator<ViewQuerySolution> viewQueryIterator = results.iterator();

        while (viewQueryIterator.hasNext()) {
            ViewQuerySolution currentSolution = viewQueryIterator.next();
            objectUrl = currentSolution.getObjectUrl();
            // Each solution's object URL becomes one oslc:uses statement; Jena stores identical
            // triples only once.
            requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(objectUrl));
        }

        // view properties--overwrite what is in the model
        String title = view.getTitle();
        // if the view title has not been set, we are now going to calculate a title
        // based on the view definition and the module title
        if (title == null) {
            // A computed title is used only when it is not blank; the description is added
            // whenever it is not null.
            title = prepTitle(view, context);
        }

        if (!CharUtil.isNullOrBlank(title)) {
            addTitle(title);
        }
        addDescription(view.getDescription());

        _tracer.endCall(_source);

    }

    /**
     * Computes a view title from its module. Only scope artifacts under the resources service are
     * considered; the storage check runs before the module title is read, and any exception logs a
     * warning and yields null.
     */
    private String prepTitle(View view, RestParams context) {
        String _source = Tracer.getSource(this, "prepTitle"); //$NON-NLS-1$
        _tracer.call(_source, view, context);

        String title = null;

        String artifactUrl = view.getScopeArtifactInstance();

        if (!CharUtil.isNullOrBlank(artifactUrl) && artifactUrl.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
            try {
                StorageParams params = context.init(new StorageParams());
                IStorageService.CHECK.create(params.setURI(artifactUrl)).execute();
                String moduleTitle = getModuleTitle(artifactUrl, context);
                title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(view, moduleTitle);
            }
            catch (Exception ex) {
                _logger.warn(ex.getMessage());
            }
        }

        _tracer.endCall(_source);

        return title;
    }

    /**
     * Reads the module as RDF/XML and returns the first attribute whose definition has
     * dcterms:title as sameAs; null when none does.
     */
    private String getModuleTitle(String moduleUrl, RestParams context) {
        ArtifactParams aparams = context.init(new ArtifactParams());
        aparams.setContentType(HttpContentTypes.RdfXml.getMimeType());
        aparams.setURI(moduleUrl);

        IServiceResponse response = IArtifactService.READ.create(aparams).execute();

        ServiceResponse r = (ServiceResponse) response;
        Model moduleModel = r.getAdapter(Model.class);
        ModuleParser mp = new ModuleParser();
        Module module = mp.fromModel(moduleModel, moduleUrl);
        List<Attribute> attrValList = module.getAttrValList();
        String title;
        for (Attribute attr : attrValList) {
            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attr.getAttrDef());
            if (attrDef == null || attrDef.getSameAs() == null) {
                continue;
            }
            String sameAs = attrDef.getSameAs();
            if (sameAs.equals(DCTerms.title.getURI())) {
                title = attr.getAttrValue();
                return title;
            }
        }

        return null;
    }

    /**
     * Returns the View for this ContentHandler if the underlying resource is a view.
     * 
     * @param params The RESTParams used to retrieve the object
     * 
     * @return a View object for the resource targeted by this ContentHandler, null if the underlying resource is not a view
     */
    public View getResourceAsViewIfView(RestParams params) {
        String _source = Tracer.getSource(this, "getResourceAsViewIfView"); //$NON-NLS-1$
        _tracer.call(_source, params);

        Resource viewRes;
        Resource currentTypeResource;
        View view;

        try {

            // Only URLs under the views service are looked up further; for all others null is
            // returned without reading the stored resource.
            if (!this.resourceUrl.startsWith(RRCConstants.Service.Views.getServiceURI().getFrontingServiceUrl())) {
                return null;
            }

            viewRes = getInternalRequirement(params);

            StmtIterator listProperties = viewRes.listProperties(RDF.type);
            Statement currentStatement;
            while (listProperties != null && listProperties.hasNext()) {
                currentStatement = listProperties.next();
                currentTypeResource = currentStatement.getResource();
                // The first rdf:type equal to the RRS 3.0 View class wraps the resource in a
                // GridView over the stored model.
                if (currentTypeResource.getURI().equals(XmlNamespaces.RRS30.getURL() + "View")) { //$NON-NLS-1$
                    view = new GridView(viewRes.getModel(), viewRes);
                    return view;
                }
            }
            return null;
        }
        finally {
            _tracer.endCall(_source);

        }
    }

    /*
     * Returns a ParsedURI with /materializedviews converted into /views
     * 
     * @param originalURI the URI to be converted
     * 
     * @return a converted URI
     */
    public static URIUtil.ParsedURI convertMaterializedViewURIToViewURI(String originalURI) {
        // Every occurrence in the path is replaced, so /rm/materializedviews/_v1 becomes
        // /rm/views/_v1; only the path is changed.
        URIUtil.ParsedURI parsedURI = URIUtil.parse(originalURI);
        URIUtil.ParsedURI newParsedURI = null;

        IPath originalPath = parsedURI.toPath();
        String newPath = originalPath.toString().replace("/materializedviews", "/views"); //$NON-NLS-1$ //$NON-NLS-2$
        newParsedURI = parsedURI.setPath(newPath);

        return newParsedURI;
    }

    /*
     * Returns a ParsedURI with /views converted into /materializedviews
     * 
     * @param originalURI the URI to be converted
     * 
     * @return a converted URI
     */
    public static URIUtil.ParsedURI convertViewURIToMaterializedViewURI(String originalURI) {
        URIUtil.ParsedURI parsedURI = URIUtil.parse(originalURI);
        URIUtil.ParsedURI newParsedURI = null;

        IPath originalPath = parsedURI.toPath();
        // /materializedviews does not contain /views, because there views follows a d rather than
        // a slash, so an already materialized path is left unchanged. /rm/views/_v1 becomes
        // /rm/materializedviews/_v1.
        String newPath = originalPath.toString().replace("/views", "/materializedviews"); //$NON-NLS-1$//$NON-NLS-2$
        newParsedURI = parsedURI.setPath(newPath);

        return newParsedURI;
    }

    /*
     * This method checks to see if a URI has "/materializedviews" in the path
     * 
     * @param uri the URI to be examined
     * 
     * @return true if a URI contains /materializedviews, false otherwise
     */
    public static boolean isMaterializedViewURI(String uri) {
        URIUtil.ParsedURI parsedURI = URIUtil.parse(uri);
        // A plain substring test, so a path containing /materializedviews anywhere qualifies.
        return parsedURI.toPath().toString().contains("/materializedviews"); //$NON-NLS-1$
    }

    /**
     * Replaces the stored artifact's user-defined attribute values with those in the request. User
     * properties are first removed from the stored model; then each custom request attribute in
     * the types namespace, reached directly or through its sameAs, is added to retrievedResource
     * as a new hasAttrVal node. Dublin Core properties and system or well-known definitions are
     * left out.
     */
    protected Resource updateUserDefinedProperties(Resource retrievedResource) {
        String _source = Tracer.getSource(this, "updateUserDefinedProperties"); //$NON-NLS-1$
        _tracer.call(_source, retrievedResource);

        internalRequirementModel = RequirementCommandHelper.removeUserPropertiesInModel(internalRequirementModel, resourceUrl, typeSystem);
        // fronting server type url
        String typesNs = getTypesServiceUrl();

        StmtIterator listProperties = requirementResource.listProperties();

        while (listProperties.hasNext()) {
            Statement statement = listProperties.next();
            String namespace = statement.getPredicate().getNameSpace();
            if (namespace == null || namespace.equals("http://purl.org/dc/terms/")) { //$NON-NLS-1$
                continue;
            }
            Property typeUri = statement.getPredicate();

            // first try to convert the prop to a generic type def
            if (!(namespace.equals(typesNs))) {

                String genericTypeDefinition = typeSystem.findGenericTypeDefinitionBySameAs(statement.getPredicate().toString(), null);

                // we have checked for wellKnownAttrDef but its possible to annotate as rm: so need to check again...
                if (genericTypeDefinition != null
                        && !(typeSystem.isSystemAttribute(genericTypeDefinition))
                        && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                        && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                        && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {

                    namespace = genericTypeDefinition.substring(0, genericTypeDefinition.lastIndexOf("/") + 1); //$NON-NLS-1$
                    typeUri = internalRequirementModel.createProperty(genericTypeDefinition);
                }
            }

            // fronting server type url
            if (namespace != null && namespace.equals(typesNs)) {
                if (!typeSystem.isSystemAttribute(typeUri.getURI()) && typeSystem.getWellKnownAttributeDefinition(typeUri.getURI()) == null) {
                    Resource hasAttrDefResource = internalRequirementModel.createResource();
                    retrievedResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, typeUri);

                    hasAttrDefResource.addProperty(RDF.value, statement.getObject());
                }
            }
        }
        _tracer.endCall(_source);
        return retrievedResource;
    }

    /**
     * Returns false when any link in the request model has a type whose sameAs is in the project's
     * opted-in list of unsupported link types.
     */
    public boolean hasValidIncommingOSLCLinks(RestParams context) {

        String _source = Tracer.getSource(this, "hasValidIncommingOSLCLinks"); //$NON-NLS-1$
        _tracer.call(_source, context);

        boolean hasValidLinks = true;

        _tracer.debug("Using derived links rest service to get unsupported link types if opt in", owningContext); //$NON-NLS-1$
        List<String> linksToAvoid = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(owningContext);

        // With an empty list the request's links are not inspected and true is returned.
        if (linksToAvoid.size() > 0) {

            _tracer.debug(String.format("Processing %d unsupported link types", linksToAvoid.size())); //$NON-NLS-1$

            // need to convert to materializedviews before we get the links from the linked service
            String convertedUri = convertViewURIToMaterializedViewURI(resourceUrl).toString();

            RestParams internalContext = context.copy(new RestParams());

            if (internalContext.getProjectContext() == null) {
                internalContext.setProjectContext(OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(convertedUri, context));
            }

            LinkTypeCollection linkTypes = OSLCUtil.getAllLinkTypes(typeSystem);
            // get links on the model
            List<LinkValue> linksOnModel = OSLCUtil.getLinksOnModel(linkTypes, convertedUri, oslcModel);

            for (LinkValue modelLink : linksOnModel) {
                if (linksToAvoid.contains(modelLink.getLinkTypeSameAs())) {
                    hasValidLinks = false;
                    break;
                }

            }
        }

        _tracer.endCall(_source);
        return hasValidLinks;
    }

    /**
     * Makes the stored links match the request: links only in the request are created, and links
     * only in storage are deleted. For example, request {A, B} against stored {B, C} creates A,
     * deletes C and keeps B.
     */
    public void handleOSLCUpdatesToLinks(RestParams context) {
        String _source = Tracer.getSource(this, "handleOSLCUpdatesToLinks"); //$NON-NLS-1$
        _tracer.call(_source, context);

        // need to convert to materializedviews before we get the links from the linked service
        String convertedUri = convertViewURIToMaterializedViewURI(resourceUrl).toString();

        // The copy, with the project found for the materialized URI, is used to read, validate and
        // delete links; creation uses the caller's own project and configurations.
        RestParams internalContext = context.copy(new RestParams());

        if (internalContext.getProjectContext() == null) {
            internalContext.setProjectContext(OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(convertedUri, context));
        }

        List<LinkValue> linksForCreation = new ArrayList<LinkValue>();
        LinkTypeCollection linkTypes = OSLCUtil.getAllLinkTypes(typeSystem);
        // get links on resource
        List<ClientLink> linksOnResource = OSLCUtil.getSourceLinksOnResource(internalContext, convertedUri);
        // get links on the model
        List<LinkValue> linksOnModel = OSLCUtil.getLinksOnModel(linkTypes, convertedUri, oslcModel);

        List<String> linksToAvoid = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(owningContext);

        // links of unsupported types are skipped; links not already on the resource are created
        for (LinkValue modelLink : linksOnModel) {

            // Links of unsupported types are never created, but they still count in linksOnModel,
            // so the deletion pass below keeps a stored link of such a type that the request still
            // carries.
            if (modelLink.getLinkTypeSameAs() != null && linksToAvoid.contains(modelLink.getLinkTypeSameAs()))
                continue;

            // search for resource links for the target of the model link...
            if (!containsLink(linksOnResource, modelLink)) {
                linksForCreation.add(modelLink);
            }
        }

        // Nothing is created or deleted unless the whole set of new links validates; otherwise the
        // request fails with a method-forbidden error.
        if (OSLCUtil.validateLinkChanges(internalContext, linkTypes, linksForCreation)) {

            for (LinkValue link : linksForCreation) {
                OSLCUtil.createLink(convertedUri, link.getLinkTarget(), link.getLinkLabel(), link.getLinkTypeUrl(), context.getProjectContext(), context.getConfigurationUri(),
                                    context.getGlobalConfigurationUri());
            }

            for (ClientLink existingLink : linksOnResource) {
                // delete resource links that are no longer on the model
                if (!containsLink(linksOnModel, existingLink)) {
                    OSLCUtil.deleteLink(internalContext, existingLink.getAbout());
                }
            }
        }
        else {
            throw RRSException.newMethodForbiddenException(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Error_Invalid_Link_Request_Failed_To_Validate);
        }

        _tracer.endCall(_source);
    }

    /**
     * Membership test through LinkValue.equals against each ClientLink; the loop visits every link
     * and does not stop at the first match.
     */
    public boolean containsLink(List<ClientLink> existingLinks, LinkValue modelLink) {
        boolean isPresent = false;
        for (ClientLink existingLink : existingLinks) {
            if (modelLink.equals(existingLink))
                isPresent = true;
        }
        return isPresent;
    }

    /**
     * Same test with the roles swapped; equality is still decided by LinkValue.equals.
     */
    public boolean containsLink(List<LinkValue> modelLinks, ClientLink existingLink) {
        boolean isPresent = false;
        for (LinkValue modelLink : modelLinks) {
            if (modelLink.equals(existingLink))
                isPresent = true;
        }
        return isPresent;
    }

    /**
     * Lets code that receives this handler log through the same tracer.
     */
    protected Tracer getTracer() {
        return _tracer;
    }

    /**
     * Maps a format's local name to a publish service path segment, e.g. Module to modules and
     * Text to text. Names findArtifactFormat does not know, and formats outside the switch, map to
     * resources.
     */
    private String convertArtifactFormatToPublishSchema(String artFormat) {
        String pSchema = "resources"; //$NON-NLS-1$
        RRMType.ArtifactFormats pubArtFormat = RRMType.ArtifactFormats.findArtifactFormat(artFormat);
        if (pubArtFormat == null) {
            return pSchema;
        }

        _tracer.debug("Using artifact format: " + artFormat); //$NON-NLS-1$
        switch (pubArtFormat) {
            case Text:
                pSchema = "text"; //$NON-NLS-1$
                break;
            case Collection:
                pSchema = "collections"; //$NON-NLS-1$
                break;
            case Sketch:
                pSchema = "uisketches"; //$NON-NLS-1$
                break;
            case ScreenFlow:
                pSchema = "screenflows"; //$NON-NLS-1$
                break;
            case Storyboard:
                pSchema = "storyboards"; //$NON-NLS-1$
                break;
            case BusinessProcessDiagram:
                pSchema = "processes"; //$NON-NLS-1$
                break;
            case UseCaseDiagram:
                pSchema = "usecasediagrams"; //$NON-NLS-1$
                break;
            case Module:
                pSchema = "modules"; //$NON-NLS-1$
                break;
        }

        _tracer.debug("Artifact format " + artFormat + ", converted to publish schema " + pSchema); //$NON-NLS-1$//$NON-NLS-2$

        return pSchema;
    }

    /**
     * Builds the publish service URL for the request. It returns an empty string when the view,
     * module or project cannot be found, which internalGet turns into 406.
     */
    private String getPublishServiceURL(RestParams context, boolean isMaterializedview) {
        String pubURI = "";
        String artFormat;
        String pubSchema;
        View view;
        String moduleURI;
        String projectURI;

        URIUtil.ParsedURI pURI = context.getURI();
        _tracer.debug("Original request " + pURI); //$NON-NLS-1$

        if (isMaterializedview) {
            _tracer.debug("Working with a MaterializedView"); //$NON-NLS-1$
            pubSchema = "resources"; //$NON-NLS-1$

            // Need to get the view resource out of the context to find the Module info
            view = getResourceAsViewIfView(context);
            if (view == null) {
                _tracer.debug("Unable to get view from request"); //$NON-NLS-1$
                return pubURI;
            }

            // Module and project are cut to their last path segment: a module URI ending /_m1
            // gives _m1 and a project ending /_p2 gives _p2; the view id is the last segment of
            // the request path.
            moduleURI = view.getScopeArtifactInstance();
            if (CharUtil.isNullOrBlank(moduleURI)) {
                _tracer.debug("Unable to get module from view"); //$NON-NLS-1$
                return pubURI;
            }
            // Convert module URI
            moduleURI = moduleURI.substring(moduleURI.lastIndexOf("/") + 1); //$NON-NLS-1$

            projectURI = context.getProjectContext();
            if (CharUtil.isNullOrBlank(projectURI)) {
                _tracer.debug("Unable to get project context from request"); //$NON-NLS-1$
                return pubURI;
            }
            // Convert project URI
            projectURI = projectURI.substring(context.getProjectContext().lastIndexOf("/") + 1); //$NON-NLS-1$

            pubURI = Config.getInstance().getRDMFrontSideURL() + "/publish/" + pubSchema + "?viewURI=" + pURI.path.substring(pURI.path.lastIndexOf("/") + 1) + "&projectURI=" + projectURI +
                    "&moduleURI=" + moduleURI; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        else {
            // For other artifacts, the format's local name after '#' selects the schema and the
            // last path segment identifies the resource; no format gives the resources schema.
            artFormat = getArtifactType(context);
            if (artFormat != null) {
                artFormat = artFormat.substring(artFormat.lastIndexOf("#") + 1); //$NON-NLS-1$
            }
            else {
                artFormat = "";
            }

            pubSchema = convertArtifactFormatToPublishSchema(artFormat);

            pubURI = Config.getInstance().getRDMFrontSideURL() + "/publish/" + pubSchema + "?resourceURI=" + pURI.path.substring(pURI.path.lastIndexOf("/") + 1); //$NON-NLS-1$ //$NON-NLS-2$
        }

        _tracer.debug("Converted to publish services URL " + pubURI); //$NON-NLS-1$

        return pubURI;
    }

    private boolean isValidLinkHeader(RestParams context) {
        // the Link header must name the POX profile with a profile relation
        String linkHeaderValue = context.getLink();
        String[] values;
        if (CharUtil.isNullOrBlank(linkHeaderValue))
            return false;

        boolean foundserviceProfile = false;
        boolean foundprofile = false;

        final String serviceProfileName = "http://galbenia.net/ns/profile#POX"; //$NON-NLS-1$

        // The value is split on ';' and the two markers may appear in any part. A header naming
        // the POX profile URI in angle brackets followed by rel="profile" passes, and one without
        // such a rel fails; the rel check is a substring test, so rel="profile-x" also counts.
        values = linkHeaderValue.split(";"); //$NON-NLS-1$
        for (String val : values) {
            if (val.contains(serviceProfileName)) {
                foundserviceProfile = true;
            }

            if (val.contains("rel=")) { //$NON-NLS-1$
                String rel = val.substring(val.indexOf("rel=") + "rel=".length()); //$NON-NLS-1$//$NON-NLS-2$
                if (rel.contains("profile")) { //$NON-NLS-1$
                    foundprofile = true;
                }
            }

            if (foundserviceProfile && foundprofile)
                break;
        }

        if (foundserviceProfile && foundprofile)
            return true;

        return false;
    }

    /**
     * Synchronized lazy lookup of the project area service, cached in the static field on first
     * use and shared across instances.
     */
    private static synchronized IProjectAreaService projectAreaService() {
        if (projectAreaService == null) {
            projectAreaService = Activator.getInstance().getService(IProjectAreaService.class);
        }
        return projectAreaService;
    }
}

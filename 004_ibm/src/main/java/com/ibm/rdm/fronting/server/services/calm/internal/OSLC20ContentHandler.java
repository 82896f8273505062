package com.ibm.rdm.fronting.server.services.calm.internal;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.graph.Node;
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
import com.ibm.rdm.fronting.server.common.RMThrowables;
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
import com.ibm.rdm.fronting.server.common.types.ObjectType;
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
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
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

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeader;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public class OSLC20ContentHandler extends AbstractOSLCContentHandler {

    
    private static final Log _perfLogger = PerfLog.getPerfLogger(OSLC20ContentHandler.class);
    private static final Log _logger = LogFactory.getLog(OSLC20ContentHandler.class);
    /**
     * One tracer per handler instance, writing both to the class logger and to the performance
     * logger; every traced method pairs call with endCall through it.
     */
    private final Tracer _tracer = new Tracer(_logger, _perfLogger);
    
    /**
     * Prefix bound to the types service URL when the OSLC model is written, so custom attribute
     * predicates in that namespace are serialized with this prefix.
     */
    public static final String RM_PROPERTY_NS_PREFIX = "rm_property";
    
    /**
     * Internal artifact format URI, recorded by addProperties while it copies well-known
     * attributes and read later by addAdditionalProperties to add rdf:type and member lists; it
     * stays null when the stored artifact has no format value.
     */
    private String artifactFormat;
    
    public static final boolean enableFakeMaterializedViews = true;
    /**
     * Wraps the PUT in a mapping change set. The request is copied into toSend with a localized
     * change set description, a fake execution context is built over that copy, and the executor
     * runs the callable that performs internalPut. A failure in any step reaches the outer catch,
     * which traces it before rethrowing through RMThrowables.propagate.
     */
    @Override
    public IServiceResponse doPut(final RestParams context) {
        try {
            //Set restparams for second call used to simulate MC
            final RestParams toSend = (RestParams) context.copy(new RestParams());
            toSend.setMappingChangeSetDescription(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCPUTName);
            
            //Set fake Service Exchange for first MC call
            final FakeContext fake = FakeContext.fakeContext(toSend);
            
            try {
                IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
                IMappingChangesetExecutor<IServiceResponse> mappingCS = new MappingChangeSetExecutor(
                    mappingService, fake);
        
                // The change set id is read from the fake context's parameters when the callable
                // is invoked, not when it is built, so whatever value is present at that moment is
                // copied onto toSend before internalPut runs.
                Callable<IServiceResponse> executeOSLCInternalPut = new Callable<IServiceResponse>()
                {
                    @Override
                    public IServiceResponse call() throws Exception {
                        toSend.setMappingChangeSet((String) fake.getParams()
                            .internalGetParameter("vvc.mapping.changeset"));
                        return internalPut(toSend);
                    }
                };
                return mappingCS.execute(executeOSLCInternalPut);
            } catch (Exception e) {
                throw RMThrowables.propagate(e);
            }
        }
        catch (Exception e) {
            _tracer.traceError();
            throw RMThrowables.propagate(e);
        }
    }

    /**
     * Delegates to internalGet; any failure is traced and rethrown through RMThrowables.propagate.
     */
    public IServiceResponse doGet(RestParams context) {
        try {
            return internalGet(context);
        } catch (Exception e) {
            _tracer.traceError();
            throw RMThrowables.propagate(e);
        }
    }
    /**
     * Processes the PUT request, delegating to the parent for non-requirement resources.
     */
    private IServiceResponse internalPut(RestParams context) {
        // Handles the PUT for text, collection and module artifacts and for public module views
        // here, and hands every other artifact format to the parent handler. The URI is rewritten
        // from materialized-view form first, so every later lookup sees the view path, e.g. a path
        // containing /materializedviews/V1 becomes /views/V1.
        final String _source = Tracer.getSource(this, "internalPut");
        _tracer.call(_source, new Object[] { context });
        URIUtil.ParsedURI pURI = convertMaterializedViewURIToViewURI(context.getURI()
                .toString());
        String sURI = pURI == null ? "null" : pURI.toString();
        _tracer.debug("Using uri " + sURI, new Object[0]);
        context.setURI(pURI);
        // A missing If-Match header is rejected with 412 unless configuration allows OSLC PUT
        // without it.
        String ifMatchHeader = context.getIfMatches();
        if ((ifMatchHeader == null) && (!Config.getInstance().getAllowOSLCPutWithOutIfMatchHeader())) {
            throw RRSException.newPreconditionFailedException();
        }
        // A non-null response means the target resource is absent; it is returned as it is and
        // nothing is written.
        RMRestResponse resourceMissingResponse = createResourceIsMissingErrorResponse(context);
        if (resourceMissingResponse != null) {
            _tracer.endCall(_source);
            return resourceMissingResponse;
        }
        // Resolves the original resource URL and typeSystem, which the format lookups and both
        // update paths below rely on.
        initializeData(context);
        
        // Stale-write check: when If-Match is mandatory, a header that is neither * nor equal to
        // the stored internal ETag fails with 412. View URIs are exempt, and nothing is compared
        // when either tag is null. Example: If-Match "abc" against internal ETag "abd" fails;
        // If-Match * passes.
        if ((!Config.getInstance().getAllowOSLCPutWithOutIfMatchHeader())
                && (sURI != null) && (!sURI.startsWith(RRCConstants.Service.Views.getFrontingUrl()))
                && (ifMatchHeader != null) && (internalETag != null)
                && (!ifMatchHeader.equals(internalETag)) && (!ifMatchHeader.equals("*"))) {
            throw RRSException.newPreconditionFailedException();
        }
        // A request without a project context adopts the owning project, which also lets the
        // default configuration lookup below run.
        if (context.getProjectContext() == null) {
            _tracer.debug("Setting context project to " + owningContext, new Object[0]);
            context.setProjectContext(owningContext);
        }

        // Only when neither a configuration nor a concept URI was given, and a project is known,
        // is the project's default configuration looked up and set on the request.
        if (context.getConfigurationUri() == null
                && context.getProjectContext() != null 
                && context.getConceptUri() == null) {
            _tracer.debug("Looking for default configuration...", new Object[0]);
            IDefaultConfigurationService defaultConfigurationService =
                    Activator.getInstance().getService(IDefaultConfigurationService.class);
            String defaultConfig = defaultConfigurationService.getDefaultProjectConfiguration(context);
            _tracer.debug("Setting context configuration to " + defaultConfig, new Object[0]);
            context.setConfigurationUri(defaultConfig);
        }

        // The Content-Type must list application/xml or application/rdf+xml, otherwise
        // validateContentType throws 415; the chosen type is kept in the inherited contentType for
        // the response.
        String ct = context.getContentType();
        contentType = validateContentType(ct);

        // Views other than public module-specific ones cannot be written through OSLC and fail
        // with 403.
        View view = getResourceAsViewIfView(context);
        if (view != null && !view.isPublicModuleSpecific()) {
            throw RRSException.newException(403);
        }
        boolean internalResourceAView = view != null;
        // Views skip the artifact type lookup; the empty string matches none of the format values
        // below, so a view enters the branch only through internalResourceAView.
        String artifactType = internalResourceAView ? "" : getArtifactType(context);
        // Internal URIs of the project's text, collection and module formats; each may be null,
        // which the null checks in the condition below allow for.
        String textFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text);
        String collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection);
        String moduleFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Module);
        boolean updateParent = true;
        // Fake execution context over the request, used to read the module's current binding
        // structure.
        final InternalHttpExecutionContext contextForModule = FakeContext.fakeContext(context);
        if (((textFormatValue != null) && (textFormatValue.equals(artifactType)))
                || ((collectionFormatValue != null) && (collectionFormatValue.equals(artifactType)))
                || ((moduleFormatValue != null) && (moduleFormatValue.equals(artifactType)))
                || (internalResourceAView)) {
            // Parses the request body into the inherited requirementResource, which the link
            // check, the module member check and both update paths read.
            loadModel(context);
         // Check if provided links are valid and supported 
            if (!hasValidIncommingOSLCLinks(context)) {
             throw RRSException
                     .newForbiddenException(NLS
                             .bind(((ServerMessages) RRSNLS
                                     .getNLS(ServerMessages.class)).AbstractOSLCContentHandler_UnSupported_Link_Type,
                                     ""));    
         }
            // For a module, the incoming oslc:uses members, after mapping legacy URIs to current
            // ones, must name exactly the module's current bindings; a PUT cannot add or remove
            // module members.
            if ((moduleFormatValue != null) && (moduleFormatValue.equals(artifactType))) {
                List<String> current = getModuleBindingUris(getMappedResourceUrl(), contextForModule);
                StmtIterator uses = requirementResource.listProperties(OSLCModel.uses);
                ArrayList<String> incoming = new ArrayList<String>();
                while (uses.hasNext()) {
                  Statement statement = (Statement) uses.next();
                  Resource res = statement.getResource();
                  if (res != null) {
                    String uri = res.getURI();
                    incoming.add(getCurrentFromLegacyUri(uri));
                  } 
                }
                // Compares as sets in both directions, so order and duplicates do not matter.
                // Example: current [B1, B2] with incoming [B2, B1] passes; incoming [B1] fails
                // with 400.
                if (!(incoming.containsAll(current)) || !(current.containsAll(incoming))) {
                    throw RRSException
                          .newBadRequestException(NLS
                                  .bind(((ServerMessages) RRSNLS
                                          .getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid,
                                          "Artifact is a Module, and its content does not match"));
                }
                // Only the module's attribute values are written here; its structure is left as
                // stored.
                updateModuleResource(context);
            }
            else if (!internalResourceAView) {
                // Text and collection artifacts go through the attribute-value update; views skip
                // any attribute update but still reach the parent and link handling below.
                updateRequirementResource(context);
            } 
            if (updateParent) {
              handleParentUpdate(context);
            }
            // Links are reconciled after any attribute update has been stored, by comparing the
            // links in the request model with those already on the resource.
            handleOSLCUpdatesToLinks(context);
            RMRestResponse response = new RMRestResponse();
            try {
                // The success response has no body; addContentToResponse sets status 200, the
                // content type and the OSLC-Core-Version header.
                response = addContentToResponse(response, null, contentType,
                        200);
            }
            finally {
              _tracer.endCall(_source);
            }
            
            return response;
        }
        try {
          // All other artifact formats use the parent's PUT handling; endCall runs whether it
          // returns or throws.
          return super.doPut(context);
        } finally {
          _tracer.endCall(_source);  
        }
    }
    
    /**
     * Reads the boolean literal of hasServerGeneratedTitle; a resource without that property
     * counts as having a user-supplied title. When present, the property's object must be a
     * literal.
     */
    private static boolean hasServerGeneratedTitle(Resource internalRequirementResource) {
      boolean hasServerGeneratedTitle = false;
        if (internalRequirementResource.hasProperty(RRMRequirements.hasServerGeneratedTitle)) {
            Statement property = internalRequirementResource.getProperty(RRMRequirements.hasServerGeneratedTitle);
            hasServerGeneratedTitle = property.getLiteral().getBoolean();
        }
        return hasServerGeneratedTitle;
    }
    
    /**
     * Finds one attribute's value on a resource in any of the shapes the models use: an internal
     * hasAttrVal blank node whose hasAttrDef equals the searched URI, a direct predicate equal to
     * it, a predicate equal to its well-known attribute definition, or a predicate equal to its
     * sameAs. The first match wins; a resource value gives its URI and a literal its lexical
     * string. Returns null when nothing matches.
     */
    private String getAttributeValue(RestParams context, Resource resourceToSearch, String attributeDefinitionToSearch) {
        final String _source = Tracer.getSource(this, "getAttributeValue");
        _tracer.call(_source, new Object[] { context, resourceToSearch });
        
        String attributeValue = null;
        String wellKnownAttributeDefinitionUri = null;
        RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(attributeDefinitionToSearch);
        if (wellKnownAttributeDefinition != null) {
            wellKnownAttributeDefinitionUri = wellKnownAttributeDefinition.getResource().getURI();
        }

        StmtIterator listProperties = resourceToSearch.listProperties();
        while (listProperties.hasNext()) {
            Statement next = listProperties.next();
            RDFNode object = next.getObject();

            // Only hasAttrVal blank nodes are examined; any other blank-node value is ignored.
            // Each such node must carry hasAttrDef, and definitions unknown to the type system are
            // skipped.
            if (object.isAnon()) {
                if (!next.getPredicate().equals(RRMType.hasAttrVal)) {
                    continue;
                }
                Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);
                String typeURL = typeDef.getResource().getURI();
                AttributeDefinition attrDefResource = typeSystem.getAttributeDefinition(typeURL);
                if (attrDefResource == null) {
                    continue;
                }
                if (attributeDefinitionToSearch.equals(typeURL)) {
                    RDFNode valueObject2 = object.asResource().getProperty(RDF.value).getObject();
                    if (valueObject2.isResource()) {
                        attributeValue = valueObject2.asResource().getURI();
                    } else {
                        attributeValue = valueObject2.asLiteral().getString();
                    }
                  break;
                }
            } else {
                // Direct predicates, as found on an OSLC resource, are matched against the
                // searched URI, then its well-known attribute URI, then its sameAs, in that order.
                String predicateUri = next.getPredicate().getURI();
                if (attributeDefinitionToSearch.equals(predicateUri)) {
                    if (object.isResource()) {
                        attributeValue = object.asResource().getURI();
                    } else {
                        attributeValue = object.asLiteral().getString();
                    }
                    break;
                }
                if (wellKnownAttributeDefinitionUri != null && predicateUri.equals(wellKnownAttributeDefinitionUri)) {
                    if (object.isResource()) {
                        attributeValue = object.asResource().getURI();
                    } else {
                        attributeValue = object.asLiteral().getString();
                    }
                    break;
                }
                // When the searched URI has no attribute definition, the sameAs check is skipped
                // for this statement and the loop moves on to the next one.
                AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attributeDefinitionToSearch);
                if (attrDef == null) {
                    continue;
                }
                String sameAs = attrDef.getSameAs();
                if (sameAs != null && sameAs.equals(predicateUri)) {
                    if (object.isResource()) {
                        attributeValue = object.asResource().getURI();
                    } else {
                        attributeValue = object.asLiteral().getString();
                    }
                    break;
                }
            }
        }
        _tracer.endCall(_source);
        return attributeValue;
    }
    
    private Map<String, String> getInternalLinks(RestParams context, String resourceUrl) {
        final String _source = Tracer.getSource(this, "getInternalLinks");
        _tracer.call(_source, new Object[] { context, resourceUrl });
        
        Map<String, String> internalLinks = new HashMap<String, String>();
        QueryResults internals = OSLCUtil.queryForAllInternalLinks(resourceUrl, context);
        if ((internals != null) && (internals.getTotalResults() > 0)) {
            for (Result result : internals.getResults()) {
                if (isInternalLink(result)) {
                    Binding target = result.getBindingByName("linkTarget");
                    Binding predicate = result.getBindingByName("linkType");
                    if ((predicate != null) && (target != null)) {
                        internalLinks.put(predicate.getUri(), target.getUri());
                    }
                }
            }
        }
        _tracer.endCall(_source);
        return internalLinks;
    }
    
    /**
     * Returns the types URL
     * 
     * @return the current type url.
     */
    private static String getTypesServiceUrl() {
        // The trailing slash makes the value comparable with the namespace Jena splits off a
        // predicate URI, e.g. a predicate named <types URL>/A1 has exactly this namespace.
        return RRCConstants.Service.Types.getFrontingUrl() + "/";
    }
        
    /**
     * extract the requirement attributes and write them into the artifact format.
     */
    private boolean populateArtifactResource(Model requirementModel, Resource artifactResource, 
            boolean hasServerGeneratedTitle, String internalTitle) {
        // Walks the incoming OSLC resource and writes each convertible property into
        // artifactResource as an internal hasAttrVal blank node. Every statement goes through both
        // converters: the first handles rdf:type artifact formats, the second dcterms, primary
        // text, custom, workflow and alternate-spelling attributes. Returns true when any
        // statement set an artifact format, which tells updateRequirementResource whether to copy
        // the stored one.
        final String _source = Tracer.getSource(this, "populateArtifactResource");
        _tracer.call(_source, new Object[] {requirementModel, artifactResource, hasServerGeneratedTitle, internalTitle});
        String typesNs = getTypesServiceUrl();
        
        boolean foundArtifactFormat = false;
        StmtIterator listProperties = requirementResource.listProperties();
        while(listProperties.hasNext()) {
            Statement statement = listProperties.next();
            String namespace = statement.getPredicate().getNameSpace();
            // Predicates without a namespace and reified statements are not converted.
            if (namespace == null || statement.isReified()) {
                continue;
            }
            
            // A statement may match neither converter, one or both; a format found by either sets
            // the result.
            boolean foundArtifactFormat1 = populateArtifactResourceFromStatement(requirementModel, artifactResource, statement);
            boolean foundArtifactFormat2 = populateArtifactResourceFromStatement(requirementModel, 
                    artifactResource, statement, namespace, typesNs, hasServerGeneratedTitle, internalTitle);
            if (foundArtifactFormat1 || foundArtifactFormat2) {
                foundArtifactFormat = true;
            }
        }
        
        _tracer.endCall(_source);
        return foundArtifactFormat;
    }

    /**
     * Converts an rdf:type naming an artifact format into an ArtifactFormat attribute value. An
     * external OSLC format URL is translated to the project's internal format URI; an internal
     * format URI is accepted as well, so a client can send back what it read. Returns true only in
     * these two cases; any other rdf:type adds nothing.
     */
    private boolean populateArtifactResourceFromStatement(Model requirementModel,
            Resource artifactResource, Statement statement) {
        final String _source = Tracer.getSource(this, "populateArtifactResourceFromStatement");
        _tracer.call(_source, new Object[]{requirementModel, artifactResource, statement});
        boolean foundArtifactFormat = false;
        if (RDF.type.equals(statement.getPredicate())
                && statement.getObject().isURIResource()) {
            String uri = statement.getResource().getURI();
            RRMType.ArtifactFormats formats =
                RRMType.ArtifactFormats.findArtifactFormatByExternalURL(uri);
            // Example: an rdf:type equal to the external URL of the Text format adds a hasAttrVal
            // node whose definition is ArtifactFormat and whose value is the project's internal
            // Text format URI.
            if (formats != null) {
                // convert rdf:type to Artifact Format
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal,
                    hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                    requirementModel.createResource(
                        typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat)
                                        .getUrl()));
                hasAttrDefResource.addProperty(RDF.value, requirementModel
                    .createResource(typeSystem.getWellKnownArtifactFormat(formats)));
                foundArtifactFormat = true;
            } else {
                // check if already exposed artifact format, for idempotent put
                formats = typeSystem.findWellKnownArtifactFormat(uri);
                if (formats != null) {
                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal,
                        hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        statement.getResource());
                    hasAttrDefResource.addProperty(RDF.value, statement.getObject());
                    foundArtifactFormat = true;
                }
            }
        }
        _tracer.endCall(_source);
        return foundArtifactFormat;
    }

    /**
     * Instance wrapper that traces the call and passes this handler's typeSystem to the static
     * converter shared with populateArtifactResourceFromOSLCArtifact.
     */
    private boolean populateArtifactResourceFromStatement(
            Model requirementModel, Resource artifactResource,
            Statement statement, String namespace, String typesNs,
            boolean hasServerGeneratedTitle, String internalTitle) {
        final String _source = Tracer.getSource(this, "populateArtifactResourceFromStatement2");
        _tracer.call(_source, new Object[]{requirementModel, artifactResource, statement, namespace, typesNs, hasServerGeneratedTitle, internalTitle});
        boolean foundArtifactFormat = populateArtifactResourceFromStatement(
                requirementModel, artifactResource, statement, namespace,
                typesNs, hasServerGeneratedTitle, internalTitle, typeSystem);
        _tracer.endCall(_source);
        return foundArtifactFormat;
    }

    /**
     * Converts one OSLC statement into internal attribute values on artifactResource, chosen by
     * the predicate's namespace: dcterms title and description, primary text, attributes in the
     * types namespace (directly or through a sameAs), workflow states, and alternate spelling.
     * Values are checked against the attribute's type, and every check failure becomes a 400.
     * Returns true only when the statement set the ArtifactFormat attribute.
     */
    private static boolean populateArtifactResourceFromStatement(
            Model requirementModel, Resource artifactResource,
            Statement statement, String namespace, String typesNs,
            boolean hasServerGeneratedTitle, String internalTitle,
            IProjectTypeSystem typeSystem) {
        boolean foundArtifactFormat = false;
        // The four well-known definition URLs are resolved on every call; the type system must
        // return a definition for each, since getUrl is called on the result directly.
        String dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
        String dcDescAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
        String dcArtifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
        String rmAlternateSpellingAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.AlternateSpelling).getUrl();
        if (namespace.equals("http://purl.org/dc/terms/")) {
            Property type = statement.getPredicate();

            if (type.equals(DCTerms.title)) {
                String s_title = null;
                // Well-formed XML literals arrive escaped; they are unescaped without trimming, so
                // leading and trailing whitespace in the title is kept.
                if (statement.hasWellFormedXML()) {
                  s_title = XMLUtil.removeXMLEscapeWithoutTrimming(statement.getString());
                } else {
                  s_title = statement.getString();
                }

                // A client echoing back a server-generated title would otherwise store it as a
                // user title. Example: stored title "Untitled 7" with the server flag set and
                // incoming title "Untitled 7" become an empty title value, which
                // compareForAttributeChanges does not count as a change.
                if (hasServerGeneratedTitle && (internalTitle != null)
                        && internalTitle.equals(s_title)) {
                    s_title = "";
                }
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(
                        RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        requirementModel.createResource(dcTitleAttrDef));
                hasAttrDefResource.addProperty(RDF.value, s_title,
                        XSDDatatype.XSDstring);
            }
            if (type.equals(DCTerms.description)) {
                Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(
                        RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        requirementModel.createResource(dcDescAttrDef));
                String s_description = null;
                if (statement.hasWellFormedXML()) {
                  s_description = XMLUtil.removeXMLEscapeWithoutTrimming(statement.getString());
                } else {
                  s_description = statement.getString();
                }
                hasAttrDefResource.addProperty(RDF.value, s_description,
                        XSDDatatype.XSDstring);
            }
        }
        else if (namespace.equals(XmlNamespaces.EXTERNAL_RM.getURL())) {
        	// Primary text keeps its original literal, including any XML literal datatype, under
        	// the PrimaryText definition.
        	Property type = statement.getPredicate();
        	if (type.equals(OSLCModel.jazz_rmPrimarytext)) {
        		String dcPrimaryTextAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
        		Resource hasAttrDefResource = requirementModel.createResource();
                artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
                hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        requirementModel.createResource(dcPrimaryTextAttrDef));
                hasAttrDefResource.addProperty(RDF.value, statement.getObject());
        	}
        } else {
            // Predicates outside the types namespace may still be custom attributes exposed
            // through a sameAs URI. When the sameAs resolves to a plain definition that is not a
            // system, well-known or link type, the namespace and predicate are rewritten to that
            // definition so the types-namespace branch below handles it. Example: a predicate
            // resolving to <types URL>/A1 sets namespace to <types URL>/ and typeUri to <types
            // URL>/A1.
            Property typeUri = statement.getPredicate();
            if (!namespace.equals(typesNs)) {
                // This could still be a custom property from rt namespace ...
                // but if not, MappingService will just pass it on unchanged.
                String genericTypeDefinition = typeSystem.findGenericTypeDefinitionBySameAs(statement.getPredicate().toString(), null);
                if (genericTypeDefinition != null && !typeSystem.isSystemAttribute(genericTypeDefinition)
                  && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                  && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                  && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {
                  // type is not custom link type, not attribute
                  BaseType typeResource = typeSystem.getType(genericTypeDefinition);
                  String type = Strings.nullToEmpty(typeResource.getRdfType());
                  // Definitions whose type is a LinkType keep their original namespace and
                  // predicate, so they are not converted as attributes.
                  if (!type.equals(RRMType.LinkType.getURI())) {
                      namespace = genericTypeDefinition.substring(0, genericTypeDefinition.lastIndexOf("/") + 1);
                      typeUri = requirementModel.createProperty(genericTypeDefinition);
                  }
                }
            }
            if (namespace.equals(typesNs)) {
                // Predicates that are link types produce no attribute value here; note that this
                // check uses the original predicate URI, not the rewritten typeUri.
                if (typeSystem.getLinkType(statement.getPredicate().getURI()) == null) {
                    // The format flag is raised for the ArtifactFormat definition, which is
                    // otherwise converted like any other attribute.
                    if (typeUri != null && typeUri.getURI().equals(dcArtifactFormatAttrDef)) {
                        foundArtifactFormat = true;
                    }
                    Resource hasAttrDefResource = requirementModel
                        .createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal,
                        hasAttrDefResource);
                    // Legacy definition URIs are mapped to current ones, so the stored hasAttrDef
                    // names the current definition.
                    String mappedResourceTypeUri =
                      getCurrentFromLegacyUri(typeUri.getURI());
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        requirementModel.createResource(mappedResourceTypeUri));
                    RDFNode objectUri = statement.getObject();
                    if (objectUri != null) {
                      try {
                        // When the definition declares a range, the type derived from that range
                        // replaces the one looked up by definition URI and drives all validation
                        // below.
                        AttributeType attributeType =
                          typeSystem.getAttributeType(mappedResourceTypeUri);
                        AttributeDefinition attributeDefinition =
                          typeSystem.getAttributeDefinition(mappedResourceTypeUri);
                        if ((attributeDefinition != null)
                            && (attributeDefinition.getRange() != null)) {
                          attributeType =
                            typeSystem.getAttributeTypeFromAttributeDefinitionRange(mappedResourceTypeUri);
                        }
                        // A resource value may be the external sameAs URI of an enumeration item
                        // or other definition. It is then checked as a URL, checked for user
                        // existence or enum membership where the type requires, and replaced by
                        // the generic definition URI; every resource value is mapped from legacy
                        // to current before it is stored.
                        if (objectUri.isResource()) {
                          String objectURI = objectUri.asResource().getURI();
                          String genericTypeDefinition =
                                typeSystem.findGenericTypeDefinitionBySameAs(objectURI, null);
                          // Only object URIs whose sameAs resolves to a plain definition are
                          // checked and replaced; other URIs are stored after the
                          // legacy-to-current mapping only.
                          if (genericTypeDefinition != null && !typeSystem.isSystemAttribute(genericTypeDefinition)
                                && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                                && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                                && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {
                                // type is not custom link type, not attribute
                                new URL(objectUri.asResource().getURI()); // Just verify xsd:anyURI
                                // User-typed values are confirmed with a HEAD request; enumeration
                                // values must match an item's URL or sameAs.
                                if (attributeType != null) {
                                    if (attributeType.getValueType()
                                        .equals(RRMType.WellKnownAttributeType.UserAttributeType.getResource().getURI())
                                        && !isUserExists(objectUri.asResource().getURI(), _logger) ) {
                                    throw new Exception(
                                        "Invalid value for user type: "
                                            + objectUri.asResource().getURI());
                                    }
                                  if (attributeType.isEnumeration()
                                        && !isEnumValueValid(objectUri
                                            .asResource().getURI(),
                                            attributeType.getListItems())) {
                                    throw new Exception(
                                        "Invalid value for enum type: "
                                            + objectUri.asResource().getURI());
                                  }
                                }
                                objectUri = requirementModel.createProperty(genericTypeDefinition);
                              }
                              hasAttrDefResource.addProperty(
                                  RDF.value,
                                  requirementModel
                                      .createResource(getCurrentFromLegacyUri(objectUri.asResource().getURI())));
                        }
                        else  if (objectUri.isLiteral()) {
                            // Literal values follow the attribute type. Enumerations need a URL
                            // naming a list item and are stored as a resource; untyped literals
                            // are parsed by the value type and stored with that datatype; typed
                            // literals must already carry the expected datatype and are copied
                            // unchanged.
                            String value = objectUri.asLiteral().getString();
                            if (attributeType != null) {
                                // An enumeration literal must itself be a URL; new URL throws
                                // MalformedURLException for other text, which the catch below
                                // turns into 400.
                                if (attributeType.isEnumeration()) {
                                    new URL(value);
                                    if (!isEnumValueValid(value, attributeType.getListItems())) {
                                      throw new Exception("Invalid value for enum type: " + value);
                                    }
                                    hasAttrDefResource.addProperty(RDF.value, requirementModel.createResource(value));
                                }
                                else {
                                    String valueType = attributeType.getValueType();
                                    RDFDatatype objectDataType =
                                      objectUri.asNode().getLiteralDatatype();
                                    if (valueType != null) {
                                      // An untyped literal is parsed according to the attribute's
                                      // value type; a value type with no case here is rejected.
                                      if (objectDataType == null) {
                                        SimpleDateFormat format = null;
                                        // The Jena getter parses the lexical form, e.g. "12"
                                        // passes as xsd:int while "twelve" throws and ends as a
                                        // 400 through the catch below.
                                        if (valueType.equals(XSDDatatype.XSDint.getURI())) {
                                          objectUri.asLiteral().getInt(); // Expected to throw if value is garbage
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDint);
                                        } else if (valueType.equals(XSDDatatype.XSDfloat.getURI())) {
                                          objectUri.asLiteral().getFloat(); // Expected to throw if value is garbage
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDfloat);
                                        } else if (valueType.equals(XSDDatatype.XSDboolean.getURI())) {
                                          objectUri.asLiteral().getBoolean();
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDboolean);
                                        } else if (valueType.equals(XSDDatatype.XSDdate.getURI())) {
                                          // Dates and times are checked by parsing with a fixed
                                          // pattern, then stored in their original lexical form,
                                          // not reformatted.
                                          format = new SimpleDateFormat("yyyy-MM-dd");
                                          format.parse(value); // validation only
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDdate);
                                        } else if (valueType.equals(XSDDatatype.XSDtime.getURI())) {
                                          format = new SimpleDateFormat("HH:mm:ss");
                                          format.parse(value); // validation only
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDtime);
                                        } else if (valueType.equals(XSDDatatype.XSDdateTime.getURI())) {
                                          format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                          format.parse(value);
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDdateTime);
                                        } else if (valueType.equals(XSDDatatype.XSDstring.getURI())) {
                                          // XSDstring basically accepts anything...
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDstring);
                                        } else if (valueType.equals(XSDDatatype.XSDduration.getURI())) {
                                          // Durations are accepted only as whole hours or whole
                                          // days. Example: "PT8H" and "P3D" match; "P1DT2H" and
                                          // "PT1.5H" are rejected.
                                          Pattern regex = Pattern.compile("(PT\\d+H|P\\d+D)");
                                          Matcher matcher = regex.matcher(value);
                                          if (!matcher.matches()) {
                                            throw new Exception("Invalid value for duration type: " + value);
                                          }
                                          hasAttrDefResource.addProperty(RDF.value, value, XSDDatatype.XSDduration);
                                        } else if (valueType.equals(RRMType.WellKnownAttributeType.UserAttributeType.getResource().getURI()) ) {
                                            // A user value must be a URL that answers a HEAD
                                            // request, and it is stored as a resource.
                                            new URL(value); // Just verify xsd:anyURI
                                            if (!isUserExists(value, _logger)) {
                                                throw new Exception("Invalid value for user type: "
                                                        + value);
                                            }
                                            hasAttrDefResource.addProperty(RDF.value, hasAttrDefResource.getModel().createResource(value));
                                        } else {
                                          // new or unexpected types coming in?
                                          throw new Exception("Invalid data type: " + valueType);
                                        }
                                      } else if (objectDataType == null
                                          || !valueType.equals(objectDataType.getURI())) {
                                        // A typed literal whose datatype differs from the
                                        // attribute's value type is rejected, e.g. "3"^^xsd:string
                                        // sent for an xsd:int attribute.
                                        throw RRSException
                                            .newBadRequestException(NLS
                                                .bind(((ServerMessages) RRSNLS
                                                    .getNLS(ServerMessages.class))
                                                    .AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid,
                                                    ""));
                                      } else {
                                    // pass straight-through
                                      hasAttrDefResource.addProperty(RDF.value, objectUri);
                                      }
                                    }
                                } 
                            }
                        }
                      } catch (Exception e) {
                        // Every failure inside value conversion, including the specific messages
                        // thrown above and the 400 raised for a datatype mismatch, is logged and
                        // replaced by one generic 400, so the detailed reason only appears in the
                        // log.
                        _logger.error("Error: ", e);
                        throw RRSException
                        .newBadRequestException(NLS
                                .bind(((ServerMessages) RRSNLS
                                        .getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid,
                                        ""));
                      }
                    }
                }
            } else if (namespace.contains(typesNs + "workflow")) {
              // Predicates whose namespace contains the types URL followed by workflow carry
              // workflow states as <state namespace>#<name>. The namespace without '#' is resolved
              // through sameAs to a workflow definition and the value is rebuilt on its range,
              // e.g. <W>#Approved with range R becomes R#Approved. States whose namespace lacks
              // the '#' or does not resolve are dropped.
              String objectNameSpace = statement.getObject().asResource().getNameSpace();
              if (objectNameSpace != null && objectNameSpace.endsWith("#")) {
                objectNameSpace = objectNameSpace.substring(0, objectNameSpace.length() -1);
                String objectLocalName = statement.getObject().asResource().getLocalName();
                String genericWorkFlowDef =
                      typeSystem.findGenericTypeDefinitionBySameAs(objectNameSpace, null);
                if (genericWorkFlowDef != null && objectLocalName != null) {
                  AttributeDefinition wfType = (AttributeDefinition) (Object)
                    WorkflowTypeCache.getInstance().getWorkflowType(typeSystem.getProjectUrl(), genericWorkFlowDef);
                  if (wfType != null && wfType.getRange() != null) {
                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(RRMRequirements.hasAttrVal,
                      hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                        typeUri);
                    hasAttrDefResource.addProperty(RDF.value, requirementModel
                            .createResource(wfType.getRange() + "#" + objectLocalName));
                  }
                }
              }
            }
            // Checked after and independently of the branches above; an alternate spelling
            // statement is copied as it is under the AlternateSpelling definition.
            if (namespace.equals(XmlNamespaces.RRS30Types.getURL())) {
                Property type = statement.getPredicate();
                if (type.equals(RRMType.WellKnownAttributeDefinition.AlternateSpelling.asProperty())) {
                    Resource hasAttrDefResource = requirementModel.createResource();
                    artifactResource.addProperty(
                            RRMRequirements.hasAttrVal, hasAttrDefResource);
                    hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                            requirementModel.createResource(rmAlternateSpellingAttrDef));
                    hasAttrDefResource.addProperty(RDF.value, statement.getObject());
                }
            }
        }
        return foundArtifactFormat;
    }

    /**
     * Converts an OSLC artifact supplied by a caller into internal attribute values, keeping only
     * properties the target object type exposes. The object type comes from instanceShapeUri, else
     * the resource's oslc:instanceShape, else the internal resource's ofType; without one the call
     * fails with 400. A given internalResource also supplies the server-generated title data used
     * to blank an echoed title. Returns true when an artifact format was set.
     */
    public static boolean populateArtifactResourceFromOSLCArtifact(Model requirementModel,
            Resource artifactResource, Resource inputOSLCResource, Resource internalResource,
            String instanceShapeUri, IProjectTypeSystem typeSystem) {
        String instanceShapeUriToUse = instanceShapeUri;
        if (instanceShapeUriToUse == null) {
            Resource instanceShapeResource =
                inputOSLCResource.getPropertyResourceValue(OSLCModel.instanceShape);
            if (instanceShapeResource != null) {
                instanceShapeUriToUse = instanceShapeResource.getURI();
            }
        }
        // The shape URI is looked up first as an object type URI, then through sameAs restricted
        // to object types.
        ObjectType proposedObjectType = null;
        if (instanceShapeUriToUse != null) {
          // first lookup directly
          proposedObjectType = typeSystem.getObjectType(instanceShapeUriToUse);
          // "could be" sameAs lookup...
          if (proposedObjectType == null) {
            instanceShapeUriToUse =
              typeSystem.findGenericTypeDefinitionBySameAs(instanceShapeUriToUse,
                  RRMType.ObjectType.getURI());
            proposedObjectType = typeSystem.getObjectType(instanceShapeUriToUse);
          }
        }
        // Falls back to the stored resource's ofType only when no shape resolved to an object
        // type.
        if (proposedObjectType == null && internalResource != null) {
          Statement internalObjectTypeStatement = internalResource.getProperty(RRMType.ofType);
          if (internalObjectTypeStatement != null
                  && internalObjectTypeStatement.getObject().isResource()) {
            instanceShapeUriToUse = internalObjectTypeStatement.getObject().asResource().getURI();
            proposedObjectType = typeSystem.getObjectType(instanceShapeUriToUse);
          }
        }
        if (proposedObjectType == null) {
          // can't really proceed without an objectType
          throw RRSException.newBadRequestException();
        }
      // internalResource may be null, as for an artifact not yet stored; then no title is blanked.
      String internalTitle = null;
      boolean hasServerGeneratedTitle = false;
      if (internalResource != null) {
        hasServerGeneratedTitle = hasServerGeneratedTitle(internalResource);
        Statement internalTitleStatement = internalResource.getProperty(DCTerms.title);
        if (internalTitleStatement != null && internalTitleStatement.getObject().isLiteral()) {
          internalTitle = internalTitleStatement.getObject().asLiteral().getString();
        }
      }
      
      String typesNs = getTypesServiceUrl();

      boolean foundArtifactFormat = false;
      StmtIterator listProperties = inputOSLCResource.listProperties();
      while(listProperties.hasNext()) {
        Statement statement = listProperties.next();
        String namespace = statement.getPredicate().getNameSpace();
        if (namespace == null) {
          continue;
        }
        
        // only allow custom attributes that were exposed as known attributes of the object type
        if (statement.getSubject().isResource()) {
          // Every predicate other than primary text, title, description and instanceShape must
          // resolve, directly or through sameAs, to an attribute of the proposed object type.
          // Example: a custom predicate whose sameAs resolves to an attribute not listed on the
          // object type is skipped, and so is any predicate resolving to a link type.
          String providedSystemAttributeType =
            statement.getPredicate().asResource().getURI();
          providedSystemAttributeType = getCurrentFromLegacyUri(providedSystemAttributeType);
          // get out quick if PT, title, description & instance shape
          if (!OSLCModel.jazz_rmPrimarytext.asResource().getURI()
                  .equals(providedSystemAttributeType)
              && !DCTerms.title.asResource().getURI().equals(providedSystemAttributeType)
              && !DCTerms.description.asResource().getURI().equals(providedSystemAttributeType)
              && !OSLCModel.instanceShape.asResource().getURI()
                .equals(providedSystemAttributeType)) {
            // Predicates that are not themselves known types are resolved through their sameAs.
            if (typeSystem.getType(providedSystemAttributeType) == null) {
              providedSystemAttributeType =
                  typeSystem.findGenericTypeDefinitionBySameAs(providedSystemAttributeType, null);
              if (providedSystemAttributeType == null) {
                RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(statement.getPredicate().asResource().getURI());
              }
            }
            // Evaluates as (neither a system attribute nor an attribute of the type) or a link
            // type; either case drops the statement.
            if (!proposedObjectType.getHasSystemAttributes().contains(providedSystemAttributeType)
              && !proposedObjectType.getHasAttributes().contains(providedSystemAttributeType)
              || typeSystem.getLinkType(providedSystemAttributeType) != null) {
              continue;
            }
          }
        }
        if (populateArtifactResourceFromStatement(requirementModel,
          artifactResource, statement, namespace, typesNs, hasServerGeneratedTitle, internalTitle,
          typeSystem)) {
          foundArtifactFormat = true;
        }
      }
      return foundArtifactFormat;
    }

    /**
     * Probes the user URL with a preauthorized HEAD request. Only a successful request returns
     * true; not-found and gone responses return false with a warning, and any other error,
     * including a network failure, also returns false and is logged at error level.
     */
    private static boolean isUserExists(String userURL, Log _logger) {
        boolean result = false;

        try {
            RestParams projGetParams = new RestParams();
            projGetParams.setURI(userURL);
            projGetParams.setPreauthorizedUser();
            IRestClient.HEAD.create(projGetParams).execute();
            result = true;
        } catch (NotFoundException e) {
            _logger.warn("User not found: " + userURL);
        } catch (GoneException e) {
            _logger.warn("User not found: " + userURL);
        } catch (Exception e) {
            _logger.error("Error: ", e);
        }
        return result;
    }

    /**
     * Linear scan: true when the value equals any item's URL or sameAs. An empty item list always
     * gives false.
     */
    private static boolean isEnumValueValid(String value,
      List<ListItem> enumValues) {
      boolean result = false;

      for (ListItem enumValue : enumValues) {
        if (value.equals(enumValue.getUrl()) || value.equals(enumValue.getSameAs())) {
          result = true;
          break;
        }
      }
      
      return result;
    }

    /**
     * Each resource object of oslc:uses on the incoming resource becomes an RRMCollection artifact
     * member in the internal model, with legacy URIs mapped to current ones.
     */
    @SuppressWarnings("unchecked")
    private void addArtifactsUsedByRequirement(Model requirementModel, Resource artifactResource) {
        final String _source = Tracer.getSource(this, "addArtifactsUsedByRequirement");
        _tracer.call(_source, new Object[] {requirementModel, artifactResource});
        StmtIterator uses = requirementResource.listProperties(OSLCModel.uses);
        while (uses.hasNext()) {
          Statement statement = (Statement) uses.next();
          Resource res = statement.getResource();
          if (res != null) {
            String uri = res.getURI();
            // Walk oslc's uses and map to internal artifact(-lite) by legacy/current if needed
            artifactResource.addProperty(RRMCollection.artifact,
              requirementModel.getResource(getCurrentFromLegacyUri(uri)));
          }
        }
        _tracer.endCall(_source);
    }

    /**
     * Sets the internal object type. An oslc:instanceShape with a URI is mapped from legacy to
     * current; a blank-node shape is copied as the node itself; without a shape, the stored
     * requirement's existing ofType is kept.
     */
    private void addRdfType(RestParams context, Resource artifactResource) {
        final String _source = Tracer.getSource(this, "addRdfType");
        _tracer.call(_source, new Object[] {context, artifactResource});
        Resource instanceShapeResource =
            requirementResource.getPropertyResourceValue(OSLCModel.instanceShape);
        if (instanceShapeResource != null) {
          String instanceShapeUri = instanceShapeResource.getURI();
          if (instanceShapeUri != null) {
            instanceShapeUri = getCurrentFromLegacyUri(instanceShapeUri);
            artifactResource.addProperty(RRMType.ofType,
                artifactResource.getModel().createResource(instanceShapeUri));
          } else {
            artifactResource.addProperty(RRMType.ofType, 
                requirementResource.getPropertyResourceValue(OSLCModel.instanceShape));
          }
        } else {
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
     * Creates the base ArtifactParams that can be used for execution 
     * with the given requirement model as body.
     * 
     * @param context
     * @param requirementModel
     * @return
     */
  private ArtifactParams createArtifactParams(RestParams context, Model requirementModel) {
    // Builds the request for IArtifactService.UPDATE. A missing If-Match becomes *, so no null
    // precondition is sent; the body is the given model as RDF/XML, and both the URI and the
    // concept URI are the mapped resource URL.
    ArtifactParams aparams = context.init(new ArtifactParams());
    String ifMatchHeader = context.getIfMatches() == null ? "*" : context
            .getIfMatches();
    aparams.setIfMatches(ifMatchHeader);
    aparams.setContentType(HttpContentTypes.RdfXml.getMimeType());
    aparams.setModel(requirementModel);
    aparams.setProjectContext(typeSystem.getProjectUrl());
    aparams.setURI(getMappedResourceUrl());
    aparams.setConceptUri(getMappedResourceUrl());
    aparams.setMappingChangeSetDescription(context.getMappingChangeSetDescription());
    return aparams;
  }

    /**
     * extract the requirement attributes and write them into the artifact format.
     * 
     * @param context
     */
    protected ServiceResponse updateRequirementResource(RestParams context) {
        // Rebuilds the internal artifact model from the incoming OSLC resource and writes it only
        // when something changed. In order: require a title, convert properties to hasAttrVal
        // nodes, restore the format if none was sent, add members and object type, keep module
        // binding structure, strip system properties, then diff against the stored artifact.
        // Returns the update response, or null when no update was needed.
        final String _source = Tracer.getSource(this, "updateRequirementResource");
        _tracer.call(_source, new Object[] { context });

        // Checks the incoming oslc:uses values before any conversion runs.
        OSLCUtil.checkUsesfromOSLCConsumer(requirementResource, context, typeSystem);
        
        // A title is required on the incoming resource.
        Statement title = requirementResource.getProperty(DCTerms.title);
        if (title == null) {
            throw RRSException
                    .newBadRequestException(NLS
                            .bind(((ServerMessages) RRSNLS
                                    .getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Artifact_Property_Missing,
                                    DCTerms.title.getLocalName()));
        }
        
        // The stored title is read only when the server flag is set, since its only use is
        // blanking an echoed generated title.
        Resource internalRequirementResource = getInternalRequirement(context);
        boolean hasServerGeneratedTitle = hasServerGeneratedTitle(internalRequirementResource);
        String internalTitle = hasServerGeneratedTitle ?
                getAttributeValue(context, internalRequirementResource, DCTerms.title.getURI()) : null;
        
        Model requirementModel = RRMType.initialiseRRMModel();
        Resource artifactResource = requirementModel.createResource(getMappedResourceUrl(), RRMType.Artifact);
        boolean foundArtifactFormat =
          populateArtifactResource(requirementModel, artifactResource, 
                  hasServerGeneratedTitle, internalTitle);
        // A PUT without an rdf:type for the format would otherwise drop the stored format, so the
        // stored one is copied into the new model.
        if (!foundArtifactFormat) {
          // copy the artifact format from the original.
          copyOriginalArtifactFormat(requirementModel);
        }
        addArtifactsUsedByRequirement(requirementModel, artifactResource);
        addRdfType(context, artifactResource);

        // For a resource bound into a module, the submitted binding keeps the stored bound
        // artifact, heading flag and children, and the model sent for update becomes its logical
        // single-binding view.
        if (isModuleBinding(context)) {
          com.ibm.rdm.fronting.server.common.modules.Binding submittedBinding =
              com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(artifactResource.getModel(), getMappedResourceUrl());
          requirementModel = transferExistingBindingSpecificPropertiesTo(submittedBinding, context);
        }

        // Remove the bound artifact property from the internal resource.
        internalRequirementResource.removeAll(RRMModules.boundArtifact);
        // The boundArtifact removal above acts on the stored resource, so the comparison below
        // does not see that property; system properties are removed from the outgoing model before
        // it is compared and sent.
        RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(
                requirementModel, getOriginalResourceUrl(), typeSystem);

        // Parent folder asked for by the request. For repositories that are 06 aware, a folder
        // different from the stored one forces an update even when no attribute changed, and it is
        // passed on as the folder URI.
        String folderUri = discoverParentFolder(context);
        
        boolean needsUpdate = compareForAttributeChanges(context,
            requirementModel.getResource(getOriginalResourceUrl()), internalRequirementResource);
        if (RepositoryVersion.is06Aware() && !needsUpdate) {
          if (folderUri != null) {
            if (!folderUri.equals(internalParentFolder)) {
              needsUpdate = true;
            }
          }
        }
        
        // The update response is marked 200 with the OSLC 2.0 version header and the negotiated
        // content type.
        if (needsUpdate) {
        	ArtifactParams aparams = createArtifactParams(context, requirementModel);
        	if (RepositoryVersion.is06Aware()) {
        	  if (folderUri != null) {
        		aparams.setFolderURI(folderUri);
        	  }
        	}
            IServiceResponse response = IArtifactService.UPDATE.create(aparams).execute();
            ServiceResponse r = (ServiceResponse)response;
            // add code of 200
            Integer codeOK = 200;
            // add the OSLC version header.
            r.setProperty("code", codeOK).setProperty("OSLC-Core-Version", "2.0").setContentType(contentType);
            // The ETag returned by the update replaces internalETag, so a later computeETag call
            // on this handler returns the new tag.
            internalETag = r.getEtag();
            return r;
        }
        return null;
    }

  /**
   * Compare the OSLC Artifact to the existing Artifact to determine if there are any changes and an
   * update should be attempted.
   * 
   * @param context
   * @param requirementResource
   * @param internalResource
   * @return
   */
  protected boolean compareForAttributeChanges(RestParams context,
                                               Resource requirementResource,
                                               Resource internalResource) {
    
    // check for shortcut
    if (!Config.getInstance().isEnabledOslcArtifactComparisonForLinksUpdateOnly()) {
      // With the comparison disabled by configuration, every PUT counts as a change.
      return true;
    }
    // Assume no update for now, since this could be use links update
    boolean artifactChanged = false;
    // Deleted user properties are stripped from the stored model first, so they do not appear as
    // differences against the request.
    InternalHttpExecutionContext fakeContext = FakeContext.fakeContext(context.init(new RestParams()));
    Model internalResourceModel = RequirementCommandHelper.removeDeletedUserPropertiesInOrderToUpdate(fakeContext, internalResource.getModel(), internalResource.getURI());
    // The diff splits differences into attribute changes, plain property value changes and
    // structural changes; any structural change at all means an update.
    RequirementDiffService diffService = new RequirementDiffService();
    IResourceDiffDescriptor diffDescriptor =
      diffService.getDiffDescriptor(requirementResource.getModel(), internalResourceModel);
    
    List<IRequirementAttributePropertyChange> changes =
      diffDescriptor.getChanges(IRequirementAttributePropertyChange.class);
    List<IRDFPropertyValueChange> propChanges =
            diffDescriptor.getChanges(IRDFPropertyValueChange.class);
    List<IRDFStructuralChange> structChanges =
      diffDescriptor.getChanges(IRDFStructuralChange.class);
    // any structural change requires an update
    if (structChanges.size() > 0) {
      if (_logger.isDebugEnabled()) {
        for (IRDFStructuralChange structChange : structChanges) {
          if (!structChange.getPropertyUri().equals(XmlNamespaces.RRMCollection.getURL() + "artifact")) {
            _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Structural changes found that require update.");
            return true;
          } else {
            _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Resource added or removed from collection: " + structChange.getChangedNode().asResource().getURI());     
          }
        }
        return true;
      } else {
        return true;
      }
    }
    // For each attribute change, both values are read with getAttributeValue. A value missing on
    // the stored side is a change unless the URI is a link type. A differing value is a change,
    // except for well-known system attributes and for a server-generated title met by an empty
    // requested title. Example: stored "Untitled 7" with the flag and request "" gives no change;
    // request "Login" gives a change.
    for (IRequirementAttributePropertyChange change : changes) {
      String propURI = change.getPropertyUri();
      String internalPropValue =
          getAttributeValue(context, internalResource, propURI);
      String reqPropValue = getAttributeValue(context, requirementResource, propURI);
      // A property missing from the internal resource is a change unless it is a link type
      if (internalPropValue == null && typeSystem.getLinkType(propURI) == null) {
          artifactChanged = true;
          break;
      } else if ((internalPropValue != null) && (!internalPropValue.equals(reqPropValue))) {
        // A value absent from the request is compared as the empty string.
        if (reqPropValue == null) {
          reqPropValue = "";
        }
        
        RRMType.WellKnownAttributeDefinition wellKnowAttribute = typeSystem.getWellKnownAttributeDefinition(propURI);
        if (wellKnowAttribute != null) {
            String wellKnowAttributeUri = wellKnowAttribute.getResource().getURI(); 
            if ((wellKnowAttributeUri.equals(DCTerms.title.getURI()))
                && hasServerGeneratedTitle(internalResource)) {
                // with a server-generated title, only a non-empty requested title is a change
                if (!reqPropValue.isEmpty()) {
                  artifactChanged = true;
                  break;
                }
            } else if (!typeSystem.isSystemAttribute(propURI)) {
                artifactChanged = true;
                break;
            }
        } else {
          artifactChanged = true;
          break;
        }
        
      }
    }
    // Even if the properties are identical, other property values may have changed. Check for this too.
    for (IRDFPropertyValueChange propChange : propChanges) {
      // process area and object type changes are ignored here
      if (!propChange.getPropertyUri().equals(RRMOperation.processArea.getURI())
        && !propChange.getPropertyUri().equals(RRMRequirements.ofType.getURI())) {
        // Any property value change counts unless it concerns the process area or the object type,
        // which this comparison ignores.
        artifactChanged = true;
        break;
      }
    }
    _logger.debug("CRRRS4120I  Comparing request artifact resource against internal artifact resource. Changes found that require update: " + artifactChanged);
    return artifactChanged;
  }

  /**
   * in cases of OSLC PUT, there are some cases where the original artifact format is missing from the incoming model. 
   * This copies the artifact format of the internal artifact into the given model.
   * 
   * @param requirementModel
   */
  private boolean copyOriginalArtifactFormat(Model requirementModel) {

    // Copies the stored ArtifactFormat hasAttrVal node into the request model: all statements with
    // that node as subject, plus every statement pointing to it, which includes the link from the
    // stored artifact resource. Returns true when the stored artifact had a format; only the first
    // format value is used.
    String wellKnownAttributeDefinitionUri = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();

    Collection<Resource> collection = RDFUtil.getAttributes(internalRequirementModel.getResource(getMappedResourceUrl())).get(wellKnownAttributeDefinitionUri);
    Resource resourceFormat = Iterables.getFirst(collection, null);
    if (resourceFormat != null) {
      requirementModel.add(resourceFormat.getModel().listStatements(resourceFormat, null, (RDFNode) null).andThen(resourceFormat.getModel().listStatements(null, null, resourceFormat)).toList());
      return true;
    } 
    return false;
  }

    /**
     * Returns <code>true</code> if the specified result is an internal link.
     * 
     * @param result
     *            the query result. May not be <code>null</code>.
     * @return <code>true</code> if the link is a valid internal link.
     */
    private boolean isInternalLink(Result result) {

        boolean foundInternalLink = false;

        Binding type = result.getBindingByName("type");
        if (type != null) {
            String typeStr = type.getLiteral().getContent();
            if ((typeStr == null) || (!(typeStr.equals("CALM")))) {
                foundInternalLink = true;
            }
        } else {
            foundInternalLink = true;
        }

        Binding wellKnown = result.getBindingByName("wellKnownLinkTypeUri");
        if (wellKnown != null) {
            String wellStr = wellKnown.getUri();
            if ((wellStr != null) && (wellStr.endsWith("relatedTo"))) {
                foundInternalLink = false;
            }
        }
        return foundInternalLink;
    }

    /**
     * extract the requirement attributes and write them into the artifact module format.
     *
     * @param context
     */
    protected RMRestResponse updateModuleResource(RestParams context) {
        // Applies the incoming OSLC properties to the stored module as attribute values and writes
        // the module back. A title is required; when the diff finds no change nothing is written
        // and null is returned. Enumeration and user values become resource attributes, with item
        // sameAs URIs mapped back to item URLs; other values become literal attributes with their
        // datatype.
        final String _source = Tracer.getSource(this, "updateModuleResource");
        _tracer.call(_source, new Object[] { context });

        Statement title = requirementResource.getProperty(DCTerms.title);
        if (title == null) {
            throw RRSException
                    .newBadRequestException(NLS
                            .bind(((ServerMessages) RRSNLS
                                    .getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Artifact_Property_Missing,
                                    DCTerms.title.getLocalName()));
        }

        String dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
        String dcDescAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();

        // The Module is built from the stored model, so properties not set below keep their stored
        // values.
        Module moduleBase = Module.fromModel(internalRequirementModel, getMappedResourceUrl());
        String baseUri = RequestUtils.getBaseUri(context.getURI(), true);
        // The stored resource is taken at the base URI of the request.
        boolean needsUpdate = compareForAttributeChanges(context, requirementResource,
          internalRequirementModel.getResource(baseUri));
        if (needsUpdate) {
          String typesNs = getTypesServiceUrl();
          StmtIterator listProperties = requirementResource.listProperties();
          while (listProperties.hasNext()) {
              Statement statement = listProperties.next();
              String namespace = statement.getPredicate().getNameSpace();
              // Each incoming statement is dispatched by its predicate namespace: the types
              // namespace, dcterms, workflow, or anything else through a sameAs lookup.
              if ((namespace != null) && (namespace.equals(typesNs))) {
                      Property typeUri = statement.getPredicate();
                      Node objectNode = statement.getObject().asNode();
                      Attribute attribute = null;
                      if (objectNode != null) {
                      // Definitions are looked up under their current URI. Example: an enumeration
                      // value equal to an item's sameAs is replaced by that item's URL; a value
                      // matching no sameAs is kept as sent.
                      AttributeDefinition attrDef = typeSystem.getAttributeDefinition(getCurrentFromLegacyUri(typeUri.getURI()));
                              String value = null;
                              RDFDatatype datatype = null;
                              if (attrDef != null) {
                                      AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
                                      String attrValueType = attrType.getValueType();
                                      // User-typed values are handled like enumeration values and
                                      // stored as resource attributes.
                                      if (attrType.isEnumeration()||attrValueType.equals(RRMType.WellKnownAttributeType.UserAttributeType.getResource().getURI())) {
                                      value = objectNode.getURI();
                                      for (ListItem item : attrType.getListItems()) {
                                              if (item.getSameAs() != null && item.getSameAs().equals(value)) {
                                              value = item.getUrl();
                                              break;
                                              }
                                      }
                                      attribute = new Attribute(getCurrentFromLegacyUri(typeUri.toString()), getCurrentFromLegacyUri(value), Attribute.Type.RESOURCE);
                                      
                              } else {
                                      value = objectNode.getLiteralLexicalForm();
                                      datatype = objectNode.getLiteralDatatype();
                              }
                                }
                              else {
                              // Without a known definition the value is stored as a literal with
                              // its lexical form and datatype.
                              value = objectNode.getLiteralLexicalForm();
                              datatype = objectNode.getLiteralDatatype();
                              }
                              if (attribute == null) {
                              attribute = new Attribute(getCurrentFromLegacyUri(typeUri.toString()), value, datatype);
                              }
                              moduleBase.setAttrVal(attribute);
                              
                      } else {
                      
                              moduleBase.setAttrVal(new Attribute(getCurrentFromLegacyUri( typeUri.toString()), statement.getObject().toString()));
                      }
              } else if ((namespace != null) && (namespace.equals("http://purl.org/dc/terms/"))) {
                      Property type = statement.getPredicate();
  
                      if (type.equals(DCTerms.title)) {
                              String s_title = null;
                              // Unlike the artifact path, module titles and descriptions are
                              // unescaped with trimming.
                              if (statement.hasWellFormedXML()) {
                                s_title = XMLUtil.removeXMLEscapeWithTrimming(statement.getString());
                              } else {
                                s_title = statement.getString();
                              }
                              moduleBase.setAttrVal(new Attribute(dcTitleAttrDef, s_title));
                                
                      }
                      if (type.equals(DCTerms.description)) {
                              String s_description = null;
                              if (statement.hasWellFormedXML()) {
                                s_description = XMLUtil.removeXMLEscapeWithTrimming(statement.getString());
                              } else {
                                s_description = statement.getString();
                              }
                              moduleBase.setAttrVal(new Attribute(dcDescAttrDef, s_description));
                      }
              } else if (namespace != null && namespace.contains(XmlNamespaces.RMWorkflow.getURL())) {
                // Same workflow mapping as for artifacts: <state namespace>#name becomes
                // <range>#name, stored under the workflow definition's own URL.
                String objectNameSpace = statement.getObject().asResource().getNameSpace();
                if (objectNameSpace != null && objectNameSpace.endsWith("#")) {
                  objectNameSpace = objectNameSpace.substring(0, objectNameSpace.length() -1);
                  String objectLocalName = statement.getObject().asResource().getLocalName();
                  String genericWorkFlowDef =
                        typeSystem.findGenericTypeDefinitionBySameAs(objectNameSpace, null);
                  if (genericWorkFlowDef != null && objectLocalName != null) {
                    AttributeDefinition wfType = (AttributeDefinition) (Object)
                      WorkflowTypeCache.getInstance().getWorkflowType(typeSystem.getProjectUrl(), genericWorkFlowDef);
                    if (wfType != null && wfType.getRange() != null) {
                        moduleBase.setAttrVal(new Attribute(wfType.getUrl(), wfType.getRange() + "#" + objectLocalName, Attribute.Type.RESOURCE));
                     }
                  }
                }
              } else {
                  // Other predicates are used only when their sameAs resolves to a definition
                  // inside the types namespace that has an attribute definition; the rest are
                  // ignored.
                  Property typeUri = statement.getPredicate();
                  Node objectNode = statement.getObject().asNode();
                  
                  String genericType = typeSystem.findGenericTypeDefinitionBySameAs(typeUri.getURI(), null);
                  if (genericType != null && genericType.contains(typesNs)) {
                    AttributeDefinition attrDef = typeSystem.getAttributeDefinition(genericType);
                    if (attrDef != null) {
                        Attribute attribute = null;
                        String value = null;
                        RDFDatatype datatype = null;
                        AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
                        if (attrType.isEnumeration()) {
                                value = objectNode.getURI();
                                for (ListItem item : attrType.getListItems()) {
                                        if (item.getSameAs() != null && item.getSameAs().equals(value)) {
                                        value = item.getUrl();
                                        break;
                                        }
                                }
                                attribute = new Attribute(genericType, value, Attribute.Type.RESOURCE);
                                
                        } else {
                                value = objectNode.getLiteralLexicalForm();
                                datatype = objectNode.getLiteralDatatype();
                        }
                        
                        if (attribute == null) {
                        attribute = new Attribute(genericType, value, datatype);
                        }
                        moduleBase.setAttrVal(attribute);
                    }
                  }
              }
          }
          // System properties are stripped from the edited module model and the module is read
          // again from the result before being serialized as UTF-8 RDF/XML.
          Module moduleBaseReady = Module.fromModel(RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(
              moduleBase.getModel(), getMappedResourceUrl(), typeSystem), getMappedResourceUrl());
          // The update carries the serialized module as a stream, addressed to the mapped URL
          // within the type system's project.
          ArtifactParams c2 = context.init(new ArtifactParams());
          c2.setStream(RDFWriterUtil.serializeModelToUTF8Stream(moduleBaseReady.getModel(), ""));
          c2.setURI(getMappedResourceUrl());
          c2.setProjectContext(typeSystem.getProjectUrl());
          // null precondition not allowed.
          if (c2.getIfMatches() == null) {
            c2.setIfMatches("*");
          }
          c2.setContentType(HttpContentTypes.RdfXml.getMimeType());
  
          IServiceResponse response = IArtifactService.UPDATE.create(c2).execute();
  
          RMRestResponse restResponse = new RMRestResponse((ServiceResponse)response);
          
          _tracer.endCall(_source);
          return restResponse;
        }
        return null;
    }

    /**
     * Processes the GET request, setting the OSLC-Core-Version on the response and checking the content type.
     */
    private IServiceResponse internalGet(RestParams context) {
        // Serves a GET. The path is tested for materialized-view form before conversion, because
        // conversion rewrites it to view form. The answer is an OSLC properties query result, an
        // error, a forwarded publish-service response for plain-XML profile requests, or the
        // requirement serialized from the stored model.
        final String _source = Tracer.getSource(this, "internalGet");
        _tracer.call(_source, new Object[] {context});

        boolean isMaterializedview = false;
        if (isMaterializedViewURI(context.getURI().toString())) {
          isMaterializedview = true;
        }
        
        URIUtil.ParsedURI pURI = 
            convertMaterializedViewURIToViewURI(context.getURI().toString());
        String sURI = pURI == null ? "null" : pURI.toString();
        _tracer.debug("Using uri " + sURI, new Object[0]);
        context.setURI(pURI);

        // Requests answered by the OSLC properties query return here, before any stored data is
        // loaded.
        if (shouldInvokePropertiesQuery(context)) {
          try {
            return buildResponseFromOslcProperties(context);
          } finally {
            _tracer.endCall(_source);
          }
        }

        // A missing resource is answered with the error response before any data is loaded.
        RMRestResponse resourceMissingResponse = createResourceIsMissingErrorResponse(context);
        if (resourceMissingResponse != null) {
            _tracer.endCall(_source);
            return resourceMissingResponse;
        }

        initializeData(context);
        // A request that accepts application/xml and carries a Link header with the POX profile is
        // forwarded to the publish service; a query string or an unresolvable publish URL yields
        // 406.
        if (!CharUtil.isNullOrBlank(validateContentType(context.getAccept(), HttpContentTypes.ApplicationXml.getMimeType())) &&  isValidLinkHeader(context))
        {
        	String pubURI = "";
        	if (!CharUtil.isNullOrBlank(context.getURI().query))
        	{
        		_tracer.debug("Query String not allowed", new Object[0]);
        		RMRestResponse response = new RMRestResponse();
        		response.setStatusCode(406);
        		return response;
        	}

        	pubURI = getPublishServiceURL(context, isMaterializedview);
        	if (CharUtil.isNullOrBlank(pubURI))
        	{
        		_tracer.debug("Unable to get publish services URL", new Object[0]);
        		RMRestResponse response = new RMRestResponse();
        		response.setStatusCode(406);
        		return response;
        	}
        	
        	// The forward uses a copy of the request with the URI replaced by the publish URL.
        	RestParams restParams = context.copy(new RestParams());
        	restParams.setURI(pubURI);

        	return IRestClient.GET.create(restParams).execute();
        }
        
        // The Accept header must list a supported RDF type, otherwise validateContentType throws
        // 415.
        String accept = context.getAccept();
        contentType = validateContentType(accept);
        // Only RDF/XML stored content can be converted; any other stored content type fails with
        // 406.
        if (internalContentType != null && !internalContentType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {
                throw RRSException
                .newNotAcceptableException(NLS
                .bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be,
                        HttpContentTypes.RdfXml.getMimeType()));
        }
        // The subject URI carries the OSLC configuration as a query parameter.
        String qualifiedResourceUrl = addOSLCConfigurationParameter(getOriginalResourceUrl(), oslcConfiguration);
        
        RMRestResponse response = null;
        // A resource with no resolvable OSLC type is answered with 404.
        Resource oslcTypeResource = getResourceType(context);
        if (oslcTypeResource == null) {
                // no type found, give up and return 404.
            response = new RMRestResponse();
            response.setStatusCode(404);
            _tracer.endCall(_source);
            return response;
        }
        
        // The subject uses the materialized-view form of the qualified URL, which for a view
        // undoes the conversion made at the start of this method.
        String uri = convertViewURIToMaterializedViewURI(qualifiedResourceUrl).toString();
    
        // From here on requirementResource is the OSLC subject that getRequirementModel fills.
        requirementResource = oslcModel.createResource(uri, oslcTypeResource);

        String modelContents = getRequirementModel(getOriginalResourceUrl(), context, typeSystem);
        response = addContentToResponse(new RMRestResponse(), modelContents, contentType, 200);

        // The ETag header is set only when a tag is available.
        String etag = computeETag(context, modelContents);
        if (etag != null) {
          response.setEtag(etag);
        }

        _tracer.endCall(_source);
        return response;
    }

    /**
     * For views the hash is wrapped in double quotes to form an HTTP entity tag, so identical
     * bodies give identical tags. Other resources return internalETag, which may be null.
     */
    protected String computeETag(RestParams context, String modelContents) {
        final String etag;
        if (getResourceAsViewIfView(context) != null) {
            // For views the etag is computed from the returned model contents.
            etag = "\"" + AggregateCacheEntry.hash(modelContents) + "\"";
        } else {
            etag = internalETag;
        }
        return etag;
    }

    /**
     * Initializes the resource url and the project type system.
     *
     * @param context
     *            the context
     */
    protected void initializeData(RestParams context) {
        // Sets the original resource URL from the request's base URI if none is set, loads the
        // stored requirement and resolves the type system. The project comes from owningContext;
        // if that is absent or fails, it is found by describing the requirement's ofType and
        // reading its resourceContext. A type system that cannot be found is only logged, leaving
        // typeSystem null.
        final String _source = Tracer.getSource(this, "initializeData");
        _tracer.call(_source, new Object[] {context});

        // Only the first call sets the URL, so later calls keep it.
        if (getOriginalResourceUrl() == null) {
            setOriginalResourceUrl(context.getURI().getBaseUri().toString());
        }
        String configurationURI = context.getConfigurationUri();
        Resource requirementResource = getInternalRequirement(context);
        if (owningContext != null) {
          // Wrap in try-catch so we can be informed when the owning context is wrong
          try {
            typeSystem = Activator.getInstance().getProjectTypeSystem(owningContext, configurationURI);         
          } catch (Exception e) {
              _tracer.warn("Not able to obtain the type system: " + e.getMessage(), owningContext, configurationURI);
          }
        }
        if (typeSystem == null) {
            // Find the project through the type of the requirement
            Statement property = requirementResource.getProperty(RRMRequirements.ofType);
            if (property != null && property.getObject().isResource()) {
                Resource resource = property.getResource();
                if (resource != null) {
                    String uri = resource.getURI();
                    getTracer().debug("Describing " + uri, new Object[0]);
                    // The type resource is described; its resourceContext entry names the project
                    // whose type system is then loaded.
                    DescribeResult typeDescribe = QueryServiceUtil.describe(uri, context).getFirstDescribeResult();
                    if (typeDescribe != null && typeDescribe.getDescribeEntryList() != null) {
                        DescribeEntry describeEntry = typeDescribe.getFirstDescribeEntry("resourceContext");
                        if (describeEntry != null) {
                            typeSystem = Activator.getInstance().getProjectTypeSystem(describeEntry.getValue(), context.getConfigurationUri());
                        }
                    }
                }
            }
            else {
                getTracer().warn(
                        "No rm:ofType triple in the requirement resource " + requirementResource.getURI());
            }
        }
        if (typeSystem == null) {
            _tracer.warn("Type system could not be initialized");
        }
        _tracer.endCall(_source);
    }

    /**
     * Returns the requirement in type serialization.
     * 
     * @param context
     * @param typeSystem The specific project type system that provides additional definitions beyond the baseline well-known set.
     * @return
     */
    protected String getRequirementModel(String requirementUrl, RestParams context, IProjectTypeSystem typeSystem) {
        // Builds the OSLC representation in a fixed order: well-known attributes first, which
        // records artifactFormat; then additional properties, which read it; then links once
        // indexing has been awaited; then the subclass hook and the writer settings. Returns the
        // serialized model.
        final String _source = Tracer.getSource(this, "getRequirementModel");
        _tracer.call(_source, new Object[] {context});

        // add the attributes to the model
        Resource sourceResource = getInternalRequirement(context);
        Resource newResource = requirementResource;
        StmtIterator listProperties = sourceResource.listProperties();
        addProperties(newResource, listProperties);
        // add other attributes that are not part of the properties above
        addAdditionalProperties(context);
        waitForIndexing();
        addLinks(context);
        
        _tracer.debug("Perform extra model processing (calls subclass implementations)",
                new Object[] {context});
        // Subclasses can change the populated model here, before the writer is configured.
        additionalModelProcessing(context);

        _tracer.debug("Configuring model writer", new Object[] {context});
        configureWriter(context);
        try {
            return writer.writeModel();
        } finally {
            _tracer.endCall(_source);
        }
    }

    /**
     * Override this method in subclasses to provide further processing of the model after it has
     * been created and populated. Default behaviour is a no-op.
     * 
     * @param context
     */
    protected void additionalModelProcessing(RestParams context) {
        // for subclass
    }

    /**
     * Adds process ownership from a processArea statement. A URI containing /team-areas/ is a team
     * area, and the project is then looked up for the decorated resource; any other URI is taken
     * as the project area. Example: team area T adds teamArea T and projectArea P, where P is the
     * project found for the resource. Other predicates and null statements add nothing.
     */
    private void handleProcessProperties(Statement next, Resource resourceToDecorate){
        final String _source = Tracer.getSource(this, "handleProcessProperties");
        _tracer.call(_source, new Object[]{next, resourceToDecorate});
        
        try 
        {
          if ( next == null ) return;
      
                    
          // only process area properties are handled
          if (!RRMOperation.processArea.equals(next.getPredicate())) return;
          
          Model model = resourceToDecorate.getModel();
          RDFNode object = next.getObject();
          
          // determine if we are dealing with team area or project 
          boolean isTeamAreaUri = object.asResource().getURI().contains("/team-areas/");
      
          // The project lookup may return null; then only the team area is added.
          String teamAreaUri = null;
          String projectAreaUri = null;
          if (isTeamAreaUri) {
            teamAreaUri = object.asResource().getURI();
            // get project URI from team area 
            projectAreaUri = projectAreaService().getProjectForResource(resourceToDecorate.getURI(), new RestParams().setPreauthorizedUser());
          }
          else {
            projectAreaUri = object.asResource().getURI();
          }
      
          // use the project URI to add project area property
          if (projectAreaUri != null)
          {
            // Both properties are created in the Process namespace; projectArea is added only when
            // known.
            Property processArea = model.createProperty(XmlNamespaces.Process.getURL() , "projectArea");
            resourceToDecorate.addProperty(processArea, model.createResource(projectAreaUri));
          }
          
          // if got team area, add team area 
          if (teamAreaUri != null) 
          { 
            Property teamArea = model.createProperty(XmlNamespaces.Process.getURL() , "teamArea");
            resourceToDecorate.addProperty(teamArea, model.createResource(teamAreaUri));
          }
        }
        finally 
        {
          _tracer.endCall(_source);
        }
      }


    /**
     * Adds the properties of the source resource to the new resource.
     */
    protected void addProperties(Model rrmModel, Resource sourceResource, Resource newResource, RestParams context) {
        // Declares the public namespace prefixes, copies the attributes allowed for the resource's
        // object type through processAttributes, then carries over wrapped-resource data under
        // public RM predicates and the content and diagram types as plain strings.
        final String _source = Tracer.getSource(this, "addProperties");
        _tracer.call(_source, new Object[] {rrmModel, sourceResource, newResource, context});

        newResource.getModel().setNsPrefix(RM_PROPERTY_NS_PREFIX, getTypesServiceUrl());
        // Add the public RM 1.0 namespace prefix
        newResource.getModel().setNsPrefix(XmlNamespaces.Public_RM_10.getPrefix(), XmlNamespaces.Public_RM_10.getURL());
        // The string form of the ofType object is used as the object type key.
        Statement property = sourceResource.getProperty(RRMRequirements.ofType);
        Set<String> objectTypeAttributes = Sets.newHashSet();
        if(property != null) {
                String objectType = property.getObject().toString();
                _tracer.debug("Getting object type attributes", new Object[] {objectType});
                // A GridView, or a resource without ofType, keeps the empty attribute set, which
                // limits processAttributes to system attributes.
                if (!"GridView".equals(objectType)) {
                    objectTypeAttributes = typeSystem.getObjectTypeAttributes(Collections.singleton(objectType));
                }
        }
        
        processAttributes(rrmModel, sourceResource, newResource, objectTypeAttributes);
        
        // copy wrapped resource and content type information from the source
        StmtIterator listProperties = sourceResource.listProperties();
        // The wrapped MIME type is written as an xsd:string literal; the wrapped resource and
        // revision keep their original nodes.
        while (listProperties.hasNext()) {
            Statement next = listProperties.next();
            if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceMimeType)) {
                newResource.addProperty(RmPublicV10.wrappedResourceContentType, next.getString(),
                        XSDDatatype.XSDstring);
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
     * Adds the OSLC configuration component only when an owning component is known.
     */
    private void addComponent(Resource resDest) {
        if (owningComponent != null) {
            resDest.addProperty(
                    OslcConfig.component,
                    resDest.getModel().createResource(owningComponent));
        }
    }
    
    /**
     * @param rrmModel
     * @param sourceResource
     * @param newResource
     * @param objectTypeAttributes
     */
    private void processAttributes(Model rrmModel, Resource sourceResource, Resource newResource,
      Set<String> objectTypeAttributes) {
        // Writes the stored attribute values of sourceResource as OSLC properties. Unknown
        // definitions and non-system attributes outside objectTypeAttributes are skipped. A
        // definition with sameAs is written under the sameAs predicate, otherwise under its legacy
        // URI. Primary text goes under the rm primary text predicate, the artifact format is
        // skipped, and a sameAs predicate already on the resource is not written again, so values
        // added earlier win.
        final String _source = Tracer.getSource(this, "processAttributes");
        _tracer.call(_source, new Object[] { rrmModel, sourceResource, newResource,
                objectTypeAttributes });
        
       Multimap<String, Resource> attributes = RDFUtil.getAttributes(sourceResource);
       for (String attrDefURI : attributes.keySet()) {
        Collection<Resource> values  = attributes.get(attrDefURI);
        
            String typeURL = attrDefURI;
            
            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeURL);
            if (attrDef == null)
                continue;
            
            String sameAsVal = null;
            boolean isSystemAttribute = typeSystem.isSystemAttribute(typeURL);
            boolean procesingPrimarytext = false;
            boolean processingArtifactFormat = false;
            
            // With an empty set only system attributes pass; a null set would let every known
            // attribute through.
            if (!isSystemAttribute && objectTypeAttributes != null && !objectTypeAttributes.contains(typeURL)) continue;
                
            if (attrDef.getSameAs()  != null) {
                   String sameAs = attrDef.getSameAs();
                   if (sameAs.equalsIgnoreCase(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI())){
                           procesingPrimarytext = true;
                   } else if (sameAs.equalsIgnoreCase(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI())){
                           processingArtifactFormat = true;
                   }
                   Property property = rrmModel
                                    .createProperty(sameAs);
                   // Values written earlier under this sameAs predicate, such as the title from
                   // addTitle, take precedence.
                   if (newResource.hasProperty(property)) continue;
                           sameAsVal = sameAs;
            }
                
            // The artifact format is exposed separately, as rdf:type, by addAdditionalProperties.
            if (processingArtifactFormat) {
                   continue;
            }
            
            AttributeType dataTypeResource = null;
            boolean isEnum = false;
            // Each value is written separately, so a multi-valued attribute produces repeated
            // properties.
            for (Resource resource : values) {
                RDFNode valueObject = RDFUtil.getValueObject(resource, RDF.value);
                if (procesingPrimarytext) {
                    newResource.addProperty(OSLCModel.jazz_rmPrimarytext, valueObject);
                } else {
                    boolean added = false;
                    // The attribute type is resolved once per definition, on its first value, and
                    // only when the definition has a range resource.
                    if (dataTypeResource == null && typeSystem.attributeDefinitionHasRangeResource(typeURL)) {
                        dataTypeResource = typeSystem.getAttributeTypeFromAttributeDefinitionRange(typeURL);
                        isEnum = dataTypeResource.isEnumeration();
                    }

                    if (isEnum) {
                        String sameAs = null;
                        ListItem selectedEnumItem = null;
                        List<ListItem> enumItems = dataTypeResource.getListItems();

                        for (ListItem enumItem : enumItems) {
                            // find the item in the list
                            if (enumItem.getUrl().equals(valueObject.asResource().getURI())) {
                                sameAs = enumItem.getSameAs();
                                selectedEnumItem = enumItem;
                                break;
                            }
                        }
                        // A value that is not one of the current list items is not exposed; the
                        // attribute's other values are still processed.
                        if (selectedEnumItem == null) {
                            // No known enum URI was found for the value. Log it, but continue.
                            _logger.debug("Enum value not found in current type system, not exposed. Uri : " 
                              + valueObject.asResource().getURI());
                            continue;
                        }
                        
                        // An item with sameAs is written as its external URI; an item without
                        // sameAs is written as its URL in legacy form. The predicate is the
                        // definition's sameAs when it has one, otherwise its legacy URI.
                        if (sameAs != null) {
                            if (sameAsVal != null) {
                                 newResource.addProperty(rrmModel
                                            .createProperty(sameAsVal), oslcModel
                                                .createResource(sameAs));
                            } else {
                                String mappedTypeUrl = getLegacyFromCurrentUri(typeURL);
                                    newResource.addProperty(rrmModel
                                            .createProperty(mappedTypeUrl), oslcModel
                                                .createResource(sameAs));
                            }
                            added = true;
                        } else if (selectedEnumItem != null) {
                            String enumItemUrl = selectedEnumItem.getUrl(); 
                            String mappedenumEntryVal = getLegacyFromCurrentUri(enumItemUrl);

                            if (sameAsVal != null) {
                                    newResource.addProperty(
                                            rrmModel.createProperty(sameAsVal),
                                            oslcModel.createResource(mappedenumEntryVal));
                            } else {
                                    String mappedTypeUrl = getLegacyFromCurrentUri(typeURL);
                                    newResource.addProperty(
                                            rrmModel.createProperty(mappedTypeUrl),
                                            oslcModel.createResource(mappedenumEntryVal));
                            }
                            added = true;
                        }
                    }

                    // Non-enumeration values: resources are mapped to legacy URIs and literals
                    // copied; in the branch without sameAs, xsd:integer literals are rewritten as
                    // xsd:int, e.g. "5"^^xsd:integer becomes "5"^^xsd:int.
                    if (!added && sameAsVal != null) {
                        // just add the value with the same as predicate
                        if (valueObject.isResource()) {
                                String valueOfResource = valueObject.asResource().getURI();
                                String mappedenumEntryVal = getLegacyFromCurrentUri(valueOfResource);
                                newResource.addProperty(rrmModel.createProperty(sameAsVal),
                                        oslcModel.createResource(mappedenumEntryVal));
                        } else {
                                newResource.addProperty(rrmModel.createProperty(sameAsVal), valueObject);
                        }
                    }
                    else if (!added) {
                        // just add the value
                        String mappedTypeUrl = getLegacyFromCurrentUri(typeURL);

                        if (valueObject.isResource()) {
                                String valueOfResource = valueObject.asResource().getURI();
                                String mappedenumEntryVal = getLegacyFromCurrentUri(valueOfResource);
                                newResource.addProperty(rrmModel.createProperty(mappedTypeUrl),
                                        oslcModel.createResource(mappedenumEntryVal));
                        }
                        else if (valueObject.isLiteral() && valueObject.asLiteral().getDatatype() != null && valueObject.asLiteral().getDatatype().getURI().equals(XSDDatatype.XSDinteger.getURI())) {
                                newResource.addProperty(rrmModel.createProperty(mappedTypeUrl), Integer.toString(valueObject
                                                .asLiteral().getInt()), XSDDatatype.XSDint.getURI());
                        } else {
                                newResource.addProperty(rrmModel.createProperty(mappedTypeUrl), valueObject);
                        }
                    }
                }
            }
        }
        _tracer.endCall(_source);
    }
    
    /**
     * Decides whether the resource is exposed as an OSLC requirement or a requirement collection.
     * Views, collections and modules are collections and other formats are requirements; these
     * results are cached in resourceType. Without a format, a resource with boundArtifact is a
     * requirement and one with structure is a collection, and that result is not cached. Returns
     * null when nothing applies.
     */
    protected Resource getResourceType(RestParams context) {
        final String _source = Tracer.getSource(this, "getResourceType");
        _tracer.call(_source, new Object[] { context });
        if (this.resourceType == null) {
            View view = getResourceAsViewIfView(context);
            boolean isResourceAView = view != null;

            if (isResourceAView) {
                resourceType = OSLCModel.requirementCollectionClass20;
                _tracer.endCall(_source);
                return resourceType;
            }
            
            Resource req = getInternalRequirement(context);

            String artifactFormat = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
            ResIterator listResourcesWithProperty = req.getModel().listResourcesWithProperty(
                    RRMRequirements.hasAttrDef, req.getModel().createResource(artifactFormat));
            
            String artifactType = null;
            // When several format values exist, the last one listed wins.
            while (listResourcesWithProperty.hasNext()) {
                Resource resource = listResourcesWithProperty.next();
                artifactType = resource.getProperty(RDF.value).getResource().getURI();
            }
            
            if (artifactType == null) {
                // Without an artifact format, fall back on the module properties.
                if (req.getProperty(RRMModules.boundArtifact) != null) {
                  _tracer.endCall(_source);
                  return OSLCModel.requirementClass20;
                }
                if (req.getProperty(RRMModules.structure) != null) {
                  _tracer.endCall(_source);
                  return OSLCModel.requirementCollectionClass20;
                }
            }
    
            if (artifactType != null) {
                String collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection);
                String moduleFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Module);
                
                if (artifactType.equals(collectionFormatValue) || artifactType.equals(moduleFormatValue)) {
                    resourceType = OSLCModel.requirementCollectionClass20;
                } else {
                    resourceType = OSLCModel.requirementClass20;
                }
            }
        }
        _tracer.endCall(_source);
        return resourceType;
    }

    /**
     * Overridden to set the proper version header.
     */
    @Override
    protected RMRestResponse addContentToResponse(RMRestResponse response, String content,
            String contentType, int statusCode) {
        // Every response built here, including the empty PUT response, carries the
        // OSLC-Core-Version header.
        RMRestResponse rest = super.addContentToResponse(response, content, contentType, statusCode);
        rest.setProperty("OSLC-Core-Version", "2.0");
        return rest;
    }

    /**
     * @param context
     */
    protected void configureWriter(RestParams context) {
        // Link labels are written for every request except those recognized as LQE requests; the
        // output format is then chosen from the content type.
        if (isLQERequest(context)) {
            // if it is an LQE request, remove the labels
            
            writer.setOutputLinkLabels(false);
        }
        else
        {
            writer.setOutputLinkLabels(true);
        }
        configureWriter();
    }

    /**
     * application/xml is written as abbreviated RDF/XML and application/rdf+xml as plain RDF/XML;
     * any other or null content type leaves the writer's format unchanged.
     */
    protected void configureWriter() {
        if (contentType != null) {
            if (contentType.equals(HttpContentTypes.ApplicationXml.getMimeType())) {
                writer.setOutputFormat("RDF/XML-ABBREV");
            } else if (contentType.equals(HttpContentTypes.RdfXml.getMimeType())) {
                writer.setOutputFormat("RDF/XML");
            }
        }
    }

    protected String getOSLCNamespace() {
        return XmlNamespaces.OSLC_RM_20.getURL();
    }

    /**
     * For now our model is 2.0
     */
    protected void initializeModel() {
        oslcModel = OSLCModel.initializeRRMModel20();
    }

    /**
     * Validates and returns content type accepted by the service oslc 2.0. Content type values in
     * the given string are expected in comma-separated format. The first valid content type in
     * the list is returned. Valid content type values: application/xml,
     * application/rdf+xml
     * 
     * @param contentType
     *            the given valid mime type accepted by the origin.
     * @return
     */
    protected String validateContentType(String contentType) {
        // Rejects a null value, and a value naming neither supported type, with 415. The value is
        // sanitized and parsed as an Accept header, so parameters and quality values are ignored
        // and list order decides. Example: "text/html, application/rdf+xml;q=0.5, application/xml"
        // returns application/rdf+xml.
        final String _source = Tracer.getSource(this, "validateContentType");
        _tracer.call(_source, new Object[] { contentType });
        if (contentType == null) {
            throw RRSException
                    .newUnsupportedMediaTypeException(NLS
                            .bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be,
                                    HttpContentTypes.RdfXml.getMimeType()));
        }
        String validContentType = null;
        Header header = new BasicHeader("Accept", SecurityUtil.sanitizeHeader(contentType));
        for (HeaderElement currentType : header.getElements()) {
            String actualType = currentType.getName();
            if (HttpContentTypes.ApplicationXml.getMimeType().equals(actualType)||HttpContentTypes.RdfXml.getMimeType().equals(actualType)) {
                validContentType = actualType;
                break;
            }
        }
        if (validContentType == null) {
            throw RRSException
                    .newUnsupportedMediaTypeException(NLS
                            .bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AbstractOSLCContentHandler_Content_Type_Must_Be,
                                    HttpContentTypes.RdfXml.getMimeType()));
        }
        _tracer.endCall(_source);
        return validContentType;
    }
    /**
     * Lenient variant for one expected type: returns it when it is listed, otherwise null, and
     * never throws; a null value also returns null.
     */
    protected String validateContentType(String contentType, String expectedContentType) {
        final String _source = Tracer.getSource(this, "validateContentType");
        _tracer.call(_source, new Object[] { contentType });
        String validContentType = null;
        if (contentType == null) {
            return validContentType;
        }
        Header header = new BasicHeader("Accept", SecurityUtil.sanitizeHeader(contentType));
        for (HeaderElement currentType : header.getElements()) {
            String actualType = currentType.getName();
            if (expectedContentType.equals(actualType)) {
                validContentType = actualType;
                break;
            }
        }
        _tracer.endCall(_source);
        return validContentType;
    }

    /**
     * add the OSLC specific properties.
     */
    protected void addAdditionalProperties(RestParams context) {
        final String _source = Tracer.getSource(this, "addAdditionalProperties");
        _tracer.call(_source, new Object[] { context });

        // Adds the OSLC-specific properties after the well-known attributes have been copied:
        // rdf:type for format and object type, instance shape, member lists for modules,
        // collections and public views, folder, service provider, component, remaining attributes
        // and the access-control URL. artifactFormat must already be set by addProperties for the
        // format type and member lists to appear.
        IConfig config = Activator.getInstance().getService(IConfig.class);

        // adds the OSLC RDF TYPE via the blank node 
        if (artifactFormat != null) {
            // The internal format URI is mapped to its external OSLC type URL.
            RRMType.ArtifactFormats formats = typeSystem.findWellKnownArtifactFormat(artifactFormat);
            requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcModel.createResource(formats.toExternalURL()));
        } else {
            _tracer.debug("Unable to assert rdf:type for artefact format in OLSC representation", new Object[0]);
        }   
        
        // The stored requirement supplies ofType and folder data; every property is added to
        // requirementResource.
        Resource req = getInternalRequirement(context);
        
        // adds the OSLC Instance Shape 
        String ofType = RDFUtil.getValue(req, RRMType.ofType);
        // GridView resources and resources without ofType get no instance shape. Otherwise the
        // shape is the type's legacy URL, and the type's sameAs, when present, is added as another
        // rdf:type.
        if (ofType == null || ofType.equals("GridView")) {
                _tracer.debug("Unable to assert rdf:type for objecttype in OLSC representation", new Object[0]);
        } else {
              BaseType type = typeSystem.getType(ofType);
              if (type != null) {
                      String sameAsType = type.getSameAs();
                      if (sameAsType != null) {
                              requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcModel.createResource(sameAsType));
                      }
                      requirementResource.addProperty(OSLCModel.instanceShape, oslcModel.createResource(getLegacyFromCurrentUri(type.getUrl())));
              }
        }
               
        boolean isModule = false;
        // The format kind is read from the URI suffix, e.g. a format URI ending in #Module lists
        // the module's bindings as oslc:uses.
        if (artifactFormat != null && artifactFormat.endsWith("#Module")) {
            isModule = true;
        }
        
        if (isModule) {
            // adds the OSLC link URIs to the resource
            handleModule(context);
        } else if (artifactFormat != null && artifactFormat.endsWith("#Collection")) {
            // adds the OSLC link URIs to the resource
            handleCollection(context);
        } else {
            // For other formats a view lists its rows as oslc:uses; views that are not public
            // module-specific fail with 403, as they do on PUT.
            View view = getResourceAsViewIfView(context);
            if (view != null) {
                if (!view.isPublicModuleSpecific()) {
                    throw RRSException.newException(403);
                }
                handleView(getMappedResourceUrl(), null, context);
            }
        }
        // add the folder information
        addFolder(req, context);
        
        // adds the OSLC Service Provider with the tracked resource external path
        String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(typeSystem
                .getProjectUrl());

        // The service provider is the project's service descriptor URL and is added only when one
        // is found.
        _tracer.debug("Adding oslc:serviceProvider", new Object[] { typeSystem.getProjectUrl(),
                serviceProviderUrl });
        
        if (serviceProviderUrl != null) {
            requirementResource.addProperty(OSLCModel.serviceProvider,
                    oslcModel.createResource(serviceProviderUrl));
        }
        // The component and the remaining attributes come after the service provider;
        // processAttributes skips sameAs predicates already present.
        addComponent(requirementResource);   
        // add all of the properties directly into the new resource if they fall into a scheme
        addProperties(oslcModel, req, requirementResource, context);
        // add the access control url
        if (config == null) {
            config = Activator.getInstance().getService(IConfig.class);
        }
        
        // Access-control URL: the front-side URL, the access-control service name, then the
        // project URL made relative to the JFS project areas URL, joined with slashes.
        String accessControlUrl = config.getRDMFrontSideURL() + "/" +
            RRCConstants.Service.AccessControl.getFrontingName() + "/" +
                RelativeUriUtil.getRelativeUri(typeSystem.getProjectUrl(), config.getJFSProjectAreasUrl());
            
        _tracer.debug("Adding acp:accessControl", new Object[] { accessControlUrl });
        
        requirementResource.addProperty(OSLCModel.accessControl,
                oslcModel.createResource(accessControlUrl));
        
        _tracer.endCall(_source);
    }

    /**
     * @param title
     */
    protected void addTitle(String title) {
        // Written as an XML literal; the text is XML-escaped except for quotes. A null title adds
        // nothing.
        if (title != null) {   
        requirementResource.addProperty(DCTerms.title, 
                oslcModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(title),
            XMLLiteralType.theXMLLiteralType));
        }
    }

    /**
     * @param description
     */
    protected void addDescription(String description) {
        // Same escaping and XML literal form as addTitle; a null description adds nothing.
        if (description != null) {
        requirementResource.addProperty(DCTerms.description,
                oslcModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(description),
            XMLLiteralType.theXMLLiteralType));
        }
    }

    /**
     * Obtains all of the links for the requirement and adds these links in as links in the
     * OSLC output.
     * 
     * @param context
     *            the incoming context.
     */
    protected void addLinks(RestParams context) {
        // Adds each source link of the resource as an OSLC property and registers labeled links
        // with the writer. The predicate prefers the link type's sameAs URL, then its well-known
        // URL, then its own URL; a link with none of these is skipped.
        final String _source = Tracer.getSource(this, "addLinks");
        _tracer.call(_source, new Object[] { context });
        
        // Links are queried for the materialized-view form of the mapped URL, the same form used
        // for the subject.
        String requirementUrl = convertViewURIToMaterializedViewURI(getMappedResourceUrl()).toString();
        _tracer.debug("Querying for all links with labels", new Object[] { requirementUrl });
        
        // pass through all query params from the request context to the link query.
        RestParams paramsForQuery= context.init(new RestParams());
        // The link query copies the request parameters and keeps the OSLC version; the global
        // configuration URI is dropped.
        paramsForQuery.setOSLCVersion(context.getOSLCVersion());
        
        // The link query is run without the global configuration URI.
        paramsForQuery.setGlobalConfigurationUri(null);
        List<ClientLink> linksOnResource =
            OSLCUtil.getSourceLinksOnResource(paramsForQuery, requirementUrl);
        
        for (ClientLink clink : linksOnResource) {
            String linkType = null;
            linkType = clink.getLinkTypeSameAsUrl();
            if (linkType == null) {
                linkType = clink.getLinkTypeWellKnownUrl();
            }
            if (linkType == null) {
                linkType = clink.getLinkTypeUrl();
            }
            if (linkType != null) {
                // When the first target is the resource itself, the link's first source is used
                // instead, so the property points at the other end. Example: a link A to R, read
                // for R, yields target A.
                String targetUrl = (String) clink.getTargetURLs().get(0);
                if (targetUrl.equals(requirementUrl)) {
                  targetUrl = (String) clink.getSourceURLs().get(0); 
                }
                targetUrl = getLegacyFromCurrentUri(targetUrl);
                String label = clink.getLabel();                
                // A label equal to the raw target URL is replaced by the target's legacy form, so
                // it matches the URI written as the object.
                if(clink.getLabel() != null && clink.getTargetURLs().size() > 0 && clink.getLabel().equals(clink.getTargetURLs().get(0))) {
                    label = getLegacyFromCurrentUri((String) clink.getTargetURLs().get(0));
                }
                if (clink.getLabel() != null ) {
                      writer.addLinkWithLabel(linkType, targetUrl, label);
                }
                // The property is added whether or not the link has a label.
                requirementResource.addProperty(oslcModel.createProperty(linkType), 
                    oslcModel.createResource(targetUrl));
            } 
        }
        
        _tracer.endCall(_source);
    }
    
    /**
     * Sets the OSLC Header value.
     */
    protected void setOSLCHeader(Map<String, String> postViewHeaders) {
        postViewHeaders.put("OSLC-Core-Version", "2.0");
    }
    
    /**
     * Builds a SPARQL query selecting each distinct artifact whose rm:module is the given module
     * and whose node type is Artifact; getModuleBindingUris uses it for repositories that are not
     * 06 aware. The module URI is inserted into the query text between angle brackets.
     */
    private String getModuleArtifactsQuery(String resourceUri, String projectUri)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n");
        stringBuilder.append("PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>\n");
        stringBuilder.append("PREFIX oslc:<http://open-services.net/ns/core#>\n");
        stringBuilder.append("PREFIX oslc_rm:<http://open-services.net/ns/rm#>\n");
        stringBuilder.append("PREFIX owl:<http://www.w3.org/2002/07/owl#>\n");
        stringBuilder.append("PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        stringBuilder.append("PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#>\n");
        stringBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n");
        stringBuilder.append("PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>\n");
        stringBuilder.append("PREFIX rmattruris:<http://www.ibm.com/xmlns/rdm/attributeuris/>\n");
        stringBuilder.append("PREFIX rql:<http://www.ibm.com/xmlns/rdm/rql/>\n");
        stringBuilder.append("PREFIX rrmCollection:<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/>\n");
        stringBuilder.append("PREFIX rrmNav:<http://com.ibm.rdm/navigation#>\n");
        stringBuilder.append("PREFIX rrmViewdata:<http://com.ibm.rdm/viewdata#>\n");
        stringBuilder.append("PREFIX rs:<http://www.w3.org/2001/sw/DataAccess/tests/result-set#>\n");
        stringBuilder.append("PREFIX rt:<https://localhost:9444/rdm/types/>\n");
        stringBuilder.append("PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>\n");
        stringBuilder.append("SELECT DISTINCT ?resUri \n");
        stringBuilder.append("WHERE { \n");
        stringBuilder.append("  ?resUri rm:module <" + resourceUri + "> . \n");
        stringBuilder.append("  ?resUri rm:nodeType <http://www.ibm.com/xmlns/rdm/rdf/Artifact> . \n");
        stringBuilder.append("  OPTIONAL { ?resUri rm:bookOrder ?R1_v8 . }\n");
        stringBuilder.append("} \n");
        
        return stringBuilder.toString();
    }
    
    
    private String getCollectionArtifactsQuery(String resourceUri, String projectUri)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PREFIX dcterms:<http://purl.org/dc/terms/>\n");
        stringBuilder.append("PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        stringBuilder.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n");
        stringBuilder.append("PREFIX rrmCollection:<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/>\n");
        stringBuilder.append("PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>\n");
        stringBuilder.append("SELECT ?resUri ?format \n");
        stringBuilder.append("WHERE { \n");
        stringBuilder.append("  <" + resourceUri + "> rrmCollection:artifact ?resUri . \n");
        stringBuilder.append(" ?resUri rdf:type rm:Artifact . \n");
        stringBuilder.append(" OPTIONAL { ?resUri rm:ofType ?type } . \n");
        stringBuilder.append(" OPTIONAL { ?resUri rmTypes:ArtifactFormat ?format } .\n");
        stringBuilder.append("} \n");
        
        return stringBuilder.toString();
    }
    
    /**
     * A stored resource with an RRMModules module property is a binding inside a module.
     */
    private boolean isModuleBinding(RestParams context) 
    {
      Resource existingResource = getInternalRequirement(context);
      return existingResource.hasProperty(RRMModules.module);
    }
    
    /**
     * Copies the stored binding's bound artifact, heading flag and children onto the submitted
     * binding, so an OSLC PUT cannot change them. The heading flag is copied only when the stored
     * binding has one. Returns the submitted binding's model in its logical single-binding view.
     */
    private Model transferExistingBindingSpecificPropertiesTo(com.ibm.rdm.fronting.server.common.modules.Binding submittedBinding, RestParams context) {
      final String _source = Tracer.getSource(this, "transferExistingBindingSpecificPropertiesTo");
      _tracer.call(_source, new Object[]{submittedBinding, context});
      
      Resource existingResource = getInternalRequirement(context);
      com.ibm.rdm.fronting.server.common.modules.Binding existingBinding =
          com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(existingResource.getModel(), getMappedResourceUrl());
      submittedBinding.setBoundArtifact(existingBinding.getBoundArtifact());
      Boolean isHeading = existingBinding.isHeading();
      if (isHeading != null) {
        boolean existingIsHeading = existingBinding.isHeading();
        submittedBinding.setHeading(existingIsHeading);
      }
      submittedBinding.setChildren(existingBinding.getChildren());
      
      try {
        return submittedBinding.getModel(com.ibm.rdm.fronting.server.common.modules.Binding.BindingModelView.LogicalSingleBinding);
      } finally {
        _tracer.endCall(_source);
      }
    }

	/**
	 * Blocks through the indexing helper until indexing finishes; it runs before each link query
	 * in this class.
	 */
	private void waitForIndexing() {
        final String _source = Tracer.getSource(this, "waitForIndexing");
        _tracer.call(_source, new Object[] {});

        IIndexingHelper indexingHelper = Activator.getInstance().getService(IIndexingHelper.class);
        indexingHelper.waitForIndexing();
        _tracer.endCall(_source);
    }

    /**
     * Maps the well-known attributes of the requirement model onto the OSLC resource.
     * 
     * @param newResource
     * @param listProperties
     */
    @SuppressWarnings("unchecked")
    private void addProperties(Resource newResource, StmtIterator listProperties) {
        // Copies well-known attributes from the stored resource onto the OSLC resource and adds
        // process area data. Only hasAttrVal blank nodes with a well-known definition are handled,
        // chosen by the definition's sameAs: title and description as XML literals, created and
        // modified as xsd:dateTime, contributor and creator as resources, identifier as
        // xsd:string. The artifact format is recorded in artifactFormat; all other attributes are
        // left to processAttributes.
        final String _source = Tracer.getSource(this, "addProperties");
        _tracer.call(_source, new Object[] { newResource, listProperties });
        
        // The statements are read into a list before the loop.
        for (Statement next : listProperties.toList()) {
            RDFNode object = next.getObject();
            
            // Process area data is checked for every statement; handleProcessProperties ignores
            // all other predicates.
            handleProcessProperties(next, newResource);
            if (object.isAnon()){
                if (next.getPredicate().equals(RRMType.hasAttrVal)) {
                    Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);
                    String typeURL = typeDef.getResource().getURI();
                    AttributeDefinition attrDef = typeSystem.getAttributeDefinition(typeURL);
                    if (attrDef != null) {
                        // Attributes without a well-known definition are skipped here.
                        if (typeSystem.getWellKnownAttributeDefinition(typeURL) == null) {
                            continue;
                        }
                        else {
                            String sameAs = attrDef.getSameAs();
                            RDFNode valueObject2 = object.asResource().getProperty(RDF.value)
                                    .getObject();
                            String value = null;
                            if (sameAs.equals(DCTerms.title.getURI())) {
                                value = (String) valueObject2.asLiteral().getValue();
                                addTitle(value);
                            }
                            else if (sameAs.equals(DCTerms.description.getURI())) {
                                value = (String) valueObject2.asLiteral().getValue();
                                addDescription(value);
                            }
                            else if (sameAs.equals(DCTerms.created.getURI())) {
                                value = valueObject2.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.created, value,
                                        XSDDatatype.XSDdateTime);
                            }
                            else if (sameAs.equals(DCTerms.modified.getURI())) {
                                value = valueObject2.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.modified, value,
                                        XSDDatatype.XSDdateTime);
                            }
                            else if (sameAs.equals(DCTerms.contributor.getURI())) {
                                value = valueObject2.asResource().getURI();
                                newResource.addProperty(DCTerms.contributor,
                                        oslcModel.createResource(value));
                            }
                            else if (sameAs.equals(DCTerms.creator.getURI())) {
                                value = valueObject2.asResource().getURI();
                                newResource.addProperty(DCTerms.creator,
                                        oslcModel.createResource(value));
                            }
                            else if (sameAs.equals(DCTerms.identifier.getURI())) {
                                value = valueObject2.asLiteral().getValue().toString();
                                newResource.addProperty(DCTerms.identifier, value,
                                        XSDDatatype.XSDstring);
                            }
                            else if (sameAs.equals(RRMType.WellKnownTypes.ArtifactFormat.getURI())) {
                                artifactFormat = valueObject2.asResource().getURI();
                            }

                        }
                    }
                 }
            }
        }

        _tracer.endCall(_source);
    }
    
    /**
     * The folder comes from the stored parent folder in repositories that are 06 aware, and from
     * bookmarks otherwise.
     */
    private void addFolder(Resource req, RestParams context) {
      if (RepositoryVersion.is06Aware()) {
    	addFolder06(req);   
      } else {
    	addFolderJAF(req, context);
      }
    }
    
    /**
     * Resources inside a module get no parent folder; others get the stored parent folder in
     * legacy form when it is known.
     */
    private void addFolder06(Resource req) {
      Statement moduleProperty = req.getProperty(RRMModules.module);
      // Resources in a module get no parent folder
      if (moduleProperty == null && internalParentFolder != null) {
        requirementResource.addProperty(OSLCModel.rmParentProperty,
            oslcModel.createResource(getLegacyFromCurrentUri(internalParentFolder)));
      }
    }
    
    /**
     * Reads the parent folder from the resource's public bookmark. Lookup errors are ignored and
     * leave the folder out, and module members are skipped.
     */
    private void addFolderJAF(Resource req, RestParams context) {
      final String _source = Tracer.getSource(this, "addFolder");
      _tracer.call(_source, new Object[] { context });
      
      Statement moduleProperty = req.getProperty(RRMModules.module);
      
      if (moduleProperty == null) {
        String parentFolder = null;
        
        BookmarkParams params = context.init(new BookmarkParams());
        params.setContentType(HttpContentTypes.RdfXml.getMimeType());
        params.setScope(Scope.PUBLIC);
        params.setResourceURL(getMappedResourceUrl());
        params.setIfMatches(null);
        
        Bookmark existingBookMark = null;
        try {
          existingBookMark = Activator.getInstance().getService(IBookmarkService.class).getBookmark(params).getAdapter(Bookmark.class);
        }
        catch (Exception e) {}
        
        if (existingBookMark != null) {
          parentFolder = existingBookMark.getParentFolder();
        }
        
        if (parentFolder != null) {
          requirementResource.addProperty(OSLCModel.rmParentProperty, oslcModel.createResource(parentFolder));
        }
        _tracer.endCall(_source);
      }
    }

    /**
     * Lists collection members as oslc:uses. Members outside the fronting server are added as they
     * are; members on it are checked in one bulk storage CHECK and added in legacy form unless the
     * check reports them gone. Blank-node members are skipped.
     */
    private void handleCollection(RestParams context) {
        final String _source = Tracer.getSource(this, "handleCollection");
        _tracer.call(_source, new Object[] { context });

        ArrayList<String> requirementMembers = new ArrayList<String>();
        
        IConfig config = Activator.getInstance().getService(IConfig.class);
        String frontingServerUrl = config.getRDMFrontSideURL();


        _tracer.debug("Get collection artifacts from resource", new Object[0]);

        Resource sourceResource = getInternalRequirement(context);
        
        StmtIterator listProperties = sourceResource.listProperties(RRMCollection.artifact); 
        while( listProperties.hasNext()){
            Statement next = listProperties.next();
            RDFNode object = next.getObject();
            
            String targetURI = object.asResource().getURI();
            if (targetURI == null) {
                continue;
            }
            
            // fronting URIs are checked below, external ones are added directly
            if (targetURI.startsWith(frontingServerUrl))
            {
                requirementMembers.add(targetURI);
            } else {
              requirementResource.addProperty(OSLCModel.uses,
                  oslcModel.createResource(targetURI));
            }
        }

        _tracer.debug("Check requirements with HEAD", new Object[0]);
        
        if (requirementMembers.size() > 0) {
            List<IServiceRequest> headRequests =
                Lists.newArrayListWithExpectedSize(requirementMembers.size());
            for (String url : requirementMembers) {
              
                // Each CHECK runs against the configuration derived from the request and the
                // request's mapping change set, with no precondition.
                Storage06Params storageParams =
                  Storage06Params.builder().configurationUri(Storage06Params.makeConfigSpecForUri(context.getConfigurationUri()))
                  .changesetId(context.getMappingChangeSet())
                  .changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
                  .precondition(Storage06Params.noPreconditionGiven())
                  .uri(url)
                  .item(Storage06Params.CHECK_RETRIEVE_ITEM)
                  .build();
                
                headRequests.add(IStorageService.CHECK.create(storageParams));
            }

            // All checks are sent together; each exchange's outcome is read separately below.
            List<IServiceExchange> headExchanges = CoreServices.bulk(context, headRequests);
            // add every member that is not gone to the uses list
            for (IServiceExchange se : headExchanges) {
                // getResponse reports the check result by throwing: a gone member is left out,
                // while any other failure still adds the member with a debug log.
                boolean addIt = false;
                String requestURI = null;
                try {
                    StorageParams sParams = (StorageParams)se.getRequest().getParameters();
                    requestURI = sParams.getURI();
                    se.getResponse();
                    addIt = true;
                } catch (GoneException ex) {
                } catch (Exception ex) {
                  _tracer.debug("Exception getting collection member with uri : " + requestURI + 
                            " , error : " + ex.getMessage(), new Object[0]);
                    addIt = true;
                }
                if (addIt && requestURI != null) {
                  requirementResource.addProperty(OSLCModel.uses,
                      oslcModel.createResource(getLegacyFromCurrentUri(requestURI)));
                }
            }
        }   
        _tracer.endCall(_source);
    }

    private void handleModule(RestParams context) {
      // Each binding URI of the module is added as oslc:uses in legacy form.
      List<String> bindingUris = getModuleBindingUris(context);
        for (String resUri : bindingUris) {
          requirementResource.addProperty(OSLCModel.uses,
            oslcModel.createResource(getLegacyFromCurrentUri(resUri)));
      }
    }
    
    /**
     * Package-visible entry that wraps the request in a fake execution context before reading the
     * bindings.
     */
    List<String> getModuleBindingUris(RestParams context) {
        InternalHttpExecutionContext internalContext = FakeContext.fakeContext(context);
        return getModuleBindingUris(getMappedResourceUrl(), internalContext);
    }
    
    /**
     * Returns the URLs of the module's bindings. Repositories that are 06 aware read the stored
     * module structure, and a failure there returns an empty list; others run a SPARQL query for
     * artifacts in the module. The order follows the structure map or the query results.
     */
    private List<String> getModuleBindingUris(String resourceUri, InternalHttpExecutionContext context) {
        final String _source = Tracer.getSource(this, "handleModule");
        _tracer.call(_source, new Object[] { context });
        List<String> bindingsUris = new ArrayList<String>();
        if (RepositoryVersion.is06Aware()) {
          final Module module;
          try {
            module =
                ModuleStorage.create(context)
                    .getModuleStructureStorage().getModuleStructure(resourceUri, false);
          } catch (Exception e) {
              return bindingsUris;
          }
          // The multimap maps each bound artifact to its bindings, so an artifact bound twice
          // contributes both binding URLs.
          ArrayListMultimap<String, com.ibm.rdm.fronting.server.common.modules.Binding> mapBoundArtifactToBinding =
              module.getRoot().toMapBoundArtifactToBinding();
          if (mapBoundArtifactToBinding != null) {
            for (Map.Entry<String, com.ibm.rdm.fronting.server.common.modules.Binding> entry : mapBoundArtifactToBinding.entries()) {
              bindingsUris.add(entry.getValue().getUrl());
            }
          }
        } else {
          // module query logic
          String queryString = getModuleArtifactsQuery(getMappedResourceUrl(), typeSystem.getProjectUrl());
          _tracer.debug("Querying for module artifacts", new Object[] { queryString });

          RestParams incommingRestParams = context.getRestParams();
          QueryParams params = incommingRestParams.init(new QueryParams());
          QueryResults queryResults =
              QueryServiceUtil.querySparql(queryString, incommingRestParams, params, 
                      null, true, true);
          List<Result> results = queryResults.getResults();
          if ((results != null) && (!(results.isEmpty()))) {
             for (Result result : results) {
               Binding binding = result.getBindingByName("resUri");
               if (binding != null) {
                   String resUri = binding.getUri();
                  bindingsUris.add(resUri);
              }
            }
          } 
        }
        _tracer.endCall(_source);
        return bindingsUris;
    }
    
    /**
     * Lists the view's rows as oslc:uses and sets title and description. The view is described
     * into a fresh model, whose prefix map is saved before the union and applied again after it. A
     * view without a title gets one built from its module scope; a blank result adds no title.
     */
    private void handleView(String resourceURI, String resourceOwningProjectURI, RestParams context) {
        final String _source = Tracer.getSource(this, "handleView");
        _tracer.call(_source, new Object[] { resourceURI, resourceOwningProjectURI, context });
        Model viewModel = RRMModel.initialiseRRMModel();
        Map<String, String> nsPrefixMap = viewModel.getNsPrefixMap();

        CompactParams compactParams = new CompactParams();
        context.copy(compactParams);

        viewModel = viewModel.union(DataLoader.describeResource(compactParams, resourceURI, null));
        viewModel.setNsPrefixes(nsPrefixMap);
        View view = View.create(viewModel);
        // The executor retrieves the row structure for the view URI; each row's object URL becomes
        // a member.
        MaterializedViewExecutor exec = new MaterializedViewExecutor(resourceURI, context);

        ViewQueryResults results = exec.executeToRetrieveStructure();

        Iterator<ViewQuerySolution> viewQueryIterator = results.iterator();

        while (viewQueryIterator.hasNext()) {
            ViewQuerySolution currentSolution = viewQueryIterator.next();
            String objectUrl = currentSolution.getObjectUrl();
        
            requirementResource.addProperty(OSLCModel.uses,
              oslcModel.createResource(getLegacyFromCurrentUri(objectUrl)));
        }
        String title = view.getTitle();
        if (title == null) {
          title = prepTitle(view, context);
        } 
        if (!(CharUtil.isNullOrBlank(title))) {
                addTitle(title);
        }
        String description = view.getDescription();
        addDescription(description);
        _tracer.endCall(_source);
    }

    /**
     * @param view
     * @param context
     * @return
     */
    private String prepTitle(View view, RestParams context) {
        // Builds a title only for a view scoped to an artifact under the resources service that
        // passes a storage CHECK; the module title is combined with the view by the summary
        // loader. Any failure is logged as a warning and yields null.
        final String _source = Tracer.getSource(this, "prepTitle");
        _tracer.call(_source, new Object[] { view, context });
        String title = null;
        String artifactUrl = view.getScopeArtifactInstance();
            if (!CharUtil.isNullOrBlank(artifactUrl) 
                    && artifactUrl.startsWith(RRCConstants.Service.Resources.getFrontingUrl())) {
                    try {
                            StorageParams params = context.init(new StorageParams());
                            IStorageService.CHECK.create(params.setURI(artifactUrl)).execute();
                            String moduleTitle = getModuleTitle(artifactUrl, context);
                            title = ModuleMaterializedViewSummaryDataLoader.buildMaterializedViewTitle(view, moduleTitle);
                    } catch (Exception ex) {
                            _logger.warn(ex.getMessage());
                    }
            }
        _tracer.endCall(_source);
        return title;
    }
    
    /**
     * Reads the module as RDF/XML and returns the value of its first attribute whose definition
     * has dcterms:title as sameAs, or null when none has.
     */
    private String getModuleTitle(String moduleUrl, RestParams context) {
            ArtifactParams aparams = context.init(new ArtifactParams());
            aparams.setContentType(HttpContentTypes.RdfXml.getMimeType());
            aparams.setURI(moduleUrl);
            IServiceResponse response = IArtifactService.READ.create(aparams).execute();
            ServiceResponse r = (ServiceResponse)response;
            Model moduleModel = r.getAdapter(Model.class);
            ModuleParser mp = new ModuleParser();
            Module module = mp.fromModel(moduleModel, moduleUrl);
            List<Attribute> attrList = module.getAttrValList(); 
            // Attributes whose definition is unknown or has no sameAs are skipped.
            for (Attribute attr : attrList) {
                AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attr.getAttrDef());
                if (attrDef == null || attrDef.getSameAs() == null) {
                    continue;
                }
                String sameAs = attrDef.getSameAs();
                if (sameAs.equals(DCTerms.title.getURI())){
                    return attr.getAttrValue();
                }
            }
            return null;
    }

    /**
     * Retrieve the resource as a view if the resource is a view. Return null if we can't turn the resource into a View or the resource is
     * not a View.
     * 
     * @param params
     * @return
     */
    public View getResourceAsViewIfView(RestParams params) {
        // Returns a GridView only when the mapped URL is under the views service and the stored
        // resource has the View rdf:type of the XmlNamespaces.RRS30 namespace; every other
        // resource gives null.
        final String _source = Tracer.getSource(this, "getResourceAsViewIfView");
        _tracer.call(_source, new Object[] { params });
        try {
          if (!getMappedResourceUrl().startsWith(RRCConstants.Service.Views.getServiceURI().getFrontingServiceUrl())) {
            return null;
          }
          Resource viewRes = getInternalRequirement(params);
  
          StmtIterator listProperties = viewRes.listProperties(RDF.type);
  
          while (listProperties != null && listProperties.hasNext()) {
              Statement currentStatement = listProperties.next();
              Resource currentTypeResource = currentStatement.getResource();
  
              // The first matching type returns the view; other types are ignored.
              if (currentTypeResource.getURI().equals(XmlNamespaces.RRS30.getURL() + "View")) {
                  return new GridView(viewRes.getModel(), viewRes);
              }
          }
          return null;
        } finally {
          _tracer.endCall(_source);
        }
    }
    
    /**
     * Converts the given Materialized View URI to a View URI. The original "/materializedviews" is
     * transformed to "/views" in the path. The rest of the URI remains the same.
     * 
     * @param originalURI
     *            a non-null URI.
     * @return the converted URI.
     */
    public static URIUtil.ParsedURI convertMaterializedViewURIToViewURI(String originalURI) {
        // Plain substring replacement on the path only; the rest of the URI is kept. Example:
        // /rm/materializedviews/V1 becomes /rm/views/V1; a path without that segment is unchanged.
        URIUtil.ParsedURI parsedURI = URIUtil.parse(originalURI);
        URIUtil.ParsedURI newParsedURI = null;
        IPath originalPath = parsedURI.toPath();
        String newPath = originalPath.toString().replace("/materializedviews", "/views");
        newParsedURI = parsedURI.setPath(newPath);
        return newParsedURI;
    }
    
    /**
     * Converts the given URI to a Materialized View URI. The original "/views" is
     * transformed to "/materializedviews" in the path. The rest of the URI remains the same.
     * 
     * @param originalURI
     *            a non-null URI.
     * @return the converted URI.
     */
    public static URIUtil.ParsedURI convertViewURIToMaterializedViewURI(String originalURI) {
        // A path already in materialized form is unchanged, because /materializedviews does not
        // contain the substring /views. Example: /rm/views/V1 becomes /rm/materializedviews/V1.
        URIUtil.ParsedURI parsedURI = URIUtil.parse(originalURI);
        URIUtil.ParsedURI newParsedURI = null;
        IPath originalPath = parsedURI.toPath();
        String newPath = originalPath.toString().replace("/views", "/materializedviews");
        newParsedURI = parsedURI.setPath(newPath);
        return newParsedURI;
    }

    /**
     * True when the path, not the query, contains /materializedviews.
     */
    public static boolean isMaterializedViewURI(String uri) {
        URIUtil.ParsedURI parsedURI = URIUtil.parse(uri);
        return parsedURI.toPath().toString().contains("/materializedviews");
    }
    
    /**
     * Re-populate the user-defined properties of the request resource into the internal model.
     * 
     * @param retrievedResource The resource found in the type-mapped, fronted model.
     */
    protected Resource updateUserDefinedProperties(Resource retrievedResource) {
        // Rebuilds the user-defined attribute values of retrievedResource from the incoming OSLC
        // resource. User properties are first removed from the internal model; each incoming
        // predicate in the types namespace, directly or through a sameAs definition, is added as a
        // hasAttrVal node unless it is a system or well-known attribute. Resource values are
        // mapped from legacy to current URIs; workflow states are mapped through the workflow
        // definition's range.
        final String _source = Tracer.getSource(this, "updateUserDefinedProperties");
        _tracer.call(_source, new Object[] { retrievedResource });
        // clean up again just to be sure
        internalRequirementModel =
            RequirementCommandHelper.removeUserPropertiesInModel(internalRequirementModel,
                getMappedResourceUrl(), typeSystem);
        String typesNs = getTypesServiceUrl();
        StmtIterator listProperties = requirementResource.listProperties();
        while (listProperties.hasNext()) {
            Statement statement = listProperties.next();
            String namespace = statement.getPredicate().getNameSpace();
            // dcterms predicates and predicates without a namespace are skipped.
            if (namespace != null && !namespace.equals("http://purl.org/dc/terms/")) {
                Property typeUri = statement.getPredicate();
                String genericTypeDefinition = null;
                // Same sameAs rewrite as in populateArtifactResourceFromStatement, but without the
                // LinkType exclusion.
                if (!namespace.equals(typesNs)) {
                  // This could still be a custom property from rt namespace ...
                  // but if not, MappingService will just pass it on unchanged.
                  genericTypeDefinition = typeSystem.findGenericTypeDefinitionBySameAs(statement.getPredicate().toString(), null);
                  if (genericTypeDefinition != null && !typeSystem.isSystemAttribute(genericTypeDefinition)
                    && typeSystem.getWellKnownAttributeDefinition(genericTypeDefinition) == null
                    && typeSystem.getOSLCLinkType(genericTypeDefinition) == null
                    && typeSystem.getWellKnownLinkType(genericTypeDefinition) == null) {
                      namespace = genericTypeDefinition.substring(0, genericTypeDefinition.lastIndexOf("/") + 1);
                      typeUri =  internalRequirementModel.createProperty(genericTypeDefinition);
                  }
                }
                String mappedTypeUri = getCurrentFromLegacyUri(typeUri.getURI());
                if ((namespace != null) && (namespace.equals(typesNs))) {
                        // System and well-known attributes are skipped here.
                        if (!typeSystem.isSystemAttribute(mappedTypeUri)
                                        && typeSystem.getWellKnownAttributeDefinition(mappedTypeUri) == null) {
                            Resource hasAttrDefResource = internalRequirementModel
                                    .createResource();
                            retrievedResource.addProperty(
                                    RRMRequirements.hasAttrVal, hasAttrDefResource);
                            hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                                    internalRequirementModel
                                            .createResource(mappedTypeUri));
                            // Resource values are mapped from legacy to current URIs; literals are
                            // copied unchanged.
                            if (statement.getObject().isResource()) {
                                  String resourceValue = statement.getObject().asResource().getURI();
                                  String mappedResourceValue = getCurrentFromLegacyUri(resourceValue);
                                  hasAttrDefResource.addProperty(RDF.value, hasAttrDefResource.getModel().createResource(mappedResourceValue));
                            } else {
                                  hasAttrDefResource.addProperty(RDF.value,
                                          statement.getObject());
                            }
                        }
                } else if (namespace.contains("workflow")) {
                  // Workflow states get the same mapping as in
                  // populateArtifactResourceFromStatement: <state namespace>#name becomes
                  // <range>#name.
                  String objectNameSpace = statement.getObject().asResource().getNameSpace();
                  if (objectNameSpace != null && objectNameSpace.endsWith("#")) {
                    objectNameSpace = objectNameSpace.substring(0, objectNameSpace.length() -1);
                    String objectLocalName = statement.getObject().asResource().getLocalName();
                    // Only predicates whose sameAs resolved to a definition reach the mapping,
                    // since genericTypeDefinition stays null otherwise.
                    if (genericTypeDefinition != null && objectLocalName != null) {
                      AttributeDefinition wfType = (AttributeDefinition) (Object)
                        WorkflowTypeCache.getInstance().getWorkflowType(typeSystem.getProjectUrl(), genericTypeDefinition);
                      if (wfType != null && wfType.getRange() != null) {
                        Resource hasAttrDefResource = internalRequirementModel.createResource();
                        retrievedResource.addProperty(RRMRequirements.hasAttrVal,
                          hasAttrDefResource);
                        hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef,
                            internalRequirementModel.createResource(wfType.getUrl()));
                        hasAttrDefResource.addProperty(RDF.value, internalRequirementModel
                                .createResource(wfType.getRange() + "#" + objectLocalName));
                        RDFWriterUtil.serializeModelToString(internalRequirementModel);
                      }
                    }
                  }
                }
            }
        }
        _tracer.endCall(_source);
        return retrievedResource;
    }
    
    /**
     * Returns false when the unsupported link type list is non-empty and a link in the request
     * model has a type whose sameAs is in that list; true otherwise. An empty list skips the model
     * scan entirely.
     */
    public boolean hasValidIncommingOSLCLinks(RestParams context) {
        final String _source = Tracer.getSource(this, "hasValidIncommingOSLCLinks");
        _tracer.call(_source, new Object[] {context});
      
        boolean hasValidLinks = true;
        
        _tracer.debug("Using derived links rest service to get unsupported link types if opt in",
           owningContext);
        List<String> linksToAvoid = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(owningContext);
        if (linksToAvoid.size() > 0) {
          _tracer.debug(String.format("Processing %d unsupported link types", linksToAvoid.size()), new Object[0]);
          // Get internal base URI without the query parameters
          String convertedUri = convertViewURIToMaterializedViewURI(getOriginalResourceUrl()).toString();
          RestParams internalContext = context.copy(new RestParams());
          if (internalContext.getProjectContext() == null) {
            // The incoming request may not have provided the owning project context.
            internalContext.setProjectContext(OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(convertedUri, context));
          }
          LinkTypeCollection linkTypes = OSLCUtil.getAllLinkTypes(typeSystem);

          // Links are read from the request model for the resource's materialized-view URI.
          List<LinkValue> linksOnModel = OSLCUtil.getLinksOnModel(linkTypes, convertedUri, oslcModel);
          for (LinkValue modelLink : linksOnModel) {
              // Only supported link types can be used.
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
     * Makes the stored links of the resource match the links in the request model. Stored links
     * are read after indexing and without the global configuration; request links of unsupported
     * types, or already stored, are not created. If validation passes, the remaining request links
     * are created and stored links absent from the request are deleted; otherwise the request
     * fails as forbidden.
     */
    public void handleOSLCUpdatesToLinks(RestParams context) {
        final String _source = Tracer.getSource(this, "handleOSLCUpdatesToLinks");
        _tracer.call(_source, new Object[] {context});
        // Get internal base URI without the query parameters
        String convertedUri = convertViewURIToMaterializedViewURI(getOriginalResourceUrl()).toString();
        // Link reads and deletes use a copy of the request whose project context is filled from
        // the resource when the request lacks one.
        RestParams internalContext = context.copy(new RestParams());
        // The incoming request may not have provided the owning project context.
        if (internalContext.getProjectContext() == null) {
          internalContext.setProjectContext(OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(convertedUri, context));
        }
        
        List<LinkValue> linksForCreation = new ArrayList<LinkValue>();
        // The project's link types are loaded once, used both to read the request links and to
        // validate the new ones.
        LinkTypeCollection linkTypes = OSLCUtil.getAllLinkTypes(typeSystem);
        
        waitForIndexing();
        internalContext.setOSLCVersion(context.getOSLCVersion());
        // Query for all links on the resource, without the global configuration URI
        String tempGCUri = internalContext.getGlobalConfigurationUri();
        // The global configuration is cleared only for the link query and restored right after, so
        // the delete calls below still carry it.
        internalContext.setGlobalConfigurationUri(null);
        List<ClientLink> linksOnResource =
            OSLCUtil.getSourceLinksOnResource(internalContext,
                convertViewURIToMaterializedViewURI(getMappedResourceUrl()).toString());
        // Put it back again
        internalContext.setGlobalConfigurationUri(tempGCUri);
        // Get all links on the model (comparison model)
        List<LinkValue> linksOnModel =  OSLCUtil.getLinksOnModel(linkTypes, convertedUri, oslcModel);

        // Map legacy URIs to current ones for 06 aware repositories
        if (RepositoryVersion.is06Aware()) {
          // In repositories that are 06 aware, request link ends and types are mapped from legacy
          // to current URIs so they compare equal to stored links.
          for (LinkValue modelLink : linksOnModel) {
            modelLink.setLinkSource(getCurrentFromLegacyUri(modelLink.getLinkSource()));
            modelLink.setLinkTarget(getCurrentFromLegacyUri(modelLink.getLinkTarget()));
            modelLink.setLinkTypeUrl(getCurrentFromLegacyUri(modelLink.getLinkTypeUrl()));
          }
        }

        // Deletion below compares against all request links, so a request link of an unsupported
        // type still keeps an equal stored link.
        List<String> linksToAvoid = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(owningContext);
        // Don't create links for unsupported types.
        // Otherwise, create if the link is not already there.
        for (LinkValue modelLink : linksOnModel) {
            // A request link is created only when its type is not unsupported and no equal stored
            // link exists.
            if (((modelLink.getLinkTypeSameAs() != null) && linksToAvoid.contains(modelLink.getLinkTypeSameAs())) ||
                containsLink(linksOnResource, modelLink))
                 continue;
            linksForCreation.add(modelLink);
        }

        // Validate the links to create; invalid link requests fail.
        if (OSLCUtil.validateLinkChanges(internalContext, linkTypes, linksForCreation)) {
            // Create links not there already
            for (LinkValue link : linksForCreation) {
              // Links are created from the resource's materialized-view URI with the original
              // request's project, configurations and change set.
              OSLCUtil.createLink(convertViewURIToMaterializedViewURI(getMappedResourceUrl()).toString(),
                    link.getLinkTarget(), link.getLinkLabel(), link.getLinkTypeUrl(),
                    context.getProjectContext(), context.getConfigurationUri(),
                    context.getGlobalConfigurationUri(), context.getMappingChangeSet(), context.getURI());
            }
            // Delete links that are no longer in the model
            for (ClientLink existingLink : linksOnResource) {
                // Stored links without an equal request link are deleted through the copied
                // request context.
                if (!containsLink(linksOnModel, existingLink)) {
                    OSLCUtil.deleteLink(internalContext, existingLink.getAbout());
                }
            }
            _tracer.endCall(_source);
            return;
        }
        // Reached only when validation fails; at that point no link has been created or deleted.
        throw RRSException.newMethodForbiddenException(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Error_Invalid_Link_Request_Failed_To_Validate);
    }


    /**
     * True when any stored link equals the request link, by LinkValue.equals; the whole list is
     * scanned.
     */
    public boolean containsLink(List<ClientLink> existingLinks, LinkValue modelLink) {
        boolean isPresent = false;
        for (ClientLink existingLink : existingLinks) {
            if (modelLink.equals(existingLink)) {
                isPresent = true;
            }
        }
        return isPresent;
    }
    
    /**
     * Mirror check: true when the stored link equals any request link.
     */
    public boolean containsLink(List<LinkValue> modelLinks, ClientLink existingLink) {
        boolean isPresent = false;
        for (LinkValue modelLink : modelLinks) {
            if (modelLink.equals(existingLink)) {
                isPresent = true;
            }
        }
        return isPresent;
    }
    
    protected Tracer getTracer() {
      return _tracer;
    }
    
    /**
     * Maps an artifact format name, the part after '#', to a publish-service path segment.
     * Example: a name resolving to Text gives text and one resolving to Module gives modules;
     * names that do not resolve, or formats without a case here, give resources.
     */
    private String convertArtifactFormatToPublishSchema(String artFormat) {
    	String pSchema = "resources";
     
    	//Get pub artifact format
    	RRMType.ArtifactFormats pubArtFormat = RRMType.ArtifactFormats.findArtifactFormat(artFormat);
    	if (pubArtFormat == null) {
    		return pSchema; 		
    	}
    	_tracer.debug("Using artifact format: " + artFormat, new Object[0]);
    	switch (pubArtFormat) {
			case Text: pSchema = "text"; break;
			case Collection: pSchema = "collections"; break;
			case Sketch: pSchema = "uisketches"; break;
			case ScreenFlow: pSchema = "screenflows"; break;
			case Storyboard: pSchema = "storyboards"; break;
			case BusinessProcessDiagram: pSchema = "processes"; break;
			case UseCaseDiagram: pSchema = "usecasediagrams"; break;			
			case Module: pSchema = "modules"; break;
			default:
    	}
    	_tracer.debug("Artifact format " + artFormat + 
    			", converted to publish schema " + pSchema, new Object[0]);
    	return pSchema;
    }

    /**
     * Builds the publish-service URL. For a materialized view it passes the last path segments of
     * the view URI, its scope module and the project context as viewURI, moduleURI and projectURI;
     * any missing part returns the empty string, which internalGet answers with 406. Otherwise the
     * artifact format picks the schema, e.g. a Text artifact at .../resources/R1 gives <front-side
     * URL>/publish/text?resourceURI=R1.
     */
    private String getPublishServiceURL(RestParams context, boolean isMaterializedview) {
    	String pubURI = "";
        URIUtil.ParsedURI pURI = context.getURI();
        _tracer.debug("Original request " + pURI, new Object[0]);
        
        if (isMaterializedview) {
        	_tracer.debug("Working with a MaterializedView", new Object[0]);
        	//get view from context
        	View view = getResourceAsViewIfView(context);
        	if (view == null) {
                _tracer.debug("Unable to get view from request", new Object[0]);
                return pubURI;
            }
        	
        	//get module from view
        	String moduleURI = view.getScopeArtifactInstance();
        	if (CharUtil.isNullOrBlank(moduleURI)) {
                _tracer.debug("Unable to get module from view", new Object[0]);
                return pubURI;
            }
        	// Only the last path segment of the module URI is passed, e.g. .../resources/M5 gives
        	// M5.
        	moduleURI = moduleURI.substring(moduleURI.lastIndexOf("/") + 1);

        	//get project from context
        	String projectURI = context.getProjectContext();
        	if (CharUtil.isNullOrBlank(projectURI)) {
                _tracer.debug("Unable to get project context from request", new Object[0]);
                return pubURI;
            }
        	// The project is likewise reduced to its last path segment.
        	projectURI = projectURI.substring(context.getProjectContext().lastIndexOf("/") + 1);
        	
        	//view, module and project URI for materialized view
        	pubURI = Config.getInstance().getRDMFrontSideURL() + "/publish/resources?viewURI=" + 
            pURI.path.substring(pURI.path.lastIndexOf("/") + 1) + "&projectURI=" + projectURI
            + "&moduleURI=" + moduleURI;
           
        } else {
        	
           // The format's fragment after '#' selects the schema; with no format the empty name is
           // passed.
           String artFormat = getArtifactType(context);
           if (artFormat != null) {
        	   artFormat = artFormat.substring(artFormat.lastIndexOf("#")+1);
           } else {
        	   artFormat = "";
           }
           String pubSchema = convertArtifactFormatToPublishSchema(artFormat);
           pubURI = Config.getInstance().getRDMFrontSideURL() + "/publish/" + pubSchema + "?resourceURI=" + pURI.path.substring(pURI.path.lastIndexOf("/") + 1);
        }
    	_tracer.debug("Converted to publish services URL " + pubURI, new Object[0]);
    	return pubURI;
    }
    
    /**
     * Accepts a Link header only if one ';'-separated part contains the POX profile URI and a part
     * has rel= followed by text containing profile. Example: <POX profile URI>; rel="profile"
     * passes, while the same URI with rel="type" fails. A blank header fails.
     */
    private boolean isValidLinkHeader(RestParams context) {
    	String linkHeaderValue = context.getLink();
    	if (CharUtil.isNullOrBlank(linkHeaderValue)){
    		return false;
    	}
        
        // requires the POX profile and a rel=profile parameter
        boolean serviceProfileValid = false;
        boolean profileValid = false;
        
        String [] values = linkHeaderValue.split(";");
        for (String val : values) {
        	if(val.contains("http://galbenia.net/ns/profile#POX")) {
        		serviceProfileValid = true;
        	}
        	if (val.contains("rel="))
        	{
        		// Only the text after rel= in the same part is searched, so rel="profile"
        		// qualifies.
        		String relValue = val.substring(val.indexOf("rel=") + 4);
        		
        		if (relValue.contains("profile")) {
        			profileValid = true;
        		}
        	}
        	
        	if (serviceProfileValid && profileValid) {
        		break;
        	}
        }
        
        
        if (serviceProfileValid && profileValid) {
        	return true;
        }
        return false;
    }
    
    /**
     * The project area service is fetched once from the Activator and shared by all instances;
     * access is synchronized.
     */
    private static IProjectAreaService projectAreaService = null;
    private static synchronized IProjectAreaService projectAreaService() {
      if (projectAreaService == null) {
        projectAreaService = Activator.getInstance().getService(IProjectAreaService.class);
      }
      return projectAreaService;
    }
    
    /**
     * Runs the DELETE inside a mapping change set in the same way as doPut, with the delete change
     * set description, and traces and rethrows failures the same way.
     */
    @Override
    public IServiceResponse doDelete(final RestParams context) {
        try {
            //Set restparams for second call used to simulate MC
            final RestParams toSend = (RestParams) context.copy(new RestParams());
            toSend.setMappingChangeSetDescription(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCDELName);
            
            //Set fake Service Exchange for first MC call
            final FakeContext fake = FakeContext.fakeContext(toSend);
            
            try {
                IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
                IMappingChangesetExecutor<IServiceResponse> mappingCS = new MappingChangeSetExecutor(
                    mappingService, fake);
        
                Callable<IServiceResponse> executeOSLCInternalDel = new Callable<IServiceResponse>()
                {
                    @Override
                    public IServiceResponse call() throws Exception {
                        // The change set id is copied from the fake context when the executor
                        // invokes the callable, before the parent's delete runs.
                        toSend.setMappingChangeSet((String) fake.getParams()
                            .internalGetParameter("vvc.mapping.changeset"));
                        return internalDel(toSend);
                    }
                };
                return mappingCS.execute(executeOSLCInternalDel);
            } catch (Exception e) {
                throw RMThrowables.propagate(e);
            }
        }
        catch (Exception e) {
            _tracer.traceError();
            throw RMThrowables.propagate(e);
        }
    }
    
    /**
     * Delegates to the parent handler with the copied request, which already carries the change
     * set id.
     */
    private IServiceResponse internalDel(RestParams context) {
        return super.doDelete(context);
    }
}

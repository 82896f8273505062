/*
 * Chooses and prepares the compact-rendering object (an ICompactResourceInfo) for one resource URI
 * or for many. A static registry, filled once by the static initializer, maps URI path segments,
 * content types, RDF types, artifact formats and object type roles to info classes, or to a
 * factory for RDF types. For a single request, getCompactInfo(boolean, CompactParams) first
 * settles the configuration on the context; getCompactInfoAttempt then tries external URIs, the
 * URI segment, the described graph's dcterms format, the RDF type and finally a NullCompactInfo.
 * getCompactInfos runs the same chain for many URIs but describes them in one query, plus one more
 * for bound artifacts. Each non-null info handed back has had initialize called with the graphs
 * and context.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ListMultimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.loader.DataLoader;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CompactResourceInfoProvider {

    /**
     * Generic info class shared by many content types below; the invalid-configuration path also
     * builds this class directly.
     */
    private static final Class<? extends ICompactResourceInfo> DEFAULT_RESOURCE_RENDERER = ResourceCompactInfo.class;

    /**
     * One stateless factory instance is registered for both artifact RDF types; it resolves an
     * object type role first and an artifact format second.
     */
    private static final ICompactResourceInfoFactory ARTIFACT_FACTORY = new ArtifactCompactResourceInfoFactory();

    /**
     * Keyed by the first path segment after the front-side URL and a slash, so "<front>/views/x"
     * looks up "views". These maps are written only in the static initializer and only read after
     * that.
     */
    private static final Map<String, Class<? extends ICompactResourceInfo>> BY_URI = new HashMap<String, Class<? extends ICompactResourceInfo>>();
    /**
     * Keyed by a bare mime type, without parameters, matching what getContentType returns.
     */
    private static final Map<String, Class<? extends ICompactResourceInfo>> BY_CONTENT_TYPE = new HashMap<String, Class<? extends ICompactResourceInfo>>();
    /**
     * Keyed by the full RDF type URI string, compared exactly against the string form of each
     * rdf:type object.
     */
    private static final Map<String, ICompactResourceInfoFactory> BY_RDF_TYPE = new HashMap<String, CompactResourceInfoProvider.ICompactResourceInfoFactory>();
    /**
     * Consulted only through the artifact factory, and only when no object type role gave a
     * renderer.
     */
    private static final Map<ArtifactFormats, Class<? extends ArtifactCompactInfo>> BY_ARTIFACT_FORMAT = new HashMap<ArtifactFormats, Class<? extends ArtifactCompactInfo>>();
    /**
     * Holds the roles that take precedence over the artifact format; getObjectTypeRole also uses
     * its keys to filter a type's roles.
     */
    private static final Map<String, Class<? extends ArtifactCompactInfo>> BY_OBJECT_TYPE_ROLE = new HashMap<String, Class<? extends ArtifactCompactInfo>>();

    static {

        registerUri("projects", ProjectCompactInfo.class); //$NON-NLS-1$
        registerUri("components", ComponentCompactInfo.class); //$NON-NLS-1$
        registerUri("reviews", ReviewCompactInfo.class); //$NON-NLS-1$
        registerUri("materializedviews", ModuleMaterializedViewCompactInfo.class); //$NON-NLS-1$
        // Both segments share one class, so module views and materialized views render the same
        // way.
        registerUri("views", ModuleMaterializedViewCompactInfo.class); //$NON-NLS-1$
        
        // The segment comes from the configurations service's fronting name, so it follows
        // whatever that constant resolves to.
        registerUri(RRCConstants.Service.RmConfigurations.getFrontingName(), RMConfigurationCompactInfo.class);

        // The single-comment and comment-collection types both map to the comment info.
        registerContentType(HttpContentTypes.RRCComment, CommentCompactInfo.class);
        registerContentType(HttpContentTypes.RRCComments, CommentCompactInfo.class);
        
        registerContentType(HttpContentTypes.RRCReview, ReviewCompactInfo.class);

        // All these content types render with the generic class; an exact content-type hit here
        // means the RDF-type factory and its artifact-format classes are never reached.
        registerContentType(HttpContentTypes.RRCPart, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCGlossary, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCCollection, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCScreenFlow, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCActor, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCUseCase, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCStoryboard, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCTerm, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCRichText, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCRequirement, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCSketch, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCUseCaseDiagram, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCBusinessProcessDiagram, DEFAULT_RESOURCE_RENDERER);
        registerContentType(HttpContentTypes.RRCSimpleFlowDiagram, DEFAULT_RESOURCE_RENDERER);

        // Both artifact RDF types go to the same factory; a resource carrying either type is
        // rendered as an artifact.
        registerRdfType("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement", ARTIFACT_FACTORY); //$NON-NLS-1$
        registerRdfType(RRMRequirements.artifactType.getURI(), ARTIFACT_FACTORY);

        // A later registration with the same key would replace an earlier one, since each register
        // method is a plain map put.
        registerArtifactFormat(ArtifactFormats.Text, TextCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Collection, CollectionCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Module, ModuleCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.WrapperResource, WrapperResourceCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Glossary, GlossaryCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Term, TermCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Document, DocumentCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Sketch, SketchCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Part, PartCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.ScreenFlow, ScreenFlowCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Storyboard, StoryboardCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.BusinessProcessDiagram, BusinessProcessDiagramCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.SimpleFlowDiagram, SimpleFlowDiagramCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.UseCaseDiagram, UseCaseDiagramCompactInfo.class);
        registerArtifactFormat(ArtifactFormats.Diagram, DiagramCompactInfo.class);

        // The glossary-term role maps to the same class as the Term format, so a term is
        // recognized by its role even when its format says otherwise.
        registerObjectTypeRole(RRMType.objectTypeRolesGlossaryTerm.getURI(), TermCompactInfo.class);
    }

    /**
     * Get the summary/normal info using just the context
     * 
     * @param summaryOnly
     * @param context
     * @return the info
     */
    public static ICompactResourceInfo getCompactInfo(boolean summaryOnly, CompactParams context) {
        URIUtil.ParsedURI parsedUri = context.getURI();
        // All query parameters of the incoming request, used below only to read a configuration
        // URI.
        ListMultimap<String, String> queryParamsMap = parsedUri.getAllParams();
        
        String configuration = null;
        // When both parameters are present, oslc_config.context wins; only the first value of the
        // chosen parameter is used.
        if (queryParamsMap.containsKey("oslc_config.context")) { //$NON-NLS-1$
          configuration = queryParamsMap.get("oslc_config.context").get(0); //$NON-NLS-1$
        } else if(queryParamsMap.containsKey("vvc.configuration")) { //$NON-NLS-1$
          configuration =  queryParamsMap.get("vvc.configuration").get(0); //$NON-NLS-1$
        }
                
        // The base request URI, without its query string, becomes the concept URI and is what the
        // resolution below works on.
        String uri = CompactRenderer.getBaseRequestURI(parsedUri);
        context.setConceptUri(uri);
        
        // Set to true only when a configuration taken from the query is confirmed as a global
        // configuration.
        boolean isGlobalConfiguration = false;
        
        //review URIs are resolved without a configuration.
        //Component URIs are re-written to component/project uris using the default configuration.
        if (uri.contains("/review")) {
          // Any configuration already on the context is cleared here, and a configuration from the
          // query is ignored as well.
          context.setConfigurationUri(null);
        } else if (context.getConfigurationUri() == null && context.getURI().toString().contains("components")) {
        	// This branch tests the full request URI, query included, for "components"; the
        	// component resource URI and the project context feed the default-configuration
        	// lookup.
        	String componentUri = ComponentProjectUris.componentResourceUriFromComponentProjectUri(uri);
        	
        	RestParams rp = new RestParams();
            rp.setProjectContext(uri);
            rp.setComponent(componentUri);
            String defaultConfig = ((IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class)).getDefaultProjectConfiguration(rp);
        	context.setConfigurationUri(defaultConfig);
        			 
        } else if (context.getConfigurationUri() == null && context.getURI().toString().contains("/cm/component/")) {
        	// A component URI has no project part, so the configuration cache service supplies its
        	// associated project area, from which the component project URI is built.
        	String componentUri = context.getURI().toString(); 
        	IConfigurationCacheService rmVvc = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        	String projectContext = 	rmVvc.getAssociatedContext(context.getURI().toString());
        	
        	//creating projectUri from componentUri
        	String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectContext,
					componentUri);
        	//change the context uri from componentUri to componentProjectUri
        	context.setURI(componentProjectUri);
        	// The local uri must follow the rewrite, because the final lookup below receives uri
        	// rather than the context URI.
        	uri = componentProjectUri;
        	context.setComponent(componentUri);
        	
        	RestParams rp = new RestParams();
            rp.setProjectContext(componentProjectUri);
            rp.setComponent(componentUri);
            // Same default lookup as the branch above, but keyed by the rebuilt component project
            // URI.
            String defaultConfig = ((IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class)).getDefaultProjectConfiguration(rp);        		
            context.setConfigurationUri(defaultConfig);
        } else if(context.getConfigurationUri() == null) {
            // With no configuration on the context and none in the query, the default
            // configuration is looked up from RestParams filled from the context.
            if(configuration == null) {
                //Find the default configuration and set it into the params
                VersionRequestUtils versionRequestUtils = new VersionRequestUtils(); 
                String defaultConfiguration = versionRequestUtils.findDefaultConfiguration(context.copy(new RestParams()));
                context.setConfigurationUri(defaultConfiguration);
            } else {
                //a configuration from the query must be a valid global configuration
                context.setConfigurationUri(configuration);
                
                IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().
                        getService(IGlobalConfigurationService.class);
                // An absent Optional counts as not global, the same as an explicit false.
                Optional<Boolean> isValidGc = gcService.isGlobalConfigationUri(configuration);
                
                if (isValidGc.isPresent() && isValidGc.get()) {
                    isGlobalConfiguration = true;
                }
                
                // An unconfirmed configuration ends resolution at once: no describe is made and
                // the info carries the full request URI, no graphs and no content type, with large
                // set to true.
                if(!isGlobalConfiguration) {
                    //return an empty resource info for an invalid configuration
                    ResourceCompactInfo compactInfo = new ResourceCompactInfo();
                    compactInfo.initialize(summaryOnly, true, parsedUri.toString(), null, null, null, context, null);
                    compactInfo.setUri(parsedUri.toString());
                    return compactInfo;
                }
            }
        }
        // Read from the context URI, which the component branch above may have replaced.
        String revision = context.getURI().getFirstParamValue("revision"); //$NON-NLS-1$
        String hover = context.getURI().getFirstParamValue("hover"); //$NON-NLS-1$
        // hover=large in any letter case selects the large rendering; a missing hover gives the
        // normal size.
        boolean large = hover != null && hover.equalsIgnoreCase("large"); //$NON-NLS-1$
        return getCompactInfo(summaryOnly, large, context, uri, revision);
    }

    public static List<ICompactResourceInfo> getCompactInfo(
            boolean summaryOnly, boolean large, CompactParams context, Collection<String> uris) {
        // Each URI is resolved on its own with a null revision, so this costs one describe per
        // URI, unlike getCompactInfos.
        List<ICompactResourceInfo> list = new ArrayList<ICompactResourceInfo>();
        for(String resource : uris){
            ICompactResourceInfo info = getCompactInfo(summaryOnly, large, context, resource);
            if (info != null) {
                list.add(info);
            }
        }
        // ICompactResourceInfo must therefore be Comparable; a resource whose describe returned
        // nothing is left out of the list.
        Collections.sort(list);
        return list;
    }

    public static ICompactResourceInfo getCompactInfo(boolean summaryOnly, boolean large,
            CompactParams context, String resource) {
        // Passes a null revision, so no revision is requested.
        return getCompactInfo(summaryOnly, large, context, resource, null);
    }

    public static ICompactResourceInfo getCompactInfo(boolean summaryOnly, boolean large,
            CompactParams context, String requestURI, String revision)
    {
        return getCompactInfoAttempt(summaryOnly, large, context, requestURI, revision);
    }

    //NOTE: similar code in getCompactInfos; consider merge
    private static ICompactResourceInfo getCompactInfoAttempt(boolean summaryOnly, boolean large,
            CompactParams context, String requestURI, String revision) {

        // Timing detail is recorded only when the performance logger is enabled.
        PerfLog perfLog = PerfLog.getInstanceForLogger(DataLoader.perfLoggerDL, "getCompactInfoAttempt"); //$NON-NLS-1$
        if(perfLog.isEnabled()){
            perfLog.setUriOrDetailedContext("(summary=" + summaryOnly + ", large=" + large + ", context, req=" + requestURI + ", rev=" + revision + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            perfLog.startTiming();
        }
        // The finally block runs on every exit, including the early null returns and any exception
        // from describing or instantiating.
        try {
            String contentType = null;
            Model resourceGraph = null;
            Model boundResourceGraph = null;
            ICompactResourceInfo compactInfo = null;

            String boundURI = null;
            Object info;

            //external resources don't need a model lookup
            if (ExternalCompactInfo.isExternalURI(requestURI)) {
                perfLog.setExtraMsg("externalResource"); //$NON-NLS-1$
                info = new ExternalCompactInfo();
            } else {

                //shortcut: skip the front side look up if the url has a known shape.
                info = getRendererBasedUponUri(requestURI);
                // Null means the URI is not under the front-side URL or its first segment is not
                // registered.
                if(info == null){

                    //describe the resource via the front server
                    resourceGraph = DataLoader.describeResource(context, requestURI, revision);
                    
                    //an empty graph may still be a comment, which needs a second request
					if (resourceGraph != null && resourceGraph.isEmpty()) {
						// The owning service comes from the URI's resource mapping; only URIs
						// owned by the comments service get the second request.
						IRRSResourceMapping mapping = Activator.getInstance().getService(IServiceInfoRegistry.class).getResourceMapping(requestURI);
						String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
						if (associatedServiceName.equals(RRCConstants.Service.Comments.getFrontingName())) {
							// might be a real comment, might not; another unversioned request finds out
							context.setDontVersion(true);
							// The flag set just above and this user-data entry stay on the shared
							// context afterwards, so the bound-artifact describe below sees them
							// too.
							context.setUserData(requestURI, null);
							Model commentGraph = DataLoader.describeResource(context, requestURI, revision);
							// A null second graph makes the whole result null; a comment graph
							// that is not for a review leaves the empty first graph in place.
							if(commentGraph == null){
								return null;
							} else if (CommentsHelper.commentIsForReview(commentGraph)){
								// it was a comment but one for a review
								resourceGraph = commentGraph;
							}
						}
					} else if (resourceGraph == null) {
						// A failed describe yields null, which the list variant drops.
						return null;
					}

					// When the request resource names a bound artifact, format and RDF-type
					// lookups below use the bound resource instead (see getResource).
					boundURI = getBoundArtifact(resourceGraph, requestURI);

                    //fetch the bound resources description
                    if (boundURI != null) {
                        perfLog.setExtraMsg("incBoundArtifact"); //$NON-NLS-1$
                        // The bound artifact is described without a revision; if that fails the
                        // whole result is null.
                        boundResourceGraph = DataLoader.describeResource(context, boundURI);
                        if(boundResourceGraph == null){
                            return null;
                        }
                    }
                    // Null when the resource has no format and the URI does not contain "comment".
                    contentType = getContentType(resourceGraph, boundResourceGraph, requestURI, boundURI);

                    //properties that fall out allow sub classes to fine tune their output.
                    info = getRendererBasedUponContentType(contentType);

                    if (info == null) {
                        //start with re.type e.g. http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement
                        info = getRendererBasedUponRdfType(resourceGraph, boundResourceGraph, requestURI, boundURI, context.getConfigurationUri());
                        
                        //component project URIs fall back to the component renderer
                        if(info == null && requestURI.contains("components")){
                        	// The context is switched to the component and its project area before
                        	// the component renderer is made.
                        	String componentURi = ComponentProjectUris.componentResourceUriFromComponentProjectUri(requestURI);
                        	String projectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(requestURI);
                        	context.setComponent(componentURi);
                        	context.setProjectContext(projectUri);
                        	
                        	// Uses the same class as the "components" URI segment.
                        	info = createInstance(BY_URI.get("components")); //$NON-NLS-1$
                        }
                        

                        //fallback to some plain jane null compact info
                        if (info == null) {
                            info = new NullCompactInfo(requestURI);
                        }
                    }
                }
            }

            // Every branch above assigns an ICompactResourceInfo; for external and URI-segment
            // matches the graphs, bound URI and content type are all null.
            ICompactResourceInfo castInfo = (ICompactResourceInfo)info;
            // The revision is set on the info before initialize is called.
            castInfo.setRevision(revision);
            castInfo.initialize(summaryOnly, large, requestURI, boundURI, resourceGraph, boundResourceGraph, context, contentType);
            perfLog.endTiming();
            return castInfo;
        } finally {
            perfLog.endTiming("failed"); //$NON-NLS-1$
        }
    }

    /**
     * Walks rdf:type statements in the model's iteration order; the first registered type whose
     * factory returns non-null wins. The last parameter carries the configuration URI.
     */
    private static ICompactResourceInfo getRendererBasedUponRdfType(Model resourceGraph, Model boundResourceGraph, String requestURI, String boundURI, String context) {

        Resource resource = getResource(resourceGraph, boundResourceGraph, requestURI, boundURI);

        ICompactResourceInfo compactInfo = null;
        // Types are read from the bound artifact's resource when one exists, otherwise from the
        // request resource.
        StmtIterator typeStatements = resource.listProperties(RDF.type);
        while (typeStatements.hasNext()) {
            Statement rdfTypeStmt = typeStatements.nextStatement();
            String rdfType = rdfTypeStmt.getObject().toString();

            ICompactResourceInfoFactory factory = BY_RDF_TYPE.get(rdfType);
            if (factory != null) {
                // The artifact factory never returns null, so a match on either registered
                // artifact type ends the search.
                compactInfo = factory.create(rdfType, resourceGraph, resource, context);
                if (compactInfo != null) {
                    break;
                }
            }
        }
        return compactInfo;
    }

    private static String getContentType(Model artifactResourceGraph, Model boundResourceGraph, String requestURI, String boundURI) {
        // Reads the dcterms format property; its value must be a literal, since getString is used
        // on it.
        String elementName = "http://purl.org/dc/terms/format"; //$NON-NLS-1$

        Resource resource = getResource(artifactResourceGraph, boundResourceGraph, requestURI, boundURI);

        Property formatProp = resource.getModel().createProperty(elementName);
        Statement formatStmt = resource.getProperty(formatProp);
        if (formatStmt != null) {
            String format = formatStmt.getString();
            // Keeps only the part before the first semicolon, so "text/html;charset=UTF-8" gives
            // "text/html".
            String [] contentTypeSegments = format.split(";"); //$NON-NLS-1$
            return contentTypeSegments[0];
        }

        //without a format, a comment request gets the comment content type inferred from its URI
        if(requestURI.contains("comment")) { //$NON-NLS-1$
            return HttpContentTypes.Comment.getMimeType();
        }

        // A null content type finds nothing in the HashMap, so the caller goes on to the RDF-type
        // lookup.
        return null;
    }

    static interface ICompactResourceInfoFactory {
        /**
         * Builds an info for a matched RDF type; the last argument is the configuration URI used
         * to resolve the project type system.
         */
        ICompactResourceInfo create(String rdfType, Model artifactResourceGraph, Resource resource, String context);
    }

    /**
     * Prefers the bound artifact's resource in its own graph; the request resource in the artifact
     * graph is used otherwise.
     */
    public static Resource getResource(Model artifactResourceGraph, Model boundResourceGraph, String requestURI, String boundURI) {

        Resource resource = null;
        if (boundResourceGraph != null && boundURI != null) {
            resource = boundResourceGraph.getResource(boundURI);
        }

        //which is null when there is no bound artifact
        if (resource == null) {
            resource = artifactResourceGraph.getResource(requestURI);
        }
        return resource;
    }

    /**
     * Returns the URI of the request resource's bound-artifact value, or null without one; the
     * value must be a resource.
     */
    private static String getBoundArtifact(Model resourceGraph, String requestURI) {
        Resource resource = resourceGraph.getResource(requestURI);
        Statement boundArtifactStmt = resource.getProperty(RRMModules.boundArtifact);
        if (boundArtifactStmt != null) {
            return boundArtifactStmt.getResource().getURI();
        } else {
            return null;
        }
    }

    private static ICompactResourceInfo getRendererBasedUponUri(String uri) {
        // If the front-side URL is "<front>", the request "<front>/projects/x" yields segment
        // "projects". A URI with no slash after the segment, such as "<front>/projects", yields
        // null.
        String rdmPrefix = Config.getInstance().getRDMFrontSideURL() + "/"; //$NON-NLS-1$
        if (uri.startsWith(rdmPrefix)) {
            String uriPart = uri.substring(rdmPrefix.length());
            int slashIdx = uriPart.indexOf("/"); //$NON-NLS-1$
            if (slashIdx >= 0) {
                uriPart = uriPart.substring(0, slashIdx);
                return createInstance(BY_URI.get(uriPart));
            }
        }
        return null;
    }

    private static ICompactResourceInfo getRendererBasedUponContentType(String contentType) {
        // Each call builds a fresh instance; a null or unknown content type gives null.
        return createInstance(BY_CONTENT_TYPE.get(contentType));
    }

    private static ArtifactCompactInfo getRendererBasedUponObjectTypeRole(String objectTypeRole) {
        // The casts hold because these two maps only accept ArtifactCompactInfo subclasses.
        return (ArtifactCompactInfo)createInstance(BY_OBJECT_TYPE_ROLE.get(objectTypeRole));
    }

    private static ArtifactCompactInfo getRendererBasedUponArtifactFormat(ArtifactFormats artifactFormat) {
        return (ArtifactCompactInfo)createInstance(BY_ARTIFACT_FORMAT.get(artifactFormat));
    }

    private static void registerUri(String uriSegment, Class<? extends ICompactResourceInfo> compactInfoClass) {
        BY_URI.put(uriSegment, compactInfoClass);
    }

    private static void registerContentType(HttpContentTypes contentType, Class<? extends ICompactResourceInfo> compactInfoClass) {
        BY_CONTENT_TYPE.put(contentType.getMimeType(), compactInfoClass);
    }

    private static void registerRdfType(String rdfType, ICompactResourceInfoFactory compactInfoFactory) {
        BY_RDF_TYPE.put(rdfType, compactInfoFactory);
    }

    private static void registerArtifactFormat(ArtifactFormats artifactFormat, Class<? extends ArtifactCompactInfo> compactInfoClass) {
        BY_ARTIFACT_FORMAT.put(artifactFormat, compactInfoClass);
    }

    private static void registerObjectTypeRole(String string, Class<? extends ArtifactCompactInfo> compactInfoClass) {
        BY_OBJECT_TYPE_ROLE.put(string, compactInfoClass);
    }

    /**
     * Builds a new instance through the no-argument constructor on every call, so infos are never
     * shared between requests. Any reflective failure is rethrown unchecked, and a null class
     * gives null.
     */
    private static ICompactResourceInfo createInstance(Class<? extends ICompactResourceInfo> clazz) {

        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Resolution order is object type role, then artifact format, then TextCompactInfo, so create
     * never returns null.
     */
    static class ArtifactCompactResourceInfoFactory implements ICompactResourceInfoFactory {

        @Override
        public ICompactResourceInfo create(String rdfType, Model artifactResourceGraph, Resource resource, String configuration) {
            String objectTypeRole = getObjectTypeRole(resource, configuration);
            ArtifactCompactInfo renderer = getRendererBasedUponObjectTypeRole(objectTypeRole);
            if (renderer == null) {
                ArtifactFormats artifactFormat = getArtifactFormat(resource);
                renderer = getRendererBasedUponArtifactFormat(artifactFormat);
            }
            return renderer == null ? new TextCompactInfo() : renderer;
        }

        private String getObjectTypeRole(Resource resource, String configuration) {
        	String typeSystemContext = null;
            // A resource without an oslc_config:component value throws here; the exception passes
            // out of getCompactInfoAttempt and the list methods uncaught.
            if (resource.hasProperty(OslcConfig.component)) {
              	
            	typeSystemContext = resource.getPropertyResourceValue(OslcConfig.component).getURI(); 
            	}
        	else {
              // the type system context is taken from the oslc_config:component triple,
              // so a resource without it cannot be resolved
        		throw new RuntimeException("Components enabled but type resource did not have oslc_config:component triple.");
            }
            
            // Without an ofType link, or when the type system does not know the type or it lists
            // no roles, the result is null and the format decides.
            Statement ofTypeStmt = resource.getProperty(RRMRequirements.ofType);
            if (ofTypeStmt == null)
                return null;
            String artifactTypeUri = ofTypeStmt.getResource().getURI();
             
            // The type system is looked up per component and configuration, so the same type URI
            // can carry different roles in different configurations.
            IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(typeSystemContext, configuration);
            
            ObjectType artifactType = typeSystem.getObjectType(artifactTypeUri);
            if (artifactType == null)
                return null;
            List<String> objectTypeRoles = artifactType.getObjectTypeRoles();
            if (objectTypeRoles == null)
                return null;
            // Roles are checked in the order the type lists them; the first one with a registered
            // renderer is returned.
            for (String objectTypeRole : objectTypeRoles) {
                if (BY_OBJECT_TYPE_ROLE.containsKey(objectTypeRole)) {
                    return objectTypeRole;
                }
            }
            return null;
        }

        /**
         * Takes the fragment after the last '#' of the format URI, so "...#Text" gives "Text" for
         * findArtifactFormat. A literal value or a URI without '#' gives null, which leads to the
         * TextCompactInfo fallback.
         */
        private ArtifactFormats getArtifactFormat(Resource resource) {
            Statement artifactFormatStmt = resource.getProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty());
            if (artifactFormatStmt != null) {
                RDFNode object = artifactFormatStmt.getObject();
                if (object.isURIResource()) {
                    String uri = artifactFormatStmt.getResource().getURI();
                    int idx = uri.lastIndexOf("#"); //$NON-NLS-1$
                    if (idx >= 0) {
                        return ArtifactFormats.findArtifactFormat(uri.substring(idx + 1));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Batch version of the resolution chain: no empty-comment retry, no component fallback and no
     * revision. The result map is keyed by request URI, so a repeated URI keeps only its last
     * info.
     */
    public static Map<String, ICompactResourceInfo> getCompactInfos(boolean summaryOnly, boolean large, CompactParams context, Collection<String> requestURIs) {
        PerfLog perfLog = PerfLog.getInstanceForLogger(DataLoader.perfLoggerDL, "getCompactInfos"); //$NON-NLS-1$
        // A Hashtable rejects null keys and values, so every request URI must be non-null.
        Map<String,ICompactResourceInfo> compactInfos = new Hashtable<String, ICompactResourceInfo>();
        if (!requestURIs.isEmpty()) {
            String contentType = null;

            perfLog.startTiming();
            // All request URIs are described together in one query, giving one shared graph.
            Model resourceGraph = QueryServiceUtil.describeAndReturnModel(requestURIs, context.init(new QueryParams()));
            Map<String, String> boundUris = new HashMap<String, String>();
            Model boundResourceGraph = null;

            List<String> boundArtifactURIs = new ArrayList<String>();
            // Pairs each request URI with its bound artifact URI and collects those URIs for one
            // further query.
            for(String requestURI : requestURIs){
                String boundArtifact = getBoundArtifact(resourceGraph, requestURI);
                if(boundArtifact != null){
                    boundUris.put(requestURI, boundArtifact);
                    boundArtifactURIs.add(boundArtifact);
                }
            }
            
            if (boundArtifactURIs.isEmpty()) {
                perfLog.setExtraMsg("SkipQuery*1 (no bound artifacts)"); //$NON-NLS-1$
            } else {
                perfLog.startTiming("get boundResourceGraph");  //$NON-NLS-1$
                // The second describe runs only when at least one request resource names a bound
                // artifact.
                boundResourceGraph = QueryServiceUtil.describeAndReturnModel(boundArtifactURIs, context.init(new QueryParams()));
            }

            for(String requestURI : requestURIs){
                String boundURI = boundUris.get(requestURI);

                // The shared batch graph is stored as this URI's user data on the shared context.
                context.setUserData(requestURI, resourceGraph);

                ICompactResourceInfo compactInfo = null;
                Object info;
                if (ExternalCompactInfo.isExternalURI(requestURI)) {
                    info = new ExternalCompactInfo();
                } else {
                    info = getRendererBasedUponUri(requestURI);
                    if(info == null){
                        //properties that fall out allow sub classes to fine tune their output.
                        contentType = getContentType(resourceGraph, boundResourceGraph, requestURI, boundURI);
                        info = getRendererBasedUponContentType(contentType);
                        if (info == null) {
                            //start with re.type e.g. http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement
                            info = getRendererBasedUponRdfType(resourceGraph, boundResourceGraph, requestURI, boundURI, context.getConfigurationUri());

                            if (info == null) {
                                //fallback to some plain jane null compact info
                                info = new NullCompactInfo(requestURI);
                            }
                        }
                    }
                }

                //each info gets its own copy of the context, pointing at its own URI
                CompactParams newContext = new CompactParams();
                // The shared context is copied into the new params, which then get this info's own
                // URI.
                context.copy(newContext);
                newContext.setURI(requestURI);

                ICompactResourceInfo castInfo = (ICompactResourceInfo)info;
                castInfo.initialize(summaryOnly, large, requestURI, boundURI, resourceGraph, boundResourceGraph, newContext, contentType);
                compactInfos.put(requestURI, castInfo);
            }
        }
        else{
            perfLog.setExtraMsg("SkipQuery*2 (no request uris)"); //$NON-NLS-1$
        }
        // Timing is closed with the number of requested URIs, including the empty case.
        perfLog.endTiming(requestURIs.size());
        return compactInfos;
    }
	
}

/*
 * Gathers link-constraint data for the server: it maps a link type to a remote project through its
 * sameAs, loads link constraints and prunes them against a global configuration, decides link-type
 * symmetry from labels, and collects type, context, component and sameAs for artifact end points.
 * End-point data comes first from two SPARQL queries, one on direct rm:ofType and one through
 * rm:boundArtifact. Their combined rows fill a result map and remove each resolved URI from the
 * caller's set. Any URIs still left in the set are then loaded one at a time through
 * RequirementCommandHelper.
 */
package com.ibm.rdm.fronting.server.services.linkConstraints.internal;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkConstraints;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.AllowedPattern;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.linkConstraints.ILinkConstraintsService;
import com.ibm.rdm.fronting.server.services.linkConstraints.LinkConstraintsParams;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * JAF Specific implementation of LinkConstraintsUtil
 */
public class LinkConstraintsUtilJAF extends LinkConstraintsUtil {
    /**
     * Selects the type pattern that queryEndPointData adds: CORE reads the artifact's own
     * rm:ofType, and BOUND reads the rm:ofType of its rm:boundArtifact.
     */
    private enum QUERY_TYPE {
        CORE, // lookup 'ofType'
        BOUND// lookup 'boundArtifact'
    }

    /**
     * Replaces the inherited cache with a Guava cache that evicts entries once it holds more than
     * 50.
     */
    LinkConstraintsUtilJAF() {
        cache = CacheBuilder.newBuilder().maximumSize(50).build();
    }

    /**
     * Finds lt in the local project's type system, takes its sameAs, and asks the remote type
     * system (from tempParams) for the type definition sharing that sameAs. A missing type system,
     * link type, sameAs or remote match at any step yields absent, never null.
     */
    @Override
    protected Optional<String> getLinkTypeOnRemoteProject(String lt, CoreParams params, RestParams tempParams) {
        IProjectTypeSystem pts = Activator.getInstance().getService(IProjectTypeSystemProvider.class).getProjectTypesystem(params.getProjectContext(), params.getConfigurationUri());
        if (pts != null) {

            LinkType linkType = pts.getLinkType(lt);
            if (linkType != null) {

                String localTypeSameAs = linkType.getSameAs();
                if (localTypeSameAs != null) {
                    // determine which project types have same as same as the
                    // synonym
                    IProjectTypeSystem remoteTypeSystem = Activator.getInstance().getService(IProjectTypeSystemProvider.class).getProjectTypesystem(tempParams.getProjectContext(), tempParams.getConfigurationUri());
                    if (remoteTypeSystem != null) {
                        String linktype = remoteTypeSystem.findGenericTypeDefinitionBySameAs(localTypeSameAs, null);
                        if (linktype != null) {
                            return Optional.of(linktype);
                        }
                    }
                }
            }
        }
        return Optional.absent();
    }

    /**
     * Retrieves the link constraints through the link constraints service. When a global configuration
     * is in use, patterns whose subject or object is not present in its local configurations are removed.
     * 
     * @param constraintsURI
     * @param coreParams
     * @return the link constraints, or null if they could not be fetched
     */
    @Override
    protected LinkConstraints getLinkConstraintsFromStorage(String constraintsURI, CoreParams coreParams) {
        LinkConstraints linkConstraints = null;
        try {
            // Any failure below is caught at the end, so callers see null instead of an exception.
            ILinkConstraintsService linkConstraintsService = ServiceManager.getService(this, ILinkConstraintsService.class);
            LinkConstraintsParams linkConstraintParams = (LinkConstraintsParams) coreParams.init(new LinkConstraintsParams());
            linkConstraintParams.setURI(constraintsURI);
            linkConstraintParams.setConceptUri(constraintsURI);
            
            IServiceResponse serviceResponse = linkConstraintsService.retrieveLinkConstraints(linkConstraintParams);

            Model model = (Model) serviceResponse.getAdapter(Model.class);

            ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type, RRMLinkConstraints.LinkConstraints);

            // nextResource throws when the model holds no LinkConstraints resource. The catch then
            // returns null, because linkConstraints has not yet been assigned.
            String constraintsUri = listResourcesWithProperty.nextResource().getURI();
            linkConstraints = LinkConstraints.fromModel(model, constraintsUri);
            
            if (linkConstraints != null && coreParams.getGlobalConfigurationUri() != null && !coreParams.getGlobalConfigurationUri().equals("http://DEFAULT.GC")) {
                IGlobalConfigurationService gcs = Activator.getInstance().getService(IGlobalConfigurationService.class);
                if (gcs.isGcApplicationAvailable()) {
                    // If the Optional is absent, the first configUris.get() below throws. The
                    // catch then returns the constraints with no patterns removed.
                    Optional<List<String>> configUris = gcs.getLocalConfigURIsForGC((GlobalConfigurationParams) coreParams.init(new GlobalConfigurationParams()));
                    List<AllowedPattern> allowedPatterns = linkConstraints.getListOfAllowedPatterns();
    
                    for (AllowedPattern pattern : allowedPatterns) {
                        String objectURL = pattern.getObjectUrl();
                        String subjectURL = pattern.getSubjectUrl();
    
                        // The subject and the object may each be found in a different local
                        // configuration. For example, with configurations A and B, a subject only
                        // in A and an object only in B still keep the pattern.
                        if (conceptExistsInTarget(objectURL, configUris.get()) && conceptExistsInTarget(subjectURL, configUris.get())) {
                            // do nothing;
                            continue;
                        } else {
                            // update it
                            linkConstraints.removeSubjectPredicateObjectTriple(pattern);
                        }
                    }
                    
                    return linkConstraints;
                }
            }

        } catch (Exception e) {
            logger.debug("Unable to fetch link constraint resource", e);
        }
        return linkConstraints;
    }
    
    /**
     * Reuses one QueryScopeParameters and overwrites it for each configuration, stopping at the
     * first hit. An empty list returns false, which would drop every pattern in the caller.
     */
    private boolean conceptExistsInTarget(String concept, List<String> configurations) {
        IConfigurationCacheService ccs = ServiceManager.getService(this, IConfigurationCacheService.class);
        QueryScopeParameters qsp = new QueryScopeParameters();
        for (String configuration : configurations) {
            qsp.setConfigurationUri(configuration);
            qsp.setConceptUri(concept);

            if (ccs.isConceptInConfiguration(qsp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The link counts as symmetric when both direction labels are equal. An unknown link type, or
     * a type with only one label, is not symmetric.
     */
    @Override
    protected boolean isLinkTypeSymmetric(IProjectTypeSystem pts, String linkTypeURI) {
        LinkType link = pts.getLinkType(linkTypeURI);
        String subjectToObjectLabel;
        String objectToSubjectLabel;
        if (link != null) {
            subjectToObjectLabel = link.getSubjectToObjectLabel() != null ? link.getSubjectToObjectLabel() : null;

            objectToSubjectLabel = link.getObjectToSubjectLabel() != null ? link.getObjectToSubjectLabel() : null;

            // This reference test is true when both labels are null, so a type with no labels
            // counts as symmetric.
            if (subjectToObjectLabel == objectToSubjectLabel) {
                return true;
            }

            if (subjectToObjectLabel != null && objectToSubjectLabel != null) {
                // For example, "relates to" in both directions gives true, while "parent of" and
                // "child of" gives false.
                return subjectToObjectLabel.equals(objectToSubjectLabel);
            }
        }

        return false;
    }

    /**
     * Returns a map from end-point URI to {type, context, component, sameAs}. The given set is
     * modified: URIs resolved by the queries are removed from it. URIs resolved by the fallback
     * stay in it, and failed ones are left out of the map. The set must therefore be mutable.
     */
    @Override
    protected Map<String, String[]> getObjectTypeAndProjectInfo(Set<String> endPointURIs, RestParams context) {
        Map<String, String[]> info = new HashMap<String, String[]>();
        int numberOfArtifacts = endPointURIs.size();

        if (numberOfArtifacts > 0) {
            // Both queries are skipped for an empty set, so the method returns an empty map.
            QueryResults coreResults = queryCoreEndPointData(endPointURIs, context);
            QueryResults boundResults = queryBoundEndPointData(endPointURIs, context);

            // Core rows come first. If a URI matches both queries, the later bound row overwrites
            // the earlier entry in the map.
            Iterable<Result> combinedResults = Iterables.concat(coreResults.getResults(), boundResults.getResults());

            for (Result artifactResult : combinedResults) {
                Binding artifactUriBinding = artifactResult.getBindingByName("uri");
                Binding artifactContextBinding = artifactResult.getBindingByName("context");
                Binding artifactCoreTypeBinding = artifactResult.getBindingByName("coreType");
                Binding artifactCoreTypeSameAsBinding = artifactResult.getBindingByName("sameAs");
                Binding artifactBindingTypeBinding = artifactResult.getBindingByName("boundType");
                Binding artifactComponentBinding = artifactResult.getBindingByName("component");
    
                // A row needs a URI, a context and one of the two type bindings, otherwise it is
                // ignored. In practice each query binds only its own type variable.
                if (artifactUriBinding != null && artifactContextBinding != null &&
                    (artifactCoreTypeBinding != null || artifactBindingTypeBinding != null)) {
                    String artifactUri = artifactUriBinding.getUri();
                    String artifactContext = artifactContextBinding.getUri();
                    String artifactType = null;
                    String artifactTypeSameAs = null;
                    String component = null;
                    if (artifactCoreTypeBinding != null) {
                        artifactType = artifactCoreTypeBinding.getUri();
                    }
                    // The core type takes precedence, and the bound type is used only when no core
                    // type is bound.
                    if (artifactType == null && artifactBindingTypeBinding != null) {
                        artifactType = artifactBindingTypeBinding.getUri();
                    }
                    if (artifactCoreTypeSameAsBinding != null) {
                        artifactTypeSameAs = artifactCoreTypeSameAsBinding.getUri();
                    }
    
                    if (artifactUri != null && artifactContext != null && artifactType != null) {
                        if (artifactComponentBinding != null) {
                            component = artifactComponentBinding.getUri();
                        }
                        // The raw component, possibly null, is resolved together with the artifact
                        // context. If the result is still null, only a warning is logged and the
                        // entry is stored with a null component.
                        component = OriginalComponentCache.convertNullToOriginalComponent(component, artifactContext);
                        if (component == null) {
                            logger.warn("No component found for artifact");
                        }
                        // Callers rely on this slot order: type, project context, component,
                        // sameAs.
                        info.put(artifactUri, new String[] { artifactType, artifactContext, component, artifactTypeSameAs });
                        endPointURIs.remove(artifactUri);
                    }
                }
            }
        }

        // end points not resolved by the query are loaded one by one
        if (endPointURIs.size() != 0) {
            // contextMap is shared across all helper calls. The helper fills it, and the project
            // context of each end point is read back from it.
            String configurationToUse = context.getConfigurationUri();
            Map<String, String> contextMap = new HashMap<String, String>();
            for (String endPointURI : endPointURIs) {
                try {
                    // Two loads per end point: first the artifact's model, to read its rm:ofType,
                    // then the model of that type, to read its owl:sameAs.
                    Pair<Model, String> modelAndComponent = RequirementCommandHelper.getExistingModelAndComponent(configurationToUse, endPointURI, contextMap);
                    Model req = modelAndComponent.getLeft();
                    String endPointArtifactType = RDFUtil.getValue(req.getResource(endPointURI), RRMType.ofType);

                    Pair<Model, String> modelAndComponentForResource = RequirementCommandHelper.getExistingModelAndComponent(configurationToUse, endPointArtifactType, contextMap);
                    Model reqForSameAs = modelAndComponentForResource.getLeft();
                    String endPointSameAs = RDFUtil.getValue(reqForSameAs.getResource(endPointArtifactType), OWL.sameAs);

                    String endPointProjectContext = contextMap.get(endPointURI);
                    String endPointComponent = modelAndComponent.getRight();

                    info.put(endPointURI, new String[] { endPointArtifactType, endPointProjectContext, endPointComponent, endPointSameAs });
                } catch (Exception e) {
                    // A failure for one end point is only logged, and that URI gets no map entry.
                    logger.debug("Unable to fetch resource info", e);
                }
            }
            return info;
        }

        return info;
    }

    private QueryResults queryCoreEndPointData(Collection<String> uris, RestParams context) {
        return queryEndPointData(uris, context, QUERY_TYPE.CORE);
    }

    private QueryResults queryBoundEndPointData(Collection<String> uris, RestParams context) {
        return queryEndPointData(uris, context, QUERY_TYPE.BOUND);
    }

    /**
     * Builds one SPARQL SELECT with a VALUES block restricting ?uri to the given URIs, a required
     * jfs:resourceContext, the type pattern chosen by type, and an optional oslc:component. The
     * query runs with project context "globalProjectContext" on parameters copied from context.
     */
    private QueryResults queryEndPointData(Collection<String> uris, RestParams context, QUERY_TYPE type) {
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX rm: <" + XmlNamespaces.RRS30.getURL() + ">").append("\n");
        sparql.append("PREFIX " + XmlNamespaces.OWL.getPrefix() + ": <" + XmlNamespaces.OWL.getURL() + ">\n");
        sparql.append("PREFIX jfs: <" + XmlNamespaces.Jfs.getURL() + ">").append("\n");
        sparql.append("PREFIX oslc: <" + OslcConfig.NS + ">\n");
        sparql.append("SELECT ?uri ?context ?coreType ?boundType ?component  ?sameAs \n");
        sparql.append("WHERE {\n");
        // restrict ?uri to the requested end point URIs
        sparql.append("VALUES ?uri { \n");
        for (String uri : uris) {
            // Unsafe URIs are skipped rather than quoted. If every URI is skipped, the VALUES
            // block is empty and the query returns no rows.
            if (!isSafeIri(uri)) {
                continue;
            }
            sparql.append("<" + uri + "> ");
        }
        sparql.append("} . \n");
        sparql.append("\t?uri jfs:resourceContext ?context . \n");
        // Both fragments bind ?sameAs only optionally, so a type without owl:sameAs still yields a
        // row with sameAs unbound.
        sparql.append(QUERY_TYPE.CORE.equals(type) ? getCoreQuery() : getBoundQuery());
        sparql.append("\tOPTIONAL { ?uri oslc:component ?component } .\n");
        sparql.append("}");

        String queryString = sparql.toString();

        QueryParams qp = (QueryParams) context.init(new QueryParams());
        qp.setProjectContext("globalProjectContext");
        return QueryServiceUtil.querySparql(queryString, new RestParams(), qp, null, true, false);
    }

    // an IRI written between angle brackets must not contain these characters
    private static boolean isSafeIri(String uri) {
        if (uri == null) {
            return false;
        }
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    private String getCoreQuery() {
        // Direct form: the artifact's own type, plus that type's owl:sameAs when present.
        return "?uri rm:ofType ?coreType . \n" + "OPTIONAL { ?coreType owl:sameAs ?sameAs . } .\n";
    }

    private String getBoundQuery() {
        // Bound form: the type is taken from the bound artifact, so a row reports the bound
        // artifact's type under ?boundType.
        return "?uri rm:boundArtifact ?boundArtifact . \n" + "?boundArtifact rm:ofType ?boundType . \n" + "OPTIONAL { ?boundType owl:sameAs ?sameAs . } . \n";
    }
}

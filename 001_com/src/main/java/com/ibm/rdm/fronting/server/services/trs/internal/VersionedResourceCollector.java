package com.ibm.rdm.fronting.server.services.trs.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * versioned resources collected from a configuration.
 */
public class VersionedResourceCollector
{
    public static final String FIELDNAME_Resource = "resource"; //$NON-NLS-1$
    public static final String FIELDNAME_Structure = "moduleStructure"; //$NON-NLS-1$
    public static final String FIELDNAME_BoundArtifact = "boundArtifact"; //$NON-NLS-1$


    /**
     * builds a query for all RRS artifacts and templates as well as types, without a project context.
     * @param sFieldName_Resource the field name to use when returning all matching resource uris
     * @return the parameters for this query
     */
    public static QueryParams buildQueryForAllResourcesAndTypes( final String sFieldName_Resource )
    {
        // Passing null for the structure and bound-artifact field names leaves those variables and
        // their OPTIONAL clauses out of the query.
        return VersionedResourceCollector.buildAllResourcesQuery( sFieldName_Resource, null, null, true, false, true, null );
    }



    /**
     * gets the versioned resources for all versioned resources in the passed configuration.
     * This method will also filter out all resources that have a version identical to one used in the passed previous configurations.
     * 
     * @param listConfigMembers the list where this method will add all member URIs of the configuration
     * @param listExtraCreations the list where this method will add all member URIs of the configuration that are new additions in this configuration
     * @param listConfigurationsAccounted the previous configurations to check for versions already used;
     *                                    pass null to get all versions unconditionally
     * @param sProjectUri the optional uri for a project context. null if no project context is to be used
     * @param sConfigurationUri the configuration URI to query
     */
    public static void collectVersionedResourcesInConfiguration( final Collection<String> listConfigMembers,
                                                                 final Collection<String> listExtraCreations,
                                                                 final Collection<String> listConfigurationsAccounted,
                                                                 final String sProjectUri,
                                                                 final String sConfigurationUri )
    {
        final TrsEnvironment trsEnv = TrsEnvironment.instance();

        // first query the versioned resources
        final PerfLog perfQueryLogger = PerfLog.getInstanceForLogger( TrsLogger.logTrs20Query,
                                                                      TrsHelper.class,
                                                                      "collectVersionedResourcesInConfiguration", //$NON-NLS-1$
                                                                      false );
        perfQueryLogger.setShowMemoryUsage( true );
        perfQueryLogger.setMsNonCommsThreshold( -1 );

        if( perfQueryLogger.isEnabled() )
            TrsLogger.logTrs20Query.tracef( "about to query for versioned resources in configuration <%s>", sConfigurationUri ); //$NON-NLS-1$

        if( perfQueryLogger.isEnabled() )
            perfQueryLogger.startTimingf( "finished getting versioned shape uris for configuration <%s>", sConfigurationUri ); //$NON-NLS-1$

        // add all necessary shapes for all defined object types
        if( listExtraCreations != null )
        {
            // Object-type shapes go only into the extra creations, not into the members.
            // Non-object-type shapes below go into both lists.
            final List<String> listVShapes4ObjectTypes = VersionedShapeHelper.getShapeUrisForObjectTypes( sConfigurationUri );
            if( listVShapes4ObjectTypes != null )
                listExtraCreations.addAll( listVShapes4ObjectTypes );
        }

        // add the shapes for the non-object types
        final List<String> listVShapes4NonObjectTypes = VersionedShapeHelper.getShapeUrisForAllTypes( sConfigurationUri, false );
        if( listVShapes4NonObjectTypes != null )
        {
            listConfigMembers.addAll( listVShapes4NonObjectTypes );
            if( listExtraCreations != null )
                listExtraCreations.addAll( listVShapes4NonObjectTypes );
        }

        // run query to retrieve all versioned resources in this configuration
        final ResourceVersionsQueryResults queryResults = VersionedResourceCollector.queryVersionedResourcesInConfiguration( trsEnv,
                                                                                                                             sConfigurationUri,
                                                                                                                             sProjectUri,
                                                                                                                             perfQueryLogger );
        final Map<String, IVersionInfo> versionMap = queryResults.getConceptVersions();
        final Set<String> structureUris = queryResults.getStructureUris();

        // A null map means the query found no concepts, so only the shape URIs added above end up
        // in the member list.
        if( versionMap != null )
        {
            // collect the resources of the configuration to filter out resources that have the same version in the previous
            // configurations
            final ResourceVersionsProcessor processorResourceVersions = new ResourceVersionsProcessor( trsEnv,
                                                                                                       listConfigurationsAccounted );

            for( Map.Entry<String, IVersionInfo> entryVersion : versionMap.entrySet() )
            {
                String conceptUri = entryVersion.getKey();
                // Structure concepts sit in the same version map as artifacts, but they are
                // emitted only through their module's getStructureVersion call. Without this skip
                // they would also be processed as plain artifacts.
                if( structureUris.contains( conceptUri ) ) // skip structure concepts
                {
                    continue;
                }

                IVersionInfo version = entryVersion.getValue();

                // first calculate both types of versions (resource and optional structure)
                ResourceVersion artifactVersion = queryResults.getArtifactVersion( conceptUri, version );
                ResourceVersion structureVersion = queryResults.getStructureVersion( conceptUri );

                if( artifactVersion != null )
                {
                    processorResourceVersions.addVersion( artifactVersion );
                }
                if( structureVersion != null )
                    processorResourceVersions.addVersion( structureVersion );
            }

            processorResourceVersions.processAndGetVersionedLists( listConfigMembers, listExtraCreations );
        }

        if( perfQueryLogger.isEnabled() )
        {
            TrsLogger.logTrs20Query.tracef( "added <%d> versioned shape and query resources in configuration <%s>", //$NON-NLS-1$
                                            listConfigMembers.size(),
                                            sConfigurationUri );
            perfQueryLogger.endTiming();
        }
    }

    /**
     * Runs the resource query, then looks up versions of all collected concepts in one call. Bound
     * artifacts and derived structure concepts are looked up alongside the resources.
     */
    private static ResourceVersionsQueryResults queryVersionedResourcesInConfiguration( final TrsEnvironment trsEnv,
                                                                                               final String sConfigurationUri,
                                                                                               final String sProjectUri,
                                                                                               final PerfLog perfQueryLogger )
    {
        if( perfQueryLogger.isEnabled() )
            perfQueryLogger.startTimingf( "finished querying results for versioned resources in <%s> configuration", //$NON-NLS-1$
                                          sConfigurationUri );

        final List<String> conceptUris = new ArrayList<String>();
        final Set<String> structureUris = new HashSet<String>();
        final Map<String, String> conceptToBoundArtifactsUris = new HashMap<String, String>();
        final Map<String, String> moduleToStructureUris = new HashMap<String, String>();

        final QueryParams queryParams = VersionedResourceCollector.buildAllResourcesQuery( FIELDNAME_Resource,
                                                                                           FIELDNAME_Structure,
                                                                                           FIELDNAME_BoundArtifact,
                                                                                           true,
                                                                                           true,
                                                                                           false, // do not query for TYPES
                                                                                           sProjectUri );
        final IServiceResponse response = IQueryService.QUERY.execute( queryParams );
        final QueryResults results = (QueryResults) response.getAdapter( QueryResults.class );
        if( perfQueryLogger.isEnabled() )
            perfQueryLogger.log( "about to inspect <%d> query results for versioned resources in configuration <%s> ", //$NON-NLS-1$
                                 results.getResults().size(),
                                 sConfigurationUri );

        // This timing starts unconditionally, unlike the other timings in this method, which are
        // guarded by isEnabled.
        perfQueryLogger.startTimingf( "finished adding versioned shape and query resources in configuration <%s>", sConfigurationUri ); //$NON-NLS-1$
        for( Result result : results.getResults() )
        {
            // This assumes every result carries the resource binding; the structure and
            // bound-artifact bindings are optional and are null-checked below.
            final String sConceptUri = result.getBindingByName( FIELDNAME_Resource ).getUri();
            if( sConceptUri != null )
            {
                conceptUris.add( sConceptUri );

                // get the bound artifact uri if present, to construct an extended versioned uri later on
                final Binding bindingBoundArtifact = result.getBindingByName( FIELDNAME_BoundArtifact );
                if( bindingBoundArtifact != null )
                {
                    final String sBoundArtifactUri = bindingBoundArtifact.getUri();
                    if( !CharUtil.isNullOrBlank( sBoundArtifactUri ) )
                    {
                        conceptToBoundArtifactsUris.put( sConceptUri, sBoundArtifactUri );
                        conceptUris.add( sBoundArtifactUri );
                    }
                }

                // get the module structure uri if present, the concept uri of the structure has to be constructed
                final Binding bindingStructure = result.getBindingByName( FIELDNAME_Structure );
                if( bindingStructure != null )
                {
                    String sStructureUri = bindingStructure.getUri();
                    if( !CharUtil.isNullOrBlank( sStructureUri ) )
                    {
                        // use the structure concept uri derived from the module uri; its version is looked up
                        // together with the other concepts below
                        sStructureUri = ModuleResourceUris.getStructureConceptFromModuleUrl( sConceptUri );
                        if( !CharUtil.isNullOrBlank( sStructureUri ) )
                        {
                            conceptUris.add( sStructureUri );
                            structureUris.add( sStructureUri );
                            moduleToStructureUris.put( sConceptUri, sStructureUri );
                        }
                    }
                }
            }
        }

        Map<String, IVersionInfo> mapVerionsForConcepts = null;
        // With no concepts the map stays null, and the caller then adds no versioned resources at
        // all.
        if( !conceptUris.isEmpty() ) // avoid querying for an empty set of concepts
        {
            // Both branches return a concept-to-version map for the same inputs; the configuration
            // flag only picks which lookup implementation is used.
            if( Config.getInstance().useWorkaroundFor103428() )
            {
                mapVerionsForConcepts = trsEnv.getVersionsForConcepts_Workaround( sConfigurationUri, conceptUris );
            }
            else
            {
                mapVerionsForConcepts = trsEnv.getVersionsForConcepts( sConfigurationUri, conceptUris );
            }
        }

        return new ResourceVersionsQueryResults( trsEnv,
                                                 conceptToBoundArtifactsUris,
                                                 moduleToStructureUris,
                                                 mapVerionsForConcepts,
                                                 structureUris );
    }

    private static QueryParams buildAllResourcesQuery( final String sFieldName_Resource,
                                                       final String sFieldName_Structure,
                                                       final String sFieldName_BoundArtifact,
                                                       final boolean bIncludeArtifacts,
                                                       final boolean bIncludeLinks,
                                                       final boolean bIncludeTypes,
                                                       final String sProjectUri )
    {
        final QueryParams queryParams = new QueryParams();
        queryParams.setPreauthorizedUser();
        queryParams.setEnableQueryTimeout( "false" ); //$NON-NLS-1$
        // Together with the disabled timeout flag, this lets the query over a whole configuration
        // run as long as it needs.
        queryParams.setQueryTimeout( -1 ); // never timeout

        final TrsEnvironment trsEnv = TrsEnvironment.instance();

        // build query to collect all requested artifacts, links and types
        boolean bNeedUnion = false;
        {
            String sResourceTypes = ""; //$NON-NLS-1$
            if( bIncludeArtifacts )
            {
                // artifacts and templates
                sResourceTypes += " rm:Artifact rm:ArtifactTemplate"; //$NON-NLS-1$
                bNeedUnion = true;
            }
            if( bIncludeLinks )
            {
                // links
                sResourceTypes += " rm:Link"; //$NON-NLS-1$
                bNeedUnion = true;
            }

            final StringBuilder sparqlQuery = new StringBuilder();
            sparqlQuery.append( "PREFIX rdf: <" ) //$NON-NLS-1$
                    .append( XmlNamespaces.Rdf.getURL() )
                    .append( ">\n" ) //$NON-NLS-1$
                    .append( "PREFIX rm: <" ) //$NON-NLS-1$
                    .append( XmlNamespaces.RRS30.getURL() )
                    .append( ">\n" ) //$NON-NLS-1$
                    .append( "PREFIX dc: <" ) //$NON-NLS-1$
                    .append( XmlNamespaces.DcTerms.getURL() )
                    .append( ">\n" ) //$NON-NLS-1$
                    .append( "PREFIX jfs: <" ) //$NON-NLS-1$
                    .append( XmlNamespaces.Jfs.getURL() )
                    .append( ">\n" ) //$NON-NLS-1$
                    .append( "PREFIX owl: <" ) //$NON-NLS-1$
                    .append( XmlNamespaces.OWL.getURL() )
                    .append( ">\n" ) //$NON-NLS-1$
                    .append( "SELECT ?" ) //$NON-NLS-1$
                    .append( sFieldName_Resource );
            if( !CharUtil.isNullOrBlank( sFieldName_Structure ) )
                sparqlQuery.append( " ?" ).append( sFieldName_Structure ); //$NON-NLS-1$
            if( !CharUtil.isNullOrBlank( sFieldName_BoundArtifact ) )
                sparqlQuery.append( " ?" ).append( sFieldName_BoundArtifact ); //$NON-NLS-1$
            sparqlQuery.append( "\n" ) //$NON-NLS-1$
                       .append( "WHERE { \n" ); //$NON-NLS-1$
            // Project scoping is applied twice: as the query's project context and as a
            // resourceContext triple on the resource variable.
            if( sProjectUri != null ) // restrict the results to the project
            {
                queryParams.setProjectContext( sProjectUri );
                sparqlQuery.append( "?" ) //$NON-NLS-1$
                           .append( sFieldName_Resource )
                           .append( " jfs:resourceContext <" ) //$NON-NLS-1$
                           .append( sProjectUri )
                           .append( "> . \n" ) //$NON-NLS-1$
                ;
            }
            // An empty type list means neither artifacts nor links were requested, so this whole
            // group, including its OPTIONAL parts, is left out.
            if( !sResourceTypes.isEmpty() )
            {
                sparqlQuery.append( "{ \n" ) //$NON-NLS-1$
                           .append( "?" ) //$NON-NLS-1$
                           .append( sFieldName_Resource )
                           .append( " rdf:type ?resourceType .\n" ) //$NON-NLS-1$
                           .append( "VALUES ?resourceType {" ) // fill possible subject types //$NON-NLS-1$
                           .append( sResourceTypes )
                           .append( " }\n" ) //$NON-NLS-1$
                ;
                if( !CharUtil.isNullOrBlank( sFieldName_Structure ) )
                {
                    sparqlQuery.append( "OPTIONAL {\n" ) //$NON-NLS-1$
                               .append( "?" ) //$NON-NLS-1$
                               .append( sFieldName_Resource )
                               .append( " rm:structure ?" ) //$NON-NLS-1$
                               .append( sFieldName_Structure ) // put the module structure into the named variable (if there is one)
                               .append( " .\n" ) // end triple //$NON-NLS-1$
                               .append( "}\n" ) //$NON-NLS-1$
                    ;
                }
                if( !CharUtil.isNullOrBlank( sFieldName_BoundArtifact ) )
                {
                    sparqlQuery.append( "OPTIONAL {\n" ) //$NON-NLS-1$
                               .append( "?" ) //$NON-NLS-1$
                               .append( sFieldName_Resource )
                               .append( " rm:boundArtifact ?" ) //$NON-NLS-1$
                               .append( sFieldName_BoundArtifact ) // put the bound artifact into the named variable (if there is one)
                               .append( " .\n" ) // end triple //$NON-NLS-1$
                               .append( "}\n" ) //$NON-NLS-1$
                    ;
                }
                sparqlQuery.append( "} \n" ); //$NON-NLS-1$
            }
            if( bIncludeTypes ) // include all types
            {
                // UNION joins the type group to the artifact/link group only when that group was
                // actually written. With only types requested, the query is just the single type
                // group.
                if( bNeedUnion )
                    sparqlQuery.append( "UNION " ); //$NON-NLS-1$
                bNeedUnion = true;

                sparqlQuery.append( "{ \n" ) //$NON-NLS-1$
                           .append( "?" ) //$NON-NLS-1$
                           .append( sFieldName_Resource )
                           .append( " dc:isPartOf <" ) //$NON-NLS-1$
                           .append( trsEnv.STORAGEURL_Types )
                           .append( "> .\n" ) // end triple //$NON-NLS-1$
                           .append( "?" ) //$NON-NLS-1$
                           .append( sFieldName_Resource )
                           .append( " rdf:type ?typeType .\n" ) // get type //$NON-NLS-1$
                ;

                // only query for NON-well known types
                if( !TrsCommonHelper.SystemTypeUris.isEmpty() )
                {
                    sparqlQuery.append( "OPTIONAL {\n" ) //$NON-NLS-1$
                               .append( "?" ) //$NON-NLS-1$
                               .append( sFieldName_Resource )
                               .append( " owl:sameAs ?typeWellKnownUri .\n" ) // check for well known type //$NON-NLS-1$
                               .append( "}\n" ) // end optional //$NON-NLS-1$
                               .append( "FILTER( !( BOUND( ?typeWellKnownUri ) && ?typeWellKnownUri IN (" ) // filter all system types //$NON-NLS-1$
                    ;
                    boolean bFirstFilterItem = true;
                    for( Iterator<String> iteratorSystemTypes = TrsCommonHelper.SystemTypeUris.iterator(); iteratorSystemTypes.hasNext(); )
                    {
                        // This puts commas between items only, for example " <a>, <b>", with no
                        // trailing comma before the closing parentheses.
                        if( bFirstFilterItem )
                            bFirstFilterItem = false;
                        else
                            sparqlQuery.append( "," ); //$NON-NLS-1$
                        sparqlQuery.append( " <" ).append( iteratorSystemTypes.next() ).append( ">" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    sparqlQuery.append( " ) ) )\n" ); //$NON-NLS-1$
                }
                sparqlQuery.append( "} \n" ); //$NON-NLS-1$
            }
            sparqlQuery.append( "} \n" ); //$NON-NLS-1$

            queryParams.setQuery( sparqlQuery.toString() );
        }

        return queryParams;
    }

    /**
     * Immutable pairing of a concept, its version URI, and the URI that is emitted. The flag says
     * whether the version could already have appeared in an earlier configuration.
     */
    private static final class ResourceVersion
    {
        private final String sConceptUri;
        private final String sVersionUri;
        private final String sVersionedUri;
        private final boolean  bMayExistInOtherConfigs;

        protected ResourceVersion(final String sConceptUri,
                                  final String sVersionUri,
                                  final String sVersionedUri,
                                  final boolean bMayExistInOtherConfigs)
        {
            this.sConceptUri = sConceptUri;
            this.sVersionUri = sVersionUri;
            this.sVersionedUri = sVersionedUri;
            this.bMayExistInOtherConfigs = bMayExistInOtherConfigs;
        }

        protected String getConceptUri()
        {
            return sConceptUri;
        }

        protected String getVersionUri()
        {
            return sVersionUri;
        }

        protected String getVersionedUri()
        {
            return sVersionedUri;
        }

        protected boolean mayExistInOtherConfigs()
        {
            return bMayExistInOtherConfigs;
        }
    }

    /**
     * List of versions to be anaylsed for usage in other configurations
     */
    private static final class ResourceVersionsProcessor
    {
        private final TrsEnvironment trsEnv;
        private final Collection<String> listConfigurationsIncluded;
        private final List<ResourceVersion> listAllVersions = new ArrayList<ResourceVersion>();

        protected ResourceVersionsProcessor(final TrsEnvironment trsEnv,
                final Collection<String> listConfigurationsIncluded )
        {
            this.trsEnv = trsEnv;
            this.listConfigurationsIncluded = listConfigurationsIncluded;
        }

        protected void addVersion( final ResourceVersion version )
        {
            listAllVersions.add(version);
        }

        /**
         * Every version is added to listAllVersionedUris. Only versions not matched in a previous
         * configuration are added to listExtraCreations.
         */
        protected void processAndGetVersionedLists( final Collection<String> listAllVersionedUris,
                                                    final Collection<String> listExtraCreations )
        {
            HashMap<String, ResourceVersion> mapVersionsToCheckForUsage = null;
            for( ResourceVersion version : listAllVersions )
            {
                // at this point we copy over all the versioned uris into our output param list
                listAllVersionedUris.add( version.getVersionedUri() );

                // Classification into extra creations happens only when both a list of previous
                // configurations and an output list are supplied. Otherwise every version just
                // becomes a member.
                if( ( listConfigurationsIncluded != null ) && ( listExtraCreations != null ) )
                {
                    // collect possibly reused previous resources
                    if( version.mayExistInOtherConfigs() )
                    {
                        if( mapVersionsToCheckForUsage == null )
                            mapVersionsToCheckForUsage = new HashMap<String, ResourceVersion>();

                        // The map is keyed by concept URI, so if two versions share a concept URI
                        // the later one replaces the earlier one for the usage check. Both
                        // versioned URIs have still been added to the member list above.
                        mapVersionsToCheckForUsage.put( version.getConceptUri(), version );
                    }
                    else
                    {
                        // impossible to ever exist in previous configs means: we can treat them as "extra creation"
                        listExtraCreations.add( version.getVersionedUri() );
                    }
                }
            }

            if( mapVersionsToCheckForUsage != null )
            {
                // remove the versions already used in the previous configurations
                removeUsedVersions( mapVersionsToCheckForUsage );

                // every version that is left over is treated as a "new creation" for our resulting configuration
                for( Map.Entry<String, ResourceVersion> entryVersion : mapVersionsToCheckForUsage.entrySet() )
                    listExtraCreations.add( entryVersion.getValue().getVersionedUri() );
            }
        }

        private void removeUsedVersions( final HashMap<String, ResourceVersion> mapVersions )
        {
            if( listConfigurationsIncluded == null)
                return; // wont do any work without a list of previous configurations to check against
            for( final String sConfigurationUri : listConfigurationsIncluded )
            {
                // Entries are removed as matches are found, so once every candidate has been
                // matched there is nothing left to ask the remaining configurations about. This
                // break also avoids a version query with an empty key set.
                if( mapVersions.isEmpty() ) // nothing to check in the configuration
                    break;

                // query all versions in the configuration that are also in the old map
                // all the versions that match are "used" versions that should be subtracted
                Map<String, IVersionInfo> mapUsedVersions = null;
                if( Config.getInstance().useWorkaroundFor103428() )
                {
                    mapUsedVersions = trsEnv.getVersionsForConcepts_Workaround( sConfigurationUri, mapVersions.keySet() );
                }
                else
                {
                    mapUsedVersions = trsEnv.getVersionsForConcepts( sConfigurationUri, mapVersions.keySet() );
                }

                if( mapUsedVersions != null )
                {
                    for( Map.Entry<String, IVersionInfo> entryUsedVersion : mapUsedVersions.entrySet() )
                    {
                        String sVersionUsedUri = null;
                        IVersionInfo versionUsed = entryUsedVersion.getValue();
                        if( versionUsed != null )
                        {
                            sVersionUsedUri = versionUsed.getVersion();
                        }
                        if( !CharUtil.isNullOrBlank( sVersionUsedUri ) )
                        { // no version means the concept does not exist in that configuration
                            final String sConceptUri = entryUsedVersion.getKey();
                            ResourceVersion version = mapVersions.get( sConceptUri );
                            if( version == null )
                                continue; // unknown concept

                            // version match?
                            if( version.getVersionUri().equals( sVersionUsedUri ) )
                            {
                                // the version is already used in a previous configuration
                                mapVersions.remove( sConceptUri );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the outcome of the configuration query: the concept versions and the side maps used to
     * build the artifact and structure versioned URIs.
     */
    private static final class ResourceVersionsQueryResults {

        private final TrsEnvironment trsEnv;
        private final Map<String, String> mapConceptToBoundArtifacts;
        private final Map<String, String> mapModuleToStructureUris;
        private final Map<String, IVersionInfo> mapConceptVersions;
        private final Set<String> setStructureUris;

        protected ResourceVersionsQueryResults(final TrsEnvironment trsEnv,
                                               final Map<String, String> mapConceptToBoundArtifacts,
                                               final Map<String, String> mapModuleToStructureUris,
                                               final Map<String, IVersionInfo> mapConceptVersions,
                                               final Set<String> setStructureUris)
        {
            this.trsEnv = trsEnv;
            this.mapConceptToBoundArtifacts = mapConceptToBoundArtifacts;
            this.mapModuleToStructureUris = mapModuleToStructureUris;
            this.mapConceptVersions = mapConceptVersions;
            this.setStructureUris = setStructureUris;
        }

        protected Set<String> getStructureUris() {
            return setStructureUris;
        }

        protected Map<String, IVersionInfo> getConceptVersions() {
            return mapConceptVersions;
        }

        /**
         * Returns null when the concept has no version in the configuration. When a bound
         * artifact's version is known, the versioned URL is extended with it.
         */
        protected ResourceVersion getArtifactVersion(String conceptUri, IVersionInfo version)
        {
            if( version == null )
            {
                return null; //concept with no version in this configuration
            }

            String versionUri = version.getVersion();
            if (CharUtil.isNullOrBlank(versionUri)) {
                return null; //concept with no version in this configuration
            }

            String versionedUrl = trsEnv.versionToVersionedUri( versionUri );

            String boundArtifactUri = mapConceptToBoundArtifacts.get(conceptUri);
            String boundArtifactVersionUri = null;
            if ( boundArtifactUri != null) {
                boundArtifactVersionUri = getResourceVersion(boundArtifactUri);
            }

            if ( boundArtifactVersionUri != null) {
                versionedUrl = TrsCommonHelper.constructExtendedVersionedBindingUri(versionedUrl, boundArtifactVersionUri);
            }

            // Artifact versions are created with mayExistInOtherConfigs true, so they are subject
            // to the previous-configuration check.
            return new ResourceVersion( conceptUri, versionUri, versionedUrl, true );
        }

        protected ResourceVersion getStructureVersion(String moduleUri)
        {
            String structureUri = mapModuleToStructureUris.get( moduleUri );
            if( structureUri != null )
            {
                String structureVersionUri = getResourceVersion(structureUri);

                if( structureVersionUri != null )
                {
                    final String structureVersionedUri = trsEnv.moduleStructureVersionedUri( moduleUri, structureVersionUri );
                    // Structure versions are created with mayExistInOtherConfigs false. They are
                    // never checked against previous configurations and are always reported as
                    // extra creations when that check is active.
                    return new ResourceVersion( structureUri, structureVersionUri, structureVersionedUri, false );
                }
            }
            return null;
        }

        /**
         * Returns null for a missing map, a missing entry, or a blank version, so callers treat
         * all three the same way: no version here.
         */
        private String getResourceVersion(String conceptUri) {
            if (mapConceptVersions != null) {
                IVersionInfo version = mapConceptVersions.get(conceptUri);
                if (version != null) {
                    String sVersionUri = version.getVersion();
                    if (!CharUtil.isNullOrBlank(sVersionUri)) {
                        return sVersionUri;
                    }
                }
            }
            return null;
        }

    }
}

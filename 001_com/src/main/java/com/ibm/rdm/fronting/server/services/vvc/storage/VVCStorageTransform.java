/*
 * Rewrites an RDF resource before it goes into versioned storage and turns the model back into a
 * stream. shouldTransformResource decides whether a request applies. transformResource renames the
 * placeholder subject to the concept URL, strips and re-injects the server-owned properties chosen
 * per service, rewrites JTS URIs to JPI form and serializes the model. reverseTransform removes
 * the reversible properties from a model before serializing it. Both directions share the static
 * INJECTABLE_PROPS_BY_SERVICE table, and the forward path mutates the StorageParams it is given by
 * setting its model and placeholder.
 */
package com.ibm.rdm.fronting.server.services.vvc.storage;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XSDDateType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil.RDFLanguage;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VVCStorageTransform implements IVVCStorageTransformService {
	
	private static final Log logger = LogFactory.getLog(VVCStorageTransform.class.getName());

	/**
	 * Appended to the fronting service URL to form both the placeholder subject URI in incoming
	 * models and the base URI used when serializing.
	 */
	private static final String PLACEHOLDER_PATH_SEGMENT = "/placeholder";
	
	/**
	 * Keys such as this and the two below are not service fronting names;
	 * injectSystemPropertyOverrides picks them from module properties on the resource.
	 */
	private static final String MODULE_BINDING_SUB_SERVICE = "MODULE_BINDING_SUB_SERVICE";
	
	private static final String MODULE_ARTIFACT_SUB_SERVICE = "MODULE_ARTIFACT_SUB_SERVICE";
	
	private static final String MODULE_SYS_RESOURCE_SUB_SERVICE = "MODULE_SYS_RESOURCE_SUB_SERVICE";
	
    /**
     * Static fields initialise in textual order, and initialisePropsByService reads this set and
     * NO_SYSTEM_PROPS, so both must stay declared above INJECTABLE_PROPS_BY_SERVICE or the map
     * would capture nulls.
     */
    private static final Set<Property> ALL_SYSTEM_PROPS 	= initialiseInjectableSystemProperties();
    
    /**
     * One shared mutable empty set referenced by several map entries, so adding to it would change
     * every service that maps to it.
     */
    private static final Set<Property> NO_SYSTEM_PROPS 		= Sets.newHashSet();
    
    /**
     * Maps a service fronting name or sub-service key to the properties the server owns for it; a
     * key with no entry yields null from get.
     */
    public static final Map<String,Set<Property>> INJECTABLE_PROPS_BY_SERVICE 	= initialisePropsByService();
    
	
	/**
	 * reverseTransform removes these only when they are also in the resource's injectable set.
	 */
	public static final List<Property> PROPERTIES_TO_REVERSE = Collections.unmodifiableList(
			Arrays.asList( 
					DCTerms.isPartOf, 
					JFSFoundationVocabulary.etag, 
					JFSFoundationVocabulary.resourceContext ) );
	
	
	private final IInternalServiceProvider serviceProvider;

	
	/**
	 * Fails at construction with a NullPointerException rather than on the first service lookup.
	 */
	public VVCStorageTransform(final IInternalServiceProvider serviceProvider ) {
		Preconditions.checkNotNull( serviceProvider, "serviceProvider must not be null.");
		this.serviceProvider = serviceProvider;
	}
	

	/**
	 * A true "skipVVCStorageTransform" user-data flag short-circuits everything; the value is cast
	 * to Boolean, so any other type throws ClassCastException. Both concept and configuration URIs
	 * must be present to continue.
	 */
	@Override
	public boolean shouldTransformResource(final StorageParams params) {
		
		if (params.getUserData( "skipVVCStorageTransform" ) != null) {

			boolean tempSkipTransformFlag = (Boolean) params.getUserData( "skipVVCStorageTransform" );
			
			if(tempSkipTransformFlag) {
				return false;
			}
		}
		
	
		if( null != params.getConceptUri() && null != params.getConfigurationUri() )
		{

			String resourceUrl = null;
			IRRSResourceMapping mapping = null;
			try {
	        	IServiceInfoRegistry serviceInfo = (IServiceInfoRegistry)this.serviceProvider.getService(IServiceInfoRegistry.class);
	        	mapping = serviceInfo.getResourceMapping(params.getURI());
	        	
	        	resourceUrl = mapping.getRRSFrontingResourceUrl();
	        
			} catch (Exception ex) {
				logger.debug("Could not retrieve ResourceMapping. Params:\n" + params.toString());
				Throwables.propagate(ex);
			}
			
			// Glossary resources skip this check; for example, a Resources artifact whose current
			// version equals its concept URI and exists in the open change set is not transformed.
			if(!isGlossaryResource(mapping) && wasCurrentVersionCreatedInCurrentChangeset(params)) {
				return false;
			}
		
			return resourceWillBeTransformed( resourceUrl );
		}
		
		return false;
	}

	@Override
	public boolean isPropertyToBeReversed( final Property prop ) {
		
		if( null == prop ) {
			return false;
		}
				
		for( Property revProperty : PROPERTIES_TO_REVERSE ) {
			
			if( prop.equals(revProperty) ){
				return true;
			}
		}
		
		return false;
	}
	
	
	/*
	 * Removes System Properties if applicable, creates a Jena Model if none is present,
	 * and swaps the placeholder URI used for the RRM PI with the actual URI
	 */
	@Override
	public VVCStorageTransformResponse transformResource( final StorageParams params ) {
		
		Preconditions.checkNotNull(params, "params must not be null.");

		debugParameters(params);
		
		//Without a concept URI the VVCStorageTransformResponse > transformed stream is simply
		//the stream in the params.
		if( null == params.getConceptUri()) {
			return buildNoOpResponse(params);
		}
		
		// The mapping is looked up by the rename URL (concept URI or transform settings), not by
		// params.getURI().
		final IRRSResourceMapping mapping = getResourceMapping( getRenameUrl(params) );
		// Must run before injection, because it guarantees params holds a model that the injection
		// and serialization steps read.
		final Resource renamedResource = renameAndReturnResource(params,mapping);
		injectSystemPropertyOverrides(params, renamedResource, mapping);
		
		try
		{
			// JTS URIs are rewritten only when the JPI mapping service reports mappings; otherwise
			// the model keeps them as-is.
			IJPIMappingService jpiMap = Config.getInstance().getJPIMappingService();
			
			if( jpiMap.hasMappings() )
			{
				IConfig cf = (IConfig)Activator.getInstance().getService(IConfig.class);
				String currentJtsUrl = cf.getSharedJFSServerURL();
				
				// Collect first, then update. Using Set to prevent updating same value
				Set<Statement> stmtsToUpdate = Sets.newHashSet();
				// Only the renamed resource's own statements are inspected, plus one level deeper
				// through the first rdf:value of an object node; for example, an object node whose
				// rdf:value starts with the JTS URL has that rdf:value statement updated.
				final StmtIterator topLevelStmts = renamedResource.listProperties();
				
				while(topLevelStmts.hasNext())
				{
					Statement topLevelStmt = topLevelStmts.nextStatement();
			
					if( topLevelStmt.getObject().isResource() )
					{
						Resource r = topLevelStmt.getResource();

						if( r.isURIResource() && r.getURI().startsWith(currentJtsUrl) )
						{
							stmtsToUpdate.add(topLevelStmt);
						}
						else if( r.hasProperty( RDF.value ) )
						{
							Statement rdfValStmt = r.getProperty( RDF.value );
							
							if( rdfValStmt.getObject().isURIResource() )
							{
								Resource rdfVal = rdfValStmt.getResource();
								
								if( rdfVal.getURI().startsWith(currentJtsUrl) )
								{
									stmtsToUpdate.add(rdfValStmt);
								}
							}
						}
					}
				}
									
				// Updating after the scan avoids changing the model while its statement iterator
				// is still open.
				for(Statement stmtToUpdate : stmtsToUpdate)
				{
					String stmtFrom = stmtToUpdate.toString();
					String jpiUri = jpiMap.urlToJpi(stmtToUpdate.getResource().getURI());

					Resource jpiAsResource = renamedResource.getModel().createResource(jpiUri);

					// Jena's changeObject removes the old statement and adds one with the new
					// object, so the model holds only the JPI form afterwards.
					Statement updated = stmtToUpdate.changeObject( jpiAsResource );
					
					if( logger.isDebugEnabled() )
					{
						logger.debug("Converted JTS URI -> JPI: " + stmtFrom + " -> " + updated );
					}
				}
			} // end if
		} // end try
		catch(Exception ex) {
			
			Throwables.propagate(ex);
		}

		
		// This base is passed to the serializer along with the model.
		final String base = mapping.getFrontingServiceUrl() + PLACEHOLDER_PATH_SEGMENT;

		final VVCStorageTransformResponse transformResponse = buildTransformResponse( params, base );
		
		return transformResponse;
	}

	
	@Override
	public VVCStorageTransformResponse reverseTransform( final StorageParams params, String base ) {

		final Model model = params.getModel();
		
		if( null != model )
		{
			IRRSResourceMapping resourceMapping	= getResourceMapping( params.getURI() );
			RRCConstants.Service serviceInfo	= resourceMapping.getAssociatedServiceInfo();

			// A mapping with no associated service info leaves the model untouched but still
			// serializes it.
			if( null != serviceInfo ) {
				String associatedServiceName 		= serviceInfo.getFrontingName();
				Set<Property> sysPropsForResource 	= INJECTABLE_PROPS_BY_SERVICE.get(associatedServiceName);

				if( null != sysPropsForResource && sysPropsForResource.size() > 0 ) {
					
					List<Statement> statementsToRemove = new ArrayList<Statement>();
					
					for( Property prop : PROPERTIES_TO_REVERSE ) {
						if( sysPropsForResource.contains(prop) ) {
							statementsToRemove.addAll( findStatementsWithProperty(model, prop));
						}
					}	
					
					// Statements are removed in one batch after collection;
					// findStatementsWithProperty materializes them with toList, so no iterator is
					// open here.
					model.remove( statementsToRemove );
				}
			}
		}

		final VVCStorageTransformResponse transformResponse = buildTransformResponse( params, base );

		return transformResponse;
	}
	
	private List<Statement> findStatementsWithProperty( Model model, Property property ) {
		// Null subject and object act as wildcards, matching every statement with this predicate.
		return model.listStatements( null, property, (RDFNode) null ).toList();
	}

	@Override
	public boolean isInjectedSystemProperty(final Resource resource, final Property p) {
		final IRRSResourceMapping resourceMapping = getResourceMapping(resource.getURI());
		final String associatedServiceName = resourceMapping.getAssociatedServiceInfo().getFrontingName();

		Set<Property> sysPropsForResource = INJECTABLE_PROPS_BY_SERVICE.get(associatedServiceName);

		return sysPropsForResource.contains(p);
	}
	
	@Override
	public boolean resourceWillBeTransformed(String resourceUrl) {
		
		IRRSResourceMapping resourceMapping = null;
		try {
			if(null != resourceUrl) { 
				resourceMapping = getResourceMapping(resourceUrl);
			}
		}
			catch (IllegalArgumentException e) {
		}
		
		if (null != resourceMapping && resourceMapping.getAssociatedServiceInfo() != null) {
			
			String namespace = resourceMapping.getAssociatedServiceInfo().getStorageName();
			
			if (RRCConstants.Service.Folders.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Resources.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Types.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Bookmarks.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Links.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Tags.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Views.getStorageName().equals(namespace) ||
				  RRCConstants.Service.ReqIf.getStorageName().equals(namespace) ||
				  RRCConstants.Service.ReqIfPackages.getStorageName().equals(namespace) ||
				  RRCConstants.Service.LinkPreferences.getStorageName().equals(namespace) ||
				  RRCConstants.Service.LinkConstraints.getStorageName().equals(namespace) ||
				  RRCConstants.Service.Glossary.getStorageName().equals(namespace))  {
					return true;
			}
		}
		
		return false;
	}
	
	private boolean isGlossaryResource( final IRRSResourceMapping resourceMapping ) {
		// Null-safe on both the mapping and its service info, so shouldTransformResource can pass
		// a mapping whose lookup failed.
		if (null != resourceMapping && resourceMapping.getAssociatedServiceInfo() != null) {
		
			String namespace = resourceMapping.getAssociatedServiceInfo().getStorageName();
		
			if (RRCConstants.Service.Glossary.getStorageName().equals(namespace)) {
				return true;
			}	
		}
		
		return false;
	}

	
	private IRRSResourceMapping getResourceMapping(final String url) {
		// The registry is fetched from the provider on every call.
		final IServiceInfoRegistry serviceInfo = (IServiceInfoRegistry)this.serviceProvider.getService(IServiceInfoRegistry.class);
		return serviceInfo.getResourceMapping(url);
	}
	
	
	/**
	 * Resolves contributor and modified time first, because creator and created may fall back to
	 * them.
	 */
	private void injectSystemPropertyOverrides(final StorageParams params, final Resource renamedResource, final IRRSResourceMapping resourceMapping) {
		
		String contributor;
		
		if( null != params.getContributorOverride() ) {
			contributor = params.getContributorOverride();
		} else {
			contributor = getCurrentUser( params );
		}


		Timestamp modified;
		
		if( null != params.getModifiedOverride() ) {
			try {
				// A malformed override aborts the whole transform with an unchecked exception.
				modified = DateFormatterUtil.parseTimeXSD( params.getModifiedOverride() );
			} catch ( ParseException e ) {
				throw Throwables.propagate(e);
			}
		} else {
			//Just use current time
			modified = new Timestamp( System.currentTimeMillis() );
		}
		
		String associatedServiceName     		= resourceMapping.getAssociatedServiceInfo().getFrontingName();

		Set<Property> sysPropsForResource 		= INJECTABLE_PROPS_BY_SERVICE.get(associatedServiceName);
		
		// A module binding uses {isPartOf, resourceContext, etag, format} in place of the
		// service's set.
		if( renamedResource.hasProperty( RRMModules.module ) )
		{
			sysPropsForResource 				= INJECTABLE_PROPS_BY_SERVICE.get(MODULE_BINDING_SUB_SERVICE);
		}
		
		IConfig cfg = (IConfig)Activator.getInstance().getService(IConfig.class);
		boolean isSplitEnabled = cfg.getRDMModuleSplitEnabled();
		
		// With split enabled, a structure resource flagged as a module artifact gets no system
		// properties. Without the flag it gets the system-resource set unless override params are
		// in use, and in that case the earlier choice stands.
		if( isSplitEnabled )
		{
			if( renamedResource.hasProperty( RRMModules.structure ) ) 
			{	
				if( renamedResource.hasProperty( RRMModules.isSplitModuleArtifactResource ) ) 
				{
					sysPropsForResource 		= INJECTABLE_PROPS_BY_SERVICE.get(MODULE_ARTIFACT_SUB_SERVICE);		
				}
				else if ( !params.getUseOverrideParams() ) 
				{	
					/*
					 * If params.getUseOverRideParams() is true,
					 * then system properties should not be injected
					 */
					sysPropsForResource 		= INJECTABLE_PROPS_BY_SERVICE.get(MODULE_SYS_RESOURCE_SUB_SERVICE);	
				}
			}
			
			// Checked last, so it wins; a resource carrying structure, the artifact flag and this
			// flag still gets the system-resource set.
			if( renamedResource.hasProperty( RRMModules.isSplitModuleSystemResource ) )
			{
				sysPropsForResource				= INJECTABLE_PROPS_BY_SERVICE.get(MODULE_SYS_RESOURCE_SUB_SERVICE);
			}
		}

		if( null == sysPropsForResource ) {
			sysPropsForResource 				= NO_SYSTEM_PROPS;
		}
		
		// Client-supplied values for every selected property are discarded here; the values left
		// afterwards come only from the injections below, and etag is stripped but never re-added
		// in this method.
		for( Property sysProp : sysPropsForResource )
		{
			renamedResource.removeAll( sysProp );
		}
		
		// Model overrides take priority over plain overrides. If either creator or created is
		// still null, both are replaced: from the stored concept, or from contributor and modified
		// when the concept does not exist yet. For example, a creator override with no created
		// override ends with both values taken from the concept summary.
		if( sysPropsForResource.contains(DCTerms.creator)   ||
			sysPropsForResource.contains(DCTerms.created) ) 
		{
			String creator 			= null;
			Timestamp created 		= null;
			
			if( null != params.getCreatorModelOverride() ) {
				creator 				= params.getCreatorModelOverride();
			}
			else if( null != params.getCreatorOverride() ) {
				creator 				= params.getCreatorOverride();
			}
			
			if( null != params.getCreatedModelOverride() ) {
				try {
					created 				= DateFormatterUtil.parseTimeXSD( params.getCreatedModelOverride() );
				} 
				catch (ParseException e) {
					throw Throwables.propagate(e);
				}
			}
			else if( null != params.getCreatedOverride() ) {
				try {
					created 				= DateFormatterUtil.parseTimeXSD( params.getCreatedOverride() );
				} 
				catch (ParseException e) {
					throw Throwables.propagate(e);
				}
			}
			
			if(   null == creator || null == created  ) {
							
				ConceptSummary conceptSummary = fetchConceptSummary( params );
				
				if( null == conceptSummary ) {
					creator 				= contributor;
					created 				= modified;
				} 
				else {
					creator 				= conceptSummary.getCreator();
					created 				= conceptSummary.getCreated();	
				}
					
			}
			
			if(  sysPropsForResource.contains(DCTerms.creator) ) {
				
				renamedResource.removeAll(DCTerms.creator);
				// The DC 1.1 creator is also removed, so only the dcterms form remains.
				renamedResource.removeAll(DC.creator);
				// The creator string becomes a resource URI in the params model, not a literal.
				renamedResource.addProperty( DCTerms.creator, params.getModel().getResource(creator) );
			}
			
			if(  sysPropsForResource.contains(DCTerms.created) ) {
				
				renamedResource.removeAll(DCTerms.created);
				renamedResource.addProperty( DCTerms.created, DateFormatterUtil.formatTimeXSD(created), XSDDateType.XSDdateTime);
			}
		}

		
		if( sysPropsForResource.contains(DCTerms.contributor) ) {
			
			renamedResource.removeAll(DC.contributor);
			renamedResource.removeAll(DCTerms.contributor);
			
			renamedResource.addProperty( DCTerms.contributor, params.getModel().getResource(contributor) );
		}
		
		if( sysPropsForResource.contains(DCTerms.modified) ) {
			
			renamedResource.removeAll( DCTerms.modified );
			renamedResource.addProperty( DCTerms.modified, DateFormatterUtil.formatTimeXSD(modified), XSDDatatype.XSDdateTime);
		}

		if( sysPropsForResource.contains( JFSFoundationVocabulary.resourceContext ) ) {
			renamedResource.removeAll( JFSFoundationVocabulary.resourceContext );
			// The project context from params becomes the resourceContext object.
			final Resource projectContextRes = renamedResource.getModel().createResource(params.getProjectContext());
			renamedResource.addProperty( JFSFoundationVocabulary.resourceContext, projectContextRes );
		}
		
		if( sysPropsForResource.contains( DCTerms.isPartOf ) ) {
			
			renamedResource.removeAll( DCTerms.isPartOf );
			// isPartOf points at the fronting service URL of the mapping.
			final Resource isPartOfRes = renamedResource.getModel().createResource(resourceMapping.getFrontingServiceUrl()); 
			renamedResource.addProperty( DCTerms.isPartOf, isPartOfRes );
		}
		
		if( sysPropsForResource.contains( DCTerms.format ) ) {
			
			renamedResource.removeAll( DCTerms.format );
			// The format is the request content type, stored as an xsd:string literal.
			renamedResource.addProperty( DCTerms.format, params.getContentType(), XSDDatatype.XSDstring);
		}
		
		// Applied whenever params carries a component, whichever property set was chosen.
		if( null != params.getComponent() ) {

			renamedResource.removeAll( OslcConfig.component );
			renamedResource.addProperty( OslcConfig.component, renamedResource.getModel().createResource(params.getComponent()) );
		}
	}
	
	
	private String getCurrentUser(final StorageParams params) {
		// Any failure from the project area service is rethrown unchecked; a null return happens
		// only if the service itself returns null.
		IProjectAreaService service = (IProjectAreaService) this.serviceProvider
				.getService(IProjectAreaService.class);
		
		String currentUser = null;
		
		try {
			currentUser = service.getCurrentUser();
		} 
		catch (Exception e) {
			Throwables.propagate(e);
		}
		
		return currentUser;
	}

	private static Set<Property> initialiseInjectableSystemProperties() {
		// The eight properties the server may own; the returned set cannot be modified.
		final Set<Property> systemProps = Sets.newHashSet( DCTerms.creator, 
														   DCTerms.created,
														   DCTerms.modified,
														   DCTerms.contributor,
														   DCTerms.isPartOf, 
														   DCTerms.format,
														   JFSFoundationVocabulary.etag, 
														   JFSFoundationVocabulary.resourceContext );
		
		return Collections.unmodifiableSet(systemProps);
	}
	
	/**
	 * The module system-resource entry subtracts the four authorship properties, leaving isPartOf,
	 * format, etag and resourceContext. Glossary keeps seven properties, all but isPartOf.
	 * Sets.difference returns a live view rather than a copy. The map itself is unmodifiable, but
	 * the sets created inline here are plain HashSets.
	 */
	private static Map<String, Set<Property>> initialisePropsByService() {
		
		Map<String, Set<Property>> props = Maps.newHashMap();
		
		props.put(RRCConstants.Service.Folders.getFrontingName(), ALL_SYSTEM_PROPS);
		props.put(RRCConstants.Service.Resources.getFrontingName(), ALL_SYSTEM_PROPS);
		
		props.put(MODULE_BINDING_SUB_SERVICE, Sets.newHashSet( DCTerms.isPartOf, 
				   											   JFSFoundationVocabulary.resourceContext, 
				   											   JFSFoundationVocabulary.etag,
				   											   DCTerms.format ));
		
		props.put(MODULE_ARTIFACT_SUB_SERVICE, NO_SYSTEM_PROPS );
		
		props.put(MODULE_SYS_RESOURCE_SUB_SERVICE, Sets.difference( ALL_SYSTEM_PROPS, Sets.newHashSet( DCTerms.creator, 
						   											    DCTerms.created,
						   											    DCTerms.modified,
						   											    DCTerms.contributor )));
		
		props.put(RRCConstants.Service.Types.getFrontingName(), ALL_SYSTEM_PROPS);
		props.put(RRCConstants.Service.Bookmarks.getFrontingName(), Sets.newHashSet( DCTerms.creator ));
		props.put(RRCConstants.Service.Tags.getFrontingName(), ALL_SYSTEM_PROPS);
		props.put(RRCConstants.Service.Views.getFrontingName(), ALL_SYSTEM_PROPS);
		props.put(RRCConstants.Service.Links.getFrontingName(), Sets.newHashSet( JFSFoundationVocabulary.resourceContext ));
		props.put(RRCConstants.Service.ReqIf.getFrontingName(), NO_SYSTEM_PROPS);
		props.put(RRCConstants.Service.ReqIfPackages.getFrontingName(), NO_SYSTEM_PROPS);
		props.put(RRCConstants.Service.LinkPreferences.getFrontingName(), NO_SYSTEM_PROPS);
		props.put(RRCConstants.Service.LinkConstraints.getFrontingName(), NO_SYSTEM_PROPS);
		
		props.put(RRCConstants.Service.Glossary.getFrontingName(), Sets.difference( ALL_SYSTEM_PROPS, Sets.newHashSet( DCTerms.isPartOf )));
		
		return Collections.unmodifiableMap(props);
	}
	
	/**
	 * Hands back the original stream unchanged; no model is built or read.
	 */
	private VVCStorageTransformResponse buildNoOpResponse( final StorageParams params ) {
		
		final VVCStorageTransformResponse transformResponse = new VVCStorageTransformResponse();
		transformResponse.setTransformedStream( params.getStream() ); //No op Response
				
		return transformResponse;		
	}
	
	private VVCStorageTransformResponse buildTransformResponse( final StorageParams params, String base ) {
		
		final VVCStorageTransformResponse transformResponse = new VVCStorageTransformResponse();
		
		
		// A Turtle content type is written with the N3 writer; every other type, including unknown
		// ones, is written as abbreviated RDF/XML.
		HttpContentType ct = HttpContentTypes.fromString(params.getContentType());
		
		final RDFLanguage format;
		if(HttpContentTypes.TextTurtle.equals(ct) ) {
			format = RDFLanguage.N3;
		}
		else {
			format = RDFLanguage.RDFXMLABBREV;
		}
		// The whole model is serialized to UTF-8 bytes in memory before being wrapped as the
		// response stream.
		final InputStream augmented = new ByteArrayInputStream(
				RDFWriterUtil.serializeModelToUTF8(format, params.getModel(), base) );
	
		transformResponse.setTransformedStream(augmented);
	
		debugResponse(transformResponse);
		
		return transformResponse;
	}
	
	private Resource renameAndReturnResource(final StorageParams params, IRRSResourceMapping mapping) {
		Resource renamedResource;
		final String renameUrl = getRenameUrl(params);

		// With no model yet, the stream is parsed with the rename URL as base, so relative
		// references in the document resolve against the concept URL and no renaming step is
		// needed. Jena's read without a language argument expects RDF/XML.
		if (null == params.getModel()) {
			
			final Model model = RRMRequirements.initialiseRRMModel();
			
			model.read(params.getStream(), renameUrl);
						
			params.setModel(model);

			debugModelGenerated(model);
		}
		// Rename the generated resource
		else {
			// The default placeholder is stored back into params, so later calls see the same
			// placeholder URI.
			if (null == params.getPlaceholder()) {
				params.setPlaceholder(mapping.getFrontingServiceUrl()
						+ PLACEHOLDER_PATH_SEGMENT);
			}
			final Resource r = params.getModel().getResource(params.getPlaceholder());
			// Renaming rewrites every statement that uses the placeholder as subject or object to
			// use the rename URL instead.
			ResourceUtils.renameResource(r, renameUrl);
			
			debugModelGenerated(params.getModel());
		}

	
		//Look up the resource under its new URI in the current model
		renamedResource = params.getModel().getResource(renameUrl);
		return renamedResource;
		
	}
	
	private static String getRenameUrl(final StorageParams params) {
		// Explicit transform settings take priority; otherwise settings are derived from the
		// concept URI alone.
		VVCStorageTransformSettings transformSetings = params.getVVCTransformParams();
		if( null == transformSetings ){ 
			transformSetings = VVCStorageTransformSettings.create( params.getConceptUri() );
		}
		return transformSetings.getRenameUrl();
	}
	
	private void debugModelGenerated(final Model model){
		// Guarded so the model is only serialized to a string when debug logging is on.
		if(logger.isDebugEnabled()) {
			logger.debug("Generated a Model from params.getStream()...\n" 
					+ debug(model));
		}
	}
	

	private void debugParameters(final StorageParams params){
		if(logger.isDebugEnabled()) {
			logger.debug("VVC Storage Transform : Params:\n" 
					+ params.toString());
		}
	}
	
	private void debugResponse( final VVCStorageTransformResponse transformResponse) {
		if(logger.isDebugEnabled()) {
			logger.debug("VVC Resource Transform Complete, Result:\n" 
					+ transformResponse.toString());
		}
	}
	
	private String debug(final Model model) {
		
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// Writes in Jena's default RDF/XML form, then decodes the bytes as UTF-8.
		model.write(bos);
		
		String modelAsString = null;
		try {
			modelAsString = new String(bos.toByteArray(),CharSet.Utf8.getJavaNioCanonicalForm());
		} 
		catch (UnsupportedEncodingException e) {
			Throwables.propagate(e);
		}
		
		return modelAsString;
	}
	
	private ConceptSummary fetchConceptSummary(final StorageParams params) {
		// Looks up the stored resource at the rename URL as a preauthorized user.
		// NotFoundException yields null, meaning the concept is not stored yet, and the caller
		// then uses contributor and modified time.
		final String conceptUrl = getRenameUrl(params);
		
		ConceptSummary summary 						= null;
		try {				
			final IServiceResponse response 		= ((IStorageService) Activator.getInstance().getService(IStorageService.class)).checkForResource(new StorageParams().setPreauthorizedUser().setURI(conceptUrl));
			
			summary 								= new ConceptSummary(response);
		}
		catch(NotFoundException e ) {}
		
		return summary;
	}
	
	/**
	 * Holds the stored creator and the derived created time; the URI is kept but has no getter.
	 */
	public static class ConceptSummary {

		private final String uri;
		private final String creator;
		private final Timestamp created;

	
		/**
		 * The last-modified time is passed so that the created date can be derived by comparing
		 * the two times.
		 */
		public ConceptSummary(final IServiceResponse response) {
			this(
					response.getURI(), 
					response.getCreatedUser(),
					response.getCreatedTime(),
					response.getLastModifiedTime());
		}
		
		public ConceptSummary(final String uri, final String creator, final String createdTime, final String lastModifiedTime) {
			this.uri 			= uri;
			this.creator 		= creator;
			this.created 		= calculateCreatedDate(createdTime,lastModifiedTime);
		}
		
		/*
		 * If the created and last modified times differ (VVC migration scenario), the created time is used;
		 * otherwise the created date is set to the value of lastModifiedTime.
		 */
		private Timestamp calculateCreatedDate(final String createdTime, final String lastModifiedTime) {

			try {
					
				Timestamp createdTimeAsDate;
				// The created time is tried as XSD, then RFC 822. The last-modified time is tried
				// as XSD, then RFC 3339. A second parse failure becomes an unchecked exception.
				try {
					createdTimeAsDate = DateFormatterUtil.parseTimeXSD(createdTime);
				}
				catch(Exception e ) {
					createdTimeAsDate = DateFormatterUtil.parseTimeRFC822(createdTime);				
				}
				
				Timestamp lastModifiedTimeAsDate;
				try {
					lastModifiedTimeAsDate = DateFormatterUtil.parseTimeXSD(lastModifiedTime);
				}
				catch(Exception e ) {
					lastModifiedTimeAsDate = DateFormatterUtil.parseTimeRFC3339(lastModifiedTime);
				}
		
				// Fractional seconds are ignored; for example, 10:00:00.123 and 10:00:00.456 count
				// as equal, so the last-modified time is returned.
				boolean vvcMigrationScenario = !DateFormatUtil.dateEqualsIgnoreFractional(createdTimeAsDate, lastModifiedTimeAsDate );
				
				final Timestamp createdDate;
				if(vvcMigrationScenario){
					
					createdDate = createdTimeAsDate;
				}else{
					
					createdDate = lastModifiedTimeAsDate;
				}
				
				return createdDate;
			}catch(ParseException e ) {
				throw Throwables.propagate(e);
			}
		}

		public String getCreator() {
			return creator;
		}
		public Timestamp getCreated() {
			return created;
		}
	}

	
	public static boolean wasCurrentVersionCreatedInCurrentChangeset(final StorageParams params) {
		
		final IConfigurationCacheService confCacheService =  (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		
		final boolean isChangeSet = confCacheService.getIsChangeSet(params.getConfigurationUri());
		
		if(isChangeSet) {
			if( null == params.getConceptUri() ) {
				return false;
			}
			final IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
					.getService(IConfigurationCacheService.class);
			
			//get Current Version
			String curVersion = configurationCacheService.getVersion( (CoreParams) params.init( new QueryScopeParameters() ) ); //might be null here
			
			if(null == curVersion) {
				return false;
			}
			else {
				
				// A fresh scope is initialised from params and then narrowed to the current
				// version for the membership check.
				QueryScopeParameters qsp =new QueryScopeParameters();
				params.init(qsp);
				qsp.setVersionUri( curVersion);
				
				//check to see whether current version is in changeset if exists is true, then it was created in the current changeset
				boolean versionExistsInChangeSet = configurationCacheService.versionExistsInChangeSet( qsp );
				
				// Both conditions are required; a version that is in the change set but differs
				// from the concept URI returns false.
				if(versionExistsInChangeSet && curVersion.equals(params.getConceptUri()) ){
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
}

package com.ibm.rdm.fronting.server.services.linkConstraints.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Decides whether a link between two artifacts is allowed by the link constraints of the home
 * project and, for cross-component links, the away project. Constraints are cached per (project,
 * configuration).
 */
public abstract class LinkConstraintsUtil  {
	
	protected static Logger logger = Logger.getLogger(LinkConstraintsUtil.class);
	
	protected static final  Optional<String> UNKNOWN_TYPE = Optional.absent(); 
	protected Cache<Pair<String,String>, Optional<LinkConstraints>> cache;
	
	
	/**
	 * Always returns a new LinkConstraintsUtilJAF.
	 */
	public static LinkConstraintsUtil getInstance(){
		LinkConstraintsUtil instance = null;
		instance = new LinkConstraintsUtilJAF();
		return instance;
	}
	
	public Optional<LinkConstraints> getLinkConstraintsForProject(final RestParams params){
		String project = params.getProjectContext();
		String configuration = params.getConfigurationUri();
		//Check the configuration because the cache is project+configuration specific.
		Preconditions.checkNotNull(project);
		// Both parts of the cache key must be non-null; Pair allows nulls, but the check fails
		// fast here with NullPointerException.
		Preconditions.checkNotNull(configuration);
		Pair<String,String> key = Pair.of(project,configuration);
		try{
			// A project with no constraint URI is cached as absent, so the lookup is not repeated
			// for that key.
			return cache.get(key, new Callable<Optional<LinkConstraints>>(){
	         @Override
	         public Optional<LinkConstraints> call() throws Exception {
	        	 Optional<LinkConstraints> lc = Optional.absent();
	        	 String constraintsURI = LinkConstraintsQueryUtil.getInstance().getConstraintUri(params);
	        	 if(constraintsURI!=null){
	        		 lc = Optional.of(getLinkConstraintsFromStorage(constraintsURI,params));
	        	 }
	             return lc;
	         }
	     });
		}catch(ExecutionException e){
			// A failed load is not cached, so the next call retries; this call treats it as "no
			// constraints", which checkConstraints reads as allowed.
			return Optional.absent();
		}
		
	}	
	
	public boolean getDoesLinkShapeSatisfyConstraints(String subjectArtifactType, String predicateURL, String objectArtifactType, String component, RestParams restParams) {
		//Determine if this is an arelink of type that must be always allowed
		if(getArelinksOfThisTypeAlwaysAllowed(predicateURL,restParams)){
			return true;
		}
		//search only using the project context of the source artifact and shape
		String projectURL = restParams.getProjectContext();
		// The same project and component are used for both ends, so both endpoints count as at
		// home and no away-project check happens.
		return checkConstraintsInRelevantProjects(subjectArtifactType, predicateURL, objectArtifactType,projectURL,projectURL,component,component, null, null,restParams );
	}
	
	public boolean getDoesInstanceSatisfyLinkConstraints(String subjectResourceURI, String predicateURL, String objectResourceURI, RestParams sourceParams, RestParams targetParams) {
		//Determine if this is an arelink of type that must be always allowed
		if(getArelinksOfThisTypeAlwaysAllowed(predicateURL,targetParams)){
			return true;
		}
		// Assumes links only on one side or the other
		String frontSideURL = Config.getInstance().getRDMFrontSideURL();
		// Each endpoint is resolved with the opposite side's params. An endpoint outside the
		// front-side URL gets no info, and its fields stay null (unknown).
		Map<String,String[]> subjectInfo = subjectResourceURI.startsWith(frontSideURL) ? getObjectTypeAndProjectInfo(new HashSet<String>(Arrays.asList(subjectResourceURI)),targetParams): new HashMap<String,String[]>();
		Map<String,String[]> objectInfo = objectResourceURI.startsWith(frontSideURL) ? getObjectTypeAndProjectInfo(new HashSet<String>(Arrays.asList(objectResourceURI)),sourceParams) : new HashMap<String,String[]>();
		String[] subjectValues = subjectInfo.get(subjectResourceURI);
		String[] objectValues = objectInfo.get(objectResourceURI);
		// Info arrays are read by position: [0] artifact type, [1] project URI, [2] component, [3]
		// sameAs (canonical) type.
		String subjectArtifactType = subjectValues == null? null : subjectValues[0];
		String subjectProjectURI = subjectValues == null? null : subjectValues[1];
		String subjectComponent = subjectValues == null? null : subjectValues[2];
		String subjectArtifactTypeSameAs = subjectValues == null? null : subjectValues[3];
		String objectArtifactType = objectValues == null? null : objectValues[0];
		String objectProjectURI = objectValues == null? null : objectValues[1];
		String objectComponent = objectValues == null? null : objectValues[2];
		String objectArtifactTypeSameAs = objectValues == null? null : objectValues[3];
		return checkConstraintsInRelevantProjects(subjectArtifactType, predicateURL, objectArtifactType, subjectProjectURI, objectProjectURI,subjectComponent, objectComponent, subjectArtifactTypeSameAs, objectArtifactTypeSameAs, targetParams);
	}
	
	public boolean getDoesInstanceSatisfyLinkConstraints(String subjectResourceURI, String predicateURL, String objectResourceURI, RestParams restParams) {
		//Determine if this is an arelink of type that must be always allowed
		if(getArelinksOfThisTypeAlwaysAllowed(predicateURL,restParams)){
			return true;
		}
		String frontSideURL = Config.getInstance().getRDMFrontSideURL();
		Set<String> endPointURIs = new HashSet<String>();
		if(subjectResourceURI.startsWith(frontSideURL)){
			endPointURIs.add(subjectResourceURI);
		}
		if(objectResourceURI.startsWith(frontSideURL)){
			endPointURIs.add(objectResourceURI);
		}
		// A single lookup with one set of params for both endpoints; an empty set is passed when
		// neither is local.
		Map<String,String[]> info = getObjectTypeAndProjectInfo(endPointURIs,restParams);
		String[] subjectValues = info.get(subjectResourceURI);
		String[] objectValues = info.get(objectResourceURI);
		String subjectArtifactType = subjectValues == null? null : subjectValues[0];
		String subjectProjectURI = subjectValues == null? null : subjectValues[1];
		String subjectComponent = subjectValues == null? null : subjectValues[2];
		String subjectArtifactTypeSameAs = subjectValues == null? null : subjectValues[3];
		String objectArtifactType = objectValues == null? null : objectValues[0];
		String objectProjectURI = objectValues == null? null : objectValues[1];
		String objectComponent = objectValues == null? null : objectValues[2];
		String objectArtifactTypeSameAs = objectValues == null? null : objectValues[3];
		return checkConstraintsInRelevantProjects(subjectArtifactType, predicateURL, objectArtifactType, subjectProjectURI, objectProjectURI,subjectComponent, objectComponent, subjectArtifactTypeSameAs, objectArtifactTypeSameAs, restParams);
	}

	protected abstract LinkConstraints getLinkConstraintsFromStorage(String constraintsURI, CoreParams params);
	
	//arelinks of this type are always allowed.
	protected boolean getArelinksOfThisTypeAlwaysAllowed(String predicateURI, RestParams context){
		//Determine if this is an arelink of type that must be always allowed
		IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(context.getProjectContext(),context.getConfigurationUri());
		if(typeSystem!=null){
			// Any OSLC link type, or the well-known artifact-term reference link, skips constraint
			// checks entirely.
			if(typeSystem.getOSLCLinkType(predicateURI)!=null){
				return true;
			}else{
				RRMType.WellKnownLinkType wellKnownLinkType = typeSystem.getWellKnownLinkType(predicateURI);
				if(wellKnownLinkType!=null && wellKnownLinkType.equals(RRMType.WellKnownLinkType.ArtifactTermReferenceLink)){
					return true;
				}
			}
		}
		return false;
	}

	
	protected boolean checkConstraintsInRelevantProjects(String subjectArtifactType, String requestLinkType, String objectArtifactType, String subjectProjectURI, String objectProjectURI, String subjectComponent, String objectComponent, String subjectATSameAs, String objectATSameAs, CoreParams params) {
		// Initialize parameters for the home project from the params
		RestParams homeParams = (RestParams) params.init(new RestParams());
		// If not populated yet, fill in component for the home project.
		if (homeParams.getComponent() == null || homeParams.getComponent().isEmpty()) {
			IConfigurationCacheService configCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
			String componentUri = configCacheService.getComponent(homeParams.getConfigurationUri());
			homeParams.setComponent(componentUri);
		}
		// Component is the same as project if not provided, so tests below will 
		// still work when we choose to use project within the fallback algorithm below
		String homeComponent = homeParams.getComponent() != null ?
				homeParams.getComponent() 
			: 	homeParams.getProjectContext();
		//Home is the component for which the endpoint shape is provided
		boolean subjectAtHome = (subjectComponent != null && subjectArtifactType != null) ? homeComponent.equals(subjectComponent) : false;
		boolean objectAtHome = (objectComponent != null && objectArtifactType != null) ? homeComponent.equals(objectComponent) : false;
		//Determine in which component the network look up needs to take place
		String awayComponent = objectAtHome? subjectComponent:objectComponent; // could be null if neither is at home
		//In STS, firstly check that items in 'this location' don't violate the 'project': 'this location' constraint in this project
		Optional<String> homeSubjectType = subjectAtHome ? Optional.of(subjectArtifactType) : UNKNOWN_TYPE;
		Optional<String> homeLinkType = Optional.of(requestLinkType);; // even if a symmetric link is inverted it should be the same between these project and home
		Optional<String> homeObjectType = objectAtHome ? Optional.of(objectArtifactType) : UNKNOWN_TYPE;
		Optional<LinkConstraints> homeConstraint = getLinkConstraintsForProject(homeParams);
    	// An endpoint that is not at home is passed as absent, so the home constraints judge only
    	// what they own.
    	boolean linkAllowed = checkConstraints(homeSubjectType, homeLinkType, homeObjectType, homeConstraint, homeParams);
    	// If an endpoint is part of an implementation, the constraints may apply to the 
    	// stripped canonical type.  Optimize for case where both endpoints are home.
    	if (!linkAllowed && (subjectAtHome == objectAtHome) && subjectATSameAs != null && objectATSameAs != null) {
    		homeSubjectType = Optional.of(subjectATSameAs);
    		homeLinkType = Optional.of(requestLinkType);
    		homeObjectType = Optional.of(objectATSameAs);
        	linkAllowed = checkConstraints(homeSubjectType, homeLinkType, homeObjectType, homeConstraint, homeParams);
    	}
    	
    	//If not yet allowed and only one endpoint is at home, check the constraints locally with both known types.
    	boolean canQueryV1 = !linkAllowed && (subjectAtHome != objectAtHome) && subjectArtifactType != null && objectArtifactType != null;
    	if (canQueryV1) {
	    	homeLinkType = Optional.of(requestLinkType);
	    	homeSubjectType = Optional.of(subjectArtifactType);
	    	homeObjectType = Optional.of(objectArtifactType);
	    	linkAllowed = checkConstraints(homeSubjectType, homeLinkType, homeObjectType, homeConstraint, homeParams);
	    	// one more permutation to try, if an endpoint is part of an implementation, the constraints 
	    	// may apply to the stripped canonical type.  
	    	if (!linkAllowed && subjectATSameAs != null && objectATSameAs != null) {
	    		homeSubjectType = Optional.of(subjectATSameAs);
	    		homeLinkType = Optional.of(requestLinkType);
	    		homeObjectType = Optional.of(objectATSameAs);
	        	linkAllowed = checkConstraints(homeSubjectType, homeLinkType, homeObjectType, homeConstraint, homeParams);
	    	}
		}
    	
    	// The away check runs only when the home check passed and exactly one endpoint is at home;
    	// it can turn an allowed link into a refused one.
    	if (linkAllowed && subjectAtHome != objectAtHome) {
    		// At this point the link in question passes the home project constraint check.
    		// If the link passes the constraint in the away project, it is allowed.
    		//
    		//convert to the project of the other artifact if project uri is provided
    		String awayProject  = (subjectAtHome) ? objectProjectURI :  subjectProjectURI;
    		// Without an away project URI, the home result stands.
    		if(awayProject!=null){
    			//Create new rest params to reflect the away project
    			RestParams awayParams = (RestParams) homeParams.copy(new RestParams());
    			
    			//Do lookup the configuration to use based on remote component
    			awayParams.setComponent(awayComponent);
    			String awayConfiguration = LinkConstraintsQueryUtil.getInstance().getVVCConfigurationForProject(awayProject, awayParams);
    			awayParams.setProjectContext(awayProject);
    			awayParams.setConfigurationUri(awayConfiguration);
    			// Get away constraints.
    			Optional<LinkConstraints> awayConstraints = getLinkConstraintsForProject(awayParams);
    			Optional<String> awaySubjectType = !subjectAtHome && subjectArtifactType != null ? Optional.of(subjectArtifactType) : UNKNOWN_TYPE;
    			// The link type is translated into the away project's terms and may be absent
    			// there.
    			Optional<String> awayLinkType = getLinkTypeOnRemoteProject(requestLinkType, params, awayParams);
    			Optional<String> awayObjectType = !objectAtHome && objectArtifactType != null ? Optional.of(objectArtifactType) : UNKNOWN_TYPE;
    			// check link constraints in away project
    			linkAllowed = checkConstraints(awaySubjectType, awayLinkType, awayObjectType, awayConstraints, awayParams);
    			// If not allowed try an alternate type as performed above for the home project
    			if (!linkAllowed && subjectArtifactType != null && objectArtifactType != null) {
    				awaySubjectType = Optional.of(subjectArtifactType);
    	    		awayObjectType = Optional.of(objectArtifactType);
    	    		linkAllowed = checkConstraints(awaySubjectType, awayLinkType, awayObjectType, awayConstraints, awayParams);
        	    	// on more permutation to try, if a endpoint is part of an implementation, the constraints 
        	    	// may apply to the stripped canonical type.  
        	    	if (!linkAllowed && subjectATSameAs != null && objectATSameAs != null) {
        	    		awaySubjectType = Optional.of(subjectATSameAs);
        	    		awayObjectType = Optional.of(objectATSameAs);
        	    		linkAllowed = checkConstraints(awaySubjectType, awayLinkType, awayObjectType, awayConstraints, awayParams);
            	    	}
    			}
    		}
    	}
		return linkAllowed;
	}

	protected boolean checkConstraints(Optional<String> subjectArtifactType, Optional<String> requestLinkType, Optional<String> objectArtifactType, Optional<LinkConstraints> linkConstraints, CoreParams lParams){
		// Absent constraints mean allowed. An absent type acts as a wildcard, depending on
		// isSubjectPredicateObjectTripleAllowed.
		boolean linkAllowed = true;
		// link constraints could be missing for many reasons such as the project is not part of network, etc
		if (linkConstraints.isPresent()) {
			linkAllowed = linkConstraints.get().isSubjectPredicateObjectTripleAllowed(subjectArtifactType, requestLinkType, objectArtifactType);
    		// If not allowed, check if the link is symmetric then try the constraint check again with links 
			// reversed since the symmetric link can be provisioned in either direction.
			if(!linkAllowed && requestLinkType.isPresent()) {
				IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(lParams.getProjectContext(),lParams.getConfigurationUri());
				if (isLinkTypeSymmetric(typeSystem,requestLinkType.get())) {
	    			linkAllowed = linkConstraints.get().isSubjectPredicateObjectTripleAllowed(objectArtifactType, requestLinkType,
	    					subjectArtifactType);
				}
			}
		}
		return linkAllowed;
	}
	
	protected abstract Optional<String> getLinkTypeOnRemoteProject(String linkType, CoreParams params, RestParams remoteParams);
	protected abstract boolean isLinkTypeSymmetric(IProjectTypeSystem typeSystem, String linkType);
	protected abstract  Map<String,String[]> getObjectTypeAndProjectInfo(Set<String> endPointURIs,RestParams restParams) ;
	


}

/*
 * Shared constants and URI translation helpers for the TRS 1.0 and 2.0 services. Service path
 * constants are built at class load as "/name/" segments from each service's fronting name. The
 * conversion methods move a URI between service spaces by swapping one such segment for another,
 * such as resources to versioned resources, links to versioned links and types to versioned
 * shapes, while keeping the rest of the URI. A static initializer collects the URIs of all
 * well-known system types into one read-only set. StatusJson holds the field names and sentinel
 * values of the TRS status JSON.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for TRS 1.0 and 2.0 shared logic and constants.
 */
public class TrsCommonHelper { 
	public static final Property PROPERTY_CmSelectionsMember = OslcConfig.selects;
	public static final int DEFAULT_BaseMembersTotalPerPage = 1024;

	public static final String URLPATH_Base = "/base"; //$NON-NLS-1$
	public static final String URLPATH_REBASESERVICE_Full = "/fullrebase"; //$NON-NLS-1$
	public static final String URLPATH_REBASESERVICE_Incremental = "/incrementalrebase"; //$NON-NLS-1$
	public static final String URLPATH_TRS_EraseAll = "/eraseall"; //$NON-NLS-1$
	public static final String URLPATH_TRS_ConfigureStorage = "/configurestorage"; //$NON-NLS-1$

	public static final String URLPARAM_TRS_ChangeLogEventsPerPage = "changelogeventsperpage"; //$NON-NLS-1$
	public static final String URLPARAM_TRS_BaseSetMergesPerPage = "basemembersperpage"; //$NON-NLS-1$
	public static final String URLPARAM_TRSSTATUS_Reset = "reset"; //$NON-NLS-1$
		
	/**
	 * Field names used as keys in the TRS status JSON, plus sentinel values for its time and
	 * activity fields.
	 */
	public static final class StatusJson
	{	    
	    public static final String FIELD_IsRebaseInProgress = "rebaseInProgress";
	    public static final String FIELD_AreTherePendingDispatcherEvents = "areTherePendingDispatcherEvents";

	    public static final String FIELD_UnprocessedTrsEventsTotal = "unprocessedTrsEventsTotal";

	    public static final String FIELD_Trs10ActivityCount = "trs10ActivityCount";
	    public static final String FIELD_Trs10RebaseStartTime = "trs10RebaseStartTime";
	    public static final String FIELD_Trs10RebaseEndTime = "trs10RebaseEndTime";

	    public static final String FIELD_Trs20ActivityCount = "trs20ActivityCount";
	    public static final String FIELD_Trs20RebaseStartTime = "trs20RebaseStartTime";
	    public static final String FIELD_Trs20RebaseEndTime = "trs20RebaseEndTime";
	    public static final String FIELD_Trs20RebaseActiveProjects = "trs20ActiveProjectsInRebase";
	    public static final String FIELD_Trs20RebaseCompleteProjects = "trs20CompleteProjectsInRebase";
	    public static final String FIELD_Trs20RebaseFailedProjects = "trs20FailedProjectsInRebase";
	    public static final String FIELD_Trs20TotalBaseSetMembers = "trs20TotalBaseSetMembers";

	    /**
	     * Sentinels for the rebase time fields: 0 means never started and -1 means still running,
	     * so readers must check these before treating the value as a time.
	     */
	    public static final long VALUE_TIME_NeverStarted = 0;
	    public static final long VALUE_TIME_Running = -1;

	    /**
	     * The activity fields use the same pattern: 0 for not running and -1 for running.
	     */
	    public static final int VALUE_ACTIVITY_NotRunning = 0;
	    public static final int VALUE_ACTIVITY_Running = -1;
	}
	
	/**
	 * Each path has the form "/name/" with slashes on both sides, so a replace on a URI path
	 * matches only whole segments, never part of a longer name.
	 */
	public static final String SERVICE_PATH_Cm = buildServicePath(RRCConstants.Service.RmConfigurations);
	public static final String SERVICE_PATH_ConfigSelections = buildServicePath(RRCConstants.Service.RmConfigSelections);
	public static final String SERVICE_PATH_Resources = buildServicePath(RRCConstants.Service.Resources);
	public static final String SERVICE_PATH_VersionedResources = buildServicePath(RRCConstants.Service.VersionedResources);
	public static final String SERVICE_PATH_Links = buildServicePath(RRCConstants.Service.Links);
	public static final String SERVICE_PATH_VersionedLinks = buildServicePath(RRCConstants.Service.VersionedLinks);
	public static final String SERVICE_PATH_Types = buildServicePath(RRCConstants.Service.Types);
	public static final String SERVICE_PATH_Workflow = buildServicePath(RRCConstants.Service.Workflow);
	public static final String SERVICE_PATH_VersionedShapes = buildServicePath(RRCConstants.Service.VersionedResourceShapes);

	/**
	 * With the surrounding slashes, these become "/core/" and "/structure/" and are appended
	 * directly between a URI and a last segment.
	 */
	public static final String URISEGMENT_VERSIONEDRESOURCES_Core = buildUrlSegment("core"); //$NON-NLS-1$
	public static final String URISEGMENT_VERSIONEDRESOURCES_Structure = buildUrlSegment("structure"); //$NON-NLS-1$

	public static final String URISEGMENT_VERSIONEDSHAPES_Configuration = buildUrlSegment("configuration"); //$NON-NLS-1$
	public static final String URIPATH_VERSIONEDSHAPES_TypeVersion = "/typeversion";  //$NON-NLS-1$
	
	/**
	 * Always false, so versioned shape handling is told to exclude the types in SystemTypeUris.
	 */
	public static boolean includingSystemTypesInVersionedShapes() {
		return false;
	}		
	
	/**
	 * Filled once by the static initializer below and wrapped as unmodifiable, so callers can only
	 * read it.
	 */
	public static final Set<String> SystemTypeUris;

	static {
		// Takes the union of the URIs of four enumerations: well-known attribute types, attribute
		// definitions, link types and OSLC link types. Duplicates collapse to one entry.
		Set<String> systemTypeUris = new HashSet<String>();
		for (RRMType.WellKnownAttributeType attributeType : RRMType.WellKnownAttributeType.values()) {
			systemTypeUris.add(attributeType.getResource().getURI());
		}
		for (RRMType.WellKnownAttributeDefinition attributeDefinition : RRMType.WellKnownAttributeDefinition.values()) {
			systemTypeUris.add(attributeDefinition.getResource().getURI());
		}
		for (RRMType.WellKnownLinkType linkType : RRMType.WellKnownLinkType.values()) {
			systemTypeUris.add(linkType.getResource().getURI());
		}
		for (OSLCLinkType linkType : OSLCLinkType.values()) {
			systemTypeUris.add(linkType.getWellKnownURI());
		}
		SystemTypeUris = Collections.unmodifiableSet(systemTypeUris);
	}
	
	/**
	 * Delegates to the TrsEnvironment singleton, so it depends on that environment being
	 * available.
	 */
	public static String configurationToSelectionsUri(String sConfigurationUri) {
		return TrsEnvironment.instance().configurationToSelectionsUri(sConfigurationUri);
	}
	
	public static String selectionsToConfigurationUri(URIUtil.ParsedURI uriRequest)
	{
	  String sPath = uriRequest.toPath().toString();
	  // Only URIs whose path contains the config-selections segment are converted; any other URI
	  // gives null instead of being returned unchanged.
	  if(sPath.contains(SERVICE_PATH_ConfigSelections))
	  {
	    String sConfigurationPath = sPath.replace(SERVICE_PATH_ConfigSelections,
	                                              SERVICE_PATH_Cm);
	    // Only the path is changed, so the scheme, host and other parts of the parsed URI are
	    // kept.
	    return uriRequest.setPath(sConfigurationPath).toString();
	  }
	  return null;
	}
	
	public static String selectionsToConfigurationUri(String sRequest)
	{
	  URIUtil.ParsedURI uriRequest = URIUtil.parse(sRequest);
	  return selectionsToConfigurationUri(uriRequest);
	}
	  
	public static String resourceVersionToVersionedUri(String sVersionUri) {
		URIUtil.ParsedURI uri = URIUtil.parse(sVersionUri);
		String sPath = uri.toPath().toString();
		// Replaces every occurrence of the resources segment; a URI without it comes back
		// unchanged, re-serialized from the parsed form.
		sPath = sPath.replace(SERVICE_PATH_Resources,SERVICE_PATH_VersionedResources);
		return uri.setPath(sPath).toString();
	}
	
	public static String linkVersionToVersionedUri(String sVersionUri)  {
		URIUtil.ParsedURI uri = URIUtil.parse(sVersionUri);
		String sPath = uri.toPath().toString();
		sPath = sPath.replace(SERVICE_PATH_Links,SERVICE_PATH_VersionedLinks);
		return uri.setPath(sPath).toString();
	}

	/**
	 * Unlike the String variants, this returns the ParsedURI from setPath, so callers can keep
	 * working on the parsed form.
	 */
	public static URIUtil.ParsedURI versionedLinkToLinkVersion(URIUtil.ParsedURI uriLinkVersioned)
	{
	  String sPath = uriLinkVersioned.toPath().toString();
	  sPath = sPath.replace(SERVICE_PATH_VersionedLinks, SERVICE_PATH_Links);
	  return uriLinkVersioned.setPath(sPath);
	}
	
	public static String typeVersionToVersionedShape(String sTypeVersionUri) {
		// Works on the whole string rather than the parsed path, then appends "/typeversion";
		// versionedShapeToTypeVersion reverses this.
		return sTypeVersionUri.replace(SERVICE_PATH_Types
									  ,SERVICE_PATH_VersionedShapes)
							  + URIPATH_VERSIONEDSHAPES_TypeVersion;
	}

	public static String typeToVersionedConfigurationBasedShape(String sTypeUri, String sConfigurationPath) {
		// The result is the shapes URI, then "/configuration/", then the configuration path, which
		// versionedConfigurationBasedShapeToType later cuts off.
		return sTypeUri.replace(SERVICE_PATH_Types, SERVICE_PATH_VersionedShapes)
					   + URISEGMENT_VERSIONEDSHAPES_Configuration
					   + sConfigurationPath;
	}

	public static String versionedConfigurationBasedShapeToType(String sVersionedShapeUri) {
		URIUtil.ParsedURI uri = URIUtil.parse(sVersionedShapeUri);
		String sPath = uri.toPath().toString();
		// The path must contain "/configuration/": if not, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		int idx = sPath.indexOf(URISEGMENT_VERSIONEDSHAPES_Configuration);
		sPath = sPath.substring(0,idx);
		sPath = sPath.replace(SERVICE_PATH_VersionedShapes, SERVICE_PATH_Types);
		return uri.setPath(sPath).toString();
	}

	public static String versionedShapeToTypeVersion(String sVersionedShapeUri) {
		URIUtil.ParsedURI uri = URIUtil.parse(sVersionedShapeUri);
		String sPath = uri.toPath().toString();
		// The path must contain "/typeversion"; everything from there on is dropped before the
		// shapes segment is turned back into the types segment.
		int idx = sPath.indexOf(URIPATH_VERSIONEDSHAPES_TypeVersion);
		sPath = sPath.substring(0,idx);
		sPath = sPath.replace(SERVICE_PATH_VersionedShapes, SERVICE_PATH_Types);
		return uri.setPath(sPath).toString();
	}
	
	public static String constructTrsModuleStructureUri(String sModuleUri, String sStructureVersionUri) {
		URIUtil.ParsedURI uriStructure = URIUtil.parse(sStructureVersionUri);
		// Only the last segment of the structure version URI is kept: a module URI M and a version
		// ending in "v1" give M + "/structure/v1".
		return sModuleUri + URISEGMENT_VERSIONEDRESOURCES_Structure + uriStructure.toLastSegment();
	}

	public static String constructExtendedVersionedBindingUri(String sVersionedUrl, String sBoundArtifactVersionUri) {
		URIUtil.ParsedURI uriBoundArtifact = URIUtil.parse(sBoundArtifactVersionUri);
		// Same pattern with "/core/": the versioned URL, then the last segment of the bound
		// artifact version URI.
		return sVersionedUrl + URISEGMENT_VERSIONEDRESOURCES_Core + uriBoundArtifact.toLastSegment();
	}	
	
	/**
	 * "core" becomes "/core/"; the slashes on both sides are what every segment constant above
	 * depends on.
	 */
	private static String buildUrlSegment(String sPath) {
		StringBuilder sb = new StringBuilder();
		sb.append('/');
		sb.append(sPath);
		sb.append('/');
		return sb.toString();
	}
	private static String buildServicePath(RRCConstants.Service service) {
		return buildUrlSegment(service.getFrontingName());
	}	
	
}

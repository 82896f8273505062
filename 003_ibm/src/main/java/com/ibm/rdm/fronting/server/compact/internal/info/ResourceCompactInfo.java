/*
 * Holds what a compact hover or preview of one resource needs: its RDF graph, plus an optional
 * bound artifact and that artifact's graph, Dublin Core style metadata, and link, location and
 * comment detail objects. initialize stores the request parameters and graphs, then hands a copy
 * of the parameters, pointed at this resource's URI, first to the summary loader and then, unless
 * only a summary is wanted, to the full loader. Each loader is obtained for this object. Other
 * methods derive values from the stored state: a web-app link with revision and configuration
 * parameters, an icon from the content type, wrapped-resource data that prefers the bound graph
 * over the core one, and thumbnail HTML. clone gives the copy its own detail holders, and union
 * merges another instance into this one.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.google.common.base.Preconditions;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.loader.ResourceDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ResourceSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.embeddeddocumentrenderer.IDocumentRendererStatus;
import com.ibm.rdm.fronting.server.rrs.embeddeddocumentrenderer.IEmbeddedDocumentRenderer;
import com.ibm.rdm.fronting.server.services.embeddeddocuments.EmbeddedDocumentsUtils;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceCompactInfo extends CompactInfoBean implements
		ICompactResourceInfo, Cloneable {

	/**
	 * Object.clone copies every field by reference, so the clone starts out sharing the graphs,
	 * detail holders and binding infos; the three detail holders below are then replaced with new
	 * instances so that setters called on them through the clone leave the original alone.
	 */
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		
		// shallow cloning by default, with overrides for cloning
		// subordinate objects
		ResourceCompactInfo clone = (ResourceCompactInfo) super.clone();
		
		// cloning the linkDetails data items
		if (linkDetails != null) {
			LinkDetails newLinkDetails = new LinkDetails();
			// The summary list is copied into a new ArrayList, so adding or removing summaries on
			// the clone does not change the original, while the summary objects themselves stay
			// shared; a null list would make this constructor throw NullPointerException.
			newLinkDetails.setLinkSummaries(new ArrayList<>(linkDetails.getLinkSummaries()));
			clone.setLinkDetails(newLinkDetails);
		}
		
		// cloning the locationDetails data items
		if (locationDetails != null) {
			LocationDetails newLocDetails = new LocationDetails();
			newLocDetails.setFolder(locationDetails.getFolder());
			newLocDetails.setProjectName(locationDetails.getProjectName());
			newLocDetails.setProjectUrl(locationDetails.getProjectUrl());
			newLocDetails.setTags(locationDetails.getTags());
			clone.setLocationDetails(newLocDetails);
		}
		
		// cloning the commentDetails data items
		if (commentDetails != null) {
			CommentDetails newCommDetails = new CommentDetails();
			newCommDetails.setCount(commentDetails.getCount());
			newCommDetails.setCountSinceYesterday(commentDetails.getCountSinceYesterday());
			clone.setCommentDetails(newCommDetails);
		}
		
		return clone;
	}

	/**
	 * Icon file names chosen by getIconName; getIconUrl puts the images base URL and a slash in
	 * front of them.
	 */
	protected static final String UNKNOWN_OBJECT_IMG = "unknown_obj.gif";
	protected static final String REQUIREMENT_IMG = "requirement.gif";
	protected static final String GLOSSARY_IMG = "glossary.gif";
	protected static final String TERM_IMG = "glossary-term.gif";	
	protected static final String COLLECTION_IMG = "collection.gif";

	protected String smallUrl;
	protected String largeUrl;
	/**
	 * Preferred preview sizes are package-private and are changed only through their setters or by
	 * union.
	 */
	int smallPreferredWidth;
	int smallPreferredHeight;
	int largePreferredWidth;
	int largePreferredHeight;
	protected String uri;
	protected boolean large;
	protected Model model;
	/**
	 * Graph of the bound artifact; getBoundResource uses it only when boundArtifact is also set.
	 */
	protected Model boundModel;
	protected String project;
	protected String id;
	protected String title;
	protected String description;
	protected String contentType;
	protected Date modified;
	protected Date created;
	protected String contributor;
	protected String creator;
	protected boolean moreData;
	/**
	 * When non-null, this info describes a binding: isBinding returns true and isCore false, and
	 * wrapped-resource lookups read the bound graph first.
	 */
	protected String boundArtifact;
	protected String module;
	/**
	 * addWebRedirect reads this field directly, so it has to be set by setConfig or rmConfig
	 * first; otherwise the NullPointerException is rethrown there wrapped in a RuntimeException.
	 */
	protected IConfig config;
	/**
	 * A non-null revision points the web link at the history view, adds a revision parameter and
	 * makes isRevisionedResource true.
	 */
	protected String revision;

	/**
	 * the tool tip for the hover.
	 */
	protected String toolTip = "";

	/**
	 * Both configuration URIs are taken from the parameters in initialize; addWebRedirect puts at
	 * most one of them into the link, preferring the global one.
	 */
	protected String vvcConfiguration;
	protected String globalConfiguration;
	protected String processArea;
	/**
	 * Stored as a primitive int, so setValidityStatus unboxes its Integer argument and throws
	 * NullPointerException on null.
	 */
	int validityStatus;
	protected UserDetails contributorUser;
	protected UserDetails creatorUser;
	protected LocationDetails locationDetails;
	protected CommentDetails commentDetails;
	protected LinkDetails linkDetails;
	protected UsedInModuleDetails usedInModuleDetails;
	protected List<String> filteredLinkTypes = new ArrayList<String>();
	private String iconReference;
	/**
	 * hasBindingSpecificProperties looks only at bindingInfo; nothing in this class reads
	 * boundInfo apart from its getter.
	 */
	private ResourceCompactInfo bindingInfo;
	private ResourceCompactInfo boundInfo;
	/**
	 * Kept from initialize; getDocumentPreviewThumbnailHTMLIfAvailable dereferences it, so that
	 * method needs initialize to have run first.
	 */
	private CompactParams params;
	

	public ResourceCompactInfo() {
		super();
	}

	/**
	 * Fields are assigned before any loader runs, so the loaders can already read the URI, graphs,
	 * content type and configurations from this object.
	 */
	public void initialize(boolean summaryOnly, boolean large, String uri,
			String boundUri, Model resourceGraph, Model boundResourceGraph,
			CompactParams context, String contentType) {
		this.params = context;
		this.large = large;
		
		// Both hover URLs are read from the caller's context before the copy below is re-pointed,
		// so they hold the context's URI and not necessarily the uri argument.
		smallUrl = getHoverUrl(context, "small"); //$NON-NLS-1$
		largeUrl = getHoverUrl(context, "large"); //$NON-NLS-1$
		this.uri = uri;
		this.boundArtifact = boundUri;
		this.model = resourceGraph;
		this.boundModel = boundResourceGraph;
		this.contentType = contentType;
		this.vvcConfiguration = context.getConfigurationUri();
		this.globalConfiguration = context.getGlobalConfigurationUri();
		
		// The loaders get a copy whose URI is set to this resource, which leaves the caller's
		// context untouched for other resources that share it.
		CompactParams contextCopy  = new CompactParams();
		context.copy(contextCopy);
		contextCopy.setURI(uri);
		
		// loading the summary data
		loadSummaryData(contextCopy);
		// Summary data is always loaded first; the full loader runs after it only when more than
		// the summary is requested.
		if (!summaryOnly) {
			// loading the detail data
			loadFullData(contextCopy);
		}
	}

	@SuppressWarnings("unchecked")
	protected void loadSummaryData(CompactParams context) {
		ResourceSummaryDataLoader.getInstance(this).load(context);
	}

	public void loadFullData(CompactParams context) {
		ResourceDataLoader.getInstance(this).load(context);
	}


	public boolean isLarge() {
		return large;
	}

	public void setLarge(boolean large) {
		this.large = large;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public String getSmallUrl() {

		return smallUrl;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public String getUriWithWebRedirect() {
		return addWebRedirect(uri);
	}

	protected String addWebRedirect(String uri) {
		if (uri == null)
			return null;
		try {
			URI redirUri = new URI(config.getRDMWebAppDataRedirectURL());
			String newUri = redirUri.getPath();
			if (redirUri.getFragment() != null)
				newUri += "#" + redirUri.getFragment(); //$NON-NLS-1$
			newUri += uri;

			if (revision != null) {
				// The replacement covers the whole string built so far, the appended resource URI
				// included, so every occurrence of showArtifact becomes showArtifactHistory.
				newUri = newUri.replace("showArtifact", "showArtifactHistory");
			}
			if(revision != null) {
				newUri += "&revision=" + URLEncoder.encode(revision, "UTF8");
			}
			// The literal default global configuration URI counts as no global configuration, so
			// the VVC configuration is used instead; when neither is set, no configuration
			// parameter is added.
			if (globalConfiguration != null && !globalConfiguration.equals("http://DEFAULT.GC")) { //$NON-NLS-1$
				newUri += "&oslc_config.context=" + //$NON-NLS-1$
						URLEncoder.encode(globalConfiguration, "UTF8"); //$NON-NLS-1$
			} else if (vvcConfiguration != null) {
				newUri += "&vvc.configuration=" + //$NON-NLS-1$
						URLEncoder.encode(vvcConfiguration, "UTF8"); //$NON-NLS-1$
			}
			return newUri;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getProcessArea() {
		return processArea;
	}

	public void setProcessArea(String processArea) {
		this.processArea = processArea;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * The compact title is simply the title as stored.
	 */
	public String getCompactTitle() {
		return title;
	}

	public String getContributor() {
		return contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	public void setContributorUser(UserDetails contributorUser) {
		this.contributorUser = contributorUser;
	}

	public UserDetails getContributorUser() {
		return contributorUser;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Date getModified() {
		return modified;
	}

	public String getModifiedAsString() {
		return Formatter.formatCompactRenderDateTime(modified);
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setCreatorUser(UserDetails creatorUser) {
		this.creatorUser = creatorUser;
	}

	public UserDetails getCreatorUser() {
		return creatorUser;
	}

	public void setCreated(Date date) {
		created = date;

	}

	public Date getCreated() {
		return created;
	}
	
	public String getCreatedAsString() {
		return Formatter.formatCompactRenderDateTime(created);
	}

	/**
	 * These getters return full property URIs, from Dublin Core terms or from the RRM vocabularies
	 * for bound artifact, module and type, naming the RDF element that carries each value.
	 */
	public String getElementNameRepresentingCompactTitle() {
		return DCTerms.title.getURI();
	}

	public String getElementRepresentingCompactDescription() {
		return DCTerms.description.getURI();
	}

	public String getElementNameRepresentingModified() {
		return DCTerms.modified.getURI();
	}	

	public String getElementNameRepresentingCreated() {
		return DCTerms.created.getURI();
	}

	public String getElementRepresentingContributor()
	{
		return DCTerms.contributor.getURI();
	}

	public String getElementRepresentingCreator()
	{
		return DCTerms.creator.getURI();
	}

	public String getElementRepresentingIdentifier(){
		return DCTerms.identifier.getURI();
	}	

	public String getElementRepresentingBoundArtifact(){
		return RRMModules.boundArtifact.getURI();
	}
	
	public String getElementRepresentingModule(){
		return RRMModules.module.getURI();
	}	

	public String getElementRepresentingOfType(){
		return RRMType.ofType.getURI();
	}	
	
	/**
	 * Calling equals on each known MIME type means a null contentType matches none of them and the
	 * unknown icon is returned. The first match wins, and the two diagram types in the last
	 * branches share one image.
	 */
	public String getIconName() {
		String iconName = UNKNOWN_OBJECT_IMG; 

		if(HttpContentTypes.RRCPart.getMimeType().equals(contentType))
		{
			iconName = "part.gif";
		}        
		else if(HttpContentTypes.RRCGlossary.getMimeType().equals(contentType))
		{
			iconName = ResourceCompactInfo.GLOSSARY_IMG;
		}

		else if(HttpContentTypes.RRCCollection.getMimeType().equals(contentType))
		{
			iconName = ResourceCompactInfo.COLLECTION_IMG;
		}

		else if(HttpContentTypes.RRCScreenFlow.getMimeType().equals(contentType))
		{
			iconName = "screenflow.gif";
		}
		
		else if(HttpContentTypes.RRCActor.getMimeType().equals(contentType))
		{
			iconName = "actor.gif";
		}	
		
		else if(HttpContentTypes.RRCUseCase.getMimeType().equals(contentType))
		{
			iconName = "usecase.gif";
		}	
		
		else if(HttpContentTypes.RRCStoryboard.getMimeType().equals(contentType))
		{
			iconName = "storyboard.gif";
		}
		
		else if(HttpContentTypes.RRCTerm.getMimeType().equals(contentType))
		{
			iconName = ResourceCompactInfo.TERM_IMG;
		}

		else if(HttpContentTypes.RRCRichText.getMimeType().equals(contentType))
		{
			iconName = "richtext.gif";
		}

		else if(HttpContentTypes.RRCRequirement.getMimeType().equals(contentType))
		{
			iconName = ResourceCompactInfo.REQUIREMENT_IMG;
		}

		else if(HttpContentTypes.RRCSketch.getMimeType().equals(contentType))
		{
			iconName = "sketch.gif";
		}
		else if(HttpContentTypes.RRCUseCaseDiagram.getMimeType().equals(contentType))
		{
			iconName = "usecaseDiagram.gif";
		}
		else if(HttpContentTypes.RRCBusinessProcessDiagram.getMimeType().equals(contentType))
		{
			iconName = "bizprocess.gif";
		}
		else if(HttpContentTypes.RRCSimpleFlowDiagram.getMimeType().equals(contentType))
		{
			iconName = "bizprocess.gif";
		}
		
		return iconName;
	}

	public String getIconUrl() {
		return getImagesUrl() + "/" + getIconName();
	}
	
	public void setLinkDetails(LinkDetails linkDetails) {
		this.linkDetails = linkDetails;
	}

	public LinkDetails getLinkDetails() {
		return linkDetails;
	}
	
	public void setCommentDetails(CommentDetails commentDetails) {
		this.commentDetails = commentDetails;
	}

	public CommentDetails getCommentDetails() {
		return commentDetails;
	}
	
	public void setUsedInModuleDetails(UsedInModuleDetails usedInModuleDetails){
		this.usedInModuleDetails = usedInModuleDetails;
	}
	
	public UsedInModuleDetails getUsedInModuleDetails(){
		return usedInModuleDetails;
	}	

	public void setLocationDetails(LocationDetails ld) {
		this.locationDetails = ld;
	}
	
	public LocationDetails getLocationDetails() {
		return this.locationDetails;
	}

	public Model getModel() {
		return model;
	}
	
	public Model getBoundModel() {
		return boundModel;
	}

	public Resource getResource() {
		// Needs model to be set, since a null model throws NullPointerException; Jena returns a
		// Resource object for the URI whether or not the graph has statements about it.
		return model.getResource(uri);
	}
	
	public Resource getBoundResource() {
		// Both the bound artifact URI and its graph are needed; if either is missing, callers fall
		// back to the core resource.
		if (boundArtifact != null && boundModel != null) {
			return boundModel.getResource(boundArtifact);
		}
		return null;
	}
	
	/**
	 * sets the tool tip
	 * 
	 * @param toolTip
	 */
	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	/**
	 * @return the tool tip
	 */
	public String getToolTip() {
		return toolTip;
	}
	
	public int getValidityStatus() {
		return this.validityStatus;
	}
	
	public void setValidityStatus(Integer i) {
		this.validityStatus = i;
	}

	/**
	 * The size argument is not used; the result is always the context's URI as a string.
	 */
	private String getHoverUrl(CompactParams context,
			String size) {
		return context.getURI().toString();
	}
	

	/**
	 * Compares on id only.
	 */
	public int compareTo(ICompactResourceInfo other) {
		// Orders ids as plain strings, so "REQ-10" sorts before "REQ-9". A null other, or any
		// exception such as a null id on either side, makes the two compare as equal.
		if (other == null)
			return 0;
		try {
			return getId().compareTo(other.getId());
		}
		catch (Exception e) {
			return 0;
		}
	}

	public boolean getSupportsLargePreview() {
		return false;
	}

	public boolean getSupportsSmallPreview() {
		return true;
	}

	public void setSmallPreferredWidth(int smallPreferredWidth) {
		this.smallPreferredWidth = smallPreferredWidth;
	}

	public int getSmallPreferredWidth() {
		return smallPreferredWidth;
	}

	public void setSmallPreferredHeight(int smallPreferredHeight) {
		this.smallPreferredHeight = smallPreferredHeight;
	}

	public int getSmallPreferredHeight() {
		return smallPreferredHeight;
	}

	public void setLargePreferredWidth(int largePreferredWidth) {
		this.largePreferredWidth = largePreferredWidth;
	}

	public int getLargePreferredWidth() {
		return largePreferredWidth;
	}

	public void setLargePreferredHeight(int largePreferredHeight) {
		this.largePreferredHeight = largePreferredHeight;
	}

	public int getLargePreferredHeight() {
		return largePreferredHeight;
	}

	public String getLinkLabel() {
		return null;
	}

	public void setLinkLabel(String label) {
		
	}

	public boolean isMoreData() {
		return moreData;
	}

	public void setMoreData(boolean isMoreData) {
		this.moreData = isMoreData;
	}

	public String getBoundArtifact() {
		return boundArtifact;
	}

	public void setBoundArtifact(String boundArtifact) {
		this.boundArtifact = boundArtifact;
	}

	/**
	 * isBinding and isCore are exact opposites, both decided only by whether boundArtifact is
	 * null.
	 */
	public boolean isBinding() {
		if(boundArtifact!=null)
		{ return true;}
		return false;
	}
	
	public boolean isCore() {
		if(boundArtifact==null)
		{ return true;}
		return false;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
	
	/**
	 * Merges the data of the given Compact Info into this one.
	 * @param info
	 */
	public void union(ResourceCompactInfo info) {
		

		// The local variables shadow the fields. When a detail holder already exists it merges the
		// incoming one; otherwise this object takes the incoming holder by reference, null
		// included. A null info throws NullPointerException here.
		CommentDetails commentDetails = getCommentDetails();
		if (commentDetails != null) {
			// adopt more complete data
			commentDetails.union(info.getCommentDetails());
		} else {
			// gain new data
			setCommentDetails(info.getCommentDetails());
		}
		
		LinkDetails linkDetails = getLinkDetails();
		if (linkDetails != null) {
			// adopt more complete data
			linkDetails.union(info.getLinkDetails());
		} else {
			// gain new data
			setLinkDetails(info.getLinkDetails());
		}

		LocationDetails locationDetails = getLocationDetails();
		if (locationDetails != null) {
			// adopt more complete data
			locationDetails.union(info.getLocationDetails());
		} else {
			// gain new data
			setLocationDetails(info.getLocationDetails());
		}

		// The scalar fields below are overwritten with info's values whether or not they are null.
		// uri, the graphs, contentType, creator, boundArtifact, module and revision are not
		// touched and keep this object's values.
		setContributor(info.getContributor());
		setContributorUser(info.getContributorUser());
		setCreated(info.getCreated());
		setCreatorUser(info.getCreatorUser());
		setDescription(info.getDescription());
		setId(info.getId());
		setLarge(info.isLarge());
		setLargePreferredHeight(info.getLargePreferredHeight());
		setLargePreferredWidth(info.getLargePreferredWidth());
		setModified(info.getModified());
		setMoreData(info.isMoreData());
		setProject(info.getProject());
		setSmallPreferredHeight(info.getSmallPreferredHeight());
		setSmallPreferredWidth(info.getSmallPreferredWidth());
		setTitle(info.getTitle());

	}

	public void setIconReference(String iconReference) {
		this.iconReference = iconReference;
	}

	public String getIconReference() {
		return iconReference;
	}
	
	public IConfig getConfig() {
		return config;
	}
	
	public void setConfig(IConfig config) {
		this.config = config;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
	
	/**
	 * Uses the same revision field that switches addWebRedirect to the history link.
	 */
	public boolean isRevisionedResource() {
		if(revision != null)
		{ return true;}
		return false;
	}
	
	/**
	 * True only when bindingInfo exists and has at least one link summary, at least one tag, or a
	 * comment count above zero. A null holder or list at any level counts as having none.
	 */
	public boolean hasBindingSpecificProperties() {
		if (bindingInfo == null) {
			return false;
		}
		boolean hasLinks = false;
		boolean hasTags = false;
		boolean hasComments = false;
		hasLinks = (bindingInfo.getLinkDetails()!=null && bindingInfo.getLinkDetails().getLinkSummaries()!=null)
					&& bindingInfo.getLinkDetails().getLinkSummaries().size() > 0;
		hasTags = bindingInfo.getLocationDetails()!=null && bindingInfo.getLocationDetails().getTags() != null 
					&& bindingInfo.getLocationDetails().getTags().size() > 0;
		hasComments = bindingInfo.getCommentDetails()!=null && bindingInfo.getCommentDetails().getCount() > 0;
		if (!hasLinks && !hasTags && !hasComments) {
			return false;
		}
		return true;
	}
	
	public ResourceCompactInfo getBindingInfo() {
		return bindingInfo;
	}
	
	public void setBindingInfo(ResourceCompactInfo bindingInfo) {
		this.bindingInfo = bindingInfo;
	}

	public ResourceCompactInfo getBoundInfo() {
		return boundInfo;
	}
	
	public void setBoundInfo(ResourceCompactInfo boundInfo) {
		this.boundInfo = boundInfo;
	}
	
	/**
	 * @return true if the resource has at least one module location
	 */
	public boolean hasModuleLocation() {
		return false;
	}
	
	/**
	 * A bound resource that has the property wins, and a blank value there gives null with no
	 * fallback. When there is no bound resource, or it lacks the property, the core resource's
	 * value is returned without a blank check.
	 */
	public String getWrappedResourceMimeType() {
		Resource boundResource = getBoundResource();
		if (boundResource != null && boundResource.hasProperty(RRMWrapperResource.wrappedResourceMimeType)) {
			String boundWrappedResourceMIMEType = boundResource.getProperty(RRMWrapperResource.wrappedResourceMimeType).getObject().toString();
			if (boundWrappedResourceMIMEType != null && !"".equals(boundWrappedResourceMIMEType.trim())) {
				return boundWrappedResourceMIMEType;
			}
			return null;
		} else {
			Resource resource = getResource();
			if (resource != null && resource.hasProperty(RRMWrapperResource.wrappedResourceMimeType)) {
				return resource.getProperty(RRMWrapperResource.wrappedResourceMimeType).getObject().toString();
			}
		}
		return null;
	}
	
	/**
	 * Unlike the MIME type lookup, the bound resource is used whenever it exists, even if it lacks
	 * the property, and the core resource is read only when there is no binding.
	 */
	public String getWrappedResourceRevisionURL() {
		Resource boundResource = getBoundResource();
		Resource wrapperResourceCoreArtifactResource = null;
		if (boundResource != null) {
			wrapperResourceCoreArtifactResource = boundResource;
		} else {
			wrapperResourceCoreArtifactResource = getResource();
		}
		String wrappedResourceRevisionURL = null;
		if (wrapperResourceCoreArtifactResource != null && wrapperResourceCoreArtifactResource.hasProperty(RRMWrapperResource.wrappedResourceRevisionURI)) {
			wrappedResourceRevisionURL = wrapperResourceCoreArtifactResource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI).getObject().toString();
		} 
		return wrappedResourceRevisionURL;
	}
	
	/**
	 * Preconditions.checkArgument throws IllegalArgumentException with this message when the URI
	 * is null; both configuration URIs go to the thumbnail URL as they are, nulls included.
	 */
	private String getEmbeddedImageThumbnailURL() throws UnsupportedEncodingException {
		String resourceRevisionURL = getUri();
		Preconditions.checkArgument(resourceRevisionURL != null, "Resource revision url must be specified"); //$NON-NLS-1$
		return EmbeddedDocumentsUtils.getImageThumbnailURL(resourceRevisionURL, this.vvcConfiguration, this.globalConfiguration);
	}
	
	/**
	 * Returns an img tag only when a renderer is found for this URI, it supports the resource's
	 * MIME type and its configuration state is READY; in every other case the result is an empty
	 * string. The tag's load and error handlers remove the page element with id resImgLoading.
	 */
	public String getDocumentPreviewThumbnailHTMLIfAvailable() throws Exception {		
		StringBuilder html = new StringBuilder(100);
		String messageHTML = "";
		// The OAuth-initialised parameters are cast to StorageParams and given this info's
		// configurations, so the renderer lookup and the MIME check run in the same configuration
		// context as the resource.
		StorageParams initOauth = (StorageParams) this.params.initOauth(new StorageParams());
		initOauth.setConfigurationUri(this.params.getConfigurationUri());
		initOauth.setGlobalConfigurationUri(this.params.getGlobalConfigurationUri());
		IEmbeddedDocumentRenderer imageRenderer = EmbeddedDocumentsUtils.getImageRenderer(initOauth, this.getUri());
		// A null renderer short-circuits to false, which keeps the getStatus call below from
		// running on null.
		boolean isMimeTypeSupported = (imageRenderer != null) ? imageRenderer.getEmbeddedDocumentHelper().isMIMETypeSupportedForResource(initOauth, this.getUri()) : false;
		if (isMimeTypeSupported) {
			IDocumentRendererStatus status = imageRenderer.getStatus();
			if (status.getConfigurationState() == IDocumentRendererStatus.CONFIGURATION_STATE.READY) {
				html.append("<img src=\"").append(getEmbeddedImageThumbnailURL());
				html.append("\" onLoad=\"var imgLoad = document.getElementById('resImgLoading');if (imgLoad){imgLoad.parentNode.removeChild(imgLoad);}\"");
				html.append("\" onError=\"var imgLoad = document.getElementById('resImgLoading');if (imgLoad){imgLoad.parentNode.removeChild(imgLoad);}\"").append(">");
				messageHTML = html.toString();
			} 
		} 
		return messageHTML;
	}
	
	/**
	 * Looks up the configuration service through the bundle activator on the first call and caches
	 * it in config, so later calls and addWebRedirect use the same instance.
	 */
	protected IConfig rmConfig() {
		if(config == null)
			config = (IConfig) Activator.getInstance().getService(IConfig.class);
		return config;
	}
}

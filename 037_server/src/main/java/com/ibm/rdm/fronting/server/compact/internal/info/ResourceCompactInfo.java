/*
 * Generic compact-rendering model for a resource: its identity, Dublin Core metadata, users,
 * links, comments, location and preview sizes, filled through setters. initialize records hover
 * URLs derived from the request, then the uri, graph and content type. It then runs the summary
 * loader and, unless summaryOnly is set, the full-data loader. Subclasses change the data loaded
 * by overriding loadSummaryData or loadFullData. The getElement methods return the property URIs
 * for title, description, dates, contributor and creator, which subclasses may override.
 * getIconName picks an icon from the content type.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.loader.ResourceDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ResourceSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceCompactInfo extends CompactInfoBean implements
		ICompactResourceInfo {

	/**
	 * Icon file names; getIconName returns one of these or a name written inline.
	 */
	protected static final String UNKNOWN_OBJECT_IMG = "unknown_obj.gif";
	protected static final String REQUIREMENT_IMG = "requirement.gif";
	protected static final String GLOSSARY_IMG = "glossary.gif";
	protected static final String TERM_IMG = "glossary-term.gif";
	protected static final String COLLECTION_IMG = "collection.gif";
	/**
	 * Copies of the request URI with the hover parameter set to small or large; both are built in
	 * initialize.
	 */
	protected String smallUrl;
	protected String largeUrl;
	/**
	 * Package-private preview sizes; they stay zero until the matching setter is called.
	 */
	int smallPreferredWidth;
	int smallPreferredHeight;
	int largePreferredWidth;
	int largePreferredHeight;
	protected String uri;
	protected boolean large;
	protected Model model;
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
	protected UserDetails contributorUser;
	protected UserDetails creatorUser;
	protected LocationDetails locationDetails;
	protected CommentDetails commentDetails;
	protected LinkDetails linkDetails;
	/**
	 * Created empty for each instance; nothing in this class adds to it.
	 */
	protected List<String> filteredLinkTypes = new ArrayList<String>();

	@Override
	public void initialize(boolean summaryOnly, boolean large,
			String uri, Model resourceGraph, IInternalHttpServiceExecutionContext context,
			String contentType)
			throws Exception {
		this.large = large;
		// Example: a request to /r?hover=large&x=1 gives /r?hover=small&x=1 here and is unchanged
		// for largeUrl. A request with no hover parameter makes both URLs equal the request URI.
		smallUrl = getHoverUrl(context,"small");
		largeUrl = getHoverUrl(context,"large");
		this.uri = uri;
		// Stored as given, even when null; getResource later needs it to be non-null.
		this.model = resourceGraph;
		this.contentType = contentType;
		// Summary data always loads. Full data loads only when summaryOnly is false, through the
		// overridable loadFullData, so a subclass override also runs from here.
		loadSummaryData(context);
		
		if (!summaryOnly) {
			loadFullData(context);
		}
	}

	/**
	 * Overridable hook; the base version hands this instance to ResourceSummaryDataLoader.
	 */
	protected void loadSummaryData(IInternalHttpServiceExecutionContext context) throws Exception {
		ResourceSummaryDataLoader.getInstance(this).load(context);
	}
	
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception {
		ResourceDataLoader.getInstance(this).load(context);
	}

	public boolean isLarge() {
		return this.large;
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

	public void setId(String id){
		this.id = id;
	}
	
	public String getId() throws Exception {
		return id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() throws Exception {
		return this.description;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() throws Exception {
		return title;
	}

	public String getCompactTitle() throws Exception {
		return title;
	}

	public String getContributor() {
		return contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}
	
	public void setContributorUser(UserDetails user) {
		this.contributorUser = user;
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

	/**
	 * Uses the shared compact date format, as getCreatedAsString does for created.
	 */
	public String getModifiedAsString() {
		return Formatter.formatCompactRenderDateTime(modified);
	}

	/**
	 * This class has no setter for creator; ReviewCompactInfo writes the protected field through
	 * its String overload of setCreatorUser.
	 */
	public String getCreator() {
		return creator;
	}
	
	public void setCreatorUser(UserDetails user) {
		this.creatorUser = user;
	}
	
	public UserDetails getCreatorUser() {
		return creatorUser;
	}
	
	public void setCreated(Date date) {
		this.created = date;
	}

	public Date getCreated() {
		return created;
	}

	public String getCreatedAsString() {
		return Formatter.formatCompactRenderDateTime(created);
	}
	
	/**
	 * Dublin Core terms property URIs. Subclasses can override them, as the review info does for
	 * title and creator.
	 */
	public String getElementNameRepresentingCompactTitle() {
		return "http://purl.org/dc/terms/title";
	}

	public String getElementRepresentingCompactDescription() {
		return "http://purl.org/dc/terms/description";
	}

	public String getElementNameRepresentingModified() {
		return "http://purl.org/dc/terms/modified";
	}

	public String getElementNameRepresentingCreated() {
		return "http://purl.org/dc/terms/created";
	}

	public String getElementRepresentingContributor() {
		return "http://purl.org/dc/terms/contributor";
	}
	
	public String getElementRepresentingCreator() {
		return "http://purl.org/dc/terms/creator";
	}
	
	public String getIconName() {
		
		// resources have different icons depending on what type of resource it is
		String iconName = UNKNOWN_OBJECT_IMG;
		
        // Checks each known MIME type in turn and keeps the first match. Calling equals on the
        // known type means a null contentType matches nothing and yields the unknown-object icon.
        // Business-process and simple-flow diagrams share bizprocess.gif.
        if (HttpContentTypes.RRCPart.getMimeType().equals(contentType)) 
    		iconName = "part.gif";
        
        else if (HttpContentTypes.RRCGlossary.getMimeType().equals(contentType))
        	iconName = GLOSSARY_IMG;
        
        else if (HttpContentTypes.RRCCollection.getMimeType().equals(contentType))
        	iconName = COLLECTION_IMG;
        
        else if (HttpContentTypes.RRCScreenFlow.getMimeType().equals(contentType)) 
        	iconName = "screenflow.gif";
        
        else if (HttpContentTypes.RRCActor.getMimeType().equals(contentType))
        	iconName = "actor.gif";
        
        else if (HttpContentTypes.RRCUseCase.getMimeType().equals(contentType))
        	iconName = "usecase.gif";
        
        else if (HttpContentTypes.RRCStoryboard.getMimeType().equals(contentType))
        	iconName = "storyboard.gif";
        
        else if (HttpContentTypes.RRCTerm.getMimeType().equals(contentType))
        	iconName = TERM_IMG;
        
        else if (HttpContentTypes.RRCRichText.getMimeType().equals(contentType)) 
        	iconName = "richtext.gif";
        
        else if (HttpContentTypes.RRCRequirement.getMimeType().equals(contentType)) 
        	iconName = REQUIREMENT_IMG;
        
        else if (HttpContentTypes.RRCSketch.getMimeType().equals(contentType)) 
        	iconName = "sketch.gif";
        
        else if (HttpContentTypes.RRCUseCaseDiagram.getMimeType().equals(contentType)) 
        	iconName = "usecaseDiagram.gif";
        
        else if (HttpContentTypes.RRCBusinessProcessDiagram.getMimeType().equals(contentType)) 
        	iconName = "bizprocess.gif";
        
        else if (HttpContentTypes.RRCSimpleFlowDiagram.getMimeType().equals(contentType)) 
        	iconName = "bizprocess.gif";
        
        return iconName;
	}

	/**
	 * Example: with an images URL of base, a requirement gives base/requirement.gif; a null base
	 * becomes the text "null".
	 */
	public String getIconUrl() throws Exception {
		return new StringBuilder(String.valueOf(CompactInfoBean.getImagesUrl())).append("/")
				.append(getIconName()).toString();
	}


	public void setLinkDetails(LinkDetails linkDetails){
		this.linkDetails = linkDetails;
	}
	
	public LinkDetails getLinkDetails(){
		return this.linkDetails;
	}
	
	public void setCommentDetails(CommentDetails ld) {
		this.commentDetails = ld;
	}

	public CommentDetails getCommentDetails() {
		return this.commentDetails;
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
	
	/**
	 * Needs a non-null model. Jena returns a Resource for the URI even when the graph has no
	 * statements about it.
	 */
	public Resource getResource() {
		return model.getResource(uri);
	}
	
	/**
	 * The pattern \w+ matches letters, digits and underscore, so every hover value is replaced:
	 * hover=small_1 becomes hover=large. In hover=small-x, only "small" is replaced, which leaves
	 * "-x" after the new value.
	 */
	private String getHoverUrl(IInternalHttpServiceExecutionContext context, String size) {
		String requestUri = context.getRequest().getRequestLine().getUri();
		return requestUri.replaceAll("hover=\\w+", "hover="+size);
	}

	/**
	 * Orders by id. A null argument yields 0. A null id on either side makes String.compareTo
	 * throw, and that exception is caught and also yields 0.
	 */
	public int compareTo(ICompactResourceInfo o2){
		 if (o2 == null)
		 {
			return 0;
		 }
		
		 try {
			 return this.getId().compareTo(o2.getId());
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Base defaults: small previews on, large off; ProjectCompactInfo turns large on.
	 */
	public boolean getSupportsLargePreview() {
		return false;
	}
	
	public boolean getSupportsSmallPreview() {
		return true;
	}
	
	public void setSmallPreferredWidth(int width) {
		this.smallPreferredWidth = width;
	}
	
	public int getSmallPreferredWidth() {
		return smallPreferredWidth;
	}

	public void setSmallPreferredHeight(int height) {
		this.smallPreferredHeight = height;
	}

	public int getSmallPreferredHeight() {
		return smallPreferredHeight;
	}

	public void setLargePreferredWidth(int width) {
		this.largePreferredWidth = width;
	}
	
	public int getLargePreferredWidth() {
		return largePreferredWidth;
	}

	public void setLargePreferredHeight(int height) {
		this.largePreferredHeight = height;
	}
	
	public int getLargePreferredHeight() {
		return largePreferredHeight;
	}

	/**
	 * Does nothing here; the label is not stored.
	 */
	public void setLinkLabel(String linkLabel){
	}

	public boolean isMoreData() {
		return moreData;
	}

	public void setMoreData(boolean isMoreData) {
		this.moreData = isMoreData;
	}
	
}

package com.ibm.rdm.integration.common.resource;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.impl.AttributeFactoryImpl;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.State;
import com.ibm.rdm.requirement.util.RequirementHelper;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Convenience class that provides light weight access to a requirement resource.  This allows
 * for easy access to basic data of a requirement without needing the whole XML model brought
 * into memory.
 *
 */
//TODO need to determine if the internal resource is in memory?  If not bring it
//TODO need to clean up the resource from memory if already in memory when this class is created
public class RequirementProxy {
	
	private static final String managed_link = "Managed requirement";  //$NON-NLS-1$
	private URI uri;
	private Project project;	
	private Resource resource;
	private boolean inResourceSet;
	private boolean alreadyLoaded;	
	private Requirement requirement;
	
	/**
	 * Constructor
	 * 
	 * @param uri
	 */
	public RequirementProxy(URI uri)
	{
		this.uri = uri;
		initialize();
	}
	
	/**
	 * Constructor
	 * 
	 * @param uri
	 * @param forceUnload
	 */
	public RequirementProxy(URI uri, boolean forceUnload)
	{
		this.uri = uri;
		initialize();
		
		// With forceUnload both flags are cleared, so doFinalize always unloads the resource and
		// removes it from the shared resource set, even when another holder had it loaded first.
		if (forceUnload) {

			// we've just loaded this ourselves either by explictly loading it,
			// or by implicitly loading it by asking for name, attributes, etc.
			// therefore attempt to unload afterwards. If, however, we weren't
			// the first person to load it, then let the other person unload it.
			//
			this.inResourceSet = false;
			this.alreadyLoaded = false;
		}
	}

	
	/**
	 * Constructor
	 * 
	 * @param resource requirement resource
	 */
	public RequirementProxy(Resource resource)
	{
		this.resource = resource;
		inResourceSet = true;
		// The resource is taken as a member of the resource set, so doFinalize never removes it.
		// It unloads only if it was not loaded when handed in.
		alreadyLoaded = resource.isLoaded();
	}
	
	/**
	 * Initializes requirement resource
	 */
	private void initialize()
	{
		//Only load resource if not already within resourceset
		this.resource = RequirementHelper.getResourceSet().getResource(this.uri, false);
		// The resource set is asked without loading. A non-null result means someone else
		// registered it, so cleanup must leave it in the set, and must not unload it if it was
		// already loaded.
		if ( this.resource != null ) {
			this.inResourceSet = true;
			this.alreadyLoaded = resource.isLoaded();
		}
		else {
			// Loaded here by this proxy, so both flags stay false and doFinalize will unload and
			// remove it.
			this.resource = RequirementHelper.loadResource(this.uri);
		}
	}
	
	/**
	 * Deallocates resources
	 */
	@Override
	public void finalize()
	{
		// Runs from garbage collection at an unspecified time. doFinalize can also be called
		// explicitly, in which case this call repeats the cleanup.
		doFinalize();
	}
	
	/**
	 * Deallocates resources
	 */
	public void doFinalize()
	{
		// Unload comes before removal so the contents are released while the resource is still
		// reachable through the set. Calling this twice repeats both steps on the same resource.
		if ( !this.alreadyLoaded ) {
			this.resource.unload();
		}
		if ( !this.inResourceSet ) {
			RequirementHelper.getResourceSet().getResources().remove(this.resource);
		}
	}
	

	/**
	 * @param project the Project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Returns the uri of this resource.
	 * @return the uri
	 */
	public URI getURI() {
		return uri;
	}
	
	/**
	 * Returns the requirement contained in the resource.
	 * @return the requirement
	 */
	private Requirement getRequirement() {
		if (this.requirement == null) {
			try {
				// The requirement is taken as the first root object. It is cached after the first
				// successful lookup. An empty resource is logged and yields null, so the callers
				// that dereference it then throw NullPointerException.
				this.requirement = (Requirement) resource.getContents().get(0);
			} catch (IndexOutOfBoundsException e) {
				//This should never normally occur as there should always be a requirement
				//at this uri.
				RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
			}
		}
		return this.requirement;
	}
	
	/**
	 * Returns URL to the requirement in ReqPro
	 * @return the URL or null if not managed
	 */
	public String getReqProLink() {
		ManagedRequirement managedRequirement = getManagedRequirement();
		String link = null;
		if (managedRequirement != null && managedRequirement.getLinkToReqPro() != null){
			link = decode(managedRequirement.getLinkToReqPro());
		}
		return link;
	}
	
	/**
	 * Returns the decoded URL to the requirement in ReqPro of a managed requirement
	 * @return the URL or null if there is no managed requirement or it has no link
	 */
	public static String decodeReqProLink(ManagedRequirement managedRequirement) {
		if (managedRequirement == null || managedRequirement.getLinkToReqPro() == null) {
			return null;
		}
		return decode(managedRequirement.getLinkToReqPro());
	}
	
	private static String decode(String link) {
		try
		{
			// The stored link was encoded with ResourceUtils.encode2 by addManagedLink, so it
			// is decoded here before it is returned. If UTF-8 is reported unsupported, it
			// falls back to the platform default decoder.
			link = URLDecoder.decode(link, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
			RepositoryUtil.handleUnsupportedEncodingException(e);
			link = URLDecoder.decode(link);
		}
		return link;
	}
	
	/**
	 * Returns the ReqPro key value
	 * @return the key or null if not managed
	 */
	public String getReqProKey() {
		ManagedRequirement managedRequirement = getManagedRequirement();
		return managedRequirement == null ? null : managedRequirement.getReqProId();
	}
	
	/**
	 * Returns whether a requirement is managed or not,
	 * @return whether a requirement is managed or not
	 */
	public boolean getIsManaged() {
		ManagedRequirement managedRequirement = getManagedRequirement();
		return managedRequirement != null;
	}
	
	/**
	 * Returns whether a requirement is managed and imported or not,
	 * @return whether a requirement is managed and imported or not
	 */
	public boolean getIsImported() {
		ManagedRequirement managedRequirement = getManagedRequirement();
		// Only a managed requirement whose state equals State.IMPORTED counts. An unmanaged
		// requirement returns false.
		if (managedRequirement != null && State.IMPORTED.equals(managedRequirement.getState())){
			return true;
		}
		return false;
	}
	
	/**
	 * @return the ManagedRequirement model object or null if not managed
	 */
	private ManagedRequirement getManagedRequirement() {
		return getRequirement().getManagedRequirement();
	}
	
	/**
	 * Sets the requirement state <b>in memory</b>.  Note this requires the save method to be
	 * called to persist.
	 * 
	 * @param state
	 * @throws Exception
	 */
	public void setManagedState(State state) throws Exception {
		// Create managed requirement object if needed
		ManagedRequirement mr = getManagedRequirement();
		if (mr == null) {
			mr = RequirementFactory.eINSTANCE.createManagedRequirement();
			getRequirement().setManagedRequirement(mr);
		}
		mr.setState(state);
	}
	
	/**
	 * Associates a requirement to a managed state.  This method updates the model to indicate the requirement
	 * is managed by a specific ReqPro item and store the ReqPro URL used to kick start ReqPro and retreive the item.
	 * Note this requires the save method to be called to persist.
	 * 
	 * @param key The key for ReqPro
	 * @param tag The tag for ReqPro
	 * @param href URL used to kick start ReqPro and retrieve the item.
	 * @param isDocBased <code>true</code> if displayed requirement is document based, <code>false</code> otherwise.
	 */
	public void addManagedLink(State state, String key, String tag, String href, boolean isDocBased) {
		Requirement requirement = getRequirement();
		addManagedLink(requirement, state, key, tag, href, isDocBased);
	}
	
	/**
	 * Associates a requirement to a managed state.  This method updates the model to indicate the requirement
	 * is managed by a specific ReqPro item and store the ReqPro URL used to kick start ReqPro and retreive the item.
	 * Note this requires the save method to be called to persist.
	 * 
	 * @param requirement
	 * @param state
	 * @param key The key for ReqPro
	 * @param tag The tag for ReqPro
	 * @param href URL used to kick start ReqPro and retrieve the item.
	 * @param isDocBased <code>true</code> if displayed requirement is document based, <code>false</code> otherwise.
	 */
	private void addManagedLink(Requirement requirement, State state, String key, String tag, String href, boolean isDocBased) {
		
		// Create managed requirement object if needed
		ManagedRequirement mr = requirement.getManagedRequirement();
		if (mr == null) {
			mr = RequirementFactory.eINSTANCE.createManagedRequirement();
		}
		mr.setState(state);
		
		// Populate Link
		mr.setReqProId(key);
		mr.setReqProTag(tag);
		mr.setDocBased(isDocBased);
		String encodedHref = ResourceUtils.encode2(href);
		mr.setLinkToReqPro(encodedHref);
		requirement.setManagedRequirement(mr);
		
		// Create Link object
		URI hrefURI = URI.createURI(href);
		URI query = hrefURI;
		href = href.substring(0, href.indexOf(query.query()));
		hrefURI = URI.createURI(href + ResourceUtils.encode2(query.query()));
		
		// verify that the link doesn't already exist
		boolean linkAlreadyExists = false;

		// loop through all links and make sure that if we have already
		// added a "Managed Requirement" link, then update it, else create it
		// this is to ensure there's only one "Managed Requirement" link
		EList<Link> links = requirement.getLinks();
		// Every existing link with the managed relation is updated rather than only the first, and
		// a new one is added only when none is found. Repeated calls therefore do not pile up
		// duplicate managed links.
		for (Iterator<Link> i = links.iterator(); i.hasNext();) {
			Link l = i.next();
			if (managed_link.equals(l.getRelation())) {
				// we already have a managed link so just set href and title
				l.setTitle(tag);
				l.setHref(hrefURI);
				linkAlreadyExists = true;
			}
		}
		
		if (!linkAlreadyExists) {
			Link l = RichtextFactory.eINSTANCE.createLink();
			requirement.getLinks().add(l);
			l.setRelation(managed_link);
			l.setTitle(tag);
			l.setHref(hrefURI);
		}
	}
	
	/**
	 * Removes the link associating the requirement with ReqPro.
	 */
	public void removeManagedLink() {
		// Remove the link information
		Requirement requirement = getRequirement();
		requirement.setManagedRequirement(null);
		// Remove the link to ReqPro
		EList<Link> links = requirement.getLinks();
		// Only the first managed link is removed. The break also avoids changing the list further
		// while it is being iterated by the for-each loop.
		for (Link link:links){
			if (managed_link.equals(link.getRelation())){
				requirement.getLinks().remove(link);
				break;
			}
		}
	}
	
	/**
	 * Sets the orginal AttributeGroup from ReqPro.
	 * 
	 * @param attributeGroupStyleNamespace a namespace string
	 */
	//TODO do we need to clean up existing attribute groups?
	public void setAttributeGroup(String attributeGroupStyleNamespace) {
		Requirement req = getRequirement();
		AttributeGroup attrGroup = AttributeFactoryImpl.eINSTANCE.createAttributeGroup();
		attrGroup.setKey(attributeGroupStyleNamespace);
		// Adds a new group on each call. Existing groups are kept, and getAttributeGroup returns
		// only the first group.
		req.getAnnotations().add(attrGroup);
	}
	
	/**
	 * Saves changes made to the requirement <b>in memory</b>.
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {
		// Writes the resource through RequirementHelper. The in-memory setters in this class have
		// no effect on storage until this runs.
		RequirementHelper.saveResource(resource, null);
	}
	
	/*
	 * ===================================================
	 * RDM Methods: Start
	 * ===================================================
	 */
	
	/**
	 * Returns the title for this requirement
	 * @return the title
	 */
	public String getName()
	{
		return getRequirement().getName(); 
	}
	
	/**
	 * Sets the title of the requirement <b>in model</b>.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		getRequirement().setName(name);
	}
	
	/**
	 * Sets the RTF body of the requirement <b>in model</b>.
	 * 
	 * @param body
	 */
	public void setRichTextBody(Body body) {
		getRequirement().setRichTextBody(body);
	}
	
	/**
	 * @return the item tag value
	 */
	public String getReqProTag() {
		ManagedRequirement managedRequirement = getManagedRequirement();
		return managedRequirement == null ? null : managedRequirement.getReqProTag();
	}
	
	/**
	 * Sets the ReqPro tag value
	 * 
	 * @param tag
	 */
	public void setReqProTag(String tag) {
		// Create managed requirement object if needed
		ManagedRequirement mr = getManagedRequirement();
		if (mr == null) {
			mr = RequirementFactory.eINSTANCE.createManagedRequirement();
			getRequirement().setManagedRequirement(mr);
		}
		mr.setReqProTag(tag);
	}
	
	/**
	 * Gets the richtext body for the requirement
	 * @return the richtext
	 * @throws Exception if richtext cannot be obtained
	 */
	public String getRichText() throws Exception {
		return RequirementHelper.getRichText(resource);
	}
	
	/**
	 * @return the project
	 * @throws MalformedURLException
	 */
	public Project getProject() throws MalformedURLException {
		if (project == null) {
			// The project is resolved from the requirement URI once and then cached. It can also
			// be preset with setProject.
			URL requirementURL = new URL(uri.toString());
			String projectName = ProjectUtil.getInstance().getProjectName(requirementURL);
			// FIXME - repository is recalculated by project
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(requirementURL);
			// Throws NullPointerException if no repository is found for the URL.
			project = repository.getProject(projectName);
		}
		
		return project;
	}
	
	/**
	 * Returns the attribute group id for this requirement
	 * @return the attribute group id or <code>null</code> if none exists
	 * @throws Exception
	 */
	public String getAttributeGroupId() throws Exception {
		AttributeGroup attributeGroup = getAttributeGroup();
		if(attributeGroup != null){
			String namespace = attributeGroup.getKey();
			// Keeps the text after the last dot of the key. For example, "a.b.c" gives "c". A key
			// without a dot is returned whole.
			String id = namespace.substring(namespace.lastIndexOf(".")+1); //$NON-NLS-1$
			return id;
		}
		return null;
	}
	
	/**
	 * Gets the attribute group for the requirement
	 * @return the atribute group
	 * @throws Exception if attribute values cannot be obtained
	 */
	public AttributeGroup getAttributeGroup() throws Exception {
		AttributeGroup[] attributeGroups = AttributeUtil.getAttributeGroups(getRequirement()).toArray(new AttributeGroup[0]);
		// get first if more than one attribute group - we don't support multiple attribute groups
		if(attributeGroups.length > 0){
			return attributeGroups[0];
		}
		
		return null;
	}	
	
	/**
	 * Gets all the annotations for this requirement
	 * @return the list of annotations
	 */
	@SuppressWarnings("unchecked")
	public EList<Annotation> getAnnotations(){
		return getRequirement().getAnnotations();
	}
	
	/**
	 * Returns the external id from the resource.
	 * @return the external id.
	 */
	public String getExternalID() {
		
		String termURI = resource.getURI().toString();
		// Text after the last slash of the resource URI. For example, ".../res/R12" gives "R12".
		return termURI.substring(termURI.lastIndexOf("/")+1);
	}

	/*
	 * ===================================================
	 * RDM Methods: End
	 * ===================================================
	 */
}

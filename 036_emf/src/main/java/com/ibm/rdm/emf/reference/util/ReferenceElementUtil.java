/*
 * Turns reference (wrapper) elements into RDF/XML bytes for the repository and back into EMF
 * resources. createWrapperResource builds a ReferenceElement in a temporary resource, fills in
 * defaults, serialises it through convertToRDF and posts the bytes, returning the location the
 * server reports. convertFromRDF parses such RDF with Jena and rebuilds a ReferenceElement with
 * attribute groups, links and a rich-text description. Links travel through convertLinksToRDF and
 * convertLinksFromRDF as blank nodes hung off hasLink. Both directions create resources in one
 * shared static resource set.
 */
package com.ibm.rdm.emf.reference.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.WrapperResourceServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.ReferenceFactory;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.tag.base.facade.IFolderTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ReferenceElementUtil {
	
	/**
	 * Shared by every call; createWrapperResource removes its temporary resource again, while
	 * convertFromRDF leaves the resource it returns in the set.
	 */
	private static ResourceSet resourceSet = new CommonResourceSetImpl();
	
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";
	/**
	 * Subject URI of a self-referencing statement added in convertToRDF; the serialised text is
	 * then rewritten so that no occurrence of this value survives.
	 */
	public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	
    	
    private ReferenceElementUtil() {
	}
    
	/**
	 * A null defaultStyleEntries makes addDefaultAttributeGroups query the project for defaults,
	 * while an empty set adds none. The location string from the wrapper resource service becomes
	 * the returned URL, so a malformed location surfaces as MalformedURLException, itself an
	 * IOException.
	 */
	public static URL createWrapperResource(Repository repo, Project project, String resourceName, 
    		URL referencedResource, IFolderTag referencedFolder, String referencedContentType, Set<StyleEntry> defaultStyleEntries) throws IOException {
		
		// The wrapper needs a containing resource before convertToRDF, because convertLinksToRDF
		// reads element.eResource().getURI(); this URI under the repository's wrapper resource URL
		// serves only that purpose and is discarded afterwards.
		URI resourceURI = URI.createURI(repo.getJFSRepository().getWrapperResourceUrl()).appendSegment("tempURI");
        Resource wrapperResource = resourceSet.createResource(resourceURI, ReferenceResource.MEDIA_TYPE);
		
        ReferenceElement wrapper = ReferenceFactory.eINSTANCE.createReferenceElement();
        wrapperResource.getContents().add(wrapper);
        // The id is the EClass name, an underscore and a fresh UUID from EcoreUtil.
        wrapper.setId(wrapper.eClass().getName() + '_' + EcoreUtil.generateUUID());
        wrapper.setName(resourceName);
        wrapper.setReference(URI.createURI(referencedResource.toString()));
		
        wrapper.setContentType(referencedContentType);
		
        addDefaultAttributeGroups(wrapper, project, defaultStyleEntries);
			
        // The repository URL passed here is rewritten to a relative prefix inside the serialised
        // text.
        byte[] contents = convertToRDF(repo.getJFSRepository().getUrlString(), wrapper);
	 
        // The slug sent to the service is derived from the referenced URL, not from resourceName.
        String resourceID = WrapperResourceUtil.getWrapperResourceSlug(referencedResource);
		
		RestMethodObject restMethodObject = new RestMethodObject();
		restMethodObject.setResourceContext(project.getJFSProject().getUrl());
		String location = WrapperResourceServiceClient.createWrapperResource(contents, resourceID, repo.getJFSRepository(), restMethodObject);
		restMethodObject.getResponseCode();
		
		wrapperResource.setURI(resourceURI);
		// Unloading and removing the temporary resource keeps the shared resource set from growing
		// by one resource per call.
		wrapperResource.unload();
		resourceSet.getResources().remove(wrapperResource);
		return new URL(location);
	}

	
	private static void addDefaultAttributeGroups(ReferenceElement wrapper, Project project, Set<StyleEntry> defaultStyleEntries) {
	    // Null and empty differ: null triggers a project query, while an empty set skips updating
	    // the annotations.
	    if(defaultStyleEntries == null){
	      defaultStyleEntries = ReferenceElementUtil.getDefaultAttributeGroups(project);
	    }
	    if (!defaultStyleEntries.isEmpty()) {
    	  EList<Annotation> annotations = wrapper.getAnnotations();
    	  AttributeUtil.getInstance().updateAll(annotations, defaultStyleEntries);
	    }
	  }
	
	
    /**
     * Runs the attribute-group style query for the wrapper media type in the project and keeps
     * only the entries AttributeUtil reports as default for that type; every result entry is cast
     * to StyleEntry. Returns an empty set, never null, when none qualify.
     */
    public static Set<StyleEntry> getDefaultAttributeGroups(Project project) {
        String referencedContentType = MimeTypeRegistry.WRAPPER.getMimeType();
        
        XQuery query = AttributeGroupStyleQueryManager.getInstance().getByValidContentTypeQuery(referencedContentType, project);
        ResultSet rs = query.run(null);
        
        Set<StyleEntry> defaultStyleEntries = new HashSet<StyleEntry>();
        
        for (Entry entry : rs.getEntries()) {
            boolean isDefault = AttributeUtil.getInstance().isStyleDefaultFor((StyleEntry) entry, referencedContentType);
            if (isDefault)
            {
                defaultStyleEntries.add((StyleEntry) entry);
            }
        }
        return defaultStyleEntries;
    }
	
	/**
	 * Writes the model as abbreviated RDF/XML into memory and decodes the bytes as UTF-8; the
	 * catch path would return null, but UTF-8 is a charset every Java platform must support.
	 */
	public static String serializeModelToString(Model rrmModel) {
		// get the content/markup from the model
		// write to byte array
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent, RDF_XML_ABBREV);
		byte[] newModelBytes = newModelContent.toByteArray();
		// and then to string
		String newModelContentString = null;
		try {
			newModelContentString = new String(newModelBytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newModelContentString;
	}
	
	/**
	 * Builds a fresh model with a resource named by the wrapper's reference URL and typed as
	 * ReferenceElement, carrying title, description text, id, attribute groups and links. After
	 * serialising it, the text is patched: the placeholder's last occurrence becomes the reference
	 * URL, every other occurrence becomes an empty string, and the repository URL becomes a
	 * relative prefix.
	 */
	public static byte[] convertToRDF(String repoUrl, ReferenceElement wrapper) throws UnsupportedEncodingException {
		
		String referenceUrl;
		
		Model rrmModel = RDFWrapperModel.initialiseRRMModel();

			referenceUrl = wrapper.getReferenceURL().toString();
			// create a named resource in the model that points to the
			// Reference, with title, description and id
			com.hp.hpl.jena.rdf.model.Resource referenceResource = rrmModel.createResource(
					referenceUrl, 
					RDFWrapperModel.referenceElementClass);
			
			// the name is also used as the title
			referenceResource.addProperty(RDFWrapperModel.dctitle, wrapper.getName());	
			referenceResource.addProperty(RDFWrapperModel.dcdescription, wrapper.getDescriptionAsText());
			referenceResource.addProperty(RDFWrapperModel.dcidentifer, wrapper.getId());
	
			AttributeUtil.getInstance().convertToRDF(referenceResource, wrapper);
	
			convertLinksToRDF(referenceResource, rrmModel, wrapper);
			// add a placeholder statement whose URI is replaced after serialisation

			com.hp.hpl.jena.rdf.model.Resource wrapperResource = rrmModel
					.createResource(EMPTY_URL_PLACEHOLDER);
			// The placeholder is both subject and object of the reference statement, so it appears
			// more than once in the output; with two occurrences, for example, the last becomes
			// referenceUrl and the first an empty URI.
			wrapperResource.addProperty(RDFWrapperModel.reference,
					wrapperResource);

			// replace the "empty" URI by the one pointing to actual resource
			String serializedModel = serializeModelToString(rrmModel);
			// Must run before the replace below, which strips every remaining occurrence and would
			// leave nothing for lastIndexOf to find.
			int lastIndex = serializedModel.lastIndexOf(EMPTY_URL_PLACEHOLDER);
			serializedModel = serializedModel.substring(0, lastIndex)
					+ referenceUrl
					+ serializedModel.substring(lastIndex
							+ EMPTY_URL_PLACEHOLDER.length());
			// remove the remaining placeholder occurrences
			serializedModel = serializedModel.replace(EMPTY_URL_PLACEHOLDER, "");
			// Every match of repoUrl, read as a regular expression by replaceAll, becomes a
			// parent-relative prefix, including matches inside the reference URL inserted just
			// above.
			serializedModel = serializedModel.replaceAll(repoUrl, "../");
			
			return serializedModel.getBytes("UTF-8");
	}
	
    /**
     * Parses RDF/XML (a null language means Jena's default) with resourceUrl as base, then reads
     * title, description and identifier from the statements whose subject is resourceUrl, turning
     * each object into a string with toString. Builds a ReferenceElement inside a new resource at
     * resourceUrl in the shared set and returns that resource.
     */
    public static Resource convertFromRDF(InputStream wrapperStream, String resourceUrl) {
    	
        Model wrapperModel = RDFWrapperModel.initialiseRRMModel();
        wrapperModel.read(wrapperStream, resourceUrl, null);
        com.hp.hpl.jena.rdf.model.Resource wrapperResourceRdf = wrapperModel.getResource(resourceUrl);
        
        String title = wrapperResourceRdf.getProperty(RDFWrapperModel.dctitle).getObject().toString();
        String description = wrapperResourceRdf.getProperty(RDFWrapperModel.dcdescription).getObject().toString();
        String identifier = wrapperResourceRdf.getProperty(RDFWrapperModel.dcidentifer).getObject().toString();
        
        List<Annotation> attributeGroups = new ArrayList<Annotation>();
        // Attribute groups are read only when the URL maps to a known project; an IOException is
        // logged and the element is still built with whatever groups were collected.
        Project project = ProjectUtil.getInstance().getProject(resourceUrl);
        if (project != null) {
            try {
				AttributeUtil.getInstance().convertFromRDF(wrapperResourceRdf, attributeGroups, project);
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.emf", e);
			}
        }
        
        List<Link> links = new ArrayList<Link>();
        convertLinksFromRDF(wrapperResourceRdf, links, resourceUrl);
        
        URI resourceURI = URI.createURI(resourceUrl);
        Resource wrapperResource = resourceSet.createResource(resourceURI, ReferenceResource.MEDIA_TYPE);
        
        ReferenceElement wrapper = ReferenceFactory.eINSTANCE.createReferenceElement();
        wrapperResource.getContents().add(wrapper);
        wrapper.setId(identifier);
        wrapper.setName(title);
        // The reference is set to the URL the RDF was read from, not to a value stored in the RDF.
        wrapper.setReference(URI.createURI(resourceUrl));
        
        // attach attribute groups and links
        wrapper.getAnnotations().addAll(attributeGroups);
        wrapper.getLinks().addAll(links);
        
        // convert description to a rich text element
        Body body = RichtextFactory.eINSTANCE.createBody();
        
        // The plain description string becomes a body with one paragraph holding one text run, the
        // form setDescription takes.
        Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
        body.getChildren().add(para);
        
        TextRun textRun =RichtextFactory.eINSTANCE.createTextRun();
        textRun.setText(description);
        para.getChildren().add(textRun);
        
        wrapper.setDescription(body);
        
        return wrapperResource;
    }
    
    /**
     * Each link becomes a blank node typed with link_link, because createResource with a resource
     * argument makes an anonymous typed resource. The node is attached through hasLink even when
     * it has no href, title or relationship. An href is written twice: absolute as linkTarget, and
     * relative to the wrapper resource URL plus a slash as href.
     */
    private static void convertLinksToRDF(com.hp.hpl.jena.rdf.model.Resource resource, Model rrmModel, Element element) {
    	// Looked up from the element's resource URI, which is why the element must already sit in
    	// a resource; the result is used only for links with an href.
    	Repository repo = RepositoryList.getInstance().findRepositoryForResource(element.eResource().getURI().toString());
    	for(Link link : element.getLinks())
    	{
    		com.hp.hpl.jena.rdf.model.Resource linkProperty = rrmModel.createResource(RDFWrapperModel.link_link);
    		URI href = link.getHref();
    		if ( href != null)
    		{
    			com.hp.hpl.jena.rdf.model.Resource targetResource = rrmModel.createResource(href.toString());
        		linkProperty.addProperty(RDFWrapperModel.link_linkTarget, targetResource);
        		linkProperty.addProperty(RDFWrapperModel.link_linkTarget_20, 
        				RelativeUriUtil.getRelativeUri(href.toString(), repo.getJFSRepository().getWrapperResourceUrl()+'/'));
    		}
    		String title= link.getTitle();
    		if ( title != null)
    		{
    			linkProperty.addProperty(RDFWrapperModel.link_title, title);
    		}
    		String relationship= link.getRelationship();
    		if ( relationship != null)
    		{
    			linkProperty.addProperty(RDFWrapperModel.link_relationship, relationship);
    		}
    		resource.addProperty(RDFWrapperModel.link_hasLink, linkProperty);
    	}
    }
    private static void convertLinksFromRDF(com.hp.hpl.jena.rdf.model.Resource resource, List<Link> links, String resourceUrl) {
    	Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
    	StmtIterator hasLinkIter = resource.listProperties(RDFWrapperModel.link_hasLink);
    	while( hasLinkIter.hasNext() ) {
    		// The link is added before any field is read, so a hasLink node with none of the four
    		// properties still yields an empty Link.
    		Link newLink = RichtextFactory.eINSTANCE.createLink();
    		links.add(newLink);
    		Statement nextHasLink = hasLinkIter.next();
    		Statement property = null;
    		try
    		{
    			// Statement.getProperty reads a property of this statement's object, the link
    			// node; a missing property raises PropertyNotFoundException, which is caught so
    			// the remaining fields are still tried.
    			property =nextHasLink.getProperty(RDFWrapperModel.link_linkTarget);
	    		if ( property != null)
	    		{
	    			newLink.setHref(URI.createURI(property.getObject().toString()));
	    		}
	    	}
	    	catch( PropertyNotFoundException ex)
	    	{
	    		// column not found, ignore, more columns to follow
	    	}
    		try
    		{
	    		// Read after linkTarget, so when both exist the href resolved against the wrapper
	    		// resource URL plus a slash replaces the absolute value; links written by
	    		// convertLinksToRDF carry both.
	    		property = nextHasLink.getProperty(RDFWrapperModel.link_linkTarget_20);
	    		if ( property != null)
	    		{
	    			newLink.setHref(URI.createURI(RelativeUriUtil.resolveRelativeUri(repo.getJFSRepository().getWrapperResourceUrl()+'/', property.getObject().toString())));
	    		}
			}
	    	catch( PropertyNotFoundException ex)
	    	{
	    		// column not found, ignore, more columns to follow
	    	}
    		try
    		{
	    		property = nextHasLink.getProperty(RDFWrapperModel.link_title);
	    		if ( property != null)
	    		{
	    			newLink.setTitle(property.getObject().toString());
	    		}
	    	}
	    	catch( PropertyNotFoundException ex)
	    	{
	    		// column not found, ignore, more columns to follow
	    	}
    		try
    		{
	    		property = nextHasLink.getProperty(RDFWrapperModel.link_relationship);
	    		if ( property != null)
	    		{
	    			newLink.setRelationship(property.getObject().toString());
	    		}
	    	}
	    	catch( PropertyNotFoundException ex)
	    	{
	    		// column not found, ignore, more columns to follow
	    	}
		}
    }

}

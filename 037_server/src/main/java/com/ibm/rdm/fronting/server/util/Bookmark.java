package com.ibm.rdm.fronting.server.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a bookmark's resource URL, parent folder, scope and tag URLs, and converts them to and
 * from RDF/XML in which those URLs are written relative to the bookmark's own URI.
 */
public class Bookmark {

	/**
	 * Shared model used only as a factory for the static vocabulary properties below; bookmark
	 * data is never added to it.
	 */
	private static Model m_model = ModelFactory
			.createDefaultModel();

	private static String navURI = XmlNamespaces.RRMNavigation.getURL();

	public final static Property tagProperty = m_model.createProperty(navURI, "tag");
	
	public final static Property parentProperty = m_model.createProperty(navURI, "parent");
	
	public final static Property scopeProperty = m_model.createProperty(navURI, "scope");
	
	public final static Property aboutProperty = m_model.createProperty(navURI, "about");
	
	/**
	 * Not referenced in this class.
	 */
	public final static String TEMP_URL_PLACEHOLDER = "http://tempAboutUrlWorkaround";
	
	public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	
	protected static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	String url;
	String resourceUrl;
	String parentFolder;
	/**
	 * Defaults to PUBLIC only for the no-argument constructor; the other constructors assign or
	 * deserialize the scope.
	 */
	Scope scope = Scope.PUBLIC;
	List<String> tagUrls;
	String bookmarkUri = null;

	/**
	 * @param resourceUrl
	 * @param parentFolder
	 * @param scope
	 * @param tags
	 */
	public Bookmark(String resourceUrl, String parentFolder, Scope scope, String... tags) {
		this.resourceUrl = resourceUrl;
		this.parentFolder = parentFolder;
		// Always non-null, so tag operations and serialize() can iterate without a null check.
		this.tagUrls = new ArrayList<String>();
		if (tags != null)
		{
			tagUrls.addAll(Arrays.asList(tags));	
		}
		this.scope = scope;
	}
	
	// Constructor that takes a serialized bookmark's contents
	public Bookmark(String url, InputStream inputStream) {
		this.tagUrls = new ArrayList<String>();
		this.url = url;
		// The base used to read the stream is derived from url, so url must be set first.
		deserialize(inputStream);
	}
	
	public Bookmark() {
		this.tagUrls = new ArrayList<String>();
	}	
	
	/**
	 * @return the resourceUrl
	 */
	public String getResourceUrl() {
		return resourceUrl;
	}

	/**
	 * @param resourceUrl the resourceUrl to set
	 */
	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	/**
	 * @return the parentFolder
	 */
	public String getParentFolder() {
		return parentFolder;
	}

	/**
	 * @param parentFolder the parentFolder to set
	 */
	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	/**
	 * @return the scope
	 */
	public Scope getScope() {
		return scope;
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(Scope scope) {
		this.scope = scope;
	}

	/**
	 * @return the tagUrls
	 */
	public List<String> getTagUrls() {
		// Returns the live list; changes made by callers are seen by serialize().
		return tagUrls;
	}

	/**
	 * @param targetTagUrls A variadic list of tag resource URLs to add to the
	 * 		bookmark.
	 */
	public synchronized void addTagUrls(String... targetTagUrls) {
		// Skips duplicates so each tag appears once; a null array throws NullPointerException.
		for (String tagUrl : targetTagUrls) {
			if (!tagUrls.contains(tagUrl))
				tagUrls.add(tagUrl);
		}	
	}
	
	/**
	 * @param targetTagUrls A variadic list of tag resource URLs to remove from the
	 * 		bookmark.
	 */
	public synchronized void removeTagUrls(String... targetTagUrls) {
		for (String tagUrl : targetTagUrls) {
			if (tagUrls.contains(tagUrl))
				tagUrls.remove(tagUrl);
		}	
	}
	
	/**
	 * @return The bookmark URI associated with the bookmark. 
	 */
	public String getBookmarkUri() {
		// Computed lazily from resourceUrl and then cached, so a later setResourceUrl does not
		// change it unless setBookmarkUri is called.
		if (bookmarkUri == null)
			bookmarkUri = BookmarkUtil.getBookmarkFrontsideLocation(resourceUrl);
		return bookmarkUri;
	};

	/**
	 * @param uri The intended URI of the bookmark.
	 */
	public void setBookmarkUri(String uri) {
		bookmarkUri = uri;
	};
		
	/**
	 * This method generates a string which can be deserialized into an instance
	 * of this class.
	 * 
	 * @return The serialized bookmark.
	 */
	public String serialize()
	{
		String bookmarkRDF = null;
		
		Model rrmModel = createModel();		

		Map<String, String> relativeMap = new HashMap<String, String>();
		
		// Every URL is resolved against the bookmark URI because the model needs absolute URIs;
		// relativeMap remembers the original text so it can be restored after writing.
		String fullResourceUrl = RelativeUriUtil.resolveRelativeUri(getBookmarkUri(), resourceUrl);
				
		relativeMap.put(fullResourceUrl, resourceUrl);
		
		Resource bookmarkAboutResource = rrmModel.createResource(fullResourceUrl);

		if (parentFolder != null)
		{
			String fullParent = RelativeUriUtil.resolveRelativeUri(getBookmarkUri(), parentFolder);			
			relativeMap.put(fullParent, parentFolder);
			bookmarkAboutResource.addProperty(parentProperty, 
													rrmModel.createResource(fullParent));
		}
										
		for (String tag : tagUrls) 
		{
			String fullTag = RelativeUriUtil.resolveRelativeUri(getBookmarkUri(), tag);	
			relativeMap.put(fullTag, tag);
			bookmarkAboutResource.addProperty(tagProperty, 
													  rrmModel.createResource(fullTag)); 
		}
		
		// This resource is only for when the document gets written as output.
		// The placeholder URL is stripped from the written result below.
		Resource bookmarkResource = rrmModel.createResource(EMPTY_URL_PLACEHOLDER); 
		// getScope() must be non-null here, or this throws NullPointerException.
		bookmarkResource.addProperty(scopeProperty, getScope().value());													
		bookmarkResource.addProperty(aboutProperty, 
				rrmModel.createResource(fullResourceUrl));		
		
		StringWriter bookmarkStringWriter = new StringWriter();
		rrmModel.write(bookmarkStringWriter, "RDF/XML-ABBREV");

		bookmarkRDF = bookmarkStringWriter.toString();
		// replaceAll treats its first argument as a regular expression, so the dots in the
		// placeholder match any character.
		bookmarkRDF = bookmarkRDF.replaceAll(EMPTY_URL_PLACEHOLDER, EMPTY_STRING);
		
		// Turns each absolute URL back into the relative form supplied by the caller. A full URL
		// that is a prefix of another would also rewrite part of the longer one, depending on the
		// HashMap's iteration order.
		for (String fullUrl : relativeMap.keySet()){
			bookmarkRDF = bookmarkRDF.replace(fullUrl, relativeMap.get(fullUrl));			
		}
				
		return bookmarkRDF;
	}
	
	private void deserialize(InputStream bookmarkContents) {
		
		Model rrmModel = createModel();
		// Relative URIs in the stream resolve against the bookmark's frontside location; the
		// EMPTY_URL_PLACEHOLDER subject written by serialize() resolves to that location.
		rrmModel.read(bookmarkContents, BookmarkUtil.getBookmarkFrontsideLocation(url), null);

		Property property = rrmModel.getProperty(aboutProperty.toString());
		NodeIterator listObjectsOfProperty = rrmModel.listObjectsOfProperty(property);
		
		String fullResourceUrl = null;
		// When several about values exist, the last one returned wins, and resourceUrl is made
		// relative to RelativeUriHelper.getBookmarkUrl(), not to the read base.
		while (listObjectsOfProperty.hasNext()) {
			Object next = listObjectsOfProperty.next();			
			if (next != null) {
				fullResourceUrl = next.toString();	
				resourceUrl = RelativeUriUtil.getRelativeUri(fullResourceUrl, RelativeUriHelper.getBookmarkUrl());
			}
		}
		
		// Retrieve bookmark scope
		property = rrmModel.getProperty(scopeProperty.toString());
		listObjectsOfProperty = rrmModel.listObjectsOfProperty(property);
		while (listObjectsOfProperty.hasNext()) {
			Object next = listObjectsOfProperty.next();			
			if (next != null) {
				String scopeValue = next.toString();
				scope = Scope.fromValue(scopeValue);
			}
		}
		
		// If no about value was found, fullResourceUrl is still null at this point.
		Resource resource = rrmModel.getResource(fullResourceUrl);
		
		Statement parentProperty = rrmModel.getProperty(resource, Bookmark.parentProperty);
		
		if (parentProperty != null) {
			setParentFolder(RelativeUriUtil.getRelativeUri(parentProperty.getResource().getURI(), RelativeUriHelper.getBookmarkUrl()));
		}
		
		// Retrieve tag properties
		NodeIterator listTagProperties = rrmModel.listObjectsOfProperty(tagProperty);
		while (listTagProperties.hasNext()) {
			Object next = listTagProperties.next();
			if (next != null) {
				// Goes through addTagUrls so duplicate tag values are dropped.
				this.addTagUrls(RelativeUriUtil.getRelativeUri(next.toString(), RelativeUriHelper.getBookmarkUrl()));
			}
		}
		
	}
	
	protected Model createModel() {
		Model rrmModel = ModelFactory.createDefaultModel();
		// setNsPrefix returns the model itself, so the setNsPrefixes calls below reapply the same
		// prefixes.
		PrefixMapping RRMNavPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMNavigation.getPrefix(), XmlNamespaces.RRMNavigation.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		// Set up namespace prefixes in the model
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMNavPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		return rrmModel;	
	}
	
}

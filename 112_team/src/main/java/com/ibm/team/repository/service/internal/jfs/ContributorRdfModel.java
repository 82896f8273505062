/*
 * Describes one contributor as an in-memory RDF graph and can serialize it as RDF/XML. makeRdf
 * always adds the FOAF name, nick and mailbox plus an archived flag. When details are given, it
 * also adds a photo URL if a photo exists and, if extensions were requested, one typed key/value
 * node per set extension. toXmlString builds a fresh graph on each call, binds the foaf prefix and
 * writes abbreviated RDF/XML, decoding the bytes as UTF-8.
 */
package com.ibm.team.repository.service.internal.jfs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContributorRdfModel {

    private static final String URL_PHOTO = "/users/photo/"; //$NON-NLS-1$

	/**
	 * FOAF vocabulary.
	 */
	private static final String FOAF_URL = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
	private static final String FOAF_PREFIX = "foaf"; //$NON-NLS-1$
	
	private static final String FOAF_NAME = FOAF_URL + "name"; //$NON-NLS-1$
	private static final String FOAF_NICK = FOAF_URL + "nick"; //$NON-NLS-1$
	private static final String FOAF_MBOX = FOAF_URL + "mbox"; //$NON-NLS-1$
	private static final String FOAF_IMG = FOAF_URL + "img"; //$NON-NLS-1$
	
	/**
	 * Extension vocabulary
	 */
	private static final String EXT_URL = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
	private static final String EXT_EXTENSION = EXT_URL + "extension"; //$NON-NLS-1$
	private static final String EXT_TYPE = EXT_URL + "type"; //$NON-NLS-1$
	private static final String EXT_KEY = EXT_URL + "key"; //$NON-NLS-1$
	private static final String EXT_VALUE = EXT_URL + "value"; //$NON-NLS-1$
	/**
	 * Type labels written to each extension node, one per extension kind tested in makeRdf.
	 */
	private static final String TYPE_BIG_DECIMAL = "bigDecimal";	 //$NON-NLS-1$
	private static final String TYPE_BOOLEAN = "boolean"; //$NON-NLS-1$
	private static final String TYPE_INTEGER = "integer"; //$NON-NLS-1$
	private static final String TYPE_LARGE_STRING = "largeString"; //$NON-NLS-1$
	private static final String TYPE_LONG = "long"; //$NON-NLS-1$
	private static final String TYPE_MEDIUM_STRING = "mediumString"; //$NON-NLS-1$
	private static final String TYPE_SMALL_STRING = "smallString"; //$NON-NLS-1$
	private static final String TYPE_TIMESTAMP = "timestamp"; //$NON-NLS-1$

	/**
	 * JFS vocabulary
	 */
	private static final String JFS_URL = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String JFS_ARCHIVED = JFS_URL + "archived"; //$NON-NLS-1$

    
	private final IContributor contributor;
	private final IContributorDetails details;
	private final String uri;
	private final boolean withExtensions;
	private final String repoUrl;

	/**
	 * repoUrl must not be null, and one trailing slash is dropped so that joining it with
	 * URL_PHOTO gives a single slash. For example, base/ccm/ becomes base/ccm, which then yields
	 * base/ccm/users/photo/<id>. A null details limits the graph to the contributor properties.
	 */
	public ContributorRdfModel(IContributor contributor, IContributorDetails details, String uri, String repoUrl, boolean withExtensions) {
		this.contributor = contributor;
		this.details = details;
		this.uri = uri;
		if ( repoUrl.endsWith("/") ){ //$NON-NLS-1$
		    this.repoUrl = repoUrl.substring(0, repoUrl.length()-1);
		} else {
		    this.repoUrl = repoUrl;
		}
		this.withExtensions = withExtensions;
	}

    public Model makeRdf() {
    	Model model = ModelFactory.createMemModelMaker().createFreshModel();
    	Resource subject = model.createResource(uri); 
    	// The email is percent-encoded by encodeSafeUri before it becomes the mailto resource.
    	String mailto = String.format("mailto:%s", encodeSafeUri(contributor.getEmailAddress())); //$NON-NLS-1$
		subject.addProperty(model.createProperty(FOAF_NAME), contributor.getName());
		subject.addProperty(model.createProperty(FOAF_NICK), contributor.getUserId());
		subject.addProperty(model.createProperty(FOAF_MBOX), model.createResource(mailto));
		subject.addLiteral(model.createProperty(JFS_ARCHIVED), contributor.isArchived());
		if (details != null) {
		    // Add resource picture if one is present
		        if(details.getPhoto()!=null){
		            // Percent-encodes the contributor's user id, so ids with spaces or slashes
		            // stay a single path segment.
		            String safeId = safeUrlEncoding(contributor.getUserId());
		            String url = String.format("%s%s%s", this.repoUrl, URL_PHOTO, safeId);		                
		            subject.addProperty(model.createProperty(FOAF_IMG), model.createResource(url)); 

		      	}
		        if (withExtensions) {
    			Set<String> extensionKeys = details.getExtensionKeys();
    			// An empty key set returns the same model the final return would.
    			if (extensionKeys.isEmpty())
    				return model;
    			for (String extKey : extensionKeys) {
    				// The node is linked to the subject before the type test, so a key that falls
    				// through to continue still leaves an empty extension node.
    				Resource extension = model.createResource();
    				subject.addProperty(model.createProperty(EXT_EXTENSION), extension);
    				Property typeProp = model.createProperty(EXT_TYPE);
    				Property keyProp = model.createProperty(EXT_KEY);
    				Property valueProp = model.createProperty(EXT_VALUE);
    				String typeVal = null;
    				Object extVal = null;
    				// The tests run in this fixed order and the first set kind wins, so a key set
    				// under two kinds is reported once, with the earlier type.
    				if (details.isBigDecimalExtensionSet(extKey)) {
    					typeVal = TYPE_BIG_DECIMAL;
    					extVal = details.getBigDecimalExtension(extKey);
    				} else if (details.isBooleanExtensionSet(extKey)) {
    					typeVal = TYPE_BOOLEAN;
    					extVal = Boolean.valueOf( details.getBooleanExtension(extKey));
    				} else if (details.isIntExtensionSet(extKey)) {
    					typeVal = TYPE_INTEGER;
    					extVal = Integer.valueOf(details.getIntExtension(extKey));
    				} else if (details.isLargeStringExtensionSet(extKey)) {
    					typeVal = TYPE_LARGE_STRING;
    					extVal = details.getLargeStringExtension(extKey);
    				} else if (details.isLongExtensionSet(extKey)) {
    					typeVal = TYPE_LONG;
    					extVal = Long.valueOf( details.getLongExtension(extKey));
    				} else if (details.isMediumStringExtensionSet(extKey)) {
    					typeVal = TYPE_MEDIUM_STRING;
    					extVal = details.getMediumStringExtension(extKey);
    				} else if (details.isStringExtensionSet(extKey)) {
    					typeVal = TYPE_SMALL_STRING;
    					extVal = details.getStringExtension(extKey);
    				} else if (details.isTimestampExtensionSet(extKey)){
    					typeVal = TYPE_TIMESTAMP;
    					Timestamp t = details.getTimestampExtension(extKey);
    					// Timestamps are written as ISO 8601 text instead of through toString.
    					extVal = DateUtil.formatTimeISO8601(t);
    				} else {
    					continue;
    				}
    				extension.addProperty(typeProp, typeVal);
    				extension.addProperty(keyProp, extKey);
    				// Every value becomes a plain string literal, and the type node lets a reader
    				// restore the kind. For example, integer 42 is written with type integer and
    				// value 42.
    				extension.addProperty(valueProp, extVal.toString());
    			}
    		}
		}		
		return model;
    }
    
    /**
     * Returns an empty string if UTF-8 encoding is unavailable.
     */
    private String safeUrlEncoding(String unsafe){
        String temp;
        try {
            temp = URLEncoder.encode(contributor.getUserId(), "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
            return temp;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

	public String toXmlString() throws UnsupportedEncodingException {
		Model model = makeRdf();
		Map<String, String> nsMap = new HashMap<String, String>();
		nsMap.put(FOAF_PREFIX, FOAF_URL);
		model.setNsPrefixes(nsMap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only the foaf prefix is bound, so the extension and archived terms get prefixes
		// generated by the writer.
		model.write(baos, "RDF/XML-ABBREV");
		return baos.toString("UTF-8");
	}

	/**
	 * URLEncoder form-encodes a space as plus and a literal plus as %2B, so replacing plus with
	 * %20 changes only spaces: a b+c gives a%20b%2Bc. On UnsupportedEncodingException the input is
	 * returned unencoded.
	 */
	public static String encodeSafeUri(String uri) {
		try {
    		return URLEncoder.encode(uri, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			return uri;
		}
	}

}

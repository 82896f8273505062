/*
 * Serializes contributor records to XML through an XmlWriter, as byte arrays or onto a caller's
 * stream, with every element in one namespace under the "jfs" prefix. Each public entry point
 * opens a document and then reaches doWriteContributor. That method writes a contributor element
 * whose attributes are email, name, archived, hasPhoto, an optional lastUpdated and any
 * caller-supplied pairs. Its children are userId elements, identity elements, a details block and
 * external registry data. The batch entry point wraps all records in one contributors root, while
 * the single-record entry points make the contributor element itself the document root.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.xml.util.XmlWriter;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * There are no instance fields and each call builds its own XmlWriter, so one instance can serve
 * any number of calls.
 */
public class ContributorRecordWriter {

    /**
     * Constants ending in ELEMENT_NAME are local element names, which the QNAME constants below
     * join to the prefix; the rest are attribute names on those elements.
     */
    public static final String ARCHIVED_ATTRIBUTE_NAME = "archived";

    public static final String CONTRIBUTOR_ELEMENT_NAME = "contributor";

    public static final String CONTRIBUTORS_ELEMENT_NAME = "contributors";

    public static final String DETAILS_ELEMENT_NAME = "details";

    public static final String EMAIL_ATTRIBUTE_NAME = "email";

    public static final String ETAG_ATTRIBUTE_NAME = "eTag";

    public static final String HAS_PHOTO_ATTRIBUTE_NAME = "hasPhoto";

    public static final String IDENTIFIER_TAG_ATTRIBUTE_NAME = "identifierTag";

    public static final String IDENTITY_ID_ATTRIBUTE_NAME = "id";

    public static final String KEY_ATTRIBUTE_NAME = "key";

    public static final String LAST_UPDATED_ATTRIBUTE_NAME = "lastUpdated";

    public static final String NAME_ATTRIBUTE_NAME = "name";

    public static final String USER_ID_ELEMENT_NAME = "userId";
    
    public static final String RECORD_URI_ATTRIBUTE_NAME = "recordUri";
    
    public static final String EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME = "extUserRegistryDetails";

    /**
     * Shares the text "userId" with USER_ID_ELEMENT_NAME, but this one is an attribute on the
     * external registry element, not a child element of the contributor.
     */
    public static final String EXTERNAL_USER_ID_ATTRIBUTE_NAME = "userId";  
    
    public static final String EXTERNAL_USER_GROUPS_ATTRIBUTE_NAME = "groups";

    public static final String FULL_NAMES_ATTRIBUTE_NAME = "fullNames";

    public static final String EMAIL_ADDRESSES_ATTRIBUTE_NAME = "emailAddresses";     

	public static final String PASSWORD_ATTRIBUTE_NAME = "password";
	public static final String OLD_PASSWORD_ATTRIBUTE_NAME = "oldPassword";
	public static final String NEW_PASSWORD_ATTRIBUTE_NAME = "newPassword";

    public static final String USER_IDENTITY_ELEMENT_NAME = "identity";

    public static final String VALUE_ATTRIBUTE_NAME = "value";

    public static final String STRING_EXTENSION_ELEMENT_NAME = "stringExtension";

    public static final String MEDIUM_STRING_EXTENSION_ELEMENT_NAME = "mediumStringExtension";

    public static final String LARGE_STRING_EXTENSION_ELEMENT_NAME = "largeStringExtension";

    public static final String INT_EXTENSION_ELEMENT_NAME = "intExtension";

    public static final String LONG_EXTENSION_ELEMENT_NAME = "longExtension";

    public static final String BIG_DECIMAL_EXTENSION_ELEMENT_NAME = "bigDecimalExtension";

    public static final String BOOLEAN_EXTENSION_ELEMENT_NAME = "booleanExtension";

    public static final String TIMESTAMP_EXTENSION_ELEMENT_NAME = "timestampExtension";

    /**
     * startElement is given both local and qualified names, but endElement only the qualified one,
     * so each start and end in this class must use the same QNAME constant.
     */
    private static final String CONTRIBUTOR_QNAME = "jfs:" + CONTRIBUTOR_ELEMENT_NAME;

    private static final String CONTRIBUTORS_QNAME = "jfs:" + CONTRIBUTORS_ELEMENT_NAME;

    private static final String DETAILS_QNAME = "jfs:" + DETAILS_ELEMENT_NAME;

    private static final String USER_ID_QNAME = "jfs:" + USER_ID_ELEMENT_NAME;
    
    private static final String USER_IDENTITY_QNAME = "jfs:" + USER_IDENTITY_ELEMENT_NAME;

    private static final String EXTERNAL_USER_REGISTRY_DETAILS_QNAME = "jfs:" + EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME;

    /**
     * The single namespace URI passed to every startElement call that takes one.
     */
    private static final String NS_URI = "http://galbenia.net/xmlns/foundation/1.0/";

    /**
     * writeExternalUserRegistryInfo dereferences extUser and passes groups to Arrays.asList, so
     * both must be non-null whenever an instance is passed in.
     */
    public static class ExternalUserDetails {
    	
    	public IExternalUser extUser;
    	
    	public String password;
    	
    	public String[] groups;
    }
    
    /**
     * One entry of a batch: the record plus extra attributes for its contributor element;
     * optionalAttributes may be null.
     */
    public static class ContributorDataStruct {
        public ContributorRecord contrib;

        public Map<String, String> optionalAttributes;
    }

    public ContributorRecordWriter() {

    }
    
    /**
     * Each record is written without details or external registry data, since nulls are passed for
     * both; an empty list still yields a contributors element with no children. SAX errors come
     * back wrapped in TeamRepositoryException.
     */
    public byte[] createBytesFromContributorRecords(List<ContributorDataStruct> contribs) throws 
    		TeamRepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(baos, false);
        try {
            writer.startDocument();
            writer.startElement(NS_URI, CONTRIBUTORS_ELEMENT_NAME, CONTRIBUTORS_QNAME);
            for(ContributorDataStruct contrib : contribs)
            	this.writeContributorRecordToXmlWriter(writer, contrib.contrib, null, null, contrib.optionalAttributes);
            writer.endElement(CONTRIBUTORS_QNAME);
            writer.endDocument();
            // The bytes are taken after endDocument so the closing root tag is included.
            return baos.toByteArray();
        } catch (SAXException sxe) {
            throw new TeamRepositoryException(sxe);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect and its bytes stay readable, so
                // the ignored IOException cannot hide lost output.
                baos.close();
            } catch (IOException e) {
                // ignore
            }
        }    	
    }
    
    /**
     * Writes one contributor from the model plus separately supplied user id and identity lists,
     * which are both iterated and so must be non-null (empty for none). No external registry data
     * is written.
     */
    public byte[] createBytesFromContributor(Contributor contrib, IContributorDetails details, 
    		List<IContributorUserId> userIds, List<IContributorIdentity> identities,
            Map<String, String> optionalAttributes) throws 
    		TeamRepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(baos, false);
        try {
            writer.startDocument();
            this.doWriteContributor(writer, contrib.getEmailAddress(), contrib.getName(), contrib.isArchived(),
            		contrib.getModified(), userIds, identities, details, null, optionalAttributes);  
            writer.endDocument();
            return baos.toByteArray();
        } catch (SAXException sxe) {
            throw new TeamRepositoryException(sxe);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    /**
     * In-memory variant of writeContributorRecordToStream; the returned array holds the whole
     * document.
     */
    public byte[] createBytesFromContributorRecord(ContributorRecord contrib, IContributorDetails details, 
    		ExternalUserDetails extUserDetails, Map<String, String> optionalAttributes) throws 
    		TeamRepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeContributorRecordToStream(baos, contrib, details, extUserDetails, optionalAttributes);
        return baos.toByteArray();
    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it and must close it.
     */
    public void writeContributorRecordToStream(OutputStream stream, ContributorRecord contrib, 
    		IContributorDetails details, ExternalUserDetails extUserDetails, Map<String, String> optionalAttributes) 
            throws TeamRepositoryException {
        XmlWriter writer = new XmlWriter(stream, false);
        try {
            writer.startDocument();
            writeContributorRecordToXmlWriter(writer, contrib, details, extUserDetails, optionalAttributes);
            writer.endDocument();
        } catch (SAXException sxe) {
            throw new TeamRepositoryException(sxe);
        }
    }

    /**
     * Adapts a ContributorRecord to doWriteContributor, passing the record's own user id and
     * identity lists through unchanged.
     */
    private void writeContributorRecordToXmlWriter(XmlWriter writer, ContributorRecord contrib, 
    		IContributorDetails details, ExternalUserDetails extUserDetails,Map<String, String> optionalAttributes) 
    				throws SAXException {
	    List<String> userIds = new ArrayList<String>(contrib.getUserIds().size());
	    for(IContributorUserId userId : ((IContributorRecord) contrib).getUserIds()) {
	    	userIds.add(userId.getUserId());
	    }
    	
	    List<String> identityUris = new ArrayList<String>(contrib.getIdentities().size());
	    for(IContributorIdentity identity : ((IContributorRecord) contrib).getIdentities()) {
	    	identityUris.add(identity.getId().getUuidValue());
	    }
    	
        doWriteContributor(writer, contrib.getEmailAddress(), contrib.getName(), contrib.isArchived(),
        		contrib.getModified(), contrib.getUserIds(), contrib.getIdentities(), details, extUserDetails, optionalAttributes);
    }

    /**
     * The attribute list is built in full before startElement, because the element's attributes
     * are handed over in that one call. Children then follow in a fixed order: userId elements,
     * identity elements, details, then external registry data.
     */
    private void doWriteContributor(XmlWriter writer, String emailAddress, String name, boolean isArchived,
    		Timestamp modified, List<IContributorUserId> userIds, List<IContributorIdentity> identities, 
    		IContributorDetails details, ExternalUserDetails extUserDetails, Map<String, String> optionalAttributes) throws SAXException {
       // Capacity 4 is only a sizing hint; lastUpdated and optional entries grow the list past it.
       List<XmlWriter.Attribute> attribs = new ArrayList<XmlWriter.Attribute>(4);
        // Email and name are URL-encoded, so "a b@c" is written as "a+b%40c"; readers must decode
        // them.
        String escapedEmailAddress = escape(emailAddress);
        attribs.add(new XmlWriter.Attribute(EMAIL_ATTRIBUTE_NAME, escapedEmailAddress));
        String escapedName = escape(name);
        attribs.add(new XmlWriter.Attribute(NAME_ATTRIBUTE_NAME, escapedName));
        attribs.add(new XmlWriter.Attribute(ARCHIVED_ATTRIBUTE_NAME, Boolean.toString(isArchived)));
        boolean hasPhoto = isPhotoPresent(details);
        attribs.add(new XmlWriter.Attribute(HAS_PHOTO_ATTRIBUTE_NAME, Boolean.toString(hasPhoto)));
        // lastUpdated is epoch milliseconds, e.g. a Timestamp at 1000 ms is written as "1000"; the
        // attribute is left out when modified is null.
        if (modified != null) {
            String modifiedString = Long.toString(modified.getTime());
            attribs.add(new XmlWriter.Attribute(LAST_UPDATED_ATTRIBUTE_NAME, modifiedString));
        }
        
        // Caller pairs go after the fixed attributes, in the map's iteration order, and their
        // values are written as given, not URL-encoded.
        if(optionalAttributes != null)
        {
	        for (Iterator<Map.Entry<String, String>> i = optionalAttributes.entrySet().iterator(); i.hasNext();) {
	        	Map.Entry<String, String> optionalEntry = i.next();
	            String key = optionalEntry.getKey();
	            String value = optionalEntry.getValue();
	            attribs.add(new XmlWriter.Attribute(key, value));
	        }
        }
        
        writer.startElement(NS_URI, CONTRIBUTOR_ELEMENT_NAME, CONTRIBUTOR_QNAME, attribs);
        // Each user id gets its own userId element, with its text URL-encoded the same way as the
        // email.
        for(IContributorUserId userId : userIds) {
        	writer.startElement(USER_ID_QNAME);
        	String userIdString = userId.getUserId();
        	String escapedUserIdString =escape(userIdString);
        	writer.characters(escapedUserIdString);
        	writer.endElement(USER_ID_QNAME);
        }
        // Each identity is an empty element whose id attribute holds its UUID string.
        for(IContributorIdentity identity : identities) {
        	List<XmlWriter.Attribute> identityAttribs = new ArrayList<XmlWriter.Attribute>(1);
        	identityAttribs.add(new XmlWriter.Attribute(IDENTITY_ID_ATTRIBUTE_NAME, identity.getId().getUuidValue()));
        	writer.startElement(NS_URI, USER_IDENTITY_ELEMENT_NAME, USER_IDENTITY_QNAME, identityAttribs);
        	writer.endElement(USER_IDENTITY_QNAME);
        }
        // Both the details block and the external registry element are left out when their
        // argument is null, as in every batch write.
        if (details != null) {
            writeDetailsExtensions(writer, details);
        }
        if(extUserDetails != null) {
        	writeExternalUserRegistryInfo(writer, extUserDetails);
        }
        writer.endElement(CONTRIBUTOR_QNAME);
    }

    /**
     * Encodes with URLEncoder in UTF-8, so spaces become "+" and reserved characters become %XX
     * escapes; null is returned unchanged. UTF-8 is a charset every Java runtime must support, so
     * the wrapped exception only satisfies the checked signature.
     */
    private String escape(String input) throws SAXException {
    	if (input == null) 
    		return null;
    	
        String output;
        try {
            output = URLEncoder.encode(input, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            throw new SAXException(e);
        }
        return output;
    }

    /**
     * True only when details exist and carry a non-null photo.
     */
    private boolean isPhotoPresent(IContributorDetails details) {
        if (details == null)
            return false;
        if (details.getPhoto() != null)
            return true;
        return false;
    }

    /**
     * Writes nothing when there are no extension keys; otherwise one details element with one
     * empty child per key. For each key the type checks run in a fixed order (string, medium,
     * large, int, long, bigDecimal, boolean, timestamp), and the first that reports a value picks
     * the child's element name and value format.
     */
    private void writeDetailsExtensions(XmlWriter writer, IContributorDetails details) throws SAXException {
        Set<String> extensionKeys = details.getExtensionKeys();
        if (extensionKeys.isEmpty())
            return;
        writer.startElement(NS_URI, DETAILS_ELEMENT_NAME, DETAILS_QNAME);
        for(String extensionKey : extensionKeys) {
            List<XmlWriter.Attribute> attribs = new ArrayList<XmlWriter.Attribute>(2);
            attribs.add(new XmlWriter.Attribute(KEY_ATTRIBUTE_NAME, extensionKey));
            String elementName = null;
            // The three string kinds are URL-encoded like names, while the numeric and boolean
            // kinds use their plain toString forms.
            if (details.isStringExtensionSet(extensionKey)) {
                elementName = STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            } else if (details.isMediumStringExtensionSet(extensionKey)) {
                elementName = MEDIUM_STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getMediumStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            } else if (details.isLargeStringExtensionSet(extensionKey)) {
                elementName = LARGE_STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getLargeStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            } else if (details.isIntExtensionSet(extensionKey)) {
                elementName = INT_EXTENSION_ELEMENT_NAME;
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, Integer.toString(details
                        .getIntExtension(extensionKey))));
            } else if (details.isLongExtensionSet(extensionKey)) {
                elementName = LONG_EXTENSION_ELEMENT_NAME;
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, Long.toString(details
                        .getLongExtension(extensionKey))));
            } else if (details.isBigDecimalExtensionSet(extensionKey)) {
                elementName = BIG_DECIMAL_EXTENSION_ELEMENT_NAME;
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, details.getBigDecimalExtension(
                        extensionKey).toString()));
            } else if (details.isBooleanExtensionSet(extensionKey)) {
                elementName = BOOLEAN_EXTENSION_ELEMENT_NAME;
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, Boolean.toString(details
                        .getBooleanExtension(extensionKey))));
            } else if (details.isTimestampExtensionSet(extensionKey)) {
                elementName = TIMESTAMP_EXTENSION_ELEMENT_NAME;
                Timestamp ts = details.getTimestampExtension(extensionKey);
                // getTime is milliseconds; nanos are appended after a space only when non-zero.
                // E.g. 1500 ms with nanos 500000000 gives "1500 500000000", while whole seconds
                // such as 2000 ms with nanos 0 give "2000".
                String value = Long.toString(ts.getTime());
                if (ts.getNanos() != 0)
                    value += " " + ts.getNanos();
                attribs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE_NAME, value));
            }
            // The qualified name is built from the chosen local name so that start and end tags
            // match.
            String elementQName = "jfs:" + elementName;
            writer.startElement(NS_URI, elementName, elementQName, attribs);
            writer.endElement(elementQName);
        }
        writer.endElement(DETAILS_QNAME);
    }

    /**
     * Writes one empty extUserRegistryDetails element whose attributes hold the external user id,
     * the comma-joined emails and full names, the password and the comma-joined groups. None of
     * these values are URL-encoded, unlike the contributor's own name and email.
     */
    private void writeExternalUserRegistryInfo(XmlWriter writer, ExternalUserDetails details) throws SAXException {
    	IExternalUser user = details.extUser;
    	List<XmlWriter.Attribute> attributes = new ArrayList<XmlWriter.Attribute>(5);
    	attributes.add(new XmlWriter.Attribute(EXTERNAL_USER_ID_ATTRIBUTE_NAME, user.getUserId()));
    	
    	String emailAddresses = listToString(user.getEmailAddresses());
    	// Emails and full names are left out when they join to "", which happens for an empty
    	// list; groups are always written, even as "".
    	if(!"".equals(emailAddresses))
    		attributes.add(new XmlWriter.Attribute(EMAIL_ADDRESSES_ATTRIBUTE_NAME, emailAddresses));
    	
    	String fullNames = listToString(user.getFullNames());
    	if(!"".equals(fullNames))
    		attributes.add(new XmlWriter.Attribute(FULL_NAMES_ATTRIBUTE_NAME, fullNames));
    	
		attributes.add(new XmlWriter.Attribute(PASSWORD_ATTRIBUTE_NAME, details.password));
    	
    	attributes.add(new XmlWriter.Attribute(EXTERNAL_USER_GROUPS_ATTRIBUTE_NAME, listToString(Arrays.asList(details.groups))));
    	  
    	writer.startElement(NS_URI, EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME, EXTERNAL_USER_REGISTRY_DETAILS_QNAME, attributes);
    	writer.endElement(EXTERNAL_USER_REGISTRY_DETAILS_QNAME);
    }
    
    /**
     * Joins with commas and no trailing comma: ["a","b","c"] gives "a,b,c", an empty list gives
     * "", and a null element becomes "null". Commas inside values are not escaped, so a value
     * holding a comma cannot be told apart from two values.
     */
    private String listToString(List<String> array) {
    	 String value = "";
    	 
		 for (Iterator<String> ii = array.iterator(); ii.hasNext();) {
			value += ii.next() + (ii.hasNext() ? "," : "");
		 }
		 
		 return value;
    }
}

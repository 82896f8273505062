/*
 * Serializes contributor data into XML in the foundation namespace with a jfs prefix, either as a
 * byte array or onto a caller-supplied stream. Every public entry point opens a document on an
 * XmlWriter and ends in doWriteContributor, which emits one contributor element made of
 * attributes, userId children, identity children and optional details and external-registry
 * sections. The list variant wraps several contributor elements in one contributors root, while
 * the other entry points make the contributor element itself the root. Email, name, user ids and
 * string extensions are URL-encoded before writing, and SAX failures are rethrown as
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.xml.util.XmlWriter;
import com.ibm.team.jfs.app.xml.util.XmlWriter.Attribute;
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

public class ContributorRecordWriter {
    /**
     * Local names of the elements and attributes; the private qualified-name constants below
     * prefix some of them with the literal jfs.
     */
    public static final String ARCHIVED_ATTRIBUTE_NAME        = "archived";
    public static final String CONTRIBUTOR_ELEMENT_NAME       = "contributor";
    public static final String CONTRIBUTORS_ELEMENT_NAME      = "contributors";
    public static final String DETAILS_ELEMENT_NAME           = "details";
    public static final String EMAIL_ATTRIBUTE_NAME           = "email";
    public static final String ETAG_ATTRIBUTE_NAME            = "eTag";
    public static final String HAS_PHOTO_ATTRIBUTE_NAME       = "hasPhoto";
    public static final String IDENTIFIER_TAG_ATTRIBUTE_NAME  = "identifierTag";
    public static final String IDENTITY_ID_ATTRIBUTE_NAME     = "id";
    public static final String KEY_ATTRIBUTE_NAME             = "key";
    public static final String LAST_UPDATED_ATTRIBUTE_NAME    = "lastUpdated";
    public static final String NAME_ATTRIBUTE_NAME            = "name";
    public static final String USER_ID_ELEMENT_NAME           = "userId";
    public static final String RECORD_URI_ATTRIBUTE_NAME      = "recordUri";

    public static final String EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME = "extUserRegistryDetails";
    public static final String EXTERNAL_USER_ID_ATTRIBUTE_NAME = "userId";
    public static final String EXTERNAL_USER_GROUPS_ATTRIBUTE_NAME = "groups";
    public static final String FULL_NAMES_ATTRIBUTE_NAME = "fullNames";
    public static final String EMAIL_ADDRESSES_ATTRIBUTE_NAME = "emailAddresses";
    public static final String PASSWORD_ATTRIBUTE_NAME = "password";
    public static final String OLD_PASSWORD_ATTRIBUTE_NAME = "oldPassword";
    public static final String NEW_PASSWORD_ATTRIBUTE_NAME = "newPassword";

    public static final String USER_IDENTITY_ELEMENT_NAME          = "identity";
    public static final String VALUE_ATTRIBUTE_NAME                = "value";
    public static final String STRING_EXTENSION_ELEMENT_NAME       = "stringExtension";
    public static final String MEDIUM_STRING_EXTENSION_ELEMENT_NAME = "mediumStringExtension";
    public static final String LARGE_STRING_EXTENSION_ELEMENT_NAME = "largeStringExtension";
    public static final String INT_EXTENSION_ELEMENT_NAME          = "intExtension";
    public static final String LONG_EXTENSION_ELEMENT_NAME         = "longExtension";
    public static final String BIG_DECIMAL_EXTENSION_ELEMENT_NAME  = "bigDecimalExtension";
    public static final String BOOLEAN_EXTENSION_ELEMENT_NAME      = "booleanExtension";
    public static final String TIMESTAMP_EXTENSION_ELEMENT_NAME    = "timestampExtension";

    private static final String CONTRIBUTOR_QNAME  = "jfs:" + CONTRIBUTOR_ELEMENT_NAME;
    private static final String CONTRIBUTORS_QNAME = "jfs:" + CONTRIBUTORS_ELEMENT_NAME;
    private static final String DETAILS_QNAME      = "jfs:" + DETAILS_ELEMENT_NAME;
    private static final String USER_ID_QNAME      = "jfs:" + USER_ID_ELEMENT_NAME;
    private static final String USER_IDENTITY_QNAME = "jfs:" + USER_IDENTITY_ELEMENT_NAME;
    private static final String EXTERNAL_USER_REGISTRY_DETAILS_QNAME = "jfs:" + EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME;

    /**
     * Namespace URI passed with the jfs-prefixed names whenever a namespace-aware startElement
     * call is used.
     */
    private static final String NS_URI = "http://galbenia.net/xmlns/foundation/1.0/";

    /**
     * Plain holder for external user registry data; writeExternalUserRegistryInfo dereferences
     * extUser and groups, so both must be non-null when an instance is passed in.
     */
    public static class  ExternalUserDetails {
        public IExternalUser extUser;
        public String        password;
        public String[]      groups;
    }

    /**
     * Pairs a record with extra contributor attributes for the list writer; optionalAttributes may
     * be null.
     */
    public static class  ContributorDataStruct {
        public ContributorRecord      contrib;
        public Map<String, String>    optionalAttributes;
    }

    /**
     * Builds one contributors root holding a contributor element per list entry, in list order;
     * details and external-user data are never written on this path. An empty list yields a root
     * with no children.
     */
    public byte[] createBytesFromContributorRecords(List<ContributorDataStruct> contribs) throws TeamRepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(baos, false);
        try {
        	writer.startDocument();
        	writer.startElement(NS_URI, CONTRIBUTORS_ELEMENT_NAME, CONTRIBUTORS_QNAME);
        	for (ContributorDataStruct contrib : contribs) {
        		writeContributorRecordToXmlWriter(writer, contrib.contrib, null, null, contrib.optionalAttributes);
        	}
        	writer.endElement(CONTRIBUTORS_QNAME);
        	writer.endDocument();
	        // The bytes are taken before the finally block closes the buffer; closing a
	        // ByteArrayOutputStream has no effect, so its IOException catch only satisfies the
	        // compiler.
	        return baos.toByteArray();
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        }
        finally {
        	try { baos.close(); } catch (IOException ex) { }
        }
    }


    /**
     * Writes a single contributor element as the document root from a model Contributor plus
     * separately supplied user ids and identities; no external-user section is written here.
     * userIds and identities are iterated, so they must not be null.
     */
    public  byte[] createBytesFromContributor(Contributor      contrib,
                                              IContributorDetails    details,
                                              List<IContributorUserId> userIds,
                                              List<IContributorIdentity> identities,
                                              Map<String, String>    optionalAttributes) throws TeamRepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	XmlWriter writer = new XmlWriter(baos, false);
    	try {
    		writer.startDocument();
    		doWriteContributor(writer,
    					       contrib.getEmailAddress(),
    					       contrib.getName(),
    					       contrib.isArchived(),
    					       contrib.getModified(),
    					       userIds,
    					       identities,
    					       details,
    					       null,
    					       optionalAttributes);
    		writer.endDocument();
    		return baos.toByteArray();
    	} catch (SAXException e) {
            throw new TeamRepositoryException(e);
        }
    	finally {
    		try { baos.close(); } catch (IOException ex) { }
    	}
    }

    /**
     * Collects the output of writeContributorRecordToStream in memory and returns it as bytes.
     */
    public byte[] createBytesFromContributorRecord(ContributorRecord      contrib,
                                                   IContributorDetails    details,
                                                   ExternalUserDetails    extUserDetails,
                                                   Map<String, String>    optionalAttributes) throws TeamRepositoryException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeContributorRecordToStream(baos, contrib, details, extUserDetails, optionalAttributes);
        return baos.toByteArray();
    }

    /**
     * Writes one document whose root is the contributor element; the stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public void writeContributorRecordToStream(OutputStream           stream,
    										   ContributorRecord      contrib,
    										   IContributorDetails    details,
                                               ExternalUserDetails    extUserDetails,
                                               Map<String, String>    optionalAttributes) throws TeamRepositoryException {

    	XmlWriter writer = new XmlWriter(stream, false);
        try {
        	writer.startDocument();
        	writeContributorRecordToXmlWriter(writer,
        								      contrib,
        								      details,
        								      extUserDetails,
        								      optionalAttributes);
        	writer.endDocument();
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Adapts a ContributorRecord to doWriteContributor by reading its email, name, archived flag,
     * modification time, user ids and identities.
     */
    private void writeContributorRecordToXmlWriter(XmlWriter           writer,
    											   ContributorRecord      contrib,
    											   IContributorDetails    details,
                                                   ExternalUserDetails    extUserDetails,
                                                   Map<String, String>    optionalAttributes) throws SAXException {


    	 List<String> userIds = new ArrayList<String>(contrib.getUserIds().size());
         for (IContributorUserId userId : ((IContributorRecord) contrib).getUserIds())
        	 userIds.add(userId.getUserId());

    	 List<String> identityUris = new ArrayList<String>(contrib.getIdentities().size());
    	 for (IContributorIdentity identity : ((IContributorRecord) contrib).getIdentities())
    		 identityUris.add(identity.getId().getUuidValue());

    	 doWriteContributor(writer,
 			   contrib.getEmailAddress(),
 			   contrib.getName(),
 			   contrib.isArchived(),
 			   contrib.getModified(),
 			   contrib.getUserIds(),
 			   contrib.getIdentities(),
 			   details,
 			   extUserDetails,
 			   optionalAttributes);
    }


    /**
     * Emits one contributor element. Attributes come first in a fixed order (email, name,
     * archived, hasPhoto, optional lastUpdated), then optionalAttributes in the map's iteration
     * order; children follow as userId elements, identity elements, the details block and the
     * external registry block. An optional key that repeats a built-in name is appended as a
     * second entry rather than replacing the first.
     */
    private void doWriteContributor(XmlWriter           writer,
    								String              emailAddress,
    								String              name,
    								boolean             isArchived,
    								Timestamp           modified,
    								List<IContributorUserId>    userIds,
    								List<IContributorIdentity>     identities,
    								IContributorDetails    details,
    								ExternalUserDetails    extUserDetails,
    								Map<String, String>    optionalAttributes) throws SAXException  {

        List<Attribute> attribs = new ArrayList<Attribute>(4);

        String escapedEmailAddress = escape(emailAddress);
        attribs.add(new Attribute(EMAIL_ATTRIBUTE_NAME, escapedEmailAddress));

        String escapedName = escape(name);
        attribs.add(new Attribute(NAME_ATTRIBUTE_NAME, escapedName)); //$NON-NLS-1$

        // The item's own archived state
        attribs.add(new Attribute(ARCHIVED_ATTRIBUTE_NAME, Boolean.toString(isArchived)));

        // The photo itself is never serialized; its presence is reported only through this flag.
        boolean hasPhoto = isPhotoPresent(details);
        attribs.add(new Attribute(HAS_PHOTO_ATTRIBUTE_NAME, Boolean.toString(hasPhoto)));

        if (modified != null) {
            // Written as milliseconds since the epoch; when modified is null the attribute is left
            // out entirely.
            String modifiedString = Long.toString(modified.getTime());
            attribs.add(new Attribute(LAST_UPDATED_ATTRIBUTE_NAME, modifiedString));
        }

        if (optionalAttributes != null) {
        	for (Map.Entry<String, String> optionalEntry : optionalAttributes.entrySet()) {
        		 String key = optionalEntry.getKey();
        		 String value = optionalEntry.getValue();
        		 // Optional values are written as given, without the URL-encoding applied to email
        		 // and name.
        		 attribs.add(new Attribute(key, value));
        	}
        }

        writer.startElement(NS_URI, CONTRIBUTOR_ELEMENT_NAME, CONTRIBUTOR_QNAME, attribs);
        for (IContributorUserId userId : userIds) {
        	// userId children use only the prefixed name, without the namespace argument, and hold
        	// the URL-encoded id as text.
        	writer.startElement(USER_ID_QNAME);
        	String userIdString = userId.getUserId();
        	String escapedUserIdString = escape(userIdString);
        	writer.characters(escapedUserIdString);
        	writer.endElement(USER_ID_QNAME);
        }

        for (IContributorIdentity identity : identities) {
        	List<Attribute> identityAttribs = new ArrayList<Attribute>(1);
        	// Each identity becomes an empty element whose id attribute is the identity's UUID
        	// string.
        	identityAttribs.add(new Attribute(IDENTITY_ID_ATTRIBUTE_NAME, identity.getId().getUuidValue()));
        	writer.startElement(NS_URI, USER_IDENTITY_ELEMENT_NAME, USER_IDENTITY_QNAME, identityAttribs);
        	writer.endElement(USER_IDENTITY_QNAME);
        }

        // Details produce a block only when they carry at least one extension key.
        if (details != null)
        	writeDetailsExtensions(writer, details);
        if (extUserDetails != null) {
        	writeExternalUserRegistryInfo(writer, extUserDetails);
        }

        writer.endElement(CONTRIBUTOR_QNAME);
    }


    /**
     * Returns null for null input; otherwise applies form URL-encoding in UTF-8, so spaces become
     * + and reserved characters become %XX escapes, e.g. "Ann Lee" becomes "Ann+Lee". UTF-8 is
     * always supported by the JVM, so the SAXException wrapper is not expected to fire.
     */
    private String escape (String input) throws SAXException {
    	if (input == null)
    		return null;
    	String output;
		try {
			output = URLEncoder.encode(input, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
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
     * Writes a details element with one empty child per extension key, whose element name states
     * the value's type and whose attributes are the key and the value. Writes nothing at all when
     * there are no keys.
     */
    private void writeDetailsExtensions(XmlWriter writer, IContributorDetails details) throws SAXException {
    	Set<String> extensionKeys = details.getExtensionKeys();
        if (extensionKeys.isEmpty()) return;

        writer.startElement(NS_URI, DETAILS_ELEMENT_NAME, DETAILS_QNAME);
        for (String extensionKey : extensionKeys) {
            List<Attribute> attribs = new ArrayList<Attribute>(2);
            attribs.add(new Attribute(KEY_ATTRIBUTE_NAME, extensionKey));
            String elementName = null;
            // The checks run in a fixed order, so if a key were set under several kinds, the first
            // match in this chain decides the element name and value.
            if (details.isStringExtensionSet(extensionKey)) {
                elementName = STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                // String extensions of all three sizes are URL-encoded; numeric, boolean and
                // timestamp values are written in plain text form.
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            }
            else if (details.isMediumStringExtensionSet(extensionKey)) {
                elementName = MEDIUM_STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getMediumStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            }
            else if (details.isLargeStringExtensionSet(extensionKey)) {
                elementName = LARGE_STRING_EXTENSION_ELEMENT_NAME;
                String stringValue = details.getLargeStringExtension(extensionKey);
                String escapedStringValue = escape(stringValue);
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME, escapedStringValue));
            }
            else if (details.isIntExtensionSet(extensionKey)) {
                elementName = INT_EXTENSION_ELEMENT_NAME;
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME,
                                          Integer.toString(details.getIntExtension(extensionKey))));
            }
            else if (details.isLongExtensionSet(extensionKey)) {
                elementName = LONG_EXTENSION_ELEMENT_NAME;
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME,
                                          Long.toString(details.getLongExtension(extensionKey))));
            }
            else if (details.isBigDecimalExtensionSet(extensionKey)) {
                elementName = BIG_DECIMAL_EXTENSION_ELEMENT_NAME;
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME,
                                          details.getBigDecimalExtension(extensionKey).toString()));
            }
            else if (details.isBooleanExtensionSet(extensionKey)) {
                elementName = BOOLEAN_EXTENSION_ELEMENT_NAME;
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME,
                                          Boolean.toString(details.getBooleanExtension(extensionKey))));
            }
            else if (details.isTimestampExtensionSet(extensionKey)) {
                elementName = TIMESTAMP_EXTENSION_ELEMENT_NAME;
                Timestamp ts = details.getTimestampExtension(extensionKey);
                // Epoch milliseconds, followed by a space and the nanosecond field when that is
                // non-zero; e.g. getTime() 1500 with getNanos() 500000000 gives "1500 500000000",
                // while nanos 0 gives just "1500".
                String value = Long.toString(ts.getTime());
                if (ts.getNanos() != 0) {
                    value += " " + ts.getNanos();
                }
                attribs.add(new Attribute(VALUE_ATTRIBUTE_NAME, value));
            }
            // The qualified name is rebuilt from the chosen local name with the jfs prefix.
            String elementQName = "jfs:" + elementName;
            writer.startElement(NS_URI, elementName, elementQName, attribs);
            writer.endElement(elementQName);
        }
        writer.endElement(DETAILS_QNAME);
    }

    /**
     * Writes an empty extUserRegistryDetails element carrying the external user id, comma-joined
     * email addresses and full names when non-empty, the password, and comma-joined groups. None
     * of these values is URL-encoded.
     */
    private void writeExternalUserRegistryInfo(XmlWriter writer, ExternalUserDetails details) throws SAXException {

    	IExternalUser user = details.extUser;
    	List<Attribute> attributes = new ArrayList<Attribute>(5);
    	attributes.add(new Attribute(EXTERNAL_USER_ID_ATTRIBUTE_NAME, user.getUserId()));

    	// Only write this attribute if there are some values.
    	String emailAddresses = listToString(user.getEmailAddresses());
    	if (!"".equals(emailAddresses)) {
    		attributes.add(new Attribute(EMAIL_ADDRESSES_ATTRIBUTE_NAME, emailAddresses));
    	}

    	// Only write this attribute if there are some values.
    	String fullNames = listToString(user.getFullNames());
    	if (!"".equals(fullNames)) {
    		attributes.add(new Attribute(FULL_NAMES_ATTRIBUTE_NAME, fullNames));
    	}

    	attributes.add(new Attribute(PASSWORD_ATTRIBUTE_NAME, details.password));
    	// groups is always written, as an empty string when the array has no entries.
    	attributes.add(new Attribute(EXTERNAL_USER_GROUPS_ATTRIBUTE_NAME,
    			listToString(Arrays.asList(details.groups))));
        writer.startElement(NS_URI, EXTERNAL_USER_REGISTRY_DETAILS_ELEMENT_NAME,
                EXTERNAL_USER_REGISTRY_DETAILS_QNAME, attributes);
        writer.endElement(EXTERNAL_USER_REGISTRY_DETAILS_QNAME);
    }

    /**
     * Joins items with commas and no trailing separator, e.g. [a, b, c] gives "a,b,c"; an empty
     * list gives "", which callers test to drop optional attributes.
     */
    private String listToString(List<String> array) {
        StringBuffer value = new StringBuffer();
        Iterator<String> ii = array.iterator();
        while (ii.hasNext()) {
            value.append(ii.next()).append(ii.hasNext() ? "," : "");
        }
        return value.toString();
    }

}

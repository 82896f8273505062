/*
 * Reads an RDF document from a Reader into a Jena model and picks the one subject that describes a
 * user. It maps that subject's name, nick, mailbox and archived statements onto a contributor
 * item, either a new one or a working copy of an existing one. Extension statements on the same
 * subject become typed values on a contributor-details item. Saving goes through the optional save
 * helper: the contributor is saved first, then details are attached to the saved result. With no
 * helper, both steps return their input unchanged. Photo statements are refused in both paths.
 */
package com.ibm.team.repository.service.internal.jfs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;

public class RDFDeserializer extends AbstractDeserializer {
	
	private static final String FOAF_URL = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
	private static final String JFS_URL = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String EXT_URL = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
	
	private static final Property FOAF_NAME_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "name"); //$NON-NLS-1$
	private static final Property FOAF_NICK_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "nick"); //$NON-NLS-1$
	private static final Property FOAF_MBOX_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "mbox"); //$NON-NLS-1$
	private static final Property JFS_PHOTO_PROPERTY = ResourceFactory.createProperty(JFS_URL, "photo"); //$NON-NLS-1$
	
	private static final Property JFS_ARCHIVED_PROPERTY = ResourceFactory.createProperty(JFS_URL, "archived"); //$NON-NLS-1$
	
	private static final Property EXTENSION_PROPERTY = ResourceFactory.createProperty(EXT_URL, "extension"); //$NON-NLS-1$
	private static final Property EXTENSION_TYPE_PROPERTY = ResourceFactory.createProperty(EXT_URL, "type"); //$NON-NLS-1$
	private static final Property EXTENSION_KEY_PROPERTY = ResourceFactory.createProperty(EXT_URL, "key"); //$NON-NLS-1$
	private static final Property EXTENSION_VALUE_PROPERTY = ResourceFactory.createProperty(EXT_URL, "value"); //$NON-NLS-1$
	
	/**
	 * Values accepted in an extension's type statement; an extension whose type matches none of
	 * these is skipped without error by addExtensionsToDetails.
	 */
	private static final String TYPE_BIG_DECIMAL = "bigDecimal"; //$NON-NLS-1$
	private static final String TYPE_BOOLEAN = "boolean"; //$NON-NLS-1$
	private static final String TYPE_INTEGER = "integer"; //$NON-NLS-1$
	private static final String TYPE_LARGE_STRING = "largeString"; //$NON-NLS-1$
	private static final String TYPE_LONG = "long"; //$NON-NLS-1$
	private static final String TYPE_MEDIUM_STRING = "mediumString"; //$NON-NLS-1$
	private static final String TYPE_SMALL_STRING = "smallString"; //$NON-NLS-1$
    private static final String TYPE_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    
	private static final String MAILTO_PREFIX = "mailto:"; //$NON-NLS-1$
	
	private static final String MSGID_ERROR_PARSING_TIMESTAMP = "RDFDeserializer.ErrorParsingTimestamp"; //$NON-NLS-1$
	/**
	 * May be null; then saveContributor and setContributorDetails hand back their argument without
	 * persisting anything.
	 */
	private IUserDeserializer.IDeserializerSaveHelper saveHelper = null;
	
	RDFDeserializer(String mType, IUserDeserializer.IDeserializerSaveHelper saveHelper) {
		super(mType);
		this.saveHelper = saveHelper;
	}

	
	/**
	 * Builds a new contributor; name, nick and mbox are all required, and a missing one becomes a
	 * SerializeException. Values are trimmed and the mailbox passes through convertEmail, so an
	 * mbox resource mailto:a%40x ends up as the address a@x.
	 */
	@Override
	public IContributor deserializeNewUser(Reader reader) throws SerializeException, TeamRepositoryException {
		if (reader == null) {
			throw new IllegalArgumentException("reader must not be null"); //$NON-NLS-1$
		}
		// With no user id, the first subject that has a nick statement is taken.
		Resource userResource = getSingleResource(reader, null);
		
		if(userResource.getProperty(JFS_PHOTO_PROPERTY)!=null) {
			throw new UnsupportedOperationException("To add a photo to a user, please use the url /users/photo/<userid>");
		}
		
		String name;
		String nick;
		String mbox;
		try {
			name  = userResource.getRequiredProperty(FOAF_NAME_PROPERTY).getString();
			nick  = userResource.getRequiredProperty(FOAF_NICK_PROPERTY).getString();
			// The mailbox is read as a resource, not a literal, and its URI string is what gets
			// converted.
			mbox = userResource.getRequiredProperty(FOAF_MBOX_PROPERTY).getResource().toString();
		} catch (PropertyNotFoundException ex) {
			throw new SerializeException("Missing required property",ex);
		}

		IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
		contributor.setName(name.trim());
		contributor.setEmailAddress(convertEmail(mbox.trim()));
		contributor.setUserId(nick.trim());
		
		// Archived is optional; when the statement is absent the new item keeps its default.
		Statement archivedStmt = userResource.getProperty(JFS_ARCHIVED_PROPERTY);
		if (archivedStmt != null) {
			boolean archived = archivedStmt.getBoolean();
			contributor.setArchived(archived);
		}
		// Saved before details so that setContributorDetails receives the contributor the helper
		// returned.
		contributor = saveContributor(contributor);
		// Null details means the subject had no extension statements, so nothing is attached.
		IContributorDetails details = addExtensionsToDetails(userResource, null); 

		if (details != null) {
			contributor = setContributorDetails(contributor, details);
		}

		return contributor;
	}
	
	/**
	 * Applies only the statements that are present to a working copy of user; absent name, mbox or
	 * archived statements leave those fields as they are. A nick may be sent but must equal the
	 * current user id.
	 */
	@Override
	public IContributor deserializeWorkingCopy(IContributor user, IContributorDetails details, Reader reader) throws SerializeException,
			TeamRepositoryException {
		if (user == null) {
			throw new IllegalArgumentException("user must not be null"); //$NON-NLS-1$
		}
		if (reader == null) {
			throw new IllegalArgumentException("reader must not be null"); //$NON-NLS-1$
		}
		// The subject is found by matching its URI against the encoded user id, so a document
		// whose subjects do not end with that id fails with SerializeException.
		Resource userResource = getSingleResource(reader, user.getUserId());

		// make sure userId is unchanged if set on serialized XML.
		Statement nickStmt = userResource.getProperty(FOAF_NICK_PROPERTY);
		if (nickStmt != null) {
			String incomingUserId = nickStmt.getString();
			if (incomingUserId != null) {
				if(!incomingUserId.equals(user.getUserId())) {
					throw new UnsupportedOperationException("May not change userId");
				}
			}
		}
		
		if(userResource.getProperty(JFS_PHOTO_PROPERTY)!=null) {
			throw new UnsupportedOperationException("To add/change a photo for a user, please use the url /users/photo/<userid>");
		}
		
		Contributor contribWorkingCopy = null;

		// An item that is already a working copy is edited directly; otherwise its working copy is
		// fetched and edited.
		if (user.isWorkingCopy()) {
			contribWorkingCopy = (Contributor) user;
		} else {
			contribWorkingCopy = (Contributor) user.getWorkingCopy();
		}

		Statement nameStmt = userResource.getProperty(FOAF_NAME_PROPERTY);
		if (nameStmt != null) {
			String name = nameStmt.getString();
			// Only an exactly empty name unsets the field; a name of spaces passes this test, is
			// trimmed and is stored as an empty string.
			if (name != null && !name.equals("")) {
				contribWorkingCopy.setName(name.trim());
			} else {
				contribWorkingCopy.unsetName();
			}
		}
		
		Statement mboxStmt = userResource.getProperty(FOAF_MBOX_PROPERTY);
		if (mboxStmt != null) {
			// The URI string of the mailbox resource; an empty one unsets the address instead of
			// storing it.
			String mbox = mboxStmt.getResource().toString();
			if (mbox != null && !mbox.equals("")) {
				contribWorkingCopy.setEmailAddress(convertEmail(mbox.trim()));
			} else {
				contribWorkingCopy.unsetEmailAddress();	
			}

		}
		
		Statement archivedStmt = userResource.getProperty(JFS_ARCHIVED_PROPERTY);
		if (archivedStmt != null) {
			boolean archived = archivedStmt.getBoolean();
			contribWorkingCopy.setArchived(archived);
		}
		contribWorkingCopy = (Contributor) saveContributor(contribWorkingCopy);

		// Existing details, if any, are turned into a working copy before extensions are applied
		// on top of them.
		details = addExtensionsToDetails(userResource, details);
		if (details != null) {
			contribWorkingCopy = (Contributor) setContributorDetails(contribWorkingCopy, details);
		}

		return contribWorkingCopy;
	}
	
	private IContributor saveContributor(IContributor contrib) throws TeamRepositoryException {
		if(saveHelper!=null)
			return saveHelper.saveContributor(contrib);
		return contrib;
	}
	
	private IContributor setContributorDetails(IContributor contrib, IContributorDetails details) throws TeamRepositoryException {
		if(saveHelper!=null)
			return saveHelper.setContributorDetails(contrib, details);
		return contrib;
	}
	
	/**
	 * Returns null when the subject has no extension statements, so callers skip
	 * setContributorDetails. Each extension is a resource carrying type, key and value statements;
	 * a missing one throws PropertyNotFoundException, which is not converted here. A number that
	 * does not parse, such as integer "abc", throws NumberFormatException.
	 */
	private IContributorDetails addExtensionsToDetails(Resource userResource, IContributorDetails details) throws SerializeException {
		StmtIterator iter = userResource.listProperties(EXTENSION_PROPERTY);
		if (!iter.hasNext())
			return null;

		IContributorDetails newDetails;
		if (details == null) {
			newDetails = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
		} else {
			newDetails = (IContributorDetails) details.getWorkingCopy();
		}
		
		while (iter.hasNext()) {
			Resource stmtResource = iter.nextStatement().getResource();
			String type = stmtResource.getRequiredProperty(EXTENSION_TYPE_PROPERTY).getString();
			String key = stmtResource.getRequiredProperty(EXTENSION_KEY_PROPERTY).getString();
			String valueString = stmtResource.getRequiredProperty(EXTENSION_VALUE_PROPERTY).getString();
			
			if (TYPE_BIG_DECIMAL.equals(type)) {
				BigDecimal bigDecimalValue = new BigDecimal(valueString);
				newDetails.setBigDecimalExtension(key, bigDecimalValue);
			} else if (TYPE_BOOLEAN.equals(type)) {
				// Any text other than "true", in any letter case, gives false, so "yes" stores
				// false.
				Boolean booleanValue = Boolean.parseBoolean(valueString);
				newDetails.setBooleanExtension(key, booleanValue);
			} else if (TYPE_INTEGER.equals(type)) {
				Integer intValue = Integer.parseInt(valueString);
				newDetails.setIntExtension(key, intValue);
			} else if (TYPE_LARGE_STRING.equals(type)) {
				newDetails.setLargeStringExtension(key, valueString);
			} else if (TYPE_LONG.equals(type)) {
				Long longValue = Long.parseLong(valueString);
				newDetails.setLongExtension(key, longValue);
			} else if (TYPE_MEDIUM_STRING.equals(type)) {
				newDetails.setMediumStringExtension(key, valueString);
			} else if (TYPE_SMALL_STRING.equals(type)) {
				newDetails.setStringExtension(key, valueString);
			} else if (TYPE_TIMESTAMP.equals(type)) {
			    // Only timestamp parse failures are wrapped in a SerializeException with a
			    // localized message that includes the offending text.
			    Timestamp timestampValue;
				try {
					timestampValue = DateUtil.parseTimeISO8601(valueString);
				} catch (ParseException e) {
					String message = NLS.bind(Messages.getServerString(MSGID_ERROR_PARSING_TIMESTAMP), valueString);
			    	throw new SerializeException(message, e);
				}
				newDetails.setTimestampExtension(key, timestampValue);
			}
		}	
		return newDetails;
	}
	
	/**
	 * Parses the whole reader with an empty base URI, then scans the subjects in model order.
	 * Blank nodes have no URI and are skipped. If no subject matches, a SerializeException is
	 * thrown.
	 */
	private Resource getSingleResource(Reader reader, String userId) throws SerializeException, TeamRepositoryException {
		Model model = ModelFactory.createDefaultModel();
		model.read(reader, ""); //$NON-NLS-1$
		
		ResIterator it = model.listSubjects();
		Resource resource = null;
		while (it.hasNext()) {
			resource = it.next();
			// without a user id, take the first resource that has a nick property;
			// with a user id, take the resource whose URI ends with that id
			String about = resource.getURI();
			if (about == null)
				continue;
			if (userId == null) {
				if(resource.hasProperty(FOAF_NICK_PROPERTY)) {
					return resource;
				}
			} else {
				String encodedUserId;
				try {
					// URLEncoder writes a space as '+', but URIs use %20, so user id "a b" becomes
					// "a%20b" and matches a URI ending in a%20b or a%20b/.
					encodedUserId = URLEncoder.encode(userId, "UTF-8").replace("+","%20");
				} catch (UnsupportedEncodingException e) {
					throw new TeamRepositoryException(e.getMessage());
				}
				// A plain suffix check, so any subject URI ending in the encoded id matches; the
				// first such subject found is returned.
				if (encodedUserId != null && ((about.endsWith(encodedUserId) || about.endsWith(encodedUserId + "/")))) {
					return resource;
				}
			}
		}
		throw new SerializeException("Expected a subject resource"); //$NON-NLS-1$
	}
	
	/**
	 * Turns a mailbox URI string into a bare address by URL-decoding it and dropping a leading
	 * mailto: prefix.
	 */
	private String convertEmail(String unconverted) {
		String converted;
		try {
			// A '+' is kept as '+' by escaping it before decoding, which turns "%40" into '@' and
			// "%20" into a space, so "a+b%40x" gives "a+b@x". The "mailto:" prefix is stripped
			// only after decoding.
			converted = URLDecoder.decode(unconverted.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 decoding is unavailable, the raw string is kept and only the prefix is
			// removed.
			converted = unconverted;
		}
		if (converted.startsWith(MAILTO_PREFIX))
			converted = converted.substring(MAILTO_PREFIX.length());
		return converted;
	}

}
